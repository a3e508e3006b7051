package com.dragonminez.champions.linhagem.client.fx;

import com.dragonminez.champions.linhagem.client.LinhagemRacas;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * As receitas de FX das passivas raciais, lidas de um arquivo JSON.
 *
 * <h3>Fases</h3>
 * {@code 0 ativou · 1 consumiu · 2 expirou · 3 salvou · 4 desbloqueou}. Uma
 * peça toca numa fase se {@code (1 << fase) & fasesMask} não for zero.
 */
public final class LinhagemReceitas {
    /** Fase: a passiva ativou. */
    public static final int ATIVOU = 0;
    /** Fase: a passiva foi consumida. */
    public static final int CONSUMIU = 1;
    /** Fase: a passiva expirou. */
    public static final int EXPIROU = 2;
    /** Fase: a passiva salvou. */
    public static final int SALVOU = 3;
    /** Fase: a passiva foi desbloqueada. */
    public static final int DESBLOQUEOU = 4;

    /** O próprio corpo ou o alvo da cena. */
    public enum Onde {
        DONO, ALVO
    }

    /** Uma peça de receita, com a máscara das fases em que toca. */
    public interface Peca {
        int fases();

        default boolean toca(int fase) {
            // Java shifts use only the low 5 bits, so 1 << 32 equals 1; the bound keeps phases
            // outside 0..30 from matching another phase's bit.
            return fase >= 0 && fase < 31 && (fases() & 1 << fase) != 0;
        }
    }

    /** Um efeito animado de um set, preso ao corpo. */
    public record Efeito(int fases, String set, String anim, int ticks, double escala,
                         double altura, Onde em) implements Peca {}

    // ---- as peças ----

    /** Partículas em anel em volta do corpo. */
    public record Particulas(int fases, String particula, int n, double raio,
                             double altura, double vel, int cor, Onde em) implements Peca {}


    public record Deixa(float t, String som, float vol, float tom) {}

    /** Uma sequência de sons, cada um no seu instante. */
    public record Som(int fases, List<Deixa> deixas, Onde em) implements Peca {}

    /** O selo de texto mostrado ao dono. */
    public record Selo(int fases, String chave, String palavra, float escala) implements Peca {}

    /** Realce do pip da passiva no HUD do dono. */
    public record Pip(int fases) implements Peca {}

    /** Contorno do dono por alguns ticks, em duas cores. */
    public record Contorno(int fases, int ticks, int cor, int cor2) implements Peca {}

    /** Um pulso da aura do dono. */
    public record Aura(int fases) implements Peca {}

    /** Tremor + FOV para o dono, tremor próprio para o alvo. */
    public record Camera(int fases, float tremor, float fov, int ticks, float tremorAlvo) implements Peca {}

    /** Uma receita: a passiva, a letra do nível e as peças. */
    public record Receita(int global, String id, char nivel, List<Peca> pecas) {
        /** As peças daquela fase, na ordem da receita. */
        public List<Peca> daFase(int fase) {
            List<Peca> l = new ArrayList<>();
            for (Peca p : pecas) if (p.toca(fase)) l.add(p);
            return l;
        }
    }

    private LinhagemReceitas() {}

    /**
     * As receitas, pela ordem global. Passiva sem receita fica {@code null}.
     */
    public static Receita[] ler(Reader leitor) {
        Receita[] out = new Receita[LinhagemRacas.TOTAL];
        JsonObject raiz = JsonParser.parseReader(leitor).getAsJsonObject();
        JsonObject rs = raiz.getAsJsonObject("receitas");
        // Without "receitas" every passive is left without FX. A non-object root throws, and the
        // caller logs it.
        if (rs == null) return out;
        // a chave é o id textual da passiva; chave desconhecida é ignorada.
        for (Map.Entry<String, JsonElement> e : rs.entrySet()) {
            int g = LinhagemRacas.deTexto(e.getKey());
            // Unknown ids, which come back negative, and non-object values are skipped.
            if (g < 0 || !e.getValue().isJsonObject()) continue;
            out[g] = receita(g, e.getKey(), e.getValue().getAsJsonObject());
        }
        return out;
    }

    // ---- a leitura ----
    static Receita receita(int global, String id, JsonObject o) {
        String nivel = str(o, "nivel", "P");
        List<Peca> pecas = new ArrayList<>();
        JsonArray a = o.getAsJsonArray("pecas");
        if (a != null) for (JsonElement el : a) {
            if (!el.isJsonObject()) continue;
            Peca p = peca(el.getAsJsonObject());
            if (p != null) pecas.add(p);
        }
        // Only the first letter of "nivel" counts; empty falls back to 'P'. The piece list is
        // unmodifiable.
        return new Receita(global, id, nivel.isEmpty() ? 'P' : nivel.charAt(0), List.copyOf(pecas));
    }

