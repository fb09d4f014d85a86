/*
 * Plays the device and the system around the app under Robolectric. prepare starts the server,
 * clears the service records kept in static fields across tests, sets the device id, configures
 * the media player shadow and drops the old EventBus. start calls prepare, then launches the
 * launcher activity and the one it hands over to. Services live in a map keyed by class name:
 * service creates them, bindable registers their binders, and deliverServiceIntents, run on every
 * await pass, carries out the app's startService and stopService calls. await and the process rule
 * drive the main looper while requests run on background threads.
 */
package com.lorderel.app;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.rules.TestRule;
import org.junit.runners.model.Statement;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import com.lorderel.app.bas.AudioService;

import org.greenrobot.eventbus.EventBus;

import stubserver.StubServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, as a device would play it: the audio device stand-in and the network setting
 * that points the app's hosts at the replacement server, then the manifest's launcher activity,
 * handed over to whatever it starts. The app creates its own classes.
 */
public final class AppHost {

    /** The services the system has created in this run, by class name, as Android keeps them. */
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Service classes the app may bind to; deliverServiceIntents does not end a self-stopped
     * service whose class is listed here.
     */
    private static final Set<Class<?>> bound = new HashSet<>();
    /**
     * Start ids for onStartCommand. It is never reset, so ids keep rising across the tests of one
     * JVM, each start one higher than the last.
     */
    private static int startId;

    private AppHost() {
    }

    public static StubServer prepare() {
        StubServer server = StubServer.start();
        // Both are static, so without clearing them a service created for the previous test's app
        // would be handed to this one.
        services.clear();
        bound.clear();
        // The id that Android gives every device, which the app sends with its requests.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "5e1f0c2a9b7d3e41");
        // The audio device: every data source plays for ten minutes once prepared. Its end is marked
        // again a millisecond later, so that a seek right to the end completes once, as on a device
        // (the shadow alone then completes twice).
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> {
            // The second argument, 0, is the preparation delay, so prepare completes at once.
            ShadowMediaPlayer.MediaInfo media = new ShadowMediaPlayer.MediaInfo(600_000, 0);
            media.scheduleEventAtOffset(600_001, (player, shadow) -> {
                shadow.doStop();
                shadow.invokeCompletionListener();
            });
            return media;
        });
        // Calls in a state that does not allow them report an error, as on a device.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        // A new process gets a new default event bus. The one of an earlier test in this JVM keeps
        // its subscribers, and a delivery it queued on the main looper, which has been reset since,
        // would keep it from ever delivering on the main thread again.
        try {
            Field bus = EventBus.class.getDeclaredField("defaultInstance");
            bus.setAccessible(true);
            // With the static instance nulled, the next EventBus.getDefault() builds a fresh bus.
            bus.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Returned so callers can reach the server; start ignores it.
        return server;
    }

    /** Starts the launcher activity, lets its splash time pass and starts the activity it hands over to. */
    public static Activity start() {
        // start always begins with prepare, so each start gets a fresh server and fresh service
        // records.
        prepare();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Registered before the launch so that binds made while the first activity is created
        // already connect.
        bindable(AudioService.class);
        Activity splash = launch(launch);
        // Three seconds of main-looper time let the launcher's delayed hand-over run; a splash
        // longer than that fails the assertion below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(app).getNextStartedActivity();
        // The launcher must have both started a next activity and finished itself.
        assertTrue("the launcher activity handed over to " + next, next != null && splash.isFinishing());
        return launch(next);
    }

