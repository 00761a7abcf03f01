/*
 * Tests taking a ticket from the keypad and the get-number buttons. After each tap, the test reads
 * the queue server's state with its own requests as another client.
 */
package com.velbetor.getnumber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.widget.TextView;

import org.junit.Test;

public class GetNumberTest extends AppTestBase {
    @Test
    public void aTicketIsTakenItsQrCodeWrittenAndTheTicketScreenStarted() throws Exception {
        GetNumberCmdUILayoutActivity cmd = commandScreen("1001");
        takeNumber(cmd, "Cashier", 5, 5, 5);
        awaitStart(cmd);
        assertEquals("1", my.my_number);
        assertEquals("Cashier", my.guest);
        // The second queue, Cashier, now has one waiting while the first still has none.
        assertTrue(get("queuing_call.cgi?p=1001").contains("<sn_info><wait_number>0</wait_number></sn_info><sn_info><wait_number>1</wait_number>"));
        // The ticket is registered under the key the app received, with number 1.
        assertTrue(get("ticket_register.cgi?q=2&appid=1001&key=" + my.rk).contains("<number value=\"1\"/>"));
        Bitmap qr = BitmapFactory.decodeFile(my.qrcode_path);
        assertTrue(qr.getWidth() >= 100);
        int dark = 0;
        // Counts black pixels on the middle row; requiring more than 10 dark and more than 10
        // light ones shows the code is drawn rather than blank or solid.
        for (int x = 0; x < qr.getWidth(); x++) if (qr.getPixel(x, qr.getHeight() / 2) == Color.BLACK) dark++;
        assertTrue(dark > 10 && dark < qr.getWidth() - 10);
        next(cmd, GetNumberResultUILayoutActivity.class);
    }

    @Test
    public void withPhoneDigitsOnEachNeedsThreeDigits() throws Exception {
        GetNumberCmdUILayoutActivity cmd = commandScreen("1001");
        // Two digits are too few: a prompt shows, no reply is stored and the server's counts stay
        // at zero.
        takeNumber(cmd, "General", 1, 2);
        assertEquals(my.getString(R.string.input_phone_plz), latestDialogMessage());
        assertNull(my.getNumberXml);
        assertTrue(get("queuing_call.cgi?p=1001").startsWith("<queuing_call><sn_info><wait_number>0<"));
    }

    @Test
    public void onAPosPrinterKioskItStaysClearsTheDigitsAndRefreshesTheCounts() {
        // On kiosk 1002 the app stays on the command screen after a ticket, so no screen is
        // started and the count updates in place.
        GetNumberCmdUILayoutActivity cmd = commandScreen("1002");
        TextView input = input(cmd);
        takeNumber(cmd, "General", 7);
        TextView count = count(cmd, "General");
        // The count label changes only after the refresh request returns, hence the wait.
        waitUntil(() -> count.getText().toString().equals("Waiting:1"));
        assertEquals("", input.getText().toString());
        assertEquals("1", my.my_number);
        assertNull(shadowOf(cmd).getNextStartedActivity());
    }
}
