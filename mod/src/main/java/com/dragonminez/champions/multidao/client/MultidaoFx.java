/*
 * Hands out a per-frame particle budget and scales particle effects by crowd level of detail. At
 * the start of each render tick quadro resets the budget from MultidaoArena, and pedir then grants
 * requests from it until it runs out. escala combines the crowd factor with the user's
 * reduced-particles setting.
 */
package com.dragonminez.champions.multidao.client;

import com.dragonminez.champions.bosses.cliente.MultidaoArena;
import com.dragonminez.common.config.ConfigManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class MultidaoFx {

    private MultidaoFx() {
    }

    public static volatile boolean PARTICULAS_LEVES =
            !"false".equalsIgnoreCase(System.getProperty("dragonminez.champions.multidao.particulasLeves", "true"));

    public static volatile boolean CACHE_CAMADAS =
            !"false".equalsIgnoreCase(System.getProperty("dragonminez.champions.multidao.cacheCamadas", "true"));

    /**
     * At least 50 even if the property is set lower; 600 when unset.
     */
    public static final int ORCAMENTO_QUADRO =
            Math.max(50, Integer.getInteger("dragonminez.champions.fx.orcamento", 600));

    private static int restante = ORCAMENTO_QUADRO;

    @SubscribeEvent
    public static void quadro(TickEvent.RenderTickEvent evento) {
        if (evento.phase == TickEvent.Phase.START) {
            restante = MultidaoArena.orcamentoQuadro(ORCAMENTO_QUADRO);
        }
    }

    /**
     * Grants at most what is left. Example: with 30 left, pedir(50) returns 30, and later requests
     * get 0 until the next frame starts.
     */
    public static int pedir(int quantidade) {
        if (quantidade <= 0) {
            return 0;
        }
        int concedido = Math.min(quantidade, restante);
        restante -= concedido;
        return concedido;
    }

    /**
     * Example: a LEVE player with reduced particles on gives 0.25 × 0.5 = 0.125.
     */
    public static float escala(Entity dono) {
        float base = fatorMultidao(dono);
        return base * (ConfigManager.getUserConfig().isChampionsReducedParticles() ? 0.5F : 1F);
    }

    public static float fatorMultidao(Entity dono) {
        // Non-players, and the player held in this field of the Minecraft instance, keep the full
        // factor of 1.
        if (!(dono instanceof AbstractClientPlayer jogador) || dono == Minecraft.m_91087_().f_91074_) {
            return 1F;
        }
        return switch (MultidaoLod.nivel(jogador)) {
            case COMPLETO -> MultidaoArena.semAura(jogador) ? 0.25F : 1F;
            case LEVE -> 0.25F;
            case OCULTO -> 0F;
        };
    }

    public static boolean multidao() {
        return MultidaoLod.emMultidao();
    }
}
