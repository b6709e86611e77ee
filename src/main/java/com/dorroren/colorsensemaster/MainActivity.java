/*
 * Runs the whole color game from one activity: five content views in one FrameLayout (menu, game,
 * statistics, store, download) are swapped by switchView with a cross-fade, and the top and bottom
 * bars follow whichever view is current. The play buttons call startGame, which resets the level
 * and the two secure logs, fills pendingGames through ColorBox.fillBoard and hands play to
 * GameView; endGame and onBackPressed bring play back to the menu and save color scores. The
 * current level lives in static doubles turned into a level number by fixed linear formulas, and
 * getCurrentLevel and the level-base accessors check those doubles against bounds, calling
 * restartGame, which wipes stored data, when they fall outside. Highlights are counted by a
 * SecureCounter and bought through PurchaseManager. Leaderboards go through GameHelper sign-in,
 * with leaderboardMode recording which board to open once sign-in succeeds.
 */
package com.dorroren.colorsensemaster;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.example.games.basegameutils.GameHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Main activity for the MOC game.
 * Manages state, UI transitions, billing, ads, and game flow.
 */
public class MainActivity extends AppCompatActivity
        implements GameHelper.GameHelperListener {

    //Saving
    private static final
    String KEY_PREF_FILE_NAME = "MOC_SETTING";
    /**
     * Keys inside the MOC_SETTING preferences file; loadSettings reads both with a default of true
     * and saveSettings writes them back on every onPause.
     */
    private static final
    String KEY_PREF_SOUND_ON = "KEY_PREF_SOUND_ON";
    private static final
    String KEY_PREF_NIGHT_MODE = "KEY_PREF_NIGHT_MODE";

    /**
     * Bundle keys for the same two flags, used by onSaveInstanceState and onRestoreInstanceState;
     * because onResume runs loadSettings afterwards, the preference values end up overriding what
     * the bundle restored.
     */
    private static final
    String KEY_BUNDLE_SOUND_ON = "KEY_BUNDLE_SOUND_ON";
    private static final
    String KEY_BUNDLE_NIGHT_MODE = "KEY_BUNDLE_NIGHT_MODE";
    /** Game state constants */
    static final int GAME_STATE_READY = 1;
    /**
     * The state values are not consecutive, and every comparison in this class uses ==, so only
     * their distinctness matters, never their order.
     */
    static final int GAME_STATE_STARTING = 3;
    static final int GAME_STATE_PLAYING = 5;
    static final int GAME_STATE_SHOWING_ANSWER = 7;
    static final int GAME_STATE_FINISHED = 0;
    static final int GAME_STATE_OVER = 10;
    static final int GAME_STATE_TIMEOUT = 20;
    static final int GAME_STATE_CLEARED = 30;
    /** Current level, kept in encoded form (see getLevelIndex()) */
    private static double levelOffset;
    /** Encoded counter whose index is stored in the tap count log */
    private static double levelBase;
    /** Top 10 score, kept in encoded form */
    private static double scoreSum;
    /** Application state flags */
    static boolean tapMode;
    /**
     * Static, so the state is shared by every instance of the activity and survives the activity
     * being recreated within the same process.
     */
    static int gameState;
    /**
     * Session timing fields; resetSession is the only place here that writes them, starting a new
     * session at the current wall-clock time.
     */
    static long sessionTotal = 0L;
    static long sessionElapsed;
    static long sessionStart;
    /** Color storage */
    static ColorPalette colorStore = new ColorPalette();
    /** Whether the end-of-game popup is showing. */
    boolean gameOver = false;
    /**
     * Created lazily by getGamesClient; initGamesClient in onCreate guarantees it exists before
     * onStart, isSignedIn and signIn dereference it.
     */
    protected GameHelper gamesClient;
    /** Stands for the log of level */
    SecureValueManager playLog = null;
    /** Stands for the log of tap counts */
    SecureValueManager tapCountLog = null;
    /** A dialog window */
    AlertDialog dialog = null;
    /** Whether app termination is in progress */
    boolean terminating = false;
    //billing handler
    PurchaseManager billing = null;
    final int hintThree = 3;
    final int hintTwo = 2;
    final int hintOne = 1;
    /** Back-navigation click tracking */
    private long lastBackPressTime;
    /** Internal view references */
    private View currentView;
    FrameLayout mainLayout;
    LinearLayout menuView;
    GameView gameView;
    LinearLayout statsView;
    LinearLayout storeView;
    LinearLayout downloadView;
    HorizontalBarChart chart;
    AdView adView;
    /** UI Buttons */
    ImageButton privacyButton;
    ImageButton nightModeButton;
    ImageButton soundButton;
    ImageButton backButton;
    ImageButton shareButton;
    ImageButton ratingButton;
    ImageButton highlightMenuButton;
    ImageButton nightModeGameButton;
    ImageButton soundButtonGame;
    ImageButton highlightGameButton;
    Button playTapButton;
    Button playTimeButton;
    Button leaderTapButton;
    Button leaderTimeButton;
    Button leaderTop10Button;
    Button storeButton;
    Button statsButton;
    Button moreAppsButton;
    /** Current sound / night mode state */
    public boolean soundOn;
    public boolean nightMode;
    /** A list of defined color.
     * these colors will be used for this game. */
    ArrayList<ColorBox> pendingGames;
    //highlight item counter
    SecureCounter inventory = null;
    /**
     * onPurchased only credits items while this flag is true.
     */
    boolean purchasePending = false;
    //highlight & status
    GameManager dataManager;
    /**
     * highlightReady means one highlight may still be used in the current game; highlightBusy is
     * set from outside through setHighlightBusy while the board cannot accept a highlight. Both
     * must allow it before highlightNow acts or the icon turns black.
     */
    boolean highlightReady = false;
    boolean highlightBusy = false;
    Toast toast;
    //util object to handle threads
    final Handler handler = new Handler();
    /** Popup display */
    private PopupWindow resultPopup = null;
    /** Click throttle timestamps */
    private long lastTapTime = 0;
    private long lastHighlightTime = 0;
    // toast:highlight
    private Runnable toastRunnable = new Runnable() {
        @Override
        public void run() {
            // Cancels any toast still on screen first so repeated taps replace the message instead
            // of queuing several; highlightNow removes this runnable when a double tap arrives
            // within its 400 ms delay.
            if (toast != null) {
                toast.cancel();
            }
            toast = Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.cap_play_toast_hl_usage), Toast.LENGTH_SHORT);
            toast.show();
        }
    };
    /** Records shown in the statistics chart */
    List<ColorRecord> colorList = new ArrayList<ColorRecord>();
    /** Leaderboard to open: 1 tap, 2 time, 3 top 10 score */
    int leaderboardMode;
    /**
     * Passed straight to the GameHelper constructor in getGamesClient, so a change only takes
     * effect before the helper is first created.
     */
    protected int clientMode = 1;
    protected boolean gamesDebugLog = false;

    /**
     * Reset session tracking
     */
    public static void resetSession() {
        // Called from startGame for every new game, so elapsed and total time always count from
        // the moment the first board of a run is built.
        sessionStart = System.currentTimeMillis();
        sessionElapsed = 0;
        sessionTotal = 0;
    }

    public static long levelTimeLimit() {
        // Scales the encoded offset into score units; toLevel divides by the same 100000 and 123,
        // so toLevel(levelTimeLimit()) returns the same number as getLevelIndex(). checkScore
        // compares stored maxima against this value.
        return (long) (levelOffset * 100000 * 123);
    }

    public static long defaultLimit() {
        // Same scaling as levelTimeLimit but applied to defaultOffset(); getLevelScore falls back
        // to this value whenever stored data fails its checks.
        return (long) (defaultOffset() * 100000 * 123);
    }

    public static int defaultLevel() {
        // Evaluates to 100, since round(-812.0) is -812 and -812 + 912 = 100.
        return (int) (Math.round(-812.0) + 912L);
    }

    /**
     * Initialize the Play Games client if needed.
     */
    private void initGamesClient() {
        // getGamesClient only builds the helper; setup(this) registers this activity as the
        // GameHelperListener, which is what makes onSignInSucceeded and onSignInFailed get called.
        if (gamesClient == null) {
            getGamesClient();
        }
        if (gamesClient != null) {
            gamesClient.setup(this);
        }
    }

    /**
     * Configure in-app purchase manager.
     */
    private void setupBilling() {
        // The three product identifiers handed to the billing helper alongside its own
        // inventoryLoadListener; billing must be non-null before the store buttons, updateAds and
        // onActivityResult use it, which holds because onCreate calls this last but before any
        // click can happen.
        ArrayList<String> additionalSkuList = new ArrayList<String>();
        additionalSkuList.add("remove_ad_v230");
        additionalSkuList.add("cm_coin6_v230");
        additionalSkuList.add("cm_coin15_v230");

        billing = new PurchaseManager(this);
        billing.setUp(
                additionalSkuList,
                billing.inventoryLoadListener,
                "jeeRx43Pu9cSXbNX8gfDp2",
                "EXR2ek7fX9dexk3tQhwicMmkbDetSfw6qVTT11mooxETolvqRkJqY1L9eLEZVYJoFLAUYVGM9o6");
    }

    /**
     * Reset highlight state when game starts.
     */
    private void resetHighlightState() {
        // Callers set GAME_STATE_PLAYING just before calling this, so the first branch normally
        // holds; it clears marking mode on ColorBox and re-arms one highlight for the new game if
        // the inventory allows one. getCurrentLevel here can itself trigger restartGame when the
        // level offset is out of range.
        if (gameState == GAME_STATE_PLAYING || getCurrentLevel() == 1) {
            setGameFlag(false);
            highlightReady = hasHighlight();
            highlightBusy = false;
        }
    }

    /**
     * Update the highlight icon based on availability.
     */
    private void updateHighlightIcon() {
        // The icon is black only when all three conditions hold: a highlight is armed for this
        // game, the board is not busy, and the inventory still reports stock.
        if (highlightReady && !highlightBusy && hasHighlight()) {
            highlightGameButton.setImageResource(R.drawable.ic_highlight_black_24dp);
        } else {
            highlightGameButton.setImageResource(R.drawable.ic_highlight_gray_24dp);
        }
    }

    private boolean hasHighlight() {
        // Requires a non-null inventory whose status equals the fixed value also checked in
        // onPurchased, and whose counter reports hasExceeded; any other status counts as no
        // highlight available.
        return inventory != null && inventory.getStatus() == -1427177501 && inventory.hasExceeded();
    }

    /**
     * Initialize game state, storage, and initial UI.
     */
    private void initGameState() {
        // The secure stores are created before anything reads the level or logs; startGame later
        // writes checksums into playLog and tapCountLog, so they must exist by the time a play
        // button can be pressed.
        playLog = new SecureValueManager(this, "PL");
        tapCountLog = new SecureValueManager(this, "TC");
        inventory = new SecureCounter(this, "IT");
        dataManager = new GameManager(this);
        dataManager.initSoundPools();

        //default setting
        nightMode = true;
        // These defaults only last until onResume, where loadSettings replaces them with the saved
        // preferences.
        soundOn = true;
        gameOver = false;
        gameState = GAME_STATE_READY;
        // Sets the level offset to level 1 so getCurrentLevel has an in-range value before any
        // view asks for it.
        resetLevelOffset();

        //Notify the game view once it has been laid out
        gameView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // The listener removes itself first, so onSizeKnown runs exactly once, after the
                // first layout gives GameView a size; startGame refuses to build a board until
                // that size is non-zero.
                gameView.removeOnLayoutChangeListener(this);
                gameView.onSizeKnown();
            }
        });

        terminating = false;

        // Makes the menu the starting view for getCurrentView, switchView and back navigation.
        setLastView(menuView);
    }

    /**
     * Toggle which top-status and bottom-menu views are visible based on current view.
     */
    private void updateViewVisibility() {
        // Each call re-finds the five bars by id, hides them all, and then shows only the ones the
        // current view needs, so no bar is left visible from a previous view.
        LinearLayout topLayoutMain = (LinearLayout) findViewById(R.id.layout_top_status_main);
        LinearLayout topLayoutGame = (LinearLayout) findViewById(R.id.layout_top_status_game);
        LinearLayout bottomLayoutStats = (LinearLayout) findViewById(R.id.layout_bottom_menu_statistics);
        LinearLayout bottomLayoutMain = (LinearLayout) findViewById(R.id.layout_bottom_menu_main);
        LinearLayout bottomLayoutGame = (LinearLayout) findViewById(R.id.layout_bottom_menu_gameview);

        topLayoutMain.setVisibility(View.GONE);
        topLayoutGame.setVisibility(View.GONE);
        bottomLayoutStats.setVisibility(View.GONE);
        bottomLayoutMain.setVisibility(View.GONE);
        bottomLayoutGame.setVisibility(View.GONE);

        if (menuView == getCurrentView()) {

            topLayoutMain.setVisibility(View.VISIBLE);
            bottomLayoutMain.setVisibility(View.VISIBLE);

            //update level info
            updateLevelTexts();
            updateHighlightCount();

        } else if (gameView == getCurrentView()) {

            topLayoutGame.setVisibility(View.VISIBLE);
            bottomLayoutGame.setVisibility(View.VISIBLE);

            updateGameTexts();

        } else if (statsView == getCurrentView()) {

            bottomLayoutStats.setVisibility(View.VISIBLE);

        } else if (storeView == getCurrentView()) {
            topLayoutMain.setVisibility(View.VISIBLE);
            bottomLayoutMain.setVisibility(View.VISIBLE);

        } else if (downloadView == getCurrentView()) {
            // getScreenDimen returns density-independent units, so the descriptive text is hidden
            // on screens 620 dp tall or less; for example 1280 px at density 2.0 gives 640 and
            // keeps the text.
            if (getScreenDimen(true) <= 620) {
                //hide about txt
                findViewById(R.id.tvAboutWaterPlant).setVisibility(View.GONE);
            } else {
                findViewById(R.id.tvAboutWaterPlant).setVisibility(View.VISIBLE);
            }
            topLayoutMain.setVisibility(View.VISIBLE);
            bottomLayoutMain.setVisibility(View.VISIBLE);
        }

        updateNightIcon();
        updateSoundIcon();
    }

    private void showEndGamePopup() {
        // Inflated against layout_main without attaching, so the popup gets that parent's layout
        // parameters while PopupWindow owns the view.
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.popup_endgame, (ViewGroup) findViewById(R.id.layout_main), false);

        int wpopup = (int) getResources().getDimension(R.dimen.popup_endgame_width);
        int hpopup = (int) getResources().getDimension(R.dimen.popup_endgame_height);
        resultPopup = new PopupWindow(popupView, wpopup, hpopup);
        // setElevation exists on PopupWindow only from API level 21, so older devices show the
        // popup without a shadow.
        if (Build.VERSION.SDK_INT >= 21) {
            resultPopup.setElevation(5.0f);
        }

        // endGame is expected to run only after the game reached cleared, out-of-taps or timeout;
        // any other state shows an error toast, forces GAME_STATE_FINISHED and leaves the result
        // text as a single space.
        String resultStr = " ";
        if (gameState == GAME_STATE_CLEARED) {
            resultStr = getResources().getString(R.string.cap_popup_clear);
        } else if (gameState== GAME_STATE_OVER) {
            resultStr = getResources().getString(R.string.cap_popup_outoftap);
        } else if (gameState == GAME_STATE_TIMEOUT) {
            resultStr = getResources().getString(R.string.cap_popup_timeout);
        } else {
            String msg = "[Err Code:01] Report this to the developer please.";
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
            gameState = GAME_STATE_FINISHED;
        }
        ((TextView) popupView.findViewById(R.id.tvResultText)).setText(resultStr);

        Button backBtn = (Button) popupView.findViewById(R.id.btnBackToHome);
        Button retryBtn = (Button) popupView.findViewById(R.id.btnRetry);

        backBtn.setSoundEffectsEnabled(false);
        retryBtn.setSoundEffectsEnabled(false);

        backBtn.setText(getResources().getString(R.string.cap_popup_menu_back));
        retryBtn.setText(getResources().getString(R.string.cap_popup_menu_retry));
        // A cleared game offers no retry, only the way back to the menu.
        if (gameState == GAME_STATE_CLEARED) {
            retryBtn.setVisibility(View.GONE);
        }

        backBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (resultPopup != null) {
                    resultPopup.dismiss();
                }
                // gameOver is cleared before onBackPressed so that method does not try to dismiss
                // the popup a second time.
                gameOver = false;
                onBackPressed();
            }
        });
        retryBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (resultPopup != null) {
                    resultPopup.dismiss();
                }
                gameOver = false;
                // Retry starts a fresh run from level 1 just like the menu buttons, then restarts
                // the mode-specific scheduling: a 50 ms lock plus hints for tap mode, a 50 ms
                // redraw for time mode. If no board can be built it falls back to the menu through
                // onBackPressed.
                if (startGame(true, false)) {
                    gameState = GAME_STATE_PLAYING;
                    updateGameTexts();
                    resetHighlightState();
                    updateHighlightIcon();
                    if (tapMode) {
                        gameView.postLock(50);
                        gameView.scheduleHint();
                    } else {
                        gameView.scheduleRedraw(50);
                    }
                } else {
                    gameState = GAME_STATE_FINISHED;
                    onBackPressed();
                }
            }
        });

        // The shown record is the level that was last completed: a cleared game reports the
        // current level, any failure reports one less, so failing on level 7 shows 6.
        String resultInfoStr = getResources().getString(R.string.cap_popup_your_record) + " " + getResources().getString(R.string.cap_level) + " " +
                (gameState == GAME_STATE_CLEARED ? getCurrentLevel() : getCurrentLevel() - 1);
        ((TextView) popupView.findViewById(R.id.tvResultYourRecord)).setText(resultInfoStr);

        GameView mainViewEl = (GameView) findViewById(R.id.GameView);
        // Anchored to GameView and centered; the offsets of 0, 0 keep it exactly in the middle of
        // the window.
        resultPopup.showAtLocation(mainViewEl, Gravity.CENTER, 0, 0);
    }

    private void loadSettings() {
        // Reads both flags with a default of true, then reloads the per-color scores so statistics
        // reflect what was last saved.
        SharedPreferences sharedPref = getSharedPreferences(KEY_PREF_FILE_NAME, Context.MODE_PRIVATE);

        this.soundOn = sharedPref.getBoolean(KEY_PREF_SOUND_ON, true);
        this.nightMode = sharedPref.getBoolean(KEY_PREF_NIGHT_MODE, true);

        if (dataManager != null) {
            dataManager.loadColorScores();
        }
    }

    private float clampPercent(float percent) {
        // Keeps a value inside the chart's fixed 0 to 100 axis: 120 becomes 100, -5 becomes 0, and
        // 42.5 is unchanged.
        float result = percent;
        if (result > 100.0f) {
            result = 100.0f;
        } else if (result < 0.0f) {
            result = 0.0f;
        }
        return result;
    }

    public static int toLevel(double score) {
        // Reverses levelTimeLimit: dividing by 100000 and 123 recovers the offset, and multiplying
        // by 344.1 then adding 912 gives the same level number getLevelIndex would compute from
        // that offset.
        double level = ((score / 100000 / 123) * 344.1);
        return (int) (Math.round(level) + 912L);
    }

    /**
     * Set the last active view for back-navigation.
     */
    private void setLastView(View view) {
        // A null argument is ignored, so currentView is never cleared here once set.
        if (view != null) {
            this.currentView = view;
        }
    }

    /**
     * Cross-fade between two views with animation.
     */
    private synchronized void crossfadeViews(final View viewFadeOut, final View viewFadeIn) {
        // Uses the platform's short animation duration for both halves so the two views fade in
        // step.
        int shortAnimationDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // The incoming view must start fully transparent and visible before its animation,
        // otherwise it would flash at full opacity for a frame.
        viewFadeIn.setAlpha(0.0f);
        viewFadeIn.setVisibility(View.VISIBLE);

        viewFadeIn.animate()
                .alpha(1.0f)
                .setDuration(shortAnimationDuration)
                .setListener(null);

        viewFadeOut.animate()
                .alpha(0.0f)
                .setDuration(shortAnimationDuration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // INVISIBLE rather than GONE keeps the outgoing view's layout space, so
                        // sibling views in the FrameLayout do not shift when it disappears.
                        viewFadeOut.setVisibility(View.INVISIBLE);
                    }
                });
    }

    private static double minLevelBound() {
        // Lower tolerance for levelBase: its reset value minus a hundredth of one levelStep, so
        // the freshly reset value always passes the check.
        return (-2.1636615811373097 - levelStep() / 100);
    }

    private static double maxLevelBound() {
        // Upper tolerance for levelBase, a hundredth of a level-offset step above the fixed
        // constant that levelIndexMin subtracts from.
        return (-2.142857142857143 + levelStepOffset() / 100);
    }

    /**
     * Update game play texts.
     */
    public void updateGameTexts() {
        // The level shown in the game bar comes from getCurrentLevel, so refreshing this text also
        // re-checks the level offset bounds.
        String syllableLv = getResources().getString(R.string.cap_level) + " " + String.valueOf(getCurrentLevel());
        TextView tvLv = (TextView) findViewById(R.id.tvLevelOnGame);
        tvLv.setText(syllableLv);

        TextView tvTip = (TextView) findViewById(R.id.tvTopMsgOnGame);
        if (tapMode) {
            tvTip.setText(getResources().getString(R.string.cap_comment_tap));
        } else {
            tvTip.setText(getResources().getString(R.string.cap_comment_time));
        }
    }

    private static double lowerLevelBound() {
        // Mirror of maxLevelBound on the lower side of the same constant; it is reachable from
        // other classes through getLowerLevelBound.
        return (-2.142857142857143 - levelStepOffset() / 100);
    }

    private static int levelIndexMin() {
        // levelStep times 144.2 comes to 1, so each advanceLevelBase lowers this index by exactly
        // one; Math.round absorbs floating-point error in the encoded value.
        return (int) Math.round((-2.142857142857143 - levelBase) * 144.2);
    }

    private static int levelIndexMax() {
        // Moves the opposite way from levelIndexMin: each advanceLevelBase raises this index by
        // one.
        return (int) (Math.round(levelBase * 144.2) + 312);
    }

    private static void resetLevelBase() {
        // The starting value of levelBase; minLevelBound is derived from this same value.
        levelBase = -2.1636615811373097;
    }

    private static void advanceLevelBase() {
        // Adds one levelStep, which shifts levelIndexMin down by one and levelIndexMax up by one.
        levelBase = getLevelBase() + levelStep();
    }

    private static double levelStep() {
        // Chosen so that multiplying by 144.2 gives 1, which makes one step equal one index in
        // levelIndexMin and levelIndexMax.
        return 0.006934812760055479;
    }

    private void saveSettings() {
        // Runs from onPause, so the sound and night-mode flags are written whenever the activity
        // leaves the foreground.
        SharedPreferences sharedPref = getSharedPreferences(KEY_PREF_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putBoolean(KEY_PREF_SOUND_ON, this.soundOn);
        editor.putBoolean(KEY_PREF_NIGHT_MODE, this.nightMode);
        // apply() writes asynchronously and does not report failure.
        editor.apply();

        if (dataManager != null) {
            dataManager.saveColorScores();
        }
    }

    private void updateHighlightCount() {
        if (null != inventory) {
            // Shows the counter's own text form of the stock; nothing is shown until the inventory
            // exists.
            TextView tvHighlCount = (TextView) findViewById(R.id.tvHighLightCount);
            tvHighlCount.setText(inventory.getValueText());
        }
    }

    private void updateSoundIcon() {
        // Both the menu and in-game sound buttons are updated together so they always agree.
        if (soundOn) {
            soundButton.setImageResource(R.drawable.ic_volume_up_black_24dp);
            soundButtonGame.setImageResource(R.drawable.ic_volume_up_black_24dp);
        } else {
            soundButton.setImageResource(R.drawable.ic_volume_off_black_24dp);
            soundButtonGame.setImageResource(R.drawable.ic_volume_off_black_24dp);
        }
    }

    private void updateNightIcon() {
        // Both the menu and in-game buttons show the icon for the mode the next tap will switch
        // to, not the mode currently active.
        if (nightMode) {
            nightModeButton.setImageResource(R.drawable.ic_wb_sunny_black_24dp);
            nightModeGameButton.setImageResource(R.drawable.ic_wb_sunny_black_24dp);
        } else {
            nightModeButton.setImageResource(R.drawable.ic_bright_black_24dp);
            nightModeGameButton.setImageResource(R.drawable.ic_bright_black_24dp);
        }

        // Text colors below are the opposite background color, so text stays readable in both
        // modes: night mode paints text with the day background color and vice versa.
        if (nightMode) {
            mainLayout.setBackgroundColor(ColorCompat.getCompatColor(this, R.color.color_activity_bg_night));
        } else {
            mainLayout.setBackgroundColor(ColorCompat.getCompatColor(this, R.color.color_activity_bg_day));
        }
        // Only the view currently shown is recolored; text on other views is recolored when they
        // are switched in, because switchView runs updateViewVisibility, which calls this again.
        View shownView = getCurrentView();
        if (shownView == menuView) {
            TextView tvTopMsg = (TextView) findViewById(R.id.tvMainMenuTopMsg);
            if (nightMode) {
                tvTopMsg.setTextColor(ColorCompat.getCompatColor(this, R.color.color_activity_bg_day));
            } else {
                tvTopMsg.setTextColor(ColorCompat.getCompatColor(this, R.color.color_activity_bg_night));
            }
        } else if (shownView == gameView) {

        } else if (shownView == statsView) {
            TextView tvStatsText = (TextView) findViewById(R.id.tvStatsText);
            TextView tvStatsProb = (TextView) findViewById(R.id.tvStatsProbability);
            TextView tvStatsAppName = (TextView) findViewById(R.id.tvStatsAppName);
            if (nightMode) {
                tvStatsText.setTextColor(ColorCompat.getCompatColor(this, R.color.color_activity_bg_day));
                tvStatsProb.setTextColor(ColorCompat.getCompatColor(this, R.color.color_activity_bg_day));
                tvStatsAppName.setTextColor(ColorCompat.getCompatColor(this, R.color.color_activity_bg_day));
            } else {
                tvStatsText.setTextColor(ColorCompat.getCompatColor(this, R.color.color_activity_bg_night));
                tvStatsProb.setTextColor(ColorCompat.getCompatColor(this, R.color.color_activity_bg_night));
                tvStatsAppName.setTextColor(ColorCompat.getCompatColor(this, R.color.color_activity_bg_night));
            }
        } else if (shownView == storeView) {
            TextView tvAboutItem = (TextView) findViewById(R.id.tvStoreAboutItem);
            TextView tvHowToUse = (TextView) findViewById(R.id.tvStoreHowToUse);
            if (nightMode) {
                tvAboutItem.setTextColor(ColorCompat.getCompatColor(this, R.color.color_activity_bg_day));
                tvHowToUse.setTextColor(ColorCompat.getCompatColor(this, R.color.color_activity_bg_day));
            } else {
                tvAboutItem.setTextColor(ColorCompat.getCompatColor(this, R.color.color_activity_bg_night));
                tvHowToUse.setTextColor(ColorCompat.getCompatColor(this, R.color.color_activity_bg_night));
            }
        } else if (shownView == downloadView) {
            if (nightMode) {
                TextView tvAboutWP = (TextView) findViewById(R.id.tvAboutWaterPlant);
                tvAboutWP.setTextColor(ColorCompat.getCompatColor(this, R.color.color_activity_bg_day));
            } else {
                TextView tvAboutWP = (TextView) findViewById(R.id.tvAboutWaterPlant);
                tvAboutWP.setTextColor(ColorCompat.getCompatColor(this, R.color.color_activity_bg_night));
            }
        }
    }

    private void updateLevelTexts() {
        // Locale.US keeps the digits ASCII whatever the device language; each mode's stored
        // maximum score is converted to a level with toLevel before display.
        Resources res = getResources();
        // tap mode
        String strForUserLevel = String.format(Locale.US, "%s %d",
                res.getText(R.string.cap_user_level_tap), toLevel(
                        getLevelScore(GameManager.MODE_TOUCH)));
        TextView tvUserLevel = (TextView) findViewById(R.id.tvUserLevelTouch);
        tvUserLevel.setText(strForUserLevel);
        // time mode
        strForUserLevel = String.format(Locale.US, "%s %d",
                res.getText(R.string.cap_user_level_time), toLevel(
                        getLevelScore(GameManager.MODE_TIME_LIMIT)));
        tvUserLevel = (TextView) findViewById(R.id.tvUserLevelTime);
        tvUserLevel.setText(strForUserLevel);
    }

    private void bindViews() {
        //main layout - root
        mainLayout = (FrameLayout) findViewById(R.id.layout_main);

        //bind views
        menuView = (LinearLayout) findViewById(R.id.menuView);
        // Every view and button is looked up once here and kept in fields, so later code never
        // searches the hierarchy for them.
        gameView = (GameView) findViewById(R.id.GameView);
        statsView = (LinearLayout) findViewById(R.id.statsView);
        storeView = (LinearLayout) findViewById(R.id.storeView);
        downloadView = (LinearLayout) findViewById(R.id.DownloadWPView);
        chart = (HorizontalBarChart) findViewById(R.id.chart);

        //bind buttons
        privacyButton = (ImageButton) findViewById(R.id.ibTopMenu_CheckPrivacyPolicy);
        nightModeButton = (ImageButton) findViewById(R.id.ibTopMenu_NightMode);
        soundButton = (ImageButton) findViewById(R.id.ibTopMenu_SoundOnOff);
        backButton = (ImageButton) findViewById(R.id.ibBackButtonOnBottom);
        shareButton = (ImageButton) findViewById(R.id.ibShareApp);
        ratingButton = (ImageButton) findViewById(R.id.ibRatingApp);
        highlightMenuButton = (ImageButton) findViewById(R.id.ibHighLightMainMenu);
        nightModeGameButton = (ImageButton) findViewById(R.id.ibNightModeOnGame);
        soundButtonGame = (ImageButton) findViewById(R.id.ibSoundOnOffOnGame);
        highlightGameButton = (ImageButton) findViewById(R.id.ibHighLightOnGame);


        //self click sound
        privacyButton.setSoundEffectsEnabled(false);
        // Platform click sounds are turned off for every button because each handler plays its own
        // sound through playSound, which respects the soundOn setting.
        nightModeButton.setSoundEffectsEnabled(false);
        soundButton.setSoundEffectsEnabled(false);
        backButton.setSoundEffectsEnabled(false);
        shareButton.setSoundEffectsEnabled(false);
        ratingButton.setSoundEffectsEnabled(false);
        highlightMenuButton.setSoundEffectsEnabled(false);
        soundButtonGame.setSoundEffectsEnabled(false);
        nightModeGameButton.setSoundEffectsEnabled(false);
        highlightGameButton.setSoundEffectsEnabled(false);

        //bind more buttons
        playTapButton = (Button) findViewById(R.id.btPlayTouch);
        playTimeButton = (Button) findViewById(R.id.btPlayTime);
        leaderTapButton = (Button) findViewById(R.id.btLB_Touch);
        leaderTimeButton = (Button) findViewById(R.id.btLB_Time);
        leaderTop10Button = (Button) findViewById(R.id.btLB_Top10Score);
        statsButton = (Button) findViewById(R.id.btStats);
        storeButton = (Button) findViewById(R.id.btMoveToStore);
        moreAppsButton = (Button) findViewById(R.id.btGotoMoreAppsView);

        //self click sound
        playTapButton.setSoundEffectsEnabled(false);
        playTimeButton.setSoundEffectsEnabled(false);
        leaderTapButton.setSoundEffectsEnabled(false);
        leaderTimeButton.setSoundEffectsEnabled(false);
        leaderTop10Button.setSoundEffectsEnabled(false);
        storeButton.setSoundEffectsEnabled(false);
        statsButton.setSoundEffectsEnabled(false);
        moreAppsButton.setSoundEffectsEnabled(false);

        // Almost every handler below first asks isClickThrottled, which shares one timestamp, so a
        // second tap on any button within 400 ms of an accepted tap is ignored.
        soundButtonGame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isClickThrottled()) {
                    return;
                }
                // The flag flips before playSound, so switching sound on plays the click while
                // switching it off stays silent.
                soundOn = !soundOn;
                playSound(1);
                updateSoundIcon();
            }
        });
        nightModeGameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isClickThrottled()) {
                    return;
                }
                nightMode = !nightMode;
                playSound(1);
                updateNightIcon();
                updateSoundIcon();
            }
        });
        privacyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (isClickThrottled()) {
                    return;
                }
                playSound(1);
                if (null != dataManager){
                    dataManager.showPrivacyPolicyDialog(false);
                }
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Store and download screens return straight to the menu; on the menu this button
                // acts like the system back key. The menu branch skips the throttle check because
                // onBackPressed performs its own.
                if (getCurrentView() == storeView) {
                    if (isClickThrottled()) {
                        return;
                    }
                    playSound(1);
                    switchView(menuView);
                } else if (getCurrentView() == downloadView) {
                    if (isClickThrottled()) {
                        return;
                    }
                    playSound(1);
                    switchView(menuView);
                } else if (getCurrentView() == menuView) {
                    playSound(1);
                    onBackPressed();
                }
            }
        });
        highlightMenuButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (isClickThrottled()) {
                    return;
                }
                playSound(1);
                String newStr = getResources().getString(R.string.cap_store_highlight_how_to_use);
                Toast.makeText(getApplicationContext(), newStr, Toast.LENGTH_LONG).show();
            }
        });
        highlightGameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A second tap within 400 ms of the last accepted tap counts as a double tap and
                // uses a highlight right away; highlightNow also removes the hint toast the first
                // tap scheduled.
                if (isHighlightThrottled()) {
                    highlightNow();
                    updateHighlightIcon();
                    return;
                }

                // A single tap only schedules the usage hint after 400 ms, which leaves time for a
                // second tap to turn it into a highlight.
                if (highlightReady && !highlightBusy) {
                    handler.postDelayed(toastRunnable, 400);
                }
            }
        });
        highlightGameButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                String newStr = getResources().getString(R.string.cap_store_highlight_how_to_use);
                Toast.makeText(getApplicationContext(), newStr, Toast.LENGTH_SHORT).show();
                return true;
            }
        });
        nightModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isClickThrottled()) {
                    return;
                }
                //night mode
                nightMode = !nightMode;
                playSound(1);
                updateNightIcon();
                updateSoundIcon();
            }
        });
        soundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isClickThrottled()) {
                    return;
                }
                soundOn = !soundOn;
                playSound(1);
                updateSoundIcon();
            }
        });
        // tapMode must be set before startGame, because ColorBox.fillBoard receives it and builds
        // a different board for each mode.
        playTapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isClickThrottled()) {
                    return;
                }
                playSound(1);
                tapMode = true;
                if (startGame(true, false)) {
                    gameState = GAME_STATE_PLAYING;
                    // The view switch happens only after a board was built, so a failed startGame
                    // leaves the user on the menu with the error toast.
                    switchView(gameView);
                    resetHighlightState();
                    updateHighlightIcon();
                    // Tap mode gets a short lock and hint scheduling; the time mode button further
                    // down schedules a redraw instead.
                    gameView.postLock(50);
                    gameView.scheduleHint();
                }
            }
        });
        playTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isClickThrottled()) {
                    return;
                }
                playSound(1);
                tapMode = false;
                if (startGame(true, false)) {
                    gameState = GAME_STATE_PLAYING;
                    switchView(gameView);
                    resetHighlightState();
                    updateHighlightIcon();
                    // Time mode starts with a 50 ms redraw and no hint schedule, matching the
                    // time-mode branch of the retry button.
                    gameView.scheduleRedraw(50);
                }
            }
        });
        statsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isClickThrottled()) {
                    return;
                }
                playSound(1);
                switchView(statsView);
                showStats(true);
            }
        });
        leaderTapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isClickThrottled()) {
                    return;
                }
                playSound(1);
                // The mode is stored before signing in because sign-in finishes asynchronously and
                // onSignInSucceeded reads the mode to pick the board.
                leaderboardMode = 1;
                if (isSignedIn()) {
                    onSignInSucceeded();
                } else {
                    signIn();
                }
            }
        });
        leaderTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isClickThrottled()) {
                    return;
                }
                playSound(1);
                leaderboardMode = 2;
                if (isSignedIn()) {
                    onSignInSucceeded();
                } else {
                    signIn();
                }
            }
        });
        leaderTop10Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isClickThrottled()) {
                    return;
                }
                playSound(1);
                // Must run before onSignInSucceeded(), because leaderboard mode 3 reads the
                // scoreSum that showStats(true) computes.
                showStats(true);
                leaderboardMode = 3;
                if (isSignedIn()) {
                    onSignInSucceeded();
                } else {
                    signIn();
                }
            }
        });
        storeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isClickThrottled()) {
                    return;
                }
                playSound(1);
                switchView(storeView);
            }
        });
        moreAppsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isClickThrottled()) {
                    return;
                }
                playSound(1);
                switchView(downloadView);
            }
        });
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isClickThrottled()) {
                    return;
                }
                playSound(1);
                if (null != dataManager){
                    dataManager.shareApp();
                }
            }
        });
        ratingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isClickThrottled()) {
                    return;
                }
                playSound(1);
                if (null != dataManager){
                    dataManager.openStore(true);
                }
            }
        });
        // The three statistics controls below act only while the statistics view is current, so
        // taps that reach them during a fade are ignored.
        findViewById(R.id.btStatesTop10).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isClickThrottled()) {
                    return;
                }
                View currentEView = getCurrentView();
                if (currentEView == statsView) {
                    playSound(1);
                    showStats(true);
                }
            }
        });

        findViewById(R.id.btStatesBot10).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isClickThrottled()) {
                    return;
                }
                View currentEView = getCurrentView();
                if (currentEView == statsView) {
                    playSound(1);
                    showStats(false);
                }
            }
        });
        findViewById(R.id.ibBackToMainMenuOnStats).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isClickThrottled()) {
                    return;
                }
                View currentEView = getCurrentView();
                if (currentEView == statsView) {
                    playSound(1);
                    switchView(menuView);
                }
            }
        });
        findViewById(R.id.ibStatsHelp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isClickThrottled()) {
                    return;
                }
                View currentEView = getCurrentView();
                if (currentEView == statsView) {
                    playSound(1);
                    showHelpDialog();
                }
            }
        });
        findViewById(R.id.ibResetStats).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isClickThrottled()) {
                    return;
                }
                View currentEView = getCurrentView();
                if (currentEView == statsView) {
                    playSound(1);
                    showResetDialog();
                }
            }
        });
        findViewById(R.id.btnStore_buy1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isClickThrottled()) {
                    return;
                }
                View currentEView = getCurrentView();
                if (currentEView == storeView) {
                    playSound(1);
                    // The counter decides whether another purchase is allowed; when it refuses,
                    // the user is told they already hold enough and no purchase starts.
                    boolean valid = inventory.checkKey(65303);
                    if (!valid) {
                        String msg = getResources().getString(R.string.cap_toast_already_enough_coin);
                        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                    } else {
                        if (billing != null) {
                            storeView.setClickable(false);
                        }
                        storeView.setFocusable(false);
                        billing.purchaseCoin6();
                    }
                }
            }
        });
        findViewById(R.id.btnStore_buy2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isClickThrottled()) {
                    return;
                }
                View currentEView = getCurrentView();
                if (currentEView == storeView) {
                    playSound(1);
                    // Same pattern as the first item, with a different key passed to checkKey.
                    boolean realValid = inventory.checkKey(65312);
                    if (!realValid) {
                        String msg = getResources().getString(R.string.cap_toast_already_enough_coin);
                        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                    } else {
                        if (billing != null) {
                            billing.purchaseCoin15();
                        }
                    }
                }
            }
        });
        findViewById(R.id.btnStore_removeAD).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isClickThrottled()) {
                    return;
                }
                View currentEView = getCurrentView();
                if (currentEView == storeView) {
                    playSound(1);
                    // Buys the ad-removal product; updateAds later reads the billing helper's
                    // removeAdPurchased flag to hide the banner.
                    billing.purchaseRemoveAd2();
                }
            }
        });
        findViewById(R.id.btnDownloadLinkWP).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isClickThrottled()) {
                    return;
                }
                playSound(1);
                if (null != dataManager){
                    dataManager.openWaterPlantPage();
                }
            }
        });
        findViewById(R.id.btDownloadMoreApp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isClickThrottled()) {
                    return;
                }
                playSound(1);
                if (null != dataManager){
                    dataManager.openStore(false);
                }
            }
        });
        // The highlight count label explains what highlights are with a long toast.
        findViewById(R.id.tvHighLightCount).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (isClickThrottled()) {
                    return;
                }
                playSound(1);
                //toast
                String newStr = getResources().getString(R.string.cap_store_highlight_desc);
                Toast.makeText(getApplicationContext(), newStr, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void setupChart() {
        // The legend is hidden because each bar is labeled by its color name on the x axis
        // instead.
        chart.getLegend().setEnabled(false);
        YAxis leftAxis = chart.getAxisLeft();
        // Both value axes are pinned to 0 to 100, matching clampPercent in loadRecords, so bars
        // never exceed the chart. Scaling is disabled so the fixed scale stays in place.
        leftAxis.setAxisMinimum(0f);
        leftAxis.setAxisMaximum(100.0f);
        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setAxisMinimum(0f);
        rightAxis.setAxisMaximum(100.0f);

        chart.setFitBars(true);
        chart.setScaleXEnabled(false);
        chart.setScaleYEnabled(false);
        chart.getDescription().setText("Color Statistics");
    }

    private void showHelpDialog() {
        LinearLayout innerLayout = (LinearLayout) View.inflate(this, R.layout.dialog_stats_help, null);
        new AlertDialog.Builder(this)
                .setTitle("Help")
                .setView(innerLayout)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .show();
    }

    private void showResetDialog() {
        LinearLayout innerLayout = (LinearLayout) View.inflate(this, R.layout.dialog_reset_stats, null);
        new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.cap_stats_dialog_reset_title))
                .setView(innerLayout)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clears the stored per-color scores, then redraws the chart in descending
                        // order; with no colors showStats reports that there are no records.
                        dataManager.resetColorScores();
                        showStats(true);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .show();
    }

    /**
     * Clear all stored data from the secure storage.
     */
    private void releaseResources() {
        // Each store is checked for null because this can run through restartGame before
        // initGameState has finished.
        if (playLog != null) {
            playLog.clearAll();
        }
        if (tapCountLog != null) {
            tapCountLog.clearAll();
        }
        if (dataManager != null) {
            dataManager.clearMaxLevels();
            dataManager.clearColorScores();
        }
    }

    /**
     * Wipe current inventory data.
     */
    private void stopInventory() {
        // Clears only the highlight counter; abortGame uses this, while restartGame clears the
        // level logs and scores instead.
        if (inventory != null) {
            inventory.clearAll();
        }
    }

    private void setupAds() {
        // The AdView is looked up and loaded here, before bindViews, since it is not among the
        // views bindViews binds.
        MobileAds.initialize(MainActivity.this, "ca-app-pub-0000000000000000~0000000000");
        adView = (AdView) findViewById(R.id.adView);

        Bundle extras = new Bundle();
        // The network extras limit served ads to the G content rating for this request.
        extras.putString("max_ad_content_rating", "G");

        AdRequest adRequest = new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                .build();

        adView.loadAd(adRequest);
    }

    /**
     * Get the currently displayed view.
     */
    private View getCurrentView() {
        // Lazily falls back to the menu, fixing the visibility of the menu, store and download
        // views to match, so callers never receive null.
        if (currentView == null) {
            currentView = menuView;
            menuView.setVisibility(View.VISIBLE);
            storeView.setVisibility(View.INVISIBLE);
            downloadView.setVisibility(View.INVISIBLE);
        }
        return currentView;
    }

    /**
     * Wrapper: get the internal static level offset.
     */
    private static double getLevelOffset() {
        return levelOffset;
    }

    private static double lowerLevelLimit() {
        // The lowest accepted level offset: defaultOffset() less a hundredth of one level step.
        // getCurrentLevel, checkScore and advanceIfValid treat anything below it as corrupt.
        return (-2.6503923278116823 - levelStepOffset() / 100);
    }

    private static double upperLevelLimit() {
        // The highest accepted offset, a hundredth of a step above the constant startGame uses as
        // its cut-off, so a value slightly past that cut-off passes here but is refused by
        // startGame.
        return (-2.3597791339726824 + levelStepOffset() / 100);
    }

    private static double lowerLevelBoundary() {
        // The same constant minus the tolerance; available to other classes through
        // getLowerLevelBoundary.
        return (-2.3597791339726824 - levelStepOffset() / 100);
    }

    private static int getLevelIndex() {
        // Inverse of setLevelOffset: offset times 344.1 plus 912, rounded. Level 1 is stored as (1
        // - 912) / 344.1, and this returns round(-911.0) + 912 = 1.
        return (int) (Math.round(levelOffset * 344.1) + 912);
    }

    private static void advanceLevelOffset() {
        // levelStepOffset() equals 1 / 344.1, so each call raises getLevelIndex() by exactly one.
        levelOffset = getLevelOffset() + levelStepOffset();
    }

    private static double levelStepOffset() {
        // 1 / 344.1, the offset difference between two consecutive levels.
        return 0.0029061319383900026;
    }

    private static double minScoreRange() {
        // Lowest stored max score getLevelScore accepts: defaultLimit() less one level step in
        // score units divided by 10000.
        return (defaultLimit() - scoreStep() / 10000);
    }

    private static double maxScoreRange() {
        // Highest accepted score, using the same small margin above a fixed bound.
        return (scoreConstant() + scoreStep() / 10000);
    }

    private static long scoreConstant() {
        return (-29025283L);
    }

    private static double defaultOffset() {
        return (-2.6503923278116823);
    }

    private static double scoreStep() {
        // One level step expressed in score units, using the same 100000 and 123 scaling as
        // levelTimeLimit.
        return (levelStepOffset() * (100000) * 123);
    }

    private static double getLevelBase() {
        return levelBase;
    }

    private void switchView(View view) {
        // Reassigning currentView through getCurrentView makes sure the lazy default is applied
        // before comparing with the target.
        currentView = getCurrentView();
        if (currentView != null) {
            // Switching to the view already shown skips the fade but still refreshes the bars and
            // icons.
            if (currentView != view) {
                crossfadeViews(currentView, view);
                setLastView(view);
            }
            // Runs after setLastView so the bars and colors are chosen for the new view, not the
            // old one.
            updateViewVisibility();
        }
    }

    private synchronized boolean loadRecords(boolean highToLow) {
        // Synchronized with the comparators' sort so two refreshes do not interleave on colorList.
        boolean isValid = false;

        if (ColorPalette.getColorCount() != 0) {
            // colorList is cleared only when colors exist; with zero colors the previous records
            // stay and the method returns false.
            colorList.clear();

            int words = ColorPalette.getColorCount();
            for (int i = 0; i < words; i++) {
                ColorRecord cr = new ColorRecord();

                cr.colorName = ColorPalette.colors.get(i).label;
                cr.red = ColorPalette.colors.get(i).red;
                cr.green = ColorPalette.colors.get(i).green;
                cr.blue = ColorPalette.colors.get(i).blue;
                // Color scores are shown as they are, kept within the chart's 0..100.
                cr.score = clampPercent(ColorPalette.values[i]);

                colorList.add(cr);

            }

            // Collections.sort is stable, so colors with equal scores keep their palette order in
            // either direction.
            if (highToLow) {
                Collections.sort(colorList, new ScoreDescComparator());
            } else {
                Collections.sort(colorList, new ScoreAscComparator());
            }

            // True means colorList now holds one record per palette color, sorted as requested.
            isValid = true;
        }
        return isValid;
    }

    private void showStats(boolean highToLow) {
        // The score line is made visible first and hidden again only when there are no records.
        TextView statsInf = (TextView) findViewById(R.id.tvStatsProbability);
        statsInf.setVisibility(View.VISIBLE);

        if (dataManager != null) {
            // Reloading the stored scores first means the chart always shows saved values, not
            // values still held only in memory.
            dataManager.loadColorScores();
        }
        // The empty case shows a toast and leaves the previous chart data untouched.
        if (!loadRecords(highToLow)) {
            Toast.makeText(this.getBaseContext(), "There are no records!", Toast.LENGTH_SHORT).show();
            statsInf.setVisibility(View.INVISIBLE);
        } else {
            final String[] names = getTopNames();

            //formatter
            IAxisValueFormatter formatter = new IAxisValueFormatter() {
                @Override
                public String getFormattedValue(float value, AxisBase axis) {
                    // Maps a bar's x position back to the color name at the same index of names,
                    // which getTopNames built in the same reversed order as the entries.
                    return names[(int) value];
                }
            };

            //x axis
            XAxis xAxis = chart.getXAxis();
            xAxis.setGranularity(1f);
            xAxis.setValueFormatter(formatter);
            xAxis.setLabelCount(names.length);

            double topTenSum = 0;

            //entries
            List<BarEntry> entries = new ArrayList<>();
            for (int i = 0; i < 10; i++) {
                // Entry i takes record 9 - i, so the first sorted record sits at x = 9 and the
                // tenth at x = 0; colors and names use the same reversal so each bar keeps its own
                // label and color.
                entries.add(new BarEntry(i, (float) colorList.get(9 - i).score));
                //score
                if (highToLow) {
                    topTenSum += colorList.get(9 - i).score;
                }
            }

            //score
            if (highToLow) {
                double output = topTenSum / 10.0;
                // The average of the ten highest scores is stored encoded; onSignInSucceeded
                // reverses the formula for the top-10 leaderboard. An average of 57.3 becomes
                // (57.3 + 4144) * 4128, and decoding gives back 57.3.
                scoreSum = (output + 4144) * 4128;
                // The shown average is truncated, not rounded, to two decimals: 57.349 becomes
                // 57.34.
                statsInf.setText(getResources().getString(R.string.cap_stats_score) + String.format(Locale.US, " %.2f", Double.valueOf((int) (output * 100.0) / 100.0)));
            }
            //data sets
            BarDataSet dataSet = new BarDataSet(entries, "LegendText");
            dataSet.setLabel(null);
            // Bar colors come from each record's own RGB values, reversed like the entries so bar
            // i takes the color of record 9 - i.
            int[] colors = new int[10];
            for (int i = 0; i < 10; i++) {
                colors[i] = Color.rgb(colorList.get(9 - i).red, colorList.get(9 - i).green, colorList.get(9 - i).blue);
            }
            dataSet.setColors(colors, 255);
            BarData data = new BarData(dataSet);

            data.setBarWidth(0.90f);

            chart.setData(data);
            // Values are hidden on the bars because the score line and the fixed 0 to 100 axis
            // already carry them.
            chart.getData().setDrawValues(false);
            chart.invalidate();
        }
    }

    private static void setLevelOffset(boolean start) {
        // true selects level 0 and false level 1; the offset stored is (level - 912) / 344.1,
        // which getLevelIndex turns back into the same level.
        int level = -1;
        if (start) {
            level = 0;
        } else {
            level = 1;
        }
        levelOffset = (level - 912) / 344.1;
    }

    public static double getLowerLevelBoundary() {
        return lowerLevelBoundary();
    }

    public static double getUpperLevelLimit() {
        return upperLevelLimit();
    }

    public static double getLevelOffsetValue() {
        return getLevelOffset();
    }

    public static void resetLevelOffset() {
        // A run always begins at level 1; level 0 is used only when an out-of-range offset is
        // detected.
        setLevelOffset(false);
    }

    public static double getLowerLevelBound() {
        return lowerLevelBound();
    }

    public static double getLevelBaseValue() {
        return getLevelBase();
    }

    public static void resetLevelBaseValue() {
        resetLevelBase();
    }

    public void checkScore() {

        // An offset outside its limits is treated as corrupt: the level drops to 0 and restartGame
        // wipes stored data and asks the user to terminate.
        if (getLevelOffset() < lowerLevelLimit() || getLevelOffset() > upperLevelLimit()) {
            setLevelOffset(true);
            restartGame();
        } else {
            if (tapMode) {
                // levelTimeLimit grows with the level, so a stored maximum below it means the
                // current level beats the record, and both the plain and the integrity copy of
                // that mode's maximum are saved.
                if (getLevelScore(GameManager.MODE_TOUCH) < levelTimeLimit()) {
                    dataManager.saveMaxLevel(GameManager.MODE_TOUCH);
                    dataManager.saveIntegMaxLevel(GameManager.MODE_TOUCH);
                }
            } else {
                if (getLevelScore(GameManager.MODE_TIME_LIMIT) < levelTimeLimit()) {
                    dataManager.saveMaxLevel(GameManager.MODE_TIME_LIMIT);
                    dataManager.saveIntegMaxLevel(GameManager.MODE_TIME_LIMIT);
                }
            }
        }
    }

    public void endGame() {
        // The gameOver flag makes this run once per game even if several end conditions fire;
        // onBackPressed or the popup buttons clear it again.
        if (!gameOver) {
            gameOver = true;
            //stop game loop
            if (gameView != null) {
                gameView.stopLoop();
                gameView.cancelStep();
                gameView.cancelFlash();
                gameView.cancelHints();
            }
            //save score
            if (dataManager != null){
                // Color scores are saved before the popup appears, so leaving the app from the
                // popup keeps them.
                dataManager.saveColorScores();
            }
            //show popup result
            showEndGamePopup();
        }
    }

    void stopGameView() {
        // The same four stops endGame performs, but without the gameOver guard and without saving
        // or showing a popup; onBackPressed uses it when leaving the game view.
        gameView.stopLoop();
        gameView.cancelStep();
        gameView.cancelFlash();
        gameView.cancelHints();
    }

    /**
     * ! Important !
     * Prevent clicking at continuous short time*/
    public boolean isClickThrottled() {

        // Returns true when the call comes less than 400 ms after the last accepted one. Only
        // accepted calls move the timestamp: with taps at 1000, 1300 and 1450 ms, the 1300 tap is
        // refused and the 1450 tap is accepted because it is 450 ms after 1000.
        boolean isGoing;
        final long minClickInterval = 400;
        long currentTime = SystemClock.elapsedRealtime();
        long elapsedTime = currentTime - lastTapTime;

        if (elapsedTime < minClickInterval) {
            isGoing = true;
        } else {
            isGoing = false;
            lastTapTime = SystemClock.elapsedRealtime();
        }
        return isGoing;
    }

    public boolean isHighlightThrottled() {
        // Same rule as isClickThrottled but with its own timestamp, so highlight double taps are
        // not affected by taps on other buttons.
        boolean recentlyTapped;
        final long minClickInterval = 400;
        long currentTime = SystemClock.elapsedRealtime();
        long elapsedTime = currentTime - lastHighlightTime;

        if (elapsedTime < minClickInterval) {
            recentlyTapped = true;
        } else {
            recentlyTapped = false;
            lastHighlightTime = SystemClock.elapsedRealtime();
        }
        return recentlyTapped;
    }

    String[] getTopNames() {
        // Reads records 9 down to 0, so names[i] matches the bar built from record 9 - i in
        // showStats.
        String names[] = new String[10];

        for (int i = 0; i < 10; i++) {
            names[i] = colorList.get(9 - i).colorName;
        }

        return names;
    }

    public void restartGame() {
        // Wipes the level logs, stored maxima and color scores, then asks the user to close the
        // app; every out-of-range check in this class ends here.
        releaseResources();
        showTerminateDialog();
    }

    public void abortGame() {
        // Clears the highlight inventory instead of the level data, then shows the same terminate
        // dialog.
        stopInventory();
        showTerminateDialog();
    }

    public void showTerminateDialog() {
        // terminating ensures only one dialog even when several checks fail in a row; it also
        // makes onPause finish the activity.
        if (!terminating) {
            terminating = true;
            // Back navigation runs first so any running game is stopped and the menu is shown
            // behind the dialog.
            onBackPressed();

            //open dialog asking to terminate
            LinearLayout innerLayout = (LinearLayout) View.inflate(this, R.layout.dialog_terminate_pro, null);
            String confirmText = getResources().getString(R.string.cap_dialog_terminate_btn);

            AlertDialog.Builder tBuilder = new AlertDialog.Builder(this);
            TextView title = new TextView(this);
            title.setText(getResources().getString(R.string.cap_dialog_terminate_title));
            title.setPadding(15, 15, 15, 15);
            title.setGravity(Gravity.CENTER);
            title.setTextColor(Color.rgb(0, 0, 0));
            title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
            title.setTypeface(title.getTypeface(), Typeface.BOLD);
            tBuilder.setCustomTitle(title);

            tBuilder.setView(innerLayout);
            // The dialog cannot be dismissed by back or an outside tap; its only button finishes
            // the activity.
            tBuilder.setCancelable(false);
            tBuilder.setPositiveButton(confirmText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    terminating = false;
                    exitApp();
                }
            });

            dialog = tBuilder.create();
            dialog.show();
        }
    }

    public void exitApp() {
        // Only finishes this activity; the static level fields keep their values while the process
        // lives.
        finish();
    }

    public GameHelper getGamesClient() {
        // Built at most once; later calls return the same helper.
        if (gamesClient == null) {
            gamesClient = new GameHelper(this,
                    clientMode);
            gamesClient.enableDebugLog(gamesDebugLog);
            // Zero automatic attempts means sign-in only starts when a leaderboard button calls
            // signIn.
            gamesClient.setMaxAutoSignInAttempts(0);
        }
        return gamesClient;
    }

    protected boolean isSignedIn() {
        // Assumes initGamesClient already created the helper in onCreate.
        return gamesClient.isSignedIn();
    }

    protected void signIn() {
        // Starts the interactive sign-in; its result returns through onActivityResult with request
        // code 9001 and ends in onSignInSucceeded or onSignInFailed.
        gamesClient.beginUserInitiatedSignIn();
    }

    /**
     * Create and start a new game.
     */
    public boolean startGame(boolean newGame, boolean status) {
        // Returns true only when a board was built; callers then set GAME_STATE_PLAYING and start
        // GameView scheduling.
        boolean result = false;

        // The same constant upperLevelLimit is built from: above it no new board is built and an
        // error toast is shown.
        if (getLevelOffsetValue() > -2.3597791339726824) {
            String err = "[Err Code:02] Out of Level range.";
            DebugLog.debug("MainActivity", err);
            Toast.makeText(this, err, Toast.LENGTH_SHORT).show();
        } else if (gameView.viewHeight == 0 || gameView.viewWidth == 0) {
            String err = "[Err Code:03] Game cannot be created becuase screen size is not set yet.";
            DebugLog.debug("MainActivity", err);
            Toast.makeText(this, err, Toast.LENGTH_SHORT).show();
        } else {
            // A new game (true, false) resets the level to 1 and writes fresh checksums into both
            // secure logs and restarts the session timer. onResume passes (false, true) to rebuild
            // the board for the current level without touching the logs.
            if (newGame && !status) {
                resetLevelOffset();
                playLog.checkStatus();
                playLog.storeChecksum(getCurrentLevel());
                resetLevelBaseValue();
                tapCountLog.validate();
                tapCountLog.storeChecksum(getLevelIndexBase());

                // reset session timer
                resetSession();
            }

            // The old list is emptied and replaced rather than reused, so ColorBox.fillBoard
            // always fills a new, empty list.
            if (pendingGames != null) {
                pendingGames.clear();
                pendingGames = null;
            }
            pendingGames = new ArrayList<ColorBox>();

            // The board is built for getCurrentLevel(), so the level reset above must happen first
            // or the old level's board would be built.
            result = ColorBox.fillBoard(pendingGames, getCurrentLevel(), tapMode, status);

            // GAME_STATE_STARTING marks a built board; the caller moves to PLAYING.
            if (result) {
                gameState = GAME_STATE_STARTING;
            } else {
                gameState = GAME_STATE_FINISHED;
            }
        }
        return result;
    }

    /**
     * Toggle the highlight (marked color) display mode.
     */
    public void setGameFlag(boolean value) {
        // Sets a static flag on ColorBox, so it applies to every box on the board at once.
        ColorBox.markingMode = value;
    }

    public synchronized void onPurchased(int item) {
        // Purchases arriving while purchasePending is false are ignored entirely, without updating
        // the count.
        if (purchasePending) {
            // A counter whose status is not the expected value aborts the app through abortGame,
            // but execution still continues into the item switch below.
            if (-1427177501 != inventory.getStatus()) {
                String err = "Inappropriate purchase process detected.";
                Toast.makeText(this, err, Toast.LENGTH_SHORT).show();
                abortGame();
            }

            // Each known item advances the counter with a fixed sequence of stepWith calls; any
            // other item code shows the error toast and aborts.
            switch (item) {
                case 65422: {
                    inventory.stepWith(false);
                    inventory.stepWith(true);
                    break;
                }
                case 65431: {
                    inventory.stepWith(true);
                    inventory.stepWith(true);
                    inventory.stepWith(true);
                    break;
                }
                default: {
                    String errCaseNo = "Inappropriate purchase process detected.";
                    Toast.makeText(MainActivity.this, errCaseNo, Toast.LENGTH_SHORT).show();
                    abortGame();
                    break;
                }
            }

            // Refreshes the menu count label so the new stock shows without switching views.
            updateHighlightCount();
        }
    }

    public void setHighlightBusy(boolean status) {
        // The icon is refreshed right away so the button greys out while the board is busy.
        this.highlightBusy = status;
        updateHighlightIcon();
    }

    public int getScreenDimen(boolean isH) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Converts pixels to density-independent units with rounding; 1920 px at density 3.0 gives
        // 640.
        int height = Math.round(dm.heightPixels / dm.density);
        int width = Math.round(dm.widthPixels / dm.density);
        return isH ? height : width;
    }

    /**
     * get level score
     * @param mode time limited or tap limited
     */
    public double getLevelScore(int mode) {
        // The tap and time maxima are checked against each other. A mismatch or an out-of-range
        // value wipes stored data through restartGame() and yields the level-0 score. Callers such
        // as updateLevelTexts() and onSignInSucceeded() can therefore trigger that wipe.
        double score = dataManager.getMaxLevel(mode);
        boolean invalidData = true;

        // Each mode's maximum is validated together with the other mode's maximum, so corrupting
        // either value invalidates both modes.
        if (mode == GameManager.MODE_TOUCH) {
            invalidData = !dataManager.hasMatchingMaxLevel((long) score, (long) dataManager.getMaxLevel(GameManager.MODE_TIME_LIMIT));
        } else if (mode == GameManager.MODE_TIME_LIMIT) {
            invalidData = !dataManager.hasMatchingMaxLevel((long) dataManager.getMaxLevel(GameManager.MODE_TOUCH), (long) score);
        }

        if (invalidData) {
            //General solution: self reset
            restartGame();
            // The fallback is the score defaultLimit encodes, the same default used when the
            // stored value fails the range check below.
            score = defaultLimit();
        } else if (score < minScoreRange() || score > maxScoreRange()) {
            //General solution: self reset
            restartGame();
            score = defaultLimit();
        }

        return score;
    }

    @Override
    public void onSignInSucceeded() {
        // Runs both after a sign-in completes and directly from the leaderboard buttons;
        // leaderboardMode 0 means nothing was requested, so a sign-in on its own opens no board.
        String leaderBoardID = null;
        if (gamesClient.isSignedIn() && leaderboardMode != 0) {
            Resources resources = getResources();
            if (leaderboardMode == 1) { // for limited tap mode
                leaderBoardID = resources.getString(R.string.leaderboard_color_sense_master__tap_limited_1_0);
            } else if (leaderboardMode == 2) { // for limited time mode
                leaderBoardID = resources.getString(R.string.leaderboard_color_sense_master__time_limited_1_0);
            } else if (leaderboardMode == 3) { //for top 10 score mode
                leaderBoardID = resources.getString(R.string.leaderboard_color_sense_master__top10_score_1_0);
            }
            //submit score
            if (leaderboardMode == 1) {
                // The submitted value is the level number toLevel computes from the stored maximum
                // for that mode, not the raw encoded score.
                Games.Leaderboards.submitScore(
                        gamesClient.getApiClient(),
                        leaderBoardID, (long) toLevel(getLevelScore(GameManager.MODE_TOUCH)));
            } else if (leaderboardMode == 2) {
                Games.Leaderboards.submitScore(
                        gamesClient.getApiClient(),
                        leaderBoardID, (long) toLevel(getLevelScore(GameManager.MODE_TIME_LIMIT)));
            } else if (leaderboardMode == 3) {
                // Reverses the encoding from showStats and truncates to two decimals; an average
                // of 57.3 is submitted as 5730. Averages of zero or below, or above 100, are not
                // submitted, but the board still opens.
                double result = (int) (((scoreSum / 4128) - 4144) * 100) / 100.0;
                if (!(result <= 0 || result > 100)) {
                    Games.Leaderboards.submitScore(gamesClient.getApiClient(), leaderBoardID, (long) (result * 100));
                }
            }
            // 9002 is the request code that onActivityResult checks for a reconnect request from
            // the leaderboard screen.
            if (leaderBoardID != null) {
                startActivityForResult(Games.Leaderboards.
                        getLeaderboardIntent(gamesClient.getApiClient(), leaderBoardID), 9002);
            }
            // Cleared so a later unrelated sign-in does not open a board again.
            leaderboardMode = 0;
        }
    }

    @Override
    public void onSignInFailed() {

    }

    public void playSound(int id) {
        // Silently does nothing when sound is off or before dataManager exists.
        if (!soundOn || null == dataManager) {
            return;
        }
        dataManager.playSound(id);
    }

    public void updateAds() {
        // Relies on billing having been set up in onCreate; adView may be null, so both branches
        // check it.
        if (billing.removeAdPurchased) {
            if (adView != null) {
                adView.setVisibility(View.GONE);
            }
        } else {
            if (adView != null) {
                adView.setVisibility(View.VISIBLE);
            }
        }
    }

    //highlight
    public void highlightNow() {
        // Highlights are accepted only during active play, and only while one is armed and the
        // board is not busy.
        if (gameState == GAME_STATE_PLAYING) {
            boolean available = !highlightBusy && highlightReady;
            if (available) {
                // Removes the pending single-tap hint so it does not appear after the highlight
                // toast.
                handler.removeCallbacks(toastRunnable);
                if (toast != null) {
                    toast.cancel();
                }
                toast = Toast.makeText(getApplicationContext(), "Highlight!", Toast.LENGTH_SHORT);
                toast.show();

                // Disarms the highlight until resetHighlightState runs for the next game, so each
                // game allows at most one use.
                highlightReady = false;
                setGameFlag(true);
                gameView.postLock(0);
                // Marking mode is on and the board has been posted a lock before the stock is
                // reduced.
                inventory.tryDecrement();
                playSound(162);
            }
        }
    }

    public void clearHighlight() {
        // Disarms the highlight for the rest of the current game and greys out the icon.
        highlightReady = false;
        updateHighlightIcon();
    }

    public boolean advanceIfValid() {
        // Returns false when the offset was out of range; in that case the level is reset to 0 and
        // restartGame runs instead of advancing.
        boolean isValid = true;
        // Uses >= on the upper limit, unlike getCurrentLevel's >, so an offset sitting exactly on
        // the limit is read but never advanced past it.
        boolean bigger = getLevelOffset() >= upperLevelLimit();
        if (getLevelOffset() < lowerLevelLimit() || bigger) {
            setLevelOffset(true);
            restartGame();
            isValid = false;
        } else {
            advanceLevelOffset();
        }
        return isValid;
    }

    public int getCurrentLevel() {
        // A corrupt offset is reset to level 1 here (checkScore and advanceIfValid reset to 0)
        // before restartGame, so the returned number is always computed from an in-range offset.
        if (getLevelOffset() < lowerLevelLimit() || getLevelOffset() > upperLevelLimit()) {
            resetLevelOffset();
            restartGame();
        }
        return getLevelIndex();
    }

    @Override
    protected void onActivityResult(int requestCode, int responseCode,
                                    Intent intent) {
        // Every result is passed on; each handler below checks request codes on its own.
        super.onActivityResult(requestCode, responseCode, intent);
        //ask as sign-in result
        if (requestCode == 9001) {
            gamesClient.onActivityResult(
                    requestCode, responseCode, intent);
        }
        //ask as display result
        if (requestCode == 9002
                && responseCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED) {
            // The leaderboard screen can report that the games connection needs re-establishing;
            // disconnecting drops the current connection.
            gamesClient.disconnect();
        }
        //ask as display billing result
        if (null != billing) {
            // The billing helper receives every activity result, including the sign-in and
            // leaderboard ones, and is expected to ignore codes it did not start.
            billing.handleActivityResult(requestCode, responseCode,
                    intent);
        }
    }

    @Override
    public void onBackPressed() {

        // While the answer is shown, back only resets the step timer and does not navigate.
        if (gameState == GAME_STATE_SHOWING_ANSWER) {
            gameView.resetStepTimer();
            return;
        }

        // Throttling comes after the answer check so a back press while the answer shows is never
        // swallowed by the 400 ms rule.
        if (isClickThrottled()) {
            return;
        }

        // Pressing back while the result popup is open closes it and continues the normal back
        // path to the menu.
        if (gameOver) {
            gameOver = false;
            resultPopup.dismiss();
            resultPopup = null;
        }

        // Leaving mid-game adds GameView.scoreFor(current level, false) to the currently selected
        // color's score and saves it, then returns to the ready state and refreshes the menu
        // levels.
        if (gameState == GAME_STATE_PLAYING) {
            float[] colorValues = ColorPalette.values;
            int colorIndex = ColorBox.selectedIndex;
            // ColorBox.selectedIndex is used directly as an index into ColorPalette.values.
            colorValues[colorIndex] += GameView.scoreFor(getCurrentLevel(), false);
            dataManager.saveColorScores();
            gameState = GAME_STATE_READY;
            updateLevelTexts();
        }

        // The game loop and all pending callbacks are stopped whenever back leaves the game view.
        if (gameView != null && getCurrentView() == gameView) {
            stopGameView();
        }

        // Any view other than the menu goes back to the menu and stops here.
        if (getCurrentView() != menuView) {
            switchView(menuView);
            return;
        } else {
            // On the menu, a second press within 2500 ms of the first exits; otherwise a toast is
            // shown and the time recorded.
            boolean inSession = (this.lastBackPressTime + 2500) > System.currentTimeMillis();
            if (inSession) {
                super.onBackPressed();
            } else {
                String toastMessage = getResources().getString(R.string.cap_exit);
                Toast.makeText(getBaseContext(), toastMessage, Toast.LENGTH_SHORT).show();
                this.lastBackPressTime = System.currentTimeMillis();
                return;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order below matters: views must be bound before initGameState uses gameView and
        // menuView, the chart after binding, and the games client must exist before onStart calls
        // it.
        super.onCreate(savedInstanceState);
        Log.d("MainActivity", "onCreate() called");
        setContentView(R.layout.activity_main);

        // Runs before bindViews because it looks up and loads the banner on its own.
        setupAds();
        bindViews();
        initGameState();
        setupChart();
        initGamesClient();
        setupBilling();
    }

    @Override
    public void onDestroy() {
        // The terminate dialog is dismissed here so it does not outlive the activity's window.
        super.onDestroy();
        if (dialog != null){
            dialog.dismiss();
            dialog = null;
        }
        if (null != dataManager) {
            dataManager.releaseSounds();
        }
        if (pendingGames != null) {
            pendingGames.clear();
            pendingGames = null;
        }
        if (billing != null) {
            billing.destroyHelper();
        }
    }

    @Override
    protected void onPause() {
        // Settings are saved, sounds stopped and the game view paused every time the activity
        // leaves the foreground.
        super.onPause();
        saveSettings();
        if (null != dataManager) {
            dataManager.stopSounds();
        }
        if (null != gameView) {
            gameView.pause();
        }
        // If the terminate dialog is open when the app is backgrounded, the activity finishes
        // instead of waiting for the button.
        if (terminating) {
            exitApp();
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Both flags default to true when missing; onResume later replaces them with the saved
        // preferences.
        super.onRestoreInstanceState(savedInstanceState);
        this.soundOn = savedInstanceState.getBoolean(KEY_BUNDLE_SOUND_ON, true);
        this.nightMode = savedInstanceState.getBoolean(KEY_BUNDLE_NIGHT_MODE, true);
    }

    @Override
    protected void onResume() {
        // Sounds are reloaded each resume because onPause stopped them.
        super.onResume();

        if (null != dataManager) {
            dataManager.loadSounds();
        }
        // Settings come from preferences here, after the default values set in initGameState and
        // after any restored bundle values.
        loadSettings();

        updateViewVisibility();
        // A tap-mode game still in progress is rebuilt for the current level without resetting
        // logs; if no board can be built the app finishes.
        if (tapMode && gameState == GAME_STATE_PLAYING) {
            if (startGame(false, true)) {
                gameState = GAME_STATE_PLAYING;
                gameView.postLock(50);
                gameView.scheduleHint();
            } else {
                exitApp();
            }
        }
        if (null != gameView) {
            gameView.resume();
        }
    }

    // bundle persistency
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The flags are written before the superclass call, which takes care of the view hierarchy
        // state.
        savedInstanceState.putBoolean(KEY_BUNDLE_SOUND_ON, this.soundOn);
        savedInstanceState.putBoolean(KEY_BUNDLE_NIGHT_MODE, this.nightMode);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // gamesClient was created in onCreate by initGamesClient, which runs before onStart.
        gamesClient.onStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Null-checked here, unlike onStart, so stopping never fails when the helper is missing.
        if (gamesClient != null) {
            gamesClient.onStop();
        }
    }

    public void advanceLevelBaseStep() {
        // Same pattern as advanceIfValid but for levelBase: out of bounds resets it and calls
        // restartGame; otherwise it moves one step. The upper check is >=, so a value exactly on
        // the bound is never advanced.
        boolean bigger = getLevelBase() >= maxLevelBound();
        if (getLevelBase() < minLevelBound() || bigger) {
            resetLevelBase();
            restartGame();
        } else {
            advanceLevelBase();
        }
    }

    public int getLevelIndexBase() {
        // Uses > on the upper bound, so a value exactly on it is still read; an out-of-range value
        // is reset before the index is computed.
        boolean bigger = getLevelBase() > maxLevelBound();
        if (getLevelBase() < minLevelBound() || bigger) {
            resetLevelBase();
            restartGame();
        }
        return levelIndexMin();
    }

    public int getLevelIndexAlt() {
        // Same bounds handling as getLevelIndexBase but returns levelIndexMax.
        boolean bigger = getLevelBase() > maxLevelBound();
        if (getLevelBase() < minLevelBound() || bigger) {
            resetLevelBase();
            restartGame();
        }
        return levelIndexMax();
    }

    //color sorting
    static class ScoreDescComparator implements Comparator {
        /**
         * Orders higher scores first and returns 0 for equal scores, so Collections.sort keeps
         * ties in palette order.
         */
        public int compareDesc(ColorRecord arg0, ColorRecord arg1) {
            return arg0.score > arg1.score ? -1 : (arg0.score < arg1.score ? 1 : 0);
        }

        @Override
        public int compare(Object o1, Object o2) {
            // The raw Comparator receives Objects; every element of colorList is a ColorRecord, so
            // the casts hold.
            return compareDesc((ColorRecord) o1, (ColorRecord) o2);
        }
    }

    /**
     * Ascending counterpart used by showStats(false) to chart the ten lowest scores.
     */
    static class ScoreAscComparator implements Comparator {
        public int compareAsc(ColorRecord arg0, ColorRecord arg1) {
            return arg0.score < arg1.score ? -1 : (arg0.score > arg1.score ? 1 : 0);
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareAsc((ColorRecord) o1, (ColorRecord) o2);
        }
    }

    /**
     * One color's name, RGB channels and clamped score; as an inner class, each record is tied to
     * the activity that created it, and loadRecords fills its fields directly.
     */
    public class ColorRecord {
        private String colorName;
        private int red = 0;
        private int green= 0;
        private int blue = 0;
        private double score = 0;

        /**
         * The score starts at 0 until loadRecords assigns the clamped palette value.
         */
        ColorRecord() {
            this.score = 0;
        }

        @Override
        public String toString() {

            // Only the name and score appear in the string; the RGB channels are left out.
            StringBuilder sb = new StringBuilder();

            sb.append("colorName=").append(colorName).append(", ");
            sb.append("scoreToDisplay=").append(score).append(", ");

            return sb.toString();
        }
    }
}
