/*
 * Carries the watcher and its edited text into a ProvinceUpdateTask, which receives this task.
 */
package com.w38s;

import android.text.Editable;

import java.util.TimerTask;

/**
 * Runs on the watcher's timer once typing pauses, and hands the update to the UI thread.
 */
class ProvinceTask extends TimerTask {

    final ProvinceWatcher watcher;
    final Editable text;

    ProvinceTask(ProvinceWatcher watcher, Editable text) {
        this.watcher = watcher;
        this.text = text;
    }

    @Override
    public void run() {
        // Views may only be touched on the UI thread, not on the Timer's own thread.
        watcher.activity.runOnUiThread(new ProvinceUpdateTask(this));
    }
}
