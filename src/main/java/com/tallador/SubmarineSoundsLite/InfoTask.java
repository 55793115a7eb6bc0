package com.tallador.SubmarineSoundsLite;

import android.os.AsyncTask;

/**
 * A background loader of track info. The screen keeps the running one in infoTask so that
 * cancelling the progress dialog, or destroying the screen, can stop it.
 */
abstract class InfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
