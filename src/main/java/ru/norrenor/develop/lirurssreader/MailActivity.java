/*
 * A mail screen composes a private letter and posts it to the site in the background. onCreate
 * copies the session values from the launching intent into fields and wires three buttons. The
 * friends button fetches a nickname through onActivityResult into the recipient field. The send
 * button passes the session values, subject, text and recipient to MyAsyncTaskSendMail, which
 * finishes the screen on success. The open button hands the web inbox to a viewer app. The
 * database adapter opened in onCreate is closed in onDestroy.
 */
package ru.norrenor.develop.lirurssreader;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import ch.boye.httpclientandroidlib.NameValuePair;
import ch.boye.httpclientandroidlib.client.ClientProtocolException;
import ch.boye.httpclientandroidlib.client.entity.UrlEncodedFormEntity;
import ch.boye.httpclientandroidlib.client.methods.HttpPost;
import ch.boye.httpclientandroidlib.impl.client.DefaultHttpClient;
import ch.boye.httpclientandroidlib.message.BasicNameValuePair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MailActivity extends Activity {
	
	final String LOG_TAG = "myLogs";
	
	LoginDataBaseAdapter loginDataBaseAdapter;
	Button btnFriendsList;
	Button btnOpenMail;
	Button btnSendMail;
	EditText etURL;
	/**
	 * Static, so every instance shares them; each onCreate overwrites jurl from the intent, and
	 * the click listeners read it only when clicked.
	 */
	private static String username;
	private static String jurl;
	EditText etName;
	
	/**
	 * These empty defaults are replaced in onCreate by getStringExtra, which yields null for any
	 * extra the launching intent lacks.
	 */
	String bbuserid = "";
    String bbpassword = "";
    String bbusername = "";
    String nickname = "";
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mail);
		
		
		Intent intent = getIntent();
		jurl = intent.getStringExtra("jurl");
		bbusername = intent.getStringExtra("bbusername");
		bbuserid = intent.getStringExtra("bbuserid");
		bbpassword = intent.getStringExtra("bbpassword");
		this.setTitle("Mail");
		
		btnFriendsList = (Button) findViewById(R.id.btnFriendsList);
		btnOpenMail = (Button) findViewById(R.id.btnOpenMail);
		btnSendMail = (Button) findViewById(R.id.btnSendMail);
		
		// create a instance of SQLite Database
		loginDataBaseAdapter = new LoginDataBaseAdapter(this);
		// open() returns the adapter that is kept for the rest of the activity's life, until
		// onDestroy closes it.
		loginDataBaseAdapter = loginDataBaseAdapter.open();
		
		View.OnClickListener oclBtnFriendsList = new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent(MailActivity.this, FriendsActivity.class);
				// The literal suffix is appended to the stored jurl; request code 1 is not checked
				// when the result comes back.
				intent.putExtra("jurl", jurl + "foaf");
				startActivityForResult(intent, 1);
			}
		};
		btnFriendsList.setOnClickListener(oclBtnFriendsList);		
		
		View.OnClickListener oclBtnSendMail = new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				EditText edZglMail = (EditText) findViewById(R.id.edZglMail);
				EditText edMessageMail = (EditText) findViewById(R.id.edMessageMail);
				// The recipient is read when the button is pressed, so either a typed name or one
				// filled in by onActivityResult is sent.
				etName = (EditText) findViewById(R.id.etName);
				nickname = etName.getText().toString();
				MyAsyncTaskSendMail myAsyncTaskSendMail = new MyAsyncTaskSendMail(MailActivity.this);
				// Argument order is a contract: doInBackground reads these seven values by index 0
				// to 6 in exactly this order.
				myAsyncTaskSendMail.execute(jurl, bbuserid, bbpassword, bbusername, edZglMail.getText().toString(), edMessageMail.getText().toString(), nickname);
			}
		};
		btnSendMail.setOnClickListener(oclBtnSendMail);
		
		
		View.OnClickListener oclBtnOpenMail = new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				showWebSite(MailActivity.this, "https://liveinternet.ru/im");
			}
		};
		btnOpenMail.setOnClickListener(oclBtnOpenMail);
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_mail, menu);
		return true;
	}

	public static void showWebSite(Activity act, String url){

	    final Intent intent = new Intent(Intent.ACTION_VIEW);
	    intent.setData(Uri.parse(url));
	    act.startActivity(intent);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		loginDataBaseAdapter.close();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
	 
		// Neither request nor result code is checked; any returned intent overwrites the name
		// field with its nickname extra.
		if (intent == null) {
			return;
		}
	    String fstr = intent.getStringExtra("nickname"); 
	    etName = (EditText) findViewById(R.id.etName);
	    etName.setText(fstr);
	}
	
	
	public static class MyAsyncTaskSendMail extends CustomAsyncTask<String, Void, String> {

        private int mCurrProgress;
        /**
         * Static, so the dialog is shared by all task instances rather than owned by one.
         */
        private static ProgressDialog mProgress;

		public MyAsyncTaskSendMail(Activity act) {
			super(act);
		}
		
		private void showProgressDialog() {
			mProgress = new ProgressDialog(mActivity);
			mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgress.setMessage(mActivity.getString(R.string.sendMail));
			// Back can cancel the dialog, and the listener then calls cancel(true), which stops
			// the task's result from reaching onPostExecute; a touch outside cannot.
			mProgress.setCancelable(true);
			mProgress.setCanceledOnTouchOutside(false);
			mProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					MyAsyncTaskSendMail.this.cancel(true);
				}
			});
			mProgress.show();
			// Reapplies the stored progress so a dialog rebuilt after reattachment shows the last
			// value.
			mProgress.setProgress(mCurrProgress);
		}
		
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog();
		}

		@Override
		protected void onPostExecute(String result) {
			// With no attached activity the result is dropped: no dialog dismissal, toast or
			// finish.
			if (mActivity != null) {
				mProgress.dismiss();
				// null: the letter did not go, so the screen stays with it.
				if (result == null) {
					Toast.makeText(mActivity, R.string.send_failed, Toast.LENGTH_LONG).show();
					return;
				}
				Toast.makeText(mActivity, mActivity.getString(R.string.sendMailDone), Toast.LENGTH_LONG).show();
				mActivity.finish();
			}
		}
		
		/**
		 * Keeps only the first value, so a dialog recreated later can restore it.
		 */
		protected void onProgressUpdate(Integer... values) {
			mCurrProgress = values[0];
			if (mActivity != null) {
				mProgress.setProgress(mCurrProgress);
			}
		}
		
		@Override
		protected String doInBackground(String... arg0) {

			DefaultHttpClient mHttpClient = new DefaultHttpClient();
			// browser-compatible cookie handling
			mHttpClient.getParams().setParameter("http.protocol.cookie-policy", "compatibility");
			String jurl = arg0[0];
			String bbuserid = arg0[1];
			String bbpassword = arg0[2];
			String bbusername = arg0[3];
			String edZglMail = arg0[4];
			String edMessageMail = arg0[5];
			String nickname = arg0[6];
			
			// Capacity seven matches the seven form fields added below.
			List<NameValuePair> nvps = new ArrayList <NameValuePair>(7);
			
			try {
				// Fixed values are sent as they stand; the recipient is named only by the nickname
				// in rcpt, with rcpt_userid left at zero.
				nvps.add(new BasicNameValuePair("session_id", "0"));
				nvps.add(new BasicNameValuePair("create", "1"));
				nvps.add(new BasicNameValuePair("backlink", ""));
				nvps.add(new BasicNameValuePair("rcpt_userid", "0"));
				nvps.add(new BasicNameValuePair("rcpt", nickname));
				nvps.add(new BasicNameValuePair("subject", edZglMail));
				nvps.add(new BasicNameValuePair("text", edMessageMail));
				// Encoding the form in the Cp1251 charset makes non-Latin text percent-escaped as
				// single-byte codes.
				UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nvps,"Cp1251");
				
				HttpPost httppost = new HttpPost("https://www.liveinternet.ru/im/letter/send");
				// The session travels only in this hand-built Cookie header, assembled from the
				// four values passed in from the intent.
				httppost.addHeader("Cookie", "li-plug_top=closed; chbx=guest; jurl=" + jurl + "; ucss=normal; bbuserid=" + bbuserid + "; bbpassword=" + bbpassword + "; bbusername=" + bbusername);
				httppost.addHeader("Content-type", "application/x-www-form-urlencoded");
				httppost.addHeader("Referer", "https://www.liveinternet.ru/im/letter/create");
				httppost.addHeader("Accept-Encoding", "gzip,deflate,sdcn");
				httppost.addHeader("Accept-Language", "ru,en;q=0.8");
				httppost.addHeader("User-Agent", "Mozilla/5.0 (Windows NT 5.1)");
				
				httppost.setEntity(entity);
				
				// A refused letter or a failure returns null.
				if (mHttpClient.execute(httppost).getStatusLine().getStatusCode() < 400) return nickname;
	
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			// Reached after either caught exception or a status of 400 or more, so onPostExecute
			// shows the failure toast.
			return null;
		}
		
		@Override
		protected void onActivityDetached() {
			// Dismisses and clears the shared dialog; onActivityAttached rebuilds it through
			// showProgressDialog.
			if (mProgress != null) {
				mProgress.dismiss();
				mProgress = null;
			}
		}

		@Override
		protected void onActivityAttached() {
			// A dialog is rebuilt only while the task is still running, so a completed task does
			// not reopen it.
			if (getStatus() == AsyncTask.Status.RUNNING) {
				showProgressDialog();
			}
		}

	}
	
}
