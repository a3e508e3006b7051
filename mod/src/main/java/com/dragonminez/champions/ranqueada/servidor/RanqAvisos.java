/*
 * Every method here sends one event type to the Avisos bus: queue join and leave, match start,
 * per-player result, match end, annulment, spectator join and leave, season close and the cutoff.
 * Each call passes the topic, a subject id, a subject name, then alternating key and value pairs.
 * Match-wide events pass empty strings as id and name, and per-player events pass the player's
 * UUID string and name. The guards and the listener check run inside the try, so a null argument
 * or a failing listener check just returns without emitting anything.
 */
package com.dragonminez.champions.ranqueada.servidor;

import com.dragonminez.champions.avisos.Avisos;
import com.dragonminez.champions.ranqueada.nucleo.ContaRanq;
import com.dragonminez.champions.ranqueada.nucleo.Escada;
import com.dragonminez.champions.ranqueada.nucleo.Ids;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/**
 * Emite os avisos da ranqueada no barramento de avisos. Cada disparo só acontece se
 * alguém está ouvindo o tópico, e qualquer falha é engolida para não afetar o jogo.
 */
final class RanqAvisos {

    private RanqAvisos() {}

    static void filaEntrou(RanqServico.NaFila na, ServerPlayer p) {
        try {
            // The members are joined with csv, but their names come from RanqServico.nomes over
            // the whole group. So a duo emits a single event with two ids and two names under the
            // player who joined.
            if (na == null || p == null || !Avisos.ouvindo("ranqueada.fila.entrou")) return;
            Avisos.emitir("ranqueada.fila.entrou", p.m_20149_(), p.m_36316_().getName(),
                    "fila", Ids.filaId(na.fila), "membros", csv(na.membros),
                    "nomes", RanqServico.nomes(na.membros));
        } catch (RuntimeException | LinkageError ignored) { }
    }

    static void filaSaiu(RanqServico.NaFila na, String motivo) {
        try {
            if (na == null || !Avisos.ouvindo("ranqueada.fila.saiu")) return;
            // One event per member, each with that member's own id and name. A group of three
            // emits three events with the same fila and motivo.
            for (UUID u : na.membros) {
                Avisos.emitir("ranqueada.fila.saiu", u.toString(),
                        RanqServico.nomes(List.of(u)), "fila", Ids.filaId(na.fila),
                        "motivo", motivo);
            }
        } catch (RuntimeException | LinkageError ignored) { }
    }

    static void comecou(RanqServico.EmJogo j) {
        try {
            if (j == null || !Avisos.ouvindo("ranqueada.partida.comecou")) return;
            // The names use the private nomes helper over j.nomes rather than RanqServico.nomes,
            // so they are the names stored on the match.
            Avisos.emitir("ranqueada.partida.comecou", "", "",
                    "n", j.n, "fila", Ids.filaId(j.fila), "formato", j.formato,
                    "arena", j.arena, "ladoA", csv(j.a), "ladoB", csv(j.b),
                    "nomesA", nomes(j, j.a), "nomesB", nomes(j, j.b),
                    "semValor", j.semValor);
        } catch (RuntimeException | LinkageError ignored) { }
    }

    static void resultado(RanqServico.EmJogo j, UUID u, String nome, RanqDados.Lado l,
                          Escada.Desfecho d, ContaRanq.EstadoFila st, String prot) {
        try {
            // elo is empty when st is null, "celestial" for a celestial state, and otherwise the
            // elo id, a colon and the division. pdlDelta falls back to 0 when d is null.
            if (j == null || u == null || l == null || !Avisos.ouvindo("ranqueada.partida.resultado")) return;
            Avisos.emitir("ranqueada.partida.resultado", u.toString(), nome,
                    "n", j.n, "fila", Ids.filaId(j.fila), "formato", j.formato,
                    "lado", l.lado, "venceu", l.venceu, "motivo", prot, "contou", l.contou,
                    "elo", st == null ? "" : st.celestial ? "celestial"
                            : st.elo().id() + ":" + st.divisao(),
                    "degrauAntes", l.degrauAntes, "degrauDepois", l.degrauDepois,
                    "pdlAntes", l.pdlAntes, "pdlDepois", l.pdlDepois,
                    "pdlDelta", d == null ? 0 : d.total, "louros", l.louros);
        } catch (RuntimeException | LinkageError ignored) { }
    }

    static void terminou(RanqServico.EmJogo j, byte vencedor, String motivo,
                         byte pa, byte pb, long agora) {
        try {
            // duracaoMs is clamped at 0. An agora earlier than j.inicioMs, such as 1000 against
            // 1500, reports 0 instead of -500.
            if (j == null || !Avisos.ouvindo("ranqueada.partida.terminou")) return;
            Avisos.emitir("ranqueada.partida.terminou", "", "",
                    "n", j.n, "fila", Ids.filaId(j.fila), "formato", j.formato,
                    "arena", j.arena, "vencedor", vencedor, "motivo", motivo,
                    "placarA", pa, "placarB", pb,
                    "ladoA", csv(j.a), "ladoB", csv(j.b),
                    "duracaoMs", Math.max(0L, agora - j.inicioMs));
        } catch (RuntimeException | LinkageError ignored) { }
    }

