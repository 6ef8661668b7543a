/*
 * Maps a 5G NR-ARFCN to its operating band through a linear search of a band table, names the
 * band, and converts the number to a frequency on a raster made of three ranges with their own
 * step sizes. getBand and getFrequency are independent, so a frequency is computed even for a
 * number that lies in no band.
 */
package com.tortario.signalchecklite;

public class NrBandTable {

    /**
     * NR operating bands of 3GPP TS 38.104 table 5.4.2.3-1: band and its first and last downlink
     * NR-ARFCN. Where bands overlap, the lower band number is the one reported.
     */
    private static final int[][] BANDS = {
            {1, 422000, 434000}, {2, 386000, 398000}, {3, 361000, 376000}, {5, 173800, 178800},
            {7, 524000, 538000}, {8, 185000, 192000}, {12, 145800, 149200}, {13, 149200, 151200},
            {14, 151600, 153600}, {18, 172000, 175000}, {20, 158200, 164200}, {25, 386000, 399000},
            {26, 171800, 178800}, {28, 151600, 160600}, {29, 143400, 145600}, {30, 470000, 472000},
            {34, 402000, 405000}, {38, 514000, 524000}, {39, 376000, 384000}, {40, 460000, 480000},
            {41, 499200, 537999}, {48, 636667, 646666}, {50, 286400, 303400}, {51, 285400, 286400},
            {53, 496700, 499000}, {65, 422000, 440000}, {66, 422000, 440000}, {70, 399000, 404000},
            {71, 123400, 130400}, {74, 295000, 303600}, {75, 286400, 303400}, {76, 285400, 286400},
            {77, 620000, 680000}, {78, 620000, 653333}, {79, 693334, 733333}, {90, 499200, 538000},
            {257, 2054166, 2104165}, {258, 2016667, 2070832}, {260, 2229166, 2279165},
            {261, 2070833, 2084999},
    };

    /** The NR band of a downlink NR-ARFCN, 0 when it is in no band. */
    public static int getBand(int nrArfcn) {
        // Returns the first row in table order that holds the number. The rows are sorted by
        // ascending band number, which is what makes the lowest overlapping band win, so new rows
        // must keep that order; 632628 lies in both 77 and 78 and gives 77.
        for (int[] row : BANDS) {
            if (nrArfcn >= row[1] && nrArfcn <= row[2]) return row[0];
        }
        return 0;
    }

    /** The band's name for the 5G-NR row label, for example "n71". */
    public static String getBandName(int band) {
        return "n" + band;
    }

    /**
     * The frequency in MHz on the global frequency raster of TS 38.104 5.4.2.1:
     * F_REF = F_REF-Offs + dF_Global (N_REF - N_REF-Offs), worked in kHz so that it is exact.
     */
    public static double getFrequency(int nrArfcn) {
        long kHz;
        // There are three ranges, each with its own start and step: 5 kHz steps from 0, 15 kHz
        // steps from 3000 MHz starting at 600000, and 60 kHz steps from 24250.08 MHz starting at
        // 2016667. For example, 632628 gives 3000000 + 15 × 32628 = 3489420 kHz, which is 3489.42
        // MHz.
        if (nrArfcn < 600000) {
            // Long arithmetic keeps the product from overflowing, which int would do for numbers
            // above about 429 million.
            kHz = 5L * nrArfcn;
        } else if (nrArfcn < 2016667) {
            kHz = 3000000L + 15L * (nrArfcn - 600000);
        } else {
            kHz = 24250080L + 60L * (nrArfcn - 2016667);
        }
        return kHz / 1000.0;
    }
}
