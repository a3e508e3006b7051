package com.dragonminez.champions.desafios.tematicas.ls.cliente;

import com.dragonminez.champions.bossfight.client.BossGosma;
import com.dragonminez.champions.desafios.cliente.DsCliente;
import com.dragonminez.champions.desafios.visual.fx.DsDesenho;
import com.dragonminez.champions.esferas.EsferaModelo3D;
import com.dragonminez.client.render.util.IrisCompat;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.logging.LogUtils;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector4f;

/**
 * O renderizador do desafio no mundo. Avança {@link LsEstadoCliente} a cada tick e, a cada
 * quadro, entrega a {@link LsMundo} um pincel e as entidades do mundo cliente para desenhar.
 *
 * <p>Guarda também a câmera e as matrizes do quadro, para que {@link #naTela(Vec3, int, int)}
 * projete pontos do mundo na tela.</p>
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class LsMundoJogo {

    private LsMundoJogo() {}

    /** O estado do desafio no cliente. */
    public static final LsEstadoCliente ESTADO = new LsEstadoCliente();

    /** A matriz de projeção do último quadro desenhado, guardada para {@link #naTela}. */
    private static final org.joml.Matrix4f PROJ = new org.joml.Matrix4f();
    /**
     * View rotation only, with no translation. naTela subtracts the camera position from the point
     * before applying it.
     */
    private static final org.joml.Matrix4f VISTA = new org.joml.Matrix4f();
    private static final double[] CAM = new double[3];
    /**
     * Stays false until the first frame is drawn, so naTela returns null until then; nothing shown
     * here clears it again.
     */
    private static boolean temCamera;

    /**
     * Exponential moving average: each frame contributes 5% and the history keeps 95%.
     */
    private static double msMedia;

    /** Cache dos itens por id. */
    private static final Map<String, ItemStack> ITENS = new HashMap<>();

    /** Média móvel do custo de desenho por quadro, em ms. */
    public static double ms() {
        return msMedia;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // The client tick fires in both the START and END phases; without this filter the state
        // would advance twice per tick.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // Sem mundo ou com o jogo pausado, o estado não avança.
        if (mc.f_91073_ == null || mc.m_91104_()) return;
        ESTADO.passo(mc.f_91073_.m_46467_());
    }

    /** Ao sair do mundo, descarta o estado do desafio. */
    @SubscribeEvent
    public static void saiu(ClientPlayerNetworkEvent.LoggingOut boteFora) {
        ESTADO.limpar();
    }

    @SubscribeEvent
    public static void desenhar(RenderLevelStageEvent event) {
        // This event fires once per stage each frame; drawing only at AFTER_PARTICLES keeps it to
        // one pass per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || !DsCliente.naCorrida()) return;
        // A passada de sombra dos shaders do Iris não desenha nada daqui; se a consulta
        // falhar, segue desenhando normalmente.
        try {
            if (IrisCompat.isRenderingShadowPass()) return;
        } catch (RuntimeException | LinkageError ignorado) {
        }

        Camera camera = event.getCamera();
        Vec3 cam = camera.m_90583_();
        CAM[0] = cam.f_82479_;
        CAM[1] = cam.f_82480_;
        CAM[2] = cam.f_82481_;
        // Inverting the inverse view rotation gives the camera rotation. Building it from a
        // Matrix3f leaves no translation in VISTA.
        VISTA.set(new org.joml.Matrix3f(RenderSystem.getInverseViewRotationMatrix()).invert());
        PROJ.set(RenderSystem.getProjectionMatrix());
        temCamera = true;

        long inicio = System.nanoTime();
        PoseStack ps = event.getPoseStack();
        float pt = event.getPartialTick();
        // Tempo do mundo somado à fração do tick, para as animações correrem lisas.
        float tempo = mc.f_91073_.m_46467_() + pt;
        MultiBufferSource.BufferSource bs = mc.m_91269_().m_110104_();
        PincelJogo pincel = new PincelJogo(ps, camera, bs, mc);
        try {
            LsMundo.desenhar(pincel, ESTADO, new EntidadesJogo(mc, pt), tempo);
        } catch (RuntimeException erro) {
            // Um erro no desenho não pode derrubar o quadro do jogador.
            LogUtils.getLogger().debug("[Desafios/A4] vfx: {}", erro.toString());
        } finally {
            // Despeja os buffers do quadro, depois a gosma e por fim o desenho de DsDesenho.
            bs.m_109911_();
            pincel.fecharGosma();
            DsDesenho.fechar();
        }
        // Measured after the finally block, so the buffer flushes count. Example: average 2.0 ms
        // and a 4.0 ms frame give 2.0 * 0.95 + 4.0 * 0.05 = 2.1 ms.
        msMedia = msMedia * 0.95 + (System.nanoTime() - inicio) / 1_000_000.0 * 0.05;
    }

    /**
     * Projeta um ponto do mundo na tela com a câmera e as matrizes do último quadro.
     *
     * @return {x, y, w}, com x e y nas dimensões dadas, ou {@code null} sem câmera ou sem
     *         ponto. Um ponto atrás do olho dá {0, 0, -1}.
     */
    @Nullable
    public static float[] naTela(Vec3 ponto, int largura, int altura) {
        if (!temCamera || ponto == null) return null;
        // The subtraction is done in double before the cast to float, which keeps precision far
        // from the world origin. VISTA holds only rotation, so the point must already be
        // camera-relative.
        Vector4f c = new Vector4f(
                (float) (ponto.f_82479_ - CAM[0]),
                (float) (ponto.f_82480_ - CAM[1]),
                (float) (ponto.f_82481_ - CAM[2]), 1.0f);
        // Works on a copy so PROJ is not changed; clip = PROJ * VISTA * c.
        new org.joml.Matrix4f(PROJ).mul(VISTA).transform(c);
        // A w near zero or negative means the point is on or behind the eye plane, and dividing by
        // it would blow up.
        if (c.w <= 0.001) return new float[] {0, 0, -1f}; // atrás do olho
        // Normalized coordinates from -1 to 1 are mapped onto the given size, with y flipped
        // because screen y grows downward. Example: with x/w = 0 and y/w = 1 on 800x600, the
        // result is (400, 0).
        return new float[] {
                (c.x / c.w * 0.5f + 0.5f) * largura,
                (0.5f - c.y / c.w * 0.5f) * altura,
                c.w
        };
    }

    // =====================================================================
    // As entidades do mundo cliente, com posição e rotação interpoladas no quadro.
    // =====================================================================
    static final class EntidadesJogo implements LsEntidades {
        final Minecraft mc;
        final float parcial;
        EntidadesJogo(Minecraft mc, float parcial) {
            this.mc = mc;
            this.parcial = parcial;
        }
        @Nullable
        Entity e(int id) {
            // Negative ids mean no entity; eu() returns -1 when there is no player.
            return id < 0 || mc.f_91073_ == null ? null : mc.f_91073_.m_6815_(id);
        }
        @Nullable
        @Override public Vec3 pos(int id) {
            Entity a = e(id);
            // Dead entities count as absent. The position is interpolated with the partial tick.
            return a == null || !a.m_6084_() ? null : a.m_20318_(parcial);
        }
        @Override public float altura(int id) {
            Entity a = e(id);
            // An absent entity still reports a size: height 1.8 here and width 0.6 below.
            return a == null ? 1.8f : a.m_20206_();
        }
        @Override public float largura(int id) {
            Entity a = e(id);
            return a == null ? 0.6f : a.m_20205_();
        }
        @Override public float yaw(int id) {
            Entity a = e(id);
            // Living entities use their body rotation, interpolated between the previous and
            // current value. Other entities use their yaw without interpolation.
            if (a instanceof LivingEntity vivo) return Mth.m_14189_(parcial, vivo.f_20884_, vivo.f_20883_);
            return a == null ? 0f : a.m_146908_();
        }
        @Override public int eu() {
            return mc.f_91074_ == null ? -1 : mc.f_91074_.m_19879_();
        }
    }

    // =====================================================================
    // O pincel que desenha no mundo do jogo.
    // =====================================================================
    static final class PincelJogo implements LsPincel {
        final PoseStack ps;
        final Camera cam;
        final MultiBufferSource.BufferSource bs;
        final Minecraft mc;
        final DsDesenho.Pincel luz;
        final DsDesenho.Pincel veu;
        final DsDesenho.Pincel chaoLuz;
        final DsDesenho.Pincel chaoVeu;
        final Vec3 olho;
        final Vec3 frente;
        final Vec3 cima;
        /** Se a gosma já foi aberta em {@code BossGosma} neste quadro. */
        boolean gosmaAberta;

        PincelJogo(PoseStack ps, Camera cam, MultiBufferSource.BufferSource bs, Minecraft mc) {
            this.ps = ps;
            this.cam = cam;
            this.bs = bs;
            this.mc = mc;
            this.luz = new DsDesenho.Pincel(ps, cam, DsDesenho.luz());
            this.veu = new DsDesenho.Pincel(ps, cam, DsDesenho.veu());
            this.chaoLuz = new DsDesenho.Pincel(ps, cam, DsDesenho.chaoLuz());
            this.chaoVeu = new DsDesenho.Pincel(ps, cam, DsDesenho.chaoVeu());
            // Read once per frame. Everything drawn is translated by minus olho because the
            // PoseStack is camera-relative.
            this.olho = cam.m_90583_();
            org.joml.Vector3f f = cam.m_253058_();
            org.joml.Vector3f u = cam.m_253028_();
            this.frente = new Vec3(f.x(), f.y(), f.z());
            this.cima = new Vec3(u.x(), u.y(), u.z());
        }

        @Override public Vec3 olho() {
            return olho;
        }

        @Override public Vec3 frente() {
            return frente;
        }

        @Override public Vec3 cima() {
            return cima;
        }

        @Override
        public void quad(int fmt, Vec3 p1, Vec3 p2, Vec3 p3, Vec3 p4, int c1, int c2, int c3, int c4) {
            (switch (fmt) {
                case VEU -> veu;
                case CHAO_LUZ -> chaoLuz;
                case CHAO_VEU -> chaoVeu;
                // Any fmt outside the named constants draws as luz.
                default -> luz;
            }).quad(p1, p2, p3, p4, c1, c2, c3, c4);
        }

        /**
         * A esfera do dragão pelo modelo 3D, girada por {@code angulo} e escalada por
         * {@code raio}. Se o modelo não desenhar, fica só um brilho no lugar.
         */
        @Override
        public void esferaDoDragao(Vec3 centro, double raio, int cor, float scroll, float luminosidade,
                                    float fase, float angulo, boolean verso) {
            // Every push needs its matching pop; an unbalanced stack corrupts the rest of the
            // frame.
            ps.m_85836_();
            ps.m_85837_(centro.f_82479_ - olho.f_82479_, centro.f_82480_ - olho.f_82480_,
                    centro.f_82481_ - olho.f_82481_);
            ps.m_252781_(Axis.f_252436_.m_252977_(angulo)); // giro em torno do eixo vertical
            ps.m_252781_(Axis.f_252529_.m_252977_(-12.0f)); // leve inclinação
            // Uniform scale, so the model's size follows raio.
            ps.m_85841_((float) raio, (float) raio, (float) raio);
            boolean ouro = EsferaModelo3D.desenhar(ps, bs, cor, scroll, luminosidade, fase, 1.0f, LIGHT);
            // A pedra só vai por cima quando o modelo desenhou e ela foi pedida.
            if (ouro && verso) EsferaModelo3D.desenharPedra(ps, bs, cor, 2.0f, 1.0f, LIGHT);
            // Popped before the fallback because brilho takes world coordinates, not this
            // transform.
            ps.m_85849_();
            if (!ouro) {
                // Sem o modelo: um brilho no centro, no lugar da esfera.
                Ls3D.brilho(this, centro, raio * 0.6,
                        Ls3D.argb(0.9f, Ls3D.mix(0xFFD54A, 0, 1.0f - scroll)));
            }
        }

        /**
         * Um pedaço de gosma pelo {@code BossGosma}. A gosma é aberta no primeiro pedaço do
         * quadro e desenhada em {@link #fecharGosma()}.
         */
        @Override
        public void gosma(Vec3 pos, double raio, float calor, int cor, int semente) {
            if (!gosmaAberta) {
                // Opened only on the first piece of the frame, with the current view rotation.
                BossGosma.comecar(new org.joml.Matrix4f()
                        .set(new org.joml.Matrix3f(RenderSystem.getInverseViewRotationMatrix()).invert()));
                gosmaAberta = true;
            }
            // Unpacks 0xRRGGBB into the range 0 to 1; for example, 0xFF8000 gives {1.0, 0.502,
            // 0.0}.
            double[] lava = {((cor >> 16) & 0xFF) / 255.0, ((cor >> 8) & 0xFF) / 255.0, (cor & 0xFF) / 255.0};
            // A seed of 10 becomes 3.7.
            BossGosma.pedaco(mc, pos, olho, raio, lava, semente * 0.37, "", calor);
        }

        /** Desenha a gosma do quadro, se algum pedaço foi aberto. */
        void fecharGosma() {
            if (!gosmaAberta) return;
            // Cleared before drawing, so a second call in the same frame does nothing.
            gosmaAberta = false;
            BossGosma.desenhar();
        }

        /**
         * O prato com a comida e, por cima, a cúpula de vidro com a borda. Com {@code cupula}
         * em 1 ela está fechada sobre o prato; abaixo disso sobe e inclina, e a comida aparece.
         */
        @Override
        public void prato(Vec3 pos, String itemId, float happiness, float cupula) {
            // Light is sampled half a block above pos and is full when there is no world. The food
            // itself always uses LIGHT.
            int luz = mc.f_91073_ == null ? LIGHT
                    : net.minecraft.client.renderer.LevelRenderer.m_109541_(mc.f_91073_, BlockPos.m_274561_(pos.f_82479_, pos.f_82480_ + 0.5, pos.f_82481_));
            net.minecraft.world.item.ItemStack comida = item(itemId);
            // The food appears only if the item exists and the dome is not fully closed.
            if (!comida.m_41619_() && cupula < 0.999f) {
                // A comida gira conforme o happiness.
                ps.m_85836_();
                ps.m_85837_(pos.f_82479_ - olho.f_82479_, pos.f_82480_ + 0.02 - olho.f_82480_, pos.f_82481_ - olho.f_82481_);
                // Turns happiness * 0.15 degrees, so happiness 100 gives 15 degrees.
                ps.m_252781_(Axis.f_252436_.m_252977_(happiness * 0.15f));
                ps.m_85837_(0, 0.5, 0); // o item fica acima do centro do prato
                mc.m_91291_().m_269128_(comida, net.minecraft.world.item.ItemDisplayContext.NONE,
                        LIGHT, net.minecraft.client.renderer.texture.OverlayTexture.f_118083_, ps, bs,
                        mc.f_91073_, 0);
                ps.m_85849_();
            }
            ps.m_85836_();
            ps.m_85837_(pos.f_82479_ - olho.f_82479_, pos.f_82480_ - olho.f_82480_, pos.f_82481_ - olho.f_82481_);
            com.mojang.blaze3d.vertex.VertexConsumer vc =
                    bs.m_6299_(net.minecraft.client.renderer.RenderType.m_110446_(com.dragonminez.champions.desafios.visual.render.DsMalhas.BRANCO));
            // O disco do prato: um prisma baixo.
            com.dragonminez.champions.desafios.visual.render.DsMalhas.prisma(vc, ps, 24, 0.50f, 0.46f,
                    0.0f, 0.05f, 0.0f, 0xB8C2CC, 0xD8DFE6, luz);
            // At cupula 0 or below the dome is not drawn at all.
            if (cupula > 0.001f) {
                // A cúpula sobe e inclina conforme a abertura.
                double baixo = 0.05 + (1.0f - cupula) * 0.50f;
                ps.m_85837_(0, baixo, 0);
                ps.m_252781_(Axis.f_252403_.m_252977_((1.0f - cupula) * 28.0f));
                // The dome and its rim share the same raise and tilt.
                cupula(vc, ps, 0.42f, 0.34f, 0xC9D3DE, luz);
                com.dragonminez.champions.desafios.visual.render.DsMalhas.prisma(vc, ps, 10, 0.05f, 0.035f,
                        0.34f, 0.42f, 0.0f, 0xE8EEF3, 0xF4F7FA, luz);
            }
            ps.m_85849_();
        }

        /** Meia esfera: o hemisfério de cima, com raio {@code r} no plano e {@code aro} na altura. */
        static void cupula(com.mojang.blaze3d.vertex.VertexConsumer vc, PoseStack ps, float r, float aro,
                            int cor, int light) {
            // 8 rings by 24 segments make 192 quads, or 768 vertices.
            final int aneis = 8;
            final int gomos = 24;
            for (int a = 0; a < aneis; a++) {
                // Latitude runs only from 0 to pi/2, giving the upper hemisphere.
                double l0 = Math.PI / 2 * a / aneis, l1 = Math.PI / 2 * (a + 1) / aneis;
                for (int s = 0; s < gomos; s++) {
                    double g0 = Math.PI * 2 * s / gomos, g1 = Math.PI * 2 * (s + 1) / gomos;
                    float[] pa = cp(l0, g0, r, aro), pb = cp(l0, g1, r, aro);
                    float[] pc = cp(l1, g1, r, aro), pd = cp(l1, g0, r, aro);
                    // Os anéis de baixo saem um pouco mais escuros.
                    int dobra = com.dragonminez.champions.desafios.visual.render.DsMalhas.escurece(
                            cor, 0.82f + 0.18f * (float) Math.sin(l0 + 0.3));
                    // Each cell is walked in the same order, keeping the winding consistent.
                    for (float[] p : new float[][] {pa, pd, pc, pb}) {
                        com.dragonminez.champions.desafios.visual.render.DsMalhas.solido(vc, ps, p[0], p[1], p[2],
                                p[0] / r, p[1] / aro, p[2] / r, dobra, light);
                    }
                }
            }
        }

        private static float[] cp(double lat, double lon, float r, float aro) {
            return new float[] {
                    (float) (Math.cos(lat) * Math.cos(lon) * r),
                    (float) (Math.sin(lat) * aro),
                    (float) (Math.cos(lat) * Math.sin(lon) * r)
            };
        }

        /** Luz máxima de bloco e de céu. */
        static final int LIGHT = 0x00F000F0;

        /** O item pelo id; sem namespace, usa o do mod. Itens inexistentes dão a pilha vazia. */
        static ItemStack item(String id) {
            return ITENS.computeIfAbsent(id == null ? "" : id, k -> {
                net.minecraft.resources.ResourceLocation rl =
                        net.minecraft.resources.ResourceLocation.m_135820_(k.contains(":") ? k : "dragonminez:" + k);
                net.minecraft.world.item.Item it = rl == null ? null
                        : net.minecraftforge.registries.ForgeRegistries.ITEMS.getValue(rl);
                // The registry's air result counts as a missing item.
                return it == null || it == net.minecraft.world.item.Items.f_41852_
                        ? ItemStack.f_41583_ : new ItemStack(it);
            });
        }
    }
}
