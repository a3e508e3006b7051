package com.dragonminez.champions.ambiente.comum;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Encaixa um mapa de cena bloco‑a‑bloco no mundo e acha a origem e o giro.
 *
 * <p>Cada âncora propõe origens e rotações, avaliadas pelos blocos ao redor.
 * A posição do jogador só desempata no fim.</p>
 */
public final class NatalAlinharCalc {

    /** Concordância mínima entre amostras carregadas para um giro ser a origem. */
    public static final double ACERTO_MIN = 0.90;

    /** Quantas âncoras são tentadas no máximo. */
    public static final int MAX_ANCORAS = 3;

    private NatalAlinharCalc() {
    }

    /** Número de amostras que precisam ser lidas do mundo antes de uma origem ser aceita. */
    public static int minimoCarregadas(int total) {
        // Example: total 3 needs 3, total 20 needs 10, total 0 needs 0. Small scenes need up to 5
        // samples and large ones need half.
        return Math.max(Math.min(5, total), (total + 1) / 2);
    }

    /** Um bloco amostrado a partir da malha, em coordenadas do mapa, antes de rotacionar. */
    public record Sonda(int lx, int ly, int lz, String bloco) {
    }

    /** A porção do mundo que precisamos consultar, somente leitura. */
    public interface Mundo {
        /** Retorna o ID de registro do bloco ou {@code null} se a célula não estiver carregada. */
        String bloco(int wx, int wy, int wz);

        /**
         * Lista, dentro da caixa dada, todas as células cujo bloco é exatamente {@code id}.
         */
        void procurar(String id, int x0, int y0, int z0, int x1, int y1, int z1, Ponto ponto);
    }

    /** Uma célula encontrada. */
    public interface Ponto {
        void em(int wx, int wy, int wz);
    }

    /** Um encaixe sugerido e a força da evidência por trás dele. */
    public record Resultado(int ox, int oy, int oz, int giro, int ok, int carregadas, int total,
                            int candidatos, String ancora) {
        /** Fração de amostras carregadas que concordaram consigo mesmas. */
        public double acerto() { return carregadas == 0 ? 0.0 : (double) ok / carregadas; }

        /** Ângulo da malha sobre o Y, em graus. */
        public int graus() { return giro * 90; }

        /** Se a evidência foi forte o bastante para esta ser a única resposta. */
        public boolean achou() { return carregadas >= minimoCarregadas(total) && acerto() >= 0.899999999; }
    }

    /** X local depois do giro em passos de 90° sobre o Y. */
    public static int rx(int g, int lx, int lz) {
        return NatalGiro.rx(g, lx, lz);
    }

    /** Z local depois do giro em passos de 90° sobre o Y. */
    public static int rz(int g, int lx, int lz) {
        return NatalGiro.rz(g, lx, lz);
    }

    /**
     * As âncoras em ordem de preferência.
     *
     * <p>Blocos raros vêm primeiro; a proximidade a (0,0) desempata.</p>
     */
    public static List<Sonda> ancoras(List<Sonda> sondas) {
        Map<String, Integer> dup = new HashMap<>();
        // Counts every block first, so the lookup in the comparator below never returns null.
        for (Sonda s : sondas) dup.merge(s.bloco(), 1, Integer::sum);
        List<Sonda> fim = new ArrayList<>(sondas);
        // Ordered by how often the block occurs, then by horizontal max-offset plus |ly|, so rare
        // blocks near the map origin are tried first.
        fim.sort(Comparator
                .comparingInt((Sonda s) -> dup.get(s.bloco()))
                .thenComparingInt(s -> Math.max(Math.abs(s.lx()), Math.abs(s.lz())) + Math.abs(s.ly())));
        return fim;
    }

