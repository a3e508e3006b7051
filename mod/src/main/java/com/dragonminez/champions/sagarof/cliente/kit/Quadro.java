package com.dragonminez.champions.sagarof.cliente.kit;

import com.dragonminez.champions.torneio.cliente.desenho.Pincel;

import java.util.ArrayList;
import java.util.List;

/**
 * O contexto de uma pintura: pincel, textos, tamanho da tela, cursor e tempo.
 * Durante a pintura registra as zonas clicáveis, os corpos e as pinturas
 * adiadas; a dica é guardada e só pintada em {@link #terminar}.
 */
public final class Quadro {

  /** Uma zona clicável: a caixa na tela e a ação que ela dispara. */
  public record Zona(int x, int y, int w, int h, String acao, String arg) {
    /** O ponto está dentro da caixa? */
    public boolean em(double px, double py) {
      // The box is half-open: the right and bottom edges fall outside it.
      return px >= x && px < x + w && py >= y && py < y + h;
    }
  }

  /** Um corpo registrado durante a pintura, com posição, tamanho e alfa. */
  public record Corpo(String id, int x, int y, int w, int h, float alfa) {}

  public final Pincel p;
  public final TextosSaga t;
  /** O tamanho da tela (largura e altura). */
  public final int W, H;
  /** Cursor na escala da tela. */
  public final int mx, my;
  /** Carimbo de abertura e agora, em ms. */
  public final long aberto, agora;
  public final boolean reduzido;
  /** Os clicáveis do quadro - registrados por {@link #zona}. */
  public final List<Zona> zonas = new ArrayList<>();
  /** Os corpos registrados durante a pintura. */
  public final List<Corpo> corpos = new ArrayList<>();
  /** Pinturas adiadas, executadas em {@link #terminar} antes da dica. */
  public final List<Runnable> depois = new ArrayList<>();

  private String dica;
  private int dicaX, dicaY;

  public Quadro(Pincel p, TextosSaga t, int W, int H,
      int mx, int my, long aberto, long agora, boolean reduzido) {
    this.p = p;
    this.t = t;
    this.W = W;
    this.H = H;
    this.mx = mx;
    this.my = my;
    this.aberto = aberto;
    this.agora = agora;
    this.reduzido = reduzido;
  }

  /** Tradução pela chave, com argumentos: {@link TextosSaga#t}. */
  public String t(String chave, Object... fila) {
    return t.t(chave, fila);
  }

  public String ou(String chave, String padrao) {
    return t.ou(chave, padrao);
  }

  /** O cursor está sobre o retângulo? */
  public boolean sobre(int x, int y, int w, int h) {
    // Same half-open rule as Zona.em, so hover and click agree at the edges.
    return mx >= x && mx < x + w && my >= y && my < y + h;
  }

  /** Registra uma zona clicável ({@code null} como argumento vira vazio). */
  public void zona(int x, int y, int w, int h, String acao, String arg) {
    // A null argument is stored as "", so readers never see null.
    zonas.add(new Zona(x, y, w, h, acao, arg == null ? "" : arg));
  }

  /** A zona sob o ponto: a última registrada vence; {@code null} se nenhuma. */
  public static Zona em(List<Zona> zonas, double px, double py) {
    // Scanning from the end makes a zone registered later, and painted on top, win.
    for (int i = zonas.size() - 1; i >= 0; i--) {
      if (zonas.get(i).em(px, py)) return zonas.get(i);
    }
    return null;
  }

  /** Guarda a dica para o fim da pintura: a última pedida vence. */
  public void dica(String linhas, int cursorX, int cursorY) {
    // A null or empty text keeps the previously requested tip.
    if (linhas == null || linhas.isEmpty()) return;
    dica = linhas;
    dicaX = cursorX;
    dicaY = cursorY;
  }

  /** Roda as pinturas adiadas e, por cima delas, pinta a dica guardada. */
  public void terminar() {
    // Deferred paints run in registration order, before the tip, so the tip stays on top. Clearing
    // the list stops the next call from repeating them.
    for (Runnable a : depois) a.run();
    depois.clear();
    if (dica == null) {
      return;
    }
    Kit.dica(this, dica, dicaX, dicaY);
    // Reset, so a tip only shows on frames that request it again.
    dica = null;
  }

  /** Progresso de entrada do bloco de ordem dada, 0..1, com leve cascata. */
  public float entrada(int ordem) {
    if (reduzido) return 1f;
    // Each order waits 45 ms more and eases over 220 ms. For example, order 2 starts at 90 ms and
    // ends at 310 ms.
    return Kit.sai((agora - aberto - 45f * ordem) / 220f);
  }

