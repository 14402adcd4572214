/*
 * Handles three actions from the Cordova web layer through execute: reboot, screenshot and update,
 * each done by sending a broadcast intent to another component on the device. Screenshot deletes
 * the old image, requests a new one, then polls the file on the main looper until it has bytes and
 * returns it as base64. Update registers a completion receiver, enqueues a DownloadManager
 * download and keeps its id and callback in fields. The receiver matches that id, reads the status
 * and, on success, broadcasts the install request.
 */
package com.brivaza.command;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class Command extends CordovaPlugin {
    private static final String TAG = "CommandPlugin";
    /**
     * Zero means no update is running; otherwise it holds the id from enqueue and is matched
     * against completion broadcasts.
     */
    private long downloadID = 0;
    /**
     * Callback of the running update, answered later from the receiver or updateApp.
     */
    private CallbackContext c_context;
    private BroadcastReceiver onDownloadComplete = new BroadcastReceiver() {
	public void onReceive(Context ctxt, Intent intent) {
	  // DOWNLOAD_COMPLETE fires for every finished download on the system, so other ids are
	  // ignored and the receiver stays registered.
	  if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != downloadID) return;
	  cordova.getActivity().unregisterReceiver(onDownloadComplete);
	  Cursor cursor = ((DownloadManager) ctxt.getSystemService(Context.DOWNLOAD_SERVICE)).query(new DownloadManager.Query().setFilterById(downloadID));
	  // Cleared before reporting so a new update is accepted and onDestroy no longer unregisters.
	  downloadID = 0;
	  // Success needs a row for the id with STATUS_SUCCESSFUL; an empty cursor counts as failed.
	  boolean downloaded = cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL;
	  cursor.close();
	
	  if (downloaded) updateApp(); else c_context.error("Descarga fallida");
	}
};


	/**
	 * Returning false for an unknown action lets Cordova report it as invalid.
	 */
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		if (action.equals("reboot")) {
			reboot(callbackContext);
 			return true;
		}

		if (action.equals("screenshot")) {
			screenshot(callbackContext);
 			return true;
		}

		if (action.equals("update")) {
			update(args, callbackContext);
 			return true;
		}

		return false;
	}

	private void reboot(CallbackContext callbackContext) {
		try { 
			// Success is sent before the broadcast, so the caller gets its answer even if the
			// device restarts right after.
			callbackContext.success("Rebooting...");
	
			Intent intent = new Intent();
			intent.setAction("php.intent.action.REBOOT");
	
        	cordova.getActivity().sendBroadcast(intent);
		} catch (Exception ex) {
			Log.i(TAG, "Could not reboot", ex);
			callbackContext.error("Reboot failed.");
		}
	}

	private void screenshot(CallbackContext callbackContext) {
		try { 
			final String filePath = "/sdcard/Pictures/screenshot.jpg";

			File file = new File(filePath);
			// Removing the old image stops the polling below from returning a previous screenshot,
			// since it waits only for a nonzero length.
			if (file.exists()) {
				file.delete();
			}

			Intent intent = new Intent();
			intent.setAction("php.intent.action.TAKE_SCREENSHOT");
			intent.putExtra("filePath", filePath);
			
        	cordova.getActivity().sendBroadcast(intent);

			checkFileSizes(filePath, callbackContext, 30);
		} catch (Exception ex) {
			Log.i(TAG, "Could not screenshot", ex);
			callbackContext.error("Screenshot failed.");
		}
	}

	// Polls every second, for up to 30 seconds, until the screenshot file has content, then returns it as base64
	private void checkFileSizes(final String filePath, final CallbackContext callbackContext, final int tries) {
		try {
			File file = new File(filePath);

			Log.d("WebViewTest", "file.exists() = " + file.exists());
			// length() is 0 for a missing file too, so absence and emptiness are treated alike;
			// with tries 0 this ends in an error, with tries 5 it reposts itself with 4.
			if (file.length() == 0 && tries == 0) {
				callbackContext.error("Screenshot failed.");
			} else if (file.length() == 0) {

				Log.d("WebViewTest", "file.length() = " + file.length());

				// Retries are posted with a delay instead of blocking, so the calling thread
				// returns at once.
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
					@Override
					public void run() {
						checkFileSizes(filePath, callbackContext, tries - 1);
					}

				}, 1000);

			} else {
				String base64 = getBase64FromPath(filePath);
				callbackContext.success(base64);
			}

		} catch(Exception e) {
			Log.d("WebViewTest", "CRASH!!");
			callbackContext.error(e.getMessage());
		}
	}

	private String getBase64FromPath(String path) throws Exception {
		// The file is decoded and re-encoded as JPEG at quality 100, so the result is a fresh
		// encoding rather than the file's raw bytes.
		Bitmap bm = BitmapFactory.decodeFile(path);
		ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
		bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
	}

	private void update(JSONArray args, CallbackContext callbackContext) {
		// A second update while one is pending is refused and the running one is left alone.
		if(downloadID != 0) {
			callbackContext.error("Actualización en curso");
		} else {
			// Registered before enqueue so the completion broadcast cannot arrive before the
			// receiver listens.
			cordova.getActivity().registerReceiver(onDownloadComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
			c_context = callbackContext;
			download();
		}
	}

	@Override
	public void onDestroy() {
		// The receiver is registered only while downloadID is nonzero, so this check avoids
		// unregistering one that is not registered.
		if (downloadID != 0) cordova.getActivity().unregisterReceiver(onDownloadComplete);
	}

	private void download() {
		DownloadManager downloadmanager = (DownloadManager) cordova.getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
		Uri uri = Uri.parse("https://updates.example/smartv/android/ids-android.apk");
		File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "ids-philips.apk");
		Uri fileUri = Uri.fromFile(file);
		file.delete();
		
		DownloadManager.Request request = new DownloadManager.Request(uri);
		
		// Set the title of this download, to be displayed in notifications, if enabled.
		request.setTitle("Nueva versión");
		
		// Set a description of this download, to be displayed in notifications, if enabled
		request.setDescription("Downloading");
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		request.setVisibleInDownloadsUi(false);
		
		request.setDestinationUri(fileUri); // Uri of the destination file
		
		// enqueue file
		downloadID = downloadmanager.enqueue(request);
	}

	private void updateApp() {
		try {
			// Must match the destination path built in download().
			final File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "ids-philips.apk");
			String filePath = file.getAbsolutePath();

			Intent intent = new Intent();
			intent.setAction("php.intent.action.UPDATE_APK");
			intent.putExtra("filePath", filePath);
			intent.putExtra("keep", true);
			intent.putExtra("isAllowDowngrade", true);
			intent.putExtra("packageName", "com.galteto.appandroid");
			intent.putExtra("activityName", "com.galteto.appandroid.MainActivity");
		
        	cordova.getActivity().sendBroadcast(intent);

			// Reported once the install broadcast is sent; the install's own outcome is not
			// observed here.
			c_context.success("App actualizada con éxito");
		} catch (Exception ex) {
			Log.i(TAG, "Could not update", ex);
			c_context.error(ex.getMessage());
		}
	}
}
