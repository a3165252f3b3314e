package com.velvevel.awing.campursarikoplo;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Writes the AUDIO_CACHE map to the app's file FILENAME: the number of entries, then each
 * address with its downloaded mark, state name, path and progress (AudioCacheLoader reads it back).
 * Answers with AudioCacheSaver.broadcast.SAVED or ERROR, naming the FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra("com.velvevel.awing.campursarikoplo.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.velvevel.awing.campursarikoplo.extra.AUDIO_CACHE");
        String result = "SAVED";
        try(DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE))))
        {
            out.writeInt(cache.items.size());
            for(Map.Entry<String, CacheItem> entry : cache.items.entrySet())
            {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeBoolean(item.downloaded);
                out.writeUTF(item.state.name());
                out.writeUTF(item.path);
                out.writeInt(item.progress);
            }
        } catch(IOException e)
        {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.velvevel.awing.campursarikoplo.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.velvevel.awing.campursarikoplo.extra.FILENAME", fileName);
        sendBroadcast(broadcast);
    }
}
