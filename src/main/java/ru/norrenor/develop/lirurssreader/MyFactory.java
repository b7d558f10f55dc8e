/*
 * Fills a home-screen widget's list with posts from a friends RSS feed. onDataSetChanged reads the
 * stored login fields from LoginDataBaseAdapter. It then calls GetStats's three steps in order on
 * its own thread: the header shows "Connect", doInBackground fetches and parses the feed into post
 * objects, and onPostExecute rebuilds data as "title;url" strings in reverse feed order. getCount
 * and getViewAt read data afterwards, and getViewAt splits each row at its last semicolon into the
 * visible text and the click link. onCreate must run before any of these, because it allocates
 * data.
 */
package ru.norrenor.develop.lirurssreader;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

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

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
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

public class MyFactory implements RemoteViewsService.RemoteViewsFactory {

    Context context;
    SimpleDateFormat sdf;
    ArrayList<String> data;
    int widgetID;

    /**
     * Static, so every factory instance shares it; doInBackground replaces it with a new list on
     * each fetch that gets a response.
     */
    static ArrayList<post> objects;

    MyFactory(Context ctx, Intent intent) {
        context = ctx;
        // Formats the refresh time shown in the header, for example "14:05:09".
        sdf = new SimpleDateFormat("HH:mm:ss");
        // Falls back to INVALID_APPWIDGET_ID when the intent carries no widget id.
        widgetID = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
    }

    /**
     * Static parse state. postLink and jidpidstr come from each item's link tag. jidStr comes from
     * any url tag, inside an item or not, and carries over to later items until another url tag
     * replaces it.
     */
    static String postLink,jidStr, jidpidstr;

