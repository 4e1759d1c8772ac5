/*
 * Runs the main screen of a radio player and keeps it in step with RadioService, whose static
 * isRunning flag decides which state the screen shows. Play and stop send intents to the service
 * and switch the screen between a playing view and a stopped view; onResume reads the flag again,
 * so the screen follows the service when the user returns. All timed work shares one main-thread
 * Handler: a ticker that swaps two messages every 4 seconds, and a song loop that every 7 seconds
 * starts a background download of the current title and posts it back. The chosen background color
 * index is saved in SharedPreferences and restored in onCreate before any click handler can change
 * it.
 */
package com.welvinex.welvinex;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class MainActivity extends AppCompatActivity {

    private ImageView pIcon;      // Ikona Play/Stop
    private ImageView pIconLogo;  // Centralna ikonica logotipa koja se rotira
    private TextView pText;
    private TextView txtCurrentSong;
    private TextView txtTicker;
    private LinearLayout btnPlayStop;
    private View btnBackground;
    /**
     * Built once in onCreate and never rebuilt; the playing state starts it only when it is not
     * running, and the stopped state cancels it.
     */
    private ObjectAnimator logoAnimator;

    // Korenski kontejner čija se boja pozadine menja klikom
    private View mainLayoutRoot;
    private View btnChangeColor;
    private View btnDonate;

    // Kontrole po redovima (ikonica, tekst i ceo red)
    private View layoutFacebookRow, layoutViberRow, layoutShareRow, layoutWebsiteRow, layoutExitGroup;
    private ImageView btnFacebook, btnViber, btnShare, btnWebsite, btnExit;
    private TextView txtFacebook, txtViber, txtShare, txtWebsite, txtExit;

    // Čuvanje BG boje u lokalnu memoriju uređaja
    private static final String PREFS_NAME = "RadioPrefs";
    /**
     * Stores a position in backgroundColors rather than a hex value, so the restored color depends
     * on the order of that array.
     */
    private static final String KEY_COLOR_INDEX = "bg_color_index";
    private static final int PERMISSION_REQUEST_CODE = 100;

    /**
     * Holds 20 entries; the change-color button steps through them and wraps back to the first.
     */
    private final String[] backgroundColors = {
            "#111827", "#1E3A8A", "#0E7490", "#3B183B", "#581C87",
            "#831843", "#BE185D", "#9A3412", "#C2410C", "#14532D",
            "#166534", "#065F46", "#1E293B", "#334155", "#3F3F46",
            "#27272A", "#311A1A", "#2E1065", "#042F2E", "#000000"
    };
    private int currentColorIndex = 0;

    /**
     * Bound to the main looper, so every runnable posted here may touch views. The ticker, the
     * song loop and the results posted from download threads all go through this one handler.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Non-null while a ticker loop is scheduled; startTicker and onDestroy use this to avoid
     * starting a second loop and to stop the current one.
     */
    private Runnable tickerRunnable;

    private final String[] tickerMessages = {
            "Dobrodošli na Android platformu Radija 31 Plus!",
            "Uživajte uz najbolju narodnu muziku na internetu!"
    };
    private int tickerIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before the findViewById calls below, or they find nothing.
        setContentView(R.layout.activity_main);

        // Povezivanje pogleda iz rasporeda
        pIconLogo = findViewById(R.id.pIconLogo);
        btnPlayStop = findViewById(R.id.btnPlayStop);
        btnBackground = findViewById(R.id.btnBackground);
        pIcon = findViewById(R.id.pIcon);
        pText = findViewById(R.id.pText);
        txtCurrentSong = findViewById(R.id.txtCurrentSong);
        txtTicker = findViewById(R.id.txtTicker);

        mainLayoutRoot = findViewById(R.id.mainLayoutRoot);
        btnChangeColor = findViewById(R.id.btnChangeColor);
        btnDonate = findViewById(R.id.btnDonate);

        // Mapiranje ID-jeva (slike i tekstualni labeli)
        btnFacebook = findViewById(R.id.btnFacebook);
        btnViber = findViewById(R.id.btnViber);
        btnShare = findViewById(R.id.btnShare);
        btnWebsite = findViewById(R.id.btnWebsite);
        btnExit = findViewById(R.id.btnExit);

        layoutFacebookRow = findViewById(R.id.layoutFacebookRow);
        layoutViberRow = findViewById(R.id.layoutViberRow);
        layoutShareRow = findViewById(R.id.layoutShareRow);
        layoutWebsiteRow = findViewById(R.id.layoutWebsiteRow);
        layoutExitGroup = findViewById(R.id.layoutExitGroup);

        txtFacebook = findViewById(R.id.txtFacebook);
        txtViber = findViewById(R.id.txtViber);
        txtShare = findViewById(R.id.txtShare);
        txtWebsite = findViewById(R.id.txtWebsite);
        txtExit = findViewById(R.id.txtExit);

        // Postavljanje sačuvane boje odmah na start
        loadSavedColor();

        // 1. Promena boje pozadine
        if (btnChangeColor != null) {
            btnChangeColor.setOnClickListener(v -> {
                // Example: with index 19, (19 + 1) % 20 gives 0, so the last color wraps to the
                // first.
                currentColorIndex = (currentColorIndex + 1) % backgroundColors.length;
                applyAndSaveColor(currentColorIndex);
            });
        }

        // 2. Klik na PayPal donacija dugme
        if (btnDonate != null) {
            btnDonate.setOnClickListener(v -> {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.paypal.com/paypalme/example"));
                startActivity(browserIntent);
            });
        }

        // 3. Facebook logika (ikonica, tekst ili ceo red)
        View.OnClickListener facebookAction = v -> {
            String fbUrl = "https://social.example/station/";
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(fbUrl));
            startActivity(intent);
        };
        if (btnFacebook != null) btnFacebook.setOnClickListener(facebookAction);
        if (txtFacebook != null) txtFacebook.setOnClickListener(facebookAction);
        if (layoutFacebookRow != null) layoutFacebookRow.setOnClickListener(facebookAction);

        // 4. Viber logika (ikonica, tekst ili ceo red)
        View.OnClickListener viberAction = v -> {
            // startActivity throws when no installed app handles the scheme. The first catch then
            // tries the phone dialer, and the toast is shown only if that also fails.
            try {
                String viberUri = "viber://add?number=38100000000";
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(viberUri));
                startActivity(intent);
            } catch (Exception e) {
                // Ako Viber app nije pronađen, otvori dialer kao alternativu (Fallback)
                try {
                    Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:+38100000000"));
                    startActivity(dialIntent);
                } catch (Exception ex) {
                    Toast.makeText(this, "Viber aplikacija nije pronađena.", Toast.LENGTH_SHORT).show();
                }
            }
        };
        if (btnViber != null) btnViber.setOnClickListener(viberAction);
        if (txtViber != null) txtViber.setOnClickListener(viberAction);
        if (layoutViberRow != null) layoutViberRow.setOnClickListener(viberAction);

        // 5. Logika za Podelu u Android Sistemu (Intent.ACTION_SEND)
        View.OnClickListener shareAction = v -> {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            String shareMessage = "Uživajte uz najbolju narodnu muziku! Preuzmite zvaničnu Android aplikaciju Radio 31 Plus:\n\n" +
                    "https://play.google.com/store/apps/details?id=" + getPackageName();
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Radio 31 Plus");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
            // Wrapping the intent in a chooser shows the app picker on every share, not only the
            // first time.
            startActivity(Intent.createChooser(shareIntent, "Podeli preko:"));
        };
        if (btnShare != null) btnShare.setOnClickListener(shareAction);
        if (txtShare != null) txtShare.setOnClickListener(shareAction);
        if (layoutShareRow != null) layoutShareRow.setOnClickListener(shareAction);

        // 6. Website logika
        View.OnClickListener websiteAction = v -> {
            String siteUrl = "https://radio.example";
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(siteUrl));
            startActivity(browserIntent);
        };
        if (btnWebsite != null) btnWebsite.setOnClickListener(websiteAction);
        if (txtWebsite != null) txtWebsite.setOnClickListener(websiteAction);
        if (layoutWebsiteRow != null) layoutWebsiteRow.setOnClickListener(websiteAction);

        // 7. Izlaz / Iz aplikacije grupa
        View.OnClickListener exitAction = v -> new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("Radio 31 Plus")
                .setMessage("Da li ste sigurni da želite da izađete iz aplikacije Radio 31 Plus?")
                .setPositiveButton("Da", (dialog, which) -> {
                    Intent serviceIntent = new Intent(this, RadioService.class);
                    serviceIntent.setAction("com.welvinex.welvinex.STOP");
                    startService(serviceIntent);
                    finishAffinity();
                    System.exit(0);
                })
                .setNegativeButton("Ne", null)
                .show();
        if (btnExit != null) btnExit.setOnClickListener(exitAction);
        if (txtExit != null) txtExit.setOnClickListener(exitAction);
        if (layoutExitGroup != null) layoutExitGroup.setOnClickListener(exitAction);

        // Konfiguracija animatora rotacije logotipa
        logoAnimator = ObjectAnimator.ofFloat(pIconLogo, "rotation", 0f, 360f);
        logoAnimator.setDuration(12000);
        logoAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        logoAnimator.setInterpolator(new LinearInterpolator());

        // Android 13+ Runtime permisija za obaveštenja
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Notification permission is granted at run time only from API 33 on, so older
            // versions skip the request. Nothing here waits for the answer before playback.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, PERMISSION_REQUEST_CODE);
            }
        }

        startTicker();

        // Kontrole Play / Stop
        if (btnPlayStop != null) {
            // The play button and the logo both toggle, so tapping either one starts or stops the
            // radio.
            btnPlayStop.setOnClickListener(v -> toggleRadioState());
        }
        if (pIconLogo != null) {
            pIconLogo.setOnClickListener(v -> toggleRadioState());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Sinhronizuj prikaz sa stanjem servisa
        if (RadioService.isRunning) {
            applyPlayingUIState();
            startSongFetcher();
        } else {
            stopSongFetcher();
            applyStoppedUIState();
        }
    }

    private void toggleRadioState() {
        // The choice comes from the service flag, not from what the button currently shows.
        if (RadioService.isRunning) {
            stopRadio();
        } else {
            startRadio();
        }
    }

    /**
     * Primenjuje boju na mainLayoutRoot i upisuje je trajno u SharedPreferences
     */
    private void applyAndSaveColor(int index) {
        // The index must lie between 0 and 19; both callers give a value already reduced modulo
        // the array length or read back from a saved one.
        String colorHex = backgroundColors[index];
        if (mainLayoutRoot != null) {
            mainLayoutRoot.setBackgroundColor(Color.parseColor(colorHex));
        }

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(KEY_COLOR_INDEX, index);
        // apply writes to disk in the background and returns at once.
        editor.apply();
    }

    private void loadSavedColor() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // With nothing saved, index 0 is used.
        currentColorIndex = prefs.getInt(KEY_COLOR_INDEX, 0); // Podrazumevano: "#111827" (Index 0)
        if (mainLayoutRoot != null) {
            mainLayoutRoot.setBackgroundColor(Color.parseColor(backgroundColors[currentColorIndex]));
        }
    }

    private void startTicker() {
        // A second call must not start a second ticker loop.
        if (tickerRunnable != null) return;
        // Each run shows the current message, moves the index on modulo 2 (0 then 1 then 0) and
        // schedules itself again after 4000 ms. It keeps rescheduling even when txtTicker is null.
        tickerRunnable = new Runnable() {
            @Override
            public void run() {
                if (txtTicker != null) {
                    txtTicker.setText(tickerMessages[tickerIndex]);
                    tickerIndex = (tickerIndex + 1) % tickerMessages.length;
                }
                handler.postDelayed(this, 4000);
            }
        };
        // The first message appears right away; after that, runs come every 4 seconds.
        handler.post(tickerRunnable);
    }

    private void startRadio() {
        Intent serviceIntent = new Intent(this, RadioService.class);
        // From API 26 on, a service started while the app may be in the background must be started
        // as a foreground service, which then has to call startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(serviceIntent);
        } else {
            startService(serviceIntent);
        }
        // The screen switches at once, without waiting for the service to set isRunning; until it
        // does, the song loop only reschedules itself.
        applyPlayingUIState();
        startSongFetcher();
    }

    private void stopRadio() {
        Intent serviceIntent = new Intent(this, RadioService.class);
        // The STOP action string matches the one used by the exit dialog.
        serviceIntent.setAction("com.welvinex.welvinex.STOP");
        startService(serviceIntent);

        stopSongFetcher();
        applyStoppedUIState();
    }

    private void applyPlayingUIState() {
        // Without the isRunning check, a call from onResume would restart the spin from 0 degrees
        // and make the logo jump.
        if (logoAnimator != null && !logoAnimator.isRunning()) {
            logoAnimator.start();
        }
        if (pIcon != null) pIcon.setImageResource(android.R.drawable.ic_media_pause);
        if (pText != null) {
            pText.setText("STOPIRAJ\nRADIO");
            pText.setTextColor(Color.parseColor("#EF4444")); // Crvena stop boja
        }
        if (btnBackground != null) {
            // The playing state draws a red oval in code, while the stopped state sets the green
            // circle drawable from resources.
            android.graphics.drawable.GradientDrawable gradient = new android.graphics.drawable.GradientDrawable();
            gradient.setShape(android.graphics.drawable.GradientDrawable.OVAL);
            gradient.setColor(Color.parseColor("#EF4444"));
            btnBackground.setBackground(gradient);
        }
        // The placeholder is written only when the title header is missing, so a title already
        // fetched is not replaced by the loading text when onResume runs again.
        if (txtCurrentSong != null && !txtCurrentSong.getText().toString().contains("Pesma koja se trenutno emituje")) {
            String htmlText = "<br><font color='#FBBF24'><b>Pesma koja se trenutno emituje:</b></font><br>" + "<font color='#FFFFFF'>Učitavanje...</font>";
            txtCurrentSong.setText(Html.fromHtml(htmlText, Html.FROM_HTML_MODE_LEGACY));
        }
    }

    private void applyStoppedUIState() {
        // cancel leaves the logo at whatever angle it had reached, so the rotation is reset to 0
        // on the next line.
        if (logoAnimator != null) logoAnimator.cancel();
        if (pIconLogo != null) pIconLogo.setRotation(0f);

        if (pIcon != null) pIcon.setImageResource(android.R.drawable.ic_media_play);
        if (pText != null) {
            pText.setText("PUSTITE\nRADIO");
            pText.setTextColor(Color.parseColor("#10B981"));
        }
        if (btnBackground != null) {
            btnBackground.setBackgroundResource(R.drawable.bg_circle_green);
        }
        if (txtCurrentSong != null) {
            // Plain text replaces the HTML header here, so the next playing state finds no header
            // and writes the loading placeholder again.
            txtCurrentSong.setText("Radio 31 Plus - Zaustavljeno");
        }
    }

    // ================= CURRENT SONG LOGIC ==================
    private Runnable songFetcherRunnable;

    private void startSongFetcher() {
        // Only one song loop can be scheduled at a time; stopSongFetcher clears this field so a
        // later start can create a new loop.
        if (songFetcherRunnable != null) return;
        songFetcherRunnable = new Runnable() {
            @Override
            public void run() {
                // While the service is not running (not yet created, or stopped by itself) no fetch
                // is made, but the loop goes on, so a title is fetched once it runs. Only
                // stopSongFetcher ends the loop, and clears the field with it.
                if (!RadioService.isRunning) {
                    handler.postDelayed(this, 7000);
                    return;
                }

                // Android does not allow network calls on the main thread, so each tick starts a
                // new thread. The 4-second connect and read timeouts limit how long one thread can
                // wait.
                new Thread(() -> {
                    String fetchedSong = null;
                    javax.net.ssl.HttpsURLConnection conn = null;
                    try {
                        java.net.URL url = new java.net.URL("https://cast4.asurahosting.com/proxy/station/7.html");
                        conn = (javax.net.ssl.HttpsURLConnection) url.openConnection();
                        conn.setRequestMethod("GET");
                        conn.setConnectTimeout(4000);
                        conn.setReadTimeout(4000);
                        conn.setRequestProperty("User-Agent", "Mozilla/5.0");

                        // Any other status leaves fetchedSong null, and the title on screen stays
                        // as it is.
                        if (conn.getResponseCode() == 200) {
                            java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.InputStreamReader(conn.getInputStream()));
                            StringBuilder sb = new StringBuilder();
                            String line;
                            while ((line = reader.readLine()) != null) sb.append(line);
                            reader.close();

                            String response = sb.toString().trim();

                            // Izdvajanje sadržaja <body> ako server vrati HTML stranicu
                            if (response.contains("<body>")) {
                                // Adding 6 skips the "<body>" tag itself. Example:
                                // "<html><body>a,b</body></html>" gives start 12 and end 15, so
                                // the response becomes "a,b".
                                int start = response.indexOf("<body>") + 6;
                                int end = response.indexOf("</body>", start);
                                // If "</body>" is missing, end is -1, and the whole response is
                                // kept.
                                if (end > start) {
                                    response = response.substring(start, end).trim();
                                }
                            }

                            // Naziv pesme je poslednje polje odvojeno zarezom
                            // The limit -1 keeps a trailing empty field, so an empty title stays
                            // empty and is not replaced by the field before it.
                            String[] parts = response.split(",", -1);
                            if (parts.length > 0) {
                                // The title is the text after the last comma. Example: x,y,"A - B"
                                // gives "A - B" once the quotes are removed, and a title that
                                // itself contains a comma keeps only the part after its last
                                // comma.
                                String rawSong = parts[parts.length - 1].trim();
                                // The length check keeps a lone quote character from counting as
                                // both the opening and the closing quote.
                                if (rawSong.startsWith("\"") && rawSong.endsWith("\"") && rawSong.length() > 1) {
                                    rawSong = rawSong.substring(1, rawSong.length() - 1);
                                }
                                if (!rawSong.isEmpty()) {
                                    fetchedSong = rawSong;
                                }
                            }
                        }
                    } catch (Exception e) { e.printStackTrace(); }
                    // Disconnecting in finally also closes the connection when a read fails.
                    finally { if (conn != null) conn.disconnect(); }

                    // The lambda below needs an effectively final copy of the result.
                    final String songToDisplay = fetchedSong;
                    // The flag is checked on the worker thread and checked again on the main
                    // thread, because the radio can be stopped during the download or after the
                    // post is queued. Either check stops a late title from replacing the stopped
                    // text.
                    if (songToDisplay != null && !songToDisplay.isEmpty() && RadioService.isRunning) {
                        handler.post(() -> {
                            if (txtCurrentSong != null && RadioService.isRunning) {
                                // htmlEncode makes characters such as < or & in a title show as
                                // written instead of being read as markup.
                                String formattedHtml = "<br><font color='#FBBF24'><b>Pesma koja se trenutno emituje:</b></font><br>" + "<font color='#FFFFFF'>" + TextUtils.htmlEncode(songToDisplay) + "</font>";
                                txtCurrentSong.setText(Html.fromHtml(formattedHtml, Html.FROM_HTML_MODE_LEGACY));
                            }
                        });
                    }
                }).start();
                // The next tick is scheduled right after the thread starts, not after it finishes,
                // so ticks come every 7 seconds however long a download takes.
                handler.postDelayed(this, 7000);
            }
        };
        handler.post(songFetcherRunnable);
    }

    private void stopSongFetcher() {
        if (songFetcherRunnable != null) {
            // Removing the callbacks drops the pending next run. A download thread that has
            // already started can still post, but the isRunning checks block its result once the
            // service stops.
            handler.removeCallbacks(songFetcherRunnable);
            songFetcherRunnable = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The handler runs on the main looper, so without this the ticker would keep running after
        // the activity is destroyed.
        if (tickerRunnable != null) {
            handler.removeCallbacks(tickerRunnable);
            tickerRunnable = null;
        }
        stopSongFetcher();
    }
}
