/*
 * Checks how Tv keeps its list in shared preferences. put replaces an entry with the same type and
 * host in place, remove drops every entry with that id, and load keeps the entries that parsed
 * before broken data.
 */
package app.fenretec.remote;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TvTest {
    private final Context c = RuntimeEnvironment.getApplication();

    private static String names(List<Tv> list) {
        StringBuilder sb = new StringBuilder();
        for (Tv t : list) sb.append(t.name).append(' ');
        return sb.toString().trim();
    }

    @Test
    public void putReplacesInPlaceAndRemoveTakesEveryEntryOfAnId() {
        Tv a = new Tv(Tv.LG, "10.0.0.2", "A");
        Tv.save(c, Arrays.asList(a, new Tv(Tv.SAMSUNG, "10.0.0.3", "B"), new Tv(Tv.LG, "10.0.0.2", "A2")));
        Tv renamed = new Tv(Tv.LG, "10.0.0.2", "A1");
        renamed.key = "k";
        Tv.put(c, renamed);
        assertEquals("A1 B A2", names(Tv.load(c)));
        assertEquals("k", Tv.find(c, "lg@10.0.0.2").key);
        Tv.remove(c, a);
        assertEquals("B", names(Tv.load(c)));
    }

    @Test
    public void brokenSavedDataKeepsTheEntriesBeforeIt() {
        c.getSharedPreferences("tvs", Context.MODE_PRIVATE).edit()
            .putString("list", "[{\"type\":\"lg\",\"host\":\"h\",\"name\":\"A\"}, 5, {\"name\":\"C\"}]").commit();
        List<Tv> list = Tv.load(c);
        assertEquals("A", names(list));
        assertEquals("", list.get(0).key);
        // Text that is not valid JSON at all loads as an empty list.
        c.getSharedPreferences("tvs", Context.MODE_PRIVATE).edit().putString("list", "{").commit();
        assertEquals(0, Tv.load(c).size());
    }
}
