package app.auth;

import java.util.Map;

import authenticator.PreemptiveAuthenticator;

import okhttp3.b0_2;
import okhttp3.b_2;
import okhttp3.d0_2;
import okhttp3.f0_2;

/**
 * Wraps an authenticator and remembers it per request key so later requests can authenticate
 * without waiting for a challenge.
 */
public class CachingAuthenticator implements b_2 {

    private final b_2 delegate;
    private final Map cache;
    private final CacheKeyGenerator keyGenerator;

    public CachingAuthenticator(b_2 delegate, Map cache) {
        this(delegate, cache, new UrlKeyGenerator());
    }

    public CachingAuthenticator(b_2 delegate, Map cache, CacheKeyGenerator keyGenerator) {
        this.delegate = delegate;
        this.cache = cache;
        this.keyGenerator = keyGenerator;
    }

    @Override
    public b0_2 authenticate(f0_2 route, d0_2 response) {
        b0_2 builtInAuth = delegate.authenticate(route, response);
        // Only a preemptive delegate is stored, and only when the request it produced carries an
        // Authorization header.
        if (builtInAuth != null && builtInAuth.d("Authorization") != null && delegate instanceof PreemptiveAuthenticator) {
            // Cache only if the new request contains Authorization header and delegate is PreemptiveAuthenticator
            final String cacheKey = keyGenerator.buildKey(builtInAuth);
            cache.put(cacheKey, (PreemptiveAuthenticator) delegate);
        }

        return builtInAuth;
    }

}
