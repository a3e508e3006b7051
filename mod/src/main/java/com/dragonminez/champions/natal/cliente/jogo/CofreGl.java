/*
 * Draws a menu scene on the render thread in one of two ways. The first is a 3D pass into an
 * offscreen target, which colar then pastes into the GUI. The fallback, used when 3D is off, is a
 * fog-colored gradient with parallax image layers plus triangles projected on the CPU. Mesh
 * batches from CofreCena are uploaded into VertexBuffers keyed by a letter prefix plus batch
 * index, and the static meshes are re-uploaded only when the scene's rebuild counters change. Each
 * draw path runs batches of mode 0, then 1, then 2 with different depth and blend settings, and
 * restores GUI state in finally. Once desenhar3d catches an error, falhou stays true for this
 * instance; fechar releases GPU objects and resets the seen counters but not falhou.
 */
package com.dragonminez.champions.natal.cliente.jogo;

import com.dragonminez.champions.client.ChampionsBlend;
import com.dragonminez.champions.natal.cliente.cofre.CofreCamera;
import com.dragonminez.champions.natal.cliente.cofre.CofreCena;
import com.dragonminez.champions.natal.cliente.cofre.CofreEstado;
import com.dragonminez.champions.natal.cliente.cofre.CofreLuz;
import com.dragonminez.champions.natal.cliente.cofre.CofreMalha;
import com.dragonminez.champions.natal.cliente.cofre.CofreMat;
import com.dragonminez.champions.natal.cliente.cofre.CofreModelos;
import com.dragonminez.champions.natal.cliente.cofre.CofreProjetor;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.slf4j.LoggerFactory;

