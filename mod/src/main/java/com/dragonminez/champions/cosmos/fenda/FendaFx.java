/*
 * Draws the rift effect on the client as part of world rendering, using Forge render-stage events.
 * Each handled stage rebuilds LISTA from every registered Fonte. preparar then sets each
 * instance's distance and on-screen flag, and refreshes the shared PV matrix. After that the stage
 * runs its pass through the one lazily built FendaDesenho: a colour-masked hole pass after
 * entities, a hole-and-shards pass over a copy of the scene after the sky, a matrix snapshot after
 * particles, and the light, bloom and composite pass after the level. Every drawing path ends in
 * restaurar, and any runtime failure sets falhou, which stops all later drawing.
 */
package com.dragonminez.champions.cosmos.fenda;

import com.dragonminez.champions.client.ChampionsBlend;
import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.champions.fight.client.FightScreen;
import com.dragonminez.client.render.util.IrisCompat;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferUploader;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL32;
import org.lwjgl.opengl.GL33;
import org.slf4j.LoggerFactory;

@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class FendaFx {
    private FendaFx() {
    }

    /**
     * Four packed 0xRRGGBB colours for one rift; the constructor turns three of them into linear
     * floats, and fundo is not read in this class.
     */
    public record Cor(int brilho, int claro, int fundo, int raio) {
        public static final Cor VAZIO = new Cor(0xA78BFF, 0xE2DAFF, 0x0B0716, 0xC9B8FF);
    }

    /**
     * One rift in the world. Its geometry (FendaVidro) is built on a background thread from the
     * constructor, and every draw path checks pronta() before it touches vidro, malhas or rede.
     */
    public static final class Instancia {
        public final String id;
        /**
         * Center in world coordinates; cobre and preparar subtract the eye from it, and quadroDe
         * subtracts it in double before narrowing to float, which keeps precision at large
         * coordinates.
         */
        public final double[] c;
        /**
         * x and y are the in-plane axes and z is the plane normal, as cobre's intersection math
         * uses them; quadroDe hands these arrays to the frame by reference.
         */
        public final double[] x;
        public final double[] y;
        public final double[] z;
        /**
         * Size scale: cobre's hit radius is 0.62 * L, and preparar's culling radius is 1.8 or 5
         * times L.
         */
        public final double L;
        public final int semente;
        public final float[] brilho;
        public final float[] claro;
        public final float[] raio;
        public final boolean janela;
        /**
         * Largest value across drawn instances becomes Tela.forcaBloom in luz; the starting value
         * of 1.0 matches the reset there.
         */
        public double bloom = 1.0;
        public double[] sol = {0, 1, 0};
        public final FendaEstado estado = new FendaEstado();
        public Extra extra;

        /**
         * Cleared once consumed or failed, so a completed future is joined at most once.
         */
        private CompletableFuture<FendaVidro> futuro;
        private FendaVidro vidro;
        private FendaDesenho.Malhas malhas;
        private FendaRede rede;
        /**
         * Per-instance frame reused every draw; quadroDe overwrites all the fields it sets before
         * each pass.
         */
        private final FendaDesenho.Quadro q = new FendaDesenho.Quadro();
        /**
         * Edge trigger for the impact effect: cleared when it fires and re-armed only after
         * estado.disparaImpacto goes false, so a held trigger fires once.
         */
        private boolean impactoArmado = true;
        /**
         * Frames left in the impact flash; luz counts it down from 2.
         */
        private int impactoQuadros;
        private double distancia;
        private boolean naTela;

        public Instancia(String id, double[] c, double[] x, double[] y, double[] z,
                         double L, int semente, Cor cor, boolean janela) {
            this.id = id;
            this.c = c;
            this.x = x;
            this.y = y;
            this.z = z;
            this.L = L;
            this.semente = semente;
            this.janela = janela;
            this.brilho = linear(cor.brilho);
            this.claro = linear(cor.claro);
            this.raio = linear(cor.raio);
            // The geometry build starts at once on the common pool, so construction never blocks
            // the render thread.
            this.futuro = CompletableFuture.supplyAsync(() -> FendaVidro.de(semente, L));
        }

        /**
         * Non-blocking poll: joins the future only when it is already done. On failure it logs,
         * and because futuro is nulled in finally while vidro stays null, every later call returns
         * false without retrying.
         */
        public boolean pronta() {
            if (vidro == null && futuro != null && futuro.isDone()) {
                try {
                    vidro = futuro.join();
                } catch (RuntimeException e) {
                    LoggerFactory.getLogger("DMZ/Invasao").warn("vidro da fenda indisponível", e);
                } finally {
                    futuro = null;
                }
            }
            return vidro != null;
        }

        public double distancia() {
            return distancia;
        }

        public boolean naTela() {
            return naTela;
        }
    }

    /**
     * Per-instance hook called from luz: luz(...) runs while the light batches are being filled,
     * before compositing, and depois(...) runs after the composite for near, on-screen instances.
     */
    public interface Extra {
        void luz(Passe p);

        default void depois(Passe p) {
        }
    }

    /**
     * Supplier queried at every handled render stage; it appends the currently open rifts to the
     * given list, which has been cleared beforehand.
     */
    public interface Fonte {
        void abertas(List<Instancia> saida);
    }

    /**
     * Single shared object reused for every Extra callback; its fields are overwritten on each luz
     * call, so an Extra must not keep it past the callback.
     */
    public static final class Passe {
        public FendaDesenho d;
        public FendaRede.Lotes lotes;
        public Matrix4f pv;
        public Matrix4f vista;
        public Matrix4f proj;
        public double[] olho;
        public double[] dirX;
        public double[] dirY;
        public double porPx;
        public Instancia i;
    }

    /**
     * Registration only, with no removal; the copy-on-write list lets sources be added while a
     * render stage is iterating it.
     */
    public static void fonte(Fonte f) {
        FONTES.add(f);
    }

    private static final List<Fonte> FONTES = new CopyOnWriteArrayList<>();
    /**
     * Created once by garantir and shared by all passes; it stays null until the first drawing
     * stage finds a rift near enough.
     */
    private static FendaDesenho desenho;
    /**
     * Latched failure flag: once set by falhar, oclusao, estagio, garantir and disponivel all stop
     * early for the rest of the session.
     */
    private static boolean falhou;
    private static boolean avisou;

    /**
     * Routes FendaGl.Estado calls through RenderSystem and GlStateManager instead of raw GL, so
     * the game's tracked GL state follows the changes the rift passes make.
     */
    private static final class EstadoJogo implements FendaGl.Estado {
        @Override
        public void semMistura() {
            RenderSystem.disableBlend();
        }

        @Override
        public void mistura(int origemRgb, int destinoRgb, int origemAlfa, int destinoAlfa) {
            RenderSystem.enableBlend();
            RenderSystem.blendFuncSeparate(origemRgb, destinoRgb, origemAlfa, destinoAlfa);
        }

        @Override
        public void profundidade(boolean teste, boolean escrita, int funcao) {
            if (teste) RenderSystem.enableDepthTest();
            else RenderSystem.disableDepthTest();
            RenderSystem.depthMask(escrita);
            RenderSystem.depthFunc(funcao);
        }

        @Override
        public void recorteFaces(boolean ativo) {
            if (ativo) RenderSystem.enableCull();
            else RenderSystem.disableCull();
        }

        @Override
        public void mascaraCor(boolean r, boolean g, boolean b, boolean a) {
            RenderSystem.colorMask(r, g, b, a);
        }

        @Override
        public void programa(int programa) {
            GlStateManager._glUseProgram(programa);
        }

        @Override
        public void textura(int unidade, int textura) {
            // unidade is an offset from GL_TEXTURE0, so 0 selects the first texture unit.
            RenderSystem.activeTexture(GL13.GL_TEXTURE0 + unidade);
            RenderSystem.bindTexture(textura);
        }

        @Override
        public void framebuffer(int framebuffer) {
            GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, framebuffer);
        }

        @Override
        public void viewport(int x, int y, int largura, int altura) {
            RenderSystem.viewport(x, y, largura, altura);
        }

        @Override
        public void vao(int vao) {
            GlStateManager._glBindVertexArray(vao);
        }

        @Override
        public void buffer(int buffer) {
            GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, buffer);
        }
    }

    /**
     * Frees the instance's GPU meshes and drops its network; both are rebuilt lazily the next time
     * the instance is drawn.
     */
    public static void apagar(Instancia i) {
        if (i.malhas != null) {
            i.malhas.apagar();
            i.malhas = null;
        }
        i.rede = null;
    }

    /**
     * Hands the drawer's render targets back; it does nothing if the drawer was never created.
     */
    public static void soltar() {
        if (desenho != null)
            desenho.soltarAlvos();
    }

    /**
     * False for null, after a latched failure, or while the geometry is not built yet; a runtime
     * exception from pronta is logged and counted as unavailable.
     */
    public static boolean disponivel(Instancia i) {
        if (i == null || falhou) return false;
        try {
            return i.pronta();
        } catch (RuntimeException e) {
            i.futuro = null;
            LoggerFactory.getLogger("DMZ/Invasao").warn(
                    "Fenda da abertura indisponível; usando palco legado", e);
            return false;
        }
    }

    /**
     * Draws one rift into alvo outside the stage events. It returns false when the caller should
     * fall back (not ready, drawer unavailable or a draw failure), and true when the rift was
     * handled, which includes the case where preparar found it off screen and nothing was drawn.
     */
    public static boolean desenharCenario(RenderTarget alvo, Instancia fenda,
                                          Matrix4f vista, Matrix4f proj,
                                          double[] olho, boolean shaderPackInUse) {
        if (!disponivel(fenda) || !garantir()) return false;

        // preparar also sets fenda.distancia, fenda.naTela and the shared PV, so it must run
        // before the passes below.
        if (!preparar(fenda, new Vec3(olho[0], olho[1], olho[2]), vista, proj))
            return true;

        Matrix4f pv = new Matrix4f(proj).mul(vista);

        try {
            FendaDesenho d = desenho;
            // Without a shader pack the scene is copied first, so the shard pass can sample it
            // through texCopia(true); with a pack only the light pass runs.
            if (!shaderPackInUse) {
                d.alvos(alvo.f_83915_, alvo.f_83916_, alvo.m_83980_());
                d.copiar(alvo.f_83920_, true);
                alvo.m_83947_(true);
                quadroDe(fenda, olho);
                if (fenda.malhas == null)
                    fenda.malhas = new FendaDesenho.Malhas(fenda.vidro);
                GL11.glEnable(GL32.GL_DEPTH_CLAMP);
                d.estado().recorteFaces(false);
                d.buraco(fenda.malhas, fenda.q, fenda.estado, pv, 1,
                        fenda.janela ? ceuTextura() : 0);
                d.cacos(fenda.malhas, fenda.q, fenda.estado, pv, true, d.texCopia(true));
                d.fimDosPasses();
            }
            // composita is false here, so the Tela fields stay at their neutral reset and only
            // bloom strength and the light batches affect the result.
            luz(alvo, shaderPackInUse, olho, vista, proj, List.of(fenda), false);
            return true;
        } catch (RuntimeException e) {
            falhar(e);
            return false;
        } finally {
            // Runs even after a failure, so the game's GL state is restored on every exit.
            restaurar(alvo);
        }
    }

    /**
     * Builds the drawer on first use. Shader sources are read as UTF-8 from
     * dragonminez:shaders/fenda/<nome>, and a read or compile failure latches falhou, so
     * construction is attempted at most until it fails once.
     */
    private static boolean garantir() {
        if (desenho != null) return true;
        if (falhou) return false;
        try {
            FendaGl.Fonte fonte = nome -> {
                ResourceLocation id = ResourceLocation.fromNamespaceAndPath(
                        "dragonminez", "shaders/fenda/" + nome);
                try (InputStream in = Minecraft.m_91087_().m_91098_().m_215593_(id).m_215507_()) {
                    return new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            };
            desenho = new FendaDesenho(new EstadoJogo(), fonte);
            return true;
        } catch (IOException | RuntimeException e) {
            falhar(e);
            return false;
        }
    }

    /**
     * Logs only the first failure; later ones just keep falhou set.
     */
    private static void falhar(Exception e) {
        falhou = true;
        if (!avisou) {
            avisou = true;
            LoggerFactory.getLogger("DMZ/Bosses").error("a fenda não pôde desenhar: {}", e.toString());
        }
    }

    /**
     * Runs at the highest priority after entities. For non-window rifts within LONGE_SO_SPRITE it
     * draws the hole with colour writes off, which leaves the colour buffer unchanged while the
     * pass's other buffer writes still happen.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void oclusao(RenderLevelStageEvent evt) {
        if (evt.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES)
            return;
        if (FONTES.isEmpty() || falhou)
            return;
        if (IrisCompat.isRenderingShadowPass())
            return;
        // LISTA is shared with estagio and cobre; refilling it here means cobre sees this stage's
        // rifts.
        LISTA.clear();
        for (Fonte f : FONTES)
            f.abertas(LISTA);
        if (LISTA.isEmpty())
            return;

        Vec3 olho = evt.getCamera().m_90583_();
        Matrix4f vista = new Matrix4f(evt.getPoseStack().m_85850_().m_252922_());
        boolean algumaPerto = false;
        // Every instance is prepared, not only the first near one, because later loops read each
        // instance's naTela and distancia.
        for (Instancia i : LISTA)
            if (preparar(i, olho, vista, evt.getProjectionMatrix()) && i.distancia <= LONGE_SO_SPRITE)
                algumaPerto = true;
        if (!algumaPerto || !garantir())
            return;

        RenderTarget alvo = Minecraft.m_91087_().m_91385_();
        try {
            FendaDesenho d = desenho;
            d.alvos(alvo.f_83915_, alvo.f_83916_, alvo.m_83980_());
            alvo.m_83947_(true);
            // PV was last written by preparar from this event's view and projection; a copy is
            // taken so later preparar calls cannot change it mid-pass.
            Matrix4f pv = new Matrix4f(PV);
            double[] olhoArr = {olho.f_82479_, olho.f_82480_, olho.f_82481_};
            for (Instancia i : LISTA) {
                if (i.janela || !i.pronta() || !i.naTela || i.distancia > LONGE_SO_SPRITE)
                    continue;
                if (i.malhas == null)
                    i.malhas = new FendaDesenho.Malhas(i.vidro);
                quadroDe(i, olhoArr);
                GL11.glEnable(GL32.GL_DEPTH_CLAMP);
                d.estado().recorteFaces(false);
                // The mask is restored in finally, so a throwing hole pass still leaves colour
                // writes enabled for the rest of the frame.
                d.estado().mascaraCor(false, false, false, false);
                try {
                    d.buraco(i.malhas, i.q, i.estado, pv, 1,
                            i.janela ? ceuTextura() : 0);
                } finally {
                    d.estado().mascaraCor(true, true, true, true);
                }
                d.fimDosPasses();
            }
        } catch (RuntimeException e) {
            falhar(e);
        } finally {
            restaurar(alvo);
        }
    }

    // True when the segment from the eye (ox, oy, oz) towards the point crosses the disc of an open rift.
    public static boolean cobre(double px, double py, double pz, double porDist,
                                double ox, double oy, double oz) {
        // Intersects the eye-to-point segment with each rift's plane. denom = r·z, and t = (c −
        // o)·z / denom gives the crossing along the segment. The hit, relative to c, is projected
        // onto x and y and compared against 0.62L plus a margin that grows with t. Example: eye at
        // the origin, point (0,0,10), z = (0,0,1), c = (0,0,5), L = 10, porDist = 1: denom = 10, t
        // = 0.5, the hit is at distance 0 from c, radius 6.2, margin 0.5, so it returns true.
        for (Instancia i : LISTA) {
            FendaEstado st = i.estado;
            // Skips rifts whose estado marks them as closed or nearly collapsed, and those without
            // a center.
            if (st.dtR < 0 || st.colapso > 0.98 || i.c == null)
                continue;
            double rx = px - ox;
            double ry = py - oy;
            double rz = pz - oz;
            // A segment almost parallel to the plane gives denom near zero; it is skipped to avoid
            // dividing by it.
            double denom = rx * i.z[0] + ry * i.z[1] + rz * i.z[2];
            if (Math.abs(denom) < 1.0e-6)
                continue;
            double cx = i.c[0] - ox;
            double cy = i.c[1] - oy;
            double cz = i.c[2] - oz;
            if (Math.sqrt(cx * cx + cy * cy + cz * cz) > LONGE_SO_SPRITE)
                continue;

            double t = (cx * i.z[0] + cy * i.z[1] + cz * i.z[2]) / denom;
            // t <= 0 puts the plane behind the eye; t > 1 puts it behind the point.
            if (t <= 0 || t > 1)
                continue;
            double hx = ox + rx * t - i.c[0];
            double hy = oy + ry * t - i.c[1];
            double hz = oz + rz * t - i.c[2];
            double x = hx * i.x[0] + hy * i.x[1] + hz * i.x[2];
            double y = hx * i.y[0] + hy * i.y[1] + hz * i.y[2];
            double raio = 0.62 * i.L;
            // The margin is only accepted while it stays within twice the radius; beyond that the
            // rift is ignored for this point.
            double margem = porDist * t;
            if (margem <= 2 * raio && Math.sqrt(x * x + y * y) < raio + margem)
                return true;
        }
        return false;
    }

    /**
     * Handles three stages in a fixed order each frame. AFTER_SKY draws the hole and shards
     * (skipped under a shader pack), AFTER_PARTICLES only stores the view and projection, and
     * AFTER_LEVEL uses those stored matrices for the light pass.
     */
    @SubscribeEvent
    public static void estagio(RenderLevelStageEvent evt) {
        if (FONTES.isEmpty())
            return;
        RenderLevelStageEvent.Stage fase = evt.getStage();
        if (fase != RenderLevelStageEvent.Stage.AFTER_SKY
                && fase != RenderLevelStageEvent.Stage.AFTER_PARTICLES
                && fase != RenderLevelStageEvent.Stage.AFTER_LEVEL)
            return;
        // The list is rebuilt before the falhou check, so cobre keeps seeing the open rifts even
        // after drawing has been disabled.
        LISTA.clear();
        for (Fonte f : FONTES)
            f.abertas(LISTA);
        if (LISTA.isEmpty() || falhou)
            return;
        if (IrisCompat.isRenderingShadowPass())
            return;
        boolean shaderPack = IrisCompat.isShaderPackInUse();

        if (fase == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            VISTA.set(evt.getPoseStack().m_85850_().m_252922_());
            PROJ.set(evt.getProjectionMatrix());
            temMatrizes = true;
            return;
        }

        // With a shader pack the sky-stage pass is skipped; luz instead draws the hole and shards
        // itself in its shader-pack branch.
        if (fase == RenderLevelStageEvent.Stage.AFTER_SKY && shaderPack)
            return;

        Vec3 olho = evt.getCamera().m_90583_();
        RenderTarget alvo = Minecraft.m_91087_().m_91385_();

        // AFTER_LEVEL needs matrices stored by this frame's AFTER_PARTICLES; temMatrizes is
        // cleared after each use, so stale matrices from an earlier frame are never reused.
        if (fase == RenderLevelStageEvent.Stage.AFTER_LEVEL && !temMatrizes)
            return;

        boolean algumaPerto = false;
        for (Instancia i : LISTA) {
            // The sky stage culls with a rotation-only view from ceuVista; the level stage culls
            // with the stored VISTA but this event's projection.
            Matrix4f vista = fase == RenderLevelStageEvent.Stage.AFTER_SKY ? ceuVista() : VISTA;
            if (preparar(i, olho, vista, evt.getProjectionMatrix()))
                algumaPerto = true;
        }
        if (!algumaPerto) {
            if (fase == RenderLevelStageEvent.Stage.AFTER_LEVEL) temMatrizes = false;
            return;
        }
        if (!garantir())
            return;

        // Timing runs only with the system property set; channel 0 is the sky pass and channel 1
        // is the light pass.
        long t0 = MEDIR ? System.nanoTime() : 0;
        if (MEDIR) Medidor.comeca(fase == RenderLevelStageEvent.Stage.AFTER_SKY ? 0 : 1);
        try {
            if (fase == RenderLevelStageEvent.Stage.AFTER_SKY) passoCeu(alvo);
            else passoLuz(alvo, shaderPack);
        } catch (RuntimeException e) {
            falhar(e);
        } finally {
            if (MEDIR)
                Medidor.fim(fase == RenderLevelStageEvent.Stage.AFTER_SKY ? 0 : 1,
                        System.nanoTime() - t0, shaderPack);
            restaurar(alvo);
            if (fase == RenderLevelStageEvent.Stage.AFTER_LEVEL) temMatrizes = false;
        }
    }

    /**
     * Read once at class load; Boolean.getBoolean is true only when the property equals "true",
     * ignoring case.
     */
    private static final boolean MEDIR = Boolean.getBoolean("dragonminez.bosses.fenda.medir");

    /**
     * Optional timing. Up to N GL time-elapsed queries sit in a ring, indexed by the running
     * counters cab (started) and cauda (collected). Results are read back frames later, without
     * stalling, and GPU and CPU times are summed per channel and logged as averages at most once
     * per second.
     */
    private static final class Medidor {
        private static final int N = 16;
        private static final int[] Q = new int[N];
        private static final int[] DE = new int[N];
        private static int cab;
        private static int cauda;
        private static boolean aberta;
        private static final long[] GPU = new long[2];
        private static final long[] CPU = new long[2];
        private static final int[] QUANTOS = new int[2];
        private static final int[] QUADROS = new int[2];
        private static long ultimoLog;

        private static boolean temTimer() {
            return GL.getCapabilities().GL_ARB_timer_query;
        }

        static void comeca(int canal) {
            if (!temTimer())
                return;
            // Collects finished queries oldest first and stops at the first one still pending, so
            // results are added to their own channel in order.
            while (cauda < cab && GL15.glGetQueryObjecti(Q[cauda % N], GL15.GL_QUERY_RESULT_AVAILABLE) != 0) {
                GPU[DE[cauda % N]] += GL33.glGetQueryObjecti64(Q[cauda % N], GL15.GL_QUERY_RESULT);
                QUANTOS[DE[cauda % N]]++;
                cauda++;
            }
            // With all 16 slots in flight (for example cab = 20, cauda = 4) this pass is not
            // timed; aberta stays false, so fim ends no query.
            if (cab - cauda >= N)
                return;
            int i = cab % N;
            if (Q[i] == 0)
                Q[i] = GL15.glGenQueries();
            DE[i] = canal;
            GL15.glBeginQuery(GL33.GL_TIME_ELAPSED, Q[i]);
            aberta = true;
            cab++;
        }

        /**
         * Ends the query opened by comeca, if there is one, and adds the CPU time whether or not a
         * GPU query ran.
         */
        static void fim(int canal, long nanos, boolean pack) {
            if (aberta) {
                GL15.glEndQuery(GL33.GL_TIME_ELAPSED);
                aberta = false;
            }
            CPU[canal] += nanos;
            QUADROS[canal]++;

            long agora = System.currentTimeMillis();
            // Throttles the report to once per second; totals keep growing between reports.
            if (agora - ultimoLog < 1000)
                return;
            ultimoLog = agora;
            double dist = LISTA.isEmpty() ? -1 : LISTA.get(0).distancia;
            // Averages are GPU total over completed queries and CPU total over frames; Math.max(1,
            // ...) avoids dividing by zero on a channel with no samples, and dist is -1 when no
            // rift is listed.
            LoggerFactory.getLogger("DMZ/Bosses").info(String.format(Locale.ROOT,
                    "[FendaMedir] %s dist %.0f quadros %d: gpu ceu %.2f ms luz %.2f ms; cpu ceu %.2f ms luz %.2f ms; fitas %d %d",
                    pack ? "pack" : "sem pack", dist, QUADROS[1],
                    GPU[0] / 1.0e6 / Math.max(1, QUANTOS[0]),
                    GPU[1] / 1.0e6 / Math.max(1, QUANTOS[1]),
                    CPU[0] / 1.0e6 / Math.max(1, QUADROS[0]),
                    CPU[1] / 1.0e6 / Math.max(1, QUADROS[1]),
                    LOTES.glow.n, LOTES.nucleo.n));
            // Counters reset after each report, so every line covers only the time since the
            // previous one.
            GPU[0] = GPU[1] = CPU[0] = CPU[1] = 0;
            QUANTOS[0] = QUANTOS[1] = QUADROS[0] = QUADROS[1] = 0;
        }
    }

    private static final FendaDesenho.Tela TELA = new FendaDesenho.Tela();

    private static final Passe PASSE = new Passe();

    private static long ultimoUsoMs;

    /**
     * Falls back to true, keeping screen effects on, when FightScreen throws or cannot be linked.
     */
    private static boolean efeitosDeTela() {
        try {
            return FightScreen.effects();
        } catch (RuntimeException | LinkageError e) {
            return true;
        }
    }

    /**
     * Falls back to false, so the impact flash is allowed, when FightCamera is unavailable.
     */
    private static boolean movimentoReduzido() {
        try {
            return FightCamera.reducedMotion();
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    /**
     * Looks the sky texture up by location each call; m_117960_(true, false) is applied only on
     * the first call, guarded by ceuFiltrado, and the GL id from m_117963_ is returned.
     */
    private static int ceuTextura() {
        AbstractTexture tex = Minecraft.m_91087_().m_91097_().m_118506_(
                ResourceLocation.fromNamespaceAndPath("dragonminez",
                        "textures/cosmos/champions_space_360.png"));
        if (!ceuFiltrado) {
            ceuFiltrado = true;
            tex.m_117960_(true, false);
        }
        return tex.m_117963_();
    }

    private static boolean ceuFiltrado;

    /**
     * Inverts the inverse view rotation, giving a view matrix with rotation only and no
     * translation, which suits the sky stage.
     */
    private static Matrix4f ceuVista() {
        return new Matrix4f().set(
                new Matrix3f(RenderSystem.getInverseViewRotationMatrix()).invert());
    }

    /**
     * Sets distancia before the readiness check, so the distance is current even for unbuilt
     * rifts. It overwrites the shared PV with proj * vista and returns naTela.
     */
    private static boolean preparar(Instancia i, Vec3 olho, Matrix4f vista, Matrix4f proj) {
        double dx = i.c[0] - olho.f_82479_;
        double dy = i.c[1] - olho.f_82480_;
        double dz = i.c[2] - olho.f_82481_;
        i.distancia = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (!i.pronta())
            return false;
        PV.set(proj).mul(vista);
        Vector4f clip = new Vector4f((float) dx, (float) dy, (float) dz, 1).mul(PV);
        // The smaller 1.8L radius applies only when the wave has finished (onda >= 1) and neither
        // ondaZero nor ondaImplosao is pending; otherwise the wider 5L covers the effect's reach.
        double raio = i.L * (i.estado.onda >= 1.0 && i.estado.ondaZero < 0 && i.estado.ondaImplosao < 0 ? 1.8 : 5.0);
        // Turns the world radius into slack for the clip test. Example: L = 100 with the 5L case
        // gives raio = 500; at distancia 1000 with |m11| = 1.5, folga = 500 / 1000 * 1.5 = 0.75.
        // Math.max(1, ...) keeps the division finite when the eye is at the center.
        double folga = raio / Math.max(1, i.distancia) * Math.abs(proj.m11());
        // Clip-space bounds test widened by folga and raio; it is also true whenever the eye is
        // within 1.5 * raio, so a rift around the camera is never culled.
        i.naTela = (clip.w > -raio
                && Math.abs(clip.x) <= Math.abs(clip.w) * (1 + folga) + raio
                && Math.abs(clip.y) <= Math.abs(clip.w) * (1 + folga) + raio)
                || i.distancia < raio * 1.5;
        return i.naTela;
    }

    /**
     * Copies per-instance data into its frame, with the center made relative to the eye so the
     * pass matrices can omit the camera translation.
     */
    private static void quadroDe(Instancia i, double[] olho) {
        FendaDesenho.Quadro q = i.q;
        q.c[0] = (float) (i.c[0] - olho[0]);
        q.c[1] = (float) (i.c[1] - olho[1]);
        q.c[2] = (float) (i.c[2] - olho[2]);
        q.x = i.x;
        q.y = i.y;
        q.z = i.z;
        q.L = i.L;
        q.brilho = i.brilho;
        q.claro = i.claro;
        q.sol = i.sol;
    }

    /**
     * The scene is copied at most once per call and only when at least one rift qualifies, and the
     * copy is made before any hole is drawn, so every rift's shards sample the scene without
     * earlier rifts in it.
     */
    private static void passoCeu(RenderTarget alvo) {
        FendaDesenho d = desenho;
        d.alvos(alvo.f_83915_, alvo.f_83916_, alvo.m_83980_());
        boolean copiou = false;
        Vec3 olho = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
        double[] olhoArr = {olho.f_82479_, olho.f_82480_, olho.f_82481_};
        Matrix4f pv = new Matrix4f(PV);
        for (Instancia i : LISTA) {
            if (!i.pronta() || !i.naTela || i.distancia > LONGE_SO_SPRITE)
                continue;
            if (i.malhas == null)
                i.malhas = new FendaDesenho.Malhas(i.vidro);
            if (!copiou) {
                d.copiar(alvo.f_83920_, true);
                alvo.m_83947_(true);
                copiou = true;
            }
            quadroDe(i, olhoArr);
            GL11.glEnable(GL32.GL_DEPTH_CLAMP);
            d.estado().recorteFaces(false);
            d.buraco(i.malhas, i.q, i.estado, pv, 1,
                    i.janela ? ceuTextura() : 0);
            d.cacos(i.malhas, i.q, i.estado, pv, true, d.texCopia(true));
            d.fimDosPasses();
        }
    }

    /**
     * Uses the VISTA and PROJ stored at AFTER_PARTICLES; screen compositing follows the fight
     * screen's effects setting.
     */
    private static void passoLuz(RenderTarget alvo, boolean shaderPack) {
        Vec3 olho = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
        luz(alvo, shaderPack, new double[]{olho.f_82479_, olho.f_82480_, olho.f_82481_},
                VISTA, PROJ, LISTA, efeitosDeTela());
    }

    /**
     * Runs the full light pass over lista: hole and membrane, network batches, Extra hooks and far
     * sprites, then bloom and a composite into alvo, with optional screen effects when composita
     * is true. Extra.depois runs last, after the composite.
     */
    private static void luz(RenderTarget alvo, boolean shaderPack, double[] olho,
                            Matrix4f vista, Matrix4f proj, List<Instancia> lista,
                            boolean composita) {
        FendaDesenho d = desenho;
        d.alvos(alvo.f_83915_, alvo.f_83916_, alvo.m_83980_());
        Matrix4f pv = new Matrix4f(proj).mul(vista);
        // Row 0 and row 1 of the view rotation are the camera's right and up directions in world
        // space; they are normalized in case the matrix carries scale.
        double[] dirX = {vista.m00(), vista.m10(), vista.m20()};
        double[] dirY = {vista.m01(), vista.m11(), vista.m21()};
        normalizar(dirX);
        normalizar(dirY);
        int altPx = alvo.f_83916_;
        // World units per pixel at distance 1, since the visible height there is 2/|m11|. Example:
        // |m11| = 1.5 and altPx = 1080 give about 0.00123.
        double porPx = 2f / (Math.abs(proj.m11()) * altPx);
        d.copiar(alvo.f_83920_, false);
        d.comecarLuz();
        LOTES.comecar(olho, dirX, dirY, porPx, altPx);
        boolean perto = false;

        // Tela is reset to neutral values each call, so effects from rifts that are no longer
        // drawn do not linger.
        FendaDesenho.Tela t = TELA;
        t.exposicao = 1;
        t.clarao = 0;
        t.aberracao = 0;
        t.radial = 0;
        t.impacto = 0;
        t.forcaBloom = 1;
        t.clarX = 0.5;
        t.clarY = 0.5;
        t.radialX = 0.5;
        t.radialY = 0.5;
        PASSE.d = d;
        PASSE.lotes = LOTES;
        PASSE.pv = pv;
        PASSE.vista = vista;
        PASSE.proj = proj;
        PASSE.olho = olho;
        PASSE.dirX = dirX;
        PASSE.dirY = dirY;
        PASSE.porPx = porPx;
        for (Instancia i : lista) {
            if (!i.pronta() || !i.naTela)
                continue;
            quadroDe(i, olho);

            // Beyond LONGE_SO_SPRITE only a billboard is drawn: no meshes, network or Extra are
            // created or called for that rift.
            if (i.distancia > LONGE_SO_SPRITE) {
                spriteDeLonge(i);
                continue;
            }

            if (i.malhas == null)
                i.malhas = new FendaDesenho.Malhas(i.vidro);

            // With a shader pack the hole uses mode 0 and the shards are drawn here from the
            // non-sky copy; without one, mode 2 is used because the sky stage already drew the
            // shards.
            if (shaderPack) {
                d.buraco(i.malhas, i.q, i.estado, pv, 0,
                        i.janela ? ceuTextura() : 0);
                d.cacos(i.malhas, i.q, i.estado, pv, false,
                        d.texCopia(false));
            } else {
                d.buraco(i.malhas, i.q, i.estado, pv, 2,
                        i.janela ? ceuTextura() : 0);
            }

            d.membrana(i.malhas, i.q, i.estado, pv);

            if (i.rede == null) {
                i.rede = new FendaRede(i.vidro, i.c, i.x, i.y, i.z, i.brilho, i.claro, i.raio);
            }
            // Network detail by distance: 0 up to 1200, 1 up to 2600, 2 beyond; for example 2000
            // gives lod 1.
            int lod = i.distancia > LOD2 ? 2 : (i.distancia > LOD1 ? 1 : 0);
            i.rede.quadro(i.estado, LOTES, lod);
            i.rede.ondasDaCena(i.estado, LOTES);
            if (i.extra != null) {
                PASSE.i = i;
                i.extra.luz(PASSE);
            }

            t.forcaBloom = Math.max(t.forcaBloom, i.bloom);
            if (i.distancia <= 1800) perto = true;
            // Weight for screen effects from FendaTempo.ss between 1800 and 700, so a rift's
            // screen effects start at 1800 and grow as it comes closer.
            double pertinencia = FendaTempo.ss(1800, 700, i.distancia);

            if (pertinencia > 0.001 && composita) {
                FendaEstado st = i.estado;
                // Across rifts the exposure keeps the smallest value and the other effects keep
                // the largest. The effect center comes from the last contributing rift in front of
                // the camera (w > 0.1), clamped to 0..1.
                t.exposicao = Math.min(t.exposicao, 1.0 + (st.exposicao - 1.0) * pertinencia);
                t.clarao = Math.max(t.clarao, st.clarao * pertinencia);
                t.aberracao = Math.max(t.aberracao, st.aberracao * pertinencia);
                t.radial = Math.max(t.radial, st.radial * pertinencia);

                Vector4f ndc = new Vector4f(i.q.c[0], i.q.c[1], i.q.c[2], 1).mul(pv);
                if (ndc.w > 0.1) {
                    double ux = Math.max(0.0, Math.min(1.0, ndc.x / ndc.w * 0.5 + 0.5));
                    double uy = Math.max(0.0, Math.min(1.0, ndc.y / ndc.w * 0.5 + 0.5));
                    t.clarX = ux;
                    t.radialX = ux;
                    t.clarY = uy;
                    t.radialY = uy;
                }

                // Fires only while armed, with weight above 0.3 and reduced motion off. A pending
                // flash keeps counting down even after the trigger drops.
                if (st.disparaImpacto && i.impactoArmado && pertinencia > 0.3
                        && !movimentoReduzido()) {
                    i.impactoArmado = false;
                    i.impactoQuadros = 2;
                }
                if (!st.disparaImpacto)
                    i.impactoArmado = true;
                // Two frames of flash: with 2 left it sets impacto = 1 and leaves 1, then it sets
                // impacto = 2 and leaves 0.
                if (i.impactoQuadros > 0) {
                    t.impacto = 3 - i.impactoQuadros;
                    i.impactoQuadros--;
                }
            }
        }

        d.lotes(LOTES, pv);
        d.fimDosPasses();

        // Bloom only when some drawn rift is within 1800; otherwise bloom is skipped and its
        // strength zeroed for the composite.
        if (perto)
            d.bloom();
        else {
            d.semBloom();
            t.forcaBloom = 0;
        }

        d.compor(alvo.f_83920_, t);
        alvo.m_83947_(true);

        // Second loop so that every depois hook sees the finished composite; it uses the same
        // filters as the mesh path.
        for (Instancia i : lista) {
            if (i.extra == null || !i.pronta() || !i.naTela || i.distancia > LONGE_SO_SPRITE)
                continue;
            PASSE.i = i;
            i.extra.depois(PASSE);
        }
    }

    /**
     * Far billboard: tam = d * porPx * altPx * 0.03 is 3% of the visible height at that distance,
     * so the sprite keeps a fixed on-screen size.
     */
    private static void spriteDeLonge(Instancia i) {
        double d = i.distancia;
        double tam = d * LOTES.porPx * LOTES.alturaPx * 0.030;
        // Fades over FendaTempo.ss between 14000 and 22000, and the sprite is skipped once almost
        // invisible.
        double fim = 1 - FendaTempo.ss(14000.0, 22000.0, d);
        if (fim <= 0.01)
            return;
        float[] brilho = i.brilho;
        float[] branco = i.raio;
        // Pulse oscillates between 0.6 and 1.0 with the rift's time.
        double pulso = 0.8 + 0.2 * Math.sin(i.estado.t * 2.4);
        LOTES.sprites.sprite(i.c[0], i.c[1], i.c[2], tam * 2.4, tam * 2.4, 0.0,
                brilho[0], brilho[1], brilho[2], 0.70 * fim * pulso);
        // The core star is the raio colour mixed halfway with white, drawn at a third of the
        // glow's size.
        LOTES.estrela.sprite(i.c[0], i.c[1], i.c[2], tam, tam, 0.20,
                0.5f + 0.5f * branco[0], 0.5f + 0.5f * branco[1], 0.5f + 0.5f * branco[2],
                0.90 * fim * pulso);
    }

    /**
     * Called from every drawing path's finally. It releases the drawer, disables depth clamp,
     * selects texture unit 0, and resets depth mask, LEQUAL depth function, depth test, culling
     * and colour mask. It then calls m_83947_(true) on alvo, BufferUploader.m_231208_ and the
     * current shader's m_173362_, and resets the shared blend cache.
     */
    private static void restaurar(RenderTarget alvo) {
        if (desenho != null)
            desenho.liberar();
        GL11.glDisable(GL32.GL_DEPTH_CLAMP);
        RenderSystem.activeTexture(GL13.GL_TEXTURE0);
        RenderSystem.depthMask(true);
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
        RenderSystem.enableDepthTest();
        RenderSystem.enableCull();
        RenderSystem.colorMask(true, true, true, true);
        alvo.m_83947_(true);
        BufferUploader.m_231208_();
        ShaderInstance sombreador = GameRenderer.m_172808_();
        if (sombreador != null)
            sombreador.m_173362_();
        ChampionsBlend.restoreVanillaCache();
    }

    /**
     * Batches refilled by each luz call and read by Medidor's report.
     */
    private static final FendaRede.Lotes LOTES = new FendaRede.Lotes();

    /**
     * Refilled at the start of each handled stage and shared by the drawing loops and cobre; it is
     * only touched from render events.
     */
    private static final List<Instancia> LISTA = new ArrayList<>();

    private static final org.joml.Matrix4f VISTA = new org.joml.Matrix4f();
    private static final org.joml.Matrix4f PROJ = new org.joml.Matrix4f();
    private static final org.joml.Matrix4f PV = new org.joml.Matrix4f();
    /**
     * Set at AFTER_PARTICLES and cleared after AFTER_LEVEL, so the light pass runs only with this
     * frame's matrices.
     */
    private static boolean temMatrizes;

    /**
     * Distance limit: farther rifts get only a sprite in luz, are skipped by the sky and occlusion
     * passes, and are ignored by cobre.
     */
    private static final double LONGE_SO_SPRITE = 6000;
    private static final double LOD1 = 1200;
    private static final double LOD2 = 2600;

    /**
     * Splits 0xRRGGBB into bits 16–23, 8–15 and 0–7 and converts each channel from sRGB to linear.
     */
    private static float[] linear(int hex) {
        return new float[]{
                lin(((hex >> 16) & 0xFF) / 255f),
                lin(((hex >> 8) & 0xFF) / 255f),
                lin((hex & 0xFF) / 255f)
        };
    }

    /**
     * Standard sRGB decode: a linear segment below 0.04045, a 2.4 power curve above it; for
     * example 0.5 becomes about 0.214.
     */
    private static float lin(float v) {
        return v <= 0.04045f ? v / 12.92f : (float) Math.pow((v + 0.055f) / 1.055f, 2.4);
    }

    private static void normalizar(double[] v) {
        double m = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
        // A zero vector is left as zero instead of dividing by zero.
        if (m == 0)
            m = 1;
        v[0] /= m;
        v[1] /= m;
        v[2] /= m;
    }
}
