/*
 * Builds and caches the client-side GL resources that the holiday ambient layers share: it
 * registers eight shader instances, sets their uniforms and creates textures on first use, either
 * from mod resources or in code. Each shader field is filled by a registration callback and set to
 * null if its shader fails, and the u helpers return early on null so that layer stays off.
 * Texture getters cache GL ids in static fields, and the resource-backed ones remember a failed
 * attempt so they do not retry every frame. soltar, queued on the render thread after each shader
 * registration, frees those ids, clears the flags and calls the soltar of NatalCasaco, NatalNeve
 * and NatalDeco. V holds camera data that pegar must refresh before vistaGirada or pixelK are
 * read.
 */
package com.dragonminez.champions.ambiente.cliente;

import com.dragonminez.champions.ambiente.comum.NatalDecoDados;
import com.dragonminez.champions.ambiente.comum.NatalGiro;
import com.dragonminez.champions.client.GlPixels;
import com.google.common.collect.ImmutableMap;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.shaders.AbstractUniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fábrica compartilhada da parte cliente: ShaderInstances, valores uniformes e texturas.
 */
@Mod.EventBusSubscriber(modid = NatalGl.MOD, value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class NatalGl {
    private NatalGl() {}

    static final Logger LOG = LoggerFactory.getLogger("DMZ/Natal");
    /**
     * Namespace for every ResourceLocation built here, and the mod id for the event subscription.
     */
    static final String MOD = "dragonminez";

    /**
     * Written only by the callbacks passed in shaders; null until registration, or after that
     * shader failed to load.
     */
    public static volatile ShaderInstance CASACO;
    public static volatile ShaderInstance CEU;
    public static volatile ShaderInstance NUVENS;
    public static volatile ShaderInstance AURORA;
    public static volatile ShaderInstance FLOCOS;
    public static volatile ShaderInstance TELA;
    public static volatile ShaderInstance DECO;
    public static volatile ShaderInstance LUZ;

    /**
     * Generic float elements with 1 to 4 components of 4 bytes each, so the DECO_FMT layout works
     * out to offsets 0, 12, 24, 32, 36, 52, 64, 80 and 88, a 92-byte vertex.
     */
    static final VertexFormatElement F1 = new VertexFormatElement(0, VertexFormatElement.Type.FLOAT, VertexFormatElement.Usage.GENERIC, 1);
    static final VertexFormatElement F2 = new VertexFormatElement(0, VertexFormatElement.Type.FLOAT, VertexFormatElement.Usage.GENERIC, 2);
    static final VertexFormatElement F3 = new VertexFormatElement(0, VertexFormatElement.Type.FLOAT, VertexFormatElement.Usage.GENERIC, 3);
    static final VertexFormatElement F4 = new VertexFormatElement(0, VertexFormatElement.Type.FLOAT, VertexFormatElement.Usage.GENERIC, 4);

    /** Atributos de vértice da decoração; os nomes devem bater com os do shader. */
    static final VertexFormat DECO_FMT = new VertexFormat(ImmutableMap.<String, VertexFormatElement>builder()
            .put("Position", F3).put("Normal", F3).put("UV0", F2)
            .put("Tile", F1).put("Cor", F4)
            .put("Pivo", F3).put("Anim", F4)
            .put("Luz", F2).put("Grupo", F1)
            .build());

    /** {componentes, deslocamento em bytes} por atributo, para vinculação manual. */
    static final int[][] DECO_ATR = {
            {3, 0}, {3, 12}, {2, 24}, {1, 32}, {4, 36},
            {3, 52}, {4, 64}, {2, 80}, {1, 88},
    };

    /**
     * Layout of the light vertices, 48 bytes in all; its order must match LUZ_ATR and the shader's
     * inputs.
     */
    static final VertexFormat LUZ_FMT = new VertexFormat(ImmutableMap.<String, VertexFormatElement>builder()
            .put("Pos", F3).put("Cor", F3).put("Tempos", F2)
            .put("Tam", F1).put("Modo", F1).put("Fase", F1).put("Grupo", F1)
            .build());

    /**
     * Offsets follow the float sizes: Pos takes 12 bytes at 0, Cor 12 at 12, Tempos 8 at 24, then
     * one float each at 32, 36, 40 and 44.
     */
    static final int[][] LUZ_ATR = {
            {3, 0}, {3, 12}, {2, 24}, {1, 32}, {1, 36}, {1, 40}, {1, 44},
    };

    /**
     * If the ShaderInstance constructor throws, the callback still runs with null, so the field
     * drops any shader from an earlier load instead of keeping it; the remaining registrations
     * carry on.
     */
    static void registrar(RegisterShadersEvent event, String nome, VertexFormat fmt, Consumer<ShaderInstance> alvo) {
        try {
            event.registerShader(
                    new ShaderInstance(event.getResourceProvider(), new ResourceLocation(MOD, nome), fmt), alvo);
        } catch (Exception e) {
            alvo.accept(null);
            LOG.error("[Natal] the shader {} did not load (its layer stays off): {}", nome, e.toString());
        }
    }

    /**
     * Runs on each shader registration event; each of the eight calls is independent, so one bad
     * shader leaves only its own layer off.
     */
    @SubscribeEvent
    public static void shaders(RegisterShadersEvent event) {
        registrar(event, "ambiente_natal_casaco", DefaultVertexFormat.f_85811_, s -> CASACO = s);
        registrar(event, "ambiente_natal_ceu", DefaultVertexFormat.f_85817_, s -> CEU = s);
        registrar(event, "ambiente_natal_nuvens", DefaultVertexFormat.f_85817_, s -> NUVENS = s);
        registrar(event, "ambiente_natal_aurora", DefaultVertexFormat.f_85819_, s -> AURORA = s);
        registrar(event, "ambiente_natal_flocos", DefaultVertexFormat.f_85819_, s -> FLOCOS = s);
        registrar(event, "ambiente_natal_tela", DefaultVertexFormat.f_85817_, s -> TELA = s);
        registrar(event, "ambiente_natal_deco", DECO_FMT, s -> DECO = s);
        registrar(event, "ambiente_natal_luz", LUZ_FMT, s -> LUZ = s);
        RenderSystem.recordRenderCall(NatalGl::soltar); // libera as texturas antigas para serem recriadas
    }

    // ---------- uniformes ----------
    static void u(ShaderInstance s, String nome, float... v) {
        if (s == null) return; // shader que não carregou: a camada fica desligada
        AbstractUniform x = s.m_173356_(nome);
        // The number of floats passed picks one of four calls on the named uniform, e.g. u(s,
        // "FogStart", f) takes the one-float branch; zero or more than four floats set nothing.
        switch (v.length) {
            case 1 -> x.m_5985_(v[0]);
            case 2 -> x.m_7971_(v[0], v[1]);
            case 3 -> x.m_5889_(v[0], v[1], v[2]);
            case 4 -> x.m_5805_(v[0], v[1], v[2], v[3]);
            default -> {}
        }
    }

    /**
     * Matrix overload with the same null check done inline.
     */
    static void u(ShaderInstance s, String nome, Matrix4f m) {
        if (s != null) s.m_173356_(nome).m_5679_(m);
    }

    /**
     * Delegates to the float form, so it inherits its null check.
     */
    static void u(ShaderInstance s, String nome, Vector3f v) {
        u(s, nome, v.x, v.y, v.z);
    }

    /**
     * Goes straight to GL by program id, so the result lands on the program currently in use and
     * the shader must already be applied; a name the program lacks gives a negative location and
     * is skipped. valores should hold a whole number of elements, e.g. 6 floats with comp 3 set
     * two vec3 entries; any comp other than 2 or 3 is sent as vec4.
     */
    static void uArr(ShaderInstance s, String nome, int comp, float[] valores) {
        int loc = GL20.glGetUniformLocation(s.m_108943_(), nome);
        if (loc < 0) return;
        // The float buffer lives on the LWJGL stack and is released when the try closes; flip
        // limits it to exactly valores.length floats.
        try (MemoryStack st = MemoryStack.stackPush()) {
            FloatBuffer b = st.mallocFloat(valores.length);
            b.put(valores).flip();
            if (comp == 2) GL20.glUniform2fv(loc, b);
            else if (comp == 3) GL20.glUniform3fv(loc, b);
            else GL20.glUniform4fv(loc, b);
        }
    }

    /**
     * Copies the fog values currently held by RenderSystem into the shader, with the colour as
     * four components.
     */
    static void neblina(ShaderInstance s) {
        u(s, "FogStart", RenderSystem.getShaderFogStart());
        u(s, "FogEnd", RenderSystem.getShaderFogEnd());
        float[] cor = RenderSystem.getShaderFogColor();
        u(s, "FogColor", cor[0], cor[1], cor[2], cor[3]);
    }

    // ---------- quadro da câmera ----------
    static final class Vista {
        final Matrix4f vista = new Matrix4f();      // mundo -> vista de olho (rotação pura)
        final Matrix4f proj = new Matrix4f();
        final Vector3f direita = new Vector3f(), cima = new Vector3f(), frente = new Vector3f();
        /**
         * Camera world position kept in doubles so large coordinates keep their precision.
         */
        double cx, cy, cz;
        /**
         * Defaults used until pegar first runs, and as fallbacks when the projection is
         * degenerate.
         */
        float tanY = 0.7f;
        float aspecto = 1.6f;
        float pixelK = 0.001f;                      // tamanho de 1 px a 1 bloco da câmera no PLANO focal

        /**
         * Must run each frame before anything reads V; it fills every field from the render state
         * and the given projection.
         */
        void pegar(Camera cam, Matrix4f projecao) {
            // a rotação vem da matriz inversa de vista do RenderSystem
            Matrix3f r = new Matrix3f(RenderSystem.getInverseViewRotationMatrix());
            // Inverting the rotation gives the world-to-eye rotation; for a pure rotation this
            // equals its transpose.
            vista.identity().set(new Matrix3f(r).invert());
            // Rotating the eye axes yields the camera basis in world space; forward is −Z, as in
            // OpenGL eye space.
            r.transform(direita.set(1f, 0f, 0f));
            r.transform(cima.set(0f, 1f, 0f));
            r.transform(frente.set(0f, 0f, -1f));
            proj.set(projecao);
            Vec3 p = cam.m_90583_();
            cx = p.f_82479_;
            cy = p.f_82480_;
            cz = p.f_82481_;

            // For a perspective projection m11 is 1/tan(fovY/2) and m00 is m11/aspect, so m11 =
            // 1.0 and m00 = 0.5625 give tanY = 1 and aspecto ≈ 1.78; the 1e-4 guard avoids
            // dividing by zero.
            float pt = Math.abs(proj.m11());
            float pa = Math.abs(proj.m00());
            tanY = pt > 1e-4f ? 1f / pt : 0.7f;
            aspecto = pa > 1e-4f ? pt / pa : 1.6f;

            Window win = Minecraft.m_91087_().m_91268_();
            // The frustum spans 2·tanY at distance 1, divided by m_85442_ of the window (at least
            // 1): tanY 0.7 over 700 gives 0.002.
            pixelK = 2f * tanY / Math.max(1, win.m_85442_());
        }
    }

    /**
     * Single shared instance, changed in place, so its fields hold the last frame passed to pegar.
     */
    static final Vista V = new Vista();

    // ---------- orientação dos aparelhos ----------
    static Matrix4f rotacao(NatalGiro g) {
        // The 16 floats go into JOML's constructor in column order, so colunas must give at least
        // 16 values, column after column.
        float[] c = g.colunas();
        return new Matrix4f(c[0], c[1], c[2], c[3], c[4], c[5], c[6], c[7],
                c[8], c[9], c[10], c[11], c[12], c[13], c[14], c[15]);
    }

    /** Vista da câmera combinada com a rotação do aparelho. */
    static Matrix4f vistaGirada(NatalGiro g) {
        // The product applies the device rotation first and then the camera view, and it reads V,
        // so pegar must already have run.
        return new Matrix4f(V.vista).mul(rotacao(g));
    }

    /**
     * Narrows the first three entries to float; any further entries are ignored.
     */
    static float[] f3(double[] v) {
        return new float[]{(float) v[0], (float) v[1], (float) v[2]};
    }

    // ---------- mundo ----------
    static int W = 832, L = 832;
    /**
     * Defaults kept whenever mundo.json is missing or a value in it fails to parse.
     */
    static float origemX = 450f, origemY = 129f, origemZ = 435f;
    static float raioArea = 440f;
    /**
     * Set before the read, so a failed read is never retried; fields assigned before an exception
     * keep their new values, e.g. W and L update even if "origem" is missing.
     */
    private static boolean mundoLido;

    static void lerMundo() {
        if (mundoLido) return;
        mundoLido = true;
        try (InputStream in = abrir("ambiente/natal/mundo.json")) {
            JsonObject m = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            W = m.get("W").getAsInt();
            L = m.get("L").getAsInt();
            JsonArray o = m.getAsJsonArray("origem");
            origemX = o.get(0).getAsFloat();
            origemY = o.get(1).getAsFloat();
            origemZ = o.get(2).getAsFloat();
            if (m.has("raioArea")) raioArea = m.get("raioArea").getAsFloat();
        } catch (Exception e) {
            LOG.warn("[Natal] mundo.json: {}", e.toString());
        }
    }

    /**
     * Resolves the path under the MOD namespace and opens it; the caller closes the stream.
     */
    static InputStream abrir(String caminho) throws IOException {
        return Minecraft.m_91087_().m_91098_()
                .m_215593_(new ResourceLocation(MOD, caminho))
                .m_215507_();
    }

    // ---------- texturas ----------
    static int texMapas, texBrilho, texRuido, texTiles;
    /**
     * Size of the current height texture, used to tell when altura must rebuild it.
     */
    static int texAltura, alturaN;
    /**
     * Remember a failed load so the getters return 0 instead of retrying; soltar clears them.
     */
    private static boolean mapasTentado, ruidoTentado, tilesTentado;

    /**
     * lerMundo runs first because W and L size both the decode and the upload.
     */
    static int mapas() {
        if (texMapas != 0 || mapasTentado) return texMapas;
        mapasTentado = true;
        lerMundo();
        try (InputStream in = abrir("ambiente/natal/mapas.bin.gz")) {
            texMapas = subir2D(NatalDecoDados.lerMapas(in, W, L), W, L, false, false);
        } catch (Exception e) {
            LOG.warn("[Natal] the maps did not load: {}", e.toString());
        }
        return texMapas;
    }

    /** Brilho radial suave, gerado em código. */
    static int brilho() {
        // Needs no attempt flag, because it is built in code and cannot fail on a missing
        // resource. At r = 0.5 the alpha is 0.75·0.5^2.2 + 0.25·e^-10 ≈ 0.163, stored as 42;
        // corners with r ≥ 1 get 0.
        if (texBrilho != 0) return texBrilho;
        int n = 128;
        byte[] px = new byte[n * n * 4];
        double c = (n - 1) / 2.0;
        for (int y = 0; y < n; y++) {
            for (int x = 0; x < n; x++) {
                double r = Math.hypot(x - c, y - c) / c;
                double a = r >= 1 ? 0 : (0.75 * Math.pow(1 - r, 2.2) + 0.25 * Math.exp(-r * r * 40));
                int o = (y * n + x) * 4;
                // The colour is white everywhere, so only the alpha carries the glow's shape.
                px[o] = px[o + 1] = px[o + 2] = (byte) 0xFF;
                px[o + 3] = (byte) Math.round(Math.min(1, a) * 255);
            }
        }
        texBrilho = subir2D(px, n, n, false, false);
        return texBrilho;
    }

    /**
     * Uploaded with mipmaps and repeat wrap so the pattern can tile.
     */
    static int ruido() {
        if (texRuido != 0 || ruidoTentado) return texRuido;
        ruidoTentado = true;
        // try-with-resources closes both the image and the stream, even when the upload throws.
        try (InputStream in = abrir("ambiente/natal/ruido.png"); NativeImage img = NativeImage.m_85058_(in)) {
            texRuido = subir2D(rgba(img), img.m_84982_(), img.m_85084_(), true, true);
        } catch (Exception e) {
            LOG.warn("[Natal] ruido.png: {}", e.toString());
        }
        return texRuido;
    }

    static int tiles() {
        if (texTiles != 0 || tilesTentado) return texTiles;
        tilesTentado = true;
        try (InputStream in = abrir("ambiente/natal/deco_tiles.png"); NativeImage img = NativeImage.m_85058_(in)) {
            // Tiles are stacked vertically, 16 pixels each, so a 16×128 image becomes an array of
            // 8 layers.
            int n = img.m_85084_() / 16;
            byte[] rgba = rgba(img);
            ByteBuffer b = MemoryUtil.memAlloc(rgba.length);
            try {
                b.put(rgba).flip();
                GlPixels.exigir(b, 16, 16, n, 4, 1, 4);
                int tex = TextureUtil.generateTextureId();
                GL11.glBindTexture(GL30.GL_TEXTURE_2D_ARRAY, tex);
                // The value k from desempacotar is handed back in the finally block, even when the
                // upload throws.
                int k = GlPixels.desempacotar(4);
                try {
                    GL12.glTexImage3D(GL30.GL_TEXTURE_2D_ARRAY, 0, GL11.GL_RGBA8, 16, 16, n, 0,
                            GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, b);
                } finally {
                    GlPixels.devolverDesempacote(k);
                }
                GL30.glGenerateMipmap(GL30.GL_TEXTURE_2D_ARRAY);
                // Nearest within each mip level and linear between levels.
                GL11.glTexParameteri(GL30.GL_TEXTURE_2D_ARRAY, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST_MIPMAP_LINEAR);
                GL11.glTexParameteri(GL30.GL_TEXTURE_2D_ARRAY, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
                GL11.glTexParameteri(GL30.GL_TEXTURE_2D_ARRAY, GL11.GL_TEXTURE_WRAP_S, GL11.GL_REPEAT);
                GL11.glTexParameteri(GL30.GL_TEXTURE_2D_ARRAY, GL11.GL_TEXTURE_WRAP_T, GL11.GL_REPEAT);
                GL11.glBindTexture(GL30.GL_TEXTURE_2D_ARRAY, 0);
                // Stored only after the whole upload succeeds, so a failure leaves texTiles at 0.
                texTiles = tex;
            } finally {
                // The native buffer is freed on every path, success or failure.
                MemoryUtil.memFree(b);
            }
        } catch (Exception e) {
            LOG.warn("[Natal] deco_tiles.png: {}", e.toString());
        }
        return texTiles;
    }

    /** Mapa de altura em float, recriado quando o tamanho muda. */
    static int altura(int n) {
        // Reuses the texture while n is unchanged; a new n, e.g. 256 after 128, frees the old id
        // and allocates a fresh n×n single-float texture with no initial data.
        if (texAltura != 0 && alturaN == n) return texAltura;
        if (texAltura != 0) TextureUtil.releaseTextureId(texAltura);
        texAltura = TextureUtil.generateTextureId();
        alturaN = n;
        GlStateManager._bindTexture(texAltura);
        int k = GlPixels.desempacotar(4);
        try {
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_R32F, n, n, 0, GL11.GL_RED, GL11.GL_FLOAT,
                    (FloatBuffer) null);
        } finally {
            GlPixels.devolverDesempacote(k);
        }
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        GlStateManager._bindTexture(0);
        return texAltura;
    }

    /**
     * Loaded through Minecraft's texture manager under ambiente/natal/; this id is not among those
     * soltar frees.
     */
    static int arte(String nome) {
        AbstractTexture t = Minecraft.m_91087_().m_91097_()
                .m_118506_(new ResourceLocation(MOD, "ambiente/natal/" + nome));
        t.m_117960_(true, false);
        return t.m_117963_();
    }

    /**
     * Reads each packed pixel low byte first into R, G, B, A: 0xFF336699 becomes 0x99, 0x66, 0x33,
     * 0xFF, in rows from top to bottom.
     */
    static byte[] rgba(NativeImage img) {
        int n = img.m_84982_(), m = img.m_85084_();
        byte[] rgba = new byte[n * m * 4];
        for (int y = 0; y < m; y++) {
            for (int x = 0; x < n; x++) {
                int c = img.m_84985_(x, y);
                int o = (y * n + x) * 4;
                rgba[o] = (byte) (c & 255);
                rgba[o + 1] = (byte) ((c >> 8) & 255);
                rgba[o + 2] = (byte) ((c >> 16) & 255);
                rgba[o + 3] = (byte) (c >>> 24);
            }
        }
        return rgba;
    }

    /**
     * Returns a new GL id that the caller owns and must free; mip adds mipmaps with trilinear min
     * filtering, and repete picks repeat over clamp-to-edge.
     */
    static int subir2D(byte[] rgba, int w, int h, boolean mip, boolean repete) {
        ByteBuffer b = MemoryUtil.memAlloc(rgba.length);
        try {
            b.put(rgba).flip();
            GlPixels.exigir(b, w, h, 1, 4, 1, 1);
            int tex = TextureUtil.generateTextureId();
            GlStateManager._bindTexture(tex);
            int k = GlPixels.desempacotar(1);
            try {
                GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, w, h, 0,
                        GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, b);
            } finally {
                GlPixels.devolverDesempacote(k);
            }
            if (mip) GL30.glGenerateMipmap(GL11.GL_TEXTURE_2D);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER,
                    mip ? GL11.GL_LINEAR_MIPMAP_LINEAR : GL11.GL_LINEAR);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
            int borda = repete ? GL11.GL_REPEAT : GL12.GL_CLAMP_TO_EDGE;
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, borda);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, borda);
            GlStateManager._bindTexture(0);
            return tex;
        } finally {
            MemoryUtil.memFree(b);
        }
    }

    /**
     * Sets the sampler uniform to the unit (on the program in use) and binds the array there, then
     * makes unit 0 active again so later binds go where they expect.
     */
    static void amarrarArray(ShaderInstance s, String nome, int unidade, int textura) {
        int loc = GL20.glGetUniformLocation(s.m_108943_(), nome);
        if (loc >= 0) GL20.glUniform1i(loc, unidade);
        GL13.glActiveTexture(GL13.GL_TEXTURE0 + unidade);
        GL11.glBindTexture(GL30.GL_TEXTURE_2D_ARRAY, textura);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
    }

    /**
     * Counterpart of amarrarArray: clears that unit's array binding and makes unit 0 active again.
     */
    static void soltarArray(int unidade) {
        GL13.glActiveTexture(GL13.GL_TEXTURE0 + unidade);
        GL11.glBindTexture(GL30.GL_TEXTURE_2D_ARRAY, 0);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
    }

    /**
     * Frees every cached id so the getters rebuild them on their next call.
     */
    static void soltar() {
        for (int t : new int[]{texMapas, texBrilho, texRuido, texTiles, texAltura}) {
            if (t != 0) TextureUtil.releaseTextureId(t);
        }
        // Zeroing stops the getters from returning ids that were just freed.
        texMapas = texBrilho = texRuido = texTiles = texAltura = 0;
        alturaN = 0;
        // Cleared so that resources which failed before are tried again after a reload.
        mapasTentado = ruidoTentado = tilesTentado = false;
        NatalCasaco.soltar();
        NatalNeve.soltar();
        NatalDeco.soltar();
    }
}
