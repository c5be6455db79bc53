/*
 * Wraps an OkHttp Authenticator. When the delegate answers a challenge with a request that carries
 * an Authorization header, and the delegate is itself a digest-library CachingAuthenticator, the
 * delegate is stored in a shared map under a key built from that new request. AuthCacheInterceptor
 * reads the same map to pre-authenticate later requests.
 */
package app.auth;

import java.io.IOException;
import java.util.Map;

import okhttp3.Authenticator;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

public class CachingAuthenticator implements Authenticator {

    private final Authenticator delegate;
    private final Map cache;
    private final CacheKeyGenerator keyGenerator;

    public CachingAuthenticator(Authenticator delegate, Map cache) {
        this(delegate, cache, new UrlKeyGenerator());
    }

    public CachingAuthenticator(Authenticator delegate, Map cache, CacheKeyGenerator keyGenerator) {
        this.delegate = delegate;
        this.cache = cache;
        this.keyGenerator = keyGenerator;
    }

    @Override
    public Request authenticate(Route route, Response response) throws IOException {
        Request builtInAuth = delegate.authenticate(route, response);
        if (builtInAuth != null && builtInAuth.header("Authorization") != null && delegate instanceof com.burgstaller.okhttp.digest.CachingAuthenticator) {
            // Cache only if the new request contains Authorization header and delegate is a digest CachingAuthenticator
            final String cacheKey = keyGenerator.buildKey(builtInAuth);
            // The value stored is the delegate object itself, not the request, and a later success
            // for the same key overwrites the entry.
            cache.put(cacheKey, (com.burgstaller.okhttp.digest.CachingAuthenticator) delegate);
        }

        return builtInAuth;
    }

}
