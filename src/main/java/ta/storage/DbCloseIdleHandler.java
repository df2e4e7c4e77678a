/*
 * Closes the event database helper whenever the worker's message queue runs out of due messages;
 * returning true keeps this hook registered for every later idle period.
 */
package ta.storage;

import android.os.MessageQueue;

public class DbCloseIdleHandler implements MessageQueue.IdleHandler {
    public final UploadScheduler scheduler;

    public DbCloseIdleHandler(UploadScheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public boolean queueIdle() {
        EventDatabase eventDatabase = scheduler.eventStore.eventDatabase;
        try {
            eventDatabase.databaseHelper.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }
}
