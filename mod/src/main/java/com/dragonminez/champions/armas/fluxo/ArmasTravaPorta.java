/*
 * Supplies an ArmasCompat.PortaTrava implementation whose hooks are all inert, and installs it
 * through a nested Forge mod-bus subscriber during common setup. No state is kept between calls.
 */
package com.dragonminez.champions.armas.fluxo;

import com.dragonminez.champions.armas.integracao.ArmasCompat;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

/**
 * Implementação da {@link ArmasCompat.PortaTrava} do armas-fluxo. Hoje não engaja nenhuma trava:
 * {@code comeca} recusa e os demais ganchos não fazem nada.
 */
public final class ArmasTravaPorta implements ArmasCompat.PortaTrava {

    @Override
    public boolean comeca(ServerLevel nivel, LivingEntity lutadorA, LivingEntity lutadorB,
                          UUID sessao, Vec3 pes, float yawA) {
        return false;
    }

    /**
     * troca, resolve, fim and cancela ignore their arguments and keep no state, so calling them in
     * any order, or without a successful comeca first, changes nothing.
     */
    @Override
    public void troca(LivingEntity lutadorA, LivingEntity lutadorB, UUID sessao,
                      int placarA, int placarB, long agora) {}

    @Override
    public void resolve(LivingEntity lutadorA, LivingEntity lutadorB, UUID sessao,
                        int placarA, int placarB) {}

    @Override
    public void fim(ServerLevel nivel, LivingEntity lutadorA, LivingEntity lutadorB,
                    UUID sessao, LivingEntity vencedor, LivingEntity perdedor) {}

    @Override
    public void cancela(LivingEntity lutadorA, LivingEntity lutadorB, UUID sessao) {}

    /** Registra esta porta no {@link ArmasCompat} durante o setup comum. */
    @Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Setup {

        private Setup() {}

        @SubscribeEvent
        public static void aoSetup(FMLCommonSetupEvent event) {
            // enqueueWork defers the handover to the main thread after the parallel setup phase.
            // The instance is created inside the lambda when it runs.
            event.enqueueWork(() -> ArmasCompat.portaTrava(new ArmasTravaPorta()));
        }
    }
}
