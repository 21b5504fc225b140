/*
 * Tests where PathUtils.getPluginInstallPath finds a plugin's installed apk. It first uses the
 * version stored in PluginFrameworkVersionSpUtils, then falls back to a game_<version>.apk file in
 * the private plugins directory. When neither exists it throws IOException.
 */
package com.nearme.plugin.framework;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;

import java.io.File;
import java.io.IOException;

public class PathUtilsTest extends PluginTestBase {

    private String installedApk(String name) throws IOException {
        // Canonical path of a name in the plugins directory, the form the lookup results are
        // compared against.
        return new File(ctx.getDir("plugins", Context.MODE_PRIVATE), name).getCanonicalPath();
    }

    @Test
    public void installPathComesFromTheVersionRecord() throws IOException {
        PluginFrameworkVersionSpUtils.getInstance(ctx).saveCurInstalledVersion("game.so", 12);
        assertEquals(installedApk("game_12.apk"), PathUtils.getPluginInstallPath(ctx, "game.so"));
    }

    @Test
    public void installPathWithoutRecordComesFromThePluginsFolder() throws IOException {
        new File(installedApk("game_13.apk")).createNewFile();
        assertEquals(installedApk("game_13.apk"), PathUtils.getPluginInstallPath(ctx, "game.so"));
    }

    @Test(expected = IOException.class)
    public void installPathOfAPluginNotInstalledThrows() throws IOException {
        PathUtils.getPluginInstallPath(ctx, "game.so");
    }
}
