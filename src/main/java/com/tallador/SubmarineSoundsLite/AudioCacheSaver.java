/*
 * Runs each request on the IntentService's worker thread. It unwraps the AudioCacheMap parcelled
 * in AUDIO_CACHE, writes its bare HashMap of items to a private file with Java serialization, and
 * broadcasts the outcome. The file holds the form that AudioCacheLoader reads back.
 */
package com.tallador.SubmarineSoundsLite;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the items of the AUDIO_CACHE extra to the FILENAME extra's file in the app's files and answers with
 * SAVED or ERROR, each with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.tallador.SubmarineSoundsLite.extra.FILENAME";
    private static final String EXTRA_AUDIO_CACHE = "com.tallador.SubmarineSoundsLite.extra.AUDIO_CACHE";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        Intent resultIntent = new Intent("com.tallador.SubmarineSoundsLite.AudioCacheSaver.broadcast.SAVED");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_FILENAME, fileName);
        try {
            // MODE_PRIVATE replaces any earlier file of that name.
            ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(openFileOutput(fileName, Context.MODE_PRIVATE)));
            try {
                out.writeObject(((AudioCacheMap) intent.getParcelableExtra(EXTRA_AUDIO_CACHE)).items);
            } finally {
                // Closing flushes the buffered bytes, so a failure here also turns the reply into
                // ERROR.
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Only the action changes; the FILENAME extra stays, so the receiver knows which save
            // failed.
            resultIntent.setAction("com.tallador.SubmarineSoundsLite.AudioCacheSaver.broadcast.ERROR");
        }
        sendBroadcast(resultIntent);
    }
}
