/*
 * At startup the activity copies bundled database assets from "www/data" into the app's databases
 * folder and prunes older database files there. It copies bundled images into a cache folder only
 * when no file named after DB_VERSION exists in that databases folder. It then loads the Cordova
 * start page. prepareDatabase runs before loadUrl, so the files are in place when the web content
 * opens.
 */
package com.pelravia.toefl;

import android.annotation.SuppressLint;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.cordova.CordovaActivity;

@SuppressLint("SdCardPath")
public class MainActivity extends CordovaActivity {
	public static String packageName = "";
	/**
	 * Serves both as the name of the marker file checked in the databases folder and as the
	 * substring that protects current database files from removal.
	 */
	public static final String DB_VERSION = "1.1.5";
	public static final String user_data = "userdata.sqlite";
	public static final String userinfo_data = "userinfo.sqlite";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		packageName = getPackageName();
		prepareDatabase();

		loadUrl(launchUrl);
	}

	/***
	 * Init database Check the database files
	 */
	public void prepareDatabase() {
		Log.w("tag", "prepareDatabase");
		String dbPath = "/data/data/" + packageName + "/databases/";
		File versionFile = new File(dbPath + DB_VERSION);
		boolean isUpgrade=false;
		if (!versionFile.exists()) {
			isUpgrade=true;
		}
		copyFileOrDir("www/data", dbPath, true);
		String root = this.getFilesDir().getPath();
		// For example, a files dir of "/data/user/0/pkg/files" has no "sdcard", so root becomes
		// "/data/user/0/pkg/files/files/cache/".
		if (root.contains("sdcard")) {
			root = root + "/Android/data/" + packageName + "/cache/";
		} else {
			root = root + "/files/cache/";
		}
		String mediaDir = root + "multimedia/images/";
		// Images are only copied when the current database version is not yet present
		if (isUpgrade){
			copyFileOrDir("www/multimedia/images", mediaDir,false);
		}
	}

	public void copyFileOrDir(String path, String targetPath,boolean isRemoveOldDb) {
		AssetManager assetManager = this.getAssets();
		String assets[] = null;
		try {
			assets = assetManager.list(path);
			// AssetManager.list gives an empty array for a plain file or a missing path, so
			// nothing is copied then.
			Log.w("tag", "assets.length: " + assets.length);
			if (assets.length > 0) {
				File dir = new File(targetPath);
				if (!dir.exists())
					dir.mkdirs();
				for (int i = 0; i < assets.length; ++i) {
					// Existence is checked by asset name in the app's database path, not in
					// targetPath, and existing files are never overwritten.
					File dbFile = this.getDatabasePath(assets[i]);
					if (!dbFile.exists()) {
						copyFile(path + "/" + assets[i], targetPath);						
					} else {
						Log.w("tag", "dbFile.exists()");
					}
				}
				if(isRemoveOldDb){
					// Runs on every start, not only on upgrade.
					removeOldFiles(dir);
				}				
			}
		} catch (IOException ex) {
			Log.e("tag", "I/O Exception", ex);
		}
	}
	private void removeOldFiles(File databasesFolder) {
		if(databasesFolder.isDirectory()){
			File[] databases = databasesFolder.listFiles();
			for(File oldDatabase : databases){
				// For example, "words_1.1.4.sqlite" is deleted, while "words_1.1.5.sqlite",
				// "userdata.sqlite" and non-".sqlite"/".db" files are kept.
				if(!oldDatabase.getName().contains(DB_VERSION) && !oldDatabase.getName().equals(user_data) && !oldDatabase.getName().equals(userinfo_data)){
					if(oldDatabase.getName().endsWith(".sqlite") || oldDatabase.getName().endsWith(".db")){
						oldDatabase.delete();
					}
				}
			}
		}
	}

	private void copyFile(String filename, String targetPath) {
		Log.w("tag", "copyFile: " + filename + " to: " + targetPath);
		AssetManager assets = this.getAssets();
		// Keeps the last path segment, so targetPath must end with "/". For example,
		// "www/data/a.sqlite" becomes targetPath + "a.sqlite".
		String newFileName = targetPath
				+ (filename.contains("/") ? filename.substring(filename
						.lastIndexOf("/") + 1) : filename);
		try (InputStream in = assets.open(filename);
				OutputStream out = new FileOutputStream(newFileName)) {
			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			out.flush();
		} catch (Exception e) {
			Log.e("tag", e.getMessage());
			// A partial copy would pass the exists check on the next start
			new File(newFileName).delete();
		}

	}
}
