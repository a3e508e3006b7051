/*
 * Answers two client-side questions about the local player: whether a divine fighting style is
 * active, and whether an attack input should be claimed by the combat input layer. Both methods
 * turn any RuntimeException or LinkageError thrown by the called combat code into false, so a
 * failure there reads as "no" instead of reaching the caller.
 */
package com.dragonminez.champions.lutadivina.cliente;

import com.dragonminez.champions.armas.integracao.ArmasArma;
import com.dragonminez.champions.client.ChampionsCombatClientState;
import com.dragonminez.champions.client.ChampionsCombatInput;
import com.dragonminez.client.util.KeyBinds;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

public final class LutaDivinaEntrada {
    private LutaDivinaEntrada() {}

    /**
     * True only for a non-null player whose ArmasArma.estiloDivino value is zero or more. A
     * negative value or any caught error gives false.
     */
    public static boolean divino(LocalPlayer player) {
        try {
            return player != null && ArmasArma.estiloDivino(player) >= 0;
        } catch (RuntimeException | LinkageError unsupported) {
            return false;
        }
    }

    public static boolean reclamaFluxo(LocalPlayer player) {
        Minecraft minecraft = Minecraft.m_91087_();
        // A null player, or a null result from the window accessor, means nothing can be read, so
        // the claim is refused.
        if (player == null || minecraft.m_91268_() == null) return false;

        long handle = minecraft.m_91268_().m_85439_();
        // 342 / 346: left and right Alt key codes
        boolean physicalAttack = InputConstants.m_84830_(handle, 342)
                || InputConstants.m_84830_(handle, 346);
        boolean block = KeyBinds.isPhysicallyDown(KeyBinds.BLOCK_KEY);
        // The claim is attempted only while either Alt key or the block key is physically held, or
        // the local player is a combat participant. Otherwise it returns false without calling the
        // input layer.
        if (!physicalAttack && !block && !ChampionsCombatClientState.isLocalParticipant()) {
            return false;
        }

        try {
            return ChampionsCombatInput.claimAttack(player);
        } catch (RuntimeException | LinkageError unsupported) {
            return false;
        }
    }
}
