package com.tencent.kgvmp.util;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtil {
    private static final String tag = "g";

    /**
     * Both default to 1000 ms; the setters affect only later requests on this instance.
     */
    private int connectTimeout = 1000;
    private int readTimeout = 1000;

    private String readAll(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "utf-8"));
        String line;
        // Line breaks are dropped, so "a\nb" comes back as "ab".
        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }
        in.close();
        return sb.toString();
    }

    /**
     * Returns null on any failure, including an HTTP error status, since getInputStream throws for
     * those.
     */
    public String httpGet(String strUrl) {
        String result = null;
        try {
            URL url = new URL(strUrl);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(connectTimeout);
            urlConnection.setReadTimeout(readTimeout);

            InputStream stream = new BufferedInputStream(urlConnection.getInputStream());
            result = readAll(stream);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public void setConnectTimeout(int timeout) {
        connectTimeout = timeout;
    }

    public void setReadTimeout(int timeout) {
        readTimeout = timeout;
    }
}
