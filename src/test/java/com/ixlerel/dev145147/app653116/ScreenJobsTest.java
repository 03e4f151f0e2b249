/*
 * Runs the same player-screen jobs once for each of four screen classes, each named by a test
 * parameter. The constructor loads the screen class by name and reads that screen's track file,
 * title and description arrays from resources, so expectations follow each screen's own data. An
 * AppSystem helper starts a local network before each test, launches screens, settles queued work
 * between steps, and closes screens and network after. Tests drive views, menus, dialogs,
 * permissions and lifecycle steps through the screen, then check AudioService state, toasts,
 * started intents, preferences and what the screen shows.
 */
package com.ixlerel.dev145147.app653116;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Each job of a player screen, through each screen's own code, with the services run as the system runs them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest {

    /**
     * "{0}" names each run after its screen class, so failures show which screen broke.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Includes the launcher screen, which the Up test treats differently.
        return Arrays.asList(new Object[][]{
                {"Audioplayer_1585749137_c91f6ac39f"}, {"Audioplayer_1585752153_6814a73e16"},
                {"Audioplayer_1585752584_5d26da0ec3"}, {"Audioplayer_1585756627_56399364e2"}});
    }

    /**
     * Group ids of the row context-menu entries; rowMenuEntry finds an entry by matching its group
     * id.
     */
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_NOTIFICATION = 2;
    private static final int MENU_SHARE = 4;

    /**
     * Each test instance gets its own AppSystem, so no screen or service carries over between
     * tests.
     */
    private final AppSystem system = new AppSystem();
    private final Class<? extends AndromoActivity> screenClass;
    private final String[] files;
    private final String[] titles;
    private final String[] descriptions;

    @SuppressWarnings("unchecked")
    public ScreenJobsTest(String name) throws ClassNotFoundException {
        // An unknown name throws here, so the run fails at construction.
        screenClass = (Class<? extends AndromoActivity>) Class.forName("com.ixlerel.dev145147.app653116." + name);
        Resources res = system.app.getResources();
        // getIdentifier returns 0 for a missing array, and getStringArray then throws
        // Resources.NotFoundException.
        files = res.getStringArray(res.getIdentifier(name + "_track_files", "array", system.app.getPackageName()));
        titles = res.getStringArray(res.getIdentifier(name + "_track_titles", "array", system.app.getPackageName()));
        descriptions = res.getStringArray(res.getIdentifier(name + "_track_descriptions", "array", system.app.getPackageName()));
    }

    @Before
    public void setUp() throws IOException {
        // The expandable screen fetches its podcast feed.
        system.startNetwork();
    }

    @After
    public void tearDown() {
        // Screens are closed before the network stops, so nothing they started is cut off
        // mid-request.
        system.closeScreens();
        system.stopNetwork();
    }

    private ActivityController<? extends AndromoActivity> start(Intent intent) {
        // Goes through AppSystem, which also wires up the services the screen binds to.
        return system.launch(screenClass, intent);
    }

    private AndromoActivity launch() {
        return start(new Intent()).get();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static View row(Activity screen, int index) {
        // getChildAt counts laid-out child views, so index means the index-th row on screen, not
        // an adapter position.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(index);
    }

    private void click(Activity screen, int id) {
        // Settling after the click lets the service work and any posted screen updates finish
        // before assertions.
        screen.findViewById(id).performClick();
        system.settle();
    }

    private void tap(Activity screen, int index) {
        row(screen, index).performClick();
        system.settle();
    }

    private String sharedText(Activity screen) {
        // Takes the next started activity off the queue, so each call consumes one share intent.
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Opens a row's context menu, as a long press does, and finds the entry of the group. */
    private static MenuItem rowMenuEntry(Activity screen, int index, int group) {
        // createContextMenu runs the row's context-menu listeners, filling the menu as a long
        // press would.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, index).createContextMenu(menu);
        // Returns the first entry in the group; a missing group fails the test with an
        // AssertionError.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no entry of group " + group);
    }

    private void pickFromRowMenu(Activity screen, int index, int group) {
        screen.onContextItemSelected(rowMenuEntry(screen, index, group));
        system.settle();
    }

    /** The track info dialog, once its fetch has come back. */
    private Dialog shownTrackInfo() throws InterruptedException {
        // Polls up to 100 times, 20 ms apart (about 2 seconds), because the info fetch finishes
        // off the main thread; it stops as soon as the latest dialog is a support AlertDialog.
        for (int i = 0; i < 100 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog); i++) {
            Thread.sleep(20);
            system.settle();
        }
        // After a timeout this may be some other dialog or null, and the caller's assertions then
        // fail.
        return ShadowDialog.getLatestDialog();
    }

    /** Whether the time blinks: hidden at one of two ticks of the blink timer. */
    private static boolean blinks(Activity screen) {
        // OR-ing over two 500 ms steps catches the time hidden at either tick.
        boolean hidden = false;
        for (int tick = 0; tick < 2; tick++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            hidden |= screen.findViewById(R.id.time_current).getVisibility() == View.INVISIBLE;
        }
        return hidden;
    }

    /** The user's answer on the system's screen that lets the app modify system settings. */
    private void allowWriteSettings(int mode) {
        // The mode stands for the user's answer on the settings screen, set for this app's uid and
        // package.
        shadowOf((AppOpsManager) system.app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), system.app.getPackageName(), mode);
    }

    @Test
    public void showsThePlaylistUnderItsTitleAndGoesUpToTheLauncher() {
        AndromoActivity screen = launch();
        assertEquals(titles[1], text(row(screen, 1), R.id.title));
        assertEquals("No track", text(screen.getWindow().getDecorView(), R.id.track_title));
        // The title must equal the activity label that the package manager resolves.
        assertEquals(screen.getPackageManager().resolveActivity(new Intent(screen, screenClass), 0)
                .loadLabel(screen.getPackageManager()).toString(), screen.getTitle().toString());
        boolean isLauncher = screenClass == Audioplayer_1585749137_c91f6ac39f.class;
        // The launcher is the screen the others go up to, so it has no Up of its own.
        assertEquals(isLauncher ? 0 : ActionBar.DISPLAY_HOME_AS_UP,
                screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        if (!isLauncher) {
            // Up starts the launcher screen.
            assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
            assertEquals(Audioplayer_1585749137_c91f6ac39f.class.getName(),
                    shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void transportControlsDriveTheService() {
        ActivityController<? extends AndromoActivity> controller = start(new Intent());
        AndromoActivity screen = controller.get();
        View window = screen.getWindow().getDecorView();
        click(screen, R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, system.audioService.getState());
        assertEquals(titles[0], text(window, R.id.track_title));
        // The total shows as minutes:seconds; 0:10 is the same length assertShowsPlaying expects.
        assertEquals("0:10", text(window, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        click(screen, R.id.next);
        assertEquals(files[1], system.audioService.getCurrentItem().uri);
        click(screen, R.id.prev);
        assertEquals(files[0], system.audioService.getCurrentItem().uri);

        click(screen, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, system.audioService.getState());
        // The time blinks while paused, and only while the screen is shown.
        assertTrue(blinks(screen));
        // After stop the screen is not shown, so the time must stay visible.
        controller.pause().stop();
        assertFalse(blinks(screen));
        // restart then resume brings it back, and settle lets it reconnect before blinking is
        // checked again.
        controller.restart().resume();
        system.settle();
        assertTrue(blinks(screen));

        click(screen, R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, system.audioService.getState());
        // After stop the bar shows "No track", as it does at launch.
        assertEquals("No track", text(window, R.id.track_title));
    }

    @Test
    public void aTappedRowPlaysAndTheBarSeeks() {
        AndromoActivity screen = launch();
        // Index of the last adapter row: item count minus one.
        int last = ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount() - 1;
        tap(screen, 1);
        assertEquals(files[1], system.audioService.getCurrentItem().uri);

        SeekBar bar = screen.findViewById(R.id.seekbar);
        // fromUser = true makes the listener seek; 5000 ms shows as "0:05".
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 5000, true);
        system.settle();
        assertEquals(5000, system.audioService.getCurrentPosition());
        assertEquals("0:05", text(screen.getWindow().getDecorView(), R.id.time_current));

        // The last track with repeat off: next stops playback.
        ((PlaylistAdapter.AudioItemClickListener) screen).onItemClick(last);
        system.settle();
        // On the last track with repeat off, next stops rather than wrapping to track 0.
        click(screen, R.id.next);
        assertEquals(AudioService.PlaybackState.Stopped, system.audioService.getState());
    }

    /**
     * Checks the bar, the pause button, an enabled seek bar and that only the row at index is
     * activated.
     */
    private void assertShowsPlaying(Activity screen, int index) {
        assertEquals(system.audioService.getPlaylist().getItem(index).title,
                text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertTrue(screen.findViewById(R.id.seekbar).isEnabled());
        assertEquals("0:10", text(screen.getWindow().getDecorView(), R.id.time_total));
        for (int i = 0; i < ((RecyclerView) screen.findViewById(R.id.recycler)).getChildCount(); i++) {
            assertEquals(i == index, row(screen, i).isActivated());
        }
    }

    @Test
    public void aRowTappedWhileAnotherPlaysPlaysFromItsStart() {
        AndromoActivity screen = launch();
        tap(screen, 1);
        // Track 1 plays for 1.5 s, so a position under 1000 after the next tap proves track 0
        // starts from the beginning.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        tap(screen, 0);
        assertEquals(titles[0], system.audioService.getTitle());
        assertTrue(system.audioService.getCurrentPosition() < 1000);
        assertShowsPlaying(screen, 0);
    }

    @Test
    public void aScreenRecreatedWhileItsTrackPlaysShowsThatTrack() {
        ActivityController<? extends AndromoActivity> controller = start(new Intent());
        tap(controller.get(), 1);
        // Recreation rebuilds the screen while the service keeps playing; settle lets the new
        // screen reconnect.
        AndromoActivity again = controller.recreate().get();
        system.settle();
        assertEquals(AudioService.PlaybackState.Playing, system.audioService.getState());
        assertShowsPlaying(again, 1);
    }

    /** What plays from the track playing now to the end of the list, each track to its end. */
    private List<String> playedToTheEnd() {
        // Records one URI per 11 s step, longer than a 10 s track, so each step moves one track;
        // the size bound stops a list that never ends after at most files.length + 3 entries, e.g.
        // 6 for three files.
        List<String> played = new ArrayList<>();
        while (system.audioService.getState() != AudioService.PlaybackState.Stopped && played.size() <= files.length + 2) {
            played.add(system.audioService.getCurrentItem().uri);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
            system.settle();
        }
        return played;
    }

    @Test
    public void shuffleOnPlaysEveryTrackOnceAndOffPlaysListOrder() {
        AndromoActivity screen = launch();
        // Shuffle goes on before anything plays.
        click(screen, R.id.indicator_shuffle);
        Playlist playlist = system.audioService.getPlaylist();
        List<String> inListOrder = new ArrayList<>();
        // getUri(i) reads list positions, so this is list order whatever the shuffle mode.
        for (int i = 0; i < playlist.size(); i++) {
            inListOrder.add(playlist.getUri(i));
        }
        click(screen, R.id.play);
        List<String> shuffled = playedToTheEnd();
        // Shuffled play starts on the first track and plays each track once: same count and same
        // set as the list.
        assertEquals(inListOrder.get(0), shuffled.get(0));
        assertEquals(inListOrder.size(), shuffled.size());
        assertEquals(new HashSet<>(inListOrder), new HashSet<>(shuffled));

        // Shuffle off, then tapping row 0 must play straight through in list order.
        click(screen, R.id.indicator_shuffle);
        tap(screen, 0);
        assertEquals(inListOrder, playedToTheEnd());
    }

    @Test
    public void repeatCyclesAndModesAreRememberedAcrossStarts() {
        ActivityController<? extends AndromoActivity> first = start(new Intent());
        AndromoActivity screen = first.get();
        // Three clicks cycle off, current song, all songs, and back to off, each announced by a
        // toast.
        click(screen, R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        click(screen, R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        click(screen, R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // Repeat all set from the menu, with shuffle still on from the click, before the screen is
        // destroyed.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.repeat_mode_all));
        first.pause().stop().destroy();

        AndromoActivity again = launch();
        // Preparing the menu updates the checked states from the stored modes before they are
        // read.
        again.onPrepareOptionsMenu(shadowOf(again).getOptionsMenu());
        assertTrue(shadowOf(again).getOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(shadowOf(again).getOptionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        // The stored modes reach the service when playback starts.
        click(again, R.id.play);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, system.audioService.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, system.audioService.getShuffleMode());
    }

    @Test
    public void trackInfoShowsATracksTitleAndDescription() throws Exception {
        AndromoActivity screen = launch();
        // Row 0's track info entry starts a fetch; shownTrackInfo waits for its dialog.
        pickFromRowMenu(screen, 0, MENU_TRACK_INFO);
        Dialog info = shownTrackInfo();
        assertTrue(info.isShowing());
        assertEquals(titles[0], text(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals(descriptions[0], text(info.getWindow().getDecorView(), R.id.description_text));
        // The artist line is hidden when the track has none.
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void aScreenRecreatedWhileTrackInfoLoadsShowsItOnceLoaded() throws Exception {
        ActivityController<? extends AndromoActivity> controller = start(new Intent());
        // The fetch has not come back when the screen is recreated; an expandable list loads again.
        controller.get().onContextItemSelected(rowMenuEntry(controller.get(), 0, MENU_TRACK_INFO));
        controller.recreate();
        // The system's part, which Robolectric leaves out: it shows the saved progress dialog again.
        controller.get().showDialog(3);
        // The recreated screen still shows the result once the fetch returns.
        assertEquals(titles[0], text(shownTrackInfo().getWindow().getDecorView(), R.id.title_text));
    }

    @Test
    public void aTrackBecomesTheNotificationSoundThroughThePermissionSteps() throws Exception {
        // The device's part: mounted storage, and a media store that knows wave files.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Maps .wav to a MIME type so the media store can take the copied track.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("wav", "audio/x-wav");
        // Writing settings starts out denied, so the screen must ask.
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        AndromoActivity screen = launch();

        // Declining to let the app write settings sets nothing.
        pickFromRowMenu(screen, 1, MENU_NOTIFICATION);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        // A negative answer starts no settings screen.
        system.settle();
        assertNull(shadowOf(screen).getNextStartedActivity());

        pickFromRowMenu(screen, 1, MENU_NOTIFICATION);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        system.settle();
        // A positive answer sends the user to the system's write-settings screen.
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // Granting before the result arrives makes the screen see that permission when it resumes.
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        // Next, the screen asks for storage permission, the first permission requested.
        String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
        shadowOf(system.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The outcome is heard through the screens' own filter.
        IntentFilter outcome = new IntentFilter("com.ixlerel.dev145147.app653116.SetRingtoneService.RINGTONE_SET");
        outcome.addAction("com.ixlerel.dev145147.app653116.SetRingtoneService.ERROR");
        outcome.addCategory(Intent.CATEGORY_DEFAULT);
        List<String> heard = new ArrayList<>();
        BroadcastReceiver listener = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction());
            }
        };
        LocalBroadcastManager.getInstance(screen).registerReceiver(listener, outcome);
        // Delivering the grant starts the ringtone service; settle lets it run and broadcast.
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode, asked,
                new int[]{PackageManager.PERMISSION_GRANTED});
        system.settle();
        // Unregistered before asserting so the listener does not outlive the screen.
        LocalBroadcastManager.getInstance(screen).unregisterReceiver(listener);
        // Only RINGTONE_SET may come; an ERROR would appear in the list too.
        assertEquals(Arrays.asList("com.ixlerel.dev145147.app653116.SetRingtoneService.RINGTONE_SET"), heard);
        // The default notification sound must now be a full copy of the track's asset, compared by
        // byte length.
        try (InputStream copy = screen.getContentResolver().openInputStream(
                RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION))) {
            assertEquals(screen.getAssets().openFd(files[1]).getLength(), copy.readAllBytes().length);
        }
    }

    @Test
    public void sharesATrackOrWhatIsPlaying() {
        AndromoActivity screen = launch();
        // With no track playing, the share names the playlist's current track.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.share));
        // Nothing plays yet, so the share names track 0, the playlist's current track.
        assertEquals("Listening to " + titles[0], sharedText(screen));

        // The row menu shares that row's track, here row 1.
        pickFromRowMenu(screen, 1, MENU_SHARE);
        assertEquals("Listening to " + titles[1], sharedText(screen));

        tap(screen, 1);
        assertTrue(shadowOf(screen).clickMenuItem(R.id.share));
        // Once row 1 plays, the menu share names it.
        assertEquals("Listening to " + titles[1], sharedText(screen));
    }

    @Test
    public void autoPlaysTheTrackTheLaunchNames() {
        // The extra names index 1, which must start playing on launch without a tap.
        start(new Intent().putExtra("AutoPlayTrack", 1));
        assertEquals(files[1], system.audioService.getCurrentItem().uri);
        assertEquals(AudioService.PlaybackState.Playing, system.audioService.getState());
    }

    @Test
    public void thereIsNoCurrentTrackToGoTo() {
        AndromoActivity screen = launch();
        assertTrue(shadowOf(screen).clickMenuItem(R.id.goto_current_track));
        // Nothing has played, so going to the current track only shows a toast.
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void controlsAreTintedFromTheToolbarThemeAndThePlaceIsKept() {
        ActivityController<? extends AndromoActivity> controller = start(new Intent());
        AndromoActivity screen = controller.get();
        // The foreground colour comes from the theme that the toolbar_theme attribute names.
        int foreground = ThemeUtils.getForegroundColor(ThemeUtils.createThemedContext(screen,
                ThemeUtils.resolveResourceId(screen, R.attr.toolbar_theme)));
        assertEquals(new PorterDuffColorFilter(foreground, PorterDuff.Mode.SRC_IN),
                ((ImageView) screen.findViewById(R.id.play)).getColorFilter());

        tap(screen, 1);
        // Pausing writes the place to the screen's preferences: track 1 of list 0.
        controller.pause();
        assertEquals(1, screen.getPreferences(0).getInt("currentTrack", -1));
        assertEquals(0, screen.getPreferences(0).getInt("listIndex", -1));
    }
}
