/*
 * Supplies a weapon lock port that declines every session and installs it into ArmasCompat during
 * Forge's common setup. Because comeca returns false for any input, the troca, resolve, fim and
 * cancela callbacks are left with empty bodies.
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
 * Porta da trava das armas que não assume sessão nenhuma: {@link #comeca} devolve false e os demais
 * eventos são ignorados.
 */
public final class ArmasTravaPorta implements ArmasCompat.PortaTrava {

    @Override
    public boolean comeca(ServerLevel nivel, LivingEntity a, LivingEntity b, UUID sessao, Vec3 pes, float yawA) {
        // Returns false whatever level, entities, session id, position or yaw arrive, so this port
        // never takes a session.
        return false;
    }

    /**
     * Score updates are dropped; neither placar value is kept.
     */
    @Override
    public void troca(LivingEntity a, LivingEntity b, UUID sessao, int placarA, int placarB, long agora) {
    }

    @Override
    public void resolve(LivingEntity a, LivingEntity b, UUID sessao, int placarA, int placarB) {
    }

    @Override
    public void fim(ServerLevel nivel, LivingEntity a, LivingEntity b, UUID sessao,
                    LivingEntity vencedor, LivingEntity perdedor) {
    }

    @Override
    public void cancela(LivingEntity a, LivingEntity b, UUID sessao) {
    }

    /** Registra a porta no setup comum do Forge. */
    @Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Setup {
        private Setup() {}

        @SubscribeEvent
        public static void aoSetup(FMLCommonSetupEvent evento) {
            // enqueueWork defers the portaTrava call to Forge's queued setup work instead of
            // running it inside the parallel event handler.
            evento.enqueueWork(() -> ArmasCompat.portaTrava(new ArmasTravaPorta()));
        }
    }
}
