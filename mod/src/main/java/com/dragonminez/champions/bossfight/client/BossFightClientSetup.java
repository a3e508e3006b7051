/*
 * At client setup, walks every boss fight definition, registers each of its animation ids with the
 * fight animator, then registers the boss HUD painter on the fight screen.
 */
package com.dragonminez.champions.bossfight.client;

import com.dragonminez.champions.bossfight.BossFightDef;
import com.dragonminez.champions.bossfight.BossFightDefs;
import com.dragonminez.champions.fight.client.FightAnimator;
import com.dragonminez.champions.fight.client.FightScreen;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Preparação do cliente: registra as animações de todos os encontros e o pintor do HUD do chefe.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value =  Dist.CLIENT, bus =  Mod.EventBusSubscriber.Bus.MOD)
public final class BossFightClientSetup {

    private BossFightClientSetup() {}

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // The work is queued so it runs on the main thread after the parallel setup phase, not
        // inside the event handler.
        event.enqueueWork(() -> {
            for (BossFightDef d : BossFightDefs.todos())
                for (String s : d.animacoes) {
                    // Ids that do not parse give null and are skipped, so one bad entry does not
                    // stop the rest.
                    ResourceLocation rl = ResourceLocation.m_135820_(s);
                    if (rl != null) FightAnimator.registerAnimations(rl);
                }
            FightScreen.paint(BossHud.DONO, 58, BossHud.PINTOR);
        });
    }

}
