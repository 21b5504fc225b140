/*
 * Parses apk files on disk with PackageManager.getPackageArchiveInfo and keeps each successful
 * result in a static map keyed by the path joined with the flag value. The signature, version and
 * broken-file checks all route through getPackageInfo, so a path and flag pair that parsed once is
 * served from the map afterwards. A failed parse is not stored and is retried on the next call.
 * Entries are never removed, so a file replaced at the same path keeps returning its first parsed
 * metadata.
 */
package com.nearme.plugin.framework;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * apk 文件相关获取
 */
public class ApkFileParser {
    /**
     * Returned by getVersionCode when the apk is missing or cannot be parsed.
     */
    public static final int VERION_INVALID = -1;
    /**
     * The key is the path with the flag appended as text, e.g. "/d/a.apk" with flag 64 gives
     * "/d/a.apk64". Flag 0 and GET_SIGNATURES therefore hold separate entries for the same file.
     */
    private static Map<String, PackageInfo> cacheForPackgeInfo = new HashMap<String, PackageInfo>();

    public static PackageInfo getPackageInfo(Context ctx, String path, int flag) {
        PackageInfo packageInfo = cacheForPackgeInfo.get(path + flag);
        // A cache hit is returned without checking that the file still exists. A miss on a missing
        // file returns null without calling PackageManager.
        if (null == packageInfo && new File(path).exists()) {
            PackageManager pm = ctx.getPackageManager();
            // 此方法比较耗时
            packageInfo = pm.getPackageArchiveInfo(path, flag);
            if (null != packageInfo) {
                cacheForPackgeInfo.put(path + flag, packageInfo);
            }
        }
        return packageInfo;
    }

    /**
     * Null when the apk is missing or unparsable; shares the GET_SIGNATURES cache entry with
     * isApkFileBroken.
     */
    public static Signature[] getSignaure(Context ctx, String apkPath) {
        PackageInfo packageInfo = getPackageInfo(ctx, apkPath, PackageManager.GET_SIGNATURES);
        if (null != packageInfo) {
            return packageInfo.signatures;
        }
        return null;
    }

    /**
     * A null array on either side (an unsigned or unparsable apk) never matches. Otherwise order
     * and duplicates are ignored, so [A, B, A] equals [B, A].
     */
    public static boolean isSignaturesSame(Signature[] signatures1, Signature[] signatures2) {
        if (signatures1 == null) {
            return false;
        }

        if (signatures2 == null) {
            return false;
        }

        HashSet<Signature> set1 = new HashSet<Signature>();
        for (Signature sig : signatures1) {
            set1.add(sig);
        }
        HashSet<Signature> set2 = new HashSet<Signature>();
        for (Signature sig : signatures2) {
            set2.add(sig);
        }
        // Set equality uses Signature's own equals and hashCode, so the arrays match when they
        // hold the same distinct signatures.
        return set1.equals(set2);
    }

    public static int getVersionCode(Context ctx, String apkPath) {
        int apkVerionCode = VERION_INVALID;
        try {
            PackageInfo packageInfo = getPackageInfo(ctx, apkPath, 0);
            // A null PackageInfo makes this field read throw NullPointerException, which the catch
            // turns into VERION_INVALID.
            apkVerionCode = packageInfo.versionCode;
        } catch (Exception e) {
            if (LogUtils.sDebug) {
                e.printStackTrace();
            }
        }
        return apkVerionCode;
    }

    public static String getVersionName(Context ctx, String apkPath) {
        String pluginVerionName = "";
        try {
            PackageInfo packageInfo = getPackageInfo(ctx, apkPath, 0);
            // Returns "" only when parsing fails; otherwise passes through the archive's
            // versionName, which can itself be null.
            pluginVerionName = packageInfo.versionName;
        } catch (Exception e) {
            if (LogUtils.sDebug) {
                e.printStackTrace();
            }
        }
        return pluginVerionName;
    }

    public static boolean isApkFileBroken(Context ctx, String filePath) {

        PackageInfo info = getPackageInfo(ctx, filePath, PackageManager.GET_SIGNATURES);
        // A parse that yields no applicationInfo counts as broken, the same as a failed parse.
        return info == null || info.applicationInfo == null ? true : false;
    }

}
