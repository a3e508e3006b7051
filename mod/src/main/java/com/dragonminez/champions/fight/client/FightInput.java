package com.dragonminez.champions.fight.client;

import com.dragonminez.champions.client.ChampionsCombatClientState;
import com.dragonminez.champions.fight.FightInputC2S;
import com.dragonminez.client.util.KeyBinds;
import com.dragonminez.common.network.NetworkHandler;

import net.minecraft.client.Minecraft;

/** Envia ao servidor a entrada de dash durante a janela de perseguição. */
public final class FightInput {
    private FightInput() {}

    /** Lê as teclas físicas e envia o valor: 1 ou 2 conforme a tecla pressionada, 0 sem nenhuma. */
    public static void beforeDash(Minecraft minecraft) {
        // Without a player or options, nothing is sent.
        if (minecraft == null || minecraft.f_91074_ == null || minecraft.f_91066_ == null) return;
        try {
            if (!ChampionsCombatClientState.isPursuitWindow()) return;
        } catch (RuntimeException | LinkageError e) {
            return;
        }
        // If both keys are down, the first key wins and sends 1.
        int value = KeyBinds.isPhysicallyDown(minecraft.f_91066_.f_92089_) ? 1
                : KeyBinds.isPhysicallyDown(minecraft.f_91066_.f_92090_) ? 2 : 0;
        // Sent on every call inside the window, including 0 when no key is held.
        NetworkHandler.sendToServer(new FightInputC2S(2, value));
    }

}
