/*
 * Derives tags and value constraints from an ExpectedRecord by sorting its constraint
 * classificators through a TermFactory. Null classificators are logged and skipped. The record
 * type and group are reported separately, and the remaining constraints are the values.
 */
package ee.seldedex.walter.android.utils;

import ee.seldedex.walter.domain.ExpectedRecord;
import ee.seldedex.walter.domain.ExpectedResult;
import ee.seldedex.walter.domain.Term;
import ee.seldedex.walter.tags.RecordGroup;
import ee.seldedex.walter.tags.RecordType;
import ee.seldedex.walter.tags.TermFactory;

import java.util.ArrayList;
import java.util.List;

import roboguice.util.Ln;

public class ExpRecordUtils {

	/**
	 * Returns the record type of the first constraint, in list order, whose term the factory
	 * recognizes as a record type, or null if none matches.
	 */
	public static RecordType findType(TermFactory termFactory, ExpectedRecord record){
		for (ExpectedResult value: record.getConstraints()){
			Term term = value.getClassificator();
			if (term == null){
				Ln.w("Classificator is null.");
				continue;
			}
			
			if ( termFactory.isRecordType(term) ){
				return termFactory.getRecordType(term);
			}
		}
		return null;
	}
	
	public static RecordGroup findGroup(TermFactory termFactory, ExpectedRecord record){
		for (ExpectedResult value: record.getConstraints()){
			Term term = value.getClassificator();
			if (term == null){
				Ln.w("Classificator is null.");
				continue;
			}
			
			if ( termFactory.isRecordGroup(term) ){
				return termFactory.getRecordGroup(term);
			}
		}
		return null;
	}
	
	/**
	 * Keeps constraints in their original order, leaving out those with a null classificator and
	 * those that are a record type or group. For example, constraints [type, value A, group, value
	 * B] give [A, B].
	 */
	public static List<ExpectedResult> findConstraints(TermFactory termFactory, ExpectedRecord record){
		List<ExpectedResult> result = new ArrayList<ExpectedResult>(); 
		for (ExpectedResult value: record.getConstraints()){
			Term term = value.getClassificator();
			if (term == null){
				Ln.w("Classificator is null.");
				continue;
			}
			
			if ( termFactory.isRecordType(term) || termFactory.isRecordGroup(term) ){
				continue;
			}
			result.add(value);
		}
		return result;	
	}
	
	/**
	 * Holds at most two terms, the type first and then the group. It is empty when neither is
	 * found.
	 */
	public static List<Term> findTags(TermFactory termFactory, ExpectedRecord record){
		List<Term> result = new ArrayList<Term>();
		
		RecordType type = findType(termFactory, record);
		if (type != null)
			result.add(type);
		
		RecordGroup group = findGroup(termFactory, record);
		if (group != null)
			result.add(group);
		
		return result;
	}
}
