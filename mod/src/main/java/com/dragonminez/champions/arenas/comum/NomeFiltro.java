package com.dragonminez.champions.arenas.comum;

import java.text.Normalizer;
import java.util.Collection;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Validação de nomes: comprimento, caracteres permitidos, nomes reservados e bloqueados (com
 * desofuscação leet e remoção de acentos antes de comparar). {@link #problema} devolve a razão
 * ({@link Motivo#CURTO}/{@link Motivo#LONGO}/{@link Motivo#CARACTERES}/{@link Motivo#RESERVADO}/{@link Motivo#BLOQUEADO})
 * ou {@code null} se OK.
 */
public final class NomeFiltro {
    private NomeFiltro() {}

    /** O que há de errado com o nome (ou {@code null} se estiver OK). */
    public enum Motivo { CURTO, LONGO, CARACTERES, RESERVADO, BLOQUEADO }

    /**
     * NFD splits accented letters into a base letter plus combining marks, and this pattern strips
     * the marks, so "é" compares as "e".
     */
    private static final Pattern MARCAS = Pattern.compile("\\p{M}+");
    private static final Pattern ESPACOS = Pattern.compile("\\s+");

    /** Junta espaços repetidos e apara. {@code null} vira string vazia. Não muda maiúsc./minúsc. */
    public static String limpar(String nome) {
        if (nome == null) return "";
        return ESPACOS.matcher(nome.trim()).replaceAll(" ");
    }

    /**
     * Valida um nome contra regras e filtro. Devolve {@code null} se OK, ou o primeiro {@link Motivo} encontrado.
     *
     * @param minimo numero minimo de caracteres alfanumericos (pelo menos 1)
     * @param maximo numero maximo de caracteres (todos, pontos de codigo)
     * @param regexCaracteres expressao regular que cada caractere tem de cumprir, ou {@code null}/vazia para nao verificar
     * @param reservados nomes reservados; casam como substring depois de desofuscar leet e acentos
     * @param bloqueados nomes bloqueados; casam como substring depois de desofuscar leet e acentos
     */
    public static Motivo problema(String nome, int minimo, int maximo, String regexCaracteres,
                                  Collection<String> reservados, Collection<String> bloqueados) {
        String n = limpar(nome);

        int alnum = 0;
        // Walks by code point, not by char, so a character outside the BMP counts once rather than
        // as two surrogates.
        for (int i = 0; i < n.length(); ) {
            int cp = n.codePointAt(i);
            if (Character.isLetterOrDigit(cp)) alnum++;
            i += Character.charCount(cp);
        }
        // Only letters and digits count toward the minimum; spaces and symbols don't. A minimum of
        // 0 or less is raised to 1, so an empty or all-symbol name is always CURTO.
        if (alnum < Math.max(1, minimo)) return Motivo.CURTO;
        // The maximum counts every code point left after cleanup, including spaces and symbols.
        if (n.codePointCount(0, n.length()) > maximo) return Motivo.LONGO;

        // A pattern that doesn't compile yields null, which turns the character check off instead
        // of rejecting every name.
        Pattern um = compilar(regexCaracteres);
        if (um != null) {
            for (int i = 0; i < n.length(); ) {
                int cp = n.codePointAt(i);
                // Each code point is matched on its own, so the pattern must describe a single
                // character, e.g. "[\\p{L}\\p{N} ]".
                if (!um.matcher(new String(Character.toChars(cp))).matches()) return Motivo.CARACTERES;
                i += Character.charCount(cp);
            }
        }

        // Reserved is checked before blocked, so a name found in both lists reports RESERVADO.
        String norm = normalizar(n);
        if (contem(norm, reservados)) return Motivo.RESERVADO;
        if (contem(norm, bloqueados)) return Motivo.BLOQUEADO;
        return null;
    }

    /**
     * Normalização para deteção: minúsculas, sem acentos (NFD), desofuscação leet (0→o, 1/!→i, 3→e, 4/@→a,
     * 5/$→s, 7→t), só a-z0-9 e sem letras repetidas seguidas ({@code kkkk} vira {@code k}).
     */
    public static String normalizar(String s) {
        if (s == null || s.isEmpty()) return "";
        // Locale.ROOT keeps the lowercasing the same whatever the server locale is.
        String t = MARCAS.matcher(Normalizer.normalize(s.toLowerCase(Locale.ROOT), Normalizer.Form.NFD)).replaceAll("");
        StringBuilder sb = new StringBuilder(t.length());
        char ultimo = 0;
        for (int i = 0; i < t.length(); i++) {
            char c = switch (t.charAt(i)) {
                case '0' -> 'o';
                case '1', '!' -> 'i';
                case '3' -> 'e';
                case '4', '@' -> 'a';
                case '5', '$' -> 's';
                case '7' -> 't';
                default -> t.charAt(i);
            };
            // The leet map runs before this filter, so '@' and '$' survive as letters; everything
            // else outside a-z0-9, spaces included, is dropped. Example: "B4 dd" becomes "bad".
            if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')) {
                // List entries pass through the same collapse, so an entry "book" becomes "bok"
                // and still matches "boooook".
                if (c != ultimo) { sb.append(c); ultimo = c; }
            }
        }
        return sb.toString();
    }

    private static boolean contem(String norm, Collection<String> lista) {
        if (lista == null || norm.isEmpty()) return false;
        for (String w : lista) {
            String x = normalizar(w);
            // An entry that normalises to empty is skipped; it would otherwise be contained in
            // every name.
            if (!x.isEmpty() && norm.contains(x)) return true;
        }
        return false;
    }

    private static Pattern compilar(String regex) {
        if (regex == null || regex.isBlank()) return null;
        try {
            return Pattern.compile(regex);
        } catch (PatternSyntaxException e) {
            return null;
        }
    }
}
