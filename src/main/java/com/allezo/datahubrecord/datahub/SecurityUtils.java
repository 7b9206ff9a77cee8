/*
 * Builds and signs the text a DataHub request is authenticated with. buildCanonicalString
 * assembles it from the request headers and resource, and hmacsha1Signature returns the raw
 * HMAC-SHA1 bytes for it; Base64 encoding and the Authorization header are done elsewhere.
 */
package com.allezo.datahubrecord.datahub;

import android.text.TextUtils;

import java.security.GeneralSecurityException;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SecurityUtils {

    private static final String NEW_LINE = "\n";

    /**
     * DataHub's string to sign for the POST this library makes: method, Content-Type, Date, the
     * headers whose lower-cased name starts with prefix (sorted, "name:value"), then the resource.
     */
    public static String buildCanonicalString(String resource, Map<String, String> headers, String prefix) {
        // The TreeMap keeps matching headers in ascending name order, so the signed text does not
        // depend on the caller's map order; names equal after lower-casing collapse to one, the
        // last iterated winning.
        TreeMap<String, String> dataHubHeaders = new TreeMap<>();
        for (Map.Entry<String, String> header : headers.entrySet()) {
            String name = header.getKey().toLowerCase(Locale.US);
            // Names are lower-cased before the test, so a prefix containing upper-case letters
            // never matches.
            if (name.startsWith(prefix)) {
                dataHubHeaders.put(name, name + ":" + header.getValue());
            }
        }
        // A missing Content-Type or Date becomes the text "null", and with no prefixed headers
        // their block is an empty line.
        return "POST" + NEW_LINE
                + headers.get(Headers.CONTENT_TYPE) + NEW_LINE
                + headers.get(Headers.DATE) + NEW_LINE
                + TextUtils.join(NEW_LINE, dataHubHeaders.values()) + NEW_LINE
                + resource;
    }

    public static byte[] hmacsha1Signature(byte[] data, byte[] key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, "HmacSHA1"));
            return mac.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
