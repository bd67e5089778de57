package com.lorsalix.petlove.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorsalix.petlove.AppMain;
import com.lorsalix.petlove.AppTest;
import com.lorsalix.petlove.PetLoveUtils;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Statistics and crash dumps. */
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the sandbox StartTest uses: one server stand-in per sandbox
public class StatisticsTest extends AppTest {

    @Test
    public void eventsAndCrashDumpsReachTheServer() throws Exception {
        // An uncaught exception: the CrashHandler AppMain installed writes a dump.
        String mark = "crash-test-" + System.nanoTime();
        Thread crashing = new Thread(() -> { throw new IllegalStateException(mark); }, "Crashing");
        crashing.start();
        crashing.join();
        boolean dumped = false;
        for (File dump : new File(PetLoveUtils.APP_ROOT_DIR + "crash/").listFiles())
            dumped |= new String(Files.readAllBytes(dump.toPath()), StandardCharsets.UTF_8).contains(mark);
        assertTrue(dumped);

        // The next start sends the pending dump, and StatUploadThread commits and uploads the events.
        int events = server.statisticsEvents();
        startApp();
        waitFor("crash dump upload", () -> server.crashDumps().stream().anyMatch(d -> d.contains(mark)));
        waitFor("statistics upload", () -> server.statisticsEvents() > events);
    }

    @Test
    public void analyticsKeepsEventsAndUploadsOnlyCommittedOnes() {
        AppMain.getInstance().openPreferences();
        AppMain.getInstance().initialize(); // as EntranceAct does: PostApi's network manager
        String path = new File(PetLoveUtils.APP_ROOT_DIR, "stat-rule-" + System.nanoTime() + ".db").getPath();
        Analytics stat = new Analytics(path);
        stat.record("Before.Open"); // dropped: the database is not open yet
        stat.open();
        stat.record("A");
        stat.record("B", "text");
        stat.record("C", 3L);
        assertEquals(0, stat.upload()); // nothing committed yet
        stat.close();

        Analytics reopened = new Analytics(path);
        reopened.open();
        assertEquals(3, reopened.commit()); // kept in the file across close and open
        reopened.record("D");
        int before = server.statisticsEvents();
        assertEquals(3, reopened.upload());
        assertTrue(server.statisticsEvents() >= before + 3);
        assertEquals(0, reopened.upload()); // uploaded events are gone
        assertEquals(1, reopened.commit()); // D waits for the next round
        reopened.close();
    }
}