    static Peca peca(JsonObject o) {
        int fases = fases(o);
        // Any value other than exactly "alvo" means the owner.
        Onde em = "alvo".equals(str(o, "em", "dono")) ? Onde.ALVO : Onde.DONO;
        // "tipo" is matched case-insensitively; an unknown type returns null and the piece is
        // dropped.
        return switch (str(o, "tipo", "").toLowerCase(Locale.ROOT)) {
            case "particulas" -> new Particulas(fases,
                    str(o, "particula", "dragonminez:aura_particle"),
                    (int) num(o, "n", 6), num(o, "raio", 0.45),
                    num(o, "altura", 0.55), num(o, "vel", 0.04),
                    cor(o, "cor", 0xFFFFFF), em);
            case "efeito" -> {
                String set = str(o, "set", "");
                String anim = str(o, "anim", "");
                // An effect needs both set and anim; otherwise the piece is dropped.
                yield set.isEmpty() || anim.isEmpty() ? null
                        : new Efeito(fases, set, anim, (int) num(o, "ticks", 8),
                        num(o, "escala", 1.0), num(o, "altura", 0.55), em);
            }
            case "som" -> {
                List<Deixa> d = new ArrayList<>();
                JsonArray a = o.getAsJsonArray("deixas");
                if (a != null) for (JsonElement el : a) {
                    if (!el.isJsonObject()) continue;
                    JsonObject x = el.getAsJsonObject();
                    String s = str(x, "som", "");
                    // só sons do mod; o prefixo "dragonminez:" sai
                    if (!s.startsWith("dragonminez:") || s.length() <= 12) continue;
                    d.add(new Deixa((float) num(x, "t", 0), s.substring(12),
                            (float) num(x, "vol", 0.6), (float) num(x, "tom", 1.0)));
                }
                // A sound piece with no valid cue is dropped.
                yield d.isEmpty() ? null : new Som(fases, List.copyOf(d), em);
            }
            case "selo" -> new Selo(fases, str(o, "chave", ""), str(o, "palavra", ""),
                    (float) num(o, "escala", 2.0));
            case "pip" -> new Pip(fases);
            case "contorno" -> new Contorno(fases, (int) num(o, "ticks", 100),
                    cor(o, "cor", 0xFFFFFF), cor(o, "cor2", 0xFFFFFF));
            case "aura" -> new Aura(fases);
            case "camera" -> new Camera(fases, (float) num(o, "tremor", 0.6),
                    (float) num(o, "fov", 0.0), (int) num(o, "ticks", 6),
                    (float) num(o, "tremorAlvo", 0.0));
            default -> null;
        };
    }

    // ---- auxiliares de leitura ----
    private static int fases(JsonObject o) {
        JsonArray a = o.getAsJsonArray("fases");
        // No "fases" key means ATIVOU only; an empty array gives 0, and the piece never plays.
        if (a == null) return 1 << ATIVOU;
        int m = 0;
        for (JsonElement el : a) {
            try {
                int f = el.getAsInt();
                // Same 0..30 range as toca; [0, 2] gives 0b101 = 5. Non-integer entries are
                // skipped.
                if (f >= 0 && f < Integer.SIZE - 1) m |= 1 << f;
            } catch (RuntimeException ignored) {}
        }
        return m;
    }

    private static String str(JsonObject o, String k, String padrao) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? padrao : e.getAsString();
    }

    private static double num(JsonObject o, String k, double padrao) {
        JsonElement e = o.get(k);
        // A missing, null or non-numeric value falls back to the default.
        try { return e == null || e.isJsonNull() ? padrao : e.getAsDouble(); }
        catch (RuntimeException ex) { return padrao; }
    }

    /** RRGGBB, com ou sem #; vazio ou inválido cai no padrão. */
    private static int cor(JsonObject o, String k, int padrao) {
        String s = str(o, k, "");
        if (s.startsWith("#")) s = s.substring(1);
        // "#FF8000" gives 0xFF8000. Eight digits above 7FFFFFFF overflow int and fall back to the
        // default; others are masked to 24 bits.
        try { return s.isEmpty() ? padrao : Integer.parseInt(s, 16) & 0xFFFFFF; }
        catch (NumberFormatException e) { return padrao; }
    }
}
