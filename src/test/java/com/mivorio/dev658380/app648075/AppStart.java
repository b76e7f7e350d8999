package com.mivorio.dev658380.app648075;

import static org.junit.Assert.assertFalse;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the app as a launcher would: the manifest's launcher activity, set up under Robolectric,
 * with the stations stand-in serving and the services running.
 * Saves a screenshot to target/start.png and prints the screen's visible texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	public void startsTheLauncherActivity() throws Exception {
		Activity activity = launch().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // two seconds of playing
		System.out.println("AudioService: " + service(AudioService.class).getState());
		View root = activity.getWindow().getDecorView();
		List<String> texts = new ArrayList<>();
		collectTexts(root, texts);
		System.out.println("Started " + activity.getClass().getSimpleName() + ", visible texts:");
		for (String text : texts) {
			System.out.println("  " + text);
		}
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File out = new File("target/start.png");
		try (FileOutputStream stream = new FileOutputStream(out)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
		System.out.println("Screenshot: " + out.getAbsolutePath());
		assertFalse(texts.isEmpty());
	}

	/**
	 * The launcher activity that the manifest names, created and resumed, with the stations serving
	 * and the services it binds and starts running.
	 */
	static ActivityController<? extends Activity> launch() throws Exception {
		for (int tries = 0; ; tries++) {
			try {
				stations.StationServer.start();
				break;
			} catch (java.net.BindException e) {
				if (tries == 50) {
					throw e;
				}
				Thread.sleep(200); // a run on this machine that still holds the stations' port
			}
		}
		// The host's MediaPlayer plays any stream or file: a live stream has no end.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(24 * 3600 * 1000, 0));
		Application app = RuntimeEnvironment.getApplication();
		services.clear();
		Intent bind = new Intent("com.mivorio.dev658380.app648075.audio.action.START", null, app, AudioService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				service(AudioService.class).onBind(bind));
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
		runServices();
		return controller;
	}

	private static final Map<Class<?>, Service> services = new HashMap<>();

	/** The running instance of a service, created as Android creates it on first use. */
	@SuppressWarnings("unchecked")
	static <T extends Service> T service(Class<T> type) {
		if (!services.containsKey(type)) {
			services.put(type, Robolectric.buildService(type).create().get());
		}
		return (T) services.get(type);
	}

	/** Delivers the intents the app started to their services, as Android does, until none is left. */
	@SuppressWarnings("unchecked")
	static void runServices() throws ClassNotFoundException {
		Application app = RuntimeEnvironment.getApplication();
		ShadowLooper.idleMainLooper();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ShadowLooper.idleMainLooper()) {
			Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			if (IntentService.class.isAssignableFrom(type)) {
				// Destroyed after its intent, as Android stops an IntentService whose queue is empty:
				// that quits its worker thread, which else stays for the rest of the test JVM.
				Robolectric.buildIntentService((Class<? extends IntentService>) type, intent).create().handleIntent().destroy();
			} else {
				service(type).onStartCommand(intent, 0, 1);
			}
		}
	}

	private static void collectTexts(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collectTexts(group.getChildAt(i), texts);
			}
		}
	}
}
