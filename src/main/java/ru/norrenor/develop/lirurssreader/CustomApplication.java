/*
 * Keeps running background tasks keyed by the canonical class name of the activity that started
 * them, so a new instance of the same activity class can reconnect to tasks still in flight.
 * addTask files a task under its activity's class; detach and attach hand null or the given
 * activity to every task filed under that class through setActivity. removeTask takes a task out
 * and drops a class entry whose list became empty.
 */
package ru.norrenor.develop.lirurssreader;

import android.app.Activity;
import android.app.Application;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomApplication extends Application {

	/**
	 * Key is the activity's canonical class name, so all instances of one activity class share a
	 * single list.
	 */
	private Map<String, List<CustomAsyncTask<?, ?, ?>>> mActivityTaskMap = new HashMap<String, List<CustomAsyncTask<?, ?, ?>>>();

	public void removeTask(CustomAsyncTask<?, ?, ?> task) {
		List<CustomAsyncTask<?, ?, ?>> list = null;
		for (Map.Entry<String, List<CustomAsyncTask<?, ?, ?>>> e : mActivityTaskMap
				.entrySet()) {
			list = e.getValue();
			for (int i = 0; i < list.size(); i++)
				if (list.get(i) == task) {
					list.remove(i);
					break;
				}
			if (list.size() == 0) {
				// The loop stops right after removing a map entry, since iterating further would
				// touch a map changed during iteration.
				mActivityTaskMap.remove(e.getKey());
				break;
			}
		}
	}

	public void addTask(Activity activity, CustomAsyncTask<?, ?, ?> task) {
		// Two instances of the same activity class map to the same key and share one list.
		String key = activity.getClass().getCanonicalName();
		List<CustomAsyncTask<?, ?, ?>> list = mActivityTaskMap.get(key);
		if (list == null) {
			list = new ArrayList<CustomAsyncTask<?, ?, ?>>();
			mActivityTaskMap.put(key, list);
		}

		list.add(task);
	}

	public void detach(Activity activity) {
		List<CustomAsyncTask<?, ?, ?>> list = mActivityTaskMap.get(activity.getClass().getCanonicalName());
		if (list != null)
			for (CustomAsyncTask<?, ?, ?> t : list)
				t.setActivity(null);

	}

	public void attach(Activity activity) {
		List<CustomAsyncTask<?, ?, ?>> list = mActivityTaskMap.get(activity.getClass().getCanonicalName());
		if (list != null)
			for (CustomAsyncTask<?, ?, ?> t : list)
				t.setActivity(activity);

	}
}
