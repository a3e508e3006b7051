/*
 * Once client setup fires, the soul clip bank and any per-family signature clips found inside the
 * mod file are registered with the fight animator, and the client soul state's call and presence
 * hooks are pointed at the scene and visuals handlers.
 */
package com.dragonminez.champions.almas.cliente.hud;

import com.dragonminez.champions.almas.cliente.AlmasClienteEstado;
import com.dragonminez.champions.almas.cliente.duplo.AlmaVisuais;
import com.dragonminez.champions.almas.cliente.fx.AlmaCena;
import com.dragonminez.champions.fight.client.FightAnimator;

import java.nio.file.Files;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.forgespi.language.IModFileInfo;

/** Setup do cliente das almas: registra o banco de clipes e liga os ganchos do estado
 *  do cliente a cena e aos visuais. */
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD,
        value = Dist.CLIENT)
public final class AlmasClienteSetup {

    private AlmasClienteSetup() {
    }

    /** Banco dos clipes de corpo das almas. */
    public static final ResourceLocation CLIPES =
            new ResourceLocation("dragonminez",
                    "animations/entity/almas/almas.animation.json");

    /** Convencao dos clipes POR FAMILIA: {@code assinatura_<familia>}. Arquivos ausentes
     *  sao pulados. */
    private static void registrarClipesDasFamilias() {
        IModFileInfo mod = ModList.get()
                .getModFileById("dragonminez");
        // With no mod file found, no family clips are registered; the main bank is unaffected,
        // since it is registered before this method runs.
        if (mod == null) {
            return;
        }
        for (String f : new String[]{"assalto", "guarda", "apoio", "caca"}) {
            String nome = "assinatura_" + f + ".animation.json";
            // Each family name maps to
            // assets/dragonminez/animations/entity/almas/assinatura_<family>.animation.json; for
            // example, if only the guarda file exists, only that one is registered and the other
            // three are skipped.
            if (!Files.exists(mod.getFile().findResource(
                    "assets", "dragonminez",
                    "animations", "entity", "almas", nome))) {
                continue;
            }
            FightAnimator.registerAnimations(
                    new ResourceLocation("dragonminez",
                            "animations/entity/almas/" + nome));
        }
    }

    @SubscribeEvent
    public static void aoSetup(FMLClientSetupEvent event) {
        // The work is queued through enqueueWork rather than run directly in the event handler;
        // inside it, the main bank is registered first, then the family clips, and the hooks are
        // assigned last.
        event.enqueueWork(() -> {
            FightAnimator.registerAnimations(CLIPES);
            registrarClipesDasFamilias();
            AlmasClienteEstado.aoChamado =
                    AlmaCena::chegou;
            AlmasClienteEstado.aoPresenca =
                    AlmaVisuais::chegou;
        });
    }
}
