package app.auth;

import java.util.Map;

import authenticator.PreemptiveAuthenticator;

import okhttp3.b0_2;
import okhttp3.d0_2;
import okhttp3.f0_2;
import okhttp3.internal.platform.Platform;
import okhttp3.j_2;
import okhttp3.w_2;

/**
 * Adds cached preemptive credentials to requests whose key is in the shared map. When those
 * credentials are refused, it drops the entry and retries once without them.
 */
public class AuthCacheInterceptor implements w_2 {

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
    public d0_2 intercept(w_2.a_2 chain) {
        b0_2 request = chain.request();

        // if we have authCache for the request, get that authCache and add it to the request
        final String cacheKey = keyGenerator.buildKey(request);

        // The map values must be PreemptiveAuthenticator instances, or this cast fails.
        PreemptiveAuthenticator authCache = (PreemptiveAuthenticator) cache.get(cacheKey);

        j_2 connection = chain.connection();
        // The route is null when the chain has no connection yet, and it is passed on to
        // buildAuthRequest either way.
        f0_2 route = connection != null ? connection.route() : null;

        b0_2 authRequest = null;
        if (authCache != null) {
            authRequest = authCache.buildAuthRequest(route, request);
        }

        // If the cached authenticator returns null, the original request goes out unchanged.
        d0_2 response = chain.proceed(authRequest == null ? request : authRequest);

        // if response is HTTP Unauthorized (401) or Proxy Authentication Required (407) and
        // we add authCache earlier, the authCache is expired, so remove it from our authCache cache
        // and try again without authCache.
        final int code = (response != null) ? response.g() : 0;
        // The retry happens only if this call actually removed the entry, so concurrent failures
        // for the same key do not retry twice.
        if (authCache != null && (code == 401 || code == 407) &&
                cache.remove(cacheKey) != null) {
            // Close response body and send request again without authCache
            response.a().close();
            Platform.get().log("Cached authentication expired. Sending a new request.", 4, null);
            // The retry carries no cached credentials; a new challenge goes to the normal
            // authenticator.
            return chain.proceed(request);
        }

        return response;
    }
}
