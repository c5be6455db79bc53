package app.auth;

import okhttp3.b0_2;
import okhttp3.v_2;

/**
 * Create key for store in cache on basis of URL of the request.
 */
public final class UrlKeyGenerator implements CacheKeyGenerator {
    @Override
    public String buildKey(b0_2 request) {
        // A null URL gives a null key, which is then used as the map key as it stands.
        v_2 url = request.k();
        if (url == null) {
            return null;
        }

        // Joins the three URL parts with colons, so requests that share them share one cache
        // entry.
        StringBuilder sb = new StringBuilder()
                .append(url.r()).append(":")
                .append(url.i()).append(":")
                .append(url.n());

        return sb.toString();
    }
}
