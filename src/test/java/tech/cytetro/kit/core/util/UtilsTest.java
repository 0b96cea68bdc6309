/*
 * Covers the core.util helpers under Robolectric: the foreground tracker's delayed background
 * change, sampled, cropped and rotated bitmap decoding and temp JPEG saving, birthday and age
 * arithmetic, last known location across providers, small string, object and math helpers,
 * RunnableQueue, and the database opened through KitComponent and DatabaseManager. Delays are
 * driven by idling the main looper, pictures come from cache files or TestKit content Uris, and
 * database checks read sqlite_master from the file named after the package. Tests that need
 * KitComponent call TestKit.init themselves.
 */
package tech.cytetro.kit.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.google.gson.Gson;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowLocationManager;

import tech.cytetro.kit.KitComponent;
import tech.cytetro.kit.TestKit;
import tech.cytetro.kit.core.dao.SearchEntryDao;
import tech.cytetro.kit.core.model.SearchResult;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Number of ForegroundEvent posts received, counted across the whole test.
     */
    private int changes;

    @Subscribe
    public void onChange(ForegroundTracker.ForegroundEvent event) {
        changes++;
    }

    private static void idle(long millis) {
        // Moves the main looper's clock forward and runs only the tasks due within that time,
        // which is what releases the tracker's delayed post.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void foregroundAtOnceBackgroundOneSecondAfterLastStop() throws Exception {
        TestKit.init("http://127.0.0.1:1/");
        // The tracker screens report to, as KitComponent hands it out; it posts on its own bus.
        final ForegroundTracker tracker = KitComponent.getInstance().getForegroundTracker();
        // The tracker's bus is private, so reflection reaches it to subscribe this test.
        final Field bus = ForegroundTracker.class.getDeclaredField("bus");
        bus.setAccessible(true);
        ((Bus) bus.get(tracker)).register(this);

        tracker.activityStarted();
        // The first start posts the foreground change at once.
        assertEquals(1, changes);
        // A second start while already in the foreground posts nothing, as the count still being 1
        // below shows.
        tracker.activityStarted();
        tracker.activityStopped();
        tracker.activityStopped();
        // 999 ms after the last stop nothing has fired; the 1 ms more reaches one second and the
        // background change posts.
        idle(999);
        assertEquals(1, changes);
        idle(1);
        assertEquals("background", 2, changes);
        // A start within the second cancels the pending change.
        tracker.activityStarted();
        tracker.activityStopped();
        idle(500);
        tracker.activityStarted();
        idle(5000);
        // 3 counts only the foreground change from the restart after background; the second start
        // posts nothing, and no background change follows even after 5 s.
        assertEquals(3, changes);
    }

    private String decode(Uri uri, int maxDimension, boolean square) {
        // The false argument turns off rotation; the picture tests below pass true to turn it on.
        final Bitmap bitmap = BitmapUtils.decodeSampledBitmap(context, uri, maxDimension, false, square);
        return bitmap.getWidth() + "x" + bitmap.getHeight();
    }

    @Test
    public void bitmapSampleSizeSquareCropAndTempJpeg() throws Exception {
        final File png = new File(context.getCacheDir(), "picture.png");
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", png);
        // 400/100 is 4, already a power of two, so sampling by 4 turns 400x300 into 100x75.
        assertEquals("100x75", decode(Uri.fromFile(png), 100, false));
        // 400 / 130 truncates to 3, and the sample size is the power of two below it.
        assertEquals("200x150", decode(Uri.fromFile(png), 130, false));
        // 640 exceeds both sides, so the picture is decoded at full size.
        assertEquals("400x300", decode(Uri.fromFile(png), 640, false));
        // The square crop takes the shorter side of the sampled 100x75, giving 75x75.
        assertEquals("75x75", decode(Uri.fromFile(png), 100, true));
        try {
            decode(Uri.fromFile(new File(context.getCacheDir(), "missing.png")), 100, false);
            fail();
        } catch (Exception e) {
            // A missing file surfaces as FileNotFoundException rather than a null bitmap.
            assertTrue(e instanceof FileNotFoundException);
        }

        final File jpeg = BitmapUtils.saveToTempFile(context, Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
        // saveToTempFile writes into the app's cache directory.
        assertEquals(context.getCacheDir(), jpeg.getParentFile());
        final byte[] bytes = Files.readAllBytes(jpeg.toPath());
        // The first two bytes 0xFF 0xD8 are the JPEG start-of-image marker.
        assertEquals(0xffd8, (bytes[0] & 0xff) << 8 | (bytes[1] & 0xff));
        assertEquals("40x30", decode(Uri.fromFile(jpeg), 640, false));

        // Rotation follows the Uri's ORIENTATION row; a Uri without one is decoded unturned.
        final Uri picked = TestKit.contentUri(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
        // An empty cursor gives no ORIENTATION row, so the picture stays 40x30.
        shadowOf(context.getContentResolver()).setCursor(picked, new RoboCursor());
        Bitmap turned = BitmapUtils.decodeSampledBitmap(context, picked, 640, true, false);
        assertEquals("40x30", turned.getWidth() + "x" + turned.getHeight());
        final RoboCursor orientation = new RoboCursor();
        orientation.setColumnNames(Collections.singletonList(MediaStore.Images.ImageColumns.ORIENTATION));
        // One row with orientation 90 swaps width and height: 40x30 becomes 30x40.
        orientation.setResults(new Object[][] {{90}});
        shadowOf(context.getContentResolver()).setCursor(picked, orientation);
        turned = BitmapUtils.decodeSampledBitmap(context, picked, 640, true, false);
        assertEquals("30x40", turned.getWidth() + "x" + turned.getHeight());
    }

    @Test
    public void dates() {
        // GregorianCalendar counts months from 0, so 4 is May, matching "2000-05-10".
        final Date birthday = new GregorianCalendar(2000, 4, 10).getTime();
        assertEquals("2000-05-10", DateUtils.formatBirthday(birthday));
        assertEquals(birthday, DateUtils.parseBirthday("2000-05-10"));
        // Another format parses to null rather than throwing.
        assertNull(DateUtils.parseBirthday("10.05.2000"));
        assertNull(DateUtils.parseBirthday(null));
        assertNull(DateUtils.formatDate("yyyy", null));
        // Whole years only: May 9 2020 gives 19, the birthday itself gives 20, and April 30 gives
        // 19.
        assertEquals(19, DateUtils.getDiffYears(birthday, new GregorianCalendar(2020, 4, 9).getTime()));
        assertEquals(20, DateUtils.getDiffYears(birthday, new GregorianCalendar(2020, 4, 10).getTime()));
        assertEquals(19, DateUtils.getDiffYears(birthday, new GregorianCalendar(2020, 3, 30).getTime()));
        // A date 18 years back from now is 18 whole years old.
        assertEquals(18, DateUtils.getDiffYears(DateUtils.buildDateWithYearOffset(-18), new Date()));
    }

    private static Location fix(String provider, long time) {
        final Location location = new Location(provider);
        location.setTime(time);
        return location;
    }

    @Test
    public void newestFixOfEnabledProvidersWithPermissionOnly() {
        final ShadowLocationManager locations =
                shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 2000L));
        // Both providers are on, and the network fix is newer, 3000 against 2000.
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 3000L));

        // Without location permission the helper gives null although fixes exist.
        assertNull(LocationUtils.getLastKnownLocation(context));
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With permission the newest fix among enabled providers wins.
        assertEquals(3000L, LocationUtils.getLastKnownLocation(context).getTime());
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // A disabled provider's fix is ignored, leaving the older GPS fix.
        assertEquals(2000L, LocationUtils.getLastKnownLocation(context).getTime());
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertNull(LocationUtils.getLastKnownLocation(context));
    }

    @Test
    public void stringsObjectsMathAndQueue() {
        assertEquals("http://example.org", StringUtils.withScheme("example.org", false));
        assertEquals("https://example.org", StringUtils.withScheme("example.org", true));
        // A Uri that already has a scheme keeps it whatever the flag says.
        assertEquals("https://example.org", StringUtils.withScheme("https://example.org", false));
        assertNull(StringUtils.withScheme(null, true));
        assertTrue(StringUtils.isNullOrEmpty("") && StringUtils.isNullOrEmpty(null));
        // A single space counts as not empty; nothing is trimmed.
        assertFalse(StringUtils.isNullOrEmpty(" "));
        assertTrue(Objects.isNullOrEmpty("") && Objects.isNullOrEmpty((CharSequence) null));
        assertTrue(Objects.isNullOrEmpty(Collections.emptyList()) && Objects.isNullOrEmpty((List<?>) null));
        assertFalse(Objects.isNullOrEmpty("a") || Objects.isNullOrEmpty(Arrays.asList(1)));
        // Arguments are value, minimum and maximum; 5 is pulled down to 3.
        assertEquals(3f, MathUtils.clamp(5f, 0f, 3f), 0f);
        assertEquals(0f, MathUtils.clamp(-1f, 0f, 3f), 0f);
        assertEquals(2f, MathUtils.clamp(2f, 0f, 3f), 0f);

        final RunnableQueue queue = new RunnableQueue();
        final List<String> ran = new ArrayList<>();
        queue.enqueue(() -> {
            ran.add("a");
            queue.enqueue(() -> ran.add("c"));
        });
        queue.enqueue(() -> ran.add("b"));
        // Enqueuing runs nothing until runAll.
        assertTrue(ran.isEmpty());
        queue.runAll();
        queue.runAll();
        // c, enqueued while a ran, runs after b, and two runAll calls still give each label once,
        // so queue order holds and finished work is not repeated.
        assertEquals(Arrays.asList("a", "b", "c"), ran);
    }

    private List<String> tables() {
        // The library's database file is named after the package plus ".db".
        final String path = context.getDatabasePath(context.getPackageName() + ".db").getPath();
        final List<String> tables = new ArrayList<>();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, 0);
                Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = ? AND name NOT LIKE ? ORDER BY name",
                        new String[] {"table", "android%"})) {
            while (cursor.moveToNext()) {
                tables.add(cursor.getString(0));
            }
        }
        return tables;
    }

    @Test
    public void databaseTablesCreatedAndSearchEntriesKept() {
        TestKit.init("http://127.0.0.1:1/");
        final SearchEntryDao dao = KitComponent.getInstance().getDaoSession().getSearchEntryDao();
        // Getting the DAO session through KitComponent is enough to create all three tables.
        assertEquals(Arrays.asList("EVENT", "SEARCH_ENTRY", "USER_PROFILE"), tables());

        final SearchResult result = new Gson().fromJson("{\"payload\":\"http://example.org/p\",\"html\":\"<p>\","
                + "\"matched_url\":\"m\",\"searchbar_title\":\"T\",\"trigger_id\":\"t1\",\"frame\":2,\"trigger_type\":\"4\"}",
                SearchResult.class);
        result.setFavourite(true);
        result.setLastUpdatedDate(new Date(5000L));
        dao.insert(result.toSearchEntry());
        final SearchResult loaded = SearchResult.fromSearchEntry(dao.load(result.getId()));
        assertEquals(Arrays.asList("http://example.org/p", "<p>", "m", "T", "t1", 2, result.getTriggerType(), true),
                Arrays.asList(loaded.getPayload(), loaded.getHtml(), loaded.getMatchedUrl(), loaded.getSearchbarTitle(),
                        loaded.getTriggerId(), loaded.getFrame(), loaded.getTriggerType(), loaded.isFavourite()));
        // The last-updated date is stored as the entry's last-searched date.
        assertEquals(new Date(5000L), dao.load(result.getId()).getLastSearchedDate());
        dao.deleteByKey(result.getId());
        assertNull(dao.load(result.getId()));
    }

    @Test
    public void databaseUpgradeDropsAndRecreatesTables() {
        // An older version's database, its SEARCH_ENTRY table holding a row.
        final SQLiteOpenHelper old = new SQLiteOpenHelper(context, context.getPackageName() + ".db", null, 9) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE SEARCH_ENTRY (_id INTEGER PRIMARY KEY, OLD TEXT)");
                db.execSQL("INSERT INTO SEARCH_ENTRY (_id, OLD) VALUES (?, ?)", new Object[] {1, "x"});
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        // Opening once runs onCreate, writing the table and row to the file before the helper is
        // closed and DatabaseManager opens the same file.
        old.getWritableDatabase();
        old.close();

        final SearchEntryDao dao = DatabaseManager.newDaoSession(context).getSearchEntryDao();
        // The old one-column table is gone and the row with id 1 with it, so the upgrade dropped
        // the tables and created them anew.
        assertEquals(Arrays.asList("EVENT", "SEARCH_ENTRY", "USER_PROFILE"), tables());
        assertNull(dao.load(1L));
        final SearchResult result = new SearchResult(Uri.parse("http://example.org"));
        dao.insert(result.toSearchEntry());
        // Inserting into the recreated table works with the current columns.
        assertEquals("http://example.org", dao.load(result.getId()).getPayload());
    }
}
