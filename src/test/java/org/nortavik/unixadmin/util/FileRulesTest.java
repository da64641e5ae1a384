/*
 * Plain checks of file-browser helpers, all built on FileData values made by file(): size labels,
 * file comparators and their chain, and command arrays built from selected files.
 */
package org.nortavik.unixadmin.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.nortavik.filebrowser.FileData;
import org.nortavik.filebrowser.FileSystemAdapter;
import org.nortavik.filebrowser.comparator.ComparatorChain;
import org.nortavik.filebrowser.comparator.ModifDataComparator;
import org.nortavik.filebrowser.comparator.MultiChoiceImpl;
import org.nortavik.filebrowser.comparator.NameComparator;
import org.nortavik.filebrowser.comparator.SizeFileComparator;
import org.nortavik.filebrowser.comparator.TypeFileComparator;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileRulesTest {

    private static FileData file(String name, long date, long size) {
        return new FileData(name, false, date, "", size);
    }

    @Test
    public void sizeStringsUseWholeUnits() {
        assertEquals("1023 B", RemoteFileViewer.buildSizeString(1023));
        assertEquals("1 kB", RemoteFileViewer.buildSizeString(1536));
        assertEquals("1024 kB", RemoteFileViewer.buildSizeString(1024 * 1024));
        // Units are whole and truncated: 1536 bytes is 1.5 kB, shown as "1 kB", and 3,000,000
        // bytes is about 2.86 MB, shown as "2 mB". Exactly 1024*1024 stays in kB.
        assertEquals("2 mB", RemoteFileViewer.buildSizeString(3000000));
    }

    @Test
    public void comparatorsAndTheirChain() {
        FileData a = file("B.txt", 2, 10);
        FileData b = file("a.zip", 1, 20);
        FileData c = file("c.TXT", 1, 10);
        // Names compare without case: plain ordering would put "B" (66) before "a" (97), but
        // "a.zip" comes first.
        assertTrue(new NameComparator().compare(b, a) < 0);
        assertTrue(new SizeFileComparator().compare(a, b) < 0);
        assertTrue(new ModifDataComparator().compare(b, a) < 0);
        // Extensions compare without case, so txt and TXT are equal.
        assertEquals(0, new TypeFileComparator().compare(a, c));
        assertEquals("", FileSystemAdapter.getFileExtension("README"));

        ComparatorChain<FileData> chain = new ComparatorChain<>();
        chain.addComparator(new SizeFileComparator(), true);
        chain.addComparator(new NameComparator(), false);
        List<FileData> files = Arrays.asList(c, a, b);
        files.sort(chain);
        // With true the size order is reversed, so b (20) comes first. a and c tie at 10, and the
        // name comparator, not reversed, puts "B.txt" before "c.TXT".
        assertEquals(Arrays.asList(b, a, c), files);
    }

    @Test
    public void commandArraysStartWithTheCommand() {
        // Null constructor arguments are enough for formCommandToExecute.
        MultiChoiceImpl multiChoice = new MultiChoiceImpl(null, null, null);
        assertArrayEquals(new String[]{"COPY", "x", "y"},
                multiChoice.formCommandToExecute("COPY", Arrays.asList(file("x", 0, 0), file("y", 0, 0))));
        // An empty selection gives an array holding only the command.
        assertArrayEquals(new String[]{"DELETE"}, multiChoice.formCommandToExecute("DELETE", Arrays.<FileData>asList()));
    }
}
