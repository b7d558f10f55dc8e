package ru.norrenor.develop.lirurssreader;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.client.ClientProtocolException;
import ch.boye.httpclientandroidlib.client.HttpClient;
import ch.boye.httpclientandroidlib.client.methods.HttpGet;
import ch.boye.httpclientandroidlib.client.params.ClientPNames;
import ch.boye.httpclientandroidlib.client.params.CookiePolicy;
import ch.boye.httpclientandroidlib.impl.client.DefaultHttpClient;
import ch.boye.httpclientandroidlib.protocol.HTTP;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.norrenor.develop.lirurssreader.adapters.ApiListAdapter;
import ru.norrenor.develop.lirurssreader.objects.api_rest_list_item;

/**
 * Lists blog entries fetched page by page from the REST endpoint. Paths and session values come
 * from the launching intent and are kept in static fields so the static task and its click
 * listener can reuse them.
 */
public class ViewListApiActivity extends Activity {
    private static String mUrl = "";
    private static String jurl = "";
    private static String bbuserid = "";
    private static String bbpassword = "";
    private static String bbusername = "";
    private static String username = "";

    /**
     * Shared by every page request: each task appends to a copy of this list and hands all of it
     * to a new adapter, which then becomes this list.
     */
    static ArrayList<api_rest_list_item> objects;
    /** Asks for the next page; after a failed page it may ask again. */
    EndlessScrollListener scrollListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_list_api);
        Intent intent = getIntent();
        bbuserid = intent.getStringExtra("bbuserid");
        bbpassword = intent.getStringExtra("bbpassword");
        bbusername = intent.getStringExtra("bbusername");
        jurl = intent.getStringExtra("jurl");
        mUrl = intent.getStringExtra("url");
        username = intent.getStringExtra("username");
        TextView tvApiUsername = (TextView) findViewById(R.id.tvApiUsername);
        tvApiUsername.setText(username);
        // The first request always asks for page0; EndlessScrollListener continues with page1,
        // page2 and so on.
        String tmpUrl = "https://www.liveinternet.ru/rest/my/" + mUrl
                + "/page0";
        objects = new ArrayList<api_rest_list_item>();
        ListView lapiView = (ListView) findViewById(R.id.lapiView);
        lapiView.setOnScrollListener(scrollListener = new EndlessScrollListener());
        // Parameter order is fixed and read by index in doInBackground: page URL, jurl, bbuserid,
        // bbpassword, bbusername, then the list position to restore, as a decimal string.
        new MyAsyncTaskGetBlogList(ViewListApiActivity.this)
                .execute(tmpUrl, jurl, bbuserid, bbpassword, bbusername, "0");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_view_list_api, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public static class MyAsyncTaskGetBlogList
            extends
            CustomAsyncTask<String, Void, ArrayList<api_rest_list_item>> {
        private ProgressDialog mProgress;
        private int mCurrProgress;
        int myOrient;
        private String firstVisibleitem;

        public MyAsyncTaskGetBlogList(ViewListApiActivity gAct) {
            super(gAct);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog();

        }

        @Override
        protected void onActivityDetached() {
            // when detaching, we have to dismiss dialog to avoid leak
            if (mProgress != null) {
                mProgress.dismiss();
                mProgress = null;
            }
        }

        @Override
        protected void onActivityAttached() {
            // Re-show the spinner only while the task is still running, so a finished task never
            // reopens it.
            if (getStatus() == AsyncTask.Status.RUNNING) {
                showProgressDialog();
            }
        }

        private void showProgressDialog() {
            mProgress = new ProgressDialog(mActivity);
            mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgress.setMessage(mActivity.getString(R.string.loadBlog));
            mProgress.setCancelable(true);
            mProgress.setCanceledOnTouchOutside(false);
            mProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the dialog cancels the task with interruption, so onPostExecute
                    // does not run for it.
                    MyAsyncTaskGetBlogList.this.cancel(true);
                }
            });
            mProgress.show();
            mProgress.setProgress(mCurrProgress);
        }

        @Override

        protected void onPostExecute(ArrayList<api_rest_list_item> objects) {
            // update UI on UI thread; note that we have to check reference
            // to the activity
            if (mActivity != null) {
                mProgress.dismiss();
                // null: the page failed; the next scroll asks for it again.
                if (objects == null) {
                    Toast.makeText(mActivity, R.string.load_failed, Toast.LENGTH_LONG).show();
                    ((ViewListApiActivity) mActivity).scrollListener.loading = false;
                    return;
                }
                ViewListApiActivity.objects = objects;
                // The adapter is rebuilt from the whole accumulated list each time, so the scroll
                // position has to be restored from the index sent with the request.
                ApiListAdapter lapi = new ApiListAdapter(mActivity, objects);
                ListView lv = (ListView) mActivity.findViewById(R.id.lapiView);
                lv.setAdapter(lapi);
                // firstVisibleitem is set in doInBackground from param[5] and must parse as an
                // integer.
                lv.setSelection(Integer.parseInt(firstVisibleitem));
                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    public void onItemClick(AdapterView<?> parent, View v,
                            int position, long id) {
                        Intent intent = new Intent(mActivity,
                                NewViewApiActivity.class);
                        // These extras come from the activity's static fields, not from the values
                        // this task was started with.
                        intent.putExtra("bbusername", bbusername);
                        intent.putExtra("bbuserid", bbuserid);
                        intent.putExtra("bbpassword", bbpassword);
                        intent.putExtra("jurl", jurl);
                        intent.putExtra("url", objects.get(position)
                                .getBlogUrl());
                        intent.putExtra("username",
                                objects.get(position).getAuthorName());
                        intent.putExtra("topicId", objects.get(position)
                                .getTopicId());
                        intent.putExtra("countComments", objects.get(position)
                                .getCountComments());
                        mActivity.startActivity(intent);
                    }
                });
            }

        }

        protected void onProgressUpdate(Integer... values) {
            // update progress on UI thread; note that we have to check
            // reference
            // to the activity
            mCurrProgress = values[0];
            if (mActivity != null) {
                mProgress.setProgress(mCurrProgress);
            }
        }

        @Override
        protected ArrayList<api_rest_list_item> doInBackground(String... param) {
            try {
                HttpClient httpclient = new DefaultHttpClient();
                httpclient.getParams().setParameter(
                        ClientPNames.COOKIE_POLICY,
                        CookiePolicy.BROWSER_COMPATIBILITY);
                String mUrl = param[0];
                String jurl2 = param[1];
                String bbuserid2 = param[2];
                String bbpassword2 = param[3];
                String bbusername2 = param[4];
                firstVisibleitem = param[5];
                HttpGet TmpHttpGet = new HttpGet(mUrl);
                // The session is sent as a hand-built Cookie header made from the intent values.
                String cookie = "chbx=guest; jurl=" + jurl2 + "; ucss=normal"
                        + "; bbuserid=" + bbuserid2 + "; bbpassword="
                        + bbpassword2 + "; bbusername=" + bbusername2;
                TmpHttpGet.addHeader("Cookie", cookie);
                HttpResponse TmpResponse = httpclient.execute(TmpHttpGet);
                String charset = StringHelper.getContentCharSet(TmpResponse
                        .getEntity());
                // Fall back to UTF-8, JSON's own, when the response does not declare one.
                if (charset == null)
                    charset = HTTP.UTF_8;
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(
                                TmpResponse.getEntity().getContent(), charset));
                StringBuilder builder = new StringBuilder();
                // readLine strips line breaks; for JSON they are only whitespace, so the parsed
                // result is unchanged.
                for (String line = null; (line = reader.readLine()) != null;) {
                    builder.append(line);
                }
                String json = builder.toString();
                JSONObject jsonObject = new JSONObject(json);
                // A missing field throws JSONException and ends the loop, and the page is not
                // added.
                JSONArray collection = jsonObject.getJSONArray("collection");
                // The page is added to a copy, as the shown adapter reads the list meanwhile.
                ArrayList<api_rest_list_item> objects = new ArrayList<api_rest_list_item>(ViewListApiActivity.objects);
                for (int i = 0; i < collection.length(); i++) {
                    jsonObject = collection.getJSONObject(i);
                    String topicId = jsonObject.getString("topicId");
                    String title = jsonObject.getString("title");
                    String date = jsonObject.getString("date");
                    String countComments = jsonObject
                            .getString("countComments");
                    String blogUrl = jsonObject.getString("blogUrl");
                    String authorLogin = jsonObject.getString("authorLogin");
                    String authorName = jsonObject.getString("authorName");
                    String rating = jsonObject.getString("rating");
                    String previewImage = jsonObject.getString("previewImage");
                    api_rest_list_item tmpLapi = new api_rest_list_item(topicId, title,
                    		date, countComments,
                            blogUrl, authorLogin, authorName, rating,
                            previewImage);
                    objects.add(tmpLapi);
                }
                return objects;
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // After a network or parse failure, no list.
            return null;

        }

    }

    /**
     * Requests the next page once the last item comes within visibleThreshold rows of the bottom
     * of the screen.
     */
    public class EndlessScrollListener implements AbsListView.OnScrollListener {

        // The minimum amount of items to have below your current scroll position
        // before loading more.
        private int visibleThreshold = 5;
        // The current offset index of data you have loaded
        private int currentPage = 0;
        // The total number of items in the dataset after the last load
        private int previousTotal = 0;

        public EndlessScrollListener() {
        }

        public EndlessScrollListener(int visibleThreshold) {
            this.visibleThreshold = visibleThreshold;
        }

        // True if we are still waiting for the last set of data to load.
        private boolean loading = true;

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount) {
            if (loading) {
                if (totalItemCount > previousTotal) {
                    loading = false;
                    previousTotal = totalItemCount;
                    currentPage++;
                }
            }

            // Example: 20 items, 8 visible, first visible at 8. Since 20 - 8 = 12 <= 8 + 5 = 13,
            // page currentPage is requested.
            if (!loading
                    && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
                // Load the next page in a background task.
                String TmpUrl = "https://www.liveinternet.ru/rest/my/" + mUrl
                        + "/page" + currentPage;
                new MyAsyncTaskGetBlogList(ViewListApiActivity.this).execute(
                        TmpUrl, jurl, bbuserid, bbpassword, bbusername,
                        Integer.toString(firstVisibleItem));
                // Blocks further requests until totalItemCount grows. If a page adds no items,
                // loading stays true and no later page is requested.
                loading = true;
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }
    }

}
