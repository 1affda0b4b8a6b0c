package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

/**
 * STAND-IN, not the real servers, which can't be had here. It plays, on this machine:
 * - the account backend of api.tvservice.example and api.streaming.example (HTTPS, one server for
 *   both names): a device table with one device a user (verificar_device.php, eliminar_device.php)
 *   and the account-expiry server (fechaMplay.php), a licence server that always refuses;
 * - the key server: HTTPS that requires a client certificate signed by the stand-in's CA, where
 *   POST /verify answers PASS_IV, PASS_KEY and CIPHER_ALGO made when it starts.
 * stubs/hosts maps the API names to 127.0.0.1; stubs/server.p12 and stubs/truststore.p12 hold its
 * certificate and its CA (password "standin"). The tests start it with {@link #startOnce}; by hand,
 * from the project folder: java stubs/standin/Backend.java [support phone] (as root, for port 443;
 * the key server listens on 8443).
 */
public final class Backend {
    public static final String STORE_PASSWORD = "standin";

    private static boolean started;

    // usuario -> device
    private final Map<String, String> devices = new HashMap<>();
    private final String supportPhone;
    private final String passIv = randomText(16);
    private final String passKey = randomText(32);

    private Backend(String supportPhone) {
        this.supportPhone = supportPhone;
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? args[0] : "");
        System.out.println("Stand-ins up: account backend on 443, key server on https://localhost:8443/verify");
    }

    /**
     * Starts the stand-ins once per JVM, in a JVM of their own: under the tests' Android host the
     * JDK's TLS can't serve (its first security provider is another).
     */
    public static synchronized void startOnce(String supportPhone) throws Exception {
        if (started) return;
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", "target/test-classes", Backend.class.getName(), supportPhone).redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        StringBuilder log = new StringBuilder();
        for (String line = out.readLine(); line != null && !line.startsWith("Stand-ins up"); line = out.readLine()) {
            log.append(line).append('\n');
        }
        if (!process.isAlive()) throw new IllegalStateException("stand-ins did not start:\n" + log);
        // Keeps its output flowing, so that a full pipe never stops it.
        Thread forward = new Thread(() -> out.lines().forEach(System.out::println));
        forward.setDaemon(true);
        forward.start();
        started = true;
    }

    private static void start(String supportPhone) throws Exception {
        Backend backend = new Backend(supportPhone);

        HttpsServer api = server(443, false);
        api.createContext("/M-TV/apis-protect/verificar_device.php", backend.handler(backend::verificarDevice));
        api.createContext("/tv/apis-protect/eliminar_device.php", backend.handler(backend::eliminarDevice));
        api.createContext("/fechaMplay.php", backend.handler(ex -> backend.fecha()));
        api.start();

        HttpsServer keys = server(8443, true);
        keys.createContext("/verify", backend.handler(backend::verify));
        keys.start();
    }

    private static HttpsServer server(int port, boolean clientAuth) throws Exception {
        KeyStore serverStore = load("stubs/server.p12");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(serverStore, STORE_PASSWORD.toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(load("stubs/truststore.p12"));
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), new SecureRandom());

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters ssl = context.getDefaultSSLParameters();
                ssl.setNeedClientAuth(clientAuth);
                params.setSSLParameters(ssl);
            }
        });
        return server;
    }

    private static KeyStore load(String path) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) {
            store.load(in, STORE_PASSWORD.toCharArray());
        }
        return store;
    }

    /** An answer: HTTP status and body. */
    private interface Route {
        String[] answer(HttpExchange exchange) throws IOException;
    }

    private HttpHandler handler(Route route) {
        return exchange -> {
            String[] answer;
            synchronized (this) {
                answer = route.answer(exchange);
            }
            byte[] body = answer[1].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(Integer.parseInt(answer[0]), body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        };
    }

    private String[] verificarDevice(HttpExchange exchange) {
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        String usuario = query.get("usuario");
        String device = query.get("device");
        if (usuario == null || device == null) return new String[] {"400", "{\"status\":\"faltan datos\"}"};
        String registered = devices.putIfAbsent(usuario, device);
        boolean activo = registered == null || registered.equals(device);
        return new String[] {"200", "{\"status\":\"" + (activo ? "dispositivo_activo" : "dispositivo_desactivado") + "\"}"};
    }

    private String[] eliminarDevice(HttpExchange exchange) throws IOException {
        String id = form(read(exchange)).get("id");
        boolean removed = id != null && devices.values().remove(id);
        return new String[] {"200", removed ? "Record deleted successfully" : "No record found for " + id};
    }

    // The licence server refuses every account.
    private String[] fecha() {
        return new String[] {"200", "[{\"status\":\"error\",\"restan\":\"null\",\"tell\":\"" + supportPhone + "\"}]"};
    }

    private String[] verify(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) return new String[] {"405", "{\"error\":\"POST only\"}"};
        Matcher m = Pattern.compile("\"ciphertext\"\\s*:\\s*\"([^\"]*)\"").matcher(read(exchange));
        byte[] ciphertext;
        try {
            ciphertext = m.find() ? Base64.getDecoder().decode(m.group(1)) : new byte[0];
        } catch (IllegalArgumentException e) {
            ciphertext = new byte[0];
        }
        if (ciphertext.length == 0 || ciphertext.length % 16 != 0) {
            return new String[] {"400", "{\"error\":\"ciphertext must be Base64 of whole AES blocks\"}"};
        }
        return new String[] {"200", "{\"PASS_IV\":\"" + passIv + "\",\"PASS_KEY\":\"" + passKey + "\",\"CIPHER_ALGO\":\"AES/CBC/PKCS5Padding\"}"};
    }

    private static String read(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> fields = new HashMap<>();
        if (encoded == null) return fields;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private static String randomText(int bytes) {
        byte[] random = new byte[bytes];
        new SecureRandom().nextBytes(random);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(random);
    }
}
