/*
 * Gives the widget host a new MyFactory for each list request, passing the application context and
 * the request intent, which carries the widget id.
 */
package ru.norrenor.develop.lirurssreader;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class MyService extends RemoteViewsService {
    public MyService() {
    }
    // создаем фабрику для списка виджета
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new MyFactory(getApplicationContext(), intent);
    }



}
