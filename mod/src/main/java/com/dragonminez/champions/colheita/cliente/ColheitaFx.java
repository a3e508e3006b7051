/*
 * Turns effect packets from the server into short-lived client visuals and sounds. receber
 * dispatches on the packet type, sending most types to the HUD, music, sound, event screen or
 * scare code, while types 0 and 1 add entries to the shared VOOS and NASCES lists. alma queues
 * soul flights toward the position carried by the progress bar, tick moves finished flights into
 * POUSOS and expires old entries, and posVoo places a flight along its curve for whoever draws it.
 * Every time stamp comes from agora, so all three lists run on one clock.
 */
package com.dragonminez.champions.colheita.cliente;

import com.dragonminez.champions.colheita.rede.ColheitaBarraS2C;
import com.dragonminez.champions.colheita.rede.ColheitaFxS2C;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.phys.Vec3;

public final class ColheitaFx {
  private ColheitaFx() {}

  /**
   * Created without a fixed seed, so flight spread, particle layout and pitch vary from run to
   * run.
   */
  static final Random RND = new Random();

  /** uma alma voando: curva de bezier da origem a até o alvo, passando pelo controle c. */
  static final class Voo {
    final Vec3 a, c;
    /**
     * ang is a random angle in radians, t0 the start time on agora's clock and dur the flight
     * length in seconds.
     */
    final double ang, t0, dur, tam;
    final boolean minha;
    final int rank; // 0 comum, 1 elite, 2 ceifador
    final float[] cor;

    Voo(Vec3 a, Vec3 c, double ang, double t0, double dur, boolean minha, int rank) {
      this.a = a;
      this.c = c;
      this.ang = ang;
      this.t0 = t0;
      this.dur = dur;
      this.minha = minha;
      this.rank = rank;
      // Size and tint follow rank: the reaper gets 1.6 and magenta, elite 1.2 and gold, anything
      // else 0.85 and pale cyan.
      this.tam = rank == 2 ? 1.6 : rank == 1 ? 1.2 : 0.85;
      this.cor =
          rank == 2
              ? new float[] {1f, 0.55f, 1f}
              : rank == 1 ? new float[] {1f, 0.82f, 0.4f} : new float[] {0.62f, 0.95f, 1f};
    }
  }

  /** nascimento de um campeão no mundo e pouso de uma alma que chegou ao alvo. */
  record Nasce(Vec3 p, double t0, int rank) {}

  record Pouso(double ang, double t0, int rank) {}

  /**
   * Plain lists with no locking; entries are appended in time order, so the oldest sit at the
   * front, which the size caps rely on.
   */
  static final List<Voo> VOOS = new ArrayList<>();
  static final List<Nasce> NASCES = new ArrayList<>();
  static final List<Pouso> POUSOS = new ArrayList<>();

  static double agora() {
    return System.nanoTime() / 1e9;
  }

  static void limpar() {
    VOOS.clear();
    NASCES.clear();
    POUSOS.clear();
  }

  /**
   * Any type number not listed falls into default and is ignored.
   */
  static void receber(ColheitaFxS2C f) {
    Minecraft mc = Minecraft.m_91087_();
    switch (f.tipo()) {
      case 0 -> alma(f);
      case 1 -> {
        // extra = tier do campeão: ceifador / elite / qualquer outro
        int rank =
            "ceifador".equals(f.extra()) ? 2 : "elite".equals(f.extra()) ? 1 : 0;
        NASCES.add(new Nasce(new Vec3(f.x(), f.y(), f.z()), agora(), rank));
        // som mais alto e mais grave para o ceifador
        ColheitaSom.em(
            rank == 2
                ? "halloween_risada_gigante"
                : rank == 1 ? "halloween_vela_acende" : "halloween_fogo_fantasma",
            f.x(), f.y(), f.z(),
            rank == 2 ? 1.4f : 0.8f, rank == 2 ? 0.8f : 1.1f);
        // Particles appear only while a client level is loaded; the spawn entry and sound above
        // are queued either way.
        if (mc.f_91073_ != null)
          for (int i = 0; i < (rank == 2 ? 40 : 18); i++) {
            double a = RND.nextDouble() * Math.PI * 2;
            // The radius is uniform in 0 to 1.8 blocks for the reaper and 0 to 1 otherwise, so
            // particles cluster toward the centre of the disc.
            double r = RND.nextDouble() * (rank == 2 ? 1.8 : 1.0);
            mc.f_91073_.m_7106_(
                ParticleTypes.f_123745_,
                f.x() + Math.cos(a) * r,
                f.y() + 0.1,
                f.z() + Math.sin(a) * r,
                0,
                0.05 + RND.nextDouble() * 0.12,
                0);
          }
      }
      case 2 -> {
        ColheitaHud.apagou();
        ColheitaSom.ui("halloween_blackout", 0.9f, 1.15f);
      }
      case 3 ->
          {
            ColheitaHud.marco(f.n(), f.extra());
            // ding suave de conquista
            ColheitaSom.ui("halloween_brilho_magico", 0.9f, 1.0f);
          }
      case 4 ->
          {
            ColheitaHud.momento(f.n(), ColheitaFx.parse(f.extra()));
            ColheitaMusica.momento();
            ColheitaSom.ui("halloween_titulo_impacto", 1.0f, 1.0f);
            ColheitaSom.ui("halloween_correntes_luz", 0.8f, 1.0f);
          }
      case 5 -> {
            // mostra a recompensa na tela do evento; se ela não puder revelar, vai pro HUD
            if (!ColheitaTela.revelar(f.extra())) ColheitaHud.recompensa(f.extra());
          }
      case 6 -> ColheitaHud.docesVoam(f.n(), ColheitaFx.parse(f.extra()));
      case 7 ->
          {
            // revelação: momento 4 no HUD + música + sons de impacto
            ColheitaHud.momento(4, ColheitaFx.parse(f.extra()));
            ColheitaMusica.momento();
            ColheitaSom.ui("halloween_revelacao_impacto", 1.0f, 1.0f);
            ColheitaSom.ui("halloween_portal_abre", 0.9f, 1.0f);
            ColheitaSom.ui("halloween_orgao_stinger_1", 0.8f, 1.0f);
          }
      case 8 -> ColheitaSustosCliente.susto(f.n(), f.x(), f.y(), f.z());
      default -> {}
    }
  }

