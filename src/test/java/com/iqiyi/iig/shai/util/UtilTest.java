/*
 * Checks three helpers: Md5Util digests, FileUtil.readFile on good and bad paths, and
 * ThreadPoolManager running submitted tasks.
 */
package com.iqiyi.iig.shai.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void md5IsLowercaseHexOfEachCharsLowByte() {
        // These are the standard MD5 digests of "abc" and of the empty string.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5Util.md5("abc"));
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", Md5Util.md5(""));
        // Characters 0x61 and 0x161 share their low byte, so equal digests show that only that
        // byte of each char is hashed.
        assertEquals(Md5Util.md5("\u0061"), Md5Util.md5("\u0161"));
    }

    @Test
    public void readFileJoinsLinesAndGivesEmptyOnFailure() throws Exception {
        File file = folder.newFile("a.json");
        Files.write(file.toPath(), "{\"a\":\n1}\n".getBytes(StandardCharsets.UTF_8));
        // Lines are joined with no separator, so the line breaks disappear.
        assertEquals("{\"a\":1}", FileUtil.readFile(file.getPath()));
        // A directory, a missing file and a null path all give the empty string instead of
        // throwing.
        assertEquals("", FileUtil.readFile(folder.getRoot().getPath()));
        assertEquals("", FileUtil.readFile(folder.getRoot() + "/missing"));
        assertEquals("", FileUtil.readFile(null));
    }

    @Test
    public void threadPoolRunsTasks() throws Exception {
        CountDownLatch done = new CountDownLatch(2);
        ThreadPoolManager.getInstance().execute(done::countDown);
        // A null task between two real ones must not stop the second from running, since the latch
        // needs both.
        ThreadPoolManager.getInstance().execute(null);
        ThreadPoolManager.getInstance().execute(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }
}
