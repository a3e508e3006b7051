/*
 * Each tick, a crouching player can execute a fallen player in the pact zone by staying near them
 * for a configured time. tique prunes stored attempts, which are keyed by executor UUID, then
 * starts or advances attempts around every fallen player and executes when the hold time is
 * reached. prompt reads the same attempts to show progress, and valida is the check both steps
 * share.
 */
package com.dragonminez.champions.invasao.pacto;

import com.dragonminez.champions.bosses.luta.EstadoCaido;
import com.dragonminez.champions.invasao.InvasaoSala;
import com.google.gson.JsonObject;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;

/** Execução de jogadores caídos na zona do pacto: agachar perto do caído pelo tempo configurado. */
final class ExecucaoPacto {
    private ExecucaoPacto() { }

    /**
     * fimDaQuedaMs records when the target's current fall ends, so an attempt is dropped if the
     * target falls again with a new end time.
     */
    record Tentativa(UUID caido, long fimDaQuedaMs, long inicioMs) { }

    static void tique(InvasaoSala s, PactoServico.Estado e) {
        if (e.zona == null || e.zona.extensao == null) return;
        long agora = s.agoraMs();
        // The radius is clamped to 1..32 blocks, so a configured 50 becomes 32. executarS 2.0
        // gives a 2000 ms hold, which is never below 1 ms.
        double raio = Math.min(32.0, Math.max(1.0, s.num("caido", "raioAcao", 3.0)));
        long tempo = Math.max(1L, (long) (s.num("caido", "executarS", 2.0) * 1000.0));
        PlayerList jogadores = s.nivel().m_7654_().m_6846_();
        // Descarta tentativas que deixaram de ser válidas ou cuja queda do alvo já é outra.
        e.execucoes.entrySet().removeIf(en -> {
            ServerPlayer executor = jogadores.m_11259_(en.getKey());
            ServerPlayer caido = jogadores.m_11259_(en.getValue().caido());
            return !valida(s, e, executor, caido, raio) || EstadoCaido.fimMs(caido) != en.getValue().fimDaQuedaMs();
        });
        for (ServerPlayer caido : s.jogadores()) {
            if (!EstadoCaido.caiuNaZona(caido, e.zona)) continue;
            for (ServerPlayer p : s.nivel().m_6443_(ServerPlayer.class, caido.m_20191_().m_82400_(raio),
                    executor -> valida(s, e, executor, caido, raio))) {
                Tentativa t = e.execucoes.computeIfAbsent(p.m_20148_(),
                        id -> new Tentativa(caido.m_20148_(), EstadoCaido.fimMs(caido), agora));
                // An executor holds one attempt at a time and is skipped while it points at
                // another fallen player. An attempt started at 10000 fires at 12000 or later.
                if (!t.caido().equals(caido.m_20148_()) || agora - t.inicioMs() < tempo) continue;
                // A tentativa é consumida antes de executar.
                e.execucoes.remove(p.m_20148_());
                // A successful execution stops the search for this fallen player. On failure the
                // next nearby executor is tried.
                if (EstadoCaido.executar(p, caido)) break;
            }
        }
    }

    private static boolean valida(InvasaoSala s, PactoServico.Estado e, ServerPlayer p, ServerPlayer caido,
                                  double raio) {
        return p != null && caido != null && p != caido && s.naZona(p) && p.m_6144_()
                && EstadoCaido.caiuNaZona(caido, e.zona)
                && p.m_20280_(caido) <= raio * raio
                && e.zona.extensao.podeExecutar(p, caido);
    }

    static boolean prompt(InvasaoSala s, PactoServico.Estado e, ServerPlayer p, JsonObject v) {
        Tentativa t = e.execucoes.get(p.m_20148_());
        if (t == null || !p.m_6144_()) return false;
        // Progress uses the same duration as tique: 1000 ms into a 2000 ms hold sends 0.5.
        double ms = Math.max(1.0, s.num("caido", "executarS", 2.0) * 1000.0);
        PactoServico.prompt(v, "invasao.prompt.executar", (s.agoraMs() - t.inicioMs()) / ms, "vermelho");
        return true;
    }
}
