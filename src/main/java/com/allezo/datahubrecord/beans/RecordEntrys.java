/*
 * Models a batch of records under an action string that defaults to "pub" unless setAction changes
 * it. Each nested RecordEntry carries a shard id (default "1"), an attributes array (default
 * empty) and a data array. Two entries are equal, and hash the same, by their data alone.
 */
package com.allezo.datahubrecord.beans;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

public class RecordEntrys {
    private String Action ="pub";
    private List<RecordEntry> Records;

    /**
     * The list reference is kept as given, so later changes to the caller's list show up in this
     * batch.
     */
    public RecordEntrys(List<RecordEntry> records) {
        Records = records;
    }

    public String getAction() {
        return Action;
    }

    public void setAction(String action) {
        Action = action;
    }

    public List<RecordEntry> getRecords() {
        return Records;
    }

    public void setRecords(List<RecordEntry> records) {
        Records = records;
    }

    public static class RecordEntry implements Serializable {
        private String ShardId = "1";
        /**
         * The constructor never sets this, so toString prints [] here until setAttributes is
         * called.
         */
        private String[] Attributes = new String[]{};
        private String[] Data = new String[]{};

        /**
         * A null data array is stored as is; Arrays.equals and Arrays.hashCode accept null, and
         * the hash is then 0.
         */
        public RecordEntry(String shardId, String[] data) {
            ShardId = shardId;
            Data = data;
        }

        public String getShardId() {
            return ShardId;
        }

        public void setShardId(String shardId) {
            ShardId = shardId;
        }

        public String[] getAttributes() {
            return Attributes;
        }

        public void setAttributes(String[] attributes) {
            Attributes = attributes;
        }

        public String[] getData() {
            return Data;
        }

        public void setData(String[] data) {
            Data = data;
        }

        @Override
        public String toString() {
            return "RecordEntry{" +
                    "ShardId='" + ShardId + '\'' +
                    ", Attributes=" + Arrays.toString(Attributes) +
                    ", Data=" + Arrays.toString(Data) +
                    '}';
        }


        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof RecordEntry)) return false;
            RecordEntry that = (RecordEntry) o;
            // Shard id and attributes are ignored, so entries ("1", {"a"}) and ("2", {"a"}) count
            // as equal and collapse into one in a set.
            return Arrays.equals(Data, that.Data);
        }

        @Override
        public int hashCode() {
            // Hashes the same field equals compares, so equal entries always get equal hashes.
            return Arrays.hashCode(Data);
        }
    }
}
