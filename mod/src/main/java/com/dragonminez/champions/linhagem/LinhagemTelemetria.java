package com.dragonminez.champions.linhagem;

import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import org.slf4j.Logger;

/** Registro no log do que as passivas fizeram, ligado por {@code telemetria} na configuração. */
public final class LinhagemTelemetria {

    private LinhagemTelemetria() {}

    private static final Logger LOG = LogUtils.getLogger();
    /** Linhas por jogador em cada janela de 20 tiques; o resto da janela é descartado. */
    private static final int POR_SEGUNDO = 20;
    private static final Map<UUID, long[]> JANELAS = new HashMap<>();

    public static void log(ServerPlayer p, int global, LivingEntity oponente, boolean pvp,
                           String evento, String detalhe, long agora) {
        if (p == null || !LinhagemConfig.get().telemetria) return;
        long[] janela = JANELAS.computeIfAbsent(p.m_20148_(), id -> new long[]{agora, 0L});
        if (agora - janela[0] >= 20L) {
            janela[0] = agora;
            janela[1] = 0L;
        }
        if (++janela[1] > POR_SEGUNDO) return;
        int raca = global / LinhagemIds.NOS;
        String nome = raca >= 0 && raca < LinhagemIds.RACAS.length
                ? LinhagemIds.RACAS[raca] + "#" + global % LinhagemIds.NOS : String.valueOf(global);
        LOG.info("[Linhagem/telemetria] t={} {} {} {} vs {} ({}) {}", agora, p.m_36316_().getName(), nome,
                evento, oponente == null ? "-" : oponente.m_20148_(), pvp ? "pvp" : "pve",
                detalhe == null ? "" : detalhe);
    }

    /** Quem saiu deixa de ter janela. */
    public static void esquecer(UUID id) {
        if (id != null) JANELAS.remove(id);
    }
}
