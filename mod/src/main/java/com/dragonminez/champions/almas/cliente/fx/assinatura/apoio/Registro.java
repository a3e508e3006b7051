package com.dragonminez.champions.almas.cliente.fx.assinatura.apoio;

import com.dragonminez.champions.almas.cliente.fx.assinatura.AlmaAssinaturas;
import com.dragonminez.champions.almas.comum.AlmaFamilia;
import com.dragonminez.champions.fight.client.FightAnimator;

import net.minecraft.resources.ResourceLocation;

/**
 * Registra as assinaturas dos tres chamados de apoio e a da dupla.
 */
public final class Registro {
    private Registro() {}

    /**
     * Registra o arquivo de animacoes da familia e as assinaturas.
     */
    public static void registrar() {
        // The three calls are keyed by definition id. DuplaApoio covers the whole APOIO family and
        // ignores itself any scene that is not type 3.
        FightAnimator.registerAnimations(new ResourceLocation("dragonminez", "animations/entity/almas/assinatura_apoio.animation.json"));
        AlmaAssinaturas.registrar("championscore:mestre_kame", new AssinaturaMestreKame());
        AlmaAssinaturas.registrar("championscore:piccolo", new AssinaturaPiccolo());
        AlmaAssinaturas.registrar("championscore:kid_buu", new AssinaturaKidBoo());
        AlmaAssinaturas.registrarFamilia(AlmaFamilia.APOIO, new DuplaApoio());
    }
}
