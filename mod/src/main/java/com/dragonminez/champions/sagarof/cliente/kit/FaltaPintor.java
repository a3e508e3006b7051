package com.dragonminez.champions.sagarof.cliente.kit;

import com.dragonminez.champions.sintonia.apresentacao.SintoniaCores;
import com.dragonminez.champions.torneio.cliente.desenho.Pincel;

import java.util.ArrayList;
import java.util.List;

/**
 * Lista de requisitos com ícone de visto/cadeado e, quando o requisito pendente tem destino, botão "Ir" (clicável quando o mouse está sobre a
 * linha). Desenha sobre um {@link Quadro} (Pincel + zonas + hover).
 */
public final class FaltaPintor {
  /**
   * The header band and each row are both 12 px tall; altura, desenhar and linha all step by these
   * values.
   */
  private static final int CAB = 12, LINHA = 12;

  private FaltaPintor() {}

  /** Requisito. {@code destino} = ancora de {@link Ir}; vazio = sem botao. */
  public record Falta(String texto, boolean feito, String destino) {}

  /** Altura do bloco para {@code linhasAlvo} entradas (para posicionar pela base). */
  public static int altura(int linhasAlvo) {
    // The extra pixel is bottom padding. For example, 3 rows give 12 + 3*12 + 1 = 49.
    return CAB + linhasAlvo * LINHA + 1;
  }

  /** Pendentes (faltantes) de uma lista cheia de requisitos; se NAO houver pendente, devolve a cheia inteira (feitos). */
  public static List<Falta> pendentes(List<Falta> cheia) {
    List<Falta> pend = new ArrayList<>();
    for (Falta f : cheia) if (!f.feito()) pend.add(f);
    // When every item is done, or the input is empty, the input list itself is returned rather
    // than a new list.
    return pend.isEmpty() ? cheia : pend;
  }

  /** Desenha o bloco terminando em {@code fim} (cresce para cima). Devolve o topo (para ancorar logo acima). */
  public static int desenhar(Quadro q, int x, int fim, int w, List<Falta> lista, int maxV) {
    // An empty list draws nothing and returns fim unchanged, so whatever is anchored above stays
    // in place.
    if (lista.isEmpty()) return fim;
    // At least one row is always shown, even when maxV is 0 or negative. Items past vis are not
    // drawn. For example, maxV 2 with 5 items shows 2.
    int vis = Math.min(Math.max(1, maxV), lista.size());
    int h = altura(vis), y = fim - h;
    Pincel p = q.p;
    // fundo do bloco, filete do cabecalho e titulo
    p.plate(x - 3, y, w + 6, h, 3, -1776282602);
    p.fill(x, y, x + 24, y + 1, SintoniaCores.alfa(-1734016, 0.85f));
    Kit.encaixa(p, Kit.maiusculas(q.t("sagaui.jornada.falta")), x + 1, (float) y + 3.6f, w - 4, 0.7f, -1734016, 0);
    // Rows start one pixel above the header's bottom edge.
    for (int i = 0; i < vis; i++) linha(q, lista.get(i), x, y + CAB - 1 + i * LINHA, w);
    return y;
  }

  private static void linha(Quadro q, Falta f, int x, int y, int w) {
    Pincel p = q.p;
    // Only pending items with a non-null, non-empty destino get the "Ir" button and the click
    // zone.
    boolean vaiKey = !f.feito() && f.destino() != null && !f.destino().isEmpty();
    boolean vai = vaiKey && q.sobre(x - 2, y, w + 4, 12);
    if (vai) p.plate(x - 2, y, w + 4, 12, 2, -266062266);
    float cy = y + 6f;
    if (f.feito()) Kit.visto(p, x + 4, cy, 6.4f, -7156824); else Kit.cadeado(p, x + 4, cy - 0.6f, 6.5f, 0f, -3559505);
    int textoMargem = 0;
    if (vaiKey) {
      // This reserves the 14 px button plus a 3 px gap from the text width.
      textoMargem = 17;
      int bx = x + w - 14, by = y + 1;
      p.plate(bx, by, 14, 10, 2, vai ? -13675156 : -14996164);
      p.fill(bx + 2, by + 12 - 3, bx + 13, by + 12 - 2, SintoniaCores.alfa(-8399617, vai ? 1f : 0.6f));
      Kit.seta(p, bx + 7 + (vai && !q.reduzido ? 1 : 0), by + 4.8f, 2.5f, 0, vai ? -1 : -8399617);
      // The click zone covers the whole row, not just the small button.
      q.zona(x - 2, y, w + 4, 12, "saga_ir", f.destino());
      if (vai) q.dica(Ir.rotulo(q, f.destino()), x + w / 2, y);
    }
    Kit.encaixa(p, f.texto(), x + 11, y + 3.2f, w - 13 - textoMargem, 0.8f,
      f.feito() ? -7561812 : (vai ? -1 : -1774093), 0);
  }

  /** Lista CHEIA de requisitos em botoes grandes ({@code colMaxX}=centro X, {@code topo}); botao "Ir" c/ largura pelo texto. Devolve a altura. */
  public static int grande(Quadro q, int colMaxX, int topo, int w, List<Falta> lista) {
    Pincel p = q.p;
    int h = 20, stride = h + 4, x0 = colMaxX - w / 2;
    for (int i = 0; i < lista.size(); i++) {
      Falta f = lista.get(i);
      int by = topo + i * stride;
      boolean vai = !f.feito() && f.destino() != null && !f.destino().isEmpty();
      boolean sob = vai && q.sobre(x0, by, w, h);
      Kit.fundo(p, x0, by, w, h, sob);
      if (f.feito()) Kit.visto(p, x0 + 12, by + h / 2f, 8f, -7156824); else Kit.cadeado(p, x0 + 12, by + h / 2f - 0.6f, 9f, 0f, -3559505);
      String lab = vai ? Ir.rotulo(q, f.destino()) : "";
      // The label width is scaled by 0.9, then 24 px of padding is added, and the result is capped
      // at half the row width.
      int bw = vai ? Math.min(w / 2, Math.round(p.largura(lab) * 0.9f) + 24) : 0;
      Kit.encaixa(p, f.texto(), x0 + 24, by + 6.4f, w - 32 - bw, 0.95f,
        f.feito() ? -7561812 : -1774093, 0);
      if (vai) {
        Kit.botao(p, x0 + w - bw - 3, by + 3, bw, h - 6, lab, sob, -8399617, true);
        q.zona(x0, by, w, h, "saga_ir", f.destino());
      }
    }
    // The last row has no trailing 4 px gap. For example, 3 rows give 3*24 - 4 = 68. An empty list
    // returns -4.
    return lista.size() * stride - 4;
  }
}
