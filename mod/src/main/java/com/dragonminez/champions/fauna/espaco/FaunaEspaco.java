package com.dragonminez.champions.fauna.espaco;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/**
 * Os registros do módulo: fábricas de corpo, comportamentos por espécie,
 * lugares, ganchos de prêmio e a fábrica de ponto fraco.
 */
public final class FaunaEspaco {

    private FaunaEspaco() {
    }

    /**
     * Copy-on-write lists let registration happen while other threads iterate, and each loop sees
     * a snapshot.
     */
    private static final List<FaunaCorpoFabrica> FABRICAS = new CopyOnWriteArrayList<>();
    private static final Map<String, Comportamento> COMPORTAMENTOS = new ConcurrentHashMap<>();
    private static final List<LugarFauna> LUGARES = new CopyOnWriteArrayList<>();
    private static final List<FaunaPremiosGancho> PREMIOS = new CopyOnWriteArrayList<>();
    private static volatile BiFunction<EntityType<LivingEntity>, Level, LivingEntity> fabricaPontoFraco;

    // ── REGISTRO ─────────────────────────────────────────────────────────────

    /** Registra uma fábrica de corpo. Ignora null e a mesma instância repetida. */
    public static void fabrica(FaunaCorpoFabrica f) {
        if (f != null && !FABRICAS.contains(f)) FABRICAS.add(f);
    }

    /** Define a fábrica de ponto fraco (null a remove). */
    public static void fabricaPontoFraco(BiFunction<EntityType<LivingEntity>, Level, LivingEntity> f) {
        fabricaPontoFraco = f;
    }

    /** O comportamento de uma espécie; null o remove. */
    public static void comportamento(String especieId, Comportamento c) {
        // An unknown or null id throws even when c is null, so removal also requires a catalogued
        // species.
        if (Especies.porId(especieId) == null)
            throw new IllegalArgumentException("espécie desconhecida: " + especieId);
        if (c == null) COMPORTAMENTOS.remove(especieId);
        else COMPORTAMENTOS.put(especieId, c);
    }

    /** Adiciona um lugar. Ignora null e a mesma instância repetida. */
    public static void lugar(LugarFauna l) {
        if (l != null && !LUGARES.contains(l)) LUGARES.add(l);
    }

    /** Adiciona um gancho de prêmios. Ignora null e a mesma instância repetida. */
    public static void premios(FaunaPremiosGancho g) {
        if (g != null && !PREMIOS.contains(g)) PREMIOS.add(g);
    }

    // ── LEITURA ──────────────────────────────────────────────────────────────

    /** O comportamento registrado da espécie ou {@code null}. */
    public static Comportamento comportamento(String especieId) {
        return especieId == null ? null : COMPORTAMENTOS.get(especieId);
    }

    /** Os lugares registrados, em ordem de registro. */
    public static List<LugarFauna> lugares() {
        // Returns the registry list itself, not a copy. Iterating it works on a snapshot.
        return LUGARES;
    }

    /** Os ganchos de prêmios, em ordem de registro. */
    public static List<FaunaPremiosGancho> premios() {
        return PREMIOS;
    }

    /** Há alguma fábrica de corpo registrada? */
    public static boolean temFabrica() {
        return !FABRICAS.isEmpty();
    }

    /** O corpo da primeira fábrica que souber montar a espécie, ou null. */
    public static Mob criar(EntityType<Mob> tipo, Level nivel, EspecieDef especie) {
        // Registration order is priority: the first factory returning non-null wins, and later
        // ones are never asked.
        for (FaunaCorpoFabrica f : FABRICAS) {
            Mob m = f.criar(tipo, nivel, especie);
            if (m != null) return m;
        }
        return null;
    }

    /** A criatura de ponto fraco, ou null sem fábrica. */
    public static LivingEntity criarPontoFraco(EntityType<LivingEntity> tipo, Level nivel) {
        // Reading the volatile field once means a concurrent removal between the check and apply
        // cannot lead to a call on null.
        BiFunction<EntityType<LivingEntity>, Level, LivingEntity> f = fabricaPontoFraco;
        return f == null ? null : f.apply(tipo, nivel);
    }

    /** Diagnóstico dos registros. */
    public static String resumo() {
        return "fabricas " + FABRICAS.size()
                + " · comportamentos " + COMPORTAMENTOS.keySet()
                + " · lugares " + LUGARES.size()
                + " · premios " + PREMIOS.size()
                + " · ponto fraco " + (fabricaPontoFraco != null);
    }

    /** Somente para teste: esvazia todos os registros. */
    public static void limparRegistrosParaTeste() {
        // Only the registries are emptied. The Especies catalog is static and stays filled.
        FABRICAS.clear();
        COMPORTAMENTOS.clear();
        LUGARES.clear();
        PREMIOS.clear();
        fabricaPontoFraco = null;
    }
}
