/*
 * Owns the GL side of the heart effect. On the client mod bus it registers three shaders, each
 * with its own vertex format, and stores them in volatile fields that are set to null when loading
 * fails, which switches that layer off. It then schedules NatalCoracaoCliente.soltarGl on the
 * render thread. fixasProntas lazily uploads three fixed meshes from NatalCoracaoMalha into
 * VAO/VBO pairs, soltarFixas frees them and zeroes the ids so the next fixasProntas call uploads
 * them again, and desenhar draws a VAO as plain triangles.
 */
package com.dragonminez.champions.natal.cliente.coracao;

import com.dragonminez.champions.natal.comum.NatalCoracaoMalha;
import com.google.common.collect.ImmutableMap;
import com.mojang.blaze3d.shaders.AbstractUniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;

import java.nio.FloatBuffer;
import java.util.function.Consumer;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class NatalCoracaoGl {

    private NatalCoracaoGl() {
    }

    static final Logger LOG = LoggerFactory.getLogger("DMZ/NatalCoracao");

    /**
     * Written by the registration callbacks and read by render code, hence volatile; null means
     * the shader failed to load.
     */
    public static volatile ShaderInstance CRISTAL;
    public static volatile ShaderInstance CHAO;
    public static volatile ShaderInstance BRILHO;

    static final VertexFormatElement F2 = new VertexFormatElement(0, VertexFormatElement.Type.FLOAT,
            VertexFormatElement.Usage.GENERIC, 2);
    static final VertexFormatElement F3 = new VertexFormatElement(0, VertexFormatElement.Type.FLOAT,
            VertexFormatElement.Usage.GENERIC, 3);
    static final VertexFormatElement F4 = new VertexFormatElement(0, VertexFormatElement.Type.FLOAT,
            VertexFormatElement.Usage.GENERIC, 4);

    /**
     * The order of entries must match CRISTAL_ATR and the mesh layout: 3 + 3 + 4 = 10 floats, a
     * 40-byte stride.
     */
    static final VertexFormat CRISTAL_FMT = new VertexFormat(ImmutableMap.<String, VertexFormatElement>builder()
            .put("Position", F3).put("Normal", F3).put("Info", F4).build());
    /**
     * Component counts per attribute in location order; subir derives stride and offsets from
     * them.
     */
    static final int[] CRISTAL_ATR = {3, 3, 4};

    static final VertexFormat CHAO_FMT = new VertexFormat(ImmutableMap.<String, VertexFormatElement>builder()
            .put("Position", F3).put("Dados", F4).build());
    static final int[] CHAO_ATR = {3, 4};

    static final VertexFormat BRILHO_FMT = new VertexFormat(ImmutableMap.<String, VertexFormatElement>builder()
            .put("Canto", F2).put("Dados", F4).build());
    /**
     * 2 + 4 = 6 floats per vertex, which is why nEfeitos and nJogador divide by 6.
     */
    static final int[] BRILHO_ATR = {2, 4};

    /**
     * Id 0 means not uploaded; fixasProntas tests the VAO id for that.
     */
    static int vaoCoracao;
    static int vboCoracao;
    static int nCoracao;
    static int vaoEfeitos;
    static int vboEfeitos;
    static int nEfeitos;
    static int vaoJogador;
    static int vboJogador;
    static int nJogador;

    /**
     * A failed load hands null to the callback so any previous shader in that field is cleared,
     * then logs the error instead of letting registration fail.
     */
    static void registrar(RegisterShadersEvent e, String id, VertexFormat fmt,
                          Consumer<ShaderInstance> saida) {
        try {
            e.registerShader(new ShaderInstance(e.getResourceProvider(),
                            new ResourceLocation("dragonminez", id), fmt),
                    saida);
        } catch (Exception ex) {
            saida.accept(null);
            LOG.error("[NatalCoracao] o shader {} não carregou (a camada dele fica desligada): {}", id, ex.toString());
        }
    }

    @SubscribeEvent
    public static void shaders(RegisterShadersEvent e) {
        registrar(e, "natal_coracao_cristal", CRISTAL_FMT, s -> CRISTAL = s);
        registrar(e, "natal_coracao_chao", CHAO_FMT, s -> CHAO = s);
        registrar(e, "natal_coracao_brilho", BRILHO_FMT, s -> BRILHO = s);
        // Queued after the three registrations, so it runs on the render thread rather than inside
        // the event handler.
        RenderSystem.recordRenderCall(NatalCoracaoCliente::soltarGl);
    }

    /**
     * Sets a named uniform with 1 to 4 floats chosen by argument count; any other count is
     * ignored.
     */
    static void u(ShaderInstance sp, String nome, float... v) {
        AbstractUniform u = sp.m_173356_(nome);
        switch (v.length) {
            case 1 -> u.m_5985_(v[0]);
            case 2 -> u.m_7971_(v[0], v[1]);
            case 3 -> u.m_5889_(v[0], v[1], v[2]);
            case 4 -> u.m_5805_(v[0], v[1], v[2], v[3]);
            default -> {
            }
        }
    }

    /**
     * Must run on the render thread. Uploads interleaved floats into a new VAO/VBO and returns
     * {vao, vbo}. Attribute i takes atr[i] floats, so {3,3,4} gives a stride of 40 bytes and
     * offsets 0, 12 and 24.
     */
    static int[] subir(float[] dados, int[] atr) {
        RenderSystem.assertOnRenderThread();
        // Allocates at least one float so an empty mesh still gets a valid native buffer.
        FloatBuffer buf = MemoryUtil.memAllocFloat(Math.max(1, dados.length));
        try {
            // flip sets the limit to the data written, so glBufferData copies exactly dados.length
            // floats.
            buf.put(dados).flip();
            int vao = GL30.glGenVertexArrays();
            GL30.glBindVertexArray(vao);
            int vbo = GL15.glGenBuffers();
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
            GL15.glBufferData(GL15.GL_ARRAY_BUFFER, buf, GL15.GL_STATIC_DRAW);
            int total = 0;
            for (int t : atr) {
                total += t * 4;
            }
            int offset = 0;
            for (int i = 0; i < atr.length; i++) {
                GL20.glEnableVertexAttribArray(i);
                GL20.glVertexAttribPointer(i, atr[i], GL11.GL_FLOAT, false, total, offset);
                offset += atr[i] * 4;
            }
            return new int[]{vao, vbo};
        } finally {
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
            VertexBuffer.m_85931_();
            MemoryUtil.memFree(buf);
        }
    }

    static void soltar(int vao, int vbo) {
        // Zero ids are skipped, so calling this on never-uploaded pairs does nothing.
        if (vbo != 0) {
            GL15.glDeleteBuffers(vbo);
        }
        if (vao != 0) {
            GL30.glDeleteVertexArrays(vao);
        }
    }

    static void fixasProntas() {
        if (vaoCoracao == 0) {
            float[] m = NatalCoracaoMalha.malhaCoracao();
            int[] id = subir(m, CRISTAL_ATR);
            vaoCoracao = id[0];
            vboCoracao = id[1];
            // Vertex count is the float count over the stride; any leftover floats are dropped by
            // the integer division.
            nCoracao = m.length / 10;
        }
        if (vaoEfeitos == 0) {
            float[] m = NatalCoracaoMalha.malhaEfeitos();
            int[] id = subir(m, BRILHO_ATR);
            vaoEfeitos = id[0];
            vboEfeitos = id[1];
            nEfeitos = m.length / 6;
        }
        if (vaoJogador == 0) {
            float[] m = NatalCoracaoMalha.malhaJogador();
            int[] id = subir(m, BRILHO_ATR);
            vaoJogador = id[0];
            vboJogador = id[1];
            nJogador = m.length / 6;
        }
    }

    static void soltarFixas() {
        soltar(vaoCoracao, vboCoracao);
        soltar(vaoEfeitos, vboEfeitos);
        soltar(vaoJogador, vboJogador);
        // Resetting to 0 lets fixasProntas rebuild the meshes on its next call.
        vaoCoracao = vboCoracao = vaoEfeitos = vboEfeitos = vaoJogador = vboJogador = 0;
        nCoracao = nEfeitos = nJogador = 0;
    }

    static void desenhar(int vao, int vertices) {
        // Leaves this VAO bound after drawing.
        GL30.glBindVertexArray(vao);
        GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, vertices);
    }
}
