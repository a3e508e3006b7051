package com.dragonminez.champions.colheita.cliente;

import com.dragonminez.champions.client.ChampionsBlend;
import com.dragonminez.champions.colheita.amanhecer.AmMotor;
import com.dragonminez.champions.colheita.amanhecer.AmShow;
import com.dragonminez.champions.eventoaovivo.cliente.EvHalos;
import com.dragonminez.champions.multidao.client.MultidaoFx;
import com.dragonminez.client.render.util.IrisCompat;
import com.dragonminez.common.config.ConfigManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ProgressScreen;
import net.minecraft.client.gui.screens.ReceivingLevelScreen;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * O palco do Amanhecer: enquanto o show cobre, pinta um reino por cima do mundo do cliente. E so
 * cenografia local; o mundo so volta a aparecer quando os chunks em volta do jogador chegaram (ou a
 * espera acabou).
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class AmPalco {

    private AmPalco() {}

    /** Desliga o palco inteiro, para quem precisa comparar contra o ceu comum do jogo. */
    public static final boolean LIGADO = !"false".equalsIgnoreCase(System.getProperty("dragonminez.champions.amanhecer.palco", "true"));

    /** A mascara de auditoria: 1 esconde o reino, 2 os corpos, 4 dispensa o aquecimento, 8 para de
     *  cobrir o mundo, 16 esconde o rasgo. */
    public static volatile int auditDesligar = 0;

    public interface Corpos {
        void desenhar(final AmPalcoQuadro q, final MultiBufferSource.BufferSource buf);
    }

    /** As classes dos reinos por nome de palco; um nome sem ponto e procurado neste pacote. */
    static final Map<String, String> CLASSES = new LinkedHashMap<>();

    static {
        CLASSES.put("tunel", "AmReinoTunel");
        CLASSES.put("cosmos", "AmReinoCosmos");
        CLASSES.put("namek", "AmReinoNamek");
        CLASSES.put("sala_tempo", "AmReinoSalaTempo");
        CLASSES.put("serpente", "AmReinoSerpente");
        CLASSES.put("outro_mundo", "AmReinoOutroMundo");
        CLASSES.put("ceu_spawn", "AmReinoCeuSpawn");
        CLASSES.put("ceu_spawn_fim", "AmReinoCeuSpawnFim");
    }

    /** Registra a classe de um reino. */
    public static void registrar(final String chave, final String classe) {
        if (chave == null || classe == null) return;
        // The map keeps insertion order. A new key goes at the end, which is the order `aquecer`
        // uses when it falls back to all registered classes.
        synchronized (CLASSES) { CLASSES.put(chave, classe); }
    }

    public static final String FIM = "ceu_spawn_fim";

    /** Cache dos reinos por nome, e os que nao carregaram (para nao tentar de novo a cada quadro). */
    private static final Map<String, AmReino> REINOS = new HashMap<>();
    private static final Set<String> SEM_REINO = new HashSet<>();

    /**
     * Can be replaced; null turns the bodies off.
     */
    public static volatile Corpos CORPOS = AmPalcoFormacao::desenhar;

    /**
     * Starts at -1 so the first `calcular` runs even at frame 0.
     */
    private static long quadroVisto = -1;
    private static long quadros;
    private static String palco;
    private static double mundo;
    private static AmMotor.Estado est;

    /** A propriedade desliga o ceu do fim em casa. */
    public static final boolean FIM_LIGADO = !"false".equalsIgnoreCase(System.getProperty("dragonminez.champions.amanhecer.ceuCasa", "true"));

    /** Quanto tempo (s) o palco segura o mundo esperando os chunks em volta do jogador chegarem no
     *  cliente; acima disto o mundo aparece mesmo assim. */
    static final double ESPERA_MUNDO_S = 8.0;

    /** O instante em que a espera pelo mundo comecou, zerado quando o mundo sai de cena. */
    private static long esperaMundoNs;
    private static boolean avisouEspera;
    private static boolean avisouTeto;
    /** O mundo ja foi liberado neste palco: a espera nao reabre ate o mundo sair de cena. */
    private static boolean mundoLiberado;

    /** A origem do reino no mundo. */
    private static final double[] ORIGEM = new double[3];
    private static boolean origemValida;
    private static String origemDim = "";
    private static String origemPalco;
    /** A origem e o pouso (o fecho ou o spawn), e nao o jogador. */
    private static boolean origemPouso;

    private static long ultimoNs;
    static double msMedio = 16;
    static double dtQuadro;

    /**
     * Starts at -1 so frame 0 can be drawn.
     */
    private static long desenhadoNoQuadro = -1;

    /**
     * A single shared instance, reused on every frame.
     */
    static final AmPalcoQuadro Q = new AmPalcoQuadro();
    private static final Matrix4f PROJ = new Matrix4f();
    private static final Matrix4f VISTA = new Matrix4f();
    private static boolean temMatrizes;

    /** O reino pintado sobre o mundo quando nao ha palco cobrindo. */
    public static volatile String MUNDO_DO_SHOW;

    /** EvHalos.desenhar, achado por reflexao na primeira vez. */
    private static Method HALOS;
    private static boolean avisouHalos;

    /** A fila do aquecimento: um reino por quadro, so enquanto o palco nao cobre. */
    private static final List<String> FILA = new ArrayList<>();
    private static final Set<String> PRONTOS = new HashSet<>();
    private static boolean enfileirado;
    private static boolean comuns;
    private static final Map<String, Long> FALHAS = new HashMap<>();

    // -- o registo de reinos -------------------------------------------------------------------

    /** O reino de um palco, ou null: sem classe registrada (ou com classe que nao carrega), o palco
     *  cobre so com o fundo. */
    public static AmReino reino(final String nome) {
        // Both successes and failures are cached. A name with no class also lands in `SEM_REINO`,
        // so a `registrar` made after the first lookup has no effect until `recarregou` clears the
        // caches.
        if (nome == null) return null;
        AmReino r = REINOS.get(nome);
        if (r != null || SEM_REINO.contains(nome)) return r;
        final String cls = CLASSES.get(nome);
        try {
            if (cls != null) {
                // nome com ponto e a classe por extenso; sem ponto, a classe e deste pacote
                final String qualificado = cls.indexOf('.') >= 0 ? cls : AmPalco.class.getPackageName() + "." + cls;
                // The class needs a no-argument constructor. A missing class, a constructor that
                // throws, or a class that is not an `AmReino` all fall into the catch and mark the
                // name as having no realm.
                final AmReino n = (AmReino) Class.forName(qualificado).getDeclaredConstructor().newInstance();
                REINOS.put(nome, n);
                return n;
            }
        } catch (final ReflectiveOperationException | RuntimeException | LinkageError e) {
            AmCliente.LOG.warn("[Amanhecer] palco {}: o reino não carregou ({}): o palco cobre só com o fundo", nome, e.toString());
        }
        SEM_REINO.add(nome);
        return null;
    }

    /** Tira o prefixo "reino_" da marca do bloco. */
    public static String doBloco(final String bloco) {
        // Example: "reino_cosmos" gives "cosmos" (6 is the length of "reino_"). A null or
        // unprefixed name comes back unchanged.
        return bloco != null && bloco.startsWith("reino_") ? bloco.substring(6) : bloco;
    }

    // -- o estado do palco ------------------------------------------------------------------------

    /** O palco de agora, ou null. */
    public static String atual() {
        calcular();
        return palco;
    }

    /** Se o palco esconde o mundo agora. */
    public static boolean cobrindo() {
        calcular();
        // The stage covers only while the world shows less than half. Bit 8 of the audit mask
        // turns covering off without dropping the stage.
        return palco != null && mundo < 0.5 && (auditDesligar & 8) == 0;
    }

    /** O quanto o mundo aparece (0..1), ja com a espera dos chunks. */
    public static double mundo() {
        calcular();
        return mundo;
    }

    /** O palco pedido pelo estado do show, ou null. */
    public static String qual(final AmMotor.Estado e) {
        if (e == null) return null;
        final String p = e.estado("palco");
        // An empty value, "mundo" or "null" all mean there is no stage.
        final boolean semPalco = p == null || p.isEmpty() || "mundo".equals(p) || "null".equals(p);
        // The end check comes before the empty-stage test, so a geada without a stage still yields
        // `FIM` at home. Away from home, even an explicit "ceu_spawn_fim" gives no stage.
        if (geadaDoFecho(e)) return fimEmCasa() ? FIM : null;
        return semPalco ? null : p;
    }

    /** O palco do fim: pedido por nome, ou a geada sem palco com a curva "spawn.sol.forca". */
    static boolean geadaDoFecho(final AmMotor.Estado e) {
        if (e == null) return false;
        final String p = e.estado("palco");
        final boolean semPalco = p == null || p.isEmpty() || "mundo".equals(p) || "null".equals(p);
        return FIM.equals(p) || (semPalco && "geada".equals(e.bloco) && e.curvas.containsKey("spawn.sol.forca"));
    }

    /** Se o ceu do fim vale aqui: ligado pela propriedade e com o jogador em casa. */
    static boolean fimEmCasa() {
        try { return FIM_LIGADO && AmCliente.emCasa(); }
        catch (final RuntimeException | LinkageError e) { return false; }
    }

    /** "palco.mundo" do estado: numero (preso a 0..1), booleano (1 ou 0) ou texto numerico; o resto da 0. */
    public static double mundoDe(final AmMotor.Estado e) {
        final Object o = e == null ? null : e.estados.get("palco.mundo");
        // Only a `Double` is accepted as a number, so an `Integer` or `Float` value gives 0.
        // Example: "0.7" gives 0.7, "2" gives 1, "x" gives 0.
        if (o instanceof final Double ta) return AmPalcoRuido.clamp(ta, 0, 1);
        if (o instanceof final Boolean b) return b ? 1.0 : 0.0;
        if (o instanceof final String s) {
            try {
                return AmPalcoRuido.clamp(Double.parseDouble(s), 0, 1);
            } catch (final NumberFormatException ignorada) { return 0.0; }
        }
        return 0.0;
    }

    /** Calcula o palco uma vez por quadro. */
    static void calcular() {
        // Runs once per frame: `quadros` only moves in `inicioDoQuadro`, so every getter called in
        // the same frame reuses this result. The fields are cleared first, so with the stage off
        // or after a failure the frame reads null stage, world 0 and no state.
        if (quadroVisto == quadros) return;
        quadroVisto = quadros;
        palco = null;
        mundo = 0;
        est = null;
        if (!LIGADO) return;
        try {
            est = AmSombras.estadoPalco(AmCliente.estado());
            palco = qual(est);
            mundo = (palco == null) ? 0 : (FIM.equals(palco) ? 1.0 : mundoDe(est));
            // This is the wait for the world. It applies only to a non-end stage that asks for the
            // world (`mundo` >= 0.5) and has not been released yet. Until the chunks arrive, or
            // `ESPERA_MUNDO_S` runs out, the world is held at 0. The end stage always shows the
            // world at 1 and never waits.
            if (palco != null && !FIM.equals(palco) && mundo >= 0.5 && !mundoLiberado) {
                // o mundo so aparece quando os chunks em volta do jogador chegaram
                if (mundoPronto()) mundoLiberado = true;
                else mundo = 0;
            } else if (mundo < 0.5) {
                // With the world hidden again (including no stage, where `mundo` is 0), the wait
                // closes: the next reveal restarts the timer, may warn about the ceiling again,
                // and must pass the chunk check again.
                esperaMundoNs = 0;
                avisouTeto = false;
                mundoLiberado = false;
            }
        } catch (final RuntimeException | LinkageError e) {
            // Only `palco` is cleared here. `est` and `mundo` keep whatever was set before the
            // failure.
            palco = null;
        }
    }

    /** Os chunks em volta do jogador ja chegaram? Depois de ESPERA_MUNDO_S segundos o mundo aparece de
     *  qualquer jeito. */
    static boolean mundoPronto() {
        // With no level or player there is nothing to wait for, so the world is released at once.
        final Minecraft m = Minecraft.m_91087_();
        if (m.f_91073_ == null || m.f_91074_ == null) return true;
        final long agora = System.nanoTime();
        // Zero means the wait has not started. The first call without chunks stamps the start, and
        // that stamp survives until the world hides again.
        if (esperaMundoNs == 0) esperaMundoNs = agora;
        if (AmPalcoChunksProntos.prontos(m, 2)) {
            if (avisouEspera) AmCliente.LOG.info("[Amanhecer] palco: o spawn chegou ao cliente depois de {} ms; o mundo aparece", (agora - esperaMundoNs) / 1_000_000);
            avisouEspera = false;
            return true;
        }
        // Example: a start stamp 8_000_000_000 ns ago gives 8.0 s, which reaches `ESPERA_MUNDO_S`
        // and releases the world.
        final double segundos = (agora - esperaMundoNs) / 1e9;
        if (!avisouEspera) {
            avisouEspera = true;
            AmCliente.LOG.info("[Amanhecer] palco: os chunks em volta do jogador ainda não chegaram; o palco continua cobrindo (até {} s)", ESPERA_MUNDO_S);
        }
        if (segundos >= ESPERA_MUNDO_S) {
            if (!avisouTeto) {
                avisouTeto = true;
                AmCliente.LOG.warn("[Amanhecer] palco: {} s sem os chunks do spawn no cliente; o mundo aparece mesmo assim", ESPERA_MUNDO_S);
            }
            return true;
        }
        // Below the ceiling the ceiling warning is re-armed.
        avisouTeto = false;
        return false;
    }

    /** O palco do ultimo calculo, sem recalcular. */
    static String atualSemCalcular() {
        return palco;
    }

    /** A origem do reino nas coordenadas do show, ou null sem origem. */
    public static double[] ancoraReino() {
        if (!origemValida) return null;
        try {
            return AmCliente.show(ORIGEM[0], ORIGEM[1], ORIGEM[2]);
        } catch (final RuntimeException | LinkageError e) {
            return null;
        }
    }

    /** Uma copia da origem do reino no mundo, ou null sem origem. */
    public static double[] origemMundo() {
        return origemValida ? ORIGEM.clone() : null;
    }

    // -- a origem: o reino onde o jogador esta, no mundo -----------------------------------------

    /** Recalcula a origem do reino a cada quadro: o fecho em casa, o pouso no ceu do spawn, e o jogador
     *  nos demais palcos. */
    static void origem(final Minecraft m, final float pt) {
        if (m.f_91074_ == null || m.f_91073_ == null) { origemValida = false; return; }
        final String dim = m.f_91073_.m_46472_().m_135782_().toString();
        final Vec3 ps = m.f_91074_.m_20318_(pt);
        final String palco = AmPalco.palco;
        final boolean trocouDim = !dim.equals(origemDim);
        // With no stage the origin follows the player each frame. The stage memory is cleared, so
        // the next stage counts as a change.
        if (palco == null) { set(ps.f_82479_, ps.f_82480_, ps.f_82481_); origemDim = dim; origemPalco = null; origemPouso = false; return; }
        final boolean trocouPalco = !palco.equals(origemPalco);
        origemPalco = palco;
        // em casa, o ceu do spawn e o do fim ancoram no fecho, e nao no jogador
        if (("ceu_spawn".equals(palco) || FIM.equals(palco)) && AmCliente.emCasa()) {
            final double[] fecho = AmCliente.fechoPos();
            // When the closing point is known it wins, and the origin is a landing. Without it the
            // end stage falls through to the follow-the-player rule below.
            if (fecho != null) { set(fecho[0], fecho[1], fecho[2]); origemPouso = true; origemDim = dim; return; }
        }
        // com o mundo a mostra, o pouso ja achado fica parado
        final boolean cheio = "ceu_spawn".equals(palco) && mundo >= 0.5;
        if ("ceu_spawn".equals(palco)) {
            // Once the world shows and a landing was found, the origin is frozen so the realm does
            // not slide under the player.
            if (cheio && origemPouso) return;
            final double[] post = pouso(m, ps, dim);
            // A new landing is taken on a stage or dimension change, when the last one was not the
            // player, or when it moved more than 24 blocks away (576 = 24²).
            if (trocouPalco || trocouDim || !origemPouso || dist2(post) > 576.0) {
                set(post[0], post[1], post[2]);
                // Only a landing on the player (fourth value 1) counts as a landing. A spawn
                // fallback is recomputed on the next frame.
                origemPouso = post.length > 3 && post[3] > 0;
            }
            origemDim = dim;
            return;
        }
        // os demais palcos seguem o jogador, com folga de 24 blocos
        if (!origemValida || trocouDim || ps.m_82531_(ORIGEM[0], ORIGEM[1], ORIGEM[2]) > 576.0) set(ps.f_82479_, ps.f_82480_, ps.f_82481_);
        origemDim = dim;
    }

    static void set(final double x, final double y, final double z) {
        ORIGEM[0] = x; ORIGEM[1] = y; ORIGEM[2] = z; origemValida = true;
    }

    static double dist2(final double[] p) {
        final double dx = p[0] - ORIGEM[0], dy = p[1] - ORIGEM[1], dz = p[2] - ORIGEM[2];
        return dx * dx + dy * dy + dz * dz;
    }

    /** O pouso do ceu do spawn: [x, y, z, jogador]; o quarto valor e 1 quando o pouso e o jogador
     *  (na mesma dimensao do spawn), e 0 quando e o spawn ou o jogador fora dela. */
    static double[] pouso(final Minecraft m, final Vec3 ps, final String dim) {
        final double[] sp = AmPalcoEstado.spawnPos();
        final String sd = AmPalcoEstado.spawnDim();
        // An unknown spawn dimension counts as the same dimension.
        final boolean mesmaDim = sd == null || sd.isEmpty() || sd.equals(dim);
        // The player is used when in the same dimension and either there is no spawn, the spawn is
        // within 160 blocks (25600 = 160²), or the spawn dimension is known.
        if (mesmaDim && (sp == null || ps.m_82531_(sp[0], sp[1], sp[2]) < 25600.0 || sd != null)) {
            double zy = ps.f_82480_;
            // no ar: desce o pouso ate o topo do terreno logo abaixo
            if (!m.f_91074_.m_20096_()) {
                final int bx = Mth.m_14107_(ps.f_82479_), bz = Mth.m_14107_(ps.f_82481_);
                if (m.f_91073_.m_7232_(bx >> 4, bz >> 4)) {
                    final int topo = m.f_91073_.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx, bz);
                    if (topo > m.f_91073_.m_141937_() + 1 && topo <= ps.f_82480_ + 8) zy = topo;
                }
            }
            return new double[]{ps.f_82479_, zy, ps.f_82481_, 1};
        }
        // In another dimension the spawn is used with flag 0. With no spawn at all, the player
        // position is used with flag 0.
        if (sp != null) return new double[]{sp[0], sp[1], sp[2], 0};
        return new double[]{ps.f_82479_, ps.f_82480_, ps.f_82481_, 0};
    }

    // -- a ancora do reino no motor ----------------------------------------------------------------

    static void injetar() {
        // The anchor is written into the motor's map every frame, and `origemDoMotor` reads it
        // back from there.
        final double[] ancora = ancoraReino();
        if (ancora == null) return;
        try {
            final Map<String, double[]> a = AmCliente.ancorasShow();
            if (a != null) a.put("reino", ancora);
        } catch (final RuntimeException | LinkageError ignorada) {}
    }

    /** A ancora "reino" do motor; sem ela, a ancora padrao do show (ou zero). */
    static double[] origemDoMotor() {
        try {
            final double[] c = AmCliente.ancora("reino");
            if (c != null) return c;
        } catch (final RuntimeException | LinkageError ignorada) {}
        final AmShow sh = AmShow.get();
        // The fallback is the show's default "reino" anchor, or the zero point.
        return sh == null ? new double[3] : sh.ancorasPadrao.getOrDefault("reino", new double[3]);
    }

    // -- hooks -----------------------------------------------------------------------------------

    /** Inicio do quadro: confere a casa, atualiza a origem e mede o tempo do quadro. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void inicioDoQuadro(final TickEvent.RenderTickEvent ev) {
        if (ev.phase != TickEvent.Phase.START || !LIGADO) return;
        // The counter moves only here, and only when the stage is on. It invalidates the
        // `calcular` cache and the once-per-frame draw guard.
        quadros++;
        final Minecraft m = Minecraft.m_91087_();
        // Repeated failures are logged on frame 1 and then once every 600 frames.
        try { AmCliente.conferirCasa(); } catch (final RuntimeException | LinkageError e) { if (quadros % 600 == 1) AmCliente.LOG.warn("[Amanhecer] palco: o quadro de casa falhou: {}", e.toString()); }
        try {
            origem(m, ev.renderTickTime);
            injetar();
        } catch (final RuntimeException | LinkageError e) {
            if (quadros % 600 == 1) AmCliente.LOG.warn("[Amanhecer] palco: a origem falhou: {}", e.toString());
        }
        final long agora = System.nanoTime();
        if (ultimoNs != 0) {
            final double dt = (agora - ultimoNs) / 1e6;
            // This is a moving average with weight 0.04. Gaps outside 0..250 ms (such as pauses)
            // stay out of the average. Example: an average of 16 and a 41 ms frame give 17. The
            // per-frame step is still capped at 0.1 s.
            if (dt > 0 && dt < 250) msMedio += (dt - msMedio) * 0.04;
            dtQuadro = Math.min(0.1, dt / 1000.0);
        }
        ultimoNs = agora;
    }

    /** AFTER_SKY pinta o ceu do reino no mundo, AFTER_PARTICLES o que fica sobre o mundo, e AFTER_LEVEL
     *  aquece os reinos e, sem shader pack, desenha o palco que cobre. */
    @SubscribeEvent(priority = EventPriority.NORMAL)
    public static void estagio(final RenderLevelStageEvent ev) {
        if (!LIGADO) return;
        final RenderLevelStageEvent.Stage st = ev.getStage();
        if (st != RenderLevelStageEvent.Stage.AFTER_SKY && st != RenderLevelStageEvent.Stage.AFTER_PARTICLES && st != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        final Minecraft m = Minecraft.m_91087_();
        if (m.f_91073_ == null || m.f_91074_ == null) return;
        // a passada de sombras do Iris nao pinta o palco
        try {
            if (IrisCompat.isRenderingShadowPass()) return;
        } catch (final RuntimeException | LinkageError ignorada) {}
        // The matrices of the last world stage are kept, so the GUI and end-of-frame paths can
        // draw with a shader pack. `temMatrizes` stays false until one stage has run.
        PROJ.set(ev.getProjectionMatrix());
        VISTA.set(vistaDoQuadro());
        temMatrizes = true;
        // Warm-up runs once per frame at `AFTER_LEVEL`, whether a stage is active or not.
        if (st == RenderLevelStageEvent.Stage.AFTER_LEVEL) aquecer();
        final String nome = atual();
        if (nome == null) { mundoDoShow(m, st, ev.getPartialTick()); return; }
        final AmReino r = reino(nome);
        final float pt = ev.getPartialTick();
        try {
            if (st == RenderLevelStageEvent.Stage.AFTER_SKY) {
                // Sky and overlay are painted only with the world visible and the realm prepared.
                // `preparado` may run `preparar` here, during the frame.
                if (mundo >= 0.5 && r != null && preparado(r)) {
                    preencher(m, nome, pt, PROJ, VISTA);
                    Q.exposicao = r.exposicao(Q);
                    ceuNoMundo(r);
                }
                return;
            }
            if (st == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
                if (mundo >= 0.5 && r != null && preparado(r)) {
                    preencher(m, nome, pt, PROJ, VISTA);
                    Q.exposicao = r.exposicao(Q);
                    sobreOMundo(m, r);
                }
                return;
            }
            // The covering stage is drawn at `AFTER_LEVEL` only without a shader pack.
            if (!cobrindo() || shaderPack()) return; // com shader pack o palco e desenhado antes da GUI
            desenharPalco(m, nome, r, pt, PROJ, VISTA, false);
        } catch (final RuntimeException | LinkageError e) {
            falhou(nome, e);
        }
    }

    /** Pinta o reino de MUNDO_DO_SHOW sobre o mundo, nos passes que o pack pede para esta hora. */
    static void mundoDoShow(final Minecraft m, final RenderLevelStageEvent.Stage st, final float pt) {
        final String mundo = MUNDO_DO_SHOW;
        // Never at `AFTER_LEVEL`. It also needs the state from `calcular`, so with the stage off
        // or failed it draws nothing.
        if (mundo == null || st == RenderLevelStageEvent.Stage.AFTER_LEVEL || est == null) return;
        try {
            if (AmCliente.perfil().mundoAmanhecer || !AmCliente.ativo()) return;
            final boolean comPack = shaderPack();
            final boolean preSol = st == RenderLevelStageEvent.Stage.AFTER_SKY;
            final AmPalcoPack.Passe[] naHora = AmPalcoPack.naHora(comPack, preSol);
            final AmPalcoPack.Passe[] naFila = AmPalcoPack.naFila(comPack, preSol);
            if (naHora.length == 0 && naFila.length == 0) return;
            final AmReino r = reino(mundo);
            if (r == null || !preparado(r) || (comPack && !r.desenhaComPack())) return;
            preencher(m, mundo, pt, PROJ, VISTA);
            // `preencher` copied the stage's world value, which is 0 when no stage is active. Here
            // the world is fully visible, so it is forced to 1.
            Q.mundo = 1;
            Q.exposicao = r.exposicao(Q);
            for (final AmPalcoPack.Passe passe : naHora) passe(passe, m, r, false);
            // The passes that run later are left to the pack, which receives the realm.
            if (naFila.length > 0) AmPalcoPack.enfileirar(r);
        } catch (final RuntimeException | LinkageError e) {
            falhou(mundo, e);
        }
    }

    /** Um passe: o ceu (no mundo ou so no fundo) ou o que fica sobre o mundo. */
    static void passe(final AmPalcoPack.Passe passe, final Minecraft m, final AmReino r, final boolean soFundo) {
        if (passe == AmPalcoPack.Passe.CEU) {
            if (soFundo) AmPalcoPack.ceuSoNoFundo(r);
            else ceuNoMundo(r);
        } else sobreOMundo(m, r);
    }

    /** Com shader pack, o palco que cobre e desenhado antes da GUI. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void antesDaGui(final RenderGuiEvent.Pre ev) {
        if (!LIGADO || !shaderPack() || !temMatrizes) return;
        final Minecraft m = Minecraft.m_91087_();
        if (m.f_91073_ == null || !cobrindo()) return;
        final String nome = atual();
        try {
            desenharPalco(m, nome, reino(nome), ev.getPartialTick(), PROJ, VISTA, true);
        } catch (final RuntimeException | LinkageError e) {
            falhou(nome, e);
        }
    }

    /** Com shader pack e sem tela aberta, desenha o palco no fim do quadro se a GUI nao o desenhou. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void fimDoQuadro(final TickEvent.RenderTickEvent ev) {
        if (ev.phase != TickEvent.Phase.END || !LIGADO || !shaderPack() || !temMatrizes) return;
        // `antesDaGui` may already have drawn this frame.
        if (desenhadoNoQuadro == quadros) return; // ja desenhado neste quadro
        final Minecraft m = Minecraft.m_91087_();
        // Only with no screen open.
        if (m.f_91073_ == null || m.f_91080_ != null || !cobrindo()) return;
        final String nome = atual();
        try {
            desenharPalco(m, nome, reino(nome), ev.renderTickTime, PROJ, VISTA, true);
        } catch (final RuntimeException | LinkageError e) {
            falhou(nome, e);
        }
    }

    static boolean shaderPack() {
        try {
            return IrisCompat.isShaderPackInUse();
        } catch (final RuntimeException | LinkageError e) {
            return false;
        }
    }

    /** A rotacao da camera do quadro. */
    static Matrix4f vistaDoQuadro() {
        // The stored matrix is the inverse of the view rotation, so inverting it yields the camera
        // rotation. A new matrix is built on every call.
        final Matrix3f vr = new Matrix3f(RenderSystem.getInverseViewRotationMatrix()).invert();
        return new Matrix4f().set(vr);
    }

    // -- o quadro e o desenho ----------------------------------------------------------------------

    static AmPalcoQuadro preencher(final Minecraft m, final String esc, final float pt, final Matrix4f proj, final Matrix4f vist) {
        // `Q` is the only frame object, shared by every stage and hook. Each call overwrites it,
        // and anything that reads `Q` later sees the last fill.
        final AmPalcoQuadro q = Q;
        q.palco = esc;
        q.est = est;
        q.mundo = mundo;
        q.pt = pt;
        q.dt = dtQuadro;
        // o tempo, a duracao e o bloco vem da parte, se houver; senao do estado
        final AmMotor.ParteS parte = est == null ? null : est.parte;
        // Time, duration and block come from the part when there is one; otherwise they come from
        // the state. With neither, time is 0.
        q.t = parte != null ? parte.t() : (est != null ? est.t : 0);
        q.dur = parte != null ? parte.dur() : duracao(est);
        q.bloco = parte != null && parte.id() != null ? parte.id() : (est != null ? est.bloco : null);
        final double[] o = origemDoMotor();
        q.origemShow[0] = o[0];
        q.origemShow[1] = o[1];
        q.origemShow[2] = o[2];
        final Vec3 om = AmCliente.mundo(o[0], o[1], o[2]);
        q.origemMundo[0] = om.f_82479_;
        q.origemMundo[1] = om.f_82480_;
        q.origemMundo[2] = om.f_82481_;
        q.eixos(AmCliente.fx(), AmCliente.fz());
        final Vec3 eye = m.f_91063_.m_109153_().m_90583_();
        q.largura = m.m_91268_().m_85441_();
        q.altura = m.m_91268_().m_85442_();
        q.matrizes(vist, proj, eye.f_82479_, eye.f_82480_, eye.f_82481_);
        q.dens = densidade();
        // The exposure is reset on every fill. Callers then ask the realm for its own value.
        q.exposicao = 1.45;
        return q;
    }

    static double duracao(final AmMotor.Estado e) {
        final AmShow s = AmShow.get();
        final AmShow.Bloco b = (s == null || e == null) ? null : s.bloco(e.bloco);
        // An elastic or unknown block has no fixed length, so 30 s is used.
        return (b != null && !b.elastico()) ? b.dur : 30;
    }

    /** A densidade das particulas: menor com particulas reduzidas, com multidao e com quadros lentos;
     *  nunca abaixo de 0.15. */
    static float densidade() {
        float d = 1f;
        try { if (ConfigManager.getUserConfig().isChampionsReducedParticles()) d *= 0.5f; } catch (final RuntimeException | LinkageError ignorada) {}
        try { if (MultidaoFx.multidao()) d *= 0.7f; } catch (final RuntimeException | LinkageError ignorada) {}
        // ate 18 ms inteira, a partir de 40 ms um terco
        final double f = Math.max(0.33, Math.min(1.0, 1.0 - (msMedio - 18.0) / 22.0));
        // Examples: an 18 ms average gives 1, 29 ms gives 0.5, 40 ms or more gives 0.33. Reduced
        // particles with a crowd give 0.5 × 0.7 × 0.33 ≈ 0.12, which is raised to the 0.15 floor.
        return Math.max(0.15f, d * (float) f);
    }

    /** Desenha o palco inteiro, uma vez por quadro: o fundo, o reino, os corpos, o rasgo e os efeitos
     *  por cima, e devolve o estado de render como estava. */
    static void desenharPalco(final Minecraft m, final String esc, final AmReino r, final float pt, final Matrix4f proj,
                              final Matrix4f vist, final boolean telao) {
        // The world stage, the GUI and the end of the frame can all reach this method. Only the
        // first one in each frame draws.
        if (desenhadoNoQuadro == quadros) return;
        desenhadoNoQuadro = quadros;
        final AmPalcoQuadro q = preencher(m, esc, pt, proj, vist);
        q.telaCheia2D = telao;
        // If the realm's exposure fails, the 1.45 default stays.
        if (r != null) { try { q.exposicao = r.exposicao(q); } catch (final RuntimeException ignorada) {} }
        final boolean reino = r != null && preparado(r) && (auditDesligar & 1) == 0;
        // The backdrop comes from the realm even when it is unprepared or hidden by mask bit 1.
        // With no realm it is a near-black blue.
        final double[] fundo = r != null ? r.fundo(q) : new double[]{0.02, 0.02, 0.04};
        final float[] bs = new float[3];
        q.tela(fundo[0], fundo[1], fundo[2], bs);
        // guarda a projecao, o model-view e as texturas para devolver no fim
        final Matrix4f projAnterior = new Matrix4f(RenderSystem.getProjectionMatrix());
        final VertexSorting sorting = RenderSystem.getVertexSorting();
        final PoseStack ms = RenderSystem.getModelViewStack();
        // The pushed identity model-view must be popped in the `finally` block.
        ms.m_85836_();
        ms.m_166856_();
        RenderSystem.applyModelViewMatrix();
        final int[] texturas = new int[3];
        // The first three shader texture slots are saved and put back in the `finally` block.
        for (int i = 0; i < 3; i++) texturas[i] = RenderSystem.getShaderTexture(i);
        final MultiBufferSource.BufferSource buf = m.m_91269_().m_110104_();
        try {
            m.m_91385_().m_83947_(true);
            RenderSystem.clearColor(bs[0], bs[1], bs[2], 1);
            // Clearing colour and depth is what hides the world underneath the stage.
            RenderSystem.clear(16640, Minecraft.f_91002_); // cor e profundidade
            RenderSystem.setProjectionMatrix(q.proj, sorting);
            RenderSystem.enableDepthTest();
            RenderSystem.depthFunc(515);
            RenderSystem.depthMask(true);
            RenderSystem.disableCull();
            // o reino e os halos
            if (reino) { r.desenhar(q, buf); buf.m_109911_(); halos(); restaurarEstado(q); }
            // os corpos, fora da tela cheia 2D
            final Corpos corpos = CORPOS;
            // The bodies are skipped on the full-screen 2D path (`telao`) and by mask bit 2. Their
            // failures are logged every 600 frames and never stop the rest of the stage.
            if (corpos != null && !telao && (auditDesligar & 2) == 0) {
                try { corpos.desenhar(q, buf); } catch (final RuntimeException | LinkageError e) {
                    if (quadros % 600 == 1) AmCliente.LOG.warn("[Amanhecer] palco {}: os corpos falharam: {}", esc, e.toString());
                }
                buf.m_109911_();
                restaurarEstado(q);
            }
            // o rasgo
            if ((auditDesligar & 16) == 0) { AmRasgo.palco(q, buf); restaurarEstado(q); }
            // o que o reino pinta depois dos corpos
            if (reino) { r.depoisDosCorpos(q, buf); buf.m_109911_(); }
            // These effects come last, so they are drawn over the realm, bodies and rift. Each one
            // is followed by a state reset, even when it fails.
            try { AmCorridaDentro.palco(q, buf); } catch (final RuntimeException | LinkageError e) {
                if (quadros % 600 == 1) AmCliente.LOG.warn("[Amanhecer] palco {}: o choque por dentro falhou: {}", esc, e.toString());
            } finally { restaurarEstado(q); }
            try { AmParticipaFx.palco(q, buf); } catch (final RuntimeException | LinkageError e) {
                if (quadros % 600 == 1) AmCliente.LOG.warn("[Amanhecer] palco {}: o disparo do SOLTE! falhou: {}", esc, e.toString());
            } finally { restaurarEstado(q); }
        } finally {
            // Everything is restored here even if a step above threw, the rift included, which has
            // no catch of its own and reaches the caller's `falhou`.
            ms.m_85849_();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(projAnterior, sorting);
            for (int i = 0; i < 3; i++) RenderSystem.setShaderTexture(i, texturas[i]);
            RenderSystem.enableDepthTest();
            RenderSystem.depthFunc(515);
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            ChampionsBlend.restoreVanillaCache();
            m.m_91385_().m_83947_(true);
        }
    }

    /** Os halos do show (EvHalos), desenhados dentro do palco; a falha e avisada uma vez. */
    static void halos() {
        try {
            // If the lookup fails, `HALOS` stays null and the lookup is tried again every frame,
            // but the failure is logged only once.
            if (HALOS == null) {
                HALOS = EvHalos.class.getDeclaredMethod("desenhar");
                HALOS.setAccessible(true);
            }
            // The target is called as a static method with no arguments.
            HALOS.invoke(null);
        } catch (final ReflectiveOperationException | RuntimeException | LinkageError e) {
            if (!avisouHalos) {
                avisouHalos = true;
                AmCliente.LOG.debug("[Amanhecer] palco: os halos do show não desenham aqui: {}", e.toString());
            }
        }
    }

    /** Volta ao estado de render do palco: a projecao do quadro, profundidade ligada, sem cull. */
    static void restaurarEstado(final AmPalcoQuadro q) {
        RenderSystem.setProjectionMatrix(q.proj, RenderSystem.getVertexSorting());
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(515);
        RenderSystem.depthMask(true);
        RenderSystem.disableCull();
        // The shader colour is reset as well, since a step may leave it tinted.
        RenderSystem.setShaderColor(1, 1, 1, 1);
    }

    /** O ceu do reino pintado no mundo, com a projecao do palco. */
    static void ceuNoMundo(final AmReino r) {
        final Matrix4f projAnterior = new Matrix4f(RenderSystem.getProjectionMatrix());
        final VertexSorting sorting = RenderSystem.getVertexSorting();
        final PoseStack ms = RenderSystem.getModelViewStack();
        ms.m_85836_();
        ms.m_166856_();
        RenderSystem.applyModelViewMatrix();
        try {
            RenderSystem.setProjectionMatrix(Q.proj, sorting);
            r.ceuNoMundo(Q);
        } finally {
            ms.m_85849_();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(projAnterior, sorting);
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(true);
            ChampionsBlend.restoreVanillaCache();
        }
    }

    /** O que o reino pinta sobre o mundo, com a projecao do jogo e sem escrever profundidade. */
    static void sobreOMundo(final Minecraft m, final AmReino r) {
        final MultiBufferSource.BufferSource buf = m.m_91269_().m_110104_();
        final Matrix4f projAnterior = new Matrix4f(RenderSystem.getProjectionMatrix());
        final VertexSorting sorting = RenderSystem.getVertexSorting();
        final PoseStack ms = RenderSystem.getModelViewStack();
        ms.m_85836_();
        ms.m_166856_();
        RenderSystem.applyModelViewMatrix();
        try {
            // This overwrites `Q.proj` with the game projection, which stays in place until the
            // next fill.
            Q.proj.set(Q.projJogo);
            RenderSystem.setProjectionMatrix(Q.proj, sorting);
            RenderSystem.enableDepthTest();
            // Depth is tested but not written, so the world keeps its own depth.
            RenderSystem.depthMask(false);
            r.sobreOMundo(Q, buf);
            buf.m_109911_();
        } finally {
            ms.m_85849_();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(projAnterior, sorting);
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            ChampionsBlend.restoreVanillaCache();
        }
    }

    /** Com o mundo a mostra, a cor da nevoa vem do reino (so fora de agua, lava e neve). */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void nevoa(final ViewportEvent.ComputeFogColor ev) {
        if (!LIGADO) return;
        final String nome = atual();
        if (nome == null || mundo < 0.5) return;
        // Only the cache is read: fog never loads a realm. `Q` holds whatever the last fill left.
        final AmReino r = REINOS.get(nome);
        // Inside water, lava or powder snow the game's fog colour stays.
        if (r == null || ev.getCamera().m_167685_() != FogType.NONE) return;
        final double[] rgb = r.nevoaNoMundo(Q);
        if (rgb == null) return;
        final float[] bs = new float[3];
        AmPalcoRuido.tela(rgb[0], rgb[1], rgb[2], 1.45, bs);
        ev.setRed(bs[0]);
        ev.setGreen(bs[1]);
        ev.setBlue(bs[2]);
    }

    /** Enquanto o palco cobre, as telas de carregamento do mundo nao abrem. */
    @SubscribeEvent
    public static void telas(final ScreenEvent.Opening ev) {
        if (!LIGADO) return;
        if (ev.getNewScreen() instanceof ReceivingLevelScreen || ev.getNewScreen() instanceof ProgressScreen) {
            // Loading screens are cancelled only while the stage covers, so they open normally
            // once the world shows.
            if (cobrindo()) ev.setCanceled(true);
        }
    }

    // -- o aquecimento dos reinos ----------------------------------------------------------------

    /** Se o reino esta pronto, preparando-o se preciso; um reino que falha conta como pronto. */
    static boolean preparado(final AmReino r) {
        if (PRONTOS.contains(r.id())) return true;
        try {
            // When `preparar` returns false the realm stays unready and is tried again on the next
            // call.
            if (r.preparar()) PRONTOS.add(r.id());
        } catch (final RuntimeException | LinkageError e) {
            falhou(r.id(), e);
            // A realm that failed counts as ready, so it does not fail on every frame.
            PRONTOS.add(r.id());
        }
        return PRONTOS.contains(r.id());
    }

    /** Prepara os reinos antes da viagem, um por quadro e so enquanto o palco nao cobre. */
    static void aquecer() {
        if ((auditDesligar & 4) != 0) return;
        // The queue is built once per reload. The order is the tunnel, then the show's realms,
        // then all registered ones if the queue has fewer than 4, and finally the spawn sky and
        // the end sky.
        if (!enfileirado && vaiHaverViagem()) {
            enfileirado = true;
            FILA.clear();
            // o tunel primeiro, depois os reinos do show; com poucos, todos os registrados
            FILA.add("tunel");
            for (final String nome : AmPalcoEstado.reinos()) FILA.add(doBloco(nome));
            if (FILA.size() < 4) for (final String nome : CLASSES.keySet()) { if (!FILA.contains(nome)) FILA.add(nome); }
            if (!FILA.contains("ceu_spawn")) FILA.add("ceu_spawn");
            if (!FILA.contains(FIM)) FILA.add(FIM);
            AmCliente.LOG.info("[Amanhecer] palco: aquecendo {}", FILA);
            AmPalcoNuvens.pedirAtlas();
        }
        if (FILA.isEmpty()) return;
        // No warm-up step runs while the stage covers.
        if (cobrindo()) return;
        final String nome = FILA.get(0);
        final AmReino r = reino(nome);
        // Unknown and already prepared names leave the queue at no cost. Duplicates from the show
        // list are dropped here.
        if (r == null || PRONTOS.contains(nome)) { FILA.remove(0); return; }
        final long ini = System.nanoTime();
        try {
            // A realm that is not ready yet stays at the head of the queue, and the queue waits
            // behind it.
            if (r.preparar()) { PRONTOS.add(nome); FILA.remove(0); AmCliente.LOG.info("[Amanhecer] palco {} pronto", nome); }
        } catch (final RuntimeException | LinkageError e) {
            falhou(nome, e);
            PRONTOS.add(nome);
            FILA.remove(0);
        }
        final long ns = (System.nanoTime() - ini) / 1_000_000;
        // Slow steps over 12 ms are logged only on frames that are multiples of 30.
        if (ns > 12 && quadros % 30 == 0) AmCliente.LOG.debug("[Amanhecer] palco {}: o passo do aquecimento levou {} ms", nome, ns);
        // os recursos comuns a todos os reinos, uma vez
        if (!comuns) {
            // The flag is set before the attempt, so a failure is not retried until a reload.
            comuns = true;
            try {
                AmPalcoNuvens.atlas();
                AmPalcoCeu.esfera();
                AmPalcoLote.BRILHO();
                AmPalcoLote.RASTRO();
                AmPalcoLote.FAISCA();
            } catch (final RuntimeException | LinkageError ignorada) {}
        }
    }

    /** Ha viagem a caminho: nos blocos "viagem" e "geada", ou no "amanhecer" depois de 40 s. */
    static boolean vaiHaverViagem() {
        try {
            final String bloco = AmCliente.bloco();
            if ("viagem".equals(bloco) || "geada".equals(bloco)) return true;
            // "amanhecer" counts only after 40 s in the block.
            return "amanhecer".equals(bloco) && AmCliente.tBloco() > 40;
        } catch (final RuntimeException | LinkageError e) {
            return false;
        }
    }

    // -- o reload ------------------------------------------------------------------------------

    /** Solta os reinos e os recursos do palco, para serem refeitos. */
    static void recarregou() {
        try {
            // A realm that fails to release does not stop the rest. Clearing the caches lets new
            // registrations apply and lets the queue be rebuilt.
            for (final AmReino r : REINOS.values()) { try { r.liberar(); } catch (final RuntimeException ignorada) {} }
            REINOS.clear();
            SEM_REINO.clear();
            PRONTOS.clear();
            FILA.clear();
            enfileirado = false;
            comuns = false;
            AmPalcoCeu.soltar();
            AmPalcoGl.soltarMalhas();
            AmPalcoGl.soltarTexturas();
            AmReinoVisaoGelo.soltar();
            AmPalcoPack.soltar();
        } catch (final RuntimeException | LinkageError e) {
            AmCliente.LOG.debug("[Amanhecer] palco: o reload não soltou tudo: {}", e.toString());
        }
    }

    /** Ao sair do servidor, solta tudo na thread de render e esquece a origem. */
    @SubscribeEvent
    public static void saiu(final ClientPlayerNetworkEvent.LoggingOut ev) {
        RenderSystem.recordRenderCall(AmPalco::recarregou);
        // The origin and matrices are dropped right away. The GPU resources are released later, on
        // the render thread.
        origemValida = false;
        origemPalco = null;
        origemDim = "";
        origemPouso = false;
        temMatrizes = false;
        AmPalcoChunks.limpar();
    }

    /** Avisa uma falha, no maximo uma vez a cada 10 s por nome. */
    static void falhou(final String escola, final Throwable e) {
        final long agora = System.currentTimeMillis();
        final Long ultima = FALHAS.get(escola);
        // One warning per name every 10 s. Times are kept per name and never removed.
        if (ultima != null && agora - ultima < 10_000) return;
        FALHAS.put(escola, agora);
        // `e` is passed a second time as the last argument so the logger also prints the stack
        // trace.
        AmCliente.LOG.warn("[Amanhecer] palco {} falhou: {}", escola, e.toString(), e);
    }

    // -- auditorias --------------------------------------------------------------------------------

    public static String auditInfo() {
        calcular();
        return String.format(Locale.ROOT, "palco=%s mundo=%.2f t=%.2f origem=%s ms=%.1f dens=%.2f prontos=%s fila=%s",
                palco, mundo, Q.t, origemValida ? String.format(Locale.ROOT, "%.1f,%.1f,%.1f", ORIGEM[0], ORIGEM[1], ORIGEM[2]) : "-",
                msMedio, densidade(), PRONTOS, FILA);
    }

    // -- os ganchos da visao gelada no AmTela ------------------------------------------------------

    /** Liga os ganchos da visao gelada no AmTela no setup do cliente. */
    @Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Setup {

        private Setup() {}

        @SubscribeEvent
        public static void setupAmPalco(final FMLClientSetupEvent ev) {
            try {
                // The hooks are set once, in client setup.
                AmTela.VISAO_GELO = AmPalco::visaoTextura;
                AmTela.OLHOS_VISAO = AmPalco::visaoOlhos;
            } catch (final RuntimeException | LinkageError e) {
                AmCliente.LOG.warn("[Amanhecer] palco: os ganchos da visão gelada no AmTela não ligaram: {}", e.toString());
            }
        }
    }

    /** O tempo do bloco "geada", ou NaN fora dele. */
    static double tGeada() {
        try {
            return "geada".equals(AmCliente.bloco()) ? AmCliente.tBloco() : Double.NaN;
        } catch (final RuntimeException | LinkageError e) {
            return Double.NaN;
        }
    }

    /** A textura da visao gelada: 0 fora da geada, com o palco desligado ou se falhar. */
    static int visaoTextura() {
        final double tGeada = tGeada();
        if (Double.isNaN(tGeada) || !LIGADO) return 0;
        // The view counts as clear only when the curve exists and is at least 0.5.
        boolean limpa = false;
        try { limpa = AmCliente.temCurva("visao.limpa") && AmCliente.curva("visao.limpa", 0.0) >= 0.5; }
        catch (final RuntimeException | LinkageError ignorada) {}
        try {
            return AmReinoVisaoGelo.textura(tGeada, limpa);
        } catch (final RuntimeException | LinkageError e) {
            falhou("visao_gelo", e);
            return 0;
        }
    }

    /** Os olhos da visao gelada, ou NaN fora da geada. */
    static double visaoOlhos() {
        final double tGeada = tGeada();
        return Double.isNaN(tGeada) ? Double.NaN : AmReinoVisaoGelo.olhos(tGeada);
    }
}
