/*
 * Holds a reply made of a failed-record count and a list of failure beans, each giving an error
 * code, a message and an int index. The count and the list are set separately, and nothing here
 * keeps them in step.
 */
package com.allezo.datahubrecord.beans;

import java.util.List;

public class RecordResponse {
    /**
     * Defaults to 0, while FailedRecords stays null until set, so an unset list is null rather
     * than empty.
     */
    private int FailedRecordCount;
    private List<FailedRecordsBean> FailedRecords;

    public int getFailedRecordCount() {
        return FailedRecordCount;
    }

    public void setFailedRecordCount(int FailedRecordCount) {
        this.FailedRecordCount = FailedRecordCount;
    }

    public List<FailedRecordsBean> getFailedRecords() {
        return FailedRecords;
    }

    public void setFailedRecords(List<FailedRecordsBean> FailedRecords) {
        this.FailedRecords = FailedRecords;
    }

    public static class FailedRecordsBean {
        private String ErrorCode;
        private String ErrorMessage;
        /**
         * An unset index reads as 0, the same value as a real first index.
         */
        private int Index;

        public String getErrorCode() {
            return ErrorCode;
        }

        public void setErrorCode(String ErrorCode) {
            this.ErrorCode = ErrorCode;
        }

        public String getErrorMessage() {
            return ErrorMessage;
        }

        public void setErrorMessage(String ErrorMessage) {
            this.ErrorMessage = ErrorMessage;
        }

        public int getIndex() {
            return Index;
        }

        public void setIndex(int Index) {
            this.Index = Index;
        }
    }
}
