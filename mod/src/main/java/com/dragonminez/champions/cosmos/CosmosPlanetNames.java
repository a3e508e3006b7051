/*
 * Produces display names for procedurally generated bodies and can also build pronounceable names
 * from any seed and naming style. A body id under the procedural prefix is split into a system and
 * an index. The system part is hashed to a seed that picks a Cultura. nome() then composes
 * candidate words from that culture's syllable tables and filters them. The index adds a Roman or
 * decimal numeral. Results are cached per id, and of() falls back to the body's own name when the
 * id is not procedural.
 */
package com.dragonminez.champions.cosmos;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class CosmosPlanetNames {
    private static final String PREFIX = "dragonminez:procedural/";
    private static final String[] NUMERALS = { "I","II","III","IV","V","VI","VII","VIII","IX","X" };

    /**
     * Each style's tables are picked from uniformly by index, so repeated entries such as the
     * empty codas make those choices more likely; every style allows one or two syllables.
     */
    public enum Cultura {
        CLASSICA(new String[] {
            "c","v","l","t","m","n","s","r","d","p","br","tr","cl","st","gr","al","or","e"
        }, new String[] { "a","e","i","o","u","a","e","o" }, new String[] { "","","","n","r","s","l" },
            new String[] { "ia","us","ara","on","is","ea","era","ion","ium","ora","anthe","ar","ena","ilia" }, 1, 2),
        DURA(new String[] {
            "k","kr","dr","z","v","g","gr","th","x","t","b","sk","vr","zh","kh"
        }, new String[] { "a","o","u","a","e","y" }, new String[] { "","","r","k","n","g","sh" },
            new String[] { "ar","oth","ek","an","ur","ax","orn","ak","ul","esh","ug","on" }, 1, 2),
        SUAVE(new String[] {
            "l","s","th","y","f","n","m","r","sy","el","ae","i","v"
        }, new String[] { "a","e","i","ia","ae","y","o" }, new String[] { "","","","l","n","s","r" },
            new String[] { "iel","ara","is","wyn","ael","ion","essa","ira","eth","ys","ane","elle" }, 1, 2),
        CURTA(new String[] {
            "k","y","ts","s","n","b","m","t","p","z","h","r","g","d","ar","o"
        }, new String[] { "a","o","u","i","e","a" }, new String[] { "","","","n","t","k" },
            new String[] { "a","o","at","ar","an","ek","u","ira","ats","ama" }, 1, 2),
        ARIDA(new String[] {
            "q","z","s","t","d","k","h","sh","kh","m","j","r","b","al","az"
        }, new String[] { "a","a","u","i","e","o" }, new String[] { "","","r","n","d","m","l" },
            new String[] { "ara","un","ir","an","ad","ish","ar","ah","esh","uur","im","abad" }, 1, 2),
        GELIDA(new String[] {
            "sk","hr","v","k","f","t","br","g","y","s","n","is","or","al"
        }, new String[] { "a","e","i","o","u","y" }, new String[] { "","","n","r","l","d","ld","nd" },
            new String[] { "ar","und","ir","ald","eth","orn","ka","heim","vik","ra","en","olf" }, 1, 2);

        private final String[] onsets, vowels, codas, endings;
        private final int minSyllables, maxSyllables;
        Cultura(String[] onsets, String[] vowels, String[] codas, String[] endings, int minSyllables, int maxSyllables) {
            this.onsets = onsets; this.vowels = vowels; this.codas = codas; this.endings = endings;
            this.minSyllables = minSyllables; this.maxSyllables = maxSyllables;
        }
    }

    private CosmosPlanetNames() {
    }

    private static final Map<String, String> CACHE = new ConcurrentHashMap<>();

    /**
     * Returns null for ids outside the prefix and for ids that compute() cannot parse. Only
     * non-null names are cached, and the map is emptied whenever it holds more than 4096 entries
     * before the next one is added.
     */
    public static String generated(String bodyId) {
        if (bodyId == null || !bodyId.startsWith(PREFIX)) {
            return null;
        }
        String cached = CACHE.get(bodyId);
        if (cached != null) {
            return cached;
        }
        String name = compute(bodyId);
        if (name != null) {
            if (CACHE.size() > 4096) {
                CACHE.clear();
            }
            CACHE.put(bodyId, name);
        }
        return name;
    }

    private static String compute(String bodyId) {
        String[] parts = bodyId.substring(PREFIX.length()).split("/");
        // The id needs exactly three parts after the prefix, and the last part must start with a
        // digit; a number too large for int is caught and also yields null.
        if (parts.length != 3 || parts[2].isEmpty() || !Character.isDigit(parts[2].charAt(0))) {
            return null;
        }
        int index;
        try {
            index = Integer.parseInt(parts[2]);
        } catch (NumberFormatException ignored) {
            return null;
        }
        // Only the first two parts feed the hash, so every body in one system shares its culture
        // and base name and differs only in the numeral.
        UUID hash = UUID.nameUUIDFromBytes(("dmz-system:" + parts[0] + "/" + parts[1]).getBytes(StandardCharsets.UTF_8));
        long bits = hash.getMostSignificantBits() ^ Long.rotateLeft(hash.getLeastSignificantBits(), 17);
        // The unsigned shift keeps the value non-negative before it selects one of the six
        // cultures.
        Cultura cultura = Cultura.values()[Math.floorMod(bits >>> 40, Cultura.values().length)];
        String name = nome(bits, cultura);
        String numeral = index >= 0 && index < NUMERALS.length ? NUMERALS[index] : Integer.toString(index + 1);
        return name + " " + numeral;
    }

    public static String nome(long seed, Cultura cultura) {
        // Up to 32 candidates are tried, each from the seed shifted by a further fixed step; if
        // none passes acceptable(), a fixed name is returned.
        for (int attempt = 0; attempt < 32; attempt++) {
            String candidate = compor(mix(seed + attempt * -7046029254386353131L), cultura);
            if (acceptable(candidate)) {
                return capitalizar(candidate);
            }
        }
        return cultura == Cultura.DURA ? "Kranthar" : "Veloria";
    }

    private static String compor(long h, Cultura c) {
        // With a minimum of 1 and a maximum of 2 syllables, this picks one syllable only when h is
        // divisible by 5, and two otherwise.
        int syllables = c.maxSyllables > c.minSyllables && Math.floorMod(h, 5L) == 0L ? c.minSyllables : c.maxSyllables;
        StringBuilder out = new StringBuilder();
        for (int s = 0; s < syllables; s++) {
            // Each syllable gets its own mixed hash; the onset, vowel and coda are chosen from r
            // itself and from r shifted right by 8 and by 16 bits.
            long r = mix(h + s * 7146057691288625177L);
            String onset = c.onsets[Math.floorMod(r, c.onsets.length)];
            // Avoid consonant clusters across syllable boundaries by keeping only the onset's last letter
            if (s > 0 && !onset.isEmpty() && consonant(out.charAt(out.length() - 1)) && consonant(onset.charAt(0))) {
                // For example, coda n followed by onset tr keeps only r.
                onset = onset.substring(onset.length() - 1);
            }
            out.append(onset).append(c.vowels[Math.floorMod(r >>> 8, c.vowels.length)]);
            // Codas are placed only between syllables, never after the last one.
            if (s < syllables - 1) {
                out.append(c.codas[Math.floorMod(r >>> 16, c.codas.length)]);
            }
        }
        String ending = c.endings[Math.floorMod(mix(h ^ 0xE4D1L), c.endings.length)];
        // A vowel-initial ending replaces a final vowel, so "ca" plus "ia" becomes "cia".
        if (!ending.isEmpty() && !consonant(ending.charAt(0)) && !consonant(out.charAt(out.length() - 1))) {
            out.setLength(out.length() - 1);
        }
        return out.append(ending).toString();
    }

    private static boolean consonant(char ch) {
        // Any character outside aeiouy, in either case, counts as a consonant, so y counts as a
        // vowel here.
        return "aeiouy".indexOf(Character.toLowerCase(ch)) < 0;
    }

    private static String capitalizar(String s) {
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /**
     * Scrambles the bits of z with three xor-shifts and two fixed multiplications.
     */
    private static long mix(long z) {
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }

    private static final String[] BLOCKED = {
        "peni","penis","pinto","piroca","pica","rola","puta","xota","xana","buceta","bunda","anus","anal",
        "sex","porra","merda","bosta","caga","mija","foda","fode","fud","nazi","cum","tit","ass","dick",
        "cock","fag","nig","rape","shit","fuck","vagin","vulva","teta","cuzao","boquet","viad","gay",
        "kkk","isis","jihad","satan","vomi","luther","bois","saia","lula","bolso","kaka","caca","coco",
        "xixi","peid","bebad","drogar","lixo","burr","otar","idiot","hitler","allah","jesus","deus","cristo",
        "putin","trump","kill","slut","whore","bitch","piss","cuck","stone","ston","tree","fire","water",
        "bone","dead","blood","gore","sad","bad","dog","cat","rat","pig","cow"
    };

    /**
     * The lowercase word must be 5 to 9 letters long. It may not double a, e, i, o, u, y, h, j, q,
     * w or x, hold a run of three consonants or three vowels, use one consonant more than twice,
     * repeat a letter pair, or match the listed endings, openings, y combinations or blocked
     * substrings.
     */
    static boolean acceptable(String candidate) {
        String w = candidate.toLowerCase(Locale.ROOT);
        if (w.length() < 5 || w.length() > 9) {
            return false;
        }
        int consRun = 0, vowRun = 0;
        int[] letterFreq = new int[128];
        for (int i = 0; i < w.length(); i++) {
            char c = w.charAt(i);
            if (i > 0) {
                char p = w.charAt(i - 1);
                if (p == c && "aeiouyhjqwx".indexOf(c) >= 0) {
                    return false;
                }
            }
            consRun = consonant(c) ? consRun + 1 : 0;
            vowRun = consonant(c) ? 0 : vowRun + 1;
            if (consRun > 2 || vowRun > 2) {
                return false;
            }
            // The c < 128 guard keeps the index inside letterFreq.
            if (c < 128 && consonant(c)) {
                letterFreq[c]++;
                if (letterFreq[c] > 2) {
                    return false;
                }
            }
            // Reject repeated letter pairs
            if (i >= 3 && w.indexOf(w.substring(i - 1, i + 1)) < i - 1) {
                return false;
            }
        }
        if (w.endsWith("q") || w.startsWith("ng") || w.contains("yy") || w.contains("iy") || w.contains("yi")) {
            return false;
        }
        for (String bad : BLOCKED) {
            if (w.contains(bad)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A null body gives an empty string instead of a name.
     */
    public static String of(CosmosBodyDefinition body) {
        if (body == null) {
            return "";
        }
        String procedural = generated(body.id());
        return procedural != null ? procedural : body.name();
    }
}
