package ee.seldedex.walter.android.remind;

import ee.seldedex.walter.domain.ExpectedRecord;

import java.util.Date;

/**
 * One occurrence of an expected record at a concrete time; ordering is by that time.
 */
public class ExpRecordInstance implements Comparable<ExpRecordInstance> {

    private ExpectedRecord expectedRecord;

    private Date recordTime;

    public ExpRecordInstance(ExpectedRecord expectedRecord, Date recordTime) {
        this.expectedRecord = expectedRecord;
        this.recordTime = recordTime;
    }

    public ExpectedRecord getExpectedRecord() {
        return expectedRecord;
    }

    public Date getRecordTime() {
        return recordTime;
    }

    @Override
    public int compareTo(ExpRecordInstance o) {
        return recordTime.compareTo(o.recordTime);
    }

    /**
     * Built from the expected record's uuid and the time, so the same occurrence found again after
     * a reload is equal, and serves as its notification id.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((expectedRecord.getUuid() == null) ? 0 : expectedRecord.getUuid().hashCode());
        result = prime * result + recordTime.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        ExpRecordInstance other = (ExpRecordInstance) obj;
        String uuid = expectedRecord.getUuid();
        return (uuid == null ? other.expectedRecord.getUuid() == null : uuid.equals(other.expectedRecord.getUuid()))
                && recordTime.equals(other.recordTime);
    }
}
