/*
 * Robolectric tests of the package list: merging a JSON list into the rows already shown, sorting
 * when a name is missing, and the JSON round trip through Package. Each test first sets up
 * packages and MainActivity with the AppHarness calls install and start. It then reads the
 * fragment's list lst and its adapter, waiting through waitFor where the load does not finish at
 * once.
 */
package com.app.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import com.android.items.PackageItem;
import com.android.utils.Package;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ListRulesTest extends AppHarness {

    @Test
    public void mergeUpdatesRowsByPackageNameAndKeepsTheSelection() {
        install("org.example.notes", "Notes", false);
        MainActivity activity = start();
        // Index 1 because com.app.app takes index 0, as the merged order asserted below shows. The
        // reference is kept so the test can later check that the merge reused this object.
        PackageItem notes = activity.fragment.lst.get(1);
        ((CheckBox) row(activity, 1).findViewById(R.id.checkBox)).setChecked(true);

        // With isMerge set, loadNewData keeps the existing rows: com.app.app is not in the JSON,
        // yet the assertions expect it to stay.
        activity.fragment.isMerge = true;
        activity.fragment.loadNewData(Package.load_json("[{\"packageName\":\"org.example.notes\",\"name\":\"Notes\"},"
                + "{\"packageName\":\"org.example.gone\",\"name\":\"Gone\"},"
                + "{\"packageName\":\"org.example.gone\",\"name\":\"Gone again\"}]", activity), false);
        // The test polls rather than asserting at once; three rows means the two org.example.gone
        // entries became one row next to notes and com.app.app.
        waitFor(() -> activity.fragment.adapter.getTotal() == 3);

        assertEquals(Arrays.asList("com.app.app", "org.example.gone", "org.example.notes"), packages(activity));
        // The same object now sits at index 2 because gone sorts before notes, so the merge
        // updated the row in place and its check mark survived.
        assertSame(notes, activity.fragment.lst.get(2));
        assertTrue(notes.isChecked);
        // Of the two org.example.gone entries, the later one in the JSON wins.
        assertEquals("Gone again", activity.fragment.lst.get(1).name);
        // One checked row (notes) out of three in total.
        assertEquals("1 Items Selected (3)", activity.selectText.getTitle().toString());
    }

    @Test
    public void sortFallsBackWhenANameIsMissing() {
        MainActivity activity = start();
        // Item b has a null name while a is named "Zed", so sorting by name would have to compare
        // against null.
        List<PackageItem> items = new ArrayList<>(Arrays.asList(new PackageItem("org.example.b", null), new PackageItem("org.example.a", "Zed")));
        assertThrows(NullPointerException.class, () -> Package.sort(items));

        // Package.sort throws on the null name, but the fragment's sort copes with it, and b ends
        // up ahead of a.
        activity.fragment.sort(items);
        assertEquals("org.example.b", items.get(0).packageName);
        assertEquals("org.example.a", items.get(1).packageName);
    }

    @Test
    public void jsonRoundTripSkipsEntriesWithoutAPackage() {
        install("org.example.notes", "Notes", false);
        MainActivity activity = start();
        // The second item has no name, so toJson leaves out the name key rather than writing null.
        String json = Package.toJson(Arrays.asList(new PackageItem("org.example.notes", "My Notes"), new PackageItem("org.example.gone", null)));
        assertEquals("[{\"packageName\":\"org.example.notes\",\"name\":\"My Notes\"},{\"packageName\":\"org.example.gone\"}]", json);

        // Two entries are added before the closing bracket, one with no packageName and one with
        // an empty packageName; both are dropped, which leaves 2 items.
        List<PackageItem> back = Package.load_json(json.replace("]", ",{\"name\":\"no package\"},{\"packageName\":\"\"}]"), activity);
        assertEquals(2, back.size());
        // For an installed package the name comes from the install ("Notes"), not from the JSON's
        // "My Notes".
        assertEquals("Notes", back.get(0).name);
        assertTrue(back.get(0).isInstalled);
        assertEquals("org.example.gone", back.get(1).packageName);
        // A package that is not installed keeps its missing name, is not marked installed and gets
        // no icon.
        assertNull(back.get(1).name);
        assertFalse(back.get(1).isInstalled);
        assertNull(back.get(1).icon);
    }
}
