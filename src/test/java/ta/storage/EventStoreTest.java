/*
 * Checks the SDK's event store through EventReporter. A tracked event lands in the database file
 * and is read back, while an event with an empty name is not kept. The database is closed again
 * once the worker goes idle. Past a size limit the oldest rows are dropped and the newest stay.
 */
package ta.storage;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import event.EventReporter;
import support.SdkTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class EventStoreTest extends SdkTestBase {

    @Test
    public void trackedEventsAreStoredAndDatabaseClosedWhenIdle() throws Exception {
        init();
        EventReporter.getInstance().track("ta_launch_event", "launch|850|1850");
        EventReporter.getInstance().track("", "dropped");
        settle();

        assertTrue(app.getDatabasePath("tanalytics.db").exists());
        assertEquals(List.of("ta_launch_event:launch|850|1850"), events());
        // The worker closes it from an idle handler, on its own thread.
        EventDatabase.DatabaseHelper helper = UploadScheduler.getInstance().eventStore.eventDatabase.databaseHelper;
        // Polls up to 100 times, 20 ms apart, so for about two seconds, until the helper's open
        // database field clears.
        for (int i = 0; i < 100 && ReflectionHelpers.getField(helper, "mDatabase") != null; i++) {
            Thread.sleep(20);
        }
        assertNull(ReflectionHelpers.getField(helper, "mDatabase"));
    }

    @Test
    public void pastTenMegabytesTheOldestHundredRowsGo() {
        init();
        // Each body is 102,400 characters, so 105 of them make 10,752,000, which is over ten
        // megabytes (10,485,760).
        String big = new String(new char[100 * 1024]).replace('\0', 'x');
        for (int i = 0; i < 105; i++) {
            EventReporter.getInstance().track("ta_http_event", i + "|" + big);
        }
        settle();

        List<String> left = events("ta_http_event");
        // Fewer than ten rows left means at least the hundred oldest went; the first survivor must
        // not be event 0, and the last must be event 104.
        assertTrue(String.valueOf(left.size()), left.size() < 10);
        assertFalse(left.get(0).startsWith("0|"));
        assertTrue(left.get(left.size() - 1).startsWith("104|"));
    }
}
