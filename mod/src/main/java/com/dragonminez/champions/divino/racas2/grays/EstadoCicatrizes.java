/*
 * Holds the mutable state of the Grays scar ability as public fields that other code reads and
 * writes directly. The only logic is the geometry of each Cicatriz.
 */
package com.dragonminez.champions.divino.racas2.grays;

import com.dragonminez.champions.divino.ContextoDivino;
import com.dragonminez.champions.divino.racas2.comum.Contagens;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class EstadoCicatrizes {

    public record Cicatriz(String id, ContextoDivino.Posicao a,
                           ContextoDivino.Posicao b, double raio, long ate) {
        /**
         * A scar is a segment from a to b, or a single point when b is null: a at (0,0,0) and b at
         * (6,0,8) give a centre of (3,0,4).
         */
        public ContextoDivino.Posicao centro() {
            return b == null ? a
                    : new ContextoDivino.Posicao((a.x() + b.x()) / 2.0,
                    (a.y() + b.y()) / 2.0, (a.z() + b.z()) / 2.0);
        }

        public double meioComprimento() {
            // Halves the square root of distancia2, so for the example above a squared distance of
            // 100 gives 5. A point scar gives 0.
            return b == null ? 0.0 : Math.sqrt(a.distancia2(b)) / 2.0;
        }
    }

    public final List<Cicatriz> cicatrizes = new ArrayList<>(4);
    public int seq;
    public long ultimaCicatriz;

    /**
     * Unlike the other collections, this set is not final, so it can be replaced as a whole.
     */
    public Set<UUID> emCima = new HashSet<>();

    public final Map<String, List<UUID>> emCimaPor = new HashMap<>();

    public final Map<UUID, Long> pesadoAte = new HashMap<>(8);
    public final Set<UUID> jogadores = new HashSet<>();
    public boolean tranco;
    public long provocadoAte;
    public long vazioAte;
    public boolean vazioPendente;
    public double velocidadeAplicada = Double.NaN;
    public long lequeAte;
    public UUID pisadaPendente;
    public UUID ultimoAlvo;
    public final Map<UUID, Integer> travessiasChefe = new HashMap<>(2);
    public long proximaConferencia;
    public long foraMs;
    public long forteAte;
    public int degrau;
    public final Contagens contagens = new Contagens();

    public EstadoCicatrizes() {
    }
}
