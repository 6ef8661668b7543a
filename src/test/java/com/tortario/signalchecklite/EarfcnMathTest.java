/*
 * Checks EarfcnMath's band, uplink EARFCN and both frequencies for single channels. The
 * frequencies are compared as text, so a value such as 751.0 must come out exact.
 */
package com.tortario.signalchecklite;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EarfcnMathTest {

    private static void assertChannel(int dlEarfcn, int band, int ulEarfcn, String dlMhz, String ulMhz) {
        assertEquals(band, EarfcnMath.bandOf(dlEarfcn));
        assertEquals(ulEarfcn, EarfcnMath.ulEarfcnOf(dlEarfcn));
        assertEquals(dlMhz, String.valueOf(EarfcnMath.dlFreqOf(dlEarfcn)));
        // The uplink frequency is taken from the expected uplink EARFCN, so an expected 0 also
        // checks that ulFreqOf(0) gives 0.0.
        assertEquals(ulMhz, String.valueOf(EarfcnMath.ulFreqOf(ulEarfcn)));
    }

    @Test
    public void bandsUplinksAndFrequencies() {
        assertChannel(5230, 13, 23230, "751.0", "782.0");
        // The first and last channels of band 13 check both ends of its range: 5180 is 746.0 MHz
        // and 5279 is 755.9 MHz.
        assertChannel(5180, 13, 23180, "746.0", "777.0");
        assertChannel(5279, 13, 23279, "755.9", "786.9");
        assertChannel(3800, 9, 21800, "1844.9", "1749.9");
        assertChannel(66986, 66, 132522, "2165.0", "1765.0");
        assertChannel(68661, 71, 133197, "624.5", "670.5");
        // TDD: the same EARFCN up and down
        assertChannel(40620, 41, 40620, "2593.0", "2593.0");
        // band 66's downlink reaches past its uplink; band 29 is downlink only
        assertChannel(67300, 66, 0, "2196.4", "0.0");
        // Band 29 stores -1 for its uplink, so the pair and its frequency are both 0; 9700 is 40
        // past 9660, which gives 721.0 MHz on the downlink.
        assertChannel(9700, 29, 0, "721.0", "0.0");
        // gaps between bands
        assertChannel(5000, 0, 0, "0.0", "0.0");
        assertChannel(65535, 0, 0, "0.0", "0.0");
    }
}
