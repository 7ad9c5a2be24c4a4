/*
 * Drives ApkPatch.patchAndUse and ApkPatch.test inside a launched Game, with patch files taken
 * from the stubs/host/patch folder. patchAndUse takes the library patch, the asset patch, the new
 * version and the old version, and returns 0 on success or -1 on failure. The tests check where
 * results land under the app's files directory, and that a failed update writes nothing outside
 * its folder.
 */
package com.github.zenrono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalvevel.lightteam.Game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ApkPatchTest {

    /**
     * Absolute path ending in a slash, so file names can be appended directly.
     */
    private static final String PATCHES = new File("stubs/host/patch").getAbsolutePath() + "/";

    @Test
    public void patchAndUseUnzipsTheNewVersionAndSwitchesToIt() throws Exception {
        Game game = new Game();
        // ApkPatch keeps its Context in a static field, so each test sets it before any call.
        ApkPatch.context = game.activity;
        File il2cpp = game.activity.getExternalFilesDir("il2cpp");
        // A placeholder file, so the check below can prove that a successful switch removes the
        // whole il2cpp folder.
        assertTrue(new File(il2cpp, "cache.bin").createNewFile());

        assertEquals(0, ApkPatch.patchAndUse(PATCHES + "armeabi-v7a_1.3.71_1.3.72.pat",
                PATCHES + "assets_bin_Data_1.3.71_1.3.72.pat", "1.3.72", "1.3.71"));
        File files = game.activity.getFilesDir();
        // The old version's library zip is kept under Zip/, named by ABI and old version.
        assertTrue(new File(files, "Zip/armeabi-v7a_1.3.71.zip").isFile());
        assertEquals("il2cpp 1.3.72\n", read(new File(files, "1.3.72/lib/libil2cpp.so.txt")));
        assertEquals("1.3.72\n", read(new File(files, "1.3.72/assets_bin_Data/Data/version.txt")));
        assertFalse(il2cpp.exists());

        // Missing patch files give -1, not an exception.
        assertEquals(-1, ApkPatch.patchAndUse(PATCHES + "missing.pat", PATCHES + "missing.pat", "1.3.73", "1.3.71"));
    }

    @Test
    public void testPatchesTheAppsOwnAssets() throws Exception {
        ApkPatch.context = new Game().activity;
        ApkPatch.test();
        assertTrue(new File(ApkPatch.context.getFilesDir(), "Zip/assets_bin_Data_2.0.06.zip").isFile());
    }

    @Test
    public void anEntryOutsideTheFolderIsRefusedAndTheUpdateFails() throws Exception {
        ApkPatch.context = new Game().activity;
        File files = ApkPatch.context.getFilesDir();
        File zip = new File(ApkPatch.context.getCacheDir(), "evil.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // The entry name climbs one level above the extraction folder.
            out.putNextEntry(new ZipEntry("../outside.txt"));
            out.write(1);
        }

        assertEquals(-1, ApkPatch.patchAndUse(zip.getPath(),
                PATCHES + "assets_bin_Data_1.3.71_1.3.72.pat", "1.4.00", "1.3.71"));
        // The refused entry must not have been written into the files directory.
        assertFalse(new File(files, "outside.txt").exists());
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
