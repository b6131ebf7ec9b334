/*
 * Test helper: Robolectric does not run the services the code starts. This runs each started
 * intent as the system would (one instance per service class, onStartCommand on the main thread,
 * an IntentService's work on its own worker thread), idles the main looper so broadcasts reach
 * their receivers, and collects the broadcasts of the given actions.
 */
package com.lorririx.myapps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Parcel;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

final class StartedServices {
	final List<Intent> received = new ArrayList<>();
	private final Application app;
	private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
	private int startId;

	/** Collects every broadcast of these actions (category DEFAULT, as the app sends them). */
	StartedServices(Application app, String... actions) {
		this.app = app;
		IntentFilter filter = new IntentFilter();
		for (String action : actions)
			filter.addAction(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
	}

	/** Runs the intents started since the last call. */
	@SuppressWarnings("unchecked")
	void run() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> service = running.get(name);
			if (service == null) {
				try {
					service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
				} catch (ClassNotFoundException e) {
					throw new AssertionError(e);
				}
				running.put(name, service);
			}
			service.withIntent(delivered(intent, service.get())).startCommand(0, ++startId);
		}
	}

	/** The copy the system hands the service: the intent goes through a Parcel. */
	private static Intent delivered(Intent intent, Service service) {
		Parcel parcel = Parcel.obtain();
		intent.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Intent copy = Intent.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		copy.setExtrasClassLoader(service.getClassLoader());
		return copy;
	}

	/** The running instance of a started service. */
	<T extends Service> T get(Class<T> type) {
		return type.cast(running.get(type.getName()).get());
	}

	/** Destroys the running services, as when the process ends; the next start creates them anew. */
	void restart() {
		for (ServiceController<? extends Service> service : running.values())
			service.destroy();
		running.clear();
	}

	/** Runs started services and delivers broadcasts until one of this action has arrived (10 s at most). */
	Intent await(String action) throws InterruptedException {
		return await(action, intent -> true);
	}

	/** The same, for a broadcast of this action that also matches. */
	Intent await(String action, Predicate<Intent> matches) throws InterruptedException {
		for (int i = 0; i < 1000; i++) {
			run();
			shadowOf(Looper.getMainLooper()).idle();
			for (Intent intent : received)
				if (action.equals(intent.getAction()) && matches.test(intent))
					return intent;
			Thread.sleep(10);
		}
		throw new AssertionError("no broadcast " + action + " in " + actions());
	}

	/** The actions received so far, in order. */
	List<String> actions() {
		List<String> actions = new ArrayList<>();
		for (Intent intent : received)
			actions.add(intent.getAction());
		return actions;
	}
}
