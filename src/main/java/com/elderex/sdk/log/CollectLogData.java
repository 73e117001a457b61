/*
 * Stores log items in app-private files as one Gson JSON object per line and hands them out in
 * batches. Both writing and reading go through processLogItems. With a null listener it appends
 * the given items to the named file. With a listener it takes up to 100 entries from
 * logItems.json, copies the remaining lines to tempLogItems.json, renames that file over the
 * original and then calls the listener. processLogItems and the helpers it calls hold the class
 * lock, so appends and batch reads never interleave; the last-batch read, check and delete do not
 * take it.
 */
package com.elderex.sdk.log;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class CollectLogData {
    private static CollectLogData instance = null;

    /**
     * Names are resolved in context.getFilesDir(), which is also where openFileOutput in
     * writeLogItems writes, so the append and read paths work on the same files.
     */
    private static String logItemsFileName = "logItems.json";
    private static String tempLogItemsFileName = "tempLogItems.json";
    private static String lastBatchFileName = "lastBatch.json";

    // SINGLE INSTANCE METHOD
    public static synchronized CollectLogData getInstance() {
        if (instance == null) {
            synchronized (CollectLogData.class) {
                if (instance == null)
                    instance = new CollectLogData();
            }
        }
        return instance;
    }

    // PROCESS LOG ITEMS FUNCTIONS ===========================================================>
    static synchronized void processLogItems(Context context, LogBatchListener logBatchListener, LogItem[] appendLogItems, String fileName) {
        // A non-null listener selects the batch-read path, which always reads logItems.json and
        // ignores appendLogItems and fileName; a null listener selects the append path.
        if (logBatchListener != null) {
            // the first PROCESS_BATCH_SIZE items are handed to the listener, the remaining lines stay in the log file
            final int PROCESS_BATCH_SIZE = 100;
            boolean resultingFileEmpty = true;
            ArrayList<LogItem> logItems = new ArrayList<>();
            PrintWriter out = null;
            BufferedReader in = null;
            InputStream inputStream = null;
            File file = null;
            File outputFile = null;

            try {
                file = new File(context.getFilesDir(), logItemsFileName);
                outputFile = new File(context.getFilesDir(), tempLogItemsFileName);
                // The temp file is created, or truncated, before the source is opened, so out is
                // non-null even when logItems.json is missing and the cleanup below still runs.
                out = new PrintWriter(new FileWriter(outputFile));

                inputStream = new BufferedInputStream(new FileInputStream(file));
                in = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));

                String readLine;
                int lineCount = 0;

                while ((readLine = in.readLine()) != null) {
                    if (lineCount < PROCESS_BATCH_SIZE) {
                        // Lines of 0 or 1 characters are skipped and do not count toward the
                        // batch; these include the blank lines left by the copy step below and by
                        // the leading newline in writeLogItems. A line that parses to null still
                        // counts, so it takes a batch slot and is dropped.
                        if (readLine.toCharArray().length > 1) {
                            LogItem logItem = LogItem.createFromJsonString(readLine);
                            if (logItem != null)
                                logItems.add(logItem);
                            lineCount++;
                        }
                    } else {
                        if (readLine.toCharArray().length > 1) {
                            // Set only when at least one line falls past the first 100 counted
                            // ones; e.g. 130 entries give 100 to the listener and copy 30 to the
                            // temp file, while 80 entries give 80 and leave this true.
                            resultingFileEmpty = false;
                            // println adds a line break after the appended \n, so each kept line
                            // is followed by an empty line, which the length check drops on the
                            // next pass.
                            out.println(readLine + "\n");
                            out.flush();
                        }
                    }
                }

            } catch (FileNotFoundException e) {
            } catch (IOException e) {
            } finally {
                try {
                    if (inputStream != null)
                        inputStream.close();
                    if (in != null)
                        in.close();
                } catch (IOException e) {
                }
                if (out != null)
                    out.close();

                // The original file is deleted even when reading failed partway. Lines read before
                // the failure go to the listener, and the rest survive only if they had already
                // been copied to the temp file. If the temp file could not be opened, nothing was
                // read and the original file is kept.
                if (file != null && out != null) {
                    file.delete();

                    if (outputFile != null) {
                        // With nothing left over, the temp file is discarded, so logItems.json is
                        // gone and isLogFileEmpty reports true until the next append.
                        if (!resultingFileEmpty)
                            outputFile.renameTo(file);
                        else
                            outputFile.delete();
                    }
                }
            }

            // Called only after all streams are closed; it receives an empty list when
            // logItems.json is missing or empty.
            logBatchListener.onLogBatch(logItems);
        } else {
            writeLogItems(context, appendLogItems, fileName);
        }
    }

    /**
     * Appends one JSON line per item. All write errors are ignored; the stream is closed either
     * way.
     */
    private static synchronized void writeLogItems(Context context, LogItem[] appendLogItems, String fileName) {

        try (FileOutputStream outputStream = context.openFileOutput(fileName, Context.MODE_APPEND)) {
            // Checks logItems.json whatever fileName is, so appends to lastBatch.json also start
            // with a line break whenever the main log has content. The break keeps the first new
            // item off the end of an existing last line.
            if (!isLogFileEmpty(context))
                outputStream.write('\n');

            for (int i = 0; i < appendLogItems.length; i++) {
                // getBytes uses the platform default charset, which is UTF-8 on Android and
                // matches the UTF-8 readers. Every element must be non-null, since only
                // IOException is caught.
                outputStream.write(appendLogItems[i].toJSONString().getBytes());
                outputStream.write('\n');
            }
        } catch (IOException e) {
        }
    }

    private static synchronized void appendLogItem(Context context, LogItem logItem) {

        LogItem[] logItems = new LogItem[1];
        logItems[0] = logItem;

        // A null listener makes processLogItems append instead of read.
        processLogItems(context, null, logItems, CollectLogData.logItemsFileName);
    }

    private static synchronized void appendLogItems(Context context, LogItem[] logItems) {

        processLogItems(context, null, logItems, CollectLogData.logItemsFileName);
    }


    // PUBLIC METHODS ===========================================================>

    private CollectLogData() {
    }

    /**
     * A null item is ignored. Each call starts a new thread and returns at once; the class lock
     * keeps appends from interleaving, but concurrent calls may land in any order.
     */
    public static void addLog(Context ctx, final LogItem logItem) {
        if (logItem != null) {
            if (instance == null)
                instance = CollectLogData.getInstance();
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    appendLogItem(ctx, logItem);
                }
            };
            new Thread(r).start();
        }
    }

    /**
     * Unlike addLog there is no null check; the whole array is written in array order within one
     * locked append.
     */
    public static void addLogs(Context ctx, final LogItem[] logItems) {
        if (instance == null)
            instance = CollectLogData.getInstance();
        Runnable r = new Runnable() {
            @Override
            public void run() {
                appendLogItems(ctx, logItems);
            }
        };
        new Thread(r).start();
    }

    /**
     * Appends on the caller's thread, so two calls without deleteLastBatch in between leave both
     * batches in the file.
     */
    static void saveLastBatch(Context ctx, LogItem[] logItems) {
        if (instance == null)
            instance = CollectLogData.getInstance();

        processLogItems(ctx, null, logItems, CollectLogData.lastBatchFileName);
    }

    static boolean deleteLastBatch(Context ctx) {
        if (instance == null)
            instance = CollectLogData.getInstance();

        File file = new File(ctx.getFilesDir(), lastBatchFileName);
        return file.delete();
    }

    static boolean hasLastBatch(Context ctx) {
        if (instance == null)
            instance = CollectLogData.getInstance();

        File file = new File(ctx.getFilesDir(), lastBatchFileName);
        return file.exists();
    }

    /**
     * Returns a raw ArrayList of LogItem, empty when the file is missing or unreadable. A line
     * that fails to parse or parses to null is skipped without stopping the read, and the file is
     * left in place.
     */
    static ArrayList readLastBatch(Context context) {
        if (instance == null)
            instance = CollectLogData.getInstance();

        BufferedReader in = null;
        InputStream inputStream = null;
        ArrayList<LogItem> logItems = new ArrayList<>();

        File file = new File(context.getFilesDir(), CollectLogData.lastBatchFileName);

        try {
            inputStream = new BufferedInputStream(new FileInputStream(file));
            in = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));

            String readLine;

            while ((readLine = in.readLine()) != null) {
                LogItem logItem = null;

                try {
                    logItem = LogItem.createFromJsonString(readLine);
                } catch (Exception e) {
                    // log item not parsed
                }
                if (logItem != null)
                    logItems.add(logItem);
            }

        } catch (FileNotFoundException e) {
        } catch (UnsupportedEncodingException e) {
        } catch (IOException e) {
        } finally {
            try {
                if (inputStream != null)
                    inputStream.close();
                if (in != null)
                    in.close();
            } catch (IOException e) {
            }
        }
        return logItems;
    }

    /**
     * True when logItems.json is missing or has no line at all; a file holding a single line break
     * counts as non-empty because readLine returns an empty string.
     */
    private static boolean isLogFileEmpty(Context context) {
        if (instance == null)
            instance = CollectLogData.getInstance();

        BufferedReader bufferedReader = null;
        boolean isEmpty = true;
        File file = null;

        try {
            file = new File(context.getFilesDir(), logItemsFileName);
            bufferedReader = new BufferedReader(new FileReader(file));
            if (bufferedReader.readLine() != null)
                isEmpty = false;
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        } finally {
            try {
                if (bufferedReader != null)
                    bufferedReader.close();
            } catch (IOException e) {
            }
        }
        return isEmpty;
    }
}
