package api;

import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.Url;

/**
 * The server's XML API: a POST to a path under the base URL.
 */
public interface ApiService {
    @POST
    Call<ResponseBody> post(@Url String path, @HeaderMap Map<String, String> headers, @Body RequestBody body);
}
