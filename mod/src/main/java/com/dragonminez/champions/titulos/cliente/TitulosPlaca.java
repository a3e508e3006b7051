/*
 * Draws a clickable plate that shows the local player's equipped title, read from
 * TitulosClienteEstado on every frame. On each render the plate moves itself to the stage
 * rectangle given by palco, so it follows changes in the stage layout. It then paints through
 * LinhagemPincel inside a pose lifted 400 on z: a rarity diamond, the name, a right arrow, a
 * pulsing "new" chip and a hover tooltip with owned/total counts. Clicking runs the abrir
 * callback. escalaModelo and cabe are static sizing helpers.
 */
package com.dragonminez.champions.titulos.cliente;

import com.dragonminez.champions.linhagem.client.menu.LinhagemPincel;
import com.dragonminez.champions.titulos.comum.TituloDef;
import com.dragonminez.common.init.MainSounds;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;

/**
 * Placa com o título equipado, posicionada no palco: losango na cor da raridade, nome do
 * título, seta, um chip "Novo" e uma dica ao passar o mouse.
 * {@code pose.translate(0,0,400)} desenha tudo acima dos demais elementos.
 */
public final class TitulosPlaca extends AbstractButton {

    /** Distância da placa ao topo do palco. */
    public static final int TOPO = 44;
    /** Altura da placa. */
    public static final int ALTURA = 13;

    /**
     * Indexed by the rarity clamped to 0..3 below, so the plate and the notice share colors.
     */
    private static final int[] RAR_COR = TitulosAviso.RAR_COR;

    /**
     * Returns the stage as [x, y, width, ...]. Only indices 0 to 2 are read, and null leaves the
     * plate where it was.
     */
    private final Supplier<int[]> palco;
    private final Runnable abrir;
    private float hover;

    public TitulosPlaca(Supplier<int[]> palco, Runnable abrir) {
        super(0, 0, 10, ALTURA, Component.m_237115_("titulos.tela.titulo"));
        this.palco = palco;
        this.abrir = abrir;
        posicionar();
    }

    /**
     * Maior escala do modelo que cabe na altura do palco, limitada entre 20 e o padrão.
     */
    public static int escalaModelo(int alturaPalco, int padrao) {
        // Subtracts 163 from the stage height, divides by 1.875, then clamps. Height 300 with
        // default 60 gives 73, so 60. Height 180 gives 9, which is raised to 20.
        int limite = (int) ((alturaPalco - 84 - 79) / 1.875F);
        return Math.max(20, Math.min(padrao, limite));
    }

