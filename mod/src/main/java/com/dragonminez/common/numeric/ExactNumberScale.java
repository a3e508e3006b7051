/*
 * Builds a table once, at class load, indexed by group, where group g stands for 10^(3g). Each
 * entry holds a compact suffix and names in English, Portuguese, Spanish and French. forValue
 * turns a value's integer-digit count into a group, and the lookup methods read the table,
 * throwing past MAX_GROUP. English names use the Latin index g-1. Small indices come from fixed
 * lists, indices below 1000 are built from unit, tens and hundreds roots, and larger ones are
 * split into base-1000 parts and joined. The other languages are made by rewriting the English
 * ending.
 */
package com.dragonminez.common.numeric;

import java.math.BigDecimal;
import java.util.Locale;

/**
 * Scale names and compact suffixes for groups of three decimal digits, precomputed for every group
 * up to MAX_GROUP.
 */
public final class ExactNumberScale {
    /**
     * Group = (integerDigits - 1) / 3, so 2730 covers values with up to 8193 integer digits; a
     * value with 8194 digits throws.
     */
    public static final int MAX_GROUP = 2730;

    /**
     * Indexed directly by group (group 1 is "K"); these cover groups 1 through 11.
     */
    private static final String[] LEGACY_SUFFIXES = {
            "", "K", "M", "B", "T", "Qa", "Qi", "Sx", "Sp", "Oc", "No", "Dc"
    };
    /**
     * Indexed by the Latin index group - 1; slot 0 is empty because group 1 is named "thousand"
     * separately.
     */
    private static final String[] LEGACY_NAMES = {
            "", "million", "billion", "trillion", "quadrillion",
            "quintillion", "sextillion", "septillion", "octillion", "nonillion", "decillion"
    };
    /**
     * Each row is indexed by one decimal digit. unitRoot swaps some unit roots depending on the
     * tens and hundreds digits.
     */
    private static final String[] UNIT_ROOTS = {"", "un", "duo", "tre", "quattuor", "quin", "se", "septem", "octo", "nove"};
    private static final String[] UNIT_CODES = {"", "U", "D", "T", "Qa", "Qi", "Sx", "Sp", "O", "N"};
    private static final String[] TENS_ROOTS = {"", "deci", "viginti", "triginta", "quadraginta", "quinquaginta", "sexaginta", "septuaginta", "octoginta", "nonaginta"};
    private static final String[] TENS_CODES = {"", "Dc", "Vg", "Tg", "Qag", "Qig", "Sxg", "Spg", "Og", "Ng"};
    private static final String[] HUNDRED_ROOTS = {"", "centi", "ducenti", "trecenti", "quadringenti", "quingenti", "sescenti", "septingenti", "octingenti", "nongenti"};
    private static final String[] HUNDRED_CODES = {"", "Ce", "Dce", "Tce", "QaCe", "QiCe", "SxCe", "SpCe", "OCe", "NCe"};

    /**
     * Group 0 with empty strings; it is returned for null, zero and any value below 1000, such as
     * 0.5.
     */
    private static final Entry NONE = new Entry(0, 0L, "", "", "", "", "");
    private static final Entry[] SCALES = buildScales();

    private ExactNumberScale() {
    }

    public record Entry(int group, long exponent, String suffix, String english,
                        String portuguese, String spanish, String french) {
        public String name(String language) {
            // Input such as "PT-BR" normalizes to "pt_br"; null and unknown codes fall back to
            // English.
            String code = language == null ? "en_us" : language.trim().toLowerCase(Locale.ROOT).replace('-', '_');
            return switch (code) {
                case "pt", "pt_br" -> portuguese;
                case "es", "es_es" -> spanish;
                case "fr", "fr_fr" -> french;
                default -> english;
            };
        }
    }

    public static Entry forGroup(long group) {
        if (group < 0L || group > MAX_GROUP) {
            throw new IllegalArgumentException("Numeric scale group is outside the display limit");
        }
        return SCALES[(int) group];
    }

