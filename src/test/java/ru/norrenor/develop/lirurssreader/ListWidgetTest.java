package ru.norrenor.develop.lirurssreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

/** The friends' feed widget lists the last user's friends' feed; a row opens its post. */
@RunWith(RobolectricTestRunner.class)
public class ListWidgetTest {

    /** The intent that a RemoteViews action of that kind hands the host. */
    static Intent intentIn(RemoteViews views, String action) {
        for (Object a : (List<?>) ReflectionHelpers.getField(views, "mActions")) {
            if (!a.getClass().getSimpleName().contains(action)) continue;
            // A click response keeps its fill-in intent in its RemoteResponse.
            Object holder = action.contains("Click") ? ReflectionHelpers.getField(a, "mResponse") : a;
            for (Field f : holder.getClass().getDeclaredFields()) {
                if (f.getType() == Intent.class) return ReflectionHelpers.getField(holder, f.getName());
            }
        }
        return null;
    }

    @Test
    public void rowsOfTheLastUsersFriendsFeedOpenTheirPosts() {
        Site.start();
        Site.login("anna", "anna-pass");
        Context context = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        int id = widgets.createWidget(MyListWidget.class, R.layout.widgetlist);
        // The host binds MyService with the intent of the widget's remote adapter and sends a row's tap
        // through the list's template.
        Object widget = ((Map<?, ?>) ReflectionHelpers.getField(widgets, "widgetInfos")).get(id);
        Intent bind = intentIn(ReflectionHelpers.getField(widget, "lastRemoteViews"), "Adapter");
        assertEquals(id, bind.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        View list = widgets.getViewFor(id).findViewById(R.id.lvWidgetList);
        Intent template = shadowOf((PendingIntent) list.getTag()).getSavedIntent();
        assertEquals(MainActivity.class.getName(), template.getComponent().getClassName());
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(MyService.class, bind).create().get().onGetViewFactory(bind);
        factory.onCreate();
        factory.onDataSetChanged();
        // The rows are there when the host asks for them. The feed is newest first; the rows are
        // the other way round.
        assertEquals(4, factory.getCount());
        RemoteViews first = factory.getViewAt(0);
        View row = first.apply(context, new FrameLayout(context));
        assertEquals("Схема шарфа", ((TextView) row.findViewById(R.id.tvItemText)).getText().toString());
        String url = ((TextView) row.findViewById(R.id.tvUrlList)).getText().toString();
        assertEquals("https://www.liveinternet.ru/users/knitting/post801/", url);
        View last = factory.getViewAt(3).apply(context, new FrameLayout(context));
        assertEquals("Кофе", ((TextView) last.findViewById(R.id.tvItemText)).getText().toString());

        Intent click = intentIn(first, "OnClickResponse");
        assertEquals(url, click.getStringExtra("Url"));

        MainActivity launcher = Robolectric.buildActivity(MainActivity.class, template.putExtras(click)).setup().get();
        Intent browser = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(url, browser.getDataString());
        assertTrue(launcher.isFinishing());
    }
}
