/*
 * Runs runtime permission requests and routes their outcome to callbacks. execWithPermissions
 * stores a single pending PermissionExec; the caller sets callbacks and calls execute. If every
 * permission is already held the granted callback runs at once; otherwise the activity asks the
 * user, and its result must be forwarded to processOnRequestPermissionsResult, which strikes off
 * granted permissions and runs the granted or denied callback.
 */
package com.obnomex.permissions;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.obnomex.p4p.core.REQUEST_CODE;

import java.util.HashSet;

public class PermissionHandler {

	private static PermissionHandler mSingleton = null;

	public static PermissionHandler get(){
		if (mSingleton == null)
			mSingleton = new PermissionHandler();
		return mSingleton;
	}

	/**
	 * Only one request is tracked; a new execWithPermissions replaces a pending one, whose result
	 * then goes to the new one.
	 */
	private static PermissionExec mCurrExec = null;

	public static final int ANDROID6_API_SDK_INT = Build.VERSION_CODES.M;

	/**
	 * Creates the pending permission request; call execute() on it to run it.
	 */
	public synchronized PermissionExec execWithPermissions(String[] permissions){
		mCurrExec = new PermissionExec(permissions);
		return mCurrExec;
	}

	public static final String[] STORAGE_PERMISSION = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

	/**
	 * Returns false for other request codes or when nothing is pending, so the caller can handle
	 * those itself. Example: requesting write and read with results granted and denied leaves read
	 * pending, so the denied callback runs.
	 */
	public synchronized boolean processOnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
		if(requestCode != REQUEST_CODE.ASK_FOR_PERMISSION)
			return false;

		if (mCurrExec != null){
			if(permissions == null || permissions.length==0 || grantResults == null || grantResults.length==0 ){
				try{ mCurrExec.cancelledCallback.run(); }catch (Throwable t){}
			}
			for (int i=0; i<permissions.length;i++){ //for all requested permissions
				if(grantResults[i] == PackageManager.PERMISSION_GRANTED)
					mCurrExec.pendingPermissions.remove(permissions[i]);
			}
			boolean allGranted = mCurrExec.pendingPermissions.isEmpty();
			try{
				Runnable callback = allGranted ? mCurrExec.grantedCallback : mCurrExec.deniedCallback;
				if (callback != null)
					callback.run();
				else
					Log.w("PermissionHandler", "No callback set for permission result");
			}catch (Throwable t){
				Log.e("PermissionHandler", "Permission callback failed", t);
			}
			// Cleared so a later result with the same code is ignored.
			mCurrExec = null;
			return true;
		}

		return false;
	}

	public static class PermissionExec{
		String[] permissions;
		Runnable cancelledCallback, grantedCallback, deniedCallback;
		/**
		 * Starts with every requested permission; duplicates collapse into one entry.
		 */
		HashSet<String> pendingPermissions = new HashSet<>();
		protected PermissionExec(String[] permissions){
			this.permissions = permissions;
			for (int i=0; i< this.permissions.length;i++){
				pendingPermissions.add(this.permissions[i]);
			}
		}


		@TargetApi(Build.VERSION_CODES.M)
		public boolean execute(Activity ctx){
			if (hasAllRequestedPermissions(ctx)) {
				grantedCallback.run();
				mCurrExec = null;
				return true;
			}else{
				ctx.requestPermissions(permissions, REQUEST_CODE.ASK_FOR_PERMISSION);  //gets a canceled/grant/deny in callback given!
				return  false;
			}
		}

		/**
		 * True when permissions is null or empty.
		 */
		public boolean hasAllRequestedPermissions(Activity ctx){
			if (permissions != null){
				for (int i=0; i<permissions.length;i++) {
					if (ctx.checkSelfPermission(permissions[i]) != PackageManager.PERMISSION_GRANTED)
						return false;
				}
			}
			return  true;
		}

		public PermissionExec onGranted(Runnable onGranted){
			grantedCallback = onGranted;
			return this;
		}

		public PermissionExec onRequestCancelled(Runnable onCancelled){
			cancelledCallback = onCancelled;
			return this;
		}

		public PermissionExec onDenied(Runnable onDenied){
			deniedCallback = onDenied;
			return this;
		}


	}


}
