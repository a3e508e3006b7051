/*
 * Registers the four Porunga shader programs on the client mod bus when shaders are registered,
 * storing each in a static field through the callback passed to AmPalcoGl.registrar. Right after,
 * it clears the pose, body and sky caches so they are rebuilt on next use.
 */
package com.dragonminez.champions.esferas.porunga;

import com.dragonminez.champions.colheita.cliente.AmPalcoGl;
import com.dragonminez.champions.dragon.invocacao.InvocacaoShaders;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registro dos programas do Porunga; ao registrar, também solta os caches
 * de pose, corpo e céu.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class PorungaShaders {

    /**
     * Volatile: assigned by the registration callback and read elsewhere; null until registered.
     */
    public static volatile ShaderInstance MASCARA;

    public static volatile ShaderInstance CORPO;

    public static volatile ShaderInstance LUZMUNDO;

    public static volatile ShaderInstance FEIXE;

    private PorungaShaders() {
    }

    /** Se os programas que a tela usa já estão carregados. */
    static boolean telaPronta() {
        // Only MASCARA and CORPO are checked from this class, so LUZMUNDO or FEIXE may still be
        // null when this returns true.
        return MASCARA != null && CORPO != null && InvocacaoShaders.REDUZ != null
                && InvocacaoShaders.BORRAO != null && InvocacaoShaders.CORPO_PROF != null;
    }

    @SubscribeEvent
    public static void registrarPorunga(RegisterShadersEvent e) {
        // CORPO and LUZMUNDO share one vertex format; MASCARA and FEIXE each use a different one.
        AmPalcoGl.registrar(e, "porunga_mascara", DefaultVertexFormat.f_85812_, s -> MASCARA = s);
        AmPalcoGl.registrar(e, "porunga_corpo", DefaultVertexFormat.f_85817_, s -> CORPO = s);
        AmPalcoGl.registrar(e, "porunga_luzmundo", DefaultVertexFormat.f_85817_, s -> LUZMUNDO = s);
        AmPalcoGl.registrar(e, "porunga_feixe", DefaultVertexFormat.f_85818_, s -> FEIXE = s);
        // Clears the parsed animation clips and the failure flag, so the next read parses both
        // animation files again.
        PorungaPose.reload();
        PorungaCorpo.liberar();
        PorungaCeu.liberar();
    }
}
