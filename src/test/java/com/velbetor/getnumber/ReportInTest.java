/*
 * Checks the message the Report in dialog of the command screen shows for each answer of the local
 * queue server. It also covers a server whose ticket_register replies are withheld through proxy,
 * and an empty code.
 */
package com.velbetor.getnumber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.robolectric.shadows.ShadowAlertDialog;

import org.junit.Test;

public class ReportInTest extends AppTestBase {
    String answer(int number, int message) {
        // Puts the number first, then the number string, a line break and the message. For
        // example, answer(2, R.string.report_success) is "2", the number text, a new line, then
        // the success text.
        return number + my.getString(R.string.number) + "\n" + my.getString(message);
    }

    @Test
    public void reportingInATicketShowsSuccessWithItsNumber() throws Exception {
        // A first ticket in queue 1 makes the one reported here number 2.
        ticketCode("1001", "1");
        String code = ticketCode("1001", "1");
        GetNumberCmdUILayoutActivity cmd = commandScreen("1001");
        assertEquals(answer(2, R.string.report_success), codeDialog(cmd, "Report in", code));
    }

    @Test
    public void eachAnswerOfTheServerShowsItsMessage() throws Exception {
        String reported = ticketCode("1001", "1");
        String called = ticketCode("1001", "1");
        String elsewhere = ticketCode("1002", "2");
        GetNumberCmdUILayoutActivity cmd = commandScreen("1001");
        codeDialog(cmd, "Report in", reported);
        assertEquals(answer(1, R.string.reported_already), codeDialog(cmd, "Report in", reported));
        // Two calls pass both tickets of queue 1, so reporting called gets is_over_number with its
        // number 2.
        server.call("1");
        server.call("1");
        assertEquals(answer(2, R.string.is_over_number), codeDialog(cmd, "Report in", called));
        // A ticket taken at kiosk 1002 gives report_fail, with its number 1.
        assertEquals(answer(1, R.string.report_fail), codeDialog(cmd, "Report in", elsewhere));
        assertEquals(my.getString(R.string.no_number), codeDialog(cmd, "Report in", "99999999"));
    }

    @Test
    public void aServerWithoutReportInSaysNotFound() throws Exception {
        // Returning null for every ticket_register request makes the dialog show http_not_found.
        int port = proxy((request, reply) -> request.contains("ticket_register") ? null : reply);
        GetNumberCmdUILayoutActivity cmd = commandScreen(port, "1001");
        assertEquals(my.getString(R.string.http_not_found), codeDialog(cmd, "Report in", "123456"));
    }

    @Test
    public void anEmptyCodeSendsNothing() {
        GetNumberCmdUILayoutActivity cmd = commandScreen("1001");
        unlockTaps();
        tappable(cmd, "Report in").performClick();
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        // The same dialog is still the latest, so confirming an empty code opened no new one.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }
}
