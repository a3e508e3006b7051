/*
 * Drives the armoured geodonte through a cycle: closed, opening, strike, then either trapped or
 * closing, then closed again. `passo` advances the timed phases of `Maquina` and then acts on the
 * current phase. While closed, it waits out the recharge and opens toward the first player in
 * range. While opening, it turns toward the target until the line warning's impact builds a
 * `Corredor` and starts the strike. The strike sweeps that corridor, and a miss leaves the heart
 * exposed for a fixed window. Being hit while closed can also trigger an opening, and damage
 * multipliers depend on the phase.
 */
package com.dragonminez.champions.fauna.espaco.comportamento;

import com.dragonminez.champions.fauna.espaco.entidade.AvisoFauna;
import com.dragonminez.champions.fauna.espaco.entidade.AvisoRegras;
import com.dragonminez.champions.fauna.espaco.entidade.ConfigCorpo;
import com.dragonminez.champions.fauna.espaco.entidade.Corredor;
import com.dragonminez.champions.fauna.espaco.entidade.FaunaEspacoEntity;
import com.dragonminez.champions.fauna.espaco.entidade.Orientacao;
import com.dragonminez.champions.fauna.espaco.entidade.RelogioFauna;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Geodonte — couraça que abre para um bote em linha. Se o bote erra, fica preso com o coração exposto
 * antes de fechar de novo.
 */
public final class GeodonteRegra implements RegraCorpo {
  public static final int FECHADO = 0, ABERTO = 1;

  /** Sempre o laço fechado, qualquer que seja o estado. */
  public static String laco(int estado) {
    // Returns the same loop for every state.
    return "fechado";
  }

  public enum Fase {
    FECHADO, ABRINDO, BOTE, PRESO, FECHANDO
  }

  /**
   * Máquina de ciclo puro: "preso" dura uma janela fixa e "fechando" remonta a couraça.
   */
  public static final class Maquina {
    public Fase fase = Fase.FECHADO;
    public long desde;   // quando a fase atual começou
    public boolean acertou;

    public void abrir(long agora) {
      fase = Fase.ABRINDO;
      desde = agora;
      acertou = false;
    }

    public void bote(long agora) {
      fase = Fase.BOTE;
      desde = agora;
    }

    /** Bote terminou. Acertou: curto (vai direto para fechar). Errou: preso. */
    public void fimDoBote(long agora, boolean acertouAlguem) {
      acertou = acertouAlguem;
      // A hit skips the trapped phase and goes straight to closing, so the heart is never exposed
      // after a successful strike.
      fase = acertouAlguem ? Fase.FECHANDO : Fase.PRESO;
      desde = agora;
    }

    /** Avança preso→fechando por tempo fixo; fechando→fechado ao concluir. */
    public void passo(long agora, long presoMs, long fechaMs) {
      // Only the PRESO and FECHANDO phases advance on time here; the other transitions are
      // triggered from outside through `abrir`, `bote` and `fimDoBote`.
      if (fase == Fase.PRESO && agora - desde >= presoMs) {
        fase = Fase.FECHANDO;
        desde = agora;
      } else if (fase == Fase.FECHANDO && agora - desde >= fechaMs) {
        fase = Fase.FECHADO;
        desde = agora;
      }
    }

    /** Coração exposto só enquanto preso. */
    public boolean coracao() {
      return fase == Fase.PRESO;
    }

    public double nucleo(double fechado) {
      return switch (fase) {
        case FECHADO -> fechado;
        // Trapped takes full core damage, closed uses the caller's configured value, and opening,
        // strike and closing take half.
        case PRESO -> 1.0;
        default -> 0.5;
      };
    }
  }

  private final Maquina m = new Maquina();
  private long recargaAte;
  private ServerPlayer alvo;
  private AvisoFauna aviso;
  private Corredor corredor;
  private final Set<UUID> atingidos = new HashSet<>();

  public Fase fase() {
    return m.fase;
  }

