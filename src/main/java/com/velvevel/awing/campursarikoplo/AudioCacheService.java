/*
 * Keeps the app's audio cache map inside a long-running service and exposes it through the
 * CacheLoader interface, forwarding each call to the map after a null check. Downloads, deletions
 * and saving or loading the whole map to a file are handed to other services or to an async delete
 * task. Their results come back as broadcasts to three receivers registered in onCreate, which
 * re-broadcast them under this service's own action names. Every status change on the map goes to
 * broadcastStatus and then to the optional outside listener. Switching cache files follows a set
 * order: requestCacheFile parks the new name in pendingFileName and saves the current map, and the
 * saver receiver loads the parked file once any save result arrives.
 */
package com.velvevel.awing.campursarikoplo;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service
        implements CacheLoader {
    /**
     * Name of the file the current map was loaded from. It is set only when a LOADED result
     * arrives, and it is the save target for requestCacheFile and onDestroy; empty means no file
     * has been loaded yet.
     */
    private String cacheFileName;
    private FileDownloaderReceiver downloaderReceiver;
    private boolean saving;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * File a save is in flight for, or empty. Saver results are acted on only when their file name
     * matches, and saveCache drops a second request for the same name while it is set.
     */
    private String savingFileName;
    private boolean loading;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * File to load after the current save finishes; emptied once a load for it starts.
     */
    private String pendingFileName;
    private CacheLoader cache;
    /**
     * Optional outside listener, called after the status broadcast for each change the map
     * reports.
     */
    private CacheLoader.CacheListener listener;
    /**
     * Plays the same role for loads as savingFileName does for saves: it filters loader results
     * and blocks a duplicate load of the same file.
     */
    private String loadingFileName;
    private final Handler handler = new Handler();

    /**
     * Starts with no cache file and a new empty map, so the delegating getters give real answers
     * even before any file is loaded.
     */
    public AudioCacheService()
    {
        cacheFileName = "";
        pendingFileName = "";
        cache = new AudioCacheMap();
    }

    @Override
    public void onCreate()
    {
        // The map may have been nulled by onDestroy or may be the shared EMPTY instance; either
        // way a fresh map is made so the listener below is attached to an object of this service's
        // own.
        if(cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap();
        // The listener belongs to the map object, not to the service, so it is attached here and
        // again whenever a loaded map replaces this one.
        cache.setListener(new CacheLoader.CacheListener() {

            @Override
            public final void onStatusChanged(String file, CacheItem.CACHE_STATE state)
            {
                broadcastStatus(file, state);
                if(listener != null)
                    listener.onStatusChanged(file, state);
            }

        });
        // Each receiver is created only if absent, so a repeated onCreate on the same instance
        // does not register twice; onDestroy nulls each one after unregistering it.
        if(downloaderReceiver == null)
        {
            IntentFilter downloaderFilter = new IntentFilter("com.velvevel.awing.campursarikoplo.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.velvevel.awing.campursarikoplo.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.velvevel.awing.campursarikoplo.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.velvevel.awing.campursarikoplo.FileDownloader.broadcast.ERROR");
            // A filter matches a broadcast only if every category on it is listed, so adding
            // DEFAULT lets broadcasts tagged with it, like the ones this class sends, pass.
            downloaderFilter.addCategory("android.intent.category.DEFAULT");
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null)
                registerAppReceiver(downloaderReceiver, downloaderFilter);
        }
        if(saverReceiver == null)
        {
            IntentFilter saverFilter = new IntentFilter("com.velvevel.awing.campursarikoplo.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.velvevel.awing.campursarikoplo.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.velvevel.awing.campursarikoplo.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory("android.intent.category.DEFAULT");
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null)
            {
                registerAppReceiver(saverReceiver, saverFilter);
                // Save state is reset together with registration, so a fresh receiver never waits
                // on a file name left over from earlier.
                saving = false;
                savingFileName = "";
            }
        }
        if(loaderReceiver == null)
        {
            IntentFilter loaderFilter = new IntentFilter("com.velvevel.awing.campursarikoplo.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.velvevel.awing.campursarikoplo.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.velvevel.awing.campursarikoplo.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory("android.intent.category.DEFAULT");
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null)
            {
                registerAppReceiver(loaderReceiver, loaderFilter);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * From Android 13 (API 33) the receiver is registered as not exported, so only broadcasts from
     * this app or the system reach it; older versions lack that flag and use the plain overload.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Dispatches on the intent action. START and SET_ITEM do nothing beyond keeping the
        // service started, and any unrecognised action is ignored the same way.
        String action = intent.getAction();
        if(!action.equals("com.velvevel.awing.campursarikoplo.AudioCache.action.START"))
        {
            if(action.equals("com.velvevel.awing.campursarikoplo.AudioCache.action.SAVE_CACHE"))
            {
                // A missing or empty FILENAME extra falls back to the default cache file name, so
                // SAVE_CACHE and LOAD_CACHE always name a file.
                String fileName = intent.getStringExtra("com.velvevel.awing.campursarikoplo.extra.FILENAME");
                saveCache(fileName == null || fileName.length() == 0
                        ? "com.velvevel.awing.campursarikoplo_cache.dat" : fileName);
            } else
            if(action.equals("com.velvevel.awing.campursarikoplo.AudioCache.action.LOAD_CACHE"))
            {
                String fileName = intent.getStringExtra("com.velvevel.awing.campursarikoplo.extra.FILENAME");
                loadCache(fileName == null || fileName.length() == 0
                        ? "com.velvevel.awing.campursarikoplo_cache.dat" : fileName);
            } else
            if(!action.equals("com.velvevel.awing.campursarikoplo.AudioCache.action.SET_ITEM"))
            {
                if(action.equals("com.velvevel.awing.campursarikoplo.AudioCache.action.DOWNLOAD"))
                {
                    // DOWNLOAD and DELETE read the source URI from FROM_URI; download and
                    // deleteCachedFile reject a null or empty URI themselves.
                    download(intent.getStringExtra("com.velvevel.awing.campursarikoplo.extra.FROM_URI"), intent.getBooleanExtra("com.velvevel.awing.campursarikoplo.extra.OVERWRITE", false), intent.getBooleanExtra("com.velvevel.awing.campursarikoplo.extra.AUTOPLAY", false));
                } else
                if(action.equals("com.velvevel.awing.campursarikoplo.AudioCache.action.DELETE"))
                    deleteCachedFile(intent.getStringExtra("com.velvevel.awing.campursarikoplo.extra.FROM_URI"));
            }
        }
        // Not sticky: if the process is killed, the system does not recreate the service merely to
        // redeliver nothing.
        return START_NOT_STICKY;
    }

    /**
     * Sends the whole map, parceled as an AudioCacheMap, to AudioCacheSaver, which answers with
     * SAVED, CANCELLED or ERROR. The cast needs cache to be an AudioCacheMap, which the
     * constructor, onCreate and the loader receiver all supply.
     */
    private void saveCache(String fileName)
    {
        // A request for the file already being saved is dropped. A different name replaces
        // savingFileName, so results for the earlier save no longer match and the saver receiver
        // ignores them.
        if(fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFileName))
        {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            intent.putExtra("com.velvevel.awing.campursarikoplo.extra.AUDIO_CACHE", (AudioCacheMap)cache);
            intent.putExtra("com.velvevel.awing.campursarikoplo.extra.FILENAME", fileName);
            saving = true;
            savingFileName = fileName;
            startService(intent);
        }
    }

    /**
     * Asks AudioCacheLoader to read the file; the map it returns is swapped in by
     * AudioCacheLoaderReceiver. It uses the same duplicate guard as saveCache, keyed on
     * loadingFileName.
     */
    final void loadCache(String fileName)
    {
        if(fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(loadingFileName))
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.velvevel.awing.campursarikoplo.extra.FILENAME", fileName);
            loading = true;
            loadingFileName = fileName;
            startService(intent);
            // Clearing the pending name here stops the saver receiver from starting the same load
            // a second time when its save result arrives.
            if(fileName.equals(pendingFileName))
                pendingFileName = "";
        }
    }

    /**
     * With no current file, the load starts at once. For a different file, say current "a.dat" and
     * request "b.dat", pendingFileName becomes "b.dat" and "a.dat" is saved; the saver receiver
     * then calls loadCache("b.dat"). Requesting the current file only cancels any pending switch.
     */
    public final void requestCacheFile(String fileName)
    {
        if(fileName.length() > 0)
            if(cacheFileName == null || cacheFileName.length() == 0)
                loadCache(fileName);
            else
            if(!fileName.equals(cacheFileName))
            {
                // save the current cache first; the pending file is loaded once saving finishes
                pendingFileName = fileName;
                saveCache(cacheFileName);
            } else
            {
                pendingFileName = "";
            }
    }

    /**
     * Returns true when the file is already on disk or a download was started. It returns false
     * when the URI is empty, there is no map, or caching is disabled in CachePreferences.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay)
    {
        if(cache != null && fromUri != null && fromUri.length() > 0)
        {
            // An entry marked downloaded whose file has gone from disk falls through to a fresh
            // download instead of reporting a hit.
            if(!overwrite && cache.isDownloaded(fromUri))
            {
                String path = cache.getPath(fromUri);
                if((new File(path)).exists())
                {
                    // A hit is answered with ALREADY_IN_CACHE, carrying the local path and the
                    // autoplay flag, so the caller has the file without waiting for a download.
                    cache.setStatus(fromUri, CacheItem.CACHE_STATE.READY);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.velvevel.awing.campursarikoplo.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    broadcast.putExtra("com.velvevel.awing.campursarikoplo.extra.FROM_URI", fromUri);
                    broadcast.putExtra("com.velvevel.awing.campursarikoplo.extra.TO_PATH", path);
                    broadcast.putExtra("com.velvevel.awing.campursarikoplo.extra.AUTOPLAY", autoplay);
                    sendBroadcast(broadcast);
                    return true;
                }
            }
            // With caching turned off no download starts and false is returned, even when
            // overwrite was requested.
            if(CachePreferences.isEnabled())
            {
                cache.setStatus(fromUri, CacheItem.CACHE_STATE.QUEUED);
                (new File(cache.getCacheDirectory())).mkdirs();
                String path = cache.createPath(fromUri);
                // The path is stored on the item before the downloader starts, so TO_PATH below
                // and later getPath calls agree on where the file goes.
                cache.setPath(fromUri, path);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.velvevel.awing.campursarikoplo.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.velvevel.awing.campursarikoplo.extra.TO_PATH", cache.getPath(fromUri));
                downloadIntent.putExtra("com.velvevel.awing.campursarikoplo.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.velvevel.awing.campursarikoplo.extra.AUTOPLAY", autoplay);
                // The downloader is always told not to overwrite. The overwrite argument only
                // decides whether the existing-file check above runs.
                downloadIntent.putExtra("com.velvevel.awing.campursarikoplo.extra.OVERWRITE", false);
                ArrayList<String> unacceptableTypes = new ArrayList<String>();
                unacceptableTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.velvevel.awing.campursarikoplo.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                startService(downloadIntent);
                return true;
            }
        }
        return false;
    }

    public final void cancelDownload(String fromUri)
    {
        if(cache != null && fromUri != null && fromUri.length() > 0)
        {
            // Only an item whose status is DOWNLOADING gets a CANCEL sent to FileDownloader; a
            // QUEUED or finished item is left alone. The CANCELLED status is set later by
            // FileDownloaderReceiver when the downloader reports it.
            CacheItem.CACHE_STATE state = cache.getStatus(fromUri);
            if(state != CacheItem.CACHE_STATE.QUEUED && state == CacheItem.CACHE_STATE.DOWNLOADING)
            {
                Intent intent = new Intent("com.velvevel.awing.campursarikoplo.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.velvevel.awing.campursarikoplo.extra.FROM_URI", fromUri);
                startService(intent);
            }
        }
    }

    /**
     * Returns false when the URI is empty, there is no map, caching is off, or the item is not
     * marked downloaded. Otherwise it returns true at once, while the file removal itself finishes
     * later in the DeleteTask.
     */
    public final boolean deleteCachedFile(final String fromUri)
    {
        boolean handled = true;
        if(cache != null && fromUri != null && fromUri.length() > 0 && CachePreferences.isEnabled() && cache.isDownloaded(fromUri))
        {
            final String path = cache.getPath(fromUri);
            // An empty stored path leaves the item untouched but still counts as handled.
            if(path != null && path.length() > 0)
            {
                if((new File(path)).exists())
                {
                    (new DeleteTask(new DeleteTask.DeleteCallback() {

                        @Override
                        public final void onDeleteResult(boolean success)
                        {
                            if(success)
                            {
                                // On success the item stays in the map but is marked not
                                // downloaded and READY, and DELETED is then broadcast with the
                                // removed path.
                                cache.setDownloaded(fromUri, false);
                                cache.setStatus(fromUri, CacheItem.CACHE_STATE.READY);
                                Intent intent = new Intent();
                                intent.setAction("com.velvevel.awing.campursarikoplo.AudioCache.broadcast.DELETED");
                                intent.addCategory("android.intent.category.DEFAULT");
                                intent.putExtra("com.velvevel.awing.campursarikoplo.extra.FROM_URI", fromUri);
                                intent.putExtra("com.velvevel.awing.campursarikoplo.extra.TO_PATH", path);
                                sendBroadcast(intent);
                            } else
                            {
                                // On failure the item is left as it was, and an ERROR broadcast
                                // carries a localized message naming the path together with the
                                // URI in FILE.
                                String message = getString(R.string.unable_to_delete_file, path);
                                Intent intent = new Intent();
                                intent.setAction("com.velvevel.awing.campursarikoplo.AudioCache.broadcast.ERROR");
                                intent.addCategory("android.intent.category.DEFAULT");
                                intent.putExtra("com.velvevel.awing.campursarikoplo.extra.ERROR_MESSAGE", message);
                                intent.putExtra("com.velvevel.awing.campursarikoplo.extra.FILE", fromUri);
                                sendBroadcast(intent);
                            }
                        }

                    })).execute(path);
                } else
                {
                    // The file is already missing, so only the item is reset, and no DELETED
                    // broadcast is sent.
                    cache.setDownloaded(fromUri, false);
                    cache.setStatus(fromUri, CacheItem.CACHE_STATE.READY);
                }
            }
        } else
        {
            handled = false;
        }
        return handled;
    }

    @Override
    public final String getCacheDirectory()
    {
        // This method and the CacheLoader methods after it forward to the map. When the map is
        // null, as after onDestroy, each returns a neutral value: "", false, NONE or
        // CacheItem.empty().
        String directory;
        if(cache != null)
            directory = cache.getCacheDirectory();
        else
            directory = "";
        return directory;
    }

    @Override
    public final CacheItem getItem(String fromUri)
    {
        CacheItem item;
        if(cache != null)
            item = cache.getItem(fromUri);
        else
            item = CacheItem.empty();
        return item;
    }

    @Override
    public final boolean contains(String fromUri)
    {
        boolean result;
        if(cache != null)
            result = cache.contains(fromUri);
        else
            result = false;
        return result;
    }

    @Override
    public final boolean isDownloaded(String fromUri)
    {
        boolean result;
        if(cache != null)
            result = cache.isDownloaded(fromUri);
        else
            result = false;
        return result;
    }

    @Override
    public final void setDownloaded(String fromUri, boolean downloaded)
    {
        if(cache != null)
            cache.setDownloaded(fromUri, downloaded);
    }

    @Override
    public final void setProgress(String fromUri, int progress)
    {
        if(cache != null)
            cache.setProgress(fromUri, progress);
    }

    @Override
    public final CacheItem.CACHE_STATE getStatus(String fromUri)
    {
        CacheItem.CACHE_STATE state;
        if(cache != null)
            state = cache.getStatus(fromUri);
        else
            state = CacheItem.CACHE_STATE.NONE;
        return state;
    }

    @Override
    public final void setStatus(String fromUri, CacheItem.CACHE_STATE state)
    {
        if(cache != null)
            cache.setStatus(fromUri, state);
    }

    @Override
    public final void setProgressStatus(String fromUri, int progress, CacheItem.CACHE_STATE state)
    {
        if(cache != null)
            cache.setProgressStatus(fromUri, progress, state);
    }

    @Override
    public final void setPath(String fromUri, String path)
    {
        if(cache != null)
            cache.setPath(fromUri, path);
    }

    @Override
    public final String getPath(String fromUri)
    {
        String path;
        if(cache != null)
            path = cache.getPath(fromUri);
        else
            path = "";
        return path;
    }

    @Override
    public final String getTempPath(String fromUri)
    {
        String path;
        if(cache != null)
            path = cache.getTempPath(fromUri);
        else
            path = "";
        return path;
    }

    @Override
    public final String createPath(String fromUri)
    {
        String path;
        if(cache != null)
            path = cache.createPath(fromUri);
        else
            path = "";
        return path;
    }

    @Override
    public final void setListener(CacheLoader.CacheListener cacheListener)
    {
        // Kept on the service rather than on the map, so it survives the map being replaced by a
        // load.
        listener = cacheListener;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind returns a binder wrapping this instance, through which clients call the
        // methods above directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks the system to call onRebind when clients bind again after all of
        // them had unbound.
        return true;
    }

    @Override
    public void onDestroy()
    {
        // Receivers are unregistered before cache is nulled, so no late broadcast reaches a
        // receiver that would read a null map.
        if(downloaderReceiver != null)
        {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null)
        {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }
        if(loaderReceiver != null)
        {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }
        // savingFileName was just emptied, so this last save is never skipped as a duplicate. If
        // no file was loaded, cacheFileName is empty and nothing is saved. With the saver receiver
        // already gone, the result of this save is not seen here.
        saveCache(cacheFileName);
        // Detaching the listener stops the map from calling back into the destroyed service.
        if(cache != null)
            cache.setListener(null);
        cache = null;
    }

    final void broadcastStatus(String file, CacheItem.CACHE_STATE state)
    {
        Intent intent = new Intent();
        intent.setAction("com.velvevel.awing.campursarikoplo.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory("android.intent.category.DEFAULT");
        // The state goes out as its enum name, so receivers compare strings against the
        // CACHE_STATE names.
        intent.putExtra("com.velvevel.awing.campursarikoplo.extra.STATUS", state.name());
        intent.putExtra("com.velvevel.awing.campursarikoplo.extra.FILE", file);
        sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.velvevel.awing.campursarikoplo.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.velvevel.awing.campursarikoplo.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.velvevel.awing.campursarikoplo.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        // This generic error has an empty FILE extra and no message. It is used when the
        // downloader gave no message, and for loader and saver failures.
        intent.putExtra("com.velvevel.awing.campursarikoplo.extra.FILE", "");
        sendBroadcast(intent);
    }

    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Turns FileDownloader reports into status changes on the map and re-broadcasts them
            // under AudioCache actions. Reports for URIs not in the map are ignored.
            String action = intent.getAction();
            // DOWNLOADING is tested in its own if, apart from the else-if chain below; an action
            // equals only one name, so at most one branch runs.
            if("com.velvevel.awing.campursarikoplo.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.velvevel.awing.campursarikoplo.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && cache.contains(fromUri))
                {
                    String toPath = intent.getStringExtra("com.velvevel.awing.campursarikoplo.extra.TO_PATH");
                    cache.setStatus(fromUri, CacheItem.CACHE_STATE.DOWNLOADING);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.velvevel.awing.campursarikoplo.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    broadcast.putExtra("com.velvevel.awing.campursarikoplo.extra.FROM_URI", fromUri);
                    broadcast.putExtra("com.velvevel.awing.campursarikoplo.extra.TO_PATH", toPath);
                    sendBroadcast(broadcast);
                }
            }
            if("com.velvevel.awing.campursarikoplo.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.velvevel.awing.campursarikoplo.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && cache.contains(fromUri))
                {
                    String toPath = intent.getStringExtra("com.velvevel.awing.campursarikoplo.extra.TO_PATH");
                    cache.setDownloaded(fromUri, true);
                    cache.setStatus(fromUri, CacheItem.CACHE_STATE.DOWNLOADED);
                    // The autoplay flag the download was started with comes back from the
                    // downloader and is passed on to receivers of DOWNLOADED.
                    boolean autoplay = intent.getBooleanExtra("com.velvevel.awing.campursarikoplo.extra.AUTOPLAY", false);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.velvevel.awing.campursarikoplo.AudioCache.broadcast.DOWNLOADED");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    broadcast.putExtra("com.velvevel.awing.campursarikoplo.extra.FROM_URI", fromUri);
                    broadcast.putExtra("com.velvevel.awing.campursarikoplo.extra.TO_PATH", toPath);
                    broadcast.putExtra("com.velvevel.awing.campursarikoplo.extra.AUTOPLAY", autoplay);
                    sendBroadcast(broadcast);
                    return;
                }
            } else
            if("com.velvevel.awing.campursarikoplo.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.velvevel.awing.campursarikoplo.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && cache.contains(fromUri))
                {
                    // Only the status changes here. The AudioCache CANCELLED broadcast is sent
                    // only for cache file loads and saves, not for downloads.
                    cache.setStatus(fromUri, CacheItem.CACHE_STATE.CANCELLED);
                    return;
                }
            } else
            if("com.velvevel.awing.campursarikoplo.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.velvevel.awing.campursarikoplo.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && cache.contains(fromUri))
                {
                    cache.setStatus(fromUri, CacheItem.CACHE_STATE.ERROR);
                    String errorMessage = intent.getStringExtra("com.velvevel.awing.campursarikoplo.extra.ERROR_MESSAGE");
                    // A message from the downloader is passed on with the URI in FILE; without
                    // one, broadcastError sends a bare error.
                    if(errorMessage != null && errorMessage.length() > 0)
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.velvevel.awing.campursarikoplo.AudioCache.broadcast.ERROR");
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        broadcast.putExtra("com.velvevel.awing.campursarikoplo.extra.ERROR_MESSAGE", errorMessage);
                        broadcast.putExtra("com.velvevel.awing.campursarikoplo.extra.FILE", fromUri);
                        sendBroadcast(broadcast);
                        return;
                    }
                    broadcastError();
                    return;
                }
            }
        }

    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Only results for the file named in loadingFileName are acted on, and each of them
            // clears the loading state so the same file can be requested again.
            String action = intent.getAction();
            if("com.velvevel.awing.campursarikoplo.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra("com.velvevel.awing.campursarikoplo.extra.FILENAME");
                if(fileName != null && fileName.equals(loadingFileName))
                {
                    cacheFileName = fileName;
                    // The loaded map replaces the current one wholesale and becomes the map later
                    // saved back to cacheFileName.
                    cache = (AudioCacheMap)intent.getParcelableExtra("com.velvevel.awing.campursarikoplo.extra.AUDIO_CACHE");
                    if(fileName.equals(pendingFileName))
                        pendingFileName = "";
                    // A new listener is needed because the one set in onCreate belongs to the old
                    // map object.
                    cache.setListener(new CacheLoader.CacheListener() {

                        @Override
                        public final void onStatusChanged(String file, CacheItem.CACHE_STATE state)
                        {
                            broadcastStatus(file, state);
                            if(listener != null)
                                listener.onStatusChanged(file, state);
                        }

                    });
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.velvevel.awing.campursarikoplo.AudioCache.broadcast.LOADED");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    broadcast.putExtra("com.velvevel.awing.campursarikoplo.extra.FILENAME", fileName);
                    sendBroadcast(broadcast);
                    loading = false;
                    loadingFileName = "";
                }
            } else
            if("com.velvevel.awing.campursarikoplo.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.velvevel.awing.campursarikoplo.extra.FILENAME");
                if(fileName != null && fileName.equals(loadingFileName))
                {
                    // Cancel and error results only report and clear the loading state;
                    // cacheFileName and the current map are kept.
                    broadcastCancelled(fileName);
                    loading = false;
                    loadingFileName = "";
                }
            } else
            if("com.velvevel.awing.campursarikoplo.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.velvevel.awing.campursarikoplo.extra.FILENAME");
                if(fileName != null && fileName.equals(loadingFileName))
                {
                    broadcastError();
                    loading = false;
                    loadingFileName = "";
                }
            }
        }

    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Whatever the save outcome, a pending file switch then goes ahead by loading the
            // pending file, so a failed or cancelled save does not block requestCacheFile.
            String action = intent.getAction();
            if("com.velvevel.awing.campursarikoplo.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String fileName = intent.getStringExtra("com.velvevel.awing.campursarikoplo.extra.FILENAME");
                if(fileName != null && fileName.equals(savingFileName))
                {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.velvevel.awing.campursarikoplo.AudioCache.broadcast.SAVED");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    broadcast.putExtra("com.velvevel.awing.campursarikoplo.extra.FILENAME", fileName);
                    sendBroadcast(broadcast);
                    saving = false;
                    savingFileName = "";
                    if(pendingFileName != null && pendingFileName.length() > 0)
                    {
                        // loadCache empties pendingFileName itself when it starts that file. The
                        // reset here also covers a load that loadCache skipped because the same
                        // file was already loading.
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else
            if("com.velvevel.awing.campursarikoplo.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.velvevel.awing.campursarikoplo.extra.FILENAME");
                if(fileName != null && fileName.equals(savingFileName))
                {
                    broadcastCancelled(fileName);
                    saving = false;
                    savingFileName = "";
                    if(pendingFileName != null && pendingFileName.length() > 0)
                    {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else
            if("com.velvevel.awing.campursarikoplo.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.velvevel.awing.campursarikoplo.extra.FILENAME");
                if(fileName != null && fileName.equals(savingFileName))
                {
                    broadcastError();
                    saving = false;
                    savingFileName = "";
                    if(pendingFileName != null && pendingFileName.length() > 0)
                    {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }

    }

}
