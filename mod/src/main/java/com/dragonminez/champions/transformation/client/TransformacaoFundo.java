package com.dragonminez.champions.transformation.client;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.champions.client.ChampionsFlash;
import com.dragonminez.champions.galactic.cinematic.client.GalacticDraw;
import com.dragonminez.champions.transformation.TransformacaoCenas;
import com.dragonminez.champions.transformation.motor.TfBase;
import com.dragonminez.champions.transformation.motor.TfRegras;
import com.dragonminez.client.render.util.IrisCompat;
import com.dragonminez.client.render.util.ShaderSceneBridge;
import com.dragonminez.common.config.ConfigManager;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;

/**
 * Desenha o fundo das cenas de transformacao atras do jogador: um plano colorido ou com as listras
 * pintadas numa textura, mais as aberturas de cada faixa.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class TransformacaoFundo {
    private TransformacaoFundo() {}
    /** Linhas da textura do fundo por qualidade de cinematica (alta, media, baixa). */
    static final int LINHAS_ALTA = 720;
    static final int LINHAS_MEDIA = 540;
    static final int LINHAS_BAIXA = 360;
    /** Texturas simultaneas, uma vaga cada. */
    static final int MAX_IMAGENS = 4;
    /** Altura do foco da camera, fracao da altura do corpo (0 = pes, 1 = topo). A cabeca, ~0,86. */
    static final double CABECA = 0.86;

    private static final ResourceLocation[] VAGAS = new ResourceLocation[MAX_IMAGENS];

    static {
        for (int i = 0; i < MAX_IMAGENS; i++) {
            VAGAS[i] = ResourceLocation.fromNamespaceAndPath("dragonminez", "transformacao/fundo_" + i);
        }
    }

    // ---------------- Imagem virtualizada ----------------

    /** Limiar de alfa abaixo do qual o fundo nao e desenhado. */
    static final double ALFA_MIN = 0.003;

    private static final double[] OLHO = {0, 0, 0};
    private static final double[] FRENTE = {0, 0, -1};

    /** Uma textura com as listras pintadas para uma cor e uma lista de faixas. */
    private static final class Imagem {
        /** Cor base da pintura. */
        final double[] cor;
        /** Faixas pelas quais as listras foram pintadas. */
        final List<TransformacaoCenas.Faixa> faixas;
        /** Vaga de textura (indice em VAGAS). */
        final int vaga;
        /** Tamanho em pixels da textura; outro tamanho pede nova pintura. */
        int w;
        int h;
        /** Pintura em andamento fora da thread de render. Null se nada esta pendente. */
        CompletableFuture<NativeImage> pintura;
        DynamicTexture textura;
        /** Serial do ultimo uso, para descartar a menos recente. */
        long usada;

        Imagem(double[] cor, List<TransformacaoCenas.Faixa> faixas, int vaga) {
            this.cor = cor;
            this.faixas = faixas;
            this.vaga = vaga;
        }

        /** Pede a pintura das listras no tamanho dado, fora da thread de render. */
        void pintar(int w, int h) {
            descartarPintura();
            this.w = w;
            this.h = h;
            double[] c = cor;
            List<TransformacaoCenas.Faixa> f = faixas;
            pintura = CompletableFuture.supplyAsync(() -> pintarImagem(c, f, w, h), Util.m_183991_());
        }

        void descartarPintura() {
            if (pintura != null) {
                // An abandoned painting is not waited on; its image is closed whenever it
                // finishes, so it never leaks. A painting that fails produces no image and
                // thenAccept does not run, so there is nothing to close.
                pintura.thenAccept(NativeImage::close);
            }
            pintura = null;
        }

        /** Sobe a pintura pronta para a textura da vaga; descarta se o tamanho mudou. */
        void subir(Minecraft mc) {
            NativeImage img;
            try {
                // Called only once isDone() is true, so join() does not block the render thread. A
                // failed painting surfaces here as a RuntimeException.
                img = pintura.join();
            } catch (RuntimeException falha) {
                pintura = null;
                avisar("painting", falha);
                return;
            }
            pintura = null;
            if (img == null) {
                return;
            }
            // w and h hold the most recently requested size. An image painted for an older size is
            // dropped, and the newer painting is uploaded instead.
            if (img.m_84982_() != w || img.m_85084_() != h) {
                img.close();
                return;
            }
            DynamicTexture t = new DynamicTexture(img);
            // The wrap parameters below go to the texture bound at this moment. They must stay
            // right after the texture is created and set up, or they land on some other texture.
            t.m_117960_(true, false);
            // bordas presas, sem repetir a textura.
            GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
            GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
            // Registering under the same location replaces the previous texture of this slot.
            mc.m_91097_().m_118495_(VAGAS[vaga], t);
            textura = t;
        }

        void fechar() {
            descartarPintura();
            if (textura != null) {
                textura.close();
            }
            textura = null;
        }

        boolean serve(TransformacaoCenas.Fundo fundo) {
            return Arrays.equals(cor, fundo.cor()) && mesmas(faixas, fundo.faixas());
        }
    }

    private static final List<Imagem> IMAGENS = new ArrayList<>();
    private static long uso;
    private static Object sessaoPedida;
    private static int wPedido;
    private static int hPedido;
    private static boolean avisou;

    private static Imagem achar(TransformacaoCenas.Fundo fundo) {
        for (Imagem im : IMAGENS) {
            if (im.serve(fundo)) {
                return im;
            }
        }
        return null;
    }

    /**
     * Garante uma imagem para o fundo (reusa a que combina ou cria uma) e pede a pintura se o
     * tamanho mudou. Sem listras nao ha imagem.
     */
    static void imagem(TransformacaoCenas.Fundo fundo, int w, int h) {
        // With no stripes, quadro draws a plain coloured quad and needs no texture.
        if (fundo.faixas().isEmpty()) {
            return;
        }
        Imagem im = achar(fundo);
        if (im == null) {
            im = nova(fundo);
        }
        // The serial rises on every request, including repeats. An image that is still requested
        // never becomes the eviction target.
        im.usada = ++uso;
        // A new image has w = h = 0, so it always gets its first painting here.
        if (im.w != w || im.h != h) {
            im.pintar(w, h);
        }
    }

    /**
     * Cria uma imagem numa vaga livre ou recicla a vaga da menos recente. A lista nao passa de
     * quatro.
     */
    private static Imagem nova(TransformacaoCenas.Fundo fundo) {
        boolean[] ocupada = new boolean[MAX_IMAGENS];
        for (Imagem im : IMAGENS) {
            ocupada[im.vaga] = true;
        }
        int vaga = -1;
        for (int i = 0; i < MAX_IMAGENS && vaga < 0; i++) {
            if (!ocupada[i]) {
                vaga = i;
            }
        }
        if (vaga < 0) {
            // All four slots are taken. The image with the smallest use serial, the least recently
            // requested, is closed and its slot reused.
            Imagem velha = IMAGENS.get(0);
            for (Imagem im : IMAGENS) {
                if (im.usada < velha.usada) {
                    velha = im;
                }
            }
            velha.fechar();
            IMAGENS.remove(velha);
            vaga = velha.vaga;
        }
        // The colour is cloned and the stripes copied, so the key used by serve() stays as it was
        // when painted even if the caller's arrays change.
        Imagem im = new Imagem(fundo.cor().clone(), List.copyOf(fundo.faixas()), vaga);
        IMAGENS.add(im);
        return im;
    }

    /** Pinta as listras numa NativeImage. Roda fora da thread de render. */
    static NativeImage pintarImagem(double[] cor, List<TransformacaoCenas.Faixa> faixas, int w, int h) {
        // The painter fills w*h*4 bytes, four per pixel in RGBA order. At 720 lines in a 16:9
        // window (1280 columns) that is 3,686,400 bytes, built off the render thread for every
        // repaint.
        byte[] pix = TfRegras.pintarFundo(new byte[w * h * 4], w, h, cor, faixas, 1.02);
        NativeImage img = new NativeImage(NativeImage.Format.RGBA, w, h, false);
        int k = 0;
        for (int y = 0; y < h; y++) {
            // Each RGBA byte quadruple is repacked into one NativeImage int. The & 0xFF keeps sign
            // extension from spilling one channel into the next.
            for (int x = 0; x < w; x++, k += 4) {
                // bytes RGBA do pintor para o int ABGR do NativeImage
                img.m_84988_(x, y, (pix[k + 3] & 0xFF) << 24 | (pix[k + 2] & 0xFF) << 16
                        | (pix[k + 1] & 0xFF) << 8 | (pix[k] & 0xFF));
            }
        }
        return img;
    }

    /** Linhas da textura: a qualidade de cinematica limita, e a altura da janela tambem. 0 = janela sem tamanho. */
    static int linhas(Minecraft mc) {
        int altura = mc.m_91268_().m_85442_();
        if (altura <= 0 || mc.m_91268_().m_85441_() <= 0) {
            return 0;
        }
        String q = ConfigManager.getUserConfig().getCinematicQuality();
        // The window height also caps the lines. A 480-tall window on HIGH gives 480. Any quality
        // other than LOW or MEDIUM counts as high.
        return Math.min(altura, "LOW".equals(q) ? LINHAS_BAIXA
                : "MEDIUM".equals(q) ? LINHAS_MEDIA : LINHAS_ALTA);
    }

    /** Colunas pela proporcao da janela. */
    static int colunas(Minecraft mc, int linhas) {
        // Keeps the window's aspect ratio. 1920x1080 at 720 lines gives 1280 columns, and the
        // result is never below 1.
        return Math.max(1, (int) Math.round(
                (double) mc.m_91268_().m_85441_() * linhas / Math.max(1, mc.m_91268_().m_85442_())));
    }

    /** Pede as imagens de todos os fundos da cena da sessao do dono, uma vez por sessao e tamanho. */
    static void pedir(TransformacaoClient.Sessao s) {
        Minecraft mc = Minecraft.m_91087_();
        if (s == null || !s.dono || mc.f_91074_ == null || !s.cameraQuer()
                || IrisCompat.isShaderPackInUse() && !ShaderSceneBridge.available()) {
            return;
        }
        int h = linhas(mc);
        if (h <= 0) {
            return;
        }
        int w = colunas(mc, h);
        // Requests are remembered per session object and size. A session or window size that stays
        // the same costs nothing per frame.
        if (s == sessaoPedida && w == wPedido && h == hPedido) {
            return;
        }
        // These are recorded before the try, so a request that throws is not retried every frame.
        // It is retried only once the session or size changes.
        sessaoPedida = s;
        wPedido = w;
        hPedido = h;
        try {
            List<TransformacaoCenas.Fundo> fundos =
                    TransformacaoCenas.atual().fundos(s.cena, s.ctx(mc.f_91074_, 1.0f));
            for (TransformacaoCenas.Fundo fundo : fundos) {
                imagem(fundo, w, h);
            }
        } catch (RuntimeException falha) {
            avisar("request", falha);
        }
    }

    /** Esquece o pedido da sessao encerrada. */
    static void encerrar(TransformacaoClient.Sessao s) {
        // Lets the same session object request again if it starts over.
        if (s == sessaoPedida) {
            sessaoPedida = null;
        }
    }

    /** Solta as texturas. Na saida do mundo. */
    static void limpar() {
        for (Imagem im : IMAGENS) {
            im.fechar();
        }
        IMAGENS.clear();
        // Forgetting the session forces the next one to request its images again.
        sessaoPedida = null;
    }

    // ---------------- Frame ----------------

    /** Inicio do quadro: zera a profundidade, sobe as pinturas prontas e pede as imagens. */
    @SubscribeEvent
    public static void comecoDoQuadro(net.minecraftforge.event.TickEvent.RenderTickEvent e) {
        if (e.phase != net.minecraftforge.event.TickEvent.Phase.START) {
            return;
        }
        // quadro novo: profundidade ainda nao calculada.
        zNdc = Float.NaN;
        try {
            Minecraft mc = Minecraft.m_91087_();
            // sobe as pinturas prontas.
            for (Imagem im : IMAGENS) {
                // Only finished paintings are uploaded. Pending ones wait for a later frame
                // without blocking.
                if (im.pintura != null && im.pintura.isDone()) {
                    im.subir(mc);
                }
            }
            if (mc.f_91073_ != null) {
                pedir(TransformacaoClient.sessaoLocal());
            }
        } catch (RuntimeException falha) {
            avisar("upload", falha);
        }
    }

    /** Descarta as texturas ao sair do mundo. */
    @SubscribeEvent
    public static void saiu(ClientPlayerNetworkEvent.LoggingOut e) {
        limpar();
    }

    /**
     * O fundo a desenhar neste quadro, suavizado no modo de acessibilidade. Com shaders, calculado
     * uma vez por quadro da ponte.
     */
    static TransformacaoCenas.Fundo naTela(Minecraft mc, float partial) {
        if (IrisCompat.isShaderPackInUse()) {
            if (!ShaderSceneBridge.available()) {
                return null;
            }
            // With shaders the result is cached per bridge frame. Every call within one frame,
            // from light and draw alike, gets the same background, and the fade advances only once
            // per frame.
            if (bridgeFrame != ShaderSceneBridge.frame()) {
                bridgeFrame = ShaderSceneBridge.frame();
                TransformacaoCenas.Fundo fundo = naTelaDaCena(mc, partial);
                bridgeFundo = a11y() ? suave(fundo) : semSuave(fundo);
            }
            return bridgeFundo;
        }
        TransformacaoCenas.Fundo fundo = naTelaDaCena(mc, partial);
        return a11y() ? suave(fundo) : semSuave(fundo);
    }

    /** Acessibilidade: flash reduzido ou efeitos de tela desligados. */
    static boolean a11y() {
        try {
            return ChampionsFlash.k() < 1.0f
                    || !Boolean.TRUE.equals(ConfigManager.getUserConfig().getCinematicScreenEffects());
        } catch (RuntimeException falha) {
            // Settings that cannot be read count as accessibility off.
            return false;
        }
    }

    private static long bridgeFrame = Long.MIN_VALUE;
    private static TransformacaoCenas.Fundo bridgeFundo;

    /** Duracao, em segundos, da entrada e da saida suaves. */
    static final double FADE_A11Y = 0.35;
    private static TransformacaoCenas.Fundo a11yUltimo;
    private static long a11yEntrouNs;
    private static long a11ySaiuNs;
    private static boolean a11yAberto;

    /**
     * Clears the fade state, so turning accessibility on later starts a fresh fade-in rather than
     * resuming an old one.
     */
    private static TransformacaoCenas.Fundo semSuave(TransformacaoCenas.Fundo fundo) {
        a11yUltimo = null;
        a11yAberto = false;
        return fundo;
    }

    private static TransformacaoCenas.Fundo suave(TransformacaoCenas.Fundo fundo) {
        long agora = System.nanoTime();
        float veu = ChampionsFlash.wash(1.0f);
        if (fundo != null) {
            // The entry fade restarts only when the background changes colour or stripes, or when
            // the previous one had closed. The same background seen again keeps its start time.
            boolean mesmo = a11yAberto && a11yUltimo != null && Arrays.equals(a11yUltimo.cor(), fundo.cor())
                    && mesmas(a11yUltimo.faixas(), fundo.faixas());
            if (!mesmo) {
                a11yEntrouNs = agora;
            }
            a11yUltimo = fundo;
            a11yAberto = true;
            // Fade-in over FADE_A11Y = 0.35 s. At 0.175 s the easing input is 0.5. The flash wash
            // scales it further.
            double k = TfBase.ease((agora - a11yEntrouNs) / 1e9 / FADE_A11Y) * veu;
            double alfa = fundo.alfa() * k;
            return alfa > ALFA_MIN
                    ? new TransformacaoCenas.Fundo(alfa, fundo.cor(), fundo.atras(), fundo.luz(), fundo.faixas())
                    : null;
        }
        if (a11yUltimo == null) {
            return null;
        }
        // The exit timer starts only on the first frame without a background. Later frames keep
        // fading the last one seen.
        if (a11yAberto) {
            a11yAberto = false;
            a11ySaiuNs = agora;
        }
        double sai = 1.0 - TfBase.ease((agora - a11ySaiuNs) / 1e9 / FADE_A11Y);
        double alfa = a11yUltimo.alfa() * sai * veu;
        // The negated test also ends the fade on NaN. Once below the threshold the last background
        // is forgotten and the fade-out ends.
        if (!(alfa > ALFA_MIN)) {
            a11yUltimo = null;
            return null;
        }
        return new TransformacaoCenas.Fundo(alfa, a11yUltimo.cor(), a11yUltimo.atras(),
                a11yUltimo.luz(), a11yUltimo.faixas());
    }

    static TransformacaoCenas.Fundo naTelaDaCena(Minecraft mc, float partial) {
        // Only when the camera is on the local player.
        if (mc.f_91073_ == null || mc.f_91074_ == null || mc.m_91288_() != mc.f_91074_) {
            return null;
        }
        TransformacaoClient.Sessao s = TransformacaoClient.sessaoLocal();
        if (s == null || !s.cameraQuer() || !TransformacaoCamera.planoDaCena()
                || IrisCompat.isShaderPackInUse() && !ShaderSceneBridge.available()) {
            return null;
        }
        TransformacaoCenas.Tela tela = s.amostraDono(mc.f_91074_, partial).tela();
        TransformacaoCenas.Fundo fundo = tela == null ? null : tela.fundo();
        return fundo != null && fundo.alfa() > ALFA_MIN ? fundo : null;
    }

    public static int luz(Entity e, int packedLight) {
        Minecraft mc = Minecraft.m_91087_();
        if (e == null || e != mc.f_91074_) {
            return packedLight;
        }
        double acende;
        double sombra;
        try {
            TransformacaoCenas.Fundo fundo = naTela(mc, mc.getPartialTick());
            acende = TfRegras.acendeCorpo(fundo);
            sombra = TfRegras.sombraCorpo(fundo);
        } catch (RuntimeException falha) {
            avisar("light", falha);
            return packedLight;
        }
        // The negated tests treat NaN like zero: the light stays unchanged.
        if (!(acende > 0) && !(sombra > 0)) {
            return packedLight;
        }
        if (acende >= 1 && !(sombra > 0)) {
            // Full block and sky light, 15 each in the packed format.
            return 0xF000F0;
        }
        int bloco = LightTexture.m_109883_(packedLight);
        int ceu = LightTexture.m_109894_(packedLight);
        if (acende >= 1) {
            bloco = 15;
            ceu = 15;
        } else if (acende > 0) {
            // Partial lighting only raises block light. For example, acende 0.4 gives at least
            // round(6.0) = 6.
            bloco = Math.max(bloco, (int) Math.round(15 * acende));
        }
        if (sombra > 0) {
            // Shadow scales both channels. For example, sombra 0.5 on block 15 gives round(7.5) =
            // 8.
            bloco = (int) Math.round(bloco * (1.0 - sombra));
            ceu = (int) Math.round(ceu * (1.0 - sombra));
        }
        return LightTexture.m_109885_(Math.min(15, bloco), Math.min(15, ceu));
    }

    /** Profundidade NDC do plano do fundo no quadro atual; NaN ate o fundo ser desenhado. */
    private static float zNdc = Float.NaN;

    /** Profundidade NDC do plano do fundo neste quadro, ou NaN. */
    public static float profundidadeNdc() {
        return zNdc;
    }

    // ---------------- Desenho ----------------

    /** Desenha o fundo depois das entidades; com shaders, entrega-o a ponte como fundo. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void desenhar(RenderLevelStageEvent e) {
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            return;
        }
        // The shadow pass of a shader pack must not draw the background.
        if (IrisCompat.isRenderingShadowPass()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        try {
            if (IrisCompat.isShaderPackInUse() && ShaderSceneBridge.available()) {
                pedir(TransformacaoClient.sessaoLocal());
            }
            TransformacaoCenas.Fundo fundo = naTela(mc, e.getPartialTick());
            if (fundo == null) {
                return;
            }
            float partial = e.getPartialTick();
            Vec3 eye = e.getCamera().m_90583_();
            Matrix4f projection = new Matrix4f(e.getProjectionMatrix());
            Matrix3f rotation = new Matrix3f(RenderSystem.getInverseViewRotationMatrix());
            // With shaders the bridge receives a callback. The copies made above keep this
            // moment's matrices even if it runs later.
            if (IrisCompat.isShaderPackInUse()) {
                ShaderSceneBridge.submitBackground(projection,
                        () -> quadro(mc, partial, eye, projection, rotation, fundo));
            } else {
                quadro(mc, partial, eye, projection, rotation, fundo);
            }
        } catch (RuntimeException falha) {
            avisar("draw", falha);
        }
    }

    private static void quadro(Minecraft mc, float partial, Vec3 olho, Matrix4f proj,
                               Matrix3f inverseView, TransformacaoCenas.Fundo fundo) {
        // Posicao da cabeca do jogador no espaco da camera, para a profundidade do fundo.
        Entity corpo = mc.f_91074_;
        // Height is floored at 0.3 so a tiny hitbox still gives a usable head point.
        double h = Math.max(0.3, corpo.m_20206_());
        double dx = Mth.m_14139_(partial, corpo.f_19854_, corpo.m_20185_()) - olho.f_82479_;
        double dy = Mth.m_14139_(partial, corpo.f_19855_, corpo.m_20186_()) + CABECA * h - olho.f_82480_;
        double dz = Mth.m_14139_(partial, corpo.f_19856_, corpo.m_20189_()) - olho.f_82481_;
        // VISTA becomes the view rotation, the inverse of the given inverse. The head offset is
        // rotated into camera space, where the camera sits at OLHO (the origin) and looks along
        // FRENTE (-Z).
        VISTA.set(inverseView).invert();
        double[] cabeca = {
                VISTA.m00() * dx + VISTA.m10() * dy + VISTA.m20() * dz,
                VISTA.m01() * dx + VISTA.m11() * dy + VISTA.m21() * dz,
                VISTA.m02() * dx + VISTA.m12() * dy + VISTA.m22() * dz,
        };
        double dist = TfRegras.profundidadeFundo(OLHO, FRENTE, cabeca, fundo.atras());

        double m11 = proj.m11(); // projecao degenerada: nada a desenhar
        if (!(m11 > 1e-6)) {
            return;
        }
        // Recovers the vertical FOV from m11 = 1/tan(fov/2). For example, m11 = 1 gives 90
        // degrees.
        double fov = Math.toDegrees(2.0 * Math.atan(1.0 / m11));
        double aspecto = (double) mc.m_91268_().m_85441_()
                / Math.max(1, mc.m_91268_().m_85442_());
        TfRegras.Plano plano = TfRegras.planoFundo(dist, fov, aspecto);
        // profundidade NDC do plano a -dist com esta mesma projecao.
        proj.transform(zClip.set(0f, 0f, (float) -dist, 1f));
        // A point behind the camera, or one with w near zero, leaves the depth as NaN, the same as
        // no background.
        zNdc = zClip.w > 1e-6f ? zClip.z / zClip.w : Float.NaN;
        float meiaLargura = (float) plano.meiaLargura();
        float meiaAltura = (float) plano.meiaAltura();
        float z = (float) -dist;

        int alfa = Mth.m_14045_((int) Math.round(Math.min(1.0, fundo.alfa()) * 255), 0, 255);
        Imagem im = fundo.faixas().isEmpty() ? null : achar(fundo);
        boolean comImagem = im != null && im.textura != null;
        // The inverse model-view is baked into the vertices so they end up in camera space after
        // the shader applies model-view. The quad stays fixed to the camera.
        SEM_MV.set(RenderSystem.getModelViewMatrix()).invert();
        // A builder left mid-build by an earlier failure is discarded before a new build starts.
        if (QUADRO.m_85732_()) {
            QUADRO.m_231175_().m_231200_();
        }
        if (comImagem) {
            QUADRO.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
            // branco por baixo: a textura sai na cor exata.
            QUADRO.m_252986_(SEM_MV, -meiaLargura, meiaAltura, z).m_7421_(0, 0).m_6122_(255, 255, 255, alfa).m_5752_();
            QUADRO.m_252986_(SEM_MV, -meiaLargura, -meiaAltura, z).m_7421_(0, 1).m_6122_(255, 255, 255, alfa).m_5752_();
            QUADRO.m_252986_(SEM_MV, meiaLargura, -meiaAltura, z).m_7421_(1, 1).m_6122_(255, 255, 255, alfa).m_5752_();
            QUADRO.m_252986_(SEM_MV, meiaLargura, meiaAltura, z).m_7421_(1, 0).m_6122_(255, 255, 255, alfa).m_5752_();
        } else {
            double[] c = fundo.cor();
            int r = byte255(c, 0);
            int g = byte255(c, 1);
            int b = byte255(c, 2);
            QUADRO.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
            QUADRO.m_252986_(SEM_MV, -meiaLargura, meiaAltura, z).m_6122_(r, g, b, alfa).m_5752_();
            QUADRO.m_252986_(SEM_MV, -meiaLargura, -meiaAltura, z).m_6122_(r, g, b, alfa).m_5752_();
            QUADRO.m_252986_(SEM_MV, meiaLargura, -meiaAltura, z).m_6122_(r, g, b, alfa).m_5752_();
            QUADRO.m_252986_(SEM_MV, meiaLargura, meiaAltura, z).m_6122_(r, g, b, alfa).m_5752_();
        }
        BufferBuilder.RenderedBuffer buf = QUADRO.m_231175_();
        try {
            RenderSystem.enableDepthTest();
            RenderSystem.depthFunc(GL11.GL_LEQUAL);
            RenderSystem.depthMask(true);
            // Sem cull: o quadro vale dos dois lados.
            RenderSystem.disableCull();
            // Only a translucent background blends. At full alpha it is drawn opaque and still
            // writes depth.
            if (alfa < 255) {
                RenderSystem.enableBlend();
                RenderSystem.defaultBlendFunc();
            } else {
                RenderSystem.disableBlend();
            }
            if (comImagem) {
                RenderSystem.setShader(TransformacaoFundo::shaderTextura);
                RenderSystem.setShaderTexture(0, VAGAS[im.vaga]);
            } else {
                RenderSystem.setShader(TransformacaoFundo::shaderCor);
            }
            BufferUploader.m_231202_(buf);

            // Aberturas das faixas, um pouco a frente do fundo principal.
            abertura(fundo, im, comImagem, dist, fov, aspecto, alfa);
        } finally {
            // Runs even when drawing throws, so the aperture state changes never outlive this
            // frame.
            GalacticDraw.restaurar();
        }
    }

    /**
     * Desenha a abertura de cada faixa que tem uma: a malha com a textura do fundo e, se houver
     * mistura, a malha colorida.
     */
    private static void abertura(TransformacaoCenas.Fundo fundo, Imagem im, boolean comImagem,
                                 double dist, double fov, double aspecto, int alfa) {
        // Floored at 0.05 so a background very close to the camera does not push the aperture
        // behind the near plane.
        double distPerto = Math.max(0.05, dist - 0.01); // um pouco mais perto: a abertura vai a frente do fundo
        // Visible height of the view at that distance. The mesh coordinates are multiplied by it,
        // for example 2 * 2 * tan(35 degrees) = 2.80 at dist 2 and 70 degrees.
        double esc = 2.0 * distPerto * Math.tan(Math.toRadians(fov) / 2.0);
        double al = Math.min(1.0, fundo.alfa());
        float z = (float) -distPerto;
        int numColunas = TfRegras.ABRE_COLUNAS.length;

        for (TransformacaoCenas.Faixa f : fundo.faixas()) {
            if (f.abre() == null) {
                continue;
            }
            int aneis = TfRegras.malhaAbertura(f, aspecto, 1.02, MALHA);
            if (aneis == 0) {
                continue;
            }
            // 1) malha com a textura do fundo.
            RenderSystem.enableDepthTest();
            RenderSystem.depthFunc(GL11.GL_LEQUAL);
            RenderSystem.depthMask(false); // transparente: nao suja a profundidade do fundo
            RenderSystem.disableCull();
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            if (comImagem) {
                if (QUADRO.m_85732_()) {
                    QUADRO.m_231175_().m_231200_();
                }
                QUADRO.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
                // Reads vertex rows 0 to 24, so MALHA must hold at least 25 * numColunas vertices
                // of 8 values each. Quad a, b, b+1, a+1 joins two neighbouring rings.
                for (int i = 0; i < 24; i++) {
                    for (int j = 0; j < numColunas - 1; j++) {
                        int a = i * numColunas + j;
                        int b = a + numColunas;
                        vTex(a, esc, z, alfa);
                        vTex(b, esc, z, alfa);
                        vTex(b + 1, esc, z, alfa);
                        vTex(a + 1, esc, z, alfa);
                    }
                }
                RenderSystem.setShader(TransformacaoFundo::shaderTextura);
                RenderSystem.setShaderTexture(0, VAGAS[im.vaga]);
                BufferUploader.m_231202_(QUADRO.m_231175_());
            }

            // 2) malha colorida, quando a abertura mistura cor.
            if (f.abre().mistura() > 0) {
                if (QUADRO.m_85732_()) {
                    QUADRO.m_231175_().m_231200_();
                }
                QUADRO.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
                for (int i = 0; i < 24; i++) {
                    for (int j = 0; j < numColunas - 1; j++) {
                        int a = i * numColunas + j;
                        int b = a + numColunas;
                        vCor(a, esc, z, al);
                        vCor(b, esc, z, al);
                        vCor(b + 1, esc, z, al);
                        vCor(a + 1, esc, z, al);
                    }
                }
                RenderSystem.setShader(TransformacaoFundo::shaderCor);
                BufferUploader.m_231202_(QUADRO.m_231175_());
            }
        }
    }

    /** Malha da abertura: 8 valores por vertice (pos xy, uv, rgba). */
    private static final double[] MALHA = new double[1400];

    private static void vTex(int k, double esc, float z, int alfa) {
        int o = k * 8;
        QUADRO.m_252986_(SEM_MV, (float) (MALHA[o] * esc), (float) (MALHA[o + 1] * esc), z)
                .m_7421_((float) MALHA[o + 2], (float) MALHA[o + 3]).m_6122_(255, 255, 255, alfa).m_5752_();
    }

    private static void vCor(int k, double esc, float z, double al) {
        int o = k * 8;
        QUADRO.m_252986_(SEM_MV, (float) (MALHA[o] * esc), (float) (MALHA[o + 1] * esc), z)
                .m_6122_(c255(MALHA[o + 4]), c255(MALHA[o + 5]), c255(MALHA[o + 6]), c255(MALHA[o + 7] * al))
                .m_5752_();
    }

    private static int c255(double v) {
        return (int) Math.round(Mth.m_14008_(v, 0, 1) * 255);
    }

    // Shaders: os da ponte quando ela esta desenhando, senao os do jogo.

    private static ShaderInstance shaderCor() {
        return ShaderSceneBridge.isDrawing() ? ShaderSceneBridge.colorShader() : GameRenderer.m_172811_();
    }

    private static ShaderInstance shaderTextura() {
        return ShaderSceneBridge.isDrawing()
                ? ShaderSceneBridge.texturedShader() : GameRenderer.m_172820_();
    }

    private static int byte255(double[] c, int i) {
        // Missing channels count as 0, and values are clamped to 0..1 before scaling.
        return c == null || c.length <= i
                ? 0 : (int) Math.round(Mth.m_14008_(c[i], 0, 1) * 255);
    }

    private static final Matrix3f VISTA = new Matrix3f();
    private static final Matrix4f SEM_MV = new Matrix4f();
    private static final Vector4f zClip = new Vector4f();
    private static final BufferBuilder QUADRO = new BufferBuilder(256);

    /** Duas listas de faixas sao iguais campo a campo? */
    static boolean mesmas(List<TransformacaoCenas.Faixa> a, List<TransformacaoCenas.Faixa> b) {
        if (a.size() != b.size()) {
            return false;
        }
        for (int i = 0; i < a.size(); i++) {
            TransformacaoCenas.Faixa x = a.get(i);
            TransformacaoCenas.Faixa y = b.get(i);
            // Comparison is field by field and in order. Double.compare counts NaN equal to NaN
            // and 0.0 different from -0.0.
            if (!Arrays.equals(x.cor(), y.cor()) || !Arrays.equals(x.nucleo(), y.nucleo())
                    || !Arrays.equals(x.pos(), y.pos())
                    || Double.compare(x.angulo(), y.angulo()) != 0
                    || Double.compare(x.largura(), y.largura()) != 0
                    || Double.compare(x.afina(), y.afina()) != 0
                    || Double.compare(x.ruido(), y.ruido()) != 0
                    || Double.compare(x.brilho(), y.brilho()) != 0
                    || x.sem() != y.sem()) {
                return false;
            }
        }
        return true;
    }

    private static void avisar(String onde, RuntimeException falha) {
        // Only the first failure is logged for the life of the client. The flag is never reset.
        if (!avisou) {
            LogUtil.error(Env.CLIENT, "Transformation backdrop ({}) failed: {}", onde, falha.toString());
        }
        avisou = true;
    }
}
