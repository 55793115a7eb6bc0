package com.tallador.SubmarineSoundsLite;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.HashMap;

/**
 * Reads the cache from the FILENAME extra's file in the app's files and answers with LOADED, the
 * cache in AUDIO_CACHE, or ERROR, each with FILENAME.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.tallador.SubmarineSoundsLite.extra.FILENAME";
    private static final String EXTRA_AUDIO_CACHE = "com.tallador.SubmarineSoundsLite.extra.AUDIO_CACHE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // The action starts as LOADED and is switched to ERROR on failure, so both answers carry
        // FILENAME.
        Intent resultIntent = new Intent("com.tallador.SubmarineSoundsLite.AudioCacheLoader.broadcast.LOADED");
        // Receivers match only when their filters list the default category.
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_FILENAME, fileName);
        try {
            ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(openFileInput(fileName)));
            try {
                // The file holds the bare HashMap the saver writes, so it is wrapped in an
                // AudioCacheMap again here.
                resultIntent.putExtra(EXTRA_AUDIO_CACHE, new AudioCacheMap((HashMap<String, CacheItem>) in.readObject()));
            } finally {
                // Closing the outer stream closes the whole chain down to the file, even when
                // reading fails.
                in.close();
            }
        } catch (FileNotFoundException e) {
            // Nothing was saved under this name yet, so the cache starts empty.
            resultIntent.putExtra(EXTRA_AUDIO_CACHE, new AudioCacheMap());
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
            // Receivers of ERROR should not count on an AUDIO_CACHE extra.
            resultIntent.setAction("com.tallador.SubmarineSoundsLite.AudioCacheLoader.broadcast.ERROR");
        }
        // Sent whether or not loading worked, so the requester gets an answer for each request.
        sendBroadcast(resultIntent);
    }
}
