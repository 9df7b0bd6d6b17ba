/*
 * Drains Robolectric's queue of started services one at a time, driving each through its lifecycle
 * while polling the main looper, so that work the services start in turn is also run.
 */
package com.veldalia.technoriba;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Does Android's part for the services AudioCacheService starts: Robolectric only records
 * startService, so each recorded service is created and started here, runs on its own thread
 * as on a device, and its local broadcasts are delivered on the main looper.
 */
final class WorkerServices {
    private WorkerServices() {
    }

    /**
     * Runs every service started so far, and those they start in turn, each to its end.
     */
    static List<Intent> runStarted() throws Exception {
        // Collects the intents in the order they were taken, including those queued by earlier
        // services, and returns them to the caller.
        List<Intent> started = new ArrayList<>();
        Intent intent;
        // The loop ends once no running service has queued another.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            started.add(intent);
            // Needs an explicit intent; one without a component fails here.
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // Each service gets a fresh controller, so start id 1 is never a duplicate.
            final ServiceController<? extends Service> worker = Robolectric.buildService(type, intent).create().startCommand(0, 1);
            // A service that never calls stopSelf fails the run after ten seconds.
            await(() -> shadowOf(worker.get()).isStoppedBySelf());
            worker.destroy();
            shadowOf(Looper.getMainLooper()).idle();
        }

        return started;
    }

    /**
     * Delivers what the main looper holds until the condition holds, for at most ten seconds.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // The condition is tested before the deadline, so one that holds at the last poll
            // still passes.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(10);
        }
    }
}
