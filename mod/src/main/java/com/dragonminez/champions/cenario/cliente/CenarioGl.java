package com.dragonminez.champions.cenario.cliente;

import com.dragonminez.champions.client.GlPixels;
import com.google.common.collect.ImmutableMap;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.shaders.AbstractUniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.opengl.ARBInstancedArrays;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL33;
import org.lwjgl.opengl.GLCapabilities;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shaders e recursos de OpenGL do fundo 3D. Cada shader tem um "formato" de bytes
 * por vertice, e recebe "uniformes" (numeros enviados a cada quadro).
 *
 * Se um shader nao carregar no aparelho, a camada daquele fundo desliga.
 */
@Mod.EventBusSubscriber(modid = CenarioGl.MOD, value = Dist.CLIENT,
        bus = Mod.EventBusSubscriber.Bus.MOD)
public final class CenarioGl {

    /**
     * Holds only static shaders, formats and helpers, so it is never instantiated.
     */
    private CenarioGl() {
    }

    static final Logger LOG = LoggerFactory.getLogger("DMZ/Cenario");
    /**
     * The event subscriber annotation reads this field, so it must stay a compile-time String
     * constant; every ResourceLocation here uses it as the namespace.
     */
    static final String MOD = "dragonminez";

    /** Os tres shaders vivos (so existem no cliente). Null = camada desligada. */
    public static volatile ShaderInstance ESTATUA;
    public static volatile ShaderInstance BRILHO;
    public static volatile ShaderInstance PLANO;

    /**
     * Each element is a run of 4-byte floats, so F2 is 8 bytes, F3 is 12 and F4 is 16.
     */
    static final VertexFormatElement F2 =
            new VertexFormatElement(0, VertexFormatElement.Type.FLOAT, VertexFormatElement.Usage.GENERIC, 2);
    static final VertexFormatElement F3 =
            new VertexFormatElement(0, VertexFormatElement.Type.FLOAT, VertexFormatElement.Usage.GENERIC, 3);
    static final VertexFormatElement F4 =
            new VertexFormatElement(0, VertexFormatElement.Type.FLOAT, VertexFormatElement.Usage.GENERIC, 4);

    // O "formato" diz quais bytes cada vertice leva para o shader: posicao no espaco
    // (Position), para que lado a face olha (Normal), onde fica na textura (UV0) e
    // o quanto recebe de luz (Luz).
    static final VertexFormat ESTATUA_FMT = new VertexFormat(ImmutableMap.<String, VertexFormatElement>builder()
            .put("Position", F3).put("Normal", F3).put("UV0", F2).put("Luz", F2).build());
    /**
     * Pairs of {float count, byte offset}, in the same order as ESTATUA_FMT: 3 floats end at byte
     * 12, 6 at 24, 8 at 32, for a 40-byte vertex.
     */
    static final int[][] ESTATUA_ATR = {{3, 0}, {3, 12}, {2, 24}, {2, 32}};

    // O "brilho": posicao, cor, tamanho e modo de cada ponto brilhante.
    static final VertexFormat BRILHO_FMT = new VertexFormat(ImmutableMap.<String, VertexFormatElement>builder()
            .put("Pos", F3).put("Cor", F4).put("Tam", F2).put("Modo", F2).build());
    /**
     * Float counts only, in map order: 3+4+2+2 = 11 floats, or 44 bytes per vertex.
     */
    static final int[] BRILHO_ATR = {3, 4, 2, 2};

    // O "plano": um quadro com centro e dois eixos, cor e modo.
    static final VertexFormat PLANO_FMT = new VertexFormat(ImmutableMap.<String, VertexFormatElement>builder()
            .put("Centro", F3).put("EixoU", F3).put("EixoV", F3).put("Cor", F4).put("Modo", F4).build());
    /**
     * In map order: 3+3+3+4+4 = 17 floats, or 68 bytes per vertex.
     */
    static final int[] PLANO_ATR = {3, 3, 3, 4, 4};

    /**
     * A failing shader hands null to destino, so its layer turns off even if an earlier load had
     * set the field.
     */
    static void registrar(RegisterShadersEvent e, String nome, VertexFormat fmt,
                          Consumer<ShaderInstance> destino) {
        try {
            e.registerShader(new ShaderInstance(e.getResourceProvider(),
                    new ResourceLocation(MOD, nome), fmt), destino);
        } catch (Exception ex) {
            destino.accept(null);
            LOG.error("[Cenario] o shader {} nao carregou (a camada dele fica desligada): {}", nome, ex.toString());
        }
    }

    /**
     * Each registration catches its own failure, so one broken shader does not stop the other two.
     */
    @SubscribeEvent
    public static void shaders(RegisterShadersEvent e) {
        registrar(e, "cenario_estatua", ESTATUA_FMT, s -> ESTATUA = s);
        registrar(e, "cenario_brilho", BRILHO_FMT, s -> BRILHO = s);
        registrar(e, "cenario_plano", PLANO_FMT, s -> PLANO = s);
        // solta as geometrias na thread de render
        RenderSystem.recordRenderCall(CenarioDesenho::soltar);
    }

