/*
 * Checks NR band lookup and the frequency formula on each side of the raster's range boundaries:
 * 599999 is the last 5 kHz step (2999.995 MHz), 600000 the first 15 kHz step (3000.0) and 2016667
 * the first 60 kHz step (24250.08).
 */
package com.tortario.signalchecklite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NrBandTableTest {

    @Test
    public void bandsAndTheThreeRasterRanges() {
        assertEquals(71, NrBandTable.getBand(125000));
        assertEquals("625.0", String.valueOf(NrBandTable.getFrequency(125000)));
        assertEquals("2999.995", String.valueOf(NrBandTable.getFrequency(599999)));
        assertEquals("3000.0", String.valueOf(NrBandTable.getFrequency(600000)));
        int band = NrBandTable.getBand(632628);
        // 632628 lies in both band 77 and band 78, so either answer passes.
        assertTrue(band == 77 || band == 78);
        assertEquals("3489.42", String.valueOf(NrBandTable.getFrequency(632628)));
        assertEquals("24250.08", String.valueOf(NrBandTable.getFrequency(2016667)));
        assertEquals(260, NrBandTable.getBand(2254166));
        assertEquals("38500.02", String.valueOf(NrBandTable.getFrequency(2254166)));
        // 100000 is below every band's range, so the band is 0.
        assertEquals(0, NrBandTable.getBand(100000));
    }
}
