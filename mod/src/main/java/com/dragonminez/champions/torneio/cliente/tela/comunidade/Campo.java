/*
 * Holds one line of text up to max chars, accepting only characters that pass a filter; with no
 * filter given, imprimivel is used. definir and colar both feed characters through digitar, so the
 * same filter and limit apply to typing, pasting and setting.
 */
package com.dragonminez.champions.torneio.cliente.tela.comunidade;

import java.util.function.IntPredicate;

/** Buffer de entrada de uma linha. */
public final class Campo {
    public final String id;
    private int max;
    private final IntPredicate aceita;
    private String texto = "";

    public Campo(String id, int max, IntPredicate aceita) {
        this.id = id;
        // The limit is never below 1.
        this.max = Math.max(1, max);
        this.aceita = aceita == null ? Campo::imprimivel : aceita;
    }

    /** Cedilha e acentos entram; controles e o § (cor do Minecraft) ficam de fora. */
    public static boolean imprimivel(int c) {
        // The explicit checks reject values below 32, DEL and the section sign; isISOControl also
        // rejects 128 to 159.
        return c >= 32 && c != 127 && c != 167 && !Character.isISOControl(c);
    }

    public String texto() { return texto; }
    public boolean vazio() { return texto.isBlank(); }
    public int max() { return max; }

    public void max(int m) {
        max = Math.max(1, m);
        // Lowering the limit cuts the existing text to fit.
        if (texto.length() > max) texto = texto.substring(0, max);
    }

    public void definir(String s) {
        texto = "";
        colar(s);
    }

    public boolean digitar(char c) {
        // Length is counted in chars. A rejected or overflowing char returns false and leaves the
        // text as it was.
        if (!aceita.test(c) || texto.length() >= max) return false;
        texto = texto + c;
        return true;
    }

    public boolean apagar() {
        if (texto.isEmpty()) return false;
        // Removes the last code point, so a surrogate pair is deleted in one step.
        texto = texto.substring(0, texto.offsetByCodePoints(texto.length(), -1));
        return true;
    }

    public boolean limpar() {
        boolean tinha = !texto.isEmpty();
        texto = "";
        return tinha;
    }

    public boolean colar(String s) {
        if (s == null) return false;
        boolean mudou = false;
        // Line breaks and tabs become spaces. Chars past the limit are dropped while the earlier
        // ones stay, and the result is true if any char got in.
        for (char c : s.replace('\n', ' ').replace('\r', ' ').replace('\t', ' ').toCharArray()) {
            mudou |= digitar(c);
        }
        return mudou;
    }
}
