/*
 * Exercises the menu's side screens and services through the base class helpers. These are the
 * statistics chart and its dialogs, the store driven by BillingHelper's paying switch, highlights
 * in a game, leaderboards recorded in Games.Leaderboards.submitted, the night mode and sound
 * toggles, and outside links checked as the intents the activity starts. Colour scores are set
 * with storeScores, which writes the static ColorPalette array and saves it so the views and a
 * restart see them. Chart and board pictures are drawn into bitmaps so single pixels can be
 * checked, and restart() shows which settings survive a stop.
 */
package com.dorroren.colorsensemaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dorroren.colorsensemaster.billing.BillingHelper;
import com.google.android.gms.games.Games;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The menu's other views, dialogs, store, leaderboards, settings and links. */
public class MenuTest extends AppTestBase {
    /**
     * Indexes into ColorPalette.values; the statistics view names these two "Crimson" and "Navy".
     */
    static final int CRIMSON = 2;
    static final int NAVY = 28;

    /** Colour scores as the games leave them: in the app's preferences. */
    void storeScores(float crimson, float navy) {
        ColorPalette.values[CRIMSON] = crimson;
        ColorPalette.values[NAVY] = navy;
        // Saving after the write lets a later restart load these values back from storage.
        activity.dataManager.saveColorScores();
    }

    Bitmap chartPicture() {
        // The chart is drawn at its laid-out size into an ARGB bitmap so its bar colours and
        // lengths can be read pixel by pixel.
        Bitmap picture = Bitmap.createBitmap(activity.chart.getWidth(), activity.chart.getHeight(), Bitmap.Config.ARGB_8888);
        activity.chart.draw(new Canvas(picture));
        return picture;
    }

