/*
 * Holds the SDK version string as one public constant.
 */
package com.aldetec.kmssdk;

public class KmsInfo {
    public static final String version = "1.7.9";
}
