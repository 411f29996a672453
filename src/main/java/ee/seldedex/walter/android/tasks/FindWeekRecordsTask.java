/*
 * Builds the SQL for a record search limited to one week; FindRecordsTask runs the returned query
 * in the background and loads each selected uuid as a Record.
 */
package ee.seldedex.walter.android.tasks;

import android.content.Context;
import android.text.format.DateFormat;

import ee.seldedex.walter.domain.Term;
import ee.seldedex.walter.domain.utils.Columns;
import ee.seldedex.walter.domain.utils.Tables;

import java.util.Date;

public class FindWeekRecordsTask extends FindRecordsTask{

	/**
	 * @param context
	 * @param tags optional. records should contain any of these tags.  
	 */
	public FindWeekRecordsTask(Context context, Term ...tags) {
		super(context, tags);
	}

	/**
	 * Keeps uuids of records with deleted='0' whose timestamp has the same SQLite year and
	 * week-of-year (%Y-%W, weeks starting on Monday) as the date, which is formatted as
	 * yyyy-MM-dd. An optional tag subquery narrows the records further. Results are ordered newest
	 * first.
	 */
	@Override
	protected String buildQuery(Date date) {
		
		StringBuilder query = new StringBuilder();
		
		query.append("SELECT ").append(Columns.UUID)
			.append(" FROM ").append(Tables.RECORD)
			.append(" WHERE (STRFTIME('%Y-%W', ").append(Columns.TIMESTAMP).append(")) = (STRFTIME('%Y-%W', '"
			).append(DateFormat.format("yyyy-MM-dd", date)).append("')) AND ")
			.append(Columns.DELETED).append("='0' ");
			
		if (!getTags().isEmpty()){
			query.append(" AND ").append(Columns.UUID).append(" IN ( "
					).append(buildRecordTagsQuery(getTags())).append(" )");
		}
		
		query.append(" ORDER BY ").append(Columns.TIMESTAMP).append(" DESC");
		return query.toString();
	}

}
