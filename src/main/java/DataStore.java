/*
 * Provides the persistence and text services the game view uses: inventory slots are saved to and
 * loaded from RMS record stores named "inven_data" plus the slot number, play time is accumulated
 * into PlayerInfo, and helpers draw random numbers and zero arrays. Text comes from /text/
 * resources and is decoded from UTF-8 by decodeUtf8, which also leaves in m_nStr the byte offset
 * of each decoded char. wrapText depends on that shared state. It must follow loadTextResource
 * with a nonzero mode, which keeps the raw bytes in textBytes and decodes exactly those bytes so
 * that m_nStr indexes into them. wrapText then replaces textBytes and textLength with the wrapped
 * bytes.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.rms.RecordStore;

public class DataStore {
    /**
     * Number of chars the last decodeUtf8 call produced, which equals m_nStr.length; wrapText
     * walks chars up to this count.
     */
    public int m_nStrLen;
    public int[] m_nStr;

    /**
     * Each clear overload sets every element to zero in place, row by row for the 2D forms, then
     * asks the VM to collect garbage; the arrays stay allocated and the caller keeps its
     * reference.
     */
    public void clear(byte[][] a) {
        short i;
        short j;
        for (i = 0; i < a.length; i++) {
            for (j = 0; j < a[i].length; j++) {
                a[i][j] = 0;
            }
        }
        System.gc();
    }

    public void clear(byte[] a) {
        short i;
        for (i = 0; i < a.length; i++) {
            a[i] = 0;
        }
        System.gc();
    }

    public void clear(short[][] a) {
        short i;
        short j;
        for (i = 0; i < a.length; i++) {
            for (j = 0; j < a[i].length; j++) {
                a[i][j] = 0;
            }
        }
        System.gc();
    }

    public void clear(int[][] a) {
        short i;
        short j;
        for (i = 0; i < a.length; i++) {
            for (j = 0; j < a[i].length; j++) {
                a[i][j] = 0;
            }
        }
        System.gc();
    }

    public void clear(short[] a) {
        short i;
        for (i = 0; i < a.length; i++) {
            a[i] = 0;
        }
        System.gc();
    }

    public void clear(int[] a) {
        short i;
        for (i = 0; i < a.length; i++) {
            a[i] = 0;
        }
        System.gc();
    }

    GameView game;

    /**
     * Keeps the view so that field loading and resource reads can go through it, then applies the
     * default speed and delay levels.
     */
    public DataStore(GameView g) {
        game = g;
        initDefaults();
    }

    /**
     * Seeded from the clock, so each run gets a different sequence.
     */
    Random rand = new Random(System.currentTimeMillis());

    /**
     * Takes the top 16 bits of a random int (0 to 65535) and divides them by 65535 / n; for n = 4
     * the divisor is 16383, so a draw of 32768 yields 2. n must lie between 1 and 65535, because
     * otherwise the divisor is 0 and the division throws ArithmeticException.
     */
    public int randomBelow(int n)
    {
        return (((rand.nextInt() >>> 16) & 0x0FFFF) / (0xFFFF / n));
    }

    private long startTimer;
    private long timePassed;

    public void markStart() {
        startTimer = System.currentTimeMillis();
    }

    /**
     * Adds the time since the last mark to PlayerInfo.playTime and restarts the mark, so repeated
     * calls never count an interval twice; marked at 1000 ms and called at 4000 ms, it adds 3000.
     * If markStart has not run, startTimer is 0 and the whole clock value is added.
     */
    public void accumulateTime() {
        timePassed = System.currentTimeMillis() - startTimer;
        PlayerInfo.playTime += timePassed;
        markStart();
    }

    public byte[] loadRecord(String Name) {
        return readRecord(Name);
    }

    /**
     * Fills PlayerInfo.items row by row from the slot's record, reading item [i][j] from byte i *
     * rowLength + j; with rows of 5, item [2][3] comes from byte 13. The row length is taken from
     * row 0, so every row must match it. When the slot has no record, the items are left as they
     * are.
     */
    public void loadInventory(short idx) {
        byte[] buf = loadRecord("inven_data" + idx);
        if (buf != null) {
            for (int i = 0; i < PlayerInfo.items.length; i++) {
                for (int j = 0; j < PlayerInfo.items[0].length; j++) {
                    PlayerInfo.items[i][j] = buf[i * PlayerInfo.items[0].length + j];
                }
            }
        }
        buf = null;
    }

    /**
     * Flattens PlayerInfo.items, one byte per item, in the same row-major order that loadInventory
     * reads, and stores the result as the single record of the slot's store.
     */
    public void saveInventory(short idx) {
        int i, j;

        byte[] buf = new byte[PlayerInfo.items.length * PlayerInfo.items[0].length];
        for (i = 0; i < PlayerInfo.items.length; i++) {
            for (j = 0; j < PlayerInfo.items[0].length; j++) {
                buf[i * PlayerInfo.items[0].length + j] = PlayerInfo.items[i][j];
            }
        }

        writeRecord(buf, "inven_data" + idx);
        buf = null;
    }

    /**
     * Ends the title-to-field load: enters the map of PlayerInfo.nowField, where the player was
     * already placed. Exit code 0 keeps the field.
     */
    public void applyView() {
        game.resourceLoader.loadFieldImages();
        game.enterField(2, (byte) 0);
    }

    public void initDefaults() {
        PlayerInfo.speedLevel = 2;
        PlayerInfo.delayLevel = 4;
    }

    public String loadEncodedText(String file, int length) {
        int size = length;
        // readDataChunk supplies length bytes of the file; decoding them also overwrites m_nStr
        // and m_nStrLen.
        byte[] buf = game.resourceLoader.readDataChunk(size, file);
        String t = decodeUtf8(buf, buf.length);
        return t;
    }

    /**
     * Mode 0 decodes the text without touching textBytes.
     */
    public String loadText(String textFile) {
        return loadTextResource(textFile, 0);
    }

    public int textLength = 0;
    byte[] textBytes;

    /**
     * Mode 0 decodes the whole resource, including any byte order mark. Any other mode strips a
     * leading UTF-8 mark, keeps the remaining bytes in textBytes and textLength for wrapText, and
     * decodes those same bytes, so m_nStr indexes into textBytes. Any exception, such as one
     * caused by a missing resource leaving aIn null, is swallowed and null is returned.
     */
    public String loadTextResource(String _file, int _nMode) {
        int mode = 0;
        String retval = null;
        InputStream aIn = this.getClass().getResourceAsStream("/text/" + _file + ".txt");
        mode = (aIn == null) ? 0 : 1;

        try {
            // The buffer is sized from available(), taking it to report the whole resource.
            byte[] buf = new byte[aIn.available()];
            textLength = aIn.available();
            new DataInputStream(aIn).readFully(buf);
            if (_nMode == 0) {
                retval = decodeUtf8(buf, buf.length);
            } else {
                // skip the UTF-8 byte order mark
                if ((buf[0] & 0xff) == 0xef && (buf[1] & 0xff) == 0xbb && (buf[2] & 0xff) == 0xbf) {
                    // Drops the three mark bytes: a 100-byte file leaves textLength at 97 and
                    // copies from offset 3. A file shorter than three bytes makes the check above
                    // throw, which ends in a null result.
                    textBytes = new byte[textLength - 3];
                    textLength -= 3;
                    System.arraycopy(buf, 3, textBytes, 0, textLength);
                    buf = null;
                } else {
                    textBytes = new byte[textLength];
                    System.arraycopy(buf, 0, textBytes, 0, textLength);
                }

                retval = decodeUtf8(textBytes, textLength);
            }
        } catch (Exception iox) {
        } finally {
            try {
                if (aIn != null) {
                    aIn.close();
                    aIn = null;
                    System.gc();
                }
            } catch (IOException e) {
            }
        }

        return retval;
    }

    /**
     * Decodes UTF-8 bytes and records in m_nStr the byte offset of every decoded char.
     */
    public String decodeUtf8(byte[] _buf, int _len) {
        int length = _len;
        // Every char takes at least one byte, so _len slots are enough for both the chars and the
        // offset table.
        char[] data = new char[length];

        byte[] buffer = new byte[length];

        int index = 0;
        int validChars = 0;
        int idx = 0;

        int[] idxtable = new int[length];

        System.arraycopy(_buf, 0, buffer, 0, length);

        // Dispatches on the top nibble of the lead byte: 0 to 7 is a 1-byte char, 12 or 13 starts
        // a 2-byte char, and 14 starts a 3-byte char. For bytes 41 C3 A9 42, C3 has nibble 12 and
        // (0x03 << 6) | 0x29 gives 0xE9, so the result has three chars and m_nStr becomes {0, 1,
        // 3}.
        while (index < length) {
            idx = buffer[index] & 0x00ff;
            switch (idx >> 4) {
                case 7:
                case 6:
                case 5:
                case 4:
                case 3:
                case 2:
                case 1:
                case 0:
                    index++;
                    data[validChars] = (char) idx;
                    idxtable[validChars] = index - 1;
                    validChars++;
                    break;
                case 13:
                case 12:
                    index += 2;
                    int i1 = buffer[index - 1];
                    idxtable[validChars] = index - 2;
                    data[validChars] = (char) (((idx & 0x1F) << 6) | (i1 & 0x3F));
                    validChars++;
                    break;
                case 14:
                    index += 3;
                    int i2 = buffer[index - 2];
                    int i3 = buffer[index - 1];
                    idxtable[validChars] = index - 3;
                    data[validChars] = (char) (((idx & 0x0F) << 12) | ((i2 & 0x3F) << 6) | ((i3 & 0x3F) << 0));
                    validChars++;
                    break;
                default:
                    // A byte that starts no 1- to 3-byte char (a lone continuation byte, or the
                    // lead of a 4-byte char) is skipped.
                    index++;
                    break;
            }
        }
        // m_nStr is trimmed to the decoded count, one offset for each char of the returned string.
        m_nStr = null;
        m_nStr = new int[validChars];
        System.arraycopy(idxtable, 0, m_nStr, 0, validChars);
        idxtable = null;
        m_nStrLen = validChars;
        return new String(data, 0, validChars);
    }

    /**
     * Chars per wrapped line: wrapText pads the word after a marker to this width and starts a new
     * marked line after twice this many chars.
     */
    public int wrapWidth = 17;

    /**
     * Rewrites textBytes for display by walking the decoded chars through their offsets in m_nStr.
     * At a '$', the char before it is raised by z, the number of lines inserted so far, and the
     * word after it is copied and padded with spaces to wrapWidth. Other chars are copied byte for
     * byte. Once 2 * wrapWidth chars (34 by default) have been added, a marker one above the last
     * marker, a '$' and the remembered word are appended.
     */
    synchronized void wrapText() {
        System.out.println("Hehehehehehehehehe");
        char[] buffer = null;
        char[] tempbuf;
        int dataLen = 0;
        int counter = 0;
        int length = 0;
        int requiredSpaces = 0;
        int noOfHyphens = 0;
        int z = 0;
        char lastHyphenChar = 0;
        int wordStart = 0;
        int wordEnd = 0;
        boolean wordDone = false;
        boolean wordCompleted = true;
        boolean hyphenNow = false;
        boolean lineCompleted = true;
        int charLen;
        System.out.println("m_nstrlen" + m_nStrLen);
        while (counter < m_nStrLen) {
            System.out.println("index = " + counter);
            System.out.println("wwwwwwwwwwwwwwwwww 0");
            // Each test reads the first byte of a char, which for a multi-byte char is a lead byte
            // of 0xC0 or above, so it never equals '$' or ' '.
            if (textBytes[m_nStr[counter]] == '$') {
                System.out.println("wwwwwwwwwwwwwwwwww 1");
                noOfHyphens = 0;
                lineCompleted = false;
                hyphenNow = true;
                buffer[dataLen - 1] += z;
                lastHyphenChar = buffer[dataLen - 1];
                tempbuf = new char[dataLen];
                System.arraycopy(buffer, 0, tempbuf, 0, dataLen);
                dataLen++;
                buffer = new char[dataLen];
                System.arraycopy(tempbuf, 0, buffer, 0, tempbuf.length);
                buffer[dataLen - 1] = '$';

                counter++;
                System.out.println("index = " + counter);
                length = 0;
                if (counter == m_nStrLen) {
                    break;
                }
            }
            // While hyphenNow is set, the word after the marker is copied and its chars are
            // counted in length; leading spaces are dropped, and the first space after a copied
            // char records wordEnd and ends this mode.
            if (hyphenNow == true) {
                System.out.println("wwwwwwwwwwwwwwwwww 2");
                if (textBytes[m_nStr[counter]] == ' ') {
                    if (wordDone == true) {
                        wordEnd = m_nStr[counter];
                        wordCompleted = true;
                        hyphenNow = false;
                    }
                    counter++;
                    continue;
                } else {
                    wordDone = true;
                    if (wordCompleted == true) {
                        wordStart = m_nStr[counter];
                        wordCompleted = false;
                    }
                    tempbuf = new char[dataLen];
                    System.arraycopy(buffer, 0, tempbuf, 0, dataLen);
                    // charLen is the char's width in bytes, found as the gap to the next char's
                    // offset; at the last char, which has no next offset, it is 0.
                    charLen = (counter == (m_nStrLen - 1)) ? 0 : (m_nStr[counter + 1] - m_nStr[counter]);
                    dataLen += charLen;
                    buffer = new char[dataLen];
                    System.arraycopy(tempbuf, 0, buffer, 0, tempbuf.length);
                    copyBytes(textBytes, m_nStr[counter], buffer, tempbuf.length, charLen);
                    length++;
                }

                counter++;
                System.out.println("index = " + counter);
                continue;
            }
            System.out.println("wwwwwwwwwwwwwwwwww 3");
            // After that word, spaces are dropped; the first other char triggers padding with
            // wrapWidth - length spaces, so a 5-char word gets 12 spaces before the char is
            // appended.
            if (wordDone == true) {
                if (textBytes[m_nStr[counter]] == ' ') {
                    counter++;
                } else {
                    wordDone = false;
                    // Round off line
                    requiredSpaces = (wrapWidth - length);
                    tempbuf = new char[dataLen];
                    System.arraycopy(buffer, 0, tempbuf, 0, dataLen);
                    charLen = (counter == (m_nStrLen - 1)) ? 0 : (m_nStr[counter + 1] - m_nStr[counter]);
                    dataLen = dataLen + requiredSpaces + charLen;
                    buffer = new char[dataLen];

                    for (int s = 0; s < dataLen; s++) {
                        buffer[s] = ' ';
                    }
                    System.arraycopy(tempbuf, 0, buffer, 0, tempbuf.length);
                    copyBytes(textBytes, m_nStr[counter], buffer, dataLen - charLen, charLen);
                    counter++;
                    noOfHyphens++;
                }
                System.out.println("index = " + counter);
                continue;
            }
            System.out.println("wwwwwwwwwwwwwwwwww 4");

            // Carry the last word of the line over to a new marked line
            if (noOfHyphens == wrapWidth * 2) {
                // The grown tail is filled with spaces and then receives the next marker char, a
                // '$' and the word bytes; the requiredSpaces extra positions stay as spaces.
                tempbuf = new char[dataLen];
                System.arraycopy(buffer, 0, tempbuf, 0, dataLen);
                dataLen += 2 + wordEnd - wordStart + requiredSpaces;
                buffer = new char[dataLen];
                for (int s = 0; s < dataLen; s++) {
                    buffer[s] = ' ';
                }
                System.arraycopy(tempbuf, 0, buffer, 0, tempbuf.length);
                // After the end of the line add the next marker
                buffer[tempbuf.length] = (char) (lastHyphenChar + 1);
                z++;
                buffer[tempbuf.length + 1] = '$';
                copyBytes(textBytes, wordStart, buffer, tempbuf.length + 2, (wordEnd - wordStart));
                noOfHyphens = 0;

            }

            // lineCompleted is true only before the first '$'; until then each char resets the
            // buffer to the single byte at offset 0 of textBytes.
            if (lineCompleted != true) {
                tempbuf = new char[dataLen];
                System.arraycopy(buffer, 0, tempbuf, 0, dataLen);
                charLen = (counter == (m_nStrLen - 1)) ? 0 : (m_nStr[counter + 1] - m_nStr[counter]);
                dataLen += charLen;
                buffer = new char[dataLen];
                System.arraycopy(tempbuf, 0, buffer, 0, tempbuf.length);
                copyBytes(textBytes, m_nStr[counter], buffer, tempbuf.length, charLen);
                counter++;
                noOfHyphens++;
            } else {
                buffer = new char[1];
                dataLen = 1;
                copyBytes(textBytes, 0, buffer, 0, 1);
                counter++;
            }
            System.out.println("index = " + counter);
        }

        // Re-assign textBytes and textLength to the wrapped text
        textLength = dataLen;
        textBytes = null;
        textBytes = new byte[dataLen];
        // Each char holds one raw byte, so casting back to byte restores multi-byte chars
        // unchanged; m_nStr is not rebuilt and still holds offsets into the old bytes.
        for (int i = 0; i < textLength; i++) {
            textBytes[i] = (byte) buffer[i];
        }
        tempbuf = null;
        buffer = null;
    }

    /**
     * Copies bytes into chars one for one, as System.arraycopy copies only between arrays of one
     * type.
     */
    private static void copyBytes(byte[] src, int srcPos, char[] dst, int dstPos, int length) {
        // Masking keeps bytes above 0x7F as 128 to 255 instead of sign-extending them to chars
        // near 0xFFFF.
        for (int i = 0; i < length; i++) {
            dst[dstPos + i] = (char) (src[srcPos + i] & 0xff);
        }
    }

    /**
     * Each store holds one record: record 1 is overwritten when the store already has records, and
     * otherwise the data is added as the first record. On any failure the error is printed and the
     * store is closed if it was opened; the caller is not told.
     */
    private void writeRecord(byte[] data, String filename) {
        RecordStore r = null;
        try {
            r = RecordStore.openRecordStore(filename, true);

            int nosRecords = r.getNumRecords();
            if (nosRecords > 0) {
                r.setRecord(1, data, 0, data.length);
            } else {
                r.addRecord(data, 0, data.length);
            }
            r.closeRecordStore();

            r = null;

        } catch (Exception e) {
            System.out.println("Write Error!" + "filename = " + filename);
            try {
                if (r != null) {
                    r.closeRecordStore();
                }
            } catch (Exception closeError) {
            }
        }
    }

    /**
     * Returns the bytes of record 1, or null when the store has no records or opening it fails, as
     * it does for a store never written, since create is false.
     */
    private byte[] readRecord(String filename) {
        try {
            RecordStore r = RecordStore.openRecordStore(filename, false);
            if (r == null) {
                System.out.println("this is the problem");
                return null;
            }
            byte[] result = null;
            int nosRecords = r.getNumRecords();
            if (nosRecords > 0) {
                ByteArrayInputStream stream = new ByteArrayInputStream(r.getRecord(1));
                DataInputStream dataInputStream = new DataInputStream(stream);

                // A ByteArrayInputStream reports exactly the bytes that remain, so this allocates
                // the record's full length.
                result = new byte[dataInputStream.available()];
                dataInputStream.read(result, 0, result.length);
                dataInputStream.close();
                dataInputStream = null;
            }
            r.closeRecordStore();
            r = null;
            return result;
        } catch (Exception e) {
            System.out.println("Read Error!" + "filename = " + filename);
            return null;
        }
    }
}
