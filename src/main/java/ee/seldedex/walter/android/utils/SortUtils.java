/*
 * Sorts record groups, record types and notices in place with Collections.sort and returns the
 * same list object, so callers see their own list reordered.
 */
package ee.seldedex.walter.android.utils;

import android.content.Context;

import ee.seldedex.walter.domain.Notice;
import ee.seldedex.walter.tags.RecordGroup;
import ee.seldedex.walter.tags.RecordType;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SortUtils {

	/**
	 * Orders groups by their order string, compared lexicographically. For example, "10" sorts
	 * before "9".
	 */
	public static List<RecordGroup> sortGroups(List<RecordGroup> groups){
		Collections.sort(groups, new Comparator<RecordGroup>() {

			@Override
			public int compare(RecordGroup group1, RecordGroup group2) {
				return group1.getOrderStr().compareTo(group2.getOrderStr());
			}
		});
		return groups;
	}
	
	/**
	 * Orders types by uuid with the uuid's own compareTo.
	 */
	public static List<RecordType> sortTypes(List<RecordType> types){
		Collections.sort(types, new Comparator<RecordType>() {

			@Override
			public int compare(RecordType value1, RecordType value2) {
				return value1.getUuid().compareTo(value2.getUuid());
			}
		});
		
		return types;
	}
	
	/**
	 * Orders types alphabetically by their resolved display names, looking up each name through
	 * ResourceUtils on every comparison.
	 */
	public static List<RecordType> sortTypes(final Context context, List<RecordType> types){
		Collections.sort(types, new Comparator<RecordType>() {

			@Override
			public int compare(RecordType value1, RecordType value2) {
				String str1 = ResourceUtils.getName(context, value1);
				String str2 = ResourceUtils.getName(context, value2);
				if (str1 != null && str2 != null)
					return str1.compareTo(str2);
				else 
					return ResourceUtils.getName(context, value1).compareTo(value2.getUuid());
			}
		});
		
		return types;
	}
	
	/**
	 * Returns null unchanged. Otherwise notices are ordered by creation value, oldest first.
	 */
	public static List<Notice> sortNotices(List<Notice> notices){
			
		if ( notices != null ){
			Collections.sort(notices, new Comparator<Notice>() {

			@Override
			public int compare(Notice value1, Notice value2) {
				return value1.getCreated().compareTo(value2.getCreated() );
			}
			});
		}
		return notices;
	}
}
