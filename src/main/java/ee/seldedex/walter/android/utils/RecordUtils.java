/*
 * Splits a Record's values into its record type, its record group and its plain values by checking
 * each value's classificator with a TermFactory. Values with a null classificator are logged and
 * skipped in every method.
 */
package ee.seldedex.walter.android.utils;

import ee.seldedex.walter.domain.Record;
import ee.seldedex.walter.domain.RecordValue;
import ee.seldedex.walter.domain.Term;
import ee.seldedex.walter.tags.RecordGroup;
import ee.seldedex.walter.tags.RecordType;
import ee.seldedex.walter.tags.TermFactory;

import java.util.ArrayList;
import java.util.List;

import roboguice.util.Ln;

public class RecordUtils {

	/**
	 * Returns the first type match in the order of the record's values, or null.
	 */
	public static RecordType findRecordType(TermFactory termFactory, Record record){
		for (RecordValue value: record.getValues()){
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
	
	public static RecordGroup findRecordGroup(TermFactory termFactory, Record record){
		for (RecordValue value: record.getValues()){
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
	 * Returns the values that are neither a type nor a group, keeping their order. The result is
	 * empty, never null, when nothing remains.
	 */
	public static List<RecordValue> findRecordValues(TermFactory termFactory, Record record){
		List<RecordValue> result = new ArrayList<RecordValue>(); 
		for (RecordValue value: record.getValues()){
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
	
}
