/*
 * A minimal game Activity showing the order of calls the framework needs: init, then the listener,
 * then the plug-ins, with lifecycle events passed on afterwards.
 */
package com.elravik.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.elravik.framework.IAPOnlineTXMSDK;
import com.elravik.framework.PluginWrapper;
import com.elravik.framework.UserTXMSDK;

import java.util.ArrayList;
import java.util.List;

/** The game's part: starts the framework and both plug-ins, prints their results, hands on its events. */
public class ExampleGameActivity extends Activity {
    /**
     * The listener fills this list while ExampleRun.waitFor drains it, so both sides lock it.
     */
    final List<String> results = new ArrayList<String>();
    UserTXMSDK user;
    IAPOnlineTXMSDK iap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PluginWrapper.init(this);
        PluginWrapper.setListener((adapter, code, msg) -> {
            // Each line starts with the reporting plug-in's simple name, which is what ExampleRun
            // matches on.
            String line = adapter.getClass().getSimpleName() + " result " + code + " " + msg;
            System.out.println(line);
            synchronized (results) {
                results.add(line);
            }
        });
        // Created after init and the listener. The constructors read settings through the stored
        // context, and their init results would be dropped if no listener were set.
        user = new UserTXMSDK(this);
        iap = new IAPOnlineTXMSDK(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        PluginWrapper.onResume();
    }

    @Override
    protected void onPause() {
        // Pause and destroy reach the plug-in before super runs, while resume and new intents
        // reach it after super.
        PluginWrapper.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        PluginWrapper.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        PluginWrapper.onNewIntent(intent);
    }
}
