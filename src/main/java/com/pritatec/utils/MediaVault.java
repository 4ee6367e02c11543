/*
 * Turns a MediaVaultRequest into a signed URL. Field values are URL-encoded and appended in the
 * map's iteration order. The secret is put before the finished URL and the whole string is hashed.
 * The lowercase hex digest then goes on as the last parameter.
 */
package com.pritatec.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

/**
 * Signs stream URLs: each field of the request is added as a query parameter, then "h", the hex
 * MD5 of the secret followed by that URL.
 */
public class MediaVault {

    private final String mSecret;

    public MediaVault(String pSecret) {
        mSecret = pSecret;
    }

    public String compute(MediaVaultRequest pRequest) {
        StringBuilder url = new StringBuilder(pRequest.getUrl());
        // A base URL that already has a query is extended with '&'. For example, "a?x=1" with
        // field s=5 becomes "a?x=1&s=5&h=...".
        char separator = pRequest.getUrl().contains("?") ? '&' : '?';
        try {
            for (Map.Entry<String, String> field : pRequest.getFields().entrySet()) {
                url.append(separator).append(field.getKey()).append('=')
                        .append(field.getValue() == null ? "" : URLEncoder.encode(field.getValue(), "UTF-8"));
                separator = '&';
            }
            // The digest is taken before "h" is appended, so the hash covers the base URL and
            // every field but not itself.
            byte[] digest = MessageDigest.getInstance("MD5").digest((mSecret + url).getBytes("UTF-8"));
            StringBuilder hash = new StringBuilder();
            for (byte b : digest) {
                // %02x formats a negative byte as its unsigned value, so byte -1 gives "ff" and
                // each byte always adds exactly two characters.
                hash.append(String.format("%02x", b));
            }
            return url.append(separator).append("h=").append(hash).toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // Both algorithm names are standard on the JVM, so these are turned into an unchecked
            // exception instead of being passed to callers.
            throw new IllegalStateException(e);
        }
    }
}
