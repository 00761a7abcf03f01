/*
 * Drives LoadingCheck and LoadUrl through anonymous subclasses. Their callLoading returns a chosen
 * HTTP code, their callStatus appends to the statuses list and their callBack sets calledBack; the
 * test then compares the recorded sequence and the dialog text. It also checks the warning dialog
 * built by LoginActivity.showAlertDialog, and which downloads download_file_thread accepts, using
 * two local HTTP servers. Every run in a test shares statuses, so it is cleared before each
 * further run. Each run is followed by waitUntil on the expected list instead of being read at
 * once.
 */
package com.velbetor.getnumber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import velbetor.lib.LoadUrl;
import velbetor.lib.LoadingCheck;

public class LoadingTest extends AppTestBase {
    /**
     * Holds statuses in the order callStatus received them. Waits below need an exact size, so an
     * entry left from an earlier run would end a wait early or keep it from ending.
     */
    List<Integer> statuses = new ArrayList<>();
    boolean calledBack;
    /**
     * The anonymous callLoading reads this field when it runs, so it returns whatever check stored
     * last.
     */
    int result;

    Activity activity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    static long warnings() {
        // Counts every dialog shown since the test began, except progress dialogs. It is a running
        // total, so after the first run callers compare two readings.
        return ShadowDialog.getShownDialogs().stream().filter(d -> !(d instanceof ProgressDialog)).count();
    }

    void check(Context context, int result, boolean doNotWarning) {
        this.result = result;
        // The object is not kept: building it starts the run, and results come back only through
        // the three overrides.
        new LoadingCheck(context, "", true, true, doNotWarning) {
            public int callLoading() { return LoadingTest.this.result; }
            public void callStatus(int status) { statuses.add(status); }
            public void callBack() { calledBack = true; }
        };
        // The wait ends once LOAD_FINISH has been reported and exactly four statuses are in, which
        // every case calling check reaches.
        waitUntil(() -> statuses.contains(LoadingCheck.LOAD_FINISH) && statuses.size() == 4);
    }

    @Test
    public void loadingCheckReportsItsStatusesInOrderAndWarnsByHttpCode() {
        Activity activity = activity();
        check(activity, 200, false);
        // A 200 ends with 2 and runs callBack with no warning; the refused codes below end with 3
        // instead and never reach callBack.
        assertEquals(List.of(0, 1, 5, 2), statuses);
        assertTrue(calledBack);
        assertEquals(0, warnings());
        // Paired by index with messages: 404 shows http_not_found, 401 no_account, 400
        // http_bad_request and 408 connect_timeout, while 500 and 503 both show server_error.
        int[] codes = {404, 401, 400, 408, 500, 503};
        int[] messages = {R.string.http_not_found, R.string.no_account, R.string.http_bad_request, R.string.connect_timeout, R.string.server_error, R.string.server_error};
        for (int i = 0; i < codes.length; i++) {
            statuses.clear();
            calledBack = false;
            check(activity, codes[i], false);
            assertEquals(List.of(0, 1, 5, 3), statuses);
            assertFalse(calledBack);
            assertEquals(my.getString(messages[i]), latestDialogMessage());
        }
        // This is the total before the silent run: with doNotWarning true a 404 must add no
        // dialog. statuses is cleared so the wait counts to four again.
        long shown = warnings();
        statuses.clear();
        check(activity, 404, true);
        assertEquals(shown, warnings());
    }

