package com.dragonminez.champions.bosses.fenda;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class SalaChegada {

    public static final class Regras {
        public long veuMaxMs      = 6_000;
        public long planoMs       = 6_800;
        public long planoCurtoMs  = 2_400;
        public long tetoMs        = 14_000;
        public long semCenaMs     = 1_200;
    }

    private static final class Quem {
        long chegouMs;
        long prontoMs = -1L;
        boolean tardio;
        boolean conferido;
    }

    public final Regras regras;
    private final Map<UUID, Quem> quem = new LinkedHashMap<>();
    private long revelaMs;
    private long revelaFimMs;
    private long primeiroMs;

    public SalaChegada(Regras regras) { this.regras = regras != null ? regras : new Regras(); }

    /** Chegou à sala no instante {@code agoraMs}. Depois da revelação, todo chegado é tardio. */
    public void chegou(UUID id, long agoraMs, boolean tardioForcado) {
        Quem q = new Quem();
        q.chegouMs = agoraMs;
        // A revelaMs of 0 means "not revealed yet", so a clock that can read 0 would be misread.
        q.tardio = tardioForcado || revelaMs > 0L;
        // A repeat arrival replaces the entry, which clears its ready and checked state.
        quem.put(id, q);
        // Only the first non-late arrival starts the ceiling. saiu never resets it.
        if (!q.tardio && primeiroMs == 0L) primeiroMs = agoraMs;
    }

    /** @return {@code true} na primeira vez que o jogador fica pronto. */
    public boolean pronto(UUID id, long agoraMs) {
        Quem q = quem.get(id);
        if (q != null && q.prontoMs < 0L) {
            // Readiness is never earlier than arrival.
            q.prontoMs = Math.max(agoraMs, q.chegouMs);
            return true;
        }
        return false;
    }

    public void saiu(UUID id) { quem.remove(id); }

    public boolean tem(UUID id) { return quem.containsKey(id); }

    /** Fim do plano de chegada (em ms, no mesmo relógio de {@code agoraMs}). */
    private long fimDoPlano(Quem q) {
        // A player who never got ready is treated as ready at arrival plus veuMaxMs. Arrived at
        // 1000 and not ready: 1000+6000+6800 = 13800.
        long baseDe = q.prontoMs >= 0L ? q.prontoMs : q.chegouMs + regras.veuMaxMs;
        return baseDe + (q.tardio ? regras.planoCurtoMs : regras.planoMs);
    }

    /**
     * Quando a cena de revelação deve tocar. Nunca posterior a {@code primeiro + tetoMs}.
     * Antes do primeiro chegado devolve {@link Long#MAX_VALUE} ("ainda não").
     */
    public long revelaEm(boolean semTeto) {
        // Once revealed, the time is fixed.
        if (revelaMs > 0L) return revelaMs;
        if (primeiroMs == 0L) return Long.MAX_VALUE;
        long teto = primeiroMs + regras.tetoMs;
        long fimPlanos = 0L;
        for (Quem q : quem.values()) {
            if (q.tardio) continue;
            fimPlanos = Math.max(fimPlanos, fimDoPlano(q));
        }
        // fimPlanos stays 0 when no non-late player remains. The ceiling then applies: first
        // arrival at 1000 gives 15000.
        if (semTeto || fimPlanos == 0L) return teto;
        return Math.min(fimPlanos, teto);
    }

    public void revelou(long agoraMs, long duracaoCenaMs) {
        if (revelaMs > 0L) return;
        revelaMs = agoraMs;
        // A non-positive scene length falls back to semCenaMs.
        revelaFimMs = agoraMs + (duracaoCenaMs > 0L ? duracaoCenaMs : regras.semCenaMs);
    }

    public long revelaMs() { return revelaMs; }
    public long revelaFimMs() { return revelaFimMs; }
    public boolean esperando() { return primeiroMs > 0L && revelaMs == 0L; }

    /**
     * {@code true} enquanto o jogador ainda está na cena de chegada. Antes da revelação vale o
     * teto geral mais {@code semCenaMs}.
     */
    public boolean chegando(UUID id, long agoraMs) {
        Quem q = quem.get(id);
        if (q == null) return false;
        if (q.tardio) return agoraMs < fimDoPlano(q);
        // Example with the first arrival at 1000: true until 1000+14000+1200 = 16200.
        if (revelaMs == 0L) return agoraMs < primeiroMs + regras.tetoMs + regras.semCenaMs;
        return agoraMs < revelaFimMs;
    }

    /**
     * Marca o jogador como conferido uma única vez, quando já não está chegando.
     *
     * @return {@code true} na primeira conferência.
     */
    public boolean conferirAgora(UUID id, long agoraMs) {
        Quem q = quem.get(id);
        if (q == null || q.conferido || chegando(id, agoraMs)) return false;
        q.conferido = true;
        return true;
    }

    public int total() { return quem.size(); }
    public int prontos() {
        int n = 0;
        for (Quem q : quem.values()) if (q.prontoMs >= 0L) n++;
        return n;
    }

    /**
     * Posição do palco no mundo: o {@code desloca} gira com a âncora; o {@code mapa}, se houver,
     * é convertido pela âncora. Sem {@code mapa}, vale o {@code marcador}.
     */
    public static AbismoMapa.Ponto palcoNoMundo(RevelacaoDados.PalcoDecl palco,
                                                 AbismoMapa.Dados mapa,
                                                 AbismoMapa.Ancora ancora) {
        if (palco == null || mapa == null || ancora == null) return null;
        // Only the anchor's rotation is applied, so the offset stays a relative vector.
        double[] leve = AbismoMapa.mundo(palco.desloca()[0], palco.desloca()[1], palco.desloca()[2],
                new AbismoMapa.Ancora(0, 0, 0, ancora.rotacao()));
        if (palco.mapa() != null) {
            double[] m = AbismoMapa.mundo(palco.mapa()[0], palco.mapa()[1], palco.mapa()[2], ancora);
            // % keeps the sign, so a negative sum gives a negative yaw.
            return new AbismoMapa.Ponto(m[0] + leve[0], m[1] + leve[1], m[2] + leve[2],
                    (float) (((Double.isFinite(palco.yaw()) ? palco.yaw() : 0.0) + ancora.rotacao()) % 360.0));
        }
        // pontos wins over corpos when both hold the marker.
        AbismoMapa.Ponto base = mapa.pontos.get(palco.marcador());
        if (base == null) base = mapa.corpos.get(palco.marcador());
        if (base == null) return null;
        // A non-finite palco yaw keeps the marker's own yaw, unrotated.
        return new AbismoMapa.Ponto(base.x() + leve[0], base.y() + leve[1], base.z() + leve[2],
                Double.isFinite(palco.yaw())
                        ? (float) ((palco.yaw() + ancora.rotacao()) % 360.0) : base.yaw());
    }
}
