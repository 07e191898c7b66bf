/*
 * Sets up process-wide state at startup and holds the HomeEngine that activities share. onCreate
 * resets the HTTP session id and prepares the "data" and "httpcache" folders under the app's
 * internal files directory.
 */
package bobo.activity;

import android.app.Application;

import bobo.engine.FileEngine;
import bobo.engine.HttpCacheManager;
import bobo.engine.HttpEngine;
import bobo.functionEngine.HomeEngine;

import java.io.File;

public class BoboApplication extends Application {
	/**
	 * Set and read by activities through getApplication(); it stays null until some code calls
	 * setHomeEngine.
	 */
	private HomeEngine mHomeEngine;

	public void setHomeEngine(HomeEngine homeEngine) {
		this.mHomeEngine = homeEngine;
	}

	public HomeEngine getHomeEngine() {
		return this.mHomeEngine;
	}

	@Override
	public void onCreate() {
		HttpEngine.X_SID = "";
		createLocaFileFolder();
		createHttpCacheFolder();
	}

	// 创建文文本本地存储文件夹

	private void createLocaFileFolder() {
		String cachData = getFilesDir()+ File.separator + "data";
		FileEngine.createFolder(cachData);
	}

	// 创建HTTP文本缓存存储文件夹

	private void createHttpCacheFolder() {
		String cacheFolder = getFilesDir() + File.separator + "httpcache";
		// Outdated cache files are removed before the cache folder is ensured to exist.
		HttpCacheManager.removeOutdateFile(this);
		FileEngine.createFolder(cacheFolder);
	}

}
