/*
 * Checks that PrimaryLookup resolves bundled files, by finding a known key in the English language
 * file. It also checks that a file written through SecondaryLookup reads back unchanged.
 */
package app.lookup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.core.GameTest;

public class LookupTest extends GameTest {

    @Test
    public void theLookupsFindBundledAndLocalFiles() {
        startToMenu();
        assertTrue(new PrimaryLookup().resolve("lang/lang_EN.txt").readString().contains("DialogYesButton"));
        new SecondaryLookup().resolve("note.txt").writeString("kept", false);
        assertEquals("kept", new SecondaryLookup().resolve("note.txt").readString());
    }
}
