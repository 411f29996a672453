/*
 * Shows a resource-id message as a short or long toast without keeping the Toast.
 */
package ee.seldedex.walter.android.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {

	public static void showShortToast(Context context, int msgRes){
		Toast.makeText(context, msgRes, Toast.LENGTH_SHORT).show();
	}
	
	public static void showLongToast(Context context, int msgRes){
		Toast.makeText(context, msgRes, Toast.LENGTH_LONG).show();
	}
}
