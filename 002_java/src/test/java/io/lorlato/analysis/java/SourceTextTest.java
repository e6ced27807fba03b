/*
 * Checks how SourceText turns bytes or strings into text, how SourceSnapshots moves text past a
 * size budget into a file and reads it back, and how LineIndex maps character offsets to lines and
 * columns. The tests read the decoded text, the chosen encoding and the bomStripped, lossy and
 * snapshotFile values.
 */
package io.lorlato.analysis.java;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

class SourceTextTest {

    @Test
    void decodeStripsBomHonoursXmlCharsetAndFlagsLossyBytes() {
        // The leading byte order mark is removed before 'x', so the text is just "x" and
        // bomStripped is set; buffer does the same for a string that starts with U+FEFF.
        SourceText bom = SourceText.decode("A.java", new byte[] {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF, 'x'},
                StandardCharsets.UTF_8, SourceText.Origin.DISK, null);
        assertEquals("x", bom.text());
        assertTrue(bom.bomStripped());
        SourceText buffer = SourceText.buffer("A.java", "\uFEFFclass A{}");
        assertEquals("class A{}", buffer.text());
        assertTrue(buffer.bomStripped());

        // In ISO-8859-1 the é is one byte that is not valid UTF-8 on its own. Under an .xml path
        // the declared encoding wins over the UTF_8 fallback, so the é survives and nothing is
        // lossy.
        byte[] latin = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><a>\u00e9</a>".getBytes(StandardCharsets.ISO_8859_1);
        SourceText xml = SourceText.decode("m.xml", latin, StandardCharsets.UTF_8, SourceText.Origin.DISK, null);
        assertEquals("ISO-8859-1", xml.encoding());
        assertTrue(xml.text().contains("<a>\u00e9</a>"));
        assertFalse(xml.lossy());

        // The same bytes under a .java path are flagged lossy, so here the declaration is honoured
        // only for the XML file.
        SourceText lossy = SourceText.decode("B.java", latin, StandardCharsets.UTF_8, SourceText.Origin.DISK, null);
        assertTrue(lossy.lossy());
    }

    @Test
    void freezeSpillsPastTheBudgetAndReadsTheTextBack() {
        // "abc" fits the budget of 3 and stays in memory, while the longer text is written to a
        // snapshot file.
        try (SourceSnapshots snapshots = new SourceSnapshots(3)) {
            SourceText small = SourceText.of("a.txt", "abc");
            assertNull(snapshots.freeze(small).snapshotFile());
            SourceText big = SourceText.of("b.txt", "line one\nzw\u00f6lf\n");
            SourceText frozen = snapshots.freeze(big);
            assertNotNull(frozen.snapshotFile());
            // The frozen text, with its non-ASCII ö, reads back unchanged both directly and
            // through materialized().
            assertEquals(big.text(), frozen.text());
            assertEquals(big.text(), frozen.materialized().text());
        }
    }

    @Test
    void lineIndexCountsCrLfOnce() {
        LineIndex lines = new LineIndex("a\r\nb\rc\n");
        assertEquals(4, lines.lineCount());
        assertEquals(2, lines.line(3));
        assertEquals(3, lines.line(5));
        assertEquals(1, lines.column(3));
        assertEquals(3, lines.lineStart(2));
    }
}
