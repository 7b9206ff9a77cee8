/*
 * Sends one DataHub post over HttpURLConnection and maps the reply to the entries to put back:
 * null when an IOException occurs or the status is not 2xx, otherwise the entries at the indexes
 * the response lists as failed, or an empty list when there are none.
 */
package com.allezo.datahubrecord.example;

import androidx.collection.ArrayMap;

import com.allezo.datahubrecord.IDataHubRequest;
import com.allezo.datahubrecord.beans.RecordEntrys;
import com.allezo.datahubrecord.beans.RecordResponse;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's network post: the signed headers and the JSON body by HttpURLConnection.
 */
public class HttpRequest implements IDataHubRequest {

    @Override
    public List<RecordEntrys.RecordEntry> postJson(String url, ArrayMap headers, String json, List<RecordEntrys.RecordEntry> processedList) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // The raw ArrayMap is walked by index and its keys and values cast to String, so a
            // non-String key or value throws ClassCastException.
            for (int i = 0; i < headers.size(); i++) {
                connection.setRequestProperty((String) headers.keyAt(i), (String) headers.valueAt(i));
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            // Integer division buckets the status: 200 to 299 give 2, so 201 passes while 404 or
            // 500 return null.
            if (connection.getResponseCode() / 100 != 2) {
                return null;
            }
            RecordResponse response;
            try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                response = new Gson().fromJson(reader, RecordResponse.class);
            }
            List<RecordEntrys.RecordEntry> failed = new ArrayList<>();
            if (response.getFailedRecords() != null) {
                for (RecordResponse.FailedRecordsBean failedRecord : response.getFailedRecords()) {
                    // Failed indexes point into processedList in posting order; an index outside
                    // it throws IndexOutOfBoundsException instead of returning null.
                    failed.add(processedList.get(failedRecord.getIndex()));
                }
            }
            return failed;
        } catch (IOException e) {
            return null;
        }
    }
}
