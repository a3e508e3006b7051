package com.dragonminez.champions.eventoaovivo.servidor;

import com.dragonminez.champions.eventoaovivo.comum.EvIds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/**
 * A dimensão do evento e a conversão entre coordenadas do palco (relativas a
 * {@link EvIds#ORIGEM}) e coordenadas do mundo.
 */
public final class EvDimensao {

    private EvDimensao() {
    }

    /** A chave da dimensão do evento. */
    public static final ResourceKey<Level> CHAVE = ResourceKey.m_135785_(Registries.f_256858_,
            new ResourceLocation("dragonminez", "evento"));

    /** Raio, em chunks, da área do palco em volta da origem. */
    public static final int RAIO_CHUNKS_PALCO = 3;

    public static ServerLevel nivel(MinecraftServer s) {
        // A null server gives null.
        return s == null ? null : s.m_129880_(CHAVE);
    }

    public static boolean noEvento(Entity e) {
        return e != null && e.m_9236_().m_46472_().equals(CHAVE);
    }

    /**
     * mundo and palco are inverses: each adds or subtracts ORIGEM per axis.
     */
    public static Vec3 mundo(double[] palco) {
        return new Vec3(EvIds.ORIGEM[0] + palco[0],
                EvIds.ORIGEM[1] + palco[1], EvIds.ORIGEM[2] + palco[2]);
    }

    public static double[] palco(Vec3 mundo) {
        return new double[]{mundo.f_82479_ - EvIds.ORIGEM[0], mundo.f_82480_ - EvIds.ORIGEM[1],
                mundo.f_82481_ - EvIds.ORIGEM[2]};
    }

    /**
     * Faz o disco do palco, de raio 31, logo abaixo da origem. Só refaz se ainda não
     * foi feito neste mundo ou se o bloco do centro sumiu.
     */
    public static void garantirDisco(MinecraftServer s) {
        ServerLevel lv = nivel(s);
        if (lv == null) {
            return;
        }
        EvDados d = EvDados.de(s);
        // The int cast truncates toward zero, so a negative fractional origin rounds up, not down.
        int y = (int) EvIds.ORIGEM[1] - 1; // a camada logo abaixo da origem
        int cx = (int) EvIds.ORIGEM[0];
        int cz = (int) EvIds.ORIGEM[2];
        int R = 31;
        BlockPos centro = new BlockPos(cx, y, cz);
        // Only the centre block is checked. A hole elsewhere is filled only when the centre is
        // also gone or the flag is unset.
        if (d.discoFeito && lv.m_8055_(centro).m_60713_(Blocks.f_50375_)) {
            return; // já preparado e ainda lá: não refaz
        }
        for (int x = -R; x <= R; x++) {
            for (int z = -R; z <= R; z++) {
                // The disc keeps x² + z² ≤ 961. Positions already of the disc block are left
                // untouched.
                if (x * x + z * z > R * R) {
                    continue;
                }
                BlockPos p = new BlockPos(cx + x, y, cz + z);
                if (!lv.m_8055_(p).m_60713_(Blocks.f_50375_)) {
                    lv.m_7731_(p, Blocks.f_50375_.m_49966_(), 18);
                }
            }
        }
        d.discoFeito = true;
        d.m_77762_();
        EvLog.info("o disco do palco foi feito na dimensão do evento (raio {})", R);
    }

    /** Os chunks em volta da origem do palco. */
    public static List<ChunkPos> chunksDoPalco() {
        List<ChunkPos> l = new ArrayList<>();
        int cx = (int) Math.floor(EvIds.ORIGEM[0]) >> 4;
        int cz = (int) Math.floor(EvIds.ORIGEM[2]) >> 4;
        // 7x7 = 49 chunks, reaching at least 48 blocks past the origin's chunk, which covers the
        // radius-31 disc wherever the origin falls in its chunk.
        for (int x = -RAIO_CHUNKS_PALCO; x <= RAIO_CHUNKS_PALCO; x++) {
            for (int z = -RAIO_CHUNKS_PALCO; z <= RAIO_CHUNKS_PALCO; z++) {
                l.add(new ChunkPos(cx + x, cz + z));
            }
        }
        return l;
    }
}
