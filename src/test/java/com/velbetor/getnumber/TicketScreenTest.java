/*
 * Opens the ticket screen by taking a General ticket on the command screen for kiosk 1001. It then
 * checks the printed lines and the QR image. It also checks the ten-second countdown back to the
 * command screen, the Back tap, the QR host taken from the server, and the fallback to login when
 * no result layout is loaded.
 */
package com.velbetor.getnumber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;

public class TicketScreenTest extends AppTestBase {
    GetNumberResultUILayoutActivity ticketScreen() {
        GetNumberCmdUILayoutActivity cmd = commandScreen("1001");
        takeNumber(cmd, "General", 1, 2, 3);
        awaitStart(cmd);
        return next(cmd, GetNumberResultUILayoutActivity.class);
    }

    @Test
    public void theTicketShowsTimeNumberQueueCodeAndQrCode() {
        GetNumberResultUILayoutActivity ticket = ticketScreen();
        assertTrue(text(ticket, "Time: ").getText().toString().matches("Time: \\d\\d/\\d\\d \\d\\d:\\d\\d"));
        assertEquals("No. 1", text(ticket, "No. ").getText().toString());
        assertEquals("Queue: General", text(ticket, "Queue: ").getText().toString());
        assertEquals("Code: " + my.rk, text(ticket, "Code: ").getText().toString());
        // The QR image is the first view whose background bitmap is at least 100 pixels wide.
        // Bitmap filtering is off, so scaling does not blur its modules, and no file is left at
        // qrcode_path.
        View image = views(ticket.getWindow().getDecorView(), View.class, v -> v.getBackground() instanceof BitmapDrawable
                && ((BitmapDrawable) v.getBackground()).getBitmap().getWidth() >= 100).get(0);
        assertFalse(((BitmapDrawable) image.getBackground()).isFilterBitmap());
        assertFalse(new File(my.qrcode_path).exists());
    }

    @Test
    public void theBackButtonCountsDownAndReturnsAtZeroOnlyOnce() {
        GetNumberResultUILayoutActivity ticket = ticketScreen();
        TextView back = text(ticket, "Back in");
        assertEquals("Back in 10", back.getText().toString());
        // The count drops by one each second: 9 after 1000 ms and 0 after 10000 ms. Once the
        // command screen starts, five more seconds leave it at 0 with no second start.
        idleFor(1000);
        assertEquals("Back in 9", back.getText().toString());
        idleFor(9000);
        assertEquals("Back in 0", back.getText().toString());
        awaitStart(ticket);
        next(ticket, GetNumberCmdUILayoutActivity.class);
        idleFor(5000);
        assertEquals("Back in 0", back.getText().toString());
        assertNull(shadowOf(ticket).getNextStartedActivity());
    }

    @Test
    public void tappingBackFetchesTheWaitCountsAndReturns() throws Exception {
        GetNumberResultUILayoutActivity ticket = ticketScreen();
        // A second ticket in queue 1, after the screen's own, makes the wait count fetched on Back
        // read 2.
        ticketCode("1001", "1");
        tappable(ticket, "Back").performClick();
        awaitStart(ticket);
        assertEquals("2", my.xmldataWaitAmount.nodeRoot.getNodeChildByTag("sn_info.wait_number").data);
        next(ticket, GetNumberCmdUILayoutActivity.class);
    }

    @Test
    public void theQrCodeTakesTheHostTheServerGivesAsText() throws Exception {
        // Strips the value attribute from qrcode_ip and qrcode_port, leaving host and port only as
        // element text, which must still be read.
        int port = proxy((request, reply) -> reply.replaceAll("<qrcode_(ip|port) value=\"[^\"]*\">", "<qrcode_$1>"));
        GetNumberCmdUILayoutActivity cmd = commandScreen(port, "1001");
        takeNumber(cmd, "General", 1, 2, 3);
        awaitStart(cmd);
        assertEquals("127.0.0.1", my.qrcode_ip);
        assertEquals(String.valueOf(server.getPort()), my.qrcode_port);
    }

    @Test
    public void withoutALayoutTheTicketScreenGoesBackToLogin() {
        ticketScreen().finish();
        // Without a parsed result layout, the ticket screen hands over to LoginActivity.
        my.xmldataGetNumberResultUI = null;
        next(start(GetNumberResultUILayoutActivity.class, null), LoginActivity.class);
    }
}
