/*
 * Returns the current server's m_129921_ value as the shared clock, or 0 when ServerLifecycleHooks
 * has no server.
 */
package com.dragonminez.champions.linhagem;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.server.ServerLifecycleHooks;

public final class LinhagemRelogio {

    private LinhagemRelogio() {}

    public static long agora() {
        MinecraftServer s = ServerLifecycleHooks.getCurrentServer();
        return s == null ? 0L : s.m_129921_();
    }
}
