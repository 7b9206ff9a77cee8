/*
 * Holds the single shared configuration for record reporting: credentials, project, endpoint,
 * cache, request sender, pre-report listener, the maximum record age in days and the batch size.
 * Callers create it once with the public getInstance, set the listener and limits, then call
 * start(period). start stores the period and replaces any periodic ReportWork tagged TAG with a
 * new one that needs a network connection. ReportWork reads the same instance through the
 * package-private getInstance on every run. notifyRecord caches records only while the stored
 * period is at least 1.
 */
package com.allezo.datahubrecord;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.allezo.datahubrecord.beans.RecordEntrys;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class Entry {

    public static final String TAG = "dataHubReport";

    /**
     * Age limit in days; ReportWork subtracts it from the current date to get the expiration
     * cutoff.
     */
    private static final int DEF_MAX_EXPIRATION = 7;
    /**
     * Upper bound passed to the cache's get for each topic on each run.
     */
    private static final int DEF_MAX_COUNT = 100;

    private String accessId;
    private String accessKey;
    private String projectName;
    private String endpoint;

    private int maxExpiration = DEF_MAX_EXPIRATION;
    private int maxCount = DEF_MAX_COUNT;

    /**
     * Period in minutes. It starts at 15, so isEnable is true even before start is called. It is
     * atomic because ReportWork reads it on a worker thread.
     */
    private AtomicInteger reportPeriod = new AtomicInteger(15);
    private Context context;
    private IDataHubRequest dataHubRequest;
    private IDataHubCache dataHubCache;
    private OnReportPreListener onReportPreListener;

    private Entry(Context context, IDataHubCache dataHubCache, IDataHubRequest dataHubRequest, String accessId, String accessKey, String projectName, String endpoint) {
        this.context = context;
        this.dataHubRequest = dataHubRequest;
        this.accessId = accessId;
        this.accessKey = accessKey;
        this.projectName = projectName;
        this.endpoint = endpoint;
        this.dataHubCache = dataHubCache;
    }

    /**
     * volatile is required for the double-checked locking below, so other threads see a fully
     * constructed instance.
     */
    private volatile static Entry mEntry = null;

    /**
     * The first call wins: later calls return the existing instance and ignore all of their
     * arguments. The stored context lives as long as the process and is used for WorkManager.
     */
    public static Entry getInstance(Context context, IDataHubCache dataHubCache, IDataHubRequest dataHubRequest, String accessId, String accessKey, String projectName, String endpoint) {
        if (mEntry == null) {
            synchronized (Entry.class) {
                if (mEntry == null) {
                    mEntry = new Entry(context, dataHubCache, dataHubRequest, accessId, accessKey, projectName, endpoint);
                }
            }
        }
        return mEntry;
    }

    /**
     * Returns null until the public getInstance has run; ReportWork then fails that run.
     */
    static Entry getInstance() {
        return mEntry;
    }

    public String getAccessId() {
        return accessId;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public String getProjectName() {
        return projectName;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public int getMaxExpiration() {
        return maxExpiration;
    }

    public void setMaxExpiration(int maxExpiration) {
        this.maxExpiration = maxExpiration;
    }

    public int getMaxCount() {
        return maxCount;
    }

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    public OnReportPreListener getOnReportPreListener() {
        return onReportPreListener;
    }

    public void setOnReportPreListener(OnReportPreListener onReportPreListener) {
        this.onReportPreListener = onReportPreListener;
    }


    public IDataHubRequest getDataHubRequest() {
        return dataHubRequest;
    }

    public IDataHubCache getDataHubCache() {
        return dataHubCache;
    }

    /**
     * A period of 0 or less stops notifyRecord from caching and makes every ReportWork run return
     * failure before it reads the cache.
     */
    public boolean isEnable() {
        return reportPeriod.get() >= 1;
    }

    /**
     * Cancelling first keeps repeated calls from leaving several periodic jobs. A period below 1
     * is stored as disabled, but work is still enqueued. WorkManager raises intervals below its
     * 15-minute minimum to that minimum.
     */
    public void start(int period) {
        reportPeriod.set(period);
        WorkManager workManager = WorkManager.getInstance(context);
        workManager.cancelAllWorkByTag(TAG);

        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        PeriodicWorkRequest workRequest = new PeriodicWorkRequest.Builder(ReportWork.class, period, TimeUnit.MINUTES)
                .setConstraints(constraints)
                .addTag(TAG)
                .build();

        workManager.enqueue(workRequest);
    }

    /**
     * The record is dropped without notice when there is no cache or reporting is disabled.
     */
    public void notifyRecord(@NonNull String topicName, @NonNull RecordEntrys.RecordEntry recordEntry) {
        if (dataHubCache != null && isEnable()) {
            dataHubCache.put(topicName, recordEntry);
        }
    }

    /**
     * Only cancels scheduled work; the period is unchanged, so notifyRecord keeps caching.
     */
    public void destroy() {
        WorkManager workManager = WorkManager.getInstance(context);
        workManager.cancelAllWorkByTag(TAG);
    }
}
