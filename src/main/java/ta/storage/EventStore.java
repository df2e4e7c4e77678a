/*
 * Wraps EventDatabase for the scheduler on the events table, opening "tanalytics.db" through the
 * app context from TaContext; both calls log exceptions and swallow them.
 */
package ta.storage;

import com.transsion.mi.sdk.ta.analytics.bean.TaDatabaseBean;
import com.transsion.mi.sdk.ta.core.utils.L;
import com.transsion.mi.sdk.ta.core.utils.TaContext;

public class EventStore {
    public EventDatabase eventDatabase;

    public EventStore() {
        eventDatabase = new EventDatabase(TaContext.getContext(), "tanalytics.db");
    }

    public void markEventsUploading(long lastDbId, long lastCreateTime, boolean uploading) {
        try {
            eventDatabase.markUploading(EventDatabase.TableName.EVENTS, lastDbId, lastCreateTime, uploading);
        } catch (Exception e) {
            L.e("cleanupEvents Exception" + e);
        }
    }

    /**
     * Returns null on any failure, so the caller must check before reading the bean.
     */
    public TaDatabaseBean queryEvents(long lastDbId, long lastCreateTime, int queryCount) {
        try {
            return eventDatabase.queryEvents(EventDatabase.TableName.EVENTS, lastDbId,lastCreateTime,queryCount);
        } catch (Exception exception) {
            L.e("cleanupEvents Exception" + exception);
            return null;
        }
    }
}
