/*
 * Stores pending records grouped by topic name. Entry.notifyRecord writes to it, and each
 * ReportWork run reads, trims and refills it.
 */
package com.allezo.datahubrecord;

import com.allezo.datahubrecord.beans.RecordEntrys;

import java.util.List;

public interface IDataHubCache {

    void put(String topicName, RecordEntrys.RecordEntry value);

    void put(String topicName, List<RecordEntrys.RecordEntry> values);

    void remove(String topicName, RecordEntrys.RecordEntry value);

    void remove(String topicName, List<RecordEntrys.RecordEntry> values);

    String[] allTopic();

    List<RecordEntrys.RecordEntry> get(String topicName, int maxCount);

    void clear(String topicName);

    int totalCount(String topicName);
}
