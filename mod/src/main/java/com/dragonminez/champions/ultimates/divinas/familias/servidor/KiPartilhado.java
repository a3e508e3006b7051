package com.dragonminez.champions.ultimates.divinas.familias.servidor;

import com.dragonminez.champions.ultimates.divinas.familias.AdaptadorCampo;
import com.dragonminez.champions.ultimates.divinas.familias.ConfigUltimatesDivinas;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.ResourceSyncS2C;
import com.dragonminez.common.quest.PartyManager;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;

/**
 * O "ki_partilhado", a ultimate normal do campo: o ki de quem lança chega aos aliados de grupo por
 * perto, cada um recebendo uma parte do próprio ki máximo.
 */
public final class KiPartilhado {

    /** O nó da ultimate na config. */
    public static final String NO = "ki_partilhado";
    /** Parte do ki máximo de cada aliado devolvida, fora e dentro do PvP. */
    public static final double PARTE = 0.15;
    public static final double PARTE_PVP = 0.08;

    private KiPartilhado() {}

    /**
     * Os aliados de grupo vivos, fora do modo espectador, no mesmo mundo e a até raio blocos
     * (preso em 1..64), do mais perto ao mais longe, no máximo max (até 16).
     */
    public static List<ServerPlayer> aliados(ServerPlayer jogador, double raio, int max) {
        if (jogador == null || max <= 0) return List.of();
        double r = Double.isFinite(raio) ? Math.max(1.0, Math.min(64.0, raio)) : AdaptadorCampo.RAIO_NORMAL;
        List<ServerPlayer> perto = new ArrayList<>();
        try {
            for (ServerPlayer outro : PartyManager.getAllPartyMembers(jogador)) {
                if (outro == jogador || !outro.m_6084_() || outro.m_5833_()) continue;
                if (outro.m_9236_() != jogador.m_9236_() || outro.m_20270_(jogador) > r) continue;
                perto.add(outro);
            }
        } catch (RuntimeException | LinkageError e) {
            return List.of();
        }
        perto.sort(Comparator.comparingDouble(outro -> outro.m_20280_(jogador)));
        return perto.size() > Math.min(16, max) ? List.copyOf(perto.subList(0, Math.min(16, max))) : perto;
    }

    /**
     * Reparte o ki com os aliados próximos. Devolve "" quando algum aliado recebeu, ou
     * "sem_aliados" quando ninguém estava perto.
     */
    public static String partilhar(ServerPlayer jogador, String atoId, boolean pvp) {
        ConfigUltimatesDivinas.Valores cfg = ConfigUltimatesDivinas.get();
        double raio = cfg.efeito(NO, "raio", AdaptadorCampo.RAIO_NORMAL, 1.0, 16.0);
        int max = (int) cfg.efeito(NO, "max", AdaptadorCampo.MAX_ALIADOS, 0.0, 16.0);
        double parte = cfg.numero(NO, pvp, "kiParte", pvp ? PARTE_PVP : PARTE, 0.0, 1.0);
        int chegou = 0;
        for (ServerPlayer aliado : aliados(jogador, raio, max)) {
            StatsData dados = StatsProvider.get(StatsCapability.INSTANCE, aliado).orElse(null);
            if (dados == null) continue;
            float ganho = (float) (dados.getMaxEnergy() * parte);
            if (ganho <= 0f) continue;
            dados.getResources().addEnergy(ganho);
            NetworkHandler.sendToTrackingEntityAndSelf(new ResourceSyncS2C(aliado), aliado);
            chegou++;
        }
        return chegou > 0 ? "" : "sem_aliados";
    }
}
