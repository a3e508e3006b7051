/*
 * Decides where planet-bound quest fights may spawn and which place a quest points to when the
 * planet feature is on, turning a space target into the planet id for the right titles. Most
 * methods take a `ligado` flag, usually from `planetaLigado`, and pass the dimension through
 * unchanged or answer true when it is off. Fight numbers come from `PlanetaBillsRegras.numero` and
 * are looked up only when above zero. Ground and edge tests are taken as predicates, so callers
 * supply the world lookups while the rules here stay pure.
 */
package com.dragonminez.common.quest;

import com.dragonminez.champions.planetabills.PlanetaBillsEstado;
import com.dragonminez.champions.planetabills.PlanetaBillsRegras;
import com.dragonminez.client.gui.quest.QuestLugaresCliente;

import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.IntPredicate;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;

public final class QuestLugares {

    public static final String ESPACO = "dragonminez:space";

    public static final String PLANETA = "dragonminez:planeta_bills";

    public static final String SUPERFICIE = "dragonminez:planet_surface";

    public static final String K_REQUISITO = "dmz.lugar.requisito";

    public static final String K_ESTA_EM = "dmz.lugar.esta_em";

    public static final String K_PLANETA_QUALQUER = "dmz.lugar.planeta_qualquer";

    public static final String K_ESPACO_OU_PLANETA = "dmz.lugar.espaco_ou_planeta";

    public static final String K_SO_NO_PLANETA = "dmz.lugar.so_no_planeta";

    public static final String K_ONDAS_SEM_CHAO = "dmz.lugar.ondas.sem_chao";

    public static final String K_ONDAS_PAUSA = "dmz.lugar.ondas.pausa";

    private QuestLugares() {}

    /**
     * Fight numbers that `alvoQueVale`, `ondasPodemNascer`, `chefePodeNascer` and
     * `destinoDoRastreador` treat as planet fights.
     */
    public static final Set<Integer> LUTAS_DO_PLANETA = Set.of(3, 4, 8, 46, 47, 48, 50, 51);

    /**
     * Number of spawn attempts before `ondasTentar` starts requiring the player to move away or
     * time to pass.
     */
    public static final int ONDAS_TENTATIVAS = 10;

    public static final double ONDAS_RETOMA_BLOCOS = 6.0;

    /**
     * Time in limbo after which `ondasTentar` allows spawning again without the player moving.
     */
    public static final long ONDAS_RETOMA_MS = 30_000L;

    public static final long ONDAS_AVISO_MS = 5_000L;

    public static final long AVISO_PLANETA_MS = 20_000L;

    /**
     * A null title gives false; otherwise only the `beerus_` and `rof_` prefixes count.
     */
    public static boolean doSuper(String titulo) {
        return titulo != null && (titulo.startsWith("beerus_") || titulo.startsWith("rof_"));
    }

    public static String chaveRequisitoLugar(String titulo) {
        return doSuper(titulo) ? K_REQUISITO : "gui.dragonminez.quests.requirement.dimension";
    }

    public static boolean lutaDoPlaneta(String titulo) {
        int numero = PlanetaBillsRegras.numero(titulo);
        return numero > 0 && LUTAS_DO_PLANETA.contains(numero);
    }

    /**
     * Unlike `lutaDoPlaneta`, numbered titles are checked against the wider mission set, and
     * titles with no number (`numero` of zero or less) are matched whole against the secondary
     * set.
     */
    public static boolean doPlaneta(String titulo) {
        int numero = PlanetaBillsRegras.numero(titulo);
        if (numero > 0) {
            return PlanetaBillsRegras.MISSOES_DO_PLANETA.contains(numero);
        }
        return titulo != null && PlanetaBillsRegras.SECUNDARIAS_DO_PLANETA.contains(titulo);
    }

    /**
     * The place that counts for the objective. For example, a title numbered 3 with dimension
     * `ESPACO` and `ligado` true gives `PLANETA`; with `ligado` false it gives `ESPACO`.
     */
    public static String alvoQueVale(String titulo, String dimensao, boolean ligado) {
        return ligado && ESPACO.equals(dimensao) && lutaDoPlaneta(titulo) ? PLANETA : dimensao;
    }

    /**
     * Same mapping as `alvoQueVale`, but it uses the `doPlaneta` sets instead of the fight list.
     */
    public static String alvoMostrado(String titulo, String dimensao, boolean ligado) {
        return ligado && ESPACO.equals(dimensao) && doPlaneta(titulo) ? PLANETA : dimensao;
    }

    public static boolean planetaContaNoCliente(boolean ligado, String alvoMostrado, String localAtual) {
        return ligado && PLANETA.equals(alvoMostrado) && ESPACO.equals(localAtual);
    }
    /**
     * Waves are blocked only when the planet is on, the title is a planet fight and the dimension
     * is not the planet. For example, fight 8 in space with `ligado` true returns false.
     */
    public static boolean ondasPodemNascer(String titulo, String dimensao, boolean ligado) {
        return !ligado || !lutaDoPlaneta(titulo) || PLANETA.equals(dimensao);
    }

