/*
 * Runs a widget that shows visitor statistics for a stored account. For each widget id, onUpdate
 * reads that widget's saved login and password, builds the layout and wires two taps. Tapping the
 * title opens ConfigActivity, and tapping the update text re-broadcasts an update for this widget
 * only. It then starts GetStats, which logs in to the stats site by POST and reuses the returned
 * cookies to load the stats page. GetStats writes either three numbers or an error message into
 * the update text. onDeleted removes each deleted widget's user entry from the shared preferences.
 */
package ru.norrenor.develop.lirurssreader;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.RemoteViews;

import java.io.IOException;
import java.util.Map;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class MyWidget extends AppWidgetProvider {

    final String LOG_TAG = "myLogs";

    public MyWidget() {
    }

    /**
     * Wraps the map in a new ParcelMap through its put method.
     */
    public static ParcelMap parseObject(Map<String, String> posts) {
        ParcelMap map = new ParcelMap();
        map.put(posts);
        return map;
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        // обновляем каждый отобранный виджет по циклу
        for (int appWidgetId : appWidgetIds) {

            // The prefs keys are the format prefix plus the widget id, and a missing value reads
            // as the string "null".
            SharedPreferences freshsettingsfile = context.getSharedPreferences(ConfigActivity.WIDGET_PREF, Context.MODE_PRIVATE);
            String widgetText = freshsettingsfile.getString(ConfigActivity.WIDGET_USER_FORMAT + appWidgetId, "null");

            String widgetBBPASS = freshsettingsfile.getString(ConfigActivity.WIDGET_PASS_FORMAT + appWidgetId, "null");

            // создаем вью
            RemoteViews views = new RemoteViews(context.
                    getPackageName(), R.layout.widget);


            views.setTextViewText(R.id.tv, widgetText);


            // интент конфиг активити виджета
            Intent configIntent = new Intent(context, ConfigActivity.class);

            configIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
            configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

            // пендинг интент для вызова настроек виджета
            PendingIntent pIntent = PendingIntent.getActivity(context, appWidgetId,
                    configIntent, 0);
            views.setOnClickPendingIntent(R.id.tv, pIntent);


            // обработчик клика, который просто обновит виджет
            Intent ourIntent = new Intent(context, MyWidget.class);
            // Указываем новое действие
            ourIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            // Обновляем только наш виджет
            int ids[] = new int[]{appWidgetId};
            ourIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            // Создаем ожидающий интент и помещаем в него интент выше
            PendingIntent pending = PendingIntent.getBroadcast(
                    context,
                    appWidgetId,
                    ourIntent,
                    0);


            // вешаем обработчики
            views.setOnClickPendingIntent(R.id.tvPressUpdate, pending);


            // command for UI widget manager to complete this all

            new GetStats(views, appWidgetManager, appWidgetId).execute(
                    widgetText,
                    widgetBBPASS);

        }
    }


    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);

        // Удаляем Preferences
        SharedPreferences.Editor editor = context.getSharedPreferences(ConfigActivity.WIDGET_PREF, Context.MODE_PRIVATE).edit();
        for (int widgetID : appWidgetIds) {
            // Only the user key is removed for each deleted id.
            editor.remove(ConfigActivity.WIDGET_USER_FORMAT + widgetID);
        }
        editor.commit();
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }


    /**
     * Runs the fetch off the main thread and updates the widget's status text before and after it.
     */
    public class GetStats extends
            AsyncTask<String, Void, String[]> {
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
            views.setTextViewText(R.id.tvPressUpdate, "Connect");
            // A full update, which also applies the click handlers set up in onUpdate.
            appWidgetManager.updateAppWidget(id, views);
        }

        @Override
        protected void onPostExecute(String[] stats) {
            // A "null" first element marks an error message in stats[1]. Otherwise elements 1 to 3
            // are shown, so the numbers 120, 45 and 30 display as "120: 45: 30".
            if (stats[0].equals("null")) {
                views.setTextViewText(R.id.tvPressUpdate, stats[1]);
            } else {
                views.setTextViewText(R.id.tvPressUpdate, stats[1] + ": "
                        + stats[2] + ": " + stats[3]
                );
            }
            appWidgetManager.updateAppWidget(id, views);

        }

        @Override
        protected String[] doInBackground(
                String... params) {
            String[] stats = null;
            try {

                String login = params[0];
                String pass = params[1];

                Connection.Response res;
                // An empty password posts only the url field, and any other password posts it as
                // well.
                if (pass.equals("")) {
                    res = Jsoup
                            .connect(
                                    "https://www.liveinternet.ru/stat/" + login
                                            + "/")
                            .data("url", "https://" + login + "/")
                            .method(Connection.Method.POST).execute();
                } else {
                    res = Jsoup
                            .connect(
                                    "https://www.liveinternet.ru/stat/" + login
                                            + "/")
                            .data("url",
                                    "https://" + login + "/",
                                    "password",
                                    pass)
                            .method(Connection.Method.POST).execute();
                }

                // The session cookies from the login response are what give the following GET
                // access to the stats page.
                Map<String, String> logincookie = res.cookies();

                Document doc = Jsoup
                        .connect(
                                "https://www.liveinternet.ru/stat/" + login + "/")
                        .cookies(logincookie).get();
                // Only the first table on the page is checked.
                Element tab = doc.select("table").first();

                // The phrase "password must be entered" in the first table means the login failed.
                // The traffic heading means the stats page loaded. A page with no table is neither.
                if (tab != null && tab.toString().contains("необходимо ввести пароль")) {
                    stats = new String[] {"null", "Fail(pass or inet)"};
                } else if (tab != null && tab.toString().contains("посещаемость")) {
                    String part1 = tab.text();
                    // старт включает пробел, поэтому первый элемент после split пустой
                    int start = part1.indexOf("Просмотры ");
                    int end = part1.indexOf("Сессии", start);
                    // Offset 9 keeps the space after the heading word, so " 120 45 30 " splits
                    // into an empty string followed by the three numbers.
                    part1 = part1.substring(start + 9, end);

                    String content[] = part1.split(" ");
                    // Fewer than three numbers leave fewer than four elements: not a stats line.
                    if (content.length > 3)
                        stats = content;

                }

            } catch (IOException e) {
                e.printStackTrace();
            }

            // Also covers a page that matches neither phrase, or has too few numbers, so
            // onPostExecute always gets at least 2 elements, and 4 without the "null" marker.
            if (stats == null)
                stats = new String[]{"null", "empty"};

            return stats;
        }

    }
}
