/*
 * Holds the single process-wide SDK state. initialize builds it once from a KitConfiguration, and
 * getInstance hands it to callers such as AIQKit.matchImageInternal and ApiRequestInterceptor,
 * which reads the age and gender for its headers. The constructor sets up Joda time and the
 * KitComponent singleton, and getSearchService reaches the Retrofit service through that
 * component.
 */
package tech.cytetro.kit;

import net.danlew.android.joda.JodaTimeAndroid;

import tech.cytetro.kit.core.api.SearchService;

public class App {

    private static App instance;

    private Integer age;
    private String gender;

    private KitComponent component;
    private KitConfiguration config;

    // use 'initialize' instead
    private App(KitConfiguration conf) {
        config = conf;

        // Joda is set up before the component so that later DateTime.now calls, such as those in
        // the request headers, have time zone data.
        JodaTimeAndroid.init(conf.getContext());
        KitComponent.initialize(conf.getContext());
        component = KitComponent.getInstance();
    }

    /**
     * A second call throws instead of replacing the instance, and a null config with no instance
     * throws NullPointerException.
     */
    public static App initialize(KitConfiguration config) {
        if (instance == null) {
            if (config != null) {
                instance = new App(config);
                return instance;
            }
            throw new NullPointerException("IQKit init parameter is null!");
        }
        throw new RuntimeException("IQKit already initialised");
    }

    public static App getInstance() {
        if (instance != null)
            return instance;

        throw new RuntimeException("IQKit has not been initialised");
    }

    public Integer getAge() {
        return age;
    }

    public String getGender() {
        return gender;
    }

    public KitComponent getComponent() {
        return component;
    }

    public KitConfiguration getConfig() { 
        return config; 
    }

    public SearchService getSearchService() {
        return component.getSearchService();
    }
}
