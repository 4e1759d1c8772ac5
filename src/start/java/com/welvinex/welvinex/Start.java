/*
 * Runs as a JUnit test under Robolectric, either launched from main through JUnitCore or as an
 * ordinary test, to drive the app's launcher activity without a device. run builds the activity
 * and calls host, then replays each tap named in the taps property. Next it advances the main
 * looper in 100 ms real-time steps for the seconds property, then prints visible texts, background
 * colour, started activities, toast, dialog, notifications and RadioService.isRunning, and writes
 * a PNG of the window. host acts as the device: it registers playable media for the stream and
 * hands every queued service intent to one shared RadioService controller, which tests in this
 * package also read and reset. tap calls host after each click, so intents the click queued are
 * delivered before the next step.
 */
package com.welvinex.welvinex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * The start command (see README): opens the app's launcher activity in its host, Robolectric,
 * taps the views named in -Dtaps (id names, or a showing dialog's button text, comma-separated),
 * runs the main looper for -Dseconds and prints the screen and what the host recorded.
 * It does the host's part only: it hands started services their intents and lets MediaPlayer
 * accept the stream as a device would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /**
     * The exit status is 0 only when every test in the class passed; failure traces go to stderr.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Shared with tests in the package; it stays set between host calls until the service stops
     * itself, so later intents reach the same instance instead of creating a second one.
     */
    static ServiceController<RadioService> radio;
    /**
     * Never reset, so start ids keep increasing even after the service is destroyed and rebuilt.
     */
    private static int startId;

    /** The host's part: the stream plays, and a started RadioService gets its intents. */
    public static void host() {
        // Registers the stream with a 3,600,000 ms duration and a 300 ms preparation delay, so a
        // MediaPlayer given STREAM_URL prepares instead of failing as unknown media; it is
        // re-registered on every call.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RadioService.STREAM_URL),
                new ShadowMediaPlayer.MediaInfo(3_600_000, 300));
        Application app = RuntimeEnvironment.getApplication();
        Intent started;
        // Drains the started-service queue: the first intent creates the service, each one is
        // delivered with the next start id, and once an intent makes the service call stopSelf it
        // is destroyed and dropped, so a later play intent builds a fresh service.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (radio == null) radio = Robolectric.buildService(RadioService.class, started).create();
            radio.withIntent(started).startCommand(0, ++startId);
            if (shadowOf(radio.get()).isStoppedBySelf()) {
                radio.destroy();
                radio = null;
            }
        }
        // Runs the main-looper tasks that are already due, without moving the clock, so the 300 ms
        // preparation delay has not yet passed here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the view with that id name, or the button with that text in the dialog showing. */
    public static void tap(Activity activity, String name) {
        // Lookup order: an id name found in the activity wins, and a showing dialog is searched
        // only when getIdentifier returns 0 or no view has that id. In the dialog, visible text is
        // matched case-insensitively and the last match in tree order is kept.
        Dialog dialog = ShadowDialog.getLatestDialog();
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        View view = id != 0 ? activity.findViewById(id) : null;
        if (view == null && dialog != null && dialog.isShowing()) {
            for (TextView button : texts(dialog.getWindow().getDecorView(), new ArrayList<>())) {
                if (button.getText().toString().equalsIgnoreCase(name)) view = button;
            }
        }
        // Throwing rather than skipping makes a mistyped tap name fail the run.
        if (view == null) throw new IllegalArgumentException("nothing to tap: " + name);
        view.performClick();
        host();
    }

    /** The texts shown in a view tree, in order. */
    private static List<TextView> texts(View view, List<TextView> found) {
        // Pre-order depth-first walk, so the list follows layout order; a TextView is kept only
        // when it and every ancestor are visible.
        if (view instanceof TextView && view.isShown()) found.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The launcher intent comes from the manifest, so the activity run is whichever one the
        // manifest declares as launcher.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives create, start, post-create, resume and visible, so the views exist and are
        // laid out before host delivers any service intent.
        Activity activity = Robolectric.buildActivity(main, launch).setup().get();
        host();
        // An unset property yields one empty name, which the check below skips; for example,
        // -Dtaps=btnPlayStop,Ne clicks the view with id btnPlayStop, then the dialog button
        // labelled Ne.
        for (String name : System.getProperty("taps", "").split(",")) {
            if (name.isEmpty()) continue;
            System.out.println("tap: " + name);
            tap(activity, name);
        }
        // Ten steps per second: with the default 5 there are 50 steps, each sleeping 100 ms of
        // real time so network threads can answer, then moving the looper clock 100 ms.
        long steps = Long.parseLong(System.getProperty("seconds", "5")) * 10;
        for (long i = 0; i < steps; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }

        System.out.println("== screen");
        print(activity.getWindow().getDecorView(), activity);
        View root = activity.findViewById(R.id.mainLayoutRoot);
        // Masking off alpha leaves six hex RGB digits; the cast requires the root's background to
        // be a ColorDrawable.
        System.out.printf("background: #%06X%n", ((ColorDrawable) root.getBackground()).getColor() & 0xFFFFFF);
        Deque<String> activities = new ArrayDeque<>(); // the host hands them back newest first
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            // Pushing each intent to the front reverses the order in which they come back, so the
            // printout lists launches oldest first.
            activities.push("started activity: " + describe(started));
        }
        activities.forEach(System.out::println);
        if (ShadowToast.getLatestToast() != null) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            print(dialog.getWindow().getDecorView(), activity);
        }
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " - " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        System.out.println("RadioService.isRunning: " + RadioService.isRunning);

        View screen = activity.getWindow().getDecorView();
        // The decor view is drawn at its laid-out size, which holds real pixels because of NATIVE
        // graphics mode; opening the file throws if the target directory does not exist.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/screen.png");
    }

    private static void print(View view, Activity activity) {
        for (TextView text : texts(view, new ArrayList<>())) {
            if (text.length() == 0) continue;
            // Views without an id are labelled text; others are labelled by their resource entry
            // name.
            String name = text.getId() > 0 ? activity.getResources().getResourceEntryName(text.getId()) : "text";
            System.out.println(name + ": " + text.getText().toString().replace("\n", "\\n"));
        }
    }

    private static String describe(Intent intent) {
        // A null action prints as the word null; each extra prints as [key=value], with a nested
        // Intent described recursively and a string array joined by commas, for example a chooser
        // prints its action followed by [android.intent.extra.INTENT=android.intent.action.SEND
        // text/plain ...].
        StringBuilder text = new StringBuilder(String.valueOf(intent.getAction()));
        if (intent.getData() != null) text.append(' ').append(intent.getData());
        if (intent.getType() != null) text.append(' ').append(intent.getType());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                text.append(" [").append(key).append('=')
                        .append(value instanceof Intent ? describe((Intent) value)
                                : value instanceof String[] ? String.join(",", (String[]) value) : String.valueOf(value).replace("\n", "\\n")).append(']');
            }
        }
        return text.toString();
    }
}
