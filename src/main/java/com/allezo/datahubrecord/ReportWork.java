/*
 * On each scheduled run, checks that the Entry singleton is usable, then handles every topic in
 * the cache. For each topic it takes up to maxCount records and deletes expired ones from both the
 * list and the cache. The listener then turns the rest into the list to post as JSON. Posted
 * records are removed from the cache before sending, and any the sender reports as failed are put
 * back. The run returns failure only when requireNull rejects the setup; otherwise it returns
 * success, even when posts fail.
 */
package com.allezo.datahubrecord;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.collection.ArrayMap;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.allezo.component_log.Log;
import com.allezo.datahubrecord.beans.RecordEntrys;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.List;
import java.util.ListIterator;

public class ReportWork extends Worker {

    public ReportWork(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Entry entry = Entry.getInstance();
        // A non-null result means the setup cannot be used and is returned as this run's outcome.
        Result result = requireNull(entry);
        if(result != null){
            return result;
        }

        IDataHubCache dataHubCache = entry.getDataHubCache();
        String[] allTopic = dataHubCache.allTopic();
        for (String topicName : allTopic) {
            int maxCount = entry.getMaxCount();
            // totalCount is used only in the log line below.
            int totalCount = dataHubCache.totalCount(topicName);
            List<RecordEntrys.RecordEntry> recordEntries = dataHubCache.get(topicName, maxCount);
            if (recordEntries != null && !recordEntries.isEmpty()) {
                // Removes expired records from recordEntries in place, so the listener sees only
                // live ones; if all expire, process still gets an empty list.
                int expirationCount = getExpirationCount(entry, topicName, recordEntries);
                Log.d(Entry.TAG, "topicName : " + topicName + ",totalCount : " + totalCount + ",maxCount : " + maxCount + ", recordEntries.size : " + recordEntries.size() + ", expirationCount : " + expirationCount);
                // requireNull has already ensured the listener is non-null.
                List<RecordEntrys.RecordEntry> process = entry.getOnReportPreListener().process(topicName, recordEntries);
                if (process != null && !process.isEmpty()) {
                    // When process returns null or empty, nothing is removed, so the same cached
                    // records are offered again on the next run.
                    report(entry, topicName, process);
                } else {
                    Log.d(Entry.TAG, "topicName : " + topicName + ", processedList isEmpty");
                }
            } else {
                Log.w(Entry.TAG, "topicName : " + topicName + " recordEntries.isEmpty()");
            }
        }

        return Result.success();
    }

    private void report(Entry entry, String topicName, List<RecordEntrys.RecordEntry> processedList) {
        IDataHubCache dataHubCache = entry.getDataHubCache();
        IDataHubRequest dataHubRequest = entry.getDataHubRequest();
        String resource = DataHubRequestHelper.generateResource(entry.getProjectName(), topicName);
        String url = DataHubRequestHelper.generateUrl(entry.getEndpoint(), resource);
        Gson gson = new Gson();
        // The body is the processed list wrapped in RecordEntrys and serialized by Gson.
        String jsonContent = gson.toJson(new RecordEntrys(processedList));
        try {
            // The length counts UTF-8 bytes, not characters; for example, "é" counts as 2. It must
            // match the body that is sent.
            int length = jsonContent.getBytes("UTF-8").length;
            // The same resource string that built the URL is signed, so the route in the signature
            // matches the request.
            ArrayMap<String, String> headers = DataHubRequestHelper.generateHeaders(entry.getAccessId(), entry.getAccessKey(), resource, length);
            // Removed before the post, so the put-back below restores only what did not go
            // through.
            dataHubCache.remove(topicName, processedList);
            List<RecordEntrys.RecordEntry> failed = dataHubRequest.postJson(url, headers, jsonContent, processedList);
            // By the IDataHubRequest contract, an empty list means every entry was posted.
            if (failed != null) {
                if (failed.isEmpty()) {
                    Log.i(Entry.TAG, "topicName : " + topicName + " report success");
                } else {
                    Log.e(Entry.TAG, "topicName : " + topicName + ",failed " + failed.size() + "& 2save");
                    dataHubCache.put(topicName, failed);
                }
            } else {
                Log.e(Entry.TAG, "topicName : " + topicName + ", postJson failed == null");
                // A null result means the whole batch is put back into the cache.
                dataHubCache.put(topicName, processedList);
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // The Result is discarded and the loop moves on to the next topic. The records stay
            // cached because removal was not reached.
            onFailure("jsonContent.getBytes error :" + Log.getStackTraceString(e));
        }
    }

    /**
     * ListIterator.remove allows deletion during iteration without a
     * ConcurrentModificationException. Each expired record is also removed from the cache so it is
     * not fetched again.
     */
    private int getExpirationCount(Entry entry, String topicName, List<RecordEntrys.RecordEntry> recordEntries) {
        long maximumMillis = getMaximumMillis(entry);
        ListIterator<RecordEntrys.RecordEntry> recordEntryListIterator = recordEntries.listIterator();
        int expirationCount = 0;
        while (recordEntryListIterator.hasNext()) {
            RecordEntrys.RecordEntry recordEntry = recordEntryListIterator.next();
            if (entry.getOnReportPreListener().isExpiration(topicName, maximumMillis, recordEntry)) {
                recordEntryListIterator.remove();
                entry.getDataHubCache().remove(topicName, recordEntry);
                expirationCount++;
                Log.d(Entry.TAG, "topicName : " + topicName + ",expiration delete " + recordEntry);
            }
        }
        return expirationCount;
    }

    /**
     * Checks each dependency in order and returns a failure for the first one missing, or null
     * when all are present. This lets doWork use them without further null checks. An empty topic
     * list also counts as a failure.
     */
    private Result requireNull(Entry entry) {
        if (entry == null) {
            return onFailure("entry == null");
        }
        if (!entry.isEnable()) {
            return onFailure("!entry.isEnable()");
        }
        IDataHubCache dataHubCache = entry.getDataHubCache();
        if (dataHubCache == null) {
            return onFailure("dataHubCache == null");
        }
        String[] allTopic = dataHubCache.allTopic();
        if (allTopic == null || allTopic.length == 0) {
            return onFailure("allTopic == null || allTopic.length == 0");
        }
        IDataHubRequest dataHubRequest = entry.getDataHubRequest();
        if (dataHubRequest == null) {
            return onFailure("dataHubRequest == null");
        }
        OnReportPreListener onReportPreListener = entry.getOnReportPreListener();
        if (onReportPreListener == null) {
            return onFailure("onReportPreListener == null");
        }
        return null;
    }

    /**
     * With maxExpiration 7, a call on the 10th at 12:00 gives the 3rd at 12:00 in epoch millis;
     * the listener decides how records compare to it.
     */
    private long getMaximumMillis(Entry entry) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -entry.getMaxExpiration());
        return calendar.getTimeInMillis();
    }


    /**
     * Logs the message and attaches it to the failure's output Data under the key "errorMsg".
     */
    Result onFailure(String errorMsg) {
        Log.e(Entry.TAG, "onFailure (line 158): " + errorMsg);
        return Result.failure(
                new Data.Builder()
                        .putString("errorMsg", errorMsg)
                        .build()
        );
    }

}
