package com.dragonminez.champions.invasao.chefes;

import com.dragonminez.champions.bosses.luta.EstadoCaido;
import com.dragonminez.champions.bossfight.BossFightService;
import com.dragonminez.champions.combat.CombatTeleport;
import com.dragonminez.champions.galactic.cinematic.GalacticCinematicService;
import com.dragonminez.champions.invasao.InvasaoDiretor;
import com.dragonminez.champions.invasao.InvasaoMusica;
import com.dragonminez.champions.invasao.InvasaoSala;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.phys.Vec3;

/**
 * Cena do comandante que toma a sala inteira: enquanto dura, os jogadores no palco ficam presos no
 * lugar e com a música abafada.
 */
final class InvasaoCena {

    private static final String DADOS = "cena_comandante";

    private final String id;
    private final long fimMs;
    private final Map<UUID, Vec3> palco = new HashMap<>();

    private InvasaoCena(String id, long fimMs) {
        this.id = id;
        this.fimMs = fimMs;
    }

    /**
     * Inicia uma cena, soltando a anterior, abafa a trilha e prende no lugar quem não está caído nem
     * em outra cena. Devolve a cena para a fase aguardar o fim dela.
     */
    static InvasaoCena iniciar(InvasaoSala s, String tipo, JsonObject e, long duracaoMs) {
        long agora = s.agoraMs();
        // The id joins room, type and start time, so a skip request sent for an earlier scene
        // never matches this one.
        InvasaoCena cena = new InvasaoCena(s.id() + "/" + tipo + "/" + agora, agora + duracaoMs);
        Caixa dados = s.dado(DADOS, Caixa::new);
        // The previous scene is released first, so its players do not stay frozen or muffled.
        if (dados.atual != null) {
            dados.atual.limpar(s);
        }
        dados.atual = cena;
        e.addProperty("id", cena.id);
        e.addProperty("duracaoMs", duracaoMs);
        for (ServerPlayer p : s.jogadores()) {
            // Quem caiu ou já está em outra cena não recebe esta.
            if (EstadoCaido.caido(p) || BossFightService.emCena(p)
                    || GalacticCinematicService.barraCombate(p, p)) {
                continue;
            }
            // The position at the start is the anchor that tique pulls the player back to.
            cena.palco.put(p.m_20148_(), p.m_20182_());
            InvasaoMusica.abafar(p, "cena");
            s.paraJogador(p, tipo, e);
        }
        return cena;
    }

    /** A caixa que guarda a cena atual no estado da sala. */
    private static final class Caixa {
        InvasaoCena atual;
    }

    private static InvasaoCena atual(InvasaoSala s) {
        Caixa c = (Caixa) s.dadoSe(DADOS);
        return c == null ? null : c.atual;
    }

    /** Se o jogador está no palco de uma cena ainda em curso. */
    static boolean emCena(ServerPlayer p) {
        InvasaoSala s = InvasaoDiretor.salaDe(p);
        if (s == null) {
            return false;
        }
        InvasaoCena c = atual(s);
        // The scene ends exactly at fimMs. A player who skipped or left the stage is out of it
        // even before then.
        return c != null && s.agoraMs() < c.fimMs && c.palco.containsKey(p.m_20148_());
    }

    /**
     * Solta o jogador da cena. O {@code id} pedido tem de ser o da cena atual: um pedido atrasado,
     * de uma cena já fechada, não solta ninguém da próxima.
     */
    static void pular(ServerPlayer p, JsonObject j) {
        InvasaoSala s = InvasaoDiretor.salaDe(p);
        if (s == null) {
            return;
        }
        InvasaoCena c = atual(s);
        JsonElement pedido = j.get("id");
        if (c == null || s.agoraMs() >= c.fimMs || pedido == null
                || !pedido.isJsonPrimitive() || !pedido.getAsJsonPrimitive().isString()
                || !c.id.equals(pedido.getAsString())) {
            return;
        }
        // Because remove returns null on a repeat request, the release and the cena_fim message
        // happen once per player.
        if (c.palco.remove(p.m_20148_()) == null) {
            return; // já solto desta cena.
        }
        c.soltar(s, p);
    }

    /**
     * Mantém parados no lugar os jogadores do palco, solta quem saiu da zona e fecha a cena quando
     * o tempo acaba.
     */
    static void tique(InvasaoSala s) {
        InvasaoCena c = atual(s);
        // With an empty stage, this returns even past fimMs. The scene stays stored until the next
        // iniciar or fechar, but emCena is already false.
        if (c == null || c.palco.isEmpty()) {
            return;
        }
        if (s.agoraMs() >= c.fimMs) {
            c.limpar(s);
            return;
        }
        PlayerList jogadores = s.nivel().m_7654_().m_6846_();
        Iterator<Map.Entry<UUID, Vec3>> it = c.palco.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Vec3> linha = it.next();
            ServerPlayer p = jogadores.m_11259_(linha.getKey());
            // A player who is offline or outside the zone leaves the stage. Only an online player
            // is sent the release.
            if (!s.naZona(p)) {
                it.remove();
                if (p != null) {
                    c.soltar(s, p);
                }
                continue;
            }
            Vec3 pos = linha.getValue();
            p.m_20256_(Vec3.f_82478_);
            p.m_183634_();
            // A small drift below the 0.25 threshold is not corrected, so not every tick
            // teleports.
            if (p.m_20238_(pos) > 0.25D) {
                CombatTeleport.move(p, pos.f_82479_, pos.f_82480_, pos.f_82481_, p.m_146908_());
            }
        }
    }

    /** Encerra a cena atual da sala, soltando quem ainda está no palco. */
    static void fechar(InvasaoSala s) {
        Caixa c = (Caixa) s.dadoSe(DADOS);
        if (c == null || c.atual == null) {
            return;
        }
        c.atual.limpar(s);
        // limpar empties the stage but keeps the scene; only fechar drops the reference.
        c.atual = null;
    }

    /** Solta todos os jogadores do palco e o esvazia. */
    private void limpar(InvasaoSala s) {
        PlayerList jogadores = s.nivel().m_7654_().m_6846_();
        for (UUID u : palco.keySet()) {
            ServerPlayer p = jogadores.m_11259_(u);
            if (p != null) {
                soltar(s, p);
            }
        }
        palco.clear();
    }

    /** Se o tempo da cena já acabou. */
    boolean terminou(InvasaoSala s) {
        // This depends only on time, so a phase waiting on it waits the full duration even if
        // everyone skipped.
        return s.agoraMs() >= fimMs;
    }

    private void soltar(InvasaoSala s, ServerPlayer p) {
        InvasaoMusica.soltar(p);
        JsonObject j = new JsonObject();
        // cena_fim carries the scene id so the client can match it to the scene it showed.
        j.addProperty("id", id);
        s.paraJogador(p, "cena_fim", j);
    }
}
