/*
 * Tracks whether any activity is started, and expects activityStarted and activityStopped to be
 * called in pairs. The first start cancels any pending background callback and marks the app
 * foreground at once. The last stop waits one second on the main looper before marking it
 * background, so moving between activities does not flip the state. Each change of the foreground
 * flag passes a new ForegroundEvent to bus.post.
 */
package tech.cytetro.kit.core.util;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import java.util.concurrent.atomic.AtomicInteger;

public class ForegroundTracker {

    @NonNull
    private final AtomicInteger activityCount = new AtomicInteger();

    @NonNull
    private final com.squareup.otto.Bus bus = new com.squareup.otto.Bus("ForegroundTracker");

    @NonNull
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Guards notifyForeground and notifyBackground so an event goes out only when the flag
     * actually changes.
     */
    private boolean foreground;

    @NonNull
    private final Runnable foregroundRunnable = new Runnable() {
        @Override
        public void run() {
            notifyForeground();
        }
    };

    @NonNull
    private final Runnable backgroundRunnable = new Runnable() {
        @Override
        public void run() {
            notifyBackground();
        }
    };

    private long lastForegroundTime = 0L;

    public void activityStarted() {
        if (activityCount.incrementAndGet() == 1) {
            lastForegroundTime = System.currentTimeMillis();
            handler.removeCallbacks(backgroundRunnable);
            notifyForeground();
        }
    }

    public void activityStopped() {
        if (activityCount.decrementAndGet() == 0) {
            scheduleBackground();
        }
    }

    private void notifyForeground() {
        if (!foreground) {
            foreground = true;
            bus.post(new ForegroundEvent());
        }
    }

    private void notifyBackground() {
        if (foreground) {
            foreground = false;
            bus.post(new ForegroundEvent());
        }
    }

    private void scheduleBackground() {
        // Removing first keeps at most one background callback pending.
        handler.removeCallbacks(backgroundRunnable);
        handler.postDelayed(backgroundRunnable, 1000L);
    }



    public class ForegroundEvent {

        private ForegroundEvent() {
        }

    }

}
