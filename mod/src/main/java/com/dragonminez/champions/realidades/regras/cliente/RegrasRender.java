package com.dragonminez.champions.realidades.regras.cliente;

import com.dragonminez.champions.client.ChampionsCinematicClientState;
import com.dragonminez.champions.realidades.regras.RegrasDados;
import com.dragonminez.client.gui.hud.TabListGate;
import com.dragonminez.client.render.util.IrisCompat;
import com.dragonminez.client.render.util.ShaderPackEffectPass;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/// Renderiza as Regras no mundo Realidades: a malha das camadas e avisos activos, as auras dos
/// outros jogadores sob a `escuridao`, a névoa escura, as bordas/vinhetas da HUD (escuridão com
/// shader pack, gravidade, alarme) e a placa dos avisos. Com shader pack a malha é submetida via
/// [ShaderPackEffectPass]; sem pack é desenhada directamente após os blocos translúcidos.
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class RegrasRender {
    /// Dimensão do lore.
    static final String DIMENSAO = "dragonminez:realidades";
    /// Fonte usada no texto da placa.
    static final ResourceLocation FONTE = new ResourceLocation("dragonminez", "champions_ui");

    /**
     * Shared between frames and cleared at the start of each draw, so any deferred draw must work
     * from a copy of its floats.
     */
    private static final RegrasGeo.Malha MALHA = new RegrasGeo.Malha();	/// buffer reutilizado entre frames (sem realocar)

    /// Envelope LOCAL da escuridão (0…1), alisado a cada tique em direcção ao alvo da camada.
    private static float escuro;
    /// Raio alisado da luz (blocos) usado pela névoa; a segurar ki cresce pelo factor `k` da camada.
    private static float raioLuz = 8f;

    /**
     * Makes sure a draw failure is logged only the first time, not once per frame.
     */
    private static boolean avisou;	/// 1ª falha registada

    private RegrasRender() {
    }

    /**
     * Returns false while no level is loaded, so callers can use it without their own null check.
     */
    static boolean naDimensao(Minecraft mc) {
        return mc.f_91073_ != null && DIMENSAO.equals(mc.f_91073_.m_46472_().m_135782_().toString());
    }

    /// Redução de movimento do jogador: corta pulsos decorativos. Fail-safe a `false`.
    static boolean reduzido() {
        try {
            return ConfigManager.getUserConfig().isChampionsReducedMotion();
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    /// Shader pack activo (Iris/Oculus). Fail-safe a `false`.
    static boolean pack() {
        try {
            return IrisCompat.isShaderPackInUse();
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    // Varre as regras activas no cliente

    @SubscribeEvent
    public static void tique(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ != null) {
            RegrasCliente.garantirReceptor();
        }
        if (mc.f_91074_ != null && naDimensao(mc)) {
            RegrasCliente.varrer(System.currentTimeMillis());
            /// Envelope da escuridão alisado em direcção ao alvo `e` da camada.
            RegrasCena.Camada tenebras = RegrasCliente.CAMADAS.get("escuridao");
            // With no `escuridao` layer the target is 0. If the layer lacks `e`, it defaults to
            // 0.92.
            float alvo = tenebras == null ? 0f : (float) RegrasDados.d(tenebras.j(), "e", 0.92d);
            // Moves 8% of the remaining gap each tick. For example, going from 0 toward 0.92 gives
            // 0.0736 after the first tick.
            escuro += (alvo - escuro) * 0.08f;
            // Snaps to the target once close, so the envelope reaches exactly 0 or the target
            // instead of approaching it forever.
            if (Math.abs(alvo - escuro) < 0.002f) {
                escuro = alvo;
            }

            if (tenebras != null) {
                /// Raio da luz: base `r`, multiplicado por `k` enquanto o jogador carrega ki.
                boolean carrega = false;
                // If the stats lookup fails, the player counts as not charging and the light keeps
                // its base radius.
                try {
                    carrega = StatsProvider.get(StatsCapability.INSTANCE, mc.f_91074_)
                            .map(s -> s.getStatus().isChargingKi()).orElse(false);
                } catch (RuntimeException ignored) {
                }
                double base = RegrasDados.d(tenebras.j(), "r", 8.0);
                // For example, with r=8 and k=1.5 the target radius is 12 blocks while charging ki
                // and 8 otherwise.
                double alvoLuz = base * (carrega ? RegrasDados.d(tenebras.j(), "k", 1.5) : 1.0);
                // Eases 12% per tick. Without the layer the radius is not updated and keeps its
                // last value.
                raioLuz += ((float) alvoLuz - raioLuz) * 0.12f;
            }
            // Inside the dimension the cleanup below must not run.
            return;
        }
        /// Fora do lore — esvazia e repõe o envelope.
        if (!RegrasCliente.vazio() || escuro > 0) {
            RegrasCliente.limpar();
            escuro = 0;
        }
    }

    @SubscribeEvent
    public static void saiu(ClientPlayerNetworkEvent.LoggingOut out) {
        // Leaving the server drops all layers and warnings and turns the fog effects off at once.
        // `raioLuz` keeps its value.
        RegrasCliente.limpar();
        escuro = 0;
    }

    // estagio do lore

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void estagio(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null || !naDimensao(mc)) {
            return;
        }
        /// Nada a desenhar durante o passe de sombras do shader pack.
        try {
            // If the check itself fails, drawing goes ahead as if this were not a shadow pass.
            if (IrisCompat.isRenderingShadowPass()) {
                return;
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
        /// Com shader pack desenha após as partículas; sem pack, após os blocos translúcidos.
        boolean pack = pack();
        RenderLevelStageEvent.Stage stage = pack ? RenderLevelStageEvent.Stage.AFTER_PARTICLES
                : RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS;
        if (event.getStage() != stage) {
            return;
        }
        /// `escuro` mantém o desenho enquanto o envelope ainda desvanece sem camadas.
        if (RegrasCliente.CAMADAS.isEmpty() && RegrasCliente.AVISOS.isEmpty() && escuro < 0.01f) {
            return;
        }
        try {
            long agora = System.currentTimeMillis();
            Vec3 cam = event.getCamera().m_90583_();
            float pt = event.getPartialTick();
            MALHA.limpar();
            // Lets the scene resolve entities by id at the partial tick. An unknown id yields null
            // for position and 0 for yaw.
            RegrasCena.Corpos corpos = new RegrasCena.Corpos() {
                @Override
                public double[] pos(int id) {
                    Entity e = mc.f_91073_.m_6815_(id);
                    if (e == null) {
                        return null;
                    }
                    Vec3 p = e.m_20318_(pt);
                    return new double[]{p.f_82479_, p.f_82480_, p.f_82481_};
                }

                @Override
                public float yaw(int id) {
                    Entity e = mc.f_91073_.m_6815_(id);
                    return e == null ? 0f : e.m_5675_(pt);
                }
            };
            RegrasCena.construir(MALHA, RegrasCliente.CAMADAS, RegrasCliente.AVISOS, agora,
                    cam.f_82479_, cam.f_82480_, cam.f_82481_, corpos, reduzido());
            if (escuro > 0.01f) {
                auras(mc, cam, pt);
            }
            // The mesh holds 7 floats per vertex. An empty mesh returns here, before any buffer is
            // begun or uploaded.
            int len = MALHA.vertices() * 7;
            if (len == 0) {
                return;
            }
            /// Cópia da malha partilhada: o desenho pode correr mais tarde (shader pack).
            float[] copia = Arrays.copyOf(MALHA.dados(), len);
            /// Cópia da pose, para o desenho diferido não depender da pilha.
            Matrix4f pose = new Matrix4f(event.getPoseStack().m_85850_().m_252922_());
            Runnable draw = () -> desenhar(pose, cam, copia, len);
            if (pack) {
                ShaderPackEffectPass.submit(RegrasRender.class, false, draw);
            } else {
                draw.run();
            }
        } catch (RuntimeException e) {
            // The flag is set after the first failure, so later failures are not logged.
            if (!avisou) {
                LogUtils.getLogger().warn("[Realidades] desenho das regras falhou: {}", e.toString());
            }
            avisou = true;
        }
    }

    /// Auras (casca e núcleo) sobre os outros jogadores visíveis e próximos, pesadas pela escuridão.
    static void auras(Minecraft mc, Vec3 cam, float pt) {
        for (AbstractClientPlayer b : mc.f_91073_.m_6907_()) {
            // Skips the local player, invisible players, and anyone whose squared distance from
            // the camera exceeds 2304, which is 48 squared.
            if (b == mc.f_91074_ || b.m_20145_() || b.m_20238_(cam) > 2304.0) {
                continue; // 48 blocos
            }
            Vec3 p = b.m_20318_(pt);
            // The outer shell has radius 2.4 at 28% of the darkness, and the inner core has radius
            // 0.9 at 35%. Both are centred one block above the player's position.
            RegrasGeo.orbe(MALHA, p.f_82479_, p.f_82480_ + 1.0, p.f_82481_, 2.4, -3880, 0.28 * escuro,
                    cam.f_82479_, cam.f_82480_, cam.f_82481_);
            RegrasGeo.orbe(MALHA, p.f_82479_, p.f_82480_ + 1.0, p.f_82481_, 0.9, -1, 0.35 * escuro,
                    cam.f_82479_, cam.f_82480_, cam.f_82481_);
        }
    }

    /// Desenha a malha (7 floats por vértice: x, y, z, r, g, b, a) relativa à câmara, na pose dada.
    static void desenhar(Matrix4f pose, Vec3 cam, float[] dados, int len) {
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.enableDepthTest();
        // Depth is still tested, so blocks hide the effect. Depth writes stay off, so the
        // translucent layers don't hide each other; they are turned back on at the end.
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::m_172811_);
        BufferBuilder buf = Tesselator.m_85913_().m_85915_();
        buf.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
        // Stops before a trailing partial vertex. `len` is a multiple of 7, and the triangle mode
        // expects the vertex count to be a multiple of 3.
        for (int i = 0; i + 6 <  len; i += 7) {
            buf.m_252986_(pose, (float) (dados[i] - cam.f_82479_), (float) (dados[i + 1] - cam.f_82480_), (float) (dados[i + 2] - cam.f_82481_))
                    .m_85950_(dados[i + 3], dados[i + 4], dados[i + 5], dados[i + 6]).m_5752_();
        }
        BufferUploader.m_231202_(buf.m_231175_());
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
    }

    // névoa da escuridão / HUD 2D

    /// Puxa a cor da névoa para um azul quase preto conforme `escuro`.
    @SubscribeEvent
    public static void corDaNeblina(ViewportEvent.ComputeFogColor event) {
        if (RegrasRender.escuro < 0.01f) {
            return;
        }
        float k = RegrasRender.escuro;
        // This is a linear blend. At escuro=1 the fog colour is exactly (0.012, 0.010, 0.022).
        event.setRed(event.getRed() * (1f - k) + 0.012f * k);
        event.setGreen(event.getGreen() * (1f - k) + 0.010f * k);
        event.setBlue(event.getBlue() * (1f - k) + 0.022f * k);
    }

    /// Aperta a névoa em torno do raio de luz conforme `escuro`.
    @SubscribeEvent
    public static void neblina(ViewportEvent.RenderFog event) {
        if (RegrasRender.escuro < 0.01f) {
            return;
        }
        float k = RegrasRender.escuro;
        // For example, with raioLuz=8 and full darkness the far plane is 13.6 blocks and the near
        // plane is 2.8.
        float eixo = raioLuz * 1.7f;
        float far = event.getFarPlaneDistance() * (1f - k) + eixo * k;
        event.setFarPlaneDistance(far);
        event.setNearPlaneDistance(Math.min(event.getNearPlaneDistance(), far * 0.08f) * (1f - k) + raioLuz * 0.35f * k);
        // Forge applies the changed fog distances only when this event is cancelled.
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void tela(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || !naDimensao(mc) || mc.f_91066_.f_92062_ || mc.f_91066_.f_92099_.m_90857_()) {
            return;
        }
        /// Só no mundo (ou com o chat aberto), nunca sobre outras telas.
        if (mc.f_91080_ != null && !(mc.f_91080_ instanceof ChatScreen)) {
            return;
        }
        /// Respeita a HUD oculta (lista de jogadores / cinemática).
        try {
            // If these checks fail, the HUD is drawn.
            if (TabListGate.hidesHud()
                    || ChampionsCinematicClientState.isLocalHudHidden()) {
                return;
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
        GuiGraphics g = event.getGuiGraphics();
        int w = g.m_280182_();
        int h = g.m_280206_();
        long agora = System.currentTimeMillis();
        boolean reduzido = reduzido();

        try {
            /// Escuridão sob shader pack: bordas escuras na tela.
            if (escuro > 0.01f && pack()) {
                // A fraction of 0.42 means each edge band covers 21% of the height or width.
                bordas(g, w, h, 0xFF02010A, 0.86 * escuro, 0.42);
            }

            /// Gravidade (`g` ou `b`): véus em degradê no topo e na base.
            RegrasCena.Camada grav = RegrasCliente.CAMADAS.get("gravidade");
            // The veils appear when either `g` or `b` is positive. Their strength follows the
            // layer's force over time.
            if (grav != null && (RegrasDados.d(grav.j(), "g", 0) > 0
                    || RegrasDados.d(grav.j(), "b", 0) > 0)) {
                double k = RegrasCena.forca(grav, agora);
                // The top veil covers the upper fifth of the screen and the bottom veil the lower
                // quarter. Each is opaque at the screen edge.
                g.m_280024_(0, 0, w, h / 5, argb(0.26 * k, 0x1A0E2E), 0);
                g.m_280024_(0, h - h / 4, w, h, 0, argb(0.34 * k, 0x1A0E2E));
            }

            /// Alarme: borda vermelha pulsante a partir do limiar da ameaça (`v`).
            RegrasCena.Camada alarme = RegrasCliente.CAMADAS.get("alarme");
            if (alarme != null) {
                double ameaca = RegrasDados.d(alarme.j(), "v", 0);
                double limiar = 0.75;
                if (ameaca >= limiar) {
                    // The pulse speeds up as the threat grows, and reduced motion is passed
                    // through to it.
                    double viva = 0.18 + 0.32 * RegrasGeo.pulso(agora / 1000.0, 1.2 + ameaca, reduzido);
                    // The weight rises from 0 at the threshold to 1 at v=1, scaled by the layer's
                    // force. For example, v=0.875 at full force gives 0.5.
                    double peso = (ameaca - limiar) / (1.0 - limiar) * RegrasCena.forca(alarme, agora);
                    bordas(g, w, h, 0xFFFF2E2E, viva * peso, 0.22);
                }
            }

            placa(g, mc.f_91062_, w, h, agora, reduzido);
        } finally {
            /// Repõe o blend para a HUD que se segue.
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
        }
    }

    static int argb(double a, int rgb) {
        // Alpha is clamped to 0…1 and rounded, so 0.5 becomes 128. The RGB part keeps only its low
        // 24 bits.
        return ((int) Math.round(Math.max(0, Math.min(1, a)) * 255)) << 24 | (rgb & 0xFFFFFF);
    }

    /// Bordas de cor (4 degradês) — `fracao` é o quanto da largura/altura as bordas cobrem no total.
    static void bordas(GuiGraphics g, int w, int h, int cor, double maxAlfa, double fracao) {
        // For example, with h=240 and a fraction of 0.42, the top and bottom bands are each 50
        // pixels tall.
        int bt = (int) (h * fracao * 0.5); // altura do topo/base
        int bl = (int) (w * fracao * 0.5); // largura das laterais
        int cTopo = argb(maxAlfa, cor);
        int cSai = argb(0, cor);
        g.m_280024_(0, 0, w, bt, cTopo, cSai);
        g.m_280024_(0, h - bt, w, h, cSai, cTopo);
        /// Laterais com degradê horizontal, em quads próprios.
        Matrix4f pose = g.m_280168_().m_85850_().m_252922_();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(GameRenderer::m_172811_);
        BufferBuilder buf = Tesselator.m_85913_().m_85915_();
        buf.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        quadH(buf, pose, 0, 0, bl, h, cTopo, cSai);
        quadH(buf, pose, w - bl, 0, w, h, cSai, cTopo);
        BufferUploader.m_231202_(buf.m_231175_());
    }

    /**
     * Vertices go x0y0, x0y1, x1y1, x1y0. The x0 edge gets c0 and the x1 edge gets c1.
     */
    static void quadH(BufferBuilder buf, Matrix4f pose, float x0, float y0, float x1, float y1, int c0, int c1) {
        cor(buf.m_252986_(pose, x0, y0, 0), c0);
        cor(buf.m_252986_(pose, x0, y1, 0), c0);
        cor(buf.m_252986_(pose, x1, y1, 0), c1);
        cor(buf.m_252986_(pose, x1, y0, 0), c1);
    }

    static void cor(VertexConsumer vc, int c) {
        // The alpha uses `>>>` so that colours with the top bit set still give 0…255.
        vc.m_6122_((c >> 16) & 0xFF, (c >> 8) & 0xFF, c & 0xFF, (c >>> 24) & 0xFF).m_5752_();
    }

    // placa dos avisos

    /// Placa chanfrada com o texto do aviso corrente, entrada/saída suaves e contagem em segundos
    /// para avisos de 1,5 s ou mais.
    static void placa(GuiGraphics g, Font fonte, int w, int h, long agora, boolean reduzido) {
        RegrasCena.Aviso a = RegrasCliente.placa;
        if (a == null) {
            return;
        }
        long fim = a.inicio() + a.dur();
        // Fades in over 150 ms after the start and out over 250 ms after the end. For example, 125
        // ms after the end gives 0.5 before smoothing.
        double k = RegrasGeo.suave(Math.min(Math.min(1.0, (agora - a.inicio()) / 150.0),
                Math.min(1.0, Math.max(0, (fim + 250 - agora) / 250.0))));
        if (k <= 0.01) {
            return;
        }

        String chave = RegrasTextos.chave(a.ref(), a.k());
        // An `n` field overrides the rule name. Otherwise the name is a translatable key with a
        // fallback from RegrasTextos.
        Object nome = a.j().has("n")
                ? RegrasDados.s(a.j(), "n", "")
                : Component.m_264568_("realidades.regra." + a.ref() + ".nome",
                RegrasTextos.pt("realidades.regra." + a.ref() + ".nome"));
        // An empty text for the key falls back to the warning's raw `k`.
        MutableComponent texto = Component.m_264642_(chave, RegrasTextos.pt(chave).isEmpty() ? a.k() : RegrasTextos.pt(chave), nome);
        long restante = Math.max(0, fim - agora);
        // The countdown rounds up, so 1200 ms remaining shows 2. It only appears for warnings
        // lasting 1.5 s or more.
        if (a.dur() >= 1500 && restante > 0) {
            texto = texto.m_6881_().m_130946_("  " + (int) Math.ceil(restante / 1000.0));
        }
        texto = texto.m_130938_(s -> s.m_131150_(FONTE));

        int tw = fonte.m_92852_(texto) + 16;
        int th = 18;
        int x0 = w / 2 - tw / 2;
        int x1 = w / 2 + tw / 2;
        // Slides the plate up to 6 pixels while it fades, unless reduced motion is on.
        int bob = reduzido ? 0 : (int) Math.round((1 - k) * 6);
        int y0 = (int) (h * 0.19) - bob;
        int y1 = y0 + th;
        Matrix4f pose = g.m_280168_().m_85850_().m_252922_();
        float chanfro = 6;
        int cTopo = argb(0.84 * k, 0x0B0612);
        int cBase = argb(0.95 * k, 0xE07CFF);
        // A hexagon with the top-left and bottom-right corners cut by `chanfro`.
        float[][] p = {
                {x0 + chanfro, y0}, {x1, y0}, {x1, y1 - chanfro}, {x1 - chanfro, y1}, {x0, y1}, {x0, y0 + chanfro}
        };
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(GameRenderer::m_172811_);
        BufferBuilder buf = Tesselator.m_85913_().m_85915_();
        buf.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
        /// interior: leque de triângulos a partir do primeiro vértice
        for (int i = 1; i < p.length - 1; i++) {
            cor(buf.m_252986_(pose, p[0][0], p[0][1], 0), cTopo);
            cor(buf.m_252986_(pose, p[i][0], p[i][1], 0), cTopo);
            cor(buf.m_252986_(pose, p[i + 1][0], p[i + 1][1], 0), cTopo);
        }
        /// filete na base que acende ao centro e some nas pontas: 2 segmentos
        float fy1 = y1 - 1.5f, fy2 = y1;
        // The line stops at `x1 - chanfro` because the bottom-right corner is cut.
        float[] xs = {x0 + 2, (x0 + x1) / 2f, x1 - chanfro};
        int[] acor = {argb(0, 0xE07CFF), cBase, argb(0, 0xE07CFF)};
        // Each segment is two triangles, fading from transparent at the ends to `cBase` at the
        // centre.
        for (int i = 0; i < 2; i++) {
            cor(buf.m_252986_(pose, xs[i], fy1, 0), acor[i]);
            cor(buf.m_252986_(pose, xs[i], fy2, 0), acor[i]);
            cor(buf.m_252986_(pose, xs[i + 1], fy2, 0), acor[i + 1]);
            cor(buf.m_252986_(pose, xs[i], fy1, 0), acor[i]);
            cor(buf.m_252986_(pose, xs[i + 1], fy2, 0), acor[i + 1]);
            cor(buf.m_252986_(pose, xs[i + 1], fy1, 0), acor[i + 1]);
        }
        BufferUploader.m_231202_(buf.m_231175_());

        // The text is skipped at very low alpha, because the vanilla font draws colours with an
        // almost-zero alpha byte as fully opaque.
        int tAlfa = (argb(k, 0xFFF4FF)) >>> 24;
        if (tAlfa > 8) {
            g.m_280614_(fonte, texto, x0 + 8, y0 + (th - fonte.f_92710_) / 2 + 1,
                    argb(k, 0xFFF4FF), false);
        }
    }
}
