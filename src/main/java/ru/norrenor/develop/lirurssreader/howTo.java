package ru.norrenor.develop.lirurssreader;

import android.app.Activity;
import android.os.Bundle;

/**
 * Static help screen that only shows the howto layout.
 */
public class howTo extends Activity {

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.howto);
    }
}
