package com.dorroren.colorsensemaster;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dorroren.colorsensemaster.billing.BillingHelper;
import com.google.android.gms.games.Games;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** Starts the app as the launcher does and drives it through its own views. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void clearStaticState() {
        // The app's statics outlive a test: each test starts from no stored data and no game.
        ReflectionHelpers.setStaticField(EncryptedPreferences.class, "instance", null);
        MainActivity.tapMode = false;
        ColorBox.markingMode = false;
        PurchaseManager.purchaseInProgress = false;
        Games.Leaderboards.submitted.clear();
        // The fake clock starts near 0; the app's click and back-press timers expect a real one.
        idle(3000);
    }

    @After
    public void stopPaying() {
        BillingHelper.setPaying(false);
    }

    /** Starts the activity that the launcher's intent names, as the launcher does. */
    MainActivity start() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        idle(100);
        return activity;
    }

    /** Starts again from stored data, as after the app was closed. */
    MainActivity restart() {
        controller.pause().stop().destroy();
        ReflectionHelpers.setStaticField(EncryptedPreferences.class, "instance", null);
        return start();
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A click as a user makes it, some time after the last one. */
    void click(int id) {
        idle(500);
        assertTrue(activity.findViewById(id).performClick());
        idle(100);
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Where on the game view the app's own hit test finds the odd box (odd) or another box. */
    int[] boxAt(boolean odd) {
        for (int y = 0; y < activity.gameView.getHeight(); y += 4) {
            for (int x = 0; x < activity.gameView.getWidth(); x += 4) {
                int hit = ColorBox.findBoxAt(activity.pendingGames, x, y);
                if (odd ? hit == -7769 : hit >= 0) {
                    return new int[] {x + 2, y + 2};
                }
            }
        }
        throw new AssertionError("no such box on the board");
    }

    void touch(int[] point) {
        idle(100);
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point[0], point[1], 0);
        activity.gameView.dispatchTouchEvent(down);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, point[0], point[1], 0);
        activity.gameView.dispatchTouchEvent(up);
        idle(100);
    }

    void tapOdd() {
        touch(boxAt(true));
    }

    void tapMiss() {
        touch(boxAt(false));
    }

    PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    String popupText(int id) {
        return ((TextView) popup().getContentView().findViewById(id)).getText().toString();
    }
}
