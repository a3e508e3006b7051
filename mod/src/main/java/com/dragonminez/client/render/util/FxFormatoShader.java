package com.dragonminez.client.render.util;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;

/**
 * Ajustes de formato de vertice para os efeitos de Ki quando um pack de shaders esta ativo.
 * Pode ser desligado pela propriedade de sistema {@link #PROPERTY} com valor {@code false}.
 */
public final class FxFormatoShader {

    public static final String PROPERTY = "dragonminez.champions.fxFormatoShader";

    /**
     * Read once at class load. Any value except "false" (any case) keeps this on, including an
     * unset property.
     */
    private static final boolean LIGADO = !"false".equalsIgnoreCase(System.getProperty(PROPERTY, "true"));

    private FxFormatoShader() {}

    /** Finaliza o lote de um BufferSource substituido por uma subclasse (ex.: pelo pack de shaders). */
    public static void soltarAdiado(MultiBufferSource.BufferSource b) {
        // Compares the exact class, so only replacements of BufferSource are finished here. A
        // plain instance is left alone.
        if (LIGADO && b.getClass() != MultiBufferSource.BufferSource.class) {
            b.m_109911_();
        }
    }

    /** True quando o efeito deve se tratar para o caminho proprio (flag ligado + pack Iris ativo). */
    public static boolean trocar() {
        return LIGADO && IrisCompat.isShaderPackInUse();
    }

    /**
     * Emite um vertice do body. Com {@code troca} a ordem e posicao, uv e cor; sem ela, posicao, cor e uv.
     */
    public static void vertice(VertexConsumer vc, boolean troca, Matrix4f m,
                               float x, float y, float z, float r, float g, float b, float a, float u, float v) {
        if (troca) {
            vc.m_252986_(m, x, y, z).m_7421_(u, v).m_85950_(r, g, b, a).m_5752_();
        } else {
            vc.m_252986_(m, x, y, z).m_85950_(r, g, b, a).m_7421_(u, v).m_5752_();
        }
    }

    /**
     * Desenha uma malha VBO do fx. Quando o shader usa o formato POSITION_COLOR_TEX, os atributos 1 (cor)
     * e 2 (uv) da malha sao trocados durante o desenho e restaurados em seguida, junto com o buffer
     * de vertices vinculado antes.
     */
    public static void malha(VertexBuffer mesh, Matrix4f modelView, Matrix4f projection, ShaderInstance shader) {
        // Any other vertex format, a null shader or the flag off draws the mesh unchanged.
        if (!LIGADO || shader == null || shader.m_173364_() != DefaultVertexFormat.f_85819_) {
            mesh.m_253207_(modelView, projection, shader);
            return;
        }
        int antes = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
        // Attribute pointers take the currently bound array buffer, so bind the buffer that
        // attribute 0 already reads from first.
        GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, org.lwjgl.opengl.GL20.glGetVertexAttribi(0, org.lwjgl.opengl.GL20.GL_VERTEX_ATTRIB_ARRAY_BUFFER_BINDING));
        // Each vertex is 24 bytes: color is 4 normalized bytes at offset 12 and uv is 2 floats at
        // offset 16. Here attribute 1 reads uv and attribute 2 reads color.
        org.lwjgl.opengl.GL20.glVertexAttribPointer(1, 2, GL11.GL_FLOAT, false, 24, 16L);
        org.lwjgl.opengl.GL20.glVertexAttribPointer(2, 4, GL11.GL_UNSIGNED_BYTE, true, 24, 12L);
        mesh.m_253207_(modelView, projection, shader);
        // Puts color back on 1 and uv on 2 before the earlier array buffer is rebound.
        org.lwjgl.opengl.GL20.glVertexAttribPointer(1, 4, GL11.GL_UNSIGNED_BYTE, true, 24, 12L);
        org.lwjgl.opengl.GL20.glVertexAttribPointer(2, 2, GL11.GL_FLOAT, false, 24, 16L);
        GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, antes);
    }
}
