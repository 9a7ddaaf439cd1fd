/*
 * Blocking HTTP client built on HttpURLConnection, offering GET, JSON POST and multipart file
 * upload. Each request returns the response body as one string, or null when anything fails. An
 * error status also gives null, because getInputStream throws for it. Each instance has its own
 * connect and read timeouts, which the setters change for requests made afterwards.
 */
package com.tencent.kgvmp.util;

import com.tencent.kgvmp.common.Constants;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class HttpUtil {
    private static final String tag = Constants.tag;

    /**
     * Milliseconds, applied to each new connection; 1000 means a request can wait up to about a
     * second to connect and again between reads.
     */
    private int connectTimeout = 1000;
    private int readTimeout = 1000;

    private String readAll(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "utf-8"));
        String line;
        try {
            // Lines are concatenated with no separator, so a body "a\nb" comes back as "ab". The
            // stream is closed even if reading fails.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } finally {
            in.close();
        }
        return sb.toString();
    }

    public String httpGet(String strUrl) {
        String result = null;
        try {
            URL url = new URL(strUrl);
            // openConnection does not contact the server yet. The request goes out when
            // getInputStream is first called, after the timeouts have been set.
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

    /**
     * POSTs body as UTF-8 JSON. Returns the reply, or null on any failure (as httpGet).
     */
    public String httpPost(String strUrl, String body) {
        String result = null;
        try {
            HttpURLConnection urlConnection = (HttpURLConnection) new URL(strUrl).openConnection();
            urlConnection.setConnectTimeout(connectTimeout);
            urlConnection.setReadTimeout(readTimeout);
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // getOutputStream connects, and request properties cannot be changed after that, so
            // every header is set above.
            OutputStream out = urlConnection.getOutputStream();
            out.write(body.getBytes("utf-8"));
            out.close();
            result = readAll(new BufferedInputStream(urlConnection.getInputStream()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * POSTs the form fields and the file at filePath (part "file") as multipart/form-data.
     * Returns the reply, or null on any failure.
     */
    public String uploadFile(String strUrl, Map<String, String> formFields, String filePath) {
        String result = null;
        // Multipart parts are separated by this boundary: a fixed prefix followed by the current
        // millisecond time.
        String boundary = "----tgpa" + System.currentTimeMillis();
        try {
            java.io.File file = new java.io.File(filePath);
            HttpURLConnection urlConnection = (HttpURLConnection) new URL(strUrl).openConnection();
            urlConnection.setConnectTimeout(connectTimeout);
            urlConnection.setReadTimeout(readTimeout);
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            OutputStream out = urlConnection.getOutputStream();
            StringBuilder head = new StringBuilder();
            // Each field becomes one part. For a field a=1 and boundary B this writes
            // "--B\r\nContent-Disposition: form-data; name=\"a\"\r\n\r\n1\r\n".
            for (Map.Entry<String, String> field : formFields.entrySet()) {
                head.append("--").append(boundary).append("\r\n")
                        .append("Content-Disposition: form-data; name=\"").append(field.getKey()).append("\"\r\n\r\n")
                        .append(field.getValue()).append("\r\n");
            }
            head.append("--").append(boundary).append("\r\n")
                    .append("Content-Disposition: form-data; name=\"file\"; filename=\"").append(file.getName()).append("\"\r\n")
                    .append("Content-Type: application/octet-stream\r\n\r\n");
            out.write(head.toString().getBytes("utf-8"));
            InputStream in = new java.io.FileInputStream(file);
            byte[] buf = new byte[4096];
            // The file's bytes are copied raw in 4096-byte chunks after the part headers, until
            // read returns -1.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            in.close();
            // The boundary with a trailing "--" closes the multipart body.
            out.write(("\r\n--" + boundary + "--\r\n").getBytes("utf-8"));
            out.close();
            result = readAll(new BufferedInputStream(urlConnection.getInputStream()));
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
