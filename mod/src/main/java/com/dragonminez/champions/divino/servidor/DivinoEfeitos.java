package com.dragonminez.champions.divino.servidor;

import com.dragonminez.champions.divino.ContextoDivino;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Efeitos divinos ativos por jogador: forma, desconto de ki, regen, sem guarda, exaustão, carga e apoio a aliados.
 * Prazos vencidos são podados na consulta.
 */
public final class DivinoEfeitos {
    /**
     * Holds only static state; the maps here are shared by all callers, so reads and writes go
     * through ConcurrentHashMap.
     */
    private DivinoEfeitos() {
    }

    // === FORMA / KI / REGEN - do próprio jogador ===
    private static final Map<UUID, Double> forma = new ConcurrentHashMap<>();
    private static final Map<UUID, Double> descontoKi = new ConcurrentHashMap<>();
    private static final Map<UUID, double[]> regen = new ConcurrentHashMap<>();

    /** SEM GUARDA - presença da chave marca o jogador. */
    private static final Map<UUID, Boolean> semGuarda = new ConcurrentHashMap<>();

    /** EXAUSTO - instante (ms) até o qual o jogador fica exausto. */
    private static final Map<UUID, Long> exausto = new ConcurrentHashMap<>();

    /** CARGA - multiplicador de carga por jogador. */
    private static final Map<UUID, Double> cargaIr = new ConcurrentHashMap<>();

    /** SEM CARGA - instante (ms) até o qual o próximo golpe sai sem carga. */
    private static final Map<UUID, Long> cargaHiper = new ConcurrentHashMap<>();

    // ============ APOIO - reforços que ajudam outros jogadores ============
    /**
     * Uma entrada de apoio guardada para o aliado: tipo, valor, golpes que ainda carrega, validade e o dono que
     * a concedeu.
     */
    static final class Apoio {
        final com.dragonminez.champions.divino.ContextoDivino.ApoioAliado.Tipo tipo;
        final double valor;
        int golpes;
        final long ateMs;
        final UUID dono;

        Apoio(com.dragonminez.champions.divino.ContextoDivino.ApoioAliado.Tipo tipo, double valor, int golpes,
                long ateMs, UUID dono) {
            this.tipo = tipo;
            this.valor = valor;
            this.golpes = golpes;
            this.ateMs = ateMs;
            this.dono = dono;
        }
    }

    /** Slots por aliado, indexados pelo ordinal do tipo. */
    private static final Map<UUID, Apoio[]> apoio = new ConcurrentHashMap<>();

    public static double forma(UUID u) {
        // The isEmpty check skips hashing while no player has the effect.
        if (forma.isEmpty() || u == null) return 1.0D;
        Double valor = forma.get(u);
        return valor == null ? 1.0D : valor;
    }

    public static double descontoKi(UUID u) {
        if (descontoKi.isEmpty() || u == null) return 0.0D;
        Double valor = descontoKi.get(u);
        return valor == null ? 0.0D : valor;
    }

    /** Multiplicador de regen do recurso; 1 quando não há efeito. */
    public static double regen(UUID u, com.dragonminez.champions.divino.ContextoDivino.Regen recurso) {
        if (regen.isEmpty() || u == null || recurso == null) return 1.0D;
        double[] valores = regen.get(u);
        return valores == null ? 1.0D : valores[recurso.ordinal()];
    }

    public static boolean semGuarda(UUID u) {
        return !semGuarda.isEmpty() && u != null && semGuarda.containsKey(u);
    }

    /** Está exausto agora? Uma entrada vencida é removida aqui. */
    public static boolean exausto(UUID u, long agora) {
        if (exausto.isEmpty() || u == null) return false;
        Long ate = exausto.get(u);
        if (ate == null) return false;
        if (ate <= agora) {
            // Conditional remove: a newer deadline stored meanwhile by exaurir is kept.
            exausto.remove(u, ate);
            return false;
        }
        return true;
    }

    public static boolean semApoio() {
        return apoio.isEmpty();
    }

    /** Nenhum efeito de carga ativo. */
    static boolean semCargas() {
        return cargaIr.isEmpty() && cargaHiper.isEmpty();
    }

    public static double carga(UUID u) {
        if (cargaIr.isEmpty() || u == null) return 1.0D;
        Double v = cargaIr.get(u);
        return v == null ? 1.0D : v;
    }

