package ru.norrenor.develop.lirurssreader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The statistics widget shows the configured site's views; a wrong password fails. */
@RunWith(RobolectricTestRunner.class)
public class StatWidgetTest {

    @Test
    public void configuredWidgetShowsViews() {
        Site.start();
        Context context = RuntimeEnvironment.getApplication();
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        ShadowAppWidgetManager widgets = shadowOf(manager);
        int id = widgets.createWidget(MyWidget.class, R.layout.widget);
        TextView views = widgets.getViewFor(id).findViewById(R.id.tvPressUpdate);

        configure(id, "anna.example.org", "stat-pass");
        new MyWidget().onUpdate(context, manager, new int[] { id });
        Site.waitFor("the views", () -> views.getText().toString().equals("120: 45: 30"));

        configure(id, "anna.example.org", "wrong");
        new MyWidget().onUpdate(context, manager, new int[] { id });
        Site.waitFor("the failure", () -> views.getText().toString().equals("Fail(pass or inet)"));

        // A page with too few numbers is not taken for the views.
        configure(id, "two.example.org", "two-pass");
        new MyWidget().onUpdate(context, manager, new int[] { id });
        Site.waitFor("no views", () -> views.getText().toString().equals("empty"));

        new MyWidget().onDeleted(context, new int[] { id });
        assertEquals(null, context.getSharedPreferences(ConfigActivity.WIDGET_PREF, 0).getString(ConfigActivity.WIDGET_USER_FORMAT + id, null));
    }

    static void configure(int id, String site, String password) {
        Intent intent = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class, intent).setup().get();
        ((EditText) config.findViewById(R.id.etUser)).setText(site);
        ((EditText) config.findViewById(R.id.etPassword)).setText(password);
        config.onClick(null);
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
    }
}
