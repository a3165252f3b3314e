package com.velvevel.awing.campursarikoplo;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one download at a time. The request sends
 * ACCEPT_HEADER; an answer that is not 2xx, or whose type is in UNACCEPTABLE_MIME_TYPES, is an
 * error. The file is written to TO_PATH + ".tmp" and renamed when complete, so a failed or
 * cancelled download leaves nothing at TO_PATH. Without OVERWRITE an existing file at TO_PATH is
 * kept and counts as downloaded. Answers with FileDownloader.broadcast.DOWNLOADING when the
 * transfer starts, then DOWNLOADED, CANCELLED or ERROR (with ERROR_MESSAGE), each carrying
 * FROM_URI, TO_PATH and AUTOPLAY.
 */
public class FileDownloader extends IntentService
{
    private static final String ACTION_CANCEL = "com.velvevel.awing.campursarikoplo.FileDownloader.action.CANCEL";

    /**
     * Address of the running download, null when none; read on the main thread by a CANCEL.
     */
    private volatile String currentUri;
    private volatile boolean cancelled;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    /**
     * CANCEL is handled here, since the worker would only reach it after the running download. It
     * stops that download when FROM_URI names it; the queued CANCEL is then ignored by
     * onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())
                && currentUri != null && currentUri.equals(intent.getStringExtra("com.velvevel.awing.campursarikoplo.extra.FROM_URI")))
            cancelled = true;
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent == null || ACTION_CANCEL.equals(intent.getAction()))
            return;
        String fromUri = intent.getStringExtra("com.velvevel.awing.campursarikoplo.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.velvevel.awing.campursarikoplo.extra.TO_PATH");
        File target = new File(toPath);
        if(target.exists() && !intent.getBooleanExtra("com.velvevel.awing.campursarikoplo.extra.OVERWRITE", false))
        {
            broadcast("DOWNLOADED", intent, null);
            return;
        }
        cancelled = false;
        currentUri = fromUri;
        File temp = new File(toPath + ".tmp");
        HttpURLConnection connection = null;
        String result;
        String errorMessage = null;
        try
        {
            connection = (HttpURLConnection)new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.velvevel.awing.campursarikoplo.extra.ACCEPT_HEADER");
            if(accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            String type = String.valueOf(connection.getContentType()).split(";")[0].trim().toLowerCase();
            ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra("com.velvevel.awing.campursarikoplo.extra.UNACCEPTABLE_MIME_TYPES");
            if(code / 100 != 2)
                throw new IOException("HTTP " + code);
            if(unacceptableTypes != null && unacceptableTypes.contains(type))
                throw new IOException(type);
            broadcast("DOWNLOADING", intent, null);
            try(InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp))
            {
                byte[] buffer = new byte[8192];
                int count;
                while(!cancelled && (count = in.read(buffer)) >= 0)
                    out.write(buffer, 0, count);
            }
            if(cancelled)
                result = "CANCELLED";
            else
            if((!target.exists() || target.delete()) && temp.renameTo(target))
                result = "DOWNLOADED";
            else
                throw new IOException(toPath);
        } catch(IOException e)
        {
            result = "ERROR";
            errorMessage = getString(R.string.unable_to_download_file, fromUri, e.getMessage());
        } finally
        {
            if(connection != null)
                connection.disconnect();
            temp.delete();
            currentUri = null;
        }
        broadcast(result, intent, errorMessage);
    }

    private void broadcast(String result, Intent request, String errorMessage)
    {
        Intent broadcast = new Intent("com.velvevel.awing.campursarikoplo.FileDownloader.broadcast." + result);
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.velvevel.awing.campursarikoplo.extra.FROM_URI", request.getStringExtra("com.velvevel.awing.campursarikoplo.extra.FROM_URI"));
        broadcast.putExtra("com.velvevel.awing.campursarikoplo.extra.TO_PATH", request.getStringExtra("com.velvevel.awing.campursarikoplo.extra.TO_PATH"));
        broadcast.putExtra("com.velvevel.awing.campursarikoplo.extra.AUTOPLAY", request.getBooleanExtra("com.velvevel.awing.campursarikoplo.extra.AUTOPLAY", false));
        if(errorMessage != null)
            broadcast.putExtra("com.velvevel.awing.campursarikoplo.extra.ERROR_MESSAGE", errorMessage);
        sendBroadcast(broadcast);
    }
}
