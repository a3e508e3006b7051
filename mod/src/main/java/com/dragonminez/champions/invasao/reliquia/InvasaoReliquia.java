/*
 * Runs the relic act of an invasion room. comecar drops the relic from a hatch point to the room
 * centre. tique waits out the fall, then hands the relic to the nearest eligible grounded player
 * within the pickup radius. While the relic is carried, tique makes it follow the carrier until
 * the carrier fails elegivel, and then it falls back to the centre. Per-room state lives in a
 * Reliquia object that comecar stores in the room under DADOS; the other callbacks do nothing
 * while it is absent. aoEstado and aoRelatorio publish that state to clients and to the end
 * report, and carrega lets other code ask whether a player holds the relic.
 */
package com.dragonminez.champions.invasao.reliquia;

import com.dragonminez.champions.bosses.luta.EstadoCaido;
import com.dragonminez.champions.eventoaovivo.servidor.EvJuntar;
import com.dragonminez.champions.invasao.AtoLogica;
import com.dragonminez.champions.invasao.InvasaoAto;
import com.dragonminez.champions.invasao.InvasaoDiretor;
import com.dragonminez.champions.invasao.InvasaoOuvinte;
import com.dragonminez.champions.invasao.InvasaoRede;
import com.dragonminez.champions.invasao.InvasaoSala;
import com.dragonminez.champions.invasao.InvasaoTempoCena;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * A relíquia: cai no centro da sala e fica com quem a pegar estando no chão. O portador não voa;
 * se ele sair da zona ou cair, a relíquia volta a cair no centro.
 */
public final class InvasaoReliquia implements AtoLogica, InvasaoOuvinte {

    /**
     * Single shared instance; per-room state is kept in the room, not in this object.
     */
    public static final InvasaoReliquia INSTANCIA = new InvasaoReliquia();
    private static final String DADOS = "reliquia";
    /** Duração da queda da relíquia até o centro. */
    private static final long CAI_MS = 2500L;

    /**
     * Relic state for one room: pos is where the relic is shown, desdeMs is when the current phase
     * began, quedaDe is where the fall starts, and portador, nome and eid describe the carrier,
     * reset to null, empty and -1 when nobody holds it.
     */
    private static final class Reliquia {
        Vec3 pos;
        long desdeMs;
        Vec3 quedaDe;
        UUID portador;
        String nome = "";
        int eid = -1;
        /**
         * Starts true, so a new relic begins in its falling phase.
         */
        boolean caindo = true;
    }

    private InvasaoReliquia() {}

    @Override
    public void comecar(InvasaoSala sala) {
        // Passes Reliquia::new as the supplier for this room's relic state.
        Reliquia r = sala.dado(DADOS, Reliquia::new);
        r.pos = sala.centro();
        r.desdeMs = sala.agoraMs();
        r.quedaDe = InvasaoTempoCena.escotilha(InvasaoTempoCena.estacionada(sala.centro()));
        eventoQueda(sala, r.quedaDe, r.pos);
    }

    @Override
    public void tique(InvasaoSala sala) {
        Reliquia r = sala.dadoSe(DADOS);
        // Nothing to do until the room holds relic state.
        if (r == null) return;
        long agora = sala.agoraMs();
        if (r.portador != null) {
            ServerPlayer cons = sala.nivel().m_7654_().m_6846_().m_11259_(r.portador);
            // Once the carrier fails elegivel, the relic is sent back to fall to the centre.
            if (!elegivel(sala, cons)) {
                devolver(sala, r, agora);
            } else {
                // While the relic is carried, its position follows the carrier on every tick.
                r.pos = cons.m_20182_();
                if (cons.m_150110_().f_35935_ || cons.m_150110_().f_35936_) {
                    EvJuntar.voo(cons, false);
                }
                if (cons.m_21255_()) cons.m_36321_();
                if (cons.m_20159_()) cons.m_8127_();
            }
            // A carried relic skips the pickup search below.
            return;
        }
        if (r.caindo) {
            // Example: dropped at desdeMs 10000, the relic cannot be picked up until agora reaches
            // 12500; desdeMs then restarts as the landing time.
            if (agora - r.desdeMs < CAI_MS) return;
            r.caindo = false;
            r.desdeMs = agora;
        }
        ServerPlayer perto = null;
        // The radius comes from config, default 2.0 and never below 0.5, and the distance is
        // compared with its square, so radius 2 gives a limit of 4.
        double raio = Math.max(0.5, sala.num("reliquia", "raioPegar", 2.0));
        double melhor = raio * raio;
        for (ServerPlayer p : sala.jogadores()) {
            if (!elegivel(sala, p) || !p.m_20096_()) continue; // no voo não se agarra
            double d = p.m_20182_().m_82557_(r.pos);
            // Strict less-than keeps the first player found when two are equally close.
            if (d < melhor) { melhor = d; perto = p; }
        }
        if (perto != null) pegar(sala, r, perto, agora);
    }

    /**
     * Requires the player to be inside the room zone, not downed according to EstadoCaido, and to
     * fail two further player checks.
     */
    private static boolean elegivel(InvasaoSala sala, ServerPlayer p) {
        return sala.naZona(p) && !p.m_9232_() && !p.m_7500_() && !EstadoCaido.caido(p);
    }

