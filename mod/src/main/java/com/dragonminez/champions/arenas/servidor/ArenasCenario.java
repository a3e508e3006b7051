package com.dragonminez.champions.arenas.servidor;

import com.dragonminez.champions.arenas.api.ChampionsArenasApi;
import com.dragonminez.champions.arenas.comum.ModeloDados;
import com.dragonminez.champions.cenario.servidor.CenarioApiPonte;
import com.dragonminez.champions.cenario.servidor.CenarioCopias;
import com.dragonminez.champions.cenario.servidor.CenarioServico;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.phys.AABB;

/**
 * O cenário 3D ligado a um modelo de arena: cada reserva pronta ganha uma cópia do cenário na sua vaga,
 * no ponto e giro guardados no modelo (relativos à origem da captura), e a perde ao ser liberada.
 */
public final class ArenasCenario {
    private ArenasCenario() {}

    /** Dono das cópias de arena, para que só a reserva que a pôs possa tirá-la. */
    static String dono(ReservaImpl r) {
        return "arena-" + r.id;
    }

    static String idCopia(ReservaImpl r) {
        return CenarioCopias.idCopia(r.meta.cenario, "arena" + r.vaga.indice);
    }

    /** Põe a cópia do cenário do modelo na vaga da reserva; sem cenário (ou cenário sumido), nada. */
    public static void aoFicarPronta(ReservaImpl r) {
        if (r == null || r.meta == null || !r.meta.temCenario() || r.nivel == null || r.origem == null) return;
        if (!CenarioApiPonte.existe(r.meta.cenario)) return;
        String id = idCopia(r);
        if (id.isEmpty()) return;
        AABB zona = r.limites();
        if (zona == null) return;
        int[] p = r.meta.cenarioPonto;
        int[] origem = {r.origem.m_123341_() + p[0], r.origem.m_123342_() + p[1], r.origem.m_123343_() + p[2]};
        double[] area = {zona.f_82288_, zona.f_82290_, zona.f_82291_, zona.f_82293_};
        try {
            MinecraftServer servidor = r.nivel.m_7654_();
            CenarioServico.porCopia(servidor, new CenarioCopias.Copia(id, r.meta.cenario, dono(r),
                    ChampionsArenasApi.DIMENSAO_ID.toString(), origem, r.meta.cenarioGiro, area, null));
        } catch (RuntimeException | LinkageError falha) {
            ArenasArquivos.LOG.warn("[Arenas] cenário {} da reserva {}: {}", r.meta.cenario, r.id, falha.toString());
        }
    }

    /** Tira a cópia posta por {@link #aoFicarPronta}. */
    public static void aoLiberar(ReservaImpl r) {
        if (r == null || r.meta == null || !r.meta.temCenario() || r.nivel == null) return;
        String id = idCopia(r);
        if (id.isEmpty()) return;
        try {
            CenarioServico.tirarCopia(r.nivel.m_7654_(), id, dono(r));
        } catch (RuntimeException | LinkageError falha) {
            ArenasArquivos.LOG.warn("[Arenas] cenário {} da reserva {}: {}", r.meta.cenario, r.id, falha.toString());
        }
    }

    /** Recaptura: o modelo novo mantém o cenário, o ponto e o giro do antigo. */
    public static void manterNaRecaptura(ModeloDados antigo, ModeloDados meta) {
        if (antigo == null || meta == null || !antigo.temCenario()) return;
        meta.cenario = antigo.cenario;
        meta.cenarioPonto = antigo.cenarioPonto.clone();
        meta.cenarioGiro = antigo.cenarioGiro;
    }

    /** Um ponto do mundo relativo à origem da captura do modelo; {@code null} sem origem. */
    public static int[] pontoRelativo(ModeloDados modelo, int x, int y, int z) {
        if (modelo == null || modelo.origemMundo == null) return null;
        return new int[]{x - modelo.origemMundo.x, y - modelo.origemMundo.y, z - modelo.origemMundo.z};
    }
}
