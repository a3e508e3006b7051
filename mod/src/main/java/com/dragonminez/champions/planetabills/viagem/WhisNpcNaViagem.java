/*
 * Tracks a hide window during a journey so nearby entities can be hidden and later shown again.
 * Static helpers decide from phase and time whether hiding is wanted and test distance. Each tick
 * the caller passes that decision to tique, which opens, expires or closes the window and returns
 * ids to show again. esconde is asked per entity and records those within RAIO of the anchor in
 * the same world. A window that expires stays shut until the session id changes or soltar is
 * called.
 */
package com.dragonminez.champions.planetabills.viagem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class WhisNpcNaViagem {

    public static final double RAIO = 80.0;

    public static final double RAIO2 = RAIO * RAIO;

    public static final double FOLGA_S = 20.0;

    public static final double PRAZO_MAX_S = 300.0;

    /**
     * Negative, NaN or infinite durations count as 0; d = 30 gives 4.6 + 30 + 8 + 6.4 + 20 = 69 s,
     * and the result never exceeds 300.
     */
    public static double prazoS(double durSegundos) {
        double d = Double.isFinite(durSegundos) ? Math.max(0.0, durSegundos) : 0.0;
        return Math.min(PRAZO_MAX_S,
                ViagemRoteiro.T_PARTE + d + ViagemRoteiro.SEGURA_MAX + ViagemRoteiro.C_FIM + FOLGA_S);
    }

    public static boolean querEsconder(ViagemRoteiro.Fase fase, double t, boolean curta) {
        if (fase == null) return false;
        return switch (fase) {

            case PARTIDA -> t >= ViagemRoteiro.T_WHIS;

            case CORRENTE -> true;

            // Hiding ends at chegadaAdeus: 5.5 s long, 2.1 s short.
            case CHEGADA -> t < ViagemRoteiro.chegadaAdeus(curta);
            case FIM -> false;
        };
    }

    public static boolean whisDeOrigemVisivel(double t) {

        return t >= ViagemRoteiro.T_WHIS
                && t < 4.75;
    }

    public static boolean perto(double ax, double ay, double az,
                                double bx, double by, double bz) {
        double dx = bx - ax;
        double dy = by - ay;
        double dz = bz - az;
        // Compares squared distance with RAIO2, inclusive, so no square root is needed.
        return dx * dx + dy * dy + dz * dz <= RAIO2;
    }

    /**
     * MIN_VALUE marks no session, so the first tique with any other id starts one.
     */
    private int sessao = Integer.MIN_VALUE;

    private boolean aberta;

    /**
     * Set once a window runs out; blocks reopening within the same session.
     */
    private boolean vencida;

    private Object mundo;
    private double x;
    private double y;
    private double z;
    private double ate;

    /**
     * Keeps insertion order, so ids come back in the order they were hidden.
     */
    private final LinkedHashSet<Integer> escondidos = new LinkedHashSet<>();

    public List<Integer> tique(int sessaoId, boolean esconder, Object mundoAlvo,
                               double ax, double ay, double az,
                               double agora, double durSegundos) {
        List<Integer> mostrar = Collections.emptyList();

        // A new session closes the old window first, returning its ids and clearing the expiry
        // flag.
        if (sessaoId != sessao) {
            mostrar = fechar();
            sessao = sessaoId;
            vencida = false;
        }

        // Expiry is checked before opening, so a window that just expired is not reopened on the
        // same call.
        if (aberta && agora >= ate) {
            mostrar = juntar(mostrar, fechar());
            vencida = true;
        }

        if (esconder && !aberta && !vencida) {
            aberta = true;
            // ate is agora plus the duration times 20, so agora counts in twentieths of a second;
            // durations under 1 count as 1, and agora 100 with 3 s gives 160.
            ate = agora + Math.max(1.0, durSegundos) * 20.0;
        } else if (!esconder && aberta) {
            mostrar = juntar(mostrar, fechar());
        }

        // The anchor follows the caller on every call while open.
        if (aberta) {
            mundo = mundoAlvo;
            x = ax;
            y = ay;
            z = az;
        }
        return mostrar;
    }

    /**
     * Leaves sessao and vencida untouched; soltar resets those too.
     */
    public List<Integer> fechar() {
        aberta = false;
        mundo = null;
        if (escondidos.isEmpty()) return Collections.emptyList();
        List<Integer> libera = new ArrayList<>(escondidos);
        escondidos.clear();
        return libera;
    }

    public void soltar() {
        fechar();

        sessao = Integer.MIN_VALUE;
        vencida = false;
    }

    public boolean esconde(int entidadeId, Object mundoDaEntidade,
                           double ex, double ey, double ez) {
        // Negative ids are refused; an id already hidden stays hidden even after moving away or
        // changing world.
        if (!aberta || entidadeId < 0) return false;
        if (escondidos.contains(entidadeId)) return true;

        if (mundo == null || !mundo.equals(mundoDaEntidade)) return false;
        if (!perto(x, y, z, ex, ey, ez)) return false;
        escondidos.add(entidadeId);
        return true;
    }

    public boolean aberta() {
        return aberta;
    }

    public Set<Integer> escondidos() {
        return Collections.unmodifiableSet(escondidos);
    }

    /**
     * Merges in order without duplicates, returning one input unchanged when the other is empty.
     */
    private static List<Integer> juntar(List<Integer> a, List<Integer> b) {
        if (a.isEmpty()) return b;
        if (b.isEmpty()) return a;
        List<Integer> all = new ArrayList<>(a);
        for (Integer id : b) if (!all.contains(id)) all.add(id);
        return all;
    }
}
