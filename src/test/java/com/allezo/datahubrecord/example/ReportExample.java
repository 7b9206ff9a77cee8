/*
 * Runs the library end to end on the JVM: a synchronous test WorkManager, a local DataHubServer
 * with two shards, MemoryCache and HttpRequest wired into Entry, five records across two topics,
 * then one forced run of the periodic report. It asserts nothing; it prints, per topic, what the
 * server kept and what is still cached.
 */
package com.allezo.datahubrecord.example;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.allezo.datahubrecord.Entry;
import com.allezo.datahubrecord.OnReportPreListener;
import com.allezo.datahubrecord.beans.RecordEntrys.RecordEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import datahub.DataHubServer;

/**
 * The library at work from an app's side, against the DataHub stand-in in stubs/:
 * mvn -B -q test -Dtest=ReportExample
 */
@RunWith(RobolectricTestRunner.class)
public class ReportExample {

    private static final String PROJECT = "example_project";

    @Test
    public void run() throws Exception {
        // The host's part: a WorkManager that runs work on this thread.
        Context context = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        // The id and key match the ones given to Entry below, so the server's signature check can
        // pass.
        DataHubServer dataHub = new DataHubServer("exampleId", "exampleKey", 2);

        // The app's part.
        MemoryCache cache = new MemoryCache();
        Entry entry = Entry.getInstance(context, cache, new HttpRequest(),
                "exampleId", "exampleKey", PROJECT, dataHub.getEndpoint());
        // Every unexpired record is posted unchanged; isExpiration treats maximumMillis as a
        // cutoff time, so a record is expired when its timestamp in Data[0] is earlier.
        entry.setOnReportPreListener(new OnReportPreListener() {
            @Override
            public List<RecordEntry> process(@NonNull String topicName, @NonNull List<RecordEntry> unprocessedList) {
                return unprocessedList;
            }

            @Override
            public boolean isExpiration(@NonNull String topicName, long maximumMillis, RecordEntry recordEntry) {
                // Each record carries its time in Data[0].
                return Long.parseLong(recordEntry.getData()[0]) < maximumMillis;
            }
        });
        entry.start(15);

        String now = String.valueOf(System.currentTimeMillis());
        String tenDaysAgo = String.valueOf(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(10));
        // Shard ids "0" and "1" exist on a two-shard server, "7" does not, so that record should
        // come back as failed; the ten-day-old views record is there to be judged by isExpiration.
        entry.notifyRecord("clicks", new RecordEntry("0", new String[]{now, "home"}));
        entry.notifyRecord("clicks", new RecordEntry("1", new String[]{now, "settings"}));
        entry.notifyRecord("clicks", new RecordEntry("7", new String[]{now, "no such shard"}));
        entry.notifyRecord("views", new RecordEntry("0", new String[]{now, "article"}));
        entry.notifyRecord("views", new RecordEntry("1", new String[]{tenDaysAgo, "expired"}));

        // The host's part: the network is connected and one period passes.
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(context);
        // Takes the first work under Entry.TAG and releases it as if the network were up and a
        // period had passed, which runs the report once.
        UUID report = WorkManager.getInstance(context).getWorkInfosByTag(Entry.TAG).get().get(0).getId();
        driver.setAllConstraintsMet(report);
        driver.setPeriodDelayMet(report);

        for (String topic : new String[]{"clicks", "views"}) {
            System.out.println("DataHub kept for " + topic + ": " + dataHub.getKept(PROJECT, topic));
            // cache.get with getMaxCount shows at most one batch's worth of what remains.
            System.out.println("left in the cache for " + topic + ": " + cache.get(topic, entry.getMaxCount()));
        }
        // Entry is shut down first, then the server, with zero seconds allowed for exchanges still
        // open.
        entry.destroy();
        dataHub.stop();
    }
}
