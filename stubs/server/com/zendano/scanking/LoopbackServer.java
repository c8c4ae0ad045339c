// Stand-in for the servers the app talks to: one small HTTP program on loopback, on the port of the
// scanking.server setting. Each service is one context (add a context for another service):
//   /user  account API (form cmd = registerlogin, getUser, getUser2, deleteUser, updatePwd); users kept in memory
//   /      SMS API for the Aliyun client's SendSms: records the phone and the code (read back with GET /sms?phone=)
//   /pay   billing for the VIP screen: always unpaid
//   /NiuTransServer/translation  translation API (GET from, to, apikey, src_text): it cannot translate,
//          it answers {"tgt_text": "[<to>] <src_text>"}; a request missing a field gets an error answer
package com.zendano.scanking;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public class LoopbackServer {
    private static final Map<String, Map<String, Object>> users = new ConcurrentHashMap<>();
    private static final Map<String, String> smsCodes = new ConcurrentHashMap<>();

    /** Starts the server unless it runs already in this JVM (tests may load this class more than once). */
    public static synchronized void start() throws IOException {
        if (System.getProperty("scanking.server.running") != null) return;
        URI uri = URI.create(System.getProperty("scanking.server", "http://127.0.0.1:8080"));
        HttpServer http = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        http.createContext("/user", handler(LoopbackServer::account));
        http.createContext("/", handler(LoopbackServer::sendSms));
        http.createContext("/sms", handler(params -> smsCodes.getOrDefault(params.get("phone"), "")));
        http.createContext("/pay", handler(params -> "{\"paid\":false}"));
        http.createContext("/NiuTransServer/translation", handler(LoopbackServer::translate));
        http.start();
        System.setProperty("scanking.server.running", uri.toString());
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Serving on " + System.getProperty("scanking.server.running"));
    }

    private static String account(Map<String, String> form) {
        String name = form.getOrDefault("name", "");
        String password = decode(form.get("password"));
        Map<String, Object> user = users.get(name);
        boolean passwordOk = user != null && user.get("password").equals(password);
        switch (form.getOrDefault("cmd", "")) {
            case "registerlogin":
                if (user != null) return passwordOk ? "loginSuccess" : "loginFail";
                if (name.isEmpty() || password.isEmpty()) return "registerFail";
                user = new LinkedHashMap<>();
                user.put("name", name);
                user.put("password", password);
                user.put("vip", 0);
                users.put(name, user);
                return "registerSuccess";
            case "getUser":
                return userList(passwordOk ? user : null);
            case "getUser2":
                return userList(user);
            case "deleteUser":
                return passwordOk && users.remove(name) != null ? "deleteSuccess" : "deleteFail";
            case "updatePwd":
                if (!passwordOk) return "updateFail";
                user.put("password", decode(form.get("newpassword")));
                return "updateSuccess";
            default:
                return "unknownCmd";
        }
    }

    private static String userList(Map<String, Object> user) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("result", user == null ? "fail" : "success");
        answer.put("userList", user == null ? List.of() : List.of(user));
        return JSON.toJSONString(answer);
    }

    // the Aliyun client posts to / with the action in the x-acs-action header and the fields in the query
    private static String sendSms(Map<String, String> params) {
        if (!"SendSms".equals(params.get("x-acs-action"))) throw new IllegalArgumentException("unknown action");
        String code = JSON.parseObject(params.get("TemplateParam")).getString("code");
        smsCodes.put(params.get("PhoneNumbers"), code);
        System.out.println("SMS to " + params.get("PhoneNumbers") + ": code " + code);
        return "{\"Code\":\"OK\",\"Message\":\"OK\",\"BizId\":\"" + System.nanoTime() + "\",\"RequestId\":\"" + UUID.randomUUID() + "\"}";
    }

    private static String translate(Map<String, String> query) {
        for (String field : new String[] {"from", "to", "apikey", "src_text"}) {
            if (query.getOrDefault(field, "").isEmpty()) throw new IllegalArgumentException("missing " + field);
        }
        return JSON.toJSONString(Map.of("tgt_text", "[" + query.get("to") + "] " + query.get("src_text")));
    }

    private static String decode(String base64) {
        return new String(Base64.getMimeDecoder().decode(base64 == null ? "" : base64), StandardCharsets.UTF_8);
    }

    // a handler that answers with what the service makes of the query, form fields and x-acs-action header
    private static HttpHandler handler(Function<Map<String, String>, String> service) {
        return exchange -> {
            Map<String, String> params = new HashMap<>();
            params.put("x-acs-action", exchange.getRequestHeaders().getFirst("x-acs-action"));
            parse(exchange.getRequestURI().getRawQuery(), params);
            parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
            int status = 200;
            String body;
            try {
                body = service.apply(params);
            } catch (RuntimeException e) {
                status = 400;
                body = "{\"Code\":\"InvalidParameter\",\"Message\":\"" + e.getMessage() + "\"}";
            }
            reply(exchange, status, body);
        };
    }

    private static void parse(String encoded, Map<String, String> into) {
        if (encoded == null || encoded.isEmpty()) return;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) into.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