    /**
     * `riftAmbient` allows the spawn regardless of every other argument.
     */
    public static boolean ondasPodemNascer(String titulo, String dimensao, boolean ligado, boolean riftAmbient) {
        return riftAmbient || ondasPodemNascer(titulo, dimensao, ligado);
    }

    /**
     * A boss is refused only in space for a planet fight. Any other dimension, including the
     * planet, allows it.
     */
    public static boolean chefePodeNascer(String titulo, String dimensao, boolean ligado) {
        return !ligado || !lutaDoPlaneta(titulo) || !ESPACO.equals(dimensao);
    }

    /**
     * Returns where a tracker should point, or null for no redirect. Once the player is on the
     * planet or in the arenas nothing is redirected; otherwise `noPlaneta`, or a dimension
     * objective aimed at space, sends it to the planet.
     */
    public static String destinoDoRastreador(String titulo, String alvoCaminho, String tipoObjetivo,
                                             boolean noPlaneta, String localAtual, boolean ligado) {
        if (!ligado || !lutaDoPlaneta(titulo)) return null;
        if (PLANETA.equals(localAtual) || "dragonminez:arenas".equals(localAtual)) return null;
        if (noPlaneta) return PLANETA;
        if ("dimension".equals(tipoObjetivo) && ESPACO.equals(alvoCaminho)) return PLANETA;
        return null;
    }

    public static String chaveNomeEspecial(String titulo, String objetivoTipo) {
        if (doSuper(titulo) && SUPERFICIE.equals(objetivoTipo)) return K_PLANETA_QUALQUER;
        return null;
    }

    /**
     * Scans downward from `deAlto` to `ateBaixo` inclusive and returns the first y where all three
     * tests pass. The tests are short-circuited in order. The result is null if nothing matches,
     * including when `deAlto` is below `ateBaixo`.
     */
    public static Integer primeiroPe(int deAlto, int ateBaixo, IntPredicate cabe,
                                     IntPredicate temChaoPorBaixo, IntPredicate soltoEmVolta) {
        for (int y = deAlto; y >= ateBaixo; y--) {
            if (cabe.test(y)
                    && temChaoPorBaixo.test(y)
                    && soltoEmVolta.test(y)) {
                return y;
            }
        }
        return null;
    }

    /**
     * Corners of the X/Z box pushed out by `margem` on every side, in the order min-min, max-min,
     * min-max, max-max. For example, a box from 0 to 1 with margin 2 gives corners at -2 and 3.
     */
    public static double[][] cantos(double minX, double minZ, double maxX, double maxZ, double margem) {
        return new double[][] {
                {minX - margem, minZ - margem},
                {maxX + margem, minZ - margem},
                {minX - margem, maxZ + margem},
                {maxX + margem, maxZ + margem}
        };
    }

    /**
     * Every corner must have ground; an empty array gives true.
     */
    public static boolean cantosComChao(double[][] cantos, BiPredicate<Double, Double> temChao) {
        for (double[] c : cantos) {
            if (!temChao.test(c[0], c[1])) return false;
        }
        return true;
    }

    /**
     * Fewer than `ONDAS_TENTATIVAS` tries always allow a spawn. After that the player must be at
     * least six blocks away (36 in squared units) or `ONDAS_RETOMA_MS` must have passed.
     */
    public static boolean ondasTentar(int tentativas, double distanciaRetomada, long tempoNoLimboMs) {
        if (tentativas < ONDAS_TENTATIVAS) return true;
        // distanciaRetomada is a squared distance
        return distanciaRetomada >= 6.0 * 6.0 || tempoNoLimboMs >= ONDAS_RETOMA_MS;
    }

    public static boolean avisar(long ultimoAvisoMs, long agoraMs) {
        return avisar(ultimoAvisoMs, agoraMs, ONDAS_AVISO_MS);
    }

    /**
     * A last time of zero or less means no warning was ever sent, so it is sent at once. For
     * example, last 1000, now 5500 and interval 5000 gives false until now reaches 6000.
     */
    public static boolean avisar(long ultimoAvisoMs, long agoraMs, long intervaloMs) {
        return ultimoAvisoMs <= 0 || agoraMs - ultimoAvisoMs >= intervaloMs;
    }

    /**
     * The local planet state is checked first. Only when that is unavailable and `noServidor` is
     * true does it ask `QuestLugaresCliente`, on the client distribution only; elsewhere
     * `DistExecutor` yields null, which gives false. Any `Throwable`, including class loading
     * errors, also gives false.
     */
    public static boolean planetaLigado(boolean noServidor) {
        try {
            if (PlanetaBillsEstado.disponivel()) return true;
            if (!noServidor) return false;
            Boolean remoto = DistExecutor.unsafeCallWhenOn(Dist.CLIENT,
                    () -> QuestLugaresCliente::planetaNoServidor);
            return Boolean.TRUE.equals(remoto);
        } catch (Throwable ignorado) {
            return false;
        }
    }
}
