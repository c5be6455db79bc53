package api;

import retrofit2.Retrofit;

/**
 * Makes the ApiService for one server.
 */
public class ApiClient {

    public static ApiService create(String baseUrl) {
        return new Retrofit.Builder().baseUrl(baseUrl + "/").build().create(ApiService.class);
    }
}