    private void posicionar() {
        int[] palco = this.palco.get();
        if (palco == null) return;
        // recua 8px da borda esquerda do palco
        m_252865_(palco[0] + 8);
        m_253211_(palco[1] + TOPO);
        // Stage width minus 8px on each side, at least 40: a width of 30 yields 40.
        m_93674_(Math.max(40, palco[2] - 16));
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Repositions before the base render so the position and hit area track the stage each
        // frame.
        posicionar();
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    @Override
    public void m_5691_() {
        if (abrir != null) abrir.run();
    }

    @Override
    public void m_7435_(SoundManager sons) {
        sons.m_120367_(SimpleSoundInstance.m_119752_(MainSounds.UI_MENU_SWITCH.get(), 1.0F));
    }

    @Override
    protected void m_168797_(NarrationElementOutput out) {
        m_168802_(out);
    }

    @Override
    protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Moves 35% of the way toward 1 when hovered or focused, otherwise toward 0. From 0 it
        // goes to 0.35, then 0.5775, crossing 0.5 on the second frame.
        hover += ((m_198029_() ? 1.0F : 0.0F) - hover) * 0.35F;
        String idioma = TitulosClienteEstado.idioma();
        String eq = TitulosClienteEstado.meuEquipado();
        TituloDef t = TitulosClienteEstado.def(eq);
        boolean temNovo = TitulosClienteEstado.temNovo();
        // pulso lento para o destaque de "novo"
        float onda = 0.5F + 0.5F * (float) Math.sin(System.nanoTime() / 1_000_000_000.0 * Math.PI * 1.6);

        int x = m_252754_(), y = m_252907_(), w = m_5711_(), h = m_93694_();

        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0.0F, 0.0F, 400.0F); // acima dos demais elementos
        // The try/finally pops the pose even if drawing throws, so the z-translation does not leak
        // to later widgets.
        try {
            LinhagemPincel p = new LinhagemPincel(g, 1.0F);

            if (temNovo) p.halo(x + w / 2.0F, y + h / 2.0F, w * 0.6F, 11.0F, -1325720, 0.10F + 0.14F * onda);

            p.button(x, y, w, h, hover, temNovo, true, -1325720);

            int setaCor = hover > 0.5F || temNovo ? -1325720 : -11115665;
            // Two one-pixel diagonals, one stepping down and one stepping up, meet at y+6 to form
            // a right-pointing chevron.
            for (int seta = 0; seta < 3; seta++) {
                p.fill(x + w - 8 + seta, y + 4 + seta, x + w - 7 + seta, y + 5 + seta, setaCor);
                p.fill(x + w - 8 + seta, y + 8 - seta, x + w - 7 + seta, y + 9 - seta, setaCor);
            }

            int disponivel = w - 14 - 10;
            if (t == null) {
                p.losangoContorno(x + 4, y + 3, 7, -11115665);
                p.texto(cabe(p, Component.m_237115_("titulos.placa.escolher").getString(), disponivel),
                        x + 14, y + 3, hover > 0.5F ? -1774093 : -7561812, false, 0);
            } else {
                int rar = Math.max(0, Math.min(3, t.raridade()));
                p.losango(x + 4, y + 3, 7, RAR_COR[rar]);
                p.fill(x + 7, y + 4, x + 8, y + 6, 0xB0FFFFFF);

                String nome = t.nome(idioma);
                // se o nome não cabe, troca pelo curto
                if ((rar >= 3 ? p.larguraTitulo(nome, 1.0F) : p.largura(nome)) > disponivel) {
                    nome = t.curto(idioma);
                }
                nome = cabe(p, nome, disponivel);
                int cor = TituloEstilo.cor(t);
                if (rar >= 3) p.titulo(nome, x + 14, y + 3, 1.0F, -2068, 1.0F, cor & 0x00FFFFFF);
                else p.texto(nome, x + 14, y + 3, cor, true, 0);
            }

            // chip "Novo" a flutuar acima da placa, fora do painel
            if (temNovo) {
                String rotulo = Component.m_237115_("titulos.novo").getString();
                // The chip sits 4px in from the right edge and starts 7px above the plate,
                // overlapping the plate's top 3px.
                int bw = p.largura(rotulo) + 6, bh = 10, bx = x + w - bw - 4, by = y - 7;
                p.halo(bx + bw / 2.0F, by + bh / 2.0F, bw * 0.8F, 8.0F, -1325720, 0.18F + 0.22F * onda);
                p.plate(bx, by, bw, bh, 2, -2050738);
                p.texto(rotulo, bx + 3, by + 1, -14017528, false, 0);
            }

            if (hover > 0.5F) {
                int[] c = TitulosClienteEstado.contagem();
                String rar = t == null ? "" : t.nome(idioma);
                String sub = Component.m_237110_("titulos.placa.dica", c[0], c[1]).getString();
                int tw = Math.max(p.largura(rar), p.largura(sub)) + 10, th = rar.isEmpty() ? 14 : 25;
                // Keeps the tooltip inside the GUI-scaled screen with 2px margins: with a screen
                // of 320, tw of 100 and x of 250, it is placed at 218.
                int tx = Math.max(2, Math.min(x, Minecraft.m_91087_().m_91268_().m_85445_() - tw - 2));
                int ty = y + h + 3;
                p.plate(tx, ty, tw, th, 3, -267379929);
                p.fill(tx, ty + 3, tx + 1, ty + th - 3, LinhagemPincel.alpha(-1325720, 0.8F));
                if (!rar.isEmpty()) p.texto(rar, tx + 5, ty + 3, t == null ? -1774093 : TituloEstilo.cor(t), true, 0);
                p.texto(sub, tx + 5, ty + (rar.isEmpty() ? 3 : 14), -7561812, false, 0);
            }
        } finally {
            g.m_280168_().m_85849_();
        }
    }

    /** Corta com reticências o que não cabe no painel. */
    static String cabe(LinhagemPincel pintor, String texto, int largura) {
        if (pintor.largura(texto) <= largura) return texto;
        String s = texto;
        while (s.length() > 1 && pintor.largura(s + "...") > largura) s = s.substring(0, s.length() - 1);
        return s.trim() + "...";
    }
}
