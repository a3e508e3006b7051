/*
 * Reads saga goal state from client-side classes through reflection, so callers can get one goal's
 * amount and state, list the ready goals, or test whether one goal is ready. The three goal
 * queries share cached Method handles for the saga list, each saga's goal list and each goal's
 * accessors, so whichever runs first fills the cache for the others. One failure flag silences all
 * three for the rest of the session, while the toast check keeps its own field and flag. Null,
 * empty or false stands both for "not found" and for a silenced bridge.
 */
package com.dragonminez.champions.missoes.cliente;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Cliente/Ponte · lê o estado das Metas de saga por reflexão, sem depender
 * do módulo de metas. Cada método é buscado uma vez só e, em erro, a ponte
 * fica calada em vez de derrubar a tela (a mesma postura do {@code chefeDoEncontro}).
 */
@OnlyIn(Dist.CLIENT)
final class MissoesMetasPonte {

    /**
     * Each handle is taken from the class of the first object seen and then reused for every later
     * saga or goal.
     */
    private static Method sagas, goals, nativeSagaId, mission, state, amount;
    /**
     * Once true, meta, prontas and metaPronta return their empty result without touching
     * reflection again.
     */
    private static boolean falhou;
    private static Field ativo;
    /**
     * Kept apart from falhou, so a missing toast class does not switch off the goal queries, nor
     * the other way round.
     */
    private static boolean semAviso;

    private MissoesMetasPonte() {}

    /** O aviso de Meta está ativo agora? Por reflexão. */
    static boolean avisoDeMetaAtivo() {
        if (semAviso) return false;
        try {
            if (ativo == null) {
                ativo = Class.forName("com.dragonminez.champions.metas.client.SagaGoalsToastHud")
                        .getDeclaredField("active");
                ativo.setAccessible(true);
            }
            // Reading with a null target only works for a static field; anything else throws and
            // sets semAviso.
            return ativo.getBoolean(null);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            semAviso = true; // classe sumiu → fica calado, como o chefeDoEncontro
            return false;
        }
    }

    /** O estado de uma meta (quantia + estado bruto). */
    record Meta(BigInteger tp, String estado) {}

    /**
     * Returns the first goal whose saga id and mission number both match, or null if none does.
     */
    static Meta meta(String sagaId, int missao) {
        if (falhou) return null;
        try {
            if (sagas == null) sagas = Class.forName("com.dragonminez.champions.metas.client.SagaGoalsClientState")
                    .getMethod("sagas");
            Object lista = sagas.invoke(null);
            // A result that is not a List counts as no sagas, not as a failure, so falhou stays
            // false.
            if (!(lista instanceof List<?> ss)) return null;
            for (Object s : ss) {
                if (goals == null) goals = s.getClass().getMethod("goals");
                Object gs = goals.invoke(s);
                if (!(gs instanceof List<?> metas)) continue;
                for (Object g : metas) {
                    if (nativeSagaId == null) {
                        nativeSagaId = g.getClass().getMethod("nativeSagaId");
                        mission = g.getClass().getMethod("mission");
                        state = g.getClass().getMethod("state");
                    }
                    // Only meta needs amount, so it is looked up on its own here; prontas and
                    // metaPronta never fill it.
                    if (amount == null) amount = g.getClass().getMethod("amount");
                    // The mission is compared as a boxed Integer: missao 3 matches an accessor
                    // returning Integer 3 but not Long 3.
                    if (!sagaId.equals(nativeSagaId.invoke(g)) || !Integer.valueOf(missao).equals(mission.invoke(g))) continue;
                    Object v = amount.invoke(g);
                    // A non-BigInteger amount becomes zero; the state is stringified, so an enum
                    // constant READY yields "READY".
                    return new Meta(v instanceof BigInteger b ? b : BigInteger.ZERO,
                            String.valueOf(state.invoke(g)));
                }
            }
            return null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // Any error, even a missing method on a later goal, switches off all three queries for
            // good.
            falhou = true; // uma vez: a ponte fica calada
            return null;
        }
    }

    /**
     * As metas prontas ({@code READY}), como {@code sagaId:missão}.
     * Usa a mesma ponte de {@link #meta}.
     */
    static Set<String> prontas() {
        if (falhou) return Set.of();
        try {
            if (sagas == null) sagas = Class.forName("com.dragonminez.champions.metas.client.SagaGoalsClientState")
                    .getMethod("sagas");
            Object lista = sagas.invoke(null);
            if (!(lista instanceof List<?> ss)) return Set.of();
            // Keys join the raw accessor values, e.g. saga "s1" and mission 4 give "s1:4".
            Set<String> out = new HashSet<>();
            for (Object s : ss) {
                if (goals == null) goals = s.getClass().getMethod("goals");
                Object gs = goals.invoke(s);
                if (!(gs instanceof List<?> metas)) continue;
                for (Object g : metas) {
                    if (nativeSagaId == null) {
                        nativeSagaId = g.getClass().getMethod("nativeSagaId");
                        mission = g.getClass().getMethod("mission");
                        state = g.getClass().getMethod("state");
                    }
                    if ("READY".equals(String.valueOf(state.invoke(g))))
                        out.add(nativeSagaId.invoke(g) + ":" + mission.invoke(g));
                }
            }
            return out;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            falhou = true; // uma vez: a ponte fica calada
            return Set.of();
        }
    }

    /** Esta meta está pronta ({@code READY})? */
    static boolean metaPronta(String sagaId, int missao) {
        if (falhou) return false;
        try {
            if (sagas == null) {
                Class<?> estado = Class.forName("com.dragonminez.champions.metas.client.SagaGoalsClientState");
                sagas = estado.getMethod("sagas");
            }
            Object lista = sagas.invoke(null);
            if (!(lista instanceof List<?> ss)) return false;
            for (Object s : ss) {
                if (goals == null) goals = s.getClass().getMethod("goals");
                Object gs = goals.invoke(s);
                if (!(gs instanceof List<?> metas)) continue;
                for (Object g : metas) {
                    if (nativeSagaId == null) {
                        nativeSagaId = g.getClass().getMethod("nativeSagaId");
                        mission = g.getClass().getMethod("mission");
                        state = g.getClass().getMethod("state");
                    }
                    if (!sagaId.equals(nativeSagaId.invoke(g)) || !Integer.valueOf(missao).equals(mission.invoke(g))) continue;
                    // Stops at the first goal matching saga and mission, even if later goals share
                    // the pair.
                    return "READY".equals(String.valueOf(state.invoke(g)));
                }
            }
            // No match returns false, the same answer as a silenced bridge.
            return false;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            falhou = true; // uma vez: a ponte fica calada
            return false;
        }
    }
}
