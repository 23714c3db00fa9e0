package odia.music.app.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.bumptech.glide.Glide;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import odia.music.app.R;
import odia.music.app.application.InitApp;
import odia.music.app.service.MediaPlayerService;
import station.StationServers;

/**
 * The host's part of running the app under Robolectric, for the start and the tests alike: the
 * station's stand-in servers as the JVM's proxies, the stream registered with the player shadow,
 * MediaPlayerService created with its binder registered, the launcher activity started from the
 * manifest, each started intent delivered to the service, a finishing player screen destroyed,
 * and the service destroyed once it is stopped and unbound, as Android would. Like a process of
 * its own, each run has its own thread for the app's AsyncTasks, drained when the run ends.
 */
public final class Host {

    /** The station's servers, one set for the whole run. */
    public static final StationServers station;

    static {
        // The static field must be set on every path, so a failure is rethrown and any use of Host
        // then fails with its cause.
        try {
            station = new StationServers();
            // This is set once per JVM, so every Host and every test after it share the same
            // servers and proxies.
            station.useAsProxy();
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * With one thread, tasks run in the order started, and settle() depends on that.
     */
    private final ExecutorService background = Executors.newSingleThreadExecutor();
    public ServiceController<MediaPlayerService> service;
    public ActivityController<? extends Activity> main;
    private int starts;
    private boolean stopRequested;
    private boolean serviceDestroyed;

    /**
     * Registers the stream as playable; the station starts afresh with the app's own version
     * published, and the app with no service bound, as in a new process.
     */
    public Host() {
        // MediaInfo takes duration and preparation delay: a one-hour stream that prepares at once.
        this(new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
    }

    /** As above, with the stream playing as the given media info says. */
    public Host(ShadowMediaPlayer.MediaInfo stream) {
        // This must come before the app starts any AsyncTask, or the task would run elsewhere and
        // close() could not wait for it.
        ShadowPausedAsyncTask.overrideExecutor(background);
        // Clears a service left by an earlier host in the same JVM, so the app starts unbound.
        InitApp.mediaService = null;
        station.reset();
        try {
            // The station reports the installed versionName as the published one.
            station.publishVersion(app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), 0).versionName);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // Registered under the source built from the same string resource the app plays, so the
        // shadow can find it.
        ShadowMediaPlayer.addMediaInfo(
                DataSource.toDataSource(app, Uri.parse(app.getString(R.string.media))), stream);
    }

    /**
     * Creates the service and registers its binder, then launches the app's launcher activity as
     * Android does, and lets it settle.
     */
    public Host launch() throws ClassNotFoundException {
        // The binder is registered before the activity starts, so the screen's bind in its first
        // lifecycle calls reaches this service.
        service = Robolectric.buildService(MediaPlayerService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MediaPlayerService.class), service.get().onBind(null));
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class comes from the manifest's launcher intent, so renaming the launcher activity
        // needs no change here.
        main = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup();
        pump();
        return this;
    }

    public Activity screen() {
        return main.get();
    }

    /**
     * Delivers the intents started for the service, drives a finishing player screen to its end,
     * destroys the service once stopped and unbound, and runs what waits on the main looper.
     */
    public void pump() {
        // Drains every queued start; start ids count up from 1 across the host's life.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            // Starts of other services are dropped.
            if (MediaPlayerService.class.getName().equals(i.getComponent().getClassName())) {
                service.withIntent(i).startCommand(0, ++starts);
            }
        }
        // Runs posted work first, so a finish() it triggers is seen below.
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric does not end a finishing activity by itself; the isDestroyed check keeps it
        // from being destroyed twice.
        if (main != null && main.get().isFinishing() && !main.get().isDestroyed()) {
            main.pause().stop().destroy();
        }
        // Before launch() there is no service, so only the looper is run.
        if (service == null) {
            shadowOf(Looper.getMainLooper()).idle();
            return;
        }
        // The stop and the unbind may be seen in different pumps; |= keeps a stop once it has been
        // seen.
        stopRequested |= shadowOf(app).getNextStoppedService() != null
                || shadowOf(service.get()).isStoppedBySelf();
        // Destroys only after both a stop and an unbind, and only once.
        if (stopRequested && !shadowOf(app).getUnboundServiceConnections().isEmpty()
                && !serviceDestroyed) {
            service.destroy();
            serviceDestroyed = true;
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pumps until the condition holds, for at most ten seconds; returns whether it held. */
    public boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is wall-clock because the background thread runs in real time; the sleep
        // gives it that time.
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            pump();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** Pumps until the AsyncTasks started so far have finished; returns whether they did. */
    public boolean settle() throws InterruptedException {
        // An empty task queued behind all earlier ones is done only after they are. Pumping
        // meanwhile serves tasks that wait on the main thread.
        Future<?> done = background.submit(() -> { });
        return waitFor(done::isDone);
    }

    /**
     * Ends the app's screen and service and lets the background work finish, so that no timer or
     * task of theirs outlives the run.
     */
    public void close() throws InterruptedException {
        // A test may already have ended either one, so each is ended only if still alive.
        if (main != null && !main.get().isDestroyed()) {
            main.pause().stop().destroy();
        }
        if (service != null && !serviceDestroyed) {
            service.destroy();
            serviceDestroyed = true;
        }
        background.shutdown();
        long end = System.currentTimeMillis() + 10_000;
        // Waits at most ten seconds, idling the looper so tasks that post to it can finish. After
        // that, close() goes on anyway.
        while (!background.awaitTermination(20, TimeUnit.MILLISECONDS)
                && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Glide's singleton would otherwise carry into the next test.
        Glide.tearDown();
    }
}
