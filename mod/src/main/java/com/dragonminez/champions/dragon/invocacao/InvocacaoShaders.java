package com.dragonminez.champions.dragon.invocacao;

import com.dragonminez.champions.colheita.cliente.AmPalcoGl;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Shaders próprios da invocação v3, registrados no evento de shaders do
 * cliente.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class InvocacaoShaders {

    /** clarão */
    public static volatile ShaderInstance LUZ;
    /** pilar */
    public static volatile ShaderInstance PILAR;
    /** sprite de brilho */
    public static volatile ShaderInstance SPRITE;
    /** nuvem */
    public static volatile ShaderInstance NUVEM;
    /** raio */
    public static volatile ShaderInstance RAIO;
    /** máscara da tela */
    public static volatile ShaderInstance MASCARA;
    /** redução da tela */
    public static volatile ShaderInstance REDUZ;
    /** borrão da tela */
    public static volatile ShaderInstance BORRAO;
    /** corpo da tela */
    public static volatile ShaderInstance CORPO;
    /** corpo da tela, camada de fundo */
    public static volatile ShaderInstance CORPO_PROF;
    /** luz em tela cheia sobre o mundo */
    public static volatile ShaderInstance LUZMUNDO;

    private InvocacaoShaders() {
    }

    /** os cinco shaders da tela estão todos carregados? */
    public static boolean telaPronta() {
        // Only the five screen shaders are checked here. LUZ, PILAR, SPRITE, NUVEM, RAIO and
        // LUZMUNDO need their own null checks.
        return MASCARA != null && REDUZ != null && BORRAO != null && CORPO != null && CORPO_PROF != null;
    }

    /**
     * This handler runs on the client mod bus, on each shader registration.
     */
    @SubscribeEvent
    public static void registrarInvocacao(RegisterShadersEvent e) {
        // Each shader name must stay paired with the vertex format its vertices are built in. Four
        // different formats are used here.
        AmPalcoGl.registrar(e, "invocacao_luz", DefaultVertexFormat.f_85818_, s -> LUZ = s);
        AmPalcoGl.registrar(e, "invocacao_pilar", DefaultVertexFormat.f_85818_, s -> PILAR = s);
        AmPalcoGl.registrar(e, "invocacao_sprite", DefaultVertexFormat.f_85818_, s -> SPRITE = s);
        AmPalcoGl.registrar(e, "invocacao_nuvem", DefaultVertexFormat.f_85811_, s -> NUVEM = s);
        AmPalcoGl.registrar(e, "invocacao_raio", DefaultVertexFormat.f_85818_, s -> RAIO = s);
        AmPalcoGl.registrar(e, "invocacao_mascara", DefaultVertexFormat.f_85812_, s -> MASCARA = s);
        AmPalcoGl.registrar(e, "invocacao_reduz", DefaultVertexFormat.f_85817_, s -> REDUZ = s);
        AmPalcoGl.registrar(e, "invocacao_borrao", DefaultVertexFormat.f_85817_, s -> BORRAO = s);
        AmPalcoGl.registrar(e, "invocacao_corpo", DefaultVertexFormat.f_85817_, s -> CORPO = s);
        AmPalcoGl.registrar(e, "invocacao_corpo_prof", DefaultVertexFormat.f_85817_, s -> CORPO_PROF = s);
        AmPalcoGl.registrar(e, "invocacao_luzmundo", DefaultVertexFormat.f_85817_, s -> LUZMUNDO = s);
        // a pose é relida do seu arquivo
        InvocacaoPose.recarregar();
        InvocacaoCorpo.liberar();
        InvocacaoLuzMundo.liberar();
    }
}
