package com.mivorio.dev253178.app305041;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import java.util.HashMap;
import java.util.Map;

/**
 * Android's part that Robolectric leaves out: it starts activities as a tap would and runs the
 * services the app starts or binds, from their real classes, and stands in for the media player's
 * decoder. Used by the tests and by AppStart.
 */
final class AppHost {
    static final String AUDIO_START = "com.mivorio.dev253178.app305041.audio.action.START";
    final Application app = RuntimeEnvironment.getApplication();
    final Map<String, Service> services = new HashMap<>();

    AppHost() {
        // The media player gets a track for every source it can open: a URL must answer.
        ShadowMediaPlayer.setMediaInfoProvider(source -> opens(source)
                ? new ShadowMediaPlayer.MediaInfo(isStream(source) ? 3600000 : 2000, 0) : null);
        serveBinds(new Intent(AUDIO_START, null, app, AudioService.class));
    }

    /** What the player was given: a URL, or a file descriptor's name. */
    private static String location(DataSource source) {
        try {
            java.lang.reflect.Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            return (String) field.get(source);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean isStream(DataSource source) {
        return location(source).contains("/stream/");
    }

    private static boolean opens(DataSource source) {
        String uri = location(source);
        if (!uri.startsWith("http")) return true;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(2000);
            connection.setReadTimeout(2000);
            connection.getInputStream().close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** The running service of the class, created from its real class on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls, Intent intent) {
        Service service = services.get(cls.getName());
        if (service == null) {
            service = Robolectric.buildService(cls, intent).create().get();
            services.put(cls.getName(), service);
        }
        return (T) service;
    }

    /** Hands the service's binder to the app's bindService calls with an intent like this one. */
    void serveBinds(Intent intent) {
        @SuppressWarnings("unchecked")
        Class<? extends Service> cls;
        try {
            cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
        IBinder binder = service(cls, intent).onBind(intent);
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
    }

    /** Starts an activity of the app (a simple class name) and lets it settle. */
    @SuppressWarnings("unchecked")
    Activity start(String simpleName) throws ClassNotFoundException {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(app.getPackageName() + "." + simpleName);
        return start(new Intent(app, cls));
    }

    @SuppressWarnings("unchecked")
    Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup().visible();
        settle();
        return controller.get();
    }

    /** Delivers every started intent to its service until none is left, then idles the main looper. */
    @SuppressWarnings("unchecked")
    void settle() throws ClassNotFoundException {
        ShadowApplication shadow = Shadows.shadowOf(app);
        for (int round = 0; round < 20; round++) {
            Intent next;
            boolean any = false;
            while ((next = shadow.getNextStartedService()) != null) {
                any = true;
                Class<Service> cls = (Class<Service>) Class.forName(next.getComponent().getClassName());
                service(cls, next).onStartCommand(next, 0, 1);
            }
            ShadowLooper.idleMainLooper();
            if (!any) break;
        }
    }

    /** The text the activity's window shows, one visible text view a line. */
    static String screenText(Activity activity) {
        StringBuilder text = new StringBuilder();
        collect(activity.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), text);
        }
    }
}
