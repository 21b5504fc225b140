/*
 * Tests ApkFileParser against fixture apks: the version code and name of a real apk, the fallback
 * values for a text file and for a missing path, signatures read from signed apks, set comparison
 * of signature arrays, and broken-apk detection. The class runs with the
 * MemoryMappedFileDataSource shadow so signature digests can be computed on the Robolectric host.
 */
package com.nearme.plugin.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.Signature;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

@Config(shadows = ShadowMemoryMappedFileDataSource.class)
public class ApkFileParserTest extends PluginTestBase {

    /**
     * The file has an .apk name but text content, so any rejection must come from what the file
     * contains.
     */
    private String textFile() throws IOException {
        File file = new File(ctx.getCacheDir(), "note.apk");
        Files.write(file.toPath(), "not an apk".getBytes());
        return file.getPath();
    }

    @Test
    public void versionOfAnApk() throws IOException {
        assertEquals(14, ApkFileParser.getVersionCode(ctx, fixture("game_14.apk")));
        assertEquals("1.14", ApkFileParser.getVersionName(ctx, fixture("game_14.apk")));

        // Both a text file and a nonexistent path must give VERION_INVALID and an empty name
        // rather than throwing.
        for (String notAnApk : new String[]{textFile(), fixture("missing.apk")}) {
            assertEquals(ApkFileParser.VERION_INVALID, ApkFileParser.getVersionCode(ctx, notAnApk));
            assertEquals("", ApkFileParser.getVersionName(ctx, notAnApk));
        }
    }

    @Test
    public void signaturesOfSignedApks() throws IOException {
        Signature[] keyA = ApkFileParser.getSignaure(ctx, fixture("game_11.apk"));
        assertTrue(keyA.length > 0);
        // Signatures from game_11 and game_14 match keyA, while those from other_14 and from the
        // text file do not.
        assertTrue(ApkFileParser.isSignaturesSame(keyA, ApkFileParser.getSignaure(ctx, fixture("game_14.apk"))));
        assertFalse(ApkFileParser.isSignaturesSame(keyA, ApkFileParser.getSignaure(ctx, fixture("other_14.apk"))));
        assertFalse(ApkFileParser.isSignaturesSame(keyA, ApkFileParser.getSignaure(ctx, textFile())));

        assertFalse(ApkFileParser.isApkFileBroken(ctx, fixture("game_14.apk")));
        assertTrue(ApkFileParser.isApkFileBroken(ctx, textFile()));
    }

    @Test
    public void signaturesCompareAsSetsAndNullMatchesNone() {
        Signature a = new Signature(new byte[]{1});
        Signature b = new Signature(new byte[]{2});
        // {a, b, a} against {b, a} is true, so order and duplicates are ignored; {a, b} against
        // {a} is false, so a subset is not enough.
        assertTrue(ApkFileParser.isSignaturesSame(new Signature[]{a, b, a}, new Signature[]{b, a}));
        assertFalse(ApkFileParser.isSignaturesSame(new Signature[]{a, b}, new Signature[]{a}));
        // Null on either side never matches, even against a non-empty array.
        assertFalse(ApkFileParser.isSignaturesSame(null, new Signature[]{a}));
        assertFalse(ApkFileParser.isSignaturesSame(new Signature[]{a}, null));
    }
}