/**
 * Camada fina de GL do cofre: VertexBuffer, BufferBuilder, alvo fora de tela e
 * chamadas de RenderSystem. Roda na thread de render.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class CofreGl {

    /**
     * Set by the registration callback when the shader loads and cleared if loading throws; passe
     * reads it, and when it is null mode 0 batches use the game's position-tex-color shader
     * instead.
     */
    static volatile ShaderInstance SHADER;

    /**
     * Textura branca 1x1 usada como segunda textura do shader quando o lote nao tem
     * brilho, e como textura quando o lote nao tem nenhuma.
     */
    private static final ResourceLocation BRANCO = new ResourceLocation("dragonminez", "natal/cofre_branco");
    /**
     * Guards branco so the 1x1 texture is created and registered once per class load; fechar does
     * not reset it.
     */
    private static boolean brancoPronto;

    /** Registra o shader do cofre no barramento MOD; se falhar, o cofre usa o shader do jogo. */
    @SubscribeEvent
    public static void shaders(RegisterShadersEvent event) {
        // Building the ShaderInstance reads the natal_cofre resources, so a missing or broken
        // shader throws here and becomes a logged warning instead of failing shader registration.
        try {
            event.registerShader(
                    new ShaderInstance(
                            event.getResourceProvider(),
                            new ResourceLocation("dragonminez", "natal_cofre"),
                            DefaultVertexFormat.f_85819_),
                    instance -> SHADER = instance);
        } catch (Exception ex) {
            // With SHADER null, passe routes mode 0 to the game shader with doubled shader color.
            SHADER = null;
            LoggerFactory.getLogger("DMZ/Natal").warn(
                    "[Natal] o shader natal_cofre nao carregou (o cofre usa o shader do jogo): {}", ex.toString());
        }
    }

    /** 1x1 branco registrado uma vez no gerenciador de texturas. Na thread de render. */
    private static void branco() {
        if (brancoPronto) return;
        NativeImage img = new NativeImage(1, 1, false);
        // All bits set makes the single pixel opaque white, so sampling it leaves vertex color
        // unchanged.
        img.m_84988_(0, 0, 0xFFFFFFFF);
        Minecraft.m_91087_().m_91097_().m_118495_(BRANCO, new DynamicTexture(img));
        brancoPronto = true;
    }

    // ==== Malhas (cada lote da malha vira um VertexBuffer) ====
    private final Map<String, VertexBuffer> vbs = new HashMap<>();
    /**
     * Caches path to ResourceLocation so each frame reuses one instance per texture path.
     */
    private final Map<String, ResourceLocation> rls = new HashMap<>();
    /**
     * Caches whether a texture path exists in the resource manager; only the first lookup per path
     * is made, so a resource that appears later is not seen by this instance.
     */
    private final Map<String, Boolean> existe = new HashMap<>();

    /** Ultima revisao vista da malha parada e dos presentes. */
    private int vistoParada = -1, vistoPresentes = -1;
    /**
     * Shared CPU projector for the 2D fallback and item previews; it is cleared before each
     * projection, so its buffer holds only the latest batch.
     */
    private final CofreProjetor projetor = new CofreProjetor();

    /**
     * Fica true apos qualquer Throwable no 3D; dai em diante desenhar3d devolve false
     * e o menu usa as camadas 2D.
     */
    public boolean falhou;
    /**
     * Text of the last caught error; desenharCamadas and desenharItem also write it but, unlike
     * desenhar3d, never set falhou.
     */
    public String falha = "";

    /**
     * A null path maps to the white texture, so untextured batches show vertex color only; other
     * paths resolve in the dragonminez namespace.
     */
    private ResourceLocation rl(String textura) {
        return textura == null ? BRANCO
                : rls.computeIfAbsent(textura, t -> new ResourceLocation("dragonminez", t));
    }

    private boolean tem(String textura) {
        if (textura == null) return false;
        return existe.computeIfAbsent(textura, t -> Minecraft.m_91087_().m_91098_()
                .m_213713_(new ResourceLocation("dragonminez", t)).isPresent());
    }

    /** As camadas 2D existem? */
    public boolean temCamadas() {
        // Only the first frozen layer is probed; its presence is taken to mean the layer set
        // exists.
        return tem("textures/natal/cofre/camadas/congelado_1.png");
    }

    // ---------- Matrizes (row-major CofreMat -> column-major JOML) ----------

    private static Matrix4f mat(double[] r) {
        // JOML's 16-value constructor takes values column by column, so the row-major array is
        // read with stride 4: r[0], r[4], r[8], r[12] form the first column.
        return new Matrix4f(
                (float) r[0],  (float) r[4],  (float) r[8],  (float) r[12],
                (float) r[1],  (float) r[5],  (float) r[9],  (float) r[13],
                (float) r[2],  (float) r[6],  (float) r[10], (float) r[14],
                (float) r[3],  (float) r[7],  (float) r[11], (float) r[15]);
    }

    /** Projecao de GL row-major (o plano perto vai a -1 em NDC). */
    private static double[] projGl(double fovYGraus, double aspecto, double perto, double longe) {
        // ft is the cotangent of half the vertical FOV; at 70 degrees it is about 1.43, and x is
        // further divided by the aspect ratio.
        double ft = 1.0 / Math.tan(Math.toRadians(fovYGraus) / 2.0);
        // The last row copies +z into w, so points in front have positive z; depth maps perto to
        // -1 and longe to +1, e.g. with 0.25 and 80, z = 0.25 gives (1.00627*0.25 - 0.50157)/0.25
        // = -1.
        return new double[] {
                ft / aspecto, 0, 0, 0,
                0, ft, 0, 0,
                0, 0, (longe + perto) / (longe - perto), -2 * longe * perto / (longe - perto),
                0, 0, 1, 0
        };
    }

    // ---------- Malha 3D ----------

    /** Sobe um Lote para o VertexBuffer da chave; lote vazio libera o buffer. */
    private void subir(String chave, CofreMalha.Lote l, VertexBuffer.Usage uso) {
        // Buffers are reused per key; a batch that became empty closes and removes its buffer, and
        // passe then skips that key.
        VertexBuffer vb = vbs.get(chave);
        if (l.n == 0) {
            if (vb != null) { vb.close(); vbs.remove(chave); }
            return;
        }
        // Usage is fixed when a key's buffer is first created; later calls with another usage keep
        // the existing buffer.
        if (vb == null) {
            vb = new VertexBuffer(uso);
            vbs.put(chave, vb);
        }
        BufferBuilder bb = Tesselator.m_85913_().m_85915_();
        bb.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85819_);
        float[] v = l.v;
        for (int i = 0; i < l.n; i++) {
            // Each vertex takes 9 floats: position x,y,z, texture u,v, color r,g,b,a; vertex 2
            // starts at index 18.
            int p = i * 9;
            bb.m_5483_(v[p], v[p + 1], v[p + 2]).m_7421_(v[p + 3], v[p + 4])
                    .m_85950_(v[p + 5], v[p + 6], v[p + 7], v[p + 8]).m_5752_();
        }
        // The buffer is bound for the upload, and the static call afterwards is the same one
        // desenhar3d repeats in finally to leave no buffer bound.
        vb.m_85921_();
        vb.m_231221_(bb.m_231175_());
        VertexBuffer.m_85931_();
    }

    /** Refaz os lotes da malha quando ela ficou suja. */
    private void malha(String base, CofreMalha m, boolean suja, VertexBuffer.Usage uso) {
        // Batches are keyed base plus index, e.g. p0, p1, matching the keys passe looks up.
        if (!suja) return;
        for (int i = 0; i < m.lotes.size(); i++) {
            subir(base + i, m.lotes.get(i), uso);
        }
    }

    /**
     * Um passe dos lotes com o modo pedido: modo 0 no shader do cofre (se carregou),
     * os demais no POSITION_TEX_COLOR do jogo.
     */
    private void passe(String base, CofreMalha m, int modo, Matrix4f vista, Matrix4f proj, float[] nevoa) {
        for (int i = 0; i < m.lotes.size(); i++) {
            CofreMalha.Lote l = m.lotes.get(i);
            // Each call draws only one mode, so running modes 0, 1 and 2 in turn draws every
            // non-empty batch of those modes once.
            if (l.modo != modo || l.n == 0) continue;
            VertexBuffer vb = vbs.get(base + i);
            // A batch with vertices but no buffer was never uploaded and is skipped.
            if (vb == null) continue;

            RenderSystem.setShaderTexture(0, rl(l.textura));
            // Only mode 0 uses the custom shader, and only if it loaded; modes 1 and 2 always use
            // the game shader.
            var shader = modo == 0 && SHADER != null ? SHADER : GameRenderer.m_172820_();
            if (shader == SHADER) {
                boolean temBrilho = l.brilho != null && tem(l.brilho);
                // Texture unit 1 gets the glow map only when that resource exists; otherwise white
                // is bound and Brilho is set to 0.
                RenderSystem.setShaderTexture(1, temBrilho ? rl(l.brilho) : BRANCO);
                // Uniforms are set per batch before its draw, so each batch carries the current
                // fog color and its own glow gain.
                shader.m_173356_("Nevoa").m_5889_(nevoa[0], nevoa[1], nevoa[2]);
                shader.m_173356_("Brilho").m_5985_(temBrilho ? l.brilhoGanho : 0f);
                RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            } else {
                // Shader do jogo: o modo 0 dobra a cor
                float mult = modo == 0 ? 2.0f : 1.0f;
                // In the fallback, shader color 2 doubles vertex color for mode 0, while modes 1
                // and 2 keep it at 1.
                RenderSystem.setShaderColor(mult, mult, mult, 1.0f);
            }
            vb.m_85921_();
            vb.m_253207_(vista, proj, shader);
        }
    }

    /**
     * Desenha a cena 3D no alvo fora de tela. Devolve false se o 3D falhou (agora ou
     * antes); o chamador cai para as camadas 2D.
     */
    public boolean desenhar3d(CofreCena cena, double[] cam, int pxW, int pxH) {
        // After any earlier failure the 3D path is not retried; fechar does not clear falhou.
        if (falhou) return false;
        Minecraft mc = Minecraft.m_91087_();
        try {
            // Calling from another thread throws here, and the catch turns that into a permanent
            // fallback.
            RenderSystem.assertOnRenderThread();
            branco();
            // Sizes below 16 pixels become 16, so a 0x0 panel still gets a valid target.
            int w = Math.max(16, pxW), h = Math.max(16, pxH);
            // The target is recreated only when the clamped size changes, e.g. from 320x180 to
            // 640x360, releasing the old one first.
            if (alvo == null || alvo.f_83915_ != w || alvo.f_83916_ != h) {
                if (alvo != null) alvo.m_83930_();
                alvo = new TextureTarget(w, h, true, Minecraft.f_91002_);
            }
            // The presents mesh is also re-uploaded when the static mesh changed, so both static
            // meshes refresh together after a scene rebuild.
            malha("p", cena.parada, vistoParada != cena.refeitasParada, VertexBuffer.Usage.STATIC);
            malha("q", cena.presentes, vistoPresentes != cena.refeitasPresentes
                            || vistoParada != cena.refeitasParada, VertexBuffer.Usage.STATIC);
            // The live mesh is re-uploaded every frame, hence DYNAMIC usage.
            malha("v", cena.viva, true, VertexBuffer.Usage.DYNAMIC);
            // Counters are recorded only after all uploads return; if one throws, this line is
            // skipped and falhou is set instead.
            vistoParada = cena.refeitasParada;
            vistoPresentes = cena.refeitasPresentes;

            float[] nev = {(float) cena.luz.nevoaCor[0], (float) cena.luz.nevoaCor[1], (float) cena.luz.nevoaCor[2]};
            Matrix4f vista = mat(CofreCamera.vista(cam));
            // cam[6] is the vertical FOV in degrees; near 0.25 and far 80 bound the depth range,
            // and the aspect uses the clamped size.
            Matrix4f proj = mat(projGl(cam[6], (double) w / h, 0.25, 80.0));

            // The clear color is the fog color darkened to 80% in red and green and 85% in blue.
            alvo.m_83931_(nev[0] * 0.8f, nev[1] * 0.8f, nev[2] * 0.85f, 1f);
            alvo.m_83954_(Minecraft.f_91002_);
            alvo.m_83947_(true);

            RenderSystem.enableDepthTest();
            RenderSystem.depthFunc(GL11.GL_LEQUAL);
            // Culling is off so triangles draw whichever way they wind.
            RenderSystem.disableCull();
            RenderSystem.depthMask(true);
            RenderSystem.disableBlend();

            // Tres passes por malha: opaco, blend normal e aditivo
            for (String base : new String[]{"p", "q", "v"}) {
                // Mode 0 of all three meshes runs first with depth writes on, so the blended
                // passes are depth-tested against every opaque surface.
                passe(base, base.equals("p") ? cena.parada : base.equals("q") ? cena.presentes : cena.viva,
                        0, vista, proj, nev); // sombra (modo 0)
            }
            ChampionsBlend.prime(GameRenderer::m_172820_);
            RenderSystem.enableBlend();
            RenderSystem.depthMask(false); // transparente escreve cor, nao profundidade
            RenderSystem.defaultBlendFunc();
            for (String base : new String[]{"p", "q", "v"}) {
                passe(base, base.equals("p") ? cena.parada : base.equals("q") ? cena.presentes : cena.viva,
                        1, vista, proj, nev); // eyes (blend normal)
            }
            // Additive blend: source scaled by its alpha is added to the destination, so black
            // adds nothing.
            RenderSystem.blendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE);
            for (String base : new String[]{"p", "q", "v"}) {
                passe(base, base.equals("p") ? cena.parada : base.equals("q") ? cena.presentes : cena.viva,
                        2, vista, proj, nev); // glow (aditivo)
            }
            return true;
        } catch (Throwable t) {
            // Any Throwable disables 3D for the life of this instance and sends the menu to the 2D
            // layers.
            falhou = true;
            falha = t.toString();
            LoggerFactory.getLogger("DMZ/Natal").warn(
                    "[Natal] o cofre 3D falhou (o menu passa para as camadas): {}", falha);
            return false;
        } finally {
            // Estado DE VOLTA ao do GUI do jogo (sem isso o proximo GUI herda o lixo do 3D).
            VertexBuffer.m_85931_();
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            mc.m_91385_().m_83947_(true); // SEMPRE volta para a tela do jogo
        }
    }

    /** Cola o frame 3D no painel (UV invertido: o FBO e de baixo para cima). */
    public void colar(GuiGraphics g, float x, float y, float lw, float lh, float alfa) {
        // Nothing is drawn until desenhar3d has created the target at least once.
        if (alvo == null) return;
        // alfa fades the whole pasted frame; color is reset to 1 afterwards.
        RenderSystem.setShaderColor(1f, 1f, 1f, alfa);
        RenderSystem.setShaderTexture(0, alvo.m_83975_());
        RenderSystem.setShader(GameRenderer::m_172817_);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        Matrix4f pose = g.m_280168_().m_85850_().m_252922_();
        BufferBuilder bb = Tesselator.m_85913_().m_85915_();
        bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        // V is flipped: the top-left corner samples v = 1 because the framebuffer's rows start at
        // the bottom.
        bb.m_252986_(pose, x, y, 0).m_7421_(0, 1).m_5752_();
        bb.m_252986_(pose, x, y + lh, 0).m_7421_(0, 0).m_5752_();
        bb.m_252986_(pose, x + lw, y + lh, 0).m_7421_(1, 0).m_5752_();
        bb.m_252986_(pose, x + lw, y, 0).m_7421_(1, 1).m_5752_();
        BufferUploader.m_231202_(bb.m_231175_());
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
    }

    /**
     * Offscreen target, created lazily in desenhar3d and released by fechar.
     */
    private TextureTarget alvo;

    /** Epoca das camadas conforme o estado do cofre. */
    public static String epoca(CofreEstado e) {
        // Thawed wins over heat; otherwise heat of 0.5 or more gives aceso, so 0.49 still gives
        // congelado.
        return e.degelado ? "degelado" : e.calor() >= 0.5 ? "aceso" : "congelado";
    }

    /**
     * Fundo em degrade da cor da nevoa, camadas 2D com paralaxe e zoom (se
     * {@code aguenta}) e, por cima, os presentes e a parte viva projetados na tela.
     */
    public void desenharCamadas(GuiGraphics g, CofreCena cena, CofreEstado est, double[] cam,
                                float lw, float lh, double dragInt, double zoom, double pivoX, double pivoY,
                                boolean aguenta) {
        try {
            branco();
            // --- fundo = degrade da cor da nevoa ---
            double[] nc = cena.luz.nevoaCor;
            // Gradient from the fog color scaled to 70% red and green and 80% blue to the full fog
            // color, each channel clamped by cor.
            g.m_280024_(0, 0, (int) Math.ceil(lw), (int) Math.ceil(lh),
                    0xFF000000 | cor(nc[0] * 0.7) << 16 | cor(nc[1] * 0.7) << 8 | cor(nc[2] * 0.8),
                    0xFF000000 | cor(nc[0]) << 16 | cor(nc[1]) << 8 | cor(nc[2]));

            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();

            // --- camadas: paralaxe + zoom em volta do pivo ---
            if (aguenta) {
                String ep = epoca(est);
                // Up to five layers per epoch, files numbered 1 to 5; missing files are skipped.
                for (int i = 0; i < 5; i++) {
                    String nome = "textures/natal/cofre/camadas/" + ep + "_" + (i + 1) + ".png";
                    if (!tem(nome)) continue;
                    // Shift grows with drag and the layer's parallax factor, e.g. dragInt 0.1,
                    // factor 0.2 and width 400 move the layer 8 units left.
                    float parT = (float) (-dragInt * CofreProjetor.PARALAXE[i] * lw);
                    // Every layer is widened on both sides by the fifth factor's shift width, so
                    // shifted layers keep covering the panel edges.
                    float overscan = (float) (CofreProjetor.PARALAXE[4] * lw);
                    // Zoom scales about the pivot: x' = pivot + (x - pivot) * zoom with pivot =
                    // pivoX * width; with zoom 1 the layer stays in place.
                    quad(g, rl(nome), (float) (pivoX * lw + (-overscan + parT - pivoX * lw) * zoom),
                            (float) (pivoY * lh + (0 - pivoY * lh) * zoom),
                            (float) ((lw + 2 * overscan) * zoom), (float) (lh * zoom), 1f);
                }
            }

            // --- presentes e parte viva projetados com a camera do cofre ---
            double[] vp = CofreCamera.vp(cam, (double) lw / lh);
            // Depth is cleared so depth left by earlier GUI drawing cannot hide the projected
            // triangles.
            RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.f_91002_);
            RenderSystem.enableDepthTest();
            RenderSystem.depthFunc(GL11.GL_LEQUAL);
            RenderSystem.disableCull();

            // 3 passes, um por modo:
            //  0 sombra = opaco, cor dobrada (color*2)
            //  1 eyes   = blend normal, sem escrever profundidade
            //  2 glow   = aditivo (escuro some, claro estoura)
            for (int modo = 0; modo < 3; modo++) {
                if (modo == 0) {
                    RenderSystem.depthMask(true);
                    RenderSystem.setShaderColor(2f, 2f, 2f, 1f);
                } else {
                    RenderSystem.depthMask(false);
                    RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
                    ChampionsBlend.prime(GameRenderer::m_172820_);
                    RenderSystem.enableBlend();
                    if (modo == 2) RenderSystem.blendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE);
                    else RenderSystem.defaultBlendFunc();
                }
                for (CofreMalha malha : new CofreMalha[]{cena.presentes, cena.viva}) {
                    for (CofreMalha.Lote l : malha.lotes) {
                        if (l.modo != modo || l.n == 0) continue;
                        // Cleared per batch, so only this batch's triangles are sent.
                        projetor.limpar();
                        projetor.projetar(l, vp, dragInt, zoom, pivoX, pivoY, modo == 0);
                        if (projetor.n == 0) continue;
                        RenderSystem.setShaderTexture(0, rl(l.textura));
                        RenderSystem.setShader(GameRenderer::m_172820_);
                        Matrix4f pose = g.m_280168_().m_85850_().m_252922_();
                        BufferBuilder bb = Tesselator.m_85913_().m_85915_();
                        bb.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85819_);
                        float[] v = projetor.v;
                        for (int i = 0; i < projetor.n; i++) {
                            int p = i * 9;
                            // Projected coordinates are scaled to the panel, and depth 0..1 maps
                            // to z from 400 down to -400, e.g. 0.25 gives 200; each color channel
                            // is capped at 1.
                            bb.m_252986_(pose, v[p] * lw, v[p + 1] * lh, 400f - 800f * v[p + 2])
                                    .m_7421_(v[p + 3], v[p + 4])
                                    .m_85950_(Math.min(1f, v[p + 5]), Math.min(1f, v[p + 6]),
                                            Math.min(1f, v[p + 7]), Math.min(1f, v[p + 8]))
                                    .m_5752_();
                        }
                        BufferUploader.m_231202_(bb.m_231175_());
                    }
                }
            }
        } catch (Throwable t) {
            // Errors here are recorded but do not set falhou, so this fallback is tried again on
            // the next call.
            falha = t.toString();
        } finally {
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            // Depth is cleared again so these triangles do not occlude later GUI elements.
            RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.f_91002_);
        }
    }

    /** Um modelo na caixa dada, girado em Y, com camera fixa na frente. */
    public void desenharItem(GuiGraphics g, CofreCena cena, String slug, float x, float y, float lw, float lh, double girar) {
        try {
            // Returns without drawing when there is no scene or the slug has no model.
            CofreModelos.Modelo m = cena == null ? null : cena.modelos.modelo(slug);
            if (m == null) return;
            branco();
            CofreLuz l = new CofreLuz();
            // The preview uses its own fixed sky, ground and two directional lights instead of the
            // scene's lighting.
            l.ceu = new double[]{0.62, 0.68, 0.8}; l.chao = new double[]{0.2, 0.2, 0.26}; l.nevoaMax = 0;
            l.dir(-0.4, 0.8, -0.6, 0.95, 0.85, 0.65).dir(0.6, 0.3, -0.5, 0.25, 0.4, 0.6);
            double[] c = m.geo.caixa;
            // The box is stored as min x,y,z then max x,y,z; ext is its longest side, so a 2x1x0.5
            // box gives ext 2 and raio 1.5.
            double ext = Math.max(c[3] - c[0], Math.max(c[4] - c[1], c[5] - c[2]));
            double raio = ext * 0.75;
            // Combines a Y rotation by girar with a translation that puts the box center at the
            // origin.
            double[] mod = CofreMat.mul(CofreMat.rotY(girar),
                    CofreMat.trans(-(c[0] + c[3]) / 2, -(c[1] + c[4]) / 2, -(c[2] + c[5]) / 2));
            CofreMalha.Lote lote = new CofreMalha().lote(m.textura, m.brilho, 0);
            m.geo.assar(lote, m.geo.matrizes(null, 0, mod), l, new double[]{1, 1, 1}, null, null);
            // projeta com o mesmo projetor das camadas
            projetor.limpar();
            // The first three values place the camera at raio*0.5 up and raio*3.2 back, e.g. (0,
            // 0.75, -4.8) for raio 1.5, with FOV 34; drag 0, zoom 1 and a centered pivot leave the
            // projection unshifted.
            projetor.projetar(lote, CofreCamera.vp(
                    new double[]{0, raio * 0.5, -raio * 3.2, 0, 0, 0, 34}, (double) lw / lh), 0, 1, 0.5, 0.5, false);
            RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.f_91002_);
            RenderSystem.enableDepthTest();
            RenderSystem.depthFunc(GL11.GL_LEQUAL);
            RenderSystem.disableCull();
            RenderSystem.setShaderColor(2f, 2f, 2f, 1f); // cor dobrada, como o modo 0
            RenderSystem.setShaderTexture(0, rl(lote.textura));
            RenderSystem.setShader(GameRenderer::m_172820_);
            Matrix4f pose = g.m_280168_().m_85850_().m_252922_();
            BufferBuilder bb = Tesselator.m_85913_().m_85915_();
            bb.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85819_);
            float[] v = projetor.v;
            for (int i = 0; i < projetor.n; i++) {
                int p = i * 9;
                // Vertices are offset by x and y because the item box need not start at the panel
                // origin; alpha is forced to 1.
                bb.m_252986_(pose, x + v[p] * lw, y + v[p + 1] * lh, 400f - 800f * v[p + 2])
                        .m_7421_(v[p + 3], v[p + 4])
                        .m_85950_(Math.min(1f, v[p + 5]), Math.min(1f, v[p + 6]), Math.min(1f, v[p + 7]), 1f)
                        .m_5752_();
            }
            BufferUploader.m_231202_(bb.m_231175_());
        } catch (Throwable t) {
            // As in desenharCamadas, the error is recorded without setting falhou.
            falha = t.toString();
        } finally {
            RenderSystem.enableCull();
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.f_91002_);
        }
    }

    private static int cor(double v) {
        // Clamps to 0..1 then scales to a byte, so 0.5 gives 128 and 1.3 gives 255.
        return (int) Math.round(Math.max(0, Math.min(1, v)) * 255);
    }

    private static void quad(GuiGraphics g, ResourceLocation rl, float x, float y, float lw, float lh, float alfa) {
        RenderSystem.setShaderColor(1f, 1f, 1f, alfa);
        RenderSystem.setShaderTexture(0, rl);
        RenderSystem.setShader(GameRenderer::m_172817_);
        Matrix4f pose = g.m_280168_().m_85850_().m_252922_();
        BufferBuilder bb = Tesselator.m_85913_().m_85915_();
        bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        // Unlike colar, V is not flipped here: the top-left corner samples v = 0.
        bb.m_252986_(pose, x, y, 0).m_7421_(0, 0).m_5752_();
        bb.m_252986_(pose, x, y + lh, 0).m_7421_(0, 1).m_5752_();
        bb.m_252986_(pose, x + lw, y + lh, 0).m_7421_(1, 1).m_5752_();
        bb.m_252986_(pose, x + lw, y, 0).m_7421_(1, 0).m_5752_();
        BufferUploader.m_231202_(bb.m_231175_());
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
    }

    /** Libera os VBOs e o FBO (so na thread de render). */
    public void fechar() {
        // Releases the target and every cached buffer; any Throwable is swallowed.
        try {
            if (alvo != null) alvo.m_83930_();
            for (VertexBuffer vb : vbs.values()) vb.close();
        } catch (Throwable ignorado) {
            // nunca derruba o jogo ao liberar recursos de GL
        }
        // State is reset even if a release threw, so the next desenhar3d creates a new target and
        // buffers.
        alvo = null;
        vbs.clear();
        // -1 marks the static meshes as not yet seen, so the next desenhar3d re-uploads them
        // unless a scene counter also equals -1.
        vistoPresentes = -1;
        vistoParada = -1;
    }
}
