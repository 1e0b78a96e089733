// Stand-in for the app's web service (web_services.php), its FTP upload server and its photo server,
// which can't be had here.
//
// Usage: java com.briviro.dengueta.lk.standin.StandIn --keystore PATH --storepass PASS --ftp-home DIR
// HTTP on 127.0.0.1:80, HTTPS on 127.0.0.1:443 (key from the PKCS12 key store), FTP on 127.0.0.1:21.
// POST/GET /dengue/web_services.php answers the service's requests (see Store); any other GET /dengue/<path>
// serves DIR/public_html/dengue/<path>, where the FTP uploads land.
package com.briviro.dengueta.lk.standin;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public final class StandIn {
    static final String HOST = "127.0.0.1";
    static final String FTP_USER = "FTP_USER_PLACEHOLDER";
    static final String FTP_PASSWORD = "FTP_PASSWORD_PLACEHOLDER";

    private final Store store;
    private final Path webRoot;

    private StandIn(Store store, Path webRoot) {
        this.store = store;
        this.webRoot = webRoot;
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> opts = new LinkedHashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) opts.put(args[i], args[i + 1]);
        String keystore = opts.get("--keystore"), storepass = opts.get("--storepass"), ftpHome = opts.get("--ftp-home");
        if (keystore == null || storepass == null || ftpHome == null) {
            System.err.println("usage: StandIn --keystore PATH --storepass PASS --ftp-home DIR");
            System.exit(2);
        }
        Path home = Path.of(ftpHome).toAbsolutePath();
        Path dengue = home.resolve("public_html/dengue");
        Files.createDirectories(dengue.resolve("upload/public"));
        Files.createDirectories(dengue.resolve("upload/patient"));

        StandIn standIn = new StandIn(new Store(), dengue);
        FtpServer ftp = startFtp(home);

        HttpServer http = HttpServer.create(new InetSocketAddress(HOST, 80), 50);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(HOST, 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext(keystore, storepass.toCharArray())));
        for (HttpServer s : List.of(http, https)) {
            s.createContext("/", standIn::handle);
            s.setExecutor(Executors.newCachedThreadPool());
            s.start();
        }
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            http.stop(0);
            https.stop(0);
            ftp.stop();
        }));
        System.out.println("stand-in ready: http 80, https 443, ftp 21 on " + HOST + ", ftp home " + home);
    }

    private static SSLContext sslContext(String path, char[] pass) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private static FtpServer startFtp(Path home) throws Exception {
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress(HOST);
        listener.setPort(21);
        factory.addListener("default", listener.createListener());
        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        BaseUser user = new BaseUser();
        user.setName(FTP_USER);
        user.setPassword(FTP_PASSWORD);
        user.setHomeDirectory(home.toString());
        user.setAuthorities(List.of(new WritePermission()));
        users.save(user);
        factory.setUserManager(users);
        FtpServer server = factory.createServer();
        server.start();
        return server;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if (path.equals("/dengue/web_services.php")) {
                Map<String, String> params = new LinkedHashMap<>();
                byte[] body = ex.getRequestBody().readAllBytes();
                parseForm(new String(body, StandardCharsets.UTF_8), params);
                parseForm(ex.getRequestURI().getRawQuery(), params);
                Map.Entry<String, Store.Answer> answer = store.handle(params);
                log(ex, answer.getKey() + " " + params.keySet());
                send(ex, 200, answer.getValue().contentType(), answer.getValue().body().getBytes(StandardCharsets.UTF_8));
            } else if ((method.equals("GET") || method.equals("HEAD")) && path.startsWith("/dengue/")) {
                Path file = webRoot.resolve(path.substring("/dengue/".length())).normalize();
                boolean found = file.startsWith(webRoot) && Files.isRegularFile(file);
                log(ex, found ? "file" : "no file");
                if (found) send(ex, 200, contentType(file), Files.readAllBytes(file));
                else send(ex, 404, "text/plain; charset=UTF-8", "not found\n".getBytes(StandardCharsets.UTF_8));
            } else {
                log(ex, "not found");
                send(ex, 404, "text/plain; charset=UTF-8", "not found\n".getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            throw e;
        } finally {
            ex.close();
        }
    }

    private static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            into.putIfAbsent(key, value);
        }
    }

    private static String contentType(Path file) {
        String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
        if (name.endsWith(".jpg") || name.endsWith(".jpeg")) return "image/jpeg";
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".csv")) return "text/csv; charset=UTF-8";
        return "application/octet-stream";
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(status, head ? -1 : body.length);
        if (!head) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static void log(HttpExchange ex, String what) {
        System.out.println((ex instanceof com.sun.net.httpserver.HttpsExchange ? "https " : "http ")
                + ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " -> " + what);
    }
}
