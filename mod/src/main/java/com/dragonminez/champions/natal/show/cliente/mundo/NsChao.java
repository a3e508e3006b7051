package com.dragonminez.champions.natal.show.cliente.mundo;

import com.dragonminez.champions.colheita.cliente.AmPalcoQuadro;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.Heightmap;

import java.util.HashMap;
import java.util.Map;

/**
 * Chão do mundo sob um ponto do palco: o que pousa (lascas) assenta no terreno de verdade.
 * As alturas do terreno ficam em cache por coluna até {@link #limpar()}.
 */
final class NsChao {

    /** Distância máxima, em blocos, entre a altura pedida e o terreno para ainda assentar. */
    static final double ALCANCE = 8.0;

    /** Coluna do mundo (x, z) → topo do terreno; Integer.MIN_VALUE quando não há terreno carregado. */
    private static final Map<Long, Integer> TOPOS = new HashMap<>();

    private NsChao() {
    }

    /**
     * Altura, no espaço do palco, do chão sob (x, y, z) mais {@code folga}; sem terreno perto
     * (ou sem mundo), devolve {@code y} como veio.
     */
    static double ajustar(AmPalcoQuadro q, double x, double y, double z, double folga) {
        // ey é (0, 1, 0): só x e z do palco giram no mundo.
        double mx = q.origemMundo[0] + q.ex[0] * x + q.ez[0] * z;
        double my = q.origemMundo[1] + y;
        double mz = q.origemMundo[2] + q.ex[2] * x + q.ez[2] * z;
        int topo = topo(Mth.m_14107_(mx), Mth.m_14107_(mz));
        if (topo == Integer.MIN_VALUE || Math.abs(topo - my) > ALCANCE) return y;
        return topo - q.origemMundo[1] + folga;
    }

    private static int topo(int bx, int bz) {
        long chave = ((long) bx << 32) ^ (bz & 0xFFFFFFFFL);
        Integer visto = TOPOS.get(chave);
        if (visto != null) return visto;
        Minecraft m = Minecraft.m_91087_();
        if (m == null || m.f_91073_ == null) return Integer.MIN_VALUE;
        // Colunas sem chunk carregado não entram no cache: o chunk pode chegar depois.
        if (!m.f_91073_.m_7232_(bx >> 4, bz >> 4)) return Integer.MIN_VALUE;
        int topo = m.f_91073_.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx, bz);
        if (topo <= m.f_91073_.m_141937_()) topo = Integer.MIN_VALUE;
        TOPOS.put(chave, topo);
        return topo;
    }

    static void limpar() {
        TOPOS.clear();
    }
}
