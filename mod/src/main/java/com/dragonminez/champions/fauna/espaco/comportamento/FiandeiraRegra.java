/*
 * Runs the per-tick behaviour of one fiandeira: each member looks for its two nearest fiandeira
 * neighbours, and while all three are alive and a player is within the net radius of their
 * centroid, it switches to the weaving state. Only the trio member with the smallest entity id
 * announces the triangular net and deals the thread damage, so a trio produces one net at a time.
 * Separately, every member runs its own line thrust at a nearby player on a recharge timer. The
 * `rede` and `estocada` warnings decide animation and movement, and a dying member cancels the
 * nets held by its trio mates.
 */
package com.dragonminez.champions.fauna.espaco.comportamento;

import com.dragonminez.champions.fauna.espaco.entidade.AvisoFauna;
import com.dragonminez.champions.fauna.espaco.entidade.AvisoRegras;
import com.dragonminez.champions.fauna.espaco.entidade.ConfigCorpo;
import com.dragonminez.champions.fauna.espaco.entidade.FaunaDano;
import com.dragonminez.champions.fauna.espaco.entidade.FaunaEspacoEntity;
import com.dragonminez.champions.fauna.espaco.entidade.Triangulo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Fiandeira — três juntas tecem uma rede triangular entre si; a líder do trio dispara a rede e o fio.
 * Cada uma também estoca o jogador mais próximo por conta própria.
 */
public final class FiandeiraRegra implements RegraCorpo {
  public static final int COSTURA = 0, TECE = 1;

  /** Nome do laço de animação para o estado. */
  public static String laco(int estado) {
    return estado == TECE ? "tece" : "costura";
  }

  /** Líder do trio: menor id de entidade. */
  public static int lider(int[] ids) {
    // Example: ids {12, 7, 30} give 7; an empty array gives Integer.MAX_VALUE.
    int m = Integer.MAX_VALUE;
    for (int id : ids)
      m = Math.min(m, id);
    return m;
  }

  private final Agenda agenda = new Agenda();
  private List<FaunaEspacoEntity> trio = List.of();
  private long proximoTrio, proximoPulso, proximoFio, recargaAte;
  private boolean tecendo;
  private AvisoFauna rede, estocada;
  private final Map<UUID, Long> fio = new HashMap<>();

  public boolean tecendo() {
    return tecendo;
  }

  @Override
  public void passo(FaunaEspacoEntity c, long agora) {
    agenda.rodar(agora);
    if (agora >= proximoTrio) {
      proximoTrio = agora + 1000;
      // The trio is refreshed at most once per second; between refreshes the old list is reused
      // even if members moved or died, which is why completeness is rechecked below.
      trio = acharTrio(c);
    }
    boolean completo = trio.size() == 3 && trio.stream().allMatch(LivingEntity::m_6084_);
    Vec3 meio = completo ? centroide(trio) : c.centro();
    boolean temGente = completo && algumPerto(meio, c, ConfigCorpo.num("fia.raioRede"));
    if (completo && temGente) {
      if (!tecendo) {
        tecendo = true;
        c.tocar("abre");
      }
      c.estado(TECE);
      // Each member compares its own id with the trio minimum, so only one member in a consistent
      // trio fires the net.
      if (lider(ids(trio)) == c.m_19879_())
        pulsar(c, agora);
    } else {
      if (tecendo) {
        tecendo = false;
        // Leaving the weaving state drops any pending net warning so it cannot land after the trio
        // broke up.
        if (rede != null) {
          rede.cancelar();
          rede = null;
        }
      }
      c.estado(COSTURA);
    }
    estocar(c, agora);
    // While a thrust warning is running and not yet `travado`, the body holds still; after that it
    // falls back to orbiting.
    if (estocada != null && !estocada.acabou() && !estocada.travado())
      c.intencao().parado();
    else if (tecendo)
      c.intencao().orbitar(meio, Math.max(4, c.m_20182_().m_82554_(meio)), 0.3);
    else
      c.intencao().orbitar(c.casa(), 6, 0.6);
  }

  /** Algum jogador dentro do raio da rede (com folga simples na busca). */
  private static boolean algumPerto(Vec3 meio, FaunaEspacoEntity c, double r) {
    // The player query uses a 40-wider radius, and the exact squared-distance test below then
    // applies the real radius.
    for (var p : c.jogadores(r + 40))
      if (p.m_20182_().m_82557_(meio) <= r * r)
        return true;
    return false;
  }

