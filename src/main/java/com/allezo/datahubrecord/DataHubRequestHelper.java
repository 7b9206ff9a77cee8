/*
 * Builds the parts of a signed HTTP request that posts records to a topic's shards.
 * generateResource gives the resource path, generateUrl joins it to the endpoint, and
 * generateHeaders fills fixed headers, the date and the content length before signing the map. The
 * Authorization value is an HMAC-SHA1 signature over a canonical string built from that route and
 * those headers. Callers must pass the same resource string to both the URL and header builders so
 * the signed route matches the requested one.
 */
package com.allezo.datahubrecord;

import androidx.collection.ArrayMap;

import com.allezo.datahubrecord.datahub.ApacheBase64;
import com.allezo.datahubrecord.datahub.DateUtils;
import com.allezo.datahubrecord.datahub.Headers;
import com.allezo.datahubrecord.datahub.SecurityUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Date;
import java.util.Map;

final class DataHubRequestHelper {

    /**
     * The names are joined as given, without encoding; project "p" and topic "t" give
     * "/projects/p/topics/t/shards".
     */
    static String generateResource(String projectName, String topicName) {
        return "/projects/" + projectName + "/topics/" + topicName + "/shards";
    }

    /**
     * Plain concatenation: the resource starts with a slash, so an endpoint ending in a slash
     * yields a double slash in the URL.
     */
    static String generateUrl(String endpoint, String resource) {
        return endpoint + resource;
    }

    static ArrayMap<String, String> generateHeaders(String accessId, String accessKey, String resource, int length) {
        return prepareHeader(accessId, accessKey, resource, length);
    }

    private static ArrayMap<String, String> prepareHeader(String accessId, String accessKey, String resource, int contentLength) {

        ArrayMap<String, String> headerMap = new ArrayMap<>();

        headerMap.put(Headers.USER_AGENT, "JavaSDK Revision:9aee8f4 Version:2.9.2-public JavaVersion:1.8.0_152-release");
        headerMap.put(Headers.HEADER_DATAHUB_CLIENT_VERSION, "1.1");
        headerMap.put(Headers.CONTENT_TYPE, "application/json; charset=utf-8");
        headerMap.put("Accept-Encoding", "gzip");
        headerMap.put("Connection", "close");
        // The date and length go into the map before sign runs, because the canonical string is
        // built from this same map.
        String date = DateUtils.formatRfc822Date(new Date()) + " GMT";
        headerMap.put(Headers.DATE, date);
        headerMap.put(Headers.CONTENT_LENGTH, String.valueOf(contentLength));

        // If signing throws, the exception is only printed and the map is returned with no
        // Authorization header.
        String sign = null;
        try {
            sign = sign(accessId, accessKey, resource, headerMap);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if (sign != null) {
            headerMap.put(Headers.AUTHORIZATION, sign);
        }
        return headerMap;
    }

    private static String sign(String accessId, String secretAccessKey, String resource, Map<String, String> headers) throws UnsupportedEncodingException {
        // The route is signed in percent-decoded form, so "%2F" in the resource is signed as "/".
        // UTF-8 is always supported, so the checked exception does not occur here.
        String route = URLDecoder.decode(resource, "UTF-8");

        // Headers put into the map after this call are not part of the signed string.
        String stringToSign = SecurityUtils.buildCanonicalString(route,
                headers, "x-datahub-");
        // getBytes() with no argument uses the platform default charset for both the text and the
        // key.
        byte[] crypto = SecurityUtils.hmacsha1Signature(stringToSign.getBytes(), secretAccessKey.getBytes());
        String signature = ApacheBase64.encodeBase64String(crypto);
        // trim removes any leading or trailing whitespace from the Base64 text before it goes into
        // the header value.
        signature = signature.trim();
        // Resulting form is "DATAHUB <accessId>:<signature>".
        return
                "DATAHUB " + accessId + ":" + signature;
    }
}
