/*
 * Stand-in for the KMS agent server, not the real one: it answers the SDK's /api/kms/* JSON
 * requests on 127.0.0.1 and keeps the keys of stubs/agent/keys.json in a KmsCoreCalss of its own.
 */
package kmsagent;

import com.aldetec.kmssdk.CryptoUtil;
import com.aldetec.kmssdk.KmsAgentSchema;
import com.aldetec.kmssdk.KmsAgentSchema.BaseResponse;
import com.aldetec.kmssdk.KmsAgentSchema.CryptoRequest;
import com.aldetec.kmssdk.KmsAgentSchema.CryptoResponse;
import com.aldetec.kmssdk.KmsAgentSchema.KeyDataSchema;
import com.aldetec.kmssdk.KmsCoreCalss;
import com.aldetec.kmssdk.KmsEtcs;
import com.aldetec.kmssdk.KmsExceptions.KmsResponseFail;
import com.aldetec.kmssdk.Util;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class KmsAgentStub {
    public static final String TOKEN = "kms-agent-stand-in-token";
    public static final String KEY_FILE = "stubs/agent/keys.json";

    private final String token;
    private final KmsCoreCalss core = new KmsCoreCalss();
    private final Map<String, JsonObject> keys = new LinkedHashMap<>();
    private final HttpServer server;
    private String selected;

    public KmsAgentStub(int port, String token) throws Exception {
        this.token = token;
        List<KmsEtcs.CacheKeyInfo> list_key_info = new LinkedList<>();
        for (JsonElement element : JsonParser.parseString(Files.readString(Path.of(KEY_FILE))).getAsJsonObject().getAsJsonArray("keys")) {
            JsonObject key = element.getAsJsonObject();
            keys.put(key.get("data_key_id").getAsString(), key);
            list_key_info.add(cacheKeyInfo(key));
        }
        core.setListKeyInfo(list_key_info);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/kms/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    static KmsEtcs.CacheKeyInfo cacheKeyInfo(JsonObject key) {
        byte[] data_key = Util.toBytes(key.get("key").getAsString());
        String mode = key.get("crypto_bc_type").getAsString();
        KmsEtcs.CacheKeyInfo info = new KmsEtcs.CacheKeyInfo();
        info.dataKeyId = key.get("data_key_id").getAsString();
        info.keySize = key.get("key_size").getAsInt();
        info.cryptoType = KmsEtcs.KMS_CRYPTO_ALGO_TYPE.valueOf("KMS_" + key.get("crypto_type").getAsString()).getValue();
        info.cryptoBcMode = KmsEtcs.KMS_CRYPTO_BC_MODE.valueOf(mode.equals("CFB8") ? "KMS_CFB_BYTE" : "KMS_" + mode).getValue();
        info.xorKey = Util.random(KmsEtcs.KEY_SIZE);
        for (int i = 0; i < data_key.length; i++) {
            info.xorDataKey[i] = (byte) (data_key[i] ^ info.xorKey[i]);
        }
        return info;
    }

    void handle(HttpExchange exchange) throws IOException {
        String cmd = exchange.getRequestURI().getPath().substring("/api/kms/".length());
        String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String answer;
        try {
            if (!token.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                throw new KmsResponseFail("wrong access token");
            }
            answer = answer(cmd, request);
        } catch (Exception e) {
            KmsAgentSchema.DefResponse fail = new KmsAgentSchema.DefResponse(cmd);
            fail.header.result = "fail";
            fail.header.error = String.valueOf(e);
            answer = fail.toJson();
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    static String ok(BaseResponse<?> response) {
        response.header.result = "ok";
        return response.toJson();
    }

    String known(String data_key_id) throws KmsResponseFail {
        if (!keys.containsKey(data_key_id)) {
            throw new KmsResponseFail("unknown data_key_id " + data_key_id);
        }
        return data_key_id;
    }

    String answer(String cmd, String request) throws Exception {
        switch (cmd) {
            case "start":
                KmsAgentSchema.StartResponse start = new KmsAgentSchema.StartResponse();
                start.body.status = "started";
                return ok(start);
            case "close":
                return ok(new KmsAgentSchema.CloseResponse());
            case "get_key_info":
                JsonObject json = new Gson().toJsonTree(new KmsAgentSchema.DefResponse(cmd)).getAsJsonObject();
                json.getAsJsonObject("header").addProperty("result", "ok");
                JsonArray list_of_key_info = new JsonArray();
                for (JsonObject key : keys.values()) {
                    JsonObject info = key.deepCopy();
                    info.remove("key");
                    list_of_key_info.add(info);
                }
                json.getAsJsonObject("body").add("list_of_key_info", list_of_key_info);
                return json.toString();
            case "share_keys":
                return shareKeys(KmsAgentSchema.fromJson(KmsAgentSchema.ShareKeyRequest.class, request));
            case "select_key":
                String data_key_id = KmsAgentSchema.fromJson(KmsAgentSchema.SelectKeyRequest.class, request).body.data_key_id;
                core.selectKey(known(data_key_id));
                selected = data_key_id;
                return ok(new KmsAgentSchema.SelectResponse());
            case "encrypt":
            case "decrypt":
                if (selected == null) {
                    throw new KmsResponseFail("no key selected");
                }
                CryptoRequest crypto = KmsAgentSchema.fromJson(KmsAgentSchema.EncryptRequest.class, request);
                byte[] data = Util.toBytes(crypto.body.data);
                byte[] iv = Util.toBytes(crypto.body.iv);
                CryptoResponse response = new CryptoResponse(cmd);
                response.body.crypto_data = Util.toHexStr(cmd.equals("encrypt") ? core.encrypt(data, iv) : core.decrypt(data, iv));
                return ok(response);
            default:
                throw new KmsResponseFail("unknown cmd " + cmd);
        }
    }

    String shareKeys(KmsAgentSchema.ShareKeyRequest request) throws Exception {
        KmsEtcs.OutByte enc_key = new KmsEtcs.OutByte();
        KmsEtcs.OutByte secret = new KmsEtcs.OutByte();
        core.kemEnc(enc_key, secret, Util.toBytes(request.body.pk));
        byte[] expand_key = CryptoUtil.PRF(80, secret.getBuffer(), "KMS AGENT KEY".getBytes());
        byte[] symm_key = Util.subBytes(expand_key, 0, 16);
        byte[] hmac_key = Util.subBytes(expand_key, 32, 64);
        byte[] iv = Util.subBytes(expand_key, 64, 80);

        KmsAgentSchema.ShareResponse response = new KmsAgentSchema.ShareResponse();
        ByteArrayOutputStream mac_input = new ByteArrayOutputStream();
        for (String data_key_id : request.body.list_of_key_id) {
            KmsEtcs.CacheKeyInfo info = core.getKeyInfoFromCache(known(data_key_id));
            byte[] enc_xor_data_key = CryptoUtil.encValue(symm_key, info.xorDataKey, iv);
            byte[] enc_xor_key = CryptoUtil.encValue(symm_key, info.xorKey, iv);
            mac_input.write(enc_xor_data_key);
            mac_input.write(enc_xor_key);
            KeyDataSchema key_data = new KeyDataSchema();
            key_data.data_key_id = data_key_id;
            key_data.key_size = info.keySize;
            key_data.key_hash = Util.toHexStr(info.keyHash);
            key_data.enc_xor_data_key = Util.toHexStr(enc_xor_data_key);
            key_data.enc_xor_key = Util.toHexStr(enc_xor_key);
            response.body.list_key_data.add(key_data);
        }
        response.body.enc_key = Util.toHexStr(enc_key.getBuffer());
        response.body.mac = Util.toHexStr(CryptoUtil.calcHmac(hmac_key, mac_input.toByteArray()));
        return ok(response);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        new KmsAgentStub(port, TOKEN);
        System.out.println("KMS agent stand-in on http://127.0.0.1:" + port);
    }
}
