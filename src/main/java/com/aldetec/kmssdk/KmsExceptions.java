/*
 * Defines the checked exceptions of the SDK, all under KmsBaseExceptions, so callers can catch one
 * type. Negative status codes from native calls become KmsCoreModuleExceptions with a readable
 * name when the code is known.
 */
package com.aldetec.kmssdk;

import java.util.HashMap;
import java.util.Map;

public class KmsExceptions {
    public static class KmsBaseExceptions extends Exception {
        public KmsBaseExceptions(String message) {
            super(message);
        }
    }

    /**
     * Thrown by handleThrows when a native call is attempted while the handle is zero.
     */
    public static class KmsHandlerExceptions extends KmsBaseExceptions {
        public KmsHandlerExceptions() {
            super("HANDLE is NOT ALLOC");
        }
    }

    public static class KmsGeneralExceptions extends KmsBaseExceptions {
        public KmsGeneralExceptions(String message) {
            super(message);
        }
    }

    public static class KmsResponseFail extends KmsBaseExceptions {
        public KmsResponseFail(String message) {
            super(message);
        }
    }

    public static class KmsCoreModuleExceptions extends KmsBaseExceptions {
        /**
         * Known native status codes: general errors start at -524288 and crypto errors at -458752.
         */
        final static Map<Integer, String> errorStringMap = new HashMap<Integer, String>() {
            {
                put(-1, "ERR_GENERAL_ERR");
                put(-524288, "ERR_GENERAL_DATA_KEY_ID");
                put(-524289, "ERR_GENERAL_DATA_KEY_NOT_LOADED");
                put(-524290, "ERR_GENERAL_FATAL_PARAM");

                put(-458752, "ERR_CRYPTO_GENERAL");
                put(-458753, "ERR_CRYPTO_INVALIDATE_MODE");
                put(-458754, "ERR_CRYPTO_INVALID_INPUT_LENGTH");
                put(-458755, "ERR_CRYPTO_BAD_INPUT_DATA");
                put(-458756, "ERR_CRYPTO_INVALID_KEY_LENGTH");
            }
        };

        public KmsCoreModuleExceptions(String message) {
            super(message);
        }

        /**
         * For -458754 the message is "KMS CORE EXCEPTION: ret :ERR_CRYPTO_INVALID_INPUT_LENGTH
         * (-0x70002)". An unmapped code such as -5 gives "Unknown (-0x5)".
         */
        public static KmsCoreModuleExceptions generateFromErrValue(int ret) {
            String str_error = errorStringMap.get(ret);
            String message = String.format("KMS CORE EXCEPTION: ret :%s (-0x%x)", str_error != null ? str_error : "Unknown", -ret);
            return new KmsCoreModuleExceptions(message);
        }
    }

}
