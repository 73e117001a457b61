package com.elderex.sdk.log;

import java.util.ArrayList;

/**
 * Receives a batch of log items read by {@link CollectLogData}.
 */
public interface LogBatchListener {
    /**
     * The items must be LogItem objects, since sendLogs copies them into a LogItem array.
     */
    void onLogBatch(ArrayList batchItems);
}
