/*
 * Screen for adding or editing a sync account. onStart picks the mode from the intent. The finish
 * button's onClick validates the fields, encrypts the password, stores the account through the
 * database helper and records its name in shared preferences before closing. An account passed in
 * EXTRA_SYNC_ACCOUNT is edited with its name locked; otherwise a new account is created with the
 * type taken from the intent extras.
 */
package ee.seldedex.walter.android.sync.walter;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.inject.Inject;

import ee.seldedex.walter.android.R;
import ee.seldedex.walter.android.database.DatabaseHelper;
import ee.seldedex.walter.android.database.HelperManager;
import ee.seldedex.walter.android.utils.BackupUtils;
import ee.seldedex.walter.android.utils.CryptoHelper;
import ee.seldedex.walter.android.utils.CryptoHelper.CryptoHelperException;
import ee.seldedex.walter.android.utils.Extras;
import ee.seldedex.walter.android.utils.TipsUtils;
import ee.seldedex.walter.android.utils.ToastUtils;
import ee.seldedex.walter.domain.SyncAccount;
import ee.seldedex.walter.domain.SyncAccount.AccountType;

import java.sql.SQLException;

import roboguice.activity.RoboActivity;
import roboguice.inject.InjectView;
import roboguice.util.Ln;

public class AddWalterAccountActivity extends RoboActivity implements OnClickListener {

	@Inject
	private SharedPreferences prefs;
	
	@InjectView(R.id.username)
	private EditText usernameBox;
	@InjectView(R.id.password)
	private EditText passwordBox;
	
	@InjectView(R.id.finish_button)
	private Button finishButton;
	
	private boolean showTips = false;
	
	private SyncAccount account;
	
	private AccountType accountType;
	
	/**
	 * Intent extra key for an existing SyncAccount; when it is present the screen edits that
	 * account instead of creating one.
	 */
	public static final String EXTRA_SYNC_ACCOUNT = "ee.seldedex.walter.android.SYNC_ACCOUNT";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.add_walter_account);
		
		// RoboGuice fills the injected views once setContentView runs, so the button can only be
		// wired after it.
		finishButton.setOnClickListener(this);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		this.showTips = TipsUtils.shouldShowTips(this, prefs);
		
		// Read again on every start, so the mode always follows the current intent.
		account = (SyncAccount)getIntent().getSerializableExtra(EXTRA_SYNC_ACCOUNT);
		
		if (account != null) {
			usernameBox.setText(account.getAccountName(), TextView.BufferType.NORMAL);
			// In edit mode the name cannot be changed, so onClick only stores a new password for
			// it.
			usernameBox.setFocusable(false);
			usernameBox.setClickable(false);
			finishButton.setText(R.string.save_button_label);
			accountType = account.getType();
		} else {
			accountType = 
				(AccountType)getIntent().getSerializableExtra(Extras.EXTRA_ACCOUNT_TYPE);
			// Without an account type extra, a new account defaults to WALTER_LIVE.
			if (accountType == null)
				accountType = AccountType.WALTER_LIVE;
		}
		
		if (showTips) {
			TipsUtils.showLongTip(this, R.string.toast_tip_add_walter_account_2);
		}
	}

	@Override
	public void onClick(View v) {
		String username = usernameBox.getText().toString();
		String password = passwordBox.getText().toString();
		
		// Create the sync account if name and password is filled out.
		if (v.equals(finishButton)) {
			// The username is checked before the password, so only one toast shows, for the first
			// empty field.
			if (TextUtils.isEmpty(username)) {
				ToastUtils.showLongToast(this, R.string.toast_username_empty);
			} else if (TextUtils.isEmpty(password)) {
				ToastUtils.showLongToast(this, R.string.toast_password_empty);
			} else {
				// Create the sync account.
				boolean update = true;
				// update stays true only for an account that came from the intent; a new one takes
				// the typed name and the type chosen in onStart.
				if (account == null) {
					account = new SyncAccount();
					account.setAccountName(username);
					account.setType(accountType);
					update = false;
				}
				
				// The username is set as the helper's password before the entered password is
				// encrypted with it.
				CryptoHelper ch = new CryptoHelper(2);
				ch.setPassword(username);
				try {
					password = ch.encrypt(password);
				} catch (CryptoHelperException e) {
					Ln.e("Could not crypt password.");
				}
				account.setPassword(password);
				
				DatabaseHelper helper = HelperManager.getHelper(this);
				// On a database error the method returns early, leaving the screen open and the
				// preferences unchanged; the helper is released in finally on every path.
				try {
					if (update)
						helper.getSyncAccountDao().update(account);
					else 
						helper.getSyncAccountDao().create(account);
				} catch (SQLException e) {
					Ln.e(e, "Could not add sync account!");
					return;
				} finally {
					HelperManager.release();
				}
				
				// Remember the account used for syncing.
				SharedPreferences.Editor edit = prefs.edit();
				// The preference stores the account name, not a database id.
				edit.putString("sync_account", account.getAccountName());
				edit.commit();
				
				// Notify change.
				BackupUtils.notifyDataChanged(this);
				
				// finish() only schedules the close, so the success toast below still runs with
				// this activity as its context.
				finish();
				
				// Report successful creation.
				ToastUtils.showShortToast(this, R.string.toast_account_added);
			}
		}
	}
	
}
