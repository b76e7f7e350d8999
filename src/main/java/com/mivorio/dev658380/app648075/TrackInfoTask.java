package com.mivorio.dev658380.app648075;

import android.os.AsyncTask;

/**
 * A running track-info fetch (dialog 3). The screens keep it under this type only to cancel it.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