    static void anulada(RanqServico.EmJogo j, String motivo, String quem) {
        try {
            if (j == null || !Avisos.ouvindo("ranqueada.partida.anulada")) return;
            // A null quem is sent as an empty string, so the key is always present.
            Avisos.emitir("ranqueada.partida.anulada", "", "",
                    "n", j.n, "fila", Ids.filaId(j.fila), "formato", j.formato,
                    "arena", j.arena, "motivo", motivo, "quem", quem == null ? "" : quem,
                    "ladoA", csv(j.a), "ladoB", csv(j.b));
        } catch (RuntimeException | LinkageError ignored) { }
    }

    /**
     * Anulação de uma partida já registrada: os lados vêm do registro, lado 1 vai para
     * {@code ladoA} e os demais para {@code ladoB}.
     */
    static void anuladaRetroativa(RanqDados.Registro r, String quem) {
        try {
            // The motivo is fixed to "staff_retroativa", so listeners can tell these apart from
            // live annulments on the same topic.
            if (r == null || !Avisos.ouvindo("ranqueada.partida.anulada")) return;
            StringBuilder a = new StringBuilder();
            StringBuilder b = new StringBuilder();
            for (RanqDados.Lado l : r.jogadores) {
                // Only lado == 1 goes to ladoA, and every other value goes to ladoB. For players
                // on sides 1, 2, 1 in that order, ladoA is "u1,u3" and ladoB is "u2".
                StringBuilder sb = l.lado == 1 ? a : b;
                if (sb.length() > 0) sb.append(',');
                sb.append(l.u);
            }
            Avisos.emitir("ranqueada.partida.anulada", "", "",
                    "n", r.n, "fila", Ids.filaId(r.fila), "formato", r.formato,
                    "arena", r.arena, "motivo", "staff_retroativa", "quem", quem == null ? "" : quem,
                    "ladoA", a, "ladoB", b);
        } catch (RuntimeException | LinkageError ignored) { }
    }

    // --- a plateia do assistir ---

    static void plateiaEntrou(ServerPlayer p, long conta) {
        try {
            if (p == null || !Avisos.ouvindo("ranqueada.plateia.entrou")) return;
            Avisos.emitir("ranqueada.plateia.entrou", p.m_20149_(), p.m_36316_().getName(),
                    "n", conta);
        } catch (RuntimeException | LinkageError ignored) { }
    }

    static void plateiaSaiu(UUID u, String nome, long conta, String motivo) {
        try {
            // A zero conta suppresses the event. A null nome is resolved through RanqServico.nomes
            // for that single UUID.
            if (u == null || conta == 0L || !Avisos.ouvindo("ranqueada.plateia.saiu")) return;
            Avisos.emitir("ranqueada.plateia.saiu", u.toString(),
                    nome == null ? RanqServico.nomes(List.of(u)) : nome,
                    "n", conta, "motivo", motivo);
        } catch (RuntimeException | LinkageError ignored) { }
    }

    // --- a temporada ---

    static void temporada(int antiga, int nova, String fim, int premios) {
        try {
            // There are no object guards, so the only early exit is having no listener.
            if (!Avisos.ouvindo("ranqueada.temporada.encerrou")) return;
            Avisos.emitir("ranqueada.temporada.encerrou", "", "",
                    "temporada", antiga, "nova", nova, "fim", fim, "premios", premios);
        } catch (RuntimeException | LinkageError ignored) { }
    }

    static void corte(int solo, int times, boolean baliza) {
        try {
            if (!Avisos.ouvindo("ranqueada.corte")) return;
            // The baliza flag is published under the key "manual".
            Avisos.emitir("ranqueada.corte", "", "",
                    "solo", solo, "times", times, "manual", baliza);
        } catch (RuntimeException | LinkageError ignored) { }
    }

    // --- helpers ---

    static String csv(Collection<UUID> us) {
        // A null or empty collection gives "", the same value an empty match side produces.
        if (us == null || us.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (UUID u : us) {
            if (sb.length() > 0) sb.append(',');
            sb.append(u);
        }
        return sb.toString();
    }

    /**
     * Missing names become "?", so the list keeps one entry per UUID and stays aligned with csv of
     * the same list. A null j or de throws here, and the caller's catch swallows it.
     */
    private static String nomes(RanqServico.EmJogo j, List<UUID> de) {
        StringBuilder sb = new StringBuilder();
        for (UUID u : de) {
            if (sb.length() > 0) sb.append(',');
            sb.append(j.nomes.getOrDefault(u, "?"));
        }
        return sb.toString();
    }
}
