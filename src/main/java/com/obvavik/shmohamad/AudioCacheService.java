/*
 * Keeps an in-memory map of audio items for one named cache file at a time and drives the
 * background services that download items, save the map, load it, and record downloads into other
 * cache files. Requests arrive as onStartCommand intents, through the binder, or as direct calls.
 * Work goes to separate services through startService, and their results return as local
 * broadcasts to four inner receivers, which update the current map and rebroadcast AudioCache
 * events. A static name-to-map table hands maps to the saver and loader. The saving, loading and
 * queued file names limit each file to one save and one load in flight. foregroundCount and
 * pendingDownloads decide when the download notification comes down, and lastChangeTime against
 * lastSaveTime decides whether a save is needed.
 */
package com.obvavik.shmohamad;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
	/**
	 * Name of the cache file that `cache` belongs to. It is empty until switchToFile picks one,
	 * and switchToFile treats empty as nothing to save before switching.
	 */
	private String currentFileName = "";
	/**
	 * Name of the file with a save in flight. startSaver skips a second save of the same name, and
	 * the saver receiver only acts on results whose name matches this, then resets it to empty.
	 */
	private String savingFileName;
	/**
	 * Name of the file with a load in flight, set by loadCache and reset to empty by the loader
	 * receiver once a matching result arrives.
	 */
	private String loadingFileName;
	/**
	 * File whose load waits for the running save to finish. Every saver outcome loads it and
	 * clears it, and loadCache clears it when it starts that load directly.
	 */
	private String queuedFileName = "";
	/**
	 * Raised once each time the download notification is shown and lowered when a pending download
	 * ends. When it reaches zero or below it is reset to 0, the map is saved if changed, and the
	 * notification is removed.
	 */
	private int foregroundCount;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Stamped on every status change and after each load or merge. Compared with lastSaveTime in
	 * hasUnsavedChanges.
	 */
	private long lastChangeTime;
	/**
	 * Set to saveStartTime only when SAVED arrives. Example: a save starts at 1000, a status
	 * changes at 1500, and SAVED lands at 2000, so lastSaveTime becomes 1000, which is below 1500,
	 * and the map still counts as unsaved.
	 */
	private long lastSaveTime;
	private long saveStartTime;
	private AudioCacheApi.StatusListener listener;
	/**
	 * Static table of file name to map, created lazily. startSaver stores the map here before
	 * starting the saver with only the file name, so the map is reachable by that name through
	 * getCache.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	LocalBroadcastManager localBroadcastManager;
	private android.app.NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * URIs handed to FileDownloader or reported as downloading. startDownload returns early for
	 * any URI in here, and the set is dropped back to null whenever it empties.
	 */
	private Set<String> pendingDownloads;

	/**
	 * Capacity passed to every AudioCacheMap this service creates.
	 */
	static int getDefaultCacheSize() {
		return 1024;
	}

	/**
	 * Called by the map when it evicts an entry. A successful file deletion is broadcast as
	 * DELETED; a failed one is broadcast as ERROR with a message naming the path.
	 */
	private AudioCacheMap.EvictionListener evictionListener = new AudioCacheMap.EvictionListener() {
		@Override
		public final void onEvicted(String fromUri, String toPath, boolean deleted) {
			if(deleted) {
				broadcastDeleted(fromUri, toPath);
			} else {
				broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
			}
		}
	};

	/**
	 * Built at construction, before onCreate. The status listener is not attached here; onCreate
	 * attaches it.
	 */
	private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), evictionListener);

	/**
	 * Builds one builder on the "audio_cache" channel and reuses it. Callers set the content text
	 * and progress on this shared builder before build(), so those values stay until the next
	 * caller overwrites them.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}

		return notificationBuilder;
	}

	/**
	 * Each call adds one foreground user and posts under the same id, replacing the notification
	 * already shown.
	 */
	private void showForegroundNotification(final Notification notification) {
		++foregroundCount;

		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * With a live instance, saves directly and only if there are unsaved changes. Otherwise sends
	 * SAVE_CACHE with ONLY_IF_CHANGED, which starts the service if needed; onStartCommand then
	 * applies the same check to the current file name.
	 */
	static void requestSaveCache(Context context, AudioCacheService cache) {
		if(cache != null) {
			cache.saveIfChanged();
		} else {
			Intent intent = new Intent("com.obvavik.shmohamad.AudioCache.action.SAVE_CACHE", null, context.getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.obvavik.shmohamad.extra.ONLY_IF_CHANGED", true);
			context.startService(intent);
		}
	}

	/**
	 * Null or empty names are ignored. A null map removes the entry for that name instead of
	 * storing it.
	 */
	public static void putCache(final String fileName, final AudioCacheMap cacheMap) {
		if(fileName != null && fileName.length() > 0) {
			if(cacheMaps == null)
				cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();

			if(cacheMaps != null) {
				if(cacheMap != null) {
					cacheMaps.put(fileName, cacheMap);
				} else {
					cacheMaps.remove(fileName);
				}
			}
		}
	}

	/**
	 * Records the name in this app's private "AudioCacheService" preferences, where
	 * mergeAndDeleteFile checks it through isNotFound. apply() writes the change in the
	 * background.
	 */
	private static void markNotFound(final Context context, final String fileName) {
		if(fileName != null && fileName.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

			if(prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();

				if(editor != null) {
					editor.putBoolean("notfound_" + fileName, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Returns false for a null or empty name and for any name never marked.
	 */
	private static boolean isNotFound(final Context context, final String fileName) {
		if(fileName != null && fileName.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

			if(prefs != null) {
				return prefs.getBoolean("notfound_" + fileName, false);
			}
		}

		return false;
	}

	/**
	 * Does nothing for an empty name, a null map, or a name already being saved. A save for a
	 * different name overwrites savingFileName, so the earlier save's confirmation no longer
	 * matches and is ignored.
	 */
	private void startSaver(final String fileName, AudioCacheMap cacheMap) {
		if(fileName != null && fileName.length() > 0) {
			if(cacheMap != null) {
				if(!fileName.equals(savingFileName)) {
					Intent intent = new Intent(this, AudioCacheSaver.class);
					putCache(fileName, cacheMap);
					intent.putExtra("com.obvavik.shmohamad.extra.FILENAME", fileName);
					savingFileName = fileName;
					// The start time, not the finish time, later becomes lastSaveTime, so changes
					// made during the save stay unsaved.
					saveStartTime = System.currentTimeMillis();

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
						ContextCompat.startForegroundService(this, intent);
					else
						startService(intent);
				}
			}
		}
	}

	/**
	 * Returns null for a null or empty name, and before the first putCache.
	 */
	public static AudioCacheMap getCache(final String fileName) {
		if(fileName != null && fileName.length() > 0) {
			return cacheMaps != null ? cacheMaps.get(fileName) : null;
		}

		return null;
	}

	/**
	 * Only the current file's map is ever saved by this path.
	 */
	private void saveIfChanged() {
		if(hasUnsavedChanges()) {
			startSaver(currentFileName, cache);
		}
	}

	/**
	 * Keeps the outgoing map in the table under its name, so switching back later finds it through
	 * getCache without a reload.
	 */
	private void saveCurrent() {
		putCache(currentFileName, cache);
		saveCache(currentFileName);
	}

	/**
	 * Skips a name whose load is already in flight; the loader receiver clears loadingFileName
	 * when the result comes back.
	 */
	final void loadCache(final String fileName) {
		if(fileName != null && fileName.length() > 0) {
			if(!fileName.equals(loadingFileName)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.obvavik.shmohamad.extra.FILENAME", fileName);
				loadingFileName = fileName;
				startService(intent);

				// The deferred load is now running, so the queued entry is dropped.
				if (fileName.equals(queuedFileName))
					queuedFileName = "";
			}
		}
	}

	/**
	 * If the file has no map in memory, an empty one (with merge set, the current one) is used at
	 * once and the load runs in the background. When LOADED arrives for the current file, this
	 * method is called again with merge set, and the entries gathered meanwhile are merged into the
	 * loaded map.
	 */
	private void switchCache(final String fileName, final boolean merge) {
		AudioCacheMap cm = getCache(fileName);

		if(cm == null) {
			// Without merge, or with no current map, a fresh empty map replaces the current one.
			// With merge, the current map is kept and registered under the new name, so entries
			// gathered before a file was chosen carry over.
			if(!merge || cache == null)
				cache = new AudioCacheMap(getDefaultCacheSize(), evictionListener);
			cache.statusListener = statusListener;
			putCache(fileName, cache);
			loadCache(fileName);
		} else {
			// Listeners are reattached because a map from the table may have had them cleared in
			// onDestroy, or never had them set.
			cm.evictionListener = evictionListener;
			cm.statusListener = statusListener;

			// Merge the items of the previous cache into the new one
			if(merge) {
				// Skips merging a map into itself, which happens when the map stored under this
				// name is already the current one.
				if(cache != null && cm != cache)
					cm.merge(cache);
			}

			cache = cm;
		}

		// Changed last, so getCache and loadCache above still see the old current name.
		currentFileName = fileName;
	}

	/**
	 * Example: with current "" and a live map, switching to "a" keeps the gathered entries and
	 * saves nothing. With current "a", switching to "b" saves "a", then starts "b" on a fresh or
	 * stored map. Switching to the current name does nothing, and with no map there is nothing to
	 * save.
	 */
	public final void switchToFile(final String fileName) {
		if(fileName.length() > 0) {
			if(cache != null) {
				if(fileName.equals(currentFileName))
					return;

				if(currentFileName == null || currentFileName.length() <= 0) {
					switchCache(fileName, true);

					return;

				} else {
					saveCurrent();
				}
			}

			switchCache(fileName, false);
		}
	}

	/**
	 * Like the other broadcast helpers below, this goes through LocalBroadcastManager with
	 * CATEGORY_DEFAULT, so only receivers in this process see it.
	 */
	final void broadcastLoaded(final String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.obvavik.shmohamad.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.obvavik.shmohamad.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(final String fromUri, final String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.obvavik.shmohamad.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.obvavik.shmohamad.extra.FROM_URI", fromUri);
		intent.putExtra("com.obvavik.shmohamad.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends ERROR with an empty FILE and no ERROR_MESSAGE. It is used where no message is at hand.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.obvavik.shmohamad.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.obvavik.shmohamad.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(final String file, final String errorMessage) {
		Intent intent = new Intent();
		intent.setAction("com.obvavik.shmohamad.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.obvavik.shmohamad.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.obvavik.shmohamad.extra.FILE", file);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastAlreadyInCache(final String fromUri, final String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.obvavik.shmohamad.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.obvavik.shmohamad.extra.FROM_URI", fromUri);
		intent.putExtra("com.obvavik.shmohamad.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(final String fromUri, final String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.obvavik.shmohamad.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.obvavik.shmohamad.extra.FROM_URI", fromUri);
		intent.putExtra("com.obvavik.shmohamad.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(final String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.obvavik.shmohamad.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.obvavik.shmohamad.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Both times start at 0, so this is false until the first status change.
	 */
	private boolean hasUnsavedChanges() {
		return lastChangeTime > lastSaveTime;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate() {
		super.onCreate();
		NetworkUtil.init(this);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (android.app.NotificationManager)getSystemService(Service.NOTIFICATION_SERVICE);

		// Notification channels exist only on Android O and later. This one is low importance,
		// hidden on the lock screen, and shows no badge, light or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), android.app.NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}

		// Replaces a missing map, or the shared EMPTY instance, with a fresh one, since a status
		// listener is attached to the map next.
		if(cache == null || cache == AudioCacheMap.EMPTY)
			cache = new AudioCacheMap(getDefaultCacheSize(), evictionListener);

		cache.statusListener = statusListener;

		if(downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.obvavik.shmohamad.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.obvavik.shmohamad.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.obvavik.shmohamad.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.obvavik.shmohamad.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.obvavik.shmohamad.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();

			if(downloaderReceiver != null)
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
		}

		if(saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.obvavik.shmohamad.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.obvavik.shmohamad.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.obvavik.shmohamad.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();

			if(saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				// A new registration starts with no save in flight, so a name left over cannot
				// block startSaver.
				savingFileName = "";
			}
		}

		if(loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.obvavik.shmohamad.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.obvavik.shmohamad.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.obvavik.shmohamad.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.obvavik.shmohamad.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();

			if(loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFileName = "";
			}
		}

		if(updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.obvavik.shmohamad.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.obvavik.shmohamad.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.obvavik.shmohamad.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();

			if(updaterReceiver != null)
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}

	/**
	 * Each bind returns a new binder wrapping this service instance.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new AudioCacheBinder<>(this);
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Returning true asks the system to call onRebind when clients bind again, instead of onBind.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	private void saveCache(final String fileName) {
		startSaver(fileName, cache);
	}

	/**
	 * Like the accessors below, this delegates to the current map and falls back to a neutral
	 * value when the map is null, as it is after onDestroy.
	 */
	@Override
	public final CacheItem.CacheStatus getItemStatus(final String fromUri) {
		if(cache != null)
			return cache.getStatus(fromUri);

		return CacheItem.CacheStatus.NONE;
	}

	public final void setItemStatus(final String fromUri, final CacheItem.CacheStatus status) {
		if(cache != null)
			cache.setStatus(fromUri, status);
	}

	public final void setItemProgressAndStatus(final String fromUri, final int progress, final CacheItem.CacheStatus status) {
		if(cache != null)
			cache.setProgressAndStatus(fromUri, progress, status);
	}

	/**
	 * The keep flag is stored as the map's cached flag.
	 */
	public final void setItemKeep(final String fromUri, final boolean keep) {
		if(cache != null)
			cache.setCached(fromUri, keep);
	}

	public final CacheItem getCacheItem(final String fromUri) {
		if(cache != null)
			return cache.getItem(fromUri);

		return CacheItem.empty();
	}

	public final boolean isInCache(final String fromUri) {
		if(cache != null)
			return cache.containsItem(fromUri);

		return false;
	}

	/**
	 * With START_NOT_STICKY the system does not restart the service with a null intent after
	 * killing it; each action name is compared against the intent's action.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();

		// START here, and SET_ITEM below, only make sure the service is running; onCreate does the
		// setup.
		if(action.equals("com.obvavik.shmohamad.AudioCache.action.START")) {

		} else if(action.equals("com.obvavik.shmohamad.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent.getStringExtra("com.obvavik.shmohamad.extra.FILENAME");

			// An empty name falls back to the current file. If both are empty, startSaver ignores
			// the request.
			if(fileName == null || fileName.length() == 0) {
				if(currentFileName != null && currentFileName.length() > 0)
					fileName = currentFileName;
			}

			// Without ONLY_IF_CHANGED the save runs unconditionally.
			if(!intent.getBooleanExtra("com.obvavik.shmohamad.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
				saveCache(fileName);
			}
		} else if(action.equals("com.obvavik.shmohamad.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("com.obvavik.shmohamad.extra.FILENAME");

			if(fileName == null || fileName.length() == 0) {
				if(currentFileName != null && currentFileName.length() > 0)
					fileName = currentFileName;
			}

			// loadCache ignores a null or empty name, so a load with no name and no current file
			// does nothing.
			loadCache(fileName);

		} else if(action.equals("com.obvavik.shmohamad.AudioCache.action.SET_ITEM")) {

		} else if(action.equals("com.obvavik.shmohamad.AudioCache.action.DOWNLOAD")) {
			// OVERWRITE and AUTOPLAY default to false, and the autoplay intent may be null.
			startDownload(
				intent.getStringExtra("com.obvavik.shmohamad.extra.FROM_URI"),
				intent.getBooleanExtra("com.obvavik.shmohamad.extra.OVERWRITE", false),
				intent.getBooleanExtra("com.obvavik.shmohamad.extra.AUTOPLAY", false),
				(PendingIntent)intent.getParcelableExtra("com.obvavik.shmohamad.extra.AUTOPLAY_INTENT")
			);
		} else if(action.equals("com.obvavik.shmohamad.AudioCache.action.DELETE")) {
			deleteCachedFile(intent.getStringExtra("com.obvavik.shmohamad.extra.FROM_URI"));
		}

		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Receivers go first, so results that arrive later are not handled by this instance.
		if(downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if(saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}

		if(loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}

		if(updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// The map is already in the table under its name when the save starts, so the saver can
		// still reach it after `cache` is nulled below.
		saveIfChanged();

		if(cache != null) {
			// Detached so the map no longer calls back into this destroyed service if it is reused
			// later from the table.
			cache.statusListener = null;
			cache.evictionListener = null;
		}

		cache = null;

		super.onDestroy();

	}

	/**
	 * Every status change stamps lastChangeTime, broadcasts STATUS_CHANGE with the enum name and
	 * the URI, then forwards the change to listener if one is set.
	 */
	private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
		@Override
		public final void onStatusChanged(final String fromUri, final CacheItem.CacheStatus status) {
			lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.obvavik.shmohamad.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.obvavik.shmohamad.extra.STATUS", status.name());
			intent.putExtra("com.obvavik.shmohamad.extra.FILE", fromUri);
			localBroadcastManager.sendBroadcast(intent);

			if (listener != null)
				listener.onStatusChanged(fromUri, status);
		}
	};

	public final String getCacheDirectory() {
		if(cache != null)
			return cache.getDirectory();

		return "";
	}

	/**
	 * Never overwrites and passes no autoplay intent.
	 */
	public final boolean downloadFile(final String fromUri, final boolean autoPlay) {
		return startDownload(fromUri, false, autoPlay, null);
	}

	private void addPendingDownload(final String fromUri) {
		// An ArraySet is created on first use; the receivers set the field back to null when the
		// set empties.
		if (pendingDownloads == null)
			pendingDownloads = new android.support.v4.util.ArraySet<String>();

		pendingDownloads.add(fromUri);
	}

	final boolean isPendingDownload(final String fromUri) {
		return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
	}

	/**
	 * Returns true if the URI is already pending, already cached with its file on disk, or handed
	 * to FileDownloader. Returns false for an empty URI, a missing map, or no network. Example: a
	 * cached URI whose file was deleted from disk falls through and is downloaded again.
	 */
	public final boolean startDownload(final String fromUri, final boolean overwrite, final boolean autoPlay, final PendingIntent autoPlayIntent) {
		if (isPendingDownload(fromUri))
			return true;

		if(cache != null && fromUri != null && fromUri.length() > 0) {
			if(!overwrite && cache.isCached(fromUri)) {
				String f = cache.getFilePath(fromUri);
				File file = new File(f);

				if(file.exists()) {
					cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
					broadcastAlreadyInCache(fromUri, f);

					return true;
				}
			}

			if(NetworkUtil.isAvailable()) {
				// Each started download adds one to foregroundCount here; the receivers take one
				// off when it ends.
				showForegroundNotification(getNotificationBuilder().setContentText("").build());
				cache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
				// The directory is created before a path inside it is generated; the result of
				// mkdirs is not checked.
				new File(cache.getDirectory()).mkdirs();
				String toPath = cache.createFilePath(fromUri);
				// The generated path is stored in the map first and then read back for TO_PATH.
				cache.setFilePath(fromUri, toPath);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.obvavik.shmohamad.extra.FROM_URI", fromUri);
				intent.putExtra("com.obvavik.shmohamad.extra.TO_PATH", cache.getFilePath(fromUri));
				intent.putExtra("com.obvavik.shmohamad.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.obvavik.shmohamad.extra.AUTOPLAY", autoPlay);
				// Tags the request with the current cache file. The receivers compare this tag
				// with currentFileName to decide whether the result belongs to the map in memory.
				intent.putExtra("com.obvavik.shmohamad.extra.AUDIO_CACHE_FILENAME", currentFileName);
				intent.putExtra("com.obvavik.shmohamad.extra.TIMESTAMP", System.currentTimeMillis());

				if (autoPlayIntent != null)
					intent.putExtra("com.obvavik.shmohamad.extra.AUTOPLAY_INTENT", autoPlayIntent);

				intent.putExtra("com.obvavik.shmohamad.extra.OVERWRITE", false);

				ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
				unacceptableMimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.obvavik.shmohamad.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
				startService(intent);

				// Added after the start, so later calls for the same URI return true at the top
				// without starting a duplicate.
				addPendingDownload(fromUri);

				return true;
			}
		}

		return false;
	}

	public final boolean isCached(final String fromUri) {
		if(cache != null)
			return cache.isCached(fromUri);

		return false;
	}

	@Override
	public final int getDownloadProgress(final String fromUri) {
		if(cache != null)
			return cache.getProgress(fromUri);

		// -1 stands for no map.
		return -1;
	}

	public final String getCachedFilePath(final String fromUri) {
		if(cache != null)
			return cache.getFilePath(fromUri);

		return "";
	}

	public final String getCachedFileName(final String fromUri) {
		if(cache != null)
			return cache.getFileName(fromUri);

		return "";
	}

	/**
	 * Only QUEUED or DOWNLOADING items are cancelled. The outcome comes back as the CANCELLED
	 * broadcast handled in FileDownloaderReceiver.
	 */
	public final void cancelDownload(final String fromUri) {
		if(cache != null) {
			if (fromUri != null && fromUri.length() > 0) {
				CacheItem.CacheStatus status = cache.getStatus(fromUri);

				if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
					Intent intent = new Intent("com.obvavik.shmohamad.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
					intent.putExtra("com.obvavik.shmohamad.extra.FROM_URI", fromUri);
					intent.putExtra("com.obvavik.shmohamad.extra.TIMESTAMP", System.currentTimeMillis());
					intent.putExtra("com.obvavik.shmohamad.extra.AUDIO_CACHE_FILENAME", currentFileName);
					startService(intent);
				}
			}
		}
	}

	/**
	 * Returns true whenever the item is marked cached, even when its path is empty or its file is
	 * missing. Returns false with no map, an empty URI, no network, or an uncached item. When a
	 * file exists, deletion finishes later in the callback.
	 */
	public final boolean deleteCachedFile(final String fromUri) {
		if(cache != null && fromUri != null && fromUri.length() > 0) {
			if(NetworkUtil.isAvailable()) {
				if(cache.isCached(fromUri)) {
					final String toPath = cache.getFilePath(fromUri);

					if (toPath == null || toPath.length() <= 0)
						return true;

					File file = new File(toPath);

					if(file.exists()) {
						// The callback reads `cache` when deletion reports back. On success it
						// clears the cached flag, sets READY and broadcasts DELETED; on failure it
						// broadcasts ERROR with the path.
						new FileDeleter(new FileDeleter.DeleteCallback() {
							@Override
							public final void onDeleted(final boolean deleted) {
								if(deleted) {
									cache.setCached(fromUri, false);
									cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
									broadcastDeleted(fromUri, toPath);
								} else {
									broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
								}
							}
						}).execute(toPath);
					} else {
						// The file is already gone, so the item is only unmarked, with no
						// broadcast.
						cache.setCached(fromUri, false);
						cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
					}

					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Each downloader result is applied to the map in memory when it is tagged with the current
	 * file, or when the current map already holds its URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String fileName = intent.getStringExtra("com.obvavik.shmohamad.extra.AUDIO_CACHE_FILENAME");
			boolean isCurrentCache = fileName != null && fileName.equals(currentFileName);

			if ("com.obvavik.shmohamad.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String key = intent.getStringExtra("com.obvavik.shmohamad.extra.FROM_URI");

				if (key != null && key.length() > 0) {
					if (isCurrentCache || cache.containsItem(key)) {
						String path = intent.getStringExtra("com.obvavik.shmohamad.extra.TO_PATH");

						cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADING);

						// Re-adding the key tracks downloads this instance did not start itself,
						// so startDownload will not start a duplicate.
						addPendingDownload(key);

						Intent cacheIntent = new Intent();
						cacheIntent.setAction("com.obvavik.shmohamad.AudioCache.broadcast.DOWNLOADING");
						cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
						cacheIntent.putExtra("com.obvavik.shmohamad.extra.FROM_URI", key);
						cacheIntent.putExtra("com.obvavik.shmohamad.extra.TO_PATH", path);
						localBroadcastManager.sendBroadcast(cacheIntent);
					}
				}
			}

			if("com.obvavik.shmohamad.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String key = intent.getStringExtra("com.obvavik.shmohamad.extra.FROM_URI");

				if (key != null && key.length() > 0) {
					if (isCurrentCache || cache.containsItem(key)) {
						String path = intent.getStringExtra("com.obvavik.shmohamad.extra.TO_PATH");

						cache.setCached(key, true);
						cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
						boolean autoPlay = intent.getBooleanExtra("com.obvavik.shmohamad.extra.AUTOPLAY", false);

						if (autoPlay) {
							// The autoplay intent fires before the DOWNLOADED broadcast. A
							// cancelled PendingIntent is ignored.
							PendingIntent autoPlayIntent = intent.getParcelableExtra("com.obvavik.shmohamad.extra.AUTOPLAY_INTENT");

							if (autoPlayIntent != null) {
								try {
									autoPlayIntent.send();
								} catch (PendingIntent.CanceledException e) {
								}
							}
						}

						// Computed before the key is removed below, since afterwards
						// isPendingDownload would return false.
						boolean wasPendingDownload = isCurrentCache || isPendingDownload(key);

						if (pendingDownloads != null) {
							pendingDownloads.remove(key);

							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						broadcastDownloaded(key, path);

						if (wasPendingDownload) {
							--foregroundCount;

							// The count is clamped at zero. When the last download ends, the map
							// is saved if changed and the notification is removed.
							if (foregroundCount <= 0) {
								foregroundCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}

					// The download belongs to another cache file, so let the updater record it there
					if (!isCurrentCache) {
						// A download tagged with another file can also update the current map
						// above when that map holds the key; both steps run in that case.
						String path = intent.getStringExtra("com.obvavik.shmohamad.extra.TO_PATH");

						if(fileName != null && !fileName.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
							// Copies every original extra, so AUTOPLAY and AUTOPLAY_INTENT go
							// along, then adds the target file name, KEY and PATH.
							Intent serviceIntent = new Intent("com.obvavik.shmohamad.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

							if (intent != null)
								serviceIntent.putExtras(intent.getExtras());

							serviceIntent.putExtra("com.obvavik.shmohamad.extra.AUDIO_CACHE_FILENAME", fileName);
							serviceIntent.putExtra("com.obvavik.shmohamad.extra.KEY", key);
							serviceIntent.putExtra("com.obvavik.shmohamad.extra.PATH", path);
							// ContextCompat falls back to a plain startService below Android O.
							ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
						}
					}
				}
			}

			if("com.obvavik.shmohamad.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String key = intent.getStringExtra("com.obvavik.shmohamad.extra.FROM_URI");

				if(key == null || key.length() <= 0)
					return;

				if(isCurrentCache || cache.containsItem(key)) {
					// Missing byte counts default to 0. Both counts are cast to int for
					// setProgress.
					long downloadedBytes = intent.getLongExtra("com.obvavik.shmohamad.extra.PROGRESS_BYTES", 0);
					long contentLength = intent.getLongExtra("com.obvavik.shmohamad.extra.TOTAL_BYTES", 0);
					String path = intent.getStringExtra("com.obvavik.shmohamad.extra.TO_PATH");
					String displayName = "";

					if (path != null) {
						// Shows only the last path segment. Example: "/data/x/song.mp3" gives
						// "song.mp3". A backslash is looked for only when the path has no '/', and
						// a path with neither is shown whole.
						int pos = path.lastIndexOf('/');

						if (pos < 0)
							pos = path.lastIndexOf('\\');

						if (pos >= 0)
							displayName = path.substring(pos + 1);
						else
							displayName = path;
					}

					android.app.Notification notification = getNotificationBuilder().setContentText(displayName).setProgress((int) contentLength, (int) downloadedBytes, false).build();
					// Reposting under the same id updates the foreground notification in place.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}

			if("com.obvavik.shmohamad.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.obvavik.shmohamad.extra.FROM_URI");

				if(key != null && key.length() > 0) {
					if(isCurrentCache || cache.containsItem(key)) {
						cache.setStatus(key, CacheItem.CacheStatus.CANCELLED);

						// Only downloads this service counted lower foregroundCount, so the count
						// stays balanced with showForegroundNotification.
						if (isCurrentCache || isPendingDownload(key)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(key);

								if (pendingDownloads.isEmpty())
									pendingDownloads = null;
							}

							--foregroundCount;

							if (foregroundCount <= 0) {
								foregroundCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}

			if("com.obvavik.shmohamad.FileDownloader.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.obvavik.shmohamad.extra.FROM_URI");

				if(key != null && key.length() > 0) {
					if(isCurrentCache || cache.containsItem(key)) {
						cache.setStatus(key, CacheItem.CacheStatus.ERROR);
						// With a message, ERROR carries it but no FILE extra; without one,
						// broadcastError sends an empty FILE instead.
						String errorMessage = intent.getStringExtra("com.obvavik.shmohamad.extra.ERROR_MESSAGE");
						if(errorMessage != null && errorMessage.length() > 0) {
							Intent cacheIntent = new Intent();
							cacheIntent.setAction("com.obvavik.shmohamad.AudioCache.broadcast.ERROR");
							cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The message goes in ERROR_MESSAGE, which the screens show.
							cacheIntent.putExtra("com.obvavik.shmohamad.extra.ERROR_MESSAGE", errorMessage);
							localBroadcastManager.sendBroadcast(cacheIntent);
						} else {
							broadcastError();
						}

						if (isCurrentCache || isPendingDownload(key)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(key);

								if (pendingDownloads.isEmpty())
									pendingDownloads = null;
							}

							--foregroundCount;

							if (foregroundCount <= 0) {
								foregroundCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Only results for the save in flight count, and results for any other name are ignored. Each
	 * counted outcome frees savingFileName and then starts the queued load, if any.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if("com.obvavik.shmohamad.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra("com.obvavik.shmohamad.extra.FILENAME");

				// lastSaveTime is set on confirmation, to the time the save started, so changes
				// made while saving count as unsaved.
				if(fileName != null && fileName.equals(savingFileName)) {
					lastSaveTime = saveStartTime;
					Intent cacheIntent = new Intent();
					cacheIntent.setAction("com.obvavik.shmohamad.AudioCache.broadcast.SAVED");
					cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
					cacheIntent.putExtra("com.obvavik.shmohamad.extra.FILENAME", fileName);
					localBroadcastManager.sendBroadcast(cacheIntent);
					savingFileName = "";

					if(queuedFileName != null && queuedFileName.length() > 0) {
						loadCache(queuedFileName);
						queuedFileName = "";
					}
				}
			}

			if("com.obvavik.shmohamad.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.obvavik.shmohamad.extra.FILENAME");

				if(fileName != null && fileName.equals(savingFileName)) {
					// A cancelled save leaves lastSaveTime unchanged, so the changes still count
					// as unsaved.
					broadcastCancelled(fileName);
					savingFileName = "";

					if(queuedFileName != null && queuedFileName.length() > 0) {
						loadCache(queuedFileName);
						queuedFileName = "";
					}
				}
			}

			if("com.obvavik.shmohamad.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.obvavik.shmohamad.extra.FILENAME");

				if(fileName != null && fileName.equals(savingFileName)) {
					broadcastError();
					savingFileName = "";

					if(queuedFileName != null && queuedFileName.length() > 0) {
						loadCache(queuedFileName);
						queuedFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles the updater's result for a download recorded into another cache file. On SAVED the
	 * autoplay intent fires and DOWNLOADED is broadcast either way. Only keys pending here lower
	 * foregroundCount.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if("com.obvavik.shmohamad.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.obvavik.shmohamad.extra.KEY");

				if(key == null || key.length() <= 0)
					return;

				String path = intent.getStringExtra("com.obvavik.shmohamad.extra.PATH");
				boolean autoPlay = intent.getBooleanExtra("com.obvavik.shmohamad.extra.AUTOPLAY", false);

				if (autoPlay) {
					PendingIntent autoPlayIntent = intent.getParcelableExtra("com.obvavik.shmohamad.extra.AUTOPLAY_INTENT");

					if (autoPlayIntent != null) {
						try {
							autoPlayIntent.send();
						} catch (PendingIntent.CanceledException e) {
						}
					}
				}

				if (isPendingDownload(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);

						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}

					broadcastDownloaded(key, path);
					--foregroundCount;

					if (foregroundCount <= 0) {
						foregroundCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				} else {
					broadcastDownloaded(key, path);
				}
			}

			if("com.obvavik.shmohamad.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.obvavik.shmohamad.extra.KEY");

				if(key != null && key.length() > 0) {
					if (isPendingDownload(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);

							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						--foregroundCount;

						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}

			if("com.obvavik.shmohamad.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.obvavik.shmohamad.extra.KEY");

				if(key != null && key.length() > 0) {
					if (isPendingDownload(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);

							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						--foregroundCount;

						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Handles loader results. Results marked MERGE_AND_DELETE come from mergeAndDeleteFile; all
	 * others come from loadCache.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if("com.obvavik.shmohamad.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.obvavik.shmohamad.extra.FILENAME");

				if(fileName != null && fileName.length() > 0) {
					if(intent.getBooleanExtra("com.obvavik.shmohamad.extra.MERGE_AND_DELETE", false)) {
						// Merge path: the loaded map of another file takes in the current entries
						// and becomes the current map under currentFileName. That file is then
						// deleted, marked not found so mergeAndDeleteFile skips it later, and
						// dropped from the table.
						if(fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
							AudioCacheMap cm = getCache(fileName);

							if(cm != null) {
								if(cm != null) {
									cm.evictionListener = evictionListener;
									cm.statusListener = statusListener;

									if(cm != cache && cache != null) {
										cm.merge(cache);
									}

									cache = cm;
									// With an empty currentFileName, putCache ignores this, and
									// the merged map is held only in `cache`.
									putCache(currentFileName, cache);
								}

								File file = getFileStreamPath(fileName);

								if(file.exists()) {
									new FileDeleter(new FileDeleter.DeleteCallback() {
										@Override
										public final void onDeleted(final boolean deleted) {
											// The result of deleting the merged file is ignored
										}
									}).execute(file.getAbsolutePath());
								}

								// Marked whether or not the deletion above succeeds, since its
								// result is ignored.
								markNotFound(AudioCacheService.this, fileName);

								if(fileName.length() > 0 && cacheMaps != null)
									cacheMaps.remove(fileName);

								// Stamping a change makes the merged map count as unsaved, so the
								// next saveIfChanged writes it.
								lastChangeTime = System.currentTimeMillis();

								broadcastLoaded(fileName);
							}
						}

						return;
					}

					// A load for a file that is no longer current is dropped here; loadingFileName
					// is cleared if it names that file.
					if(fileName.equals(currentFileName)) {
						// merge is set, so the loaded map found under this name takes in the
						// entries gathered while loading and becomes current.
						switchCache(fileName, true);
					} else {
						if(fileName.equals(loadingFileName))
							loadingFileName = "";

						return;
					}

					if(fileName.equals(queuedFileName))
						queuedFileName = "";

					// The loaded map counts as changed, so it is saved again by the next
					// saveIfChanged.
					lastChangeTime = System.currentTimeMillis();
					broadcastLoaded(fileName);
					loadingFileName = "";
				}
			}

			if("com.obvavik.shmohamad.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.obvavik.shmohamad.extra.FILENAME");

				// A cancelled load for any name other than the one in flight is ignored.
				if(fileName != null && fileName.equals(loadingFileName)) {
					broadcastCancelled(fileName);
					loadingFileName = "";
				}

				return;
			}


			if("com.obvavik.shmohamad.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String fileName = intent.getStringExtra("com.obvavik.shmohamad.extra.FILENAME");

				// In merge mode a missing file is only marked, so later merges skip it, and no
				// error is broadcast.
				if(intent.getBooleanExtra("com.obvavik.shmohamad.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, fileName);

					return;
				}

				if(fileName != null && fileName.equals(loadingFileName)) {
					broadcastError();
					loadingFileName = "";
				}

				return;
			}

			if("com.obvavik.shmohamad.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.obvavik.shmohamad.extra.FILENAME");

				// Merge-mode errors are dropped without marking the file, so a later
				// mergeAndDeleteFile tries it again.
				if(intent.getBooleanExtra("com.obvavik.shmohamad.extra.MERGE_AND_DELETE", false))
					return;

				if(fileName != null && fileName.equals(loadingFileName)) {
					broadcastError();
					loadingFileName = "";
				}

				return;
			}
		}
	}

	public final void setDownloadProgress(final String fromUri, final int progress) {
		if (cache != null)
			cache.setProgress(fromUri, progress);
	}

	public final void mergeAndDeleteFile(final String fileName) {
		// Skips files marked not found and the current file. The result returns through the loader
		// receiver's MERGE_AND_DELETE branch.
		if(fileName.length() > 0 && !isNotFound(this, fileName) && !fileName.equals(currentFileName)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.obvavik.shmohamad.extra.FILENAME", fileName);
			intent.putExtra("com.obvavik.shmohamad.extra.MERGE_AND_DELETE", true);
			startService(intent);
		}
	}
}
