package com.dragonminez.champions.bosses.cliente.hud;

import com.dragonminez.champions.bosses.comum.BossFase;
import com.dragonminez.champions.torneio.cliente.desenho.Textos;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Funções puras do HUD de boss: formatação de tempo, ordinais, distância, percentuais,
 * medalhas, letras de frente, resolução de nomes e easings.
 */
public final class BossHudTexto {

    private BossHudTexto() {}

    /** MM:SS de milissegundos (arredonda para cima). */
    public static String mmss(long ms) {
        // Ceiling division: 1 ms shows 00:01, and negatives become 00:00. Minutes are not capped,
        // so one hour prints 60:00.
        long s = Math.max(0L, (ms + 999L) / 1000L);
        return String.format(Locale.ROOT, "%02d:%02d", s / 60, s % 60);
    }

    /** M:SS de segundos. */
    public static String mss(int seg) {
        // Negatives show 0:00; 125 gives 2:05.
        int s = Math.max(0, seg);
        return String.format(Locale.ROOT, "%d:%02d", s / 60, s % 60);
    }

    /** Número com sufixo ordinal. en: 1st/2nd/3rd/4th…; fr: 1er/2e; senão: 1º/2º. */
    public static String ordinal(String lang, int n) {
        String l = lang == null ? "" : lang.toLowerCase(Locale.ROOT);
        if (l.startsWith("en")) {
            int r = n % 100;
            // 11–13 (and 111–113) take "th" despite their last digit.
            String suf = (r >= 11 && r <= 13) ? "th"
                    : (n % 10 == 1 ? "st" : n % 10 == 2 ? "nd" : n % 10 == 3 ? "rd" : "th");
            return n + suf;
        }
        // Only 1 takes "er"; every other number takes "e".
        if (l.startsWith("fr")) return n + (n == 1 ? "er" : "e");
        return n + "º";
    }

    /** Distância: abaixo de 1000 blocos em metros inteiros; a partir daí em km com 1 decimal,
     * com vírgula decimal fora do inglês ("4,2 km"/"2.4 km"). */
    public static String distancia(String lang, double blocos) {
        double b = Math.max(0d, blocos);
        if (b < 1000d) return Math.round(b) + " m"; // 1 bloco = 1 m
        // Locale.ROOT always gives '.', which is swapped for ',' outside English: 4200 gives "4,2
        // km".
        String dec = String.format(Locale.ROOT, "%.1f", b / 1000d);
        boolean en = lang != null && lang.toLowerCase(Locale.ROOT).startsWith("en");
        if (!en) dec = dec.replace('.', ',');
        return dec + " km";
    }

    /** Índice da medalha (0 bronze / 1 prata / 2 ouro), -1 se não há medalha. */
    public static int medalha(String tier) {
        if (tier == null) return -1;
        switch (tier.toLowerCase(Locale.ROOT)) {
            case "ouro":   return 2;
            case "prata":  return 1;
            case "bronze": return 0;
            default:       return -1;
        }
    }

    /** Letra da frente: 1..26 → A..Z; acima disso, o próprio número; 0 ou menos → vazio. */
    public static String letraFrente(int frente) {
        if (frente <= 0) return "";
        // 1 gives A and 26 gives Z; 27 prints "27".
        if (frente <= 26) return String.valueOf((char) ('A' + frente - 1));
        return Integer.toString(frente);
    }

    /** Percentual inteiro 0..100 da fração 0..1; nunca mostra 0% com algo restante nem 100%
     * antes de completo. */
    public static int pct(float frac) {
        float f = Math.max(0f, Math.min(1f, frac));
        int p = Math.round(f * 100f);
        // Example: 0.004 rounds to 0 and shows 1; 0.996 rounds to 100 and shows 99.
        if (f > 0f && p == 0) return 1;
        if (f < 1f && p == 100) return 99;
        return p;
    }

    /** Texto do percentual: "%" colado, com espaço antes no francês. */
    public static String pctTexto(String lang, float frac) {
        boolean fr = lang != null && lang.toLowerCase(Locale.ROOT).startsWith("fr");
        return pct(frac) + (fr ? " %" : "%");
    }

    /** Caixa-alta independente de locale. */
    public static String up(String s) { return s == null ? "" : s.toUpperCase(Locale.ROOT); }

    /** O boss android13 usa as chaves de encontro com o id and13. */
    private static String idDoEncontro(String bossId) {
        // Only android13 is remapped; all other ids pass through unchanged.
        return "android13".equals(bossId) ? "and13" : bossId;
    }

    /**
     * Resolve o nome do boss, nesta ordem:
     * <pre>
     *   0. nomeKey, se existir
     *   1. bosses.nome.&lt;id&gt;
     *   2. bossfight.&lt;encontro&gt;.nome
     *   3. id com a primeira letra maiúscula
     * </pre>
     */
    public static String nome(Textos t, String nomeKey, String bossId) {
        if (nomeKey != null && !nomeKey.isEmpty() && t.tem(nomeKey)) return t.t(nomeKey);
        if (bossId != null && !bossId.isEmpty()) {
            String k = "bosses.nome." + bossId;
            if (t.tem(k)) return t.t(k);
            String wm = "bossfight." + idDoEncontro(bossId) + ".nome";
            if (t.tem(wm)) return t.t(wm);
            // Last resort: "cell" gives "Cell".
            return bossId.substring(0, 1).toUpperCase(Locale.ROOT) + bossId.substring(1);
        }
        return "";
    }

    /** Nome curto: `bosses.nome.<id>.curto`, ou o nome completo quando ausente. */
    public static String nomeCurto(Textos t, String nomeKey, String bossId) {
        String k = "bosses.nome." + bossId + ".curto";
        // The key text is built even for a null id, but it is looked up only when the id is
        // non-null.
        if (bossId != null && t.tem(k)) return t.t(k);
        return nome(t, nomeKey, bossId);
    }

    /** Fase pelo id; nulo ou desconhecido → INATIVO. */
    public static BossFase fase(String id) {
        // The id is lowercased before lookup, so BossFase ids are found only if they are
        // lowercase.
        return id == null ? BossFase.INATIVO : FASES.getOrDefault(id.toLowerCase(Locale.ROOT), BossFase.INATIVO);
    }

    private static final Map<String, BossFase> FASES = new HashMap<>();
    static {
        for (BossFase f : BossFase.values()) FASES.put(f.id(), f);
    }

    public static float clamp01(float v) { return v < 0f ? 0f : (v > 1f ? 1f : v); }

    /** Easing de saída cúbica. */
    public static float sai(float p) { float c = clamp01(p); float u = 1f - c; return 1f - u * u * u; }

    /** Smoothstep. */
    public static float suave(float p) { float c = clamp01(p); return c * c * (3f - 2f * c); }
}
