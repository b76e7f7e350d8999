/*
 * Application that installs MultiDex in attachBaseContext, before onCreate runs. onCreate sets the
 * RefWatcher to its disabled instance and keeps the application's resources and context in static
 * fields. It then reads the service and settings holder singletons and initializes ads at startup.
 */
package com.mivorio.dev658380.app648075;

import android.content.Context;
import android.content.res.Resources;

public class MivorioApplication extends AirBopApplication {
	private static Context appContext;
	private static Resources appResources;
	private com.squareup.leakcanary.RefWatcher refWatcher;

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		android.support.multidex.MultiDex.install(this);
	}

	@Override public void onCreate() {
		super.onCreate();
		refWatcher = com.squareup.leakcanary.RefWatcher.DISABLED;
		appResources = getResources();
		appContext = getApplicationContext();
		// Touch the singletons so that they are created at startup
		ServiceHolder services = ServiceHolder.Holder.INSTANCE;
		services = ServiceHolder.Holder.INSTANCE;
		services = ServiceHolder.Holder.INSTANCE;
		services = ServiceHolder.Holder.INSTANCE;
		AdManager.initialize();
		SettingsHolder settings = SettingsHolder.Holder.INSTANCE;
		settings = SettingsHolder.Holder.INSTANCE;
	}
}
