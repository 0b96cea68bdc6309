/*
 * Holds the app id, key, API URL and application context that App reads, and maps each Environment
 * to its base endpoint string. The constructor sets a default API URL, which setApiUrl replaces
 * after parsing it as a java.net.URL.
 */
package tech.cytetro.kit;

import android.content.Context;

import java.net.MalformedURLException;
import java.net.URL;

public class KitConfiguration {

    private String appId;
    private String appKey;

    private URL apiUrl;
    private Context context;

    /**
     * The application context is kept instead of the given one, so the configuration does not hold
     * an activity. A null context throws at once.
     */
    public KitConfiguration(Context context) {
        if(context != null) {
            try {
                this.context = context.getApplicationContext();
                this.apiUrl = new URL("https://api.service.example");
            } catch (MalformedURLException ignored) {

            }
        }else{
            throw new NullPointerException("IQKitConfiguration context parameter null!");
        }
    }

    public static String getEndpoint(Environment environment) {
        switch(environment){
            case DEV:
                // DEV and STAG both map to the staging endpoint.
                return "https://api.staging.service.example";
            case STAG:
                return "https://api.staging.service.example";
            case PROD:
                return "https://api.service.example";
            default:
                return "https://api.service.example";
        }
    }

    public static String getSdkVersion() {
        return "0.12";
    }

    public Context getContext(){
        return context;
    }

    public String getApiUrl() {
        return apiUrl.toString();
    }

    /**
     * A malformed string throws MalformedURLException and leaves the previous URL in place.
     */
    public void setApiUrl(String apiUrl) throws MalformedURLException{
        this.apiUrl = new URL(apiUrl);
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public enum Environment{
        DEV,
        STAG,
        PROD
    }
}
