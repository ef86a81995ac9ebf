package com.obvovel.flyingfever;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.obvovel.gcs.Utils;

/**
 * The app's start: the game's surface, the web views' activity and the alarm helper the engine
 * calls.
 */
public class MainActivity extends Activity
{
    public AlarmHelper alarmHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The game's surface stands here in the full app.
        setContentView(new View(this));
        Utils.activity = this;
        alarmHelper = new AlarmHelper(this);
    }
}
