/*
 * Exercises the KMS SDK from the console: it prints the core library version, then builds an agent
 * from a YAML config, starts it, shares one data key, and inspects that key. It then round-trips a
 * block through encryptRaw and decryptRaw with a fixed IV and closes the agent. Every key
 * operation runs after start and before close.
 */
package org.example;

import com.aldetec.kmssdk.KmsAgentHandler;
import com.aldetec.kmssdk.KmsAgentSchema;
import com.aldetec.kmssdk.KmsCoreCalss;
import com.aldetec.kmssdk.KmsEtcs;
import com.aldetec.kmssdk.Util;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class Test {
    /**
     * Any exception from the SDK propagates out of main and ends the run.
     */
    public static void main(String[]args) throws Exception{
        KmsCoreCalss inst = new KmsCoreCalss();

        System.out.printf("%s\n",inst.Version());

        checkKmsAgentHandler();
    }

    public static void checkKmsAgentHandler() throws Exception{
        // The config path is relative to the working directory, and exportConfig later writes back
        // to this same file.
        KmsAgentHandler inst = KmsAgentHandler.fromYaml("rsc/config.yml");
        System.out.println("version" +inst.getVersion());
        System.out.println("test");
        String passwd="";
        inst.start(passwd);
        // This runs after start, so the file written holds the agent's configuration as it stands
        // once started.
        inst.exportConfig("rsc/config.yml");

        String tmpid = "DATA_KEY2d3d5eb1a6a4be55ff4193cee9297af30fb4f6277639a505c296f566e28651ee";

        List<KmsAgentSchema.KeyStorageSchema > ret_get_key_info = inst.getKeyInfo();
        List<String> list_of = new LinkedList<String >();
        for (KmsAgentSchema.KeyStorageSchema entry : ret_get_key_info) {
        }
        // The list holds only tmpid, so shareKeys is given that single id.
        list_of.add(tmpid);
        inst.shareKeys(list_of);

        KmsCoreCalss core=inst.getCore();
        System.out.println("core version" +core.Version());


        System.out.println("#########AGENT ENCRYPT TEST#######" );
        String plain_str = "TEST DATA";
        byte[] plain = Util.toBytes("0000000000000000000000000000000000000000000000000000000000000000");
        byte[] expect_enc = Util.toBytes("9b24a00c2b9f14e6d16da8638eec617a9b24a00c2b9f14e6d16da8638eec617a");
        byte[] iv = Util.toBytes("00000000000000000000000000000000");

        Util.printHexstr("plain",plain);
        Util.printHexstr("iv",iv);

        System.out.println("#select "+tmpid);
        KmsAgentSchema.KeyStorageSchema key_info = inst.selectKey(tmpid,"base64","string");
        System.out.printf("keyinfo:%s\nkey_size:%d\ncrypto_type:%s\ncrypto_bc_type:%s\npad_mode:%s\n",key_info.data_key_id,key_info.key_size,key_info.crypto_type,key_info.crypto_bc_type,key_info.pad_mode);

        System.out.println("## encryptRaw");
        // This reads the core's cached entry for the same id that selectKey was just called with.
        KmsEtcs.CacheKeyInfo cacheKeyInfo = inst.getCore().getKeyInfoFromCache(tmpid);
        System.out.println( "## cacheKeyInfo.cryptoType:" +cacheKeyInfo.cryptoType);
        System.out.println( "## cacheKeyInfo.cryptoBcMode:" +cacheKeyInfo.cryptoBcMode);
        Util.printHexstr("cacheKeyInfo.xorKey",cacheKeyInfo.xorKey);
        Util.printHexstr("cacheKeyInfo.xorDataKey",cacheKeyInfo.xorDataKey);
        Util.printHexstr("cacheKeyInfo.keyHash",cacheKeyInfo.keyHash);

        byte[] enc_data =inst.encryptRaw(plain,iv);
        assert(!Arrays.equals(enc_data,expect_enc));
        Util.printHexstr("enc_data",enc_data);

        // Decryption reuses the iv from encryption, so dec_data should match plain.
        byte[] dec_data = inst.decryptRaw(enc_data,iv);
        Util.printHexstr("dec_data",dec_data);
        System.out.println("compare"+ Arrays.equals(plain,dec_data));
        // Assertions run only when the JVM is started with -ea; otherwise the printed compare line
        // is the only check.
        assert(Arrays.equals(plain,dec_data));

        inst.close();
    }


}
