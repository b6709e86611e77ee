/*
 * Bundles the game's side services in one Context wrapper around the activity: sound effects,
 * stored scores, store and share links, and the privacy dialog. Sounds follow a fixed order:
 * initSoundPools creates seven pools, loadSounds fills each with one sample, and playSound and
 * stopSounds use them. releaseSounds then frees the pools and nulls the fields, so later calls do
 * nothing. Per-color scores live in ColorPalette.values and are written to plain preferences as
 * scaled integers. Max levels for the two modes go to encrypted preferences, together with an XOR
 * key of both levels that hasMatchingMaxLevel checks against, and saveMaxLevel and the privacy
 * dialog cast the wrapped context to MainActivity, so it must be one.
 */
package com.dorroren.colorsensemaster;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class GameManager extends ContextWrapper {
    /**
     * The context given to the constructor, used for dialogs and MainActivity calls; it stays null
     * if null was passed.
     */
    Context activityContext = null;

    /**
     * One pool per effect. A pool is null before initSoundPools, after releaseSounds, or after its
     * sample failed to load, and every use checks for that.
     */
    SoundPool correctPool, notGoodPool, tickPool, allClearPool,
            outTouchPool, beepPool, hlPool;
    /**
     * Sample IDs returned by load for the matching pool; they stay 0 until loadSounds runs.
     */
    int correctSoundId, notGoodSoundId, tickSoundId, allClearSoundId,
            outTouchSoundId, beepSoundId, hlSoundId;

    /**
     * Static, so shared by all instances; the decline button of the blocking privacy dialog sets
     * it back to false.
     */
    static boolean dialogShown = false;
    /**
     * Game-mode codes passed as gameMode; any other value makes getMaxLevel return 0 and the save
     * methods store no level.
     */
    public static int MODE_TOUCH = 8705;
    public static int MODE_TIME_LIMIT = 8706;

    /**
     * Offset added to scaled color scores, so a score of 0.0f is stored as 100 and a missing key
     * read with default 100 loads as 0.0f.
     */
    final int defaultValue = 100;
    final String screenshotDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Pictures/Screenshots";
    final String screenshotFileName = "colorSenseMaster_Score.png";

    /**
     * Manager class for the Game.
     */
    public GameManager(Context context) {
        // The wrapped context supplies resources, preferences and startActivity for the methods
        // below.
        super(context);
        if (context != null)
            activityContext = context;
    }

    /**
     * Converts a color value into the integer form stored in android preferences.<br>
     * The value is scaled by 100 and offset by 100.
     * e.g. 0.25f * 100 = 25 -- > 125
     */
    private int toStoredColorValue(float variable) {
        // Out-of-range input is replaced by -50, which stores as -50 * 100 + 100 = -4900, the
        // lowest value fromStoredColorValue accepts.
        if (variable < -50 || variable > 151) { // Validator
            variable = -50;
        }
        // Scales by 100 with rounding; e.g. 0.3f gives 30, then 130 after the offset. Loading
        // accepts only multiples of 10, so scores round-trip in steps of 0.1.
        int storeable = Math.round((float) (10.0F * variable / 10.0) * 100.0F);
        storeable += defaultValue;
        return storeable;
    }

    /**
     * Mixes two long value.
     */
    private long mixKey(long max_level_touch, long max_level_time) {
        // XOR ignores order, so the two levels may be swapped without changing the key; with both
        // 0 the result is the constant alone, which is the default hasMatchingMaxLevel reads.
        return max_level_touch ^ max_level_time ^ 0x1010f0f0L;
    }

    /**
     * Converts a stored integer back into a color value.<br>
     * Stored Color Value should be a multiple of 10 between -4900 and 15100.
     *
     * @return The ColorValue. e.g. 110 -- > 0.1f.<br>
     * If the stored value is invalid, it will return 0.0f.
     */
    private float fromStoredColorValue(int colorValue) {
        // Each invalid case falls back to 100, which decodes to 0.0f; e.g. 16000 and 135 both load
        // as 0.0f.
        if (colorValue < -4900) {  // Validator
            colorValue = defaultValue;
        }
        if (colorValue > 15100) {   // Validator
            colorValue = defaultValue;
        }
        if (colorValue % 10 != 0) {             // Validator
            colorValue = defaultValue;
        }
        // Divides in double, so -4900 gives -50.0f and 15100 gives 150.0f.
        return (float) ((colorValue - defaultValue) / 100.0); // If the colorValue 150, This will return 0.5.
    }


    /**
     * Initialize the SoundPool.
     */
    public void initSoundPools() {
        // The builder-based pools need API 21; older devices use the deprecated constructor
        // instead.
        if (Build.VERSION.SDK_INT >= 21) {
            correctPool = createSoundPool();
            notGoodPool = createSoundPool();
            tickPool = createSoundPool();
            allClearPool = createSoundPool();
            outTouchPool = createSoundPool();
            beepPool = createSoundPool();
            hlPool = createSoundPool();
        } else {
            correctPool = createLegacySoundPool();
            notGoodPool = createLegacySoundPool();
            tickPool = createLegacySoundPool();
            allClearPool = createLegacySoundPool();
            outTouchPool = createLegacySoundPool();
            beepPool = createLegacySoundPool();
            hlPool = createLegacySoundPool();
        }
    }

    /**
     * Play the sound with appropriate soundID as long as SoundPool in not released.
     *
     * @param soundID - The SoundID to be played.<br>
     *                Related constants are:<br>
     *                SOUND_CORRECT = 3 , SOUND_NOTGOOD = 2 , SOUND_TICK=1
     */
    public void playSound(int soundID) {
        // Sound codes: 1 tick, 2 not good, 3 correct, 4 all clear, 5 out-touch count, 161 simple
        // beep, 162 the hl sample; any other code plays nothing. Each sample plays once at full
        // volume on both channels, with priority 1 and normal rate.
        switch (soundID) {
            case 1:
                if (tickPool != null) tickPool.play(tickSoundId, 1, 1, 1, 0, 1f);
                break;
            case 2:
                if (notGoodPool != null) notGoodPool.play(notGoodSoundId, 1, 1, 1, 0, 1f);
                break;
            case 3:
                if (correctPool != null) correctPool.play(correctSoundId, 1, 1, 1, 0, 1f);
                break;
            case 4:
                if (allClearPool != null) allClearPool.play(allClearSoundId, 1, 1, 1, 0, 1f);
                break;
            case 5:
                if (outTouchPool != null) outTouchPool.play(outTouchSoundId, 1, 1, 1, 0, 1f);
                break;
            case 161:
                if (beepPool != null) beepPool.play(beepSoundId, 1, 1, 1, 0, 1f);
                break;
            case 162:
                if (hlPool != null) hlPool.play(hlSoundId, 1, 1, 1, 0, 1f);
                break;
        }
    }

    /**
     * Directs you to google play store.
     *
     * @param thisApp - if set true, then google play store will show this app.
     */
    public void openStore(boolean thisApp) {
        Uri uri;
        // The market scheme opens the store app. For this app it points at the current package;
        // otherwise it runs a publisher search.
        if (thisApp)
            uri = Uri.parse("market://details?id=" + this.getPackageName());
        else
            uri = Uri.parse("market://search?q=pub:ExampleDev");

        Intent goToMarket;
        goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // NO_HISTORY keeps the store screen off the back stack once the user leaves it.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            // With no app for the market scheme, a browser opens this app's web page instead, even
            // when a publisher search was asked for.
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + this.getPackageName())));
        }
    }

    /**
     * Checks if saved max level is appropriate.
     */
    public boolean hasMatchingMaxLevel(long max_level_touch, long max_level_time) {
        // Compares the XOR key of the given levels with the one saveIntegMaxLevel stored. If
        // nothing is stored, only levels whose key equals mixKey(0, 0), such as 0 and 0, match.
        // Returns false when the encrypted preferences are unavailable.
        boolean result = false;
        EncryptedPreferences encryptedPrefs = EncryptedPreferences.getInstance(this.getApplicationContext(), "MOC_SPRE");
        if (encryptedPrefs != null) {
            long key = mixKey(max_level_touch, max_level_time);
            long back = encryptedPrefs.getLong("KEY_PREF_MAX_LEVEL_INTEG", mixKey(0, 0));
            if (key == back) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Retrieve the Highest achieved level.
     *
     * @return MAX_LEVEL<br>
     */
    public double getMaxLevel(int gameMode) {
        double level = 0;
        EncryptedPreferences encryptedPrefs = EncryptedPreferences.getInstance(this.getApplicationContext(), "MOC_SPRE");
        if (encryptedPrefs != null) {
            if (gameMode == MODE_TOUCH) {
                // A missing key yields MainActivity.defaultLimit() rather than 0.
                level = encryptedPrefs.getLong("KEY_PREF_MAX_LEVEL_TOUCH", MainActivity.defaultLimit());
            } else if (gameMode == MODE_TIME_LIMIT) {
                level = encryptedPrefs.getLong("KEY_PREF_MAX_LEVEL_TIME_LIMIT", MainActivity.defaultLimit());
            }
        }
        return level; // Returned value will be 0 if the preferences are unavailable.
    }

    /**
     * Creates a SoundPool Object to load a sound.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SoundPool createSoundPool() {
        // Game usage and sonification content mark these as short game effects for the audio
        // system.
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        return new SoundPool.Builder()
                .setAudioAttributes(audioAttributes)
                .build();
    }

    /**
     * Show the Privacy Policy dialog.
     * A blocking dialog can't be cancelled and finishes the activity when declined.
     */
    public boolean showPrivacyPolicyDialog(final boolean blockingDialog) {
        // Inflated with this wrapper, while the dialog itself is built on the activity context.
        final LinearLayout linearPP = (LinearLayout) View.inflate(this, R.layout.dialog_pp, null);

        String yes = this.getResources().getString(R.string.cap_dialog_pp_yes);
        String no = this.getResources().getString(R.string.cap_dialog_pp_no);

        // Build the Dialog...
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activityContext);
        // A custom title view gives a centered, bold, black 17dp heading.
        TextView dialogTitle = new TextView(activityContext);
        dialogTitle.setText(getResources().getString(R.string.cap_dialog_pp_title));
        dialogTitle.setPadding(15, 15, 15, 15);
        dialogTitle.setGravity(Gravity.CENTER);
        dialogTitle.setTextColor(Color.rgb(0, 0, 0));
        dialogTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP,17);
        dialogTitle.setTypeface(dialogTitle.getTypeface(), Typeface.BOLD);

        builder.setCustomTitle(dialogTitle);
        builder.setView(linearPP);

        if (blockingDialog) {
            // In blocking mode, back presses and outside touches can't close the dialog. The only
            // way out besides accepting is the decline button, which finishes MainActivity.
            builder.setCancelable(false);
            builder.setNegativeButton(no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialogShown = false;
                    ((MainActivity) activityContext).finish();
                }
            });
        }
        else {
            builder.setCancelable(true);
        }

        // A positive button must be set here so that getButton can find it after show; its real
        // click handler is attached in onShow.
        builder.setPositiveButton(yes, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        });


        final android.app.AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // getButton returns the button only once the dialog is shown, hence this listener;
                // the new handler just dismisses the dialog.
                Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
            }
        });
        dialog.show();
        // Returns true in every case once the dialog is shown.
        return true;
    }

    /**
     * Creates a SoundPool Object to load a sound.
     */
    @SuppressWarnings("deprecation")
    public SoundPool createLegacySoundPool() {
        // Allows up to 5 simultaneous streams on the music stream, with 0 for the quality
        // argument.
        return new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
    }

    /**
     * Saves the Highest achieved level.
     * If the current level can't be verified, the game is restarted instead.
     */
    public void saveMaxLevel(int gameMode) {
        EncryptedPreferences encryptedPrefs = EncryptedPreferences.getInstance(this.getApplicationContext(), "MOC_SPRE");
        if (encryptedPrefs != null) {
            // Saves only if MainActivity's play log checksum matches its current level; otherwise
            // it restarts the game and stores nothing.
            if (!((MainActivity) activityContext).playLog.matchesChecksum(((MainActivity) activityContext).getCurrentLevel())) {
                ((MainActivity) activityContext).restartGame();
            } else {
                // The stored value comes from MainActivity.levelTimeLimit(), not from a parameter.
                if (gameMode == MODE_TOUCH)
                    encryptedPrefs.putLong("KEY_PREF_MAX_LEVEL_TOUCH", MainActivity.levelTimeLimit());
                if (gameMode == MODE_TIME_LIMIT)
                    encryptedPrefs.putLong("KEY_PREF_MAX_LEVEL_TIME_LIMIT", MainActivity.levelTimeLimit());
                encryptedPrefs.commit2();
            }
        }
    }

    /**
     * Load music samples into SoundPool.
     * <p/>
     * If a SoundPool couldn't load its sample, that SoundPool is dropped.
     */
    public void loadSounds() {
        // Loads only when all seven pools exist, i.e. after initSoundPools and before
        // releaseSounds; otherwise nothing is loaded and the sound IDs keep their values.
        if (correctPool != null && notGoodPool != null && tickPool != null && allClearPool != null && outTouchPool != null && beepPool != null && hlPool != null) {
            try {
                correctSoundId = correctPool.load(this, R.raw.soundeffect_correct, 1);
            } catch (Exception ex) {
                ex.printStackTrace();
                // Dropping just this pool keeps the other effects working, and playSound then
                // skips this one.
                correctPool = null;
            }
            try {
                notGoodSoundId = notGoodPool.load(this, R.raw.soundeffect_notgood, 1);
            } catch (Exception ex) {
                ex.printStackTrace();
                notGoodPool = null;
            }
            try {
                tickSoundId = tickPool.load(this, R.raw.soundeffect_tick, 1);
            } catch (Exception ex) {
                ex.printStackTrace();
                tickPool = null;
            }
            try {
                allClearSoundId = allClearPool.load(this, R.raw.soundeffect_allclear, 1);
            } catch (Exception ex) {
                ex.printStackTrace();
                allClearPool = null;
            }
            try {
                // The last three catches drop the pool without printing the stack trace.
                outTouchSoundId = outTouchPool.load(this, R.raw.soundeffect_outtouchcount, 1);
            } catch (Exception ex) {
                outTouchPool = null;
            }
            try {
                beepSoundId = beepPool.load(this, R.raw.soundeffect_simple_beep, 1);
            } catch (Exception ex) {
                beepPool = null;
            }
            try {
                hlSoundId = hlPool.load(this, R.raw.soundeffect_hl, 1);
            } catch (Exception ex) {
                hlPool = null;
            }
        }
    }

    /**
     * Saves the mixed key of Max Level Touch and Max Level Time.
     */
    public void saveIntegMaxLevel(int gameMode) {
        EncryptedPreferences encryptedPrefs = EncryptedPreferences.getInstance(this.getApplicationContext(), "MOC_SPRE");
        if (encryptedPrefs != null) {
            if (gameMode == MODE_TOUCH) {
                // The new level is paired with the other mode's stored max. For the touch mode
                // that is the time-limit max, and for the time-limit mode it is the touch max.
                // Since saveMaxLevel stores the same levelTimeLimit() value, the key then matches
                // hasMatchingMaxLevel(touch, time) for the two stored levels.
                long key = mixKey(MainActivity.levelTimeLimit(), (long) getMaxLevel(MODE_TIME_LIMIT));
                encryptedPrefs.putLong("KEY_PREF_MAX_LEVEL_INTEG", key);
            }
            if (gameMode == MODE_TIME_LIMIT) {
                long key = mixKey(MainActivity.levelTimeLimit(), (long) getMaxLevel(MODE_TOUCH));
                encryptedPrefs.putLong("KEY_PREF_MAX_LEVEL_INTEG", key);
            }
            encryptedPrefs.commit2();
        }
    }

    /**
     * Stops the sounds
     */
    public void stopSounds() {
        // Null pools are skipped, so calling this after releaseSounds is harmless.
        if (correctPool != null)
            correctPool.stop(correctSoundId);
        if (notGoodPool != null)
            notGoodPool.stop(notGoodSoundId);
        if (tickPool != null)
            tickPool.stop(tickSoundId);
        if (allClearPool != null)
            allClearPool.stop(allClearSoundId);
        if (outTouchPool != null)
            outTouchPool.stop(outTouchSoundId);
        if (beepPool != null)
            beepPool.stop(beepSoundId);
        if (hlPool != null)
            hlPool.stop(hlSoundId);
    }

    /**
     * Release the SoundPool object.
     */
    public void releaseSounds() {
        // Each pool is released and nulled, so playSound, stopSounds and a second releaseSounds
        // skip it. initSoundPools must run again before sounds can play.
        if (correctPool != null) {
            correctPool.release();
            correctPool = null;
        }
        if (notGoodPool != null) {
            notGoodPool.release();
            notGoodPool = null;
        }
        if (tickPool != null) {
            tickPool.release();
            tickPool = null;
        }
        if (allClearPool != null) {
            allClearPool.release();
            allClearPool = null;
        }
        if (outTouchPool != null) {
            outTouchPool.release();
            outTouchPool = null;
        }
        if (beepPool != null) {
            beepPool.release();
            beepPool = null;
        }
        if (hlPool != null) {
            hlPool.release();
            hlPool = null;
        }
    }

    /**
     * Resets all the color values.
     * Then it requests SAVE Color Values.
     */
    public synchronized void resetColorScores() {
        // Zeroes every score, which saveColorScores then stores as 100.
        for (int j = 0; j < ColorPalette.getColorCount(); j++) {
            ColorPalette.values[j] = 0;
        }
        // Runs while this object's lock is held; the lock is reentrant, so the synchronized save
        // proceeds.
        saveColorScores();
    }

    /**
     * Load the Color Values.
     */
    public synchronized void loadColorScores() {
        SharedPreferences prefs = getSharedPreferences("COMSPRE", MODE_PRIVATE);
        for (int j = 0; j < ColorPalette.getColorCount(); j++) {
            // A missing key reads as 100, i.e. 0.0f, and invalid stored values also load as 0.0f.
            ColorPalette.values[j] = fromStoredColorValue(prefs.getInt("KEY_PREF_COLOR_SC" + j, 100));
        }
    }

    /**
     * Save the Color Values.
     */
    public synchronized void saveColorScores() {
        SharedPreferences.Editor edit = getSharedPreferences("COMSPRE", MODE_PRIVATE).edit();
        for (int j = 0; j < ColorPalette.getColorCount(); j++) {
            edit.putInt("KEY_PREF_COLOR_SC" + j, toStoredColorValue(ColorPalette.values[j]));
        }
        // apply writes in the background, so the call returns before the file is updated.
        edit.apply();
    }

    /**
     * Removes the Color Scores
     */
    public void clearColorScores() {
        // After removal, the next loadColorScores gives 0.0f for every color.
        SharedPreferences prefs = getSharedPreferences("COMSPRE", MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        for (int j = 0; j < ColorPalette.getColorCount(); j++) {
            edit.remove("KEY_PREF_COLOR_SC" + j);
        }
        edit.apply();
    }

    /**
     * Clear the Encrypted Game Data.
     */
    public void clearMaxLevels() {
        // Removes both modes' levels and the integrity key together, so no stale key is left to
        // compare against.
        EncryptedPreferences encryptedPrefs = EncryptedPreferences.getInstance(this.getApplicationContext(), "MOC_SPRE");
        if (encryptedPrefs != null) {
            encryptedPrefs.remove2("KEY_PREF_MAX_LEVEL_TOUCH");
            encryptedPrefs.remove2("KEY_PREF_MAX_LEVEL_TIME_LIMIT");
            encryptedPrefs.remove2("KEY_PREF_MAX_LEVEL_INTEG");
        }
    }

    /**
     * Directs you to WaterPlant App page at google play store.
     */
    public void openWaterPlantPage() {
        Uri uri = Uri.parse("market://details?id=com.exampledev.waterplant");
        Intent goToMarket;
        goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // Same flags as openStore, with the same web-page fallback below.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=com.exampledev.waterplant")));
        }
    }

    /**
     * Opens the share dialog.
     */
    public void shareApp() {
        final Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        // The shared text is the share_app string followed by a store web link built from the
        // package name.
        share.putExtra(Intent.EXTRA_TEXT, getResources().getText(R.string.share_app) + " http://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName());

        // createChooser makes the user pick the target app each time.
        startActivity(Intent.createChooser(share, getResources().getText(R.string.share_app_title)));
    }
}
