package com.allezo.datahubrecord.datahub;

import android.util.Base64;

public class ApacheBase64 {

    /**
     * Standard Base64 with padding, on one line.
     */
    public static String encodeBase64String(byte[] binaryData) {
        // NO_WRAP keeps the result on one line, as an HTTP header value needs.
        return Base64.encodeToString(binaryData, Base64.NO_WRAP);
    }
}
