package com.dragonminez.champions.codigos.comum;

import java.security.SecureRandom;
import java.text.Normalizer;
import java.util.Locale;

/**
 * Utilidades puras de códigos: normalização, exibição, mascaramento, geração criptográfica
 * e estimativa de chance.
 *
 * <h3>O alfabeto</h3>
 * <b>2-9 + A-H,J,K,M,N,P,Q,R,S,T,U,V,W,X,Y,Z</b> — 31 símbolos, sem 0/O (zero/letra O),
 * 1/I/L (um/letra i/l). Acentos e caracteres de combinação são removidos na normalização,
 * então {@code nação}, {@code NAÇÃO} e {@code nacao} são o mesmo código; símbolos de outros
 * alfabetos tornam a entrada inválida.
 */
public final class CodigoTexto {
    /** 0-9 e A-Z menos 0/O e 1/I/L = 31. */
    public static final String ALFABETO = "23456789ABCDEFGHJKMNPQRSTUVWXYZ";

    /** Limites de um código normalizado; os gerados ficam entre GERADO_MIN e GERADO_MAX. */
    public static final int MIN = 4, MAX = 32;
    public static final int GERADO_MIN = 16, GERADO_MAX = 24;
    /** Entrada maior que isso é recusada na normalização antes de qualquer trabalho. */
    public static final int MAX_BRUTO = 64;
    public static final String PONTOS = "••••";

    private CodigoTexto() {}

    /**
     * Redução canônica: tudo que equivale a um mesmo código vira a mesma string.
     * Devolve vazio se a entrada não pode ser um código.
     */
    public static String normalizar(String bruto) {
        // This is checked before NFKD, which can lengthen the string. A null or over-long input is
        // simply not a code.
        if (bruto == null || bruto.length() > MAX_BRUTO) return "";
        String n = Normalizer.normalize(bruto, Normalizer.Form.NFKD);
        StringBuilder sb = new StringBuilder(n.length());
        for (int i = 0; i < n.length(); i++) {
            char c = n.charAt(i);
            // Separators a player may type or paste are dropped: hyphen, underscore, dot, en dash,
            // em dash and any space.
            if (c == '-' || c == '_' || c == '.' || c == '–' || c == '—'
                    || Character.isWhitespace(c) || Character.isSpaceChar(c)) continue;
            int tipo = Character.getType(c);
            // After NFKD an accented letter is a base letter plus a mark, so dropping the mark
            // turns 'ç' into 'c'.
            if (tipo == Character.NON_SPACING_MARK || tipo == Character.COMBINING_SPACING_MARK
                    || tipo == Character.ENCLOSING_MARK || tipo == Character.FORMAT) continue;
            if (c >= 'a' && c <= 'z') c -= ('a' - 'A');
            // Any other character rejects the whole input instead of being skipped.
            if (c >= 'A' && c <= 'Z' || c >= '0' && c <= '9') sb.append(c);
            else return ""; // símbolo fora de A-Z/0-9 = não é um código possível
        }
        // After cleanup the length must be 4 to 32. For example, 'ab-cd' becomes 'ABCD' and 'abc'
        // becomes empty.
        return sb.length() >= MIN && sb.length() <= MAX ? sb.toString() : "";
    }

    /** Normalização frouxa para campo editável: só mantém A-Z e 0-9, até {@code max} caracteres. */
    public static String filtrarDigitado(String bruto, int max) {
        if (bruto == null || max <= 0) return "";
        // Input is cut to 256 characters before NFKD, and unlike normalizar, stray characters are
        // skipped rather than fatal.
        String n = bruto.length() > MAX_BRUTO * 4 ? bruto.substring(0, MAX_BRUTO * 4) : bruto;
        n = Normalizer.normalize(n, Normalizer.Form.NFKD);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n.length() && sb.length() < max; i++) {
            char c = n.charAt(i);
            if (c >= 'a' && c <= 'z') c -= ('a' - 'A');
            if (c >= 'A' && c <= 'Z' || c >= '0' && c <= '9') sb.append(c);
        }
        return sb.toString();
    }

    /** Texto exato para campo editável. */
    public static String exibirCampo(String codigo) {
        return codigo == null ? "" : codigo;
    }

    /** Agrupa de 4 em 4 para leitura; até 12 caracteres fica como está. */
    public static String exibir(String codigo) {
        if (codigo == null) return "";
        // For example, a 16-character code shows as ABCD-EFGH-JKMN-PQRS, and a code of 12 or fewer
        // characters is left whole.
        if (codigo.length() <= MIN * 3) return codigo;
        StringBuilder sb = new StringBuilder(codigo.length() + codigo.length() / 4);
        for (int i = 0; i < codigo.length(); i++) {
            if (i > 0 && i % 4 == 0) sb.append('-');
            sb.append(codigo.charAt(i));
        }
        return sb.toString();
    }

    /** Mascara código alheio: só o que basta para a staff diferenciar. */
    public static String mascara(String codigo, boolean admin) {
        if (codigo == null || codigo.isEmpty()) return PONTOS;
        // Only admins see four leading characters, and only for codes of 6 or more. A 1-character
        // code shows that character plus the dots.
        int dicas = admin ? (codigo.length() >= 6 ? 4 : 2) : 2;
        return codigo.substring(0, Math.min(dicas, codigo.length())) + PONTOS;
    }

    /** Máscara sem prefixo, só com o tamanho. */
    public static String mascaraCega(String codigo) {
        return PONTOS + "(" + (codigo == null ? 0 : codigo.length()) + ")";
    }

    /** Gerado criptograficamente com tamanho limitado a 16..24. */
    public static String gerar(SecureRandom sorte, int tamanho) {
        // The requested size is clamped, so 8 gives 16 and 30 gives 24.
        int n = Math.max(GERADO_MIN, Math.min(GERADO_MAX, tamanho));
        StringBuilder sb = new StringBuilder(n);
        for (int i = 0; i < n; i++) sb.append(ALFABETO.charAt(sorte.nextInt(ALFABETO.length())));
        return sb.toString();
    }

    /** Bits de entropia do alfabeto × tamanho. */
    public static double entropiaBits(int tamanho) {
        // Each symbol carries log2(31) ≈ 4.95 bits, so 16 characters ≈ 79.3 bits and 24 ≈ 118.9
        // bits.
        return tamanho * (Math.log(ALFABETO.length()) / Math.log(2));
    }

    /** Chance de um chute aleatório qualquer pegar um entre {@code validos} códigos. */
    public static double chancePorChute(int tamanho, long validos) {
        // For example, 16 characters and 20,000 valid codes give 20,000 / 31^16 ≈ 2.8e-20.
        return validos / Math.pow(ALFABETO.length(), tamanho);
    }

    // ---- identificadores ----

    /** Normaliza uma ID escolhida pela staff: ASCII minúsculo, {@code [a-z0-9_-]}, máx. 40. */
    public static String id(String bruto) {
        if (bruto == null) return "";
        // Marks are removed after NFKD so accents fold to the base letter. Everything outside
        // [a-z0-9_-] is dropped, which can leave an empty id.
        String n = Normalizer.normalize(bruto.trim(), Normalizer.Form.NFKD)
                .replaceAll("\\p{M}", "")
                .toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9_-]", "");
        return n.length() > 40 ? n.substring(0, 40) : n;
    }
}
