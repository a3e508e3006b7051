package com.dragonminez.champions.natal.show.cliente.mundo;

import net.minecraft.client.Minecraft;

/**
 * Os chunks já carregados em volta do jogador: centro (coordenadas do mundo, em blocos) e o raio do
 * maior círculo de chunks todos prontos. O horizonte do show recorta por dentro dele, onde o mundo de
 * verdade já aparece. Raio negativo: sem mundo ou sem chunk pronto (sem recorte).
 */
final class NsChunksProntos {

    private NsChunksProntos() {
    }

    /** Refaz a conta no máximo a cada este tanto de ms. */
    static final long INTERVALO_MS = 250;

    private static double x, z, raio = -1;
    private static long ultimaMs = Long.MIN_VALUE;

    static double x() { return x; }

    static double z() { return z; }

    static double raio() { return raio; }

    /** Recalcula centro e raio a partir do chunk do jogador, anel a anel até a distância de visão. */
    static void atualizar() {
        long agora = System.currentTimeMillis();
        if (ultimaMs != Long.MIN_VALUE && agora - ultimaMs < INTERVALO_MS && agora >= ultimaMs) return;
        ultimaMs = agora;
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91073_ == null || mc.f_91074_ == null) {
            raio = -1;
            return;
        }
        int cx = (int) Math.floor(mc.f_91074_.m_20185_()) >> 4;
        int cz = (int) Math.floor(mc.f_91074_.m_20189_()) >> 4;
        x = cx * 16 + 8;
        z = cz * 16 + 8;
        int vista = Math.max(2, mc.f_91066_.m_193772_());
        int prontos = -1;
        // O anel r conta se todos os chunks a distância de Chebyshev r estão carregados.
        for (int r = 0; r <= vista; r++) {
            boolean cheio = true;
            for (int i = -r; i <= r && cheio; i++) {
                cheio = mc.f_91073_.m_7232_(cx + i, cz - r) && mc.f_91073_.m_7232_(cx + i, cz + r)
                        && mc.f_91073_.m_7232_(cx - r, cz + i) && mc.f_91073_.m_7232_(cx + r, cz + i);
            }
            if (!cheio) break;
            prontos = r;
        }
        // O círculo inscrito no quadrado de chunks prontos: meio chunk mais r chunks inteiros.
        raio = prontos < 0 ? -1 : (prontos + 0.5) * 16.0;
    }
}