    public static Entry forValue(BigDecimal value) {
        if (value == null || value.signum() == 0) {
            return NONE;
        }
        long integerDigits = ExactNumericPolicy.decimalIntegerDigits(value.abs());
        // For 1234567 there are 7 integer digits, so floorDiv(6, 3) = 2, which is the "million"
        // entry.
        long group = Math.floorDiv(integerDigits - 1L, 3L);
        return forGroup(group);
    }

    public static String suffixForGroup(long group) {
        return forGroup(group).suffix();
    }

    public static String nameForGroup(long group, String language) {
        return forGroup(group).name(language);
    }

    private static Entry[] buildScales() {
        Entry[] entries = new Entry[MAX_GROUP + 1];
        entries[0] = NONE;
        for (int group = 1; group <= MAX_GROUP; group++) {
            long exponent = (long) group * 3L;
            // Group 12 is past the fixed suffixes, so it becomes compactIllion(11) = "U" + "Dc" =
            // "UDc".
            String suffix = group < LEGACY_SUFFIXES.length ? LEGACY_SUFFIXES[group] : compactIllion(group - 1);
            // Group 2 maps to englishIllion(1), which is "million".
            String english = group == 1 ? "thousand" : englishIllion(group - 1);
            entries[group] = new Entry(group, exponent, suffix, english,
                    localize(english, "pt_br"), localize(english, "es_es"), localize(english, "fr_fr"));
        }
        return entries;
    }

    private static String englishIllion(int index) {
        if (index <= 0) {
            return "";
        }
        if (index < LEGACY_NAMES.length) {
            return LEGACY_NAMES[index];
        }
        if (index < 1000) {
            return ordinaryIllion(index);
        }
        // Index 1000 splits into [1, 0], giving "milli" then "nillion", so "millinillion". Index
        // 1001 splits into [1, 1], giving "milli" + "million".
        int[] groups = base1000(index);
        StringBuilder result = new StringBuilder(48);
        for (int i = 0; i < groups.length; i++) {
            int part = groups[i];
            boolean laterNonZero = false;
            for (int j = i + 1; j < groups.length; j++) {
                if (groups[j] != 0) {
                    laterNonZero = true;
                    break;
                }
            }
            boolean hasLaterGroup = i + 1 < groups.length;
            if (part == 0) {
                // A zero part becomes the joining "nilli" when a later non-zero part follows;
                // otherwise it ends the name with "nillion".
                result.append(laterNonZero ? "nilli" : "nillion");
            } else if (hasLaterGroup) {
                result.append(highOrderEnglishPrefix(part));
            } else if (groups.length > 1) {
                result.append(englishIllion(part));
            } else {
                result.append(highOrderEnglishPrefix(part)).append("nillion");
            }
        }
        return result.toString();
    }

    private static String latinPrefix(int index) {
        // Roots are appended units first, then tens, then hundreds: 23 gives "tre" + "viginti" =
        // "treviginti".
        int units = index % 10;
        int tens = (index / 10) % 10;
        int hundreds = (index / 100) % 10;
        StringBuilder result = new StringBuilder(24);
        if (units > 0) {
            result.append(unitRoot(units, tens, hundreds));
        }
        if (tens > 0) {
            result.append(TENS_ROOTS[tens]);
        }
        if (hundreds > 0) {
            result.append(HUNDRED_ROOTS[hundreds]);
        }
        return result.toString();
    }

    private static String unitRoot(int unit, int tens, int hundreds) {
        String root = UNIT_ROOTS[unit];
        // For example, 63 has tens digit 6, so its unit root is "tres" and the prefix is
        // "tressexaginta".
        if (unit == 3 && (tens == 6 || tens == 8 || hundreds == 6 || hundreds == 8)) {
            return "tres";
        }
        if (unit == 6 && (tens == 8 || hundreds == 8)) {
            return "sex";
        }
        if (unit == 7 && (tens == 1 || hundreds == 1)) {
            return "septem";
        }
        if (unit == 9 && (tens == 1 || hundreds == 1)) {
            return "novem";
        }
        return root;
    }

