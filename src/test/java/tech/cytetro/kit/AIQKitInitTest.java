/*
 * Checks that TestKit.init sets up the App singleton with the shared KitComponent, the Robolectric
 * application as context, the app id, the API URL and a search service. It also checks that a
 * later AIQKit.init keeps that instance, and the endpoints for PROD and STAG.
 */
package tech.cytetro.kit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AIQKitInitTest {

    @Test
    public void initHoldsComponentAndConfiguration() {
        // Only the API URL is passed here; the asserted app id "test-app" comes from TestKit.init.
        TestKit.init("http://127.0.0.1:8080/api");

        App app = App.getInstance();
        assertSame(KitComponent.getInstance(), app.getComponent());
        assertSame(RuntimeEnvironment.getApplication(), app.getComponent().getContext());
        assertEquals("test-app", app.getConfig().getAppId());
        assertEquals("http://127.0.0.1:8080/api", app.getConfig().getApiUrl());
        assertNotNull(app.getSearchService());

        // A second init is refused: the first configuration stays.
        AIQKit.init(RuntimeEnvironment.getApplication(), "other", "key", "http://127.0.0.1:9/");
        // assertSame checks identity, so a rebuilt App with the same settings would fail here.
        assertSame(app, App.getInstance());
        assertEquals("test-app", App.getInstance().getConfig().getAppId());

        assertEquals("https://api.service.example", AIQKit.getServiceEndPoint(AIQKit.ServiceType.PROD));
        assertEquals("https://api.staging.service.example", AIQKit.getServiceEndPoint(AIQKit.ServiceType.STAG));
    }
}
