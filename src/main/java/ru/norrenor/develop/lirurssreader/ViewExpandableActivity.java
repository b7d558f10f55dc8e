/*
 * Loads a journal RSS feed in the background, parses its items into post objects and shows them in
 * an expandable list where each post can be opened, liked or commented on. MyAsyncTaskView fetches
 * the feed and then fills the list. It fetches either directly, with the login passed as cookies,
 * or through a relay script that receives the login as form fields. The parsed posts and a load
 * counter live in static fields, so a recreated activity reuses them instead of downloading again.
 * A tap on a post offers its pictures or its page in a browser, and a long press offers a like
 * (MyAsyncLike) or a comment (MyAsyncTaskPostComment). Tapping the expanded child opens the full
 * text in another screen. Across state saving and restoring, the activity is handed to the
 * application object, and the tasks show or drop their progress dialogs through their attach and
 * detach callbacks.
 */
package ru.norrenor.develop.lirurssreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import ch.boye.httpclientandroidlib.HeaderElement;
import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.NameValuePair;
import ch.boye.httpclientandroidlib.ParseException;
import ch.boye.httpclientandroidlib.client.ClientProtocolException;
import ch.boye.httpclientandroidlib.client.entity.UrlEncodedFormEntity;
import ch.boye.httpclientandroidlib.client.methods.HttpGet;
import ch.boye.httpclientandroidlib.client.methods.HttpPost;
import ch.boye.httpclientandroidlib.client.params.ClientPNames;
import ch.boye.httpclientandroidlib.client.params.CookiePolicy;
import ch.boye.httpclientandroidlib.impl.client.DefaultHttpClient;
import ch.boye.httpclientandroidlib.message.BasicNameValuePair;
import ch.boye.httpclientandroidlib.protocol.HTTP;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import ru.norrenor.develop.lirurssreader.objects.post;

public class ViewExpandableActivity extends Activity {

    final String LOG_TAG = "MyLog";
    String currentTag = "";
    /**
     * Views of the row touched last, set by the tap and long-press handlers. The dialog button
     * callbacks read them later, so each callback acts on the row whose dialog opened it.
     */
    private static TextView tvImages, cAdName, jidPidName, Description, tvUrl;
    private static ExpandableListView listview;
    /**
     * Posts produced by the latest load. The field is static, so a new instance of the activity
     * (count non-zero) builds its adapter from this list instead of fetching again.
     */
    static ArrayList<post> objects;
    /**
     * Post number taken from the current item's link tag and kept until the item's end tag builds
     * the request URL. The field is static and is not reset per item.
     */
    static String jidpidstr;
    /**
     * Journal id cut from the most recent url element. Any later item whose feed has no such
     * element reuses it, or leaves it null.
     */
    static String jidStr;
    /**
     * Number of successful loads. onCreate starts a download only while this is 0, and setHandlers
     * does nothing until it is non-zero. It is incremented only in onPostExecute, and only after a
     * non-null result.
     */
    static int count = 0;
    /**
     * Link of the item being parsed. It is static and not reset, so an item without a link tag
     * keeps the previous item's link.
     */
    static String postLink;

