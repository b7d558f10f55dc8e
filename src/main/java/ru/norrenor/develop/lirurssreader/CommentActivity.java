/*
 * Shows the comments of one blog post and lets the user reply to one of them. onCreate starts
 * MyAsyncTaskViewComments, which downloads the post's RSS feed with login cookies built from the
 * intent extras, parses each item into a Comment_item and binds the list to a CommentAdapter.
 * Tapping a row opens a dialog prefilled with a mention of that comment's author. Its confirm
 * button starts MyAsyncTaskPostComment, which fetches the feed again for a journal id, derives
 * post and comment ids from URLs and posts a form to the site's add-comment endpoint. Both tasks
 * drop their progress dialog when detached and rebuild it when reattached while still running.
 */
package ru.norrenor.develop.lirurssreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.NameValuePair;
import ch.boye.httpclientandroidlib.client.ClientProtocolException;
import ch.boye.httpclientandroidlib.client.entity.UrlEncodedFormEntity;
import ch.boye.httpclientandroidlib.client.methods.HttpGet;
import ch.boye.httpclientandroidlib.client.methods.HttpPost;
import ch.boye.httpclientandroidlib.impl.client.DefaultHttpClient;
import ch.boye.httpclientandroidlib.message.BasicNameValuePair;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.jsoup.Jsoup;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import ru.norrenor.develop.lirurssreader.adapters.CommentAdapter;
import ru.norrenor.develop.lirurssreader.objects.Comment_item;

public class CommentActivity extends Activity {

	/**
	 * Static views are filled by the row click listener; cAuthor is read right away, but cLink is
	 * read only when the dialog's confirm button is pressed, so it holds the row tapped most
	 * recently.
	 */
	private static TextView cAuthor, cAdName, cLink;

