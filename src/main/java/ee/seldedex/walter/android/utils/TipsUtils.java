/*
 * Decides when an activity shows tips and displays them as toasts. shouldShowTips combines an
 * intent flag, a user preference and a per-activity view counter stored in SharedPreferences. The
 * show methods create and display the toasts, one of them through a Handler.
 */
package ee.seldedex.walter.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.widget.Toast;

public class TipsUtils {

	public static final String PREF_SHOW_TIPS = "show_tips";
	public static final int NR_TIMES_TO_SHOW_TIPS = 6;
	
	/**
	 * The intent extra forces tips on and leaves the counter untouched. Otherwise, if the
	 * show_tips preference is on (default true), the counter is read, tips show while it is below
	 * 6, and it is incremented and committed on every call.
	 */
	public static final boolean shouldShowTips(Activity activity, SharedPreferences prefs){
		//goes through flags, decides if tips should be shown
		Intent incoming = activity.getIntent();
		boolean showTips = false;
		
		if ( incoming != null ){
			showTips = incoming.getBooleanExtra(Extras.EXTRA_SHOW_TIPS, false);
		}
		
		if ( !showTips ){
			boolean userWantsTips = prefs.getBoolean(PREF_SHOW_TIPS, true);
			if ( userWantsTips ){
				
				//count how many times this activity has been viewed
				// The counter key is the activity's simple class name, so activities with the same
				// simple name share one count.
				int timesViewed = prefs.getInt(activity.getClass().getSimpleName(), 0);
				// This is the worked case: counts 0 to 5 show tips, so the first six views do. At
				// a count of 5 the tip shows and 6 is stored; the next call sees 6, shows nothing
				// and stores 7.
				if ( timesViewed < NR_TIMES_TO_SHOW_TIPS ){
					showTips = true;
				}
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt(activity.getClass().getSimpleName(), ++timesViewed);
				editor.commit();
			}
		}
		
		return showTips;
	}
	
	/**
	 * Displays toast with short duration with tip message.
	 * @param context the context to be used
	 * @param tipMsg the tip
	 * @return the toast created
	 */
	public static Toast showShortTip(Context context, int tipMsg){
		//Tip
        Toast tip = Toast.makeText(context, tipMsg, Toast.LENGTH_SHORT);
        tip.show();
        
        return tip;
	}
	
	/**
	 * Displays toast with long duration with tip message.
	 * @param context the context to be used
	 * @param tipMsg the tip
	 * @return the toast created
	 */
	public static Toast showLongTip(Context context, int tipMsg){
		//Tip
        Toast tip = Toast.makeText(context, tipMsg, Toast.LENGTH_LONG);
        tip.show();
        
        return tip;
	}
	
	/**
	 * Displays the tip message as a long toast followed by a short one,
	 * posted once through the given handler.
	 * @param context the context to be used
	 * @param tipMsg the tip
	 * @param handler the handler that will be used to post Runnable
	 * @return the runnable created 
	 */
	public static Runnable showLongTip(final Context context, int tipMsg, Handler handler){
		//Tip
		final Toast tip1 = Toast.makeText(context, tipMsg, Toast.LENGTH_LONG);
        final Toast tip2 = Toast.makeText(context, tipMsg, Toast.LENGTH_SHORT);
        
        // Both toasts are created up front. The runnable shows the long one and then the short
        // one, and it runs on the handler's thread.
        Runnable showTip = new Runnable() {
			
			@Override
			public void run() {
				tip1.show();
				tip2.show();
			}
		};
		
		handler.post(showTip);
		
        return showTip;
	}
}
