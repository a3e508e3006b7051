/*
 * Holds the immutable record shapes of the realities content. Realidade is the central record: it
 * gathers its divergent enemies, two rooms (Sala), a boss (Chefe), dialogue lines and strength
 * settings. Rooms refer to divergentes by id string, which Realidade.divergente resolves. RotaInfo
 * and Escala feed the strength maths in ConteudoForca, and Registro carries archive entries.
 */
package com.dragonminez.champions.realidades.conteudo;

import com.google.gson.JsonObject;

import java.util.List;

public final class ConteudoModelo {

    private ConteudoModelo() {}

    public record Variante(String modelo, String textura) {}

    public record Divergente(
            String id,
            String nome,
            String modelo,
            String textura,
            double bp,
            double vida,
            double danoKi,
            double vel,
            double danoCorpo,
            double defesa,
            int ai,
            String golpesKi,
            boolean metal,
            boolean semDistancia,
            List<Variante> variantes) {}

    /**
     * divergente is an id that is looked up among the owning reality's divergentes.
     */
    public record Leva(String divergente, int n) {}

    public record Sala(List<String> tipos, List<Leva> levas, String alvo, String elite, int tempoAlvoS) {}

    /**
     * A porJogador of 0 or less defers to Escala.porJogador when boss life is computed.
     */
    public record Chefe(
            String id,
            String bossfight,
            String corpo,
            double porJogador,
            double vida,
            int tempoAlvoS,
            List<String> acompanhantes,
            String nome,
            String titulo,
            String aFavor) {}

    /**
     * When forcaDaPosicao is true, forcaSalas and forcaChefe are ignored and strength comes from
     * the route's per-section table.
     */
    public record Realidade(
            String id,
            String rota,
            int posicao,
            String tipo,
            String cenario,
            String regra,
            String titulo,
            String ese,
            String retrato,
            JsonObject ambiente,
            List<Divergente> divergentes,
            Sala s1,
            Sala s2,
            Chefe chefe,
            List<String> falasEntrada,
            List<String> falasVitoria,
            String musica,
            String arquivo,
            double forcaSalas,
            double forcaChefe,
            boolean forcaDaPosicao) {

        /**
         * These type checks are exact and case-sensitive, and a null tipo makes all three false.
         */
        public boolean errante() {
            return "errante".equals(tipo);
        }

        public boolean finalDeRota() {
            return "final".equals(tipo);
        }

        public boolean verdadeiro() {
            return "verdadeiro".equals(tipo);
        }

        /**
         * Linear search that returns null when no divergent has that id, including when id is
         * null.
         */
        public Divergente divergente(String id) {
            for (Divergente div : divergentes) {
                if (div.id().equals(id)) return div;
            }
            return null;
        }
    }

    /**
     * forca holds one strength per section, read by ConteudoForca.forca with the index clamped to
     * its bounds.
     */
    public record RotaInfo(String id, String cor, List<String> ordem, String fim, String tirano, String texto,
                           String musica, String musicaFinal, double[] forca) {}

    /**
     * danoFator damps damage growth, bpFator scales BP, and porJogador is the fallback per-player
     * boss life factor.
     */
    public record Escala(String cloneBase, double danoFator, double bpFator, double chefeRealidade, double chefeFinal,
                         double chefeVerdadeiro, double porJogador) {
        /**
         * With this default danoFator of 0.6, strength 3 gives a damage factor of 1 + 2·0.6 = 2.2.
         */
        public static final Escala PADRAO = new Escala("divergente", 0.6, 1.0, 14, 26, 40, 0.6);
    }

    public record Registro(String id, String titulo, String texto, String desbloqueio, String ref, int n) {}
}
