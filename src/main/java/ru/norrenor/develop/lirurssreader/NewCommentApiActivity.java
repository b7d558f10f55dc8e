/*
 * Shows the comments of one journal post and lets the user reply to any of them. onCreate reads
 * the post id and login values from the launching intent and starts a fetch task, which downloads
 * the post's comments as JSON in the background, turns them into Comment_item objects and fills
 * the list. Tapping a row opens a dialog prefilled with a tag for that comment's author, and
 * confirming it starts a post task that sends the text as a reply to the tapped comment. Both
 * tasks pass the login values in a hand-built Cookie header and show a cancelable spinner while
 * they run.
 */
package ru.norrenor.develop.lirurssreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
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
import ch.boye.httpclientandroidlib.client.params.ClientPNames;
import ch.boye.httpclientandroidlib.client.params.CookiePolicy;
import ch.boye.httpclientandroidlib.impl.client.DefaultHttpClient;
import ch.boye.httpclientandroidlib.message.BasicNameValuePair;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.norrenor.develop.lirurssreader.adapters.CommentAdapter;
import ru.norrenor.develop.lirurssreader.objects.Comment_item;

/**
 * The fields below feed only the first fetch; the reply button's handler reads the same values
 * again from the activity's intent.
 */
public class NewCommentApiActivity extends Activity {

    /**
     * Used whole in the fetch URL, and split at '-' into journal and post ids by the post task.
     */
    private String topicId;
    private String bbuserid;
    private String bbpassword;
    private String bbusername;
    private String jurl;

    /**
     * Static, so shared by every instance; each fetch that gets a response replaces it with a new
     * list, and that same list object is handed to the adapter.
     */
    static ArrayList<Comment_item> objects;

    /**
     * Set on each row tap to views of the tapped row; static, so the dialog's button handler can
     * still read them after the tap.
     */
    private static TextView cAdName;
    private static TextView cAuthor;
    private static TextView cLink;


    //-------------------------------------------------------------------------
    // ACTIVITY EVENTS
    //-------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment);

        Intent callingIntent = getIntent();
        setTitle("Comments");

        // getStringExtra gives null for a missing extra, and that null is passed on into the
        // tasks' URLs and cookie text.
        topicId = callingIntent.getStringExtra("topicId");
        bbuserid = callingIntent.getStringExtra("bbuserid");
        bbpassword = callingIntent.getStringExtra("bbpassword");
        bbusername = callingIntent.getStringExtra("bbusername");
        jurl = callingIntent.getStringExtra("jurl");

        // Argument order is topicId, jurl, bbuserid, bbpassword, bbusername, matching
        // MyAsyncTaskViewComments.doInBackground; the post task expects a different order.
        MyAsyncTaskViewComments getComments = new MyAsyncTaskViewComments(this);
        getComments.execute(topicId, jurl, bbuserid, bbpassword, bbusername);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_new_comment_api, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Sends one reply in the background; doInBackground reads seven string arguments in the order
     * jurl, bbuserid, bbpassword, bbusername, topicId, id of the comment answered, reply text.
     */
    public static class MyAsyncTaskPostComment extends CustomAsyncTask<String, Void, String> {

        /**
         * Each post task keeps its own dialog, so one task never dismisses another's.
         */
        private ProgressDialog mProgress;
        private int mCurrProgress;

        public MyAsyncTaskPostComment(Activity activity) {
            super(activity);
        }