    String dialogText(AlertDialog dialog) {
        // The dialog's text is read from the first child of its view, not from the alert's message
        // field.
        return ((TextView) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0)).getText().toString();
    }

    Intent nextStarted() {
        // Each call takes the intent off Robolectric's queue, so a call that ignores its result,
        // as in the leaderboard test, clears the way for the next check.
        return shadowOf(activity).getNextStartedActivity();
    }

    boolean shows(ImageButton button, int drawable) {
        // Drawables loaded from the same resource share their constant state, so equality shows
        // which icon the button holds.
        return button.getDrawable().getConstantState().equals(activity.getDrawable(drawable).getConstantState());
    }

    @Test
    public void statisticsChartTheTopAndBottomColoursInTheirColours() {
        start();
        storeScores(80f, 40f);
        click(R.id.btStats);
        assertEquals(View.VISIBLE, activity.statsView.getVisibility());
        String[] names = activity.getTopNames();
        // Names come back ordered with the best last: Crimson at 80 is at index 9 and Navy at 40
        // is at index 8.
        assertEquals("Crimson", names[9]);
        assertEquals("Navy", names[8]);
        // This is the average of the ten listed colours, all other scores being 0: (80 + 40) / 10
        // = 12.00.
        assertEquals("Average score: 12.00", text(R.id.tvStatsProbability));

        Bitmap chart = chartPicture();
        // A row one twentieth of the way down the chart crosses the top bar.
        int topRow = chart.getHeight() / 20;
        int crimsonAt = -1;
        for (int x = 0; x < chart.getWidth() && crimsonAt < 0; x++) {
            if (chart.getPixel(x, topRow) == Color.rgb(220, 20, 60)) {
                crimsonAt = x;
            }
        }
        assertTrue("the top bar is crimson", crimsonAt > 0);
        int barEnd = crimsonAt;
        while (chart.getPixel(barEnd + 1, topRow) == Color.rgb(220, 20, 60)) {
            barEnd++;
        }
        // The bar's length over the space from its start to the right edge is about 0.8, matching
        // the score of 80. One eleventh of the height lower, the next bar is navy.
        float share = (barEnd - crimsonAt) / (float) (chart.getWidth() - crimsonAt);
        assertEquals(0.8f, share, 0.03f);
        assertEquals(Color.rgb(0, 0, 128), chart.getPixel(crimsonAt, topRow + chart.getHeight() / 11));

        click(R.id.btStatesBot10);
        // The bottom ten list leaves out the top colour.
        assertFalse(java.util.Arrays.asList(activity.getTopNames()).contains("Crimson"));
        click(R.id.ibBackToMainMenuOnStats);
        assertEquals(View.VISIBLE, activity.menuView.getVisibility());
    }

    @Test
    public void statisticsHelpAndResetDialogs() {
        start();
        storeScores(80f, 40f);
        click(R.id.btStats);
        click(R.id.ibStatsHelp);
        AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Help", shadowOf(help).getTitle().toString());
        // The help dialog closes on its positive button.
        assertTrue(dialogText(help).startsWith("Each correct tap"));
        help.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);

        click(R.id.ibResetStats);
        AlertDialog reset = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Set every colour score back to 0?", dialogText(reset));
        // Confirming the reset sets every score to 0, and the restart shows that the zeros were
        // stored.
        reset.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals(0f, ColorPalette.values[CRIMSON], 0f);
        assertEquals("Average score: 0.00", text(R.id.tvStatsProbability));
        restart();
        assertEquals(0f, ColorPalette.values[CRIMSON], 0f);
    }

    @Test
    public void unpaidPurchasesEndCanceled() {
        start();
        click(R.id.btMoveToStore);
        assertEquals(View.VISIBLE, activity.storeView.getVisibility());
        // BillingHelper is not paying here, so each of the three buttons ends in the canceled
        // message, the count stays 0 and the ad stays.
        for (int button : new int[] {R.id.btnStore_buy1, R.id.btnStore_buy2, R.id.btnStore_removeAD}) {
            click(button);
            assertEquals("The purchase was canceled.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        }
        click(R.id.ibBackButtonOnBottom);
        assertEquals("0", text(R.id.tvHighLightCount));
        assertEquals(View.VISIBLE, activity.adView.getVisibility());
    }

    @Test
    public void paidPurchasesAddHighlightsUpTo50AndRemoveAds() {
        start();
        BillingHelper.setPaying(true);
        click(R.id.btMoveToStore);
        click(R.id.btnStore_buy1);
        click(R.id.ibBackButtonOnBottom);
        // buy1 adds 6 highlights.
        assertEquals("6", text(R.id.tvHighLightCount));
        click(R.id.btMoveToStore);
        click(R.id.btnStore_buy2);
        click(R.id.btnStore_buy2);
        // Each buy2 adds 15: 6 + 15 + 15 = 36.
        assertEquals("36", activity.inventory.getValueText());
        click(R.id.btnStore_buy2);
        // A third buy2 would reach 51, over the limit of 50, so it is refused and the count stays
        // 36.
        assertEquals("You already have enough highlights.", ShadowToast.getTextOfLatestToast());
        assertEquals("36", activity.inventory.getValueText());
        click(R.id.btnStore_removeAD);
        assertEquals(View.GONE, activity.adView.getVisibility());
    }

    @Test
    public void aHighlightBrightensTheOddBoxOnADoubleTap() {
        start();
        BillingHelper.setPaying(true);
        click(R.id.btMoveToStore);
        click(R.id.btnStore_buy1);
        click(R.id.ibBackButtonOnBottom);
        click(R.id.ibHighLightMainMenu);
        // Outside a game, both the highlight button and the count only explain themselves in
        // toasts.
        assertEquals("In a game, double tap the highlight button to brighten the odd box.", ShadowToast.getTextOfLatestToast());
        click(R.id.tvHighLightCount);
        assertEquals("The highlights you own. Buy more in the store.", ShadowToast.getTextOfLatestToast());

        click(R.id.btPlayTouch);
        // With highlights owned, the game button shows the black icon.
        assertTrue(shows(activity.highlightGameButton, R.drawable.ic_highlight_black_24dp));
        click(R.id.ibHighLightOnGame);
        idle(400);
        // The single click's toast is checked after a further 400 ms idle; two clicks close
        // together count as a double tap instead, as below.
        assertEquals("Double tap to use a highlight.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.highlightGameButton.performLongClick());
        assertEquals("In a game, double tap the highlight button to brighten the odd box.", ShadowToast.getTextOfLatestToast());

        idle(500);
        // Two clicks 100 ms apart make a double tap: one highlight is used (6 to 5), its sound
        // plays and the button turns grey.
        activity.highlightGameButton.performClick();
        idle(100);
        activity.highlightGameButton.performClick();
        idle(500);
        assertEquals("Highlight!", ShadowToast.getTextOfLatestToast());
        assertEquals("5", activity.inventory.getValueText());
        assertTrue(shadowOf(activity.dataManager.hlPool).wasResourcePlayed(R.raw.soundeffect_hl));
        assertTrue(shows(activity.highlightGameButton, R.drawable.ic_highlight_gray_24dp));
        int[] odd = boxAt(true);
        Bitmap board = Bitmap.createBitmap(activity.gameView.getWidth(), activity.gameView.getHeight(), Bitmap.Config.ARGB_8888);
        activity.gameView.draw(new Canvas(board));
        // A pixel inside the odd box, 6 pixels from the point boxAt found, is drawn in the
        // selected colour brightened by 28.
        assertEquals(MainActivity.colorStore.brighten(ColorBox.selectedIndex, 28), board.getPixel(odd[0] + 6, odd[1] + 6));
    }

    @Test
    public void withoutHighlightsTheGameButtonIsGreyAndDoesNothing() {
        start();
        click(R.id.btPlayTouch);
        // With no highlights the icon is grey, and neither a click nor a double tap shows a toast
        // or turns on marking mode.
        assertTrue(shows(activity.highlightGameButton, R.drawable.ic_highlight_gray_24dp));
        click(R.id.ibHighLightOnGame);
        activity.highlightGameButton.performClick();
        idle(500);
        assertEquals(0, shadowOf(activity.getApplication()).getShownToasts().size());
        assertFalse(ColorBox.markingMode);
    }

    @Test
    public void leaderboardsSignInSubmitTheBestLevelAndOpen() {
        start();
        click(R.id.btLB_Top10Score);
        // With an average of 0 nothing is submitted, but the top-ten board still opens with its id
        // in the intent.
        assertFalse("an average of 0 is not submitted", Games.Leaderboards.submitted.containsKey("leaderboard_top10_score"));
        assertEquals("leaderboard_top10_score", nextStarted().getStringExtra("com.google.android.gms.games.LEADERBOARD_ID"));
        storeScores(80f, 45f);
        click(R.id.btLB_Top10Score);
        // With 80 and 45 stored, the average is (80 + 45) / 10 = 12.5, which is submitted as 1250.
        assertEquals(Long.valueOf(1250), Games.Leaderboards.submitted.get("leaderboard_top10_score"));
        nextStarted();

        click(R.id.btPlayTouch);
        tapOdd();
        tapOdd();
        idle(500);
        activity.onBackPressed();
        click(R.id.btLB_Touch);
        // The tap board gets the best level of 2 from the game just played. The time board gets 0,
        // and that 0 is still submitted.
        assertEquals(Long.valueOf(2), Games.Leaderboards.submitted.get("leaderboard_tap_limited"));
        assertEquals("leaderboard_tap_limited", nextStarted().getStringExtra("com.google.android.gms.games.LEADERBOARD_ID"));
        click(R.id.btLB_Time);
        assertEquals(Long.valueOf(0), Games.Leaderboards.submitted.get("leaderboard_time_limited"));
    }

    @Test
    public void nightModeAndSoundAreToggledAndKept() {
        start();
        click(R.id.ibTopMenu_NightMode);
        click(R.id.ibTopMenu_SoundOnOff);
        // Both settings start on, so one click each turns them off; the day background and the off
        // icons follow.
        assertFalse(activity.nightMode);
        assertEquals(activity.getColor(R.color.color_activity_bg_day), ((ColorDrawable) activity.mainLayout.getBackground()).getColor());
        assertTrue(shows(activity.nightModeButton, R.drawable.ic_bright_black_24dp));
        assertTrue(shows(activity.soundButton, R.drawable.ic_volume_off_black_24dp));
        // The restart shows both settings were stored. The game screen's own buttons turn them
        // back on, and a second restart keeps that too.
        restart();
        assertFalse(activity.nightMode);
        assertFalse(activity.soundOn);
        click(R.id.btPlayTouch);
        click(R.id.ibNightModeOnGame);
        click(R.id.ibSoundOnOffOnGame);
        assertEquals(activity.getColor(R.color.color_activity_bg_night), ((ColorDrawable) activity.mainLayout.getBackground()).getColor());
        assertTrue(shows(activity.soundButtonGame, R.drawable.ic_volume_up_black_24dp));
        restart();
        assertTrue(activity.nightMode);
        assertTrue(activity.soundOn);
    }

    @Test
    public void thePrivacyPolicyDialogOpens() {
        start();
        click(R.id.ibTopMenu_CheckPrivacyPolicy);
        AlertDialog policy = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(policy.isShowing());
        // The policy dialog has a custom title view and closes on its positive button.
        assertEquals("Privacy policy", ((TextView) shadowOf(policy).getCustomTitleView()).getText().toString());
        assertTrue(dialogText(policy).startsWith("This game keeps"));
        policy.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(policy.isShowing());
    }

    @Test
    public void shareOpensAChooserAndRateOpensTheStore() {
        start();
        click(R.id.ibShareApp);
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The share text, wrapped in a chooser, ends with the app's store page.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.dorroren.colorsensemaster"));
        click(R.id.ibRatingApp);
        assertEquals("market://details?id=com.dorroren.colorsensemaster", nextStarted().getDataString());
    }

    @Test
    public void withoutAStoreRatingOpensTheWebPage() {
        start();
        // With activity checks on, starting an intent that nothing resolves fails. Only the web
        // URL is made resolvable, so the rating button falls back from the market link to the web
        // page.
        shadowOf(activity.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("http://play.google.com/store/apps/details?id=com.dorroren.colorsensemaster"));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, new android.content.pm.ResolveInfo());
        click(R.id.ibRatingApp);
        assertEquals(web.getData(), nextStarted().getData());
    }

    @Test
    public void moreAppsLinksToTheOtherAppAndThePublisher() {
        start();
        click(R.id.btGotoMoreAppsView);
        assertEquals(View.VISIBLE, activity.downloadView.getVisibility());
        // The default test screen is short, so the about text is hidden; the test below uses a
        // taller screen, where it shows.
        assertEquals("short screens hide the about text", View.GONE, activity.findViewById(R.id.tvAboutWaterPlant).getVisibility());
        click(R.id.btnDownloadLinkWP);
        assertEquals("market://details?id=com.exampledev.waterplant", nextStarted().getDataString());
        click(R.id.btDownloadMoreApp);
        assertEquals("market://search?q=pub:ExampleDev", nextStarted().getDataString());
        click(R.id.ibBackButtonOnBottom);
        assertEquals(View.VISIBLE, activity.menuView.getVisibility());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void tallScreensShowTheAboutText() {
        start();
        click(R.id.btGotoMoreAppsView);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvAboutWaterPlant).getVisibility());
    }

    @Test
    public void colourScoresAreKeptAcrossPauseAndRestart() {
        start();
        click(R.id.btPlayTouch);
        int colour = ColorBox.selectedIndex;
        tapOdd();
        controller.pause().stop().destroy();
        // The in-memory score is zeroed after the stop, so the 0.1 read after the new start comes
        // from what the stop saved for one correct tap at level 1.
        ColorPalette.values[colour] = 0f;
        ReflectionHelpers.setStaticField(EncryptedPreferences.class, "instance", null);
        start();
        assertEquals(0.1f, ColorPalette.values[colour], 0.0001f);
    }
}