    /**
     * Does nothing for a null shader, or when zero or more than four values are given.
     */
    static void u(ShaderInstance sh, String nome, float... v) {
        if (sh == null) return;
        AbstractUniform u = sh.m_173356_(nome);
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
     * Reads only the first three entries and narrows them to float. A shorter array throws.
     */
    static float[] f3(double[] a) {
        return new float[]{(float) a[0], (float) a[1], (float) a[2]};
    }

    /** Uniform vec4[N] enviado direto pelo LWJGL. */
    static void uArr4(ShaderInstance sh, String nome, float[] rgba) {
        // The upload goes to the program in use, so sh must already be applied. A negative
        // location means the uniform is not in the program.
        int loc = GL20.glGetUniformLocation(sh.m_108943_(), nome);
        if (loc < 0) return;
        try (MemoryStack st = MemoryStack.stackPush()) {
            // rgba should hold whole vec4s: 8 floats send 2 of them. The stack memory is released
            // when the try block ends.
            FloatBuffer fb = st.mallocFloat(rgba.length);
            fb.put(rgba).flip();
            GL20.glUniform4fv(loc, fb);
        }
    }

    /** Nevoa medida no quadro. */
    static void neblina(ShaderInstance sh, CenarioQuadro q) {
        // Before the first capture these are Float.MAX_VALUE.
        u(sh, "FogStart", q.nevoaInicio);
        u(sh, "FogEnd", q.nevoaFim);
        u(sh, "FogColor", q.nevoaCor[0], q.nevoaCor[1], q.nevoaCor[2], q.nevoaCor[3]);
    }

    // === instancing: mesmo modelo desenhado muitas vezes num so comando ==========

    /**
     * Liga o "divisor" de um atributo: a partir dele o dado corresponde a cada
     * instancia, nao a cada vertice. Tenta primeiro a extensao ARB de instanced
     * arrays e depois o divisor do nucleo do OpenGL 3.3; devolve false se nenhum
     * dos dois existir no aparelho.
     */
    static boolean divisor(int atributo) {
        // Divisor 1 advances the attribute once per instance. It applies to the vertex array bound
        // at the time of the call.
        GLCapabilities caps = GL.getCapabilities();
        if (caps.GL_ARB_instanced_arrays) {
            ARBInstancedArrays.glVertexAttribDivisorARB(atributo, 1);
            return true;
        }
        if (caps.OpenGL33) {
            GL33.glVertexAttribDivisor(atributo, 1);
            return true;
        }
        // Neither path exists, so the caller needs a non-instanced fallback.
        return false;
    }

    /** Textura RGBA8 com mipmaps + trilinear. Devolve 0 se falhar. */
    static int textura(String res) {
        try {
            int w, h;
            byte[] data;
            try (java.io.InputStream in = abrir(res); NativeImage img = NativeImage.m_85058_(in)) {
                w = img.m_84982_();
                h = img.m_85084_();
                // Four bytes per pixel: a 256×256 image takes 262144 bytes.
                data = new byte[w * h * 4];
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        int p = img.m_84985_(x, y); // ABGR
                        // Row-major offset: with w=4, pixel (x=2, y=1) starts at byte (4+2)*4 =
                        // 24.
                        int o = (y * w + x) * 4;
                        // Low byte first gives RGBA order: p=0x80FF0000 is written as 00 00 FF 80.
                        data[o] = (byte) (p & 0xFF);
                        data[o + 1] = (byte) ((p >> 8) & 0xFF);
                        data[o + 2] = (byte) ((p >> 16) & 0xFF);
                        data[o + 3] = (byte) ((p >>> 24) & 0xFF);
                    }
                }
            }
            // Native memory for the upload, freed in finally even when a GL call throws.
            ByteBuffer buf = MemoryUtil.memAlloc(data.length);
            try {
                buf.put(data).flip();
                GlPixels.exigir(buf, w, h, 1, 4, 1, 1);
                int id = TextureUtil.generateTextureId();
                GlStateManager._bindTexture(id);
                // The earlier unpack state comes back in finally, so a failed upload does not
                // leave later uploads with alignment 1.
                int placar = GlPixels.desempacotar(1); // buffer justo, sem margem de linha
                try {
                    GL11.glTexImage2D(3553, 0, 32856, w, h, 0, 6408, 5121, buf);
                } finally {
                    GlPixels.devolverDesempacote(placar);
                }
                // The trilinear minification filter samples mip levels, and without them the
                // texture would be incomplete.
                GL30.glGenerateMipmap(3553);
                GL11.glTexParameteri(3553, 0x2801, 0x2703); // MIN: trilinear
                GL11.glTexParameteri(3553, 0x2800, 0x2601); // MAG: linear
                GL11.glTexParameteri(3553, 0x2802, 0x812F); // clamp to edge
                GL11.glTexParameteri(3553, 0x2803, 0x812F);
                // Unbinding keeps later texture calls from changing this texture.
                GlStateManager._bindTexture(0);
                return id;
            } finally {
                MemoryUtil.memFree(buf);
            }
        } catch (Exception e) {
            LOG.warn("[Cenario] textura {}: {}", res, e.toString());
            return 0;
        }
    }

    // === abre um recurso do mod pelo gerenciador de recursos da vanilla ===========

    static InputStream abrir(String recurso) throws IOException {
        // The caller owns the stream and must close it, as textura does.
        return Minecraft.m_91087_().m_91098_()
                .m_215593_(new ResourceLocation(MOD, recurso)).m_215507_();
    }
}
