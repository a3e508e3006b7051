package com.dragonminez.champions.eventoaovivo.cliente;

import com.dragonminez.champions.combat.furia.client.FuriaCasca;
import com.dragonminez.champions.eventoaovivo.comum.EvMotor;
import com.dragonminez.champions.eventoaovivo.comum.EvRoteiro;
import com.dragonminez.champions.fight.client.FightAnimator;
import com.dragonminez.champions.fight.client.FightClock;
import com.dragonminez.client.gui.character.RaceSelectionScreen;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.lwjgl.opengl.GL11;

/**
 * O corpo dos guias do evento: um {@link RemotePlayer} fantasma, sem conexão, posto na cena só
 * para o desenho. A animação sai do {@link FightAnimator} (dono {@link #DONO}) e o corpo ganha um
 * contorno ciano próprio (a {@link Casca}).
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class EvGuiasCorpo {

    private EvGuiasCorpo() {}

    /** Dono dos clipes destes corpos no FightAnimator. */
    static final Object DONO = new Object();

    // ── estado ───────────────────────────────────────────────────────────────────────────────

    /** guia.id → o Corpo fantasma. Recriado se o mundo mudar. */
    private static final Map<String, Corpo> CORPOS = new HashMap<>();
    /** IDs de entidade falsos e negativos, para não colidir com entidades reais. */
    private static int proximoId = -2_000_000;
    /** O último clipe aplicado por id: o comando não é repetido à toa. */
    private static final Map<String, String> CLIPE = new HashMap<>();
    /** A última fase vista por id, para detectar saltos. */
    private static final Map<String, Double> TL = new HashMap<>();

    // ── o estágio de render ──────────────────────────────────────────────────────────────────

    private static PoseStack pose;
    private static float parcial;
    private static boolean falhou;

    @SubscribeEvent
    public static void estagio(RenderLevelStageEvent e) {
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) { return; }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || !EvCliente.ativo()) {
            // The release happens only while the map holds bodies, so later frames do nothing
            // here.
            if (!CORPOS.isEmpty()) { soltarTudo(); } // o evento acabou ou saiu do mundo: solta os corpos
            return;
        }
        EvMotor.Amostra amostra = EvCliente.amostra();
        EvRoteiro roteiro = EvCliente.roteiro();
        if (amostra == null || roteiro == null) { return; }
        if (EvPalcos.cobrindo()) { return; }

        boolean evento = EvCliente.naDimensaoDoEvento();
        if (!evento && !EvCompanheiros.ligado()) { return; }

        EvGuias.CORPO = EvGuiasCorpo::desenhar;
        pose = e.getPoseStack();
        parcial = e.getPartialTick();
        // pose is set only while this stage runs. The finally block clears it, so desenhar and
        // fantasma called at any other time return early.
        try {
            // Os guias só na dimensão do evento; os companheiros também fora dela.
            if (evento) { EvGuias.corpos(roteiro, amostra, parcial); }
            EvCompanheiros.noMundo(roteiro, amostra, parcial);
        } catch (RuntimeException erro) {
            aviso(erro);
        } finally {
            pose = null;
        }
    }

    /**
     * Only the first failure is logged. falhou is never cleared, so later errors stay silent.
     */
    static void aviso(RuntimeException erro) {
        if (!falhou) { EvCliente.LOG.warn("[EventoAoVivo] o corpo do guia não desenhou: {}", erro.toString()); }
        falhou = true;
    }

    // ── o caminho comum do mundo (guia) e do palco (companheiro) ─────────────────────────────

    /**
     * Desenha o corpo do {@code id} na posição {@code pos} relativa à origem do evento, virado a
     * {@code yaw}, tocando o clipe na fase {@code tl}, com o contorno ciano em {@code alfa}.
     */
    static void desenhar(String id, double[] pos, double yaw, String clipe, double tl,
                         double alfa, float pt) {
        // Bodies with alpha at or below 0.05 are not drawn at all.
        if (pose == null || pos == null || alfa <= 0.05) { return; }
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null || mc.f_91074_ == null) { return; }

        Corpo c = corpo(id, level, null);
        Vec3 o = EvVisual.origem(EvVisual.Quadro.EVENTO);
        double x = o.f_82479_ + pos[0];
        double y = o.f_82480_ + pos[1];
        double z = o.f_82481_ + pos[2];
        float r = (float) yaw;

        posicionar(c, x, y, z, r, mc);

        clipe(id, c, clipe, tl);

        Vec3 cam = mc.f_91063_.m_109153_().m_90583_();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        // Light is sampled one block above the feet.
        int luz = LevelRenderer.m_109541_(level, BlockPos.m_274561_(x, y + 1.0, z));
        // Each call here gets a new shell, whereas comContorno reuses CASCA_FANTASMA.
        Casca casca = new Casca();
        try {
            mc.m_91290_().m_114384_(c, x - cam.f_82479_, y - cam.f_82480_, z - cam.f_82481_, r, pt,
                    pose, new Fonte(buffers, casca), luz);
            // Buffers are flushed on both paths, so a failed draw leaves no pending batch behind.
            buffers.m_109911_();
        } catch (RuntimeException erro) {
            buffers.m_109911_();
            aviso(erro);
            return;
        }
        // Alpha is capped at 1.
        casca.desenhar(Math.min(1.0, alfa));
    }

    /**
     * O Corpo fantasma do {@code id}, criado com um ID negativo e recriado se o mundo mudou.
     * {@code raca} não-nula aplica essa raça ao corpo novo.
     */
    static Corpo corpo(String id, ClientLevel level, String racaCasting) {
        Corpo c = CORPOS.get(id);
        // A body belongs to one level. When the level changes, the old body's clip is stopped and
        // its capability invalidated. Its clip and phase records are also dropped, so the new body
        // plays from scratch.
        if (c == null || c.m_9236_() != level) {
            if (c != null) {
                FightAnimator.stop(c.m_19879_(), DONO, FightClock.tick());
                c.soltar();
                CLIPE.remove(id);
                TL.remove(id);
            }
            // The UUID is name-based, so the same id always yields the same UUID across
            // recreations.
            UUID u = UUID.nameUUIDFromBytes(("dragonminez-evento-guia:" + id)
                    .getBytes(StandardCharsets.UTF_8));
            c = new Corpo(level, new GameProfile(u, "guia"));
            // Ids start at -2,000,000 and only decrease. Each new body takes a fresh id, and none
            // is reused.
            c.m_20234_(proximoId--);
            // The race is applied only when the body is created. Later calls with another race
            // leave an existing body unchanged.
            if (racaCasting != null) { c.raca(racaCasting); }
            CORPOS.put(id, c);
        }
        return c;
    }

    /**
     * Põe o corpo em {@code (x, y, z)} virado a {@code r}, com as posições e rotações antigas
     * iguais (sem interpolação) e a vida cheia.
     */
    static void posicionar(Corpo c, double x, double y, double z, float r, Minecraft mc) {
        // Current and previous positions and rotations are made equal, so interpolating with the
        // partial tick adds no motion between frames.
        c.m_6034_(x, y, z);
        c.f_19854_ = x;
        c.f_19855_ = y;
        c.f_19856_ = z;
        c.f_19790_ = x;
        c.f_19791_ = y;
        c.f_19792_ = z;
        c.m_146922_(r);
        c.f_19859_ = r;
        c.f_20883_ = r;
        c.f_20884_ = r;
        c.f_20885_ = r;
        c.f_20886_ = r;
        c.m_146926_(0.0F);
        c.f_19860_ = 0.0F;
        if (mc.f_91074_ != null) { c.f_19797_ = mc.f_91074_.f_19797_; }
        // Health is only ever raised, never lowered.
        if (c.m_21223_() < c.m_21233_()) { c.m_21153_(c.m_21233_()); }
    }

    /**
     * Desenha o corpo do {@code id} na posição de mundo {@code w}, virado a {@code yaw} e girado
     * por {@code giro} em torno de {@code pivo}, tocando o clipe na fase {@code tl}.
     */
    static void fantasma(String id, String raca, Vec3 w, double yaw, double[] giro, double[] pivo,
                         String clipe, double tl, float pt) {
        if (pose == null || w == null) { return; }
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null || mc.f_91074_ == null) { return; }
        Corpo c = corpo(id, level, raca);
        float r = (float) yaw;
        posicionar(c, w.f_82479_, w.f_82480_, w.f_82481_, r, mc);
        clipe(id, c, clipe, tl);
        Vec3 cam = mc.f_91063_.m_109153_().m_90583_();
        int luz = LevelRenderer.m_109541_(level, BlockPos.m_274561_(w.f_82479_, w.f_82480_ + 1.0, w.f_82481_));
        // Inside the event dimension, the sampled light is passed through luzDoPalco.
        if (EvCliente.naDimensaoDoEvento()) { luz = EvMarionete.luzDoPalco(luz); }
        double x = w.f_82479_ - cam.f_82479_, y = w.f_82480_ - cam.f_82480_, z = w.f_82481_ - cam.f_82481_;

        // O giro vai numa camada própria da pose, desfeita depois do desenho.
        pose.m_85836_();
        try {
            EvMarionete.girar(pose, x, y, z, yaw, giro, pivo);
            comContorno(c, x, y, z, r, pt, pose, luz);
        } finally {
            pose.m_85849_();
        }
    }

    /**
     * Desenha o corpo na origem da {@code ps} dada, com luz máxima, posto no lugar do jogador
     * local para o estado da entidade.
     */
    static void fantasmaNoPalco(String id, String raca, PoseStack ps, float yaw, String clipe, double tl, float pt) {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null || mc.f_91074_ == null) { return; }
        Corpo c = corpo(id, level, raca);
        Vec3 pe = mc.f_91074_.m_20182_();
        posicionar(c, pe.f_82479_, pe.f_82480_, pe.f_82481_, yaw, mc);
        clipe(id, c, clipe, tl);
        comContorno(c, 0.0, 0.0, 0.0, yaw, pt, ps, 0xF000F0);
    }

    /**
     * Desenha o corpo sem sombra, capturando a casca, e depois o contorno. A opção de sombras do
     * jogo é restaurada ao fim.
     */
    static void comContorno(Corpo c, double x, double y, double z, float yaw, float pt, PoseStack ps, int luz) {
        Minecraft mc = Minecraft.m_91087_();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        EntityRenderDispatcher d = mc.m_91290_();
        // The shared shell is reset rather than reallocated, and its array keeps any growth. A
        // call made while another is still drawing would reset the same shell.
        Casca casca = CASCA_FANTASMA;
        casca.count = 0;
        // Shadows are off for this draw. The finally block sets them back from the game option,
        // even when drawing throws.
        d.m_114468_(false);
        try {
            EvMarionete.semMarionete(() ->
                    d.m_114384_(c, x, y, z, yaw, pt, ps, new Fonte(buffers, casca), luz));
            buffers.m_109911_();
        } catch (RuntimeException erro) {
            buffers.m_109911_();
            aviso(erro);
            return;
        } finally {
            d.m_114468_(mc.f_91066_.m_231818_().m_231551_());
        }
        casca.desenhar(1.0);
    }

    /**
     * Aplica o clipe na fase {@code tl}. Sem clipe, ou com clipe "ev." desligado, cai em
     * "base.idle". O comando só é refeito se o clipe mudar ou a fase saltar mais de meio segundo.
     */
    static void clipe(String id, Corpo c, String clipe, double tl) {
        if (clipe == null || clipe.isEmpty() || (clipe.startsWith("ev.") && !EvCorpo.clipesEv)) {
            clipe = "base.idle";
        }
        String atual = CLIPE.get(id);
        Double tAnt = TL.get(id);
        // The phase is multiplied by 20 for ticks below, so 0.5 is ten ticks. A change in either
        // direction counts: going from 3.0 to 3.6 replays the clip, while going from 3.0 to 3.4
        // does not.
        boolean salto = tAnt != null && Math.abs(tl - tAnt) > 0.5;
        // The phase is stored on every call, so the jump test compares against the previous frame,
        // not against the last replay.
        TL.put(id, tl);
        if (clipe.equals(atual) && !salto) { return; }
        FightAnimator.Clip k = FightAnimator.clip(clipe, EvCorpo.laco(clipe), atual == null ? 2 : 3);
        // An offset of half a tick or less (tl ≤ 0.025) plays from the start. Otherwise, for
        // example, tl = 1.5 starts 30 ticks in.
        if (tl * 20.0 > 0.5) { k = k.at((float) (tl * 20.0)); }
        FightAnimator.play(c.m_19879_(), DONO, 45, FightClock.tick(), k);
        CLIPE.put(id, clipe);
    }

    static void soltarTudo() {
        for (Corpo c : CORPOS.values()) {
            FightAnimator.stop(c.m_19879_(), DONO, FightClock.tick());
            c.soltar();
        }
        // After each body is stopped, the owner's clips are released as a whole and every per-id
        // record is cleared. The next body for any id then starts fresh.
        FightAnimator.release(DONO);
        CORPOS.clear();
        CLIPE.clear();
        TL.clear();
    }

    // ── a casca do contorno ──────────────────────────────────────────────────────────────────

    static final float[] CIANO = {0.37F, 0.96F, 1.0F};
    private static final BufferBuilder CASCA_B = new BufferBuilder(65536);

    /**
     * O contorno ciano: guarda a posição e a normal de cada vértice capturado do corpo e desenha
     * uma casca empurrada ao longo da normal, atrás do corpo.
     */
    static final class Casca {
        /**
         * The array doubles from 12,288 floats up to 393,216 (65,536 vertices). Once it reaches
         * that size, further vertices are dropped silently.
         */
        float[] vertices = new float[12_288]; // 2048 vértices × 6 floats (posição + normal)
        int count;

        void vertice(float x, float y, float z, float nx, float ny, float nz) {
            if ((count + 1) * 6 > vertices.length) {
                if (vertices.length >= 393_216) { return; }
                vertices = Arrays.copyOf(vertices, vertices.length * 2);
            }
            int i = count * 6;
            vertices[i] = x; vertices[i + 1] = y; vertices[i + 2] = z;
            vertices[i + 3] = nx; vertices[i + 4] = ny; vertices[i + 5] = nz;
            count++;
        }

        /** Espessura do contorno em pixels de tela, convertida para o mundo pela distância e pela
         *  projeção. */
        static final float ESPESSURA_TELA = 2.5F;

        void desenhar(double alfa) {
            // Vertices are taken four at a time, and a trailing incomplete group is left out.
            int quads = count / 4;
            if (quads == 0) { return; }
            Minecraft mc = Minecraft.m_91087_();
            float m11 = Math.abs(RenderSystem.getProjectionMatrix().m11());
            int h = mc.m_91385_() != null ? mc.m_91385_().f_83916_ : mc.m_91268_().m_85442_();
            BufferBuilder b = CASCA_B;
            // The builder is shared. A batch left open by an earlier draw is ended and dropped
            // first, so the new one can begin.
            if (b.m_85732_()) { b.m_231175_().m_231200_(); }
            b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
            float a = (float) alfa;
            for (int q = 0; q < quads * 4; q++) {
                int i = q * 6;
                float x = vertices[i], y = vertices[i + 1], z = vertices[i + 2];
                float d = (float) Math.max(0.05, Math.sqrt(x * x + y * y + z * z));
                // Thickness in world units grows with distance so the outline stays about 2.5
                // pixels on screen. For example, with a 1080-pixel-high target, m11 = 1.43 and a
                // vertex 5 blocks away: 2.5 × 5 / (540 × 1.43) ≈ 0.016 blocks.
                float esp = ESPESSURA_TELA * d / Math.max(1.0F, h * 0.5F * m11);
                float px = x + vertices[i + 3] * esp, py = y + vertices[i + 4] * esp,
                        pz = z + vertices[i + 5] * esp;
                // Afasta um pouco da câmera, mais quanto mais perto.
                float dd = (float) Math.max(0.05, Math.sqrt(px * px + py * py + pz * pz));
                // The vertices are in camera space, so scaling by k moves each one along its view
                // ray. At 1 block k = 1.35, and at 7 blocks it is about 1.05. This keeps the shell
                // behind the body it outlines.
                float k = 1.0F + 0.35F / dd;
                b.m_5483_(px * k, py * k, pz * k)
                        .m_85950_(CIANO[0], CIANO[1], CIANO[2], a).m_5752_();
            }
            // Os vértices já estão em espaço-câmera: a model-view fica limpa durante o desenho.
            PoseStack mv = RenderSystem.getModelViewStack();
            // Pushed and reset to identity here. The finally block pops it and reapplies it.
            mv.m_85836_();
            mv.m_166856_();
            RenderSystem.applyModelViewMatrix();
            try {
                RenderSystem.setShader(GameRenderer::m_172811_);
                RenderSystem.enableBlend();
                RenderSystem.defaultBlendFunc();
                RenderSystem.enableDepthTest();
                // The shell is depth-tested but writes no depth, so it cannot hide anything drawn
                // after it.
                RenderSystem.depthMask(false);
                // Cull das faces da frente: só o lado de trás da casca aparece, em volta do corpo.
                RenderSystem.enableCull();
                GL11.glCullFace(GL11.GL_FRONT);
                BufferUploader.m_231202_(b.m_231175_());
            } finally {
                GL11.glCullFace(GL11.GL_BACK);
                // If the upload threw, the open batch is ended and dropped here so the next draw
                // starts clean. Cull face, depth writes, blend and the model-view are put back on
                // every path.
                if (b.m_85732_()) { b.m_231175_().m_231200_(); }
                RenderSystem.depthMask(true);
                RenderSystem.disableBlend();
                mv.m_85849_();
                RenderSystem.applyModelViewMatrix();
            }
        }
    }

    /** A casca reusada pelos desenhos de {@link #comContorno}. */
    static final Casca CASCA_FANTASMA;

    /** Envolve a fonte real: os tipos de quads no formato de entidade aceitos pelo
     *  {@link FuriaCasca} também são copiados para a casca. */
    record Fonte(MultiBufferSource base, Casca casca) implements MultiBufferSource {
        @Override
        public VertexConsumer m_6299_(RenderType tipo) {
            VertexConsumer v = base.m_6299_(tipo);
            // Only quad types in the entity vertex format whose names FuriaCasca accepts are
            // copied. Everything else goes straight to the real source.
            if (tipo != null && tipo.m_173186_() == VertexFormat.Mode.QUADS
                    && tipo.m_110508_() == DefaultVertexFormat.f_85812_
                    && FuriaCasca.aceitaNome(tipo.toString())) {
                return new Copia(v, casca);
            }
            return v;
        }
    }

    /**
     * Repassa tudo à fonte real e guarda a posição e a normal de cada vértice na casca.
     */
    static final class Copia implements VertexConsumer {
        final VertexConsumer base;
        final Casca casca;
        /**
         * ny starts at 1, so a vertex sent without a normal is pushed straight up.
         */
        float x, y, z, nx, ny = 1.0F, nz;

        Copia(VertexConsumer base, Casca casca) {
            this.base = base;
            this.casca = casca;
        }

        @Override public VertexConsumer m_5483_(double x, double y, double z) {
            base.m_5483_(x, y, z); this.x = (float) x; this.y = (float) y; this.z = (float) z;
            return this;
        }
        @Override public VertexConsumer m_6122_(int r, int g, int b, int a) {
            base.m_6122_(r, g, b, a); return this;
        }
        @Override public VertexConsumer m_7421_(float u, float v) { base.m_7421_(u, v); return this; }
        @Override public VertexConsumer m_7122_(int u, int v) { base.m_7122_(u, v); return this; }
        @Override public VertexConsumer m_7120_(int u, int v) { base.m_7120_(u, v); return this; }
        @Override public VertexConsumer m_5601_(float x, float y, float z) {
            base.m_5601_(x, y, z); nx = x; ny = y; nz = z; return this;
        }
        /**
         * A vertex is recorded when it ends, using the last position and normal set on this
         * wrapper. Colour, texture and light are not kept.
         */
        @Override public void m_5752_() {
            base.m_5752_();
            casca.vertice(x, y, z, nx, ny, nz);
        }
        /**
         * This all-in-one call records its own arguments directly, without using or changing the
         * stored fields.
         */
        @Override public void m_5954_(float x, float y, float z, float r, float g, float b, float a,
                                      float u, float v, int ou, int lu, float nx, float ny, float nz) {
            base.m_5954_(x, y, z, r, g, b, a, u, v, ou, lu, nx, ny, nz);
            casca.vertice(x, y, z, nx, ny, nz);
        }
        /**
         * These two are only forwarded, and nothing is recorded.
         */
        @Override public void m_7404_(int r, int g, int b, int a) { base.m_7404_(r, g, b, a); }
        @Override public void m_141991_() { base.m_141991_(); }
    }

    static {
        // Liga o desenho deste arquivo no gancho do EvGuias.
        EvGuias.CORPO = EvGuiasCorpo::desenhar;
        CASCA_FANTASMA = new Casca();
    }

    // ── o Corpo ──────────────────────────────────────────────────────────────────────────────

    static final class Corpo extends RemotePlayer {
        private final StatsData dados = new StatsData(this);
        private final LazyOptional<StatsData> cap = LazyOptional.of(() -> dados);

        Corpo(ClientLevel level, GameProfile perfil) {
            super(level, perfil);
            // Failures while setting up the stats are ignored, and the body is still built.
            try {
                // Estado mínimo de um personagem criado e vivo, parado.
                dados.getStatus().setHasCreatedCharacter(true);
                dados.getStatus().setAlive(true);
                dados.getStatus().setActionCharging(false);
                dados.getStatus().setBlocking(false);
            } catch (RuntimeException ignorado) { }
            m_20124_(Pose.STANDING);
            m_6853_(true);
            m_6210_();
        }

        void soltar() {
            // Invalidating the capability tells its holders it is gone. Errors are ignored.
            try { cap.invalidate(); } catch (RuntimeException ignorado) { }
        }

        /** Aplica a raça {@code r} ao corpo, se ela estiver entre as raças carregadas. */
        void raca(String r) {
            try {
                List<String> racas = ConfigManager.getLoadedRaces();
                // An unknown race, a null one, or a missing race list leaves the body as it is.
                if (r == null || racas == null || !racas.contains(r)) { return; }
                RaceSelectionScreen.aplicarRaca(dados.getCharacter(), r, false);
                m_6210_();
            } catch (RuntimeException ignorado) { }
        }

        public boolean m_6052_() {
            return false;
        }

        // O StatsData próprio do corpo; nulo enquanto o construtor do pai ainda roda.
        @Override
        public @NotNull <T> LazyOptional<T> getCapability(@NotNull Capability<T> capability, @Nullable Direction side) {
            if (capability == StatsCapability.INSTANCE) {
                return cap == null ? LazyOptional.empty() : cap.cast();
            }
            return super.getCapability(capability, side);
        }
    }
}
