/*
 * Registers the eight tm_ programs during RegisterShadersEvent and keeps each instance in a public
 * static field that render code reads. Every program goes through um, so a failed compile leaves
 * only that field null while the others still load. Readers must expect null, and set returns
 * quietly when the shader or uniform is missing.
 */
package com.dragonminez.champions.treinamentomental.cliente.ambiente;

import com.dragonminez.champions.treinamentomental.comum.TmIds;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;

import java.util.function.Consumer;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraftforge.client.event.RegisterShadersEvent;

/**
 * Shaders da malha: registra os programas {@code tm_*} e guarda as instâncias prontas, com setter por
 * uniform ({@link #set}).
 */
public final class TmShaders {

    private TmShaders() {}

    /**
     * Volatile because registrar writes these fields from the event while render code reads them,
     * so a write made there is seen by later reads on other threads.
     */
    public static volatile ShaderInstance ceu;
    public static volatile ShaderInstance estrela;
    public static volatile ShaderInstance chao;
    public static volatile ShaderInstance brilho;
    public static volatile ShaderInstance mota;
    public static volatile ShaderInstance tela;
    public static volatile ShaderInstance onda;
    public static volatile ShaderInstance aro;

    /** Compila e registra os programas no RegisterShadersEvent. */
    public static void registrar(final RegisterShadersEvent e) {
        // Cleared first so that, if the event fires again on a resource reload, a program that now
        // fails stays null instead of keeping the previous instance.
        aro = null;
        onda = null;
        tela = null;
        mota = null;
        brilho = null;
        chao = null;
        estrela = null;
        ceu = null;
        // Each vertex format must match the geometry drawn with that program: tm_aro shares its
        // format with TmTipos.aro, and tm_brilho shares its format with TmTipos.BRILHOS.
        um(e, "tm_ceu", DefaultVertexFormat.f_85814_, s -> ceu = s);
        um(e, "tm_estrela", DefaultVertexFormat.f_85820_, s -> estrela = s);
        um(e, "tm_chao", DefaultVertexFormat.f_85814_, s -> chao = s);
        um(e, "tm_brilho", DefaultVertexFormat.f_85820_, s -> brilho = s);
        um(e, "tm_mota", DefaultVertexFormat.f_85818_, s -> mota = s);
        um(e, "tm_tela", DefaultVertexFormat.f_85814_, s -> tela = s);
        um(e, "tm_onda", DefaultVertexFormat.f_85814_, s -> onda = s);
        um(e, "tm_aro", DefaultVertexFormat.f_85812_, s -> aro = s);
    }

    /** Registra protegido: falha de compilação loga e deixa o shader nulo. */
    private static void um(final RegisterShadersEvent e, final String nome,
                           final VertexFormat fmt, final Consumer<ShaderInstance> alvo) {
        // The ShaderInstance is built before registerShader is called, so a missing or broken
        // program throws here and the consumer never assigns the field.
        try {
            e.registerShader(new ShaderInstance(e.getResourceProvider(),
                    TmIds.id(nome), fmt), alvo);
        } catch (final Exception | LinkageError err) {
            LogUtils.getLogger().warn(
                    "[TreinoMental] shader {} falhou: {}", nome, err.toString());
        }
    }

    /** Grava um uniform pelo nome conforme a aridade (1=float, 2=vec2, 3=vec3, 4=vec4). Seguro com nulos. */
    public static void set(final ShaderInstance s, final String nome, final float... v) {
        if (s == null) {
            return;
        }
        final Uniform u = s.m_173348_(nome);
        if (u == null) {
            return;
        }
        // Picks the setter by how many floats were passed, so set(s, "Cor", 1f, 0.5f, 0f) takes
        // the three-float branch; any other count goes to the array setter.
        switch (v.length) {
            case 1 -> u.m_5985_(v[0]);
            case 2 -> u.m_7971_(v[0], v[1]);
            case 3 -> u.m_5889_(v[0], v[1], v[2]);
            case 4 -> u.m_5805_(v[0], v[1], v[2], v[3]);
            default -> u.m_5941_(v);
        }
    }
}
