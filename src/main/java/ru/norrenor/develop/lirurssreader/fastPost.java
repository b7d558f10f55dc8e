/*
 * Lets a logged-in user write a header and message and posts them to the site's new-entry form.
 * The click handler refuses an empty message, then hands the session values from the starting
 * intent and both texts to MyAsyncTaskPost, whose doInBackground sends a Cp1251 form with the
 * session in a hand-built Cookie header. onPostExecute shows a failure toast for a null result,
 * otherwise a confirmation, and closes the screen.
 */
package ru.norrenor.develop.lirurssreader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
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

/**
 * Posts a new entry to the user's own blog; the text comes prefilled with "repost_message".
 */
public class fastPost extends Activity {

	EditText etHeader;
	EditText etMessage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fastpost);

		etHeader = (EditText) findViewById(R.id.etHeader);
		etMessage = (EditText) findViewById(R.id.etMessage);
		etMessage.setText(getIntent().getStringExtra("repost_message"));

		findViewById(R.id.btnPost).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String message = etMessage.getText().toString();
				// Only the message is required; an empty header is sent as it is.
				if (message.isEmpty()) {
					Toast.makeText(fastPost.this, "Empty post, not sended", Toast.LENGTH_LONG).show();
					return;
				}
				Intent intent = getIntent();
				// The argument order is the index contract of doInBackground: 0 jurl, 1 bbuserid,
				// 2 bbpassword, 3 bbusername, 4 header, 5 message.
				new MyAsyncTaskPost(fastPost.this).execute(intent.getStringExtra("jurl"), intent.getStringExtra("bbuserid"),
						intent.getStringExtra("bbpassword"), intent.getStringExtra("bbusername"), etHeader.getText().toString(), message);
			}
		});
	}

	public static class MyAsyncTaskPost extends CustomAsyncTask<String, Void, String> {

		public MyAsyncTaskPost(Activity activity) {
			super(activity);
		}

		@Override
		protected String doInBackground(String... params) {
			DefaultHttpClient httpclient = new DefaultHttpClient();
			List<NameValuePair> nvps = new ArrayList<NameValuePair>(2);
			nvps.add(new BasicNameValuePair("postheader", params[4]));
			nvps.add(new BasicNameValuePair("message", params[5]));
			try {
				HttpPost httppost = new HttpPost("https://www.liveinternet.ru/journal_addpost.php?action=newpost");
				// The session travels as a literal header rather than through the client's cookie
				// store, and each value goes in unchanged, so jurl keeps whatever URL encoding its
				// caller passed.
				httppost.addHeader("Cookie", "li-plug_top=closed; chbx=guest; jurl=" + params[0] + "; ucss=normal; bbuserid=" + params[1]
						+ "; bbpassword=" + params[2] + "; bbusername=" + params[3]);
				httppost.setEntity(new UrlEncodedFormEntity(nvps, "Cp1251"));
				httpclient.execute(httppost);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
			// Returning the message gives onPostExecute a non-null value, which is what marks
			// success there.
			return params[5];
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// mActivity is null while no activity is attached; then neither the toast nor finish
			// happens.
			if (mActivity != null) {
				if (result == null) {
					Toast.makeText(mActivity, R.string.send_failed, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(mActivity, mActivity.getString(R.string.checkit), Toast.LENGTH_LONG).show();
					mActivity.finish();
				}
			}
		}
	}
}
