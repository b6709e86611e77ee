/*
 * Plays both game modes end to end through the base class helpers: start launches MainActivity,
 * click and tapOdd or tapMiss feed its views and game view, and idle moves the fake main-looper
 * clock so the app's delayed jobs run. These jobs are the answer reveal, the countdown, the board
 * relocation and the back-press window. Assertions read shown text, the static game state on
 * MainActivity and ColorBox, the latest popup or dialog, and the playbacks recorded on each sound
 * pool's shadow. Each test starts from the statics the base class clears, so it may rely on level
 * 1, three taps and empty records.
 */
package com.dorroren.colorsensemaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The two game modes, their ends and the records they leave. */
public class GameTest extends AppTestBase {

    @Test
    public void startShowsTheMenuWithRecordsBarsAndBanner() {
        // With nothing stored, both records read level 0 and the highlight count reads 0.
        start();
        assertEquals(View.VISIBLE, activity.menuView.getVisibility());
        assertEquals("Tap mode best: level 0", text(R.id.tvUserLevelTouch));
        assertEquals("Time mode best: level 0", text(R.id.tvUserLevelTime));
        assertEquals("0", text(R.id.tvHighLightCount));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_top_status_main).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_bottom_menu_main).getVisibility());
        assertEquals(View.VISIBLE, activity.adView.getVisibility());
    }

    @Test
    public void tapModeGoesUpOnCorrectTapsAndTheMenuShowsTheRecord() {
        start();
        click(R.id.btPlayTouch);
        assertEquals("Level 1", text(R.id.tvLevelOnGame));
        // Kept only for identity: assertNotSame then shows that a correct tap builds a new board
        // list rather than changing this one.
        Object firstBoard = activity.pendingGames;
        tapOdd();
        assertEquals("Level 2", text(R.id.tvLevelOnGame));
        assertNotSame(firstBoard, activity.pendingGames);
        tapOdd();
        assertEquals("Level 3", text(R.id.tvLevelOnGame));
        // The record counts levels cleared, not the level shown: two correct taps leave "Level 3"
        // on screen and a best of 2.
        activity.onBackPressed();
        assertEquals("Tap mode best: level 2", text(R.id.tvUserLevelTouch));
    }

    @Test
    public void threeMissesRevealTheOddBoxAndEndOutOfTaps() {
        start();
        click(R.id.btPlayTouch);
        tapOdd();
        // getLevelIndexBase is the taps left: after a correct tap it is 3, and each miss takes
        // one, so the third miss ends the game.
        assertEquals(3, activity.getLevelIndexBase());
        tapMiss();
        assertEquals(2, activity.getLevelIndexBase());
        tapMiss();
        tapMiss();
        assertEquals(MainActivity.GAME_STATE_SHOWING_ANSWER, MainActivity.gameState);
        // The end popup waits until the answer has been shown; 3400 ms of idle is enough for it to
        // open.
        assertTrue(popup() == null || !popup().isShowing());
        idle(3400);
        assertTrue(popup().isShowing());
        assertEquals("Out of taps", popupText(R.id.tvResultText));
        // One correct tap came before the misses, so the record is Level 1.
        assertEquals("Your record: Level 1", popupText(R.id.tvResultYourRecord));
    }

    @Test
    public void timeModeCountsDownBeepsAndEndsInTimeOut() {
        start();
        click(R.id.btPlayTime);
        idle(2000);
        // sessionElapsed is checked against ranges, not exact values, because the clock runs on
        // through the idle; a correct tap starts it again, so right after the tap it reads above
        // 7000.
        assertTrue(MainActivity.sessionElapsed > 4500 && MainActivity.sessionElapsed < 5500);
        tapOdd();
        assertEquals("Level 2", text(R.id.tvLevelOnGame));
        assertTrue("the clock starts again", MainActivity.sessionElapsed > 7000);
        // Another 7600 ms runs the clock out; by then the countdown has played the beep four
        // times.
        idle(7600);
        assertEquals(MainActivity.GAME_STATE_SHOWING_ANSWER, MainActivity.gameState);
        assertEquals(4, shadowOf(activity.dataManager.beepPool).getResourcePlaybacks(R.raw.soundeffect_simple_beep).size());
        idle(3500);
        assertEquals("Time out", popupText(R.id.tvResultText));
        assertEquals("Your record: Level 1", popupText(R.id.tvResultYourRecord));
    }

    @Test
    public void aMissInTimeModeLocksTouchesForAboutASecond() {
        start();
        click(R.id.btPlayTime);
        // Right after a miss the odd box is tapped, but the level stays 1; once 1100 ms have
        // passed the same tap counts.
        tapMiss();
        tapOdd();
        assertEquals("Level 1", text(R.id.tvLevelOnGame));
        idle(1100);
        tapOdd();
        assertEquals("Level 2", text(R.id.tvLevelOnGame));
    }

    @Test
    public void aCorrectTapAtLevel100ClearsTheGame() {
        start();
        click(R.id.btPlayTouch);
        // 99 correct taps take the game from level 1 to level 100.
        for (int level = 1; level < 100; level++) {
            tapOdd();
        }
        assertEquals("Level 100", text(R.id.tvLevelOnGame));
        // The correct tap at level 100 ends the game as cleared: there is no retry button, the
        // all-clear sound plays and the activity stays open.
        tapOdd();
        assertEquals("All clear!", popupText(R.id.tvResultText));
        assertEquals("Your record: Level 100", popupText(R.id.tvResultYourRecord));
        assertEquals(View.GONE, popup().getContentView().findViewById(R.id.btnRetry).getVisibility());
        assertTrue(shadowOf(activity.dataManager.allClearPool).wasResourcePlayed(R.raw.soundeffect_allclear));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void theEndPopupGoesBackOrRetriesFromLevel1() {
        start();
        click(R.id.btPlayTouch);
        tapOdd();
        for (int miss = 0; miss < 3; miss++) {
            tapMiss();
        }
        idle(3400);
        // Retry starts over at level 1 with three taps and the game state back to playing.
        popup().getContentView().findViewById(R.id.btnRetry).performClick();
        idle(100);
        assertFalse(popup().isShowing());
        assertEquals(MainActivity.GAME_STATE_PLAYING, MainActivity.gameState);
        assertEquals("Level 1", text(R.id.tvLevelOnGame));
        assertEquals(3, activity.getLevelIndexBase());
        for (int miss = 0; miss < 3; miss++) {
            tapMiss();
        }
        idle(3400);
        // This time the popup's home button is used; the menu keeps the record of 1 from the first
        // game.
        popup().getContentView().findViewById(R.id.btnBackToHome).performClick();
        idle(500);
        assertFalse(popup().isShowing());
        assertEquals(View.VISIBLE, activity.menuView.getVisibility());
        assertEquals("Tap mode best: level 1", text(R.id.tvUserLevelTouch));
    }

    @Test
    public void recordsAreKeptAndDataThatDoesNotVerifyIsWiped() {
        start();
        click(R.id.btPlayTime);
        tapOdd();
        tapOdd();
        activity.onBackPressed();
        restart();
        assertEquals("Time mode best: level 2", text(R.id.tvUserLevelTime));

        // Writes a raw value that the app's checks reject: on the next start the app shows the
        // data error dialog and wipes the time record to 0, and the dialog's button finishes the
        // activity.
        EncryptedPreferences.getInstance(activity, "MOC_SPRE").putLong("KEY_PREF_MAX_LEVEL_TIME_LIMIT", MainActivity.defaultLimit() + 35745L * 50);
        restart();
        AlertDialog terminate = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(terminate.isShowing());
        assertEquals("Game data error", ((TextView) shadowOf(terminate).getCustomTitleView()).getText().toString());
        assertEquals("Time mode best: level 0", text(R.id.tvUserLevelTime));
        terminate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anIdleTapBoardIsRelocatedInTheSameColour() {
        start();
        click(R.id.btPlayTouch);
        int colour = ColorBox.selectedIndex;
        Object board = activity.pendingGames;
        // After 38100 ms without a tap the tap board is moved. A tap while the move runs does not
        // count, and 1500 ms later the new board has the same colour.
        idle(38100);
        tapOdd();
        assertEquals("touches wait for the new board", "Level 1", text(R.id.tvLevelOnGame));
        idle(1500);
        assertNotSame(board, activity.pendingGames);
        assertEquals(colour, ColorBox.selectedIndex);
        tapOdd();
        assertEquals("Level 2", text(R.id.tvLevelOnGame));
    }

    @Test
    public void backQuitsAGameWithThePenaltyThenExitsOnASecondPress() {
        start();
        click(R.id.btPlayTouch);
        int colour = ColorBox.selectedIndex;
        idle(500);
        // Quitting a game with back counts as a miss for the board's colour: -1.5 is the miss
        // score at low levels, as scoreFor shows in RulesTest.
        activity.onBackPressed();
        assertEquals(View.VISIBLE, activity.menuView.getVisibility());
        assertEquals(-1.5f, ColorPalette.values[colour], 0.001f);
        // From the store, back returns to the menu. From the menu, back only shows a toast, and a
        // second press 2000 ms later finishes the activity.
        click(R.id.btMoveToStore);
        idle(500);
        activity.onBackPressed();
        assertEquals(View.VISIBLE, activity.menuView.getVisibility());
        idle(500);
        activity.onBackPressed();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        idle(2000);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aSecondBackPressAfterTheToastHasGoneDoesNotExit() {
        start();
        activity.onBackPressed();
        // Together with the test above, this places the end of the exit window between 2000 and
        // 2600 ms after the first press.
        idle(2600);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void resumeRebuildsTheTapBoardAtTheSameLevel() {
        start();
        click(R.id.btPlayTouch);
        tapOdd();
        int colour = ColorBox.selectedIndex;
        Object board = activity.pendingGames;
        // A pause and resume builds a new board at the same level and in the same colour, and play
        // goes on from there.
        controller.pause().resume();
        idle(100);
        assertNotSame(board, activity.pendingGames);
        assertEquals(colour, ColorBox.selectedIndex);
        assertEquals(2, activity.getCurrentLevel());
        tapOdd();
        assertEquals("Level 3", text(R.id.tvLevelOnGame));
    }

    @Test
    public void soundsPlayOnlyWhileSoundIsOn() {
        start();
        click(R.id.btPlayTouch);
        GameManager sounds = activity.dataManager;
        // The tick sound plays as soon as the game starts.
        assertTrue(shadowOf(sounds.tickPool).wasResourcePlayed(R.raw.soundeffect_tick));
        tapOdd();
        assertTrue(shadowOf(sounds.correctPool).wasResourcePlayed(R.raw.soundeffect_correct));
        tapMiss();
        assertTrue(shadowOf(sounds.notGoodPool).wasResourcePlayed(R.raw.soundeffect_notgood));
        tapMiss();
        tapMiss();
        assertTrue(shadowOf(sounds.outTouchPool).wasResourcePlayed(R.raw.soundeffect_outtouchcount));

        idle(3400);
        popup().getContentView().findViewById(R.id.btnRetry).performClick();
        // Sound is switched off from the game screen. clearPlayed drops earlier playbacks, so only
        // the next tap is checked.
        click(R.id.ibSoundOnOffOnGame);
        shadowOf(sounds.correctPool).clearPlayed();
        tapOdd();
        assertFalse(shadowOf(sounds.correctPool).wasResourcePlayed(R.raw.soundeffect_correct));
    }
}
