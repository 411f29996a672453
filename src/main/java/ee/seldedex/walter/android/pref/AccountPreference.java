/*
 * A preference row for one SyncAccount with its own layout, showing the account name as title and
 * an icon chosen by the caller. When bound, it tags the row with itself so a context menu handler
 * can recover it. It tags the sync icon with the account so one click listener can serve every
 * row. Rows sort by account name. Setters must run before binding to take effect.
 */
package ee.seldedex.walter.android.pref;

import android.app.Activity;
import android.content.Context;
import android.preference.Preference;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

import ee.seldedex.walter.android.R;
import ee.seldedex.walter.domain.SyncAccount;

public class AccountPreference extends Preference {

	private SyncAccount account;
	private OnClickListener syncIconListener;
	private Activity contextMenuProvider;
	/**
	 * Stays -1 unless setIconResource is called before binding; onBindView passes it straight to
	 * the ImageView.
	 */
	private int iconResource = -1;
	private ImageView accountIcon;
	
	public AccountPreference(Context context, SyncAccount account) {
		super(context);
		this.account = account;
		setLayoutResource(R.layout.sync_account_pref);
		setTitle(account.getAccountName());
		setSummary("");
		// Not persisted, since the row only reflects a database record and stores no preference
		// value.
		setPersistent(false);
	}
	
	public final SyncAccount getAccount() {
		return account;
	}
	
	public final void setContextMenuProvider(Activity contextMenuProvider) {
		this.contextMenuProvider = contextMenuProvider;
	}
	
	public final void setSyncIconListener(OnClickListener syncIconListener) {
		this.syncIconListener = syncIconListener;
	}

	public void setIconResource(int iconResource) {
		this.iconResource = iconResource;
	}
	
	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		accountIcon = (ImageView) view.findViewById(R.id.account_icon);
		accountIcon.setImageResource(iconResource);
		
		// Tagging the row with this preference lets the activity's onCreateContextMenu cast
		// v.getTag() back to AccountPreference.
		view.setTag(this);
		if (contextMenuProvider != null) {
			contextMenuProvider.registerForContextMenu(view);
		}
		if (syncIconListener != null) {
			View syncIcon = view.findViewById(R.id.sync_icon);
			syncIcon.setOnClickListener(syncIconListener);
			// The icon carries the account itself, so a shared listener reads the account from
			// v.getTag() without knowing which row was clicked.
			syncIcon.setTag(account);
		}
	}
	
	@Override
	public int compareTo(Preference another) {
		// Orders rows by account name, so "alice" sorts before "bob". Against any other preference
		// type it returns 1, putting this row after it.
		return another instanceof AccountPreference ? account.getAccountName().compareTo(((AccountPreference) another).getAccount().getAccountName()) : 1;
	}
}