    /**
     * onDataSetChanged calls these methods directly rather than through execute, so all three run
     * in turn on the caller's thread.
     */
    public class GetStats extends
            AsyncTask<String, Void, ArrayList<post>> {
        LoginDataBaseAdapter loginDataBaseAdapter;
        private AppWidgetManager appWidgetManager;
        private int id;
        private RemoteViews views;

        public GetStats(RemoteViews views, AppWidgetManager appWidgetManager,
                        int id) {
            this.views = views;
            this.appWidgetManager = appWidgetManager;
            this.id = id;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog();
        }

        private void showProgressDialog() {
            views.setTextViewText(R.id.tvUpdate, "Connect");
            // Only the header changes; the list keeps its adapter.
            appWidgetManager.partiallyUpdateAppWidget(id, views);
        }

        @Override
        protected void onPostExecute(ArrayList<post> posts) {
            Log.d("MyLogs", "onPostExecute");
            views.setTextViewText(R.id.tvUpdate,sdf.format(new Date(System.currentTimeMillis())));

            if (posts != null && !posts.isEmpty()) {
                data.clear();
                // Walks the list backwards, so feed items A, B, C become rows C, B, A.
                for (int i = posts.size() - 1; i >= 0; i--) {
                    // getViewAt treats the text after the last ";" as the link, so any semicolons
                    // in the title stay in the visible text.
                    data.add(posts.get(i).getTitle() + ";" + posts.get(i).getPdaUrl());
                }
            }
            appWidgetManager.partiallyUpdateAppWidget(id, views);
        }

        @Override
        protected ArrayList<post> doInBackground(
                String... params) {
            try {

              // The indexes must match the argument order in onDataSetChanged: feed URL, jurl,
              // user id, password, user name, item limit, mode flag.
              String  RSS_NEWS = params[0];
               String jUrl = params[1];
               String bbuserid = params[2];
               String bbpassword = params[3];
               String bbusername = params[4];
              String count = params[5];
              String rawmode= params[6];
                HttpResponse response;

                // A new client is made on each call, so no cookies carry over from earlier
                // fetches.
                DefaultHttpClient client = new DefaultHttpClient();
                client.getParams().setParameter(ClientPNames.COOKIE_POLICY,
                        CookiePolicy.BROWSER_COMPATIBILITY);

                // Only the exact string "false" selects the GET with the login fields as cookies.
                // Any other value posts them as a form to a proxy instead.
                if (rawmode.equals("false")) {
                    HttpGet getRequest = new HttpGet(
                            RSS_NEWS);

                    getRequest.addHeader(
                            "Cookie",
                            "chbx=guest; jurl=" + jUrl
                                    + "; ucss=normal; bbuserid=" + bbuserid
                                    + "; bbpassword=" + bbpassword
                                    + "; bbusername=" + bbusername
                    );
                    response = client.execute(getRequest);
                } else {

                    // запрос через POST
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
                            6);
                    nameValuePairs.add(new BasicNameValuePair(
                            "jurl", jUrl));
                    nameValuePairs.add(new BasicNameValuePair(
                            "bbuserid", bbuserid));
                    nameValuePairs.add(new BasicNameValuePair(
                            "bbpassword", bbpassword));
                    nameValuePairs.add(new BasicNameValuePair(
                            "bbusername", bbusername));
                    nameValuePairs
                            .add(new BasicNameValuePair("url", RSS_NEWS));

                    nameValuePairs.add(new BasicNameValuePair(
                            "count", count));

                    UrlEncodedFormEntity ur = new UrlEncodedFormEntity(
                            nameValuePairs);


                    HttpPost postRequest;
                    // Feeds whose URL contains "comments" go to the comment endpoint, and all
                    // others go to the general one.
                    if(RSS_NEWS.contains("comments")){
                        postRequest = new HttpPost(
                                "https://rss-proxy.example/rss/rsscomment.php");
                    }else {
                        postRequest = new HttpPost(
                                "https://rss-proxy.example/rss/rss.php");
                    }
                    postRequest.setEntity(ur);
                    response = client.execute(postRequest);

                }

                objects= new ArrayList<post>();

                // When Content-Type has no charset parameter, the body is decoded as ISO-8859-1.
                String charset = getContentCharSet(response.getEntity());
                charset = (charset == null ? "ISO-8859-1" : charset);
                BufferedReader rd = new BufferedReader(
                        new InputStreamReader(response.getEntity()
                                .getContent(), charset));

                XmlPullParser xpp = prepareXpp(rd);

                // These accumulators are not cleared between items. A tag missing from one item
                // leaves the previous item's value in place.
                String mytitle = "";
                String mydesc = "";
                String mypicurl = "";
                String mypubdate = "";
                String myauthor = "";

                int imgcount = 0;
                // Once the first item tag is seen, this stays true for the rest of the document.
                boolean item = false;

                int i = 0;


                while (xpp.getEventType() != XmlPullParser.END_DOCUMENT) {

                    // count must parse as an integer. With "20", the loop stops after the
                    // twentieth finished item.
                    if (i >= Integer.parseInt(count))
                        break;
                    switch (xpp.getEventType()) {
                        // начало документа
                        case XmlPullParser.START_DOCUMENT: {
                            break;
                        }
                        case XmlPullParser.END_DOCUMENT: {
                            break;
                        }

                        // начало тэга
                        case XmlPullParser.START_TAG:

                                if (xpp.getName().equals("item")) {
                                    item = true;
                                }

                                if (xpp.getName().equals("title") && item) {
                                    // readText moves the parser to the element's end tag, so the
                                    // loop's next() continues after it.
                                    mytitle = readText(xpp);
                                }

                                if (xpp.getName().equals("description") && item) {

                                    mydesc = readText(xpp);

                                    // Wraps the HTML description in a body so Jsoup can parse it
                                    // as a fragment.
                                    Document doc = Jsoup
                                            .parse("<html><body>"
                                                    + mydesc
                                                    + "</body></html>");

                                    // Keeps only img tags whose src matches an image extension.
                                    // Two such images give mypicurl "a.png;b.jpg;" and imgcount 2.
                                    Elements pictures = doc
                                            .select("img[src~=.(png|jpe?g|JPG|jpg|gif|GIF)]");
                                    mypicurl = "";
                                    imgcount = 0;
                                    for (Element src : pictures) {
                                        mypicurl = mypicurl
                                                + src.attr("src") + ";";
                                        imgcount++;
                                    }

                                }

                                if (xpp.getName().equals("pubDate") && item) {
                                    mypubdate = readText(xpp);
                                }

                                if (xpp.getName().equals("author") && item) {
                                    myauthor = readText(xpp);
                                }

                                if (xpp.getName().equals("link") && item) {
                                    postLink = readText(xpp);

                                    jidpidstr = postLink;
                                    // Extracts the digits after "post". A link ending "post12345/"
                                    // gives "12345". With no match, the whole link is kept.
                                    Matcher m1 = Pattern.compile(
                                            "post(\\d+)").matcher(
                                            jidpidstr);

                                    if (m1.find()) {
                                        jidpidstr = m1.group(1);
                                    }
                                }

                                if (xpp.getName().equals("url")) {
                                    jidStr = readText(xpp);

                                    // Keeps the first number of a pair joined by an underscore, so
                                    // "x_12_34" gives "12". With no match, the whole text is kept.
                                    Matcher m1 = Pattern.compile(
                                            "(\\d+)_(\\d+)").matcher(
                                            jidStr);

                                    if (m1.find()) {
                                        jidStr = m1.group(1);
                                    }
                                }

                                break;

                        // конец тэга
                        case XmlPullParser.END_TAG: {

                            if (xpp.getName().equals("item")) {
                                // Builds the item's link from the last jidStr and jidpidstr that
                                // were seen.
                                String url = "http://www.li.ru/interface/pda/?act=comments&jid="
                                        + jidStr + "&pid=" + jidpidstr;

                                if (myauthor != "") {
                                    mydesc = myauthor + "," + mydesc;
                                }

                                // Appends a picture count. Three images turn "text" into "text(3
                                // pictures)".
                                if (imgcount == 1) {
                                    mydesc = mydesc + "(1 picture)";
                                }

                                if (imgcount > 1) {
                                    mydesc = mydesc + "("
                                            + imgcount
                                            + " pictures)";
                                }

                                post post2 = new post(mytitle,
                                            mydesc, postLink,
                                            mypubdate, mypicurl,
                                            url, RSS_NEWS, "0", "",null);


                            objects.add(post2);
                                // Counts finished items for the limit check at the top of the
                                // loop.
                                i++;
                            }

                            break;
                        }


                        // содержимое тэга
                        case XmlPullParser.TEXT: {
                            break;
                        }

                        default:
                            break;
                    }
                    // следующий элемент
                    xpp.next();
                }

                return objects;

            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            }


            // Reached only after an exception. objects then holds the items parsed before the
            // failure, or the list from an earlier call if the failure came before the list was
            // replaced.
            return objects;

        }
    }

    private static XmlPullParser prepareXpp(BufferedReader rd)
            throws XmlPullParserException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        // Turns on namespace handling, so getName returns each tag's local name.
        factory.setNamespaceAware(true);
        XmlPullParser xpp = factory.newPullParser();

        xpp.setInput(rd);

        return xpp;
    }

    /**
     * Advances one event. If that event is text, returns it and moves on to the end tag. Otherwise
     * it returns "" and leaves the parser on that event, which is the end tag for an empty
     * element.
     */
    private static String readText(XmlPullParser xpp) throws IOException,
            XmlPullParserException {
        String result = "";
        if (xpp.next() == XmlPullParser.TEXT) {
            result = xpp.getText();
            xpp.nextTag();

        }
        return result;
    }

    /**
     * Reads the charset parameter of the first Content-Type element. "text/xml;
     * charset=windows-1251" gives "windows-1251". It returns null when there is no header or no
     * such parameter, and throws on a null entity.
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
                NameValuePair param = values[0]
                        .getParameterByName("charset");
                if (param != null) {
                    charset = param.getValue();
                }
            }
        }
        return charset;
    }


    /**
     * Always returns an empty string and ignores its argument.
     */
    public String DescrPrepare(String realdescr) {

        return "";

    }

    @Override
    public void onCreate() {
        // создаем матрицу данных
        data = new ArrayList<String>();
    }

    @Override
    public void onDestroy() {
        // do nothing
    }

    @Override
    public int getCount() {
        // Throws if onCreate has not run, because data would be null.
        return data.size();
    }

    // здесь создается и заполняется  вэйвисо в виджете
    @Override
    public RemoteViews getViewAt(int position) {
        String newstext = "";
        String urltext = "";

        RemoteViews rView = new RemoteViews(context.getPackageName(),
                R.layout.itemwidgetlist);

        String itemdata = data.get(position);

        // The -1 limit keeps trailing empty parts, so "t;" still yields an empty link. "a;b;u"
        // gives the text "a;b" and the link "u".
        String[] itemdatats = itemdata.split(";", -1);
        for (int i = 0; i < itemdatats.length - 1; i++) {
            newstext = newstext + (i > 0 ? ";" : "") + itemdatats[i];
        }
        urltext = itemdatats[itemdatats.length - 1];

        // закидываем текст и ссылку
        rView.setTextViewText(R.id.tvItemText, newstext);
        rView.setTextViewText(R.id.tvUrlList, urltext);

        // A fill-in intent whose extras the host merges into the list's click template for this
        // row.
        Intent clickIntent = new Intent();
        clickIntent.putExtra("Url", urltext);
        clickIntent.putExtra("item_position", position);
        rView.setOnClickFillInIntent(R.id.tvItemText, clickIntent);

        // return remote view
        return rView;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null makes the host use its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // The row position is the id, and hasStableIds declares it stable.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Fetches before it returns, as the host then reads the rows on this same thread, so data is
     * replaced before any row is read.
     */
    @Override
    public void onDataSetChanged() {

        // Every field is read for the key "0".
        LoginDataBaseAdapter database = new LoginDataBaseAdapter(context);
        database.open();
        final String USERNAME = database.getLastIn("0");
        final String USER_ID = database.getLastInUserID("0");
        final String BBPASS = database.getLastInBBPASS("0");
        final String JURL = database.getLastInJurl("0");
        database.close();


        // Uses the outer widget layout, so GetStats only updates the header text through partial
        // updates.
        RemoteViews rView = new RemoteViews(context.getPackageName(),
                R.layout.widgetlist);


        Log.d("MyLogs", "GetStats");

        // Argument order must match the indexes in doInBackground. USER_ID is passed as bbuserid,
        // USERNAME as bbusername, up to 20 items, and "false" selects the cookie GET.
        GetStats task = new GetStats(rView, AppWidgetManager.getInstance(context), widgetID);
        task.onPreExecute();
        task.onPostExecute(task.doInBackground(
                "https://liveinternet.ru/users/" + USER_ID
                        + "/friends/rss", JURL, USER_ID,
                BBPASS, USERNAME, "20", "false"));
    }
}
