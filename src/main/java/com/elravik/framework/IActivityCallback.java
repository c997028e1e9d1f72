/*
 * Lifecycle hooks a plug-in registers through PluginWrapper.setActivityCallback. PluginWrapper
 * passes the game Activity's resume, pause, destroy and new-intent events on to them.
 */
package com.elravik.framework;

import android.content.Intent;

/** The game's Activity events, handed on to a plug-in by PluginWrapper. */
public interface IActivityCallback {
    void onResume();

    void onRestart();

    void onPause();

    void onDestroy();

    void onStop();

    void onNewIntent(Intent intent);

    void onActivityResult(int requestCode, int resultCode, Intent data);
}
