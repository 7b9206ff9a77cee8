/*
 * Robolectric tests that drive the library through Entry with a synchronous test WorkManager, an
 * in-memory cache, a fake request that records what it is asked to post, and a listener that marks
 * chosen records expired. setUp resets Entry's state before each test: it empties every cached
 * topic, clears the request's answer, reinstalls the listener, sets the batch limit to 100 and
 * calls start(15), so each test begins with a scheduled report. Tests then either let the
 * TestDriver fire the periodic work or build a ReportWork with runOnce and compare its Result.
 */
package com.allezo.datahubrecord;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.collection.ArrayMap;
import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestDriver;
import androidx.work.testing.TestWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.allezo.datahubrecord.beans.RecordEntrys.RecordEntry;
import com.allezo.datahubrecord.example.MemoryCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The library's jobs as an app joins them: Entry, WorkManager and ReportWork. Entry keeps its
 * first instance, so every test shares it and resets its parts here.
 */
@RunWith(RobolectricTestRunner.class)
public class EntryTest {

    private Context context;
    private Entry entry;
    private MemoryCache cache;
    private RecordingRequest request;
    private ExpiringListener listener = new ExpiringListener();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // SynchronousExecutor runs WorkManager's internal tasks inline, so work released by the
        // TestDriver has run when the call returns.
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        entry = Entry.getInstance(context, new MemoryCache(), new RecordingRequest(),
                "accessId", "accessKey", "project", "http://datahub.test");
        // The cache and request are cast from what entry holds rather than the objects passed
        // above, so the resets reach the ones the worker will actually use.
        cache = (MemoryCache) entry.getDataHubCache();
        request = (RecordingRequest) entry.getDataHubRequest();
        // MemoryCache.clear removes the whole topic, so allTopic is empty afterwards.
        for (String topic : cache.allTopic()) {
            cache.clear(topic);
        }
        request.answer = Collections.emptyList();
        entry.setOnReportPreListener(listener);
        entry.setMaxCount(100);
        entry.start(15);
    }

    @Test
    public void startSchedulesOneConnectedReportAndBelowOneSwitchesOff() throws Exception {
        // A second start while setUp's report is still enqueued is expected to leave exactly one
        // ENQUEUED report, requiring a connected network.
        entry.start(15);
        List<WorkInfo> enqueued = enqueuedReports();
        assertEquals(1, enqueued.size());
        assertEquals(NetworkType.CONNECTED, enqueued.get(0).getConstraints().getRequiredNetworkType());

        // start(0) is expected to switch Entry off: the next record is not cached and a direct run
        // fails with "!entry.isEnable()".
        entry.start(0);
        entry.notifyRecord("a", new RecordEntry("0", new String[]{"dropped"}));
        assertEquals(0, cache.totalCount("a"));
        assertEquals(failure("!entry.isEnable()"), runOnce());
    }

    @Test
    public void notifyRecordCachesTheEntry() {
        RecordEntry record = new RecordEntry("0", new String[]{"x"});
        entry.notifyRecord("a", record);
        assertEquals(Collections.singletonList(record), cache.get("a", 10));
    }

    @Test
    public void periodPostsSignedBatchOfAtMostMaxCount() throws Exception {
        // With maxCount 2 and three records, one run should post the first two in insertion order
        // and leave the third cached. The "é" in "héllo" takes two UTF-8 bytes, so the body has
        // one more byte than characters and the Content-Length check really tests bytes.
        entry.setMaxCount(2);
        RecordEntry first = new RecordEntry("0", new String[]{"héllo"});
        RecordEntry second = new RecordEntry("0", new String[]{"2"});
        RecordEntry third = new RecordEntry("0", new String[]{"3"});
        entry.notifyRecord("topic", first);
        entry.notifyRecord("topic", second);
        entry.notifyRecord("topic", third);

        // Marking constraints and the period delay as met is what makes the test WorkManager run
        // the enqueued ReportWork once.
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(context);
        WorkInfo report = enqueuedReports().get(0);
        driver.setAllConstraintsMet(report.getId());
        driver.setPeriodDelayMet(report.getId());

        assertEquals("http://datahub.test/projects/project/topics/topic/shards", request.url);
        assertEquals(Arrays.asList(first, second), request.processed);
        assertEquals("{\"Action\":\"pub\",\"Records\":["
                + "{\"ShardId\":\"0\",\"Attributes\":[],\"Data\":[\"héllo\"]},"
                + "{\"ShardId\":\"0\",\"Attributes\":[],\"Data\":[\"2\"]}]}", request.json);
        assertEquals(String.valueOf(request.json.getBytes(StandardCharsets.UTF_8).length),
                request.headers.get("Content-Length"));
        // The expected string to sign is rebuilt here independently: the only x-datahub- header
        // expected is x-datahub-client-version:1.1, and the resource is the URL path after the
        // endpoint.
        String stringToSign = "POST\n" + request.headers.get("Content-Type") + "\n"
                + request.headers.get("Date") + "\nx-datahub-client-version:1.1\n"
                + "/projects/project/topics/topic/shards";
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec("accessKey".getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        String signature = Base64.getEncoder().encodeToString(mac.doFinal(stringToSign.getBytes(StandardCharsets.UTF_8)));
        // Expected form: "DATAHUB <accessId>:<Base64 of HMAC-SHA1 over the string, keyed with
        // accessKey>".
        assertEquals("DATAHUB accessId:" + signature, request.headers.get("Authorization"));
        assertEquals(Collections.singletonList(third), cache.get("topic", 10));
    }

    @Test
    public void expiredEntriesLeaveTheCacheUnposted() throws Exception {
        RecordEntry old = new RecordEntry("0", new String[]{"old"});
        RecordEntry fresh = new RecordEntry("0", new String[]{"fresh"});
        // old is marked expired before it is cached; the run should drop it unposted, post only
        // fresh, and, since an empty answer means no failures, leave the topic empty.
        listener.expired.add(old);
        entry.notifyRecord("topic", old);
        entry.notifyRecord("topic", fresh);

        assertEquals(ListenableWorker.Result.success(), runOnce());
        assertEquals(Collections.singletonList(fresh), request.processed);
        assertEquals(0, cache.totalCount("topic"));
    }

    @Test
    public void nullAnswerPutsBackTheBatchAndFailedEntriesGoBack() throws Exception {
        RecordEntry ok = new RecordEntry("0", new String[]{"ok"});
        RecordEntry bad = new RecordEntry("9", new String[]{"bad"});
        entry.notifyRecord("topic", ok);
        entry.notifyRecord("topic", bad);

        // A null answer is expected to put the whole batch back in its original order; a list
        // answer returns only the entries it names.
        request.answer = null;
        runOnce();
        assertEquals(Arrays.asList(ok, bad), cache.get("topic", 10));

        request.answer = Collections.singletonList(bad);
        runOnce();
        assertEquals(Collections.singletonList(bad), cache.get("topic", 10));
    }

    @Test
    public void runWithoutListenerFails() throws Exception {
        entry.notifyRecord("topic", new RecordEntry("0", new String[]{"x"}));
        // The listener is removed after a record is cached, so the run gets far enough to fail
        // with "onReportPreListener == null".
        entry.setOnReportPreListener(null);
        assertEquals(failure("onReportPreListener == null"), runOnce());
    }

    @Test
    public void destroyCancelsTheReport() throws Exception {
        WorkInfo report = enqueuedReports().get(0);
        entry.destroy();
        assertEquals(WorkInfo.State.CANCELLED,
                WorkManager.getInstance(context).getWorkInfoById(report.getId()).get().getState());
    }

    /**
     * Only ENQUEUED reports count, so cancelled or finished work under the same tag from earlier
     * starts is ignored.
     */
    private List<WorkInfo> enqueuedReports() throws Exception {
        List<WorkInfo> enqueued = new ArrayList<>();
        for (WorkInfo info : WorkManager.getInstance(context).getWorkInfosByTag(Entry.TAG).get()) {
            if (info.getState() == WorkInfo.State.ENQUEUED) {
                enqueued.add(info);
            }
        }
        return enqueued;
    }

    /**
     * Calls doWork directly, bypassing WorkManager's scheduling and constraints.
     */
    private ListenableWorker.Result runOnce() {
        return TestWorkerBuilder.from(context, ReportWork.class, Executors.newSingleThreadExecutor())
                .build().doWork();
    }

    private static ListenableWorker.Result failure(String errorMsg) {
        return ListenableWorker.Result.failure(new Data.Builder().putString("errorMsg", errorMsg).build());
    }

    /**
     * Remembers the last url, headers and JSON plus a copy of the processed list, so later changes
     * to the caller's list do not alter what the test sees; returns whatever answer holds.
     */
    static class RecordingRequest implements IDataHubRequest {
        List<RecordEntry> answer;
        String url;
        ArrayMap<String, String> headers;
        String json;
        List<RecordEntry> processed;

        @Override
        public List<RecordEntry> postJson(String url, ArrayMap headers, String json, List<RecordEntry> processedList) {
            this.url = url;
            this.headers = headers;
            this.json = json;
            this.processed = new ArrayList<>(processedList);
            return answer;
        }
    }

    /**
     * Passes every list through unchanged and treats as expired exactly the records put in
     * expired, matched by RecordEntry's equals and hashCode.
     */
    static class ExpiringListener implements OnReportPreListener {
        final Set<RecordEntry> expired = new HashSet<>();

        @Override
        public List<RecordEntry> process(@NonNull String topicName, @NonNull List<RecordEntry> unprocessedList) {
            return unprocessedList;
        }

        @Override
        public boolean isExpiration(@NonNull String topicName, long maximumMillis, RecordEntry recordEntry) {
            return expired.contains(recordEntry);
        }
    }
}
