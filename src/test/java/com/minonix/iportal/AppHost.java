/*
 * Sets up the running app against the PortalStub servers before each test and drives its screens
 * the way the system would. The constructor detaches EventBus subscribers left by earlier tests,
 * aligns external storage with FileUtil's fixed folders, saves the PortalStub address, grants
 * permissions and starts declared content providers. launch, next and close keep a per-host list
 * of activity controllers, so every screen brought up can be torn down at the end. waitFor and
 * idle pump the Robolectric main looper while background work finishes. describe flattens a
 * screen's visible texts into one string that tests compare against.
 */
package com.minonix.iportal;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.minonix.iportal.db.user.User;
import com.minonix.iportal.service.LoginService;
import com.minonix.iportal.util.FileUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.portalstub.PortalStub;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ContentProviderController;
import org.robolectric.android.controller.ActivityController;
import org.greenrobot.eventbus.EventBus;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Map;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host's part for tests and the start: runs the stand-in servers, points the app at
 * them, grants what the manifest requests, and moves from screen to screen as Android would when
 * the app's own code starts one.
 */
public class AppHost {
    /**
     * Shared by every host in the JVM: the PortalStub is started once, on first use, and is never
     * stopped here, so later tests reuse its data.
     */
    private static PortalStub stub;
    /**
     * Every controller launched by this host, in launch order; close walks it to destroy the ones
     * still alive.
     */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    /**
     * Synchronized so that concurrent first calls cannot start two servers; a failed start
     * surfaces as an unchecked IllegalStateException.
     */
    public static synchronized PortalStub server() {
        if (stub == null) {
            try {
                stub = PortalStub.start();
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return stub;
    }

    /** Points the application at the stand-in servers and grants the requested permissions. */
    public AppHost() {
        // The old subscribers are dropped and the folders prepared before any setting is written,
        // and the base URL and chat port are saved before Urls.init() is called.
        dropSubscribers();
        keepFileRoot();
        Application app = RuntimeEnvironment.getApplication();
        PreferenceUtil pref = PreferenceUtil.getInstance(app);
        pref.savePersistSys(Urls.SERVER_URL_KEY, server().getBaseUrl());
        pref.savePersistSys(Urls.CHAT_PORT_KEY, String.valueOf(server().getChatPort()));
        Urls.init();
        try {
            // Both flags are combined so one lookup returns the requested permissions and the
            // declared providers together.
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_PERMISSIONS | PackageManager.GET_PROVIDERS);
            shadowOf(app).grantPermissions(info.requestedPermissions);
            // the content providers the manifest declares are started with the app, as Android does
            if (info.providers != null) {
                for (ProviderInfo provider : info.providers) {
                    // Each provider class is instantiated by reflection and created with its
                    // manifest ProviderInfo, which attaches it under its declared authority.
                    ContentProviderController.of(Class.forName(provider.name).asSubclass(ContentProvider.class)
                            .newInstance()).create(provider);
                }
            }
        } catch (PackageManager.NameNotFoundException | ReflectiveOperationException e) {
            // The checked lookup and reflection failures are rethrown unchecked, so a broken
            // manifest fails the test at once.
            throw new IllegalStateException(e);
        }
    }

    /** Screens left alive by earlier tests must not hear this test's events. */
    private static void dropSubscribers() {
        try {
            // EventBus exposes no list of its subscribers, so its private subscriber map is read
            // by reflection.
            Field field = EventBus.class.getDeclaredField("typesBySubscriber");
            field.setAccessible(true);
            Map<?, ?> subscribers = (Map<?, ?>) field.get(EventBus.getDefault());
            // The keys are copied first because unregister removes entries from the same map while
            // it is being walked.
            for (Object subscriber : new ArrayList<>(subscribers.keySet())) {
                EventBus.getDefault().unregister(subscriber);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * FileUtil's folders are fixed by the first test that touches them; this test's external
     * storage is put there, so files stay under the file provider's roots.
     */
    private static void keepFileRoot() {
        // Example: for a root of /storage/emulated/0/Android/data/pkg/files the prefix
        // /storage/emulated/0 becomes this test's external storage. A root without the marker, or
        // starting with it, leaves storage unchanged.
        String root = FileUtil.EXTERNALS_STORAGE;
        int data = root.indexOf("/Android/data");
        if (data > 0) {
            ShadowEnvironment.setExternalStorageDirectory(Paths.get(root.substring(0, data)));
        }
        // the folders the app makes once, when these classes load
        for (Class<?> type : new Class<?>[]{FileUtil.class, SettingManager.class}) {
            // Only public fields are read; those holding a String under the root are created as
            // folders, and ones that already exist are left as they are.
            for (Field field : type.getFields()) {
                try {
                    Object value = field.get(null);
                    if (value instanceof String && ((String) value).startsWith(root)) {
                        new File((String) value).mkdirs();
                    }
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /** Logs in through the app's own login, as the login screen does, and waits for it. */
    public static User login(String loginName, String password) {
        // Returns only after the app reports a current user, waiting at most 10 seconds; a
        // rejected login ends in an IllegalStateException, not a null.
        LoginService.getInstance().login(loginName, password, null);
        if (!waitFor(() -> SeuMobileUtil.getCurrentUser() != null, 10000)) {
            throw new IllegalStateException("login failed: " + loginName);
        }
        return SeuMobileUtil.getCurrentUser();
    }

    public <T extends Activity> T launch(Class<T> type) {
        return launch(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    public <T extends Activity> T launch(Class<T> type, Intent intent) {
        // setup() takes the screen through create, start and resume until it is visible. The
        // controller is recorded for close, and idle() runs the work that screen posted.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        screens.add(controller);
        idle();
        return controller.get();
    }

    /** Takes down the screens this host brought up, so they do not outlive their test. */
    public void close() {
        // Screens that are already destroyed are skipped. A RuntimeException during teardown is
        // ignored, so one broken screen does not keep the others alive.
        for (ActivityController<? extends Activity> screen : screens) {
            try {
                if (!screen.get().isDestroyed()) {
                    screen.pause().stop().destroy();
                }
            } catch (RuntimeException e) {
                // a screen that finished on its own is already down
            }
        }
        // Clearing makes a second close a no-op.
        screens.clear();
        idle();
    }

    /** Runs the main looper, and waits for work on other threads, until the condition holds. */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        // Each round idles the looper, checks the condition and sleeps 20 ms to let other threads
        // progress. The last check after the deadline still counts a condition met during the
        // final sleep. With millis of 0 the loop never runs, and the condition is checked once
        // without idling.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // The interrupt flag is restored for the caller, and the wait reports failure.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return condition.getAsBoolean();
    }

    public static void idle() {
        // The first call runs what is queued now; the second advances the looper clock by 10 ms,
        // so delayed posts due within that window run too.
        ShadowLooper.idleMainLooper();
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
    }

    /**
     * Waits for the given screen to start another and brings that one up, as Android would;
     * null when none starts in time. A screen that finished is taken down.
     */
    public Activity next(Activity from, long millis) {
        // A one-element array carries the intent out of the lambda, which can only capture
        // effectively final locals. Each getNextStartedActivity call takes an intent off the
        // shadow's queue, so an intent is never handed out twice.
        final Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null, millis);
        if (started[0] == null) {
            return null;
        }
        for (ActivityController<? extends Activity> screen : screens) {
            // A screen that finished itself is destroyed here, as the system would after starting
            // its successor; its controller stays in the list, and close skips it as already
            // destroyed.
            if (screen.get() == from && from.isFinishing()) {
                screen.pause().stop().destroy();
            }
        }
        // The class to launch comes from the intent's component, so this relies on the started
        // intent naming its class explicitly.
        ComponentName component = started[0].getComponent();
        try {
            @SuppressWarnings("unchecked")
            Class<Activity> type = (Class<Activity>) Class.forName(component.getClassName());
            // The original intent is passed on, so the new screen sees the extras its caller put
            // in.
            return launch(type, started[0]);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The screen as the user sees it: its name and its visible texts. */
    public static String describe(Activity activity) {
        // Result shape: the simple class name, a colon, then each visible non-empty text in view
        // order, for example "LoginActivity: [a] [b]".
        StringBuilder sb = new StringBuilder(activity.getClass().getSimpleName()).append(':');
        collect(activity.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        // A hidden or gone view ends the walk for its whole subtree, so texts under it are never
        // listed even if they are themselves VISIBLE.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and edit fields are TextViews too, so labels and typed input appear alongside
        // plain texts.
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                sb.append(" [").append(text).append(']');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), sb);
            }
        }
    }
}
