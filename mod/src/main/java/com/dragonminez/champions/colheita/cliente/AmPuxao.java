/*
 * Computes, at most once per render frame, the live fenda states of the running show blocks and
 * feeds them to screen effects, the camera, music gain and crowd bodies. calcular() is the hub:
 * each getter calls it first, and it caches its results in static fields keyed by the quadros
 * counter, which the RenderTickEvent START handler advances. It gathers anchors, the crowd
 * formation, the eye pose and per-source states through AmPuxaoCalc, then picks a principal state
 * and merged derivatives. Camera and body hooks rewrite the pose or body positions from those
 * cached values. Most paths catch runtime and linkage errors, fall back to the untouched input and
 * log at most once every 600 frames.
 */
package com.dragonminez.champions.colheita.cliente;

import com.dragonminez.champions.colheita.amanhecer.AmMotor;
import com.dragonminez.champions.colheita.amanhecer.AmPuxaoCalc;
import com.dragonminez.champions.colheita.amanhecer.AmShow;
import com.dragonminez.champions.fight.client.FightCamera;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Quaternionf;

@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class AmPuxao {

    private AmPuxao() {
    }

    /**
     * Both JVM properties default to "true", and only the literal "false" (any case) turns either
     * off, so any other value leaves the feature on. Read once at class load.
     */
    public static final boolean LIGADO =
            !"false".equalsIgnoreCase(System.getProperty("dragonminez.champions.amanhecer.v4", "true"))
                    && !"false".equalsIgnoreCase(System.getProperty("dragonminez.champions.amanhecer.v4.puxao", "true"));
    public static boolean ligado() {
        // The JVM switch is checked first, so the per-client piece toggle is only consulted when
        // the properties allow it.
        return LIGADO && AmV4Cliente.peca("puxao");
    }

    static final boolean JANELA_JVM =
            !"false".equalsIgnoreCase(System.getProperty("dragonminez.champions.amanhecer.v4.puxao.janela", "true"));

    static final boolean REDUZIDO_JVM = "true".equalsIgnoreCase(System.getProperty("dragonminez.champions.amanhecer.v4.puxao.reduzido", "false"));

    public static boolean reduzido() {
        // Any one of three sources enables reduced motion: the JVM property, the client option, or
        // the fight camera setting.
        if (REDUZIDO_JVM || AmV4Cliente.opcao("puxao", "reduzido", false)) return true;
        try {
            return FightCamera.reducedMotion();
        } catch (RuntimeException | LinkageError ignorado) {
            return false;
        }
    }

    public static boolean janelaLigada() {
        // Both the JVM property and the client option must allow it; the option defaults to true.
        return JANELA_JVM && AmV4Cliente.opcao("puxao", "janela", true);
    }

    /**
     * Bit flags that switch off single stages: 1 bodies (puxaoCorpos, girar, clipe), 2 camera and
     * fovLivre, 8 screen effects, 16 music gain, 0x20 the rei deflection, 0x40 only its bone
     * volume. Volatile so a change from another thread is seen by the render thread.
     */
    public static volatile int auditDesligar = 0;

    /**
     * Frame counter used as the cache key for calcular() and as the clock for the 600-frame log
     * throttle and the staleness checks.
     */
    private static long quadros = 0L;

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void inicioDoQuadro(TickEvent.RenderTickEvent e) {
        // Counting only at START gives one increment per rendered frame, so every call made during
        // that frame sees the same value.
        if (e.phase == TickEvent.Phase.START) quadros++;
    }

    /**
     * Starts at -1 so the first call never matches quadros (0) and always computes.
     */
    private static long quadroCalc = -1L;
    /**
     * One entry per live state from every source, overlaid sources included, in source order;
     * rebuilt by each calcular().
     */
    private static final List<Viva> VIVAS = new ArrayList<>();

    /**
     * Only states from sources that are not overlaid; the camera and principal choice prefer
     * these.
     */
    private static final List<AmPuxaoCalc.St> STS_BLOCO = new ArrayList<>();
    private static AmPuxaoCalc.St principal;
    private static AmPuxaoCalc.Derivadas der = new AmPuxaoCalc.Derivadas();

    private static double tBloco;
    private static AmPuxaoCalc.Formacao formacao;
    private static AmPuxaoCalc.Eu eu;

    /**
     * Anchor positions by name, rebuilt each computed frame from the show defaults and then the
     * show's own anchors, which win on duplicate names.
     */
    private static final Map<String, double[]> ANC = new HashMap<>();

    /**
     * Eye yaw frozen per live eye-anchored fenda, keyed by block, fenda and epoch, so a fenda
     * keeps the view direction it had when it opened.
     */
    private static final Map<String, Double> YAW_OLHO = new HashMap<>();
    /**
     * Eye position in show space; the start value is only used before olho() first runs.
     */
    private static double[] olhoPos = {0, 1.62, 0};
    private static double olhoYaw;

    private static boolean avisou;

    /**
     * A live state with the block id, the source time it was computed at and whether that source
     * is overlaid.
     */
    public record Viva(AmPuxaoCalc.St st, String bloco, double t, boolean sobreposto) { }

    /**
     * Environment handed to AmPuxaoCalc; each method reads the static fields at call time, so
     * results depend on how far calcular() has filled them.
     */
    static final AmPuxaoCalc.Amb AMB = new AmPuxaoCalc.Amb() {
        @Override
        public double[] ancora(String nome) {
            return ANC.get(nome);
        }

        @Override
        public AmPuxaoCalc.Formacao formacao(double t) {
            // The time argument is ignored; the formation of the current frame is returned for any
            // t.
            return formacao;
        }

        @Override
        public AmPuxaoCalc.Olho olho() {
            // Built fresh on each call so it carries whatever olhoYaw holds at that moment.
            return new AmPuxaoCalc.Olho(olhoPos, olhoYaw);
        }

        @Override
        public String[] escolha() {
            return AmCliente.escolha();
        }
    };

    public static AmPuxaoCalc.Amb amb() {
        // Ensures the frame's fields are filled before the environment is used.
        calcular();
        return AMB;
    }

    /**
     * Resets only per-frame results; ANC, YAW_OLHO and the eye fields survive so frozen yaws
     * persist across frames.
     */
    static void limpar() {
        VIVAS.clear();
        STS_BLOCO.clear();
        principal = null;
        der = new AmPuxaoCalc.Derivadas();
        eu = null;
        formacao = null;
    }

    static void calcular() {
        // Only the first call in a frame does the work; later calls in the same frame return at
        // once with the cached fields.
        if (quadroCalc == quadros) return;
        quadroCalc = quadros;
        limpar();
        // When switched off the cleared fields stay empty, so every getter reports no activity.
        if (!ligado()) return;
        try {
            if (!AmCliente.ativo()) {
                // Dropping the frozen yaws here means a show that restarts captures fresh eye
                // directions.
                YAW_OLHO.clear();
                return;
            }
            AmShow S = AmShow.get();
            if (S == null) return;

            // Warns once per session about fendas the show parser discarded, naming the last
            // error.
            if (!avisou && AmPuxaoCalc.DESCARTADAS > 0) {
                avisou = true;
                AmCliente.LOG.warn("[Amanhecer] puxão: {} fenda(s) inválida(s) descartada(s) do show (a última: {})",
                        AmPuxaoCalc.DESCARTADAS, AmPuxaoCalc.ULTIMO_ERRO);
            }
            List<AmCliente.Fonte> F = AmCliente.fontes();
            boolean alguma = false;
            // Early scan so nothing below (anchors, camera reads) runs when no source carries any
            // fenda.
            for (AmCliente.Fonte f : F) {
                if (f.bloco() != null && f.bloco().fendas.length > 0) {
                    alguma = true;
                    break;
                }
            }
            if (!alguma) {
                YAW_OLHO.clear();
                return;
            }

            ANC.clear();
            // Defaults go in first so show anchors with the same name replace them.
            ANC.putAll(S.ancorasPadrao);
            ANC.putAll(AmCliente.ancorasShow());
            AmMotor.Estado est = AmCliente.estado();
            formacao = formacaoDe(S, est);
            olho(Minecraft.m_91087_());
            // Must follow formacao and olho() because AMB hands both to the state calculations
            // below.
            tBloco = AmCliente.tBloco();

            Set<String> vivasOlho = new HashSet<>();
            for (AmCliente.Fonte f : F) {
                AmShow.Bloco B = f.bloco();
                if (B == null || B.fendas.length == 0) continue;
                double t = f.t();

                for (AmPuxaoCalc.Fenda x : B.fendas) {
                    // A fenda anchored to "olho" is live on the half-open interval from nasce to
                    // fecha; at exactly fecha it is dropped.
                    if ("olho".equals(x.posAnc) && t >= x.nasce && t < x.fecha) {
                        // Overlaid sources key by their epoch and the main source by the block
                        // start time, so replaying the same fenda yields a new key and a new
                        // frozen yaw.
                        String k = B.id + "#" + x.id + "@" + (f.sobreposto() != null
                                ? f.epoca() : AmCliente.blocoMs());
                        vivasOlho.add(k);

                        // putIfAbsent keeps the yaw from the first frame the fenda was seen;
                        // olhoAgora only seeds new keys.
                        YAW_OLHO.putIfAbsent(k, olhoAgora);

                        // Leaves olhoYaw on the frozen value of the last matching fenda, which
                        // AMB.olho() then passes into estados for this source.
                        olhoYaw = YAW_OLHO.get(k);
                    }
                }

                List<AmPuxaoCalc.St> sts = AmPuxaoCalc.estados(B.fendas, t, AMB);
                boolean sob = f.sobreposto() != null;
                for (AmPuxaoCalc.St s : sts) {
                    VIVAS.add(new Viva(s, B.id, t, sob));
                }
                // Overlaid sources still appear in VIVAS but are kept out of STS_BLOCO, so they
                // never drive the camera while a main source has states.
                if (!sob) STS_BLOCO.addAll(sts);

                // Derivatives (succao, travessia, hud, gain, fov, cor) are merged only from
                // sources whose curves apply.
                if (f.curvasValem()) {
                    der.juntar(AmPuxaoCalc.derivadas(B.fendas, t));
                }
            }

            // Prunes yaws of fendas no longer live, so the map holds only keys seen in this frame.
            YAW_OLHO.keySet().retainAll(vivasOlho);

            List<AmPuxaoCalc.St> todas = new ArrayList<>();
            for (Viva v : VIVAS) todas.add(v.st());
            // Prefers main-source states and falls back to all live states only when the main
            // source has none.
            principal = AmPuxaoCalc.principal(STS_BLOCO.isEmpty() ? todas : STS_BLOCO,
                    tPrincipal());
            if (principal != null) {
                // The eu pose is derived from the principal at the principal's own time.
                eu = AmPuxaoCalc.eu(principal, AMB, principal.t);
            }
        } catch (RuntimeException | LinkageError f) {
            // On any failure the frame publishes nothing, so consumers fall back to their
            // defaults; the frame stays marked as computed and is not retried.
            limpar();
            // Logs on frames 1, 601, 1201 and so on, so a persistent failure is reported about
            // once per 600 frames.
            if (quadros % 600L == 1L) {
                AmCliente.LOG.warn("[Amanhecer] puxão: o quadro falhou: {}", f.toString());
            }
        }
    }

    static double tPrincipal() {
        // Time of the first main-source state, else of the first live state, else the block time;
        // e.g. with no states at all it returns tBloco.
        return STS_BLOCO.isEmpty() ? (VIVAS.isEmpty() ? tBloco : VIVAS.get(0).t()) : STS_BLOCO.get(0).t;
    }

    /**
     * Eye yaw measured this frame in show space; seeds newly seen eye-anchored fendas.
     */
    private static double olhoAgora;

    static void olho(Minecraft mc) {
        Camera c = mc.f_91063_.m_109153_();
        Vec3 p = c.m_90583_();
        // Camera world position converted to show coordinates.
        olhoPos = AmCliente.show(p.f_82479_, p.f_82480_, p.f_82481_);

        float yaw = c.m_90590_();
        // Minecraft yaw to a horizontal facing vector: yaw 0 gives (0, 1), facing +z.
        double dx = -Math.sin(Math.toRadians(yaw));
        double dz = Math.cos(Math.toRadians(yaw));
        double fx = AmCliente.fx(), fz = AmCliente.fz();
        // Rotates the world facing into the show frame using the show forward (fx, fz); with fx=0,
        // fz=1 the vector is unchanged and the yaw comes out as 0.
        double sx = -dx * fz + dz * fx;
        double sz = dx * fx + dz * fz;
        olhoAgora = Math.atan2(-sx, sz);
        // Resets olhoYaw each frame; calcular() then overwrites it with a frozen value when an
        // eye-anchored fenda is live.
        olhoYaw = olhoAgora;
    }

    /**
     * Builds the crowd formation (centre, forward, right, up, shape name) from the block's
     * "multidao" curves; returns null without a state, a centre curve or a centre value.
     */
    static AmPuxaoCalc.Formacao formacaoDe(AmShow S, AmMotor.Estado est) {
        if (est == null) return null;
        AmFormacao.Cru<AmShow.VCurva> c = AmFormacao.vetorCru(S, est, "multidao.centro");
        if (c == null) return null;
        double[] C = new double[3], A = new double[3], B = new double[3];
        if (!AmMotor.vetor(c.k(), c.t(), ANC, C)) return null;

        // Forward starts as a central difference over ±0.2 s of the centre curve; the two results
        // are not checked, so unfilled arrays stay at zero.
        AmMotor.vetor(c.k(), c.t() - 0.2, ANC, A);
        AmMotor.vetor(c.k(), c.t() + 0.2, ANC, B);
        double frx = B[0] - A[0], frz = B[2] - A[2];

        // An optional "multidao.rumo" curve replaces that difference with the direction from
        // centre to rumo.
        AmShow.VCurva rk = c.bloco().vetores.get("multidao.rumo");
        if (rk != null) {
            double[] R = new double[3];
            if (AmMotor.vetor(rk, c.t(), ANC, R)) {
                frx = R[0] - C[0];
                frz = R[2] - C[2];
            }
        }
        // A near-zero horizontal forward (under 0.05) is replaced by the direction to the "portal"
        // anchor, or to the built-in fallback point when that anchor is absent.
        if (Math.hypot(frx, frz) < 0.05) {
            double[] por = ANC.getOrDefault("portal", new double[]{0, 29.5, 57.0});
            frx = por[0] - C[0];
            frz = por[2] - C[2];
        }
        double l = Math.hypot(frx, frz);
        // Normalises on the horizontal plane; a zero length falls back to +z.
        double[] f = l > 1e-9 ? new double[]{frx / l, 0, frz / l} : new double[]{0, 0, 1};
        // Right is forward turned a quarter on the horizontal plane: forward (0,0,1) gives right
        // (1,0,0).
        double[] r = {f[2], 0, -f[0]};

        // "praca" is the shape used when the block has no "multidao.forma" step or it yields null
        // at this time.
        String forma = "praca";
        AmShow.Degrau fk = c.bloco().estados.get("multidao.forma");
        if (fk != null) {
            Object v = AmMotor.degrau(fk, c.t());
            if (v != null) forma = v.toString();
        }
        return new AmPuxaoCalc.Formacao(C, f, r, new double[]{0, 1, 0}, forma);
    }

    public static boolean ativo() {
        calcular();
        // Active means at least one live state this frame, overlaid sources included.
        return !VIVAS.isEmpty();
    }

    public static List<Viva> vivas() {
        calcular();
        // Read-only view of the per-frame list; it is cleared and refilled in place by the next
        // computed frame.
        return Collections.unmodifiableList(VIVAS);
    }

    public static AmPuxaoCalc.St principal() {
        calcular();
        return principal;
    }

    public static AmPuxaoCalc.Derivadas derivadas() {
        calcular();
        return der;
    }

    public static AmPuxaoCalc.Eu eu() {
        calcular();
        return eu;
    }

    public static double ganhoMusica() {
        // Flag 16 bypasses everything and returns unity gain.
        if ((auditDesligar & 16) != 0) return 1.0;
        double g = 1.0;
        try {
            // Does not go through calcular(), so it reads the sources directly each call and
            // applies even when the puxão cache is empty.
            if (!AmCliente.ativo()) return 1.0;
            g = AmCliente.curva("musica.ganho", 1.0);
            if (ligado()) {
                for (AmCliente.Fonte f : AmCliente.fontes()) {
                    AmShow.Bloco B = f.bloco();
                    if (B == null || B.fendas.length == 0) continue;
                    if (!f.curvasValem()) continue;
                    // The main source with no sub part uses the block time; overlaid or sub
                    // sources use their own time.
                    double t = f.sobreposto() == null && f.sub() == null
                            ? AmCliente.tBloco() : f.t();
                    // Gains multiply: show curve 0.8 with one fenda gain 0.5 gives 0.4.
                    g *= AmPuxaoCalc.derivadas(B.fendas, t).ganho;
                }
            }
        } catch (RuntimeException | LinkageError e) {
            return 1.0;
        }
        // The product is clamped to 0..1.5, so stacked gains can boost by at most 1.5.
        return AmPuxaoCalc.clamp(g, 0.0, 1.5);
    }

    public static double hud() {
        calcular();
        // Starts from the merged derivative; a failing or missing "hud.puxao" curve leaves it as
        // is.
        double h = der.hud;
        try {
            h = Math.max(h, AmCliente.curva("hud.puxao", 0.0));
        } catch (RuntimeException | LinkageError e) {
        }
        return AmPuxaoCalc.clamp(h, 0.0, 1.0);
    }

    public static double hudFator() {
        // Maps hud 0..1 to a factor 1..0.15; e.g. hud 0.5 gives 0.575.
        return 1.0 - 0.85 * hud();
    }

    public static double lente(double padrao) {
        calcular();
        // Raises the value to at least 4.0 while the principal fenda has a puxão and is not in the
        // "racha" or "janela" phase; otherwise returns the input.
        return principal != null && principal.f.temPuxao()
                && !principal.fase.equals("racha") && !principal.fase.equals("janela")
                ? Math.max(padrao, 4.0) : padrao;
    }

    public static AmPuxaoCalc.Disco disco() {
        calcular();
        // First live state, in VIVAS order, that yields a disc wins.
        for (Viva v : VIVAS) {
            AmPuxaoCalc.Disco d = AmPuxaoCalc.disco(v.st(), v.t());
            if (d != null) return d;
        }
        return null;
    }

    public static AmPuxaoCalc.AlvoRei alvoRei(double[] reiPosShow) {
        calcular();
        // Same first-match rule as disco(), evaluated against the given rei position in show
        // space.
        for (Viva v : VIVAS) {
            AmPuxaoCalc.AlvoRei r = AmPuxaoCalc.alvoRei(v.st(), v.t(), reiPosShow);
            if (r != null) return r;
        }
        return null;
    }

    public static List<AmPuxaoCalc.Mao> maos() {
        calcular();
        List<AmPuxaoCalc.Mao> o = new ArrayList<>();
        // Concatenates the hands of every live state into a fresh list.
        for (Viva v : VIVAS) o.addAll(AmPuxaoCalc.maosFenda(v.st(), v.t()));
        return o;
    }

    /**
     * Screen-space summary: succao and travessia strength, colour, the target's normalised screen
     * centre, whether it is in front, and up to three slash entries.
     */
    public record Tela(double succao, double travessia, double[] cor, double cx, double cy, boolean frente,
                       double[][] talhos) { }

    public static Tela tela() {
        calcular();
        if (VIVAS.isEmpty() || (auditDesligar & 8) != 0) return null;
        // Uses the principal, or the first live state when no principal was picked.
        AmPuxaoCalc.St st = principal != null ? principal : VIVAS.get(0).st();
        // In the "sai" phase with an X point the exit point is tracked, otherwise F.
        double[] alvo = "sai".equals(st.fase) && st.X != null ? st.X : st.F;
        double[] c = AmTela.naTela(AmCliente.mundo(alvo));
        double[][] tal = null;
        if ("garra".equals(st.f.forma)) {
            AmPuxaoCalc.Plano Q = AmPuxaoCalc.quadroPlano(st);
            // Exactly three slashes are read, so garra is expected to return at least three.
            AmPuxaoCalc.Talho[] G = AmPuxaoCalc.garra(st, st.t, reduzido());
            tal = new double[3][];
            for (int i = 0; i < 3; i++) {
                AmPuxaoCalc.Talho g = G[i];
                // Slash midpoint is F shifted along the plane's u axis by its offset; the two ends
                // are the midpoint ± L along v.
                double[] m = soma(st.F, Q.u(), g.off());
                double[] a = soma(m, Q.v(), g.L());
                double[] b = soma(m, Q.v(), -g.L());
                double[] ta = AmTela.naTela(AmCliente.mundo(a));
                double[] tb = AmTela.naTela(AmCliente.mundo(b));
                double[] tm = AmTela.naTela(AmCliente.mundo(m));
                // If any point of any slash fails to project, the whole slash set is dropped
                // rather than drawn partially.
                if (ta == null || tb == null || tm == null) {
                    tal = null;
                    break;
                }
                // Each entry holds screen x, y, the on-screen angle from end a to end b, and width
                // over full length, with the length floored at 0.001 to avoid dividing by zero.
                tal[i] = new double[]{tm[0], tm[1],
                        Math.atan2(tb[1] - ta[1], tb[0] - ta[0]),
                        g.larg() / Math.max(0.001, 2.0 * g.L())};
            }
        }
        return new Tela(der.succao, der.travessia, der.cor,
                c == null ? 0.5 : c[0], c == null ? 0.5 : c[1], c != null, tal);
    }

    /**
     * Returns p + d·k as a new array; the inputs are not changed.
     */
    static double[] soma(double[] p, double[] d, double k) {
        return new double[]{p[0] + d[0] * k, p[1] + d[1] * k, p[2] + d[2] * k};
    }

    /**
     * Writes the puxão screen effects into P; when the feature is off it falls back to the
     * JSON-driven curtains.
     */
    public static void tela(AmTela.Params P) {
        try {
        if (!ligado()) {
            cortinasV3(P);
            return;
        }
        if ((auditDesligar & 8) != 0) return;

        AmPuxaoCalc.Derivadas d = derivadas();
        if (d.succao > 0.01) {
            // Aberration only ever grows: succao 0.6 asks for 0.27, kept if larger than the value
            // already in P.
            P.aberr = Math.max(P.aberr, 0.45 * d.succao);
        }

        if (d.travessia < 0.01 || d.cor == null) return;
        // Travessia is scaled so about 0.84 already reaches full strength: 0.46 gives 0.55.
        double k = Math.min(1.0, d.travessia / 0.92 * 1.1);
        // Only overrides a transition already in P when this one is stronger.
        if (k <= P.trK) return;

        Tela T = tela();

        AmPuxaoCalc.St st = principal;
        double u = 0.5;
        if (st != null && st.f.temPuxao()) {
            // x is time relative to the fenda's moment: before it u rises 0 to 0.5 over dentro (at
            // least 0.05 s), after it 0.5 to 1 over 0.35 s; e.g. x=-0.1 with dentro 0.2 gives
            // 0.25, x=0.175 gives 0.75.
            double x = st.t - st.f.t;
            u = x < 0 ? 0.5 * AmPuxaoCalc.clamp(1 + x / Math.max(0.05, st.f.dentro), 0, 1)
                    : 0.5 + 0.5 * AmPuxaoCalc.clamp(x / 0.35, 0, 1);
        }
        P.tr = 1;
        P.trK = k;
        P.trU = u;
        P.trT = u;
        // The show colour is in sRGB and is converted to linear before going to P.
        P.trCor = new float[]{(float) lin(d.cor[0]), (float) lin(d.cor[1]), (float) lin(d.cor[2])};
        // Without a Tela the transition is centred on screen.
        P.trC = T == null ? new double[]{0.5, 0.5} : new double[]{T.cx(), T.cy()};
        } catch (RuntimeException | LinkageError f) {
            if (quadros % 600L == 1L) {
                AmCliente.LOG.warn("[Amanhecer] puxão: a tela falhou: {}", f.toString());
            }
        }
    }

    /**
     * Plays "transicao" entries of a fenda's cortinaV3 JSON: each needs a "t" start, has a
     * duration of 0.6 s by default and at least 0.05 s, and only runs while its age is within
     * 0..dur.
     */
    static void cortinasV3(AmTela.Params P) {
        if (!AmCliente.ativo()) return;
        for (AmCliente.Fonte f : AmCliente.fontes()) {
            AmShow.Bloco B = f.bloco();
            if (B == null || B.fendas.length == 0) continue;
            double t = f.t();
            for (AmPuxaoCalc.Fenda x : B.fendas) {
                if (x.cortinaV3 == null) continue;
                for (JsonElement e : x.cortinaV3) {
                    if (!e.isJsonObject()) continue;
                    JsonObject o = e.getAsJsonObject();
                    if (!o.has("tipo") || !"transicao".equals(o.get("tipo").getAsString())) continue;
                    if (!o.has("t")) continue;
                    double t0 = o.get("t").getAsDouble();
                    double dur = o.has("dur") ? Math.max(0.05, o.get("dur").getAsDouble()) : 0.6;
                    double idade = t - t0;
                    if (idade < 0 || idade > dur) continue;

                    // Passes progress as age over duration, so an entry at t=2 with dur 0.5
                    // reaches 0.5 at t=2.25; kind defaults to "portal".
                    String tipo = o.has("transicao") ? o.get("transicao").getAsString() : "portal";
                    AmTela.transicao(P, null, tipo, idade / dur, idade);
                }
            }
        }
    }

    // sRGB -> linear
    static double lin(double c) {
        // Standard sRGB decode: 0.04 stays linear (about 0.0031), 0.5 becomes about 0.214.
        return c <= 0.04045 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4);
    }

    /**
     * Returns the given camera unchanged when it has no position, flag 2 is set, there are no
     * main-source states, or the calculation returns its input pose.
     */
    public static AmMotor.Cam camera(AmMotor.Cam c) {
        if (c == null || !c.temPos) return c;
        if ((auditDesligar & 2) != 0) return c;
        try {
        // The eu-following shot is applied first so the puxão adjustment works on top of it.
        c = segueEu(c);
        calcular();
        if (STS_BLOCO.isEmpty()) return c;

        // Clones keep AmPuxaoCalc from writing into the incoming camera's arrays.
        AmPuxaoCalc.Pose p = new AmPuxaoCalc.Pose(c.pos.clone(), c.alvo.clone(), c.fov, c.rolo);

        boolean segue = false;
        {
            AmShow S = AmShow.get();
            AmMotor.Estado est = AmCliente.estado();
            // Shot type is looked up in the sub part when it has planos, otherwise in the main
            // block; an out-of-range plano leaves segue false.
            if (S != null && est != null && c.plano >= 0) {
                AmShow.Bloco B = S.bloco(est.bloco);
                AmShow.Bloco sub = est.parte != null && est.parte.id() != null
                        ? S.bloco(est.parte.id()) : null;
                AmShow.Bloco Bc = sub != null && sub.planos.length > 0 ? sub : B;
                if (Bc != null && c.plano < Bc.planos.length) {
                    segue = "segue".equals(Bc.planos[c.plano].tipo);
                }
            }
        }
        // The player's position comes from voce() when following is enabled, else from the eu
        // pose, else null.
        double[] vc = SEGUE_EU ? voce() : null;
        AmPuxaoCalc.Pose r = AmPuxaoCalc.camera(STS_BLOCO, p, STS_BLOCO.get(0).t,
                vc != null ? vc : (eu == null ? null : eu.pos()),
                segue, reduzido(), formacao == null ? "praca" : formacao.forma());
        // A reference-equal result means nothing changed, so the original camera is returned
        // untouched.
        if (r == p) return c;
        // A new camera is built so the input is never mutated; blend fields are copied over as
        // they were.
        AmMotor.Cam o = new AmMotor.Cam();
        System.arraycopy(r.pos, 0, o.pos, 0, 3);
        System.arraycopy(r.alvo, 0, o.alvo, 0, 3);
        o.fov = r.fov;
        o.rolo = r.rolo;
        o.plano = c.plano;
        o.temPos = true;
        o.misturaJogador = c.misturaJogador;
        o.jogador = c.jogador;
        o.mistura = c.mistura;
        o.de = c.de;
        return o;
        } catch (RuntimeException | LinkageError f) {
            if (quadros % 600L == 1L) {
                AmCliente.LOG.warn("[Amanhecer] puxão: a câmera falhou: {}", f.toString());
            }
            return c;
        }
    }

    /**
     * Same "only false disables" rule as the other JVM switches.
     */
    public static final boolean SEGUE_EU = !"false".equalsIgnoreCase(
            System.getProperty("dragonminez.champions.amanhecer.segueEu", "true"));

    /**
     * Diagnostic distance between the followed player and the "eu" actor, or -1 when there is no
     * such actor.
     */
    static double segueEuDesvio;

    static long segueEuQuadros;

    private static double[] voceUlt, voceRef;

    /**
     * Starts far enough back that voce() treats the snapshot as stale until one is stored.
     */
    private static long voceQuadro = -100L;

    /**
     * Stores the drawn position of the player's own crowd body together with the "eu" actor's
     * position at that moment; only the first eu body counts.
     */
    static void guardarVoce(List<AmMultidao.Corpo> L) {
        for (AmMultidao.Corpo c : L) {
            if (!c.eu) continue;
            voceUlt = AmCliente.show(c.desenho[0], c.desenho[1], c.desenho[2]);
            AmMotor.Estado est = AmCliente.estado();
            AmMotor.AtorS a = est == null ? null : est.atores.get("eu");
            voceRef = a == null ? null : a.pos.clone();
            voceQuadro = quadros;
            return;
        }
    }

    static double[] voce() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return null;
        // A snapshot up to 3 frames old is reused, shifted by how far the "eu" actor has moved
        // since it was stored.
        if (voceUlt != null && quadros - voceQuadro <= 3) {
            double[] v = voceUlt.clone();
            AmMotor.Estado est = AmCliente.estado();
            AmMotor.AtorS a = est == null ? null : est.atores.get("eu");
            if (a != null && voceRef != null) {
                for (int i = 0; i < 3; i++) v[i] += a.pos[i] - voceRef[i];
            }
            return v;
        }
        // Otherwise uses the player's position interpolated at the current partial tick, converted
        // to show space.
        Vec3 r = mc.f_91074_.m_20318_(mc.m_91296_());
        return AmCliente.show(r.f_82479_, r.f_82480_, r.f_82481_);
    }

    static AmMotor.Cam segueEu(AmMotor.Cam c) {
        if (!SEGUE_EU || c == null || !c.temPos || c.plano < 0) return c;
        AmMotor.Estado est = AmCliente.estado();
        AmShow S = AmShow.get();
        if (est == null || S == null) return c;
        // Only the camera the show state is currently using is replaced; any other camera object
        // passes through.
        if (est.camera != c) return c;

        AmShow.Bloco B = S.bloco(est.bloco);
        AmShow.Bloco sub = est.parte != null && est.parte.id() != null
                ? S.bloco(est.parte.id()) : null;
        boolean daParte = sub != null && sub.planos.length > 0;
        AmShow.Bloco Bc = daParte ? sub : B;
        // Shots that do not depend on the eu actor are left as the show authored them.
        if (!AmPuxaoCalc.dependeDoEu(Bc, c.plano)) return c;

        double[] v = voce();
        if (v == null) return c;

        AmMotor.AtorS a = est.atores.get("eu");
        Map<String, double[]> A = new HashMap<>(S.ancorasPadrao);
        A.putAll(AmCliente.ancorasShow());
        // Anchors are a fresh copy so this path does not touch ANC; the sub part's time is used
        // when its planos drive the shot.
        AmMotor.Cam o = AmPuxaoCalc.cameraComVoce(Bc, daParte ? est.parte.t() : est.t, A, est.atores, v);
        if (o == null || !o.temPos) return c;
        segueEuDesvio = a == null ? -1
                : Math.sqrt(Math.pow(v[0] - a.pos[0], 2) + Math.pow(v[1] - a.pos[1], 2)
                + Math.pow(v[2] - a.pos[2], 2));
        segueEuQuadros++;
        return o;
    }

    /**
     * Extra free field-of-view from the merged derivatives; reduced motion caps it at 4.0.
     */
    public static double fovLivre() {
        if ((auditDesligar & 2) != 0) return 0.0;
        calcular();
        double f = der.fov;
        return reduzido() ? Math.min(f, 4.0) : f;
    }

    /**
     * Order matters: the rei deflection reads c.px to know which bodies were not pulled, and
     * guardarVoce stores the final drawn position.
     */
    static void corpos(List<AmMultidao.Corpo> L, double peso) {
        puxaoCorpos(L, peso);

        desvioDoRei(L, peso);

        guardarVoce(L);
    }

    static void puxaoCorpos(List<AmMultidao.Corpo> L, double peso) {
        // Clears last frame's results first so a skipped or failed frame leaves no stale pull.
        for (AmMultidao.Corpo c : L) c.px = null;
        if ((auditDesligar & 1) != 0) return;
        calcular();
        if (VIVAS.isEmpty() || L.isEmpty()) return;
        try {
            AmMultidao.Corpo euC = null;
            for (AmMultidao.Corpo c : L) {
                if (c.eu) {
                    euC = c;
                    break;
                }
            }
            Map<AmMultidao.Corpo, Integer> rank = null;
            boolean precisaRank = false;
            // Distance ranks are only built when a live fenda limits visible bodies or uses chuva.
            for (Viva v : VIVAS) {
                if (v.st().f.visiveis >= 0 || v.st().f.visiveisSaida >= 0
                        || v.st().f.chuva != null) {
                    precisaRank = true;
                    break;
                }
            }
            if (precisaRank) {
                // Bodies are ranked by horizontal distance from the player's own body, else the
                // formation centre, else the origin; rank 0 is nearest.
                double[] e0 = euC != null ? euC.show
                        : (formacao != null ? formacao.c() : new double[3]);
                List<AmMultidao.Corpo> ord = new ArrayList<>(L);
                ord.sort((a, b) -> Double.compare(
                        Math.hypot(a.show[0] - e0[0], a.show[2] - e0[2]),
                        Math.hypot(b.show[0] - e0[0], b.show[2] - e0[2])));
                rank = new HashMap<>();
                for (int i = 0; i < ord.size(); i++) rank.put(ord.get(i), i);
            }
            var Q = AmMultidao.Q;
            var cam = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
            for (Viva v : VIVAS) {
                AmPuxaoCalc.St st = v.st();
                for (AmMultidao.Corpo c : L) {
                    if (c.m == null) continue;

                    // With overlapping fendas a body already claimed by one with larger abre keeps
                    // it; equal or smaller lets the later fenda take over.
                    if (c.px != null && c.pxAbre > st.f.abre) continue;
                    AmPuxaoCalc.Membro m = AmFormacao.membroPuxao(c.m, c.show, c.yaw3,
                            Q.emVoo || c.fl > 0.05, st.q.c(), c.eu,
                            rank == null ? -1 : rank.getOrDefault(c, -1));
                    AmPuxaoCalc.Corpo px = AmPuxaoCalc.corpo(st, m, v.t());
                    if (px == null) continue;
                    c.px = px;
                    c.pxAbre = st.f.abre;
                }
            }

            for (AmMultidao.Corpo c : L) {
                AmPuxaoCalc.Corpo px = c.px;
                if (px == null || px.pos == null) continue;
                c.show[0] = px.pos[0];
                c.show[1] = px.pos[1];
                c.show[2] = px.pos[2];

                c.p3[0] = px.pos[0];
                c.p3[1] = px.pos[1];
                // p3 stores the show position with z negated.
                c.p3[2] = -px.pos[2];

                Vec3 w = AmCliente.mundo(c.show[0], c.show[1], c.show[2]);
                c.vagaMundo[0] = w.f_82479_;
                c.vagaMundo[1] = w.f_82480_;
                c.vagaMundo[2] = w.f_82481_;
                c.yaw3 = px.yaw;

                {
                    // Turns the show yaw into a facing vector and rotates it into world degrees
                    // with the same frame rotation as olho().
                    double sx = -Math.sin(c.yaw3), sz = Math.cos(c.yaw3);
                    double fx = AmCliente.fx(), fz = AmCliente.fz();
                    double wx = -fz * sx + fx * sz;
                    double wz = fx * sx + fz * sz;
                    c.yawVaga = Math.toDegrees(Math.atan2(-wx, wz));
                }

                for (int i = 0; i < 3; i++) {
                    // peso blends from the real position (0) to the computed slot (1); e.g. 0.5
                    // lands halfway.
                    c.desenho[i] = c.real[i] + (c.vagaMundo[i] - c.real[i]) * peso;
                }
                // Yaw blends along the shortest angular difference, so 350 to 10 degrees goes
                // through 0.
                c.yawDesenho = c.yawReal + AmCamera.dAng((float) c.yawReal, (float) c.yawVaga) * peso;

                if (px.noAr) c.pitch = 0;

                if (!c.eu && px.vis) {
                    double dx = c.desenho[0] - cam.f_82479_;
                    double dy = (c.desenho[1] + 1.0) - cam.f_82480_;
                    double dz = c.desenho[2] - cam.f_82481_;
                    // A visible body other than the player's, whose point one block above its feet
                    // is within 4 blocks of the camera, is hidden so it does not fill the view.
                    if (dx * dx + dy * dy + dz * dz < 16.0) {
                        px.vis = false;
                        px.oculto = true;
                    }
                }
            }
        } catch (RuntimeException | LinkageError f) {
            // On failure all pulls are dropped so bodies fall back to their normal placement.
            for (AmMultidao.Corpo c : L) c.px = null;
            if (quadros % 600L == 1L) {
                AmCliente.LOG.warn("[Amanhecer] puxão: o corpo falhou: {}", f.toString());
            }
        }
    }

    public static final boolean DESVIO = !"false".equalsIgnoreCase(
            System.getProperty("dragonminez.champions.amanhecer.desvioRei", "true"));

    /**
     * Per-frame diagnostics reset at the start of each desvioDoRei call and reported by
     * auditInfo().
     */
    static int desvioEmpurrados, desvioDentro;
    static double desvioMax;
    static boolean desvioOssos;

    /**
     * Last push per body id as {dx, dz, frame}, decayed and re-applied next frame so pushed bodies
     * ease back instead of snapping.
     */
    private static final Map<Integer, double[]> MEM_DESVIO = new HashMap<>();

    private static long memNs;

    private static double[] reiAnt;
    private static long reiAntQuadro = -100L;

    static void desvioDoRei(List<AmMultidao.Corpo> L, double peso) {
        desvioEmpurrados = 0;
        desvioMax = 0;
        desvioDentro = 0;
        desvioOssos = false;
        // The counters are reset before this early return, so a disabled stage reports zeros.
        if (!DESVIO || (auditDesligar & 0x20) != 0 || L.isEmpty()) return;

        try {

            if (AmMultidao.Q.noPalco) return;

            AmMotor.Estado est = AmCliente.estado();
            if (est == null) return;

            List<double[]> reis = null;
            // Short-circuit: with flag 0x40 set, atualizar() is not called at all.
            boolean ossos = (auditDesligar & 0x40) == 0 && AmReiVolume.atualizar();
            for (AmMotor.AtorS a : est.atores.values()) {
                // Only "rei" models that are more than 30% visible and have a positive scale push
                // bodies.
                if (!"rei".equals(a.modelo) || a.vis <= 0.3 || a.esc <= 0) continue;
                if (reis == null) reis = new ArrayList<>(2);

                // At most one actor, the one with id "rei", uses the bone volume; desvioOssos
                // turns true after the first and blocks the rest.
                boolean vol = ossos && !desvioOssos && "rei".equals(a.id);

                // Entry layout: x, y, negated z, scale, and 1 when the bone volume applies.
                double[] r = {a.pos[0], a.pos[1], -a.pos[2], a.esc, vol ? 1 : 0};
                if (vol) {

                    double[] base = {r[0], r[1], r[2]};
                    double[] bd = AmReiVolume.baseUlt;

                    // If the previous rei position is at most 2 frames old, the base is moved by
                    // the gap between the volume's last base and that position.
                    if (reiAnt != null && bd != null && quadros - reiAntQuadro <= 2) {
                        for (int i = 0; i < 3; i++) base[i] += bd[i] - reiAnt[i];
                    }
                    AmReiVolume.absoluto(base);
                    reiAnt = new double[]{r[0], r[1], r[2]};
                    reiAntQuadro = quadros;
                    desvioOssos = true;
                }
                reis.add(r);
            }
            if (reis == null) return;

            long agora = System.nanoTime();
            // Seconds since the last call; the first call counts as a very long gap, capped to 10
            // s below.
            double dt = memNs == 0 ? 1e9 : (agora - memNs) / 1e9;
            double kMem = AmReiVolume.TAU > 0
                    ? Math.exp(-Math.min(dt, 10.0) / AmReiVolume.TAU) : 0.0;
            memNs = agora;

            for (AmMultidao.Corpo c : L) {
                if (c.m == null) continue;
                double[] p3 = {c.show[0], c.show[1], -c.show[2]};
                double x0 = p3[0], z0 = p3[2];

                // Only bodies not pulled this frame use the bone volume and the push memory.
                boolean ossosAqui = c.px == null && desvioOssos;
                if (ossosAqui) {
                    double[] m0 = MEM_DESVIO.get(c.id);
                    if (m0 != null && kMem > 0) {
                        p3[0] += m0[0] * kMem;
                        p3[2] += m0[1] * kMem;
                    }
                }

                for (double[] r : reis) {
                    if (r[4] > 0 && ossosAqui) {
                        // Bodies the volume reports as far are skipped; others are pushed out of
                        // the capsules with the body's own radius and the margin.
                        if (!AmReiVolume.longe(p3)) {
                            AmReiVolume.desvia(p3, AmReiVolume.cap, AmReiVolume.n,
                                    r[0], r[2], c.m.a, AmReiVolume.MARGEM);
                        }
                    } else {
                        // Bodies not using the volume are pushed by a simpler check scaled by the
                        // rei's scale.
                        AmFormacao.desviaDoRei(p3, r, r[3], c.m.a);
                    }
                }
                double dx = p3[0] - x0, dz = p3[2] - z0;
                double emp = Math.hypot(dx, dz);
                // Memory keeps this frame's total push, including the decayed part just
                // re-applied.
                if (ossosAqui && emp > 1e-4) {
                    MEM_DESVIO.put(c.id, new double[]{dx, dz, quadros});
                } else {
                    MEM_DESVIO.remove(c.id);
                }
                if (emp <= 1e-6) continue;
                desvioEmpurrados++;
                desvioMax = Math.max(desvioMax, emp);

                // Counts bodies still inside a capsule after the push, as a diagnostic.
                if (desvioOssos && ossosAqui
                        && AmReiVolume.dentro(p3, AmReiVolume.cap, AmReiVolume.n, 0.001)) {
                    desvioDentro++;
                }

                // show keeps the opposite z sign from p3, so z is negated back here.
                c.show[0] = p3[0];
                c.show[1] = p3[1];
                c.show[2] = -p3[2];
                c.p3[0] = p3[0];
                c.p3[1] = p3[1];
                c.p3[2] = p3[2];

                Vec3 w = AmCliente.mundo(c.show[0], c.show[1], c.show[2]);
                c.vagaMundo[0] = w.f_82479_;
                c.vagaMundo[1] = w.f_82480_;
                c.vagaMundo[2] = w.f_82481_;

                // Uses the same real-to-slot blend as the pull; yaw is not changed by the push.
                for (int i = 0; i < 3; i++) {
                    c.desenho[i] = c.real[i] + (c.vagaMundo[i] - c.real[i]) * peso;
                }
            }

            if (quadros % 600L == 0 && !MEM_DESVIO.isEmpty()) {
                // Every 600 frames entries not refreshed in the last 600 frames are removed.
                MEM_DESVIO.values().removeIf(m -> m[2] < quadros - 600);
            }
        } catch (RuntimeException | LinkageError f) {
            if (quadros % 600L == 1L) {
                AmCliente.LOG.warn("[Amanhecer] o desvio do Rei falhou: {}", f.toString());
            }
        }
    }

    static void lentes(List<AmMultidao.Corpo> L) {
        for (AmMultidao.Corpo c : L) {
            // Bodies a fenda hid are marked as not fully drawn.
            if (c.px != null && !c.px.vis) {
                c.oc = true;
                c.cheio = false;
            }
        }
    }

    /**
     * Tilts a pulled body around a pivot one block above (rx, ry, rz) by the giro x and z angles
     * in degrees; tilts under 0.05 degrees on both axes are skipped.
     */
    static void girar(PoseStack ps, double rx, double ry, double rz, float yawMc, AmMultidao.Corpo c) {
        AmPuxaoCalc.Corpo px = c.px;
        if (px == null || px.giro == null || (auditDesligar & 1) != 0) return;
        double gx = px.giro[0], gz = px.giro[2];
        if (Math.abs(gx) < 0.05 && Math.abs(gz) < 0.05) return;

        double y = Math.toRadians(yawMc);

        // The two axes are horizontal and perpendicular, both derived from the Minecraft yaw;
        // translate, rotate, translate back keeps the pivot fixed.
        float dirX = (float) (-Math.cos(y)), dirZ = (float) (-Math.sin(y));
        float cosX = (float) (Math.sin(y)), cosZ = (float) (-Math.cos(y));
        ps.m_85837_(rx, ry + 1.0, rz);
        ps.m_252781_(new Quaternionf().rotationAxis((float) Math.toRadians(gx), dirX, 0, dirZ));
        ps.m_252781_(new Quaternionf().rotationAxis((float) Math.toRadians(gz), cosX, 0, cosZ));
        ps.m_85837_(-rx, -ry - 1.0, -rz);
    }

    /**
     * Returns {clip, start time at least 0, blend ticks} for a pulled body whose weight is above
     * 0.3; mistura 0.25 gives 5 ticks at 20 per second.
     */
    static Object[] clipe(AmMultidao.Corpo c) {
        AmPuxaoCalc.Corpo px = c.px;
        if (px == null || px.clipe == null || px.peso <= 0.3 || (auditDesligar & 1) != 0) return null;
        return new Object[]{px.clipe, Math.max(0.0, px.tl),
                (int) Math.round(Math.max(0.0, px.mistura) * 20.0)};
    }

    /**
     * One diagnostic line; calling it runs calcular() for the current frame.
     */
    public static String auditInfo() {
        calcular();
        StringBuilder b = new StringBuilder("puxao ligado=").append(ligado())
                .append(" vivas=").append(VIVAS.size());
        if (principal != null) b.append(" principal=").append(principal.f.id).append('/').append(principal.fase);
        b.append(String.format(Locale.ROOT,
                " succao=%.2f travessia=%.2f hud=%.2f ganho=%.2f fov=%.1f",
                der.succao, der.travessia, der.hud, der.ganho, der.fov));
        b.append(String.format(Locale.ROOT,
                " segueEu=%s quadros=%d desvioDoAtor=%.2f",
                SEGUE_EU, segueEuQuadros, segueEuDesvio));
        b.append(String.format(Locale.ROOT,
                " desvioRei=%s ossos=%s capsulas=%d empurrados=%d max=%.1f dentro=%d",
                DESVIO, desvioOssos, desvioOssos ? AmReiVolume.n : 0,
                desvioEmpurrados, desvioMax, desvioDentro));
        return b.toString();
    }
}
