/*
 * The Application subclass. It stores itself for static access through App.get(), creates the
 * Dagger component, and records in preferences whether config.json lists a music section.
 */
package com.zalralor.helpers;

import android.app.Application;
import android.content.Context;

import com.zalralor.config.ConfigManager;

public class App extends Application {

	private static App instance;
	private AppComponent component;

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before ConfigManager.get() below, because ConfigManager opens config.json through
		// App.get().
		instance = this;
		// Kept per application instance and read back through getComponent().
		component = DaggerAppComponent.create();
		// MediaPlayerNotificationService reads this to choose the screen its notification opens.
		PreferenceManager.get().setBoolean("has_music_section",
				ConfigManager.get().hasSection("MusicViewController"));
	}

	public static Context get() {
		return instance;
	}

	public AppComponent getComponent() {
		return component;
	}
}