    /**
     * Records the carrier's UUID, name and entity id, restarts the phase clock, and announces the
     * new carrier to the room.
     */
    private static void pegar(InvasaoSala sala, Reliquia r, ServerPlayer p, long agora) {
        r.portador = p.m_20148_();
        r.nome = p.m_36316_().getName();
        r.eid = p.m_19879_();
        r.desdeMs = agora;
        r.pos = p.m_20182_();
        EvJuntar.voo(p, false); // a relíquia lastra: quem a carrega não voa
        JsonObject ev = new JsonObject();
        ev.addProperty("nome", r.nome);
        sala.evento("portador", ev);
    }

    private static void devolver(InvasaoSala sala, Reliquia r, long agora) {
        // The fall starts from where the relic last was, so it travels from the carrier back to
        // the centre.
        r.quedaDe = r.pos;
        r.portador = null;
        r.nome = "";
        r.eid = -1;
        r.caindo = true;
        r.pos = sala.centro();
        r.desdeMs = agora;
        eventoQueda(sala, r.quedaDe, r.pos);
    }

    private static void eventoQueda(InvasaoSala sala, Vec3 de, Vec3 ate) {
        JsonObject ev = new JsonObject();
        ev.add("de", InvasaoRede.vetor(de));
        ev.add("ate", InvasaoRede.vetor(ate));
        sala.evento("reliquia_cai", ev);
    }

    /** Se o jogador carrega a relíquia no ato da relíquia. */
    public static boolean carrega(ServerPlayer p) {
        // Returns false when the player has no room or the room is in a different act.
        InvasaoSala sala = InvasaoDiretor.salaDe(p);
        if (sala == null || sala.ato() != InvasaoAto.RELIQUIA) return false;
        Reliquia r = sala.dadoSe(DADOS);
        return r != null && p.m_20148_().equals(r.portador);
    }

    @Override
    public boolean terminou(InvasaoSala sala) {
        // The act ends on elapsed time alone, regardless of who holds the relic.
        return sala.msNoAto() >= limiteMs(sala);
    }

    private static long limiteMs(InvasaoSala sala) {
        // Configured seconds (default 60) converted to ms and never shorter than the fall: 1.5 s
        // gives 1500 ms, which is raised to 2500.
        return Math.max(CAI_MS, (long)(sala.num("tempos", "reliquiaS", 60.0) * 1000.0));
    }

    @Override
    public void aoEstado(InvasaoSala sala, JsonObject msg) {
        Reliquia r = sala.dadoSe(DADOS);
        if (r == null) return;
        // In the chronicle act, only the carrier's name is added, and only if the message already
        // has a cronica object.
        if (sala.ato() == InvasaoAto.CRONICA && msg.has("cronica")) {
            // na crônica só vai o nome do portador
            msg.getAsJsonObject("cronica").addProperty("portador", r.nome);
            return;
        }
        if (sala.ato() != InvasaoAto.RELIQUIA) return;
        JsonObject o = InvasaoRede.posicao(r.pos);
        // The state is carregada when the relic is held, cai while it falls, and solta when it
        // lies ready to be picked up.
        o.addProperty("estado", r.portador != null ? "carregada" : (r.caindo ? "cai" : "solta"));
        o.addProperty("ms", Math.max(0, sala.agoraMs() - r.desdeMs));
        // The fall origin and duration are sent only while the relic is falling.
        if (r.caindo) {
            o.add("quedaDe", InvasaoRede.vetor(r.quedaDe));
            o.addProperty("quedaDuracaoMs", CAI_MS);
        }
        // Remaining seconds, rounded up: 1 ms left gives 1, 60000 ms gives 60, and time past the
        // limit gives 0.
        o.addProperty("tempo", (Math.max(0, limiteMs(sala) - sala.msNoAto()) + 999) / 1000);
        o.addProperty("portador", r.nome);
        o.addProperty("portadorEid", r.eid);
        msg.add("reliquia", o);
        // Appends a relic marker to any existing pinos array, or starts a new array.
        JsonArray pinos = msg.has("pinos") ? msg.getAsJsonArray("pinos") : new JsonArray();
        JsonObject pino = InvasaoRede.posicao(r.pos);
        pino.addProperty("tipo", "reliquia");
        pino.addProperty("rot", r.nome);
        pinos.add(pino);
        msg.add("pinos", pinos);
    }

    @Override
    public void aoRelatorio(InvasaoSala sala, JsonObject rel) {
        Reliquia r = sala.dadoSe(DADOS);
        // Only a victorious invasion whose relic is held at the end credits a carrier.
        if (r == null || r.portador == null || !"victory".equals(sala.inv().result())) return;
        ServerPlayer cons = sala.nivel().m_7654_().m_6846_().m_11259_(r.portador);
        if (!elegivel(sala, cons)) return; // portador fora da zona ou caído não entra no relatório
        rel.addProperty("portador", r.nome);
        rel.addProperty("portadorUuid", r.portador.toString());
    }
}
