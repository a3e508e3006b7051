package com.dragonminez.champions.fight.defesa;

import com.dragonminez.champions.fight.chase.ChaseMath;
import com.dragonminez.common.config.LutaDefenseConfig;

/**
 * A Guarda do Juiz em matemática pura (sem Forge/Minecraft): as janelas, que encolhem com as
 * falhas, o grau (Bloqueio/Parry/Perfeito) e o instante do golpe contra o qual o aperto é medido.
 */
public final class GuardaRegras {
    private GuardaRegras() {}

    /**
     * Grades are ordered, so >= PARRY means parry or perfect.
     */
    public static final int BLOQUEIO = 1;
    public static final int PARRY = 2;
    public static final int PERFEITO = 3;

    /** Teto de ping usado na folga de rede da Guarda. */
    public static final double PING_TETO_MS = 200.0;

    /** Diferença mínima entre a abertura do golpe e o contato para o contato contar como adiado. */
    public static final long ADIADO_MIN_MS = 2L;

    /**
     * Os números da Guarda como dados, lidos da config ou fixos.
     */
    public record Numeros(int parryMs, double perfeitoFracao, int passoMs, int pisoMs, int falhasMax,
                          int zeraMs, int devolveParry, int folgaMaxMs) {
        public static Numeros de(LutaDefenseConfig d) {
            return new Numeros(d.parryMs(), d.perfectFraction(), d.missStepMs(), d.missFloorMs(),
                    d.missMax(), d.missResetMs(), d.parryRefund(), d.pressRewindMaxMs());
        }

        /** Números padrão fixos. */
        public static Numeros padrao() {
            // With these defaults the parry window is 200 ms, and perfect is half of it.
            return new Numeros(200, 0.5, 50, 50, 3, 1000, 1, 100);
        }
    }

    /** Janelas de parry e de perfeito, em milissegundos. */
    public record Janelas(int parryMs, int perfeitoMs) {}

    /** Instante do golpe, se a folga de rede se aplica e se o delta fica preso em zero. */
    public record Instante(long tg, boolean comFolga, boolean presoEmZero) {}

    public static Janelas janelas(Numeros n, int falhas, int extraMs) {
        // Misses are clamped to [0, falhasMax].
        int f = Math.max(0, Math.min(n.falhasMax(), falhas));
        // O piso nunca passa da base.
        int parry = Math.max(Math.min(n.pisoMs(), n.parryMs()), n.parryMs() - f * n.passoMs());
        // Example with defaults and 2 misses: parry = max(50, 200 - 100) = 100, perfect =
        // floor(100 * 0.5) = 50.
        int perfeito = (int) Math.floor(parry * n.perfeitoFracao());
        // Extra widens only parry, and perfect was taken before it. Example: 0 misses with extra
        // 30 gives 230/100.
        return new Janelas(parry + Math.max(0, extraMs), perfeito);
    }

    /** delta dentro da janela de perfeito, de parry, ou fora dela (bloqueio). Fronteiras fechadas. */
    public static int classificar(long deltaMs, Janelas j) {
        // A negative delta, with the press after the blow's instant, is a block. delta equal to
        // parryMs is still a parry, and equal to perfeitoMs is perfect.
        if (deltaMs < 0 || deltaMs > j.parryMs()) return BLOQUEIO;
        return deltaMs <= j.perfeitoMs() ? PERFEITO : PARRY;
    }

    /** Folga de rede a partir do ping, pela mesma conta da esquiva (ChaseMath.windowMs). */
    public static long folgaMs(int pingMs, int pressRewindMaxMs) {
        // Ping above 200 ms counts as 200.
        return ChaseMath.windowMs(pingMs, PING_TETO_MS, pressRewindMaxMs);
    }

    /**
     * Fora do golpe em curso: fim do span (ou agora), preso em zero. Contra: agora. Contato
     * adiado: o contato, com folga. Senão: o contato, no máximo agora.
     */
    public static Instante instante(boolean minhaOrigem, boolean minhaContatoAgora, long contatoMs,
                                    long saltoMs, long agoraMs, long spanEndMs) {
        if (!minhaOrigem)
            return new Instante(spanEndMs > 0 ? Math.min(spanEndMs, agoraMs) : agoraMs, false, true);
        if (minhaContatoAgora) return new Instante(agoraMs, false, false);
        // Example: contact at 1000 with the blow opened at 1003 is delayed, so Tg is 1000 and the
        // slack applies.
        if (saltoMs - contatoMs >= ADIADO_MIN_MS) return new Instante(contatoMs, true, false);
        // A contact in the future is cut to now.
        return new Instante(Math.min(contatoMs, agoraMs), false, false);
    }

    /**
     * O aperto coincidiu, dentro da tolerância, com um menu aberto ou com um uso de bloco que
     * mudou o bloco?
     */
    public static boolean interacao(long apertoMs, Long menuMs, Long blocoMs,
                                    boolean blocoMudouMundo, int toleranciaMs) {
        if (toleranciaMs <= 0) return false;
        if (menuMs != null && Math.abs(menuMs - apertoMs) <= toleranciaMs) return true;
        // A block use counts only if it changed the block.
        return blocoMs != null && blocoMudouMundo
                && Math.abs(blocoMs - apertoMs) <= toleranciaMs;
    }

    /** delta = Tg - (chegada - folga). */
    public static long delta(Instante i, long chegadaMs, long folgaMs) {
        // Example: Tg 1100 with the press at 1000 and slack 40 gives boundary 960 and delta 140.
        long fronteira = chegadaMs - (i.comFolga() ? Math.max(0L, folgaMs) : 0L);
        long delta = i.tg() - fronteira;
        // When pinned, a press after the instant gives 0, which is perfect.
        return i.presoEmZero() ? Math.max(0L, delta) : delta;
    }
}
