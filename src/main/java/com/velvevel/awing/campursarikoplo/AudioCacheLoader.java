package com.velvevel.awing.campursarikoplo;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the map that AudioCacheSaver wrote to the app's file FILENAME. Answers with
 * AudioCacheLoader.broadcast.LOADED carrying the map as AUDIO_CACHE, or ERROR for a file it
 * cannot read, both naming the FILENAME. A file not saved yet loads as an empty map, so that
 * AudioCacheService takes it as its cache file.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra("com.velvevel.awing.campursarikoplo.extra.FILENAME");
        AudioCacheMap cache = new AudioCacheMap();
        String result = "LOADED";
        File file = getFileStreamPath(fileName);
        if(file.exists())
            try(DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file))))
            {
                for(int count = in.readInt(); count > 0; count--)
                {
                    CacheItem item = new CacheItem();
                    cache.items.put(in.readUTF(), item);
                    item.downloaded = in.readBoolean();
                    item.state = CacheItem.CACHE_STATE.valueOf(in.readUTF());
                    item.path = in.readUTF();
                    item.progress = in.readInt();
                }
            } catch(IOException | IllegalArgumentException e)
            {
                result = "ERROR";
            }
        Intent broadcast = new Intent("com.velvevel.awing.campursarikoplo.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.velvevel.awing.campursarikoplo.extra.FILENAME", fileName);
        if(result.equals("LOADED"))
            broadcast.putExtra("com.velvevel.awing.campursarikoplo.extra.AUDIO_CACHE", cache);
        sendBroadcast(broadcast);
    }
}