  /** Encontra as duas irmãs mais próximas; menos que isso devolve só ela mesma. */
  private List<FaunaEspacoEntity> acharTrio(FaunaEspacoEntity c) {
    List<FaunaEspacoEntity> outras = new ArrayList<>();
    for (FaunaEspacoEntity f : Golpes.fauna(c, ConfigCorpo.num("fia.raioTrio"))) {
      if ("fiandeira".equals(f.especie()))
        outras.add(f);
    }
    // Sorted by squared distance to this entity, so indices 0 and 1 are the two closest sisters.
    outras.sort(Comparator.comparingDouble(o -> o.m_20280_(c)));
    if (outras.size() < 2)
      return List.of(c);
    return List.of(c, outras.get(0), outras.get(1));
  }

  private static int[] ids(List<FaunaEspacoEntity> t) {
    int[] r = new int[t.size()];
    for (int i = 0; i < r.length; i++)
      r[i] = t.get(i).m_19879_();
    return r;
  }

  private static Vec3 centroide(List<FaunaEspacoEntity> t) {
    Vec3 s = Vec3.f_82478_;
    for (FaunaEspacoEntity f : t)
      s = s.m_82549_(f.centro());
    // Averages the three centres: the sum is scaled by 1/size.
    return s.m_82490_(1.0 / t.size());
  }

  private static double[][] pts(List<FaunaEspacoEntity> t) {
    // Assumes exactly three members; callers only reach this after checking the trio is complete.
    double[][] p = new double[3][];
    for (int i = 0; i < 3; i++) {
      Vec3 v = t.get(i).centro();
      p[i] = new double[] { v.f_82479_, v.f_82480_, v.f_82481_ };
    }
    return p;
  }

  /** Liderança: anuncia a rede do trio e fere quem toca o fio. */
  private void pulsar(FaunaEspacoEntity c, long agora) {
    List<FaunaEspacoEntity> t = trio;
    double[][] p = pts(t);
    // A new net is announced only when no earlier one is still running and the pulse cooldown has
    // passed.
    if ((rede == null || rede.acabou()) && agora >= proximoPulso) {
      double esp = ConfigCorpo.num("fia.espessura");
      // The deepest point inside a triangle lies one inradius from every edge, so that is the
      // farthest a player may need to move to get out; half the thickness is the minimum.
      double fuga = Math.max(esp / 2, inraio(p));
      long dur = Golpes.duracao(c, ConfigCorpo.ms("fia.avisoMs"), fuga);
      // The next pulse waits for whichever is longer, the warning itself or the configured pulse
      // interval.
      proximoPulso = agora + Math.max(dur, ConfigCorpo.ms("fia.pulsoMs"));
      rede = c.avisar(AvisoFauna.triangulo(c, "rede", p, esp, agora, dur).cor(0x7FE3F0)
          .seguindo(tri -> {
            // While the warning runs, the triangle's corners follow the trio's current centres; if
            // the trio breaks, the shape freezes where it was.
            if (trio.size() < 3 || !trio.stream().allMatch(LivingEntity::m_6084_))
              return;
            double[][] q = pts(trio);
            for (int i = 0; i < 3; i++)
              tri.pts[i] = q[i];
          })
          .aoImpacto(tri -> {
            // The net deals damage on impact only if all three members are still alive at that
            // moment.
            if (trio.size() < 3 || !trio.stream().allMatch(LivingEntity::m_6084_))
              return;
            Golpes.atingir(c, tri, ConfigCorpo.num("fia.rede"), 0, null);
          }));
    }
    if (agora >= proximoFio) {
      // Thread damage is checked every 500 ms, using corner positions taken at the start of this
      // call.
      proximoFio = agora + 500;
      double rf = ConfigCorpo.num("fia.raioFio");
      for (ServerPlayer j : c.jogadores(80)) {
        // Measured one block above the player's feet, against the triangle outline.
        double d = Triangulo.distanciaAoFio(j.m_20185_(), j.m_20186_() + 1, j.m_20189_(), p);
        if (d <= rf)
          FaunaDano.ferir(c, j, ConfigCorpo.num("fia.fio"));
      }
    }
  }

