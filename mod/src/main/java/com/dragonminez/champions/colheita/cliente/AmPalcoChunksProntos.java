package com.dragonminez.champions.colheita.cliente;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientChunkCache;

/**
 * Diz se os chunks em volta do jogador ja chegaram ao cliente.
 */
final class AmPalcoChunksProntos {

    private AmPalcoChunksProntos() {}

    /** Chunk carregado? */
    interface Tem { boolean tem(int cx, int cz); }

    /** Todo chunk no raio {@code r} ao redor do centro esta carregado? */
    static boolean todos(int cx, int cz, int r, Tem tem) {
        // This checks a (2r+1) by (2r+1) square, so r = 2 is 25 chunks and r = 0 is only the
        // centre. It stops at the first missing chunk.
        for (int x = cx - r; x <= cx + r; x++)
            for (int z = cz - r; z <= cz + r; z++)
                if (!tem.tem(x, z)) return false;
        return true;
    }

    /**
     * Os chunks no raio {@code r} em volta do jogador ja chegaram? Sem mundo ou
     * jogador nao ha o que esperar. No ceu_spawn, fora da dimensao do spawn,
     * ainda nao esta pronto.
     */
    static boolean prontos(Minecraft mc, int r) {
        if (mc.f_91073_ == null || mc.f_91074_ == null) return true;
        String d = AmCliente.spawnDim;
        // A null or empty spawn dimension skips the dimension check.
        if ("ceu_spawn".equals(AmPalco.atualSemCalcular()) && d != null && !d.isEmpty()
                && !mc.f_91073_.m_46472_().m_135782_().toString().equals(d)) return false;
        // The shift by 4 turns block into chunk coordinates and floors negatives, so block -1 is
        // in chunk -1.
        int cx = mc.f_91074_.m_146903_() >> 4;
        int cz = mc.f_91074_.m_146907_() >> 4;
        ClientChunkCache fonte = mc.f_91073_.m_7726_();
        return todos(cx, cz, r, fonte::m_5563_);
    }
}
