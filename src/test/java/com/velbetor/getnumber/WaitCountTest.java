/*
 * Times the waiting counts on the command screen of kiosk 1001 under the Robolectric clock. The
 * first fetch comes at once and the next one 5000 ms later. A failed fetch delays the one after
 * it, and a paused screen stops fetching.
 */
package com.velbetor.getnumber;

import static org.junit.Assert.assertEquals;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;

import queueserver.QueueServer;

public class WaitCountTest extends AppTestBase {
    /**
     * Takes a ticket in General: its count stays at 0 for quietMillis and shows 1 once the poll due
     * restMillis later has run.
     */
    void newTicketShowsAfter(GetNumberCmdUILayoutActivity cmd, int quietMillis, int restMillis) throws Exception {
        ticketCode("1001", "1");
        idleFor(quietMillis);
        settle();
        assertEquals("Waiting:0", count(cmd, "General").getText().toString());
        idleFor(restMillis);
        waitUntil(() -> count(cmd, "General").getText().toString().equals("Waiting:1"));
    }

    @Test
    public void countsAreFetchedAtOnceAndEveryFiveSeconds() throws Exception {
        // A queue 2 ticket taken before the screen opens shows under Cashier on the first fetch.
        ticketCode("1001", "2");
        GetNumberCmdUILayoutActivity cmd = commandScreen("1001");
        waitUntil(() -> count(cmd, "Cashier").getText().toString().equals("Waiting:1"));
        assertEquals("Waiting:0", count(cmd, "General").getText().toString());
        newTicketShowsAfter(cmd, 4900, 100);
    }

    @Test
    public void aFailedFetchBacksOffAndPausingStopsThePolling() throws Exception {
        GetNumberCmdUILayoutActivity cmd = commandScreen("1001");
        waitUntil(() -> count(cmd, "General").getText().toString().equals("Waiting:0"));
        int port = server.getPort();
        // The poll due at 5000 ms fails. The new server reuses the port with fresh state, and its
        // next ticket shows only after 6000 ms instead of 5000.
        server.stop();
        idleFor(5000);
        settle();
        server = new QueueServer(port, data);
        newTicketShowsAfter(cmd, 5000, 1000);

        InstrumentationRegistry.getInstrumentation().callActivityOnPause(cmd);
        ticketCode("1001", "1");
        idleFor(10000);
        settle();
        // The count is still 1 after ten seconds, so the ticket taken after the pause was never
        // fetched.
        assertEquals("Waiting:1", count(cmd, "General").getText().toString());
    }
}
