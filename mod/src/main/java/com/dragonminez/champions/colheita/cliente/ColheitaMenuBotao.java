package com.dragonminez.champions.colheita.cliente;

import com.dragonminez.champions.colheita.rede.ColheitaBarraS2C;
import com.dragonminez.client.gui.character.util.CantoCabecalho;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.common.init.MainSounds;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;

/**
 * Botão "Colheita" para o cabeçalho dos menus. Abre (ou fecha) a tela do evento e mostra o % do
 * progresso geral; muda de cor quando a fase chega a 2.
 */
public final class ColheitaMenuBotao extends Button {
  ColheitaMenuBotao(int x, int y, int largura) {
    super(
        x,
        y,
        largura,
        ALTURA,
        Component.m_237115_("colheita.menu.botao"),
        b -> {
          Minecraft mc = Minecraft.m_91087_();
          if (mc.f_91080_ instanceof ColheitaTela) {
            // já na tela do evento: o "Colheita" é um toggle — clica de novo pra FECHAR.
            if (!CantoCabecalho.voltar()) mc.f_91080_.m_7379_();
          } else {
            // lembra a tela de origem e abre a do evento.
            CantoCabecalho.lembrar(mc.f_91080_);
            mc.m_91152_(new ColheitaTela());
          }
        },
        f_252438_);
    m_257544_(
        Tooltip.m_257550_(
            Component.m_237115_("colheita.menu.botao")
                .m_130946_("\n")
                .m_7220_(Component.m_237115_("colheita.menu.dica"))));
  }

  public static final int ALTURA = 18;
  public static final int LARGURA = 58;

  /** cria o botão à esquerda da borda direita do cabeçalho; null se o evento tá inativo ou se não cabe. */
  public static Button para(Screen tela, int direita, Font font, Component titulo) {
    if (!ColheitaCliente.ativo()) return null; // evento inativo -> nada de botão
    int largura = LARGURA;
    // title width plus a 22 px margin; 80 is used when there is no font
    int x = 22 + (font == null ? 80 : font.m_92852_(titulo));
    int inicio = direita - largura;
    // at least 12 px must stay between the title and the button
    if (inicio < x + 12) return null; // título longo (tela estreita) -> não cria
    return new ColheitaMenuBotao(inicio, 22, largura);
  }

  private float hover;

  @Override
  public void m_7435_(SoundManager m) {
    m.m_120367_(
        SimpleSoundInstance.m_119752_(MainSounds.UI_MENU_SWITCH.get(), 1.0f));
  }

  @Override
  protected void m_87963_(GuiGraphics g, int mx, int my, float pt) {
    Font font = Minecraft.m_91087_().f_91062_;
    // hover eases 30% toward its target each frame, so its speed follows the frame rate; it stays
    // lit while the event screen is open
    hover += ((m_198029_() || Minecraft.m_91087_().f_91080_ instanceof ColheitaTela ? 1f : 0f) - hover) * 0.3f;

    double t = System.nanoTime() / 1e9;

    ColheitaBarraS2C b = ColheitaCliente.barra();
    // a cor muda quando a fase chega a 2
    boolean pronto = b != null && b.fase() >= 2;
    // ARGB colours
    int tint = pronto ? 0xFFFFC857 : 0xFFFF8A2B;

    ChampionsMenuTheme.button(g, m_252754_(), m_252907_(), f_93618_, f_93619_, hover, true, this.f_93623_, tint);

    // a lua crescente desenhada à mão, ao lado do texto.
    int ix = m_252754_() + (f_93618_ < LARGURA ? 8 : 6);
    int iy = m_252907_() + 3;
    lua(g, ix, iy, tint);

    // o porcentual do progresso geral, à direita.
    String pct =
        b == null
            ? "—"
            : String.format(
                java.util.Locale.ROOT, "%.0f%%", Double.valueOf(100.0 * b.fracao()));
    Component p = ChampionsMenuTheme.clean(Component.m_237113_(pct));
    if (f_93618_ >= LARGURA)
      g.m_280614_(font, p, m_252754_() + f_93618_ - 6 - font.m_92852_(p), m_252907_() + 4, tint, false);

    // barra de progresso do evento na base do botão (0-100%), com um brilho correndo por cima.
    int bx = m_252754_() + 4;
    int by = m_252907_() + f_93619_ - 4;
    int bw = f_93618_ - 9;
    // the fraction is clamped to 0..1 so the fill never leaves the track
    float f =
        b == null ? 0f : (float) Math.max(0.0, Math.min(1.0, b.fracao()));
    g.m_280509_(bx, by, bx + bw, by + 2, 0xC00A1118); // trilho
    g.m_280509_(bx, by, bx + Math.round(bw * f), by + 2, ChampionsMenuTheme.alpha(tint, 0.9f));
    // the shine head moves 30 px/s over a cycle of bw + 20 px, starting 10 px left of the bar;
    // e.g. bw 49 gives a period of about 2.3 s
    int head = (int) (t * 30.0 % (bw + 20)) - 10;
    for (int i = 0; i < 8; i++) {
      int x = bx + head - i * 2;
      // the trail is clipped to the bar
      if (x >= bx && x < bx + bw)
        g.m_280509_(x, by, x + 2, by + 1, ChampionsMenuTheme.alpha(0xFFFFE0A0, 0.55f * (1f - i / 8f)));
    }

    // gema pulsando = há recompensa para resgatar.
    boolean resgate = ColheitaClienteSetup.temResgate();
    if (resgate) {
      // alpha pulses between 0.2 and 1.0
      float k = (float) (0.6 + 0.4 * Math.sin(t * 5));
      ChampionsMenuTheme.plate(g, m_252754_() + f_93618_ - 5, m_252907_() + 2, 4, 4, 1,
          ChampionsMenuTheme.alpha(0xFF7FE08A, k));
    }
  }

  /** lua crescente desenhada à mão em pixel art, com um ponto de brilho. */
  static void lua(GuiGraphics g, int x, int y, int cor) {
    // x0 is inclusive and x1 exclusive on each of the 8 rows
    int[][] l = {{2, 5}, {1, 3}, {0, 2}, {0, 2}, {0, 2}, {0, 3}, {1, 6}, {2, 5}}; // {x0,x1} por linha (8 altura)
    for (int r = 0; r < l.length; r++) g.m_280509_(x + l[r][0], y + r, x + l[r][1], y + r + 1, cor);
    g.m_280509_(x + 1, y + 1, x + 2, y + 2, ChampionsMenuTheme.alpha(0xFFFFFFFF, 0.35f)); // ponto de brilho
  }
}