    @SuppressWarnings("unchecked")
    public static <T extends Activity> T launch(Intent intent) {
        try {
            // The intent needs an explicit component; the activity class is looked up by that
            // name.
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            // setup takes the activity through its lifecycle to resumed, and visible makes its
            // window visible so views lay out and take clicks.
            return Robolectric.buildActivity(type, intent).setup().visible().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The running instance of a service, created by the system on first use. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> type) {
        // One instance per class name: it is created and given onCreate on first request, then
        // reused until deliverServiceIntents or prepare drops it.
        return (T) services.computeIfAbsent(type.getName(), name -> Robolectric.buildService(type).create()).get();
    }

    /** Lets the app's bindService calls for this service connect, as the system does. */
    public static void bindable(Class<? extends Service> type) {
        Application app = RuntimeEnvironment.getApplication();
        Service service = service(type);
        // Marking it bound keeps deliverServiceIntents from ending it when it stops itself.
        bound.add(type);
        // Every bindService to this component gets the binder from this one onBind call.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type), service.onBind(new Intent(app, type)));
    }

    /** Hands the app's startService and stopService calls to the services, as the system does. */
    public static void deliverServiceIntents() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        // stopService reaches the system at once, so a stop comes before the starts the app has
        // posted since (e.g. an activity recreated: the old one's onDestroy, then the new one's start).
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            // Destroying the service and removing it from the map means a later start creates a
            // new instance, as after a real stop.
            ServiceController<? extends Service> stopped = services.remove(serviceClass(intent).getName());
            if (stopped != null) {
                stopped.destroy();
            }
        }
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> type = serviceClass(intent);
            // Creates the service on its first start.
            service(type);
            // Each intent gets its own start id, 1, 2, 3 and so on, with flags 0.
            services.get(type.getName()).withIntent(intent).startCommand(0, ++startId);
        }
        // A started service that stopped itself, and that nothing is bound to, ends.
        services.values().removeIf(controller -> {
            // This runs after the starts above, so a service that stopped itself in this pass's
            // onStartCommand ends now.
            boolean ended = shadowOf(controller.get()).isStoppedBySelf() && !bound.contains(controller.get().getClass());
            if (ended) {
                controller.destroy();
            }
            return ended;
        });
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Ends each test as the end of the app's process would: the requests and database tasks still
     * running finish and deliver while this test's app is there, not into the next test's.
     */
    public static TestRule process() {
        // Wraps every test; the drain is in finally, so it runs even when the test fails.
        return (base, description) -> new Statement() {
            @Override
            public void evaluate() throws Throwable {
                try {
                    base.evaluate();
                } finally {
                    // The app's background tasks run on AsyncTask's shared pool, whose active
                    // count and queue tell whether any remain.
                    ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
                    // Waits at most twenty seconds, then goes on without failing.
                    long end = System.currentTimeMillis() + 20_000;
                    do {
                        // Idling between checks delivers finished tasks' results on the main
                        // thread, which may queue more tasks. The loop goes on until none are
                        // active or queued.
                        shadowOf(Looper.getMainLooper()).idle();
                        Thread.sleep(20);
                    } while ((tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty()) && System.currentTimeMillis() < end);
                    // A last idle delivers what the final task posted.
                    shadowOf(Looper.getMainLooper()).idle();
                }
            }
        };
    }

    /** Runs the main looper, while requests and images load on their threads, until the condition holds. */
    public static void await(String what, BooleanSupplier condition) {
        // Twenty seconds of wall-clock time, since requests run on real threads.
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            // Service intents are handled on every pass, so services started by this step run
            // before the condition is checked.
            deliverServiceIntents();
            // Checked only after one idle, so an always-true condition makes exactly one pass.
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                // The pause lets background threads work while the main looper is idle.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The texts of the shown TextViews (buttons included), in layout order. */
    public static List<String> visibleTexts(View view) {
        // Same walk as find: hidden subtrees are skipped and empty texts left out. A screen with
        // "Browse" and an empty label yields just ["Browse"].
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** Draws the activity's window into a PNG file (real pixels in NATIVE graphics mode). */
    public static File screenshot(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        // Bitmap.createBitmap rejects zero sizes, so a window that was never laid out gives a 1 by
        // 1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory; mkdirs creates target if needed.
        File file = new File("target", name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