  @Override
  public void passo(FaunaEspacoEntity c, long agora) {
    // Fase fechando dura a janela do clipe configurado.
    long fecha = c.corpo().clipeMs("fecha", 1250);
    Fase antes = m.fase;
    m.passo(agora, ConfigCorpo.ms("geo.presoMs"), fecha);
    // The closing clip plays only on the time-driven PRESO→FECHANDO change, because the other
    // entries into closing play it themselves.
    if (antes == Fase.PRESO && m.fase == Fase.FECHANDO)
      c.tocar("fecha");
    c.estado(m.fase == Fase.FECHADO ? FECHADO : ABERTO);
    // Arrow cases do not fall through, so each phase runs only its own block per tick.
    switch (m.fase) {
      case FECHADO -> {
        c.intencao().parado();
        if (agora < recargaAte) return;
        double r = ConfigCorpo.num("geo.raioBote");
        // The search reaches the strike radius plus half the body radius; the `break` makes it
        // open toward only the first player found.
        for (ServerPlayer p : c.jogadores(r + c.corpo().raio() * 0.5)) {
          abrir(c, p, agora);
          break;
        }
      }
      case ABRINDO -> {
        // If the warning is gone while still opening, the strike is abandoned and the body closes
        // without a recharge being set.
        if (aviso == null || aviso.acabou()) {
          m.fase = Fase.FECHANDO;
          m.desde = agora;
          c.tocar("fecha");
          return;
        }
        c.intencao().parado();
        // Tracking stops once the warning is `travado`, fixing the strike direction.
        if (!aviso.travado() && alvo != null && alvo.m_6084_()) {
          Vec3 d = Golpes.centro(alvo).m_82546_(c.centro());
          c.virar(Orientacao.yawPara(d.f_82479_, d.f_82481_), 8);
        }
      }
      case BOTE -> {
        c.intencao().regra();
        // A strike phase without a corridor ends at once as a miss.
        if (corredor == null) {
          m.fimDoBote(agora, false);
          return;
        }
        if (!atingidos.isEmpty()) {
          // Marca o acerto assim que alguém foi atingido.
          if (!m.acertou) m.acertou = true;
        }
        // Sweeping adds the players it strikes to `atingidos`, and that set alone decides hit or
        // miss at the end.
        Golpes.varrer(c, corredor, aviso, agora, ConfigCorpo.num("geo.bote"),
            ConfigCorpo.num("geo.lancar"), atingidos, null);
        if (corredor.acabou(agora)) {
          boolean acertou = !atingidos.isEmpty();
          m.fimDoBote(agora, acertou);
          // Zero vectors halt whatever motion the strike gave the body.
          c.mover(Vec3.f_82478_, Vec3.f_82478_);
          corredor = null;
          // The recharge starts when the strike finishes, after both a hit and a miss.
          recargaAte = agora + ConfigCorpo.ms("geo.recargaMs");
          // Clipe de reação do acerto (fecha) vs erro (preso).
          c.tocar(acertou ? "fecha" : "preso");
        }
      }
      default -> c.intencao().parado();
    }
  }

  private void abrir(FaunaEspacoEntity c, ServerPlayer p, long agora) {
    alvo = p;
    m.abrir(agora);
    c.tocar("abrir");
    double larg = ConfigCorpo.num("geo.largura");
    // O aviso dura o clipe de abrir e segue o alvo enquanto ele estiver vivo.
    long dur = Golpes.duracao(c, c.corpo().clipeMs("abrir", 1200), AvisoRegras.fugaLinha(larg));
    Vec3 o = c.centro(), d = Golpes.centro(p).m_82546_(o);
    // The length is capped. For example, with a strike radius of 10, a target 20 away gives
    // min(24, 14) = 14.
    double comp = Math.min(d.m_82553_() + 4, ConfigCorpo.num("geo.raioBote") + 4);
    aviso = c.avisar(AvisoFauna.linha(c, "bote", o.f_82479_, o.f_82480_, o.f_82481_, d.f_82479_, d.f_82480_, d.f_82481_,
                comp, larg, agora, dur, 0)
            .cor(0x8F7BFF)
            .seguindo(lin -> {
              if (alvo == null || !alvo.m_6084_()) return;
              Vec3 oo = c.centro(), dd = Golpes.centro(alvo).m_82546_(oo);
              lin.x = oo.f_82479_;
              lin.y = oo.f_82480_;
              lin.z = oo.f_82481_;
              lin.direcao(dd.f_82479_, dd.f_82480_, dd.f_82481_);
              lin.comprimento = Math.min(dd.m_82553_() + 4, ConfigCorpo.num("geo.raioBote") + 4);
            }).aoImpacto(lin -> {
              long t0 = RelogioFauna.agoraMs();
              // O corredor dura metade do clipe de bote, no mínimo o tempo do percurso.
              long boteMs = Math.round(c.corpo().clipeMs("bote", 1300) * 0.5);
              corredor = new Corredor(lin.x, lin.y, lin.z, lin.dx, lin.dy, lin.dz, lin.comprimento,
                  t0, Math.max(boteMs, Corredor.duracaoPara(lin.comprimento, 4)));

              // Hits from an earlier strike must not count toward this one.
              atingidos.clear();
              m.bote(t0);
              c.tocar("bote");
              c.olhar(lin.dx, lin.dy, lin.dz);
            }));
  }

  @Override
  public double multiplicador(FaunaEspacoEntity c, int ponto, LivingEntity atacante, DamageSource fonte) {
    // Weak points take zero damage unless the body is trapped.
    if (ponto >= 0) return m.coracao() ? ConfigCorpo.num("geo.coracao") : 0;
    return m.nucleo(ConfigCorpo.num("geo.fechado"));
  }

  @Override
  public boolean pontoAtivo(FaunaEspacoEntity c, int ponto) {
    return m.coracao();
  }

  @Override
  public void aoFerido(FaunaEspacoEntity c, LivingEntity atacante, DamageSource fonte, long agora) {
    // Retaliates only when closed and off recharge, and only against a player within strike radius
    // plus body radius, compared as squared distances. For example, 8 + 2 gives a limit of 100.
    if (m.fase == Fase.FECHADO && agora >= recargaAte && atacante instanceof ServerPlayer p)
      if (c.m_20280_(p) <= (ConfigCorpo.num("geo.raioBote") + c.corpo().raio()) * (ConfigCorpo.num("geo.raioBote") + c.corpo().raio()))
        abrir(c, p, agora);
  }
}
