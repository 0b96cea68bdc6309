package tech.cytetro.kit;

import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: the library keeps its component in statics that live as long as Robolectric's
 * sandbox, so each test starts the library anew for its own application.
 */
public final class TestKit {

    private TestKit() {
    }

    public static void reset() {
        clear(App.class, "instance");
        clear(KitComponent.class, "instance");
        clear(IQKitComponent.class, "sInstance");
        clear(AIQKit.class, "mContext");
    }

    /** Starts the library as an app does, against the given service URL. */
    public static void init(String apiUrl) {
        reset();
        AIQKit.init(RuntimeEnvironment.getApplication(), "test-app", "test-key", apiUrl);
    }

    private static void clear(Class<?> owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
