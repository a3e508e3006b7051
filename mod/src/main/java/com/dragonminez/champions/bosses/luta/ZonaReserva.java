package com.dragonminez.champions.bosses.luta;

import com.dbchampions.core.api.ChampionsBaseCoreApi;
import com.dbchampions.core.api.territory.CoreTerritory;
import com.dragonminez.champions.bosses.BossesChave;
import com.dragonminez.champions.bosses.config.PontosPublicos;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

/**
 * Reserva dos pontos públicos: registra no core um resolver de território que marca como
 * reservada a área ao redor de cada ponto de {@link PontosPublicos}, com raio de pelo menos
 * 80 + raio mundial.
 */
final class ZonaReserva {

    static final String ID_RESOLVER = "dragonminez:bosses_reserva";

    /** Registra o resolver uma vez por sessão. */
    private static boolean registrada;

    private ZonaReserva() {
    }

    /** Registra o resolver na primeira chamada com a reserva ligada. */
    static void garantir(ZonaRegras.Ajustes a) {
        // The flag is set before the call, so a registration that fails is not retried until
        // parou() clears it.
        if (registrada || !a.reservaLigada) return;
        registrada = true;
        try {
            ChampionsBaseCoreApi.registerTerritoryResolver(ID_RESOLVER, ZonaReserva::responder);
        } catch (RuntimeException | LinkageError ignorado) {
            // core indisponível: segue sem o resolver
        }
    }

    /** Parou o servidor: o próximo início registra de novo. */
    static void parou() {
        registrada = false;
    }

    /** Resolver em si: ponto reservado → território; resto null. */
    private static CoreTerritory responder(String dimensao, BlockPos pos) {
        // These checks run on every query, so turning off the key or the reserve takes effect
        // without unregistering.
        if (!BossesChave.ligada() || pos == null) return null;
        ZonaRegras.Ajustes a = ZonaServico.ajustes();
        if (!a.reservaLigada || dimensao == null) return null;
        // The test uses the block centre. The radius is at least 80 + raioMundial: the defaults
        // give max(180, 176) = 180, and a world radius of 512 gives 592.
        return reservado(dimensao, pos.m_123341_() + 0.5, pos.m_123343_() + 0.5,
                Math.max(a.reservaRaio, 80.0 + a.raioMundial)) ? territorio() : null;
    }

    /** Algum ponto público desta dimensão dentro do raio? */
    static boolean reservado(String dimensao, double x, double z, double raio) {
        // Only horizontal distance counts and height is ignored. Squared distances are compared,
        // and the edge counts as inside.
        double r2 = raio * raio;
        for (PontosPublicos.Ponto p : PontosPublicos.todos()) {
            if (!dimensao.equals(p.dim())) continue;
            double dx = x - p.x(), dz = z - p.z();
            if (dx * dx + dz * dz <= r2) return true;
        }
        return false;
    }

    private static CoreTerritory territorio() {
        return new CoreTerritory("dragonminez:bosses/reserva",
                Component.m_237115_("bosses.zona.reserva.lugar"),
                Component.m_237115_("bosses.zona.reserva.negado"));
    }
}
