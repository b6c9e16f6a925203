/*
 * Stand-in for the cloud settings server (https://<cloud site host>/cp-cloud-settings-root.php)
 * that GetCloudSettingsTask and UploadApplicationsTask call, for tests on this machine.
 * It listens on 127.0.0.1:443 (the app's URL has no port; binding 443 needs root or a lowered
 * net.ipv4.ip_unprivileged_port_start) with the stand-in gateway's certificate for localhost
 * (stubs/nemo/gateway-cert.pem, gateway-key.pem), which the tests' JVM trusts through
 * stubs/nemo/truststore.p12. Each request carries its command as JSON in the "json" query
 * parameter:
 *  - GET_PARAMS {userEmail, types}: answers the user's entry of the settings file (see
 *    settings.json), with only the numbered settings the request names in "types"; an unknown
 *    user gets error_code "1".
 *  - SET_MOBILE_APPLICATIONS {userEmail, apps}: records the command (received()) and answers
 *    error_code "0".
 * It runs inside the Robolectric sandbox (it uses the platform's org.json) and takes its TLS
 * from the sandbox's default provider (Conscrypt, as on a device; the JDK's own TLS fails there).
 */
package com.velrino.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class CloudSettingsServer {
    private final HttpsServer server;
    private final File settings;
    private final List<JSONObject> received = new ArrayList<>();

    /** Serves the users of the given settings file (read again at every request). */
    public CloudSettingsServer(File settings) throws Exception {
        this.settings = settings;
        server = bind();
        server.setHttpsConfigurator(new HttpsConfigurator(tls()));
        server.createContext("/cp-cloud-settings-root.php", this::handle);
        server.start();
    }

    public synchronized List<JSONObject> received() {
        return new ArrayList<>(received);
    }

    public void stop() {
        server.stop(0);
    }

    /** 443 may be held for a moment by another run on this machine: waits up to 30 s for it. */
    private static HttpsServer bind() throws Exception {
        for (int tries = 0; ; tries++) {
            try {
                return HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            } catch (BindException e) {
                if (tries >= 60) throw e;
                Thread.sleep(500);
            }
        }
    }

    private static SSLContext tls() throws Exception {
        File dir = new File("stubs/nemo");
        Certificate cert = CertificateFactory.getInstance("X.509").generateCertificate(
                new java.io.ByteArrayInputStream(pem(new File(dir, "gateway-cert.pem"))));
        PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(
                Base64.getMimeDecoder().decode(pem(new File(dir, "gateway-key.pem")))));
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("localhost", key, "changeit".toCharArray(), new Certificate[] { cert });
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    /** The PEM block of a file, without the comment lines before it (base64 body for a key). */
    private static byte[] pem(File file) throws IOException {
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII);
        String block = text.substring(text.indexOf("-----BEGIN"));
        if (block.startsWith("-----BEGIN CERTIFICATE")) return block.getBytes(StandardCharsets.US_ASCII);
        return block.replaceAll("-----[A-Z ]+-----", "").getBytes(StandardCharsets.US_ASCII);
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject reply = new JSONObject();
        try {
            String query = exchange.getRequestURI().getRawQuery();
            JSONObject command = new JSONObject(URLDecoder.decode(query.substring(query.indexOf("json=") + 5), "UTF-8"));
            JSONObject data = command.getJSONObject("cmdData");
            JSONObject users = new JSONObject(new String(Files.readAllBytes(settings.toPath()), StandardCharsets.UTF_8)).getJSONObject("users");
            JSONObject user = users.optJSONObject(data.getString("userEmail"));
            synchronized (this) {
                received.add(command);
            }
            if (user == null) {
                reply.put("error_code", "1").put("error_message", "unknown user");
            } else if ("GET_PARAMS".equals(command.getString("command"))) {
                List<String> types = new ArrayList<>();
                for (String type : data.getString("types").split(",")) types.add(type.trim());
                for (Iterator<String> keys = user.keys(); keys.hasNext(); ) {
                    String name = keys.next();
                    if (!name.matches("\\d+") || types.contains(name)) reply.put(name, user.get(name));
                }
            } else if ("SET_MOBILE_APPLICATIONS".equals(command.getString("command"))) {
                data.getJSONArray("apps");
                reply.put("error_code", "0");
            } else {
                reply.put("error_code", "2").put("error_message", "unknown command");
            }
        } catch (Exception e) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
