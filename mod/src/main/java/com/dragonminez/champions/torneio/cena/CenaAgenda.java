/*
 * Keeps at most one scheduled scene per match id in a concurrent map, and the same map is read and
 * changed by every method here. Each scene holds its timeline, a skip-vote tracker, absolute open
 * and fight timestamps, and a callback that can be handed out once. agendar replaces an earlier
 * scene for the same match. pedirPular counts skip votes and, once all fighters have asked, pulls
 * both timestamps forward. vencidas removes scenes whose fight time has passed and returns their
 * callbacks, while cancelar and limpar drop scenes and disarm them.
 */
package com.dragonminez.champions.torneio.cena;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class CenaAgenda {

    static final class Cena {
        final UUID partida;
        final CenaLinha linha;
        final long inicioMs;
        final PuloIntro pulo;
        final Object anexo;
        long abertoMs;
        long lutarMs;
        boolean pulou;
        private Runnable aoLutar;

        Cena(UUID partida, CenaLinha linha, long inicioMs, Collection<UUID> lutadores,
             Runnable aoLutar, Object anexo) {
            this.partida = partida;
            this.linha = linha;
            this.inicioMs = inicioMs;
            // Fighters are passed to PuloIntro, which tracks their skip votes for this scene.
            this.pulo = new PuloIntro(lutadores);
            this.abertoMs = inicioMs + linha.aberto();
            this.lutarMs = inicioMs + linha.lutem();
            this.aoLutar = aoLutar;
            this.anexo = anexo;
        }

        /**
         * Clears the callback as it returns it, so a second call returns null. Every removal path
         * calls this, so a callback reaches a caller at most once.
         */
        Runnable tomar() {
            Runnable r = this.aoLutar;
            this.aoLutar = null;
            return r;
        }

        boolean esperando() {
            return this.aoLutar != null;
        }
    }

    private final Map<UUID, Cena> cenas = new ConcurrentHashMap<>();

    Cena agendar(Cena nova) {
        Cena velha = this.cenas.put(nova.partida, nova);
        // The identity check keeps the callback armed when the same instance is scheduled again.
        if (velha != null && velha != nova) velha.tomar();
        return velha;
    }

    Cena cena(UUID partida) {
        return partida == null ? null : this.cenas.get(partida);
    }

    boolean vazia() {
        return this.cenas.isEmpty();
    }

    Cena pedirPular(UUID partida, UUID quem, long agora) {
        Cena c = cena(partida);
        if (c == null || quem == null || c.pulou || !c.linha.intro()) return null;
        // The window is measured from the original start, not from any moved open time.
        if (!c.linha.podePular(agora - c.inicioMs)) return null;
        if (!c.pulo.pedir(quem)) return null;
        if (c.pulo.todos()) {
            long[] novo = c.linha.pulo(c.inicioMs, agora);
            // When pulo returns null it is too late to gain time: the vote still counts, but the
            // timestamps stay unchanged.
            if (novo != null) {
                c.pulou = true;
                c.abertoMs = novo[0];
                c.lutarMs = novo[1];
            }
        }
        return c;
    }

    Cena cancelar(UUID partida) {
        Cena c = partida == null ? null : this.cenas.remove(partida);
        if (c != null) c.tomar();
        return c;
    }

    List<Vencida> vencidas(long agora) {
        List<Vencida> out = new ArrayList<>();
        // Iterates a snapshot of the map. remove(key, value) then drops only the exact scene that
        // was seen, so a scene scheduled in its place meanwhile survives.
        for (Cena c : List.copyOf(this.cenas.values())) {
            if (agora < c.lutarMs) continue;
            if (!this.cenas.remove(c.partida, c)) continue;
            out.add(new Vencida(c, c.tomar()));
        }
        return out;
    }

    record Vencida(Cena cena, Runnable aoLutar) {
    }

    void limpar() {
        for (Cena c : this.cenas.values()) c.tomar();
        this.cenas.clear();
    }
}
