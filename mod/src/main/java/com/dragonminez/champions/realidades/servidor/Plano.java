package com.dragonminez.champions.realidades.servidor;

import com.dragonminez.champions.realidades.comum.Rota;
import com.dragonminez.champions.realidades.servidor.api.RealidadesConteudo;

import java.util.ArrayList;
import java.util.List;

/** Plano derivado da rota e da semana: a fila de realidades a percorrer, sem estado sorteado. */
public final class Plano {

    private Plano() {
    }

    /** Uma realidade da fila. {@code indice} é a posição 1-based na lista devolvida. */
    public record Item(String id, Rota rota, int pos, int indice, boolean errante) {

        public boolean ehFinal() {
            return pos == 5;
        }
    }

    /**
     * Plano vigente. Em permuta, as três rotas inteiras seguidas do final verdadeiro; na rota
     * verdadeira, só o final; senão a rota a partir da posição dada (se a jornada estiver ativa).
     */
    public static List<Item> de(
            Rota rota,
            boolean permuta,
            boolean jornadaAtiva,
            int prestigioAtual,
            RotacaoSemana semana,
            RealidadesConteudo conteudo) {
        var itens = new ArrayList<Item>();
        if (permuta) {
            // Each route starts at position 1 and brings its own final. Indices keep counting
            // across routes, then the true final closes the list.
            for (Rota r : Rota.TRES) {
                rota(itens, r, 1, semana, conteudo);
            }
            itens.add(new Item(conteudo.finalDe(Rota.VERDADEIRO), Rota.VERDADEIRO, 5, itens.size() + 1, false));
            return List.copyOf(itens);
        }
        if (rota == Rota.VERDADEIRO) {
            itens.add(new Item(conteudo.finalDe(Rota.VERDADEIRO), Rota.VERDADEIRO, 5, 1, false));
            return List.copyOf(itens);
        }
        // The start is clamped to 1..4: prestige 7 starts at 4, prestige 0 at 1. An inactive
        // journey always starts at 1.
        rota(itens, rota, jornadaAtiva ? Math.max(1, Math.min(4, prestigioAtual)) : 1, semana, conteudo);
        return List.copyOf(itens);
    }

    private static void rota(
            List<Item> itens, Rota rota, int prestigio, RotacaoSemana semana, RealidadesConteudo conteudo) {
        var base = conteudo.realidades(rota);
        // With no errante, 0 never matches a position, since positions start at 1.
        int errante = semana == null || semana.errante().isEmpty()
                ? 0
                : semana.posicaoErrante().getOrDefault(rota, 0);
        // A route with fewer than 4 realidades gives a shorter list. A start beyond its size
        // leaves only the final.
        for (int pos = prestigio; pos <= Math.min(4, base.size()); pos++) {
            // A errante da semana substitui a realidade da sua posição (só até a 3).
            boolean saiu = pos == errante && pos <= 3;
            itens.add(new Item(
                    saiu ? semana.errante() : base.get(pos - 1), rota, pos, itens.size() + 1, saiu));
        }
        itens.add(new Item(conteudo.finalDe(rota), rota, 5, itens.size() + 1, false));
    }

    /** Semente determinística a partir do par (dia, uuid). */
    public static long semente(String dia, String uuid) {
        long hash = 1125899906842597L;
        for (char c : (dia + "|" + uuid).toCharArray()) {
            hash = 31 * hash + c;
        }
        // Overflow wraps, and the same pair always gives the same seed. The shift folds high bits
        // into the low ones.
        return hash ^ (hash >>> 29);
    }
}
