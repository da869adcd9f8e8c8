/*
 * Exercises the FileManager plugin through Bridge on a fresh DaemonActivity per test, inside a new
 * cache folder named fm. Each call waits for a given number of plugin results. assertOk and
 * assertError check the status ordinal and the message: values come JSON-encoded, and errors come
 * as a JSON object with a numeric code and a text. The tests cover queries, writes, zip and 7z
 * packing, the refusal of archive entries that leave the target, and the argument errors every
 * action gives.
 */
package com.zalrevio.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalrevio.core.activity.Bridge;
import com.zalrevio.core.activity.DaemonActivity;
import com.zalrevio.core.activity.Screen;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * FileManager called as the page calls it: cordova.exec("FileManager", action, [args]) on the running DaemonActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class FileManagerPluginTest {
    /** success() without a value: Cordova's "OK" status text */
    private static final String OK = "\"OK\"";
    private DaemonActivity daemon;
    private File dir;

    @Before
    public void setUp() throws Exception {
        daemon = Screen.startDaemon(null);
        // assertTrue on mkdirs also proves the folder did not exist, so each test begins with an
        // empty folder.
        dir = new File(daemon.getCacheDir(), "fm");
        assertTrue(dir.mkdirs());
    }

    /**
     * results is how many plugin results to wait for, since staged actions such as unZipFile send
     * several before the last.
     */
    private Bridge exec(int results, String action, Object... args) throws Exception {
        return Bridge.exec(daemon, "FileManager", action, args).await(results);
    }

    private PluginResult call(String action, Object... args) throws Exception {
        return exec(1, action, args).last();
    }

    /**
     * The message doubles as the failure text, so a wrong status shows what the plugin answered.
     */
    private static void assertOk(String message, PluginResult r) {
        assertEquals(r.getMessage(), PluginResult.Status.OK.ordinal(), r.getStatus());
        assertEquals(message, r.getMessage());
    }

    /**
     * In these tests -2 comes from empty, missing or wrong-kind arguments, and -1 from failures
     * after the arguments pass.
     */
    private static void assertError(int code, PluginResult r) throws Exception {
        assertEquals(r.getMessage(), PluginResult.Status.ERROR.ordinal(), r.getStatus());
        JSONObject error = new JSONObject(r.getMessage());
        assertEquals(code, error.getInt("code"));
        assertFalse(error.getString("message").isEmpty());
    }

    /**
     * Parents are created first, so nested names such as d/sub/b.txt work.
     */
    private File write(String name, String text) throws Exception {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void queriesReadPathsAndFileUrls() throws Exception {
        File a = write("d/a.txt", "hello");
        write("d/sub/b.txt", "world!");
        String url = "file://" + a.getAbsolutePath();

        assertOk("true", call("exists", url));
        assertOk("true", call("exists", dir.getPath()));
        assertOk("false", call("exists", dir + "/none"));
        // type answers 0 for a folder and 1 for a file, and error -1 for a missing path.
        assertOk("0", call("type", dir.getPath()));
        assertOk("1", call("type", url));
        assertError(-1, call("type", dir + "/none"));
        // getLength sends the size as a JSON string: hello is 5 bytes, so the message is "5" in
        // quotes.
        assertOk("\"5\"", call("getLength", url));
        // md5 is the Base64 text of the raw digest, not hex.
        String md5 = Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest("hello".getBytes()));
        assertOk("\"" + md5 + "\"", call("md5", a.getPath()));
        assertOk("\"hello\"", call("readFile", url));

        // Listing order is not assumed, so each entry is identified by its name.
        JSONArray entries = new JSONArray(call("contentsOfDirectory", new File(dir, "d").getPath()).getMessage());
        assertEquals(2, entries.length());
        for (int i = 0; i < 2; i++) {
            JSONObject e = entries.getJSONObject(i);
            boolean isSub = e.getString("name").equals("sub");
            assertEquals(isSub, e.getBoolean("isDirectory"));
            assertEquals(!isSub, e.getBoolean("isFile"));
            // sub's length is 6, the six bytes of its only file b.txt, against 5 for a.txt.
            assertEquals(isSub ? 6 : 5, e.getLong("length"));
            assertEquals(new File(dir, "d/" + e.getString("name")).getAbsolutePath(), e.getString("path"));
        }
    }

    @Test
    public void writesCreateAppendCopyMoveAndDelete() throws Exception {
        File folder = new File(dir, "x/y");
        assertOk(OK, call("mkdirs", folder.getPath()));
        assertTrue(folder.isDirectory());
        // mkdirs on an existing folder succeeds again; on an existing file it fails with -1.
        assertOk(OK, call("mkdirs", folder.getPath()));
        File file = write("f.txt", "old");
        assertError(-1, call("mkdirs", file.getPath()));

        File created = new File(dir, "new/c.txt");
        // createFile makes missing parents and writes the content.
        assertOk(OK, call("createFile", "file://" + created.getPath(), "abc"));
        assertEquals("abc", read(created));
        // An existing target gives -2 and leaves its content untouched.
        assertError(-2, call("createFile", created.getPath(), "other"));
        assertEquals("abc", read(created));

        File appended = new File(dir, "app/log.txt");
        // appendContent creates the file and its folder on first use, then appends: 1 and then 2
        // give 12.
        assertOk(OK, call("appendContent", appended.getPath(), "1"));
        assertOk(OK, call("appendContent", appended.getPath(), "2"));
        assertEquals("12", read(appended));

        // A third argument of true moves instead of copying; moving a file onto itself leaves it
        // unchanged.
        assertOk(OK, call("copyFile", file.getPath(), file.getPath(), true));
        assertEquals("old", read(file));
        File copy = new File(dir, "copy/f.txt");
        assertOk(OK, call("copyFile", file.getPath(), copy.getPath()));
        assertEquals("old", read(copy));
        assertTrue(file.exists());
        File moved = new File(dir, "moved");
        // Moving the app folder carries log.txt along and removes the source folder.
        assertOk(OK, call("copyFile", new File(dir, "app").getPath(), moved.getPath(), true));
        assertEquals("12", read(new File(moved, "log.txt")));
        assertFalse(new File(dir, "app").exists());

        // deleteFile removes a folder with its contents; deleting it again fails with -2.
        assertOk(OK, call("deleteFile", new File(dir, "x").getPath()));
        assertFalse(new File(dir, "x").exists());
        assertError(-2, call("deleteFile", new File(dir, "x").getPath()));
    }

    @Test
    public void zipAndUnzipSendStagedResults() throws Exception {
        write("d/a.txt", "A");
        write("d/sub/b.txt", "B");
        File c = write("c.txt", "C");
        File zip = new File(dir, "out/all.zip");
        // zipFile creates the missing folder out; its sources, a folder and a file, are passed as
        // a JSON array.
        assertOk(OK, call("zipFile", zip.getPath(), new JSONArray().put(new File(dir, "d").getPath()).put(c.getPath())));

        // d/, d/a.txt, d/sub/, d/sub/b.txt, c.txt: start, a percent per entry, finish
        File target = new File(dir, "un");
        // Five entries give steps of 100 / 5 = 20, so one start, five percentages from 20 to 100
        // and one finish make seven results.
        List<PluginResult> results = exec(7, "unZipFile", "file://" + zip.getPath(), target.getPath()).results;
        assertEquals(7, results.size());
        List<Object> data = new ArrayList<>();
        for (PluginResult r : results) {
            JSONObject staged = new JSONObject(r.getMessage());
            assertEquals(PluginResult.Status.OK.ordinal(), r.getStatus());
            // Every result but the last keeps the callback, so the page goes on receiving them.
            assertEquals(r != results.get(6), r.getKeepCallback());
            data.add(staged.getInt("code") + ":" + staged.get("data"));
        }
        assertEquals("[1:start, 2:20, 2:40, 2:60, 2:80, 2:100, 3:finish]", data.toString());
        assertEquals("A", read(new File(target, "d/a.txt")));
        assertEquals("B", read(new File(target, "d/sub/b.txt")));
        assertEquals("C", read(new File(target, "c.txt")));

        // returnFileList puts the extracted names in the final result's data; this second run
        // extracts over the existing files in the same target.
        JSONObject option = new JSONObject().put("returnFileList", true);
        JSONObject last = new JSONObject(exec(7, "unZipFile", zip.getPath(), target.getPath(), option).last().getMessage());
        assertEquals(3, last.getInt("code"));
        assertEquals(5, last.getJSONArray("data").length());
        // JSON escapes slashes as \/, so they are undone before searching.
        assertTrue(last.getJSONArray("data").toString().replace("\\/", "/").contains("d/sub/b.txt"));
    }

    @Test
    public void unzipRefusesAnEntryThatEscapesTheTarget() throws Exception {
        File zip = new File(dir, "evil.zip");
        // The second entry climbs two levels: from the target t/unZipFile it would land at
        // dir/evil.txt.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("ok.txt"));
            out.write('k');
            out.putNextEntry(new ZipEntry("../../evil.txt"));
            out.write('e');
        }
        File sevenZ = new File(dir, "evil.7z");
        try (SevenZOutputFile out = new SevenZOutputFile(sevenZ)) {
            for (String name : new String[]{"ok.txt", "../../evil.txt"}) {
                SevenZArchiveEntry entry = new SevenZArchiveEntry();
                entry.setName(name);
                out.putArchiveEntry(entry);
                out.write('x');
                out.closeArchiveEntry();
            }
        }
        // zip: start, 50 %, then the refusal; 7z: the refusal only
        String[][] calls = {{"unZipFile", zip.getPath(), "3"}, {"unLzmaFile", sevenZ.getPath(), "1"}};
        for (String[] c : calls) {
            File target = new File(dir, "t/" + c[0]);
            Bridge bridge = exec(Integer.parseInt(c[2]), c[0], c[1], target.getPath());
            assertEquals(Integer.parseInt(c[2]), bridge.results.size());
            // The refusal is error -1 naming the entry, it ends the callback, and it comes after
            // ok.txt was already extracted.
            assertError(-1, bridge.last());
            assertFalse(bridge.last().getKeepCallback());
            assertTrue(new JSONObject(bridge.last().getMessage()).getString("message").contains("../../evil.txt"));
            assertFalse(new File(dir, "evil.txt").exists());
            assertTrue(new File(target, "ok.txt").exists());
        }
    }

    @Test
    public void sevenZipRoundTrip() throws Exception {
        write("d/a.txt", "seven");
        write("d/sub/b.txt", "zip");
        File archive = new File(dir, "out/d.7z");
        // lzmaFile packs into a .7z and creates its missing folder out.
        assertOk(OK, call("lzmaFile", archive.getPath(), new JSONArray().put(new File(dir, "d").getPath())));
        assertTrue(archive.length() > 0);

        File target = new File(dir, "un7z");
        JSONObject option = new JSONObject().put("returnFileList", true);
        // Unlike unZipFile, unLzmaFile answers once; with returnFileList that answer is the array
        // of extracted entries, four here.
        PluginResult r = call("unLzmaFile", "file://" + archive.getPath(), target.getPath(), option);
        assertEquals(r.getMessage(), PluginResult.Status.OK.ordinal(), r.getStatus());
        assertEquals(4, new JSONArray(r.getMessage()).length());
        assertEquals("seven", read(new File(target, "d/a.txt")));
        assertEquals("zip", read(new File(target, "d/sub/b.txt")));
        // Without the option the single answer is plain OK.
        assertOk(OK, call("unLzmaFile", archive.getPath(), new File(dir, "again").getPath()));
    }

    @Test
    public void emptyMissingOrWrongPathsAreParamsErrors() throws Exception {
        File file = write("f.txt", "x");
        String none = dir + "/none";
        String[] actions = {"exists", "type", "mkdirs", "getLength", "md5", "readFile", "createFile",
                "appendContent", "deleteFile", "copyFile", "zipFile", "unZipFile", "lzmaFile", "unLzmaFile",
                "contentsOfDirectory"};
        for (String action : actions) {
            // Each action fails with -2 both for an empty path and for no arguments at all.
            assertError(-2, call(action, ""));
            assertError(-2, call(action));
        }
        // Paths of the wrong kind are -2 as well: a folder for getLength, a missing file to read,
        // a file to list, empty content, a missing source or an empty target.
        assertError(-2, call("getLength", dir.getPath()));
        assertError(-2, call("readFile", none));
        assertError(-2, call("contentsOfDirectory", file.getPath()));
        assertError(-2, call("appendContent", file.getPath(), ""));
        assertError(-2, call("copyFile", none, file.getPath()));
        assertError(-2, call("copyFile", file.getPath(), ""));
        // An empty source list is -2, but a missing source only fails during packing with -1, and
        // no partial zip is left.
        assertError(-2, call("zipFile", dir + "/z.zip", new JSONArray()));
        assertError(-1, call("zipFile", dir + "/z.zip", new JSONArray().put(none)));
        assertFalse(new File(dir, "z.zip").exists());
        assertError(-2, call("unZipFile", none, dir.getPath()));
        assertError(-2, call("unZipFile", file.getPath(), ""));
        // A text file that is no archive passes the argument checks and fails when read, with -1.
        assertError(-1, call("unZipFile", file.getPath(), dir.getPath()));
    }
}
