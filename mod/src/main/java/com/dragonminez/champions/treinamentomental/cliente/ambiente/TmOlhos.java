package com.dragonminez.champions.treinamentomental.cliente.ambiente;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.Entity;

/**
 * Abertura dos olhos por entidade, publicada pelo treinamento mental. A chave é o id de rede da entidade,
 * então o map não prende a entidade viva. Cada entrada vale por 250 ms; sem nova publicação, o olho volta
 * aberto. Pura: sem GL.
 */
public final class TmOlhos {

    private TmOlhos() {}

    private record Valor(float abertura, long ate) {}

    private static final Map<Integer, Valor> OLHOS = new ConcurrentHashMap<>();

    /** Grava a abertura (0 fechado, 1 total) que a cabeça da entidade deve aplicar ao olhar. */
    public static void definir(final int entidade, final float abertura) {
        // At 0.999 or above the eye counts as fully open, so the entry is removed and readers get
        // 1 right away.
        if (abertura >= 0.999f) {
            OLHOS.remove(entidade);
            return;
        }
        // Negative values are clamped to 0. The entry lasts 250 ms from this call: published at
        // 1000 ms, it is read until 1250 ms.
        OLHOS.put(entidade, new Valor(Math.max(0f, abertura), System.currentTimeMillis() + 250L));
    }

    /** Abertura atual desta entidade; 1 (total) se nunca publicaram ou a entrada expirou. */
    public static float abertura(final Entity e) {
        if (e == null) {
            return 1f;
        }
        final Valor v = OLHOS.get(e.m_19879_());
        if (v == null) {
            return 1f;
        }
        if (System.currentTimeMillis() > v.ate()) {
            // The two-argument remove deletes only this exact value, so a publication made in the
            // meantime survives.
            OLHOS.remove(e.m_19879_(), v);
            return 1f;
        }
        return v.abertura();
    }

    /** Verdadeiro quando a abertura está abaixo da metade. */
    public static boolean fechados(final Entity e) {
        return abertura(e) < 0.5f;
    }

    public static void limpar() {
        OLHOS.clear();
    }
}
