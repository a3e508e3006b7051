package com.dragonminez.champions.colheita.cliente;

import com.dragonminez.champions.ambiente.cliente.NatalCliente;
import com.dragonminez.champions.ambiente.comum.NatalCeuPrioridade;
import com.dragonminez.champions.client.ChampionsBlend;
import com.dragonminez.champions.client.ChampionsFlash;
import com.dragonminez.champions.colheita.amanhecer.AmMotor;
import com.dragonminez.champions.colheita.amanhecer.AmShow;
import com.dragonminez.champions.colheita.rede.ColheitaBarraS2C;
import com.dragonminez.champions.multidao.client.MultidaoFx;
import com.dragonminez.client.render.util.IrisCompat;
import com.dragonminez.client.render.util.ScopedModelView;
import com.dragonminez.common.config.ConfigManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Client orchestrator for the Dawn: draws its sky and world layers while the show runs, the
 * epilogue once the timeline has ended, and warms up the textures before the show starts.
 *
 * <h3>Coordinate convention</h3>
 * The show places every point as {@code [x,y,z]} around the show origin. {@link #mundo} converts
 * those to Minecraft world positions with the show's horizontal forward {@code (fx, fz)}.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class AmMundo {

  private AmMundo() {}

  /** Visual kill switch: {@code -Ddragonminez.champions.amanhecer.mundo=false}. */
  public static final boolean LIGADO =
      !"false".equalsIgnoreCase(System.getProperty("dragonminez.champions.amanhecer.mundo", "true"));

  /** Audit-only bitmask that disables individual parts. 0 = normal visuals. */
  public static volatile int auditDesligar = 0;

  public interface Peca {
    /** Draws one swappable piece of the world pass. */
    void desenhar();
  }

  /**
   * These pieces can be swapped or set to null at runtime. A null piece is skipped.
   */
  public static volatile Peca CORRENTES = AmMundoCorrentes::desenhar;

  public static volatile Peca FEIXES = AmMundoFx::feixes;

  public static volatile Peca MULTIDAO = () -> AmMundoFx.multidao(Minecraft.m_91087_());

  public static volatile Peca PUXAO = AmRasgo::mundo;

  /** Authored default for a curve key the cue never sets. Unknown -> 0. */
  static final Map<String, Double> PADRAO = new HashMap<>();

  static {
    // Keys missing from this table read as 0 in cv.
    for (String[] par : new String[][]{{"ceu.noite", "1"}, {"ceu.eclipse", "0"}, {"ceu.racha", "0"},
        {"ceu.estilhaco", "0"}, {"ceu.aurora", "0"}, {"ceu.sol", "0"}, {"ceu.gelo", "0"}, {"ceu.fresta", "0"},
        {"portal.runas", "12"}, {"portal.iris", "0"}, {"portal.luz", "0.35"}, {"portal.gelo", "0"},
        {"portal.giro", "0.02"}, {"rei.olhos", "1"}, {"rei.boca", "0"}, {"rei.dissolve", "0"},
        {"rei.coroa", "12"}, {"rei.forma", "0"}, {"rei.racha", "0"}, {"rei.raizes", "1"}, {"mundo.luz", "0"},
        {"mundo.vento", "0.3"}, {"almas.n", "0.15"}, {"lanternas.sobe", "0"}, {"neve", "0"},
        {"gelo.silhueta", "0"}, {"multidao.flutua", "0"}, {"multidao.giro", "0"}, {"multidao.feixes", "0"},
        {"multidao.braco", "0"}, {"aurora.feixe", "0"}, {"noite.feixe", "0"}, {"aurora.circulo", "0"},
        {"clash.pos", "0.5"}, {"clash.tam", "3"}}) {
      PADRAO.put(par[0], Double.parseDouble(par[1]));
    }
    // Chains 1 to 3 share the same defaults.
    for (int i = 1; i <= 3; i++) {
      PADRAO.put("corrente." + i + ".tensao", 0.6);
      PADRAO.put("corrente." + i + ".racha", 0.0);
      PADRAO.put("corrente." + i + ".parte", 0.0);
    }
  }

  static AmMotor.Estado est;
  static AmMotor.Estado sob;
  static double camX, camY, camZ;
  static double relogio;
  static double dt;
  static float pt;

  static String blocoAnterior = "";
  static double tauAnterior;
  static double dtau;

  private static long ultimoNs;

  // ---- adaptive cost reader -------------------------------------------------------
  private static long quadroNs;
  static double msMedio = 16.0;
  static long quadros;
  static boolean emEpilogo;
  private static AmMotor.Estado finalCache;
  private static AmShow finalShow;

  /** Particle density factor for this frame, set from {@link #dens()}. */
  static float densQuadro = 1f;

  /** @return particle multiplier from the reduced setting, the crowd and measured frame time. */
  static float dens() {
    float f = 1f;
    try {
      if (ConfigManager.getUserConfig().isChampionsReducedParticles()) f *= 0.5f;
    } catch (RuntimeException | LinkageError ignored) {}
    try {
      if (MultidaoFx.multidao()) f *= 0.7f;
    } catch (RuntimeException | LinkageError ignored) {}
    // past 18 ms per frame, ease off; floor so it never fully blinks out mid-moment.
    float t = (float) Math.max(0.33, Math.min(1, 1 - (msMedio - 18) / 22));
    // The 0.15 floor matters when every factor stacks: 0.5 x 0.7 x 0.33 is about 0.12, which is
    // raised to 0.15.
    return Math.max(0.15f, f * t);
  }

  /** Opt-in particle budgeting through MultidaoFx: {@code -Ddragonminez.champions.amanhecer.fx.limitar=true}. */
  public static final boolean LIMITAR_PARTICULAS =
      Boolean.getBoolean("dragonminez.champions.amanhecer.fx.limitar");

  /** @return the particle cap for a single event. */
  public static int maxPorEvento() {
    // The per-event cap is 600 when budgeting is on and 4000 otherwise.
    return LIMITAR_PARTICULAS ? 600 : 4000;
  }

  /** @return ceil(base x density), clamped by the shared MultidaoFx budget when limiting is on. */
  static int pedir(int base) {
    int pedido = (int) Math.ceil(base * densQuadro);
    if (pedido <= 0) return 0;
    if (!LIMITAR_PARTICULAS) return pedido;
    int orcado;
    try {
      // The budget is asked for in groups of four particles. For pedido 10 that is (10+3)/4 = 3
      // groups, at most 12, and the result is trimmed back to 10. A single request never asks for
      // less than 25 groups or more than half the frame budget, unless it needs fewer groups than
      // that.
      int fatia = Math.min(
          Math.max(25, MultidaoFx.ORCAMENTO_QUADRO / 2),
          (pedido + 3) / 4);
      orcado = MultidaoFx.pedir(fatia) * 4;
    } catch (RuntimeException | LinkageError fora) {
      // If the budget cannot be read, the full request goes through uncapped.
      orcado = pedido;
    }
    return Math.min(pedido, orcado);
  }

  /** Flash intensity factor for this frame. */
  static float kFlash = 1f;

  /** @return the current flash factor, or 1 when it cannot be read. */
  static float flashK() {
    try {
      return ChampionsFlash.k();
    } catch (RuntimeException | LinkageError fora) {
      return 1f;
    }
  }

  // ===================================================================================
  // COORDINATE CONVERSION
  // ===================================================================================

  /** Cached show origin and horizontal forward for the current frame. */
  private static double qox, qoy, qoz;
  private static double qfx = 0.0, qfz = -1.0;
  private static long quadroQ = Long.MIN_VALUE; // never matches a real frame stamp

  /** Refresh the cached show origin + horizontal forward once per frame. */
  static void quadroDoShow() {
    // Before the first render tick quadroNs is 0, so the cache is refreshed on every call instead
    // of being reused.
    if (quadroQ == quadroNs && quadroNs != 0) return;
    quadroQ = quadroNs;
    try {
      Vec3 o = AmCliente.mundo(0, 0, 0);
      qox = o.f_82479_; qoy = o.f_82480_; qoz = o.f_82481_;
      qfx = AmCliente.fx();
      qfz = AmCliente.fz();
    } catch (RuntimeException | LinkageError ignored) {
      // keep the last good values
    }
  }

  /** Scratch for an event-local point; reused to avoid allocation. */
  private static final double[] TMP = new double[3];

  /**
   * Builds the Minecraft world position for a point authored around the show origin,
   * optionally offset by a named anchor.
   *
   * @param anchor null/"o" = origin; anything else = a named anchor, or origin when that anchor
   *     isn't available.
   */
  static void ponto(String anchor, double y, double desloc, double alcance, double[] out) {
    // An anchor that is not found falls back to the show origin.
    double[] a = (anchor == null || "o".equals(anchor)) ? null : AmCliente.ancora(anchor);
    if (a != null) {
      // The anchor offset is added in show-local space, before conversion to the world.
      mundo(a[0] + y, a[1] + desloc, a[2] + alcance, out);
    } else {
      mundo(y, desloc, alcance, out);
    }
  }

  /** Resolves an event's position key to world coordinates; false when the event lacks it. */
  static boolean ponto(AmShow.Evento e, String chave, double[] out) {
    if (!e.cru.has(chave)) return false;
    double[] tmp = TMP;
    // Java evaluates arguments left to right, so e.pos fills TMP before tmp[0..2] are read. TMP is
    // shared, so this must not re-enter while those values are still needed.
    ponto(e.pos(chave, tmp), tmp[0], tmp[1], tmp[2], out);
    return true;
  }

  /** Show-local point to world position, no anchor. */
  static void mundo(double y, double desloc, double alcance, double[] out) {
    quadroDoShow();
    // y runs along the show's right vector (-fz, fx), alcance along forward (fx, fz) and desloc
    // straight up. With forward (0, -1) this gives x = ox + y and z = oz - alcance.
    out[0] = qox - qfz * y + qfx * alcance;
    out[1] = qoy + desloc;
    out[2] = qoz + qfx * y + qfz * alcance;
  }

  // ===================================================================================
  // SMALL HELPERS
  // ===================================================================================

  /** World coordinates relative to the camera captured for the current frame. */
  static float rx(double v) { return (float) (v - camX); }
  static float ry(double v) { return (float) (v - camY); }
  static float rz(double v) { return (float) (v - camZ); }

  /** @return the show's horizontal forward for the current frame. */
  static double fx() { quadroDoShow(); return qfx; }
  static double fz() { quadroDoShow(); return qfz; }

  /** @return normalized red from an {@code 0xRRGGBB} palette value. */
  static float r(int c) { return ((c >> 16) & 0xFF) / 255f; }
  /** @return normalized green from an {@code 0xRRGGBB} palette value. */
  static float g(int c) { return ((c >> 8) & 0xFF) / 255f; }
  /** @return normalized blue from an {@code 0xRRGGBB} palette value. */
  static float b(int c) { return (c & 0xFF) / 255f; }
  /** @return deterministic hash of a value with a salt. */
  static double h(long t, int s) { return ColheitaDraw.hash(t, s); }

  /** Clamp helper used by math-heavy renderers. */
  static double clamp(double x, double lo, double hi) {
    return x < lo ? lo : (x > hi ? hi : x);
  }

  /** Smoothstep between two edges. */
  static double ss(double edge0, double edge1, double x) {
    double t = clamp((x - edge0) / (edge1 - edge0), 0, 1);
    // For example, halfway between the edges gives 0.5, and a quarter of the way gives 0.15625.
    return t * t * (3 - 2 * t);
  }

  /** Ease-out cubic. */
  static double eout(double t) {
    double c = clamp(t, 0, 1);
    // For example, t = 0.5 gives 0.875. Inputs outside 0..1 are clamped first.
    return 1 - (1 - c) * (1 - c) * (1 - c);
  }

  /**
   * Length of {@code (dx, dy, dz)} mapped to a {@code 0..1} factor that starts rising past a
   * radius.
   *
   * @param radius distance where the factor starts rising.
   * @param span distance over which it ramps 0 to 1.
   */
  static float longeDaLente(float dx, float dy, float dz, float radius, float span) {
    float dist = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    // For example, with radius 2 and span 4, a distance of 4 gives 0.5.
    return (float) clamp((dist - radius) / span, 0, 1);
  }

  // ===================================================================================
  // CURVE READ
  // ===================================================================================

  /** @return the current curve value for {@code k}, falling back to {@link #PADRAO}. */
  static double cv(String k) {
    double def = PADRAO.getOrDefault(k, 0.0);
    // In the epilogue, curves come from the frozen final pose rather than the live client state.
    if (emEpilogo) return est == null ? def : est.curva(k, def);
    // multidao.feixes is additionally scaled by AmMaos.fitasV3().
    if ("multidao.feixes".equals(k)) return AmCliente.curva(k, def) * AmMaos.fitasV3();
    return AmCliente.curva(k, def);
  }

  /** @return whether the current or overlaid Dawn state authors {@code k}. */
  static boolean tem(String k) {
    AmMotor.Estado f = est, s = sob;
    // This tests only whether the key is authored, not its value.
    return (s != null && s.curvas.containsKey(k)) || (f != null && f.curvas.containsKey(k));
  }

  private record Chave(AmShow.Curva k, double lim) {}

  // ===================================================================================
  // CURVE CROSSING
  // ===================================================================================

  private static final Map<Chave, Double> CRUZA = new HashMap<>();

  /**
   * Time at which the curve first reaches {@code lim}, found by bisection and cached per curve
   * and limit; NaN when it never does.
   */
  static double cruza(AmShow.Curva curva, double lim) {
    if (curva == null || curva.n() == 0) return Double.NaN;
    // Results are cached per (curve, lim) and cleared only on logout, including NaN for curves
    // that never cross.
    return CRUZA.computeIfAbsent(new Chave(curva, lim), chave -> {
      // A curve already at or above lim at its first key counts as crossed at that time. A first
      // key at or before 0 maps to -1E09 so that desde reports it as crossed long ago.
      if (curva.v[0] >= lim) return curva.t[0] <= 0.0 ? -1E09 : curva.t[0];
      for (int i = 0; i + 1 < curva.n(); i++) {
        if (curva.v[i + 1] >= lim && curva.v[i] < lim) {
          double lo = curva.t[i];
          double hi = curva.t[i + 1];
          // Forty halvings narrow the bracketing segment by a factor of 2^40. hi is always a
          // sampled time whose value is at or above lim.
          for (int it = 0; it < 40; it++) {
            double meio = (lo + hi) / 2.0;
            if (AmMotor.curva(curva, meio, 0.0) >= lim) {
              hi = meio;
            } else {
              lo = meio;
            }
          }
          return hi;
        }
      }
      return Double.NaN;
    });
  }

  /** Seconds since curve {@code k} crossed {@code lim} in the overlaid or current block; NaN otherwise. */
  static double desde(String k, double lim) {
    AmShow show = AmShow.get();
    if (show == null) return Double.NaN;
    // The overlaid state is checked before the current one. The first block that authors k decides
    // the result, even when that result is NaN.
    for (AmMotor.Estado estado : new AmMotor.Estado[]{sob, est}) {
      if (estado == null) continue;
      AmShow.Bloco bloco = show.bloco(estado.bloco);
      AmShow.Curva curva = bloco == null ? null : bloco.curvas.get(k);
      if (curva != null) {
        double t = cruza(curva, lim);
        if (Double.isNaN(t)) return Double.NaN;
        double passou = estado.tau - t;
        return passou < 0.0 ? Double.NaN : passou;
      }
    }
    return Double.NaN;
  }

  public static boolean assume() {
    if (!LIGADO) return false;
    try {
      return AmCliente.perfil().mundoAmanhecer
          && AmCliente.ativo()
          && AmCliente.naDimensao()
          && AmCliente.estado() != null;
    } catch (RuntimeException | LinkageError ignored) {
      return false;
    }
  }

  /**
   * Whether the Dawn drives the sky this frame, including the epilogue.
   *
   * @return true while the Dawn still drives the sky.
   */
  public static boolean ceuAssumido() {
    return (assume() || epilogo()) && (auditDesligar & 1) == 0;
  }

  /**
   * Whether the epilogue should render: the profile enables the world Dawn, the stage is
   * EPILOGO, the player is in the dimension and a show is loaded, subject to the seasonal sky
   * priority.
   */
  public static boolean epilogo() {
    if (!LIGADO) return false;
    boolean amanhecerDesapareceu;
    try {
      amanhecerDesapareceu = AmCliente.perfil().mundoAmanhecer
          && "EPILOGO".equals(AmCliente.etapa())
          && AmCliente.naDimensao()
          && AmShow.get() != null;
    } catch (RuntimeException | LinkageError ignored) {
      return false;
    }
    return amanhecerDesapareceu
        && NatalCeuPrioridade.epilogoDoAmanhecer(true, natalNoCeu());
  }

  /** @return whether the seasonal sky wants the sky. */
  static boolean natalNoCeu() {
    try {
      return NatalCliente.mandaNoCeu();
    } catch (RuntimeException | LinkageError ignored) {
      return false;
    }
  }

  /** Final pose of the "amanhecer" block, cached per show. */
  static AmMotor.Estado estadoFinal() {
    AmShow e = AmShow.get();
    if (e == null) return null;
    if (finalShow != e || finalCache == null) {
      AmShow.Bloco bloco = e.bloco("amanhecer");
      if (bloco == null) return null;
      // An elastic block has no fixed end, so 170 s is used. Sampling 0.05 s before the end keeps
      // the pose inside the block.
      double day = bloco.elastico() ? 170.0 : bloco.dur;
      try {
        finalCache = AmMotor.estado(e, "amanhecer", day - 0.05, AmCliente.ancorasShow());
      } catch (RuntimeException pose) {
        // A failed pose caches null, so the next call retries for the same show.
        finalCache = null;
      }
      finalShow = e;
    }
    return finalCache;
  }

  /** Rei's eye position on screen for this frame, or null when it is not visible. */
  public static float[] olhosNaTela() {
    // Only eyes written during this frame count. The array is cloned so callers cannot change the
    // shared copy.
    if (!assume() || AmMundoRei.olhosQuadro != quadros || !AmMundoRei.visivel) return null;
    return AmMundoRei.OLHOS_TELA.clone();
  }

  // ===================================================================================
  // RENDER HOOKS
  // ===================================================================================

  /** Frame delta (ms) smoothed with an EMA, fed by the START render tick. */
  @SubscribeEvent
  public static void tique(TickEvent.RenderTickEvent e) {
    if (e.phase != TickEvent.Phase.START) return;
    long agora = System.nanoTime();
    if (quadroNs != 0) {
      double ms = (agora - quadroNs) / 1_000_000.0;
      // The EMA uses alpha 0.04. Frames of 250 ms or more, such as pauses or loading, are ignored
      // so they do not drag the average. For example, from 16 ms a 41 ms frame moves the average
      // to 17 ms.
      if (ms > 0 && ms < 250) msMedio += (ms - msMedio) * 0.04; // EMA ~25-frame window
    }
    quadroNs = agora;
  }

  @SubscribeEvent(priority = EventPriority.LOW)
  public static void estagio(RenderLevelStageEvent event) {
    RenderLevelStageEvent.Stage st = event.getStage();
    if (st != RenderLevelStageEvent.Stage.AFTER_SKY && st != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
    if (!LIGADO) return;
    Minecraft mc = Minecraft.m_91087_();
    if (mc.f_91073_ == null) return;
    if (st == RenderLevelStageEvent.Stage.AFTER_PARTICLES) aquecerArte();
    boolean amanhecer = assume();
    // The epilogue only applies when the show itself is not running.
    boolean epi = !amanhecer && epilogo();
    // This must be set before preparar, which picks the frozen final pose or the live state from
    // it. It also switches cv and dtau to epilogue mode.
    emEpilogo = epi;
    if (!amanhecer && !epi) {
      // While no show is running, the doubles still get a chance to warm up.
      if (st == RenderLevelStageEvent.Stage.AFTER_PARTICLES) AmMundoDubles.aquecer(mc, event);
      return;
    }
    try {
      // Nothing is drawn into the shader shadow pass.
      if (IrisCompat.isRenderingShadowPass()) return;
    } catch (RuntimeException | LinkageError ignored) {}
    // While the stage is covering the view, the running show draws nothing. The epilogue is not
    // affected.
    if (amanhecer && AmPalco.cobrindo()) return;
    // garantir is attempted on every stage until the art is ready. Until then the sky and epilogue
    // are skipped, and the show's world pass draws bodies only.
    boolean arte = AmMundoArte.pronta() || AmMundoArte.garantir(); // art ready; until then fx only
    if (st == RenderLevelStageEvent.Stage.AFTER_SKY) {
      if (arte) ceu(mc, event);
    } else if (epi) {
      if (arte) mundoEpilogo(mc, event);
    } else mundo(mc, event, arte);
  }

  private static long preparadoQuadro = -1L;

  /** Per-frame clocks + camera origin shared by both passes. */
  static void preparar(Minecraft mc, RenderLevelStageEvent event) {
    Vec3 cam = event.getCamera().m_90583_();
    camX = cam.f_82479_; camY = cam.f_82480_; camZ = cam.f_82481_;
    ColheitaDraw.quadro();
    // both stages (sky + world) run in one frame: clocks advance on the first only.
    if (quadros > 0 && preparadoQuadro == quadroNs) return;
    preparadoQuadro = quadroNs;
    final long agora = System.nanoTime();
    // dt is 0 on the first frame and capped at 0.1 s so a stall cannot make effects jump.
    dt = ultimoNs == 0 ? 0 : Math.min(0.1, (agora - ultimoNs) / 1_000_000_000.0);
    ultimoNs = agora;
    quadros++;
    pt = event.getPartialTick();
    est = emEpilogo ? estadoFinal() : AmCliente.estado();
    sob = emEpilogo ? null : AmCliente.sobreposto();
    double nowMs = AmCliente.agoraMsD();
    relogio = nowMs / 1000.0;
    // dtau follows the show's own clock within a block; on a block change it falls back to dt.
    String b = est == null ? "" : est.bloco;
    double td = est == null ? 0 : est.tau;
    // Within one block dtau is the show's own tau step, clamped to 0..0.2 s. A backwards tau gives
    // 0. On a block change, tau restarts, so wall-clock dt is used instead.
    dtau = b.equals(blocoAnterior) ? Math.max(0, Math.min(0.2, td - tauAnterior)) : dt;
    blocoAnterior = b; tauAnterior = td;
    densQuadro = dens();
    kFlash = flashK();
  }

  /** The sky pass, drawn with depth test and depth writes off. */
  static void ceu(Minecraft mc, RenderLevelStageEvent event) {
    preparar(mc, event);
    // auditDesligar bits used here: 1 sky, 2 Rei, 4 Dubles, 8 chains, 0x10 portal, 0x100 epilogue
    // lanterns and light, 0x200 pull.
    if ((auditDesligar & 1) != 0) return;
    RenderSystem.depthMask(false);
    RenderSystem.disableDepthTest();
    RenderSystem.disableCull();
    try (ScopedModelView view = new ScopedModelView(new Matrix4f())) {
      AmMundoCeu.desenhar();
      // Sky batches take layers 0..10 and the world pass takes 10..1000.
      AmMundoLote.desenhar(0, 10);
      AmMundoCeuTeia.desenhar();
    } catch (RuntimeException | LinkageError e) {
      // Failures are logged on the first frame and then once every 600 frames, not every frame.
      if (quadros % 600 == 1) AmCliente.LOG.warn("[Amanhecer] sky draw failed: {}", e.toString());
    } finally {
      AmMundoLote.limpar();
      RenderSystem.enableCull();
      RenderSystem.enableDepthTest();
      RenderSystem.depthMask(true);
      ChampionsBlend.restoreVanillaCache();
    }
  }

  /** The world pass: bodies first, then the depth-tested, non-writing effects when the art is ready. */
  static void mundo(Minecraft mc, RenderLevelStageEvent event, boolean arte) {
    preparar(mc, event);
    AmMundoFx.camadas();
    MultiBufferSource.BufferSource source = mc.m_91269_().m_110104_();
    RenderSystem.enableDepthTest();
    RenderSystem.disableCull();
    try (ScopedModelView view = new ScopedModelView(new Matrix4f())) {
      if ((auditDesligar & 2) == 0) AmMundoRei.desenhar(mc, source);
      if ((auditDesligar & 4) == 0) AmMundoDubles.desenhar(mc, source);
      AmCorridaFarois.corpos(mc, source);
      // Ending the batch here draws the bodies and fills depth before the effects below test
      // against it.
      source.m_109911_();
      AmNoiteVolume.passe(mc, event);
      // Depth state is set again after the volume pass, so the effects always get LEQUAL testing
      // with no depth writes, whatever that pass left.
      RenderSystem.enableDepthTest();
      RenderSystem.depthFunc(515); // GL_LEQUAL
      RenderSystem.depthMask(false);
      RenderSystem.disableCull();
      // Without the art, only the bodies are drawn. The finally block still restores state.
      if (!arte) return;
      if ((auditDesligar & 0x10) == 0) AmMundoPortal.desenhar();
      if ((auditDesligar & 8) == 0) {
        Peca peca = CORRENTES;
        if (peca != null) peca.desenhar();
      }
      if ((auditDesligar & 2) == 0) AmMundoRei.extras();
      if ((auditDesligar & 4) == 0) AmMundoDubles.rastros();
      AmMundoFx.desenhar();
      AmCorridaFarois.fx();
      Peca puxao = PUXAO;
      if (puxao != null && (auditDesligar & 0x200) == 0) puxao.desenhar();
      AmMundoLote.desenhar(10, 1000);
      AmMundoFx2.desenharRaios();
    } catch (RuntimeException | LinkageError e) {
      if (quadros % 600 == 1) AmCliente.LOG.warn("[Amanhecer] world draw failed: {}", e.toString());
    } finally {
      AmMundoLote.limpar();
      ColheitaDraw.fim();
      RenderSystem.enableCull();
      RenderSystem.depthMask(true);
      ChampionsBlend.restoreVanillaCache();
    }
  }

  /** The epilogue world pass: lanterns and light only. */
  static void mundoEpilogo(Minecraft mc, RenderLevelStageEvent event) {
    preparar(mc, event);
    AmMundoFx.camadas();
    RenderSystem.enableDepthTest();
    RenderSystem.depthMask(false);
    RenderSystem.disableCull();
    try (ScopedModelView view = new ScopedModelView(new Matrix4f())) {
      if ((auditDesligar & 0x100) == 0) {
        AmMundoFx.lanternas();
        AmMundoFx.luz();
      }
      AmMundoLote.desenhar(10, 1000);
    } catch (RuntimeException | LinkageError e) {
      if (quadros % 600 == 1) AmCliente.LOG.warn("[Amanhecer] epilogue draw failed: {}", e.toString());
    } finally {
      AmMundoLote.limpar();
      RenderSystem.enableCull();
      RenderSystem.depthMask(true);
      ChampionsBlend.restoreVanillaCache();
    }
  }

  /** Tints the fog to the Dawn's sky while the camera is in open air. */
  @SubscribeEvent(priority = EventPriority.LOWEST)
  public static void nevoa(ViewportEvent.ComputeFogColor cor) {
    if (!ceuAssumido()) return;
    if (cor.getCamera().m_167685_() != FogType.NONE) return;
    float[] fs = AmMaos.nevoa(AmMundoCeu.corNevoa());
    if (fs == null) return;
    cor.setRed(fs[0]);
    cor.setGreen(fs[1]);
    cor.setBlue(fs[2]);
  }

  // ===================================================================================
  // WARM-UP
  // ===================================================================================

  private static final Deque<Runnable> FILA = new ArrayDeque<>();
  private static boolean enfileirado;

  /** Queues the warm-up once a show is coming and runs up to four queued pieces per tick. */
  @SubscribeEvent
  public static void tick(TickEvent.ClientTickEvent event) {
    if (event.phase != TickEvent.Phase.END || !LIGADO) return;
    Minecraft mc = Minecraft.m_91087_();
    if (mc.f_91073_ == null) return;
    // The warm-up is queued once per session. Only logging out clears enfileirado.
    if (!enfileirado && vaiHaverShow()) {
      enfileirado = true;
      enfileirar();
    }
    // Four pieces per tick spreads texture loading. The 24 textures plus the log entry take 7
    // ticks.
    for (int i = 0; i < 4 && !FILA.isEmpty(); i++) {
      Runnable peca = FILA.poll();
      try {
        peca.run();
      } catch (RuntimeException | LinkageError e) {
        AmCliente.LOG.debug("[Amanhecer] warm-up skipped a piece: {}", e.toString());
      }
    }
    try {
      AmMundoFx.tick(mc);
    } catch (RuntimeException | LinkageError ignored) {}
  }

  /** @return whether the Dawn is running or the harvest bar says it is about to start here. */
  static boolean vaiHaverShow() {
    try {
      if (AmCliente.perfil().mundoAmanhecer && AmCliente.emShow()) return true;
      ColheitaBarraS2C barra = ColheitaCliente.barra();
      // A bar phase of 2 or more counts as a show about to start in this dimension.
      return barra != null && barra.fase() >= 2 && ColheitaCliente.naDimensao();
    } catch (RuntimeException | LinkageError ignored) {
      return false;
    }
  }

  /** Queues the loading of every event texture and its glow mask that exists. */
  static void enfileirar() {
    AmMundoArte.preparar();
    TextureManager texturas = Minecraft.m_91087_().m_91097_();
    ResourceManager recursos = Minecraft.m_91087_().m_91098_();
    List<ResourceLocation> lista = new ArrayList<>();
    for (String[] nomes : new String[][]{{"rei", "racha", "escuro", "sorri"}, {"mao"}, {"alma_a"}, {"alma_b"},
        {"alma_c"}, {"lanterna", "dourada"}}) {
      for (int i = 0; i < nomes.length; i++) {
        // The first name is the base and the rest are suffixes: {"rei", "racha"} gives rei and
        // rei_racha. That makes 12 textures, each paired with a glow mask, for 24 entries.
        String nome = nomes[0] + (i == 0 ? "" : "_" + nomes[i]);
        lista.add(new ResourceLocation("dragonminez", "textures/evento/" + nome + ".png"));
        lista.add(new ResourceLocation("dragonminez", "textures/evento/" + nome + "_glowmask.png"));
      }
    }
    for (String nome : new String[]{"ceifador", "lorde"}) {
      lista.add(new ResourceLocation("dragonminez", "textures/entity/colheita/" + nome + ".png"));
      lista.add(new ResourceLocation("dragonminez", "textures/entity/colheita/" + nome + "_glowmask.png"));
    }
    for (ResourceLocation local : lista) {
      FILA.add(() -> {
        // Textures whose resource is absent, such as optional glow masks, are skipped without
        // being registered.
        if (recursos.m_213713_(local).isPresent()) texturas.m_118506_(local);
      });
    }
    FILA.add(() -> AmCliente.LOG.info("[Amanhecer] world warm-up done ({} textures)", lista.size()));
  }

  /** Keeps trying to finish the art once the warm-up has been queued. */
  static void aquecerArte() {
    if (!enfileirado || AmMundoArte.pronta()) return;
    try {
      AmMundoArte.garantir();
    } catch (RuntimeException | LinkageError ignored) {}
  }

  @SubscribeEvent
  public static void saiu(ClientPlayerNetworkEvent.LoggingOut evento) {
    // Everything cached per session is reset so the next login warms up and computes crossings
    // again.
    enfileirado = false;
    FILA.clear();
    sob = null;
    est = null;
    blocoAnterior = "";
    AmMundoDubles.limpar();
    AmMundoRei.limpar();
    AmMundoFx.limpar();
    AmMundoPortal.limpar();
    CRUZA.clear();
  }

  public static String auditInfo() {
    return String.format(Locale.ROOT, "assume=%s bloco=%s tau=%.2f ms=%.1f dens=%.2f quads=%d arte=%s",
        assume(), blocoAnterior, tauAnterior, msMedio, densQuadro, AmMundoLote.total(), AmMundoArte.pronta());
  }
}
