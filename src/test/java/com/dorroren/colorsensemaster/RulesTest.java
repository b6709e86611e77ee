/*
 * Checks the rules the game's classes follow, mostly by calling them directly. It covers colour
 * conversion and stepping in ColorState, and board sizes, hit testing and colour dealing in
 * ColorBox. It also covers the score table in GameView.scoreFor, level and tap bookkeeping on
 * MainActivity, the tamper checks of SecureValueManager and SecureCounter, and the stored forms
 * used by EncryptedPreferences and GameManager. Tests that need the activity call start() first;
 * the others work on the application context alone, with the base class clearing the
 * stored-preferences instance before each test.
 */
package com.dorroren.colorsensemaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/** The rules that the game's jobs rest on. */
public class RulesTest extends AppTestBase {
    final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void colourStatesConvertBetweenHsvAndRgbAndStepWithinRange() {
        // With false, the constructor takes hue, saturation and value. Hue 120 at full saturation
        // and value is pure green, and value 50 gives grey 0x7F, which is 255 halved and rounded
        // down.
        assertEquals(0xFF00FF00, new ColorState(120, 100, 100, false, "green").getArgb());
        assertEquals(0xFF7F7F7F, new ColorState(0, 0, 50, false, "grey").getArgb());

        // With true, it takes red, green and blue.
        ColorState red = new ColorState(255, 0, 0, true, "red");
        // A value step of 50 down halves red to 0x7F. A step of 60 up would pass 100, so value
        // stops at 100 and red is back to 0xFF.
        red.stepValue(50, false);
        assertEquals(0xFF7F0000, red.getArgb());
        red.stepValue(60, true);
        assertEquals("value stops at 100", 0xFFFF0000, red.getArgb());

        ColorState grey = new ColorState(0, 0, 80, false, "grey");
        // 80 + 30 would pass 100, so the shift goes down instead: 80 - 30 = 50, which gives grey
        // 0x7F.
        grey.shiftValue(30);
        assertEquals("a shift past 100 goes the other way", 0xFF7F7F7F, grey.getArgb());

        ColorState hue = new ColorState(235, 100, 100, false, "hue");
        // 235 + 10 = 245. Then 245 + 200 would pass 360, so hue stops at 360, the same colour as
        // 0.
        hue.adjustHue(10, true);
        assertEquals("blue hues are reachable", new ColorState(245, 100, 100, false, "").getArgb(), hue.getArgb());
        hue.adjustHue(200, true);
        assertEquals("hue stops at 360, which is red", 0xFFFF0000, hue.getArgb());

        ColorState channels = new ColorState(250, 10, 0, true, "channels");
        // Channel adjusts report whether anything changed. Red 250 + 10 stops at 255 and reports
        // true, and a further step reports false. Blue, already at 0, cannot go down, and green 10
        // - 20 stops at 0.
        assertTrue(channels.adjustRed(10, true));
        assertFalse("red is already 255", channels.adjustRed(1, true));
        assertFalse("blue is already 0", channels.adjustBlue(5, false));
        assertTrue(channels.adjustGreen(20, false));
        assertEquals(0xFFFF0000, channels.getArgb());
        assertTrue(channels.adjustGreen(255, true));
        channels.stepValue(50, false);
        // Green up to 255 makes yellow; a value step of 50 down then halves both channels, giving
        // 0x7F7F00.
        assertEquals("a channel step stays through a value step", 0xFF7F7F00, channels.getArgb());
    }

    /**
     * Returns the number of boxes fillBoard lays out, after checking that it reports success.
     */
    int boxesAt(int level, boolean useLevelA) {
        ArrayList<ColorBox> boxes = new ArrayList<>();
        assertTrue(ColorBox.fillBoard(boxes, level, useLevelA, false));
        return boxes.size();
    }