        /**
         * Builds a new dialog on each call, on whatever activity mActivity holds at that moment,
         * so a reattach gets a dialog on the current activity.
         */
        private void showProgressDialog() {
            // cancelable spinner dialog; cancelling it cancels the task
            mProgress = new ProgressDialog(mActivity);
            mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgress.setMessage(mActivity.getString(R.string.send_comment));
            mProgress.setCancelable(true);
            mProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface arg0) {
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
        protected void onPostExecute(String s) {

            // With no activity attached, no toast is shown and the result is dropped.
            if (mActivity != null) {
                mProgress.dismiss();
                // The result is the reply text. It is empty exactly when no request was sent, and
                // null when the request failed.
                if (s == null) {
                    Toast.makeText(mActivity, R.string.send_failed, Toast.LENGTH_LONG).show();
                } else if (s.isEmpty()) {
                    Toast.makeText(mActivity, mActivity.getString(R.string.blank_comment), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(mActivity, mActivity.getString(R.string.checkit), Toast.LENGTH_LONG).show();
                }
            }
        }

        /**
         * Keeps the value so showProgressDialog can reapply it to a rebuilt dialog, and updates
         * the live dialog only while an activity is attached.
         */
        protected void onProgressUpdate(Integer... values) {
            mCurrProgress = values[0];
            if (mActivity != null) {
                mProgress.setProgress(mCurrProgress);
            }
        }

        @Override
        protected String doInBackground(String... arg0) {
            // These indices must match the execute call in the reply dialog's button handler.
            String jurl = arg0[0];
            String bbuserid = arg0[1];
            String bbpassword = arg0[2];
            String bbusername = arg0[3];
            String topicId = arg0[4];
            String r_link = arg0[5];
            String mtext = arg0[6];
            // topicId must contain '-': "123-456" gives journalid "123" and jpostid "456"; without
            // a dash tparam[1] throws, and this happens before the try, so the exception is not
            // caught here.
            String[] tparam = topicId.split("-");
            String journalid = tparam[0];
            String jpostid = tparam[1];

            // A new client per post, so no cookies carry over between requests; the login travels
            // only in the Cookie header set below.
            DefaultHttpClient httpclient = new DefaultHttpClient();
            httpclient.getParams().setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.BROWSER_COMPATIBILITY);

            List<NameValuePair> nvPairs = new ArrayList<NameValuePair>(9);

            try {
                nvPairs.add(new BasicNameValuePair("journalid", journalid));
                nvPairs.add(new BasicNameValuePair("jpostid", jpostid));
                // jcommid is the id of the comment being answered, taken from the tapped
                // Comment_item's link.
                nvPairs.add(new BasicNameValuePair("jcommid", r_link));
                nvPairs.add(new BasicNameValuePair("commentsubscribe", "yes"));
                nvPairs.add(new BasicNameValuePair("isshow", "0"));
                nvPairs.add(new BasicNameValuePair("dopostlink", "0"));
                nvPairs.add(new BasicNameValuePair("dolike", "0"));
                nvPairs.add(new BasicNameValuePair("parseurl", "yes"));
                nvPairs.add(new BasicNameValuePair("close_level", "0"));
                // The sent message is the user's text followed by a right-aligned HTML link whose
                // title and scrolling caption come from the commenttext and programname string
                // resources.
                String message = mtext + "<div style=\"TEXT-ALIGN: right\">" +
                        "<a href=\"https://play.google.com/store/apps/details?id=ru.norrenor.develop.lirurssreader\" " +
                        "target=\"_blank\" title=\"" + mActivity.getString(R.string.commenttext) + "\">" +
                        "<marquee px=\"px\" scrollamount=\"1\" scrolldelay=\"75\" " +
                        "style=\"FILTER: alpha(opacity=75, style=3)\" width=\"50\">" +
                        "<font face=\"Verdana\" size=\"1\" style=\"CURSOR: hand\">" +
                        mActivity.getString(R.string.programname) + "</font></marquee></a></div>";

                nvPairs.add(new BasicNameValuePair("message", message));

                // Fields are percent-encoded in the Cp1251 charset, so non-Latin letters are sent
                // as Windows-1251 byte escapes.
                UrlEncodedFormEntity ent = new UrlEncodedFormEntity(nvPairs, "Cp1251");
                HttpPost httppost = new HttpPost("https://www.liveinternet.ru/journal_addcomment.php?action=newcomment&doajax=1");
                // Login values are pasted into the header as name=value pairs joined by "; ",
                // exactly as received.
                httppost.addHeader("Cookie", "li-plug_top=closed; chbx=guest; jurl=" + jurl + "; ucss=normal; " +
                        "bbuserid=" + bbuserid + "; bbpassword=" + bbpassword + "; bbusername=" + bbusername);

                httppost.addHeader("Content-type", "application/x-www-form-urlencoded");
                // The Referer is the user's own blog path, built from bbusername.
                httppost.addHeader("Referer", "http://www.liveinternet.ru/users/" + bbusername + "/blog/");
                httppost.addHeader("Accept-Encoding", "gzip,deflate,sdcn");
                httppost.addHeader("Accept-Language", "ru,en;q=0.8");
                httppost.addHeader("User-Agent", "Mozilla/5.0 (Windows NT 5.1)");
                httppost.setEntity(ent);

                // The request goes out only when a reply text is present.
                if (!arg0[6].isEmpty()) {
                    // The response is not read; any answer that arrives without an exception
                    // counts as success.
                    httpclient.execute(httppost);
                }

            } catch (ClientProtocolException e) {
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            // Returning the text lets onPostExecute tell an unsent reply from a sent one; isEmpty
            // is true only for length zero, so a reply of just a space is still sent.
            return arg0[6];
        }

        @Override
        protected void onActivityDetached() {
            // Dismisses and forgets the dialog of the activity being left; onActivityAttached
            // builds a fresh one if the task is still running.
            if (mProgress != null) {
                mProgress.dismiss();
                mProgress = null;
            }
        }

        @Override
        protected void onActivityAttached() {
            // A pending or finished task gets no dialog on reattach; only RUNNING shows one.
            if (getStatus() == AsyncTask.Status.RUNNING) {
                showProgressDialog();
            }
        }

    }


    /**
     * Loads the comment list; the result is that list, or null when the request, the reading, the
     * JSON or a date fails.
     */
    public static class MyAsyncTaskViewComments extends CustomAsyncTask<String, Void, ArrayList<Comment_item>> {

        private ProgressDialog mProgress;
        private int mCurrProgress;

        public MyAsyncTaskViewComments(NewCommentApiActivity activity) {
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
            // cancelable spinner dialog; cancelling it cancels the task
            mProgress = new ProgressDialog(mActivity);
            mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgress.setMessage(mActivity.getString(R.string.get_comments));
            mProgress.setCancelable(true);
            // Unlike the post dialog, a touch outside does not close this one; only a cancel such
            // as the back key does, and that cancels the fetch.
            mProgress.setCanceledOnTouchOutside(false);
            mProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialogInterface) {
                    MyAsyncTaskViewComments.this.cancel(true);
                }
            });
            mProgress.show();
            mProgress.setProgress(mCurrProgress);
        }

