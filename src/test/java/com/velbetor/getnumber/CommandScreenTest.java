/*
 * Tests the command screen built from the layout that the test server sends for kiosk 1001. One
 * test checks that each node becomes a view with its colour. One checks positions and sizes
 * against the screen scale and that every label fits its frame. Others check that the tap lock
 * survives a stop and restart, that root switches hide buttons, that missing layout data returns
 * to login, and how the keypad edits the input.
 */
package com.velbetor.getnumber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Paint;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import velbetor.lib.XmlData;

public class CommandScreenTest extends AppTestBase {
    /**
     * Keys carry their number as tag: 1 to 9 type digits, 10 types 0, 11 deletes.
     */
    static View frame(GetNumberCmdUILayoutActivity cmd, int tag) {
        return views(cmd.getWindow().getDecorView(), View.class, v -> Integer.valueOf(tag).equals(v.getTag())).get(0);
    }

    @Test
    public void everyNodeOfTheLayoutBecomesItsView() {
        GetNumberCmdUILayoutActivity cmd = commandScreen("1001");
        // color reads a ColorDrawable directly, or the top-left pixel of a bitmap background.
        assertEquals(0xFFEF6C00, color(((View) text(cmd, "Take a number").getParent()).getBackground()));
        assertEquals(1, views(cmd.getWindow().getDecorView(), TextView.class, v -> "Last 3 digits of your phone".contentEquals(v.getHint() == null ? "" : v.getHint())).size());
        View panel = (View) frame(cmd, 1).getParent();
        assertEquals(0xFF37474F, color(panel.getBackground()));
        // All eleven keys share one panel; only key 11, the delete key, has its own colour.
        for (int key = 1; key <= 11; key++) {
            assertEquals(panel, frame(cmd, key).getParent());
            assertEquals(key == 11 ? 0xFFA1887F : 0xFF546E7A, color(frame(cmd, key).getBackground()));
        }
        for (String queue : new String[] {"General", "Cashier"}) {
            View button = tappable(cmd, queue);
            assertEquals(0xFF1565C0, color(button.getBackground()));
            assertEquals(1, views(button, TextView.class, v -> v.getText().toString().startsWith("Waiting:")).size());
        }
        assertEquals(View.VISIBLE, tappable(cmd, "Report in").getVisibility());
        assertEquals(0xFF2E7D32, color(tappable(cmd, "Report in").getBackground()));
        assertEquals(View.VISIBLE, tappable(cmd, "Rejoin").getVisibility());
        assertNull(((View) text(cmd, "Thank you").getParent()).getBackground());
    }

    @Test
    public void layoutFollowsTheScreenScaleAndTextsFitTheirFrames() {
        GetNumberCmdUILayoutActivity cmd = commandScreen("1001");
        int width = cmd.findViewById(R.id.mainlayout).getWidth();
        // The EditText sits two frames deep; the outer frame is the one the layout places.
        View input = (View) input(cmd).getParent().getParent();
        int[] at = new int[2];
        input.getLocationInWindow(at);
        // Allowing one pixel for rounding, the input frame starts at 10% of the main width and
        // spans 80%.
        assertEquals(width * 0.10, at[0], 1);
        assertEquals(width * 0.80, input.getWidth(), 1);
        View button = tappable(cmd, "General");
        TextView upper = text(cmd, "General");
        TextView lower = count(cmd, "General");
        // The get-number button is split 55% for its name and 45% for the wait count, and the
        // lower part ends at the button's bottom.
        assertEquals(button.getHeight() * 0.55, ((View) upper.getParent()).getHeight(), 1);
        assertEquals(button.getHeight() * 0.45, ((View) lower.getParent()).getHeight(), 1);
        assertEquals(button.getHeight(), ((View) lower.getParent()).getBottom(), 1);
        for (TextView label : new TextView[] {text(cmd, "Take a number"), upper, lower, text(cmd, "Thank you")}) {
            Paint paint = label.getPaint();
            // Width and font height must fit the frame; the extra pixel on height allows for
            // rounding in the text-size calculation.
            assertTrue(paint.measureText(label.getText().toString()) <= label.getWidth());
            assertTrue(paint.getFontMetrics().bottom - paint.getFontMetrics().top <= label.getHeight() + 1);
        }
    }

    @Test
    public void tapsWorkAgainAfterTheScreenStopsWithinASecondOfOne() {
        // A controller is kept so that the test can drive the activity's lifecycle.
        ActivityController<GetNumberCmdUILayoutActivity> controller = Robolectric.buildActivity(GetNumberCmdUILayoutActivity.class,
                shadowOf(login("1001")).getNextStartedActivity()).setup();
        unlockTaps();
        tappable(controller.get(), "Report in").performClick();
        android.app.AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        first.dismiss();
        // The stop and restart happen before the lock from the first tap has run out, and a new
        // one-second lock follows the resume.
        controller.pause().stop().restart().resume();
        unlockTaps();
        tappable(controller.get(), "Report in").performClick();
        // A different dialog proves that the second tap was taken and not swallowed by a lock left
        // from before the stop.
        assertNotSame(first, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void rootSwitchesHideButtonsAndNoLayoutGoesBackToLogin() {
        // Finishing the first screen keeps the layout data in the application object, so its root
        // nodes can be edited before a fresh start.
        next(login("1001"), GetNumberCmdUILayoutActivity.class).finish();
        XmlData.DataNode root = my.xmldataGetNumberCmdUI.nodeRoot;
        root.getNodeChildByTag("wci").attributes.get("value").value = "0";
        root.getNodeChildByTag("rjq").attributes.get("value").value = "0";
        GetNumberCmdUILayoutActivity hidden = start(GetNumberCmdUILayoutActivity.class, null);
        assertEquals(View.GONE, ((View) text(hidden, "Report in").getParent()).getVisibility());
        assertEquals(View.GONE, ((View) text(hidden, "Rejoin").getParent()).getVisibility());

        // Without layout data the screen goes back: it uses the slide-in-from-left transition and
        // starts the login screen.
        my.xmldataGetNumberCmdUI = null;
        GetNumberCmdUILayoutActivity empty = start(GetNumberCmdUILayoutActivity.class, null);
        assertEquals(android.R.anim.slide_in_left, shadowOf(empty).getPendingTransitionEnterAnimationResourceId());
        next(empty, LoginActivity.class);
    }

    @Test
    public void keypadTypesUpToThreeDigitsAndBackspaceRemovesTheLast() {
        GetNumberCmdUILayoutActivity cmd = commandScreen("1001");
        TextView input = input(cmd);
        float hintSize = input.getTextSize();
        // Key 10 types 0, and the fourth digit is dropped once three are in, giving 120.
        for (int key : new int[] {1, 2, 10, 4}) key(cmd, key);
        assertEquals("120", input.getText().toString());
        key(cmd, 11);
        assertEquals("12", input.getText().toString());
        // Deleting on an already empty input leaves it empty without failing.
        key(cmd, 11);
        key(cmd, 11);
        key(cmd, 11);
        assertEquals("", input.getText().toString());
        // Once the input is empty again, its text size returns to the size it had while showing
        // the hint.
        assertEquals(hintSize, input.getTextSize(), 0.01);
    }
}
