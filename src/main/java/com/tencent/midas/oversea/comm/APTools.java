/*
 * Static helpers: splitting a query-style string into a map, repeated URL encoding, and a check of
 * the environment that GlobalData holds.
 */
package com.tencent.midas.oversea.comm;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

public class APTools {

    /** Splits "k1=v1&k2=v2" into a map; a pair without '=' maps to "". */
    public static HashMap<String, String> kv2Map(String kv) {
        HashMap<String, String> map = new HashMap<>();
        // The split is at the first '=' only, and a repeated key keeps its last value. For
        // example, "a=1&b&a=2" gives a=2 and b="", and "a=b=c" gives a="b=c".
        for (String pair : kv.split("&")) {
            int i = pair.indexOf('=');
            if (i < 0) {
                map.put(pair, "");
            } else {
                map.put(pair.substring(0, i), pair.substring(i + 1));
            }
        }
        return map;
    }

    /** URL-encodes s (UTF-8) the given number of times. */
    public static String urlEncode(String s, int times) {
        try {
            // The loop stops early on null. With times 2, a space becomes "+" and then "%2B".
            for (int i = 0; i < times && s != null; i++) {
                s = URLEncoder.encode(s, "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return s;
    }

    public static boolean isTestEnv() {
        return "test".equals(GlobalData.singleton().env);
    }
}
