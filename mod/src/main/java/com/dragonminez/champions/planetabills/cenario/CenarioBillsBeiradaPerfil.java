/*
 * Holds four fixed edge-height profiles as strings and turns one position on one edge into a
 * number. topo picks a profile by side, clamps the index into that string and reads the character
 * there as a base-36 digit, so a call with any int arguments gets a value instead of an exception.
 */
package com.dragonminez.champions.planetabills.cenario;

/**
 * Perfil do topo das quatro bordas do cenário de Bills: um caractere em base 36 por posição.
 */
public final class CenarioBillsBeiradaPerfil {
    /**
     * The private constructor blocks instances, so the class is used only through its static
     * members.
     */
    private CenarioBillsBeiradaPerfil() {}

    public static final String VERSAO = "fdc3c8102b821818";
    public static final int X0 = 1029, X1 = 1626, Z0 = 5, Z1 = 602;

    /**
     * Read through topo. A position is the character's index in the string, and each profile must
     * stay non-empty for topo's clamp to work.
     */
    public static final String OESTE = "ccccccddddddddddddddddcccccccccdddeeeeeeeeeeeeeeeeedccccbbbbbbbdddddddddddddddbbbbbbbbdaaddddddddddbbbbbbbcccddeeeeeeeeeeeddeeeeeeeeeeeedddddddeeeeeeeeeeedddccbbbbbddddddcccccccccccccccccccccccccccccccccccccccccccccccccccccccdddddddeeeedddddddcdddddddddddddddddbbbbbdddddddddddbbbbbbbbbbbbbdddddddbbbbbbbbbbbbbdcccccccccdddddddddddddddddddccccccccccccccccccccccccccccccccccdbbbddddacaddddbbbbbbbbbbbbdddddddddddcccddeedcccccddddddeddddddddddddddddddddeeeeeeeeeeeeeeeeeeddddddccccccccccccccccccccccccccccccccccdddddddddddddbbbccdddeeddddddddddddddddddddddddeddddcbbbbbdccccccccccccccccccccccccccccd";
    public static final String LESTE = "cccccccccccccccccccdddddbbbbbbbbbbbbbddcccdeeeeeeeeeeeddeeddddeddcccbbbbbbbbbdccccccccccccccccccccccccccdddddddddddddddddddddddddbbbbbbbbbbbdccccccccccccccbbbbbb777769abbbbbbcccccccccccccccccccccccbbbcccccccccccdddddddbbbbbbbcccddedeeeeeeeeedddddddddddddedccccbbbbbbbbbbbddddddddddbbbddddddbdaccccccccccdddbbbdbbbbddcccccccccccccccccccccccccccccccccccccccccddddddddeddddddddddeffffeefedddddeddddddeeeddccdeddddeedddddbbbbdccccccccccccccccccccccccccccccccccccccccccccdddddcdeddddddeeeeeeeeeeeeeeeeeddddeeeeeeeeeeeeedddedddddeddeeeeeeeefffeffefeeeeeeeeeeeeeeeefffffffffffedddddddddddddddddddddddddde";
    public static final String NORTE = "cccccccccccccccccccdbbbccddeddddddddddddddeeeeeeeeeeeddeeeddddddddefeffeeeeeeeeeefedddddeeeeedddddddeeeeeeeeeeeeeddedcccccccccccbbbbbbbdcccccccccccccccccccccccdddbbbcccccccbbbbbddccccccccccccccccccccccccdddddcccddeeeeeeeeddddeeedddddddddeeeeeeeeeeeeeeeeeeedddeeeedddddddddddddeddccddbbdccccccccccccccccccccccbbbbcccccccccccddddddcccccdddddddddccccccccccccccccccccccdbbbbbbbbbbdccccccccccbbbbbcccccccccccccccccccdddddddddddddddddcccddddddddddddeeeeeeeeeeeeeedddccccccccdddddddccccccccccccccccccccccccccccccccccccdbbccdedddddeeeeddddddddddddeeeeeeeeeeeedddddbbbbbbbbdcccccccccccccccccccccccccccccddc";
    public static final String SUL = "dcccccccccccccccccddddddddddeeeeddddeeeeeeeeeeeeeeeeeedddddddddddddddddddcccccccccbbbbbdccccccccccccccccccdbbbbdddddddddccccccccddedeeeeeeeeeeeddeddeeeeeeeeeeeeeeeeeeeeedddedddddccdddddddddddddddddddddddcccccccccdddddddddddddddddcccccccccdedddddddeeeeeeeeeeddeeefeeeeeeeeefedeeeeeeeeeeeeeeddddddddddddddddddcccccdddddddddddddcccccccddddddddeeeeeddeddeeeeeeeeeeeeeeeeedddedcccccccccdddddeeeeddddddeeeeeeeeeeeeeeeeeeeeeedddddddddbbbddddddddddddddddddddddddddddddddddddddddbbddddddddbbcdddddddddccccccccccccbbbbbbbbdccccdddddddddddddbcccccbbcccccdedddddddddddddeddccdddeeeeeeeeeeeddddeeeddccdddeeedee";

    /** Topo da borda no lado 0 OESTE, 1 LESTE, 2 NORTE, qualquer outro SUL. O índice é limitado ao
     *  tamanho do perfil. */
    public static int topo(int lado, int idx) {
        // Side 0, 1 and 2 pick their own profile. Every other value, including negatives such as
        // -1, falls through to SUL.
        String s = lado == 0 ? OESTE : lado == 1 ? LESTE : lado == 2 ? NORTE : SUL;
        // An index of -5 reads character 0, and an index past the end reads the last character.
        // For an empty profile, length() - 1 would be -1 and charAt would throw.
        int i = Math.max(0, Math.min(s.length() - 1, idx));
        // Base 36 turns '7' into 7 and 'c' into 12. A character that is not a base-36 digit would
        // give -1.
        return Character.digit(s.charAt(i), 36);
    }
}
