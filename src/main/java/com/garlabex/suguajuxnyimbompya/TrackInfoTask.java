package com.garlabex.suguajuxnyimbompya;

import android.os.AsyncTask;

/**
 * Common type of the tasks that fetch the data shown in the "Track info" dialog, so the screens
 * can keep and cancel whichever one is running.
 */
public abstract class TrackInfoTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
