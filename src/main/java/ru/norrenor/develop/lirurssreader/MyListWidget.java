package ru.norrenor.develop.lirurssreader;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

/**
 * The friends' feed widget: its list is filled by MyService's MyFactory, and a tapped row's "Url"
 * goes to MainActivity, which opens it.
 */
public class MyListWidget extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		for (int appWidgetId : appWidgetIds) {
			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widgetlist);

			Intent adapter = new Intent(context, MyService.class);
			adapter.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			// A data URI of its own keeps each widget's intent, and so its factory, apart.
			adapter.setData(Uri.parse(adapter.toUri(Intent.URI_INTENT_SCHEME)));
			views.setRemoteAdapter(R.id.lvWidgetList, adapter);

			Intent click = new Intent(context, MainActivity.class);
			views.setPendingIntentTemplate(R.id.lvWidgetList, PendingIntent.getActivity(context, appWidgetId, click,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));

			appWidgetManager.updateAppWidget(appWidgetId, views);
		}
	}
}
