/*
 * Places players into a scripted show formation on the client and draws them there instead of at
 * their real positions. A client tick keeps a list of known players and their parties, and
 * recomputes each player's slot in the formation when that list changes. Once per render frame,
 * calcular builds the formation state, chooses a blend weight, and places one body per slotted
 * player. The weight runs from 0 (real position) to 1 (slot position). Players listed by the
 * connection but with no loaded entity get ghost bodies. The render hooks desenhar, visivel,
 * posicaoVisivel and oculta read these cached bodies, and all calls run calcular first so every
 * frame sees one consistent result.
 */
package com.dragonminez.champions.colheita.cliente;

import com.dragonminez.champions.colheita.amanhecer.AmCorrentesPose;
import com.dragonminez.champions.colheita.amanhecer.AmMotor;
import com.dragonminez.champions.colheita.amanhecer.AmPuxaoCalc;
import com.dragonminez.champions.colheita.amanhecer.AmShow;
import com.dragonminez.champions.eventoaovivo.cliente.EvCorpo;
import com.dragonminez.champions.multidao.client.MultidaoLod;
import com.dragonminez.champions.natal.show.cliente.NsChaves;
import com.dragonminez.champions.ocultar.client.OcultarJogadoresCliente;
import com.dragonminez.client.render.PortraitRenderContext;
import com.dragonminez.client.render.util.IrisCompat;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class AmMultidao {

    private AmMultidao() {}

    /**
     * Read once at class load; the crowd stays on unless the property is "false" in any letter
     * case.
     */
    public static final boolean LIGADO = !"false".equalsIgnoreCase(
        System.getProperty("dragonminez.champions.amanhecer.multidao", "true"));

    /**
     * Off unless the property is "true" in any letter case; when on, marionete also treats
     * "guiado" blocks as puppet blocks.
     */
    static final boolean GUIADO = "true".equalsIgnoreCase(
        System.getProperty("dragonminez.champions.amanhecer.multidao.guiado", "false"));

    /**
     * Radius in blocks around the camera, compared squared (4.84) against the body's chest point
     * 0.9 above its feet; bodies this close to a directed camera are flagged and not drawn.
     */
    public static final double LENTE = 2.2;

    /**
     * Transition length in seconds: slot changes in lugar and weight ramps in pesoModo divide
     * elapsed time by it before easing with AmFormacao.ss.
     */
    public static final double TROCA = 1.2;

    /**
     * Floor applied to both the block and sky light parts of the packed light used for crowd
     * bodies, so a body never draws darker than level 12.
     */
    static final int LUZ_MINIMA = 12;

    /**
     * Bit 0 makes calcular stop right after its reset, leaving weight 0 and no bodies for every
     * frame while it is set.
     */
    public static volatile int auditDesligar = 0;

    /**
     * Per-thread reentry flag: while it is true, desenhar returns false so a nested render of the
     * same player takes the normal path.
     */
    private static final ThreadLocal<Boolean> DENTRO = ThreadLocal.withInitial(() -> Boolean.FALSE);

    /**
     * Known player UUID to party id (null allowed), kept in insertion order because that order is
     * what AmMultidaoVagas.vagas receives; cleared on logout or after 60 s of inactivity.
     */
    static final Map<UUID, UUID> CONHECIDOS = new LinkedHashMap<>();

    /**
     * Slot index per player UUID, replaced as a whole by the tick; a missing or negative entry
     * means the player is not placed.
     */
    static Map<UUID, Integer> VAGAS = Map.of();

    /**
     * Set whenever CONHECIDOS changes so the next tick rebuilds VAGAS.
     */
    private static boolean vagasSujas = true;

    /**
     * Local player and party that VAGAS was last built for; a mismatch with the current ones also
     * forces a rebuild.
     */
    private static UUID vagasEu;
    private static UUID vagasGrupo;

    /**
     * Wall-clock milliseconds when the show was first seen inactive; 0 while it is active.
     */
    private static long foraDesde = 0L;

    /**
     * Active party id from the player's stats capability, or null when there is no data, no quest
     * data, or the lookup throws.
     */
    static UUID grupo(Player p) {
        try {
            StatsData d = StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
            return (d != null && d.getPlayerQuestData() != null)
                ? d.getPlayerQuestData().getActivePartyId() : null;
        } catch (RuntimeException | LinkageError ignorado) {
            return null;
        }
    }

    /**
     * Render frame counter; calcular compares against it to run once per frame, and failure logs
     * fire only when it is 1 modulo 600.
     */
    private static long quadros;

    /**
     * Frame whose bodies are in LISTA; -1 means calcular never ran, and bodies whose own frame
     * differs from it are treated as stale.
     */
    private static long quadroCalc = -1L;
    /**
     * Formation state refilled by AmFormacao.montar each frame and read by lugar for every body.
     */
    static final AmFormacao.Quadro Q = new AmFormacao.Quadro();
    /**
     * Blend between real and slot position for this frame; 0 turns every hook into a no-op.
     */
    static double peso;
    static boolean ativo;
    static boolean cobrindo;
    static String palco;

    /**
     * Bodies keyed by entity id, or by FANTASMA minus slot for ghosts; entries are reused across
     * frames so yaw smoothing and slot transitions persist, and are dropped only by a full clear.
     */
    static final Int2ObjectOpenHashMap<Corpo> CORPOS = new Int2ObjectOpenHashMap<>();
    static final List<Corpo> LISTA = new ArrayList<>();
    /**
     * Member per slot index; slots past the end reuse the last member.
     */
    static final AmFormacao.Membro[] POR_VAGA = AmFormacao.porVaga();
    static final double[] CAM = new double[3];

    static boolean camDirigida;

    static int poseTipo;
    static double poseIdade;
    /**
     * One-element output buffer filled by AmCorrentesPose.fase with the pose age.
     */
    private static final double[] POSE_ID = new double[1];

    /**
     * Turn rate limit of 300 degrees per second in radians; a 0.05 s frame lets the yaw move at
     * most about 0.26 rad (15 degrees).
     */
    static final double GIRO_MAX = Math.toRadians(300.0);

    // Base das chaves em CORPOS para jogadores da lista sem entidade carregada.
    static final int FANTASMA = -1700000000;

    /**
     * Callback for each placed body with its drawn position and yaw, a hidden flag (lens or
     * concealed) and whether it is the local player.
     */
    public interface Visitante {
        void corpo(UUID uuid, double x, double y, double z, double yaw, boolean lente, boolean dono);
    }

    /**
     * HIGH priority so the counter advances before normal-priority render tick listeners run at
     * frame start.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void inicioDoQuadro(TickEvent.RenderTickEvent e) {
        if (e.phase == TickEvent.Phase.START) quadros++;
    }

    /**
     * Returns the body only when the weight is positive, the entity is a player and its body was
     * placed in the current frame; otherwise null.
     */
    static Corpo corpo(Entity e) {
        calcular();
        if (peso <= 0.0 || !(e instanceof Player)) return null;
        Corpo c = CORPOS.get(e.m_19879_());
        return (c != null && c.quadro == quadroCalc) ? c : null;
    }

    /**
     * Output of AmFormacao.lugar: show-space x, y, z, then yaw, then the value stored in Corpo.fl.
     */
    private static final double[] LU = new double[5];
    /**
     * This frame's anchors: show defaults overridden by client anchors, with "o" defaulting to the
     * origin when neither defines it.
     */
    private static final Map<String, double[]> ANC = new HashMap<>();
    /**
     * Show instance the ground cache belongs to; a different show clears CHAO.
     */
    private static AmShow ancDe;

    /**
     * Runs at most once per render frame. All outputs are reset before any early return, so a
     * disabled, inactive or failed frame always leaves weight 0 and an empty LISTA.
     */
    static void calcular() {
        if (quadroCalc == quadros) return;
        quadroCalc = quadros;
        LISTA.clear();
        peso = 0.0;
        ativo = false;
        cobrindo = false;
        palco = null;
        poseTipo = 0;
        poseIdade = 0.0;
        if (!LIGADO || (auditDesligar & 1) != 0) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;

        try {
            if (!AmCliente.ativo()) return;
            AmShow show = AmShow.get();
            AmMotor.Estado cru = AmCliente.estado();
            if (show == null || cru == null) return;
            ativo = true;

            palco = AmPalco.atual();
            cobrindo = AmPalco.cobrindo();
            if (ancDe != show) { ancDe = show; CHAO.clear(); }
            ANC.clear();
            ANC.putAll(show.ancorasPadrao);
            ANC.putAll(AmCliente.ancorasShow());
            ANC.putIfAbsent("o", new double[3]);

            // Formation can run on a different state than the raw one; in that case tau is taken
            // back from the raw state and chain poses are skipped.
            AmMotor.Estado fe = AmSombras.estadoFormacao(cru);
            AmFormacao.montar(Q, show, fe, ANC, CURVAS, palco != null && !"ceu_spawn_fim".equals(palco));
            if (fe != cru) Q.tau = cru.tau;
            natalDoQuadro();
            if (fe == cru) poseDasCorrentes(show, cru);
            // Installed after montar so that lugar's ground lookups go through the cache.
            Q.chao = AmMultidao::chao;

            Vec3 cam = mc.f_91063_.m_109153_().m_90583_();
            CAM[0] = cam.f_82479_;
            CAM[1] = cam.f_82480_;
            CAM[2] = cam.f_82481_;

            // A negative formation weight means no override, and the weight then comes from the
            // block modes.
            double pesoAual = AmSombras.pesoFormacao(TROCA);
            peso = pesoAual >= 0.0 ? pesoAual : pesoModo(show, cru);
            if (peso > 0.0 && AmCliente.fechoForaDeCasa()) peso = 0.0;
            if (peso <= 0.0) return;

            camDirigida = AmCamera.dirigida();
            // Reactions must be gathered before lugar, which reads REAC for each body.
            reacoes();

            float pt = mc.m_91296_();
            // Monotonic seconds, used for yaw smoothing and slot transitions.
            double agora = System.nanoTime() / 1e9;
            // UUIDs placed from loaded entities, so the ghost pass does not place them twice.
            Set<UUID> feitos = new HashSet<>();
            for (AbstractClientPlayer jogador : mc.f_91073_.m_6907_()) {
                // Spectators get no body.
                if (jogador.m_5833_()) continue;
                Integer vaga = VAGAS.get(jogador.m_20148_());
                if (vaga == null || vaga < 0) continue;
                Corpo c = CORPOS.computeIfAbsent(jogador.m_19879_(), Corpo::new);
                c.p = jogador;
                c.uuid = jogador.m_20148_();
                c.eu = (jogador == mc.f_91074_);
                lugar(c, vaga, jogador, pt, agora);
                c.quadro = quadroCalc;
                LISTA.add(c);
                feitos.add(c.uuid);
            }

            ClientPacketListener rede = mc.m_91403_();
            // Ghosts are placed only for slotted UUIDs that the connection still returns an entry
            // for.
            if (rede != null && fantasmasLigados()) {
                for (Map.Entry<UUID, Integer> esp : VAGAS.entrySet()) {
                    if (feitos.contains(esp.getKey()) || esp.getValue() == null
                            || esp.getValue() < 0) continue;
                    if (rede.m_104949_(esp.getKey()) == null) continue;

                    // Ghost keys are derived from the slot, for example slot 3 gives -1700000003,
                    // so a ghost keeps its smoothing state while its slot stays the same.
                    Corpo c = CORPOS.computeIfAbsent(FANTASMA - esp.getValue(), Corpo::new);
                    c.p = null;
                    c.uuid = esp.getKey();
                    c.eu = false;
                    lugar(c, esp.getValue(), null, pt, agora);
                    c.quadro = quadroCalc;
                    LISTA.add(c);
                }
            }
            // Order matters: pull effects adjust placed positions, orcamento then reads the drawn
            // positions, and lens handling runs on the budgeted list.
            AmPuxao.corpos(LISTA, peso);
            orcamento(mc);
            AmPuxao.lentes(LISTA);
        } catch (RuntimeException | LinkageError falha) {
            peso = 0.0;
            LISTA.clear();
            if ((quadros % 600L) == 1L) {
                AmCliente.LOG.warn("[Amanhecer] multidão: o quadro falhou: {}", falha.toString());
            }
        }
    }

    /**
     * Reads the "pt.eu.pose" step; phase 0 or flight leaves the pose off. When the formation has
     * no look target, the focus comes from the first "janela" event whose id starts with
     * "corrente" and has an "alvo". Its z is negated to match the p3 convention.
     */
    static void poseDasCorrentes(AmShow show, AmMotor.Estado cru) {
        AmFormacao.Cru<AmShow.Degrau> eu = AmFormacao.degrauCru(show, cru, "pt.eu.pose");
        if (eu == null) return;
        int trecho = AmCorrentesPose.fase(eu.k(), eu.t(), POSE_ID);
        if (trecho == 0 || Q.emVoo) return;

        poseTipo = trecho;
        poseIdade = POSE_ID[0];

        if (!Q.temOlha && eu.bloco() != null) {
            for (AmShow.Evento evento : eu.bloco().eventos) {
                if (!"janela".equals(evento.tipo)) continue;
                if (!evento.str("id", "").startsWith("corrente") || !evento.cru.has("alvo")) continue;
                double[] off = new double[3];
                String al = evento.pos("alvo", off);
                double[] base = (al == null || "o".equals(al)) ? new double[3] : ANC.get(al);
                if (base != null) {
                    Q.foco[0] = base[0] + off[0];
                    Q.foco[1] = base[1] + off[1];
                    Q.foco[2] = -(base[2] + off[2]);
                }
                break;
            }
        }
        // Phase 2 also forces the guardian flag and full fight level on the formation.
        if (trecho == 2) {
            Q.temGuardiao = true;
            Q.luta = 1.0;
        }
    }

    /**
     * Outside the natal profile, or when reading the profile fails, ghosts are always on; inside
     * it they follow the "fantasmas" key, which defaults to off.
     */
    static boolean fantasmasLigados() {
        boolean natal;
        try { natal = !AmCliente.perfil().mundoAmanhecer; } catch (RuntimeException | LinkageError x) { natal = false; }
        if (!natal) return true;
        try { return NsChaves.ligado("fantasmas", false); } catch (RuntimeException | LinkageError x) { return false; }
    }

    /**
     * Asks the crowd clips first (only when enabled), then, if OUTROS_DONOS allows, the combat and
     * live-event owners; a throw from any of them counts as not owned.
     */
    public static boolean donoDoCorpo(Entity corpo) {
        try {
            if (LIGADO && AmMultidaoClipes.donoDoCorpo(corpo)) return true;
        } catch (RuntimeException | LinkageError x) {}
        if (!OUTROS_DONOS) return false;
        try {
            if (AmCombateCliente.donoDoCorpo(corpo)) return true;
        } catch (RuntimeException | LinkageError x) {}
        try {
            return EvCorpo.donoDoCorpo(corpo);
        } catch (RuntimeException | LinkageError x) {
            return false;
        }
    }

    static final boolean OUTROS_DONOS = !"false".equalsIgnoreCase(
        System.getProperty("dragonminez.champions.corpo.outrosDonos", "true"));

    /**
     * Forward fall amount 0 to 1 for the natal profile; at 1 the body pitch becomes -38 degrees.
     */
    static double quedaK;

    /**
     * Tau captured when the "nt.tempo" curve first exceeds 0.5; NaN when no freeze is in effect.
     */
    static double tauCongelado = Double.NaN;

    /**
     * Natal-only adjustments: forward fall, hiding through the "multidao.vis" curve, and freezing
     * formation time. Outside natal it only clears the fall and the frozen tau.
     */
    static void natalDoQuadro() {
        quedaK = 0.0;

        boolean natal;
        try { natal = !AmCliente.perfil().mundoAmanhecer; } catch (RuntimeException | LinkageError e) { natal = false; }
        if (!natal) { tauCongelado = Double.NaN; return; }

        quedaK = Math.max(0.0, Math.min(1.0, AmCliente.curva("multidao.queda", 0.0)));

        // Hides the bodies only when the curve exists and is below 0.5; a missing curve leaves
        // them visible.
        if (AmCliente.temCurva("multidao.vis") && AmCliente.curva("multidao.vis", 1.0) < 0.5) {
            cobrindo = true;
        }

        // The first frozen frame stores Q.tau and later frames reuse it, so formation time holds
        // still until the curve drops back.
        if (AmCliente.curva("nt.tempo", 0.0) > 0.5) {
            if (Double.isNaN(tauCongelado)) tauCongelado = Q.tau;
            Q.tau = tauCongelado;
        } else {
            tauCongelado = Double.NaN;
        }
    }

    /**
     * Returns the number of bodies visited, and 0 when the weight is zero, the stage is covered or
     * anything throws.
     */
    public static int visitar(Visitante v) {
        try {
            calcular();
            if (peso <= 0.0 || cobrindo || LISTA.isEmpty()) return 0;
            for (Corpo c : LISTA) {
                v.corpo(c.uuid, c.desenho[0], c.desenho[1], c.desenho[2],
                    c.yawDesenho, c.lente || c.oc, c.eu);
            }
            return LISTA.size();
        } catch (RuntimeException | LinkageError falha) {
            return 0;
        }
    }

    /**
     * Adapter that lets AmFormacao read the client's animation curves.
     */
    static final AmFormacao.Curvas CURVAS = new AmFormacao.Curvas() {
        @Override public double v(String nome, double def) { return AmCliente.curva(nome, def); }
        @Override public boolean tem(String nome) { return AmCliente.temCurva(nome); }
    };

    /**
     * Places one body in order: slot position, yaw smoothing, slot transition in world space,
     * world yaw and pitch, real position, weight blend, then reaction lookup.
     */
    static void lugar(Corpo c, int vaga, AbstractClientPlayer jogador, float pt, double agora) {
        // Slot indexes past the table reuse the last member instead of failing.
        AmFormacao.Membro m = (vaga < POR_VAGA.length) ? POR_VAGA[vaga] : POR_VAGA[POR_VAGA.length - 1];
        AmFormacao.lugar(m, Q, LU);

        c.show[0] = LU[0];
        c.show[1] = LU[1];
        c.show[2] = LU[2];
        c.p3[0] = LU[0];
        c.p3[1] = LU[1];
        // p3 keeps show coordinates with z negated.
        c.p3[2] = -LU[2];
        c.yaw3 = LU[3];
        c.fl = LU[4];

        // Smoothing applies only outside flight, when the body was placed in the previous frame
        // and less than 0.5 s ago; otherwise the formation yaw is taken as is.
        if (!Q.emVoo && c.quadro == quadroCalc - 1L && agora - c.yawSuaveEm < 0.5) {
            c.yaw3 = AmCorrentesPose.girar(c.yawSuave, c.yaw3,
                GIRO_MAX * Math.max(0.0, agora - c.yawSuaveEm));
        }
        c.yawSuave = c.yaw3;
        c.yawSuaveEm = agora;

        Vec3 alvoMundo = AmCliente.mundo(LU[0], LU[1], LU[2]);
        // Only a change of slot on a body that was already placed starts a transition; it starts
        // from the currently drawn position.
        if (c.vaga != vaga && c.vaga >= 0 && c.quadro >= 0L) {
            System.arraycopy(c.desenho, 0, c.antes, 0, 3);
            c.trocaEm = agora;
        }
        c.vaga = vaga;
        c.m = m;
        // The ease runs from the snapshot in antes to the new slot over TROCA seconds. trocaEm
        // starts at -1e9, which makes the elapsed ratio very large on first placement.
        double k = AmFormacao.ss((agora - c.trocaEm) / TROCA);
        c.vagaMundo[0] = c.antes[0] + (alvoMundo.f_82479_ - c.antes[0]) * k;
        c.vagaMundo[1] = c.antes[1] + (alvoMundo.f_82480_ - c.antes[1]) * k;
        c.vagaMundo[2] = c.antes[2] + (alvoMundo.f_82481_ - c.antes[2]) * k;
        // Once the ease reaches 1, the target is copied exactly so no rounding remains.
        if (k >= 1.0) {
            c.vagaMundo[0] = alvoMundo.f_82479_;
            c.vagaMundo[1] = alvoMundo.f_82480_;
            c.vagaMundo[2] = alvoMundo.f_82481_;
        }

        // Rotates the slot's facing by the show's forward direction (fx, fz) and converts it to a
        // world yaw in degrees; with yaw3 0 and forward (0, 1) the result is 0 degrees.
        double sn = -Math.sin(c.yaw3), cs = Math.cos(c.yaw3);
        double fx = AmCliente.fx(), fz = AmCliente.fz();
        double ndx = -fz * sn + fx * cs, ndz = fx * sn + fz * cs;
        c.yawVaga = Math.toDegrees(Math.atan2(-ndx, ndz));

        c.pitch = Q.emVoo ? Math.toDegrees(Q.passo * 0.6) : 0.0;

        // Blends toward the fall pitch; with quedaK 0.5 and no flight pitch the result is -19
        // degrees.
        if (quedaK > 0.01) c.pitch = c.pitch * (1.0 - quedaK) - 38.0 * quedaK;

        // Loaded players use their interpolated position and body yaw; ghosts use the slot itself,
        // so the blend below leaves them at the slot.
        if (jogador != null) {
            Vec3 v = jogador.m_20318_(pt);
            c.real[0] = v.f_82479_;
            c.real[1] = v.f_82480_;
            c.real[2] = v.f_82481_;
            c.yawReal = Mth.m_14179_(pt, jogador.f_20884_, jogador.f_20883_);
        } else {
            System.arraycopy(c.vagaMundo, 0, c.real, 0, 3);
            c.yawReal = c.yawVaga;
        }

        double peso = AmMultidao.peso;
        for (int i = 0; i < 3; i++) {
            // Linear blend, for example real x 10, slot x 18 and weight 0.25 give 12.
            c.desenho[i] = c.real[i] + (c.vagaMundo[i] - c.real[i]) * peso;
        }
        // Yaw blends along the angle difference from AmCamera.dAng, not as a plain subtraction of
        // degrees.
        c.yawDesenho = c.yawReal + AmCamera.dAng((float) c.yawReal, (float) c.yawVaga) * peso;
        c.pitch *= peso;

        c.reacao = null;
        // A reaction reaches each body after a delay that grows with its distance from the source
        // (de, or Q.c0 when absent). When several are active at once, the last one in the list
        // wins.
        for (double[] tb : REAC) {
            int i = (int) tb[3];
            double ex = Q.c0[0], ey = Q.c0[1], ez = Q.c0[2];
            if (REAC_DE.get(i) != null) { double[] de = REAC_DE.get(i); ex = de[0]; ey = de[1]; ez = de[2]; }
            double dist = Math.sqrt(sq(ex - c.show[0]) + sq(ey - c.show[1]) + sq(ez - c.show[2]));
            double t = tb[0] - AmFormacao.atrasoReacao(m, dist);
            if (t >= 0.0 && t < tb[1]) {
                c.reacao = REAC_T.get(i);
                c.reacaoT = t;
                c.reacaoDur = tb[1];
            }
        }
    }

    /**
     * Parallel lists by index: {age, duration, 0, index}, the reaction type, and an optional
     * source point.
     */
    static final List<double[]> REAC = new ArrayList<>();
    static final List<String> REAC_T = new ArrayList<>();
    static final List<double[]> REAC_DE = new ArrayList<>();

    /**
     * Rebuilt each frame from active "reacao" events. The age is the tau difference between the
     * event time and the current time in its block. Duration defaults to 2.5 and type to
     * "espanto".
     */
    static void reacoes() {
        REAC.clear();
        REAC_T.clear();
        REAC_DE.clear();
        for (AmCliente.EvAtivo evento : AmCliente.eventos("reacao", 0.6)) {
            AmShow.Evento e = evento.e();
            AmShow.Bloco bloco = evento.fonte().bloco();
            double t = AmMotor.tau(bloco, evento.fonte().t()) - AmMotor.tau(bloco, e.t);
            double dur = e.dur > 0.0 ? e.dur : 2.5;
            REAC.add(new double[] { t, dur, 0.0, REAC.size() });
            REAC_T.add(e.str("reacao", "espanto"));
            double[] de = null;
            if (e.cru.has("de")) {
                double[] off = new double[3];
                String al = e.pos("de", off);
                double[] b = (al == null || "o".equals(al)) ? new double[3] : AmCliente.ancora(al);
                de = new double[] { b[0] + off[0], b[1] + off[1], b[2] + off[2] };
            }
            REAC_DE.add(de);
        }
    }

    /**
     * Sets the lens, concealed and full-body flags. Ghosts are never full. With LOD on, LOD
     * decides. Otherwise the local player and party members are always full, and other players
     * fill the remaining budget of 16 full bodies, nearest first.
     */
    static void orcamento(Minecraft mc) {
        boolean lod;
        try { lod = MultidaoLod.ligado(); } catch (RuntimeException | LinkageError x) { lod = false; }
        UUID meuGrupo = grupo(mc.f_91074_);
        List<Corpo> resto = new ArrayList<>();
        int cheios = 0;
        for (Corpo c : LISTA) {
            // Distance is taken to the chest point 0.9 above the drawn feet.
            double dx = c.desenho[0] - CAM[0], dy = c.desenho[1] + 0.9 - CAM[1], dz = c.desenho[2] - CAM[2];
            c.lente = camDirigida && dx * dx + dy * dy + dz * dz < LENTE * LENTE;
            if (c.p == null) { c.cheio = false; c.oc = false; continue; }

            c.oc = !c.eu && ocultoPeloJogador(c.p);
            if (lod) {
                c.cheio = c.eu || MultidaoLod.nivel(c.p) != MultidaoLod.Nivel.OCULTO;
            } else {
                c.cheio = false;
                if (c.eu || (meuGrupo != null && meuGrupo.equals(grupo(c.p)))) {
                    c.cheio = true;
                    cheios++;
                } else {
                    resto.add(c);
                }
            }
        }
        if (lod) return;
        // Fora do grupo, só os mais próximos da câmera ganham corpo cheio.
        resto.sort((a, b) -> Double.compare(distanciaCam(a), distanciaCam(b)));
        for (Corpo c : resto) {
            // The budget counts party members too, so a party of 16 or more leaves no full bodies
            // for others.
            if (cheios >= 16) break;
            // Concealed players are skipped without using up budget.
            if (!c.oc) { c.cheio = true; cheios++; }
        }
    }

    /**
     * Squared distance from the feet, used only for ordering.
     */
    static double distanciaCam(Corpo c) {
        return sq(c.desenho[0] - CAM[0]) + sq(c.desenho[1] - CAM[1]) + sq(c.desenho[2] - CAM[2]);
    }

    static boolean ocultoPeloJogador(Player p) {
        try {
            return OcultarJogadoresCliente.oculta(p);
        } catch (RuntimeException | LinkageError falha) {
            return false;
        }
    }

    /**
     * Weight from block modes. Cut points around t bound the current mode segment. A boundary
     * facing a non-puppet neighbour fades over TROCA, so with a cut at 10 and t at 10.6 the weight
     * is ss(0.5). An elastic block with no later cut has no end fade.
     */
    static double pesoModo(AmShow show, AmMotor.Estado cru) {
        AmShow.Bloco bloco = show.bloco(cru.bloco);
        if (bloco == null) return 0.0;
        double t = cru.t;
        if (!marionete(bloco.modo(t))) return 0.0;

        double antes = 0.0;
        double depois = bloco.elastico() ? Double.POSITIVE_INFINITY : bloco.dur;
        for (double corte : bloco.modoT) {
            if (corte <= t) antes = Math.max(antes, corte);
            else depois = Math.min(depois, corte);
        }
        // At the start of a block, the previous block's final mode decides whether the fade-in is
        // needed.
        boolean aCena = antes > 0.0 ? marionete(bloco.modo(antes - 0.001))
                                    : marionete(fimDe(show, anterior(show, cru.bloco)));
        // A cut before the block end looks just past itself; at the block end, the next block's
        // starting mode decides.
        boolean pCena = !Double.isInfinite(depois)
            && (depois < (bloco.elastico() ? Double.POSITIVE_INFINITY : bloco.dur) - 1e-6
                ? marionete(bloco.modo(depois + 0.001))
                : marionete(inicioDe(show, proximo(show, cru.bloco))));

        double peso = 1.0;
        if (!aCena) peso = Math.min(peso, AmFormacao.ss((t - antes) / TROCA));
        if (!pCena && !Double.isInfinite(depois)) {
            peso = Math.min(peso, AmFormacao.ss((depois - t) / TROCA));
        }
        return peso;
    }

    static boolean marionete(String modo) {
        return "cena".equals(modo) || (GUIADO && "guiado".equals(modo));
    }

    static String anterior(AmShow show, String id) { return AmCliente.perfil().anterior(show, id); }
    static String proximo(AmShow show, String id) { return AmCliente.perfil().proximo(show, id); }

    /**
     * The mode at 1e9 seconds stands for the block's end; a missing block counts as "jogo", which
     * is not a puppet mode.
     */
    static String fimDe(AmShow show, String id) {
        AmShow.Bloco b = (id == null) ? null : show.bloco(id);
        return (b == null) ? "jogo" : b.modo(1e9);
    }
    static String inicioDe(AmShow show, String id) {
        AmShow.Bloco b = (id == null) ? null : show.bloco(id);
        return (b == null) ? "jogo" : b.modo(0.0);
    }

    /**
     * Ground heights by quantized key; cleared past 8192 entries, on show change and on logout.
     */
    private static final Map<Long, Double> CHAO = new HashMap<>();

    /**
     * Ground height in show space below a show-space point, cached per half-block column and
     * 4-block height band; unloaded chunks and columns with no hit cache yRef itself.
     */
    static double chao(double x, double z, double yRef) {
        // Chave: x e z em meios blocos, altura em faixas de 4 blocos.
        long chave = (Math.round(x * 2.0) & 0xFFFFFL) << 40
                | (Math.round(z * 2.0) & 0xFFFFFL) << 20
                | Math.round(yRef / 4.0) & 0xFFFFFL;
        Double guardado = CHAO.get(chave);
        if (guardado != null) return guardado;

        Minecraft mc = Minecraft.m_91087_();
        double resp = yRef;
        if (mc.f_91073_ != null) {
            // The scan happens in world space; delta converts the found top back into show height.
            Vec3 g = AmCliente.mundo(x, yRef, z);
            double delta = g.f_82480_ - yRef;
            int bx = Mth.m_14107_(g.f_82479_);
            int bz = Mth.m_14107_(g.f_82481_);
            if (mc.f_91073_.m_7232_(bx >> 4, bz >> 4)) {
                BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
                // Scans from 6.5 blocks above down to 17.5 below and takes the first non-empty
                // collision shape whose top is not above the start, for example a slab at 63 gives
                // 63.5.
                for (int yb = Mth.m_14107_(g.f_82480_ + 6.5),
                        limite = Mth.m_14107_(g.f_82480_ - 17.5); yb >= limite; yb--) {
                    pos.m_122178_(bx, yb, bz);
                    VoxelShape s = mc.f_91073_.m_8055_(pos).m_60812_(mc.f_91073_, pos);
                    if (s.m_83281_()) continue;
                    double topo = yb + s.m_83297_(Direction.Axis.Y);
                    if (topo > g.f_82480_ + 6.5) continue;
                    resp = topo - delta;
                    break;
                }
            }
        }
        if (CHAO.size() > 8192) CHAO.clear();
        CHAO.put(chave, resp);
        return resp;
    }

    /**
     * True for portrait rendering, or for an entity drawn at the origin under an orthographic
     * projection (m33 1, m23 0); such draws keep the real pose.
     */
    static boolean retrato(double x, double y, double z) {
        try {
            if (PortraitRenderContext.active()) return true;
            if (x != 0.0 || y != 0.0 || z != 0.0) return false;
            Matrix4f p = RenderSystem.getProjectionMatrix();
            return p.m33() == 1.0f && p.m23() == 0.0f;
        } catch (RuntimeException | LinkageError falha) {
            return false;
        }
    }

    /**
     * Returns true when it handled the entity, drawn or suppressed, and false to leave it to
     * normal rendering; the reentry flag, non-players and portraits always fall through.
     */
    public static boolean desenhar(EntityRenderDispatcher despachador, Entity e,
                                   double x, double y, double z, float yaw, float pt,
                                   PoseStack pilha, MultiBufferSource bufs, int luz) {
        if (DENTRO.get() || !(e instanceof Player)) return false;
        if (retrato(x, y, z)) return false;
        Corpo corpo;
        try {
            corpo = corpo(e);
        } catch (RuntimeException quebrou) {
            return false;
        }
        // Players without a body this frame are suppressed only when too close to a directed
        // camera.
        if (corpo == null) return oculta(e);
        if (cobrindo) return true;

        if (corpo.lente || corpo.oc) return true;
        if (!corpo.cheio) return true;

        Vec3 cam = despachador.f_114358_.m_90583_();
        LivingEntity vivo = (LivingEntity) e;
        // Saves the current and previous body, head and entity yaw, then sets all of them to the
        // drawn yaw so interpolation yields it exactly; the finally block restores them.
        float[] guard = { vivo.f_20883_, vivo.f_20884_, vivo.f_20885_, vivo.f_20886_,
            vivo.m_146908_(), vivo.f_19859_ };
        float yawF = (float) corpo.yawDesenho;
        vivo.f_20886_ = yawF;
        vivo.f_20885_ = yawF;
        vivo.f_20884_ = yawF;
        vivo.f_20883_ = yawF;
        vivo.m_146922_(yawF);
        vivo.f_19859_ = yawF;

        // Set before rendering so the dispatcher's nested call for this entity does not reenter
        // the crowd path.
        DENTRO.set(true);
        pilha.m_85836_();
        try {
            double dx = corpo.desenho[0] - cam.f_82479_;
            double dy = corpo.desenho[1] - cam.f_82480_;
            double dz = corpo.desenho[2] - cam.f_82481_;

            inclinar(pilha, dx, dy, dz, yawF, corpo.pitch);
            AmPuxao.girar(pilha, dx, dy, dz, yawF, corpo);

            // Light is the larger of the given light and the level light one block above the drawn
            // feet, with each part raised to at least LUZ_MINIMA.
            int luzD = luz;
            if (Minecraft.m_91087_().f_91073_ != null) {
                luzD = Math.max(luzD, LevelRenderer.m_109541_(Minecraft.m_91087_().f_91073_,
                    BlockPos.m_274561_(corpo.desenho[0], corpo.desenho[1] + 1.0, corpo.desenho[2])));
            }
            luzD = LightTexture.m_109885_(Math.max(LightTexture.m_109883_(luzD), LUZ_MINIMA),
                Math.max(LightTexture.m_109894_(luzD), LUZ_MINIMA));
            // Turns shadows off for this draw; the finally block restores the flag from the client
            // options.
            despachador.m_114468_(false);
            despachador.m_114384_(e, dx, dy, dz, yawF, pt, pilha, bufs, luzD);
        } finally {
            pilha.m_85849_();
            DENTRO.set(false);
            despachador.m_114468_(Minecraft.m_91087_().f_91066_.m_231818_().m_231551_());
            vivo.f_20883_ = guard[0];
            vivo.f_20884_ = guard[1];
            vivo.f_20885_ = guard[2];
            vivo.f_20886_ = guard[3];
            vivo.m_146922_(guard[4]);
            vivo.f_19859_ = guard[5];
        }
        return true;
    }

    /**
     * Tilts by graus around a horizontal axis at the body's side, pivoting at chest height; angles
     * under 0.05 degrees are skipped.
     */
    static void inclinar(PoseStack pilha, double ex, double ey, double ez, float yaw, double graus) {
        if (Math.abs(graus) < 0.05) return;
        double rad = Math.toRadians(yaw);
        double rx = -Math.cos(rad), rz = -Math.sin(rad);
        pilha.m_85837_(ex, ey + 0.9, ez);
        pilha.m_252781_(new Quaternionf().rotationAxis((float) Math.toRadians(graus),
            (float) rx, 0.0f, (float) rz));
        pilha.m_85837_(-ex, -ey - 0.9, -ez);
    }

    /**
     * After particles, skipped for Iris shadow passes and when AmMundo takes over; draws the crowd
     * parts outside the map through AmMultidaoDesenho.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void foraDoMapa(RenderLevelStageEvent e) {
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || !LIGADO) return;
        try {
            if (AmMundo.assume()) return;
            try {
                if (IrisCompat.isRenderingShadowPass()) return;
            } catch (RuntimeException | LinkageError ignorado) {}
            calcular();
            if (peso <= 0.0 || cobrindo || LISTA.isEmpty()) return;

            Vec3 cam = e.getCamera().m_90583_();
            AmMultidaoDesenho.foraDoMapa(cam.f_82479_, cam.f_82480_, cam.f_82481_);
        } catch (RuntimeException | LinkageError falha) {
            if ((quadros % 600L) == 1L) {
                AmCliente.LOG.warn("[Amanhecer] multidão: o passe fora do mapa falhou: {}", falha.toString());
            }
        }
    }

    /**
     * null leaves culling to the default; false hides every body while the stage is covered;
     * otherwise the body counts as visible when a 5.2-wide box from 1.2 below to 3.8 above its
     * drawn feet touches the frustum.
     */
    public static Boolean visivel(Entity entidade, Frustum frustum) {
        if (!(entidade instanceof Player)) return null;
        Corpo corpo;
        try {
            corpo = corpo(entidade);
        } catch (RuntimeException quebrou) {
            return null;
        }
        if (corpo == null) return null;
        if (cobrindo) return false;
        if (frustum == null || entidade == Minecraft.m_91087_().f_91074_) return true;
        return frustum.m_113029_(new AABB(corpo.desenho[0] - 2.6, corpo.desenho[1] - 1.2,
            corpo.desenho[2] - 2.6, corpo.desenho[0] + 2.6, corpo.desenho[1] + 3.8,
            corpo.desenho[2] + 2.6));
    }

    public static Vec3 posicaoVisivel(Entity e, float pt) {
        Corpo corpo;
        try {
            corpo = corpo(e);
        } catch (RuntimeException quebrou) {
            return null;
        }
        return corpo == null ? null
            : new Vec3(corpo.desenho[0], corpo.desenho[1], corpo.desenho[2]);
    }

    /**
     * Runs the task with crowd drawing disabled on this thread and restores the previous flag, so
     * calls can nest.
     */
    static void semMarionete(Runnable tarefa) {
        boolean antes = DENTRO.get();
        DENTRO.set(true);
        try {
            tarefa.run();
        } finally {
            DENTRO.set(antes);
        }
    }

    /**
     * Vertical offset between drawn and real feet; 0 when the player has no body this frame.
     */
    public static double dy(Entity e) {
        Corpo corpo = (e instanceof Player) ? corpo(e) : null;
        return corpo == null ? 0.0 : corpo.desenho[1] - corpo.real[1];
    }

    public static float dyaw(Entity e) {
        return 0.0f;
    }

    /**
     * True only while the camera is directed and the chest point, drawn or real, lies within LENTE
     * of the camera.
     */
    public static boolean oculta(Entity e) {
        if (!(e instanceof Player)) return false;
        try {
            if (!AmCamera.dirigida()) return false;
        } catch (RuntimeException | LinkageError x) {
            return false;
        }
        Corpo corpo = corpo(e);
        Vec3 cam = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
        double x = corpo != null ? corpo.desenho[0] : e.m_20185_();
        double y = corpo != null ? corpo.desenho[1] : e.m_20186_();
        double z = corpo != null ? corpo.desenho[2] : e.m_20189_();
        return sq(x - cam.f_82479_) + sq(y + 0.9 - cam.f_82480_) + sq(z - cam.f_82481_) < LENTE * LENTE;
    }

    /**
     * Keeps CONHECIDOS and VAGAS current at the end of each client tick. Inactivity releases clips
     * every tick and forgets all players after 60 s in a row.
     */
    @SubscribeEvent
    public static void tique(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END || !LIGADO) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;

        boolean ativo;
        try { ativo = AmCliente.ativo(); } catch (RuntimeException | LinkageError x) { ativo = false; }
        long agoraMs = System.currentTimeMillis();
        if (!ativo) {
            if (foraDesde == 0L) foraDesde = agoraMs;
            if (agoraMs - foraDesde > 60_000L && !CONHECIDOS.isEmpty()) {
                CONHECIDOS.clear();
                VAGAS = Map.of();
                vagasSujas = true;
                CORPOS.clear();
            }
            AmMultidaoClipes.soltarTudo();
            return;
        }
        foraDesde = 0L;
        boolean naDimensao = AmCliente.naDimensao();
        for (AbstractClientPlayer j : mc.f_91073_.m_6907_()) {
            if (j.m_5833_()) continue;
            UUID uid = j.m_20148_();
            UUID g = grupo(j);
            if (!CONHECIDOS.containsKey(uid)) {
                // Unknown players are added only inside the show dimension, or when they are the
                // local player.
                if (naDimensao || j == mc.f_91074_) { CONHECIDOS.put(uid, g); vagasSujas = true; }
                continue;
            }
            // A null party never overwrites a known party.
            if (!Objects.equals(CONHECIDOS.get(uid), g) && g != null) {
                CONHECIDOS.put(uid, g);
                vagasSujas = true;
            }
        }

        UUID euId = mc.f_91074_.m_20148_();
        UUID euG = grupo(mc.f_91074_);
        // Rebuilds the slots when the list changed or when the local player or party differs from
        // the last build.
        if (vagasSujas || !euId.equals(vagasEu) || !Objects.equals(euG, vagasGrupo)) {
            List<AmMultidaoVagas.Jogador> lista = new ArrayList<>();
            for (Map.Entry<UUID, UUID> esp : CONHECIDOS.entrySet()) {
                lista.add(new AmMultidaoVagas.Jogador(esp.getKey(), esp.getValue()));
            }
            VAGAS = AmMultidaoVagas.vagas(lista, euId, euG);
            vagasSujas = false;
            vagasEu = euId;
            vagasGrupo = euG;
        }
        try {
            AmMultidaoClipes.tique(mc);
        } catch (RuntimeException | LinkageError falha) {
            // Clip failures are logged at debug level, at most once per 600 frames.
            if ((quadros % 600L) == 1L) {
                AmCliente.LOG.debug("[Amanhecer] multidão: os clipes falharam: {}", falha.toString());
            }
        }
    }

    /**
     * Logout clears all players, slots, bodies and the ground cache, and releases all clips.
     */
    @SubscribeEvent
    public static void saiu(ClientPlayerNetworkEvent.LoggingOut e) {
        CONHECIDOS.clear();
        VAGAS = Map.of();
        vagasSujas = true;
        CORPOS.clear();
        LISTA.clear();
        CHAO.clear();
        foraDesde = 0L;

        AmMultidaoClipes.soltarTudo();
    }

    static double sq(double v) { return v * v; }

    /**
     * Runs calcular, so the summary describes the current frame.
     */
    public static String auditInfo() {
        calcular();
        int cheios = 0, dentroLente = 0;
        for (Corpo c : LISTA) { if (c.cheio) cheios++; if (c.lente) dentroLente++; }
        return String.format(Locale.ROOT,
            "peso=%.2f forma=%s>%s desde=%.2f voo=%s corpos=%d cheios=%d lente=%d conhecidos=%d palco=%s cobre=%s",
            peso, Q.antes, Q.forma, Q.desde, Q.emVoo, LISTA.size(), cheios, dentroLente,
            CONHECIDOS.size(), palco, cobrindo);
    }

    /**
     * Per-player body state kept across frames; desenho is the final drawn position used by every
     * render hook.
     */
    static final class Corpo {
        final int id;
        UUID uuid;
        AbstractClientPlayer p;
        boolean eu;
        /**
         * -1 means never placed, so the first placement does not start a transition.
         */
        int vaga = -1;
        AmFormacao.Membro m;
        final double[] show = new double[3];
        final double[] p3 = new double[3];
        final double[] vagaMundo = new double[3];
        final double[] real = new double[3];
        final double[] desenho = new double[3];
        double yaw3, yawVaga, yawReal, yawDesenho, pitch, fl;
        /**
         * NaN until the first placement.
         */
        double yawSuave = Double.NaN;
        double yawSuaveEm;
        String reacao;
        double reacaoT, reacaoDur;
        boolean cheio, lente;
        boolean oc;
        final double[] antes = new double[3];
        /**
         * Time of the last slot change in monotonic seconds.
         */
        double trocaEm = -1e9;
        long quadro = -1L;

        AmPuxaoCalc.Corpo px;
        double pxAbre;

        Corpo(int id) { this.id = id; }
    }
}
