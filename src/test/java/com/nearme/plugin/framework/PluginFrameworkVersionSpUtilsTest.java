/*
 * Tests that PluginFrameworkVersionSpUtils keeps installed and update versions per plugin name and
 * returns Integer.MIN_VALUE when nothing is stored. It also checks that the values survive a fresh
 * singleton instance.
 */
package com.nearme.plugin.framework;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class PluginFrameworkVersionSpUtilsTest extends PluginTestBase {

    @Test
    public void versionsAreKeptInSharedPreferences() {
        PluginFrameworkVersionSpUtils sp = PluginFrameworkVersionSpUtils.getInstance(ctx);
        // Integer.MIN_VALUE means no stored version, and the installed and update versions are
        // kept apart.
        assertEquals(Integer.MIN_VALUE, sp.getCurInstalledVersion("game.so"));
        assertEquals(Integer.MIN_VALUE, sp.getUpdateVersion("game.so"));

        sp.saveCurInstalledVersion("game.so", 12);
        sp.saveUpdateVersion("game.so", 14);
        // a new instance reads them back from the app's SharedPreferences
        ReflectionHelpers.setStaticField(PluginFrameworkVersionSpUtils.class, "instance", null);
        sp = PluginFrameworkVersionSpUtils.getInstance(ctx);
        assertEquals(12, sp.getCurInstalledVersion("game.so"));
        assertEquals(14, sp.getUpdateVersion("game.so"));
        // Versions are keyed by plugin name, so chess.so still reads MIN_VALUE after game.so is
        // saved.
        assertEquals(Integer.MIN_VALUE, sp.getCurInstalledVersion("chess.so"));
    }
}