    private static String compactIllion(int index) {
        if (index <= 0) {
            return "";
        }
        if (index < 1000) {
            return compactPrefix(index);
        }
        // Above 1000, parts are joined with "Ni" for zero parts: 1001 becomes [1, 1], which is
        // "Mi" + "U" = "MiU".
        if (index == 1000) {
            return "Mi";
        }
        int[] groups = base1000(index);
        StringBuilder result = new StringBuilder(24);
        for (int i = 0; i < groups.length; i++) {
            int part = groups[i];
            boolean laterNonZero = false;
            for (int j = i + 1; j < groups.length; j++) {
                if (groups[j] != 0) {
                    laterNonZero = true;
                    break;
                }
            }
            boolean hasLaterGroup = i + 1 < groups.length;
            if (part == 0) {
                result.append("Ni");
            } else if (hasLaterGroup) {
                result.append(highOrderCompactPrefix(part));
            } else if (groups.length > 1) {
                result.append(compactPrefix(part));
            } else {
                result.append(highOrderCompactPrefix(part));
            }
        }
        return result.toString();
    }

    private static String highOrderEnglishPrefix(int value) {
        if (value <= 0 || value >= 1000) {
            throw new IllegalArgumentException("Invalid high-order scale index");
        }
        if (value < LEGACY_NAMES.length) {
            String name = LEGACY_NAMES[value];
            // Dropping the "on" turns "million" into "milli" and "billion" into "billi".
            return name.substring(0, name.length() - "on".length());
        }
        return latinPrefix(value) + "illi";
    }

    private static String ordinaryIllion(int index) {
        String prefix = latinPrefix(index);
        // A trailing "i" is dropped before "illion": 11 gives "undeci", so "undecillion", and 20
        // gives "vigintillion".
        if (prefix.endsWith("i")) {
            prefix = prefix.substring(0, prefix.length() - 1);
        }
        return prefix + "illion";
    }

    private static String highOrderCompactPrefix(int value) {
        if (value <= 0 || value >= 1000) {
            throw new IllegalArgumentException("Invalid high-order compact index");
        }
        if (value == 1) {
            return "Mi";
        }
        // For example, 2 gives "D" + "i" = "Di".
        return compactPrefix(value) + "i";
    }

    private static String compactPrefix(int index) {
        if (index <= 0 || index >= 1000) {
            throw new IllegalArgumentException("Invalid compact scale index");
        }
        int units = index % 10;
        int tens = (index / 10) % 10;
        int hundreds = (index / 100) % 10;
        StringBuilder result = new StringBuilder(16);
        if (units > 0) {
            result.append(UNIT_CODES[units]);
        }
        if (tens > 0) {
            result.append(TENS_CODES[tens]);
        }
        if (hundreds > 0) {
            result.append(HUNDRED_CODES[hundreds]);
        }
        return result.toString();
    }

    private static int[] base1000(int value) {
        int count = 0;
        int remaining = value;
        // The do-while makes 0 yield one group. Parts are stored most significant first, so 2729
        // becomes [2, 729].
        do {
            count++;
            remaining /= 1000;
        } while (remaining > 0);
        int[] groups = new int[count];
        remaining = value;
        for (int i = count - 1; i >= 0; i--) {
            groups[i] = remaining % 1000;
            remaining /= 1000;
        }
        return groups;
    }

    private static String localize(String english, String language) {
        if (english == null || english.isEmpty()) {
            return english;
        }
        // "thousand" is replaced by a whole word rather than a rewritten ending.
        if ("thousand".equals(english)) {
            return switch (language) {
                case "fr_fr" -> "mille";
                case "es_es", "pt_br" -> "mil";
                default -> english;
            };
        }
        if (english.endsWith("illion")) {
            // Only the ending is rewritten: the stem "m" gives "millón" in Spanish and "milhão" in
            // Portuguese, while French keeps "million".
            String stem = english.substring(0, english.length() - "illion".length());
            return switch (language) {
                case "fr_fr" -> stem + "illion";
                case "es_es" -> stem + "illón";
                case "pt_br" -> stem + "ilhão";
                default -> english;
            };
        }
        return english;
    }
}
