/*
 * Installs a plugin apk into the private plugins directory, taking it either from the app's
 * assets/nearme folder or from a saved update file, whichever has the higher version. The public
 * installPlugin reads the current and update versions from PluginFrameworkVersionSpUtils and
 * matches asset names with PathUtils.createPluginPattern. It then delegates to the private
 * installPlugin for assets or to updatePlugin for the update file. Both compare apk versionCodes
 * through verifyPlugin before handing off to realInstall. realInstall moves the file into place,
 * records the version in the PathUtils cache and the preferences, optionally extracts native
 * libraries and empties the odex directory. After a successful reinstall the public entry point
 * deletes the previous version's apk.
 */
package com.nearme.plugin.framework;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

@SuppressLint("NewApi")
public class PluginLoader {

    private static final String TAG = "PluginLoader";
    /**
     * Asset subfolder holding plugin apks; getAbsoluteName prefixes it, and it is listed whole
     * when no single asset name can be opened.
     */
    private static final String PLUGIN_FOLDER = "nearme";

    /**
     * Returned when no install was attempted successfully, including when the chosen source failed
     * to install.
     */
    public static int INSTALL_STATUS_FAILED = 0;

    /**
     * Returned when neither the asset nor the update file carries a version above the saved one.
     */
    public static int INSTALL_STATUS_ALREADY_INSTALLED = 1;

    /**
     * Returned when a new apk was put in place.
     */
    public static int INSTALL_STATUS_REINSTALL = 2;

