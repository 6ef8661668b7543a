/*
 * Converts an LTE downlink EARFCN to its band, its paired uplink EARFCN and both carrier
 * frequencies, each through a linear search of one band table. downlinkRow finds the band's row
 * and lastUplink gives the end of that row's uplink range. The public methods add the row's
 * offsets in integer tenths of a MHz and divide by ten once. A number outside every range gives 0
 * or 0.0 rather than an exception.
 */
package com.tortario.signalchecklite;

public class EarfcnMath {

    /**
     * E-UTRA bands of 3GPP TS 36.101 table 5.7.3-1: band, lowest downlink frequency in tenths of
     * a MHz, N_Offs-DL (the band's first downlink EARFCN), last downlink EARFCN, lowest uplink
     * frequency in tenths of a MHz, N_Offs-UL and, where the uplink range is the shorter, its last
     * EARFCN. TDD bands have the uplink on the downlink EARFCN; downlink-only bands have no uplink
     * (-1).
     */
    private static final int[][] BANDS = {
            {1, 21100, 0, 599, 19200, 18000},
            {2, 19300, 600, 1199, 18500, 18600},
            {3, 18050, 1200, 1949, 17100, 19200},
            {4, 21100, 1950, 2399, 17100, 19950},
            {5, 8690, 2400, 2649, 8240, 20400},
            {6, 8750, 2650, 2749, 8300, 20650},
            {7, 26200, 2750, 3449, 25000, 20750},
            {8, 9250, 3450, 3799, 8800, 21450},
            {9, 18449, 3800, 4149, 17499, 21800},
            {10, 21100, 4150, 4749, 17100, 22150},
            {11, 14759, 4750, 4949, 14279, 22750},
            {12, 7290, 5010, 5179, 6990, 23010},
            {13, 7460, 5180, 5279, 7770, 23180},
            {14, 7580, 5280, 5379, 7880, 23280},
            {17, 7340, 5730, 5849, 7040, 23730},
            {18, 8600, 5850, 5999, 8150, 23850},
            {19, 8750, 6000, 6149, 8300, 24000},
            {20, 7910, 6150, 6449, 8320, 24150},
            {21, 14959, 6450, 6599, 14479, 24450},
            {22, 35100, 6600, 7399, 34100, 24600},
            {23, 21800, 7500, 7699, 20000, 25500},
            {24, 15250, 7700, 8039, 16265, 25700},
            {25, 19300, 8040, 8689, 18500, 26040},
            {26, 8590, 8690, 9039, 8140, 26690},
            {27, 8520, 9040, 9209, 8070, 27040},
            {28, 7580, 9210, 9659, 7030, 27210},
            {29, 7170, 9660, 9769, -1, -1},
            {30, 23500, 9770, 9869, 23050, 27660},
            {31, 4625, 9870, 9919, 4525, 27760},
            {32, 14520, 9920, 10359, -1, -1},
            {33, 19000, 36000, 36199, 19000, 36000},
            {34, 20100, 36200, 36349, 20100, 36200},
            {35, 18500, 36350, 36949, 18500, 36350},
            {36, 19300, 36950, 37549, 19300, 36950},
            {37, 19100, 37550, 37749, 19100, 37550},
            {38, 25700, 37750, 38249, 25700, 37750},
            {39, 18800, 38250, 38649, 18800, 38250},
            {40, 23000, 38650, 39649, 23000, 38650},
            {41, 24960, 39650, 41589, 24960, 39650},
            {42, 34000, 41590, 43589, 34000, 41590},
            {43, 36000, 43590, 45589, 36000, 43590},
            {44, 7030, 45590, 46589, 7030, 45590},
            {45, 14470, 46590, 46789, 14470, 46590},
            {46, 51500, 46790, 54539, 51500, 46790},
            {47, 58550, 54540, 55239, 58550, 54540},
            {48, 35500, 55240, 56739, 35500, 55240},
            {49, 35500, 56740, 58239, 35500, 56740},
            {50, 14320, 58240, 59089, 14320, 58240},
            {51, 14270, 59090, 59139, 14270, 59090},
            {52, 33000, 59140, 60139, 33000, 59140},
            {53, 24835, 60140, 60254, 24835, 60140},
            {65, 21100, 65536, 66435, 19200, 131072},
            {66, 21100, 66436, 67335, 17100, 131972, 132671},
            {67, 7380, 67336, 67535, -1, -1},
            {68, 7530, 67536, 67835, 6980, 132672},
            {69, 25700, 67836, 68335, -1, -1},
            {70, 19950, 68336, 68585, 16950, 132972, 133121},
            {71, 6170, 68586, 68935, 6630, 133122},
            {72, 4610, 68936, 68985, 4510, 133472},
            {73, 4600, 68986, 69035, 4500, 133522},
            {74, 14750, 69036, 69465, 14270, 133572},
            {75, 14320, 69466, 70315, -1, -1},
            {76, 14270, 70316, 70365, -1, -1},
            {85, 7280, 70366, 70545, 6980, 134002},
    };

