package com.allezo.datahubrecord;

import androidx.collection.ArrayMap;

import com.allezo.datahubrecord.beans.RecordEntrys;

import java.util.List;

/**
 * Does the network post; the headers already hold the Authorization value built by
 * DataHubRequestHelper.
 */
public interface IDataHubRequest {

    /**
     * @return the entries that failed to post (empty if all succeeded);
     * null makes the caller put the whole processedList back into the cache
     */
    List<RecordEntrys.RecordEntry> postJson(String url, ArrayMap headers, String json, List<RecordEntrys.RecordEntry> processedList);
}
