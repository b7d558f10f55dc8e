/*
 * Builds an RSS feed entry, made of an address and a display name, and stores it for the current
 * user. Each button handler fills the two shared static text fields. The address comes from the
 * encoded "jurl" extra, the "USERID" extra, or a friend picked in FriendsActivity and returned
 * through onActivityResult. The add button checks the fields and writes the entry through
 * LoginDataBaseAdapter, which onCreate opens and onDestroy closes. A nested background task
 * fetches a JSON list of communities, shows it in a single-choice dialog, and on confirmation
 * fills the fields with that community's feed address.
 */
package ru.norrenor.develop.lirurssreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.client.ClientProtocolException;
import ch.boye.httpclientandroidlib.client.methods.HttpGet;
import ch.boye.httpclientandroidlib.client.params.ClientPNames;
import ch.boye.httpclientandroidlib.client.params.CookiePolicy;
import ch.boye.httpclientandroidlib.impl.client.DefaultHttpClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class addSkill extends Activity {

    /**
     * Holds the most recently parsed community list, so the dialog's item handler can still look
     * up a blog_id after onPostExecute has returned.
     */
    static JSONArray itemsGlobal;
    /**
     * Written by the selection dialog and read by its Ok button. communityUrl holds only the
     * blog_id, which is later wrapped into a full community feed address.
     */
    static String communityName = "";
    static String communityUrl = "";
    Button btnAdd, btnAddmyBlogRss, btnAddFromFriends, btnAddFriends, btnAddCommunity, btnAddComments;
    /**
     * These are static so the nested task's dialog callbacks can write into them. Several handlers
     * reassign them from the current layout before use.
     */
    static EditText etName;
    static EditText etURL;
    static private String username;
    static private String jurl;
    final String LOG_TAG = "myLogs";

    LoginDataBaseAdapter loginDataBaseAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.addrss);

        final Intent intent = getIntent();
        jurl = intent.getStringExtra("jurl");
        username = intent.getStringExtra("USER");
        bbuserid = intent.getStringExtra("USERID");
        setTitle("Add RSS window");

        btnAdd = (Button) findViewById(R.id.btnAdd);
        btnAddFromFriends = (Button) findViewById(R.id.btnRssFromFriends);
        btnAddFriends = (Button) findViewById(R.id.btnAddFriends);
        btnAddComments = (Button) findViewById(R.id.btnAddComments);

        btnAddmyBlogRss = (Button) findViewById(R.id.btnAddMyBlog);
        btnAddCommunity = (Button) findViewById(R.id.btnAddCommunity);

        etURL = (EditText) findViewById(R.id.etURL);
        etName = (EditText) findViewById(R.id.etName);

        loginDataBaseAdapter = new LoginDataBaseAdapter(this);
        // open() returns the adapter instance to use from here on. It must run before any click,
        // because the add handler writes through it.
        loginDataBaseAdapter = loginDataBaseAdapter.open();

        View.OnClickListener oclBtnAdd = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty URL field only shows a toast, and nothing is stored.
                if (etURL.getText().toString().equals("")) {
                    Toast.makeText(
                            getApplicationContext(), "Введите URL",
                            Toast.LENGTH_LONG).show();
                } else {
                    // The check looks for the substring "http" anywhere in the text, so both http
                    // and https addresses are kept unchanged and only other text is expanded.
                    String rss = etURL.getText().toString();
                    // A bare user name is expanded to that user's feed address
                    if (!rss.contains("http")) rss = "https://www.liveinternet.ru/users/" + rss + "/rss";

                    String intname = "";

                    // The name falls back to the raw text typed into the URL field, not the
                    // expanded address. Typing "anna" saves the name "anna".
                    if (!etName.getText().toString().equals(""))
                        intname = etName.getText().toString();
                    else {
                        intname = etURL.getText().toString();
                    }

                    Intent newRssIntent = getIntent();
                    // The owner is read again from the launch intent's "USER" extra, the same
                    // value onCreate stored in username.
                    loginDataBaseAdapter.insertEntryRSS(rss, intname, newRssIntent.getStringExtra("USER"));
                    Log.d("MyLogs","getUser:" + newRssIntent.getStringExtra("USER"));
                    Toast.makeText(
                            getApplicationContext(),
                            "RSS-лента добавлена в список",
                            Toast.LENGTH_LONG).show();
                }
            }
        };
        btnAdd.setOnClickListener(oclBtnAdd);

        View.OnClickListener oclBtnAddCommunity = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This only fills the fields; nothing is saved until the add button is pressed.
                etURL.setText("https://www.liveinternet.ru/includes/titlequotes_rss.php");
                etName.setText("Популярное");
            }
        };
        btnAddCommunity.setOnClickListener(oclBtnAddCommunity);

        View.OnClickListener oclBtnAddFromFriends = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(addSkill.this, FriendsActivity.class);
                // "foaf" is appended to the still-encoded jurl. The picked friend comes back
                // through onActivityResult with request code 1.
                intent.putExtra("jurl", jurl + "foaf");
                startActivityForResult(intent, 1);

                btnAdd.setText(">>ОК<<");

            }
        };
        btnAddFromFriends.setOnClickListener(oclBtnAddFromFriends);

        View.OnClickListener oclBtnAddComments = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                etURL = (EditText) findViewById(R.id.etURL);
                etName = (EditText) findViewById(R.id.etName);

                etName.setText(username + " comments");
                String url = jurl.replaceAll("%3A", ":");
                url = url.replaceAll("%2F", "/");

                etURL.setText(url + "comments/rss");
            }
        };
        btnAddComments.setOnClickListener(oclBtnAddComments);

        View.OnClickListener oclBtnAddmyBlogRss = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                etURL = (EditText) findViewById(R.id.etURL);
                etName = (EditText) findViewById(R.id.etName);

                ByteBuffer bb = Charset.forName("windows-1251").encode(username);
                byte[] stringBytes = bb.array();
                String UserNameWin = new String(stringBytes);

                etName.setText("Мой блог");
                String url = jurl.replaceAll("%3A", ":");
                url = url.replaceAll("%2F", "/");

                if (!url.contains("http://www")) url = url.replace("http://", "http://www.");
                if (url.contains("www.liveinternet")) url = url.replace("http://", "https://");

                // The feed address and the user id are joined with ';', the same "address;id" form
                // that onActivityResult builds.
                etURL.setText(url + "rss;" + bbuserid);

                btnAdd.setText(">>ОК<<");
            }
        };
        btnAddmyBlogRss.setOnClickListener(oclBtnAddmyBlogRss);

        View.OnClickListener oclBtnAddFriendsFeed = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                etURL = (EditText) findViewById(R.id.etURL);
                etName = (EditText) findViewById(R.id.etName);

                ByteBuffer bb = Charset.forName("windows-1251").encode(username);
                byte[] stringBytes = bb.array();
                String UserNameWin = new String(stringBytes);

                etName.setText("Лента друзей");
                String furl = jurl.replaceAll("%3A", ":");
                furl = furl.replaceAll("%2F", "/");

                // Same normalisation as the my-blog handler, but the friends feed suffix carries
                // no user id.
                if (!furl.contains("http://www")) furl = furl.replace("http://", "http://www.");
                if (furl.contains("www.liveinternet")) furl = furl.replace("http://", "https://");

                etURL.setText(furl + "friends/rss");
                btnAdd.setText(">>ОК<<");


            }
        };
        btnAddFriends.setOnClickListener(oclBtnAddFriendsFeed);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Close The Database
        loginDataBaseAdapter.close();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // When FriendsActivity finishes without a result intent, data is null and the fields are
        // left as they were.
        if (data == null) {
            return;
        }
        String msgTrans = data.getStringExtra("nickname");

        String Urls = data.getStringExtra("Url");

        String[] separated = Urls.split(";");
        String url = separated[0];

        etURL = (EditText) findViewById(R.id.etURL);
        etName = (EditText) findViewById(R.id.etName);

        etName.setText(msgTrans);
        String furl = url;
        if (furl.contains("www.liveinternet")) furl = furl.replace("http://", "https://");

        etURL.setText(furl + "rss;" + separated[1]);
    }

    /**
     * Taken from the "USERID" extra in onCreate and used in the my-blog address.
     */
    private static String bbuserid;

    private static void setCommunityName(String communityNameS) {
        communityName = communityNameS;
    }

    private static void setCommunityUrl(String communityUrlS) {
        communityUrl = communityUrlS;
    }

    /**
     * Run with five strings in this order: request URL, jurl, bbuserid, bbpassword, bbusername.
     * Every one after the URL goes into the request's Cookie header. mActivity comes from
     * CustomAsyncTask and is checked for null before any UI work.
     */
    public static class MyAsyncTaskGetCommunity extends CustomAsyncTask<String, Void, String> {

        public MyAsyncTaskGetCommunity(addSkill activity) {
            super(activity);
        }

        /**
         * Kept so that a dialog re-created after reattachment shows the same progress value.
         */
        private int mCurrProgress;
        private ProgressDialog mProgress;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog();
        }

        @Override
        protected void onActivityDetached() {
            // The dialog belongs to the departing activity, so it is dismissed and dropped on
            // detach.
            if (mProgress != null) {
                mProgress.dismiss();
                mProgress = null;
            }
        }

        @Override
        protected void onActivityAttached() {
            // After reattachment, the spinner reappears only while the request is still running.
            if (getStatus() == AsyncTask.Status.RUNNING) {
                showProgressDialog();
            }
        }

        private void showProgressDialog() {
            mProgress = new ProgressDialog(mActivity);
            mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgress.setMessage(mActivity.getString(R.string.getCommunity));
            // Back dismisses the spinner but touching outside it does not. Cancelling calls
            // cancel(true), after which AsyncTask skips onPostExecute.
            mProgress.setCancelable(true);
            mProgress.setCanceledOnTouchOutside(false);
            mProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    cancel(true);
                }
            });
            mProgress.show();
            mProgress.setProgress(mCurrProgress);
        }

        @Override
        protected String doInBackground(String... arg) {
            try {

                final DefaultHttpClient httpClient = new DefaultHttpClient();
                // Browser-compatible cookie handling is set on a fresh client, so no cookies
                // persist between runs of the task.
                httpClient.getParams().setParameter(ClientPNames.COOKIE_POLICY,
                        CookiePolicy.BROWSER_COMPATIBILITY);

                String url = arg[0];
                String jurl = arg[1];
                String bbuserid = arg[2];
                String bbpassword = arg[3];
                String bbusername = arg[4];

                HttpGet httpget = new HttpGet(url);
                httpget.addHeader("Cookie", "chbx=guest; jurl=" + jurl + "; ucss=normal;" + " bbuserid=" + bbuserid + ";" +
                        " bbpassword=" + bbpassword + "; bbusername=" + bbusername);
                HttpResponse response = httpClient.execute(httpget);

                // The charset comes from the response entity and falls back to UTF-8 when the
                // header names none.
                String charset = StringHelper.getContentCharSet(response.getEntity());
                if (charset == null) charset = "UTF-8";    // Must have default: JSON's own
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(response.getEntity().getContent(), charset));

                StringBuilder builder = new StringBuilder();

                String line;
                // readLine drops line breaks and the lines are joined with nothing between them,
                // which leaves valid JSON intact.
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
                String text = builder.toString(); // вернуть обычный текст

                return text;

            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // On a network error an empty string is returned. Parsing it throws JSONException, so
            // no dialog appears, only the error toast.
            return "";

        }

        @Override
        protected void onPostExecute(String result) {

            if (mActivity != null) {

                mProgress.dismiss();

                final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
                        mActivity, android.R.layout.select_dialog_singlechoice
                );

                AlertDialog.Builder builderSingle = new AlertDialog.Builder(mActivity);
                builderSingle.setIcon(R.drawable.ic_launcher);
                builderSingle.setTitle("Select One Name:-");

                try {
                    // The body is expected to be a JSON array of objects carrying "blog_title" and
                    // "blog_id".
                    JSONArray jarray = new JSONArray(result);

                    itemsGlobal = jarray;

                    String strInfo = "";
                    // Indexing starts at 1, so element 0 is never listed; a four-element array
                    // yields three titles.
                    for (int x = 1; x < jarray.length(); x++) {

                        JSONObject item = jarray.getJSONObject(x);// перебираем и выводим

                        strInfo = item.getString("blog_title");
                        arrayAdapter.add(strInfo);
                    }

                    builderSingle.setNegativeButton("cancel",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });

                    builderSingle.setAdapter(arrayAdapter,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // which is the adapter position, so the title is read back
                                    // from the adapter, not from the JSON array.
                                    String strName = arrayAdapter.getItem(which);
                                    AlertDialog.Builder builderInner = new AlertDialog.Builder(mActivity);
                                    builderInner.setMessage(strName);
                                    setCommunityName(strName);

                                    // The lookup matches by title, so if titles repeat, the last
                                    // matching blog_id wins. If nothing matches, communityUrl
                                    // keeps its earlier value.
                                    for (int x = 1; x < itemsGlobal.length(); x++) {
                                        try {
                                            JSONObject item = itemsGlobal.getJSONObject(x);// перебираем и выводим
                                            if (item.getString("blog_title").equals(strName))
                                                setCommunityUrl(item.getString("blog_id"));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                    }

                                    builderInner.setTitle("Your Selected Item is");
                                    builderInner.setPositiveButton("Ok",
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    etURL.setText("https://www.liveinternet.ru/community/" + communityUrl + "/rss");
                                                    etName.setText(communityName);
                                                    dialog.dismiss();
                                                }
                                            });
                                    builderInner.show();
                                }
                            });
                    builderSingle.show();

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(mActivity, R.string.load_failed, Toast.LENGTH_LONG).show();
                }

            }
        }

        protected void onProgressUpdate(Integer... values) {
            // The value is recorded even while detached, so showProgressDialog can restore it
            // later.
            mCurrProgress = values[0];
            if (mActivity != null) {
                mProgress.setProgress(mCurrProgress);
            }
        }
    }

}
