package com.mivorio.dev253178.app305041;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * IntentService that sets a track as the ringtone, notification or alarm sound, one request at a
 * time on its worker thread: it copies the track's audio (an asset of the station's folder, or a
 * remote file) into shared storage, enters it in the MediaStore flagged for that use, makes it
 * the default sound of the type and broadcasts RINGTONE_SET, or ERROR with a message when a step
 * fails. A live stream can't be set.
 */
public class SetRingtoneService extends IntentService
{
	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		final AudioItem item = intent.getParcelableExtra("com.mivorio.dev253178.app305041.SetRingtoneService.AUDIO_ITEM");
		final String folder = intent.getStringExtra("com.mivorio.dev253178.app305041.SetRingtoneService.AUDIO_FOLDER");
		final int type = intent.getIntExtra("com.mivorio.dev253178.app305041.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		final Intent result = new Intent();
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.mivorio.dev253178.app305041.SetRingtoneService.RINGTONE_TYPE", type);
		try {
			final Uri uri = setAsSound(item, folder, type);
			result.setAction("com.mivorio.dev253178.app305041.SetRingtoneService.RINGTONE_SET");
			result.putExtra("com.mivorio.dev253178.app305041.SetRingtoneService.RINGTONE_URI", uri.toString());
		} catch (IOException | RuntimeException e) {
			result.setAction("com.mivorio.dev253178.app305041.SetRingtoneService.ERROR");
			result.putExtra("com.mivorio.dev253178.app305041.extra.ERROR_MESSAGE", e.getMessage());
		}
		sendBroadcast(result);
	}

	/** Copies the track into shared storage and makes it the default sound of the type. */
	private Uri setAsSound(final AudioItem item, final String folder, final int type) throws IOException
	{
		if (item.getType().isLiveStream()) {
			throw new IOException("A live stream can't be set as a sound: " + item.getTitle());
		}
		final String name = Uri.parse(item.getUri()).getLastPathSegment();
		final String extension = MimeTypeMap.getFileExtensionFromUrl(name);
		final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		final String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;

		final ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

		final ContentResolver resolver = getContentResolver();
		final InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.getUri()) : new URL(item.getUri()).openStream();
		final Uri uri;
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// Shared storage is written through the MediaStore entry.
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				if (uri == null) throw new IOException("The media store refused " + name);
				copy(in, resolver.openOutputStream(uri));
			} else {
				final File dir = Environment.getExternalStoragePublicDirectory(directory);
				dir.mkdirs();
				final File file = new File(dir, name);
				copy(in, new FileOutputStream(file));
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
				if (uri == null) throw new IOException("The media store refused " + name);
			}
		} finally {
			in.close();
		}
		RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		return uri;
	}

	private static void copy(final InputStream in, final OutputStream out) throws IOException
	{
		try {
			final byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) > 0) {
				out.write(buffer, 0, count);
			}
		} finally {
			out.close();
		}
	}
}