    /** The band whose downlink range holds the EARFCN, or null. */
    private static int[] downlinkRow(int dlEarfcn) {
        // The first row whose downlink range holds the number is returned; the ranges don't
        // overlap, so row order doesn't change the result. Numbers in the gaps, such as 5000
        // between bands 11 and 12 or 65535 just below band 65, fall through to null.
        for (int[] row : BANDS) {
            if (dlEarfcn >= row[2] && dlEarfcn <= row[3]) return row;
        }
        return null;
    }

    /** The E-UTRA band of a downlink EARFCN, 0 when it is in no band. */
    public static int bandOf(int dlEarfcn) {
        int[] row = downlinkRow(dlEarfcn);
        return row == null ? 0 : row[0];
    }

    private static int lastUplink(int[] row) {
        // A seventh element is an explicit last uplink EARFCN; without one the uplink range is as
        // long as the downlink range. For band 13 that is 23180 + (5279 - 5180) = 23279. Band 66
        // stores 132671, which ends its uplink 200 channels sooner than its downlink length would,
        // and TDD rows, whose offsets are equal, get exactly their downlink range.
        return row.length > 6 ? row[6] : row[5] + (row[3] - row[2]);
    }

    /** The paired uplink EARFCN (the same number on TDD bands), 0 when there is none. */
    public static int ulEarfcnOf(int dlEarfcn) {
        int[] row = downlinkRow(dlEarfcn);
        // Downlink-only bands store -1 as the uplink offset, so they have no pair.
        if (row == null || row[5] < 0) return 0;
        // The pair sits the same distance into its range: 5230 is 50 past band 13's 5180, giving
        // 23180 + 50 = 23230. On a TDD row the two offsets are equal, so the number comes back
        // unchanged.
        int ulEarfcn = row[5] + (dlEarfcn - row[2]);
        // A downlink channel beyond a shorter uplink range has no pair: 67300 in band 66 maps to
        // 132836, which is past 132671, so the result is 0.
        return ulEarfcn <= lastUplink(row) ? ulEarfcn : 0;
    }

    /** F_UL = F_UL_low + 0.1 (N_UL - N_Offs-UL) in MHz, 0 when the EARFCN is no uplink one. */
    public static double ulFreqOf(int ulEarfcn) {
        // Uplink ranges are searched directly, and rows holding -1 are skipped. No range starts at
        // or below 0, so ulFreqOf(0) returns 0.0, which is how a missing pair prints.
        for (int[] row : BANDS) {
            if (row[5] >= 0 && ulEarfcn >= row[5] && ulEarfcn <= lastUplink(row)) {
                // The sum stays in exact integer tenths until the single division: 23230 gives
                // (7770 + 50) / 10.0 = 782.0 MHz.
                return (row[4] + (ulEarfcn - row[5])) / 10.0;
            }
        }
        return 0.0;
    }

    /** F_DL = F_DL_low + 0.1 (N_DL - N_Offs-DL) in MHz, 0 when the EARFCN is in no band. */
    public static double dlFreqOf(int dlEarfcn) {
        int[] row = downlinkRow(dlEarfcn);
        // The same scheme is used on the downlink: 66986 in band 66 gives (21100 + 550) / 10.0 =
        // 2165.0 MHz.
        return row == null ? 0.0 : (row[1] + (dlEarfcn - row[2])) / 10.0;
    }

    /** The band's name for the LTE row label, for example "B13". */
    public static String bandNameOf(int band) {
        // No check is made that the band exists; any number gets the prefix.
        return "B" + band;
    }
}
