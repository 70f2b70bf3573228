/*
 * Writes small little-endian trace files into a temporary folder. It checks that DataResolve and
 * PointDataResolve read the header fields, the 16-bit samples and the event table from them. Both
 * readers must also reject a file that is absent or empty, whose size field disagrees with its
 * length, or whose value at offset 44 or last four bytes are altered.
 */
package com.caldevik.newovlinkproject;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J14: the two trace-file readers, on a file of three samples and one event. */
@RunWith(RobolectricTestRunner.class)
public class DataResolveTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Lays out 170 bytes: 108 before the samples, three 2-byte samples, an event count of 1, one
     * 24-byte event record, and 28 closing bytes. The first int of those closing bytes is the tail
     * value 2 and the last int is last. sizeField, marker and last are parameters so each can be
     * made wrong on its own.
     */
    private File write(int sizeField, int marker, int last) throws Exception {
        int size = 108 + 3 * 2 + 4 + 24 + 28;
        ByteBuffer file = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        file.putInt(16, sizeField).putInt(44, marker).putInt(52, 25000000);
        file.putFloat(72, 1.5f).putFloat(76, 1550f).putInt(104, 3);
        file.position(108);
        // 65535 is stored as the short -1, yet readSamples is expected to give 65.535, so samples
        // are read unsigned and divided by 1000.
        file.putShort((short) 1000).putShort((short) 2500).putShort((short) 65535);
        file.putInt(1);
        // The event sits at index 2 with type 1, followed by four floats that the event row must
        // return unchanged.
        file.putInt(2).putInt(1).putFloat(45.5f).putFloat(0.25f).putFloat(0.2f).putFloat(1.234f);
        file.putInt(size - 28, 2).putInt(size - 4, last);
        File path = folder.newFile();
        Files.write(path.toPath(), file.array());
        return path;
    }

    private File whole() throws Exception {
        return write(108 + 6 + 4 + 24 + 28, 0x90000000, 0x77776666);
    }

    @Test
    public void readsHeaderSamplesAndEvents() throws Exception {
        DataResolve data = new DataResolve(whole().getPath());
        assertEquals("Success", data.readFile());
        assertTrue(data.isValid());
        data.parseHeader();
        // The floats at offset 72 and the int at offset 52 give 2.99792458e8 / (2 × 1.5 ×
        // 25000000) ≈ 3.997 m per sample.
        float rangeScale = (float) (2.99792458E08 / (2.0 * 1.5f * 25000000));
        assertEquals(3, data.getPointCount());
        assertEquals(2, data.getTailValue());
        assertEquals(rangeScale, data.getRangeScale(), 1e-6f);
        assertArrayEquals(new float[] {1f, 2.5f, 65.535f}, data.readSamples(), 1e-6f);
        // The row starts with the 1-based event number rather than the stored index 2; its third
        // entry is 2 × 3.997 = 7.994 m, rounded to 7.99.
        assertArrayEquals(new Object[] {1, 1, Math.round(rangeScale * 2 * 100f) / 100f, 45.5f, 0.25f, 0.2f, 1.234f},
                data.getEvents().get(0));

        PointDataResolve point = new PointDataResolve(whole().getPath());
        assertEquals("Success", point.readFile());
        assertTrue(point.isValid());
        point.parseHeader();
        assertEquals(2, point.getTailValue());
        assertArrayEquals(new float[] {1f, 2.5f, 65.535f}, point.readSamples(), 1e-6f);
    }

    @Test
    public void refusesMissingAndDamagedFiles() throws Exception {
        assertEquals("File Not Found", new DataResolve(folder.getRoot() + "/none.txt").readFile());
        assertEquals("File Not Found", new PointDataResolve(folder.getRoot() + "/none.txt").readFile());
        // Each file breaks one thing: a size field of 100 against 170 bytes, the value at offset
        // 44, the last int, or no bytes at all.
        File[] damaged = {write(100, 0x90000000, 0x77776666), write(170, 0x80000000, 0x77776666), write(170, 0x90000000, 0x77666666),
                folder.newFile()};
        for (File file : damaged) {
            DataResolve data = new DataResolve(file.getPath());
            data.readFile();
            assertFalse(data.isValid());
            PointDataResolve point = new PointDataResolve(file.getPath());
            point.readFile();
            assertFalse(point.isValid());
        }
    }
}
