/*
 * Preference screen that lists sync accounts stored in the database and lets the user add, edit,
 * delete and sync them. onStart rebuilds the account rows from the database on every start, so
 * changes made in the add and edit activities show up on return. Adding goes through
 * ChooseAccountTypeDialog, which allows at most one Google-family account and one Walter-family
 * account. Sync tasks for each account type run on a single-thread executor that onDestroy shuts
 * down. Help-topic choices set flags that ask the add-account activities to show tips.
 */
package ee.seldedex.walter.android.pref;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.inject.Inject;

import ee.seldedex.walter.android.R;
import ee.seldedex.walter.android.adapter.SimpleArrayAdapter;
import ee.seldedex.walter.android.database.DatabaseHelper;
import ee.seldedex.walter.android.database.HelperManager;
import ee.seldedex.walter.android.sync.google.AddGoogleAccountActivity;
import ee.seldedex.walter.android.sync.google.GoogleHealthSyncTask;
import ee.seldedex.walter.android.sync.walter.AddWalterAccountActivity;
import ee.seldedex.walter.android.sync.walter.WalterSyncTask;
import ee.seldedex.walter.android.utils.BackupUtils;
import ee.seldedex.walter.android.utils.Extras;
import ee.seldedex.walter.android.utils.TipsUtils;
import ee.seldedex.walter.android.utils.ToastUtils;
import ee.seldedex.walter.domain.SyncAccount;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import roboguice.activity.RoboPreferenceActivity;
import roboguice.inject.InjectPreference;
import roboguice.util.Ln;

public class AccountsSyncSettings extends RoboPreferenceActivity {

	//constants for help topics
	private static final int HELP_TOPIC_ADD_WALTER_ACCOUNT = 0;
	/**
	 * Help topic values are positions in the account_sync_help_topics array, so the array order
	 * must match these constants.
	 */
	private static final int HELP_TOPIC_ADD_GOOGLE_ACCOUNT = 1;
	public static final String KEY_AUTO_SYNC = "auto_sync";
	public static final String KEY_SYNC_INTERVAL = "sync_interval";
	/**
	 * Boolean intent extra; when true the navigation bar with the next button is shown, as on a
	 * first-run flow.
	 */
	public static final String EXTRA_WELCOME_SCREEN = "ee.seldedex.walter.android.WELCOME_SCREEN";

