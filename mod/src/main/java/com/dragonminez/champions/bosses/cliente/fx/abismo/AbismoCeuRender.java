package com.dragonminez.champions.bosses.cliente.fx.abismo;

import com.dragonminez.champions.client.CeuSemBalanco;
import com.dragonminez.champions.client.ChampionsBlend;
import com.dragonminez.client.render.util.IrisCompat;
import com.dragonminez.client.render.util.ShaderPackEffectPass;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.concurrent.CompletableFuture;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.slf4j.LoggerFactory;

/**
 * Desenha o céu do Abismo: um cubo em volta da câmera com o shader {@code abismo_ceu}, uma textura
 * de fundo gerada em segundo plano e uma faixa de raios animada. Sem shaderpack o desenho sai pelo
 * {@code renderSky} da dimensão; com shaderpack, pelo estágio {@code AFTER_PARTICLES}.
 */
public final class AbismoCeuRender {

    private AbismoCeuRender() {}

    /** Chave do desenho no passe do shaderpack. */
    private static final Object CHAVE_PACK = new Object();

    /** Tamanho da textura de fundo. */
    private static final int BASE_W = 1024;
    private static final int BASE_H = 512;
    /** Largura da faixa de raios (uma volta completa). */
    private static final int RAIOS_W = 256;
    /** Intervalo entre atualizações da textura de raios (~4 vezes por segundo). */
    private static final long RAIOS_MS = 250;

    /** Programa do domo — compilado pelo RegisterShadersEvent. */
    public static volatile ShaderInstance shader;

    private static VertexBuffer cubo;
    private static DynamicTexture base;
    private static DynamicTexture raios;
    private static CompletableFuture<int[]> gerando;
    private static long raiosEmMs;
    /** Início do relógio dos raios. */
    private static long relogioIni;
    private static boolean falhou;

    /** Dispara a geração da textura em segundo plano. */
    public static void aquecer() {
        // Runs only while there is no texture, no pending generation and no failure. After a
        // failure it is not retried until liberar clears falhou.
        if (base != null || gerando != null || falhou) return;
        gerando = CompletableFuture.supplyAsync(
                () -> AbismoCeuCalc.gerarBase(BASE_W, BASE_H), Util.m_183991_());
    }

    /** Sobe as texturas e o cubo quando a geração termina; devolve se já dá pra desenhar. */
    private static boolean pronto() {
        if (falhou) return false;
        if (base == null) {
            aquecer();
            // pronto is polled every frame and returns false until the future is done, so the join
            // below never waits.
            if (gerando == null || !gerando.isDone()) return false;
            try {
                // If generation threw or was cancelled, join throws a RuntimeException; the catch
                // marks falhou and drawing stops for good.
                int[] px = gerando.join();
                NativeImage img = new NativeImage(NativeImage.Format.RGBA, BASE_W, BASE_H, false);
                for (int y = 0; y < BASE_H; y++) {
                    // Pixels are row-major: (3, 2) reads px[3 + 2 * 1024] = 2051. The array needs
                    // at least 1024 * 512 = 524288 entries, or the catch sets falhou.
                    for (int x = 0; x < BASE_W; x++) img.m_84988_(x, y, px[x + y * BASE_W]);
                }
                base = new DynamicTexture(img);
                base.m_117960_(true, false);
                base.m_117985_();

                // One-row 256x1 strip that starts blank; atualizarRaios fills it on the first
                // draw.
                raios = new DynamicTexture(new NativeImage(NativeImage.Format.RGBA, RAIOS_W, 1, false));
                raios.m_117960_(true, false);
                raios.m_117985_();
                // Zero makes agora - raiosEmMs exceed RAIOS_MS at once, so the first frame already
                // has rays.
                raiosEmMs = 0;
                relogioIni = System.currentTimeMillis();
            } catch (RuntimeException | LinkageError e) {
                falhou = true;
                LoggerFactory.getLogger("DMZ/Bosses").warn("céu do Abismo sem textura: {}", e.toString());
                return false;
            } finally {
                // Cleared on both success and failure, so from here on the aquecer guard relies on
                // base or falhou.
                gerando = null;
            }
        }
        if (cubo == null) cubo = fazerCubo();
        // The textures can be ready while the shader is still null, for example after a failed
        // compile. Nothing is drawn until it exists.
        return shader != null;
    }

