/*
 * Tests the double-back exit on the login screen. A first back shows a toast and keeps the screen.
 * A second back within two seconds finishes it, saves loginIP to the preferences and kills the
 * process. A second back after the window only asks again.
 */
package com.velbetor.getnumber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

public class BackKeyTest extends AppTestBase {
    /**
     * Calls onKeyDown directly instead of dispatching through the window.
     */
    static void back(KeyEventActivity activity) {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void aSecondBackWithinTwoSecondsSavesAndExits() {
        // A known value, so the save to preferences can be checked after exit.
        my.loginIP = "10.0.0.5";
        LoginActivity login = start(LoginActivity.class, null);
        back(login);
        assertEquals(my.getString(R.string.press_again_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        back(login);
        assertTrue(login.isFinishing());
        assertEquals("10.0.0.5", my.sps.getString("loginIP", ""));
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void afterTwoSecondsBackAsksAgain() throws InterruptedException {
        LoginActivity login = start(LoginActivity.class, null);
        back(login);
        // 2300 ms passes the two-second window with margin; the reset then makes the next assert
        // see only the toast from the second back.
        Thread.sleep(2300);
        ShadowToast.reset();
        back(login);
        assertEquals(my.getString(R.string.press_again_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
    }
}
