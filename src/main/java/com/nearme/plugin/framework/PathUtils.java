/*
 * Builds file paths for plugin apks inside the app-private "plugins" directory, where plugin
 * "game.so" at version 3 lives at "game_3.apk", with "_temp" and "_update" suffixed siblings for
 * staging. The one-argument getPluginInstallPath finds the version first in a static cache, then
 * in the saved current version from PluginFrameworkVersionSpUtils, and finally by scanning the
 * directory with createPluginPattern. Both the version and the resolved path are cached in static
 * maps that are never cleared. Code that installs a new version must call updateVersionCache so
 * later lookups point at it.
 */
package com.nearme.plugin.framework;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PathUtils {

	/**
	 * Plugin name to the version last resolved or installed; a stored value is used without
	 * rechecking the preferences or the directory.
	 */
	private static Map<String, Integer> cacheForVersion = new HashMap<String, Integer>();
	/**
	 * Keyed by plugin name with the version appended as text, e.g. "game.so" and 3 give
	 * "game.so3".
	 */
	private static Map<String, String> cacheForPluginPath = new HashMap<String, String>();
	
	public static void updateVersionCache(String plugin, int version){
		cacheForVersion.put(plugin, version);
	}

	public static String getPluginInstallPath(Context ctx, String plugin)
			throws IOException {
        if (null == cacheForVersion.get(plugin)) {
            int version = PluginFrameworkVersionSpUtils.getInstance(ctx).getCurInstalledVersion(plugin);
            // Integer.MIN_VALUE means no version was ever saved, so the directory listing is the
            // fallback.
            if (Integer.MIN_VALUE == version) {
                Pattern pattern = createPluginPattern(plugin);
                File installDir = getPluginInstallDir(ctx);
                String[] fileNames = installDir.list();
                String matchedString = null;
                if (null != fileNames) {
                    for (String fileName : fileNames) {
                        Matcher match = pattern.matcher(fileName);
                        if (match.matches()) {
                            // For plugin "game.so" the pattern is "(game)_(\w+)(\.\w+)?", so
                            // "game_12.apk" yields "12". The first matching name in listing order
                            // wins.
                            matchedString = match.group(2);
                            break;
                        }
                    }
                }
                if (TextUtils.isEmpty(matchedString)) {
                    throw new IOException("未找到已安装的插件apk");
                } else {
                    // A token that is not a decimal number, such as "12ab", makes parseInt throw
                    // NumberFormatException. That is not an IOException, so it reaches the caller
                    // unchanged.
                    version = Integer.parseInt(matchedString);
                }
            }
            cacheForVersion.put(plugin, version);
        }
        // Unboxes the cached version and hands it to the overload that builds the concrete file
        // path.
        return getPluginInstallPath(ctx, plugin, cacheForVersion.get(plugin));
    }

	public static String getPluginInstallPath(Context ctx, String plugin,
			int version) throws IOException {
	    // Version-specific paths are cached, so canonicalisation runs once per plugin and version.
	    String targetPath = cacheForPluginPath.get(plugin + version);
	    if (TextUtils.isEmpty(targetPath)) {
            String fixedApkName = getNameExcludExtension(plugin) + "_" + version
                    + ".apk";
            File targetFile = new File(getPluginInstallDir(ctx), fixedApkName);
            // getCanonicalPath can throw IOException; nothing is cached when it does.
            targetPath = targetFile.getCanonicalPath();
            cacheForPluginPath.put(plugin + version, targetPath);
        }
		return targetPath;
	}

	public static String getPluginTempPath(Context ctx, String plugin,
			int version) {
		String path = null;
		try {
			// "_temp" goes after ".apk", e.g. "game_3.apk_temp". Null is returned if the install
			// path cannot be built.
			path = getPluginInstallPath(ctx, plugin, version) + "_temp";
		} catch (IOException e) {
		    e.printStackTrace();
		}
		return path;
	}

	public static String getPluginUpdatePath(Context ctx, String plugin,
			int version) {
		String path = null;
		try {
			// Same layout with "_update", e.g. "game_3.apk_update"; PluginLoader looks for
			// downloaded updates at this path.
			path = getPluginInstallPath(ctx, plugin, version) + "_update";
		} catch (IOException e) {
		    e.printStackTrace();
		}
		return path;
	}


	private static File getPluginInstallDir(Context ctx) {
		// Context.getDir creates the directory when it is absent.
		return ctx.getDir("plugins", Context.MODE_PRIVATE);
	}

	public static String getLibPath(Context ctx) throws IOException {
		return ctx.getDir("lib", Context.MODE_PRIVATE)
				.getCanonicalPath();
	}

    public static String getOptimizedDexPath(Context ctx) throws IOException {
        return ctx.getDir("odex", Context.MODE_PRIVATE)
                .getCanonicalPath();
    }

	/**
	 * Cuts at the last dot only, so "a.b.so" becomes "a.b". Null, empty and dotless names come
	 * back unchanged.
	 */
	public static String getNameExcludExtension(String plugin){
	    String result = plugin;
	    if (!TextUtils.isEmpty(plugin)) {
	        int pos = plugin.lastIndexOf('.');
	        if (pos != -1) {
	            result = plugin.substring(0, pos);
	        }
	    }
	    return result;
	}
	
	/**
	*获取插件安装名字，提取出 name 和 version 字段
	*/
	public static Pattern createPluginPattern(String plugin) {
		// Group 1 is the base name, group 2 the version token and group 3 an optional extension.
		// The base name is inserted without quoting, so any dot left in it matches any character.
		return Pattern.compile("(" + getNameExcludExtension(plugin)
				+ ")_(\\w+)(\\.\\w+)?");
	}
}