	/**
	 * Replaced with a fresh list at the start of each successful download in
	 * MyAsyncTaskViewComments.doInBackground, so it holds only the latest load.
	 */
	static ArrayList<Comment_item> objects;
	/**
	 * Copied from the launching intent; the click listener later reads the same extras again from
	 * the intent instead of using these fields.
	 */
	private String bbuserid, bbpassword, bbusername, link;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comment);

		Intent intent = getIntent();

		link = intent.getStringExtra("link");
		bbuserid = intent.getStringExtra("bbuserid");
		bbpassword = intent.getStringExtra("bbpassword");
		bbusername = intent.getStringExtra("bbusername");

		// The feed URL is the post link with "rss" appended, e.g. "x/post5/" becomes
		// "x/post5/rss"; the bare link is also passed on as the jurl cookie value.
		String newlink = link + "rss";
		MyAsyncTaskViewComments task = new MyAsyncTaskViewComments(this);
		// Argument order must match the indices read in MyAsyncTaskViewComments.doInBackground:
		// feed URL, jurl, user id, password, user name.
		task.execute(newlink, link, bbuserid, bbpassword, bbusername);
	}

	private static String httpsForSite(String url) {
		if (url != null && url.startsWith("http://www.liveinternet.ru/"))
			return "https://" + url.substring("http://".length());
		return url;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_comment, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();
		// The settings item is consumed here with no action; other items go to the default
		// handling.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Posts one comment. Params by index: 0 post url, 1 bbuserid, 2 bbpassword, 3 bbusername, 4
	 * jurl, 5 typed text, 6 link of the comment being answered. The result is the typed text,
	 * without any signature, or null when the request failed.
	 */
	public static class MyAsyncTaskPostComment extends
			CustomAsyncTask<String, Void, String> {

		/**
		 * Remembered so that a dialog rebuilt after reattaching starts from the last reported
		 * value.
		 */
		private int mCurrProgress;
		private ProgressDialog mProgress;

		public MyAsyncTaskPostComment(Activity activity) {
			super(activity);
		}

		/**
		 * A new dialog is built on each call because the old one is dismissed and dropped on
		 * detach; cancelling it cancels the task with interruption.
		 */
		private void showProgressDialog() {
			mProgress = new ProgressDialog(mActivity);
			mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgress.setMessage(mActivity.getString(R.string.send_comment));
			mProgress.setCancelable(true);
			mProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					MyAsyncTaskPostComment.this.cancel(true);
				}
			});

			mProgress.show();
			mProgress.setProgress(mCurrProgress);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog();
		}

		@Override
		protected void onPostExecute(String result) {
			// mActivity is null while the task is detached, and then neither the dialog nor a
			// toast is touched.
			if (mActivity != null) {
				mProgress.dismiss();
				// An empty result means nothing was typed, so no request was sent, and null that
				// the request failed (see doInBackground).
				if (result == null) {
					Toast.makeText(mActivity, R.string.send_failed, Toast.LENGTH_LONG).show();
				} else if (result.isEmpty()) {
					Toast.makeText(mActivity,
							mActivity.getString(R.string.blank_comment),
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(mActivity,
							mActivity.getString(R.string.checkit),
							Toast.LENGTH_LONG).show();
				}
			}
		}

		/**
		 * Stores the value before touching the dialog, so showProgressDialog can restore it later.
		 */
		protected void onProgressUpdate(Integer... values) {
			mCurrProgress = values[0];
			if (mActivity != null) {
				mProgress.setProgress(mCurrProgress);
			}
		}

		/**
		 * Fetches link + "rss" with the login cookies and returns the text of the first <url>
		 * element. On an IOException it returns "" instead.
		 */
		protected String getJid(String link, String jurl, String bbuserid,
				String bbpassword, String bbusername) {
			String jpageid = "";
			String url = link + "rss";
			// The request goes over https when httpsForSite matches; login is carried only by the
			// hand-built Cookie header below.
			HttpGet hRequest = new HttpGet(httpsForSite(url));
			DefaultHttpClient httpClient = new DefaultHttpClient();
			httpClient.getParams().setParameter("http.protocol.cookie-policy",
					"compatibility");
			// Session cookie made of the jurl value and the user's id, password and name, plus two
			// fixed values.
			String cookieString = "chbx=guest; jurl=" + jurl
					+ "; ucss=normal; " + "bbuserid=" + bbuserid + "; "
					+ "bbpassword=" + bbpassword + "; " + "bbusername="
					+ bbusername;
			hRequest.addHeader("Cookie", cookieString);
			try {
				HttpResponse hResponse = httpClient.execute(hRequest);

				// Uses the charset the response declares, falling back to ISO-8859-1 when it names
				// none.
				String charset = StringHelper.getContentCharSet(hResponse
						.getEntity());
				// Define default charset if necessary
				if (charset == null)
					charset = "ISO-8859-1";

				BufferedReader reader = new BufferedReader(
						new InputStreamReader(hResponse.getEntity()
								.getContent(), charset));
				StringBuilder total = new StringBuilder();
				String line;
				// readLine strips line breaks, so the lines are joined with nothing between them
				// before parsing.
				while ((line = reader.readLine()) != null) {
					total.append(line);
				}
				// Jsoup reads the feed as HTML and the text of its first url element is returned.
				return Jsoup.parse(total.toString()).select("url").first().text();

			} catch (IOException e) {
				e.printStackTrace();
			}
			return jpageid;

		}

		@Override
		protected String doInBackground(String... params) {

			// Ids are cut from three strings, e.g. jid "a/b/111_222" gives journalid "111", url
			// "x/post333/" gives jpostid "333", and params[6] "x/post333/#BlCom444" gives jcommid
			// "444".
			String url = params[0];
			Log.d("MyLogs", "100: " + url);
			String bbuserid = params[1];
			String bbpassword = params[2];
			String bbusername = params[3];
			String jurl = params[4];
			String comment = params[5];
			String jpageid = params[6];
			String jid;
			String jcommid, jpostid;
			// The post URL is passed as both the link to fetch and the jurl cookie value.
			jid = getJid(url, url, bbuserid, bbpassword, bbusername);
			Log.d("MyLogs", "jidpid:" + jid);
			// String.split drops trailing empty strings, so a URL ending in "/" still yields its
			// last non-empty segment.
			String[] segments = jid.split("/");
			String jjid = segments[segments.length - 1];
			String[] fbi = jjid.split("_");
			String journalid = fbi[0];
			String[] urlbi = url.split("/");
			String urlpid = urlbi[urlbi.length - 1];
			jpostid = urlpid.replace("post", "");
			String[] fbi2 = jpageid.split("/");
			String jpid = fbi2[fbi2.length - 1];
			jcommid = jpid.replace("#BlCom", "");
			// A new client per task, so no cookies carry over from the getJid request; every
			// cookie is sent by hand below.
			DefaultHttpClient httpClient = new DefaultHttpClient();
			httpClient.getParams().setParameter("http.protocol.cookie-policy",
					"compatibility");
			// Nine fixed fields go in first; the message is added last, after the optional
			// signature is appended.
			List<NameValuePair> postparams = new ArrayList<NameValuePair>(9);
			try {
				postparams.add(new BasicNameValuePair("journalid", journalid));
				Log.d("MyLogs", "200: " + journalid);
				postparams.add(new BasicNameValuePair("jpostid", jpostid));
				Log.d("MyLogs", "300: " + jpostid);
				postparams.add(new BasicNameValuePair("jcommid", jcommid));
				postparams.add(new BasicNameValuePair("commentsubscribe", "yes"));
				postparams.add(new BasicNameValuePair("isshow", "0"));
				postparams.add(new BasicNameValuePair("dopostlink", "0"));
				postparams.add(new BasicNameValuePair("dolike", "0"));
				postparams.add(new BasicNameValuePair("parseurl", "yes"));
				postparams.add(new BasicNameValuePair("close_level", "0"));
				// When AddTag is absent from LIRU_PREF, it counts as "1", so the signature is
				// appended unless the user turned it off.
				SharedPreferences sp = mActivity.getSharedPreferences(
						WebviewActivity.LIRU_PREF, Activity.MODE_PRIVATE);
				// If pref AddTag=1 then append the app signature
				if (sp.getString("AddTag", "1").equals("1")) {
					// The signature is HTML appended to the message text itself, so it is posted
					// as part of the comment.
					comment = comment
							+ "<div style=\"TEXT-ALIGN: right\">"
							+ "<a href=\"https://play.google.com/store/apps/details?id=ru.norrenor.develop.lirurssreader\" target=\"_blank\" title=\""
							+ mActivity.getString(R.string.commenttext)
							+ "\">"
							+ "<marquee px=\"px\" scrollamount=\"1\" scrolldelay=\"75\" style=\"FILTER: alpha(opacity=75, style=3)\" width=\"50\">"
							+ "<font face=\"Verdana\" size=\"1\" style=\"CURSOR: hand\">"
							+ mActivity.getString(R.string.programname)
							+ "</font></marquee></a></div>";
				}
				postparams.add(new BasicNameValuePair("message", comment));
				// The form body is encoded as Cp1251, so characters outside that code page cannot
				// be sent as typed.
				UrlEncodedFormEntity entity = new UrlEncodedFormEntity(
						postparams, "Cp1251");

				HttpPost post = new HttpPost(
						"https://www.liveinternet.ru/journal_addcomment.php?action=newcomment&doajax=1");
				// Same cookies as in getJid plus one more fixed value, with the post URL as jurl.
				String cookieString = "li-plug_top=closed; chbx=guest; jurl="
						+ url + "; " + "ucss=normal; " + "bbuserid=" + bbuserid
						+ "; " + "bbpassword=" + bbpassword + "; "
						+ "bbusername=" + bbusername;
				post.addHeader("Cookie", cookieString);
				post.addHeader("Content-type",
						"application/x-www-form-urlencoded");
				// The Referer names the user's own blog page over http, built from bbusername.
				post.addHeader(
						"Referer",
						"http://www.liveinternet.ru/users/" + bbusername
								+ "/blog/");
				post.addHeader("Accept-Encoding", "gzip,deflate,sdcn");
				post.addHeader("Accept-Language", "ru,en;q=0.8");
				post.addHeader("User-Agent", "Mozilla/5.0 (Windows NT 5.1)");
				post.setEntity(entity);
				// The raw typed text in params[5] is tested, not comment, because the signature
				// may have made comment non-empty; with empty input no request is sent and "" is
				// returned, which onPostExecute reports as a blank comment.
				if (!params[5].isEmpty()) {
					httpClient.execute(post);
				}

			} catch (ClientProtocolException e) {
				e.printStackTrace();
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
			// The result is the typed text without the signature, so onPostExecute only tests it
			// for null or emptiness.
			return params[5];
		}

		@Override
		protected void onActivityDetached() {
			if (mProgress != null) {
				mProgress.dismiss();
				mProgress = null;
			}
		}

		@Override
		protected void onActivityAttached() {
			if (getStatus() == AsyncTask.Status.RUNNING) {
				showProgressDialog();
			}
		}
	}

	/**
	 * Loads the comment feed. Params by index: 0 feed URL, 1 jurl, 2 bbuserid, 3 bbpassword, 4
	 * bbusername. The result is the parsed list, empty when the feed has no items, or null after a
	 * caught error.
	 */
	public static class MyAsyncTaskViewComments extends
			CustomAsyncTask<String, Void, ArrayList<Comment_item>> {

		private int mCurrProgress;
		private ProgressDialog mProgress;

		public MyAsyncTaskViewComments(CommentActivity activity) {
			super(activity);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog();
		}

		@Override
		protected void onActivityDetached() {
			if (mProgress != null) {
				mProgress.dismiss();
				mProgress = null;
			}
		}

		@Override
		protected void onActivityAttached() {
			if (getStatus() == AsyncTask.Status.RUNNING) {
				showProgressDialog();
			}
		}

		private void showProgressDialog() {
			mProgress = new ProgressDialog(mActivity);
			mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgress.setMessage(mActivity.getString(R.string.get_comments));
			mProgress.setCancelable(true);
			// Touches outside the dialog do not cancel it, but the back key does, and that cancels
			// the task.
			mProgress.setCanceledOnTouchOutside(false);
			mProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					MyAsyncTaskViewComments.this.cancel(true);
				}
			});

			mProgress.show();
			mProgress.setProgress(mCurrProgress);
		}

		@Override
		protected void onPostExecute(ArrayList<Comment_item> result) {
			if (mActivity != null) {

				// On null the toast is shown and nothing is bound, so the list keeps whatever it
				// showed before.
				mProgress.dismiss();
				if (result == null) {
					Toast.makeText(mActivity, R.string.load_failed, Toast.LENGTH_LONG).show();
					return;
				}
				CommentAdapter adapter = new CommentAdapter(mActivity, result);

				ListView lvMain = (ListView) mActivity
						.findViewById(R.id.lViewComment);
				lvMain.setAdapter(adapter);
				// Each row tap builds a reply dialog; the author and link are read from the tapped
				// row's views, not from the adapter's data.
				lvMain.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						cAdName = (TextView) view.findViewById(R.id.tvLink);
						cAuthor = (TextView) view.findViewById(R.id.tvAuthor);
						cLink = (TextView) view.findViewById(R.id.tvLink);

						String urlSite = cAdName.getText().toString();
						if (!urlSite.startsWith("http://")
								&& !urlSite.startsWith("https://"))
							urlSite = "http://" + urlSite;
						if (urlSite.contains("www.liveinternet"))
							urlSite.replace("http://", "https://");

						final Activity activity = MyAsyncTaskViewComments.this.mActivity;
						String title;

						title = MyAsyncTaskViewComments.this.mActivity
								.getString(R.string.add_comment);
						AlertDialog.Builder alertDialog = new AlertDialog.Builder(
								activity);

						String textc;
						alertDialog.setTitle(title);

						textc = MyAsyncTaskViewComments.this.mActivity
								.getString(R.string.done);

						// Set an EditText view to get user input
						final EditText input = new EditText(
								MyAsyncTaskViewComments.this.mActivity);
						android.view.ViewGroup.LayoutParams lp = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT,
								LinearLayout.LayoutParams.MATCH_PARENT);
						input.setLayoutParams(lp);
						input.setSingleLine(false);

						input.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
						input.setLines(4);

						input.setHint("Text comment");
						// Prefills a mention, e.g. author "Anna" gives "[user=Anna],", which the
						// user types after.
						input.setText("[user="
								+ cAuthor.getText().toString() + "]" + ",");
						alertDialog.setView(input);

						alertDialog.setPositiveButton(textc,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										// Credentials and link are read again from the activity's
										// intent at click time, so they follow the activity now
										// attached.
										Intent intent = MyAsyncTaskViewComments.this.mActivity
												.getIntent();
										String bbuserid = intent
												.getStringExtra("bbuserid");
										String bbpassword = intent
												.getStringExtra("bbpassword");

										String bbusername = intent
												.getStringExtra("bbusername");
										String link = intent
												.getStringExtra("link");
										MyAsyncTaskPostComment task = new MyAsyncTaskPostComment(
												MyAsyncTaskViewComments.this.mActivity);
										// Order must match MyAsyncTaskPostComment.doInBackground:
										// the link fills both the post URL and jurl slots, and the
										// tapped row's link is the comment being answered.
										task.execute(link, bbuserid, bbpassword,
												bbusername, link, input
														.getText().toString(),
												cLink.getText().toString());

									}

								});
						alertDialog.show();
					}
				});
			}
		}

		protected void onProgressUpdate(Integer... values) {
			mCurrProgress = values[0];
			if (mActivity != null) {
				mProgress.setProgress(mCurrProgress);
			}
		}

		@Override
		protected ArrayList<Comment_item> doInBackground(String... params) {

			try {

				DefaultHttpClient httpClient = new DefaultHttpClient();
				httpClient.getParams().setParameter("http.protocol.cookie-policy",
						"compatibility");
				String url = params[0];
				String jurl = params[1];
				String bbuserid = params[2];
				String bbpassword = params[3];
				String bbusername = params[4];
				// The cookies below are built from the same intent extras as in the posting task.
				HttpGet hRequest = new HttpGet(httpsForSite(url));
				String cookieString = "chbx=guest; jurl=" + jurl
						+ "; ucss=normal; " + "bbuserid=" + bbuserid + "; "
						+ "bbpassword=" + bbpassword + "; " + "bbusername="
						+ bbusername;
				hRequest.addHeader("Cookie", cookieString);
				HttpResponse hResponse;

				hResponse = httpClient.execute(hRequest);

				// The static list is replaced only after the request succeeds, so a failed request
				// leaves the previous list in place.
				objects = new ArrayList<Comment_item>();

				// Get CharSet from the response to set correct parsing BufferedReader
				String charset = StringHelper.getContentCharSet(hResponse
						.getEntity());
				// Define default charset if necessary
				if (charset == null)
					charset = "ISO-8859-1";

				BufferedReader reader = new BufferedReader(
						new InputStreamReader(hResponse.getEntity()
								.getContent(), charset));
				StringBuilder total = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					total.append(line);
				}
				// Logs the whole downloaded feed.
				Log.d("MyLogs", total.toString());

				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				// Do not resolve external entities from the downloaded feed
				try {
					dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
					dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (ParserConfigurationException e) {
					// the parser does not support these features
				}
				DocumentBuilder db = dbf.newDocumentBuilder();
				InputSource is = new InputSource();

				// The joined text is turned back into bytes with the same charset that decoded it
				// before the XML parser reads it.
				is.setByteStream(new ByteArrayInputStream(total.toString()
						.getBytes(charset)));
				Document doc = db.parse(is);
				Element element = doc.getDocumentElement();
				// Finds item elements at any depth below the root, in document order.
				NodeList nodes = element.getElementsByTagName("item");

				// A feed without items gives an empty list, not null, so onPostExecute binds an
				// empty adapter.
				if (nodes.getLength() > 0) {
					for (int i = 0; i < nodes.getLength(); i++) {
						Element entry = (Element) nodes.item(i);

						Element author = (Element) entry
								.getElementsByTagName("author").item(0);

						Element descr = (Element) entry
								.getElementsByTagName("description").item(0);

						Element inpubDate = (Element) entry
								.getElementsByTagName("pubDate").item(0);

						Element inlink = (Element) entry
								.getElementsByTagName("link").item(0);


						// Each field is the first text child of the first matching tag inside the
						// item; the date text is parsed by the Date(String) constructor.
						String sauthor = author.getFirstChild().getNodeValue();
						String sdescr = descr.getFirstChild().getNodeValue();
						Date spubDate = new Date(inpubDate.getFirstChild()
								.getNodeValue());
						String slink = inlink.getFirstChild().getNodeValue();

						Comment_item comment_item = new Comment_item(sauthor,
								sdescr, spubDate, slink);
						objects.add(comment_item);
					}
				}
				return objects;

			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			}
			// After a caught error, no list: neither the items added before it nor another post's.
			return null;
		}
	}
}
