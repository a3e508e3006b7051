package com.dragonminez.champions.esferas.eventos;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * Placar da Rei da Colina como dados puros (testáveis sem Minecraft).
 *
 * A cada segundo o chamador passa quem está na colina e o clã de cada um. Com um único clã
 * presente, ele domina e acumula um segundo; com mais de um a colina fica disputada e ninguém
 * acumula (não há dono). A presença de cada jogador é contada à parte, para o prêmio.
 */
public final class PlacarColina {

    /**
     * Keyed by clan. chegouEm holds the moment the clan last gained a second, which is when it
     * reached its current total.
     */
    final Map<UUID, Long> segundos = new HashMap<>();
    final Map<UUID, Long> chegouEm = new HashMap<>();
    final Map<UUID, Integer> presenca = new HashMap<>();
    final Map<UUID, UUID> claDoJogador = new HashMap<>();
    String estado = "vazia";
    UUID dono;

    /** Um segundo transcorrido. presentes: jogador do jogo -> seu clã (quem deve contar). */
    public void segundo(Map<UUID, UUID> presentes, long agora) {
        Set<UUID> clas = new HashSet<>();
        for (Map.Entry<UUID, UUID> e : presentes.entrySet()) {
            // A player with no clan is skipped entirely, so they get no presence and cannot make
            // the hill contested.
            if (e.getValue() == null) {
                continue;
            }
            clas.add(e.getValue());
            // Presence counts every second the player is present, even while the hill is
            // contested.
            presenca.merge(e.getKey(), 1, Integer::sum);
            // Only the last clan seen is kept, so a player who switched clans is paid only with
            // the latest one.
            claDoJogador.put(e.getKey(), e.getValue());
        }
        if (clas.size() == 1) {
            UUID c = clas.iterator().next();
            segundos.merge(c, 1L, Long::sum);
            chegouEm.put(c, agora);
            estado = "dominada";
            dono = c;
        } else {
            // An empty map, or one where every clan is null, leaves the hill empty.
            estado = clas.isEmpty() ? "vazia" : "disputada";
            dono = null;
        }
    }

    /** Ranking por segundos; no empate, leva quem chegou antes a esse total. */
    public List<UUID> ranking() {
        List<UUID> out = new ArrayList<>(segundos.keySet());
        // Higher totals come first. On a tie, the earlier chegouEm wins, and a clan without one
        // goes last.
        out.sort(Comparator.<UUID>comparingLong(c -> -segundos.get(c))
                .thenComparingLong(c -> chegouEm.getOrDefault(c, Long.MAX_VALUE)));
        return out;
    }

    public long segundos(UUID cla) {
        return segundos.getOrDefault(cla, 0L);
    }

    public int presenca(UUID jogador) {
        return presenca.getOrDefault(jogador, 0);
    }

    public String estado() {
        return estado;
    }

    public UUID dono() {
        return dono;
    }

    /**
     * Quem recebe do clã premiado: jogadores registrados por último nesse clã, com presença
     * mínima e aceitos por {@code claAntigo}. Os de maior presença vêm primeiro (no empate,
     * pelo UUID), e só um por IP.
     */
    public List<UUID> premiados(UUID cla, int minimo, Predicate<UUID> claAntigo, Map<UUID, String> ips) {
        List<UUID> ordem = new ArrayList<>();
        for (Map.Entry<UUID, UUID> e : claDoJogador.entrySet()) {
            if (cla.equals(e.getValue()) && presenca(e.getKey()) >= minimo && claAntigo.test(e.getKey())) {
                ordem.add(e.getKey());
            }
        }
        // Ties fall back to the UUID text so the order is deterministic. This order decides which
        // account on a shared IP is paid.
        ordem.sort(Comparator.<UUID>comparingInt(j -> -presenca(j)).thenComparing(UUID::toString));
        return umPorIp(ordem, ips);
    }

    /** Uma conta por IP, preservando a ordem de entrada (quem vem primeiro, conta). */
    public static List<UUID> umPorIp(List<UUID> ordem, Map<UUID, String> ips) {
        Set<String> vistos = new HashSet<>();
        List<UUID> out = new ArrayList<>();
        for (UUID j : ordem) {
            // A player with no known IP gets a key built from their own UUID, so they never
            // collide with anyone else.
            String ip = ips.getOrDefault(j, "?" + j);
            if (vistos.add(ip)) {
                out.add(j);
            }
        }
        return out;
    }
}
