package api;

import android.content.Context;
import android.net.Uri;

import app.model.AppConfig;
import app.xml.PalletXmlLoader;
import retrofit2.Retrofit;

/**
 * Makes the ApiService for one server.
 */
public class ApiClient {

    /**
     * Retrofit requires a base URL that ends in "/", so one is always appended. A baseUrl that
     * already ends in "/" gets a second one.
     */
    public static ApiService create(String baseUrl) {
        return new Retrofit.Builder().baseUrl(baseUrl + "/").build().create(ApiService.class);
    }

    /**
     * Built eagerly when the class loads. create() is static and does not use this instance.
     */
    private static final ApiClient instance = new ApiClient();

    public static ApiClient getInstance() {
        return instance;
    }

    /** The member's cars at the my-car service (a MyCarList answer); call off the main thread. */
    public String fetchMyCarList(Context context, String appId, String userId) {
        return requestXml(context, "mycar_list", "app_id=" + appId + "&users_id=" + userId);
    }

    /** Cancels one car of the member at the my-car service (a MyCarUpdate answer). */
    public String cancelMyCar(Context context, String appId, String userId, String carId) {
        return requestXml(context, "mycar_cancel",
                "app_id=" + appId + "&users_id=" + userId + "&car_id=" + Uri.encode(carId));
    }

    /**
     * The URL is the base URL followed by the "<name>_path" setting. loadInBackground() runs on
     * the calling thread, which is why callers must stay off the main thread.
     */
    private String requestXml(Context context, String name, String query) {
        AppConfig config = AppConfig.getInstance();
        return new PalletXmlLoader(context, config.getBaseUrl() + config.getXmlPath(name), query,
                config.getBasicAuthUser(), config.getBasicAuthPassword()).loadInBackground();
    }
}
