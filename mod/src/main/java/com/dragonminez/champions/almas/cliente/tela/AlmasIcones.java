/*
 * Holds pixel-art icons as public constant string arrays, one string per pixel row, read character
 * by character: '.' marks an empty pixel and each letter is a shade key. Most icons are 16 rows of
 * 16 characters, LOCK is 16 wide and 12 tall, and the two star icons are 9 by 9. Nothing here
 * draws anything, so whatever renders these arrays has to map each letter to a colour and skip the
 * dots.
 */
package com.dragonminez.champions.almas.cliente.tela;

/**
 * Icones em pixel art, uma string por linha; '.' e vazio e as letras sao tons.
 */
public final class AlmasIcones {

    /**
     * The constructor is private, so the class is never instantiated and every member is a static
     * array.
     */
    private AlmasIcones() {}

    /**
     * Besides the shades a to e, this icon uses w, so a letter-to-tone mapping has to cover w as
     * well.
     */
    public static final String[] ALMA = {
        "...dddeeeeddd...",
        "..c..........c..",
        "...bbccccccbb...",
        "................",
        ".........d......",
        "........ed......",
        ".......edc......",
        ".....c.edc.b....",
        "....bcdeedcb....",
        "...bcdeweedcb...",
        "...cdewwwedcb...",
        "..bcdewwwweddb..",
        "..bcddewweddcb..",
        "...bcddeedccb...",
        "....abccccba....",
        ".....aaaaaa....."
    };

    /**
     * Only the first 13 rows hold pixels; the last three are blank but keep the grid at 16 rows
     * like the other icons.
     */
    public static final String[] ELO = {
        ".......e........",
        "......ded.......",
        "......cdb.......",
        "....cddeddb.....",
        "...cde...dcb....",
        "..cde.....cb....",
        "..de.......ba...",
        "..dd.......ba...",
        "..cd.......ba...",
        "..cc......bba...",
        "...cc....bba....",
        "....cbbbbba.....",
        "......aaa.......",
        "................",
        "................",
        "................"
    };

    /**
     * This is the only icon whose last row is filled edge to edge with a, so it reaches the left,
     * right and bottom borders of the grid, with only the top row empty.
     */
    public static final String[] PANTEAO = {
        "................",
        ".......ee.......",
        ".....eeddcc.....",
        "...eedddccbba...",
        ".ddddddccccbbbb.",
        ".aaaaaaaaaaaaaa.",
        "..ec..dc..cb.ba.",
        "..ec..dc..cb.ba.",
        "..dc..dc..cb.ba.",
        "..dc..cc..cb.ba.",
        "..dc..cc..cb.ba.",
        "..dc..cc..cb.ba.",
        ".eddddddcccbbbb.",
        ".aaaaaaaaaaaaaa.",
        "eeddddddccccbbbb",
        "aaaaaaaaaaaaaaaa"
    };

    /**
     * This icon uses only the shades a to e, and its final row is blank.
     */
    public static final String[] GUARDIAO = {
        ".......e........",
        "......ede.......",
        ".....eddcc......",
        "....edddccb.....",
        "....eddccbb.....",
        "...edddccbba....",
        "...edddccbba....",
        "....eddccbb.....",
        "....eddccba.....",
        ".....dcbba......",
        "......cba.......",
        "...ddcccbbaa....",
        "..decccbbbbaa...",
        ".edccccbbbbbaa..",
        ".aaaaaaaaaaaaa..",
        "................"
    };

    /**
     * The fourth and fifth rows and the last four rows are blank, so the shape sits in two
     * separate bands.
     */
    public static final String[] OUTRO = {
        "....deeeeeed....",
        "...c........c...",
        "....bccccccb....",
        "................",
        "................",
        ".....eedd.......",
        "...eeedddd.dd...",
        "..eedddddddddcc.",
        ".edddddddddcccb.",
        ".dddddccccccccb.",
        ".bcccccccbbbbba.",
        "..abbbbbbaaaaa..",
        "................",
        "................",
        "................",
        "................"
    };

    /**
     * The w pixels sit in the middle rows, surrounded by e, d, c and b rings toward the edges.
     */
    public static final String[] ASSALTO = {
        ".......b........",
        ".......c.....b..",
        "..b....cc...cb..",
        "...cc..dc..dc...",
        "....dc.dd.dc....",
        ".....ddeeedc....",
        "...bcdeeeedcb...",
        "abcddeewweedcba.",
        "...bcdewweedcb..",
        ".....cdeeedd....",
        "....cd.dd.cd....",
        "...cc..cd..cc...",
        "..bb...cc...bb..",
        ".......cb.......",
        ".......b........",
        "................"
    };

