package com.dragonminez.champions.bosses.cliente.fx.mundo;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

/** Piso pedido aos chunks carregados do cliente, com cache em array invalidado a cada 2s. */
final class TerrenoCliente implements TerrenoFx {

    private static final int N = 256, MASCARA = N - 1;
    /** chave = x:z empacotado em long; {@code Integer.MIN_VALUE} em alturas = sem resposta */
    private long[] chaves;
    private int[] alturas;
    private long validoAte;

    double referencia = 64.0;
    private final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

    @Override
    public double piso(double x, double z) {
        ClientLevel mundo = Minecraft.m_91087_().f_91073_;
        if (mundo == null) return referencia;
        if (chaves == null) {
            chaves = new long[N * N];
            alturas = new int[N * N];
        }
        long agora = System.currentTimeMillis();
        if (agora > validoAte) {
            validoAte = agora + 2000L;
            // Misses are cached too, so an unloaded column answers referencia for up to 2 s after
            // its chunk loads.
            Arrays.fill(chaves, Long.MIN_VALUE);   // marca todas as entradas como vazias
        }
        int bx = (int) Math.floor(x), bz = (int) Math.floor(z);
        // The low 8 bits of x and z pick the slot, so the table repeats every 256 blocks. For
        // example, bx=-1 and bz=2 give 255 | 512 = 767. Colliding columns overwrite each other.
        int h = (bx & MASCARA) | ((bz & MASCARA) << 8);
        // The full key holds both coordinates, so a hit needs the exact column.
        long chave = ((long) bx << 32) | (bz & 0xFFFFFFFFL);
        if (chaves[h] == chave) return alturas[h] == Integer.MIN_VALUE ? referencia : alturas[h];
        int pos = medir(mundo, bx, bz);
        chaves[h] = chave;
        alturas[h] = pos;
        return pos == Integer.MIN_VALUE ? referencia : pos;
    }

    /** {@code Integer.MIN_VALUE} = chunk nao carregado ou coluna sem solo acima do fundo do mundo. */
    private int medir(ClientLevel mundo, int bx, int bz) {
        // The false argument asks for the chunk only if it is already present, with no loading.
        LevelChunk chunk = mundo.m_7726_().m_7587_(bx >> 4, bz >> 4, ChunkStatus.f_62326_, false);
        if (chunk == null) return Integer.MIN_VALUE;
        int y = chunk.m_5885_(Heightmap.Types.MOTION_BLOCKING, bx & 15, bz & 15);
        if (y <= mundo.m_141937_()) return Integer.MIN_VALUE;
        /* desce ate 16 blocos enquanto o bloco pertencer a uma das duas tags ignoradas */
        for (int i = 0; i < 16 && y > mundo.m_141937_(); y--, i++) {
            cursor.m_122178_(bx, y, bz);
            BlockState esta = chunk.m_8055_(cursor);
            if (!esta.m_204336_(BlockTags.f_13035_) && !esta.m_204336_(BlockTags.f_13106_)) break;
        }
        // Gives one above the first block in neither tag. The search stops after 16 blocks or at
        // the world bottom.
        return y + 1;
    }
}
