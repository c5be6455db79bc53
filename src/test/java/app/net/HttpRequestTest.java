/*
 * Each test runs HttpRequest against a local HTTPS server. The server echoes the method, URI,
 * Authorization header, two session headers and body back as one pipe-separated line, so a single
 * string comparison checks everything the request sent. The server starts before each test on a
 * port the system picks and stops after it. The tests build requests from the base URL, which ends
 * in a slash, and pass getText or postText a path with no leading slash; the echoed URI shows
 * where that path lands.
 */
package app.net;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.content.Context;

import app.storage.AppPreferences;

/** HttpRequest against a local HTTPS server that answers with what it received. */
@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {
    /**
     * Created fresh in startServer for every test and stopped in stopServer, so no state passes
     * between tests.
     */
    private HttpsServer server;
    /**
     * Holds the actual port chosen at start, with a trailing slash, so a path such as
     * "api/message/list" is echoed as "/api/message/list".
     */
    private String base;

    @Before
    public void startServer() throws Exception {
        // The same password opens the PKCS12 store and unlocks its private key in keys.init.
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/server/localhost.p12")) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Only key managers are given, so the server presents the stored certificate; the null
        // trust managers and random source leave those to the JSSE defaults.
        ssl.init(keys.getKeyManagers(), null, null);
        // Port 0 lets the system pick a free port; a backlog of 0 takes the system default.
        server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        // The context at "/" catches every request path, so any endpoint the tests name is echoed.
        server.createContext("/", exchange -> {
            // The body is read in full before answering; a GET has none, which is why its expected
            // line ends in "body=".
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // getFirst gives null for an absent header, and string concatenation turns that into
            // "null", which the assertions expect for headers a request did not send.
            String answer = exchange.getRequestMethod() + " " + exchange.getRequestURI()
                    + "|auth=" + exchange.getRequestHeaders().getFirst("Authorization")
                    + "|token=" + exchange.getRequestHeaders().getFirst("x-solvilix-app-access-token")
                    + "|users=" + exchange.getRequestHeaders().getFirst("x-solvilix-app-users-id")
                    + "|body=" + body;
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            // A fixed length equal to the byte count lets the client read exactly the echoed line;
            // close ends the exchange.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // The port is read back after start because binding to 0 only fixes it then.
        base = "https://localhost:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void getSendsQueryAndBasicAuth() {
        // For GET, the parameters must show up as a query string on the echoed URI, and basicAuth
        // fills the Authorization header.
        HttpRequest request = new HttpRequest.HttpRequestBuilder()
                .setUrl(base).setMethod("GET").basicAuth("user", "pass")
                .setParameters(Map.of("app_id", "7")).build();
        assertEquals("GET /api/message/list?app_id=7|auth=Basic dXNlcjpwYXNz|token=null|users=null|body=",
                request.getText("api/message/list"));
    }

    @Test
    public void postSendsFormWithSessionHeadersAndRawBody() {
        // The token is stored for app id "7" before the builder runs, because
        // setSessionCredentials with that id supplies the token header that is echoed as "tok",
        // and the users header is echoed as "42".
        Context context = RuntimeEnvironment.getApplication();
        AppPreferences.getInstance(context).setAppToken("7", "tok");
        HttpRequest form = new HttpRequest.HttpRequestBuilder()
                .setUrl(base).setMethod("POST").setDoOutput(true)
                .setSessionCredentials(context, "7", "42")
                .setParameters(Map.of("message_id", "5")).build();
        // For POST with doOutput, the parameters travel as a form body and not as a query, so the
        // URI has no "?".
        assertEquals("POST /api/message/click|auth=null|token=tok|users=42|body=message_id=5",
                form.postText("api/message/click"));

        // setBody sends the given text unchanged as the body; without session credentials or basic
        // auth, all three headers echo as null.
        HttpRequest raw = new HttpRequest.HttpRequestBuilder()
                .setUrl(base).setMethod("POST").setDoOutput(true).setBody("{\"a\":1}").build();
        assertEquals("POST /api/auth/login|auth=null|token=null|users=null|body={\"a\":1}",
                raw.postText("api/auth/login"));
    }
}
