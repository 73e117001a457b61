package com.elderex.sdk.log;

import android.content.Context;

import com.google.gson.Gson;
import com.elderex.sdk.implementation.ElderexSDK;
import com.elderex.sdk.obfuscated.LogPayload;
import com.elderex.sdk.util.Network;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Sends the queued log items to the server, at most 100 per POST, once every period. A batch is
 * kept in the last-batch file until the server accepted it, and is sent again before any new
 * items.
 */
public final class LogPostRequest {
    /**
     * Created on first use under the class lock by getInstance.
     */
    private static LogPostRequest instance = null;

    /**
     * Volatile because setters run on caller threads while sendLogs reads these fields on the
     * scheduler thread.
     */
    private volatile String namespace = "";
    private volatile String baseServerUrl;
    private volatile Network network;
    /**
     * With the default of 60 seconds, the first send also waits one full period after startLoop.
     */
    private int periodSeconds = 60;
    private Context context;
    private ScheduledExecutorService scheduler;

    public static synchronized LogPostRequest getInstance() {
        if (instance == null) {
            instance = new LogPostRequest();
        }
        return instance;
    }

    private LogPostRequest() {
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    /**
     * @param fullUrl The log URL, base URL + "/u_applications/" + namespace + "/log_multi".
     */
    public void setBaseServerUrl(String fullUrl) {
        this.baseServerUrl = fullUrl;
    }

    public void setNetwork(Network network) {
        this.network = network;
    }

    /**
     * Starts sending every period; does nothing while the loop runs.
     */
    public synchronized void startLoop(Context context) {
        if (this.scheduler == null) {
            this.context = context;
            this.scheduler = Executors.newSingleThreadScheduledExecutor();
            // The delay is measured from the end of one send, so a slow POST pushes the next one
            // back.
            this.scheduler.scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    try {
                        sendLogs(LogPostRequest.this.context);
                    } catch (RuntimeException e) {
                        // An exception would cancel the schedule; the next period tries again.
                    }
                }
            }, this.periodSeconds, this.periodSeconds, TimeUnit.SECONDS);
        }
    }

    public synchronized void stopLoop(Context context) {
        if (this.scheduler != null) {
            // A batch not yet accepted stays in the last-batch file and is sent after the next
            // startLoop.
            this.scheduler.shutdownNow();
            this.scheduler = null;
        }
    }

    /**
     * Period between sending events; a running loop is restarted with it. Null or less than one
     * second is ignored.
     */
    public synchronized void setEventLogPeriod(Integer seconds) {
        if (seconds != null && seconds > 0) {
            this.periodSeconds = seconds;
            if (this.scheduler != null) {
                // The restart reuses the stored context. Re-entering the same lock from stopLoop
                // and startLoop is allowed.
                stopLoop(this.context);
                startLoop(this.context);
            }
        }
    }

    /**
     * Posts the last batch, or the next batch of queued items, if there is a namespace and a
     * network connection. The batch file is deleted once the server answered 2xx.
     */
    void sendLogs(final Context context) {
        String url = this.baseServerUrl;
        String ns = this.namespace;
        // A missing namespace, URL or network, or no connection, skips this period without
        // touching the queue.
        if (ns == null || ns.equals("") || url == null || this.network == null
                || !this.network.networkConnectionIsAvailable()) {
            return;
        }
        final ArrayList items = new ArrayList();
        // A saved batch is always resent on its own. New items wait until it is accepted.
        if (CollectLogData.hasLastBatch(context)) {
            items.addAll(CollectLogData.readLastBatch(context));
        } else {
            CollectLogData.processLogItems(context, new LogBatchListener() {
                @Override
                public void onLogBatch(ArrayList batchItems) {
                    if (!batchItems.isEmpty()) {
                        items.addAll(batchItems);
                        // Saved before posting, so a failed POST leaves the batch to resend next
                        // period.
                        CollectLogData.saveLastBatch(context, (LogItem[]) batchItems.toArray(new LogItem[0]));
                    }
                }
            }, null, null);
        }
        if (items.isEmpty()) {
            // A last-batch file without readable items is dropped.
            CollectLogData.deleteLastBatch(context);
            return;
        }
        try {
            // requireInstance throws if the SDK is not created. The catch then keeps the batch.
            String udid = ElderexSDK.requireInstance().getDeviceId();
            String body = new Gson().toJson(new LogPayload(udid, (LogItem[]) items.toArray(new LogItem[0])));
            // A non-2xx answer also keeps the batch, so the same items are sent again.
            if (post(url, body)) {
                CollectLogData.deleteLastBatch(context);
            }
        } catch (Exception e) {
            // The batch stays in the last-batch file and is sent again next period.
        }
    }

    private static boolean post(String url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // 20 seconds each for connect and read. A timeout raises IOException, and sendLogs
            // keeps the batch.
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes(StandardCharsets.UTF_8));
            out.close();
            int code = connection.getResponseCode();
            return code >= 200 && code < 300;
        } finally {
            // Runs on every path, including when writing or reading the response throws.
            connection.disconnect();
        }
    }
}
