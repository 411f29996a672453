package ee.seldedex.walter.domain.interim;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import ee.seldedex.walter.domain.Notice;
import ee.seldedex.walter.domain.Record;

/**
 * This class is used by ORM. Class is used to join two tables: notice and record(_value)
 * 
 * In relation this entity would be called "join entity".
 *  
 */
@DatabaseTable(tableName = "record_notice")
public class RecordNotice {

    /**
     * Primary key for data persistence.
     */
    @DatabaseField(generatedId = true)
    private Integer id;
    
    /**
     * Notice to join.
     */
    @DatabaseField(canBeNull = false, foreign = true)
    private Notice notice;
    
    /**
     * Record or recordValue.
     */
    @DatabaseField(canBeNull = false, foreign = true)
    private Record record;

    /**
     * Default constructor.
     */
    public RecordNotice() {
    }
    
    /**
     * Constructor.
     * @param notice notice to create RecordNotice.
     * @param record record to create RecordNotice.
     */
    public RecordNotice(final Notice notice, final Record record) {
        // Neither argument is checked here, but both columns are declared not null, so saving with
        // a null notice or record fails in the database.
        this.notice = notice;
        this.record = record;
    }

    
    /**
     * Retrieves the primary key for data persistence.
     * @return id.
     */
    public final Integer getId() {
        return id;
    }

    /**
     * Sets the primary key for data persistence.
     * @param id primary key.
     */
    public final void setId(final Integer id) {
        this.id = id;
    }

    /**
     * Retrieves notice.
     * @return notice.
     */
    public final Notice getNotice() {
        return notice;
    }

    /**
     * Sets notice.
     * @param notice notice to join.
     */
    public final void setNotice(final Notice notice) {
        this.notice = notice;
    }

    /**
     * Retrieves record.
     * @return record.
     */
    public final Record getRecord() {
        return record;
    }

    /**
     * Sets record.
     * @param record record to join.
     */
    public final void setRecord(final Record record) {
        this.record = record;
    }


}
