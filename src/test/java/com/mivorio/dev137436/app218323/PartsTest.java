/*
 * Small unit tests for separate pieces of the app. They check that Glide finds a single manifest
 * module, and ItemList's equality, hash and string forms. They also cover the bit test in Flags,
 * PeriodicTask's timing on the main looper, and Singleton's holder. Each test stands alone;
 * PeriodicTask is the only one that depends on the paused looper clock advanced by idle.
 */
package com.mivorio.dev137436.app218323;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PartsTest {

    @Test
    public void glideFindsTheModuleThatPrefersArgb8888() {
        Context context = RuntimeEnvironment.getApplication();
        // ManifestParser reads the GlideModule entries declared in the app manifest, and the test
        // expects exactly one.
        List<GlideModule> modules = new ManifestParser(context).parse();
        assertEquals(1, modules.size());
        // A one-slot array, because the anonymous subclass can only capture effectively final
        // locals but must still record the format.
        DecodeFormat[] chosen = new DecodeFormat[1];
        // The overridden setter records whatever format the module passes and then keeps the
        // normal builder behaviour.
        modules.get(0).applyOptions(context, new GlideBuilder(context) {
            @Override
            public GlideBuilder setDecodeFormat(DecodeFormat format) {
                chosen[0] = format;
                return super.setDecodeFormat(format);
            }
        });
        assertEquals(DecodeFormat.PREFER_ARGB_8888, chosen[0]);
    }

    @Test
    public void itemListComparesSizeAndItems() throws Exception {
        ItemList a = new ItemList();
        ItemList b = new ItemList(3);
        assertTrue(a.equals(a));
        // An empty list built with no arguments equals one built with 3, so equality ignores the
        // constructor argument and compares only size and entries.
        assertTrue(a.equals(b));
        assertFalse(a.equals(null));
        assertFalse(a.equals("x"));
        assertEquals(a.hashCode(), b.hashCode());
        assertEquals(31 * 851, a.hashCode());
        // The empty form is the fully qualified class name followed by empty braces.
        assertEquals("com.mivorio.dev137436.app218323.ItemList{}", a.toString());

        Item item = new Item() {
            @Override
            public String toString() {
                return "a";
            }
        };
        fill(b, item, null);
        // Entries print as index:value separated by ", ", and a null entry prints as null.
        assertEquals("com.mivorio.dev137436.app218323.ItemList{0:a, 1:null}", b.toString());
        assertFalse(a.equals(b));
        assertNotEquals(a.hashCode(), b.hashCode());
        // Giving `a` the same item instance and a null makes the lists equal again, with matching
        // hashes.
        fill(a, item, null);
        assertTrue(a.equals(b));
        assertEquals(a.hashCode(), b.hashCode());
        // A different Item in slot 0 makes the lists unequal even though their sizes match.
        fill(a, new Item(), null);
        assertFalse(a.equals(b));
    }

    /** ItemList has no mutators, so the test sets its entries directly. */
    private static void fill(ItemList list, Item... items) throws Exception {
        // Both `items` and `size` are set, because the tests show that equality and toString
        // depend on the size as well as the array.
        Field f = ItemList.class.getDeclaredField("items");
        f.setAccessible(true);
        f.set(list, items);
        f = ItemList.class.getDeclaredField("size");
        f.setAccessible(true);
        f.setInt(list, items.length);
    }

    @Test
    public void flagsTestBitEight() {
        // 12 is 8 plus 4 and so has the 8 bit set; 4 and 0 do not.
        assertTrue(Flags.hasFlag(12));
        assertTrue(Flags.hasFlag(8));
        assertFalse(Flags.hasFlag(4));
        assertFalse(Flags.hasFlag(0));
    }

    @Test
    public void periodicTaskRepeatsUntilStopped() {
        AtomicInteger runs = new AtomicInteger();
        PeriodicTask task = new PeriodicTask(runs::incrementAndGet);
        task.start();
        // A second start must not add a second schedule; the counts below would double if it did.
        task.start();
        // The first run is due at 500 ms, so nothing has run at 499 and one run has happened at
        // 500.
        idle(499);
        assertEquals(0, runs.get());
        idle(1);
        assertEquals(1, runs.get());
        // Further runs come every 500 ms, so at 1500 ms the count is 3.
        idle(1000);
        assertEquals(3, runs.get());
        task.stop();
        idle(2000);
        assertEquals(3, runs.get());
        // After a restart, the first run again comes 500 ms later, not at once.
        task.start();
        idle(500);
        assertEquals(4, runs.get());
        task.stop();

        PeriodicTask[] self = new PeriodicTask[1];
        self[0] = new PeriodicTask(() -> {
            runs.incrementAndGet();
            // The task stops itself during its first run, so over 2000 ms it runs only once and
            // the count moves from 4 to 5.
            self[0].stop();
        });
        self[0].start();
        idle(2000);
        assertEquals(5, runs.get()); // stopped from inside its own run
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void singletonHolderKeepsOneInstance() {
        assertNotNull(Singleton.InstanceHolder.INSTANCE);
        // Reading the holder field twice must give the same instance.
        assertSame(Singleton.InstanceHolder.INSTANCE, Singleton.InstanceHolder.INSTANCE);
    }
}
