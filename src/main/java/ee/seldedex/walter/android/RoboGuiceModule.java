/*
 * Configures dependency injection for the app: injected TelephonyManager and AccountManager
 * instances come from the Android system services, and injected SharedPreferences use one named
 * preference file.
 */
package ee.seldedex.walter.android;

import android.accounts.AccountManager;
import android.content.Context;
import android.telephony.TelephonyManager;

import roboguice.config.AbstractAndroidModule;
import roboguice.inject.SharedPreferencesName;
import roboguice.inject.SystemServiceProvider;

public class RoboGuiceModule extends AbstractAndroidModule {
	@Override
	protected void configure() {

		// Manually configure the services
		bind(TelephonyManager.class).toProvider(new SystemServiceProvider<TelephonyManager>(
				Context.TELEPHONY_SERVICE));
		
		bind(AccountManager.class).toProvider(new SystemServiceProvider<AccountManager>(
				Context.ACCOUNT_SERVICE));

		// Configure a named preference file
		bindConstant().annotatedWith(SharedPreferencesName.class).to(
				"ee.seldedex.walter.android_preferences");
	}
}
