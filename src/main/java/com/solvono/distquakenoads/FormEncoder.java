/*
 * Joins the map's entries in its iteration order as key=value pairs separated by '&', URL-encoding
 * both sides in UTF-8; for example a='1 2' and b=null give a=1+2&b=.
 */
package com.solvono.distquakenoads;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Encodes request parameters as an application/x-www-form-urlencoded body (UTF-8, k=v&k=v); a null value is sent empty.
 */
public class FormEncoder {

    public static String encode(Map<String, String> params) {
        StringBuilder result = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (result.length() > 0)
                    result.append('&');
                result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                result.append('=');
                result.append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
        return result.toString();
    }
}
