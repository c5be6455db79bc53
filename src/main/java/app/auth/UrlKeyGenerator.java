package app.auth;

import okhttp3.HttpUrl;
import okhttp3.Request;

/**
 * Create key for store in cache on basis of URL of the request.
 */
public final class UrlKeyGenerator implements CacheKeyGenerator {
    @Override
    public String buildKey(Request request) {
        // A null URL gives a null key, which is then used as the map key as it stands.
        HttpUrl url = request.url();
        if (url == null) {
            return null;
        }

        // Joins the three URL parts with colons, so requests that share them share one cache
        // entry.
        StringBuilder sb = new StringBuilder()
                .append(url.scheme()).append(":")
                .append(url.host()).append(":")
                .append(url.port());

        return sb.toString();
    }
}
