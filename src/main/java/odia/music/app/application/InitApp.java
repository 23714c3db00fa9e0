/*
 * Sets up process-wide services when the app starts and frees memory when the system asks for it.
 * onCreate passes a Crashlytics instance to aec.a, starts the ads SDK with the id from resources,
 * and configures the push client with a notification launcher. The low-memory and trim callbacks
 * clear Glide's cache, request finalization and garbage collection, release SQLite memory and
 * delete the cache directory. The static fields hold process-wide values; nothing in this class
 * assigns mediaService or changes playerCount.
 */
package odia.music.app.application;

import android.NotificationLauncher;
import android.PushClient;
import android.aec;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.bumptech.glide.Glide;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.MobileAds;

import java.io.File;

import odia.music.app.R;
import odia.music.app.service.MediaPlayerService;

public class InitApp extends Application {
	
	public static int playerCount = 0;
	
	//Service Media
	public static MediaPlayerService mediaService;
	
	@Override
	public void onCreate() {
		super.onCreate();
		//Init
		aec.a(this, new Crashlytics());
		MobileAds.initialize(this, getResources().getString(R.string.id_admob));
		// Notifications that arrive while the app is in front are shown as system notifications,
		// and the push subscription is dropped when the user turns notifications off.
		PushClient.startInit(this)
			.setOpenedHandler(new NotificationLauncher(this))
			.setInFocusDisplay(PushClient.Display.Notification)
			.setUnsubscribeWhenNotificationsDisabled(true)
			.init();
	}
	
	@Override
	public void onTerminate() {
		//Destroy notification
		final NotificationManager mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Uses the player service's shared notification id so its media notification is removed
		// along with the app.
		mNM.cancel(MediaPlayerService.notificationId);
		super.onTerminate();
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		//Free memory
		try{
			Glide.get(this).clearMemory();
			// Exceptions are swallowed so a memory callback cannot crash the app; if Glide throws
			// first, releaseMemory is skipped.
			releaseMemory();
		} catch(Exception e){
		}
	}
	
	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		// The trim level is passed through unchanged, so each level the system reports reaches
		// Glide.
		try{
			Glide.get(this).trimMemory(level);
			releaseMemory();
		} catch(Exception e){
		}
	}
	
	private void releaseMemory() throws Exception {
		System.runFinalization();
        Runtime.getRuntime().gc();
        System.gc();
        SQLiteDatabase.releaseMemory();
        clearCache();
	}
	
	private void clearCache() throws Exception {
		File cacheDir = getCacheDir();
		// The cache directory itself is passed in, so its contents go first and then the directory
		// entry.
		if(cacheDir != null && cacheDir.isDirectory()) {
		    deleteRecursive(cacheDir);
		}
	}
	
	/**
	 * Walks depth-first, deleting children before their parent; the first failed delete returns
	 * false and leaves the remaining entries. A plain file skips the loop and is deleted directly.
	 */
	private boolean deleteRecursive(File fileOrDirectory) throws Exception {
		if (fileOrDirectory != null && fileOrDirectory.isDirectory())
		    for (String file : fileOrDirectory.list())
		        if(!deleteRecursive(new File(fileOrDirectory, file))) return false;
		return fileOrDirectory.delete();
	}
	
}
