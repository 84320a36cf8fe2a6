package com.mivorio.dev253178.app305041;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;

/**
 * Android's part that Robolectric leaves out: it starts activities as a tap would and runs the
 * services the app starts, from their real classes. Used by the tests and by AppStart.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    final Map<String, Service> services = new HashMap<>();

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
                String name = next.getComponent().getClassName();
                Service service = services.get(name);
                if (service == null) {
                    service = Robolectric.buildService((Class<Service>) Class.forName(name), next).create().get();
                    services.put(name, service);
                }
                service.onStartCommand(next, 0, 1);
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
