package com.dragonminez.champions.sagarof.cliente.kit;

import com.dragonminez.champions.sintonia.apresentacao.SintoniaCores;
import com.dragonminez.champions.torneio.cliente.desenho.Pincel;

/**
 * O TRILHO DA JORNADA - a régua fina debaixo do cabeçalho: os degraus do Rito à
 * Maestria, com dicas e zonas de clique, e à direita o que ainda falta. Rótulos
 * que não cabem encolhem e, abaixo do piso, avisam por {@link Kit#estouro}.
 */
public final class JornadaPintor {

  /** Altura pintada da faixa (o conteúdo abaixo desce este tanto). */
  public static final int ALTURA = 22;

  /** Os degraus, do Rito à Maestria - passo N da vista acende 1..N deles. */
  public static final String[] DEGRAUS = {"rito", "crua", "nivel_i", "nivel_ii", "lapidada", "maestria"};

  /** O estado da jornada que a faixa pinta. */
  public record Vista(int passo, String falta, int cor, int borda, long novoMs, String destino) {}

  /** Aonde o clique num degrau leva (o Rito leva ao rito enquanto não há passo algum). */
  private static String destino(int i, int passo) {
    return switch (i) {
      // Cases 2..4 map to exams 1..3. Past the Rito step, the Rito step leads to form 2.
      case 0 -> passo == 0 ? "rito" : Ir.forma(2);
      case 1 -> "formas";
      case 2, 3, 4 -> Ir.exame(i - 1);
      default -> "formas:proezas";
    };
  }

