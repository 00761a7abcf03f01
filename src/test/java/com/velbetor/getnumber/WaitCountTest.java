package com.velbetor.getnumber;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.test.platform.app.InstrumentationRegistry;

import java.time.Duration;

import org.junit.Test;

import queueserver.QueueServer;

public class WaitCountTest extends AppTestBase {
    static void idleFor(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void countsAreFetchedAtOnceAndEveryFiveSeconds() throws Exception {
        ticketCode("1001", "2");
        GetNumberCmdUILayoutActivity cmd = commandScreen("1001");
        waitUntil(() -> count(cmd, "Cashier").getText().toString().equals("Waiting:1"));
        assertEquals("Waiting:0", count(cmd, "General").getText().toString());
        ticketCode("1001", "1");
        idleFor(4900);
        settle();
        assertEquals("Waiting:0", count(cmd, "General").getText().toString());
        idleFor(100);
        waitUntil(() -> count(cmd, "General").getText().toString().equals("Waiting:1"));
    }

    @Test
    public void aFailedFetchBacksOffAndPausingStopsThePolling() throws Exception {
        GetNumberCmdUILayoutActivity cmd = commandScreen("1001");
        waitUntil(() -> count(cmd, "General").getText().toString().equals("Waiting:0"));
        int port = server.getPort();
        server.stop();
        idleFor(5000);
        settle();
        server = new QueueServer(port, data);
        ticketCode("1001", "1");
        idleFor(5000);
        settle();
        assertEquals("Waiting:0", count(cmd, "General").getText().toString());
        idleFor(1000);
        waitUntil(() -> count(cmd, "General").getText().toString().equals("Waiting:1"));

        InstrumentationRegistry.getInstrumentation().callActivityOnPause(cmd);
        ticketCode("1001", "1");
        idleFor(10000);
        settle();
        assertEquals("Waiting:1", count(cmd, "General").getText().toString());
    }
}