  /**
   * Any text that is not a plain integer after trimming, null included, yields 0 instead of
   * throwing.
   */
  static int parse(String s) {
    try {
      return Integer.parseInt(s.trim());
    } catch (RuntimeException e) {
      return 0;
    }
  }

  /**
   * Without a progress-bar packet there is no target, so the whole effect is dropped, sound
   * included.
   */
  static void alma(ColheitaFxS2C f) {
    ColheitaBarraS2C b = ColheitaCliente.barra();
    if (b == null) return;
    String ex = f.extra();
    boolean minha = ex.startsWith("m");
    // o sufixo do tier define quantas almas voam (1, 3 ou 6)
    int rank = ex.endsWith("c") ? 2 : ex.endsWith("e") ? 1 : 0;
    // Example: extra "mc" gives minha true, rank 2 and six flights; "xe" gives three flights that
    // are not the player's.
    int n = Math.min(6, Math.max(1, rank == 2 ? 6 : rank == 1 ? 3 : 1));
    // a alma sai do ponto do efeito e voa até a posição informada pela barra
    Vec3 a = new Vec3(f.x(), f.y(), f.z());
    Vec3 p = new Vec3(b.px(), b.py(), b.pz());
    // dist scales the control point: sideways jitter reaches 17.5% of it either way and the arc
    // rises 28 to 48% of it above the midpoint.
    double dist = a.m_82554_(p);
    double t = agora();
    for (int i = 0; i < n; i++) {
      double ang = RND.nextDouble() * Math.PI * 2;
      // Controle: meio da linha + desvio lateral + arco vertical, com sorte.
      Vec3 meio =
          a.m_82549_(p)
              .m_82490_(0.5)
              .m_82520_(
                  (RND.nextDouble() - 0.5) * dist * 0.35,
                  dist * (0.28 + RND.nextDouble() * 0.2),
                  (RND.nextDouble() - 0.5) * dist * 0.35);
      // The base grows one second per 60 blocks up to 3.2 s, then is scaled by 0.9 to 1.15; at 60
      // blocks, 2.0 s becomes 1.8 to 2.3 s. Flights also start 0.07 s apart.
      double dur = Math.min(3.2, 1.0 + dist / 60.0) * (0.9 + RND.nextDouble() * 0.25);
      VOOS.add(
          new Voo(
              a.m_82520_(RND.nextGaussian() * 0.3, RND.nextDouble() * 0.4, RND.nextGaussian() * 0.3),
              meio,
              ang,
              t + i * 0.07,
              dur,
              minha,
              rank));
    }
    // Keeps at most 220 flights by dropping the oldest.
    if (VOOS.size() > 220) VOOS.subList(0, VOOS.size() - 220).clear();
    // som por tier, na posição do efeito; mais alto se a alma é minha
    ColheitaSom.em(
        rank == 2
            ? "halloween_alma_estoura_c"
            : rank == 1 ? "halloween_alma_estoura_b" : "halloween_alma_estoura_a",
        f.x(), f.y(), f.z(), minha ? 0.8f : 0.35f, 0.9f + RND.nextFloat() * 0.25f);
  }

  /** posição interpolada na curva bezier. */
  static Vec3 posVoo(Voo v, double t, Vec3 alvo) {
    // Progress is clamped to 0..1, so the point waits at the start before t0 and rests on the
    // target after the end, then eased with smoothstep. The target is passed in, not stored, so a
    // moving target reshapes the curve.
    double u = Math.max(0, Math.min(1, (t - v.t0) / v.dur));
    u = u * u * (3 - 2 * u);
    // Quadratic Bezier weights for start, control and target, summing to 1; u = 0.5 gives 0.25,
    // 0.5 and 0.25.
    double a = (1 - u) * (1 - u), b = 2 * (1 - u) * u, c = u * u;
    return new Vec3(
        a * v.a.f_82479_ + b * v.c.f_82479_ + c * alvo.f_82479_,
        a * v.a.f_82480_ + b * v.c.f_82480_ + c * alvo.f_82480_,
        a * v.a.f_82481_ + b * v.c.f_82481_ + c * alvo.f_82481_);
  }

  /**
   * A flight that ends between calls lands at the time of the call, not at its exact end.
   */
  static void tick() {
    double t = agora();
    Iterator<Voo> it = VOOS.iterator();
    while (it.hasNext()) {
      Voo v = it.next();
      if (t >= v.t0 + v.dur) {
        it.remove();
        POUSOS.add(new Pouso(v.ang, t, v.rank));
        if (v.minha) ColheitaSom.ui("halloween_anel_ponto", 0.35f, 1.2f + RND.nextFloat() * 0.3f);
      }
    }
    // Spawns last 2.2 s and landings 1.4 s; landings are also capped at 80, oldest first.
    NASCES.removeIf(n -> t - n.t0() > 2.2);
    POUSOS.removeIf(p -> t - p.t0() > 1.4);
    if (POUSOS.size() > 80) POUSOS.subList(0, POUSOS.size() - 80).clear();
  }
}
