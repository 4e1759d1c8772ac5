package com.welvinex.welvinex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

/** The song on air, fetched from the station's stand-in, stubs/NowPlayingServer.java, started as its own process. */
@RunWith(RobolectricTestRunner.class)
public class NowPlayingTest {

    private static final String HEADING = "\nPesma koja se trenutno emituje:\n";
    private Path titleFile;
    private Process station;

    @Before
    public void startStation() throws Exception {
        RadioService.isRunning = false;
        Start.radio = null;
        // Animations off, as in a device's settings: otherwise the host plays the logo's rotation
        // through at the first idle, the clock moves 24 s, several polls set off at once, and a
        // late answer could outrun the next title.
        ValueAnimator.setDurationScale(0f);
        titleFile = Files.createTempFile("title", ".txt");
        station = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/NowPlayingServer.java", titleFile.toString())
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        for (int i = 0; ; i++) {
            try (Socket ignored = new Socket("127.0.0.1", 443)) {
                return;
            } catch (Exception notYet) {
                if (i == 100) throw notYet;
                Thread.sleep(100);
            }
        }
    }

    @After
    public void stopStation() throws Exception {
        station.destroy();
        station.waitFor();
        Files.delete(titleFile);
    }

    private String waitForSong(TextView song, String expected) throws InterruptedException {
        for (int i = 1; i <= 200 && !song.getText().toString().equals(expected); i++) {
            Thread.sleep(100);
            // A poll that brought nothing in 5 s is followed by the app's own next poll, 7 s on.
            if (i % 50 == 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
            else shadowOf(Looper.getMainLooper()).idle();
        }
        return song.getText().toString();
    }

    /** Lets a fetch under way answer, and runs what it posted. */
    private void settle() throws InterruptedException {
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void nextFetch(String title) throws Exception {
        Files.writeString(titleFile, title, StandardCharsets.UTF_8);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
    }

    @Test
    public void showsTheStationsTitleWhilePlaying() throws Exception {
        String title = "Šaban & <Sinan> - \"Pesma\"";
        Files.writeString(titleFile, title, StandardCharsets.UTF_8);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView song = activity.findViewById(R.id.txtCurrentSong);
        Start.tap(activity, "btnPlayStop");
        assertEquals(HEADING + title, waitForSong(song, HEADING + title));

        nextFetch("Druga pesma");
        assertEquals(HEADING + "Druga pesma", waitForSong(song, HEADING + "Druga pesma"));

        nextFetch("");
        settle();
        assertEquals(HEADING + "Druga pesma", song.getText().toString());

        nextFetch("Kasno");
        Start.tap(activity, "btnPlayStop");
        settle();
        assertEquals("Radio 31 Plus - Zaustavljeno", song.getText().toString());
    }

    @Test
    public void aFetchBeforeTheServiceRunsDoesNotEndTheLoop() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView song = activity.findViewById(R.id.txtCurrentSong);
        activity.findViewById(R.id.btnPlayStop).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // as on a device, the first fetch comes before the service
        Start.host();
        nextFetch("Prva");
        assertEquals(HEADING + "Prva", waitForSong(song, HEADING + "Prva"));
    }
}
