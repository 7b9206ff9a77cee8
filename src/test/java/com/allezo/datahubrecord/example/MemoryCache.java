/*
 * Keeps cached records per topic in insertion order, creating a topic's list the first time any
 * method touches it, even a read. Every public method is synchronized on the cache, so the worker
 * and the app can share one instance.
 */
package com.allezo.datahubrecord.example;

import com.allezo.datahubrecord.IDataHubCache;
import com.allezo.datahubrecord.beans.RecordEntrys;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's in-memory cache: one list per topic.
 */
public class MemoryCache implements IDataHubCache {

    /**
     * LinkedHashMap makes allTopic list topics in the order they were first touched.
     */
    private final Map<String, List<RecordEntrys.RecordEntry>> topics = new LinkedHashMap<>();

    private List<RecordEntrys.RecordEntry> topic(String topicName) {
        List<RecordEntrys.RecordEntry> entries = topics.get(topicName);
        if (entries == null) {
            entries = new ArrayList<>();
            topics.put(topicName, entries);
        }
        return entries;
    }

    @Override
    public synchronized void put(String topicName, RecordEntrys.RecordEntry value) {
        topic(topicName).add(value);
    }

    @Override
    public synchronized void put(String topicName, List<RecordEntrys.RecordEntry> values) {
        topic(topicName).addAll(values);
    }

    @Override
    public synchronized void remove(String topicName, RecordEntrys.RecordEntry value) {
        // List.remove drops only the first entry equal to value.
        topic(topicName).remove(value);
    }

    @Override
    public synchronized void remove(String topicName, List<RecordEntrys.RecordEntry> values) {
        // removeAll drops every entry equal to any given value, duplicates included.
        topic(topicName).removeAll(values);
    }

    @Override
    public synchronized String[] allTopic() {
        return topics.keySet().toArray(new String[0]);
    }

    @Override
    public synchronized List<RecordEntrys.RecordEntry> get(String topicName, int maxCount) {
        List<RecordEntrys.RecordEntry> entries = topic(topicName);
        // Returns a copy of the oldest entries, at most maxCount: with 5 cached and maxCount 2,
        // the first two. A negative maxCount throws.
        return new ArrayList<>(entries.subList(0, Math.min(maxCount, entries.size())));
    }

    @Override
    public synchronized void clear(String topicName) {
        // Drops the list itself, so the topic leaves allTopic until something touches it again.
        topics.remove(topicName);
    }

    @Override
    public synchronized int totalCount(String topicName) {
        return topic(topicName).size();
    }
}
