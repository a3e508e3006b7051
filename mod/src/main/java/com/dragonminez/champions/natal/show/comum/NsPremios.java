/*
 * Builds prize awards tied to moments of a show and hands them out. doShow scans each block in
 * show order, including the parts of composite blocks, for nt_premio events with a valid act,
 * sorts them by time within the block and keeps one prize per act. devidos picks prizes whose
 * block and time have been reached and that are not yet marked given. aReceber turns one act into
 * queued player entries, and drenar expands each entry's command templates through comandos, sends
 * them within a per-tick budget and records its key in jaDados.
 */
package com.dragonminez.champions.natal.show.comum;

import com.dragonminez.champions.colheita.amanhecer.AmMotor;
import com.dragonminez.champions.colheita.amanhecer.AmShow;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

public final class NsPremios {

    private NsPremios() {}

    public record Premio(String bloco, int indice, double t, String ato) {

        /**
         * Depends only on the act, so prizes with the same act share one id in devidos.
         */
        public String id() { return "#premio#" + ato; }
    }

    public static boolean atoValido(String ato) {
        // Acts are 1 to 24 lowercase letters, digits or underscores, so the empty default used in
        // doBloco fails.
        return ato != null && ato.matches("[a-z0-9_]{1,24}");
    }

    public static boolean nomeValido(String nome) {
        // Names are 1 to 32 letters, digits, underscores, dots, asterisks or hyphens; aReceber
        // skips online rows with any other name.
        return nome != null && nome.matches("[A-Za-z0-9_.*\\-]{1,32}");
    }

    /**
     * Shifts each event time by t0, so times relative to a part become times within the outer
     * block.
     */
    static void doBloco(AmShow.Bloco b, String nomeBloco, int indice, double t0,
                        List<Premio> fundo) {
        if (b == null) return;
        for (AmShow.Evento ev : b.eventos) {
            if (!"nt_premio".equals(ev.tipo)) continue;
            String ato = ev.str("ato", "");
            if (!atoValido(ato)) continue;
            fundo.add(new Premio(nomeBloco, indice, t0 + ev.t, ato));
        }
    }

    public static List<Premio> doShow(AmShow show, Map<String, String[]> composicoes) {
        List<Premio> fundo = new ArrayList<>();
        if (show == null) return fundo;
        Set<String> vistos = new HashSet<>();

        for (int i = 0; i < show.ordem.size(); i++) {
            String nomeBloco = show.ordem.get(i);
            AmShow.Bloco b = show.bloco(nomeBloco);
            if (b == null) continue;

            List<Premio> doBloco = new ArrayList<>();
            doBloco(b, nomeBloco, i, 0.0, doBloco);

            if (b.composto()) {

                // Without composicoes, null ids is passed on to AmMotor.partes.
                String[] ids = composicoes == null ? null : composicoes.get(nomeBloco);
                for (AmMotor.ParteS ps : AmMotor.partes(show, b, ids)) {
                    if (ps.id() == null) continue;
                    doBloco(show.bloco(ps.id()), nomeBloco, i, ps.t0(), doBloco);
                }
            }

            // Sorting by time makes the earliest prize of an act in this block the one kept.
            doBloco.sort((p, q) -> Double.compare(p.t(), q.t()));

            for (Premio p : doBloco) {
                // vistos spans all blocks, so an act that appears again in a later block is
                // dropped.
                if (vistos.add(p.ato())) fundo.add(p);
            }
        }
        return fundo;
    }

    public static List<Premio> devidos(List<Premio> premios, int indice, double t,
                                       Set<String> jaDados) {
        List<Premio> a = new ArrayList<>();
        if (premios == null) return a;
        for (Premio p : premios) {
            if (jaDados != null && jaDados.contains(p.id())) continue;
            // A prize is due if its block comes before indice, or if it is in block indice at a
            // time up to t. With indice 2 and t 10, it takes (1, 50) and (2, 10) but not (2, 10.5)
            // or (3, 0); the negated test also skips a NaN time.
            if (p.indice() >= indice) {

                if (p.indice() != indice || !(p.t() <= t)) continue;
            }
            a.add(p);
        }
        return a;
    }

    public static String chave(String edicao, String ato, String uuid) {
        // Records a payout per edition, act and player; a null edition becomes empty text.
        return (edicao == null ? "" : edicao) + "|" + ato + "|" + uuid;
    }

    public static List<String[]> aReceber(String edicao, String ato, Collection<String[]> online,
                                          Set<String> jaDados, Collection<String[]> premiados,
                                          List<String> comandos) {
        List<String[]> a = new ArrayList<>();
        // Nothing is queued for an invalid act, with no commands to run, or without an online
        // list.
        if (!atoValido(ato) || comandos == null || comandos.isEmpty() || online == null) return a;

        // premiados rows are {act, uuid}. Seeding the uuids already prized in this act skips them,
        // and add below also drops duplicate online rows.
        Set<String> premiadosNesteAto = new HashSet<>();
        if (premiados != null) {
            for (String[] l : premiados) {
                if (l != null && l.length >= 2 && ato.equals(l[0])) premiadosNesteAto.add(l[1]);
            }
        }
        for (String[] o : online) {
            if (o == null || o.length < 2 || o[0] == null || !nomeValido(o[1])) continue;
            if (jaDados != null && jaDados.contains(chave(edicao, ato, o[0]))) continue;
            if (!premiadosNesteAto.add(o[0])) continue;
            // Item layout {act, uuid, name}, as drenar reads it.
            a.add(new String[] {ato, o[0], o[1]});
        }
        return a;
    }

    public static List<String> comandos(List<String> modelos, String nome, String uuid, String ato) {
        List<String> prontos = new ArrayList<>();
        if (modelos == null) return prontos;
        for (String m : modelos) {
            if (m == null || m.isBlank()) continue;
            prontos.add(m.replace("{jogador}", nome)
                    .replace("{uuid}", uuid)
                    .replace("{ato}", ato));
        }
        return prontos;
    }

    public static int drenar(List<String[]> fila, Set<String> jaDados, String edicao,
                             List<String> comandos, int cotaPorTick,
                             Consumer<String> mandar) {
        if (fila == null || fila.isEmpty()) return 0;
        if (comandos == null || comandos.isEmpty()) {

            // Entries are discarded without being marked in jaDados.
            fila.clear();
            return 0;
        }

        int emitidos = 0;

        while (fila.size() > 0) {
            String[] item = fila.get(0);
            if (item == null || item.length < 3) { fila.remove(0); continue; }
            String k = chave(edicao, item[0], item[1]);
            if (jaDados.contains(k)) { fila.remove(0); continue; }

            List<String> gerados = comandos(comandos, item[2], item[1], item[0]);

            // Stops before an item that would overrun the quota, unless nothing was sent yet this
            // tick, so an oversized item still goes out alone. With quota 3 and two items of 2
            // commands, only the first is sent.
            if (emitidos > 0 && emitidos + gerados.size() > cotaPorTick) break;
            for (String c : gerados) mandar.accept(c);
            emitidos += gerados.size();
            // Marked only after its commands were sent; removing it from the head lets the next
            // tick resume at the following item.
            jaDados.add(k);
            fila.remove(0);
            if (emitidos >= cotaPorTick) break;
        }
        return emitidos;
    }
}