  /** Pinta a faixa num retângulo {@code (x, y, largura)} de {@link #ALTURA} px. */
  public static void desenhar(Quadro quadro, Vista vista, int x, int y, int largura) {
    Pincel pincel = quadro.p;
    pincel.plate(x, y, largura, ALTURA, 5, 0xCC0D1721);
    // Fio de luz no topo da faixa.
    pincel.fill(x + 5, y, x + 41, y + 1, SintoniaCores.alfa(0xFF7FD4FF, 0.8F));
    pincel.gradH(x + 41, y, x + largura - 5, y + 1,
        SintoniaCores.alfa(0xFF7FD4FF, 0.25F), SintoniaCores.alfa(0xFF7FD4FF, 0f));
    // O que falta fica à direita, quando há.
    boolean temFle = vista.falta() != null && !vista.falta().isEmpty();
    // The missing-text area takes 32.5% of the width, clamped to 150..270. For example, 600 px
    // gives 195 px. It is 0 when nothing is missing.
    int larguraFle = temFle ? Math.max(150, Math.min(Math.round(largura * 0.325F), 270)) : 0;
    int trilhoW = largura - larguraFle - 12;
    int n = DEGRAUS.length;
    // Rótulos em 0.75x; encolhem mais se o trilho não os comportar.
    float escalaRotulo = 0.75f;
    String[] rotulos = new String[n];
    float larguraRotulos = 0;
    for (int i = 0; i < n; i++) {
      rotulos[i] = quadro.t("sagaui.jornada." + DEGRAUS[i]);
      larguraRotulos += pincel.largura(rotulos[i]);
    }
    // Espaço para os rótulos: tira-se a margem, os ícones e o espaço mínimo entre degraus.
    float folga = trilhoW - 8 - n * 13f - (n - 1) * 12f;
    if (larguraRotulos * escalaRotulo > folga) {
      // The labels shrink to exactly fill the room left. Below 0.64 it is reported, but only when
      // Kit.estouro is set.
      escalaRotulo = folga / larguraRotulos;
      if (escalaRotulo < 0.64f && Kit.estouro != null) {
        Kit.estouro.accept("jornada: rótulos em " + escalaRotulo);
      }
    }
    float larguraPassos = larguraRotulos * escalaRotulo;
    // A sobra é espalhada igualmente entre os degraus, até um teto.
    float gap = 8 + Math.min(34, Math.max(0, folga - larguraPassos) / (n - 1));
    float cx = x + 8;
    int mid = y + ALTURA / 2;
    // k runs 0..1 over 900 ms after novoMs. With no novoMs, or with reduced motion, it is 1,
    // meaning no animation.
    float k = vista.novoMs() > 0 && !quadro.reduzido
        ? Kit.limita((quadro.agora - vista.novoMs()) / 900f) : 1;
    for (int i = 0; i < n; i++) {
      // With passo 0 no step is current, and the Rito is the next one.
      boolean on = i < vista.passo();
      boolean atual = i == vista.passo() - 1;
      boolean proximo = i == vista.passo();
      float px = cx + 5;
      // O degrau que acabou de acender cresce com mola e solta faíscas.
      float infla = atual && k < 1 ? Kit.sai(k) : 1;
      float tamanho = atual ? 6.2f * (k < 1 ? Kit.mola(k) : 1) : 5.2f;
      if (atual) {
        pincel.halo(px, mid, 13, 11, vista.cor(), (0.26f + 0.12f * quadro.onda(1600, 0.5f)) * infla);
      }
      icone(pincel, i, px, mid - 0.5f, tamanho, vista, on);
      if (atual && k < 1) {
        Kit.faiscas(pincel, px, mid, 20, 10, k, SintoniaCores.clarear(vista.cor(), 0.5f));
      }
      float parc = pincel.largura(rotulos[i]) * escalaRotulo;
      // A caixa clicável cobre o ícone e o rótulo.
      int bx = Math.round(cx - 3);
      int bw = Math.round(13 + parc + 6);
      boolean sobre = quadro.sobre(bx, y + 2, bw, ALTURA - 4);
      if (sobre) {
        pincel.plate(bx, y + 3, bw, ALTURA - 6, 3, 0x402F556C);
        quadro.dica(quadro.t("sagaui.jornada." + DEGRAUS[i] + ".dica"),
            bx + bw / 2, y + ALTURA + 14);
      }
      // Every step is clickable on every frame, hovered or not.
      quadro.zona(bx, y + 2, bw, ALTURA - 4, "saga_ir", destino(i, vista.passo()));
      // Degraus acesos na cor da vista (o atual em branco), o próximo em texto, o resto apagado.
      int texto = sobre ? 0xFFFFFFFF
          : atual ? 0xFFFFFFFF
              : on ? SintoniaCores.mix(0xFF8C9DAC, Kit.legivel(vista.cor()), 0.55f)
                  : (proximo ? 0xFF8C9DAC : 0xFF647686);
      pincel.textoEscala(rotulos[i], cx + 13, mid - 4 * escalaRotulo + 0.4f, escalaRotulo, texto, false, 0);
      float fim = cx + 13 + parc;
      if (i < n - 1) {
        float x0 = fim + 2.5f, x1 = fim + gap + 1.5f, yy = mid + 0.2f;
        Kit.seg(pincel, x0, yy, x1, yy, 0.9f, 0xFF2A3A48);
        // Connectors after lit steps are filled. The one leading into the current step grows
        // during the first half of the animation.
        if (i < vista.passo() - 1) {
          float ate = x0 + (x1 - x0) * (i == vista.passo() - 2 ? Kit.suave(k * 2) : 1);
          Kit.seg(pincel, x0, yy, ate, yy, 0.9f, SintoniaCores.vezes(Kit.legivel(vista.cor()), 0.85f));
        }
      }
      // The next step starts after this step's label, the gap and 4 px.
      cx = fim + gap + 4;
    }
    if (temFle) {
      int fx = x + largura - larguraFle;
      pincel.gradV(fx - 5, y + 4, fx - 4, y + ALTURA - 4,
          SintoniaCores.alfa(0xFF2A3E50, 1f), SintoniaCores.alfa(0xFF2A3E50, 0.4f));
      String falta = quadro.t("sagaui.jornada.falta");
      float parcFalta = pincel.largura(falta) * 0.75f;
      pincel.textoEscala(falta, fx + 2, mid - 2.6f, 0.75f, SintoniaCores.alfa(0xFF7FD4FF, 0.95f), false, 0);
      // Com destino, a falta vira botão com caixa própria e dica do destino.
      boolean temAlvo = vista.destino() != null && !vista.destino().isEmpty();
      // Hover on the missing text only counts when it has a target.
      boolean sobreFle = temAlvo && quadro.sobre(fx - 2, y + 2, larguraFle - 2, ALTURA - 4);
      if (sobreFle) {
        pincel.plate(fx - 2, y + 3, larguraFle - 3, ALTURA - 6, 3, 0x502F556C);
        quadro.dica(Ir.rotulo(quadro, vista.destino()), fx + larguraFle / 2, y + ALTURA + 14);
      }
      // A falta cabe inteira ou encolhe; a largura pintada posiciona a seta.
      String dono = vista.falta();
      // encaixa returns the painted width. The room removes 14 px padding, the label and, with a
      // target, 9 px for the arrow.
      float escaladaNome = Kit.encaixa(
          pincel, dono, fx + 6 + parcFalta, mid - 3.6f,
          Math.round(larguraFle - 14 - parcFalta - (temAlvo ? 9 : 0)), 0.9f, sobreFle ? 0xFFFFFFFF : 0xFFE4EDF3, 0);
      if (temAlvo) {
        // A seta segue o texto já encolhido e avança um pixel sob o cursor.
        Kit.seta(pincel, fx + 6 + parcFalta + escaladaNome + 6 + (sobreFle && !quadro.reduzido ? 1 : 0),
            mid - 0.2f, 2.6f, 0, sobreFle ? 0xFFFFFFFF : 0xFF7FD4FF);
        quadro.zona(fx - 2, y + 2, larguraFle - 2, ALTURA - 4, "saga_ir", vista.destino());
      }
    }
  }