    /**
     * Hands the URL to whatever app handles ACTION_VIEW. startActivity throws
     * ActivityNotFoundException if no app can open it.
     */
    public static void showWebSite(Activity context, String url) {

        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse(url));
        context.startActivity(browserIntent);
    }

    /**
     * The caller keeps ownership of the reader. The parser only pulls from it, and its first
     * getEventType is START_DOCUMENT.
     */
    private static XmlPullParser prepareXpp(BufferedReader reader) throws XmlPullParserException {
        XmlPullParserFactory xppf = XmlPullParserFactory.newInstance();
        xppf.setNamespaceAware(true);
        XmlPullParser xpp = xppf.newPullParser();
        xpp.setInput(reader);

        return xpp;
    }

    /**
     * Returns the current element's text and leaves the parser on that element's end tag, so the
     * main loop's next() steps past it. If the element is empty, the next event is not TEXT: the
     * result is "" and the parser stays on that event, usually the end tag.
     */
    private static String readText(XmlPullParser xpp) throws IOException, XmlPullParserException {
        String result = "";

        if (xpp.next() == XmlPullParser.TEXT) {
            result = xpp.getText();
            xpp.nextTag();
        }

        return result;
    }

    /**
     * Reads the charset parameter of the first element of the entity's Content-Type header. For
     * example, "text/xml; charset=windows-1251" gives "windows-1251". It returns null when there
     * is no header, no element or no charset, and the caller then supplies a default.
     */
    public static String getContentCharSet(final HttpEntity entity)
            throws ParseException {

        if (entity == null) {
            throw new IllegalArgumentException("HTTP entity may not be null");
        }

        String charset = null;
        if (entity.getContentType() != null) {
            HeaderElement values[] = entity.getContentType().getElements();
            if (values.length > 0) {
                NameValuePair param = values[0].getParameterByName("charset");
                if (param != null) {
                    charset = param.getValue();
                }
            }
        }
        return charset;
    }

    public String DescrPrepare(String description) {
        String descr = "";
        return descr;
    }


    /**
     * Reads the login cookies (bbuserid, bbpassword, bbusername, jurl), the feed url, the item
     * count and the fast-load flag from the launching intent. The first time, it starts the
     * download. Later, it rebuilds the list from the static posts and installs tap and long-press
     * handlers; onResume, which follows, replaces them via setHandlers and adds the child click.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.viewactivity);
        Intent intent = getIntent();
        final String mbbuserid = intent.getStringExtra("bbuserid");
        String mbbpassword = intent.getStringExtra("bbpassword");
        String mbbusername = intent.getStringExtra("bbusername");
        String mjurl = intent.getStringExtra("jurl");
        String url = intent.getStringExtra("url");
        String numLoad = intent.getStringExtra("numload");
        String fastLoad = intent.getStringExtra("fastload");
        String username = intent.getStringExtra("username");
        TextView tvusername = (TextView) findViewById(R.id.tvUsername);
        tvusername.setText(username);

        if (count == 0) {
            MyAsyncTaskView mTask = new MyAsyncTaskView(this);
            // The order is fixed because doInBackground reads the values by index: 0 url, 1 jurl,
            // 2 bbuserid, 3 bbpassword, 4 bbusername, 5 count, 6 fast-load flag. The username at
            // index 7 is not read there.
            mTask.execute(url, mjurl, mbbuserid, mbbpassword, mbbusername, numLoad, fastLoad, username);

        } else {
            CustomExtendedListAdapter ada = new CustomExtendedListAdapter(this, objects);
            listview = (ExpandableListView) findViewById(R.id.exListView);
            listview.setAdapter(ada);

            // Returning false after showing the dialog lets the list also expand the group, so the
            // dialog and the expanded text appear together.
            listview.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                // обработка короткого нажатия
                @Override
                public boolean onGroupClick(ExpandableListView parent, View view,
                                        int position, long id) {

                    AlertDialog.Builder dlgAlert = new AlertDialog.Builder(ViewExpandableActivity.this);
                    // Заголовко диалогового окна
                    dlgAlert.setTitle("Pda version");
                    Log.d("myLogs", "1: " + "Pda version");

                    // Saved in static fields because the Pictures and Pda-version buttons run
                    // later, inside the dialog callbacks, and must read this row's values.
                    cAdName = (TextView) view.findViewById(R.id.tvLink);
                    tvImages = (TextView) view.findViewById(R.id.tvImg);
                    Log.d("myLogs", "2: " + "Get TextView");
                    LayoutParams lparams = new LayoutParams(
                            LayoutParams.MATCH_PARENT,
                            LayoutParams.MATCH_PARENT);

                    dlgAlert.setPositiveButton("Pictures",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    // The image field holds sources joined and ended with ";". For
                                    // example, "a.jpg;b.png;" splits into two entries because
                                    // split drops the trailing empty string. An empty field splits
                                    // into one empty entry, so the isEmpty check, not the size,
                                    // detects a post without pictures.
                                    String imgLink = tvImages.getText().toString();
                                    List<String> mimages = new ArrayList<String>(Arrays.asList(imgLink.split(";")));

                                    if (!imgLink.isEmpty() && mimages.size() > 0) {
                                        Intent intent = new Intent(ViewExpandableActivity.this, ImageGallery.class);
                                        intent.putStringArrayListExtra("mimages",
                                                (ArrayList<String>) mimages);
                                        startActivity(intent);
                                    } else {
                                        Toast.makeText(ViewExpandableActivity.this,
                                                "No pictures",
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                    dlgAlert.setNegativeButton("Pda-version",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = getIntent();
                                    String mbbuserid = intent.getStringExtra("bbuserid");
                                    final String lLink = cAdName.getText().toString();
                                    String fLink = lLink;
                                    if (!lLink.startsWith("http://")
                                            && !lLink.startsWith("https://")) {
                                        fLink = "http://" + lLink;
                                    }
                                    if (fLink.contains("liveinternet.ru")) {
                                        fLink = fLink.replace("http://", "https://");
                                    }
                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(fLink));
                                    startActivity(browserIntent);
                                }
                            });
                    dlgAlert.show();
                    // false: the post also expands to its full text
                    return false;
                }
            });
            // обработка длинного нажатия
            listview.setOnItemLongClickListener(new OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view,
                                               int position, long id) {

                    // Hidden text views of the pressed row hold its request URL (jid and pid), its
                    // description and the feed url it came from. These are kept statically for the
                    // Like and Comment callbacks.
                    jidPidName = (TextView) view.findViewById(R.id.tvJidPid);
                    Description = (TextView) view.findViewById(R.id.tvDescription);
                    tvUrl = (TextView) view.findViewById(R.id.tvUrl);
                    AlertDialog.Builder dlgAlert = new AlertDialog.Builder(ViewExpandableActivity.this);
                    // Заголовко диалогового окна
                    dlgAlert.setTitle("Add comment?");

                    final EditText input = new EditText(ViewExpandableActivity.this);

                    LayoutParams lparams = new LayoutParams(
                            LayoutParams.MATCH_PARENT,
                            LayoutParams.MATCH_PARENT);
                    input.setLayoutParams(lparams);
                    input.setSingleLine(false);
                    input.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
                    input.setLines(4);
                    input.setHint("Comment text");
                    // In comment feeds the parser prefixes each description with "author,", so the
                    // reply is prefilled with a user tag. For example, a description "someone,Nice
                    // post" gives "[user=someone]". Only the text before the first comma is used.
                    if(tvUrl.getText().toString().contains("comments") && Description.getText().toString().contains(",")){
                        input.setText("[user=" + Description.getText().toString().substring(0, Description.getText().toString().indexOf(",")) + "]");
                    }
                    dlgAlert.setView(input);
                    // Only a toast is shown; the dialog below still opens with both buttons.
                    if(tvUrl.getText().toString().contains("friends/rss")){
                        Toast.makeText(ViewExpandableActivity.this,
                                "Commments from friends not allowed", Toast.LENGTH_LONG)
                                .show();
                    }
                    dlgAlert.setPositiveButton("Like",
                            new DialogInterface.OnClickListener() {
                                // The login is read again from the launching intent at click time.
                                // The request URL from the row is what MyAsyncLike splits into
                                // journal and post ids.
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = getIntent();
                                    final String mbbuserid = intent.getStringExtra("bbuserid");
                                    String mbbpassword = intent.getStringExtra("bbpassword");
                                    String mbbusername = intent.getStringExtra("bbusername");
                                    String mjurl = intent.getStringExtra("jurl");
                                    String jidPid = jidPidName.getText().toString();

                                    MyAsyncLike mLike = new MyAsyncLike(ViewExpandableActivity.this);
                                    mLike.execute(jidPid, mjurl, mbbuserid, mbbpassword, mbbusername);
                                }
                            });

                    dlgAlert.setNegativeButton("Comment",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = getIntent();
                                    final String mbbuserid = intent.getStringExtra("bbuserid");
                                    String mbbpassword = intent.getStringExtra("bbpassword");
                                    String mbbusername = intent.getStringExtra("bbusername");
                                    String mjurl = intent.getStringExtra("jurl");
                                    String jidPid = jidPidName.getText().toString();

                                    //вызвали тред для отправки коммента
                                    MyAsyncTaskPostComment myac = new MyAsyncTaskPostComment(
                                            ViewExpandableActivity.this);
                                    // The order must match the indexes
                                    // MyAsyncTaskPostComment.doInBackground reads, with the typed
                                    // text at index 5. Empty text makes that task skip the request
                                    // and report that nothing was sent.
                                    myac.execute(mjurl, mbbuserid, mbbpassword, mbbusername, jidPid, input.getText().toString(),"");
                                }
                            });
                    dlgAlert.show();
                    // True consumes the long press, so the same touch does not also trigger the
                    // group click.
                    return true;
                }
            });
        }
    }

    @Override
    protected void onResume() {
        // Runs after onCreate and each time the activity returns to the foreground. It puts the
        // full handler set, including the child click, on the list once posts exist.
        super.onResume();
        setHandlers();
    }

    /** Once posts are loaded: the list's tap, long-press and full-text tap handlers. */
    void setHandlers() {
        // Before the first load finishes there is nothing to wire. onPostExecute calls setHandlers
        // itself once the posts arrive.
        if (count != 0) {
            final CustomExtendedListAdapter ada = new CustomExtendedListAdapter(this, objects);
            listview = (ExpandableListView) findViewById(R.id.exListView);
            // An adapter already set by onCreate or onPostExecute is kept. The adapter built above
            // is only used when the list has none.
            if (listview.getAdapter() == null) {
                listview.setAdapter(ada);
            }

            listview.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                // обработка короткого нажатия
                @Override
                public boolean onGroupClick(ExpandableListView parent, View view,
                                        int position, long id) {

                    AlertDialog.Builder dlgAlert = new AlertDialog.Builder(ViewExpandableActivity.this);
                    // Заголовко диалогового окна
                    dlgAlert.setTitle("Pda-version or pics");
                    Log.d("myLogs", "1: " + "Pda-version or pics");

                    // Like the handlers in onCreate, this stores the row's link and image views
                    // statically, so the dialog buttons read the row that was tapped.
                    cAdName = (TextView) view.findViewById(R.id.tvLink);
                    tvImages = (TextView) view.findViewById(R.id.tvImg);
                    Log.d("myLogs", "2: " + "Get TextView");
                    LayoutParams lparams = new LayoutParams(
                            LayoutParams.MATCH_PARENT,
                            LayoutParams.MATCH_PARENT);

                    dlgAlert.setPositiveButton("Pictures",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    String imgLink = tvImages.getText().toString();
                                    // Splitting "a.jpg;" gives a one-item list. Splitting "" gives
                                    // one empty item, which the isEmpty test below treats as no
                                    // pictures.
                                    List<String> mimages = new ArrayList<String>(Arrays.asList(imgLink.split(";")));

                                    if (!imgLink.isEmpty() && mimages.size() > 0) {
                                        Intent intent = new Intent(ViewExpandableActivity.this, ImageGallery.class);
                                        intent.putStringArrayListExtra("mimages",
                                                (ArrayList<String>) mimages);
                                        startActivity(intent);
                                    } else {
                                        Toast.makeText(
                                                ViewExpandableActivity.this,
                                                "no pics",
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                    dlgAlert.setNegativeButton("Pda-version",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = getIntent();
                                    String mbbuserid = intent
                                            .getStringExtra("bbuserid");
                                    final String lLink = cAdName.getText().toString();
                                    String fLink = lLink;
                                    if (!lLink.startsWith("http://") && !lLink.startsWith("https://")) {
                                        fLink = "http://" + lLink;
                                    }
                                    if(fLink.contains("liveinternet.ru")){
                                        fLink = fLink.replace("http://","https://");
                                    }
                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(fLink));
                                    startActivity(browserIntent);
                                }
                            });
                    dlgAlert.show();
                    // false: the post also expands to its full text
                    return false;
                }
            });
            // обработка длинного нажатия
            listview.setOnItemLongClickListener(new OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view,
                                               int position, long id) {

                    // The long-press views are refreshed on every press, so Like and Comment
                    // always use the row pressed last.
                    jidPidName = (TextView) view.findViewById(R.id.tvJidPid);
                    Description = (TextView) view.findViewById(R.id.tvDescription);
                    tvUrl = (TextView) view.findViewById(R.id.tvUrl);
                    AlertDialog.Builder dlgAlert = new AlertDialog.Builder(ViewExpandableActivity.this);
                    // Заголовко диалогового окна
                    dlgAlert.setTitle("Add comment?");

                    final EditText input = new EditText(ViewExpandableActivity.this);

                    LayoutParams lparams = new LayoutParams(
                            LayoutParams.MATCH_PARENT,
                            LayoutParams.MATCH_PARENT);
                    input.setLayoutParams(lparams);
                    input.setSingleLine(false);
                    input.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
                    input.setLines(4);
                    input.setHint("Text comment");
                    // Pre-fills the reply with the author's user tag when the feed url is a
                    // comments feed and the description carries the "author," prefix added by the
                    // parser.
                    if (tvUrl.getText().toString().contains("comments") && Description.getText().toString().contains(",")) {
                        input.setText("[user=" + Description.getText().toString().substring(0, Description.getText().toString().indexOf(",")) + "]");
                    }
                    dlgAlert.setView(input);

                    // The toast only informs; Like and Comment remain available in the dialog.
                    if (tvUrl.getText().toString().contains("friends/rss")) {
                        Toast.makeText(ViewExpandableActivity.this,
                                "Comment from friends not allowed", Toast.LENGTH_LONG)
                                .show();
                    }
                    // Like sends the row's request URL with the login from the launching intent.
                    // MyAsyncLike cuts the journal and post ids out of that URL.
                    dlgAlert.setPositiveButton("Like",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = getIntent();
                                    final String mbbuserid = intent.getStringExtra("bbuserid");
                                    String mbbpassword = intent.getStringExtra("bbpassword");
                                    String mbbusername = intent.getStringExtra("bbusername");
                                    String mjurl = intent.getStringExtra("jurl");
                                    String jidPid = jidPidName.getText().toString();

                                    MyAsyncLike mLike = new MyAsyncLike(ViewExpandableActivity.this);
                                    mLike.execute(jidPid, mjurl, mbbuserid, mbbpassword, mbbusername);
                                }
                            });

                    // Comment starts MyAsyncTaskPostComment with the same index order as in
                    // onCreate. Index 5 is the typed text, and index 6 is passed empty.
                    dlgAlert.setNegativeButton("Comment",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = getIntent();
                                    final String mbbuserid = intent.getStringExtra("bbuserid");
                                    String mbbpassword = intent.getStringExtra("bbpassword");
                                    String mbbusername = intent.getStringExtra("bbusername");
                                    String mjurl = intent.getStringExtra("jurl");
                                    String jidPid = jidPidName.getText().toString();

                                    //вызвали тред для отправки коммента
                                    MyAsyncTaskPostComment myac = new MyAsyncTaskPostComment(
                                            ViewExpandableActivity.this);
                                    myac.execute(mjurl, mbbuserid, mbbpassword, mbbusername, jidPid, input.getText().toString(),"");
                                }
                            });
                    dlgAlert.show();
                    return true;
                }
            });
            // The child row is the expanded text of a post. Tapping it opens the post in
            // WebviewActivity.
            listview.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                    // The child object is cast to post, so the adapter's getChild must return the
                    // post itself.
                    post p = (post) parent.getExpandableListAdapter().getChild(groupPosition, childPosition);
                    Intent intent = new Intent(ViewExpandableActivity.this, WebviewActivity.class);
                    // All of the launching intent's extras, including the login, are copied first.
                    // The three post fields are then added under their own keys.
                    intent.putExtras(getIntent());
                    intent.putExtra("FullDescr", p.getDescr());
                    intent.putExtra("link", p.getPdaUrl());
                    intent.putExtra("requestURL", p.getJidPid());
                    startActivity(intent);
                    // True marks the click as handled, so the list does no default action for the
                    // child.
                    return true;
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The activity is handed to the application's detach before it may be destroyed.
        // onRestoreInstanceState hands the new instance to attach, and the tasks below react
        // through onActivityDetached and onActivityAttached.
        super.onSaveInstanceState(outState);
        ((CustomApplication) getApplication()).detach(this);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        ((CustomApplication) getApplication()).attach(this);
    }

    /**
     * Downloads and parses the feed off the UI thread into the static objects list. onPostExecute
     * then counts the load, sets a new adapter and calls setHandlers. A spinner dialog runs while
     * the task works; it is dropped on detach and recreated on attach while the task is still
     * running.
     */
    public static class MyAsyncTaskView extends CustomAsyncTask<String, Void, ArrayList<post>> {
        private ProgressDialog mProgress;
        private int mCurrProgress;
        Intent starterIntent = mActivity.getIntent();
        int myOrient = 0;
        /**
         * Opened at the start of doInBackground and closed on both its return paths, normal and
         * error.
         */
        LoginDataBaseAdapter loginDataBaseAdapter;

        public MyAsyncTaskView(ViewExpandableActivity activity) {
            super(activity);
        }

        public static void showWebSite(Activity context, String url) {

            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse(url));
            context.startActivity(browserIntent);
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
            // Only a running task needs a new spinner. One shown after completion would have
            // nothing left to dismiss it.
            if (getStatus() == AsyncTask.Status.RUNNING) {
                showProgressDialog();
            }

        }
        private void showProgressDialog() {
            //интерфейс загрузки...
            mProgress = new ProgressDialog(mActivity);
            mProgress
                        .setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgress.setMessage("Loading");
            // Back cancels the dialog, and the cancel listener then cancels the task with
            // interruption. A cancelled AsyncTask runs onCancelled instead of onPostExecute, so
            // the list is left as it was.
            mProgress.setCancelable(true);
            mProgress
                        .setCanceledOnTouchOutside(false); // запрещаем убирать диалог, по нажатию вне диалога
            mProgress.setOnCancelListener(new OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    MyAsyncTaskView.this.cancel(true);
                }
            });

           mProgress.show();
            mProgress.setProgress(mCurrProgress);

        }


            @Override
            protected void onPostExecute(ArrayList<post> res) {
                if (mActivity != null) {
                    mProgress.dismiss();
                    if (res == null) {
                        Toast.makeText(mActivity, R.string.load_failed, Toast.LENGTH_LONG).show();
                        return;
                    }

                    count++;
                    CustomExtendedListAdapter adapter = new CustomExtendedListAdapter(mActivity, res);
                    listview = (ExpandableListView) mActivity.findViewById(R.id.exListView);
                    listview.setAdapter(adapter);
                    ((ViewExpandableActivity) mActivity).setHandlers();
                    Toast.makeText(mActivity, "Loaded", Toast.LENGTH_LONG).show();


                }
            }

            protected void onProgressUpdate(Integer... values) {
                mCurrProgress = values[0];
                if (mActivity != null) {
                    mProgress.setProgress(mCurrProgress);
                }
            }

            @Override
            protected ArrayList<post> doInBackground(String... params) {


                try {
                    loginDataBaseAdapter = new LoginDataBaseAdapter(mActivity);
                    loginDataBaseAdapter = loginDataBaseAdapter.open();
                    DefaultHttpClient httpClient1 = new DefaultHttpClient();
                    // Browser-compatible cookie handling makes the client lenient about cookies
                    // that the server sets.
                    httpClient1.getParams().setParameter(
                            ClientPNames.COOKIE_POLICY,
                            CookiePolicy.BROWSER_COMPATIBILITY);
                    HttpResponse response;
                    String url = params[0];
                    String mjurl = params[1];
                    String mbbuserid = params[2];
                    String mbbpassword = params[3];
                    String mbbusername = params[4];
                    String numLoad = params[5];
                    List<NameValuePair> nameValuePairs;
                    // Only the exact text "false" takes the direct GET. Any other value, "true"
                    // included, goes through the relay POST.
                    if (params[6].equals("false")) {
                        HttpGet httpGet = new HttpGet(url);
                        // The direct fetch sends the login exactly as cookies, in the same order
                        // used by the like and comment requests.
                        httpGet.addHeader(
                                    "Cookie",
                                    "chbx=guest; jurl="
                                            + mjurl + "; ucss=normal; bbuserid="
                                            + mbbuserid + "; bbpassword="
                                            + mbbpassword + "; bbusername="
                                            + mbbusername);
                            response = httpClient1.execute(httpGet);
                    }
                    else{
                        // The relay receives the login, the target feed url and the item limit as
                        // form fields. Feeds whose url contains "comments" go to a separate relay
                        // script.
                        nameValuePairs = new ArrayList<NameValuePair>(6);
                        nameValuePairs.add(new BasicNameValuePair("jurl", mjurl));
                        nameValuePairs.add(new BasicNameValuePair("bbuserid", mbbuserid));
                        nameValuePairs.add(new BasicNameValuePair("bbpassword", mbbpassword));
                        nameValuePairs.add(new BasicNameValuePair("bbusername", mbbusername));
                        nameValuePairs.add(new BasicNameValuePair("url", url));
                        nameValuePairs.add(new BasicNameValuePair("count", numLoad));
                        UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePairs);
                        HttpPost httpPost;
                        if (url.contains("comments")) {
                            httpPost = new HttpPost("https://feedrelay.example/rss/rsscomment.php");
                        } else {
                            httpPost = new HttpPost("https://feedrelay.example/rss/rss.php");
                        }
                        httpPost.setEntity(entity);
                        response = httpClient1.execute(httpPost);
                    }

                    // A new list is created instead of clearing the old one, so an adapter that
                    // still holds the previous list is untouched until onPostExecute sets a new
                    // adapter.
                    objects = new ArrayList<post>();
                    // When the response declares no charset, the HTTP default (ISO-8859-1) is used
                    // to decode the stream.
                    String entCharSet = getContentCharSet(response.getEntity());
                    if (entCharSet == null) {
                        entCharSet = HTTP.DEFAULT_CONTENT_CHARSET;
                    }
                    BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity()
                            .getContent(), entCharSet));
                    XmlPullParser xpp = prepareXpp(reader);
                    // Per-item parse state. inItem switches on at the first item, so the channel's
                    // own title, description and link are skipped. author is reset at each item
                    // start, imIt and icount at each description, and the other fields are
                    // overwritten by each item's tags.
                    boolean inItem = false;
                    String entryTitle = "";
                    String itemDescription = "";
                    String imIt = "";
                    String pubDateStr = "";
                    String author = "";
                    int icount = 0;
                    int i = 0;
                    // The loop stops at the end of the document or after numLoad finished items.
                    // For example, "20" ends the parse right after the twentieth item's end tag.
                    // numLoad must parse as a decimal integer.
                    while (xpp.getEventType() != XmlPullParser.END_DOCUMENT && i < Integer.parseInt(numLoad)) {
                        switch (xpp.getEventType()) {
                            case XmlPullParser.START_TAG: {
                                if (xpp.getName().equals("item")) {
                                    inItem = true;
                                    author = "";
                                }
                                if (xpp.getName().equals("title") && inItem) {
                                        entryTitle = readText(xpp);
                                    }

                                    if (xpp.getName().equals("description") && inItem) {
                                        itemDescription = readText(xpp);

                                        /*
                                         * Парсим html, содержимое description
										 */
                                        Document doc = Jsoup.parse("<html><body>"
                                                + itemDescription + "</body></html>");

                                        // Keeps img tags whose src matches the pattern anywhere in
                                        // the value, because ~= searches rather than matches. So
                                        // "pic.jpg?x=1" counts, and the leading dot matches any
                                        // character.
                                        Elements images = doc.select("img[src~=.(png|jpe?g|JPG|jpg|gif|GIF)]");
                                        imIt = "";
                                        icount = 0;
                                            /*
                                             * Проходим все теги img и
											 * дергаем их атрибуты src
											 */

                                        for (Element e : images) {
                                            imIt += e.attr("src") + ";";
                                            icount++;
                                        }
                                    }
                                    if (xpp.getName().equals("pubDate") && inItem) {
                                        pubDateStr = readText(xpp);
                                    }
                                    if (xpp.getName().equals("author") && inItem) {
                                        author = readText(xpp);
                                    }
                                    if (xpp.getName().equals("link") && inItem) {
                                        postLink = readText(xpp);
                                        jidpidstr = postLink;
                                        // Extracts the post number from the link. For example,
                                        // ".../post678/" gives "678". Without a match, jidpidstr
                                        // keeps the whole link.
                                        Pattern patternp = Pattern.compile("post(\\d+)");
                                        Matcher matcherp = patternp.matcher(jidpidstr);
                                        if (matcherp.find()) {
                                            jidpidstr = matcherp.group(1);
                                        }
                                    }
                                    // Not limited to items, so any url element, channel-level
                                    // included, sets the journal id. For example,
                                    // "x/12345_678.jpg" gives "12345"; without a match, the whole
                                    // text is kept.
                                    if (xpp.getName().equals("url")) {
                                        jidStr = readText(xpp);
                                        Pattern pattern = Pattern.compile("(\\d+)_(\\d+)");
                                        Matcher matcher = pattern.matcher(jidStr);
                                        if (matcher.find()) {
                                            jidStr = matcher.group(1);
                                        }
                                    }
                                    // This break only leaves the switch; xpp.next() below still
                                    // advances the parser.
                                    break;
                                }

                                // At an item's end, the request URL is built from the latest
                                // jidStr and jidpidstr. For example, jid 12345 and pid 678 give
                                // "...act=comments&jid=12345&pid=678", which the like and comment
                                // tasks later split apart.
                                case XmlPullParser.END_TAG: {
                                    if (xpp.getName().equals("item")) {
                                        //Парсим данные из xml
                                        String jidPidStr = "https://www.li.ru/interface/pda/?act=comments&jid=" + jidStr + "&pid=" + jidpidstr;
                                        //если есть автор, то прибавляем имя в начало его поста
                                        if (author != ""){
                                            // The "author," prefix is what the long-press handler
                                            // reads back, taking the text up to the first comma.
                                            itemDescription = author + "," + itemDescription;
                                        }
                                        //добавляем инфу о картинках к посту
                                        if (icount == 1) {
                                            itemDescription = itemDescription + "(1 picture)";
                                        }
                                        if (icount > 1) {
                                            itemDescription = itemDescription + "(" + icount + " pictures)";
                                        }
                                        post vi = new post(entryTitle, itemDescription, postLink,
                                                pubDateStr, imIt, jidPidStr, url, "15", "", null);
                                        objects.add(vi);
                                        // Records the item's title and date under the logged-in
                                        // bbusername through the database adapter, once per parsed
                                        // item.
                                        loginDataBaseAdapter.insertEntryFeed(mbbusername, entryTitle, pubDateStr, "");
                                        // Only finished items are counted, so the numLoad limit
                                        // applies to posts, not to tags.
                                        i++;
                                        break;
                                    }
                                }
                            }

                            // Advances one event per pass. readText has already left the parser on
                            // an element's end tag, so this steps past it.
                            xpp.next();
                        }
                        loginDataBaseAdapter.close();
                        return objects;
                    } catch(ClientProtocolException e){
                        e.printStackTrace();
                    } catch(IOException e){
                        e.printStackTrace();
                    } catch(XmlPullParserException e){
                        e.printStackTrace();
                    }
                    // Error path: the database is closed and null is returned, which makes
                    // onPostExecute show load_failed.
                    loginDataBaseAdapter.close();
                    return null;
                }
            }

    /**
     * Sends a comment for the post named by a request URL to the journal's add-comment endpoint,
     * as a Windows-1251 form with the login as cookies. It returns the comment text when sent, ""
     * when the text was empty and nothing was sent, and null on a protocol or IO error;
     * onPostExecute turns these into three different toasts.
     */
    public static class MyAsyncTaskPostComment extends CustomAsyncTask<String, Void, String> {
        private ProgressDialog mProgress;
        private int mCurrProgress;

        public MyAsyncTaskPostComment(Activity activity) {
            super(activity);
        }

        private void showProgressDialog() {
            mProgress = new ProgressDialog(mActivity);
            mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgress.setMessage("Posting...");
            mProgress.setCancelable(true);

            // Back cancels the dialog and thereby the task with interruption, so onPostExecute
            // does not run and no toast appears.
            mProgress.setOnCancelListener(new OnCancelListener() {

                public void onCancel(DialogInterface dialog) {

                    MyAsyncTaskPostComment.this.cancel(true); // отменяем таск в onCancel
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
        protected void onActivityDetached() {
            if (mProgress != null) {
                mProgress.dismiss();
                mProgress = null;
            }
        }

        @Override
        protected void onActivityAttached() {
            // The spinner is shown again after reattaching only while the post is still in flight.
            if (getStatus() == AsyncTask.Status.RUNNING) {
                showProgressDialog();
            }

        }

            @Override
            protected void onPostExecute(String result) {
                if (mActivity != null) {
                    mProgress.dismiss();
                    if (result == null) {
                        Toast.makeText(mActivity, R.string.send_failed, Toast.LENGTH_LONG).show();
                    } else if (result.isEmpty()) {
                        Toast.makeText(
                                mActivity,
                                "Empty comment,  not sended", Toast.LENGTH_LONG)
                                .show();
                    } else {
                        Toast.makeText(mActivity, "Posted, check it out", Toast.LENGTH_LONG).show();
                    }

                }
            }

            protected void onProgressUpdate(Integer... values) {
                mCurrProgress = values[0];
                if (mActivity != null) {
                    mProgress.setProgress(mCurrProgress);
                }
            }

        @Override
        protected String doInBackground(String... params) {

            String mjurl = params[0];
            String mbbuserid = params[1];
            String mbbpassword = params[2];
            String mbbusername = params[3];
            String jidPid = params[4];
            String comment = params[5];
            String mUrl = params[6];

            String jidPidSt = jidPid.replace("https://www.li.ru/interface/pda/?act=comments&jid=", "");
            String jidStr = jidPidSt.substring(0, jidPidSt.indexOf("&"));
            // A feed without a url element makes jidStr null, which the concatenation turns into
            // "null". In that case, and for an empty id, the user's own bbuserid is used as the
            // journal id.
            if (jidStr.equals("") || jidStr.equals("null")) {
                jidStr = mbbuserid;
            }

            // отрезаем "&pid=" перед номером поста
            String pidPart = jidPidSt.substring(jidPidSt.indexOf("&"), jidPidSt.length());
            String pidStr = pidPart.substring(5, pidPart.length());

            HttpPost httpPost;
            DefaultHttpClient httpClient1 = new DefaultHttpClient();
            httpClient1.getParams().setParameter(
                    ClientPNames.COOKIE_POLICY,
                    CookiePolicy.BROWSER_COMPATIBILITY);

            List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(
                    9);
            try {
                nameValuePair.add(new BasicNameValuePair("journalid", jidStr));
                nameValuePair.add(new BasicNameValuePair("jpostid", pidStr));
                nameValuePair.add(new BasicNameValuePair("jcommid", "0"));
                nameValuePair.add(new BasicNameValuePair("commentsubscribe",
                        "yes"));
                nameValuePair.add(new BasicNameValuePair("isshow", "0"));
                nameValuePair.add(new BasicNameValuePair("dopostlink", "0"));
                nameValuePair.add(new BasicNameValuePair("dolike", "0"));
                nameValuePair.add(new BasicNameValuePair("parseurl", "yes"));
                nameValuePair.add(new BasicNameValuePair("close_level", "0"));
                // A signature in HTML, a rule and a small link, is appended to every sent comment.
                String sendComment = comment + "<hr> <small>Comment posted with <a href=https://play.google.com/store/apps/details?id=ru.norrenor.develop.lirurssreader>Liru Rss Reader v2.4</a></small>";
                nameValuePair.add(new BasicNameValuePair("message", sendComment));
                // The form is encoded in Cp1251, so each Cyrillic character is percent-encoded as
                // a single Windows-1251 byte.
                UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(
                        nameValuePair, "Cp1251");

                httpPost = new HttpPost(
                        "https://www.liveinternet.ru/journal_addcomment.php?action=newcomment&doajax=1");
                // The login goes as cookies, in the same layout as the feed request plus an extra
                // leading cookie.
                httpPost.addHeader(
                        "Cookie",
                        "li-plug_top=closed; chbx=guest; jurl=" + mjurl + "; ucss=normal; bbuserid="
                                + mbbuserid + "; bbpassword=" + mbbpassword
                                + "; bbusername=" + mbbusername
                );
                httpPost.addHeader("Content-type",
                        "application/x-www-form-urlencoded");
                httpPost.addHeader(
                        "Referer",
                        "https://www.liveinternet.ru/users/" + mbbusername
                                + "/blog/");
                httpPost.addHeader("Accept-Encoding", "gzip,deflate,sdcn");
                httpPost.addHeader("Accept-Language", "ru,en;q=0.8");
                httpPost.addHeader("User-Agent", "Mozilla/5.0 (Windows NT 5.1)");
                httpPost.setEntity(formEntity);
                // Empty text skips the request but still falls through to return "", which
                // onPostExecute reports as not sent. The response is not inspected, so any
                // completed exchange counts as posted.
                if(!comment.isEmpty()) {
                    HttpResponse response = httpClient1.execute(httpPost);
                }

            } catch (ClientProtocolException e) {
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }

            return comment;
        }
    }


    /**
     * Sends a like for the post named by a request URL, using the same login cookies and Cp1251
     * form encoding as the comment task. It shows no dialog, so its attach and detach callbacks
     * are empty. The result is the request URL on success or null on error, and onPostExecute
     * shows a matching toast.
     */
    public static class MyAsyncLike extends CustomAsyncTask<String, Void, String> {


        public MyAsyncLike(Activity activity) {
            super(activity);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected void onActivityDetached() {
        }

        @Override
        protected void onActivityAttached() {
        }

        @Override
        protected void onPostExecute(String result) {
            if (mActivity != null) {
                Toast.makeText(mActivity, result == null ? "Like not sended" : "Like sended", Toast.LENGTH_LONG).show();
            }
        }

        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected String doInBackground(String... params) {
            String url = params[0];

            String mjurl = params[1];
            String mbbuserid = params[2];
            String mbbpassword = params[3];
            String mbbusername = params[4];

            HttpPost httpPost;
            List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(
                    11);
            try {
                DefaultHttpClient httpClient1 = new DefaultHttpClient();
                httpClient1.getParams().setParameter(
                        ClientPNames.COOKIE_POLICY,
                        CookiePolicy.BROWSER_COMPATIBILITY);

                // The jid and pid are parsed exactly as in the comment task. For example,
                // "...jid=12345&pid=678" gives 12345 and 678, with the same fallback to bbuserid
                // for an empty or "null" id.
                String jidPidSt = url.replace("https://www.li.ru/interface/pda/?act=comments&jid=", "");
                String jidStr = jidPidSt.substring(0, jidPidSt.indexOf("&"));
                if (jidStr.equals("") || jidStr.equals("null")) {
                    jidStr = mbbuserid;
                }

                // отрезаем "&pid=" перед номером поста
                String pidPart = jidPidSt.substring(jidPidSt.indexOf("&"), jidPidSt.length());
                String pidStr = pidPart.substring(5, pidPart.length());

                // Three form fields: the action name and the journal and post ids parsed above.
                nameValuePair.add(new BasicNameValuePair("action", "like"));
                nameValuePair.add(new BasicNameValuePair("journalid", jidStr));
                nameValuePair.add(new BasicNameValuePair("jpostid", pidStr));

                UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(
                        nameValuePair, "Cp1251");

                httpPost = new HttpPost(
                        "https://www.liveinternet.ru/journal_proc.php");
                httpPost.addHeader("Cookie",
                        "li-plug_top=closed; chbx=guest; jurl=" + mjurl + "; ucss=normal; bbuserid="
                                + mbbuserid + "; bbpassword=" + mbbpassword
                                + "; bbusername=" + mbbusername);
                httpPost.addHeader("Content-type",
                        "application/x-www-form-urlencoded;" + "charset=UTF-8");
                httpPost.addHeader(
                        "Referer",
                        "Android_Device");
                httpPost.addHeader("Accept-Encoding", "gzip,deflate,sdcn");
                httpPost.addHeader("Accept-Language", "ru,en;q=0.8");
                httpPost.addHeader("User-Agent", "Mozilla/5.0 (Windows NT 5.1)");
                httpPost.setEntity(formEntity);
                //отправляем
                HttpResponse response = httpClient1.execute(httpPost);
                return url;

            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Reached only after a protocol or IO error, and makes onPostExecute report that the
            // like was not sent.
            return null;
        }
    }

}
