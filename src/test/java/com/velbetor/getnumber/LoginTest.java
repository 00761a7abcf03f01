/*
 * Runs LoginActivity against the local queue server. The saved IP, port and ID fill the three
 * fields. A known ID downloads the session list and the files it names, parses both layouts and
 * opens GetNumberCmdUILayoutActivity. Refused or incomplete input keeps the login screen, with a
 * message or with focus on the field at fault. Other cases rewrite the server's replies through
 * proxy, hold back storage permission until a grant arrives, or edit cached and served layouts
 * between two logins to see which copy gets parsed.
 */
package com.velbetor.getnumber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class LoginTest extends AppTestBase {
    @Test
    public void startReadsTheSavedValuesAndDrawsTheLoginScreen() {
        // commit writes at once, before onCreate runs again, so the values are there for the
        // screen started next.
        my.getSharedPreferences(my.getPackageName(), Context.MODE_PRIVATE).edit()
                .putString("loginIP", "127.0.0.1").putString("loginPort", "18080").putString("loginID", "1001").commit();
        my.onCreate();
        LoginActivity login = start(LoginActivity.class, null);
        View main = login.findViewById(R.id.mainlayout);
        assertEquals(0xFF1B2838, color(main.getBackground()));
        List<EditText> fields = views(main, EditText.class, v -> true);
        assertEquals(List.of("127.0.0.1", "18080", "1001"), fields.stream().map(f -> f.getText().toString()).collect(Collectors.toList()));
        String[] titles = {"IP", "Port", "ID"};
        // Each title's parent's parent is the same row as its field's parent. The title fills the
        // width the field leaves in that row, to within one pixel.
        for (int i = 0; i < 3; i++) {
            View row = (View) fields.get(i).getParent();
            View title = (View) text(login, titles[i]).getParent();
            assertEquals(row, title.getParent());
            assertEquals(row.getWidth() - fields.get(i).getWidth(), title.getWidth(), 1);
        }
        ImageView button = views(main, ImageView.class, v -> true).get(0);
        assertEquals(0xFF2E7D32, color(button.getDrawable().getCurrent()));
        // A touch down at (5,5) switches the button to the darker 0xFF1B5E20, and a cancel brings
        // back 0xFF2E7D32.
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals(0xFF1B5E20, color(button.getDrawable().getCurrent()));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 5, 5, 0));
        assertEquals(0xFF2E7D32, color(button.getDrawable().getCurrent()));
    }

    @Test
    public void knownIdLogsInDownloadsAndStartsTheCommandScreen() {
        LoginActivity login = login("1001");
        File dir = new File(my.getAppExternalDir());
        // The session list is stored as the session id plus .list, beside the files it names.
        assertTrue(new File(dir, my.sessionData.id + ".list").isFile());
        for (String f : new String[] {"layout/0.xml", "layout/1.xml", "img/banner.png"}) assertTrue(f, new File(dir, f).isFile());
        assertEquals("layout", my.xmldataGetNumberCmdUI.nodeRoot.tag);
        assertEquals("10", my.xmldataGetNumberResultUI.nodeRoot.getNodeChildByTag("cdn").getAttributeValue("value"));
        assertEquals(String.valueOf(server.getPort()), my.sps.getString("loginPort", ""));
        assertEquals("1001", my.sps.getString("loginID", ""));
        // The animation is looked up by name in the platform's resources. The nonzero check keeps
        // the next comparison from passing on two zeros.
        int slideInRight = my.getResources().getIdentifier("slide_in_right", "anim", "android");
        assertTrue(slideInRight != 0);
        assertEquals(slideInRight, shadowOf(login).getPendingTransitionEnterAnimationResourceId());
        next(login, GetNumberCmdUILayoutActivity.class);
    }

    @Test
    public void refusedLoginsShowWhyAndStay() {
        // ID 9999 gets login_fail. Pressing the neutral button clears the third EditText, the ID
        // field, gives it focus and empties loginID.
        LoginActivity unknown = typeLogin("127.0.0.1", String.valueOf(server.getPort()), "9999");
        waitUntil(() -> my.getString(R.string.login_fail).equals(latestDialogMessage()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Runs what the click posted to the main looper before the field is read.
        shadowOf(Looper.getMainLooper()).idle();
        EditText id = views(unknown.getWindow().getDecorView(), EditText.class, v -> true).get(2);
        assertEquals("", id.getText().toString());
        assertTrue(id.isFocused());
        assertEquals("", my.loginID);

        // For ID 1003 the screen shows xml_content_error and starts no activity.
        LoginActivity noQueue = typeLogin("127.0.0.1", String.valueOf(server.getPort()), "1003");
        waitUntil(() -> my.getString(R.string.xml_content_error).equals(latestDialogMessage()));
        assertNull(shadowOf(noQueue).getNextStartedActivity());
    }

    @Test
    public void aListOfNamesWithoutLeadingSlashAndWithBlankLinesLoadsOnEveryLogin() throws Exception {
        // Replies to requests ending in list get a blank first line, and (?m) lets ^/ drop the
        // slash at every line start. For example, "/layout/0.xml <version>" becomes "layout/0.xml
        // <version>". Other replies pass unchanged.
        int port = proxy((request, reply) -> request.endsWith("list") ? "\n" + reply.replaceAll("(?m)^/", "") : reply);
        for (int i = 0; i < 2; i++) {
            // Cleared before each login, so the check below proves that this login parsed the
            // layout again.
            my.xmldataGetNumberCmdUI = null;
            next(login(port, "1001"), GetNumberCmdUILayoutActivity.class).finish();
            assertTrue(new File(my.getAppExternalDir(), "layout/0.xml").isFile());
            assertEquals("layout", my.xmldataGetNumberCmdUI.nodeRoot.tag);
        }
    }

    @Test
    public void aPortThatIsNoNumberEndsTheWait() {
        // A port of 80a ends with the wait dialog closed and no next screen.
        LoginActivity login = typeLogin("127.0.0.1", "80a", "1001");
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void anEmptyFieldGetsFocusAndNothingIsSent() {
        // With the port empty, the second EditText takes focus and loginXml is never created.
        LoginActivity login = typeLogin("127.0.0.1", "", "1001");
        assertTrue(views(login.getWindow().getDecorView(), EditText.class, v -> true).get(1).isFocused());
        assertNull(my.loginXml);
    }

    @Test
    public void withoutStoragePermissionLoginAsksAndGoesOnOnceGranted() {
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        // Both storage permissions are denied, so the login requests exactly these two instead of
        // going on.
        shadowOf((Application) my).denyPermissions(storage);
        LoginActivity login = typeLogin("127.0.0.1", String.valueOf(server.getPort()), "1001");
        assertEquals(List.of(storage), List.of(shadowOf(login).getLastRequestedPermission().requestedPermissions));
        // Takes any start recorded so far off the queue, so the check at the end sees only a start
        // made after the grant.
        shadowOf(login).getNextStartedActivity();
        assertNull(my.loginXml);
        grantStorage();
        // The grant is delivered by calling the callback directly, with both results granted.
        login.onRequestPermissionsResult(100, storage, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        awaitStart(login);
        next(login, GetNumberCmdUILayoutActivity.class);
    }

    @Test
    public void loggingInAgainFetchesOnlyChangedEntriesAndParsesTheCachedLayouts() throws Exception {
        login("1001");
        // The cached 0.xml is edited locally and the served 1.xml on the server, whose list entry
        // changes with the file's bytes. The second login must keep the first file and fetch the
        // second, so sn reads the edited 0 and cdn the server's new 7.
        Path cached = new File(my.getAppExternalDir(), "layout/0.xml").toPath();
        Files.writeString(cached, Files.readString(cached).replace("<sn value=\"1\"/>", "<sn value=\"0\"/>"));
        Path served = data.resolve("files/layout/1.xml");
        Files.writeString(served, Files.readString(served).replace("<cdn value=\"10\"/>", "<cdn value=\"7\"/>"));
        login("1001");
        assertEquals("0", my.xmldataGetNumberCmdUI.nodeRoot.getNodeChildByTag("sn").getAttributeValue("value"));
        assertEquals("7", my.xmldataGetNumberResultUI.nodeRoot.getNodeChildByTag("cdn").getAttributeValue("value"));
        // No .orig copy of the session list is left after the second login.
        assertFalse(new File(my.getSessionIdList() + ".orig").exists());
    }
}
