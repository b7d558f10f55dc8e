/*
 * Lets the user pick one friend or group of a journal and returns it to the calling activity in
 * the "nickname" and "Url" result extras. onCreate normalises the journal URL from the "jurl"
 * extra. It then either shows the static cached map or starts GetFriendsTaskView, which downloads
 * the FOAF XML, parses people and groups into a map, replaces the stored friends table and lists
 * the sorted nicknames. Typing in the filter field switches the list to a database query over the
 * stored friends. Clicks in both lists look the chosen nickname up in the same static map.
 */
package ru.norrenor.develop.lirurssreader;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import ru.norrenor.develop.lirurssreader.adapters.CustomCursorAdapter;

public class FriendsActivity extends Activity {

	private static ListView listview;
	private CustomCursorAdapter customAdapter;
	LoginDataBaseAdapter loginDataBaseAdapterGetQuery;
	/**
	 * Last successfully loaded friends, keyed by lowercased nickname with values of the form
	 * "weblog URL;name". It is static, so it outlives a recreated activity and is shared with the
	 * task. It is null before the first load and again after a failed one.
	 */
	private static HashMap<String, String> myMap;
	/** The journal whose friends myMap holds. */
	private static String myMapGroup;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.viewfriends);

		final Intent intent = getIntent();

		String myGroup = intent.getStringExtra("jurl");
		String fletter = intent.getStringExtra("fletter");
		EditText ttext = (EditText) findViewById(R.id.text);
		// The text is set before the watcher below is registered, so this initial letter does not
		// trigger a filter query until the user edits the field.
		if (fletter != null) {
			ttext.setText(fletter);
		}

		myGroup = myGroup.replaceAll("%3A", ":")
				.replaceAll("%2F", "/");
		if (!myGroup.contains("http://www")) {
			myGroup = myGroup.replace("http://", "http://www.");
		}
		if (myGroup.contains("liveinternet.ru")) {
			myGroup = myGroup.replace("http://", "https://");
		}
		listview = (ListView) findViewById(R.id.lViewFriends);
		// The network is skipped only when a cached map exists for this exact normalised URL. A
		// null map after a failed load always forces a new download.
		if (myMap == null || !myGroup.equals(myMapGroup)) {
			new GetFriendsTaskView(FriendsActivity.this).execute(myGroup);
		} else {
			final ArrayList<String> list = new ArrayList<String>();
			// The TreeSet sorts the nicknames; because the keys were lowercased when stored, the
			// order ignores case.
			TreeSet<String> keys = new TreeSet<String>(myMap.keySet());
			for (String key : keys) {
				list.add(key);
			}

			String[] values = list.toArray(new String[list.size()]);

			// define a new Adapter
			// First parameter - Context
			// Second parameter - Layout for the row
			// Third parameter - ID of the TextView to which the data is
			// written
			// Forth - the Array of data
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_list_item_1, android.R.id.text1,
					values);

			// Assign adapter to ListView
			listview.setAdapter(adapter);
			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, final View view,
						int position, long id) {
					// ListView Clicked item value
					String itemValue = (String) parent
							.getItemAtPosition(position);

					Intent i = new Intent();
					i.putExtra("nickname", itemValue);
					// The map value is "weblog URL;name", so the caller receives both parts joined
					// by a semicolon, not a bare URL.
					i.putExtra("Url", myMap.get(itemValue).toString());
					setResult(RESULT_OK, i);
					finish();

				}

			});
		}
		EditText myFilter = (EditText) findViewById(R.id.text);
		myFilter.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			// Each keystroke opens the database, queries the stored friends with the current text
			// and replaces the list adapter and click listener. This replaces the array-backed
			// list shown from the map.
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				loginDataBaseAdapterGetQuery = new LoginDataBaseAdapter(
						FriendsActivity.this);
				loginDataBaseAdapterGetQuery = loginDataBaseAdapterGetQuery
						.open();
				Cursor friends = loginDataBaseAdapterGetQuery.getFriendsList(s
						.toString());
				startManagingCursor(friends);

				customAdapter = new CustomCursorAdapter(FriendsActivity.this,
						friends);
				listview.setAdapter(customAdapter);
				listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Cursor row = (Cursor) parent
								.getItemAtPosition(position);
						startManagingCursor(row);
						// The cursor's third column is used as the myMap key, so it must hold the
						// same lowercased nickname that doInBackground put in the map.
						String msg = row.getString(row.getColumnIndex(row
								.getColumnName(2)));
						Intent i = new Intent();
						i.putExtra("nickname", msg);
						i.putExtra("Url", myMap.get(msg).toString());
						stopManagingCursor(row);
						setResult(RESULT_OK, i);
						finish();

					}

				});
				
				stopManagingCursor(friends);
				loginDataBaseAdapterGetQuery.close();
			}

		});
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	private void showResults(String query) {
		loginDataBaseAdapterGetQuery = new LoginDataBaseAdapter(
				FriendsActivity.this);
		loginDataBaseAdapterGetQuery = loginDataBaseAdapterGetQuery.open();
		Cursor rsslist = loginDataBaseAdapterGetQuery.getFriendsList(query);
		startManagingCursor(rsslist);

		// Define the fields that should be shown
		String[] fields = new String[] { "mname" };

		int[] to = new int[] { android.R.layout.simple_list_item_1 };
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(
				FriendsActivity.this, R.layout.viewfriends, rsslist, fields,
				to);
		listview = (ListView) findViewById(R.id.lViewFriends);
		listview.setAdapter(adapter);
		loginDataBaseAdapterGetQuery.close();
	}

	/**
	 * Declared static, so it holds no implicit reference to the activity that started it. The
	 * activity is reached only through the inherited mActivity field.
	 */
	public static class GetFriendsTaskView extends
			CustomAsyncTask<String, Void, HashMap<String, String>> {
		LoginDataBaseAdapter loginDataBaseAdapterAT;
		private ProgressDialog mProgress;
		private int mCurrProgress;
		int myOrient;
		String myGroup;

		public GetFriendsTaskView(final FriendsActivity activity) {
			super(activity);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog();
		}

		/**
		 * The dialog belongs to the detached activity's window, so it is dismissed and dropped.
		 * onActivityAttached builds a fresh one on the new activity while the task is still
		 * running.
		 */
		@Override
		protected void onActivityDetached() {
			if (mProgress != null) {
				mProgress.dismiss();
				mProgress = null;
			}

		}

		@Override
		protected void onActivityAttached() {
			if (this.getStatus() == AsyncTask.Status.RUNNING) {
				showProgressDialog();
			}

		}

		private void showProgressDialog() {
			mProgress = new ProgressDialog(mActivity);
			mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgress.setMessage("Загрузка списка друзей...");
			// Backing out of the dialog cancels the task with interruption. A cancelled AsyncTask
			// does not deliver onPostExecute, so neither the list nor myMap is updated.
			mProgress.setCancelable(true);
			mProgress.setCanceledOnTouchOutside(false);
			mProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					GetFriendsTaskView.this.cancel(true);
				}
			});
			mProgress.show();

			// Restores the last recorded progress value on a dialog rebuilt after reattaching.
			mProgress.setProgress(mCurrProgress);
		}

		@Override
		protected void onPostExecute(final HashMap<String, String> myFriendsMap) {
			// With no attached activity the result is dropped: myMap is not updated even though
			// doInBackground has already rewritten the friends table.
			if (mActivity != null) {
				mProgress.dismiss();

				// On failure myMap becomes null while myMapGroup keeps its old value, so the next
				// onCreate downloads again.
				myMap = myFriendsMap;
				if (myFriendsMap == null) {
					Toast.makeText(mActivity, R.string.load_failed, Toast.LENGTH_LONG).show();
					return;
				}
				// myGroup was set in doInBackground from the same URL that was fetched, so the
				// cache is tagged with the journal it really came from.
				myMapGroup = myGroup;
				listview = (ListView) mActivity.findViewById(R.id.lViewFriends);
				final ArrayList<String> list = new ArrayList<String>();
				TreeSet<String> keys = new TreeSet<String>(myFriendsMap.keySet());
				for (String key : keys) {
					list.add(key);
				}

				String[] values = list.toArray(new String[list.size()]);

				// define a new Adapter
				// First parameter - Context
				// Second parameter - Layout for the row
				// Third parameter - ID of the TextView to which the data is
				// written
				// Forth - the Array of data
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(
						mActivity, android.R.layout.simple_list_item_1,
						android.R.id.text1, values);

				// Assign adapter to ListView
				listview.setAdapter(adapter);
				listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					public void onItemClick(AdapterView<?> parent,
							final View view, int position, long id) {
						// ListView Clicked item value
						String itemValue = (String) parent
								.getItemAtPosition(position);

						Intent i = new Intent();
						i.putExtra("nickname", itemValue);
						i.putExtra("Url", myMap.get(itemValue)
								.toString());
						mActivity.setResult(RESULT_OK, i);
						mActivity.finish();

					}

				});
			}

		}

		protected void onProgressUpdate(final Integer... progress) {
			mCurrProgress = progress[0];
			if (mActivity != null) {
				mProgress.setProgress(mCurrProgress);
			}
		}

		@Override
		protected HashMap<String, String> doInBackground(String... params) {
			loginDataBaseAdapterAT = new LoginDataBaseAdapter(mActivity);
			loginDataBaseAdapterAT = loginDataBaseAdapterAT.open();
			// The stored friends are erased before any download, so if the load fails the table
			// stays empty rather than holding the previous journal's friends.
			loginDataBaseAdapterAT.erasefriends();
			HashMap<String, String> myFriendsMap = new HashMap<String, String>();
			// Saved on the task so onPostExecute can record which journal the returned map belongs
			// to.
			myGroup = params[0];
			try {
				URL url = new URL(params[0]);
				DocumentBuilder dbuilder = DocumentBuilderFactory
						.newInstance().newDocumentBuilder();

				// The finally block disconnects the connection and closes the database whether
				// parsing succeeds or throws.
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();		       
				try {		         
					Document doc= dbuilder.parse(connection.getInputStream());

				// The default DocumentBuilderFactory is not namespace-aware, so this matches the
				// literal qualified name: the feed must use the "foaf" prefix exactly.
				NodeList listOfPersons = doc.getElementsByTagName("foaf:Person");
				for (int s = 0; s < listOfPersons.getLength(); s++) {

					Node firstPersonNode = listOfPersons.item(s);
					if (firstPersonNode.getNodeType() == Node.ELEMENT_NODE) {
						Element firstPersonElement = (Element) firstPersonNode;

						// Each entry takes the text of its first foaf:nick and foaf:name and the
						// rdf:resource attribute of its first foaf:weblog.
						String nickname = firstPersonElement
								.getElementsByTagName("foaf:nick").item(0)
								.getTextContent();

						String jurl = firstPersonElement
								.getElementsByTagName("foaf:weblog").item(0)
								.getAttributes().getNamedItem("rdf:resource")
								.getTextContent();

						String mname = firstPersonElement
								.getElementsByTagName("foaf:name").item(0)
								.getTextContent();

						// Keys are lowercased with the default locale, so nicknames differing only
						// in case collide and the later entry wins. Groups are parsed after
						// persons, so a group replaces a person with the same nickname. For
						// example, nick "Nick" with weblog W and name N is stored as "nick" →
						// "W;N".
						myFriendsMap.put(nickname.toLowerCase(Locale.getDefault()), jurl + ";"
								+ mname);
						Log.d("MyLogs", jurl + ";" + mname);
					}

				}

				NodeList listOfGroups = doc.getElementsByTagName("foaf:Group");
				for (int s = 0; s < listOfGroups.getLength(); s++) {

					Node firstGroupNode = listOfGroups.item(s);
					if (firstGroupNode.getNodeType() == Node.ELEMENT_NODE) {
						Element firstGroupElement = (Element) firstGroupNode;

						String nickname = firstGroupElement
								.getElementsByTagName("foaf:nick").item(0)
								.getTextContent();

						String jurl = firstGroupElement
								.getElementsByTagName("foaf:weblog").item(0)
								.getAttributes().getNamedItem("rdf:resource")
								.getTextContent();

						String mname = firstGroupElement
								.getElementsByTagName("foaf:name").item(0)
								.getTextContent();

						myFriendsMap.put(nickname.toLowerCase(Locale.getDefault()), jurl + ";"
								+ mname);
						Log.d("MyLogs", jurl + ";" + mname);
					}

				}
				// All parsed persons and groups are written in one call after both loops.
				loginDataBaseAdapterAT.bulkInsert(myFriendsMap);

				
				} finally {		         
					connection.disconnect();		       
					loginDataBaseAdapterAT.close();
							      }
				
			} catch (MalformedURLException e) {
				e.printStackTrace();
				return null;
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
				return null;
			} catch (SAXException e) {
				e.printStackTrace();
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
			return myFriendsMap;
		}
	}
}
