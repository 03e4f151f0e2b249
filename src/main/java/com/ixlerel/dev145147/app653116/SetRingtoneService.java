/*
 * Handles each request on the IntentService's worker thread. onHandleIntent reads the item, asset
 * folder and type extras and hands them to setRingtone, which throws on any failure.
 * onHandleIntent then sends exactly one broadcast for the outcome, and it carries the type either
 * way.
 */
package com.ixlerel.dev145147.app653116;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default sound of a RingtoneManager type: it enters the track in the media
 * store, in the public folder for that type where the system's sound settings find it, copies the
 * track there and sets it as the default. The outcome goes out as a local RINGTONE_SET or ERROR
 * broadcast.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Extras and actions are named with this prefix, so senders and receivers must build the same
     * strings from it.
     */
    private static final String PREFIX = "com.ixlerel.dev145147.app653116.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        final String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A request without a type is treated as a ringtone.
        final int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        final Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            setRingtone(item, folder, type);
            result.setAction(PREFIX + "RINGTONE_SET");
        } catch (IOException | RuntimeException e) {
            result.setAction(PREFIX + "ERROR").putExtra(PREFIX + "ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        result.putExtra(PREFIX + "RINGTONE_TYPE", type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private void setRingtone(AudioItem item, String folder, int type) throws IOException {
        // Any type other than alarm or notification, including TYPE_ALL, goes to the Ringtones
        // folder.
        final String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        final String name = Uri.parse(item.uri).getLastPathSegment();
        final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        final Uri uri;
        final OutputStream out;
        // From Android Q on, the entry is inserted first and the resolver supplies the stream;
        // before Q, the file is opened at a real public path, which creates it, and the entry
        // points at it through DATA.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The media store keeps the file in the folder for the type and hands out its stream.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
            uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            out = uri == null ? null : getContentResolver().openOutputStream(uri);
        } else {
            final File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            final File file = new File(dir, name);
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            out = new FileOutputStream(file);
            uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        }
        // The resolver's insert can return null, and then there is no entry to copy into or to set
        // as the default.
        if (uri == null || out == null) {
            throw new IOException("The media store took no entry for " + name);
        }
        // An asset path is prefixed with the folder when one is given, so folder "sounds" and uri
        // "bell.mp3" open "sounds/bell.mp3"; a remote item is read from its URL, and anything else
        // is read as a local file path.
        final InputStream in = item.isAsset()
                ? getAssets().open(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri)
                : item.isRemote() ? new URL(item.uri).openStream() : new FileInputStream(item.uri);
        try {
            final byte[] buffer = new byte[8192];
            // The track is copied in 8 KB chunks until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            // Both streams are closed even if the copy fails, and the exception still goes on to
            // onHandleIntent.
            out.close();
            in.close();
        }
        // The default is set only after the whole copy succeeds, so a failed copy leaves the
        // previous default in place.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }
}
