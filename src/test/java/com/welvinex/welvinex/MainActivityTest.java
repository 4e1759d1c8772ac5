/*
 * Robolectric tests of what MainActivity shows and starts. They cover play and stop through
 * RadioService, the rotating ticker, the background colour cycle stored in shared preferences, the
 * link buttons, the share chooser, the messaging button's fallback chain and the exit dialog. Each
 * test gets a freshly set-up activity from openApp, after the static state kept by RadioService
 * and Start has been cleared. Service intents are delivered through Start.host and Start.tap, so
 * the service runs here just as it does under the start command. assertStopped and assertPlaying
 * fix the full set of view values each player state must show.
 */
package com.welvinex.welvinex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The same application that Start.host drains, so services and activities queued by clicks are
     * read from it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void openApp() {
        // These statics outlive a test in the same JVM: a leftover true would open the new
        // activity in the playing state, and a leftover controller would hand intents to a service
        // destroyed in an earlier test.
        RadioService.isRunning = false;
        Start.radio = null;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int colour(int id) {
        return ((TextView) activity.findViewById(id)).getCurrentTextColor();
    }

    private int icon() {
        // Drawables are compared by the resource id Robolectric records for the one they were
        // created from.
        return shadowOf(((ImageView) activity.findViewById(R.id.pIcon)).getDrawable()).getCreatedFromResId();
    }

    private int background() {
        return ((ColorDrawable) activity.findViewById(R.id.mainLayoutRoot).getBackground()).getColor();
    }

    private void assertStopped() {
        assertEquals(android.R.drawable.ic_media_play, icon());
        assertEquals("PUSTITE\nRADIO", text(R.id.pText));
        assertEquals(Color.parseColor("#10B981"), colour(R.id.pText));
        // The stopped button background is checked as a drawable resource, while assertPlaying
        // reads a GradientDrawable's colour, since the two states set it differently.
        assertEquals(R.drawable.bg_circle_green, shadowOf(activity.findViewById(R.id.btnBackground).getBackground()).getCreatedFromResId());
        assertEquals("Radio 31 Plus - Zaustavljeno", text(R.id.txtCurrentSong));
        assertEquals(0f, activity.findViewById(R.id.pIconLogo).getRotation(), 0f);
    }

    private void assertPlaying() {
        assertEquals(android.R.drawable.ic_media_pause, icon());
        assertEquals("STOPIRAJ\nRADIO", text(R.id.pText));
        assertEquals(Color.parseColor("#EF4444"), colour(R.id.pText));
        assertEquals(Color.parseColor("#EF4444"), ((GradientDrawable) activity.findViewById(R.id.btnBackground).getBackground()).getColor().getDefaultColor());
        // Until a now-playing fetch answers, the song line shows the heading followed by a loading
        // placeholder.
        assertEquals("\nPesma koja se trenutno emituje:\nUčitavanje...", text(R.id.txtCurrentSong));
    }

    @Test
    public void opensStoppedOnTheDefaultColourAndAsksToNotify() {
        for (int id : new int[]{R.id.btnPlayStop, R.id.pIcon, R.id.pIconLogo, R.id.btnChangeColor, R.id.btnDonate,
                R.id.layoutFacebookRow, R.id.layoutViberRow, R.id.layoutShareRow, R.id.layoutWebsiteRow, R.id.layoutExitGroup,
                R.id.btnFacebook, R.id.btnViber, R.id.btnShare, R.id.btnWebsite, R.id.btnExit, R.id.txtTicker}) {
            assertTrue(activity.findViewById(id).isShown());
        }
        assertEquals(Color.parseColor("#111827"), background());
        assertStopped();
        // The first permission requested at launch must be the notification permission, which API
        // 33 and later require before the service's notification can be shown.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void tickerShowsEachLineForFourSeconds() {
        String first = "Dobrodošli na Android platformu Radija 31 Plus!";
        assertEquals(first, text(R.id.txtTicker));
        // Two 4 s steps bring the first line back, which shows a two-line cycle with four seconds
        // per line.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals("Uživajte uz najbolju narodnu muziku na internetu!", text(R.id.txtTicker));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(first, text(R.id.txtTicker));
    }

    @Test
    public void colourStepsWrapsAndIsRestored() {
        SharedPreferences prefs = app.getSharedPreferences("RadioPrefs", Context.MODE_PRIVATE);
        activity.findViewById(R.id.btnChangeColor).performClick();
        assertEquals(Color.parseColor("#1E3A8A"), background());
        assertEquals(1, prefs.getInt("bg_color_index", -1));

        // commit writes synchronously, so the new activity reads index 19 in onCreate and shows
        // black, and one more step wraps to index 0, the default colour; the earlier click shows
        // that steps go up by one.
        prefs.edit().putInt("bg_color_index", 19).commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Color.BLACK, background());
        activity.findViewById(R.id.btnChangeColor).performClick();
        assertEquals(Color.parseColor("#111827"), background());
        assertEquals(0, prefs.getInt("bg_color_index", -1));
    }

    @Test
    public void playRunsTheServiceAndStopEndsIt() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // The create listener captures each MediaPlayer's shadow as RadioService creates it, since
        // the service keeps its player private.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);

        activity.findViewById(R.id.btnPlayStop).performClick();
        // peek leaves the intent queued, so Start.host can still deliver it.
        Intent start = shadowOf(app).peekNextStartedService();
        assertEquals(RadioService.class.getName(), start.getComponent().getClassName());
        assertNull(start.getAction());
        Start.host();
        // One second covers the 300 ms preparation delay that Start.host registers, so the
        // prepared callback has started playback by the checks below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(RadioService.isRunning);
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        assertEquals(DataSource.toDataSource(RadioService.STREAM_URL), players.get(0).getDataSource());
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        // A nonzero rotation after one second shows the logo animation is running.
        assertNotEquals(0f, activity.findViewById(R.id.pIconLogo).getRotation(), 0f);
        assertPlaying();

        // The service is held before the tap because Start.host drops its controller once the
        // service stops itself.
        RadioService service = Start.radio.get();
        // The logo view also stops playback; the tap delivers the STOP intent through Start.host.
        Start.tap(activity, "pIconLogo");
        assertFalse(RadioService.isRunning);
        assertTrue(shadowOf(service).isStoppedBySelf());
        // END is the shadow player's state after release.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
        assertStopped();
    }

    @Test
    public void resumeShowsTheServiceState() {
        Start.tap(activity, "btnPlayStop");
        // isRunning is flipped while the activity is paused, so only onResume can account for each
        // state that follows; the tap that started the service no longer matters.
        controller.pause();
        RadioService.isRunning = false;
        controller.resume();
        assertStopped();
        RadioService.isRunning = true;
        controller.pause().resume();
        assertPlaying();
    }

    private void assertOpens(String uri, int... views) {
        for (int view : views) {
            activity.findViewById(view).performClick();
            // getNextStartedActivity consumes the intent, so each view in the list must queue its
            // own ACTION_VIEW.
            Intent opened = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(uri, opened.getDataString());
        }
    }

    @Test
    public void donateFacebookAndWebsiteOpenTheirLinks() {
        assertOpens("https://www.paypal.com/paypalme/example", R.id.btnDonate);
        // The icon, the label and the whole row each open the same link.
        assertOpens("https://social.example/station/", R.id.btnFacebook, R.id.txtFacebook, R.id.layoutFacebookRow);
        assertOpens("https://radio.example", R.id.btnWebsite, R.id.txtWebsite, R.id.layoutWebsiteRow);
    }

    @Test
    public void viberFallsBackToTheDialerThenToAToast() {
        assertOpens("viber://add?number=38100000000", R.id.btnViber, R.id.txtViber, R.id.layoutViberRow);

        // With checking on, starting an intent that no registered activity handles throws
        // ActivityNotFoundException, so the app-scheme link fails and the button falls back to the
        // dial intent registered below.
        shadowOf(app).checkActivities(true);
        Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:+38100000000"));
        ResolveInfo dialer = new ResolveInfo();
        dialer.activityInfo = new ActivityInfo();
        dialer.activityInfo.packageName = "dialer";
        dialer.activityInfo.name = "Dialer";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(dial, dialer);
        activity.findViewById(R.id.btnViber).performClick();
        assertEquals(Intent.ACTION_DIAL, shadowOf(app).getNextStartedActivity().getAction());
        assertNull(ShadowToast.getLatestToast());

        // With the dialer removed neither intent resolves, so the last fallback is a toast.
        shadowOf(app.getPackageManager()).removeResolveInfosForIntent(dial, "dialer");
        activity.findViewById(R.id.btnViber).performClick();
        assertEquals("Viber aplikacija nije pronađena.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareOffersTheStoreLink() {
        activity.findViewById(R.id.layoutShareRow).performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Podeli preko:", chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The chooser wraps the real send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Radio 31 Plus", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // Only the end of the shared text is fixed: it must finish with the store link.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://play.google.com/store/apps/details?id=com.welvinex.welvinex"));
    }

    @Test
    public void exitAsksAndNoCloses() {
        // "Da" ends the process with System.exit, which would end the test run too.
        activity.findViewById(R.id.txtExit).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The title lives in the appcompat alertTitle view, so the dialog must be an appcompat
        // AlertDialog, as the cast below also requires.
        assertEquals("Radio 31 Plus", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("Da li ste sigurni da želite da izađete iz aplikacije Radio 31 Plus?",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Da", ((androidx.appcompat.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).getText().toString());
        // Start.tap finds the negative button by its visible text, since no view with that id name
        // exists in the activity.
        Start.tap(activity, "Ne");
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
        // Cancelling exit must not start or stop the service.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
