package com.dragonminez.champions.musica;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Texto puro, sem player: dá para testar e usar sem servidor no ar. */
public final class MusicaChaves {

    private MusicaChaves() {
    }

    /**
     * This allows 1 to 28 characters from a-z, 0-9, _ and -. Since a dot is excluded, a boss id
     * can never add a segment to the key.
     */
    private static final Pattern BOSS = Pattern.compile("[a-z0-9_\\-]{1,28}");
    /**
     * This matches fase1 to fase99 only. fase0 and fase01 do not match.
     */
    private static final Pattern FASE_N = Pattern.compile("fase([1-9][0-9]?)");

    /** O "fase" de uma chave: o último segmento. Chave nula vira "". */
    public static String fase(String chave) {
        if (chave == null) {
            return "";
        }
        int p = chave.lastIndexOf('.');
        // A key with no dot is returned whole as its own phase.
        return p < 0 ? chave : chave.substring(p + 1);
    }

    /** É a chave de uma luta de chefão? Vale para chave crua e para a do boss: {@code luta},
     * {@code apice} ou {@code faseN}. */
    public static boolean deLuta(String chave) {
        String f = fase(chave);
        return f.equals("luta") || f.equals("apice") || FASE_N.matcher(f).matches();
    }

    /** É a chave do aviso antes da luta começar? {@code preparo}, {@code chegada} ou
     * {@code revelacao}. */
    public static boolean deAntes(String chave) {
        String f = fase(chave);
        return f.equals("preparo") || f.equals("chegada") || f.equals("revelacao");
    }

    /** Chave crua {@code boss.categoria.fase} feita chave do boss: {@code boss.categoria.bossId.fase}.
     * {@code apice} com {@code nFase >= 1} vira {@code fase(nFase+1)}. Um bossId inválido, uma chave
     * fora do formato ou um resultado acima de 64 caracteres devolve a crua. */
    public static String doBoss(String crua, String bossId, int nFase) {
        if (crua == null || bossId == null || !BOSS.matcher(bossId).matches()) {
            return crua;
        }
        // The -1 limit keeps trailing empty segments, so "boss.mundial." counts as three parts.
        String[] p = crua.split("\\.", -1);
        if (p.length != 3 || !p[0].equals("boss")) {
            return crua;
        }
        String fase = p[2];
        // For example, apice with nFase 2 becomes fase3, while nFase 0 keeps apice.
        if (fase.equals("apice") && nFase >= 1) {
            fase = "fase" + (nFase + 1);
        }
        String r = p[0] + "." + p[1] + "." + bossId + "." + fase;
        // For example, "boss.universal.apice" with bossId "b1" and nFase 2 gives
        // "boss.universal.b1.fase3". A result over 64 characters gives back the raw key.
        return r.length() <= 64 ? r : crua;
    }

    /**
     * A cadeia de fallback de uma chave, da mais específica para a mais geral.
     * Para chaves de boss ({@code boss.<cat>.<bossId>.<fase>}):
     * <ul>
     *   <li>{@code faseN} cai em {@code boss.<cat>.<bossId>.apice} (N ≥ 2) ou {@code .luta}
     *   (N = 1), e depois em {@code boss.<cat>.apice}/{@code boss.<cat>.luta}.</li>
     *   <li>As outras fases, menos {@code revelacao}, caem em {@code boss.<cat>.<fase>}.</li>
     *   <li>Se o último elo é uma {@code derrota}, segue {@code boss.mundial.fuga}.</li>
     * </ul>
     * A chave {@code boss.universal.derrota} também cai em {@code boss.mundial.fuga}.
     */
    public static List<String> cadeia(String crua) {
        List<String> busca = new ArrayList<>(4);
        // A null key gives an empty list, never null.
        if (crua == null) {
            return busca;
        }
        busca.add(crua);
        String[] p = crua.split("\\.", -1);
        if (p.length == 4 && p[0].equals("boss")) {
            String base = p[0] + "." + p[1] + ".";
            String comum = base + p[2] + ".";
            String fase = p[3];
            Matcher n = FASE_N.matcher(fase);
            if (n.matches()) {
                // The pattern guarantees one or two digits, so this parse cannot fail.
                int nf = Integer.parseInt(n.group(1));
                String corte = nf >= 2 ? "apice" : "luta";
                // For example, boss.mundial.b1.fase3 leads to boss.mundial.b1.apice and then
                // boss.mundial.apice.
                busca.add(comum + corte);
                busca.add(base + corte);
            } else if (!fase.equals("revelacao")) {
                busca.add(base + fase);
            }
            // Only the last link is checked. For example, boss.universal.b1.derrota ends in
            // boss.universal.derrota, so boss.mundial.fuga is added.
            if (fase(busca.get(busca.size() - 1)).equals("derrota")) {
                busca.add("boss.mundial.fuga");
            }
        } else if (crua.equals("boss.universal.derrota")) {
            busca.add("boss.mundial.fuga");
        }
        return busca;
    }
}
