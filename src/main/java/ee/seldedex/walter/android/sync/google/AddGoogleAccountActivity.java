/*
 * Lets the user pick a Google account on the device, get an auth token for the chosen health
 * service, and then pick one of that account's health profiles, which is saved as a new
 * SyncAccount. A ViewFlipper shows the accounts list first and the profiles list second, and
 * onClick uses the visible page to tell which step a tap belongs to. Token and profile requests
 * run on a private HandlerThread, and their results come back to the UI through runOnUiThread. If
 * the profile request fails authentication, the token is invalidated and fetched once more.
 */
package ee.seldedex.walter.android.sync.google;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.inject.Inject;

import ee.seldedex.walter.android.R;
import ee.seldedex.walter.android.adapter.SimpleArrayAdapter;
import ee.seldedex.walter.android.database.DatabaseHelper;
import ee.seldedex.walter.android.database.HelperManager;
import ee.seldedex.walter.android.utils.BackupUtils;
import ee.seldedex.walter.android.utils.Extras;
import ee.seldedex.walter.android.utils.ToastUtils;
import ee.seldedex.walter.domain.SyncAccount;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import roboguice.activity.RoboActivity;
import roboguice.inject.InjectView;
import roboguice.util.Ln;

public class AddGoogleAccountActivity extends RoboActivity implements View.OnClickListener {

    /**
     * Request code for the account manager's credential screen; an OK result repeats the token
     * request.
     */
    private static final int REQUEST_AUTHENTICATE = 0;

    @Inject
    private AccountManager accountManager;

    @InjectView(R.id.explanation)
    private TextView explanation;

    @InjectView(R.id.flipper)
    private ViewFlipper viewFlipper;

    @InjectView(R.id.accounts_list)
    private ListView accountsList;

    @InjectView(R.id.profiles_list)
    private ListView profilesList;

    private ProgressDialog progress;

    private AccountsAdapter accountsAdapter;

    private ProfilesAdapter profilesAdapter;

    /**
     * Handler on the background HandlerThread made in onCreate; its looper is quit in onDestroy.
     */
    private Handler tasksHandler;

    /**
     * Account tapped on the first page; while it is null, onStart reloads the account list.
     */
    private Account account;

    /**
     * Latest token, kept so it can be invalidated if the server rejects it.
     */
    private String authToken;

    private HealthGDataClient healthClient;

    private GoogleHealthService service;

    private SyncAccount.AccountType accountType;

    private AtomicBoolean waiting = new AtomicBoolean();

