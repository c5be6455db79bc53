/*
 * Checks, against a local mock server, that an OkHttp client whose CachingAuthenticator and
 * AuthCacheInterceptor share one map answers a Basic challenge once and then sends the stored
 * credentials up front. The dispatcher answers 401 with a Basic challenge to any request whose
 * Authorization header differs from the expected value, and otherwise echoes the path. The test
 * then reads the recorded requests in order, counts them and checks the single cache key.
 */
package app.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.burgstaller.okhttp.basic.BasicAuthenticator;
import com.burgstaller.okhttp.digest.Credentials;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;

public class AuthCacheTest {

    @Test
    public void theNextRequestToAHostReusesItsCredentials() throws Exception {
        String basic = okhttp3.Credentials.basic("member", "secret");
        try (MockWebServer server = new MockWebServer()) {
            server.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) {
                    // The expected header is compared as a string, so a missing header also gets
                    // the challenge.
                    return basic.equals(request.getHeader("Authorization"))
                            ? new MockResponse().setBody("ok " + request.getPath())
                            : new MockResponse().setResponseCode(401).addHeader("WWW-Authenticate", "Basic realm=\"shop\"");
                }
            });
            server.start();

            Map<String, Object> cache = new ConcurrentHashMap<>();
            OkHttpClient client = new OkHttpClient.Builder()
                    .authenticator(new CachingAuthenticator(new BasicAuthenticator(new Credentials("member", "secret")), cache))
                    .addInterceptor(new AuthCacheInterceptor(cache))
                    .build();

            assertEquals("ok /first", get(client, server, "/first"));
            assertEquals("ok /second", get(client, server, "/second"));

            // Requests come out in arrival order: the first call's attempt without credentials,
            // then its retry after the 401.
            assertNull(server.takeRequest().getHeader("Authorization"));
            assertEquals(basic, server.takeRequest().getHeader("Authorization"));
            // The second call went out with the cached credentials, without a challenge first
            RecordedRequest second = server.takeRequest();
            assertEquals("/second", second.getPath());
            assertEquals(basic, second.getHeader("Authorization"));
            // Three requests, not four, because the second call needed no challenge.
            assertEquals(3, server.getRequestCount());
            // The cache holds one entry, keyed by scheme, host and port joined by colons with no
            // slashes.
            assertEquals("http:" + server.getHostName() + ":" + server.getPort(), cache.keySet().iterator().next());
        }
    }

    /**
     * Runs one synchronous call and returns the body text; try-with-resources closes the response.
     */
    private static String get(OkHttpClient client, MockWebServer server, String path) throws Exception {
        try (Response response = client.newCall(new Request.Builder().url(server.url(path)).build()).execute()) {
            return response.body().string();
        }
    }
}
