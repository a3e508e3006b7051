package com.dragonminez.champions.ultimates.divinas.familias.cena;

import com.dragonminez.champions.combat.ChampionsUltimateDefinition;
import com.dragonminez.champions.combat.ChampionsUltimateTimeline;
import com.dragonminez.champions.combat.ChampionsWave3UltimateChoreography;

import java.util.List;

import net.minecraft.world.phys.Vec3;

/**
 * Especificação de dados de uma cena de ultimate divina: definição, clipe, posições, pulsos, luz e efeitos por tick.
 */
public interface CenaDivina {

    /** Definição da ultimate (timeline, clipes e visuais). */
    ChampionsUltimateDefinition definicao();

    /** Clipe de animação do atacante. */
    String clipe();

    /** Tick do clipe em que o golpe entra. */
    int atoTick();

    /** Tick do clipe em que o impacto estoura: por padrão, 6 ticks após o clímax da timeline. */
    default int atoBatida() { return definicao().timeline().at(ChampionsUltimateTimeline.Kind.CLIMAX) + 6; }

    /** Se a vítima se move no tick dado. */
    boolean moveVitima(double t);

    /** True para cenas cuja vítima se move depois do clímax. */
    default boolean vitimaDepoisDoClimax() { return false; }

    /** True se esta cena tem contatos intermediários. */
    boolean temContatos();

    /** Peso do contato de índice dado. */
    double pesoContato(int indice);

    /** Tipo do dano final. */
    ChampionsUltimateDefinition.DamageKind tipoFinal();

    /** Posição do atacante no tick dado. */
    Vec3 atacante(double t);

    /** Posição da vítima no tick dado. */
    Vec3 vitima(double t);

    /**
     * By default the attacker faces +x and the victim faces -x, so the two face each other. A
     * scene whose attacker stands on the other side has to override both.
     */
    default Vec3 direcaoAtacante(double t) { return new Vec3(1.0, 0.0, 0.0); }

    default Vec3 direcaoVitima(double t) { return new Vec3(-1.0, 0.0, 0.0); }

    /** Ponto de onde sai a energia no tick dado. */
    Vec3 origemEnergia(double t);

    /** Ponto do impacto final. */
    Vec3 impacto();

    /** Raio da explosão no tick dado. */
    double raioExplosao(double t);

    default double opacidadeExplosao(double t) { return ChampionsWave3UltimateChoreography.blastOpacity(t); }

    /** Intensidade do pulso no tick dado. */
    double pulso(double t);

    /** Intensidade da luz no tick dado. */
    double luz(double t);

    /**
     * By default there are no trails. This returns an empty array, never null.
     */
    default double[][] rastros() { return new double[0][]; }

    /**
     * By default there are no effects. The list returned is immutable.
     */
    default List<FxDivino> efeitos(double t) { return List.of(); }

    /**
     * Zero means no focus at any tick.
     */
    default double foco(double t) { return 0.0; }
}
