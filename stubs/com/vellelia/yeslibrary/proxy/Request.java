package com.vellelia.yeslibrary.proxy;

import com.vellelia.yeslibrary.app.IAppProxy;

import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Stand-in for the app framework (the host program): a request to the app's server. The fields,
 * and the form's paras under "parameters", are posted as a form; the answer is JSON, and any
 * answer but HTTP 200 is an error, its text the message.
 */
public class Request {
    private final String url;
    private Map<String, Object> formParas;

    public Request(IAppProxy appProxy, String[] urlParts) {
        this.url = String.join("", urlParts);
    }

    public void setFormParas(Map<String, Object> formParas) {
        this.formParas = formParas;
    }

    public Object doRequest(Object[][] fields) throws IOException, org.json.JSONException {
        StringBuilder body = new StringBuilder();
        for (Object[] field : fields) {
            append(body, field[0], field[1]);
        }
        if (formParas != null) {
            append(body, "parameters", new JSONObject(formParas));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        boolean ok = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
        String answer = read(ok ? connection.getInputStream() : connection.getErrorStream());
        if (!ok) {
            throw new IOException(answer);
        }
        return new JSONTokener(answer).nextValue();
    }

    private static void append(StringBuilder body, Object name, Object value) throws IOException {
        if (body.length() > 0) {
            body.append('&');
        }
        body.append(URLEncoder.encode(String.valueOf(name), "UTF-8")).append('=').append(URLEncoder.encode(String.valueOf(value), "UTF-8"));
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            stream.transferTo(bytes);
            return bytes.toString(StandardCharsets.UTF_8.name());
        }
    }
}
