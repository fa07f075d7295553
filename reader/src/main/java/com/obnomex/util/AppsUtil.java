/*
 * Checks whether a package is installed and how to launch it, using PackageManager, and wraps the
 * answer in an AppProps snapshot that can later start the app or open its store page. A store page
 * URL is one of two fixed prefixes followed by the package name, chosen by a boolean. The current
 * app's own AppProps is built on first request from App.get() and then cached in a static field,
 * so it reflects install state at that moment. The remaining helpers find this process's
 * running-process entry and test whether an Intent's data URI starts with a given prefix.
 */
package com.obnomex.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.obnomex.p4p.core.App;

import java.util.List;

public class AppsUtil {
	/**
	 * Snapshot of one package's state; the constructor is private, so instances come only from
	 * getAppProps.
	 */
	public static class AppProps {
		private String mPackageName;
		private boolean mInstalled;
		/**
		 * Null when the package is missing or has no launch intent; canLaunch reports exactly
		 * this.
		 */
		private Intent mIntent;
		
		private AppProps(String packageName, boolean installed, Intent intent) {
			mPackageName = packageName;
			mInstalled = installed;
			mIntent = intent;
		}

		public boolean canLaunch() {
			return mIntent != null;
		}

		public Intent getLaunchIntent() {
			return mIntent;
		}
		
		/**
		 * Opens the store page as a VIEW intent in a new task; any Throwable, such as no activity
		 * handling the URI, makes it return false.
		 */
		public boolean gotoStore(Activity a, boolean useAmazon) {
			try {
				String url = AppsUtil.getStoreLink(useAmazon, mPackageName);
				
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.setData(Uri.parse(url));
				a.startActivity(i);
				
				return true;
			} catch (Throwable ignore) {
				
			}
			
			return false;
		}
		
		public boolean isInstalled() {
			return mInstalled;
		}

		/**
		 * Callers should check canLaunch first; any Throwable from startActivity is reported as
		 * false instead of thrown.
		 */
		public boolean startApp(Activity a) {
			try {
				a.startActivity(mIntent);
				return true;
			} catch (Throwable ignore) { 
				return false;
			}
		}
	}
	
	public static final String AMAZON_APPSTORE_LINK_PREFFIX = "http://www.amazon.de/gp/mas/dl/android?p=";
	public static final String GOOGLE_PLAY_STORE_LINK_PREFFIX = "https://play.google.com/store/apps/details?id=";
	
	private static final String TAG = "P4PLib2";
	
	/**
	 * Filled by the first getThisAppProps call and reused for the rest of the process lifetime.
	 */
	private static AppProps mThisAppProps;
	
	public static final String getAmazonStoreLink(String pkgName) {
		return AMAZON_APPSTORE_LINK_PREFFIX + pkgName;
	}
	

	/**
	 * getPackageInfo throws for an absent package, so reaching the next line means it is
	 * installed; the launch intent can still be null. Any Throwable yields a not-installed
	 * snapshot.
	 */
	public static final AppProps getAppProps(Context ctx, String pkgName) {
		PackageManager pm = ctx.getPackageManager();
		
		try {
			pm.getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES);
			Intent intent = pm.getLaunchIntentForPackage(pkgName);
			return new AppProps(pkgName, true, intent);
		} catch (Throwable ignore) {}
		
		return new AppProps(pkgName, false, null);
	}
	
	
	public static final String getGooglePlayStoreLink(String pkgName) {
		return GOOGLE_PLAY_STORE_LINK_PREFFIX + pkgName;
	}


	/**
	 * Scans the running processes for this pid; returns null if none matches or the lookup throws,
	 * which is logged.
	 */
	public static ActivityManager.RunningAppProcessInfo getRunningProcessInfo(final Context ctx) {
		ActivityManager.RunningAppProcessInfo res  = null;
		try {
			
			int pid = android.os.Process.myPid();
			
			ActivityManager am = (ActivityManager)ctx.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> kek = am.getRunningAppProcesses();
			
			for (ActivityManager.RunningAppProcessInfo i: kek) {
				if (i.pid == pid) {
					res = i;
					break;
				}
			}
		} catch (Throwable ex) {
			App.logf(TAG, "getRunningProcessInfo EX", ex);
		}
		
		return(res);
	}


	/**
	 * Example: getStoreLink(false, "a.b") returns the Google Play prefix followed by "a.b".
	 */
	public static final String getStoreLink(boolean useAmazon, String pkgName) {
		if (useAmazon) return getAmazonStoreLink(pkgName);
		else return getGooglePlayStoreLink(pkgName);
	}

	public static final AppProps getThisAppProps() {
		if (mThisAppProps == null) {
			mThisAppProps = getAppProps(App.get(), App.get().getPackageName());
		}
		return mThisAppProps;
	}

	/**
	 * Unlike getAppProps, only NameNotFoundException is caught here; other exceptions reach the
	 * caller.
	 */
	public static final boolean isAppInstalled(Context ctx, String pkgName) {
		PackageManager pm = ctx.getPackageManager();
		
		try {
			pm.getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException ignore) {}
		
		return false;
	}


	public static boolean wasApplicationStartedByURLSchame(Intent i, String prefix) {
		Uri data = i.getData();
		
		return (data != null) && (data.toString().startsWith(prefix));
	}
	
}