    /**
     * Throws RuntimeException when no asset matches and no version was ever installed, and again
     * if the asset branch is chosen without a matched asset name.
     */
    public static synchronized int installPlugin(Context ctx, String plugin,
                                                 String assetFileName, boolean needExtractSolibs) {
        long time1 = System.currentTimeMillis();
        int installStatus = INSTALL_STATUS_FAILED;

        // 插件在assets下的实际文件名，可能包含版本等其他信息
        String simpleName = null;
        String matchedVersion = null;
        // assets/nearme 下的所有文件名数组
        String[] allAssertFiles = null;
        // For plugin "game.so" this accepts asset names like "game_5.so", capturing the version
        // "5".
        Pattern pattern = PathUtils.createPluginPattern(plugin);
        if (!TextUtils.isEmpty(assetFileName)) {
            try {
                // 检查下是否存在，可以减少list耗时
                // 注意加了assets/nearme/前缀
                ctx.getAssets().open(getAbsoluteName(assetFileName)).close();
                allAssertFiles = new String[]{assetFileName};
            } catch (IOException e) {

            }
        }
        // Reached when no asset name was given or the named asset could not be opened. A failed
        // listing leaves the array null, so no asset version is found.
        if (null == allAssertFiles) {
            try {
                allAssertFiles = ctx.getAssets().list(
                        PLUGIN_FOLDER);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (null != allAssertFiles) {
            for (String name : allAssertFiles) {
                Matcher match = pattern.matcher(name);
                if (match.matches()) {
                    // e.g. "game_5.so" gives simpleName "game_5.so" and version "5"; only the
                    // first matching name is used.
                    simpleName = match.group(0);
                    matchedVersion = match.group(2);
                    break;
                }
            }
        }
        int curVersion = PluginFrameworkVersionSpUtils.getInstance(ctx).getCurInstalledVersion(plugin);
        int assertVersion = Integer.MIN_VALUE;
        if (null != matchedVersion) {
            // A non-numeric version token makes parseInt throw NumberFormatException out of this
            // method.
            assertVersion = Integer.parseInt(matchedVersion);
        } else {
            // With no matching asset but an installed version, assertVersion stays MIN_VALUE, so
            // only an update file can trigger a reinstall.
            if (Integer.MIN_VALUE == curVersion) {
                // 抛出异常，提醒开发者自己检查下
                throw new RuntimeException(
                        "请检查 apk assets/nearme目录下是否正确放置了oppo_game_service_xxx.so包。");
            }
        }
        // An unset update version is MIN_VALUE, which still yields a path with that number in its
        // file name. If no file exists at the computed path, updateVersion is reset to MIN_VALUE
        // so it cannot win the comparison below.
        int updateVersion = PluginFrameworkVersionSpUtils.getInstance(ctx).getUpdateVersion(plugin);
        String updatePath = PathUtils.getPluginUpdatePath(ctx, plugin,
                updateVersion);
        if (!TextUtils.isEmpty(updatePath)) {
            File updateFile = new File(updatePath);
            if (!updateFile.exists()) {
                updateVersion = Integer.MIN_VALUE;
            }
        }
        // Example: current 3, asset 5, update 4 installs from assets. Current 3, asset 5, update 7
        // installs the update. A tie between asset and update goes to the asset.
        if (updateVersion > curVersion || assertVersion > curVersion) {
            boolean isReinstallSuccess = false;
            if (assertVersion < updateVersion) {
                LogUtils.log(TAG, "installPlugin from update curVersion = " + curVersion + " updateVersion = " + updateVersion);
                isReinstallSuccess = updatePlugin(ctx, plugin, curVersion,
                        updateVersion, true);
            } else {
                LogUtils.log(TAG, "installPlugin from assert curVersion = " + curVersion + " assertVersion = " + assertVersion);
                if (TextUtils.isEmpty(simpleName)) {
                    // 抛出异常，提醒开发者自己检查下
                    throw new RuntimeException(
                            "请检查 apk assets/nearme目录下是否正确放置了oppo_game_service_xxx.so包。");
                }
                isReinstallSuccess = installPlugin(ctx, simpleName, plugin,
                        curVersion, assertVersion, needExtractSolibs);

            }
            if (isReinstallSuccess) {
                installStatus = INSTALL_STATUS_REINSTALL;
                // Skipped on a first install. In this branch the new version is always above
                // curVersion, so the deleted path never equals the one just installed.
                if (Integer.MIN_VALUE != curVersion) {
                    // 删除老插件
                    try {
                        File oldFile = new File(
                                PathUtils.getPluginInstallPath(ctx, plugin,
                                        curVersion));
                        oldFile.delete();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            LogUtils.log(TAG, "installPlugin already installed curVersion = " + curVersion);
            // Also the result when no matching asset or update file is present but a version is
            // recorded.
            installStatus = INSTALL_STATUS_ALREADY_INSTALLED;
        }
        long time2 = System.currentTimeMillis();
        LogUtils.log(TAG, "installPlugin status = " + installStatus + " time cost is = " + (time2 - time1));
        return installStatus;
    }

    /**
     * The asset is copied to a temp path first, so a failed copy leaves the installed apk
     * untouched. It is then installed only if nothing is installed or the installed apk's
     * versionCode is not at least the new one; otherwise the temp file is removed and false is
     * returned.
     */
    private static synchronized boolean installPlugin(Context ctx,
                                                      String realName, String plugin, int curVersion, int installVersion, boolean needExtractSolibs) {
        boolean success = false;
        InputStream is = null;
        try {
            is = ctx.getAssets().open(getAbsoluteName(realName));
            String tempPath = PathUtils.getPluginTempPath(ctx, plugin,
                    installVersion);
            // Clears any leftover temp file from an earlier attempt before copying.
            FileUtil.safelyDeleteFile(tempPath);
            success = FileUtil.copyFile(is, tempPath);
            if (success) {
                // With curVersion MIN_VALUE this path carries that number in its file name, but
                // the check below short-circuits before reading it.
                String oldPath = PathUtils.getPluginInstallPath(ctx, plugin,
                        curVersion);
                // 确认一下assets下要安装的插件版本是不是最新的
                // oldPath 不存在 或者 oldPath 存在，并且tempPath版本大于oldPath
                // 才需要更新
                if (Integer.MIN_VALUE == curVersion
                        || !verifyPlugin(ctx, oldPath, tempPath)) {
                    // verifyPlugin returns false when either apk cannot be parsed, so an
                    // unreadable installed apk is replaced as well.
                    String finalInstallPath = PathUtils
                            .getPluginInstallPath(ctx, plugin, installVersion);
                    // realInstall moves the temp file to the final install path for
                    // installVersion.
                    success = realInstall(ctx, finalInstallPath, tempPath,
                            plugin, installVersion, needExtractSolibs);
                } else {
                    FileUtil.safelyDeleteFile(tempPath);
                    success = false;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A missing asset or an unresolvable install path ends here and reports failure.
            success = false;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return success;
    }

    /**
     * Returns false without installing when the installed apk's versionCode is already at least the
     * update's, and when the update file does not exist.
     */
    private static boolean updatePlugin(Context ctx, String plugin,
                                        int curVersion, int installVersion, boolean needExtractSolibs) {
        String updatePath = PathUtils.getPluginUpdatePath(ctx, plugin,
                installVersion);
        File updateFile = new File(updatePath);
        if (updateFile.exists()) {
            try {

                String oldPath = PathUtils.getPluginInstallPath(ctx, plugin,
                        curVersion);
                // The installed apk's path uses curVersion. If that file is absent or unparsable,
                // verifyPlugin returns false and the update goes ahead.
                if (verifyPlugin(ctx, oldPath, updatePath)) {
                    return false;
                }
                String finalInstallPath = PathUtils.getPluginInstallPath(ctx,
                        plugin, installVersion);
                // The update file itself is moved into place, so on success it no longer sits at
                // updatePath.
                return realInstall(ctx, finalInstallPath, updatePath, plugin,
                        installVersion, needExtractSolibs);
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    /**
     * Any file at destPath is removed first. srcPath is then renamed onto it; if rename fails, as
     * it does across file systems, the file is copied and the source is deleted. On success the
     * version goes to the PathUtils cache and to both preference keys before lib extraction, so
     * those records stay saved even if extraction returns false.
     */
    private synchronized static boolean realInstall(Context ctx,
                                                    String destPath, String srcPath, String plugin, int version, boolean needExtractSolibs) {
        boolean success = false;
        try {
            File newInstallFile = new File(destPath);
            FileUtil.safelyDeleteFile(newInstallFile);
            File srcFile = new File(srcPath);
            if (srcFile.exists()) {
                success = srcFile.renameTo(newInstallFile);
                if (!success) {
                    success = FileUtil.copyFile(srcPath, destPath);
                    if (success) {
                        srcFile.delete();
                    }
                }
            }
            if (success) {
                // 安装ok，更新sp
                PathUtils.updateVersionCache(plugin, version);
                PluginFrameworkVersionSpUtils.getInstance(ctx).saveCurInstalledVersion(plugin, version);
                // Setting the update version equal to the installed one keeps the next
                // installPlugin call from treating the same update as newer.
                PluginFrameworkVersionSpUtils.getInstance(ctx).saveUpdateVersion(plugin, version);
                // 提取lib下的so
                try {

                    if (needExtractSolibs) {
                        String libPath = PathUtils.getLibPath(ctx);
                        // When libs are requested, the method's result becomes the extraction
                        // result.
                        success = extractLibs(destPath, libPath);
                    }
                    // 删除优化后的dex文件
                    String pluginOdexPath = PathUtils.getOptimizedDexPath(ctx);
                    File pluginOdexDirFile = new File(pluginOdexPath);
                    if (pluginOdexDirFile.exists()) {
                        // listFiles returns null on an I/O error. The NullPointerException from
                        // iterating it is caught below and does not change success.
                        File[] cacheFileList = pluginOdexDirFile.listFiles();
                        for (File cacheFile : cacheFileList) {
                            FileUtil.safelyDeleteFile(cacheFile);
                        }
                    }
                } catch (NullPointerException exception) {
                    exception.printStackTrace();
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Only failures while placing the file reach here; the lib and odex steps catch their
            // own exceptions.
            success = false;
        }
        return success;
    }

    /**
     * Returns true when the new apk is not newer than the installed one, meaning no install is
     * needed. For example, old 10 and new 10 gives true, while an unreadable old apk (-1) gives
     * false.
     */
    private static boolean verifyPlugin(Context ctx, String oldPath,
                                        String newPath) {
        int oldVersionCode = ApkFileParser.getVersionCode(ctx, oldPath);
        int newVersionCode = ApkFileParser.getVersionCode(ctx, newPath);
        if (ApkFileParser.VERION_INVALID != oldVersionCode
                && ApkFileParser.VERION_INVALID != newVersionCode
                && newVersionCode <= oldVersionCode) {
            return true;
        }
        return false;
    }

    /**
     * 解压apk中选定abi目录下的so到目标目录
     */
    private static boolean extractLibs(String srcFile, String targetFolder) {
        long time1 = System.currentTimeMillis();
        boolean isSuccess = true;
        // Entry names are appended directly to this folder, so it must end with a separator.
        if (!targetFolder.endsWith(File.separator)) {
            targetFolder += File.separator;
        }
        ZipFile zipFile = null;
        ZipEntry zipEntry = null;
        // 第一遍确定要提取的abi目录，第二遍提取该目录下的文件
        String currentCpuAbi = null;
        try {
            {
                // 第一遍查找适合当前设备的abi目录
                zipFile = new ZipFile(srcFile);
                Enumeration<?> entries = zipFile.entries();
                while (entries.hasMoreElements()) {
                    zipEntry = (ZipEntry) entries.nextElement();
                    String entryName = zipEntry.getName();
                    if (entryName.endsWith(File.separator)) {
                        // 如果是目录，过滤
                        continue;
                    }
                    File targetFile = new File(targetFolder + entryName);
                    File parentFile = targetFile;
                    // Walks from the entry's target file up through every ancestor, including the
                    // components of targetFolder itself, comparing each folder name with the ABI
                    // candidates.
                    while (parentFile != null) {
                        // A match on the primary ABI replaces any earlier choice and ends the walk
                        // for this entry; later entries cannot swap it for a fallback. Example:
                        // primary "armeabi-v7a", secondary "armeabi", with "lib/armeabi/a.so"
                        // listed first, sets "armeabi" and then overrides it with "armeabi-v7a".
                        if (parentFile.getName().equals(Build.CPU_ABI)) {
                            currentCpuAbi = Build.CPU_ABI;
                            break;
                        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1
                                && parentFile.getName()
                                .equals(Build.CPU_ABI2)
                                && currentCpuAbi == null) {
                            currentCpuAbi = Build.CPU_ABI2;
                            // continue re-tests the same folder; now that a choice is set, only
                            // the primary check can match, and the walk then moves up.
                            continue;
                        } else if (Build.CPU_ABI.equals("x86")
                                && currentCpuAbi == null
                                && (parentFile.getName()
                                .equals("armeabi") || parentFile
                                .getName().equals("armeabi-v7a"))) {
                            // On an x86 device with nothing chosen yet, an ARM folder is accepted
                            // as a fallback; whichever appears first in the archive is kept.
                            currentCpuAbi = parentFile.getName();
                            continue;
                        }
                        parentFile = parentFile.getParentFile();
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            // An unreadable archive marks failure and skips the second pass.
            isSuccess = false;
        } finally {
            try {
                if (zipFile != null) {
                    zipFile.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        zipFile = null;
        try {
            {
                // 第二遍提取选定abi目录下的文件
                if (isSuccess && currentCpuAbi != null) {
                    // Reopened for the second pass. If no ABI folder was found, nothing is
                    // extracted and the result stays true.
                    zipFile = new ZipFile(srcFile);
                    final int bufferSize = 4096;
                    // One buffer is reused for every extracted entry.
                    byte[] buffer = new byte[bufferSize];
                    Enumeration<?> entries = zipFile.entries();
                    while (entries.hasMoreElements()) {
                        zipEntry = (ZipEntry) entries.nextElement();
                        String entryName = zipEntry.getName();
                        if (entryName.endsWith(File.separator)) {
                            // 如果是目录，过滤
                            continue;
                        }
                        File targetFile = new File(targetFolder + entryName);
                        boolean isCurrentCpuAbi = false;
                        File parentFile = targetFile;
                        // 去掉目录层级，只保留文件名
                        int index = entryName.lastIndexOf(File.separator);
                        if (index != -1) {
                            entryName = entryName.substring(index + 1);
                        }
                        targetFile = new File(targetFolder + entryName);
                        // The ABI check still uses the full entry path held in parentFile, not the
                        // flattened name.
                        while (parentFile != null) {
                            if (parentFile.getName().equals(currentCpuAbi)) {
                                isCurrentCpuAbi = true;
                                break;
                            }
                            parentFile = parentFile.getParentFile();
                        }
                        if (isCurrentCpuAbi) {
                            // Creates targetFolder itself, since every flattened file sits
                            // directly in it.
                            targetFile.getParentFile().mkdirs();
                            FileOutputStream fos = null;
                            InputStream zin = null;
                            try {
                                zin = zipFile.getInputStream(zipEntry);
                                fos = new FileOutputStream(targetFile);
                                int size = 0;
                                while ((size = zin.read(buffer)) > 0) {
                                    fos.write(buffer, 0, size);
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                                isSuccess = false;
                            } finally {
                                if (fos != null) {
                                    try {
                                        fos.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (null != zin) {
                                    try {
                                        zin.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            // Extraction stops at the first entry that fails; files already
                            // written are left in place.
                            if (!isSuccess)
                                break;
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            isSuccess = false;
        } finally {
            try {
                if (zipFile != null) {
                    zipFile.close();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        long time2 = System.currentTimeMillis();
        LogUtils.log(TAG, "PluginLoader extractLibs time cost is : " + (time2 - time1));
        return isSuccess;
    }

    /**
     * 获取插件在assets下的相对路径
     */
    private static String getAbsoluteName(String relativeName) {
        // e.g. "game_5.so" becomes "nearme/game_5.so", the form AssetManager.open expects.
        return PLUGIN_FOLDER + File.separator + relativeName;
    }
}