    /** Caixa de lado 2 centrada na origem, em triângulos, onde o shader projeta o céu. */
    private static VertexBuffer fazerCubo() {
        VertexBuffer vb = new VertexBuffer(VertexBuffer.Usage.STATIC);
        BufferBuilder bb = Tesselator.m_85913_().m_85915_();
        bb.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85814_);
        // 0 (-,-,-)  1 (+,-,-)  2 (+,+,-)  3 (-,+,-)  4 (-,-,+)  5 (+,-,+)  6 (+,+,+)  7 (-,+,+)
        float[][] v = {
                {-1, -1, -1}, {1, -1, -1}, {1, 1, -1}, {-1, 1, -1},
                {-1, -1, 1}, {1, -1, 1}, {1, 1, 1}, {-1, 1, 1}
        };
        // Winding doesn't matter, since desenhar disables culling.
        int[][] caras = {
                {0, 1, 2, 3}, // trás
                {5, 4, 7, 6}, // frente
                {4, 0, 3, 7}, // esquerda
                {1, 5, 6, 2}, // direita
                {3, 2, 6, 7}, // superior
                {4, 5, 1, 0}, // inferior
        };
        for (int[] c : caras) {
            // Each quad becomes two triangles, (c0,c1,c2) and (c0,c2,c3): 6 faces x 6 = 36
            // vertices.
            for (int i : new int[]{c[0], c[1], c[2], c[0], c[2], c[3]}) {
                bb.m_5483_(v[i][0], v[i][1], v[i][2]).m_5752_();
            }
        }
        vb.m_85921_();
        vb.m_231221_(bb.m_231175_());
        VertexBuffer.m_85931_();
        return vb;
    }

    private static void atualizarRaios(long agora) {
        // Throttled to one upload per 250 ms. Also skipped once the texture is freed or has no
        // pixels.
        if (agora - raiosEmMs < RAIOS_MS || raios == null || raios.m_117991_() == null) return;
        raiosEmMs = agora;
        NativeImage img = raios.m_117991_();
        // Relógio em segundos.
        double t = (agora - relogioIni) / 1000.0;
        for (int i = 0; i < RAIOS_W; i++) {
            // Ângulo de -π a π, amostrado no centro de cada texel.
            double a = (((i + 0.5) / RAIOS_W) - 0.5) * Math.PI * 2.0;
            // raios is expected in 0..1. The same byte goes to all three colour channels with full
            // alpha: 0.5 -> 128 -> 0xFF808080.
            int v = (int) Math.round(AbismoCeuCalc.raios(a, t) * 255);
            img.m_84988_(i, 0, 0xFF000000 | (v << 16) | (v << 8) | v);
        }
        raios.m_117985_();
    }

    /**
     * Caminho sem shaderpack: chamado pelo {@code renderSky} da dimensão, desenha o domo sem teste
     * nem escrita de profundidade.
     */
    static void noCeu(Matrix4f modelView, Matrix4f projecao) {
        boolean pack;
        try {
            // If the Iris check fails, it counts as no pack, so the sky still comes out through
            // renderSky.
            pack = IrisCompat.isShaderPackInUse();
        } catch (RuntimeException | LinkageError e) {
            pack = false;
        }
        if (pack) return; // com shaderpack, o desenho sai pelo noEstagio
        try {
            // Depth state is restored in finally even if desenhar throws.
            RenderSystem.depthMask(false);
            RenderSystem.disableDepthTest();
            desenhar(modelView, projecao);
        } finally {
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(true);
        }
    }

    /** Caminho com shaderpack: manda o domo pro passe de efeitos do pack. */
    static void noEstagio(RenderLevelStageEvent ev) {
        boolean pack;
        try {
            pack = IrisCompat.isShaderPackInUse();
        } catch (RuntimeException | LinkageError e) {
            pack = false;
        }
        if (!pack) return; // sem o pack, o renderSky já fez o serviço
        // Cópias das matrizes, pois o desenho roda depois.
        Matrix4f model = new Matrix4f(ev.getPoseStack().m_85850_().m_252922_());
        Matrix4f projectionMatrix = new Matrix4f(ev.getProjectionMatrix());
        ShaderPackEffectPass.submit(CHAVE_PACK, false, () -> {
            // Testa profundidade (GL_LEQUAL) sem gravar nela.
            RenderSystem.depthMask(false);
            RenderSystem.enableDepthTest();
            RenderSystem.depthFunc(515);
            desenhar(model, projectionMatrix);
            // Only the depth mask is restored here; the depth test stays on.
            RenderSystem.depthMask(true);
        });
    }

    private static void desenhar(Matrix4f model, Matrix4f projecao) {
        // When not ready, it returns before touching any render state.
        if (!pronto()) return;
        atualizarRaios(System.currentTimeMillis());
        // The volatile field is read once, so setShader and the uniform writes all use the same
        // instance.
        ShaderInstance sh = shader;
        AbismoAmbiente.Valor v = AbismoCliente.ambiente();
        RenderSystem.disableBlend();
        RenderSystem.disableCull();
        RenderSystem.setShader(() -> sh);
        RenderSystem.setShaderTexture(0, base.m_117963_());
        RenderSystem.setShaderTexture(1, raios.m_117963_());

        set3(sh, "Sol", AbismoCeuCalc.SOL);
        set3(sh, "Tinta", v.tinta);
        // Uniforms are looked up by name and skipped if absent, so the shader may leave any of
        // them out.
        Uniform u = sh.m_173348_("Ceu");
        if (u != null) u.m_7971_(v.ceu, v.coroa);
        u = sh.m_173348_("Extra");
        // riscoAng arrives in degrees; the shader gets radians.
        if (u != null) u.m_5805_(v.risco, (float) Math.toRadians(v.riscoAng), v.trinca, v.meiaCoroa);

        cubo.m_85921_();
        cubo.m_253207_(model, CeuSemBalanco.projecao(projecao), sh);
        VertexBuffer.m_85931_();
        ChampionsBlend.restoreVanillaCache();
        RenderSystem.enableCull();
    }

    private static void set3(ShaderInstance s, String nome, float[] xyz) {
        var u = s.m_173348_(nome);
        if (u != null) u.m_5889_(xyz[0], xyz[1], xyz[2]);
    }

    /** Solta os objetos de GPU e a geração pendente. */
    static void liberar() {
        // Order is irrelevant; each resource is closed and nulled on its own.
        if (cubo != null) { cubo.close(); cubo = null; }
        if (base != null) { base.close(); base = null; }
        if (raios != null) { raios.close(); raios = null; }
        // CompletableFuture.cancel does not interrupt a running task; its result is just dropped.
        if (gerando != null) { gerando.cancel(true); gerando = null; }
        // Resetting falhou lets the next aquecer try the generation again.
        falhou = false;
    }

    /** A dimensão carregada é a fenda do Abismo? */
    static boolean naDimensao() {
        var mc = Minecraft.m_91087_();
        // The whole id string is compared, so both namespace and path must match.
        return mc.f_91073_ != null
                && mc.f_91073_.m_46472_().m_135782_().toString().equals("dragonminez:fenda");
    }
}
