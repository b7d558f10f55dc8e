/*
 * Runs the login screen and hub: the login button starts MyAsyncTaskLogin, which posts the
 * credentials to the site's member form off the main thread and collects the session cookies.
 * onLogin stores them in bbuserid, bbpassword, bbusername and jurl, records the user in the local
 * database, fills the options and shows the saved feeds. Most other screens are reached through
 * intents carrying those four values, mostly built by sessionIntent, and the fields stay null
 * until a login succeeds. The database adapter opened in onCreate is closed in onDestroy.
 */
package ru.norrenor.develop.lirurssreader;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import ch.boye.httpclientandroidlib.NameValuePair;
import ch.boye.httpclientandroidlib.client.entity.UrlEncodedFormEntity;
import ch.boye.httpclientandroidlib.client.methods.HttpPost;
import ch.boye.httpclientandroidlib.client.params.ClientPNames;
import ch.boye.httpclientandroidlib.client.params.CookiePolicy;
import ch.boye.httpclientandroidlib.cookie.Cookie;
import ch.boye.httpclientandroidlib.impl.client.DefaultHttpClient;
import ch.boye.httpclientandroidlib.message.BasicNameValuePair;
import ch.boye.httpclientandroidlib.util.EntityUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The launcher: login, the user's feeds, options, and the way to the other screens. Started with
 * the extra "Url" (a row of the friends' feed widget), it opens that address and finishes.
 */
public class MainActivity extends Activity {

	LoginDataBaseAdapter loginDataBaseAdapter;
	EditText etLogin, etPassword, etNumLoad;
	CheckBox cbFastLoad, cbAddTag;
	ListView lvRss;
	String bbuserid, bbpassword, bbusername, jurl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String widgetUrl = getIntent().getStringExtra("Url");
		// A tap on a widget row arrives with "Url"; the page opens and the activity finishes
		// before any layout or database is set up, which is why onDestroy checks
		// loginDataBaseAdapter for null.
		if (widgetUrl != null) {
			ViewExpandableActivity.showWebSite(this, widgetUrl);
			finish();
			return;
		}
		setContentView(R.layout.main);
		etLogin = (EditText) findViewById(R.id.etLogin);
		etPassword = (EditText) findViewById(R.id.etPassword);
		etNumLoad = (EditText) findViewById(R.id.etNumLoad);
		cbFastLoad = (CheckBox) findViewById(R.id.cbFastLoad);
		cbAddTag = (CheckBox) findViewById(R.id.cbAddTag);
		cbAddTag.setChecked(getSharedPreferences(WebviewActivity.LIRU_PREF, MODE_PRIVATE).getString("AddTag", "1").equals("1"));
		loginDataBaseAdapter = new LoginDataBaseAdapter(this).open();

		lvRss = (ListView) findViewById(R.id.lvRss);
		lvRss.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Column 1 of the getRssList cursor is URL. A saved address can carry ";" and a
				// suffix, as the my-blog feed does with the user id, so only the part before the
				// first ";" is opened.
				String url = ((Cursor) parent.getItemAtPosition(position)).getString(1);
				if (url.contains(";")) {
					url = url.substring(0, url.indexOf(";"));
				}
				String[] options = loginDataBaseAdapter.getOptions(bbusername);
				ViewExpandableActivity.count = 0;
				Intent intent = sessionIntent(ViewExpandableActivity.class);
				intent.putExtra("url", url);
				intent.putExtra("username", bbusername);
				intent.putExtra("numload", options[0]);
				intent.putExtra("fastload", options[1]);
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Coming back from another screen, for instance after addSkill saves a feed, reloads the
		// list, but only once someone has logged in.
		if (bbusername != null) {
			showFeeds();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (loginDataBaseAdapter != null) {
			loginDataBaseAdapter.close();
		}
	}

	public void loginClick(View v) {
		String login = etLogin.getText().toString();
		String password = etPassword.getText().toString();
		if (login.isEmpty() || password.isEmpty()) {
			Toast.makeText(this, getString(R.string.enter_login), Toast.LENGTH_LONG).show();
		} else {
			// The task registers itself with the application when constructed, so a newly attached
			// activity can receive the result if this one goes away before onPostExecute.
			new MyAsyncTaskLogin(this).execute(login, password);
		}
	}

	/** The session cookies bbuserid, bbpassword, bbusername and jurl, or null when login failed. */
	void onLogin(String[] session) {
		// Null means the site did not set one of the bbuserid, bbpassword or jurl cookies, which
		// also covers a request that failed with an IOException.
		if (session == null) {
			Toast.makeText(this, getString(R.string.login_failed), Toast.LENGTH_LONG).show();
			return;
		}
		bbuserid = session[0];
		bbpassword = session[1];
		bbusername = session[2];
		jurl = session[3];
		// insertEntryUser makes this user the LASTIN "0" row; getOptions falls back to "20" and
		// "false" for a user who never saved options.
		loginDataBaseAdapter.insertEntryUser(bbusername, bbuserid, jurl, bbpassword);
		String[] options = loginDataBaseAdapter.getOptions(bbusername);
		etNumLoad.setText(options[0]);
		cbFastLoad.setChecked(options[1].equals("true"));
		findViewById(R.id.llMain).setVisibility(View.VISIBLE);
		showFeeds();
	}

	void showFeeds() {
		// A new adapter over a fresh RSS cursor on each call picks up rows added since the last
		// one, with NAME as the single text line.
		lvRss.setAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, loginDataBaseAdapter.getRssList(bbusername),
				new String[] { "NAME" }, new int[] { android.R.id.text1 }, 0));
	}

	Intent sessionIntent(Class<?> screen) {
		Intent intent = new Intent(this, screen);
		intent.putExtra("jurl", jurl);
		intent.putExtra("bbuserid", bbuserid);
		intent.putExtra("bbpassword", bbpassword);
		intent.putExtra("bbusername", bbusername);
		return intent;
	}

	public void saveOptionsClick(View v) {
		// FASTLOAD is stored as "true" or "false", matching the equals("true") check in onLogin;
		// AddTag goes to shared preferences as "1" or "0", and onCreate reads it with a default of
		// "1".
		loginDataBaseAdapter.setOptions(bbusername, etNumLoad.getText().toString(), cbFastLoad.isChecked() ? "true" : "false");
		getSharedPreferences(WebviewActivity.LIRU_PREF, MODE_PRIVATE).edit().putString("AddTag", cbAddTag.isChecked() ? "1" : "0").commit();
	}

	public void addFeedClick(View v) {
		// addSkill takes its own extra names, USER and USERID, rather than the set sessionIntent
		// writes.
		Intent intent = new Intent(this, addSkill.class);
		intent.putExtra("jurl", jurl);
		intent.putExtra("USER", bbusername);
		intent.putExtra("USERID", bbuserid);
		startActivity(intent);
	}

	public void mailClick(View v) {
		startActivity(sessionIntent(MailActivity.class));
	}

	public void entriesClick(View v) {
		Intent intent = sessionIntent(ViewListApiActivity.class);
		intent.putExtra("url", "friends");
		intent.putExtra("username", bbusername);
		startActivity(intent);
	}

	public void helpClick(View v) {
		startActivity(new Intent(this, howTo.class));
	}

	public static class MyAsyncTaskLogin extends CustomAsyncTask<String, Void, String[]> {

		public MyAsyncTaskLogin(MainActivity activity) {
			super(activity);
		}

		@Override
		protected String[] doInBackground(String... params) {
			// A fresh client for each login with browser-compatible cookie handling, so its cookie
			// store holds only cookies from this exchange.
			DefaultHttpClient httpclient = new DefaultHttpClient();
			httpclient.getParams().setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.BROWSER_COMPATIBILITY);
			List<NameValuePair> nvps = new ArrayList<NameValuePair>(3);
			nvps.add(new BasicNameValuePair("action", "login"));
			nvps.add(new BasicNameValuePair("username", params[0]));
			nvps.add(new BasicNameValuePair("password", params[1]));
			Map<String, String> cookies = new HashMap<String, String>();
			try {
				HttpPost httppost = new HttpPost("https://www.liveinternet.ru/member.php");
				// The form is encoded in Cp1251, so a Cyrillic login or password reaches the site
				// in that single-byte encoding.
				httppost.setEntity(new UrlEncodedFormEntity(nvps, "Cp1251"));
				// The body is consumed only to release the connection; whether the login worked is
				// decided from the cookies alone.
				EntityUtils.consume(httpclient.execute(httppost).getEntity());
				for (Cookie cookie : httpclient.getCookieStore().getCookies()) {
					cookies.put(cookie.getName(), cookie.getValue());
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (cookies.get("bbuserid") == null || cookies.get("bbpassword") == null || cookies.get("jurl") == null) {
				return null;
			}
			// When the site sets no bbusername cookie, the login as typed is used.
			String bbusername = cookies.containsKey("bbusername") ? cookies.get("bbusername") : params[0];
			return new String[] { cookies.get("bbuserid"), cookies.get("bbpassword"), bbusername, cookies.get("jurl") };
		}

		@Override
		protected void onPostExecute(String[] session) {
			// super.onPostExecute unregisters the task from the application first; mActivity is
			// null while no activity is attached, and then the result is dropped.
			super.onPostExecute(session);
			if (mActivity != null) {
				((MainActivity) mActivity).onLogin(session);
			}
		}
	}
}
