package com.dragonminez.champions.natal.show.comum;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Mixagem de Cena — lógica PURA (sem Minecraft): cada som do show tem uma CATEGORIA (fundo / meio-plano /
 * impacto), um fator de volume e um nível-alvo. Aqui ficam a TABELA dos sons S conhecidos, o cálculo de volume
 * e o throttle por id ({@link Pilha}).
 */
public final class NsMixagem {

    private NsMixagem() {}

    /** Categoria do som na mixagem. */
    public enum Cat { FUNDO, MEIO, IMPACTO }

    /** Metadados de um som do show: categoria, fator de volume {@code k} e nível-alvo {@code alvoLu}. */
    public record Som(Cat cat, float k, float alvoLu) {}

    /** Fator de volume para o som S não tabelado. */
    public static final float K_DESCONHECIDO = 0.6f;
    /** Janela do throttle de {@link Pilha}: 50ms. */
    public static final long JANELA_NS = 50_000_000L;

    /**
     * Map.ofEntries builds an immutable map. A duplicate or null key fails when the class loads,
     * and what tabela() returns cannot be changed.
     */
    private static final Map<String, Som> T = Map.ofEntries(
            // FUNDO
            Map.entry("vento",            new Som(Cat.FUNDO, 0.523f, -14f)),
            Map.entry("rumor_norte",      new Som(Cat.FUNDO, 0.232f, -14f)),
            Map.entry("gelo_cresce",      new Som(Cat.FUNDO, 0.261f, -14f)),
            Map.entry("tensao_sobe",      new Som(Cat.FUNDO, 0.211f, -14f)),
            Map.entry("brilho_sobe",      new Som(Cat.FUNDO, 0.319f, -14f)),
            Map.entry("ceu_escurece",     new Som(Cat.FUNDO, 0.262f, -14f)),
            Map.entry("aurora_sobe",      new Som(Cat.FUNDO, 0.366f, -14f)),
            Map.entry("aurora_abre",      new Som(Cat.FUNDO, 0.264f, -14f)),
            Map.entry("rio_luz",          new Som(Cat.FUNDO, 0.300f, -14f)),
            Map.entry("vortice",          new Som(Cat.FUNDO, 0.303f, -14f)),
            Map.entry("fogueira",         new Som(Cat.FUNDO, 0.241f, -14f)),
            Map.entry("coracao",          new Som(Cat.FUNDO, 0.307f, -14f)),
            Map.entry("cofre_eco",        new Som(Cat.FUNDO, 0.230f, -14f)),
            Map.entry("voz_eco",          new Som(Cat.FUNDO, 0.366f, -14f)),
            Map.entry("treno",            new Som(Cat.FUNDO, 0.264f, -14f)),
            Map.entry("luz_apaga",        new Som(Cat.FUNDO, 0.258f, -14f)),
            Map.entry("coroa_derrete",    new Som(Cat.FUNDO, 0.430f, -14f)),
            Map.entry("avalanche_dentro", new Som(Cat.FUNDO, 0.207f, -14f)),
            // MEIO-PLANO
            Map.entry("trinca",           new Som(Cat.MEIO, 0.399f, -10f)),
            Map.entry("congela",          new Som(Cat.MEIO, 0.332f, -10f)),
            Map.entry("cacos",            new Som(Cat.MEIO, 0.340f, -10f)),
            Map.entry("brilho",           new Som(Cat.MEIO, 0.423f, -10f)),
            Map.entry("cartao",           new Som(Cat.MEIO, 0.520f, -10f)),
            Map.entry("lasca_ouro",       new Som(Cat.MEIO, 0.598f, -10f)),
            Map.entry("olhos",            new Som(Cat.MEIO, 0.340f, -10f)),
            Map.entry("portal",           new Som(Cat.MEIO, 0.365f, -10f)),
            Map.entry("decola",           new Som(Cat.MEIO, 0.303f, -10f)),
            Map.entry("pousa",            new Som(Cat.MEIO, 0.368f, -10f)),
            Map.entry("chicote",          new Som(Cat.MEIO, 0.400f, -10f)),
            Map.entry("lamina",           new Som(Cat.MEIO, 0.444f, -10f)),
            Map.entry("estalo",           new Som(Cat.MEIO, 0.423f, -10f)),
            Map.entry("qte_aviso",        new Som(Cat.MEIO, 0.565f, -10f)),
            Map.entry("qte_esquiva",      new Som(Cat.MEIO, 0.413f, -10f)),
            Map.entry("presente_cai",     new Som(Cat.MEIO, 0.585f, -10f)),
            Map.entry("mao_aperta",       new Som(Cat.MEIO, 0.360f, -10f)),
            Map.entry("sopro",            new Som(Cat.MEIO, 0.332f, -10f)),
            Map.entry("gelo_racha",       new Som(Cat.MEIO, 0.381f, -10f)),
            Map.entry("globo_vira",       new Som(Cat.MEIO, 0.373f, -10f)),
            Map.entry("espelho_entra",    new Som(Cat.MEIO, 0.404f, -10f)),
            Map.entry("estrela_grita",    new Som(Cat.MEIO, 0.369f, -10f)),
            Map.entry("cofre_porta",      new Som(Cat.MEIO, 0.332f, -10f)),
            Map.entry("cofre_sai",        new Som(Cat.MEIO, 0.336f, -10f)),
            Map.entry("feixe",            new Som(Cat.MEIO, 0.306f, -10f)),
            Map.entry("general_salta",    new Som(Cat.MEIO, 0.303f, -10f)),
            Map.entry("estatua_congela",  new Som(Cat.MEIO, 0.386f, -10f)),
            Map.entry("sino_gelo",        new Som(Cat.MEIO, 0.352f, -10f)),
            Map.entry("reino_congela",    new Som(Cat.MEIO, 0.336f, -10f)),
            Map.entry("estrela_crack",    new Som(Cat.MEIO, 0.303f, -10f)),
            // IMPACTO
            Map.entry("pouso",            new Som(Cat.IMPACTO, 0.464f, -6f)),
            Map.entry("onda",             new Som(Cat.IMPACTO, 0.475f, -6f)),
            Map.entry("meteoro",          new Som(Cat.IMPACTO, 0.486f, -6f)),
            Map.entry("revelacao",        new Som(Cat.IMPACTO, 0.475f, -6f)),
            Map.entry("general_cai",      new Som(Cat.IMPACTO, 0.670f, -6f)),
            Map.entry("rei_pousa",        new Som(Cat.IMPACTO, 0.433f, -6f)),
            Map.entry("lua_desce",        new Som(Cat.IMPACTO, 0.469f, -6f)),
            Map.entry("lua_estoura",      new Som(Cat.IMPACTO, 0.486f, -6f)),
            Map.entry("rei_atingido",     new Som(Cat.IMPACTO, 0.475f, -6f)),
            Map.entry("feixe_choque",     new Som(Cat.IMPACTO, 0.521f, -6f)),
            Map.entry("golpe_final",      new Som(Cat.IMPACTO, 0.526f, -6f)),
            Map.entry("estatua_estoura",  new Som(Cat.IMPACTO, 0.520f, -6f)),
            Map.entry("queda_joelhos",    new Som(Cat.IMPACTO, 0.423f, -6f)),
            Map.entry("coroa_bate",       new Som(Cat.IMPACTO, 1.0f, -6.4f)),
            Map.entry("rei_ergue",        new Som(Cat.IMPACTO, 0.475f, -6f)),
            Map.entry("estrela_explode",  new Som(Cat.IMPACTO, 0.428f, -6f)),
            Map.entry("cofre_racha",      new Som(Cat.IMPACTO, 0.532f, -6f)),
            Map.entry("fenda",            new Som(Cat.IMPACTO, 0.539f, -6f)),
            Map.entry("globo_estoura",    new Som(Cat.IMPACTO, 0.564f, -6f)),
            Map.entry("avalanche",        new Som(Cat.IMPACTO, 0.480f, -6f)),
            Map.entry("espelho_quebra",   new Som(Cat.IMPACTO, 0.491f, -6f)),
            Map.entry("lago_racha",       new Som(Cat.IMPACTO, 0.545f, -6f)),
            Map.entry("cofre_desaba",     new Som(Cat.IMPACTO, 0.539f, -6f))
    );

