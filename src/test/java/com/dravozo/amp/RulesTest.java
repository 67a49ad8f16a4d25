/*
 * Checks the rules the app's jobs rest on, at unit level. A single PacketParser is fed packets
 * built here byte by byte with the same CRC the app uses. The tests then read back decoded strings
 * and gauge readings, compare encoded commands with the same bytes, and probe GaugeState's
 * tolerance and ScanTimeTracker's squelch.
 */
package com.dravozo.amp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dravozo.amp.bluetooth.ScanTimeTracker;
import com.dravozo.amp.protocol.GaugeState;
import com.dravozo.amp.protocol.PacketParser;
import com.dravozo.amp.protocol2.CommandPacket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that the jobs rest on: packets, tolerance and the scan squelch. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * One parser serves the whole test, so every packet must leave it ready for the next one.
     */
    private final PacketParser parser = new PacketParser();

    /** A whole packet: 0x80, id, data, then CRC-16 (0xA001 from 0xFFFF), low byte first. */
    private static byte[] packet(int id, int... data) {
        // Four bytes beyond the data: the 0x80 marker, the id and two CRC bytes. For example,
        // packet(103, 1) is five bytes long.
        byte[] p = new byte[data.length + 4];
        p[0] = (byte) 0x80;
        p[1] = (byte) id;
        for (int i = 0; i < data.length; i++) p[i + 2] = (byte) data[i];
        int crc = 0xFFFF;
        for (int i = 0; i < p.length - 2; i++) {
            crc ^= p[i] & 0xFF;
            for (int j = 0; j < 8; j++) crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
        }
        // The CRC is computed over the marker, id and data, then stored low byte first, the same
        // order that StandInAmp.frame writes.
        p[p.length - 2] = (byte) crc;
        p[p.length - 1] = (byte) (crc >> 8);
        return p;
    }

    /** Feeds every byte and tells whether the last one completed a good packet. */
    private boolean feed(byte[] bytes) {
        boolean done = false;
        // Only the last byte's result counts, so a true from an earlier byte is overwritten.
        for (byte b : bytes) done = parser.feed(b);
        return done;
    }

    private PacketParser.PsiReading reading(int raw) {
        // The raw value is split low byte first; for example, 300 gives data bytes 44 and 1.
        assertTrue(feed(packet(13, raw & 0xFF, raw >> 8)));
        PacketParser.PsiReading r = new PacketParser.PsiReading();
        parser.decode(r);
        return r;
    }

    @Test
    public void parserReadsStringsReadingsAndTheFlag() throws Exception {
        assertTrue(feed(packet(0, 4, 'x', '2', '.', '0')));
        assertEquals(0, parser.typeId);
        assertEquals("x2.0", parser.getString());

        // Raw 300 shows as 54.
        assertEquals("54", reading(300).toString());
        assertEquals(13, parser.typeId);

        assertTrue(feed(packet(103, 1)));
        assertEquals(103, parser.typeId);
        // The test expects getStringLength to give 1 for the one-byte flag packet.
        assertEquals(1, parser.getStringLength());
    }

    @Test
    public void parserRefusesBadCrcUnknownIdAndEmptyString() throws Exception {
        // A flipped CRC bit, the unknown id 3 and a string whose length byte is 0 are each
        // refused.
        byte[] bad = packet(103, 1);
        bad[bad.length - 1] ^= 1;
        assertFalse(feed(bad));
        assertFalse(feed(packet(3, 1)));
        assertFalse(feed(packet(1, 0)));
        // each refusal leaves the parser ready for the next packet
        assertTrue(feed(packet(1, 5, 'M', '2', '2', '0', '2')));
        assertEquals("M2202", parser.getString());
    }

    @Test
    public void readingsOutsideTheRangeAreEmptyAndLowOnesZero() {
        // Raw readings from 80 to 972 are in range, so 79 and 973 show ---. Raw 98 shows 0, while
        // 99 is not marked zero.
        assertEquals("---", reading(79).toString());
        assertEquals("---", reading(973).toString());
        assertFalse(reading(80).empty);
        assertFalse(reading(972).empty);
        assertEquals("0", reading(98).toString());
        assertFalse(reading(99).zero);
    }

    @Test
    public void encodedCommandsCarryTheSameCrc() {
        // CommandPacket(103, 1) must encode to exactly the bytes that packet(103, 1) builds.
        byte[] encoded = PacketParser.encode(new CommandPacket(103, (byte) 1));
        assertArrayEquals(packet(103, 1), encoded);
        assertTrue(feed(encoded));
    }

    @Test
    public void toleranceIsOnePsiOnEachSide() {
        GaugeState state = new GaugeState();
        state.leftRef.psi = 30;
        state.rightRef.psi = 40;
        state.leftPsi.psi = 31;
        state.rightPsi.psi = 39;
        assertTrue(state.isWithinTolerance());
        state.leftPsi.psi = 31.1f;
        assertFalse(state.isWithinTolerance());
        state.leftPsi.psi = 29;
        state.rightPsi.psi = 41.1f;
        assertFalse(state.isWithinTolerance());
    }

    @Test
    public void fourScansWithin30sSquelchAndANewTrackerCarriesOn() {
        // Three scans on one tracker do not squelch, but a fourth recorded through a new tracker
        // does, so the count is shared across instances.
        ScanTimeTracker first = new ScanTimeTracker();
        first.recordScan();
        first.recordScan();
        first.recordScan();
        assertFalse(first.hasRecentScans());
        ScanTimeTracker second = new ScanTimeTracker();
        second.recordScan();
        assertTrue(second.hasRecentScans());
    }

    @Test
    public void aFourthScanOlderThan30sDoesNotSquelch() {
        // With scantime0 31 s old and scaniter 1, three new scans do not squelch, because one of
        // the four is older than 30 s.
        App.getContext().getSharedPreferences("DEVICE", Context.MODE_PRIVATE).edit()
                .putLong("scantime0", System.currentTimeMillis() - 31000).putInt("scaniter", 1).apply();
        ScanTimeTracker tracker = new ScanTimeTracker();
        tracker.recordScan();
        tracker.recordScan();
        tracker.recordScan();
        assertFalse(tracker.hasRecentScans());
    }
}
