/*
 * Tests PluginLoader.installPlugin end to end on the app's private plugins and lib directories.
 * The cases cover a first install from the bundled asset, replacing an older apk, moving a
 * downloaded update into place, and refusing an asset or update that is not newer than the
 * installed apk. Native libraries are chosen by ABI. Each test sets up files and stored versions
 * and calls install, then checks the status code, the apk names left in plugins, the stored
 * versions and the extracted libs.
 */
package com.nearme.plugin.framework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

public class PluginLoaderTest extends PluginTestBase {

    /**
     * File.list gives no fixed order, so names are sorted before they are compared as arrays.
     */
    private String[] sortedFiles(String dir) {
        String[] names = ctx.getDir(dir, Context.MODE_PRIVATE).list();
        Arrays.sort(names);
        return names;
    }

    private int install() {
        return PluginLoader.installPlugin(ctx, "game.so", null, true);
    }

    private void copyFixture(String name, String destPath) throws IOException {
        Files.copy(new File(fixture(name)).toPath(), new File(destPath).toPath());
    }

    @Test
    public void firstInstallCopiesTheAssetAndExtractsTheDeviceAbiLibs() throws IOException {
        // A leftover dex for version 11 in the optimized dex directory, which a first install must
        // remove.
        File odexLeftover = new File(PathUtils.getOptimizedDexPath(ctx), "game_11.dex");
        odexLeftover.createNewFile();

        assertEquals(PluginLoader.INSTALL_STATUS_REINSTALL, install());

        // Only game_12.apk remains, so the asset is installed under its version code 12, and both
        // stored versions are set to 12.
        assertArrayEquals(new String[]{"game_12.apk"}, sortedFiles("plugins"));
        assertEquals(12, ApkFileParser.getVersionCode(ctx, PathUtils.getPluginInstallPath(ctx, "game.so")));
        PluginFrameworkVersionSpUtils sp = PluginFrameworkVersionSpUtils.getInstance(ctx);
        assertEquals(12, sp.getCurInstalledVersion("game.so"));
        assertEquals(12, sp.getUpdateVersion("game.so"));
        // Build.CPU_ABI is armeabi-v7a
        assertArrayEquals(new String[]{"libgame.so"}, sortedFiles("lib"));
        // The stale game_11.dex is gone after the install.
        assertFalse(odexLeftover.exists());
    }

    @Test
    public void newerAssetReplacesTheOlderInstalledApk() throws IOException {
        // Version 11 is installed and recorded, and installing the game_12.so asset replaces it,
        // leaving only game_12.apk.
        copyFixture("game_11.apk", PathUtils.getPluginInstallPath(ctx, "game.so", 11));
        PluginFrameworkVersionSpUtils.getInstance(ctx).saveCurInstalledVersion("game.so", 11);

        assertEquals(PluginLoader.INSTALL_STATUS_REINSTALL,
                PluginLoader.installPlugin(ctx, "game.so", "game_12.so", false));

        assertArrayEquals(new String[]{"game_12.apk"}, sortedFiles("plugins"));
    }

    @Test
    public void assetNotNewerThanTheInstalledApkFailsAndKeepsIt() throws IOException {
        // game_14.apk sits under the version 11 name while 11 is recorded, and the version 12
        // asset is not newer than the file's real version code 14. The install therefore fails and
        // the file stays.
        copyFixture("game_14.apk", PathUtils.getPluginInstallPath(ctx, "game.so", 11));
        PluginFrameworkVersionSpUtils.getInstance(ctx).saveCurInstalledVersion("game.so", 11);

        assertEquals(PluginLoader.INSTALL_STATUS_FAILED, install());

        assertArrayEquals(new String[]{"game_11.apk"}, sortedFiles("plugins"));
    }

    @Test
    public void downloadedUpdateIsMovedIntoPlace() throws IOException {
        install();
        // An update file for version 14, plus the stored update version, makes the next install
        // move it into plugins and record 14 as installed.
        copyFixture("game_14.apk", PathUtils.getPluginUpdatePath(ctx, "game.so", 14));
        PluginFrameworkVersionSpUtils.getInstance(ctx).saveUpdateVersion("game.so", 14);

        assertEquals(PluginLoader.INSTALL_STATUS_REINSTALL, install());

        assertArrayEquals(new String[]{"game_14.apk"}, sortedFiles("plugins"));
        assertEquals(14, PluginFrameworkVersionSpUtils.getInstance(ctx).getCurInstalledVersion("game.so"));
        // After the move, the lookup without a version resolves to the version 14 path.
        assertEquals(PathUtils.getPluginInstallPath(ctx, "game.so", 14), PathUtils.getPluginInstallPath(ctx, "game.so"));
    }

    @Test
    public void updateNotNewerThanTheInstalledApkFailsAndKeepsIt() throws IOException {
        install();
        // The version 14 update slot holds game_11.apk, which is older than the installed 12, so
        // the install fails and the installed apk stays.
        copyFixture("game_11.apk", PathUtils.getPluginUpdatePath(ctx, "game.so", 14));
        PluginFrameworkVersionSpUtils.getInstance(ctx).saveUpdateVersion("game.so", 14);

        assertEquals(PluginLoader.INSTALL_STATUS_FAILED, install());

        assertTrue(new File(PathUtils.getPluginInstallPath(ctx, "game.so")).exists());
    }

    @Test
    public void nothingNewerIsAlreadyInstalled() {
        install();
        // A second install with nothing newer available reports INSTALL_STATUS_ALREADY_INSTALLED.
        assertEquals(PluginLoader.INSTALL_STATUS_ALREADY_INSTALLED, install());
    }

    @Test(expected = RuntimeException.class)
    public void noAssetAndNothingInstalledThrows() {
        // chess.so has no asset and nothing installed, so installPlugin throws instead of
        // returning a status.
        PluginLoader.installPlugin(ctx, "chess.so", null, false);
    }

    @Test
    public void assetWinsOverAnUpdateOfTheSameVersion() throws IOException {
        String updatePath = PathUtils.getPluginUpdatePath(ctx, "game.so", 12);
        // The update has version 12, equal to the asset's. The install still reports REINSTALL,
        // installs version 12, and leaves the update file where it was.
        copyFixture("assets/nearme/game_12.so", updatePath);
        PluginFrameworkVersionSpUtils.getInstance(ctx).saveUpdateVersion("game.so", 12);

        assertEquals(PluginLoader.INSTALL_STATUS_REINSTALL, install());

        assertTrue(new File(updatePath).exists());
        assertTrue(new File(PathUtils.getPluginInstallPath(ctx, "game.so", 12)).exists());
    }

    @Test
    public void libsOfCpuAbi2AreExtractedWhenTheApkLacksCpuAbi() {
        // With CPU_ABI set to arm64-v8a, which the apk has no libs for, the libs for CPU_ABI2,
        // x86, are extracted instead.
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "arm64-v8a");
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI2", "x86");

        install();

        assertArrayEquals(new String[]{"libgame_x86.so"}, sortedFiles("lib"));
    }
}