    /** A tabela de sons conhecidos (nome curto S → metadados). */
    public static Map<String, Som> tabela() { return T; }

    /** Normaliza o id (tira o {@code dragonminez:}, o {@code natal_s_} e o sufixo {@code _N}); {@code null} se não é som S. */
    static String curto(String id) {
        if (id == null) return null;
        // The "dragonminez:" prefix is removed only once.
        String s = id.startsWith("dragonminez:") ? id.substring("dragonminez:".length()) : id;
        if (!s.startsWith("natal_s_")) return null; // não é som do show S
        String nome = s.substring("natal_s_".length());
        // An exact match is tried first, so a name that is in the table is never trimmed.
        if (T.containsKey(nome)) return nome;
        // o _N depois do último '_': só tira se o resto todo for dígito (senão era o próprio nome).
        int idx = nome.lastIndexOf('_');
        // idx > 0 keeps a leading '_'. "trinca_2" becomes "trinca", while "lua_desce" stays as it
        // is.
        if (idx > 0) {
            String suf = nome.substring(idx + 1);
            // An empty suffix passes allMatch, so "trinca_" also becomes "trinca". isDigit accepts
            // Unicode digits too.
            boolean soNum = suf.chars().allMatch(Character::isDigit);
            if (soNum) nome = nome.substring(0, idx);
        }
        // The trimmed name is returned even if it is not in the table, and de() then gives null.
        return nome;
    }

