package com.ixlerel.dev145147.app653116;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LauncherScreenTest {

    private final AppSystem system = new AppSystem();

    private Audioplayer_1585749137_c91f6ac39f launch(Intent intent) {
        return system.launch(Audioplayer_1585749137_c91f6ac39f.class, intent).get();
    }

    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(Audioplayer_1585749137_c91f6ac39f screen, int id) {
        screen.findViewById(id).performClick();
        system.settle();
    }

    @Test
    public void showsThePlaylistUnderItsTitle() {
        Audioplayer_1585749137_c91f6ac39f screen = launch(new Intent());
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertEquals(3, list.getChildCount());
        assertEquals("Tone C", text(list.getChildAt(1), R.id.title));
        assertEquals("Tones", screen.getTitle().toString());
        // The launcher is the screen the others go up to, so it has no Up of its own.
        assertEquals(0, screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        assertEquals("No track", text(screen.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void transportControlsDriveTheService() {
        Audioplayer_1585749137_c91f6ac39f screen = launch(new Intent());
        View window = screen.getWindow().getDecorView();
        click(screen, R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, system.audioService.getState());
        assertEquals("Tone A", text(window, R.id.track_title));
        assertEquals("0:10", text(window, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        click(screen, R.id.next);
        assertEquals("tone_c.wav", system.audioService.getCurrentItem().uri);
        click(screen, R.id.prev);
        assertEquals("tone_a.wav", system.audioService.getCurrentItem().uri);

        click(screen, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, system.audioService.getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        click(screen, R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, system.audioService.getState());
        assertEquals("No track", text(window, R.id.track_title));
    }

    /** The user's answer on the system's screen that lets the app modify system settings. */
    private void allowWriteSettings(int mode) {
        shadowOf((android.app.AppOpsManager) system.app.getSystemService(android.content.Context.APP_OPS_SERVICE))
                .setMode(android.app.AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), system.app.getPackageName(), mode);
    }

    private String sharedText(Audioplayer_1585749137_c91f6ac39f screen) {
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Opens a row's context menu, as a long press does, and picks the entry of the group. */
    private void pickFromRowMenu(Audioplayer_1585749137_c91f6ac39f screen, int row, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                screen.onContextItemSelected(menu.getItem(i));
                system.settle();
                return;
            }
        }
        throw new AssertionError("no entry of group " + group);
    }

    @Test
    public void aTappedRowPlaysAndTheBarSeeks() throws Exception {
        Audioplayer_1585749137_c91f6ac39f screen = launch(new Intent());
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(2).performClick();
        system.settle();
        assertEquals("tone_e.wav", system.audioService.getCurrentItem().uri);

        SeekBar bar = screen.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 5000, true);
        system.settle();
        assertEquals(5000, system.audioService.getCurrentPosition());
        assertEquals("0:05", text(screen.getWindow().getDecorView(), R.id.time_current));

        // The last track with repeat off: next stops playback.
        click(screen, R.id.next);
        assertEquals(AudioService.PlaybackState.Stopped, system.audioService.getState());
    }

    @Test
    public void repeatCyclesAndModesAreRememberedAcrossStarts() {
        ActivityController<Audioplayer_1585749137_c91f6ac39f> first =
                system.launch(Audioplayer_1585749137_c91f6ac39f.class, new Intent());
        Audioplayer_1585749137_c91f6ac39f screen = first.get();
        SharedPreferences prefs = screen.getSharedPreferences("com.ixlerel.dev145147.app653116.AudioActivity", 0);
        click(screen, R.id.indicator_repeat);
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        click(screen, R.id.indicator_repeat);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        click(screen, R.id.indicator_repeat);
        assertEquals("OFF", prefs.getString("REPEAT_MODE", null));
        click(screen, R.id.indicator_shuffle);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertTrue(shadowOf(screen).clickMenuItem(R.id.repeat_mode_all));
        first.pause().stop().destroy();

        Audioplayer_1585749137_c91f6ac39f again = launch(new Intent());
        again.onPrepareOptionsMenu(shadowOf(again).getOptionsMenu());
        assertTrue(shadowOf(again).getOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(shadowOf(again).getOptionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        click(again, R.id.play);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, system.audioService.getRepeatMode());
    }

    @Test
    public void shuffleReordersThePlayOrderAndSequentialRestoresIt() {
        String[] files = new String[20];
        for (int i = 0; i < files.length; i++) {
            files[i] = "track" + i;
        }
        Playlist playlist = new Playlist.PlaylistBuilder("id", "name").addTracks(files, files, files, files).build();
        Playlist sequential = new Playlist.PlaylistBuilder("id", "name").addTracks(files, files, files, files).build();
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        assertFalse(playlist.hasSameOrder(sequential));
        java.util.Set<String> played = new java.util.HashSet<>();
        playlist.setCurrentIndex(-1);
        while (playlist.next(Playlist.AdvanceReason.MANUAL)) {
            played.add(playlist.getCurrentItem().uri);
        }
        assertEquals(20, played.size());
        playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        playlist.shuffle();
        assertTrue(playlist.hasSameOrder(sequential));
    }

    @Test
    public void trackInfoShowsAnAssetsTitleAndDescription() throws Exception {
        Audioplayer_1585749137_c91f6ac39f screen = launch(new Intent());
        pickFromRowMenu(screen, 0, 6);
        for (int i = 0; i < 100 && !(ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog); i++) {
            Thread.sleep(20);
            system.settle();
        }
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Tone A", text(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals("A one-second tone at 440 Hz", text(info.getWindow().getDecorView(), R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void aTrackBecomesTheNotificationSoundThroughThePermissionSteps() throws Exception {
        // The device's part: mounted storage, and a media store that knows wave files.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(android.webkit.MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("wav", "audio/x-wav");
        allowWriteSettings(android.app.AppOpsManager.MODE_ERRORED);
        Audioplayer_1585749137_c91f6ac39f screen = launch(new Intent());

        // Declining to let the app write settings sets nothing.
        pickFromRowMenu(screen, 1, 2);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        system.settle();
        assertNull(shadowOf(screen).getNextStartedActivity());

        pickFromRowMenu(screen, 1, 2);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        system.settle();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        allowWriteSettings(android.app.AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
        shadowOf(system.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(2, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        system.settle();
        android.net.Uri sound = RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION);
        try (java.io.InputStream copy = screen.getContentResolver().openInputStream(sound)) {
            assertEquals(8044, copy.available() > 0 ? copy.readAllBytes().length : 0);
        }
    }

    @Test
    public void sharesATrackOrWhatIsPlaying() {
        Audioplayer_1585749137_c91f6ac39f screen = launch(new Intent());
        // With no track playing, the share names the playlist's current track.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.share));
        assertEquals("Listening to Tone A", sharedText(screen));

        pickFromRowMenu(screen, 2, 4);
        assertEquals("Listening to Tone E", sharedText(screen));

        click(screen, R.id.next);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(1).performClick();
        system.settle();
        assertTrue(shadowOf(screen).clickMenuItem(R.id.share));
        assertEquals("Listening to Tone C", sharedText(screen));
    }

    @Test
    public void autoPlaysTheTrackTheLaunchNames() {
        launch(new Intent().putExtra("AutoPlayTrack", 1));
        assertEquals("tone_c.wav", system.audioService.getCurrentItem().uri);
        assertEquals(AudioService.PlaybackState.Playing, system.audioService.getState());
    }

    @Test
    public void menuOffersNoRefreshForAPlaylistOfAssetsAndNoCurrentTrackToGoTo() {
        Audioplayer_1585749137_c91f6ac39f screen = launch(new Intent());
        assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
        assertTrue(shadowOf(screen).clickMenuItem(R.id.goto_current_track));
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void controlsAreTintedFromTheToolbarThemeAndThePlaceIsKept() {
        ActivityController<Audioplayer_1585749137_c91f6ac39f> controller =
                system.launch(Audioplayer_1585749137_c91f6ac39f.class, new Intent());
        Audioplayer_1585749137_c91f6ac39f screen = controller.get();
        int foreground = ThemeUtils.getForegroundColor(ThemeUtils.createThemedContext(screen,
                ThemeUtils.resolveResourceId(screen, R.attr.toolbar_theme)));
        assertEquals(new PorterDuffColorFilter(foreground, PorterDuff.Mode.SRC_IN),
                ((ImageView) screen.findViewById(R.id.play)).getColorFilter());

        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(1).performClick();
        system.settle();
        controller.pause();
        assertEquals(1, screen.getPreferences(0).getInt("currentTrack", -1));
        assertEquals(0, screen.getPreferences(0).getInt("listIndex", -1));
    }

    @Test
    public void aStreamsStatusPageGivesItsListenersAndAnotherPageNothing() throws Exception {
        com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        String[] page = {"<html><body>12,1,30,100,10,128,Some Song</body></html>"};
        server.createContext("/7.html", exchange -> {
            byte[] body = page[0].getBytes(java.nio.charset.StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
            StreamMetadata metadata = new StreamMetadataTask(null).doInBackground(stream);
            assertEquals("Some Song", metadata.getSongTitle());
            assertEquals(12, metadata.currentListeners);
            assertEquals(10, metadata.uniqueListeners);
            assertEquals(128, metadata.bitrate);
            assertEquals(1, metadata.status);

            page[0] = "<html><body><h1>Welcome to the station</h1></body></html>";
            assertTrue(new StreamMetadataTask(null).doInBackground(stream) == StreamMetadata.empty());
        } finally {
            server.stop(0);
        }
    }
}