    /**
     * Encontra o melhor encaixe para o mapa de cena.
     *
     * <p>Cada âncora procura as células com o seu bloco; cada célula, em cada giro, propõe uma origem
     * que é avaliada com a cena inteira. Para antes, ao achar um encaixe forte.</p>
     *
     * @param sondas as amostras da malha, em coordenadas do mapa
     * @param mundo  os blocos carregados
     * @param px     posição X do jogador
     * @param py     posição Y do jogador
     * @param pz     posição Z do jogador
     * @param raio   raio da busca em volta do jogador, no plano e em altura
     * @param yMin   altura mais baixa alcançável, qualquer candidato fora disso é descartado sem ser medido
     * @param yMax   mesma coisa no topo
     */
    public static Resultado procurar(List<Sonda> sondas, Mundo mundo, int px, int py, int pz,
                                     int raio, int yMin, int yMax) {
        if (sondas == null || sondas.isEmpty()) return null;

        // The vertical window for the origin is clamped to the reachable height range.
        int oyJan0 = Math.max(yMin, py - raio);
        int oyJan1 = Math.min(yMax, py + raio);

        Resultado melhor = null;
        List<Sonda> ord = ancoras(sondas);
        int[] candidatos = {0};

        for (int i = 0; i < Math.min(MAX_ANCORAS, ord.size()); i++) {
            Sonda ancora = ord.get(i);
            // The search box is widened by the anchor's larger horizontal offset, so the anchor's
            // cell is found for any origin within raio.
            int meio = Math.max(Math.abs(ancora.lx()), Math.abs(ancora.lz()));
            // This is an array so the lambda can update it. It is seeded with the best from
            // earlier anchors so pruning and comparison carry over between anchors.
            Resultado[] locaisMelhor = {melhor};

            mundo.procurar(ancora.bloco(),
                    px - raio - meio, Math.max(yMin, oyJan0 + ancora.ly()),
                    pz - raio - meio, px + raio + meio, Math.min(yMax, oyJan1 + ancora.ly()),
                    pz + raio + meio, (cx, cy, cz) -> {
                        for (int g = 0; g < 4; g++) {
                            int ox = cx - rx(g, ancora.lx(), ancora.lz());
                            int oy = cy - ancora.ly();
                            int oz = cz - rz(g, ancora.lx(), ancora.lz());

                            // Rotation can put the origin outside the player radius or the height
                            // window even when the cell is inside the box, so those origins are
                            // dropped before scoring.
                            if (Math.abs(ox - px) > raio || Math.abs(oz - pz) > raio
                                    || oy < oyJan0 || oy > oyJan1) continue;

                            // The candidate count runs across all anchors and is never reset.
                            candidatos[0]++;
                            Resultado r = avaliar(sondas, mundo, ox, oy, oz, g,
                                    locaisMelhor[0] == null ? -1 : locaisMelhor[0].ok(), ancora.bloco());
                            if (r != null && melhorQue(r, locaisMelhor[0], px, py, pz)) locaisMelhor[0] = r;
                        }
                    });

            melhor = locaisMelhor[0];
            // Rebuilt only to carry the total candidate count. avaliar always reports 0
            // candidates.
            if (melhor != null) melhor = new Resultado(melhor.ox(), melhor.oy(), melhor.oz(),
                    melhor.giro(), melhor.ok(), melhor.carregadas(), melhor.total(),
                    candidatos[0], melhor.ancora());
            // A strong fit ends the search. Otherwise the next anchor is tried, and the best weak
            // fit (or null) is returned at the end.
            if (melhor != null && melhor.achou()) return melhor;
        }
        return melhor;
    }

    /**
     * Pontua uma origem candidata proposta. {@code null} se nem tem chance de empatar com a melhor, okMelhor.
     */
    public static Resultado avaliar(List<Sonda> sondas, Mundo mundo, int ox, int oy, int oz, int giro,
                                     int okMelhor, String ancora) {
        int ok = 0;
        int carregadas = 0;
        int falta = sondas.size();
        for (Sonda s : sondas) {
            falta--;
            // An unloaded cell (null) counts neither as loaded nor as a match.
            String b = mundo.bloco(ox + rx(giro, s.lx(), s.lz()), oy + s.ly(), oz + rz(giro, s.lx(), s.lz()));
            if (b != null) {
                carregadas++;
                if (b.equals(s.bloco())) ok++;
            }
            // falta is the number of samples still unread. If matching all of them cannot reach
            // okMelhor, this origin is abandoned. Ties continue, so melhorQue can still break
            // them.
            if (ok + falta < okMelhor) return null; // já perdeu
        }
        return new Resultado(ox, oy, oz, giro, ok, carregadas, sondas.size(), 0, ancora);
    }

    /**
     * Ordem entre os melhores candidatos, a concordância vem primeiro, o acerto segundo, e a proximidade
     * ao jogador por último.
     */
    static boolean melhorQue(Resultado novo, Resultado atual, int px, int py, int pz) {
        if (atual == null) return true;
        if (novo.ok() != atual.ok()) return novo.ok() > atual.ok();
        // The 1e-9 tolerance keeps rounding noise from deciding between equal ratios.
        if (Math.abs(novo.acerto() - atual.acerto()) > 1e-9) return novo.acerto() > atual.acerto();
        return dist2(novo, px, py, pz) < dist2(atual, px, py, pz);
    }

    static long dist2(Resultado r, int px, int py, int pz) {
        // Long arithmetic keeps the squared world offsets from overflowing int.
        long dx = r.ox() - px;
        long dy = r.oy() - py;
        long dz = r.oz() - pz;
        return dx * dx + dy * dy + dz * dz;
    }
}
