/*
 * Behaviour hooks for a fauna body. Every hook except passo has a default that changes nothing:
 * full damage multiplier, every point active, nothing consumed, death allowed with the morre clip,
 * and no credit.
 */
package com.dragonminez.champions.fauna.espaco.comportamento;

import com.dragonminez.champions.fauna.espaco.entidade.FaunaEspacoEntity;

import java.util.UUID;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public interface RegraCorpo {

    default void iniciar(FaunaEspacoEntity e, long agoraMs) {
    }

    /**
     * This is the only hook without a default.
     */
    void passo(FaunaEspacoEntity e, long agoraMs);

    default double multiplicador(FaunaEspacoEntity e, int ponto, LivingEntity atacante, DamageSource fonte) {
        return 1.0;
    }

    default boolean pontoAtivo(FaunaEspacoEntity e, int ponto) {
        return true;
    }

    default boolean consumir(FaunaEspacoEntity e, int ponto, LivingEntity atacante, DamageSource fonte, long agoraMs) {
        return false;
    }

    default void aoFerido(FaunaEspacoEntity e, LivingEntity atacante, DamageSource fonte, long agoraMs) {
    }

    default boolean podeMorrer(FaunaEspacoEntity e) {
        return true;
    }

    default String clipeMorte(FaunaEspacoEntity e) {
        return "morre";
    }

    default void aoMorrer(FaunaEspacoEntity e, DamageSource fonte) {
    }

    default void aoSumir(FaunaEspacoEntity e) {
    }

    default UUID credito(FaunaEspacoEntity e) {
        return null;
    }
}
