/*
 * Runs KmsAgentHandler end to end against a KmsAgentStub started on a free local port for each
 * test. Each handler comes from a config that is exported to YAML, read back and exported again.
 * The job is run in agent mode and in SDK mode: start, key listing, sharing, selection, then
 * string and raw crypto. The raw outputs of the two modes must match. A second test expects
 * refusals as KmsResponseFail.
 */
package com.aldetec.kmssdk;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kmsagent.KmsAgentStub;

class KmsAgentHandlerTest {
    static final String AES_ID = "DATA_KEY2d3d5eb1a6a4be55ff4193cee9297af30fb4f6277639a505c296f566e28651ee";
    static final String ARIA_ID = "DATA_KEY7f1c0e2a9b3d4c5e6f708192a3b4c5d6e7f8091a2b3c4d5e6f708192a3b4c5d6";

    @TempDir
    Path dir;
    KmsAgentStub agent;

    @BeforeEach
    void startAgent() throws Exception {
        // Port 0 lets the system pick a free port, and getPort reads the real one back for the
        // config URL.
        agent = new KmsAgentStub(0, KmsAgentStub.TOKEN);
    }

    @AfterEach
    void stopAgent() {
        agent.stop();
    }

    KmsAgentHandler connect(String token, boolean isSdk) throws Exception {
        KmsEtcs.Config config = new KmsEtcs.Config();
        config.url = "http://127.0.0.1:" + agent.getPort();
        config.access_token = token;
        config.is_sdk = isSdk;
        Path file = dir.resolve("config.yml"), again = dir.resolve("again.yml");
        new KmsAgentHandler(config).exportConfig(file.toString());
        KmsAgentHandler handler = KmsAgentHandler.fromYaml(file.toString());
        handler.exportConfig(again.toString());
        // Exporting the reloaded handler must give the same text, so nothing that export writes is
        // lost or changed on reload.
        assertEquals(Files.readString(file), Files.readString(again));
        return handler;
    }

    byte[] runJob(boolean isSdk) throws Exception {
        KmsAgentHandler handler = connect(KmsAgentStub.TOKEN, isSdk);
        handler.start("");
        assertEquals(2, handler.getKeyInfo().size());
        handler.shareKeys(List.of(AES_ID, ARIA_ID));
        for (String id : List.of(ARIA_ID, AES_ID)) {
            handler.selectKey(id, "base64", "string");
            assertEquals("TEST DATA", handler.decryptStr(handler.encryptStr("TEST DATA")));
        }
        // Input and IV are fixed zero bytes and AES_ID is the last key selected, so both modes
        // must give the same ciphertext.
        byte[] raw = handler.encryptRaw(new byte[32], new byte[16]);
        assertArrayEquals(new byte[32], handler.decryptRaw(raw, new byte[16]));
        handler.close();
        return raw;
    }

    @Test
    void agentAndSdkModesAgree() throws Exception {
        assertArrayEquals(runJob(false), runJob(true));
    }

    @Test
    void agentRefusals() throws Exception {
        KmsAgentHandler handler = connect(KmsAgentStub.TOKEN, false);
        handler.getKeyInfo();
        // No key has been selected on this fresh stub yet, so raw encryption is expected to be
        // refused.
        assertThrows(KmsExceptions.KmsResponseFail.class, () -> handler.encryptRaw(new byte[16], new byte[16]));
        assertThrows(KmsExceptions.KmsResponseFail.class, () -> handler.selectKey("DATA_KEY_UNKNOWN", "base64", "string"));
        assertThrows(KmsExceptions.KmsResponseFail.class, () -> connect("wrong token", false).start(""));
    }
}