    /** Metadados do som do show, ou {@code null} se não é som S ou não está na tabela. */
    public static Som de(String id) {
        String nome = curto(id);
        return nome == null ? null : T.get(nome);
    }

    /**
     * Volume de um som na mixagem: {@code base} × fator {@code k} do som ({@link #K_DESCONHECIDO} se não
     * tabelado) × {@code lineGain}, limitado a [0, 1]. Sons {@code natal_m_*} passam direto ({@code base}).
     */
    public static float volume(String id, float base, double lineGain) {
        // Ganho saneado: NaN/infinito vira 1, e fica em [0, 2].
        double ganhoMix = Double.isFinite(lineGain) ? Math.max(0.0, Math.min(2.0, lineGain)) : 1.0;
        String s = id == null ? "" : (id.startsWith("dragonminez:") ? id.substring("dragonminez:".length()) : id);
        // natal_m_ sounds return base exactly as given: no k, no gain and no clamp.
        if (s.startsWith("natal_m_")) return base;
        Som m = de(id);
        double k = m == null ? K_DESCONHECIDO : m.k();
        // Example: base 1.0, k 0.523 and gain 2 give 1.046, clamped to 1.0. An unknown S sound
        // with base 0.5 and gain 1 gives 0.3.
        return (float) Math.max(0.0, Math.min(1.0, base * k * ganhoMix));
    }

    /** Throttle por id: um novo toque do mesmo id dentro de {@link #JANELA_NS} não dispara. */
    public static final class Pilha {
        private final Map<String, Long> ultimo = new HashMap<>(); // id → último tempo (ns)

        /** Registra um toque em {@code agoraNs} e diz se ele dispara (false = descartado). */
        public boolean pode(String id, long agoraNs) {
            Long prev = ultimo.get(id);
            // A rejected touch is not stored, so the window runs from the last accepted touch. If
            // the clock goes back, the touch is accepted and replaces the stored time.
            if (prev != null && agoraNs >= prev && (agoraNs - prev) < JANELA_NS) return false; // denso demais
            // Pruning only happens past 256 ids and drops entries older than 200 × 50 ms = 10 s.
            // If every id is newer than that, the map keeps growing.
            if (ultimo.size() > 256) { // poda simples: esquece os toques com mais de 10s
                Iterator<Long> it = ultimo.values().iterator();
                while (it.hasNext()) if (agoraNs - it.next() > JANELA_NS * 200) it.remove();
            }
            ultimo.put(id, agoraNs);
            return true;
        }
    }
}
