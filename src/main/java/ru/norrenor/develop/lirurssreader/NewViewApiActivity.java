package ru.norrenor.develop.lirurssreader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

/**
 * One entry of the REST list: its author and number of comments, the entry's page, and a button
 * to its comments.
 */
public class NewViewApiActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_view_api);

		Intent intent = getIntent();
		((TextView) findViewById(R.id.tvAuthor)).setText(intent.getStringExtra("username"));
		((TextView) findViewById(R.id.tvCountComments)).setText(intent.getStringExtra("countComments"));
		((WebView) findViewById(R.id.webView)).loadUrl(intent.getStringExtra("url"));

		findViewById(R.id.btnComments).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// topicId, jurl, bbuserid, bbpassword and bbusername go on with the other extras.
				Intent comments = new Intent(NewViewApiActivity.this, NewCommentApiActivity.class);
				comments.putExtras(getIntent());
				startActivity(comments);
			}
		});
	}
}
