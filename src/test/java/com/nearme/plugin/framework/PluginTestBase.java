/*
 * Library state is reset by reflection using field names. Renaming instance, cacheForVersion,
 * cacheForPluginPath or cacheForPackgeInfo in the library breaks every test during setup.
 */
package com.nearme.plugin.framework;

import android.content.Context;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Map;

/**
 * The app's Context from Robolectric, and the library's static state cleared before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PluginTestBase {
    protected Context ctx;

    @Before
    public void resetStaticState() {
        ctx = RuntimeEnvironment.getApplication();
        // Nulling the singleton makes the next getInstance build a new one, so no test sees an
        // instance created by an earlier test.
        ReflectionHelpers.setStaticField(PluginFrameworkVersionSpUtils.class, "instance", null);
        clear(PathUtils.class, "cacheForVersion");
        clear(PathUtils.class, "cacheForPluginPath");
        clear(ApkFileParser.class, "cacheForPackgeInfo");
    }

    private static void clear(Class<?> owner, String cacheName) {
        // Each cache is cleared in place rather than replaced, so the field must hold a non-null
        // Map.
        ReflectionHelpers.<Map<?, ?>>getStaticField(owner, cacheName).clear();
    }

    /** A file that make-fixtures.sh built. */
    protected static String fixture(String name) {
        // The relative path resolves against the working directory, so tests must run from where
        // target/fixtures exists.
        return new File("target/fixtures", name).getAbsolutePath();
    }
}
