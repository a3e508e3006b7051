package com.dragonminez.champions.colheita.cliente;

import com.dragonminez.champions.fight.client.FightAnimator;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Arranque da multidão no cliente: liga os pontos de troca do mundo e do palco, regista os clipes
 * do evento e o shader das fitas.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class AmMultidaoSetup {

    private AmMultidaoSetup() {}

    /** Os clipes de animação do evento. */
    static final ResourceLocation CLIPES_EVENTO =
            new ResourceLocation("dragonminez", "animations/entity/races/evento.animation.json");

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent e) {
        /* 1) Os pontos de troca do MUNDO e do palco: as fitas e o desenho da multidão. */
        try {
            AmMundo.FEIXES = AmFitas::desenhar;
            AmMundo.MULTIDAO = AmMultidaoDesenho::mundo;
            AmPalco.CORPOS = AmMultidaoDesenho::palco;
        } catch (RuntimeException | LinkageError f) {
            AmCliente.LOG.warn("[Amanhecer] multidão: os pontos de troca do mundo não ligaram: {}", f.toString());
        }

        /* 2) Os CLIPES do evento, registados na thread principal. */
        e.enqueueWork(() -> {
            try {
                FightAnimator.registerAnimations(CLIPES_EVENTO);
            } catch (RuntimeException | LinkageError f) {
                AmCliente.LOG.warn("[Amanhecer] multidão: os clipes do evento não registraram: {}", f.toString());
            }
        });
    }

    /** O shader das fitas. */
    @SubscribeEvent
    public static void shaders(RegisterShadersEvent e) {
        AmPalcoGl.registrar(e, "am_fita", DefaultVertexFormat.f_85818_, s -> AmFitas.FITA = s);
    }
}