    @Test
    public void theGridGrowsWithTheLevelBand() {
        ColorBox.setBoardSize(300, 500);
        // Pairs of a level and its expected box count, taken at the edges of bands. Every count
        // listed is a square number, from 2x2 at level 2 up to 10x10.
        int[][] large = {{2, 4}, {3, 9}, {6, 9}, {7, 16}, {25, 25}, {26, 36}, {41, 49}, {60, 64}, {70, 81}, {71, 100}, {100, 100}};
        for (int[] band : large) {
            assertEquals("level " + band[0], band[1], boxesAt(band[0], true));
        }
        // With the other flag the bands differ: level 60 has 49 boxes here but 64 above.
        int[][] marked = {{4, 9}, {5, 16}, {11, 25}, {31, 36}, {60, 49}, {61, 64}, {80, 81}, {81, 100}};
        for (int[] band : marked) {
            assertEquals("marked level " + band[0], band[1], boxesAt(band[0], false));
        }
        // Levels outside 1 to 100, and a null list, make fillBoard fail.
        assertFalse(ColorBox.fillBoard(new ArrayList<ColorBox>(), 0, true, false));
        assertFalse(ColorBox.fillBoard(new ArrayList<ColorBox>(), 101, true, false));
        assertFalse(ColorBox.fillBoard(null, 1, true, false));
    }

    @Test
    public void theHitTestFindsTheOddBoxAndMissesTheGaps() {
        // On a 500 by 300 board, level 1 lays out a 2x2 grid whose box centres are the four points
        // below.
        ColorBox.setBoardSize(500, 300);
        ArrayList<ColorBox> boxes = new ArrayList<>();
        ColorBox.fillBoard(boxes, 1, true, false);
        int odd = 0;
        for (int[] centre : new int[][] {{75, 175}, {225, 175}, {75, 325}, {225, 325}}) {
            int hit = ColorBox.findBoxAt(boxes, centre[0], centre[1]);
            // findBoxAt returns either the same marker that boxAt treats as the odd box, or an
            // index of 0 or more for the other boxes; -1 means no box.
            odd += hit == -7769 ? 1 : 0;
            assertTrue(hit == -7769 || hit >= 0);
        }
        assertEquals("one odd box", 1, odd);
        assertEquals("the gap between boxes", -1, ColorBox.findBoxAt(boxes, 150, 175));
        assertEquals("above the board", -1, ColorBox.findBoxAt(boxes, 75, 50));
        // A point near a box's corner still hits that box.
        assertNotEquals("edges count", -1, ColorBox.findBoxAt(boxes, 147, 247));
    }

    @Test
    public void aColourIsNotDealtTwiceUntilLevel1AndARelocationKeepsIt() {
        ColorBox.setBoardSize(300, 500);
        Set<Integer> dealt = new HashSet<>();
        for (int level = 1; level <= 100; level++) {
            ColorBox.fillBoard(new ArrayList<ColorBox>(), level, true, false);
            // From level 1 to 100, each fill deals a colour index not yet dealt in the run.
            assertTrue(dealt.add(ColorBox.selectedIndex));
        }
        int colour = ColorBox.selectedIndex;
        // The last argument asks for a relocation, which keeps the colour already dealt.
        ColorBox.fillBoard(new ArrayList<ColorBox>(), 100, true, true);
        assertEquals(colour, ColorBox.selectedIndex);
    }

    @Test
    public void scoresFollowTheLevelBands() {
        int[] levels = {0, 10, 11, 20, 21, 30, 31, 40, 41, 50, 51, 60, 61, 70, 71, 80, 81, 90, 91, 100};
        // Correct scores rise by band: 0.1 up to level 10, 0.2 up to 20, 0.4 up to 30, 0.8 up to
        // 50, 1 up to 60, 1.5 up to 70, 2 up to 80, 3 up to 90 and 4 up to 100. Miss scores ease:
        // -1.5 up to 20, -1 up to 60 and -0.5 above that.
        double[] correct = {0.1, 0.1, 0.2, 0.2, 0.4, 0.4, 0.8, 0.8, 0.8, 0.8, 1, 1, 1.5, 1.5, 2, 2, 3, 3, 4, 4};
        double[] miss = {-1.5, -1.5, -1.5, -1.5, -1, -1, -1, -1, -1, -1, -1, -1, -0.5, -0.5, -0.5, -0.5, -0.5, -0.5, -0.5, -0.5};
        for (int i = 0; i < levels.length; i++) {
            assertEquals("level " + levels[i], correct[i], GameView.scoreFor(levels[i], true), 1e-9);
            assertEquals("level " + levels[i], miss[i], GameView.scoreFor(levels[i], false), 1e-9);
        }
    }

