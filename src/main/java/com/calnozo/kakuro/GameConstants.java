package com.calnozo.kakuro;

import java.util.Random;

/**
 * Shared game constants: option labels, UI mode names, month names, and
 * credit verification.
 */
class GameConstants {
    static final String[] optionNames = {
        "Size", "Sngl soltn", "Keypad", "Hints", "Hilite dgnl", "Max solve",
        "Max test", "Time limit"
    };
    static final String[] navigationModes = { "Value", "Navigatn" };
    static final String[] hintModes = { "Off", "Deltas", "Sums" };
    static final String[] onOffLabels = { "Off", "On" };
    static final String[] timeLimitLabels = {
        "2min", "5min", "10min", "20min", "30min", "45min", "1hour", "none"
    };
    static final String[] monthNames = {
        "Jan", "Feb", "Mar", "Apr", "May", "Jun",
        "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"
    };

    /**
     * Checksum verification for the credit string. Each character of the
     * credit text is XORed with the low 16 bits of a seeded PRNG's output and
     * the accumulated value must equal a known constant. Returns true if the
     * credit text has not been changed.
     */
    static boolean checkCredits() {
        long checksum = 0;
        // The seed is fixed, so every call XORs the same mask sequence and the sum depends only on
        // the credit text.
        Random rng = new Random(1024);
        String credits = "2003, Example Studio\nBy A. Author\nEmail: author@ mail.example\nSite: xnx. studio.example\nMore games: www. studio.example";
        int i, len;
        // Changing any character of the text, whitespace included, changes the sum, and the method
        // then returns false.
        for (i = 0, len = credits.length(); i < len; i++)
            checksum += credits.charAt(i) ^ (rng.nextInt() & 0xFFFF);
        return 3493504 == checksum;
    }
}
