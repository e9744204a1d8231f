/*
 * The constructor builds both services and registers their binders with the shadow application, so
 * bindService from any component gets the real instances. run routes a started intent to the
 * matching service by component class name. drain repeats that, idling the main looper between
 * starts so posted callbacks run before the next start is taken.
 */
package com.mivorio.dev781143.app1043837;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Method;

/**
 * Test helper: joins the screens to the real services as a device would. bindService hands out
 * the real AudioService and AudioCacheService, and drain() runs every service start the app made
 * (IntentServices through onHandleIntent, the two bound services through onStartCommand).
 */
final class AppHarness
{
	final Application app = RuntimeEnvironment.getApplication();
	final AudioService player;
	final AudioCacheService cache;

	AppHarness()
	{
		// The cache service is registered first: the player binds it while it is created.
		ShadowApplication shadowApp = shadowOf(app);
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
		// The cache binder is matched by this exact intent; the player below is matched by
		// component name for any intent.
		shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), cache.onBind(null));
		player = Robolectric.buildService(AudioService.class).create().get();
		shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), player.onBind(null));
	}

	void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the started services until none is left; returns how many ran. */
	int drain() throws Exception
	{
		int count = 0;
		// Idling first lets starts posted to the main looper reach the queue before the loop reads
		// it.
		idle();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null)
		{
			run(intent);
			count++;
			idle();
		}
		return count;
	}

	void run(Intent intent) throws Exception
	{
		String name = intent.getComponent().getClassName();
		// Robolectric also lists bindService intents; the cache service's has no action.
		if (name.equals(AudioCacheService.class.getName()) && (intent.getAction() == null))
		{
			return;
		}
		if (name.equals(AudioService.class.getName()))
		{
			// The two bound services are long-lived, so the existing instance receives the start
			// rather than a new one.
			player.onStartCommand(intent, 0, 1);
		}
		else if (name.equals(AudioCacheService.class.getName()))
		{
			cache.onStartCommand(intent, 0, 1);
		}
		else
		{
			// Any other component is taken to be an IntentService. A fresh instance is built for
			// each intent, and its protected onHandleIntent is called by reflection on the test
			// thread.
			@SuppressWarnings("unchecked")
			Class<? extends IntentService> type = (Class<? extends IntentService>)Class.forName(name);
			Service service = Robolectric.buildIntentService(type, intent).create().get();
			Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
			handle.setAccessible(true);
			// invoke wraps a thrown exception in InvocationTargetException, which drain passes up
			// to the test.
			handle.invoke(service, intent);
		}
	}
}
