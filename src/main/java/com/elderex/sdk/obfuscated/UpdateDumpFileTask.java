package com.elderex.sdk.obfuscated;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Appends one event to the "elderex_sdk_events" array of the dump file, rewriting the whole file
 * each time.
 */
public final class UpdateDumpFileTask extends AsyncTask<JSONObject, Void, Void> {
    @Override
    protected final void onPostExecute(Void result) {
        // no op
    }

    @Override
    protected final Void doInBackground(JSONObject... params) {
        // Only the first parameter is used; a call with no parameters throws here.
        JSONObject event_json = params[0];
        // A missing or unparsable file gives null, so the new file holds only this event.
        JSONObject dump_object = readDumpFile();
        JSONArray events_array;
        if (null != dump_object) {
            try {
                events_array = dump_object.getJSONArray("elderex_sdk_events");
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("UpdateDumpFileTask", "dump file json object is empty, creating a new json array object");
                // Also taken when the key exists but does not hold an array.
                events_array = new JSONArray();
            }
        } else {
            events_array = new JSONArray();
        }

        events_array.put(event_json);

        try {
            // Only the events array is kept; any other top-level key of the old file is dropped.
            dump_object = new JSONObject().put("elderex_sdk_events", events_array);
        } catch (JSONException e) {
            e.printStackTrace();
            dump_object = null;
        }

        if (dump_object != null) {
            writeDumpFile(dump_object);
        } else {
            Log.e("UpdateDumpFileTask", "Dump file write to file error!");
        }

        return null;
    }

    // reads the full file

    private static JSONObject readDumpFile() {
        JSONObject dump_json;

        try {
            File dump_file = BatteryStateReporter.dumpFile();

            FileInputStream stream = new FileInputStream(dump_file);
            StringBuilder builder = new StringBuilder();

            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
                String line;
                // Lines are joined without separators, which the parse tolerates since newlines in
                // JSON are only whitespace.
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }

                dump_json = new JSONObject(builder.toString());
            } finally {
                stream.close();
            }
        } catch (JSONException e) {
            dump_json = null;
        } catch (IOException e) {
            dump_json = null;
        }

        return dump_json;
    }

    private synchronized void writeDumpFile(JSONObject json) {
        File dump_file = BatteryStateReporter.dumpFile();

        dump_file.delete();

        try (FileWriter writer = new FileWriter(dump_file)) {
            writer.write(json.toString());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
