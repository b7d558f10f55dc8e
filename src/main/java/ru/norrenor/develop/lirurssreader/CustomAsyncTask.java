package ru.norrenor.develop.lirurssreader;

import android.app.Activity;
import android.os.AsyncTask;

/**
 * An AsyncTask registered with CustomApplication under its activity's class, so that it can be
 * detached from an activity that goes away and attached to the next one.
 */
public abstract class CustomAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

	protected Activity mActivity;

	public CustomAsyncTask(Activity activity) {
		mActivity = activity;
		((CustomApplication) activity.getApplication()).addTask(activity, this);
	}

	public void setActivity(Activity activity) {
		mActivity = activity;
		if (mActivity == null) {
			onActivityDetached();
		} else {
			onActivityAttached();
		}
	}

	protected void onActivityAttached() {
	}

	protected void onActivityDetached() {
	}

	@Override
	protected void onPostExecute(Result result) {
		removeFromApplication();
	}

	@Override
	protected void onCancelled() {
		removeFromApplication();
	}

	private void removeFromApplication() {
		if (mActivity != null) {
			((CustomApplication) mActivity.getApplication()).removeTask(this);
		}
	}
}
