package app.auth;

import java.io.IOException;
import java.util.Map;

import com.burgstaller.okhttp.digest.CachingAuthenticator;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;
import okhttp3.internal.platform.Platform;
import okhttp3.Connection;
import okhttp3.Interceptor;

/**
 * Adds cached preemptive credentials to requests whose key is in the shared map. When those
 * credentials are refused, it drops the entry and retries once without them.
 */
public class AuthCacheInterceptor implements Interceptor {

    private final Map cache;

    private final CacheKeyGenerator keyGenerator;

    public AuthCacheInterceptor(Map cache) {
        this(cache, new UrlKeyGenerator());
    }

    public AuthCacheInterceptor(Map cache, CacheKeyGenerator keyGenerator) {
        this.cache = cache;
        this.keyGenerator = keyGenerator;
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();

        // if we have authCache for the request, get that authCache and add it to the request
        final String cacheKey = keyGenerator.buildKey(request);

        // The map values must be CachingAuthenticator instances, or this cast fails.
        CachingAuthenticator authCache = (CachingAuthenticator) cache.get(cacheKey);

        Connection connection = chain.connection();
        // The route is null when the chain has no connection yet, and it is passed on to
        // authenticateWithState either way.
        Route route = connection != null ? connection.route() : null;

        Request authRequest = null;
        if (authCache != null) {
            authRequest = authCache.authenticateWithState(route, request);
        }

        // If the cached authenticator returns null, the original request goes out unchanged.
        Response response = chain.proceed(authRequest == null ? request : authRequest);

        // if response is HTTP Unauthorized (401) or Proxy Authentication Required (407) and
        // we add authCache earlier, the authCache is expired, so remove it from our authCache cache
        // and try again without authCache.
        final int code = (response != null) ? response.code() : 0;
        // The retry happens only if this call actually removed the entry, so concurrent failures
        // for the same key do not retry twice.
        if (authCache != null && (code == 401 || code == 407) &&
                cache.remove(cacheKey) != null) {
            // Close response body and send request again without authCache
            response.body().close();
            Platform.get().log("Cached authentication expired. Sending a new request.", 4, null);
            // The retry carries no cached credentials; a new challenge goes to the normal
            // authenticator.
            return chain.proceed(request);
        }

        return response;
    }
}