  /** Os ícones pintados: anel (Rito), gemas de {@link GemaPintor} (Crua a
   *  Lapidada) e a gema coroada da Maestria. Acesos em cor; apagados em cinza. */
  private static void icone(Pincel pincel, int i, float cx, float cy, float tam, Vista vista, boolean on) {
    int acento = vista.cor();
    int profundo = vista.borda();
    if (i == 0) {
      // O Rito é um anel com brilho no centro.
      int anel = on ? 0xFF7FD4FF : 0xFF55636F;
      Kit.anel(pincel, cx, cy, tam * 0.92f, Math.max(1, tam * 0.22f), anel);
      Kit.brilho(pincel, cx, cy, tam * 0.72f, on ? 0xFFFFFFFF : 0xFF6D7D8A);
      return;
    }
    if (i == 5) {
      // A Maestria é a gema lapidada com uma coroa de três pontas em cima.
      GemaPintor.icone(pincel, cx, cy + tam * 0.18f, tam * 0.86f, 3, acento, profundo, on);
      int res = on ? 0xFFEBC568 : 0xFF55636F;
      float topo = cy - tam * 0.86f;
      Kit.tri(pincel, cx - tam * 0.70f, topo + tam * 0.18f, cx - tam * 0.50f, topo - tam * 0.36f, cx - tam * 0.20f, topo + tam * 0.18f, res);
      Kit.tri(pincel, cx - tam * 0.34f, topo + tam * 0.18f, cx, topo - tam * 0.50f, cx + tam * 0.34f, topo + tam * 0.18f, res);
      Kit.tri(pincel, cx + tam * 0.20f, topo + tam * 0.18f, cx + tam * 0.50f, topo - tam * 0.36f, cx + tam * 0.70f, topo + tam * 0.18f, res);
      return;
    }
    // Crua, I, II e Lapidada: a gema no nível do degrau.
    GemaPintor.icone(pincel, cx, cy, tam, i - 1, acento, profundo, on);
  }

  private JornadaPintor() {}
}
