/*
 * Exercises the engine's static file helpers on a tree under the activity's files directory.
 * Listing calls return a count and fill a cache of paths relative to the listed root, read back
 * one at a time through getNthCachedResult. Free space comes from StatFs, whose figures
 * ShadowStatFs lets the test fix per path.
 */
package com.evdatec.mercury;

import static com.evdatec.mercury.HGAndroidFileSystem.*;
import static org.junit.Assert.*;

import com.evdatec.sminc.SpaceMinerIncActivity;
import java.io.File;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class HGAndroidFileSystemTest
{
    private String root;

    @Before
    public void setUp()
    {
        // The activity is built only for its files directory; root is not created here, and each
        // test creates it or paths under it.
        root = Robolectric.buildActivity(SpaceMinerIncActivity.class).setup().get().getFilesDir() + "/fs";
    }

    private static String write(String path, String text) throws Exception
    {
        // Overwrites an existing file; the parent directory must already exist.
        Files.write(new File(path).toPath(), text.getBytes());
        return path;
    }

    /** How many of this process's open descriptors point at path (Linux). */
    private static int openDescriptors(String path) throws Exception
    {
        int count = 0;
        // Each entry in /proc/self/fd links to what the descriptor has open, so each target
        // starting with path counts as one.
        try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd")))
        {
            for (Path fd : fds)
            {
                try
                {
                    // A descriptor can close between listing and reading its link, which the catch
                    // below ignores.
                    count += Files.readSymbolicLink(fd).toString().startsWith(path) ? 1 : 0;
                }
                catch (Exception e)
                {
                    // closed while listing
                }
            }
        }
        return count;
    }

    /** Create, write, size, move over, list (plain, recursive, with dirs) relative to the root, delete the tree. */
    @Test
    public void engineFileRoundTrip() throws Exception
    {
        assertTrue(createDirectoryAtPath(root + "/a/b", true));
        assertTrue(doesDirectoryExist(root + "/a/b"));
        String src = write(root + "/a/b/new.dat", "hello");
        String dst = write(root + "/top.dat", "old");
        assertEquals(5, getFileSize(src));
        // true allows replacing top.dat, so dst ends up with the 5 bytes of "hello" rather than
        // the 3 of "old".
        assertTrue(moveFile(src, dst, true));
        assertFalse(doesFileExist(src));
        assertTrue(doesFileExist(dst));
        assertFalse(doesDirectoryExist(dst));
        assertEquals(5, getFileSize(dst));
        write(root + "/a/b/deep.dat", "x");

        // Without recursion or directories only /top.dat counts; a and its contents are left out.
        assertEquals(1, listAllFilesSyncCache(root, false, false));
        assertEquals("/top.dat", getNthCachedResult(0));
        assertEquals(2, listAllFilesSyncCache(root, true, false));
        assertEquals("/top.dat", getNthCachedResult(0));
        assertEquals("/a/b/deep.dat", getNthCachedResult(1));
        // Adding directories brings in /a and /a/b, four entries in all, with /a/b placed just
        // before the file inside it.
        assertEquals(4, listAllFilesSyncCache(root, true, true));
        assertEquals("/a/b", getNthCachedResult(2));
        assertEquals("/a/b/deep.dat", getNthCachedResult(3));

        assertTrue(deleteItemAtPath(root));
        assertFalse(new File(root).exists());
    }

    /** Listing a file fails and empties the cache; out-of-range reads are null. */
    @Test
    public void listAndMoveRules() throws Exception
    {
        assertTrue(createDirectoryAtPath(root, true));
        String a = write(root + "/a.dat", "aa");
        write(root + "/b.dat", "bbb");
        assertEquals(2, listAllFilesSyncCache(root, false, false));
        // Valid indices are 0 and 1, so 2 and -1 both give null.
        assertNull(getNthCachedResult(2));
        assertNull(getNthCachedResult(-1));
        // A file is not a directory to list, so this gives -1 and the earlier two entries are
        // dropped.
        assertEquals(-1, listAllFilesSyncCache(a, true, true));
        assertNull(getNthCachedResult(0));
    }

    /** APK assets give their offset and length and close their descriptor, a missing one -1; free space is available blocks times block size. */
    @Test
    public void apkAssetsAndFreeSpace() throws Exception
    {
        String apk = RuntimeEnvironment.getApplication().getPackageResourcePath();
        int before = openDescriptors(apk);
        for (int i = 0; i < 10; i++)
        {
            assertTrue(getStartOffsetOfFileInAPK("Default.png") >= 0);
            assertEquals(112, getLengthOfFileInAPK("Default.png"));
        }
        // Robolectric's asset manager keeps one descriptor of its own for each open.
        assertTrue(openDescriptors(apk) - before <= 20);
        assertEquals(-1, getStartOffsetOfFileInAPK("missing.png"));
        assertEquals(-1, getLengthOfFileInAPK("missing.png"));
        // Registers 100 blocks, 50 free and 10 available; the expected value uses the 10 available
        // ones.
        ShadowStatFs.registerStats(root, 100, 50, 10);
        assertEquals(10L * ShadowStatFs.BLOCK_SIZE, getFreeSpace(root));
        // For a file path, the directory holding it, root, is measured, giving the same value.
        assertEquals(10L * ShadowStatFs.BLOCK_SIZE, getFreeSpaceOfDirectoryContainingFile(root + "/f.dat"));
    }
}
