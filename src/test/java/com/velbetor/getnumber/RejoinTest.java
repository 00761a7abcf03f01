/*
 * Checks the Rejoin dialog of the command screen for kiosk 1001. A ticket the local server has
 * called gets rejoin_success and waits again, as wait_number 1 shows. An unknown code gets
 * no_number, and a ticket still waiting gets rejoin_fail.
 */
package com.velbetor.getnumber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RejoinTest extends AppTestBase {
    @Test
    public void aCalledTicketRejoinsItsQueue() throws Exception {
        String code = ticketCode("1001", "1");
        server.call("1");
        GetNumberCmdUILayoutActivity cmd = commandScreen("1001");
        assertEquals(my.getString(R.string.rejoin_success), codeDialog(cmd, "Rejoin", code));
        assertTrue(get("queuing_call.cgi?p=1001").startsWith("<queuing_call><sn_info><wait_number>1<"));
    }

    @Test
    public void anUnknownCodeOrAWaitingTicketCannotRejoin() throws Exception {
        String waiting = ticketCode("1001", "1");
        GetNumberCmdUILayoutActivity cmd = commandScreen("1001");
        assertEquals(my.getString(R.string.no_number), codeDialog(cmd, "Rejoin", "99999999"));
        assertEquals(my.getString(R.string.rejoin_fail), codeDialog(cmd, "Rejoin", waiting));
    }
}
