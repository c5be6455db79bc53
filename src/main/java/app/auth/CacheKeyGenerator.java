package app.auth;

import okhttp3.Request;

/**
 * Abstract generator for key to store authCache from cache.
 */
public interface CacheKeyGenerator {
    /**
     * The key must match between storing and lookup; CachingAuthenticator builds it from the
     * authenticated request and AuthCacheInterceptor from the outgoing one.
     */
    String buildKey(Request request);
}
