/*
 * Registers the two vein shaders (crystal and glow) when shaders are loaded, and keeps each in a
 * volatile static field that stays null if loading failed. It also uploads interleaved float
 * arrays to new VAO/VBO pairs, builds the effects mesh once on demand, and draws VAOs as
 * triangles. Each vertex format map must list its attributes in the same order and sizes as the
 * matching int array, because that array alone sets the attribute locations, stride and offsets in
 * subir. GL work must happen on the render thread.
 */
package com.dragonminez.champions.natal.cliente.veios;

import com.dragonminez.champions.natal.comum.NatalVeioMalha;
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

/** Shaders próprios dos veios (cristal e brilho) e os VAO/VBO usados para desenhá-los. */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class NatalVeiosGl {

    private NatalVeiosGl() {
    }

    static final Logger LOG = LoggerFactory.getLogger("DMZ/NatalVeios");

    /** Cristais dos veios: {Position,Normal,Base,Info}. Null se o shader não carregou. */
    public static volatile ShaderInstance CRISTAL;
    /** Brilho dos veios: {Canto,Dados}. Null se o shader não carregou. */
    public static volatile ShaderInstance BRILHO;

    /**
     * Generic float elements of 2, 3 and 4 components, shared by both vertex formats below.
     */
    static final VertexFormatElement F2 = new VertexFormatElement(0, VertexFormatElement.Type.FLOAT, VertexFormatElement.Usage.GENERIC, 2);
    static final VertexFormatElement F3 = new VertexFormatElement(0, VertexFormatElement.Type.FLOAT, VertexFormatElement.Usage.GENERIC, 3);
    static final VertexFormatElement F4 = new VertexFormatElement(0, VertexFormatElement.Type.FLOAT, VertexFormatElement.Usage.GENERIC, 4);

    /**
     * Crystal vertices hold 3+3+3+4 = 13 floats, a 52-byte stride; CRISTAL_ATR must mirror these
     * sizes and order.
     */
    static final VertexFormat CRISTAL_FMT = new VertexFormat(ImmutableMap.<String, VertexFormatElement>builder()
            .put("Position", F3).put("Normal", F3).put("Base", F3).put("Info", F4).build());
    static final int[] CRISTAL_ATR = {3, 3, 3, 4};

    /**
     * Glow vertices hold 2+4 = 6 floats, a 24-byte stride; this is why nEfeitos divides the vertex
     * array length by 6.
     */
    static final VertexFormat BRILHO_FMT = new VertexFormat(ImmutableMap.<String, VertexFormatElement>builder()
            .put("Canto", F2).put("Dados", F4).build());
    static final int[] BRILHO_ATR = {2, 4};

    /** Registra um shader; se falhar, entrega null ao destino e registra o erro. */
    static void registrar(RegisterShadersEvent event, String nome, VertexFormat formato, Consumer<ShaderInstance> onto) {
        // A failing ShaderInstance constructor is caught here, so one broken shader leaves only
        // its own field null and does not stop the other from registering.
        try {
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                    new ResourceLocation("dragonminez", nome), formato), onto);
        } catch (Exception e) {
            onto.accept(null); // a camada fica desligada
            LOG.error("[NatalVeios] o shader {} não carregou (a camada dele fica desligada): {}", nome, e.toString());
        }
    }

    @SubscribeEvent
    public static void shaders(RegisterShadersEvent event) {
        registrar(event, "natal_veio_cristal", CRISTAL_FMT, s -> CRISTAL = s);
        registrar(event, "natal_veio_brilho", BRILHO_FMT, s -> BRILHO = s);
        RenderSystem.recordRenderCall(NatalVeiosCliente::soltarGl); // tudo que é GL fica na thread de render
    }

    /** Uniform pelo nome, por quantidade de floats (1-4). */
    static void u(ShaderInstance g, String nome, float... v) {
        AbstractUniform a = g.m_173356_(nome);
        // The float count picks the uniform setter; any length outside 1 to 4 sets nothing.
        switch (v.length) {
            case 1 -> a.m_5985_(v[0]);
            case 2 -> a.m_7971_(v[0], v[1]);
            case 3 -> a.m_5889_(v[0], v[1], v[2]);
            case 4 -> a.m_5805_(v[0], v[1], v[2], v[3]);
            default -> {
            }
        }
    }

    /** Sobe um float[] intercalado para um VAO/VBO novo. Devolve {vao,vbo}. */
    static int[] subir(float[] dados, int[] atributos) {
        RenderSystem.assertOnRenderThread();
        // At least one float is allocated so an empty array still gets a buffer; after flip the
        // limit equals the data length, so an empty array uploads zero bytes.
        FloatBuffer buf = MemoryUtil.memAllocFloat(Math.max(1, dados.length));
        try {
            buf.put(dados).flip();
            int vao = GL30.glGenVertexArrays();
            GL30.glBindVertexArray(vao);
            int vbo = GL15.glGenBuffers();
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
            GL15.glBufferData(GL15.GL_ARRAY_BUFFER, buf, GL15.GL_STATIC_DRAW);
            int passo = 0;
            // Attribute location i is the array index, and each offset is the running byte sum;
            // for {2,4} the stride is 24 and the offsets are 0 and 8.
            for (int a : atributos) passo += a * 4;
            int deslocamento = 0;
            for (int i = 0; i < atributos.length; i++) {
                GL20.glEnableVertexAttribArray(i);
                GL20.glVertexAttribPointer(i, atributos[i], GL11.GL_FLOAT, false, passo, deslocamento);
                deslocamento += atributos[i] * 4;
            }
            return new int[]{vao, vbo};
        } finally {
            // Runs even if a GL call throws, so the native buffer from memAllocFloat is always
            // freed and the array buffer is unbound.
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
            VertexBuffer.m_85931_();
            MemoryUtil.memFree(buf);
        }
    }

    static void soltar(int vao, int vbo) {
        // Zero ids are skipped, so ids that were never built or were already reset can be passed
        // here.
        if (vbo != 0) GL15.glDeleteBuffers(vbo);
        if (vao != 0) GL30.glDeleteVertexArrays(vao);
    }

    /** VAO/VBO da malha de efeitos, criados sob demanda. */
    static int vaoEfeitos;
    static int vboEfeitos;
    static int nEfeitos;

    static boolean efeitosProntos() {
        // A nonzero VAO marks the mesh as uploaded, so the upload happens once until soltarEfeitos
        // resets it; the method always returns true.
        if (vaoEfeitos != 0) return true;
        float[] verts = NatalVeioMalha.malhaEfeitos();
        int[] ids = subir(verts, BRILHO_ATR);
        vaoEfeitos = ids[0];
        vboEfeitos = ids[1];
        nEfeitos = verts.length / 6;
        return true;
    }

    static void soltarEfeitos() {
        soltar(vaoEfeitos, vboEfeitos);
        // Resetting to zero lets the next efeitosProntos call rebuild the mesh instead of using
        // deleted ids.
        vaoEfeitos = vboEfeitos = 0;
        nEfeitos = 0;
    }

    static void desenhar(int vao, int vertices) {
        GL30.glBindVertexArray(vao);
        // Draws vertices starting at 0 with the VAO's own attribute setup; the VAO stays bound
        // afterwards.
        GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, vertices);
    }
}