        @Override
        protected void onPostExecute(final ArrayList<Comment_item> outputArrayList) {
            if (mActivity != null) {
                mProgress.dismiss();
                // On null the list is left as it was; an empty list still gets an adapter and
                // shows no rows.
                if (outputArrayList == null) {
                    Toast.makeText(mActivity, R.string.load_failed, Toast.LENGTH_LONG).show();
                    return;
                }
                CommentAdapter adapter = new CommentAdapter(mActivity, outputArrayList);
                ListView lV = (ListView) mActivity.findViewById(R.id.lViewComment);
                lV.setAdapter(adapter);
                // Each row tap opens a reply dialog aimed at the comment in that position.
                lV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {
                        // cAdName and cLink both take the row's tvLink view and cAuthor takes
                        // tvAuthor.
                        cAdName = (TextView) view.findViewById(R.id.tvLink);
                        cAuthor = (TextView) view.findViewById(R.id.tvAuthor);
                        cLink = (TextView) view.findViewById(R.id.tvLink);
                        String msg = cAdName.getText().toString();

                        if (!msg.startsWith("http://") && !msg.startsWith("https://")) {
                            msg = "http://" + msg;
                        }
                        if (msg.contains("liveinternet.ru")) {
                            msg.replace("http://", "https://");
                        }

                        // The dialog, its strings and its input box all use the activity held at
                        // tap time.
                        final Activity activity = MyAsyncTaskViewComments.this.mActivity;
                        final String title = MyAsyncTaskViewComments.this.mActivity.getString(R.string.add_comment);
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle(title);

                        final String OK = MyAsyncTaskViewComments.this.mActivity.getString(R.string.done);
                        final EditText input = new EditText(MyAsyncTaskViewComments.this.mActivity);
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.MATCH_PARENT);
                        input.setLayoutParams(lp);
                        input.setSingleLine(false);
                        input.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
                        input.setLines(4);
                        input.setHint("Comment text");
                        // Prefills the box with a tag naming the author: author text A gives
                        // "[user=A]," and the user types after it.
                        String tag = "[user=" + cAuthor.getText().toString() + "],";
                        input.setText(tag);
                        builder.setView(input);

                        // Only a positive button is set, so closing the dialog any other way sends
                        // nothing.
                        builder.setPositiveButton(OK, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                // Login values and the post id are read from the current
                                // activity's intent when the button is pressed.
                                Intent callingIntent = MyAsyncTaskViewComments.this.mActivity.getIntent();
                                String bbuserid = callingIntent.getStringExtra("bbuserid");
                                String bbpassword = callingIntent.getStringExtra("bbpassword");
                                String bbusername = callingIntent.getStringExtra("bbusername");
                                String jurl = callingIntent.getStringExtra("jurl");
                                String topicId = callingIntent.getStringExtra("topicId");

                                MyAsyncTaskPostComment postComment = new MyAsyncTaskPostComment(MyAsyncTaskViewComments.this.mActivity);
                                // The comment id comes from the list captured when the adapter was
                                // set, indexed by the tapped row; the first seven arguments follow
                                // the order MyAsyncTaskPostComment.doInBackground reads.
                                postComment.execute(jurl, bbuserid, bbpassword, bbusername, topicId, outputArrayList.get(position).getLink(), input.getText().toString(), cLink.getText().toString());

                            }
                        });
                        builder.show();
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
        protected ArrayList<Comment_item> doInBackground(String... arg0) {

            try {
                // A new client per fetch; the login goes only in the Cookie header built below.
                DefaultHttpClient client = new DefaultHttpClient();
                client.getParams().setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.BROWSER_COMPATIBILITY);

                String topicId = arg0[0];
                String jurl = arg0[1];
                String bbuserid = arg0[2];
                String bbpassword = arg0[3];
                String bbusername = arg0[4];

                // topicId goes into the path unchanged, so "123-456" asks for
                // rest/comments/123-456/all.
                String url = "https://www.liveinternet.ru/rest/comments/" + topicId + "/all";
                HttpGet httpGet = new HttpGet(url);
                httpGet.addHeader("Cookie", "chbx=guest; jurl=" + jurl + "; ucss=normal; " +
                        "bbuserid=" + bbuserid + "; bbpassword=" + bbpassword + "; bbusername=" + bbusername);


                HttpResponse response = client.execute(httpGet);
                // If client.execute throws, this line is not reached, and the method returns null.
                objects = new ArrayList<Comment_item>();

                // fall back to UTF-8, JSON's own, when the response declares no charset
                String charset = StringHelper.getContentCharSet(response.getEntity());
                if (charset == null) {
                    charset = "UTF-8";
                }
                // Lines are joined with their line breaks dropped, which JSON does not need
                // between tokens.
                BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), charset));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = rd.readLine()) != null) {
                    sb.append(line);
                }

                // A JSON or date error stops the loop, and null is returned.
                JSONObject obj = new JSONObject(sb.toString());
                // Expects a top-level object with a "comments" array; each entry needs id,
                // comment, time and authorName as strings, or getString throws JSONException.
                JSONArray commentArray  = obj.getJSONArray("comments");
                // Reads times in the device's default time zone; parse(String) stops after the
                // seconds, so a trailing zone suffix or fraction is ignored.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

                for (int i = 0; i < commentArray.length(); i++) {

                    JSONObject o = commentArray.getJSONObject(i);

                    String link = o.getString("id");
                    String text = o.getString("comment");
                    String postDate = o.getString("time");
                    String author = o.getString("authorName");

                    // When a later entry fails, the comments already added stay in the static
                    // objects list even though the method returns null.
                    Date resultDate = sdf.parse(postDate);

                    // The JSON id becomes the item's link, which the reply dialog later sends as
                    // jcommid.
                    Comment_item comment = new Comment_item(author, text, resultDate, link);

                    objects.add(comment);

                }
                return objects;

            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // Reached only after a caught exception; onPostExecute turns this null into the
            // load_failed toast.
            return null;
        }
    }
}
