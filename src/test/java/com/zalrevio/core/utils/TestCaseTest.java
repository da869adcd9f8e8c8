/*
 * Runs TestCase.copyAssets on Robolectric's application. It checks that the returned URL points at
 * testCase/index.html under the www directory, and that the top-level index.html there is a
 * byte-for-byte copy of the asset.
 */
package com.zalrevio.core.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TestCaseTest {

    @Test
    public void copyAssetsCopiesWwwAndGivesTestPage() throws Exception {
        var app = RuntimeEnvironment.getApplication();
        String url = TestCase.copyAssets(app);
        File www = new File(FileManager.getWwwDir(app));
        assertEquals("file://" + www.getAbsolutePath() + "/testCase/index.html", url);
        // Robolectric lists nested asset files, a device their folder: only the top level is copied
        assertArrayEquals(app.getAssets().open("www/index.html").readAllBytes(),
                Files.readAllBytes(new File(www, "index.html").toPath()));
    }
}
