package com.dragonminez.champions.bosses.coro.cliente;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;

/**
 * Posicao visivel do Coro quando ele esta longe do jogador: fora do alcance de chunks
 * renderizados, a posicao e puxada para o bloco mais proximo dentro desse alcance.
 */
public final class CoroLonge {
    private CoroLonge() {
    }

    /** Desligavel pela propriedade de sistema {@code dragonminez.champions.bosses.corpoLonge}. */
    private static final boolean LIGADO = !"false".equalsIgnoreCase(
            System.getProperty("dragonminez.champions.bosses.corpoLonge", "true"));

    /** Cache do ultimo calculo, reaproveitado enquanto entrada e chunk do jogador nao mudam. */
    private static BlockPos ultimoReal, ultimoVisivel;
    /**
     * The sentinels make sure the first call never matches the cache.
     */
    private static int ultimoCx = Integer.MIN_VALUE, ultimoCz = Integer.MIN_VALUE, ultimoRaio = -1;

    /** Onde desenhar: a posicao real se estiver dentro do alcance de chunks; senao o bloco
     *  mais proximo dentro dele. */
    public static BlockPos visivel(BlockPos real) {
        if (!LIGADO || real == null) return real;
        Minecraft mc = Minecraft.m_91087_();
        Player jogador = mc == null ? null : mc.f_91074_;
        if (jogador == null || mc.f_91066_ == null) return real;
        // Dois chunks antes do limite de renderizacao, no minimo 2.
        int raio = Math.max(2, mc.f_91066_.m_193772_() - 2);
        int pcx = jogador.m_146902_().f_45578_, pcz = jogador.m_146902_().f_45579_;
        // ">> 4" floors, so block -1 falls in chunk -1, not 0.
        int dcx = (real.m_123341_() >> 4) - pcx, dcz = (real.m_123343_() >> 4) - pcz;
        // Inside the square the real position is returned and the cache is left untouched.
        if (dcx >= -raio && dcx <= raio && dcz >= -raio && dcz <= raio) return real;
        // A cache hit returns the same BlockPos instance as the last call.
        if (real.equals(ultimoReal) && pcx == ultimoCx && pcz == ultimoCz && raio == ultimoRaio) {
            return ultimoVisivel;
        }
        // Clamps the chunk offset to the square, then the block to that chunk's 16 blocks. Y is
        // kept. Example: player chunk 0, raio 10, x = 500 (chunk 31) gives chunk 10 and x = 175.
        int cx = pcx + Math.max(-raio, Math.min(raio, dcx));
        int cz = pcz + Math.max(-raio, Math.min(raio, dcz));
        int x = Math.max(cx << 4, Math.min((cx << 4) + 15, real.m_123341_()));
        int z = Math.max(cz << 4, Math.min((cz << 4) + 15, real.m_123343_()));
        ultimoReal = real; ultimoCx = pcx; ultimoCz = pcz; ultimoRaio = raio;
        return ultimoVisivel = new BlockPos(x, real.m_123342_(), z);
    }

    /** Puxa o bloco (x, z) para o mais proximo dentro de {@code raio} chunks do chunk
     *  (pcx, pcz). */
    public static int[] blocoAoAlcance(int x, int z, int pcx, int pcz, int raio) {
        // Same math as visivel, but with no cache and with raio given by the caller. It returns a
        // new array on every call.
        int dcx = (x >> 4) - pcx, dcz = (z >> 4) - pcz;
        if (dcx >= -raio && dcx <= raio && dcz >= -raio && dcz <= raio) return new int[]{x, z};
        int cx = pcx + Math.max(-raio, Math.min(raio, dcx));
        int cz = pcz + Math.max(-raio, Math.min(raio, dcz));
        return new int[]{
                Math.max(cx << 4, Math.min((cx << 4) + 15, x)),
                Math.max(cz << 4, Math.min((cz << 4) + 15, z))};
    }
}
