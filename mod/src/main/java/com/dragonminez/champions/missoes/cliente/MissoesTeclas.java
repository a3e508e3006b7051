package com.dragonminez.champions.missoes.cliente;

import com.dragonminez.champions.planetabills.viagem.cliente.PlanetaBillsOferta;
import com.dragonminez.champions.ranqueada.cliente.RanqHud;
import com.dragonminez.champions.tutorial.cliente.JornadaAtalho;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;

/**
 * Teclas do cliente de missoes: a tecla de acao.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class MissoesTeclas {

    private MissoesTeclas() {}

    /** Tecla de acao, padrao Y. */
    public static final KeyMapping ACAO = new KeyMapping("key.dragonminez.missao_acao",
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_Y, "key.categories.dragonminez");

    static void registrar(RegisterKeyMappingsEvent event) {
        event.register(ACAO);
    }

    /** Uma vez por tique: atualiza a oferta Bills e consome os toques da tecla de acao. */
    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // This runs once per tick, in the END phase.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft minecraft = Minecraft.m_91087_();
        // a oferta so fica ativa quando ranqueada e missao nao querem a tecla
        try {
            PlanetaBillsOferta.tique(
                    minecraft.f_91074_ != null && !RanqHud.querAceitar() && !MissoesTela.querAcao(),
                    ACAO.m_90863_().getString());
        } catch (RuntimeException | LinkageError ignored) {
            // a oferta eh opcional: falha nao derruba o tique
        }

        // Every queued press is consumed on each tick, even while a screen is open or there is no
        // player. Otherwise those presses would fire later.
        while (ACAO.m_90859_()) {
            if (minecraft.f_91080_ != null || minecraft.f_91074_ == null) {
                continue;
            }
            // prioridade: ranqueada > missao > oferta Bills > jornada
            if (RanqHud.querAceitar()) {
                RanqHud.aceitar();
            } else if (MissoesTela.querAcao()) {
                MissoesTela.acao();
            } else if (PlanetaBillsOferta.querAcao()) {
                PlanetaBillsOferta.escolher();
            } else {
                JornadaAtalho.usar();
            }
        }
    }
}