  /** Pinta {@code desenha} entrando: desliza 8 px para baixo e surge em fade. */
  public void entrar(int ordem, Runnable desenha) {
    entrar(ordem, 0f, 8f, desenha);
  }
  public void entrar(int ordem, float dx, float dy, Runnable desenha) {
    float k = entrada(ordem);
    // Nearly done paints untouched. Nearly zero paints nothing and registers no zones, so the
    // block is not yet clickable.
    if (k >= 0.999f) {
      desenha.run();
    } else if (k > 0.004f) {
      levar((1f - k) * dx, (1f - k) * dy, k, desenha);
    }
  }

  /** Pinta {@code desenha} deslocado por ({@code dx},{@code dy}), levando junto o que ele registrar. */
  public void no(int dx, int dy, Runnable desenha) {
    levar(dx, dy, 1f, desenha);
  }

  /** Pinta {@code desenha} deslocado e em escala; corpos, zonas e pinturas
   *  adiadas registrados por ele recebem a mesma transformação. */
  public void no(int dx, int dy, float escala, Runnable desenha) {
    // A scale of about 1 falls back to a plain offset.
    if (Math.abs(escala - 1f) < 0.001f) {
      no(dx, dy, desenha);
      return;
    }
    // Sizes are taken before painting, so only entries added by desenha get transformed.
    int c0 = corpos.size(), z0 = zonas.size(), p0 = depois.size();
    p.desloca(dx, dy, () -> p.escala(0, 0, escala, desenha));
    for (int i = c0; i < corpos.size(); i++) {
      Corpo v = corpos.get(i);
      // Bodies keep at least 1 px. Zones may round down to 0 and then match no point.
      corpos.set(i, new Corpo(v.id(), Math.round(dx + v.x() * escala), Math.round(dy + v.y() * escala),
          Math.max(1, Math.round(v.w() * escala)), Math.max(1, Math.round(v.h() * escala)), v.alfa()));
    }
    for (int i = z0; i < zonas.size(); i++) {
      Zona z = zonas.get(i);
      zonas.set(i, new Zona(Math.round(dx + z.x() * escala), Math.round(dy + z.y() * escala),
          Math.round(z.w() * escala), Math.round(z.h() * escala), z.acao(), z.arg()));
    }
    // As pinturas adiadas também rodam deslocadas e em escala.
    for (int i = p0; i < depois.size(); i++) {
      // The old runnable must be read into a local first. A lambda calling depois.get(i) would run
      // itself forever.
      Runnable r = depois.get(i);
      depois.set(i, () -> p.desloca(dx, dy, () -> p.escala(0, 0, escala, r)));
    }
  }

  /** Pinta {@code desenha} deslocado e com alfa {@code a}; sem efeito algum,
   *  pinta direto, e quase transparente, não pinta. */
  public void levarPara(float dx, float dy, float a, Runnable desenha) {
    if (a >= 0.999f && Math.abs(dx) < 0.01f && Math.abs(dy) < 0.01f) {
      desenha.run();
    } else if (a > 0.004f) {
      levar(dx, dy, a, desenha);
    }
  }

  private void levar(float dx, float dy, float a, Runnable desenha) {
    int c0 = corpos.size(), p0 = depois.size(), z0 = zonas.size();
    Runnable d = () -> p.desloca(dx, dy, desenha);
    // comAlfa is only applied when fading, so opaque moves add no alpha layer.
    if (a < 1f) {
      p.comAlfa(a, d);
    } else {
      d.run();
    }
    // Corpos e zonas registrados acompanham o deslocamento; corpos levam também o alfa.
    for (int i = c0; i < corpos.size(); i++) {
      Corpo v = corpos.get(i);
      // Alpha multiplies, so nested moves compound their fades.
      corpos.set(i, new Corpo(v.id(), Math.round(v.x() + dx), Math.round(v.y() + dy), v.w(), v.h(), v.alfa() * a));
    }
    for (int i = z0; i < zonas.size(); i++) {
      Zona z = zonas.get(i);
      // Zones follow the offset but have no alpha, so they stay clickable while faded.
      zonas.set(i, new Zona(Math.round(z.x() + dx), Math.round(z.y() + dy), z.w(), z.h(), z.acao(), z.arg()));
    }
    // As pinturas adiadas rodam com o mesmo deslocamento e alfa.
    for (int i = p0; i < depois.size(); i++) {
      Runnable r = depois.get(i);
      Runnable dr = () -> p.desloca(dx, dy, r);
      depois.set(i, a < 1f
          ? () -> p.comAlfa(a, dr)
          : dr);
    }
  }

  /** Onda suave 0..1 para respiros; fixa em {@code fixo} sob movimento reduzido. */
  public float onda(double periodoMs, float fixo) {
    // Sine is mapped from -1..1 to 0..1.
    return reduzido ? fixo
        : 0.5f + 0.5f * (float) Math.sin(agora * Math.PI * 2 / periodoMs);
  }

  /** Ângulo girando 0..2π; fixo em {@code fixo} sob movimento reduzido. */
  public float giro(double periodoMs, float fixo) {
    return reduzido ? fixo
        : (float) ((agora % (long) periodoMs) / periodoMs * Math.PI * 2);
  }
}
