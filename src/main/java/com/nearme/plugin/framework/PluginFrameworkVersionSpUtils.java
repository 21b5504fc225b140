/*
 * Persists two int records per plugin in the private "plugin_framework" preferences: the installed
 * version and the pending update version, each keyed by a prefix plus the plugin name. One lazily
 * created instance holds a single editor shared by both setters. Reads return Integer.MIN_VALUE
 * when nothing was saved.
 */
package com.nearme.plugin.framework;

import android.content.Context;
import android.content.SharedPreferences;

public class PluginFrameworkVersionSpUtils {
    public static final String SP_NAME = "plugin_framework";
    public static final String CUR_VERION_KEY_PREFIX = "cur_version_of_";
    public static final String UPDATE_VERION_KEY_PREFIX = "update_version_of_";

    /**
     * Created with double-checked locking; the Context passed on the first call decides which
     * preferences are used from then on.
     */
    private static PluginFrameworkVersionSpUtils instance;
    private SharedPreferences sp;
    private SharedPreferences.Editor editor;

    private PluginFrameworkVersionSpUtils(Context context) {
        sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        editor = sp.edit();
    }

    public static PluginFrameworkVersionSpUtils getInstance(Context context) {
        if (null == instance) {
            synchronized (PluginFrameworkVersionSpUtils.class) {
                if (null == instance) {
                    instance = new PluginFrameworkVersionSpUtils(context);
                }
            }
        }
        return instance;
    }

    public boolean saveCurInstalledVersion(String plugin, int curVersion) {
        editor.putInt(CUR_VERION_KEY_PREFIX + plugin, curVersion);
        // commit writes synchronously and returns false if the write did not persist.
        return editor.commit();
    }

    public int getCurInstalledVersion(String plugin) {
        // The key looks like "cur_version_of_game.so"; MIN_VALUE marks a plugin never installed.
        return sp.getInt(CUR_VERION_KEY_PREFIX + plugin, Integer.MIN_VALUE);
    }

    public boolean saveUpdateVersion(String plugin, int updateVersion) {
        editor.putInt(UPDATE_VERION_KEY_PREFIX + plugin, updateVersion);
        return editor.commit();
    }

    public int getUpdateVersion(String plugin) {
        return sp.getInt(UPDATE_VERION_KEY_PREFIX + plugin, Integer.MIN_VALUE);
    }
}
