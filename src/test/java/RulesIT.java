/*
 * Boots the game once to its title menu, then calls its map chunk reader, inventory save and load,
 * image archive loaders and text decoder through Phone's reflection. Expected bytes come straight
 * from the jar the emulator loaded. All tests share one running game, so the values this class
 * writes into PlayerInfo.items stay there for later tests. After each test, any printed line that
 * names an exception fails it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.jar.JarFile;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Rules the jobs rest on: the map chunk reader, the inventory record, the image archives and the text decoder. */
public class RulesIT {

    /**
     * Phone keeps one emulator per JVM, so this runs once and every test finds the same game on
     * its title.
     */
    @BeforeClass
    public static void boot() throws Exception {
        Phone.bootToTitle();
    }

    @After
    public void noErrors() {
        Phone.assertNoErrors();
    }

    /**
     * Uses the same mir2.jar property and default path as Phone.boot, so the expected bytes come
     * from the file the game itself reads. Each pass copies only the n bytes read, and the loop
     * stops when read returns -1.
     */
    static byte[] mapFile() throws Exception {
        try (JarFile jar = new JarFile(System.getProperty("mir2.jar", "target/mir2.jar"));
                InputStream in = jar.getInputStream(jar.getEntry("data/map.dat"))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0;) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }

    /**
     * Reads four bytes as a little-endian int: the bytes 01 00 00 00 give 1. A top byte of 0x80 or
     * more comes out negative.
     */
    static int u32(byte[] b, int at) {
        return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8 | (b[at + 2] & 0xFF) << 16 | (b[at + 3] & 0xFF) << 24;
    }

    @Test
    public void chunkReaderReturnsEachChunkBetweenItsOffsets() throws Exception {
        byte[] file = mapFile();
        for (int chunk : new int[] {0, 7, 11}) {
            // The 32-bit words from offset 4 are taken as chunk start offsets, and each chunk ends
            // where the next one starts. For chunk 7 that is the span from the word at offset 32
            // to the word at offset 36.
            byte[] expected = Arrays.copyOfRange(file, u32(file, 4 + 4 * chunk), u32(file, 8 + 4 * chunk));
            byte[] read = (byte[]) Phone.call("screen.game.resourceLoader", "readDataChunk", chunk, "/data/map.dat");
            assertEquals(2000, read.length);
            assertArrayEquals("chunk " + chunk, expected, read);
        }
        // A path the jar lacks must give null, not an exception.
        assertNull(Phone.call("screen.game.resourceLoader", "readDataChunk", 0, "/data/none.dat"));
    }

    @Test
    public void inventoryRecordRoundTripsAndAMissingOneChangesNothing() throws Exception {
        // Two slots are marked, one with a negative value, and saved as record 7. They are then
        // zeroed, and a slot the record held as 0 is set.
        Phone.set("PlayerInfo.items[0][0]", 3);
        Phone.set("PlayerInfo.items[38][3]", -2);
        Phone.call("screen.game.dataStore", "saveInventory", (short) 7);
        Phone.set("PlayerInfo.items[0][0]", 0);
        Phone.set("PlayerInfo.items[38][3]", 0);
        Phone.set("PlayerInfo.items[12][1]", 4);
        Phone.call("screen.game.dataStore", "loadInventory", (short) 7);
        assertEquals(3, Phone.num("PlayerInfo.items[0][0]"));
        assertEquals(-2, Phone.num("PlayerInfo.items[38][3]"));
        // Loading restores every slot, not just the marked ones, so items[12][1] goes from 4 back
        // to 0.
        assertEquals(0, Phone.num("PlayerInfo.items[12][1]"));

        // Record 8 was never saved, so loading it must leave record 7's values in place.
        Phone.call("screen.game.dataStore", "loadInventory", (short) 8);
        assertEquals(3, Phone.num("PlayerInfo.items[0][0]"));
    }

    @Test
    public void archivesGiveEachEntryAndNothingPastTheLast() throws Exception {
        assertNotNull(Phone.call("screen.game.resourceLoader", "loadMpngImage", "/image/common/common", 24));
        assertEquals(100, ((javax.microedition.lcdui.Image) Phone.call("screen.game.resourceLoader", "loadMpngImage",
                "/image/common/common", 24)).getWidth());
        // Entry 24 loads and is 100 pixels wide. Entry 25 gives null, so index 24 is the last
        // entry.
        assertNull(Phone.call("screen.game.resourceLoader", "loadMpngImage", "/image/common/common", 25));
        assertNull(Phone.call("screen.intro", "loadImage", "/image/intro/Intro", 5));
    }

    /**
     * The timeout fails the test rather than letting a looping decoder or wrapper hang the forked
     * JVM.
     */
    @Test(timeout = 60000)
    public void textDecodingSkipsBytesThatStartNoCharAndWrappingKeepsTheBytes() throws Exception {
        // A 4-byte char and a lone continuation byte are skipped; m_nStr keeps each char's offset.
        byte[] text = {'a', (byte) 0xF0, (byte) 0x9F, (byte) 0x98, (byte) 0x80, 'b', (byte) 0x80, (byte) 0xE3, (byte) 0x81,
            (byte) 0x82};
        // Offsets 1 to 4 and offset 6 start no char. Only 'a' at 0, 'b' at 5 and the three-byte
        // char at 7 come out, and those offsets fill m_nStr.
        assertEquals("ab\u3042", Phone.call("screen.game.dataStore", "decodeUtf8", text, text.length));
        assertArrayEquals(new int[] {0, 5, 7}, (int[]) Phone.get("screen.game.dataStore.m_nStr"));
        // The offset table fits a chunk longer than the text loaded before it.
        assertEquals(2000, ((String) Phone.call("screen.game.dataStore", "loadEncodedText", "/data/map.dat", 0)).length());

        // The word after the first marked line starts after padding to the wrap width of 17.
        byte[] marked = "1$ab cd".getBytes("UTF-8");
        Phone.call("screen.game.dataStore", "decodeUtf8", marked, marked.length);
        Object store = Phone.get("screen.game.dataStore");
        Field textBytes = Phone.field(store.getClass(), "textBytes");
        // wrapText takes no argument and works on textBytes, so the marked bytes are written there
        // by hand after decodeUtf8 has run on them.
        textBytes.set(store, marked);
        Phone.call("screen.game.dataStore", "wrapText");
        // After "1$ab" come 15 spaces, so "ab" and its padding fill the width of 17. The whole
        // array is compared, so it must be exactly 20 bytes long.
        assertEquals("1$ab               c", new String((byte[]) textBytes.get(store), "UTF-8"));
    }
}
