/*
 * Runs each time tique is called while the area is open and scares are enabled. It walks the
 * online players and skips anyone outside the area, spectating, dead, protected, or hearing boss
 * music. For every other player it keeps the next scare time in PROXIMO, keyed by UUID. When that
 * time is reached, it picks a weighted scare type and sends an effect packet to that player alone.
 * The pumpkin type can also credit candy.
 */
package com.dragonminez.champions.colheita.servidor;

import com.dragonminez.champions.colheita.rede.ColheitaFxS2C;
import com.dragonminez.common.network.NetworkHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/** Sustos periodicos nos jogadores da area. So assusta, nao mata. */
public final class ColheitaSustos {

    private ColheitaSustos() {}

    // 0 apagao, 1 risada, 2 abobora, 3 fantasma, 4 olhos, 5 susto.
    public static final int APAGAO = 0;
    public static final int RISADA = 1;
    public static final int ABOBORA = 2;
    public static final int FANTASMA = 3;
    public static final int OLHOS = 4;
    public static final int SUSTO = 5;
    /**
     * Weights sum to 12, so type i comes up with chance PESOS[i]/12: pumpkin 3/12, scare 1/12, the
     * rest 2/12 each.
     */
    private static final int[] PESOS = {2, 2, 3, 2, 2, 1};
    private static final Random RND = new Random();
    /**
     * Player UUID mapped to the wall-clock millisecond of their next scare; limpar empties it.
     */
    static final Map<UUID, Long> PROXIMO = new HashMap<>();

    static void limpar() {
        PROXIMO.clear();
    }

    static void tique(MinecraftServer servidor, boolean aberto) {
        ColheitaConfig.Sustos config = ColheitaConfig.get().sustos;
        if (!aberto || !config.ativo) return;
        long agora = System.currentTimeMillis();
        for (ServerPlayer jogador : servidor.m_6846_().m_11314_()) {
            if (!ColheitaServico.naArea(jogador) || jogador.m_5833_() || !jogador.m_6084_()) continue;
            // Jogador protegido nao leva susto.
            if (ColheitaServico.protegido(jogador)) continue;
            // Nada de susto enquanto toca musica de chefe.
            if (!ColheitaChefes.musica(jogador).isEmpty()) continue;
            Long proximo = PROXIMO.get(jogador.m_20148_());
            if (proximo == null) {
                // A newly seen player gets half an interval before the first scare. For example, a
                // 40000 ms draw schedules it 20 s out.
                PROXIMO.put(jogador.m_20148_(), agora + intervalo(config) / 2);
                continue;
            }
            if (agora < proximo) continue;
            PROXIMO.put(jogador.m_20148_(), agora + intervalo(config));
            assustar(jogador, sortear());
        }
    }

    static long intervalo(ColheitaConfig.Sustos config) {
        // The bound is at least 1, so min equal to or above max always yields minSegundos. With
        // min 20 and max 50 the result is 20..49 s, never 50.
        int segundos = config.minSegundos + RND.nextInt(Math.max(1, config.maxSegundos - config.minSegundos));
        return segundos * 1000L;
    }

    static int sortear() {
        int total = 0;
        for (int peso : PESOS) total += peso;
        // Subtract weights until the draw goes negative. Draw 5: 5-2=3, 3-2=1, 1-3=-2, so it
        // returns 2.
        int sorteio = RND.nextInt(total);
        for (int i = 0; i < PESOS.length; i++) {
            sorteio -= PESOS[i];
            if (sorteio < 0) return i;
        }
        return 2;
    }

    public static void assustar(ServerPlayer jogador, int tipo) {
        Vec3 olhar = jogador.m_20154_();
        Vec3 frente = new Vec3(olhar.f_82479_, 0, olhar.f_82481_);
        // A look straight up or down leaves almost no horizontal part, so +Z is used to keep the
        // spawn point in front of the player.
        if (frente.m_82556_() < 1.0e-4) frente = new Vec3(0, 0, 1);
        frente = frente.m_82541_();
        // Abobora aparece perto; o resto aparece mais longe.
        Vec3 emPos = jogador.m_20182_().m_82549_(frente.m_82490_(tipo == 2 ? 3.2 : 6.0));
        // Abobora da doces se a config mandar.
        if (tipo == 2) {
            // A negative config value is clamped to 0, which skips the candy.
            long doces = Math.max(0L, ColheitaConfig.get().sustos.docesAbobora);
            if (doces > 0) {
                ColheitaDados.Ficha ficha = ColheitaPremios.ficha(jogador);
                ficha.doces += doces;
                ficha.docesGanhos += doces;
                ColheitaPremios.sujo(jogador);
                // Effect 6 carries the candy count as an int, placed one block above the pumpkin
                // point.
                NetworkHandler.sendToPlayer(new ColheitaFxS2C(6,
                        emPos.f_82479_, emPos.f_82480_ + 1.0, emPos.f_82481_, (int) doces, "0"), jogador);
            }
        }
        // Always sent; the scare type travels as the int so the client picks what to show.
        NetworkHandler.sendToPlayer(new ColheitaFxS2C(8,
                emPos.f_82479_, emPos.f_82480_, emPos.f_82481_, tipo, ""), jogador);
    }
}
