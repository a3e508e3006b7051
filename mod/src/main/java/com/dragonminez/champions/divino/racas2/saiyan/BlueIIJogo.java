/*
 * Connects the BlueII ability to the game: when Forge fires common setup, it registers a BlueII
 * that uses the single INSTANCIA as its bridge. Feats are handed to ProezasII. Graces and prices
 * become Avisos events carrying the player, race, id and, where present, the target. Runtime and
 * linkage failures in both paths are swallowed, so the ability is never interrupted by a failed
 * notice.
 */
package com.dragonminez.champions.divino.racas2.saiyan;

import com.dragonminez.champions.avisos.Avisos;
import com.dragonminez.champions.divino.ContextoDivino;
import com.dragonminez.champions.divino.DivinoRegistro;
import com.dragonminez.champions.divino.patamar2.servidor.ProezasII;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

/**
 * The MOD-bus subscription makes Forge call the static setup handler automatically.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class BlueIIJogo implements PonteBlue {

    public static final BlueIIJogo INSTANCIA = new BlueIIJogo();

    private BlueIIJogo() { }

    @SubscribeEvent
    public static void setup(FMLCommonSetupEvent e) {
        registrar();
    }

    /**
     * Each call registers a fresh BlueII around the same shared INSTANCIA.
     */
    public static void registrar() {
        DivinoRegistro.registrar(new BlueII(INSTANCIA));
    }

    @Override
    public void proeza(ContextoDivino divino, String id, UUID alvo) {
        try {
            ProezasII.proeza(divino, id, alvo);
        } catch (RuntimeException | LinkageError ignored) {
            // Uma falha ao registrar a proeza é ignorada.
        }
    }

    @Override
    public void graca(ContextoDivino divino, String id, UUID alvo) {
        avisar(divino, "divino.graca2.disparou", "graca", id, alvo);
    }

    @Override
    public void preco(ContextoDivino divino, String id) {
        avisar(divino, "divino.preco2", "preco", id, null);
    }

    static void avisar(ContextoDivino divino, String evento, String campo, String id, UUID alvo) {
        try {
            ServerPlayer jogador = divino == null ? null : divino.jogador();
            // The context, player and listener checks run first, so nothing is built when there is
            // no player or no listener for the event.
            if (jogador == null || !Avisos.ouvindo(evento)) {
                return;
            }
            // Only a price with no target leaves out the "alvo" key; since preco always passes
            // null, every price takes this branch, while a grace with a null target falls through
            // and sends "alvo" as an empty string.
            if (alvo == null && "divino.preco2".equals(evento)) {
                Avisos.emitir(evento,
                        jogador.m_20149_(), jogador.m_36316_().getName(),
                        "raca", divino.raca().id, campo, id);
                return;
            }
            Avisos.emitir(evento,
                    jogador.m_20149_(), jogador.m_36316_().getName(),
                    "raca", divino.raca().id, campo, id,
                    "alvo", alvo == null ? "" : alvo.toString());
        } catch (RuntimeException | LinkageError ignored) {
            // Uma falha no aviso é ignorada.
        }
    }
}
