package com.dragonminez.champions.transformation.client;

import com.dragonminez.champions.client.DashClashCamera;
import com.dragonminez.champions.client.FlowCamera;
import com.dragonminez.champions.client.OwnEyesLens;
import com.dragonminez.champions.client.PlayerPerspectiveToggle;
import com.dragonminez.champions.client.TransformationCamera;
import com.dragonminez.champions.dragon.ShenlongCinematic;
import com.dragonminez.champions.duel.client.DuelCinematicCamera;
import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.champions.fusion.client.FusionCinematicCamera;
import com.dragonminez.champions.galactic.cinematic.client.GalacticCinematicCamera;
import com.dragonminez.champions.mundo.cliente.cena.LegadoCenaCamera;
import com.dragonminez.champions.prestige.client.PrestigeCinematicCamera;
import com.dragonminez.champions.transformation.TransformacaoCenas;
import com.dragonminez.champions.transformation.TransformacaoPes;
import com.dragonminez.client.util.KeyBinds;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.GeneralUserConfig;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * A câmera de cinema da transformação por cena.
 *
 * <p>O plano vem da amostra da cena do jogador local, transformada para o
 * mundo a partir da posição e do yaw da sessão.</p>
 *
 * <p>Enquanto outra câmera protegida estiver dona da vista (ver
 * {@link #outraCamera}), esta cede.</p>
 *
 * <p>Quando a cena deixa de pedir a câmera, ela volta suavemente, em
 * {@link #VOLTA} segundos, do último plano para a vista normal, e a
 * perspectiva anterior é restaurada.</p>
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class TransformacaoCamera {

  private TransformacaoCamera() {}

  /** Perspectiva que o jogador tinha antes da câmera de cinema. {@code null} quando a câmera não está ativa. */
  private static CameraType anterior;
  /** Mundo e jogador da câmera ativa — se qualquer um mudar, a câmera é restaurada. */
  private static Object mundo;
  private static LocalPlayer jogador;
  /**
   * The owner reads "active" from anterior and writes the new perspective back into it, so
   * anterior is both the saved perspective and the active flag.
   */
  private static final PlayerPerspectiveToggle.Owner DONO =
      new PlayerPerspectiveToggle.Owner(() -> anterior != null, tipo -> anterior = tipo);
  /** A cena ainda quer a câmera? */
  private static boolean querendo;
  /**
   * Stays at 1 while the scene owns the view and drops by dt / VOLTA during the return; at 60 fps
   * that is about 0.042 per frame, so about 24 frames.
   */
  private static float peso;
  private static Plano ultimo;
  /**
   * Zero means no previous frame, so the next dt is 0.
   */
  private static long ultimoQuadro;
  /** Acréscimo de FOV da tela corrente, em graus. */
  private static double soco;
  /** Intensidade do tremor da tela corrente, de 0 a 1. */
  private static double tremor;

  static final float VOLTA = 0.4f;
  /**
   * If pulling the camera back leaves it closer than this to its target, the fallback framing is
   * used.
   */
  static final double FOLGA_MIN = 1.2;
  private static final Vec3 CIMA = new Vec3(0, 1, 0);

  /** Um quadro renderizado pela câmera de cinema. */
  public record Shot(Vec3 pos, float yaw, float pitch) {}
  record Plano(Vec3 pos, Vec3 alvo, float yaw, float pitch, float rolo, double fov) {}

  /** A câmera está dona do quadro (ou da volta de um plano já encenado). */
  public static boolean ativa() {
    return anterior != null && peso > 0.001f;
  }

  /** Quanto a cena possui a câmera, de 0 a 1. */
  public static float presenca() {
    return anterior == null ? 0 : (querendo ? 1 : suave(peso));
  }

  /** Trava o mouse do jogador enquanto a câmera tem peso acima de 0.05. */
  public static boolean travaMouse() {
    // This threshold is higher than the 0.001 used by ativa(), so the mouse is freed just before
    // the return ends.
    return anterior != null && peso > 0.05f;
  }

  public static boolean travaEntrada() {
    return TransformacaoClient.travaEntrada();
  }

  public static boolean planoDaCena() {
    // Unlike ativa(), this is false during the return.
    return anterior != null && querendo && peso > 0.001f;
  }

  /** Onde a câmera da cena está neste quadro, em mundo. */
  public static Vec3 posicaoDaCena() {
    return planoDaCena() && ultimo != null ? ultimo.pos() : null;
  }

  /** Solta o controle da sessão local e devolve a câmera. */
  public static void ceder() {
    TransformacaoClient.Sessao s = TransformacaoClient.sessaoLocal();
    TransformacaoClient.soltarControle(s);
    restaurar();
  }

  /** Cena em pausa: entrega a câmera e lembra se a tecla ainda está apertada. */
  public static void suspender() {
    Minecraft mc = Minecraft.getInstance();
    TransformacaoClient.Sessao s = TransformacaoClient.sessaoLocal();
    if (s != null) {
      s.entrada.suspend(KeyBinds.isPhysicallyDown(mc.options.keyShift));
    }
    restaurar();
  }

  /** Alguma câmera protegida já está dona da vista? Se estiver, a de cinema não mexe. */
  static boolean outraCamera() {
    try {
      return TransformationCamera.otherCameraOwnsView()
          || FightCamera.claims()
          || DashClashCamera.claims()
          || FlowCamera.claims()
          || DuelCinematicCamera.locksMouse()
          || ShenlongCinematic.locksMouse()
          || FusionCinematicCamera.locksMouse()
          || PrestigeCinematicCamera.locksMouse()
          || LegadoCenaCamera.locksMouse()
          || GalacticCinematicCamera.locksMouse();
    } catch (RuntimeException | LinkageError falha) {
      return false; // um auditor falho de uma câmera não deve apagar outra
    }
  }

  static void soltar(boolean suave) {
    querendo = false;
    // A soft release keeps anterior so shot() can blend back from the last plan; with no plan
    // there is nothing to blend from.
    if (!suave || ultimo == null) restaurar();
  }

  private static void comecar(Minecraft mc) {
    anterior = mc.options.getCameraType();
    mundo = mc.level;
    jogador = mc.player;
    mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
    DONO.begin();
    peso = 1;
    ultimo = null;
  }

  private static void restaurar() {
    Minecraft mc = Minecraft.getInstance();
    // The old perspective is put back only if the view is still the one this class forced, so
    // another choice made in the meantime is kept.
    if (anterior != null
        && mc.options.getCameraType() == CameraType.THIRD_PERSON_BACK
        && (mc.player == null || mc.getCameraEntity() == mc.player)) {
      mc.options.setCameraType(anterior);
    }
    anterior = null;
    mundo = null;
    jogador = null;
    querendo = false;
    peso = 0;
    ultimo = null;
    ultimoQuadro = 0;
    soco = 0;
    tremor = 0;
  }

  /**
   * A cada quadro: restaura se o jogador ou o mundo mudaram, cede a outra
   * câmera, suspende em tela aberta ou pausa e começa a câmera quando a cena a
   * pede. Se o jogador trocar a perspectiva, a câmera da cena é solta.
   */
  @SubscribeEvent
  public static void quadro(TickEvent.RenderTickEvent e) {
    if (e.phase != TickEvent.Phase.START) return;
    Minecraft mc = Minecraft.getInstance();
    if (mc.player == null
        || mc.level == null
        || !mc.player.isAlive()
        || mc.player.isRemoved()
        || (anterior != null && (mundo != mc.level || jogador != mc.player))) {
      restaurar();
      return;
    }

    if (outraCamera()) { ceder(); return; }

    if (mc.screen != null || !mc.isWindowActive() || mc.isPaused()) {
      suspender();
      return;
    }

    if (anterior == null) {
      // Começa só quando a amostra da cena já traz uma câmera.
      TransformacaoClient.Sessao s = TransformacaoClient.sessaoLocal();
      if (s != null
          && s.cameraQuer()
          && mc.player != null
          && mc.getCameraEntity() == mc.player
          && mc.screen == null
          && !outraCamera()
          && s.amostraDono(mc.player, e.renderTickTime).camera() != null) {
        comecar(mc);
      }
      return;
    }
    // State is cleared without restaurar() so the perspective the player just picked is not
    // overwritten.
    if (mc.options.getCameraType() != CameraType.THIRD_PERSON_BACK && DONO.playerToggled(mc)) {
      // O jogador trocou a perspectiva: a escolha dele fica, a câmera da cena cai.
      TransformacaoClient.Sessao s = TransformacaoClient.sessaoLocal();
      TransformacaoClient.soltarCamera(s);
      anterior = null;
      mundo = null;
      jogador = null;
      querendo = false;
      peso = 0;
      ultimo = null;
    }
  }

  /**
   * Calcula o quadro. {@code vanilla} é a posição que a terceira pessoa teria
   * sem a câmera — usada na volta.
   */
  public static Shot shot(BlockGetter level, LocalPlayer jogadorLocal, float partial, Vec3 vanilla) {
    long agora = System.nanoTime();
    // Capped at 0.1 s so a stall cannot skip most of the 0.4 s return.
    float dt = ultimoQuadro == 0 ? 0 : Math.min(0.1f, (agora - ultimoQuadro) / 1_000_000_000f);
    ultimoQuadro = agora;

    Minecraft mc = Minecraft.getInstance();
    // Only the local player's view is framed; any other caller ends the camera.
    if (jogadorLocal != mc.player
        || mc.level == null
        || !jogadorLocal.isAlive()
        || jogadorLocal.isRemoved()
        || (anterior != null && (mundo != mc.level || jogador != jogadorLocal))) {
      restaurar();
      return null;
    }

    if (mc.screen != null || !mc.isWindowActive() || mc.isPaused()) {
      suspender();
      return null;
    }

    TransformacaoClient.Sessao s = TransformacaoClient.sessaoLocal();
    TransformacaoCenas.Amostra a = null;
    Plano novo = null;
    if (s != null && s.cameraQuer() && !outraCamera()) {
      a = s.amostraDono(jogadorLocal, partial);
      if (a.camera() != null) novo = plano(level, jogadorLocal, s, a, partial);
    }

    if (novo != null) {
      // comecar() resets ultimo to null, which the next line overwrites.
      if (anterior == null) comecar(mc);
      querendo = true;
      peso = 1;
      ultimo = novo;
      OwnEyesLens.frame(jogadorLocal, anterior, 1);
      return new Shot(novo.pos(), novo.yaw(), novo.pitch());
    }

    // Sem plano: zera soco e tremor e faz a volta a partir do último plano.
    querendo = false;
    soco = 0;
    tremor = 0;
    if (anterior == null) return null;
    if (ultimo == null) { restaurar(); return null; }
    peso -= dt / VOLTA;
    if (peso <= 0.001f) { restaurar(); return null; }

    float w = suave(peso);
    Vec3 olho = jogadorLocal.getEyePosition(partial);
    // The return ends at the view of the saved perspective: the eye in first person, the vanilla
    // spot from behind, and a point 4 blocks ahead, pulled in from walls, in front view.
    Vec3 normal = anterior == CameraType.FIRST_PERSON ? olho : vanilla;
    if (anterior == CameraType.THIRD_PERSON_FRONT) {
      normal = recuo(level, jogadorLocal, olho,
          olho.add(jogadorLocal.getViewVector(partial).scale(4)));
    }

    // Front view faces the player, so yaw turns 180 and pitch flips sign.
    float yawN = jogadorLocal.getViewYRot(partial) + (anterior == CameraType.THIRD_PERSON_FRONT ? 180 : 0);
    float pitchN = jogadorLocal.getViewXRot(partial) * (anterior == CameraType.THIRD_PERSON_FRONT ? -1 : 1);
    OwnEyesLens.frame(jogadorLocal, anterior, w);
    // Yaw follows the short way round: from 170 to -170 the wrapped difference is 20, not -340.
    return new Shot(
        normal.lerp(ultimo.pos(), w),
        yawN + Mth.wrapDegrees(ultimo.yaw() - yawN) * w,
        Mth.lerp(w, pitchN, ultimo.pitch()));
  }

  /**
   * Enquadramento do quadro da cena para o dono, com leitura de soco e tremor.
   * Se nem o plano pedido nem o plano de reserva cabem, solta a câmera e
   * devolve {@code null}.
   */
  private static Plano plano(BlockGetter level, LocalPlayer p, TransformacaoClient.Sessao s,
      TransformacaoCenas.Amostra a, float partial) {
    TransformacaoCenas.Camera c = a.camera();
    Vec3 corpo = p.getPosition(partial);
    double[] o = {corpo.x, corpo.y, corpo.z};
    Vec3 pos = vec(TransformacaoPes.paraMundo(o, s.yaw, c.pos()));
    Vec3 alvo = vec(TransformacaoPes.paraMundo(o, s.yaw, c.alvo()));
    Vec3 cima = c.cima() == null ? CIMA : vec(TransformacaoPes.dirParaMundo(s.yaw, c.cima()));
    double rolo = c.rolo();

    Vec3 seguro = recuo(level, p, alvo, pos);
    // Comparing by reference works because recuo() returns the same object when nothing blocks.
    if (seguro != pos && seguro.distanceTo(alvo) < FOLGA_MIN) {
      // Plano de reserva: na mesma direção, a uma distância escalada pela altura do jogador.
      double h = Math.max(0.3, p.getBbHeight());
      // Scaled to a 1.8 tall body: at that height the camera sits 2.6 out and 1.116 up, aimed at
      // 1.26 up.
      double esc = h / 1.8;
      // The horizontal angle comes from the requested position, so the fallback stays on that side
      // of the body.
      double ang = Math.atan2(c.pos()[0], c.pos()[2]);
      double[] m = {Math.sin(ang) * 2.6 * esc, 0.62 * h, Math.cos(ang) * 2.6 * esc};
      alvo = vec(TransformacaoPes.paraMundo(o, s.yaw, new double[] {0, 0.7 * h, 0}));
      pos = vec(TransformacaoPes.paraMundo(o, s.yaw, m));
      seguro = recuo(level, p, alvo, pos);
      if (seguro != pos && seguro.distanceTo(alvo) < FOLGA_MIN) {
        // If the fallback is blocked too, the scene loses its camera.
        TransformacaoClient.soltarCamera(s);
        return null;
      }
      cima = CIMA;
      rolo = 0;
    }

    GeneralUserConfig cfg = ConfigManager.getUserConfig();
    boolean calmo = FightCamera.reducedMotion()
        || cfg.getCinematicShakeIntensity() <= 0.0;
    // Soco e tremor vêm da tela da amostra atual; em movimento reduzido ficam zerados.
    TransformacaoCenas.Tela t = a.tela();
    // The screen's FOV kick is scaled by the player's FOV effect setting.
    soco = t == null || calmo ? 0 : t.fov()
        * Minecraft.getInstance().options.fovEffectScale().get();
    tremor = t == null || calmo ? 0 : TransformacaoClient.clamp01(t.tremor());
    return olhar(seguro, alvo, cima, rolo, c.fov());
  }

  /** Monta o plano que olha de {@code pos} para {@code alvo}, com yaw, pitch e roll. */
  static Plano olhar(Vec3 pos, Vec3 alvo, Vec3 cima, double roloJs, double fov) {
    Vec3 d = alvo.subtract(pos);
    // A zero direction would make normalize() fail, so it looks along +z.
    d = d.lengthSqr() < 1.0e-9 ? new Vec3(0, 0, 1) : d.normalize();
    // Yaw 0 looks along +z and pitch is negative looking up: d (0,1,0) gives pitch -90.
    float yaw = (float) Math.toDegrees(Math.atan2(-d.x, d.z));
    float pitch = (float) -Math.toDegrees(Math.asin(Mth.clamp(d.y, -1, 1)));
    return new Plano(pos, alvo, yaw, pitch, (float) (rolo(d, cima) - roloJs), fov);
  }

  /** O ângulo que o {@code cima} pedido faz com o cima natural da câmera, em graus. */
  static double rolo(Vec3 d, Vec3 cima) {
    Vec3 direita0 = d.cross(CIMA);
    if (direita0.lengthSqr() < 1.0e-10) return 0; // miramos quase vertical
    direita0 = direita0.normalize();
    Vec3 cima0 = direita0.cross(d);
    // Projects the requested up onto the plane at right angles to the view.
    Vec3 u = cima.subtract(d.scale(cima.dot(d)));
    if (u.lengthSqr() < 1.0e-10) return 0;
    u = u.normalize();
    // Signed angle around d from the natural up to the requested up.
    return Math.toDegrees(Math.atan2(cima0.cross(u).dot(d), cima0.dot(u)));
  }

  /**
   * Aproxima {@code desejado} de {@code foco} até não atravessar blocos, com
   * 0.25 de folga. Devolve {@code desejado} intacto quando nada bloqueia.
   */
  private static Vec3 recuo(BlockGetter level, Entity e, Vec3 foco, Vec3 desejado) {
    Vec3 v = desejado.subtract(foco);
    double len = v.length();
    if (len < 1.0e-3) return desejado;
    // Um raio por canto de uma caixa de 0.16 em volta da linha.
    double permitido = len;
    // Eight rays from the corners of a cube at ±0.16 keep the lens off wall edges, not only off
    // the centre line.
    for (double x : new double[] {-0.16, 0.16}) {
      for (double y : new double[] {-0.16, 0.16}) {
        for (double z : new double[] {-0.16, 0.16}) {
          Vec3 o = new Vec3(x, y, z);
          BlockHitResult hit = level.clip(new ClipContext(foco.add(o), desejado.add(o),
              ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, e));
          if (hit.getType() != HitResult.Type.MISS) {
            // Each hit shortens the allowed distance to 0.25 before the hit, never below 0: with
            // len 4 and a hit at 2, the camera stops at 1.75.
            permitido = Math.min(permitido, Math.max(0, foco.add(o).distanceTo(hit.getLocation()) - 0.25));
          }
        }
      }
    }
    return permitido >= len ? desejado : foco.add(v.scale(permitido / len));
  }

  /** O roll do plano e o tremor da tela, no ângulo — o FOV fica para {@link #fov}. */
  @SubscribeEvent
  public static void angulos(ViewportEvent.ComputeCameraAngles e) {
    if (anterior == null || ultimo == null || peso <= 0.001f) return;
    float w = querendo ? 1 : suave(peso);
    // Roll is dropped entirely in reduced motion.
    if (ultimo.rolo() != 0 && !FightCamera.reducedMotion()) {
      e.setRoll(e.getRoll() + ultimo.rolo() * w);
    }
    // O tremor só vale durante a cena e respeita as preferências do cliente.
    if (querendo && !(tremor <= 0.001)) {
      GeneralUserConfig cfg = ConfigManager.getUserConfig();
      if (!cfg.getCinematicScreenEffects()) return;
      // With full tremor and all scales at 1, the yaw swing is 0.9 degrees, or 0.495 on LOW
      // quality.
      float k = (float) (tremor * 0.9
          * cfg.getCinematicShakeIntensity()
          * Minecraft.getInstance().options.screenEffectScale().get()
          * FightCamera.motionScale());
      if ("LOW".equals(cfg.getCinematicQuality())) k *= 0.55f;
      if (k <= 0.001f) return;
      double tt = System.nanoTime() / 1_000_000_000.0;
      // Unrelated frequencies per axis keep the shake from looking like a regular wobble.
      e.setYaw(e.getYaw() + (float) (Math.sin(tt * 31.1) * k));
      e.setPitch(e.getPitch() + (float) (Math.sin(tt * 37.7 + 0.7) * k * 0.7));
      e.setRoll(e.getRoll() + (float) (Math.sin(tt * 23.3) * k * 0.5));
    }
  }

  /** O FOV do plano, misturado ao do jogo pelo peso da câmera. */
  @SubscribeEvent
  public static void fov(ViewportEvent.ComputeFov e) {
    if (anterior == null || ultimo == null || peso <= 0.001f) return;
    float w = querendo ? 1 : suave(peso);
    double jogo = e.getFOV();
    // Durante a cena, o FOV é amostrado neste quadro; na volta, fica o do último plano.
    double base = querendo
        ? fovDoQuadro((float) e.getPartialTick(), ultimo.fov())
        : ultimo.fov();
    // A plan FOV of 0 or less means keep the game's; e.g. 70 plus a kick of 15 gives 85, clamped
    // to 10–120.
    double plano = Mth.clamp((base > 0 ? base : jogo) + (querendo ? soco : 0), 10, 120);
    e.setFOV(jogo + (plano - jogo) * w);
  }

  private static double fovDoQuadro(float partial, double antes) {
    try {
      Minecraft mc = Minecraft.getInstance();
      TransformacaoClient.Sessao s = TransformacaoClient.sessaoLocal();
      if (s == null
          || mc.player == null
          || !s.cameraQuer()
          || outraCamera()) {
        return antes;
      }
      TransformacaoCenas.Amostra a = s.amostraDono(mc.player, partial);
      return a.camera() == null ? antes : a.camera().fov();
    } catch (RuntimeException falha) {
      return antes;
    }
  }

  private static Vec3 vec(double[] a) { return new Vec3(a[0], a[1], a[2]); }

  /** Um smoothstep para a partida e a parada não terem bico. */
  private static float suave(float x) {
    x = Mth.clamp(x, 0, 1);
    // Examples: 0.5 maps to 0.5 and 0.25 to 0.15625, with zero slope at both ends.
    return x * x * (3 - 2 * x);
  }
}
