/*
 * Checks the UI helper classes against Robolectric's shadowed system services. Each test sets
 * shadow state and then asserts what the helper reports. The scheduler test is the only one that
 * crosses threads: it polls the main looper until the value arrives. The animation test drives a
 * ValueAnimator directly.
 */
package tech.cytetro.kit.ui.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephonyManager;

import rx.Observable;

@RunWith(RobolectricTestRunner.class)
public class UiUtilsTest {

    /**
     * The Robolectric application; its system services are the shadows each test configures.
     */
    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void deviceUtils() {
        final ShadowTelephonyManager telephony =
                shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        // The SIM country wins over the network country, and it comes back lower-cased: "SG" gives
        // "sg".
        telephony.setSimCountryIso("SG");
        telephony.setNetworkCountryIso("MY");
        assertEquals("sg", DeviceUtils.getCountryCode(context));
        // With an empty SIM country, the network country is used.
        telephony.setSimCountryIso("");
        assertEquals("my", DeviceUtils.getCountryCode(context));
        telephony.setNetworkCountryIso("");
        // With both empty, the default locale's country is the answer. The previous default locale
        // is restored in finally, so later tests see their usual locale.
        final Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("en", "SG"));
        try {
            assertEquals("sg", DeviceUtils.getCountryCode(context));
        } finally {
            Locale.setDefault(locale);
        }

        // isScreenOn follows the power manager's interactive state in both directions.
        shadowOf((PowerManager) context.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        assertFalse(DeviceUtils.isScreenOn(context));
        shadowOf((PowerManager) context.getSystemService(Context.POWER_SERVICE)).setIsInteractive(true);
        assertTrue(DeviceUtils.isScreenOn(context));

        assertFalse(DeviceUtils.isEmulator());
        // Setting the product to "sdk_x86" is enough to make isEmulator true.
        ShadowBuild.setProduct("sdk_x86");
        assertTrue(DeviceUtils.isEmulator());
    }

    /**
     * The connection state and connected flag always match. The network is marked available in
     * both cases, with subtype 0.
     */
    private static NetworkInfo network(int type, boolean connected) {
        return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, connected);
    }

    @Test
    public void networkAvailableOnWifiMobileOrActiveNetwork() {
        final ShadowConnectivityManager connectivity =
                shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        // With Wi-Fi and mobile both disconnected and no active network, no network is available.
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, false));
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, false));
        connectivity.setActiveNetworkInfo(null);
        assertFalse(NetworkUtils.isNetworkAvailable(context));
        // A connected active network of another type, here Ethernet, is enough on its own.
        connectivity.setActiveNetworkInfo(network(ConnectivityManager.TYPE_ETHERNET, true));
        assertTrue(NetworkUtils.isNetworkAvailable(context));
        connectivity.setActiveNetworkInfo(null);
        // With no active network, a connected mobile network still counts as available.
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, true));
        assertTrue(NetworkUtils.isNetworkAvailable(context));
    }

    @Test
    public void preferenceStore() {
        // An unset key reads as false.
        assertFalse(PreferenceStore.getBoolean(context, "seen"));
        PreferenceStore.setBoolean(context, "seen", true);
        assertTrue(PreferenceStore.getBoolean(context, "seen"));
    }

    @Test
    public void schedulerTransformersWorkOnIoAndDeliverOnMain() throws InterruptedException {
        final AtomicReference<Thread> worker = new AtomicReference<>();
        final AtomicReference<Thread> receiver = new AtomicReference<>();
        // The callable records the thread it runs on; the subscriber records the thread it is
        // called on.
        Observable.fromCallable(() -> {
            worker.set(Thread.currentThread());
            return 1;
        }).compose(SchedulerTransformers.<Integer>ioToMainTransformer())
                .subscribe(value -> receiver.set(Thread.currentThread()));

        // Polls up to 500 rounds of 10 ms. The work runs on an io thread, and its delivery is
        // posted to the main looper, which runs only when idled here.
        for (int i = 0; i < 500 && receiver.get() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Delivery must happen on the main thread, and the work must run off it.
        assertEquals(Looper.getMainLooper().getThread(), receiver.get());
        assertNotEquals(Looper.getMainLooper().getThread(), worker.get());
    }

    @Test
    public void animationEndListenerDoneOnEndAndCancel() {
        final int[] done = new int[1];
        final AnimationEndListener listener = new AnimationEndListener() {
            @Override
            public void onAnimationDone(Animator animation) {
                done[0]++;
            }
        };
        final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.addListener(listener);
        animator.start();
        // end() on a started animator fires onAnimationEnd at once, which counts as one done.
        animator.end();
        assertEquals(1, done[0]);
        // A cancel, here called directly, also counts as done.
        listener.onAnimationCancel(animator);
        assertEquals(2, done[0]);
    }
}