    /**
     * The first row is blank and the shape narrows to two pixels in the last row.
     */
    public static final String[] GUARDA = {
        "................",
        "..eedddddccccb..",
        ".eeedddddcccbba.",
        ".edddddddcccbba.",
        ".eddeedddcccbba.",
        ".eddeeddccccbba.",
        ".edddeeddcccbba.",
        ".edddddddcccbba.",
        "..dddddddcccba..",
        "..ddddddccccba..",
        "...dddddcccba...",
        "...dddddccbba...",
        "....ddddcbba....",
        ".....dddbba.....",
        "......ddba......",
        ".......ba......."
    };

    /**
     * A single w appears in the second row, and the last two rows are blank.
     */
    public static final String[] APOIO = {
        "...........e....",
        "..........ewe...",
        "...........e....",
        "......ddddc.....",
        "....deeeddccb...",
        "...deeeeddcccb..",
        "..deeeeddcccbba.",
        "..deeddddccbbba.",
        ".ddeddddccbbbaa.",
        ".dddddcccbbbba..",
        ".cdddcccbbbba...",
        ".bcccccbbbbaa...",
        "..abbbbbbaaa....",
        "....aaaaa.......",
        "................",
        "................"
    };

    /**
     * This icon uses only a to e, and its last four rows are blank.
     */
    public static final String[] CACA = {
        "............de..",
        "...........dee..",
        "..........cde...",
        ".......de.cd....",
        "......dee.bc.de.",
        ".....cde.ab.dee.",
        "....cde..a.cde..",
        "...bcd....bcd...",
        "...bc....bcd....",
        "..ab....abc.....",
        "..a.....ab......",
        ".......aa.......",
        "................",
        "................",
        "................",
        "................"
    };

    /**
     * The w pixel sits in the second row, and the last two rows are blank.
     */
    public static final String[] FRAG = {
        ".......e........",
        "......ewe.......",
        ".....eedcb......",
        "....eeddcbb.....",
        "...eeeddcbba....",
        "..eeeeddcbbba...",
        "..deeeddcbbaa...",
        "..ddeeddcbaaa...",
        "...ddeddcbaa....",
        "...cddddcba.....",
        "....cdddcb......",
        ".....cddb.......",
        "......cb........",
        ".......a........",
        "................",
        "................"
    };

    /**
     * The first row and the last four rows are blank; only a to e are used.
     */
    public static final String[] COPIA = {
        "................",
        ".....e..........",
        "....ede.........",
        "...edcb...d.....",
        "..eddcbb.ded....",
        "..eddcbbaeddb...",
        "...ddcbaedddcb..",
        "...cdcba.ddcb...",
        "....cbbaeddcbb..",
        ".....ba.eddcb...",
        "..........ddb...",
        "..........cb....",
        "................",
        "................",
        "................",
        "................"
    };

    /**
     * It has only 12 rows, not 16, so a renderer has to take the height from the array length;
     * reading rows 12 to 15 would throw ArrayIndexOutOfBoundsException.
     */
    public static final String[] LOCK = { // cadeado
        "................",
        ".....cddc.......",
        "....cb..bc......",
        "....b....b......",
        "....b....b......",
        "...cddddddc.....",
        "...deedddcb.....",
        "...dedbbdcb.....",
        "...dddbbdcb.....",
        "...ddddddcb.....",
        "...bccccccba....",
        "................"
    };

    // ---------- estrelas (9×9) ----------

    public static final String[] ESTRELA = { // ativa
        "....e....",
        "....e....",
        "...ede...",
        ".eedddcc.",
        "..edddc..",
        "..ddddc..",
        ".ddcbbcc.",
        ".dc...bc.",
        "........."
    };

    /**
     * It has the same 9 by 9 size as ESTRELA but uses the single shade b, so it draws in one tone.
     */
    public static final String[] ESTRELA_V = { // vazia
        "....b....",
        "....b....",
        "...b.b...",
        ".bbb.bbb.",
        "..b...b..",
        "..b...b..",
        ".b.bbb.b.",
        ".bb...bb.",
        "........."
    };
}
