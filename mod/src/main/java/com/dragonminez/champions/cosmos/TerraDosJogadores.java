/*
 * Resolves which dimension counts as the players' Earth and maps dimension names onto it. The
 * configured id comes from ChampionsCosmosConfig for the earth body and falls back to survival_smp
 * when it is missing, blank, or throws on read. eh matches names against overworld, survival_smp
 * and that id. The server-side methods resolve a live level through nivelOuNull, which tries the
 * configured id and then survival_smp, and each method has its own fallback when neither exists.
 */
package com.dragonminez.champions.cosmos;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraftforge.server.ServerLifecycleHooks;

public final class TerraDosJogadores {
    public static final String SURVIVAL_SMP = "minecraft:survival_smp";
    public static final String OVERWORLD = "minecraft:overworld";
    public static final String CORPO = "dragonminez:earth";

    private TerraDosJogadores() {}

    public static String id() {
        try {
            String dimensao = ChampionsCosmosConfig.dimensionFor(CORPO, SURVIVAL_SMP);
            return dimensao != null && !dimensao.isBlank() ? dimensao : SURVIVAL_SMP;
        } catch (Throwable ignored) {
            return SURVIVAL_SMP;
        }
    }

    public static boolean eh(String nome) {
        if (nome == null || nome.isBlank()) return false;
        return OVERWORLD.equals(nome) || SURVIVAL_SMP.equals(nome) || nome.equals(id());
    }

    public static boolean mesma(String nome, String outro) {
        // Both names must be Earth aliases: overworld and survival_smp give true even though they
        // differ, while two equal non-Earth names give false.
        return eh(nome) && eh(outro);
    }

    public static String idNoServidor() {
        try {
            return idNoServidor(ServerLifecycleHooks.getCurrentServer());
        } catch (Throwable ignored) {
            return id();
        }
    }

    public static String idNoServidor(MinecraftServer servidor) {
        // With no server, the configured id is returned; with a server but no matching level, the
        // answer is overworld rather than the configured id.
        if (servidor == null) return id();
        ServerLevel terra = nivelOuNull(servidor);
        if (terra != null) return terra.m_46472_().m_135782_().toString();
        return OVERWORLD;
    }

    public static ResourceKey<Level> chave(MinecraftServer servidor) {
        ServerLevel terra = servidor == null ? null : nivelOuNull(servidor);
        // Falls back to Level.f_46428_ when the server is null or neither candidate level exists.
        return terra != null ? terra.m_46472_() : Level.f_46428_;
    }

    public static ServerLevel nivel(MinecraftServer servidor) {
        if (servidor == null) return null;
        ServerLevel terra = nivelOuNull(servidor);
        // Unlike chave, a null server gives null here, and a missing Earth level falls back to
        // servidor.m_129783_().
        return terra != null ? terra : servidor.m_129783_();
    }

    public static String noServidor(String nome, MinecraftServer servidor) {
        return eh(nome) ? idNoServidor(servidor) : nome;
    }

    private static ServerLevel nivelOuNull(MinecraftServer servidor) {
        try {
            // An id that does not parse gives null and skips to the fallback lookup; any exception
            // makes the whole lookup return null.
            ResourceLocation terra = ResourceLocation.m_135820_(id());
            ServerLevel nivel = terra == null ? null : servidor.m_129880_(
                    ResourceKey.m_135785_(Registries.f_256858_, terra));
            // Configured dimension missing: try the survival SMP dimension instead
            if (nivel == null && !SURVIVAL_SMP.equals(id())) {
                nivel = servidor.m_129880_(ResourceKey.m_135785_(
                        Registries.f_256858_, new ResourceLocation("minecraft", "survival_smp")));
            }
            return nivel;
        } catch (Throwable ignored) {
            return null;
        }
    }
}