	public static final String KEY_SYNC_ACCOUNT = "sync_account";
	@InjectPreference("accounts")
	private AccountsCategory accountsCategory;
	@Inject
	private SharedPreferences prefs;
	private Handler tipsHandler;
	/**
	 * checkToShowTips starts true and onRestart sets it false, so a stop, restart and start cycle
	 * skips tips and only a fresh start may show them. The two tipsFor flags are set from the help
	 * dialog and read when an add-account activity is launched.
	 */
	private boolean mustShowTips = false, checkToShowTips = true, tipsForAddWalterAccount = false, tipsForAddGoogleAccount = false;
	private List<Runnable> tipTasks = new ArrayList<Runnable>();
	private View navigation;
	private Button nextButton;
	/**
	 * Single thread, so several sync tasks started together run one after another rather than in
	 * parallel.
	 */
	private ExecutorService tasksExecutor;
	private List<SyncAccount> accounts;
	private ChooseAccountTypeDialog chooseAccountTypeDialog;
	/**
	 * Set in onCreateContextMenu and read in onContextItemSelected, which relies on the menu being
	 * built before an item is chosen.
	 */
	private AccountPreference clickedItem;
	/**
	 * Dialog listing the help topics
	 */
	private AlertDialog help;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.accounts_sync_settings);
		addPreferencesFromResource(R.xml.account_and_sync);
		navigation = findViewById(R.id.navigation);
		nextButton = (Button) findViewById(R.id.next_button);
		tasksExecutor = Executors.newSingleThreadExecutor();
		
		chooseAccountTypeDialog = new ChooseAccountTypeDialog(this);
		
		accountsCategory.setAddAccountButtonListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				chooseAccountTypeDialog.showDialog();
			}
		});
		
		nextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		String[] helpTopics = getResources().getStringArray(R.array.account_sync_help_topics);
		AlertDialog.Builder helpDialogBuilder = new AlertDialog.Builder(this);
		helpDialogBuilder.setAdapter(new SimpleArrayAdapter<String>(this, R.layout.simple_dialog_item, helpTopics), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

				// Both flags are reset first so that only the topic picked last asks for tips, and
				// any other position clears them both.
				tipsForAddWalterAccount = false;
				tipsForAddGoogleAccount = false;
				switch (which) {
				case HELP_TOPIC_ADD_WALTER_ACCOUNT:
					tipsForAddWalterAccount = true;
					TipsUtils.showLongTip(getBaseContext(), R.string.toast_tip_add_walter_account_1);
					break;
				case HELP_TOPIC_ADD_GOOGLE_ACCOUNT:
					tipsForAddGoogleAccount = true;
					TipsUtils.showLongTip(getBaseContext(), R.string.toast_tip_add_google_account);
					break;
				default:
					break;
				}
				dialog.dismiss();
			}
		});
		helpDialogBuilder.setTitle(R.string.help_dialog_title);
		helpDialogBuilder.setIcon(android.R.drawable.ic_dialog_info);
		help = helpDialogBuilder.create();

		tipsHandler = new Handler();

		// RESULT_OK is set up front, so a caller that started this for a result gets OK however
		// the screen is closed.
		setResult(RESULT_OK, null);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.accounts_and_sync_options, menu);
		return true;
	}

	@Override
	protected void onStart() {
		super.onStart();

		setTitle(R.string.title_accounts_and_sync);

		if (checkToShowTips) {
			// The decision is made in onStart and acted on in onResume.
			mustShowTips = TipsUtils.shouldShowTips(this, prefs);
		} else {
			mustShowTips = false;
		}

		// Rows are cleared and rebuilt from the database each start; without removeAll, returning
		// from another activity would duplicate every account.
		accountsCategory.removeAll();
		accounts = getSyncAccounts();
		if (accounts != null) {
			for (SyncAccount account : accounts) {
				AccountPreference preference = new AccountPreference(this, account);
				// GOOGLE and H9 accounts share the google icon, and every other type gets the
				// walter icon.
				if (SyncAccount.AccountType.GOOGLE.equals(account.getType()) || 
						SyncAccount.AccountType.H9.equals(account.getType())) {
					preference.setIconResource(R.drawable.google);
				} else {
					preference.setIconResource(R.drawable.walter);
				}
				preference.setContextMenuProvider(this);
				// A new listener is created per row, but it reads the account from the clicked
				// icon's tag set in AccountPreference.onBindView rather than capturing the loop
				// variable.
				preference.setSyncIconListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						SyncAccount account = (SyncAccount) v.getTag();
						syncWithAccount(account);
					}
				});
				
				// Only GOOGLE and WALTER_LIVE get a summary; other types keep the empty summary
				// from the AccountPreference constructor.
				if (SyncAccount.AccountType.GOOGLE.equals(account.getType())) {
					preference.setSummary(R.string.account_type_google_health);
				} else if (SyncAccount.AccountType.WALTER_LIVE.equals(account.getType())) {
					preference.setSummary(R.string.account_type_hemp);
				}
				accountsCategory.addPreference(preference);
			}
		}

		boolean welcomeScreen = getIntent().getBooleanExtra(EXTRA_WELCOME_SCREEN, false);

		if (welcomeScreen) {
			navigation.setVisibility(View.VISIBLE);
		} else {
			navigation.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (mustShowTips) {
			TipsUtils.showLongTip(this, R.string.toast_tip_accounts_sync_intro);
			TipsUtils.showLongTip(this, R.string.toast_tip_accounts_sync);
			TipsUtils.showLongTip(this, R.string.toast_tip_add_account);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		checkToShowTips = true;
		// Callbacks still queued on tipsHandler are removed so none fire after the screen is
		// hidden; the list is then emptied.
		for (Runnable task : tipTasks) {
			tipsHandler.removeCallbacks(task);
		}
		tipTasks.clear();
		// notify that data has changed
		BackupUtils.notifyDataChanged(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// shutdown lets queued sync tasks finish but refuses new ones, so syncWithAccount must not
		// run after this.
		tasksExecutor.shutdown();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		checkToShowTips = false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.option_add_account:
			chooseAccountTypeDialog.showDialog();
			return true;
		case R.id.option_sync_now:
			// Syncs each loaded account in list order; types that syncWithAccount does not handle
			// are skipped silently, and a null list does nothing.
			if (accounts != null) {
				for (SyncAccount account : accounts) {
					syncWithAccount(account);
				}
			}
			return true;
		case R.id.option_help:
			help.show();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Acquires the shared database helper and releases it in finally on every path. Returns null
	 * if the query throws SQLException, which is why callers test accounts for null.
	 */
	private List<SyncAccount> getSyncAccounts() {
		DatabaseHelper helper = HelperManager.getHelper(this);
		try {
			return helper.getSyncAccountDao().queryForAll();
		} catch (SQLException e) {
			Ln.e(e, "Could not get sync accounts.");
		} finally {
			HelperManager.release();
		}
		return null;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.account_menu, menu);
		clickedItem = (AccountPreference) v.getTag();
		menu.setHeaderTitle(clickedItem.getAccount().getAccountName());
		MenuItem item = menu.findItem(R.id.menu_item_edit);
		// Edit is shown only for the three Walter types, matching the types that the edit branch
		// of onContextItemSelected can open.
		if (!clickedItem.getAccount().getType().equals(SyncAccount.AccountType.WALTER_DEMO) && !clickedItem.getAccount().getType().equals(SyncAccount.AccountType.WALTER_TEST) && !clickedItem.getAccount().getType().equals(SyncAccount.AccountType.WALTER_LIVE)){
			item.setVisible(false);
		}else{
			item.setVisible(true);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_item_edit:
			SyncAccount account = clickedItem.getAccount();
			// The type is checked again here, so a non-Walter account never reaches
			// AddWalterAccountActivity.
			if(SyncAccount.AccountType.WALTER_DEMO.equals(account.getType()) || 
					SyncAccount.AccountType.WALTER_TEST.equals(account.getType()) ||
					SyncAccount.AccountType.WALTER_LIVE.equals(account.getType())){
				Intent intent = new Intent(getBaseContext(), AddWalterAccountActivity.class);
				intent.putExtra(AddWalterAccountActivity.EXTRA_SYNC_ACCOUNT, account);
				startActivity(intent);
			}
			return true;
		case R.id.menu_item_sync_now:
			syncWithAccount(clickedItem.getAccount());
			return true;
		case R.id.menu_item_delete:
			DatabaseHelper helper = HelperManager.getHelper(this);
			// The database delete runs first; if it throws, the early return leaves the row and
			// the list unchanged, while finally still releases the helper.
			try {
				helper.getSyncAccountDao().delete(clickedItem.getAccount());
			} catch (SQLException e) {
				Ln.e(e, "Panic! Could not delete account!");
				return true;
			} finally {
				HelperManager.release();
			}
			accountsCategory.removePreference(clickedItem);
			// The account is also removed from the in-memory list so hasAccount stops counting it
			// and the same type can be added again without a restart.
			accounts.remove(clickedItem.getAccount());
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}
	
	private void syncWithAccount(SyncAccount account) {
		// GOOGLE and H9 use GoogleHealthSyncTask, and the three Walter types use WalterSyncTask;
		// any other type starts nothing.
		if (SyncAccount.AccountType.GOOGLE.equals(account.getType()) ||
				SyncAccount.AccountType.H9.equals(account.getType())) {
			// new Handler() binds to the calling thread's looper, here the UI thread that handled
			// the click.
			GoogleHealthSyncTask syncTask = new GoogleHealthSyncTask(tasksExecutor, new Handler(), account) {
				@Override
				protected void onPreExecute() throws Exception {
					super.onPreExecute();
					makeToast(R.string.toast_sync_with_health);
				}
				/**
				 * @param t true if sync was successful, false otherwise. 
				 */
				@Override
				protected void onSuccess(Boolean t) throws Exception {
					super.onSuccess(t);
					// t is the sync outcome, so a finished task that failed still ends in
					// onSuccess with false and shows the failure toast.
					if (t) {
						makeToast(R.string.toast_sync_with_health_done);
					} else {
						makeToast(R.string.toast_could_not_sync_with_health);
					}
				}
			};
			syncTask.execute();
		} else if (SyncAccount.AccountType.WALTER_DEMO.equals(account.getType()) ||
				SyncAccount.AccountType.WALTER_TEST.equals(account.getType()) ||
				SyncAccount.AccountType.WALTER_LIVE.equals(account.getType())) {
			WalterSyncTask syncTask = new WalterSyncTask(tasksExecutor, new Handler(), account) {
				
				@Override
				protected void onPreExecute() throws Exception {
					super.onPreExecute();
					makeToast(R.string.toast_sync_with_walter);
				}
				
				@Override
				protected void onSuccess(Boolean t) throws Exception {
					super.onSuccess(t);
					if (t) {
						makeToast(R.string.toast_sync_with_walter_done);
					} else {
						makeToast(R.string.toast_could_not_sync_with_walter);
					}
				}
			};
			syncTask.execute();

		}
	}
	
	private void makeToast(int msgRes) {
		Toast.makeText(this, msgRes, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Linear scan of the loaded accounts; returns false when loading failed and accounts is null.
	 */
	private boolean hasAccount(SyncAccount.AccountType type) {
		if (accounts != null) {
			for (SyncAccount account : accounts){
				if(account.getType().equals(type)){
					return true;
				}
			}
		}
		return false;
	}
	
	protected class ChooseAccountTypeDialog implements DialogInterface.OnClickListener {
		
		/**
		 * Values are positions in the account_types array, so they must follow that array's order.
		 */
		private static final int ACCOUNT_TYPE_GOOGLE = 0;
		private static final int ACCOUNT_TYPE_WALTER_LIVE = 1;
		private static final int ACCOUNT_TYPE_H9 = 2;
		private static final int ACCOUNT_TYPE_WALTER_DEMO = 3;
		private static final int ACCOUNT_TYPE_WALTER_TEST = 4;
		private AlertDialog dialog;
		
		public ChooseAccountTypeDialog(Context context) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.choose_account_type_dialog_title);
			String[] accountTypes = context.getResources().getStringArray(R.array.account_types);
			builder.setItems(accountTypes, this);
			dialog = builder.create();
		}
		
		public void showDialog() {
			dialog.show();
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case ACCOUNT_TYPE_WALTER_DEMO:
			case ACCOUNT_TYPE_WALTER_TEST:
			case ACCOUNT_TYPE_WALTER_LIVE:
				// Any existing Walter-family account blocks another of any Walter type. For
				// example, with a WALTER_DEMO account already present, picking Walter live only
				// shows toast_one_walter_account.
				if (!hasAccount(SyncAccount.AccountType.WALTER_DEMO) && 
						!hasAccount(SyncAccount.AccountType.WALTER_TEST) && 
						!hasAccount(SyncAccount.AccountType.WALTER_LIVE)) {
					Intent intent = new Intent(getBaseContext(), AddWalterAccountActivity.class);
					// The chosen position decides the account type passed on; a position that is
					// neither test nor demo falls through to WALTER_LIVE.
					if(which == ACCOUNT_TYPE_WALTER_TEST)
						intent.putExtra(Extras.EXTRA_ACCOUNT_TYPE, SyncAccount.AccountType.WALTER_TEST);
					else if(which == ACCOUNT_TYPE_WALTER_DEMO)
						intent.putExtra(Extras.EXTRA_ACCOUNT_TYPE, SyncAccount.AccountType.WALTER_DEMO);
					else 
						intent.putExtra(Extras.EXTRA_ACCOUNT_TYPE, SyncAccount.AccountType.WALTER_LIVE);
					if (tipsForAddWalterAccount) {
						intent.putExtra(Extras.EXTRA_SHOW_TIPS, true);
					}
					startActivity(intent);
				} else {
					ToastUtils.showLongToast(getBaseContext(), R.string.toast_one_walter_account);
				} 
				break;
			case ACCOUNT_TYPE_GOOGLE:
			case ACCOUNT_TYPE_H9:
				// Google and H9 share one slot: an existing account of either type blocks adding
				// the other.
				if (!hasAccount(SyncAccount.AccountType.GOOGLE) && 
						!hasAccount(SyncAccount.AccountType.H9)) {
					Intent intent = new Intent(getBaseContext(), AddGoogleAccountActivity.class);
					if(which == ACCOUNT_TYPE_H9)
						intent.putExtra(Extras.EXTRA_ACCOUNT_TYPE, SyncAccount.AccountType.H9);
					else
						intent.putExtra(Extras.EXTRA_ACCOUNT_TYPE, SyncAccount.AccountType.GOOGLE);
					if (tipsForAddGoogleAccount) {
						intent.putExtra(Extras.EXTRA_SHOW_TIPS, true);
					}
					startActivity(intent);
				} else {
					ToastUtils.showLongToast(getBaseContext(), R.string.toast_one_google_account);
				}
				break;
			}
		}
	}
}
