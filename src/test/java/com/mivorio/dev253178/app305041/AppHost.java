package com.mivorio.dev253178.app305041;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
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
    static final String CACHE_START = "com.mivorio.dev253178.app305041.AudioCache.action.START";
    final Application app = RuntimeEnvironment.getApplication();
    final Map<String, Service> services = new HashMap<>();
    private boolean tagsRead;

    AppHost() {
        // The media player gets a track for every source it can open: a URL must answer.
        ShadowMediaPlayer.setMediaInfoProvider(source -> opens(source)
                ? new ShadowMediaPlayer.MediaInfo(isStream(source) ? 3600000 : 2000, 0) : null);
        // A media source opened from an asset is known by its place in the resource package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        serveBinds(new Intent(AUDIO_START, null, app, AudioService.class));
        serveBinds(new Intent(CACHE_START, null, app, AudioCacheService.class));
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
    Activity start(String simpleName) throws ClassNotFoundException, InterruptedException {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(app.getPackageName() + "." + simpleName);
        return start(new Intent(app, cls));
    }

    @SuppressWarnings("unchecked")
    Activity start(Intent intent) throws ClassNotFoundException, InterruptedException {
        readTags();
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup().visible();
        settle();
        return controller.get();
    }

    /**
     * Delivers every started intent to its service, and idles the main looper, until nothing has
     * happened for a while: services work on their own threads and answer by broadcast.
     */
    @SuppressWarnings("unchecked")
    void settle() throws ClassNotFoundException, InterruptedException {
        ShadowApplication shadow = Shadows.shadowOf(app);
        for (int quiet = 0; quiet < 15; ) {
            Intent next;
            boolean any = false;
            while ((next = shadow.getNextStartedService()) != null) {
                any = true;
                Class<Service> cls = (Class<Service>) Class.forName(next.getComponent().getClassName());
                service(cls, next).onStartCommand(next, 0, 1);
            }
            if (!ShadowLooper.shadowMainLooper().isIdle()) any = true;
            ShadowLooper.idleMainLooper();
            quiet = any ? 0 : quiet + 1;
            Thread.sleep(20);
        }
    }

    /**
     * The media framework's tag reader: the metadata retriever gets the Vorbis comments of the
     * app's Ogg assets and of the remote files the stations list.
     */
    private void readTags() {
        if (tagsRead) return;
        tagsRead = true;
        try {
            // Robolectric lists every asset under the root by its whole path.
            for (String path : app.getAssets().list("")) {
                if (!path.endsWith(".ogg")) continue;
                AssetFileDescriptor fd = app.getAssets().openFd(path);
                try (FileInputStream in = new FileInputStream(fd.getFileDescriptor())) {
                    ByteBuffer bytes = ByteBuffer.allocate((int) fd.getLength());
                    while (bytes.hasRemaining()) in.getChannel().read(bytes, fd.getStartOffset() + bytes.position());
                    addTags(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()), bytes.array());
                }
                fd.close();
            }
            for (java.lang.reflect.Field field : R.array.class.getFields()) {
                if (!field.getName().endsWith("_track_files")) continue;
                String[] files = app.getResources().getStringArray(field.getInt(null));
                String[] types = app.getResources().getStringArray(R.array.class
                        .getField(field.getName().replace("_track_files", "_track_types")).getInt(null));
                for (int i = 0; i < files.length; i++) {
                    if (!"remote".equals(types[i])) continue;
                    try (InputStream in = new URL(files[i]).openStream()) {
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        in.transferTo(bytes);
                        addTags(DataSource.toDataSource(files[i]), bytes.toByteArray());
                    } catch (IOException e) {
                        // an unreachable file has no tags
                    }
                }
            }
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void addTags(DataSource source, byte[] ogg) {
        String text = new String(ogg, StandardCharsets.ISO_8859_1);
        int header = text.indexOf("\u0003vorbis");
        if (header < 0) return;
        ByteBuffer in = ByteBuffer.wrap(ogg, header + 7, ogg.length - header - 7).order(ByteOrder.LITTLE_ENDIAN);
        int vendorLength = in.getInt();
        in.position(in.position() + vendorLength);
        for (int count = in.getInt(); count > 0; count--) {
            byte[] comment = new byte[in.getInt()];
            in.get(comment);
            String[] pair = new String(comment, StandardCharsets.UTF_8).split("=", 2);
            int key = "TITLE".equalsIgnoreCase(pair[0]) ? MediaMetadataRetriever.METADATA_KEY_TITLE
                    : "ARTIST".equalsIgnoreCase(pair[0]) ? MediaMetadataRetriever.METADATA_KEY_ARTIST
                    : "ALBUM".equalsIgnoreCase(pair[0]) ? MediaMetadataRetriever.METADATA_KEY_ALBUM
                    : "DATE".equalsIgnoreCase(pair[0]) ? MediaMetadataRetriever.METADATA_KEY_YEAR
                    : "GENRE".equalsIgnoreCase(pair[0]) ? MediaMetadataRetriever.METADATA_KEY_GENRE : -1;
            if (key >= 0) ShadowMediaMetadataRetriever.addMetadata(source, key, pair[1]);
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