    /** A janela sem carga ainda está aberta? Expirada some aqui. */
    static boolean semCargaPronta(UUID u, long agora) {
        if (cargaHiper.isEmpty() || u == null) return false;
        Long ate = cargaHiper.get(u);
        if (ate == null) return false;
        if (ate <= agora) {
            cargaHiper.remove(u, ate);
            return false;
        }
        return true;
    }

    /** Consome a janela sem carga: false se já expirou. */
    static boolean gastarSemCarga(UUID u, long agora) {
        // Only the caller whose remove finds the entry consumes the window; a racing second caller
        // gets false.
        return semCargaPronta(u, agora) && cargaHiper.remove(u) != null;
    }

    /** O apoio do tipo para esse aliado - null se já venceu ou acabaram os golpes (a poda acontece aqui). */
    static Apoio apoio(UUID aliado, com.dragonminez.champions.divino.ContextoDivino.ApoioAliado.Tipo tipo, long agora) {
        if (apoio.isEmpty() || aliado == null) return null;
        Apoio[] banco = apoio.get(aliado);
        if (banco == null) return null;
        Apoio ap = banco[tipo.ordinal()];
        if (ap != null && (ap.ateMs <= agora || ap.golpes <= 0)) {
            banco[tipo.ordinal()] = null;
            ap = null;
        }
        // The bank has exactly two slots, so once both are empty the whole entry goes; the
        // check and removal run atomically, so a bank that apoiar just refilled is kept.
        if (banco[0] == null && banco[1] == null) {
            apoio.computeIfPresent(aliado, (id, b) -> b[0] == null && b[1] == null ? null : b);
        }
        return ap;
    }

    /* Mutações */
    static void forma(UUID u, double m) {
        // Absence reads as 1.0, so values at or above 1 are never stored: forma(u, 0.8) stores
        // 0.8, while forma(u, 1.2) clears and later reads give 1.0.
        if (m >= 1.0D) forma.remove(u);
        else forma.put(u, m);
    }

    static void descontoKi(UUID u, double d) {
        // Absence reads as 0, so a discount of zero or below just clears the entry.
        if (d <= 0.0D) descontoKi.remove(u);
        else descontoKi.put(u, d);
    }

    static void regen(UUID u, com.dragonminez.champions.divino.ContextoDivino.Regen recurso, double m) {
        // The array has one slot per Regen constant, three in all, and each starts at the neutral
        // 1.0.
        double[] valores = regen.computeIfAbsent(u, id -> new double[]{1.0D, 1.0D, 1.0D});
        valores[recurso.ordinal()] = m;
        // Exact comparison: the entry is dropped only when every resource is back at exactly 1.0,
        // since absence already reads as 1.0.
        if (valores[0] == 1.0D && valores[1] == 1.0D && valores[2] == 1.0D) regen.remove(u);
    }

    static void semGuarda(UUID u, boolean on) {
        if (on) semGuarda.put(u, Boolean.TRUE);
        else semGuarda.remove(u);
    }

    static void carga(UUID u, double m) {
        if (m >= 1.0D) cargaIr.remove(u);
        else cargaIr.put(u, m);
    }

    static void semCarga(UUID u, long ate) {
        if (ate <= 0L) cargaHiper.remove(u);
        else cargaHiper.put(u, ate);
    }

    /** Mantém o maior prazo de exaustão. */
    static void exaurir(UUID u, long ateMs) {
        // A non-positive deadline is ignored. Otherwise the later deadline wins: 5000 then 3000
        // keeps 5000.
        if (ateMs > 0L) exausto.merge(u, ateMs, Math::max);
    }

    static void apoiar(UUID aliado, Apoio ap) {
        // Replaces any earlier support of the same type for this ally.
        apoio.compute(aliado, (id, b) -> {
            Apoio[] banco = b == null ? new Apoio[2] : b;
            banco[ap.tipo.ordinal()] = ap;
            return banco;
        });
    }

    /** Remove os efeitos próprios do dono; exaustão e apoios não são tocados. */
    static void limparDono(UUID u) {
        if (u == null) return;
        forma.remove(u);
        descontoKi.remove(u);
        regen.remove(u);
        semGuarda.remove(u);
        cargaIr.remove(u);
        cargaHiper.remove(u);
    }

    static void limparAliado(UUID u) {
        // Drops every support the ally has received, whoever granted it.
        if (u != null) apoio.remove(u);
    }

    static void limparTudo() {
        forma.clear();
        descontoKi.clear();
        regen.clear();
        semGuarda.clear();
        exausto.clear();
        apoio.clear();
        cargaIr.clear();
        cargaHiper.clear();
    }
}
