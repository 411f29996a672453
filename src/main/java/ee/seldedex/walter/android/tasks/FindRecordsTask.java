/*
 * Runs a subclass-built SQL query off the UI thread and turns each returned uuid into a full
 * Record. doInBackground gets the database helper, runs buildQuery on the first date argument,
 * loads each record by id and publishes it as progress. The tag list set at construction or
 * through setTags feeds the subclasses' optional tag filter.
 */
package ee.seldedex.walter.android.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.j256.ormlite.dao.GenericRawResults;

import ee.seldedex.walter.android.dao.RecordDao;
import ee.seldedex.walter.android.database.DatabaseHelper;
import ee.seldedex.walter.android.database.HelperManager;
import ee.seldedex.walter.domain.Record;
import ee.seldedex.walter.domain.Term;
import ee.seldedex.walter.domain.utils.Columns;
import ee.seldedex.walter.domain.utils.Tables;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import roboguice.util.Ln;

public abstract class FindRecordsTask extends AsyncTask<Date, Record, List<Record>>{
	
	private Context context;
	private List<Term> tags;
	/**
	 * Assigned in doInBackground; it is null until the task has started running.
	 */
	protected RecordDao recordDao; 
	
	/**
	 * @param context
	 * @param tags optional. records should contain any of these tags.  
	 */
	public FindRecordsTask(Context context, Term ...tags) {
		this.context = context;
		// Copies the varargs into a new list, so an empty call gives an empty list, never null.
		this.tags = new ArrayList<Term>();
		for (Term tag: tags)
			this.tags.add(tag);
	}

    /**
     * Only date[0] is used. On SQLException the error is logged and the records loaded so far are
     * returned.
     */
    @Override
    protected List<Record> doInBackground(Date... date) {
    	
    	List<Record> result = new ArrayList<Record>();
    	DatabaseHelper db = HelperManager.getHelper(context);
    
    	try{
    		recordDao = db.getRecordDao();
    		GenericRawResults<String[]> rawResults = recordDao.queryRaw(buildQuery(date[0])); 
			if (rawResults != null){
				
				for (String[] columns : rawResults.getResults()){
					
					Record record = recordDao.queryForId(columns[0]);
					result.add(record);
					
					// Records are still added to the result after cancellation; only the progress
					// updates stop.
					if (!isCancelled()){
						publishProgress(record);
					}
				}
			}
			rawResults.close();
			
		} catch (SQLException e) {
			Ln.e(e, "Getting records failed.");
		}
		finally{
			// Releases the helper taken by getHelper above, on every exit path.
			HelperManager.release();
		}
		
		return result;
    }
    
    /**
     * Must not be null, because buildQuery calls isEmpty on it.
     */
    public void setTags(List<Term> tags){
    	this.tags = tags;
    }
    
    public List<Term> getTags(){
    	return tags;
    }
    
    protected abstract String buildQuery(Date date);
    
    /**
     * Joins one equality per term with OR. For example, terms with uuids a and b give "SELECT
     * record_id FROM record_value WHERE classificator_id='a' OR classificator_id='b'". An empty
     * list leaves nothing after WHERE, so callers check isEmpty first.
     */
    protected String buildRecordTagsQuery(List<Term> tags){
    	StringBuilder query = new StringBuilder();
		query.append("SELECT ").append(Columns.RECORD_ID)
			.append(" FROM ").append(Tables.RECORD_VALUE).append(" WHERE ");
		
		int counter = 0;
		for (Term term: tags){
			if (counter > 0)
				query.append(" OR ");
			
			query.append(Columns.CLASSIFICATOR_ID).append("='"
					).append(term.getUuid()+"'");
			counter++;
		}
		return query.toString();
    }
}