  static double inraio(double[][] p) {
    double a = dist(p[1], p[2]), b = dist(p[0], p[2]), cc = dist(p[0], p[1]);
    double s = (a + b + cc) / 2;
    // Heron's formula. Example: sides 3, 4, 5 give s = 6, area² = 6·3·2·1 = 36, and inradius = 6/6
    // = 1. Degenerate or collinear corners return 0.
    double area2 = s * (s - a) * (s - b) * (s - cc);
    return (s <= 1e-6 || area2 <= 0) ? 0 : Math.sqrt(area2) / s;
  }

  private static double dist(double[] a, double[] b) {
    return Math.sqrt(Math.pow(a[0] - b[0], 2) + Math.pow(a[1] - b[1], 2) + Math.pow(a[2] - b[2], 2));
  }

  private void estocar(FaunaEspacoEntity c, long agora) {
    // Only one thrust at a time: nothing starts while recharging or while a previous thrust
    // warning is still active.
    if (agora < recargaAte || (estocada != null && !estocada.acabou()))
      return;
    double alc = ConfigCorpo.num("fia.alcanceEstoca");
    var perto = c.jogadores(alc);
    if (perto.isEmpty())
      return;
    // Uses the first player the query returns.
    ServerPlayer p = perto.get(0);
    // The recharge counts from the announcement, not from the impact.
    recargaAte = agora + ConfigCorpo.ms("fia.recargaMs");
    double larg = 2.5;
    long golpe = 300;
    long dur = Golpes.duracao(c, golpe + 500, AvisoRegras.fugaLinha(larg));
    Vec3 o = c.centro(), d = Golpes.centro(p).m_82546_(o);
    // The line reaches 3 blocks past the target's centre, and its origin and direction follow both
    // the body and the target while the warning lasts.
    estocada = c.avisar(AvisoFauna.linha(c, "estoca", o.f_82479_, o.f_82480_, o.f_82481_, d.f_82479_,
        d.f_82480_, d.f_82481_, d.m_82553_() + 3, larg, agora, dur, 0)
        .cor(0x7FE3F0)
        .seguindo(lin -> {
          if (!p.m_6084_())
            return;
          Vec3 oo = c.centro(), dd = Golpes.centro(p).m_82546_(oo);
          lin.x = oo.f_82479_;
          lin.y = oo.f_82480_;
          lin.z = oo.f_82481_;
          lin.direcao(dd.f_82479_, dd.f_82480_, dd.f_82481_);
          lin.comprimento = dd.m_82553_() + 3;
          c.olhar(dd.f_82479_, dd.f_82480_, dd.f_82481_);
        }).aoImpacto(lin -> Golpes.atingir(c, lin, ConfigCorpo.num("fia.estoca"),
            1.2, null)));
    // Starts the thrust animation 300 ms before the warning ends. For example, with dur = 800 it
    // fires at agora + 500; the delay is clamped to 0.
    agenda.em(agora + Math.max(0, dur - golpe), () -> c.tocar("estoca"));
  }

  @Override
  public double multiplicador(FaunaEspacoEntity c, int ponto, LivingEntity atacante, DamageSource fonte) {
    // Weak points (ponto ≥ 0) use the configured eye multiplier, and the body takes normal damage.
    return ponto >= 0 ? ConfigCorpo.num("fia.olho") : 1;
  }

  @Override
  public void aoFerido(FaunaEspacoEntity c, LivingEntity atacante, DamageSource fonte, long agora) {
    // The hurt reaction plays only when neither weaving nor thrusting, so it does not override
    // those animations.
    if (!tecendo && (estocada == null || estocada.acabou()))
      c.tocar("reage");
  }

  @Override
  public void aoMorrer(FaunaEspacoEntity c, DamageSource fonte) {
    if (rede != null)
      rede.cancelar();
    // Desfaz a rede anunciada pelas outras do trio.
    for (FaunaEspacoEntity f : trio) {
      // Only the leader holds a live net, so a dying member also cancels its mates' nets to stop a
      // triangle that has lost a corner.
      if (f != c && f.regra() instanceof FiandeiraRegra outra && outra.rede != null) {
        outra.rede.cancelar();
        outra.rede = null;
      }
    }
  }
}
