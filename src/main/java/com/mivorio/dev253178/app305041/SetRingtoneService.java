package com.mivorio.dev253178.app305041;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.Locale;

/**
 * IntentService that sets a track as the ringtone, notification or alarm sound, one request at a
 * time on its worker thread: it copies the track's audio (an asset of the station's folder, a
 * file, or a remote file) into the public Ringtones / Notifications / Alarms directory, enters it
 * in the MediaStore flagged for that use (from Android 10 on, the MediaStore entry is made first
 * and the copy is written through it), makes it the default sound of the type and broadcasts
 * RINGTONE_SET, or ERROR with a message when any step fails. Live streams and playlists are
 * refused.
 */
public class SetRingtoneService extends IntentService
{
	private static final String TAG = "SetRingtoneService";

	/** Start extras */
	public static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev253178.app305041.SetRingtoneService.AUDIO_ITEM";
	public static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev253178.app305041.SetRingtoneService.AUDIO_FOLDER";
	public static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev253178.app305041.SetRingtoneService.RINGTONE_TYPE";

	/** Broadcast actions and their extras (RINGTONE_TYPE and AUDIO_ITEM are echoed from the request) */
	public static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev253178.app305041.SetRingtoneService.RINGTONE_SET";
	public static final String BROADCAST_ERROR = "com.mivorio.dev253178.app305041.SetRingtoneService.ERROR";
	public static final String EXTRA_RINGTONE_URI = "com.mivorio.dev253178.app305041.SetRingtoneService.RINGTONE_URI";
	public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev253178.app305041.extra.ERROR_MESSAGE";

