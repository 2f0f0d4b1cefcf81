/*
 * Stands in for the Android system around the app's services in the tests. Services are built once
 * per class name with Robolectric and kept in a map, so every intent for a class reaches the same
 * instance the test holds. run alternates idling the main looper with delivering the next
 * started-service intent until none is left. runUntil adds sleeps for work on background threads.
 * Broadcasts heard through listen are kept in arrival order for last and actions.
 */
package com.galrivio.abdurahmansudys;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the host's part in the tests: it hands the app the services it binds, runs each service
 * that the app starts, and runs the main looper.
 */
final class Host {
	final Application app = RuntimeEnvironment.getApplication();
	final List<Intent> broadcasts = new ArrayList<Intent>();
	/**
	 * Keyed by class name; a service is built with the first intent delivered to its class, or
	 * with null when a test asks for it first.
	 */
	private final Map<String, Object> services = new HashMap<String, Object>();

	/**
	 * Clears what an earlier test left in the app's static state.
	 */
	Host() {
		// Static cache maps and current playlists outlive a test, so they are cleared whenever a
		// test makes its Host.
		for (String file : new String[] {"audio_cache.dat", "Podcast23053_cache.dat", "other.dat"}) {
			AudioCacheService.registerCacheMap(file, null);
		}
		Podcast23053_PlaylistManager.setCurrentPlaylist(null);
		Audio151769_PlaylistManager.setCurrentPlaylist(null);
	}

	AudioService audioService() {
		return (AudioService) service(AudioService.class.getName(), null);
	}

	AudioCacheService cacheService() {
		return (AudioCacheService) service(AudioCacheService.class.getName(), null);
	}

	/**
	 * Binding the services as Podcast23053_Episode does gives it these instances.
	 */
	Host bindServices() {
		// Binding hands out the binders of the same instances that audioService and cacheService
		// give the test.
		bind("com.galrivio.abdurahmansudys.audio.action.START", AudioService.class, audioService().onBind(null));
		bind("com.galrivio.abdurahmansudys.AudioCache.action.START", AudioCacheService.class, cacheService().onBind(null));
		return this;
	}

	private void bind(String action, Class<?> cls, android.os.IBinder binder) {
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, cls),
				new ComponentName(app, cls), binder);
	}

	private Object service(String className, Intent intent) {
		Object service = services.get(className);
		if (service == null) {
			try {
				service = Robolectric.buildService(Class.forName(className).asSubclass(android.app.Service.class), intent).create().get();
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
			services.put(className, service);
		}
		return service;
	}

	/**
	 * Records the local broadcasts with these actions.
	 */
	Host listen(String... actions) {
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
		return this;
	}

	List<String> actions() {
		List<String> actions = new ArrayList<String>();
		for (Intent intent : broadcasts) {
			// For example, an action ending in .STATE_CHANGED gives STATE_CHANGED.
			actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
		}
		return actions;
	}

	Intent last(String action) {
		// Searched from the end, so the latest broadcast with the action is returned; null when
		// there is none.
		for (int i = broadcasts.size() - 1; i >= 0; i--) {
			if (broadcasts.get(i).getAction().equals(action)) {
				return broadcasts.get(i);
			}
		}
		return null;
	}

	/**
	 * Runs the main looper and every service started, until nothing is left to do.
	 */
	void run() {
		// Each round idles the looper first, so main-thread work queued by the last delivery runs
		// before the next intent; after 100 rounds without coming to rest the test fails.
		for (int round = 0; round < 100; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null) {
				return;
			}
			deliver(intent);
		}
		throw new AssertionError("The services never came to rest");
	}

	void deliver(Intent intent) {
		String className = intent.getComponent().getClassName();
		Object service = service(className, intent);
		try {
			// IntentService work is invoked directly on this thread by reflection, so it is
			// finished when deliver returns. An action ending in .CANCEL goes through
			// onStartCommand instead, as do all intents for other services.
			if (service instanceof android.app.IntentService && !(intent.getAction() != null && intent.getAction().endsWith(".CANCEL"))) {
				// The worker thread's part, run here so that the test sees its end.
				Method handle = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(service, intent);
			} else {
				((android.app.Service) service).onStartCommand(intent, 0, 1);
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Runs the app until the condition holds, for work on threads of its own.
	 */
	void runUntil(BooleanSupplier condition) throws InterruptedException {
		// At most 500 rounds of a 10 ms sleep and a full run, about five seconds plus the run
		// time, before the condition counts as failed.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			run();
		}
		if (!condition.getAsBoolean()) {
			throw new AssertionError("Timed out");
		}
	}
}
