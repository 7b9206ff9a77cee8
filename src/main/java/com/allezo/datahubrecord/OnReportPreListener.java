/*
 * Callbacks that ReportWork requires before sending: isExpiration decides which cached records to
 * drop, given a cutoff time in millis, and process returns the list that is actually posted.
 */
package com.allezo.datahubrecord;

import androidx.annotation.NonNull;

import com.allezo.datahubrecord.beans.RecordEntrys;

import java.util.List;

public interface OnReportPreListener {

    List<RecordEntrys.RecordEntry> process(@NonNull String topicName, @NonNull List<RecordEntrys.RecordEntry> unprocessedList);

    boolean isExpiration(@NonNull String topicName, long maximumMillis, RecordEntrys.RecordEntry recordEntry);
}
