/*
 * Runs a first-run setup wizard whose pages sit in one ViewFlipper and advance through onClick,
 * which chooses the next step from the id of the current child. Along the way it stores language,
 * country, diagnosis and tips choices in the injected SharedPreferences, writes a User and a
 * UserPreference, and can build a TreatmentPlan from a bundled XML template, with database and
 * file work done on plain background threads. After the user-info page it restarts itself so the
 * chosen locale takes effect. The restart carries page, title, background and button visibility in
 * a Bundle that onStart replays through onRestoreInstanceState. titleResourceId,
 * viewFlipperBgResId and user are the state shared between these steps.
 */
package ee.seldedex.walter.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.google.inject.Inject;

import ee.seldedex.walter.android.dao.ExpectedRecordDao;
import ee.seldedex.walter.android.database.DatabaseHelper;
import ee.seldedex.walter.android.database.HelperManager;
import ee.seldedex.walter.android.pref.AccountsSyncSettings;
import ee.seldedex.walter.android.template.TreatmentPlanTemplate;
import ee.seldedex.walter.android.utils.BackupUtils;
import ee.seldedex.walter.domain.ExpectedRecord;
import ee.seldedex.walter.domain.TreatmentPlan;
import ee.seldedex.walter.domain.User;
import ee.seldedex.walter.domain.UserPreference;
import ee.seldedex.walter.domain.xml.ISODateConverter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.convert.Registry;
import org.simpleframework.xml.convert.RegistryStrategy;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.strategy.Strategy;

import roboguice.activity.RoboActivity;
import roboguice.inject.InjectView;
import roboguice.util.Ln;

public class WelcomeActivity extends RoboActivity implements View.OnClickListener 
{

	/**
	 * Marks the Intent that relaunches this activity after a language change; onStart replays
	 * saved state only when it sees this action.
	 */
	private static final String ACTION_RESTART_ACTIVITY = "ee.seldedex.walter.android.RESTART_ACTIVITY";
	
	/**
	 * Keys for the Bundle written by onSaveInstanceState and read by onRestoreInstanceState, used
	 * both for system recreation and for the self-restart.
	 */
	private static final String BUNDLE_USER_INFO = "user_info";
	private static final String BUNDLE_VIEW_FLIPPER_BACKGROUND = "view_flipper_background";
	private static final String BUNDLE_NEXT_FINISH_VISIBLE = "next_finish_visible";
	private static final String BUNDLE_ACCEPT_DECLINE_VISIBLE = "accept_decline_visible";
	private static final String BUNDLE_TITLE_RESOURCE = "title_resource";
	private static final String BUNDLE_FINISH_BUTTON_STATE = "finish_button_state";
	private static final String BUNDLE_NEXT_BUTTON_STATE = "next_button_state";
	private static final String BUNDLE_DISPLAYED_CHILD = "displayed_child";
	/**
	 * Extra under which the restart Intent carries the whole saved Bundle.
	 */
	private static final String BUNDLE_ACTIVITY_STATE = "activity_state";
	
	/**
	 * Matched in onActivityResult to move past the accounts page.
	 */
	private static final int REQUEST_ACCOUNTS_AND_SYNC = 0;
	
	@InjectView(R.id.flipper)
	private ViewFlipper viewFlipper;
		
	@InjectView(R.id.next_button)
	private Button nextButton;
	
	@InjectView(R.id.finish_button)
	private Button finishButton;
	
	@InjectView(R.id.accept_button)
	private Button acceptButton;
	
	@InjectView(R.id.decline_button)
	private Button declineButton;
	
	@InjectView(R.id.show_tips)
	private CheckBox showTips;
	
	@InjectView(R.id.last_name)
	private EditText lastName;
	
	@InjectView(R.id.first_name)
	private EditText firstName;
	
	@InjectView(R.id.language)
	private Spinner languageSpinner; 
	
	@InjectView(R.id.country)
	private Spinner countrySpinner; 
	
	@InjectView(R.id.acceptDeclineButtons)
	private ViewGroup acceptDeclineButtons;
	
	@InjectView(R.id.nextFinishButtons)
	private ViewGroup nextFinishButtons;

	@InjectView(R.id.termsText)
	private TextView termsText;
	
	@InjectView(R.id.diagnose_spinner)
	private Spinner diagnoseSpinner;
	
	@Inject 
	private SharedPreferences prefs;
	
