/*
 * Reads and writes Term rows through ORMLite and keeps each term's Code children in step with it:
 * inserting, loading or deleting a term also inserts, loads or deletes its codes through the
 * shared CodeDao. Every read path passes its results through a soft-reference cache keyed by uuid.
 * Repeated reads therefore return the same Term instance with its codes already set, and the codes
 * are not queried again.
 */
package ee.seldedex.walter.android.dao;

import android.util.Log;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import ee.seldedex.walter.android.dao.utils.SimpleCache;
import ee.seldedex.walter.domain.Code;
import ee.seldedex.walter.domain.Term;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

@SuppressWarnings("deprecation")
public class TermDao extends BaseDaoImpl<Term, String> {

	private CodeDao codeDao;

	private static final String TAG = "TermDao";
	private SimpleCache<Term, String> cache;
	
	public TermDao(ConnectionSource connectionSource, CodeDao codeDao) throws SQLException {
		super(connectionSource, Term.class);
		this.codeDao = codeDao;
		this.cache = new SimpleCache<Term, String>();
	}

	
	@Override
	public int create(Term object) throws SQLException {
		// Inserts only when no term with the same uuid exists, so creating a known term again
		// returns 0 and leaves its codes untouched; a null uuid skips the lookup.
		Term term = null;
		if (object.getUuid() != null) {
			term = this.queryForId(object.getUuid());
		}

		int results = 0;
		if (term == null) {
			Log.w(TAG, "Creating new term " + object.getUuid());
			results = super.create(object);
			// Codes are written only after the term row was inserted, and createForeign links each
			// one to this term first; nothing is put in the cache here.
			if (results > 0 && object.getCodes() != null) {
				this.createForeign(object);
			}
		}
		return results;
	}	

	private void createForeign(Term object) throws SQLException {
		for (Code child : object.getCodes()) {
			child.setTerm(object);
			this.codeDao.create(child);
		}
	}
	
	@Override
	public Term queryForId(String id) throws SQLException {
		// On a miss, when no row exists, a reference to null is stored, which get reports as
		// absent, so the next call queries again.
		Term term = this.cache.get(id);
		if (term == null) {
			term = super.queryForId(id);
			if (term != null) {
				this.queryForeign(term);
			}
			this.cache.put(id, term);
		}
		return term;
	}
	
	@Override
	public List<Term> query(PreparedQuery<Term> preparedQuery) throws SQLException {
		List<Term> results = super.query(preparedQuery);
		if (results != null) {
			for (int i = 0; i < results.size(); i++){
				Term result = results.get(i);
				// A cached instance replaces the fresh row: for rows A and B with only A cached,
				// the result is [cached A, B], and B gets its codes loaded and is cached.
				Term cache = this.cache.get(result.getUuid());
				if (cache == null) {
					this.queryForeign(result);
					this.cache.put(result.getUuid(), result);
				} else {
					results.set(i, cache);
				}
			}
		}
		return results;
	}

	@Override
	public Term queryForFirst(PreparedQuery<Term> preparedQuery) throws SQLException {
		Term term = super.queryForFirst(preparedQuery);
		if (term != null){
			Term cache = this.cache.get(term.getUuid());
			if (cache == null) {
				this.queryForeign(term);
				this.cache.put(term.getUuid(), term);
			} else {
				term = cache;
			}
		}
		return term;
	}

	@Override
	public List<Term> queryForAll() throws SQLException {
		List<Term> results = super.queryForAll();
		if (results != null) {
			for (int i = 0; i < results.size(); i++){
				Term result = results.get(i);
				Term cache = this.cache.get(result.getUuid());
				if (cache == null) {
					this.queryForeign(result);
					this.cache.put(result.getUuid(), result);
				} else {
					results.set(i, cache);
				}
			}
		}
		return results;
	}

	private void queryForeign(Term term) throws SQLException {
		QueryBuilder<Code, Integer> qb = this.codeDao.queryBuilder();
		qb.setWhere(qb.where().eq("term_id", term.getUuid()));
		term.setCodes(this.codeDao.query(qb.prepare()));
	}

	@Override
	public boolean isUpdatable() {
		return false;
	}
	
	@Override
	public int delete(Term object) throws SQLException {
		// The cache entry is dropped even when no row matched, but codes are deleted by term_id
		// only when the term row was removed.
		int result = super.delete(object);
		this.cache.remove(object.getUuid());

		if (result > 0) {
			this.deleteForeign(object);
		}
		return result;
	}

	@Override
	public int delete(Collection<Term> collection) throws SQLException {
		int result = super.delete(collection);
		
		for (Term object : collection) {
			this.cache.remove(object.getUuid());
			// result counts the whole collection, so once any term was deleted, each term's
			// in-memory code list is deleted rather than a term_id match.
			if (result > 0 && object.getCodes()!= null) {
				this.codeDao.delete(object.getCodes());
			}	
		}
		return result;
	}
	
	private void deleteForeign(Term object) throws SQLException {
		DeleteBuilder<Code, Integer> db = this.codeDao.deleteBuilder();
		db.setWhere(db.where().eq("term_id", object.getUuid()));
		this.codeDao.delete(db.prepare());
	}

}
