/*
 * Resolves a display name for a term by looking up a string resource named after the term's uuid
 * in the app package.
 */
package ee.seldedex.walter.android.utils;

import android.content.Context;
import android.content.res.Resources;

import ee.seldedex.walter.domain.Term;

import roboguice.util.Ln;

public class ResourceUtils {

	public static String getName(Context context, Term term){
		if (term == null)
			return "";
		
        Resources res = context.getResources();
        String packageName = context.getApplicationInfo().packageName;
        // getIdentifier returns 0 when no string resource has this name, and that case takes the
        // fallback branch. A null term returns "" before this lookup.
        int id = res.getIdentifier(term.getUuid()+"", "string", packageName);
        
        if (id != 0){
       		return res.getString(id);
       	}
        else{
       		Ln.e("Did not found resource for key=%s", term.getUuid());
       		return term.getName() != null ? term.getName() : "?";
       	}
	}
	
	/**
	 * Uses the same lookup but falls back to the uuid itself instead of the term name or "?".
	 */
	public static String getName(final Context context, final String termUuid){
		if (termUuid == null)
			return "";
		
        Resources res = context.getResources();
        String packageName = context.getApplicationInfo().packageName;
        int id = res.getIdentifier(termUuid+"", "string", packageName);
        
        if (id != 0){
       		return res.getString(id);
       	}
        else{
       		Ln.e("Did not found resource for key=%s", termUuid);
       		return termUuid;
       	}
	}
}
