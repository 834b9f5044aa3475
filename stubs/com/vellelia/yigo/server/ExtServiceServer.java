package com.vellelia.yigo.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the app framework's server (not served by any registry, and a billing service):
 * the extension services PaymentService and InvoicementService behind &lt;url&gt;/servlet, on
 * loopback. The pay methods, merchant keys and invoice settings of each appKey come from a plain
 * settings file (stubs/ext-services.json). It keeps the orders it creates; an order counts as paid
 * only after markPaid, which only a test's own call makes. An error answer is HTTP 500 with the
 * message as its text.
 */
public class ExtServiceServer {
    private final HttpServer http;
    private final JSONObject apps;
    private final Map<String, JSONObject> orders = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    public ExtServiceServer(int port, String settingsFile) throws Exception {
        apps = new JSONObject(new String(Files.readAllBytes(Paths.get(settingsFile)), StandardCharsets.UTF_8)).getJSONObject("apps");
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/servlet", this::handle);
        http.start();
    }

    /**
     * The app URL that reaches this server: the URL that the app's settings give.
     */
    public String getUrl() {
        return "http://localhost:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /**
     * The pay platform's notice that an order is paid: only a test's own call makes it.
     */
    public void markPaid(String outTradeNo) throws Exception {
        orders.get(outTradeNo).put("paid", true);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String answer;
        try {
            Map<String, String> fields = new HashMap<>();
            for (String field : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] pair = field.split("=", 2);
                fields.put(URLDecoder.decode(pair[0], "UTF-8"), pair.length > 1 ? URLDecoder.decode(pair[1], "UTF-8") : "");
            }
            JSONObject paras = new JSONObject(fields.get("paras"));
            answer = String.valueOf(invoke(fields.get("extSvrName") + "/" + paras.optString("cmdName"), paras));
        } catch (Exception e) {
            status = 500;
            answer = String.valueOf(e.getMessage());
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object invoke(String command, JSONObject paras) throws Exception {
        switch (command) {
            case "PaymentService/GetPaymentInfo":
                return app(paras).getJSONArray("payMethods");
            case "PaymentService/CreatePayOrder":
                return createPayOrder(paras);
            case "PaymentService/PayResult":
                JSONObject order = orders.get(paras.optString("transactionSn"));
                return order != null && order.optBoolean("paid");
            case "PaymentService/Refund":
                return refund(paras);
            case "InvoicementService/GetInvoiceInfo":
                return invoiceInfo(paras);
            case "InvoicementService/GetInvoiceElementList":
                if (paras.optString("token").isEmpty()) {
                    throw new IllegalArgumentException("No invoice token");
                }
                return app(paras).getJSONArray("invoiceElements");
            default:
                throw new IllegalArgumentException("Unknown command " + command);
        }
    }

    private JSONObject app(JSONObject paras) {
        JSONObject app = apps.optJSONObject(paras.optString("appKey"));
        if (app == null) {
            throw new IllegalArgumentException("Unknown app " + paras.optString("appKey"));
        }
        return app;
    }

    private JSONObject createPayOrder(JSONObject paras) throws Exception {
        String type = paras.optString("type");
        JSONObject merchant = app(paras).getJSONObject("merchants").optJSONObject(type);
        String outTradeNo = paras.optString("outTradeNo");
        String totalFee = paras.optString("totalFee");
        if (merchant == null) {
            throw new IllegalArgumentException("Unknown pay type " + type);
        }
        if (outTradeNo.isEmpty() || totalFee.isEmpty()) {
            throw new IllegalArgumentException("No outTradeNo or totalFee");
        }
        orders.put(outTradeNo, new JSONObject(paras.toString()).put("paid", false));

        Map<String, String> fields = new TreeMap<>();
        JSONObject answer = new JSONObject();
        if (type.equals("Alipay")) {
            JSONObject content = new JSONObject().put("out_trade_no", outTradeNo).put("total_amount", totalFee)
                    .put("subject", paras.optString("subject")).put("body", paras.optString("body"));
            fields.put("app_id", merchant.getString("appId"));
            fields.put("method", "alipay.trade.app.pay");
            fields.put("biz_content", content.toString());
            fields.put("notify_url", paras.optString("notifyUrl"));
            fields.put("sign_type", "SHA256");
            fields.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
            String signed = join(fields);
            return answer.put("orderString", signed + "&sign=" + sign("SHA-256", signed, merchant.getString("signKey")));
        }
        fields.put("appid", merchant.getString("appId"));
        fields.put("partnerid", merchant.getString("partnerId"));
        fields.put("prepayid", "wx" + nonce());
        fields.put("package", "Sign=WXPay");
        fields.put("noncestr", nonce());
        fields.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        for (Map.Entry<String, String> field : fields.entrySet()) {
            answer.put(field.getKey(), field.getValue());
        }
        return answer.put("sign", sign("MD5", join(fields), merchant.getString("signKey")));
    }

    /**
     * True only for a paid order of this app and this total, with refundFee above 0 and not
     * above the total.
     */
    private boolean refund(JSONObject paras) {
        JSONObject order = orders.get(paras.optString("outTradeNo"));
        if (order == null || !order.optBoolean("paid") || !order.optString("appKey").equals(paras.optString("appKey"))) {
            return false;
        }
        BigDecimal total = new BigDecimal(order.optString("totalFee"));
        BigDecimal refundFee = new BigDecimal(paras.optString("refundFee"));
        return total.compareTo(new BigDecimal(paras.optString("totalFee"))) == 0
                && refundFee.signum() > 0 && refundFee.compareTo(total) <= 0;
    }

    private JSONObject invoiceInfo(JSONObject paras) throws Exception {
        String type = paras.optString("type");
        JSONObject settings = app(paras).getJSONObject("invoices").optJSONObject(type);
        if (settings == null) {
            throw new IllegalArgumentException("Unknown invoice type " + type);
        }
        JSONObject answer = new JSONObject(settings.toString()).put("type", type);
        if (type.equals("WeChat")) {
            Map<String, String> fields = new TreeMap<>();
            fields.put("appId", settings.getString("appId"));
            fields.put("cardType", "INVOICE");
            fields.put("nonceStr", nonce());
            fields.put("timeStamp", String.valueOf(System.currentTimeMillis() / 1000));
            answer.remove("apiTicket");
            answer.put("nonceStr", fields.get("nonceStr")).put("timeStamp", fields.get("timeStamp")).put("signType", "SHA1")
                    .put("cardSign", sign("SHA-1", join(fields), settings.getString("apiTicket")));
        }
        return answer;
    }

    private static String join(Map<String, String> fields) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            text.append(text.length() == 0 ? "" : "&").append(field.getKey()).append('=').append(field.getValue());
        }
        return text.toString();
    }

    private static String sign(String algorithm, String text, String key) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance(algorithm).digest((text + "&key=" + key).getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    private String nonce() {
        return Long.toHexString(random.nextLong() & Long.MAX_VALUE);
    }
}