	private static final int CONNECT_TIMEOUT_MILLIS = 30000;
	private static final int READ_TIMEOUT_MILLIS = 60000;

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent == null) return;

		final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		final String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);

		try {
			final Uri ringtoneUri = setAsSound(item, folder, type);
			broadcastRingtoneSet(item, type, ringtoneUri);
		} catch (Exception e) {
			// Every failure, expected (IOException) or not, ends in an ERROR broadcast so the
			// station is never left waiting.
			Log.w(TAG, "Could not set " + (item != null ? item.getUri() : null) + " as sound type " + type, e);
			String message = e.getMessage();
			if (message == null || message.length() == 0) message = e.getClass().getSimpleName();
			broadcastError(item, type, message);
		}
	}

	/**
	 * Runs the steps in order and returns the MediaStore uri that became the default sound. Each
	 * refusal or failure is thrown with the message the ERROR broadcast carries.
	 */
	private Uri setAsSound(final AudioItem item, final String folder, final int type) throws IOException
	{
		final String label = soundLabel(type);
		if (item == null || item.getUri() == null || item.getUri().length() == 0)
			throw new IllegalArgumentException("No track to set as " + label + ".");
		if (item.getType() == null || item.getType().isLiveStream())
			throw new IllegalArgumentException("A live stream can't be set as " + label + ".");
		if (item.getType() == AudioResource.PLAYLIST)
			throw new IllegalArgumentException("A playlist can't be set as " + label + ".");
		if (item.isAsset() && (folder == null || folder.length() == 0))
			throw new IllegalArgumentException("No asset folder for " + item.getUri() + ".");
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			throw new IOException("External storage is not available.");
		// Checked before anything is copied: without it the last step would fail.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(this))
			throw new SecurityException("The app may not modify system settings, so it can't set the " + label + ".");

		final Source source = openSource(item, folder);
		final Uri ringtoneUri;
		try {
			ringtoneUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
					? storeThroughMediaStore(item, type, source)
					: storeAsFile(item, type, source);
		} finally {
			source.close();
		}

		RingtoneManager.setActualDefaultRingtoneUri(this, type, ringtoneUri);
		// Android ignores the uri without an exception when it can't read its audio type.
		final Uri actual = RingtoneManager.getActualDefaultRingtoneUri(this, type);
		if (actual == null || !ringtoneUri.getPath().equals(actual.getPath()))
			throw new IOException("Android did not accept " + source.name + " as " + label + ".");
		return ringtoneUri;
	}

	/** The open audio of an item, the name and mime type it goes by, and its file if it has one. */
	private static final class Source
	{
		InputStream in;
		HttpURLConnection connection;
		String name;
		String mimeType;
		File file;

		void close()
		{
			closeQuietly(in);
			if (connection != null) connection.disconnect();
		}
	}

	/**
	 * Opens the item's audio: an asset of the station's folder, a file path, a content uri or a
	 * remote file (http or https; redirects are followed and the reply must be audio).
	 */
	private Source openSource(final AudioItem item, final String folder) throws IOException
	{
		final String location = item.getUri();
		final Source source = new Source();
		boolean opened = false;

		try {
			if (item.isAsset()) {
				final String assetPath = folder.endsWith("/") ? folder + location : folder + "/" + location;
				source.name = lastSegment(location);
				source.mimeType = mimeTypeFor(source.name);
				try {
					source.in = getAssets().open(assetPath);
				} catch (FileNotFoundException e) {
					throw new FileNotFoundException("Track not found: " + assetPath);
				}
			} else {
				final Uri uri = Uri.parse(location);
				final String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.US);
				if ("http".equals(scheme) || "https".equals(scheme)) {
					source.connection = openConnection(location);
					// The name follows the URL the server redirected to, if it did.
					source.name = lastSegment(source.connection.getURL().getPath());
					source.mimeType = mimeTypeFor(source.name);
					final String contentType = baseContentType(source.connection.getContentType());
					if (isAudioType(contentType) && !isAudioType(source.mimeType)) {
						source.mimeType = contentType;
					} else if (contentType != null && !isAudioType(contentType) && !"application/octet-stream".equals(contentType)) {
						throw new IOException("Not an audio file (" + contentType + "): " + location);
					}
					source.in = source.connection.getInputStream();
				} else if ("content".equals(scheme)) {
					final ContentResolver resolver = getContentResolver();
					source.name = lastSegment(uri.getPath());
					source.mimeType = resolver.getType(uri);
					if (!isAudioType(source.mimeType)) source.mimeType = mimeTypeFor(source.name);
					source.in = resolver.openInputStream(uri);
					if (source.in == null) throw new FileNotFoundException("Could not open " + location);
				} else if ("file".equals(scheme) || scheme.length() == 0) {
					source.file = new File("file".equals(scheme) ? uri.getPath() : location);
					source.name = source.file.getName();
					source.mimeType = mimeTypeFor(source.name);
					source.in = new FileInputStream(source.file);
				} else {
					throw new IOException("Can't read " + location);
				}
			}

			if (!isAudioType(source.mimeType)) throw new IOException("Unknown audio format: " + location);
			source.name = fileName(source.name, item, source.mimeType);
			opened = true;
			return source;
		} finally {
			if (!opened) source.close();
		}
	}

	/** Opens a GET for the URL and checks the reply code; redirects are followed. */
	private static HttpURLConnection openConnection(final String location) throws IOException
	{
		final URLConnection urlConnection = new URL(location).openConnection();
		if (!(urlConnection instanceof HttpURLConnection)) throw new IOException("Can't read " + location);
		final HttpURLConnection connection = (HttpURLConnection) urlConnection;
		connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
		connection.setReadTimeout(READ_TIMEOUT_MILLIS);
		connection.setInstanceFollowRedirects(true);
		connection.setRequestProperty("Accept", "audio/*, application/ogg, */*;q=0.5");
		final int code = connection.getResponseCode();
		if (code < 200 || code >= 300) {
			connection.disconnect();
			throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + location);
		}
		return connection;
	}

	/** The columns every entry gets: names, type, and the flag of the sound type. */
	private static ContentValues describe(final AudioItem item, final int type, final Source source)
	{
		final ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, source.name);
		values.put(MediaStore.MediaColumns.TITLE, titleFor(item, source.name));
		values.put(MediaStore.MediaColumns.MIME_TYPE, source.mimeType);
		if (item.getArtist() != null && item.getArtist().length() > 0)
			values.put(MediaStore.Audio.AudioColumns.ARTIST, item.getArtist());
		if (item.getAlbum() != null && item.getAlbum().length() > 0)
			values.put(MediaStore.Audio.AudioColumns.ALBUM, item.getAlbum());
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		return values;
	}

	/**
	 * Android 10 and later: the entry is made first, in the type's public directory, pending, and
	 * the audio is written through it. An entry of ours of the same name there is reused, so
	 * setting a track again replaces its copy.
	 */
	private Uri storeThroughMediaStore(final AudioItem item, final int type, final Source source) throws IOException
	{
		final ContentResolver resolver = getContentResolver();
		final Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		final String relativePath = directoryForType(type) + "/";

		final ContentValues values = describe(item, type, source);
		values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
		values.put(MediaStore.MediaColumns.IS_PENDING, 1);

		final String[] existing = findEntry(resolver, contentUri,
				MediaStore.MediaColumns.DISPLAY_NAME + "=? AND " + MediaStore.MediaColumns.RELATIVE_PATH + "=?",
				new String[] { source.name, relativePath });
		Uri ringtoneUri = null;
		if (existing != null) {
			final Uri existingUri = ContentUris.withAppendedId(contentUri, Long.parseLong(existing[0]));
			if (source.file != null && existing[1] != null && sameFile(source.file, new File(existing[1]))) {
				// The track already is this entry's file; writing it onto itself would empty it.
				final ContentValues flags = describe(item, type, source);
				resolver.update(existingUri, flags, null, null);
				return existingUri;
			}
			try {
				if (resolver.update(existingUri, values, null, null) > 0) ringtoneUri = existingUri;
			} catch (SecurityException e) {
				// not ours to change: a new entry is made beside it
				Log.w(TAG, "Could not reuse " + existingUri, e);
			}
		}
		if (ringtoneUri == null) {
			ringtoneUri = resolver.insert(contentUri, values);
		}
		if (ringtoneUri == null) throw new IOException("Could not add " + source.name + " to the media store.");

		boolean complete = false;
		try {
			final OutputStream out = resolver.openOutputStream(ringtoneUri, "wt");
			if (out == null) throw new IOException("Could not write " + ringtoneUri);
			copy(source.in, out);
			final ContentValues done = new ContentValues();
			done.put(MediaStore.MediaColumns.IS_PENDING, 0);
			resolver.update(ringtoneUri, done, null, null);
			complete = true;
		} finally {
			// An unfinished entry is removed: a reused one's old audio is already overwritten.
			if (!complete) {
				try {
					resolver.delete(ringtoneUri, null, null);
				} catch (RuntimeException e) {
					Log.w(TAG, "Could not remove the unfinished entry " + ringtoneUri, e);
				}
			}
		}
		return ringtoneUri;
	}

	/**
	 * Before Android 10: the audio is copied into the type's public directory under its own name,
	 * replacing an earlier copy, and the file is entered in the MediaStore by its path (the row the
	 * media scanner may have made for it is updated).
	 */
	private Uri storeAsFile(final AudioItem item, final int type, final Source source) throws IOException
	{
		final File directory = Environment.getExternalStoragePublicDirectory(directoryForType(type));
		if (directory == null || (!directory.isDirectory() && !directory.mkdirs()))
			throw new IOException("Could not create directory " + directory + ".");

		final File target = new File(directory, source.name);
		// A track that already is this file is not copied onto itself, which would empty it.
		if (source.file == null || !sameFile(source.file, target)) {
			boolean complete = false;
			try {
				copy(source.in, new FileOutputStream(target));
				complete = true;
			} finally {
				if (!complete && target.exists() && !target.delete())
					Log.w(TAG, "Could not delete partial file " + target);
			}
		}

		final String path = target.getAbsolutePath();
		final ContentResolver resolver = getContentResolver();
		final Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		final ContentValues values = describe(item, type, source);
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.SIZE, target.length());

		Uri ringtoneUri;
		final String[] existing = findEntry(resolver, contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
		if (existing != null) {
			ringtoneUri = ContentUris.withAppendedId(contentUri, Long.parseLong(existing[0]));
			resolver.update(ringtoneUri, values, null, null);
		} else {
			ringtoneUri = resolver.insert(contentUri, values);
		}
		if (ringtoneUri == null) throw new IOException("Could not add " + target.getName() + " to the media store.");
		return ringtoneUri;
	}

	/** Copies the audio and closes the output; an empty track is an error. */
	private static void copy(final InputStream in, final OutputStream out) throws IOException
	{
		long total = 0;
		try {
			final byte[] buffer = new byte[16384];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
				total += count;
			}
		} finally {
			out.close();
		}
		if (total == 0) throw new IOException("The track is empty.");
	}

	/**
	 * The id and path of the first MediaStore entry the selection finds, or null if there is none
	 * or the store can't be asked.
	 */
	private static String[] findEntry(final ContentResolver resolver, final Uri contentUri,
			final String selection, final String[] selectionArgs)
	{
		Cursor cursor = null;
		try {
			cursor = resolver.query(contentUri,
					new String[] { MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA },
					selection, selectionArgs, null);
			if (cursor != null && cursor.moveToFirst())
				return new String[] { String.valueOf(cursor.getLong(0)), cursor.getString(1) };
		} catch (RuntimeException e) {
			Log.w(TAG, "Could not query the media store", e);
		} finally {
			if (cursor != null) cursor.close();
		}
		return null;
	}

	private static boolean sameFile(final File first, final File second)
	{
		try {
			return first.getCanonicalPath().equals(second.getCanonicalPath());
		} catch (IOException e) {
			return first.getAbsolutePath().equals(second.getAbsolutePath());
		}
	}

	private void broadcastRingtoneSet(final AudioItem item, final int type, final Uri ringtoneUri)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_RINGTONE_SET);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_AUDIO_ITEM, item);
		intent.putExtra(EXTRA_RINGTONE_TYPE, type);
		intent.putExtra(EXTRA_RINGTONE_URI, ringtoneUri.toString());
		sendBroadcast(intent);
	}

	private void broadcastError(final AudioItem item, final int type, final String message)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (item != null) intent.putExtra(EXTRA_AUDIO_ITEM, item);
		intent.putExtra(EXTRA_RINGTONE_TYPE, type);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		sendBroadcast(intent);
	}

	private static String directoryForType(final int type)
	{
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return Environment.DIRECTORY_RINGTONES;
			case RingtoneManager.TYPE_NOTIFICATION:
				return Environment.DIRECTORY_NOTIFICATIONS;
			case RingtoneManager.TYPE_ALARM:
				return Environment.DIRECTORY_ALARMS;
			default:
				throw new IllegalArgumentException("Invalid sound type: " + type);
		}
	}

	private static String soundLabel(final int type)
	{
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return "ringtone";
			case RingtoneManager.TYPE_NOTIFICATION:
				return "notification sound";
			case RingtoneManager.TYPE_ALARM:
				return "alarm sound";
			default:
				throw new IllegalArgumentException("Invalid sound type: " + type);
		}
	}

	/** The last segment of a path, URL-decoded, or "" for none. */
	private static String lastSegment(final String path)
	{
		if (path == null) return "";
		String segment = path;
		final int query = segment.indexOf('?');
		if (query >= 0) segment = segment.substring(0, query);
		final int slash = segment.lastIndexOf('/');
		if (slash >= 0) segment = segment.substring(slash + 1);
		try {
			segment = URLDecoder.decode(segment, "UTF-8");
		} catch (IllegalArgumentException e) {
			// a stray '%': keep the segment as it is
		} catch (java.io.UnsupportedEncodingException e) {
			// UTF-8 is always supported
		}
		return segment;
	}

	/**
	 * A safe file name: the source's name, or the title when the source has none, with the
	 * extension of the mime type added when the name has none.
	 */
	private static String fileName(final String sourceName, final AudioItem item, final String mimeType)
	{
		String name = sourceName == null ? "" : sourceName;
		if (name.length() == 0 || name.startsWith(".")) name = item.getTitle() == null ? "" : item.getTitle();
		name = name.replaceAll("[^A-Za-z0-9._ -]", "_").trim();
		if (name.length() == 0 || name.startsWith(".")) name = "sound" + name;
		if (extensionOf(name).length() == 0 && mimeType != null) {
			final String extension = extensionFor(mimeType);
			if (extension != null) name = name + "." + extension;
		}
		return name;
	}

	private static String titleFor(final AudioItem item, final String name)
	{
		if (item.getTitle() != null && item.getTitle().trim().length() > 0) return item.getTitle().trim();
		final int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) : name;
	}

	private static String extensionOf(final String name)
	{
		final int dot = name.lastIndexOf('.');
		return dot > 0 && dot < name.length() - 1 ? name.substring(dot + 1).toLowerCase(Locale.US) : "";
	}

	/** The audio mime type a file name's extension names, or null. */
	private static String mimeTypeFor(final String name)
	{
		final String extension = extensionOf(name == null ? "" : name);
		if (extension.length() == 0) return null;
		final String mapped = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		if (isAudioType(mapped)) return mapped;
		for (String[] pair : AUDIO_TYPES) {
			if (pair[0].equals(extension)) return pair[1];
		}
		return null;
	}

	private static String extensionFor(final String mimeType)
	{
		final String mapped = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
		if (mapped != null) return mapped;
		for (String[] pair : AUDIO_TYPES) {
			if (pair[1].equals(mimeType)) return pair[0];
		}
		return null;
	}

	/** Common audio formats, for when MimeTypeMap does not know an extension. */
	private static final String[][] AUDIO_TYPES = {
		{ "mp3", "audio/mpeg" }, { "ogg", "audio/ogg" }, { "oga", "audio/ogg" }, { "opus", "audio/ogg" },
		{ "wav", "audio/x-wav" }, { "m4a", "audio/mp4" }, { "aac", "audio/aac" }, { "flac", "audio/flac" },
		{ "mid", "audio/midi" }, { "midi", "audio/midi" }, { "amr", "audio/amr" }, { "3gp", "audio/3gpp" },
		{ "wma", "audio/x-ms-wma" }, { "mka", "audio/x-matroska" },
	};

	private static String baseContentType(final String contentType)
	{
		if (contentType == null) return null;
		final int semicolon = contentType.indexOf(';');
		return (semicolon >= 0 ? contentType.substring(0, semicolon) : contentType).trim().toLowerCase(Locale.US);
	}

	private static boolean isAudioType(final String mimeType)
	{
		return mimeType != null && (mimeType.startsWith("audio/") || "application/ogg".equals(mimeType)
				|| "application/x-flac".equals(mimeType));
	}

	private static void closeQuietly(final java.io.Closeable closeable)
	{
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				// nothing to do
			}
		}
	}
}