	/**
	 * Entries and values are parallel arrays: each spinner shows the entries, and its selected
	 * position indexes the matching value, so both arrays of a pair must share length and order.
	 */
	private String languageEntries[];
	private String languageValues[];
	private String countryNames[];
	private String countryCodes[];
	private String diagnoseEntries[];
	private String diagnoseValues[];
	/**
	 * Created on the Accept thread; the plan thread uses its uuid as owner, and it is saved into
	 * instance state once set.
	 */
	private User user;
	private AlertDialog generateTreatmentPlanDialog;
	
	/**
	 * Views don't report the title or background resource they were given, so both are mirrored
	 * here to be saved and restored.
	 */
	private int titleResourceId = R.string.app_name;
	
	private int viewFlipperBgResId = R.color.black;
	
	@Inject
	private TelephonyManager telephonyManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView; this one enables the progress
		// indicator used while the terms load.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.welcome_activity);

		// Language spinner.
		languageEntries = getResources().getStringArray(R.array.language_entries);
		languageValues = getResources().getStringArray(R.array.language_values);	
		ArrayAdapter<String> languagesAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, languageEntries);
		languagesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		languageSpinner.setAdapter(languagesAdapter);
		
		// Country spinner.
		countryNames = getResources().getStringArray(R.array.country_names);
		countryCodes = getResources().getStringArray(R.array.country_codes);
		ArrayAdapter<String> countriesAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, countryNames);
		countriesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		countrySpinner.setAdapter(countriesAdapter);
		
		// Diagnose spinner. 
		diagnoseEntries = getResources().getStringArray(R.array.diagnose_entries);
		diagnoseValues = getResources().getStringArray(R.array.diagnose_values);
		ArrayAdapter<String> diagnoseAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, diagnoseEntries);
		diagnoseAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		diagnoseSpinner.setAdapter(diagnoseAdapter);
		
		declineButton.setOnClickListener(this);
		acceptButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);
		finishButton.setOnClickListener(this);
		
		// Built once here and shown by saveDiagnose for the first two diagnosis choices.
		AlertDialog.Builder builder = new AlertDialog.Builder(WelcomeActivity.this);
		builder.setTitle(R.string.dialog_title_gen_treatment_plan);
		builder.setMessage(R.string.dialog_text_gen_treatment_plan);
		
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() 
		{		
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				// Both buttons share this listener; only the positive one generates a plan, while
				// the negative one just lets the dialog close.
				if(which == DialogInterface.BUTTON_POSITIVE)
				{
					new Thread(new Runnable() 
					{
						
						@Override
						public void run() 
						{
							
							// Binding ISODateConverter lets the Persister parse Date fields in the
							// template; if binding fails, the error is only printed and reading
							// goes on without the converter.
							Registry registry = new Registry();
							
							try 
							{
								registry.bind(Date.class, ISODateConverter.class);
							}
							catch(Exception e)
							{
								e.printStackTrace();
							}
							
							Strategy strategy = new RegistryStrategy(registry);
							
							Serializer serializer = new Persister(strategy);
							
							TreatmentPlanTemplate template = null;
							
							try {
								// If the raw plan resource cannot be parsed, the thread returns
								// before anything is written to the database.
								template = serializer.read(TreatmentPlanTemplate.class, getResources().openRawResource(R.raw.plan));
							} 
							catch (Exception e) 
							{
								Ln.e(e, "Could not read treatment plan template.");
								return;
							} 
							
							TreatmentPlan plan = new TreatmentPlan();
							plan.setCreated(new Date());
							plan.setModified(new Date());
							plan.setDeleted(false);
							plan.setStarttime(new Date());
							// Relies on user having been set by the Accept thread before this
							// dialog is answered.
							plan.setOwner(user.getUuid());
							plan.setUuid(UUID.randomUUID().toString());
							plan.setUser(user);
							
							DatabaseHelper helper = HelperManager.getHelper(getBaseContext());
							try
							{
								helper.getTreatmentPlanDao().create(plan);
								
								ExpectedRecordDao expRecordDao = helper.getExpectedRecordDao();
								// Each template record is attached to the new plan, owned by the
								// user's uuid and given a fresh random UUID before insert; an
								// SQLException stops the remaining inserts, but the plan row
								// already created stays.
								for(ExpectedRecord expRecord : template.getExpectedRecords())
								{
									expRecord.setTreatmentPlan(plan);
									expRecord.setOwner(user.getUuid());
									expRecord.setUuid(UUID.randomUUID().toString());
									expRecordDao.create(expRecord);
								}
							}
							catch(SQLException e)
							{
								Ln.e(e, "Could not create treatmentplan.");
							} 
							finally
							{
								// Pairs with getHelper above whether or not the inserts succeed.
								HelperManager.release();
							}
						}
					}).start();
				}
			}
		};
	
		builder.setPositiveButton(R.string.dialog_positive_button, onClickListener);
		builder.setNegativeButton(R.string.dialog_negative_button, onClickListener);
		generateTreatmentPlanDialog = builder.create();
		
		// Runs however the dialog closes, positive, negative or cancelled, so the wizard always
		// reaches the accounts page, even while plan generation is still running.
		DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() 
		{	
			@Override
			public void onDismiss(DialogInterface dialog) 
			{
				titleResourceId = R.string.title_accounts_and_sync;
				setTitle(titleResourceId);
				viewFlipper.showNext();
			}
		};
		generateTreatmentPlanDialog.setOnDismissListener(onDismissListener);
		
		// Try to guess country from sim card.
		String countryCode = telephonyManager.getSimCountryIso(); 
		
		// equalsIgnoreCase lets a lower-case SIM code match an upper-case entry; a null code
		// matches nothing, which leaves the spinner on its first item.
		for(int i = 0; i < countryCodes.length; ++i)
		{
			if(countryCodes[i].equalsIgnoreCase(countryCode))
			{
				countrySpinner.setSelection(i);
				break;
			}
		}
		
		// Reads the terms off the UI thread, then posts the text and the progress change back
		// through runOnUiThread, because views may only be touched on the UI thread.
		new Thread(new Runnable() 
		{
			@Override
			public void run() 
			{
				final StringBuilder terms = new StringBuilder();
				
				runOnUiThread(new Runnable() 
				{
					@Override
					public void run()
					{
						setProgressBarIndeterminateVisibility(true);
					}
				});
				
				try
				{									
					BufferedReader in = new BufferedReader(
							new InputStreamReader(getResources().openRawResource(R.raw.terms)));
					
					for(;;)
					{
						String line = in.readLine();
						
						// readLine returns null at end of stream and strips line endings, so each
						// line gets its newline appended back.
						if(line == null)
							break;
						
						terms.append(line).append('\n');
					}
					
					in.close();
				}
				catch(IOException e)
				{
					// On a read error, whatever was read so far is still shown.
					Ln.e(e, "Could not read terms file!");
				}
				
				runOnUiThread(new Runnable() 
				{
					@Override
					public void run()
					{
						termsText.setText(terms.toString());
						setProgressBarIndeterminateVisibility(false);
					}
				});
			}
		}).start();
	}
	
	@Override
	protected void onStart()
	{						
		super.onStart();
		
		Intent intent = getIntent();
		
		// Only a self-restart carries this action. The Bundle is replayed once and the action
		// cleared, so a later onStart, such as after returning from the accounts screen, does not
		// rewind the wizard.
		if(ACTION_RESTART_ACTIVITY.equals(intent.getAction()))
		{
			Bundle state = intent.getBundleExtra(BUNDLE_ACTIVITY_STATE);
			onRestoreInstanceState(state);

			intent.setAction("");
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		// The superclass call adds the views' own saved state to the Bundle, which the restart
		// passes on along with the fields below.
		super.onSaveInstanceState(outState);
		
		outState.putInt(BUNDLE_DISPLAYED_CHILD, viewFlipper.getDisplayedChild());
		outState.putInt(BUNDLE_NEXT_BUTTON_STATE, nextButton.getVisibility());
		outState.putInt(BUNDLE_FINISH_BUTTON_STATE, finishButton.getVisibility());
		outState.putInt(BUNDLE_TITLE_RESOURCE, titleResourceId);
		outState.putInt(BUNDLE_ACCEPT_DECLINE_VISIBLE, acceptDeclineButtons.getVisibility());
		outState.putInt(BUNDLE_NEXT_FINISH_VISIBLE, nextFinishButtons.getVisibility());
		outState.putInt(BUNDLE_VIEW_FLIPPER_BACKGROUND, viewFlipperBgResId);
				
		// user stays null until Accept, so earlier saves omit it, and restoring then sets user
		// back to null.
		if(user != null)
		{
			outState.putSerializable(BUNDLE_USER_INFO, user);
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) 
	{
		super.onRestoreInstanceState(savedInstanceState);
		
		// onSaveInstanceState writes every key together, so all are present whenever the Bundle
		// came from it.
		int displayedChild = savedInstanceState.getInt(BUNDLE_DISPLAYED_CHILD, 0);
		viewFlipper.setDisplayedChild(displayedChild);
		
		nextButton.setVisibility(savedInstanceState.getInt(BUNDLE_NEXT_BUTTON_STATE));
		finishButton.setVisibility(savedInstanceState.getInt(BUNDLE_FINISH_BUTTON_STATE));
		
		titleResourceId = savedInstanceState.getInt(BUNDLE_TITLE_RESOURCE);
		setTitle(titleResourceId);
		
		acceptDeclineButtons.setVisibility(savedInstanceState.getInt(BUNDLE_ACCEPT_DECLINE_VISIBLE));
		nextFinishButtons.setVisibility(savedInstanceState.getInt(BUNDLE_NEXT_FINISH_VISIBLE));
		
		viewFlipperBgResId = savedInstanceState.getInt(BUNDLE_VIEW_FLIPPER_BACKGROUND);
		viewFlipper.setBackgroundResource(viewFlipperBgResId);
		
		user = (User) savedInstanceState.getSerializable(BUNDLE_USER_INFO);
	}
	
	@Override
	public void onClick(View v) 
	{
		if(v.equals(nextButton))
		{
			// Steps follow the flipper's children in order, so the layout order of children must
			// match the sequence these cases expect.
			switch(viewFlipper.getCurrentView().getId())
			{
			case R.id.welcome:
				titleResourceId = R.string.title_user_info;
				setTitle(titleResourceId);
				viewFlipper.showNext();
				break;
			
			case R.id.user_info:
				// With valid names and the locale applied, the terms page is set up and captured
				// before finishing. The relaunched instance, inflated under the new locale, then
				// opens straight on the terms page with accept/decline showing.
				if(createUser() == true)
				{
					titleResourceId = R.string.termsAndConditionsLink;
					setTitle(titleResourceId);
					
					viewFlipper.showNext();
					
					viewFlipperBgResId = R.color.white;
					viewFlipper.setBackgroundResource(R.color.white);
					
					nextFinishButtons.setVisibility(View.GONE);
					acceptDeclineButtons.setVisibility(View.VISIBLE);
					
					Intent intent = new Intent(WelcomeActivity.this, WelcomeActivity.class);
					intent.setAction(ACTION_RESTART_ACTIVITY);
					Bundle icicle = new Bundle();
					// Must run after the view changes above so the captured state describes the
					// terms page.
					onSaveInstanceState(icicle);
					intent.putExtra(BUNDLE_ACTIVITY_STATE, icicle);
					finish();
					startActivity(intent);
				}
				break;
				
			case R.id.diagnose:
				// saveDiagnose advances the page itself, either directly or through the dialog's
				// dismiss listener, so nothing is left to do here.
				if(saveDiagnose() == true)
				{
				}
				break;
				
			case R.id.accounts_sync:
				// The result is handled in onActivityResult; the missing break only falls into the
				// empty default.
				Intent intent = new Intent(WelcomeActivity.this, AccountsSyncSettings.class);
				intent.putExtra(AccountsSyncSettings.EXTRA_WELCOME_SCREEN, true);
				startActivityForResult(intent, REQUEST_ACCOUNTS_AND_SYNC);
				
			default:
				break;
			}
		} else if(v.equals(finishButton)) {
			Intent intent = new Intent(WelcomeActivity.this, DashboardActivity.class);
			startActivity(intent);
			finish();
		} else if(v.equals(acceptButton)) {
			titleResourceId = R.string.title_diagnose;
			setTitle(titleResourceId);
			viewFlipper.showNext();
			acceptDeclineButtons.setVisibility(View.GONE);
			nextFinishButtons.setVisibility(View.VISIBLE);
			
			viewFlipperBgResId = R.color.black;
			viewFlipper.setBackgroundResource(R.color.black);
			
			// User creation runs on a new thread while the UI already shows the diagnose page.
			new Thread(new Runnable() 
			{					
				@Override
				public void run() 
				{
					user = new User();
					
					// The uuid is built from the lower-cased names, e.g. first name Foo and last
					// name Bar give foo_bar@android, so two users with the same names get the same
					// uuid.
					StringBuilder uuid = new StringBuilder();
					uuid.append(firstName.getText().toString().toLowerCase()).
					append("_").
					append(lastName.getText().toString().toLowerCase()).
					append("@android");
					
					user.setUuid(uuid.toString());
					user.setCreated(new Date());
					user.setModified(new Date());
					user.setFirstName(firstName.getText().toString());
					user.setLastName(lastName.getText().toString());
					
					UserPreference userPrefs = new UserPreference();
					
					userPrefs.setUuid(UUID.randomUUID().toString());
					userPrefs.setCreated(new Date());
					userPrefs.setModified(new Date());
					userPrefs.setUser(user);

					DatabaseHelper helper = HelperManager.getHelper(getBaseContext());
					
					try 
					{
						helper.getUserDao().create(user);
						helper.getUserPreferenceDao().create(userPrefs);
					} catch (SQLException e) {
						Ln.e(e, "Could not create user.");
					} finally {
						HelperManager.release();
					}
					
					// Runs after the try block whether or not the inserts succeeded, so the
					// registered flag is set either way.
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("user_id", user.getUuid());
					editor.putBoolean("user_registered", true);
					editor.commit();
				}
			}).start();			
		} else if(v.equals(declineButton)) {
			// Declining closes the wizard without writing a user or the user_registered flag.
			finish();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{		
		switch(requestCode)
		{
		// The result code is ignored, so the final information page follows whether the settings
		// screen was completed or backed out of; Finish then replaces Next.
		case REQUEST_ACCOUNTS_AND_SYNC:
			titleResourceId = R.string.title_information;
			setTitle(titleResourceId);
			viewFlipper.showNext();
			finishButton.setVisibility(View.VISIBLE);
			nextButton.setVisibility(View.GONE);
			break;
			
		default:
			break;
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
	}
	
	private void showToast(int msgRes) 
	{
		Toast.makeText(this, msgRes, Toast.LENGTH_SHORT).show();
	}
	
	private boolean createUser() 
	{
		// The first name is checked before the last, so only one toast and shake show at a time;
		// text made only of spaces counts as non-empty.
		if(TextUtils.isEmpty(firstName.getText())) 
		{
			showToast(R.string.toast_first_name_empty);
			Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
			firstName.startAnimation(shake);
			return false;
		}
		else if(TextUtils.isEmpty(lastName.getText())) 
		{
			showToast(R.string.toast_last_name_empty);
			Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
			lastName.startAnimation(shake);
			return false;
		} 
		else 
		{
			// The country code at the selected position is stored under the key locale, and the
			// language value beside it.
			String language = languageValues[languageSpinner.getSelectedItemPosition()];
			
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("locale", countryCodes[countrySpinner.getSelectedItemPosition()]);
			editor.putString("language", language);
			editor.commit();			
			
			Locale appLocale = getResources().getConfiguration().locale;
			
			// The resources configuration is replaced only when the chosen language differs from
			// the current one; the caller then restarts the activity so layouts are inflated again
			// under it.
			if(!language.equals(appLocale.getLanguage()) == true)
			{
				Locale locale = new Locale(language);
				Locale.setDefault(locale);
				Configuration config = new Configuration();
				config.locale = locale;
				getResources().updateConfiguration(config, null);
			}	
			
			return true;
		}			
	}
	
	private boolean saveDiagnose()
	{
		int diagnoseId = diagnoseSpinner.getSelectedItemPosition();
		String diagnose = diagnoseValues[diagnoseId];
		
		// Positions 0 and 1 offer plan generation through the dialog; any later position skips
		// straight to the accounts page.
		if(diagnoseId < 2) 
		{
			// Generate treatment plan if using predefined treatment plan.
			generateTreatmentPlanDialog.show();
		} else {
			titleResourceId = R.string.title_accounts_and_sync;
			setTitle(titleResourceId);
			viewFlipper.showNext();
		}

		// The diagnosis is saved in both cases, before the dialog is answered.
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("diagnose", diagnose);
		editor.commit();
		
		return true;
	}
	
	@Override
	protected void onStop() 
	{
		super.onStop();
		
		// Runs on every stop, including the finish before a self-restart, so the checkbox choice
		// is kept however the wizard is left.
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("show_tips", showTips.isChecked());
		editor.commit();
		
		BackupUtils.notifyDataChanged(this);
	}	
}
