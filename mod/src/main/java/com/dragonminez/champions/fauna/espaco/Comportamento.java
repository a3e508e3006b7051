package com.dragonminez.champions.fauna.espaco;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Mob;

/**
 * Roteiro de uma espécie: o que ela faz enquanto viva.
 */
public interface Comportamento {

    /**
     * Aplica o roteiro no corpo recém-nascido.
     */
    boolean preparar(Mob mob, FaunaNascimento nascimento);

    /** Um passo do roteiro para o grupo. */
    void passo(FaunaGrupo grupo, int quanto, long gameTime);

    /** O grupo saiu do mundo. Opcional. */
    default void aoSair(FaunaGrupo grupo, String motivo) {}

    /** Um corpo deste grupo morreu. Opcional. */
    default void aoMorrer(FaunaGrupo grupo, Mob corpo, DamageSource fonte) {}
}