    @Test
    public void withoutANetworkLoadingCheckSendsNothingAndSaysSo() {
        // With no active network info, the connectivity check finds no network.
        shadowOf((ConnectivityManager) my.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        new LoadingCheck(activity(), "", true) {
            // Adding -1 marks any call to callLoading, so the expected list at the end proves no
            // request was made.
            public int callLoading() { statuses.add(-1); return 200; }
            public void callStatus(int status) { statuses.add(status); }
            public void callBack() { calledBack = true; }
        };
        // The wait keys on the no_network message, because this run ends with three statuses, not
        // four.
        waitUntil(() -> my.getString(R.string.no_network).equals(latestDialogMessage()));
        // Status 1 never comes, and the run ends with 4 instead of the 2 or 3 seen after a reply.
        assertEquals(List.of(0, 5, 4), statuses);
    }

    @Test
    public void showAlertDialogBuildsAWarningWithOneButtonAtTheScreensFontSize() {
        LoginActivity login = start(LoginActivity.class, null);
        login.showAlertDialog("Check the cable");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(my.getString(R.string.warning), shadowOf(dialog).getTitle().toString());
        assertEquals("Check the cable", latestDialogMessage());
        assertEquals(View.VISIBLE, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        TextView message = dialog.findViewById(android.R.id.message);
        // Expected size is scaleFont times 60, cut to an int, then turned from sp into pixels by
        // scaledDensity. For example, scaleFont 0.75 gives 45 sp, which is 90 px at scaledDensity
        // 2; half a pixel is allowed for rounding.
        assertEquals((int) (login.ui.scaleFont * 60.0) * my.getResources().getDisplayMetrics().scaledDensity, message.getTextSize(), 0.5);
    }

    @Test
    public void loadUrlReportsFinishBeforeTheResult() {
        Activity activity = activity();
        // Unlike LoadingCheck, a 200 here ends with 3, not 2, and still runs callBack.
        new LoadUrl(activity, "", false) {
            public int callLoading() { return 200; }
            public void callStatus(int status) { statuses.add(status); }
            public void callBack() { calledBack = true; }
        };
        waitUntil(() -> statuses.size() == 4);
        assertEquals(List.of(0, 1, 5, 3), statuses);
        assertTrue(calledBack);
        statuses.clear();
        new LoadUrl(activity, "", false) {
            public int callLoading() { return 401; }
            public void callStatus(int status) { statuses.add(status); }
            public void callBack() { calledBack = false; }
        };
        // A 401 reports 4 twice after 5, so the wait counts to five, and the no_account warning is
        // shown as with LoadingCheck.
        waitUntil(() -> statuses.size() == 5);
        assertEquals(List.of(0, 1, 5, 4, 4), statuses);
        assertEquals(my.getString(R.string.no_account), latestDialogMessage());
    }

    @Test
    public void aDownloadSucceedsOnlyWithTheWholeAnnouncedBody() throws Exception {
        // Port 0 takes any free port. A response length of 0 makes the JDK server send the body
        // chunked, with no Content-Length, so this reply announces no size.
        HttpServer chunked = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        chunked.createContext("/", ex -> {
            ex.sendResponseHeaders(200, 0);
            ex.getResponseBody().write("no length".getBytes());
            ex.close();
        });
        chunked.start();
        String base = "http://127.0.0.1:" + server.getPort() + "/cgi-bin/getnumber.cgi?q=2&sn=1&filename=";
        // %2F is an encoded slash, so the first name is /layout/1.xml, a file the queue server
        // holds. The second is expected to fail, and the third points at the chunked server.
        String[] urls = {base + "%2Flayout%2F1.xml", base + "%2Fmissing", "http://127.0.0.1:" + chunked.getAddress().getPort() + "/"};
        boolean[] succeeds = {true, false, false};
        for (int i = 0; i < urls.length; i++) {
            File to = new File(my.getCacheDir(), "dl/" + i);
            List<String> calls = new ArrayList<>();
            download_file_thread dl = new download_file_thread(urls[i], to.getPath()) {
                public void callBack() { calls.add("back"); }
                public void callFail() { calls.add("fail"); }
            };
            dl.start();
            // join waits for the thread to end, so its callbacks are in calls before the list is
            // checked.
            dl.join();
            assertEquals(List.of(succeeds[i] ? "back" : "fail"), calls);
            assertEquals(succeeds[i], dl.isSuccess());
        }
        chunked.stop(0);
        // The bytes saved from the first URL must equal the served file's text.
        assertEquals(Files.readString(data.resolve("files/layout/1.xml")), Files.readString(new File(my.getCacheDir(), "dl/0").toPath()));
    }
}
