package com.obsazo.nymfz.tool;

import static com.obsazo.nymfz.seemove.MainActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.X509TrustManager;

@RunWith(RobolectricTestRunner.class)
public class ServerRequestTest {

    private HttpServer server;
    /**
     * Written on the server's handler thread, so additions synchronize on the list.
     */
    private final List<String> seen = new ArrayList<>();
    private String answer;
    private int status = 200;
    private final List<String> results = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        // Every path under /video_apps/api/ lands here; the recorded line is method, URI and body
        // separated by spaces, which the signature test splits on.
        server.createContext("/video_apps/api/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (seen) {
                seen.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
            }
            // answer and status are read on each call, so a test can change them between requests.
            byte[] out = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private ServerRequest.OnRequestCompleteListener listener() {
        return new ServerRequest.OnRequestCompleteListener() {
            public void onError(int code, String type, String message) {
                results.add("error " + code + " " + type + " " + message);
            }

            public void onSuccess(Object data) {
                results.add("success " + data);
            }

            public void onNetworkUnavailable() {
                results.add("unavailable");
            }
        };
    }

    private String run(ServerRequest request) {
        // Clears earlier results so only this request's callback is returned.
        results.clear();
        request.execute(listener());
        waitFor(() -> !results.isEmpty());
        return results.get(0);
    }

    @Test
    public void everyMethodSendsItsParamsAndHandsOnMetaData() {
        answer = "{\"meta\":{\"code\":200,\"data\":{\"id\":7}}}";
        for (String method : new String[] {"GET", "POST", "PUT", "DELETE"}) {
            ServerRequest request = new ServerRequest(method, "episode");
            request.addParam("app_id", 65);
            request.addParam("name", "a b&c=d");
            // Only meta.data of a code-200 reply reaches onSuccess.
            assertEquals("success {\"id\":7}", run(request));
        }
        // GET and DELETE send the form-encoded params as the query after endpoint.php, with an
        // empty body; a space becomes + while & and = are escaped.
        assertEquals("GET /video_apps/api/episode.php?app_id=65&name=a+b%26c%3Dd ", seen.get(0));
        // POST and PUT send the same encoding as the body instead.
        assertTrue(seen.get(1).startsWith("POST /video_apps/api/episode.php "));
        assertTrue(seen.get(1).endsWith("app_id=65&name=a+b%26c%3Dd"));
        assertTrue(seen.get(2).startsWith("PUT /video_apps/api/episode.php "));
        assertTrue(seen.get(2).endsWith("app_id=65&name=a+b%26c%3Dd"));
        assertEquals("DELETE /video_apps/api/episode.php?app_id=65&name=a+b%26c%3Dd ", seen.get(3));
    }

    @Test
    public void serverErrorsAndFailuresReachTheirCallbacks() {
        answer = "{\"meta\":{\"code\":404,\"error_type\":\"not_found\",\"error_message\":\"no such app\"}}";
        // A non-200 meta code goes to onError with error_type and error_message.
        assertEquals("error 404 not_found no such app", run(new ServerRequest("GET", "get_info")));
        answer = "<html>";
        // A body that is not JSON counts as the network being unavailable.
        assertEquals("unavailable", run(new ServerRequest("GET", "get_info")));
        status = 500;
        answer = "{\"meta\":{\"code\":200}}";
        // An HTTP 500 gives unavailable even with a valid body, and it does so on each of three
        // calls in a row.
        for (int i = 0; i < 3; i++) {
            assertEquals("unavailable", run(new ServerRequest("GET", "get_info")));
        }
        status = 200;
        // A 200 meta without data passes null to onSuccess.
        assertEquals("success null", run(new ServerRequest("GET", "get_info")));
        server.stop(0);
        // With the server stopped, the failed connection also maps to unavailable.
        assertEquals("unavailable", run(new ServerRequest("GET", "get_info")));
    }

    @Test
    public void signatureIsTheSha1OfSortedParamsAndSecret() throws Exception {
        answer = "{\"meta\":{\"code\":200}}";
        ServerRequest request = new ServerRequest("POST", "comment");
        request.addParam("text", "nice");
        request.addParam("app_id", 65);
        // Signing adds timestamp, nounce and signature params to the request.
        request.signature("s3cret");
        assertEquals("success null", run(request));

        Map<String, String> params = new TreeMap<>();
        // Takes the body after the last space and splits its pairs into a map sorted by key.
        for (String pair : seen.get(0).substring(seen.get(0).lastIndexOf(' ') + 1).split("&")) {
            String[] kv = pair.split("=");
            params.put(kv[0], kv[1]);
        }
        String signature = params.remove("signature");
        assertTrue(params.containsKey("timestamp"));
        assertTrue(params.containsKey("nounce"));
        // The signed text is the endpoint name, then each remaining key and value in sorted key
        // order, then the shared string. For example: comment, app_id65, nounce plus its value,
        // textnice, timestamp plus its value, then the shared string.
        StringBuilder signed = new StringBuilder("comment");
        params.forEach((k, v) -> signed.append(k).append(v));
        assertEquals(MD5.SHA1(signed + "s3cret"), signature);
        // Pins MD5.SHA1 itself against a fixed digest, so a fault in it is not hidden by both
        // sides using it.
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", MD5.SHA1("abc"));
    }

    @Test
    public void cancelStopsTheCallback() throws Exception {
        answer = "{\"meta\":{\"code\":200}}";
        ServerRequest request = new ServerRequest("GET", "get_info");
        request.execute(listener());
        // Cancel follows execute at once; the server still gets the call, but no callback may run.
        request.cancel();
        waitFor(() -> !seen.isEmpty());
        // The pause and the looper idle give any stray result time to arrive before the test
        // checks that none came.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(results.isEmpty());
    }

    @Test
    public void sslFactoryChecksThePlatformTrustStore() throws Exception {
        File store = new File(Files.createTempDirectory("tls").toFile(), "self.p12");
        // The running JDK's keytool writes a fresh self-signed RSA key pair to a PKCS12 store.
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
                "-alias", "self", "-dname", "CN=api.example", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", "secret").start().waitFor();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keyStore.load(in, "secret".toCharArray());
        }
        X509Certificate selfSigned = (X509Certificate) keyStore.getCertificate("self");

        // The cast reaches the inner trust manager type, which needs a factory instance to be
        // created.
        ServerRequest.SSLTrustAllSocketFactory factory =
                (ServerRequest.SSLTrustAllSocketFactory) ServerRequest.SSLTrustAllSocketFactory.getSocketFactory();
        X509TrustManager manager = factory.new SSLTrustAllManager();
        // A non-empty issuer list shows the manager is backed by the platform's trusted roots.
        assertTrue(manager.getAcceptedIssuers().length > 0);
        try {
            // A self-signed certificate outside that store must be rejected with
            // CertificateException.
            manager.checkServerTrusted(new X509Certificate[] {selfSigned}, "RSA");
            fail("a self-signed certificate was trusted");
        } catch (CertificateException expected) {
        }
    }
}
