package com.dragonminez.champions.entrada.client.tela;

import com.dragonminez.champions.entrada.client.EntradaClient;
import com.dragonminez.champions.entrada.client.ProvedorDeTelas;

import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Registro do provedor de telas da entrada. Escutado no bus do mod, so no
 * cliente; o registro roda via enqueueWork no FMLClientSetupEvent. A tela de
 * selecao so existe com o championscore carregado.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class EntradaTelas implements ProvedorDeTelas {

    @SubscribeEvent
    public static void aoIniciar(final FMLClientSetupEvent e) {
        // The provider is registered through enqueueWork rather than directly in the event
        // handler.
        e.enqueueWork(() -> EntradaClient.telas(new EntradaTelas()));
    }

    @Override
    public Screen selecao(final int slot) {
        // Returns null when championscore is not loaded. Callers must handle having no selection
        // screen, and EntradaSelecao is never built without that mod.
        return ModList.get().isLoaded("championscore") ? EntradaSelecao.tela(slot) : null;
    }

    @Override
    public Screen idioma() {
        return new EntradaTelaIdioma();
    }

    @Override
    public Screen criacao() {
        return EntradaCriacaoScreen.abrir();
    }
}
