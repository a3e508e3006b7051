package com.dragonminez.champions.sagarof.cenario;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Onde ficam os modelos das arenas: a pasta do mundo ({@code <mundo>/dragonminez/arenas/modelos/})
 * e a cópia de fábrica que o jar traz ({@code data/dragonminez/salas/modelos/<arena>/}).
 */
public final class RofModelosFabrica {

    /** Raiz dos modelos de fábrica no jar. */
    public static final String RAIZ = "data/dragonminez/salas/modelos/";

    private RofModelosFabrica() {
    }

    /** A pasta de modelos de arena do mundo do servidor. */
    public static Path pasta(MinecraftServer servidor) {
        return servidor.m_129843_(LevelResource.f_78182_).resolve("dragonminez").resolve("arenas").resolve("modelos");
    }

    /** O jar traz o modelo da arena (estrutura e modelo.json)? */
    public static boolean noJar(String arena, ClassLoader cl) {
        if (arena == null || cl == null) return false;
        return cl.getResource(RAIZ + arena + "/modelo.json") != null
                && cl.getResource(RAIZ + arena + "/estrutura.nbt") != null;
    }
}
