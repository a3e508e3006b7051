package com.dragonminez.champions.almas.cliente.fx.assinatura;

import com.dragonminez.champions.almas.comum.AlmaFamilia;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * <h2>{@link AlmaCenaInfo} — o que a assinatura precisa saber da cena.</h2>
 */
public interface AlmaCenaInfo {

    /** Tipo da cena. */
    int tipo();

    /** Id da alma. */
    String definicao();

    /**
     * Used by AlmaAssinaturas.daFamilia to pick a family-wide assinatura.
     */
    AlmaFamilia familia();

    int estrelas();

    int raridade();

    /** Entidade que invocou a alma. */
    Entity autor();

    /** Posição do duplo. */
    Vec3 ondeDuplo();

    /** Ponto alvo; pode ser {@code null}. */
    Vec3 alvo();

    /** Corpo da alma em cena; pode ser {@code null}. */
    Entity corpo();

    String eco();

    /** Corpo de {@link #eco()}. */
    Entity corpoEco();

    /** Cena só de efeito. */
    boolean soEfeito();

    /** Duração da cena. */
    float dur();

    /**
     * Scenes that do not override this count as not ranged.
     */
    default boolean aDistancia() { return false; }
}
