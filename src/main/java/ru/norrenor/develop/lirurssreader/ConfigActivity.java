/*
 * Configuration screen for a home-screen widget. onCreate reads the widget id from the launching
 * intent and presets a cancelled result, so leaving without confirming tells the host the setup
 * was cancelled. onClick stores the typed user name and password in widget_pref under keys ending
 * with the widget id, then returns RESULT_OK.
 */
package ru.norrenor.develop.lirurssreader;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

public class ConfigActivity extends Activity {

	public static final String WIDGET_PREF = "widget_pref";
	/**
	 * Keys are this prefix plus the widget id, e.g. widget 7 stores its user under
	 * "widget_user_format_7".
	 */
	public static final String WIDGET_USER_FORMAT = "widget_user_format_";
	public static final String WIDGET_PASS_FORMAT = "widget_pass_format_";

	int widgetID = AppWidgetManager.INVALID_APPWIDGET_ID;
	Intent resultValue;

	EditText etUser;
	EditText etPassword;
	SharedPreferences sp;

	int viewOrHost;

	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			widgetID = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}
		// и проверяем его корректность
		if (widgetID == AppWidgetManager.INVALID_APPWIDGET_ID) {
			// finish only schedules closing; the rest of onCreate still runs with the invalid id.
			finish();
		}

		// формируем intent ответа
		resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);

		// отрицательный ответ
		setResult(RESULT_CANCELED, resultValue);

		setContentView(R.layout.config);

		sp = getSharedPreferences(WIDGET_PREF, MODE_PRIVATE);
		etUser = (EditText) findViewById(R.id.etUser);
		etPassword = (EditText) findViewById(R.id.etPassword);
	}

	public void onClick(View v) {

		// пишем данные
		sp.edit().putString(WIDGET_USER_FORMAT + widgetID, etUser.getText().toString()).commit();
		// Each value is written with its own synchronous commit.
		sp.edit().putString(WIDGET_PASS_FORMAT + widgetID, etPassword.getText().toString()).commit();

		// положительный ответ
		setResult(RESULT_OK, resultValue);
		finish();
	}
}
