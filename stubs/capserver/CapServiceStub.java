/*
 * Stand-in for the SDK's service, an ad/reward server that can't be had here. It serves HTTPS on
 * 127.0.0.1 with the self-signed keystore for localhost beside this file, for one app (id, secret
 * and app list). It answers the SDK's /cap/rpc/client/ calls from what they send: servertime with
 * its clock, maintenance flag, wall page URL, app list and reset interval; install, uuid and action
 * after opening the sealed command with the app's secret and checking its one-time token, recording
 * each; any other rpc route (the wall page's calls) with the user's recorded actions. It also serves
 * a plain wall page at /cap/web/wall whose script makes the page's capclient:// calls.
 */
package capserver;

import api.BaseHosts;
import app.security.TokenBuilder;
import app.support.JsonUtil;
import app.support.TimeUtil;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class CapServiceStub {

    public static final String KEYSTORE = "stubs/capserver/localhost.p12";
    private static final char[] PASSWORD = "changeit".toCharArray();

    private final int port;
    private final int appId;
    private final String secret;
    private final List<Map<String, Object>> apps;
    private final List<Map<String, Object>> installs = new ArrayList<>();
    private final List<Map<String, Object>> registrations = new ArrayList<>();
    private final List<Map<String, Object>> actions = new ArrayList<>();
    private volatile boolean maintenance = false;
    private volatile long resetInterval = 24 * 60 * 60 * 1000L;
    private HttpsServer server;

    public CapServiceStub(int port, int appId, String secret, List<Map<String, Object>> apps) {
        this.port = port;
        this.appId = appId;
        this.secret = secret;
        this.apps = apps;
    }

    /** The stub's keystore as both key and trust material, through the JDK's own TLS provider. */
    private static SSLContext sslContext() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keys.init(keyStore, PASSWORD);
        TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        trust.init(keyStore);
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        return context;
    }

    /** Makes this JVM's HTTPS connections trust the stub's certificate. */
    public static void trustStub() throws Exception {
        HttpsURLConnection.setDefaultSSLSocketFactory(sslContext().getSocketFactory());
    }

    public void start() throws Exception {
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.createContext("/cap/rpc/", exchange -> reply(exchange, "application/json", rpc(exchange)));
        server.createContext("/cap/web/wall", exchange -> reply(exchange, "text/html", PAGE.replace("APPS", JsonUtil.toJson(apps))));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public void setMaintenance(boolean maintenance) {
        this.maintenance = maintenance;
    }

    public void setResetInterval(long resetInterval) {
        this.resetInterval = resetInterval;
    }

    public synchronized List<Map<String, Object>> installs() {
        return new ArrayList<>(installs);
    }

    public synchronized List<Map<String, Object>> registrations() {
        return new ArrayList<>(registrations);
    }

    public synchronized List<Map<String, Object>> actions() {
        return new ArrayList<>(actions);
    }

    public String pageUrl() {
        return "https://localhost:" + port + "/cap/web/wall";
    }

    private static void reply(HttpExchange exchange, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Reads the form field cmd and answers it as {"response": {...}}. */
    private String rpc(HttpExchange exchange) throws IOException {
        Map<String, Object> cmd = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2 && kv[0].equals("cmd")) {
                cmd = JsonUtil.parseMap(URLDecoder.decode(kv[1], "UTF-8"));
            }
        }
        Map<String, Object> response = new HashMap<>();
        response.put("response", answer(exchange.getRequestURI().getPath(), cmd));
        return JsonUtil.toJson(response);
    }

    private synchronized Map<String, Object> answer(String path, Map<String, Object> cmd) {
        if (!String.valueOf(appId).equals(String.valueOf(cmd.get("appid")))) {
            return result(cmd, 6805); // ParameterIllegalAppid
        }
        if (path.endsWith("/client/servertime")) {
            if (cmd.containsKey("opt") && open((String) cmd.get("opt")) == null) {
                return result(cmd, 6800); // SecureModeError
            }
            Map<String, Object> settings = result(cmd, 0);
            settings.put("maintenance", maintenance);
            settings.put("weburl", pageUrl());
            settings.put("slist", apps);
            settings.put("resetinterval", resetInterval);
            return settings;
        }
        Map<String, Object> params = open((String) cmd.get("body"));
        if (params == null) {
            return result(cmd, 6800); // SecureModeError
        }
        if (params.containsKey("otp") && !params.get("otp").equals(token(params))) {
            return result(params, 6803); // SecureModeOTPError
        }
        Map<String, Object> record = new HashMap<>();
        for (String key : Arrays.asList("user", "uuid", "fprint", "action", "atime")) {
            if (params.containsKey(key)) record.put(key, params.get(key));
        }
        if (path.endsWith("/client/install")) {
            installs.add(record);
        } else if (path.endsWith("/client/uuid")) {
            registrations.add(record);
        } else if (path.endsWith("/client/action")) {
            long periodEnd = TimeUtil.getIntervalEndMillis(Long.parseLong(String.valueOf(params.get("atime"))), resetInterval);
            for (Map<String, Object> done : actions) {
                if (done.get("user").equals(params.get("user")) && done.get("action").equals(params.get("action"))
                        && TimeUtil.getIntervalEndMillis(Long.parseLong(String.valueOf(done.get("atime"))), resetInterval) == periodEnd) {
                    return result(params, 6810); // RewardAlreadyDone
                }
            }
            actions.add(record);
        } else {
            List<Map<String, Object>> history = new ArrayList<>();
            for (Map<String, Object> done : actions) {
                if (done.get("user").equals(params.get("user"))) history.add(done);
            }
            Map<String, Object> answer = result(params, 0);
            answer.put("actions", history);
            return answer;
        }
        return result(params, 0);
    }

    private static Map<String, Object> result(Map<String, Object> request, int errorCode) {
        Map<String, Object> result = new HashMap<>();
        result.put("success", errorCode == 0);
        result.put("ecode", errorCode);
        result.put("txid", String.valueOf(request.get("txid")));
        result.put("servertime", System.currentTimeMillis());
        return result;
    }

    /** The token a client holding the app's secret makes for this transaction. */
    private String token(Map<String, Object> params) {
        try {
            long time = Long.parseLong(String.valueOf(params.get("txtime")));
            return TokenBuilder.build(BaseHosts.create("", appId, secret, true, false).generateOtpKey(String.valueOf(params.get("txid")), time), time);
        } catch (Exception e) {
            return null;
        }
    }

    /** Opens a text sealed with the app's secret (Base64 of IV and AES/CBC cipher text) as a JSON object; null when it can't. */
    private Map<String, Object> open(String sealed) {
        try {
            byte[] data = Base64.getDecoder().decode(sealed);
            byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8)), 16);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(data, 0, 16));
            return JsonUtil.parseMap(new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8));
        } catch (Exception | Error e) {
            return null;
        }
    }

    private static final String PAGE = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>wall</title></head><body>\n"
            + "<pre id=\"log\"></pre>\n"
            + "<p><a href=\"capclient://close\">close</a></p>\n"
            + "<script>\n"
            + "function show(name, id, json) { document.getElementById('log').textContent += name + ' ' + id + ': ' + decodeURIComponent(json.replace(/\\+/g, ' ')) + '\\n'; }\n"
            + "function onSetInitValue(id, json) { show('init', id, json); }\n"
            + "function onWebRpcCompleted(id, json) { show('rpc', id, json); }\n"
            + "function onAppInstallChecked(id, json) { show('installed', id, json); }\n"
            + "var calls = ['capclient://func/initvalue?reqid=1',\n"
            + "  'capclient://func/fingerprint?fprint=' + Math.random().toString(36).slice(2),\n"
            + "  'capclient:///call?reqid=2&ruri=/rpc/web/history&rparam=' + encodeURIComponent(JSON.stringify({parameter: {}, order: ['user'], option: {}})),\n"
            + "  'capclient://util/appinstallcheck?reqid=3&rparam=' + encodeURIComponent(JSON.stringify({appinfos: APPS}))];\n"
            + "calls.forEach(function (url, i) { setTimeout(function () { location.href = url; }, 100 * i); });\n"
            + "</script>\n</body></html>\n";
}