    @Test
    public void levelsEncodeAndDecodeFrom1To100AndLevel101IsGuarded() {
        start();
        // The default stored limit decodes to level 0.
        assertEquals(0, MainActivity.toLevel(MainActivity.defaultLimit()));
        assertEquals(100, MainActivity.defaultLevel());
        MainActivity.resetLevelOffset();
        for (int level = 1; level <= 100; level++) {
            assertEquals(level, activity.getCurrentLevel());
            assertEquals(level, MainActivity.toLevel(MainActivity.levelTimeLimit()));
            // Each valid advance moves the level up by one, and the encoded time limit decodes to
            // the same level.
            assertTrue(activity.advanceIfValid());
        }
        // Past level 100 no board is built and the toast shows the range error. A further advance
        // fails, sets the level to 0 and raises the alert dialog.
        assertFalse("no board above level 100", activity.startGame(false, false));
        assertEquals("[Err Code:02] Out of Level range.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.advanceIfValid());
        assertEquals(0, activity.getCurrentLevel());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void tapsLeftCountDownFrom3AndAFourthStepIsGuarded() {
        start();
        MainActivity.resetLevelBaseValue();
        for (int step = 0; step < 3; step++) {
            // The taps left and the other index move in step: 3 and 0, 2 and 1, 1 and 2, then taps
            // left reach 0 after the third step.
            assertEquals(3 - step, activity.getLevelIndexBase());
            assertEquals(step, activity.getLevelIndexAlt());
            activity.advanceLevelBaseStep();
        }
        assertEquals(0, activity.getLevelIndexBase());
        assertTrue(MainActivity.getLevelBaseValue() > MainActivity.getLowerLevelBound());
        // A fourth step wraps the taps left back to 3 and raises the alert dialog.
        activity.advanceLevelBaseStep();
        assertEquals(3, activity.getLevelIndexBase());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void theLevelLogVerifiesItsChecksumAndCatchesAChangedCopy() {
        SecureValueManager log = new SecureValueManager(context, "T");
        // A new log reports the same status code that checkAndRepair returns while the stored data
        // matches, and its value is 1 once multiplied by the divisor.
        assertEquals(-1114141, log.checkStatus());
        assertEquals(1, Math.round(log.getValue() * log.getDivisor()));
        log.storeChecksum(7);
        assertTrue(log.matchesChecksum(7));
        assertFalse(log.matchesChecksum(8));
        // checkAndRepair keeps the status and moves the value to 2.
        assertEquals(-1114141, log.checkAndRepair());
        assertEquals(2, Math.round(log.getValue() * log.getDivisor()));

        EncryptedPreferences store = EncryptedPreferences.getInstance(context, "MOC_SPRE");
        // Changing the stored key behind the log's back makes both the value and the status read
        // the next code down.
        store.putInt("SVM_STR_PREF_SEC_VAL1T", store.getInt("SVM_STR_PREF_SEC_VAL1T", 0) + 1000);
        assertEquals(-1114142, log.getValue(), 0);
        assertEquals(-1114142, log.checkAndRepair());
    }

    @Test
    public void theHighlightCounterStepsWithinItsLimitAndCatchesAChangedValue() {
        SecureCounter counter = new SecureCounter(context, "T");
        assertEquals("0", counter.getValueText());
        assertFalse(counter.hasExceeded());
        assertEquals(-1427177500, counter.tryDecrement());
        // The counts fit one per false step, five per true step and one taken by a successful
        // tryDecrement: 1 + 5 = 6, then 6 - 1 + 35 + 4 = 44.
        counter.stepWith(false);
        counter.stepWith(true);
        assertEquals("6", counter.getValueText());
        assertEquals(-1427177501, counter.tryDecrement());
        for (int big = 0; big < 7; big++) {
            counter.stepWith(true);
        }
        counter.stepWith(false);
        counter.stepWith(false);
        counter.stepWith(false);
        counter.stepWith(false);
        assertEquals("44", counter.getValueText());
        // checkKey accepts a key only while the count plus that key's amount stays within 50, and
        // it rejects keys it does not know.
        assertTrue("44 + 6 = 50", counter.checkKey(65303));
        assertFalse("44 + 15 > 50", counter.checkKey(65312));
        counter.stepWith(false);
        assertFalse("45 + 6 > 50", counter.checkKey(65303));
        assertFalse("no other key", counter.checkKey(65304));
        assertEquals(-1427177501, counter.getStatus());

        EncryptedPreferences store = EncryptedPreferences.getInstance(context, "MOC_SPRE");
        // A changed stored value moves the status to the next code down, and a new counter on the
        // same store resets to 0.
        store.putInt("SVMI_STR_SEC1_VT", store.getInt("SVMI_STR_SEC1_VT", 0) + 1);
        assertEquals(-1427177502, counter.getStatus());
        assertEquals("a changed counter starts again from 0", "0", new SecureCounter(context, "T").getValueText());
    }

    @Test
    public void encryptedPreferencesRoundTripAndStoreNoPlainText() {
        EncryptedPreferences store = EncryptedPreferences.getInstance(context, "MOC_SPRE");
        store.putInt("a", 42);
        store.putLong("b", -32564080L);
        store.putString2("c", "text");
        assertEquals(42, store.getInt("a", 0));
        assertEquals(-32564080L, store.getLong("b", 0));
        assertEquals("text", store.getString("c", null));
        SharedPreferences raw = context.getSharedPreferences("MOC_SPRE", Context.MODE_PRIVATE);
        // Neither the key nor the value is stored as plain text in the underlying preferences.
        assertFalse(raw.contains("a"));
        assertFalse(raw.getAll().containsValue("42"));
        // Removing a key, or storing null as its string, makes reads fall back to the default.
        store.remove2("a");
        store.putString2("c", null);
        assertEquals(-1, store.getInt("a", -1));
        assertEquals("none", store.getString("c", "none"));
    }

    @Test
    public void colourScoresAreStoredAsValidatedIntegers() {
        GameManager manager = new GameManager(context);
        SharedPreferences raw = context.getSharedPreferences("COMSPRE", Context.MODE_PRIVATE);
        // Scores are stored as score * 100 + 100, so 1100 loads as 10 and -4900 as -50. 135 is not
        // a multiple of 10 and 15200 is above 15100, so both load as 0.
        raw.edit().putInt("KEY_PREF_COLOR_SC0", 1100).putInt("KEY_PREF_COLOR_SC1", 135)
                .putInt("KEY_PREF_COLOR_SC2", 15200).putInt("KEY_PREF_COLOR_SC3", -4900).commit();
        manager.loadColorScores();
        assertEquals(10f, ColorPalette.values[0], 0f);
        assertEquals("not a multiple of 10", 0f, ColorPalette.values[1], 0f);
        assertEquals("above 15100", 0f, ColorPalette.values[2], 0f);
        assertEquals(-50f, ColorPalette.values[3], 0f);

        // On save, the out-of-range score of 200 is written as -50, stored as -4900, while 0.3 is
        // kept as 0.3 * 100 + 100 = 130.
        ColorPalette.values[4] = 200f;
        ColorPalette.values[5] = 0.3f;
        manager.saveColorScores();
        assertEquals("out of range saves as -50", -4900, raw.getInt("KEY_PREF_COLOR_SC4", 0));
        assertEquals(130, raw.getInt("KEY_PREF_COLOR_SC5", 0));
    }
}
