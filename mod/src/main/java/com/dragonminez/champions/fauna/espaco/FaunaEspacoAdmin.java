/*
 * Spawns a group of a species in front of an admin player on demand. It checks that the
 * materializer is running, that the species exists and that the player is in space, then picks a
 * point ahead of the player's gaze and resolves its region. It hands a ready vacancy to the
 * materializer and turns the outcome into a status line.
 */
package com.dragonminez.champions.fauna.espaco;

import com.dragonminez.champions.cosmos.SpaceZeroGravity;
import com.dragonminez.champions.fauna.espaco.pop.FonteGradeELugares;
import com.dragonminez.champions.fauna.espaco.pop.Grade;
import com.dragonminez.champions.fauna.espaco.pop.Materializador;
import com.dragonminez.champions.fauna.espaco.pop.Regioes;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Nascimento de fauna por comando de administrador.
 */
final class FaunaEspacoAdmin {

    private FaunaEspacoAdmin() {
    }

    /**
     * Faz nascer um grupo da espécie à frente do olhar do jogador, pelo materializador.
     *
     * @param quantos tamanho do grupo (≤ 0 = o mínimo da espécie)
     * @return "ok: ..." ou o motivo da recusa
     */
    static String nascerPerto(ServerPlayer jogador, String especieId, int quantos) {
        Materializador m = FaunaEspacoServico.materializador();
        if (m == null) return "motor parado";
        EspecieDef d = Especies.porId(especieId);
        if (d == null) return "espécie desconhecida: " + especieId;
        if (!(jogador.m_9236_() instanceof ServerLevel nivel) || !SpaceZeroGravity.inSpace(nivel))
            return "só no espaço";
        // The same millisecond timestamp goes into the vacancy id, Grade.mistura and the spawn
        // call, so one request uses a single instant throughout.
        long agora = System.currentTimeMillis();

        // The distance grows with species size as 8 + tamanho × 0.5, which gives 9 for MO and 43
        // for REMADOR.
        Vec3 pos = jogador.m_146892_()
                .m_82549_(jogador.m_20154_().m_82490_(8 + d.tamanho() * 0.5));
        Regiao r = Regioes.de(pos.f_82479_, pos.f_82480_, pos.f_82481_, Regioes.doCatalogo(),
                FonteGradeELugares.faixas());
        if (r == null) return "abaixo do fundo das Profundezas nada vive";

        // Zero or a negative count asks for grupoMin, for example 60 for CENTELHAS.
        int n = quantos > 0 ? quantos : d.grupoMin();
        Materializador.VagaReal vaga = new Materializador.VagaReal(
                "A:" + d.id() + ":" + agora, d, pos.f_82479_, pos.f_82480_, pos.f_82481_, n,
                Grade.mistura(agora), r, "admin");
        // An empty refusal string means the group was spawned.
        String recusa = m.nascerAgora(nivel, vaga, jogador.m_20148_(), agora);
        return recusa.isEmpty()
                ? "ok: " + d.id() + " × " + n + " em " + r.id
                + " (nível " + FaunaNivel.nivel(pos.f_82479_, pos.f_82480_, pos.f_82481_, vaga.semente()) + ")"
                : recusa;
    }
}
