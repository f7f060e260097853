/*
 * Robolectric tests for DeviceUtils, which hands out a device ID and persists it in several
 * places: an app-specific Downloads file, the public Downloads directory, a MediaStore Downloads
 * entry and a file in the app data directory. Every test starts with the Android ID set to
 * "android-1". The helpers build the same File paths the tests expect DeviceUtils to use, so a
 * test can seed or inspect each copy directly. The tests check that a stored ID outlives later
 * Android ID changes, which copy wins when several exist, and that changeCurrentId replaces only
 * the data-directory copy.
 */
package io.flutter.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceUtilsTest {
    private Context context;
    
    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Must run before any DeviceUtils call, since tests expect this value to be the first ID
        // stored.
        setAndroidId("android-1");
    }
    
    private void setAndroidId(String id) {
        // Changing this later shows whether DeviceUtils re-reads the Android ID or keeps its
        // stored copy.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, id);
    }
    
    private File downloadsFile() {
        return new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), DeviceUtils.idFileName);
    }
    
    private File publicFile() {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Files.write does not create parent directories, so the public Downloads directory is
        // made first.
        dir.mkdirs();
        return new File(dir, DeviceUtils.idFileName);
    }
    
    private File rootFile() {
        // The copy in the app's private data directory, which getUniqueId reads and
        // readFileFromDownloads uses as its last fallback.
        return new File(context.getDataDir(), DeviceUtils.idFileName);
    }
    
    private int mediaStoreRows() {
        // Counts every row of the external MediaStore Downloads table, so a duplicate insert by
        // getOnlyId would show as more than one.
        try (Cursor cursor = context.getContentResolver().query(
                MediaStore.Downloads.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            return cursor.getCount();
        }
    }
    
    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }
    
    private static void write(File file, String content) throws Exception {
        Files.write(file.toPath(), content.getBytes());
    }
    
    @Test
    public void getOnlyIdStoresTheAndroidIdAndKeepsIt() throws Exception {
        assertEquals("android-1", DeviceUtils.getOnlyId(context));
        assertEquals("android-1", read(downloadsFile()));
        
        // Both calls must return the stored value, not the new Android ID.
        setAndroidId("android-2");
        assertEquals("android-1", DeviceUtils.getOnlyId(context));
        assertEquals("android-1", DeviceUtils.getOnlyId(context));
        // Finding the file again adds no MediaStore entry.
        assertEquals(1, mediaStoreRows());
        
        // The MediaStore copy remains when the Downloads file is gone.
        assertTrue(downloadsFile().delete());
        assertEquals("android-1", DeviceUtils.readFileFromDownloads(context));
    }
    
    @Test
    public void getOnlyIdPrefersANonEmptyPublicFile() throws Exception {
        write(downloadsFile(), "private-downloads");
        // An empty public file counts as no ID, so the private Downloads copy is returned.
        write(publicFile(), "");
        assertEquals("private-downloads", DeviceUtils.getOnlyId(context));
        
        write(publicFile(), "public-downloads");
        assertEquals("public-downloads", DeviceUtils.getOnlyId(context));
    }
    
    @Test
    public void readFileFromDownloadsFallsBackToTheRootFile() throws Exception {
        // Nothing has been stored yet, so null is returned rather than the Android ID.
        assertNull(DeviceUtils.readFileFromDownloads(context));
        
        write(rootFile(), "root");
        assertEquals("root", DeviceUtils.readFileFromDownloads(context));
    }
    
    @Test
    public void getUniqueIdReplacesAnEmptyFileWithTheAndroidId() throws Exception {
        // An empty root file counts as no ID: getUniqueId falls back to the Android ID and writes
        // it into the file.
        write(rootFile(), "");
        assertEquals("android-1", DeviceUtils.getUniqueId(context));
        assertEquals("android-1", read(rootFile()));
        
        setAndroidId("android-2");
        assertEquals("android-1", DeviceUtils.getUniqueId(context));
    }
    
    @Test
    public void changeCurrentIdReplacesOnlyTheRootCopy() {
        // Stores "android-1" in the Downloads copies before the root copy is replaced.
        assertEquals("android-1", DeviceUtils.getOnlyId(context));
        
        String id = DeviceUtils.changeCurrentId(context);
        // The new ID is twelve ASCII letters; getUniqueId returns it while getOnlyId still returns
        // the Downloads value.
        assertTrue(id.matches("[a-zA-Z]{12}"));
        assertEquals(id, DeviceUtils.getUniqueId(context));
        assertEquals("android-1", DeviceUtils.getOnlyId(context));
    }
}
