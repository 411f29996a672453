/*
 * Keeps the record-type home screen widgets up to date. Widget ids go into one static queue shared
 * by every caller. Any code can add ids through requestUpdate, and the ACTION_UPDATE_ALL intent
 * adds every id of QuickEntryWidget in onStart before the intent is handed to the worker thread.
 * onHandleIntent then empties the whole queue, rebuilding each widget from preferences stored
 * under its id. Each widget gets a label, an icon and a click that opens AddRecordActivity for its
 * record type.
 */
package ee.seldedex.walter.android;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.google.inject.Inject;

import ee.seldedex.walter.android.utils.Extras;
import ee.seldedex.walter.android.utils.ResourceUtils;
import ee.seldedex.walter.tags.RecordType;
import ee.seldedex.walter.tags.TermFactory;

import java.util.LinkedList;
import java.util.Queue;
import java.util.Random;

import roboguice.service.RoboIntentService;
import roboguice.util.Ln;

/**
 * Updates quick entry widgets.
 */
public class QuickEntryUpdater extends RoboIntentService {

	public static final String ACTION_UPDATE_ALL = "ee.seldedex.walter.android.UPDATE_ALL";

	/**
	 * Static, so ids queued by requestUpdate are seen by whichever service instance handles the
	 * next intent. Every read and write holds lock.
	 */
	private static Queue<Integer> appWidgetIds = new LinkedList<Integer>();
	private static Object lock = new Object();

	private AppWidgetManager appWidgetManager;
	private TermFactory termFactory;
	
	@Inject
	private SharedPreferences prefs;
	
	@Override
	public IBinder onBind(Intent intent) {
		// No binding is offered, so the service is only ever started.
		return null;
	}

	public QuickEntryUpdater() {
		super("QuickEntryUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		termFactory = TermFactoryManager.getTermFactory();
		appWidgetManager = AppWidgetManager.getInstance(this);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		final String action = intent.getAction();
		if (ACTION_UPDATE_ALL.equals(action)) {
			ComponentName thisWidget = new ComponentName(this, QuickEntryWidget.class);
			int[] ids = appWidgetManager.getAppWidgetIds(thisWidget);
			requestUpdate(ids);
		}
		// The intent goes to the worker thread only now, after the ids are queued.
		super.onStart(intent, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Ln.d("Updating started!");

		// One intent drains everything queued so far, so a later intent may find the queue already
		// empty and do nothing.
		while (hasMoreUpdates()) {
			int appWidgetId = getNextUpdate();
			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				updateAppWidget(appWidgetId);
			}
		}

		Ln.d("Updating finished!");
	}

	public static void requestUpdate(int... appWidgetId) {
		synchronized (lock) {
			for (int i = 0; i < appWidgetId.length; i++) {
				appWidgetIds.add(appWidgetId[i]);
			}
		}
	}

	private static boolean hasMoreUpdates() {
		synchronized (lock) {
			return !appWidgetIds.isEmpty();
		}
	}

	/**
	 * Checking inside the lock returns INVALID_APPWIDGET_ID on an empty queue rather than unboxing
	 * a null from poll, and the loop skips that value.
	 */
	private static int getNextUpdate() {
		synchronized (lock) {
			if (appWidgetIds.peek() == null) {
				return AppWidgetManager.INVALID_APPWIDGET_ID;
			} else {
				return appWidgetIds.poll();
			}
		}
	}

	protected void updateAppWidget(int appWidgetId) {
		Ln.d("Updating widget %d", appWidgetId);
		
		RemoteViews views = new RemoteViews(getPackageName(), R.layout.quick_entry_widget);

		// Settings are keyed per widget, so widget 7 reads "record_type_of_7" and
		// "widget_text_of_7". A missing type falls back to an empty uuid and the stored default
		// text.
		String uuid = prefs.getString("record_type_of_" + appWidgetId, "");
		String defaultText = prefs.getString("widget_text_of_" + appWidgetId, "");

		RecordType recordType = termFactory.getRecordType(uuid);
		if (recordType != null) {
			views.setTextViewText(R.id.label, ResourceUtils.getName(this, recordType));
		} else {
			Ln.w("using default text");
			views.setTextViewText(R.id.label, defaultText);
		}
		
		// place an icon in the widget
		int image = -1;
		// Matches by substring, so any uuid containing "food" gets one of the three cupcake images
		// at random. The later checks need the whole uuid to match, ignoring case.
		if (uuid.contains("food")) {
			Random generator = new Random( System.currentTimeMillis() );
			int i = generator.nextInt(3);
			switch (i){
			case 0:
				image=R.drawable.cupcakes_christmas;
				break;
			case 1:
				image=R.drawable.cupcakes_blue;
				break;
			case 2:
				image=R.drawable.cupcakes_pink;
				break;
			default:
				break;
			}
		}else if (uuid.equalsIgnoreCase("weight")){
			image=R.drawable.scale;
		}else if (uuid.equalsIgnoreCase("message")){
			image=R.drawable.message;
		}else if (uuid.equalsIgnoreCase("bloodSugar")){
			image=R.drawable.blood;
		}else if (uuid.equalsIgnoreCase("SPO2")){
			image=R.drawable.tensiometre;
		}
		
		
		// Runs after the uuid checks, so a parent type of diabetes medication, other medication or
		// physical activity overrides any icon chosen above.
		if (recordType!=null){
			RecordType parentType = termFactory.getParentRecordType(recordType);
			if (parentType!=null){
				Ln.d(parentType.getUuid());
				if (parentType.getUuid().equalsIgnoreCase("medication.diabetes")){
					image=R.drawable.seringue;
				}else if (parentType.getUuid().equalsIgnoreCase("medication.other")){
					image=R.drawable.colba;
				}else if (parentType.getUuid().equalsIgnoreCase("physicalActivity")){
					image=R.drawable.tensiometre;
				}
			}
		}
		
		// -1 means no rule matched, and the image the layout declares is kept.
		if (image!=-1){	
			views.setImageViewResource(R.id.image, image);
		}
		
		Intent intent = new Intent(this, AddRecordActivity.class);
		// The upper-cased uuid goes into the action, so "weight" gives
		// "ee.seldedex.walter.android.ADD_RECORD_WEIGHT". Intents with the same request code 0
		// differ only by action, so each record type gets its own PendingIntent, and
		// FLAG_UPDATE_CURRENT refreshes its extras.
		intent.setAction("ee.seldedex.walter.android.ADD_RECORD_" + uuid.toUpperCase());
		intent.putExtra(Extras.EXTRA_RECORD_TYPE_UUID, uuid);

		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.add, pendingIntent);
	
		appWidgetManager.updateAppWidget(appWidgetId, views);
	}

}