    /**
     * Allows one invalidate-and-retry after an authentication failure; set back to true on every
     * onStart.
     */
    private boolean tryAgain = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_google_account);
        accountsAdapter = new AccountsAdapter(this, R.layout.simple_list_item);
        accountsAdapter.setOnClickListener(this);
        accountsList.setAdapter(accountsAdapter);
        profilesAdapter = new ProfilesAdapter(this, R.layout.simple_list_item);
        profilesAdapter.setOnClickListener(this);
        profilesList.setAdapter(profilesAdapter);
        // Account manager and network calls block, so they run on this thread instead of the UI
        // thread.
        HandlerThread handlerThread = new HandlerThread("tasksHandler");
        handlerThread.start();
        tasksHandler = new Handler(handlerThread.getLooper());
        progress = new ProgressDialog(this);
        progress.setMessage(getResources().getString(R.string.dialog_text_getting_health_profiles));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Skipped once an account is picked, so coming back from the credential screen keeps the
        // chosen service and page.
        if (account == null) {
            // Retrieve all Google accounts from device.
            explanation.setText(R.string.text_choose_google_account);
            // Only accounts of the standard Google type are listed; when there are none the list
            // stays empty and a toast explains why.
            Account[] accounts = accountManager.getAccountsByType("com.google");
            accountsAdapter.setItems(accounts);
            if (accounts.length == 0) {
                ToastUtils.showLongToast(this, R.string.toast_no_google_accounts);
            }
            // Account type comes from the starting intent, Google Health is the default.
            accountType = (SyncAccount.AccountType) this.getIntent().getSerializableExtra(
                        Extras.EXTRA_ACCOUNT_TYPE);
            // Any value other than H9, including a missing extra, selects the Google Health
            // service and sets the type to GOOGLE, so the saved type matches the service used.
            if (SyncAccount.AccountType.H9.equals(accountType)) {
                service = GoogleHealthService.H9;
                healthClient = new HealthGDataClient(service);
            } else {
                service = GoogleHealthService.HEALTH;
                healthClient = new HealthGDataClient(service);
                accountType = SyncAccount.AccountType.GOOGLE;
            }
        }
        tryAgain = true;
    }

    @Override
    public void onClick(View v) {
        // The visible flipper page decides which list the tapped row came from; each row carries
        // its item in the view tag.
        switch (viewFlipper.getCurrentView().getId()) {
        case R.id.accounts_list:
            account = (Account) v.getTag();
            if (!waiting.get()) {
                gotAccount();
            }
            break;
        case R.id.profiles_list:
            GoogleHealthProfile profile = (GoogleHealthProfile) v.getTag();
            SyncAccount sa = new SyncAccount();
            // The saved account keeps the device account name, which the sync task later uses to
            // find the account again.
            sa.setAccountName(account.name);
            sa.setType(accountType);
            sa.setProfileId(profile.getId());
            sa.setProfileName(profile.getName());
            DatabaseHelper helper = HelperManager.getHelper(this);
            try {
                helper.getSyncAccountDao().create(sa);
            } catch (SQLException sqle) {
                Ln.e(sqle, "Panic! Could not save sync account!");
                // On a save error the activity stays open with no toast; finally still releases
                // the helper.
                return;
            } finally {
                HelperManager.release();
            }
            // Tells the backup system that data changed, then closes the activity.
            BackupUtils.notifyDataChanged(this);
            ToastUtils.showShortToast(this, R.string.toast_account_added);
            finish();
            break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        case REQUEST_AUTHENTICATE:
            // OK means the user granted access, so the token is requested again; a cancel leaves
            // the activity on the accounts page.
            if (resultCode == RESULT_OK) {
                gotAccount();
            }
            break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the background looper; posted work that has not yet run is dropped.
        tasksHandler.getLooper().quit();
    }

    private void gotAccount() {
        tasksHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // getResult blocks until the account manager answers, which is why this runs
                    // on the tasks thread.
                    Bundle bundle = accountManager.getAuthToken(account, service.getName(), true, null, null)
                                .getResult();
                    // A KEY_INTENT bundle means the user must confirm access first.
                    // FLAG_ACTIVITY_NEW_TASK is cleared so startActivityForResult can deliver the
                    // result back to onActivityResult.
                    if (bundle.containsKey(AccountManager.KEY_INTENT)) {
                        Intent intent = bundle.getParcelable(AccountManager.KEY_INTENT);
                        int flags = intent.getFlags() & ~Intent.FLAG_ACTIVITY_NEW_TASK;
                        intent.setFlags(flags);
                        startActivityForResult(intent, REQUEST_AUTHENTICATE);
                    } else if (bundle.containsKey(AccountManager.KEY_AUTHTOKEN)) {
                        authToken = bundle.getString(AccountManager.KEY_AUTHTOKEN);
                        healthClient.setAuthToken(authToken);
                        // After we get the authentication token we can retrieve
                        // health profiles.
                        displayProfiles();
                    }
                } catch (Exception ex) {
                    // Any failure, cancellation included, is logged and shown as a toast on the UI
                    // thread.
                    Ln.e(ex, "Exeption occured!");
                    runOnUiThread(new Runnable() {
                        public void run() {
                            ToastUtils.showShortToast(getBaseContext(), R.string.toast_could_not_get_profiles);
                        }
                    });
                }
            }
        });
    }

    /**
     * Posts the profile fetch to the tasks thread, where it runs after the current token request
     * finishes. It shows the progress dialog first and flips to the profiles page once the
     * profiles arrive.
     */
    private void displayProfiles() {
        tasksHandler.post(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        progress.show();
                    }
                });
                try {
                    // Blocking network call that uses the token set in gotAccount.
                    final List<GoogleHealthProfile> profiles = healthClient.retrieveProfiles();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            profilesAdapter.setCollection(profiles);
                            profilesAdapter.setCollection(profiles);
                            explanation.setText(R.string.text_choose_health_profile);
                            // Moves from the accounts page to the profiles page, which changes how
                            // onClick handles taps.
                            viewFlipper.showNext();
                        }
                    });
                } catch (final Exception e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Only an AuthenticationException leads to the single retry; other
                            // errors show a toast.
                            if (e instanceof AuthenticationException) {
                                if (tryAgain) {
                                    /*
                                     * The token was rejected: invalidate it
                                     * and request a new one, only once.
                                     */
                                    accountManager.invalidateAuthToken(account.type, authToken);
                                    tryAgain = false;
                                    gotAccount();
                                } else {
                                    progress.dismiss();
                                }
                            } else {
                                ToastUtils.showShortToast(getBaseContext(), R.string.toast_could_not_get_profiles);
                                progress.dismiss();
                            }
                            Ln.e(e, "Could not get Google Health profiles!");
                        }
                    });
                }
                // Runs after both success and failure, so the dialog closes at the end of each
                // attempt.
                runOnUiThread(new Runnable() {
                    public void run() {
                        progress.dismiss();
                    }
                });
            }
        });
    }

    /**
     * Lists each profile by its name.
     */
    protected class ProfilesAdapter extends SimpleArrayAdapter<GoogleHealthProfile> {

        public ProfilesAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        @Override
        public String getAsString(GoogleHealthProfile item) {
            return item.getName();
        }

    }

    /**
     * Lists each device account by its name.
     */
    protected class AccountsAdapter extends SimpleArrayAdapter<Account> {

        public AccountsAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        @Override
        public String getAsString(Account item) {
            return item.name;
        }

        /**
         * Replaces the whole list; a null array leaves it empty.
         */
        public void setItems(Account[] items) {
            clear();
            if (items != null) {
                for (int i = 0; i < items.length; i++) {
                    add(items[i]);
                }
            }
            notifyDataSetChanged();
        }

    }

}
