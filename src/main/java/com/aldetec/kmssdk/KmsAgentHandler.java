/*
 * Client for a key management agent that either forwards crypto operations to an HTTP agent or
 * runs them locally in KmsCoreCalss, depending on isSdk. The expected call order is: getKeyInfo
 * fills the local key metadata map, then shareKeys (for local mode) pulls wrapped keys over a
 * KEM-protected exchange into the core cache. After that, selectKey picks the active key and text
 * formats, and encrypt, decrypt and their string forms use that selection. Each REST call posts
 * JSON through run_rest_api, which also keeps session cookies, and _response_process checks every
 * reply. Encrypted output is the 16-byte IV followed by the ciphertext.
 */
package com.aldetec.kmssdk;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.aldetec.kmssdk.KmsAgentSchema.CloseRequest;
import com.aldetec.kmssdk.KmsAgentSchema.CloseResponse;
import com.aldetec.kmssdk.KmsAgentSchema.DecryptRequest;
import com.aldetec.kmssdk.KmsAgentSchema.DecryptResponse;
import com.aldetec.kmssdk.KmsAgentSchema.EncryptRequest;
import com.aldetec.kmssdk.KmsAgentSchema.EncryptResponse;
import com.aldetec.kmssdk.KmsAgentSchema.GetKeyInfoRequest;
import com.aldetec.kmssdk.KmsAgentSchema.GetKeyInfoResponse;
import com.aldetec.kmssdk.KmsAgentSchema.IModel;
import com.aldetec.kmssdk.KmsAgentSchema.KeyDataSchema;
import com.aldetec.kmssdk.KmsAgentSchema.KeyStorageSchema;
import com.aldetec.kmssdk.KmsAgentSchema.SelectKeyRequest;
import com.aldetec.kmssdk.KmsAgentSchema.SelectResponse;
import com.aldetec.kmssdk.KmsAgentSchema.ShareKeyRequest;
import com.aldetec.kmssdk.KmsAgentSchema.ShareResponse;
import com.aldetec.kmssdk.KmsAgentSchema.StartRequest;
import com.aldetec.kmssdk.KmsAgentSchema.StartResponse;
import com.aldetec.kmssdk.KmsEtcs.Config;
import com.aldetec.kmssdk.KmsEtcs.IOutByte;
import com.aldetec.kmssdk.KmsEtcs.KMS_CRYPTO_ALGO_TYPE;
import com.aldetec.kmssdk.KmsEtcs.KMS_CRYPTO_BC_MODE;
import com.aldetec.kmssdk.KmsEtcs.OutByte;
import com.aldetec.kmssdk.KmsExceptions.KmsBaseExceptions;
import com.aldetec.kmssdk.KmsExceptions.KmsGeneralExceptions;
import com.aldetec.kmssdk.KmsExceptions.KmsResponseFail;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class KmsAgentHandler {
    /**
     * When true, key selection and raw crypto run in the local core instead of the agent's REST
     * endpoints.
     */
    private boolean isSdk = false;
    /**
     * Gathers every Set-Cookie value received, joined by semicolons, and sends it back on each
     * later request.
     */
    private String sessionCookie = null;
    private String base_url = "http://127.0.0.1:8000";    
    private String token;
    /**
     * selectKey sets these three. plain_type and enc_type name the text formats ("string",
     * "hexstr", "base64") used by encryptStr and decryptStr.
     */
    private String data_key_id = "";
    private String enc_type ="";
    private String plain_type = "";
    public class KeyInfo {
        String data_key_id;
        int key_size;
        int version;
        String alg_type;
        String bc_type;
        String padding_type;
        String description;
        String create_date;
    }

    /**
     * getKeyInfo fills this map, keyed by data key id. shareKeys and selectKey look keys up here,
     * so getKeyInfo must run before them or the lookups return null.
     */
    private Map<String, KeyStorageSchema> dict_key_info = new HashMap<>();
    /**
     * Metadata for the key chosen by selectKey. encrypt and decrypt read its pad_mode, so it must
     * be set before either is called.
     */
    KeyStorageSchema selected_key_info;
    private KmsCoreCalss core_inst ;
    private Config config  = new Config() ;
    
    public KmsAgentHandler(String base_url, String token, boolean isSdk) throws KmsBaseExceptions{
        // The local core is created in both modes.
        this.base_url = base_url;
        this.isSdk = isSdk;
        this.token = token;
        core_inst = new KmsCoreCalss();
    }

    public KmsAgentHandler(String base_url, String token) throws KmsBaseExceptions{
        this(base_url, token, false);
        this.base_url = base_url;
    }

    /**
     * Keeps the whole Config so that exportConfig can write it out again.
     */
    public KmsAgentHandler(Config config)throws KmsBaseExceptions {
        this(config.url, config.access_token, config.is_sdk);
        this.config = config;
    }

    public String getVersion() {
        return KmsInfo.version;
    }

    public void exportConfig(String yaml_file) throws IOException {
        ObjectMapper mapper = new ObjectMapper(new YAMLFactory());
        mapper.writeValue(new File(yaml_file), this.config);        

    }

    /**
     * Reads a Config from YAML with Jackson and builds a handler from its url, access_token and
     * is_sdk.
     */
    public static KmsAgentHandler fromYaml(String yaml_file) throws Exception {
        ObjectMapper mapper = new ObjectMapper(new YAMLFactory());
        Config config = mapper.readValue(new File(yaml_file), Config.class);
        return new KmsAgentHandler(config);
    }
    /**
     * An unknown format returns an empty array instead of throwing. "string" encodes with the
     * platform default charset.
     */
    byte[] _conv_to_bytes(String data, String enc_type) {
        switch(enc_type) {
            case "string" :
                return data.getBytes();
            case "hexstr" :
                return Util.toBytes(data);
            case "base64" :
                return Base64.getDecoder().decode(data);
            default :
                return new byte[0];
        }            
    }

    /**
     * Reverses _conv_to_bytes. An unknown format returns an empty string.
     */
    String _conv_from_bytes(byte[] data, String enc_type) {
        switch(enc_type) {
            case "string" :
                return new String(data);
            case "hexstr" :
                return Util.toHexStr(data);
            case "base64" :
                return Base64.getEncoder().encodeToString(data);
            default :
                return "";
        }
    }
    
    public KmsCoreCalss getCore() {
        return core_inst;
    }

    /**
     * Posts the JSON body to base_url plus suburl, with the token as the Authorization header.
     * Returns the response body with each line trimmed and the lines joined without separators.
     */
    public String run_rest_api(String suburl, String jsonInputString) throws Exception {
        StringBuilder response = new StringBuilder();
        URL url = new URL(base_url+suburl);
        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
        conn.setRequestMethod("POST");

        //set header
        conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        // The token is sent exactly as given, with no scheme prefix added.
        conn.setRequestProperty("Authorization", token);
        conn.setRequestProperty("Accept", "application/json");

        if(sessionCookie != null) {
            conn.setRequestProperty("Cookie", sessionCookie);
        }

        // input body
        conn.setDoOutput(true);
        conn.setDoInput(true);

        try(OutputStream os = conn.getOutputStream()) {
            byte[] input = jsonInputString.getBytes("utf-8");
            os.write(input, 0, input.length);
        }

        //get response
        conn.getResponseCode();
        // The response code is read first so the request completes. getInputStream throws an
        // IOException when the agent answers with an error status, so HTTP failures reach the
        // caller as exceptions.
        try(BufferedReader br = new BufferedReader(
            new InputStreamReader(conn.getInputStream(), "utf-8"))) {
            String responseLine = null;
            while ((responseLine = br.readLine()) != null) {
                response.append(responseLine.trim());
            }
        }
        
        Map<String, List<String>> headerFields = conn.getHeaderFields();
        // Each call appends any new cookies to sessionCookie, so the value grows across requests
        // instead of being replaced.
        List<String> cookiesHeader = headerFields.get("set-cookie");

        if (cookiesHeader != null){
            for (String cookie : cookiesHeader){

                if(sessionCookie == null){
                    sessionCookie = cookie;
                }
                else{
                    sessionCookie = sessionCookie + ";" + cookie;
                }
                
            }
        }
        return response.toString();
    }
    
    public void init(String config, boolean isSdk) {}

    /**
     * Empties only the key metadata map. The selected key and the core's key cache stay as they
     * are.
     */
    public void clear() { 
        this.dict_key_info.clear();
    }    
    
    <U extends IModel>  U _response_process(Class<U> responseClass, String json) throws KmsResponseFail {
        // Parses the reply into the expected schema. Any header result other than "ok" throws
        // KmsResponseFail with the agent's error and the raw JSON, so callers only ever receive
        // successful responses.
        U response = KmsAgentSchema.fromJson(responseClass, json);
        if(!response.getHeaderResult().equals("ok")) {
            throw new KmsResponseFail(String.format("AGENT RESPONSE FAIL :%s\n%s",response.getHeaderError(),json));
        }
        return response;        
    }

    //api request
    public String start(String token) throws Exception {
        // Sends an empty start request. The reply is only checked for success, and the method
        // always returns an empty string.
        StartRequest  request = new StartRequest();
        String outjson = run_rest_api("/api/kms/start", request.toJson());

        StartResponse response = _response_process(StartResponse.class,outjson);

        return "";
    }

    public void close() throws Exception {
        CloseRequest  request = new CloseRequest();
        String outjson = run_rest_api("/api/kms/close", request.toJson());

        CloseResponse response = _response_process(CloseResponse.class,outjson);
    }

    /**
     * Also caches each returned entry in dict_key_info by data_key_id, replacing any earlier entry
     * with the same id.
     */
    public List<KeyStorageSchema> getKeyInfo() throws Exception {
        GetKeyInfoRequest  request = new GetKeyInfoRequest();
        String outjson = run_rest_api("/api/kms/get_key_info", request.toJson());
        
        GetKeyInfoResponse response = _response_process(GetKeyInfoResponse.class,outjson);
        for(KeyStorageSchema tmp : response.body.list_of_key_info) {
            this.dict_key_info.put(tmp.data_key_id,tmp);
        }

        return response.body.list_of_key_info;
    }

    // api request
    public void shareKeys(List<String> listOfKeyId) throws Exception {
        // Each call makes a fresh KEM key pair, and only the public key goes to the agent. The
        // agent returns the encapsulated shared secret in enc_key, plus the wrapped key material
        // and a MAC.
        ShareKeyRequest request = new ShareKeyRequest();
        IOutByte pk = new OutByte();
        IOutByte sk = new OutByte();
        IOutByte ss = new OutByte();        
        core_inst.kemKeypair(pk,sk);
        request.body.list_of_key_id = listOfKeyId;
        request.body.pk = Util.toHexStr(pk.getBuffer());
        
        String outjson = run_rest_api("/api/kms/share_keys", request.toJson());
        ShareResponse response = _response_process(ShareResponse.class,outjson);

        core_inst.kemDec(ss, Util.toBytes(response.body.enc_key), sk.getBuffer());
        // The 80-byte expansion of the shared secret is split by offsets: bytes 0–16 are the
        // AES-128 key, 32–64 the HMAC key, and 64–80 the 16-byte CBC IV. The agent must derive
        // from the same secret and label, or the MAC check below fails.
        byte[] expand_key = CryptoUtil.PRF(80, ss.getBuffer(),"KMS AGENT KEY".getBytes());
        byte[] symm_key = Util.subBytes(expand_key,0, 16);
        byte[] hmac_key = Util.subBytes(expand_key,32, 64);
        byte[] iv = Util.subBytes(expand_key,64,expand_key.length);
        List<KmsEtcs.CacheKeyInfo> listKeyinfo = new LinkedList<>();
        byte[] share_mac = Util.toBytes(response.body.mac);

        // The MAC covers each entry's enc_xor_data_key and then its enc_xor_key, in list order.
        // The concatenation here must follow that same order to reproduce it.
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        for(KeyDataSchema tmp: response.body.list_key_data) {
            byteStream.write(Util.toBytes(tmp.enc_xor_data_key));
            byteStream.write(Util.toBytes(tmp.enc_xor_key));
        }

        byte[] calc_mac = CryptoUtil.calcHmac(hmac_key,byteStream.toByteArray());
        // Compares in constant time. Nothing is decrypted until the MAC over all entries matches.
        if(!MessageDigest.isEqual(share_mac, calc_mac)) {
            throw new KmsGeneralExceptions("HMAC IS NOT MATCH");
        }

        for(KeyDataSchema tmp: response.body.list_key_data) {
            // Both fields use the same key and IV with unpadded CBC, so each ciphertext must be a
            // multiple of 16 bytes.
            byte[] xor_data_key = CryptoUtil.decValue(symm_key, Util.toBytes(tmp.enc_xor_data_key), iv);
            byte[] xor_key = CryptoUtil.decValue(symm_key, Util.toBytes(tmp.enc_xor_key), iv);
            KmsEtcs.CacheKeyInfo tmpcachkey = new KmsEtcs.CacheKeyInfo();
            tmpcachkey.dataKeyId = tmp.data_key_id;
            tmpcachkey.xorKey = xor_key;
            tmpcachkey.xorDataKey = xor_data_key;
            tmpcachkey.keyHash = Util.toBytes(tmp.key_hash);
            tmpcachkey.keySize = tmp.key_size;
            // Needs this key's metadata from an earlier getKeyInfo. A missing id gives null here,
            // and the switch below then throws a NullPointerException.
            KeyStorageSchema storage = this.dict_key_info.get(tmp.data_key_id);

            // Names not listed here leave cryptoType, and likewise cryptoBcMode, at whatever value
            // CacheKeyInfo starts with.
            switch(storage.crypto_type) {
                case "AES" : 
                    tmpcachkey.cryptoType = KMS_CRYPTO_ALGO_TYPE.KMS_AES.getValue();
                    break;
                case "ARIA" : 
                    tmpcachkey.cryptoType = KMS_CRYPTO_ALGO_TYPE.KMS_ARIA.getValue();
                    break;
            }
            switch(storage.crypto_bc_type) {
                case "CBC" : 
                    tmpcachkey.cryptoBcMode = KMS_CRYPTO_BC_MODE.KMS_CBC.getValue();
                    break;
                case "ECB" : 
                    tmpcachkey.cryptoBcMode = KMS_CRYPTO_BC_MODE.KMS_ECB.getValue();
                    break;
                case "CFB" : 
                    tmpcachkey.cryptoBcMode = KMS_CRYPTO_BC_MODE.KMS_CFB.getValue();
                    break;
                case "OFB" : 
                    tmpcachkey.cryptoBcMode = KMS_CRYPTO_BC_MODE.KMS_OFB.getValue();
                    break;
                case "CTR" : 
                    tmpcachkey.cryptoBcMode = KMS_CRYPTO_BC_MODE.KMS_CTR.getValue();
                    break;
                case "CFB8" : 
                    tmpcachkey.cryptoBcMode = KMS_CRYPTO_BC_MODE.KMS_CFB_BYTE.getValue();
                    break;
            }
            listKeyinfo.add(tmpcachkey);
        }
        
        // After the core stores the keys, each cached entry is read back and its keyHash compared
        // with the hash the agent sent. A mismatch stops with the offending data key id.
        core_inst.setListKeyInfo(listKeyinfo);
        for(KmsEtcs.CacheKeyInfo tmp:listKeyinfo) {
            KmsEtcs.CacheKeyInfo cach = core_inst.getKeyInfoFromCache(tmp.dataKeyId);
            if(!Arrays.equals(tmp.keyHash,cach.keyHash)) {
                throw new KmsGeneralExceptions(String.format("HASH NOT MATCH in dataKeyId:%s ",tmp.dataKeyId));
            }
        }
    }

    /**
     * Stores the text formats, then looks up metadata in dict_key_info before asking the agent or
     * the local core to select the key. The returned metadata is null if getKeyInfo never listed
     * this id.
     */
    public KeyStorageSchema selectKey(String dataKeyId,String enc_type, String plain_type) throws Exception {

        this.data_key_id = dataKeyId;
        this.enc_type = enc_type;
        this.plain_type = plain_type;

        selected_key_info = this.dict_key_info.get(dataKeyId);

        if(!this.isSdk) {
            this._selectKeyAgent(dataKeyId);
        } 
        else {
            this._selectKeySdk(dataKeyId);
        }

        return selected_key_info;
    }

    public byte[] encryptRaw(byte[] plainData, byte[] iv) throws Exception {
        byte[] ret;
        if (!this.isSdk) {
            ret = this._encryptRawAgent(plainData, iv);
        } 
        else {
            ret = this._encryptRawSdk(plainData, iv);
        }
        return ret;
    }

    public byte[] decryptRaw(byte[] encData, byte[] iv)  throws Exception {
        byte[] ret;
        if (!this.isSdk) {
            ret = this._decryptRawAgent(encData, iv);
        } 
        else {
            ret = this._decryptRawSdk(encData, iv);
        }
        return ret;
    }

    /**
     * With PKCS5Padding the data is padded to a multiple of 16 bytes here. A null IV is replaced
     * by 16 random bytes. The IV is prepended to the result, so 5 plaintext bytes padded to 16
     * give 32 bytes of output.
     */
    public byte[] encrypt(byte[] plainData, byte[]iv) throws IOException, Exception {
        byte[] inputdata = plainData;

        if(this.selected_key_info.pad_mode.equals("PKCS5Padding")) {
            inputdata = Util.padData( plainData, 16);
        }
        if (iv == null) {
            iv = Util.random( 16);
        }

        return Util.joinBytes( iv, this.encryptRaw( inputdata, iv) );

    }

    /**
     * Expects the layout that encrypt produces: the first 16 bytes are the IV and the rest is
     * ciphertext. Padding is removed only when the selected key's pad_mode is PKCS5Padding.
     */
    public byte[] decrypt(byte[] encData) throws Exception {
        byte[] iv = Util.subBytes(encData,0, 16);
        byte[] enc_data = Util.subBytes(encData,16,encData.length);
        byte[] dec_data = this.decryptRaw(enc_data, iv);
        byte[] outdata = dec_data;

        if(this.selected_key_info.pad_mode.equals("PKCS5Padding")) {
            outdata = Util.unpadData(dec_data);
        }
        return outdata;
    }

    /**
     * Passes a null IV so that encrypt generates a random one. The IV plus ciphertext is then
     * formatted with enc_type.
     */
    public String encryptStr(String plainData) throws Exception {
        byte[] input_data = _conv_to_bytes(plainData,this.plain_type);
        byte[] out_data = this.encrypt(input_data,null);

        return _conv_from_bytes(out_data, this.enc_type);
    }

    /**
     * Decodes with enc_type and renders the plaintext with plain_type, mirroring encryptStr.
     */
    public String decryptStr(String encData) throws Exception {
        byte[] input_data = _conv_to_bytes(encData,this.enc_type);
        byte[] out_data = decrypt(input_data);

        return _conv_from_bytes(out_data, this.plain_type);
    }

    public void _selectKeyAgent(String dataKeyId) throws Exception{
        SelectKeyRequest  request = new SelectKeyRequest();
        request.body.data_key_id = dataKeyId;
        String outjson = run_rest_api("/api/kms/select_key", request.toJson());        
        SelectResponse response = _response_process(SelectResponse.class,outjson);
    }

    /**
     * Data and IV are sent as hex strings, and crypto_data in the reply is hex-decoded.
     */
    public byte[] _encryptRawAgent(byte[] plainData, byte[] iv) throws Exception{
        EncryptRequest request = new EncryptRequest();
        request.body.data = Util.toHexStr(plainData);
        request.body.iv = Util.toHexStr(iv);


        String outjson = run_rest_api("/api/kms/encrypt", request.toJson());    
        EncryptResponse response = _response_process(EncryptResponse.class,outjson);

        return Util.toBytes(response.body.crypto_data);
    }

    public byte[] _decryptRawAgent(byte[] encData, byte[] iv) throws Exception{
        DecryptRequest request = new DecryptRequest();
        request.body.data = Util.toHexStr(encData);
        request.body.iv = Util.toHexStr(iv);

        String outjson = run_rest_api("/api/kms/decrypt", request.toJson());    
        DecryptResponse response = _response_process(DecryptResponse.class,outjson);
        return Util.toBytes(response.body.crypto_data);
    }

    /**
     * Local mode relies on the keys that shareKeys has loaded into the core.
     */
    public void _selectKeySdk(String dataKeyId) throws Exception{
        core_inst.selectKey(dataKeyId);
    }

    public byte[] _encryptRawSdk(byte[] plainData, byte[] iv) throws Exception{
        return core_inst.encrypt(plainData,iv);
    }

    public byte[] _decryptRawSdk(byte[] encData, byte[] iv) throws Exception{
        return core_inst.decrypt(encData,iv);
    }

}
