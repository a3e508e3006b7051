package com.dragonminez.champions.sagarof.reprise;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * A ficha de uma tentativa da Reprise: quem participou, quem caiu, quem saiu da forma II depois
 * da tolerância, quem apanhou forte, e o tempo desde o início. Em grupo, a estrela de tempo não
 * vale.
 */
public final class RepriseTentativa {

    /** Tolerância de abertura: nos primeiros ms, sair da forma não conta. */
    public static final long TOLERANCIA_FORMA_MS = 15_000;
    /** Fração de dano a partir da qual um golpe conta como forte. */
    public static final double FORTE_FRACAO = 0.15;

    public final String chefe;
    public final long inicioMs;
    /** Prazo da estrela de tempo, em ms. */
    public final long tempoMs;

    private static final class Jog {
        boolean caiu;
        boolean saiuDaForma;
        boolean forteNaUltima;
        boolean viuFormaII;
        boolean participou;
    }

    private final Map<UUID, Jog> jogs = new HashMap<>();
    /**
     * Latches true once a second distinct player calls participa, and never resets.
     */
    private boolean grupo;
    /** A forma II está de fato no jogo? Sem ela, a condição de forma não trava a estrela. */
    private boolean formaNoJogo = true;

    public RepriseTentativa(String chefe, long inicioMs, long tempoMs) {
        this.chefe = chefe;
        this.inicioMs = inicioMs;
        this.tempoMs = tempoMs;
    }

    private Jog j(UUID id) {
        // Any event creates a record, but only participa can set grupo.
        return jogs.computeIfAbsent(id, k -> new Jog());
    }

    public void participa(UUID id) {
        j(id).participou = true;
        if (jogs.values().stream().filter(x -> x.participou).count() > 1)
            grupo = true;
    }

    public boolean grupo() {
        return grupo;
    }

    public void caiu(UUID id) {
        j(id).caiu = true;
    }

    /**
     * Seeing form II counts at any time. Leaving it counts only from 15000 ms on. For example,
     * leaving at 10000 ms is ignored, while leaving at 16000 ms sets saiuDaForma.
     */
    public void forma(UUID id, int forma, long agoraMs) {
        Jog jog = j(id);
        if (forma == 2)
            jog.viuFormaII = true;
        if (agoraMs - inicioMs < TOLERANCIA_FORMA_MS)
            return;
        if (forma != 2)
            jog.saiuDaForma = true;
    }

    /** Não existe forma II no jogo: a condição de forma deixa de contar. */
    public void semFormaNoJogo() {
        this.formaNoJogo = false;
    }

    /** Golpe direto ou forte sofrido por participante tira a estrela de tempo. */
    public void apanhou(UUID jogador, boolean participa, boolean direto, double fracao) {
        if (!participa)
            return;
        // The flag is sticky. A fraction of 0.15 counts as strong; 0.149 does not.
        if (direto || fracao >= FORTE_FRACAO)
            j(jogador).forteNaUltima = true;
    }

    /** Bits de cada um: perdeu = 0; venceu = 1; não caiu e segurou a forma = 2; solo, no prazo e sem golpe forte = 4. */
    public int bits(UUID id, boolean venceu, long agoraMs) {
        if (!venceu)
            return 0;
        // An unknown id gets a blank record. It never saw form II, so bit 2 comes only when the
        // form is absent from the game.
        Jog jog = jogs.getOrDefault(id, new Jog());
        int b = 1; // venceu
        // Sem forma II no jogo a condição vale sempre; senão, é preciso ter visto a forma II e não ter saído dela.
        boolean segurouForma = !formaNoJogo || (!jog.saiuDaForma && jog.viuFormaII);
        if (!jog.caiu && segurouForma)
            b |= 2;
        // The deadline is inclusive: finishing at exactly tempoMs still earns bit 4. The result is
        // at most 7.
        if (!grupo && agoraMs - inicioMs <= tempoMs && !jog.forteNaUltima)
            b |= 4;
        return b;
    }
}
