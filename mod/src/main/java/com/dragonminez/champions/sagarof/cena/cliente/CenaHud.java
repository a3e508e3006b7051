/*
 * Draws the on-screen text for a running scene through FightScreen painters keyed by two owner
 * objects. DONO shows dialogue subtitles and the skip prompt while CenaCliente reports the scene
 * as covering the screen. PLACA shows a short "next objective" panel for PLACA_MS after objetivo
 * is called. Each frame, pintar reads the current CenaCliente session, looks up the line of
 * dialogue for its time, wraps it to at most two lines and fades it. The skip prompt fades in once
 * the session allows skipping and shows a hold bar or a vote count. All state is static, so limpar
 * releases both painters and forgets the objective.
 */
package com.dragonminez.champions.sagarof.cena.cliente;

import com.dragonminez.champions.fight.client.FightScreen;
import com.dragonminez.champions.sagarof.cena.logica.CenaRof;

import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

final class CenaHud {

    private CenaHud() {
    }

    /**
     * Identity keys for the two FightScreen registrations; releasing one leaves the other
     * painting.
     */
    private static final Object DONO = new Object();
    private static final Object PLACA = new Object();

    /**
     * Speaker name colours keyed by the id in Fala.quem(); any speaker missing here is drawn in
     * 0xFFE9C0.
     */
    private static final java.util.Map<String, Integer> CORES = java.util.Map.ofEntries(
            java.util.Map.entry("freeza", 0xD9A6FF),
            java.util.Map.entry("freeza_ouro", 0xFFD65A),
            java.util.Map.entry("goku", 0xFFB25A),
            java.util.Map.entry("vegeta", 0x7EB6FF),
            java.util.Map.entry("whis", 0x8FE3FF),
            java.util.Map.entry("bills", 0xC79BFF),
            java.util.Map.entry("champa", 0xD8A0E8),
            java.util.Map.entry("vados", 0xA8E8F0),
            java.util.Map.entry("sorbet", 0x9FD8E8),
            java.util.Map.entry("tagoma", 0xB8C8E8),
            java.util.Map.entry("shisami", 0xE89A8A),
            java.util.Map.entry("bulma", 0x8FE0D8),
            java.util.Map.entry("piccolo", 0x9BE08A),
            java.util.Map.entry("gohan", 0xFFD08A),
            java.util.Map.entry("kuririn", 0xFFE0A8),
            java.util.Map.entry("pilaf", 0x9FC8FF),
            java.util.Map.entry("shu", 0xE8C8A0),
            java.util.Map.entry("mai", 0xD0B8F0),
            java.util.Map.entry("jaco", 0xC0E8B8),
            java.util.Map.entry("porunga", 0x9BE08A),
            java.util.Map.entry("shenlong", 0x8FE89A),
            java.util.Map.entry("mestre_kame", 0xFFE6A8),
            java.util.Map.entry("trunks", 0xC8B8F0)
    );

    private static Component objetivo;
    /**
     * Clock reading from Util.m_137550_ taken when the objective was set; both the PLACA painter
     * and placa measure elapsed time from it.
     */
    private static long objetivoMs;
    private static final long PLACA_MS = 5600L;

    /**
     * Registers the scene painter under DONO; all three flags follow CenaCliente.cobrindo(), so
     * the overlay only draws, takes over and claims the centre while the scene covers the screen.
     * Clearing objetivo first drops any objective left from an earlier scene.
     */
    static void ligar() {
        objetivo = null;
        FightScreen.paint(DONO, 900, new FightScreen.Painter() {
            @Override
            public boolean active(float parcial) {
                return CenaCliente.cobrindo();
            }

            @Override
            public boolean takesOver(float parcial) {
                return CenaCliente.cobrindo();
            }

            @Override
            public boolean claimsCenter(float parcial) {
                return CenaCliente.cobrindo();
            }

            @Override
            public void paint(GuiGraphics gui, float parcial, int w, int h) {
                pintar(gui, w, h);
            }
        });
    }

    static void desligar() {
        FightScreen.release(DONO);
    }

    static void limpar() {
        desligar();
        FightScreen.release(PLACA);
        objetivo = null;
    }

    /**
     * Turns a base size into a text scale: base times a window dimension over 9, rounded to a
     * whole number no smaller than 1, then divided by the GUI scale. For example base 0.034 with a
     * dimension of 1080 gives 4.08, rounded to 4, and a GUI scale of 2 yields 2.0.
     */
    private static float escala(double base) {
        Minecraft mc = Minecraft.m_91087_();
        double encaixe = mc.m_91268_().m_85449_();
        long inteiro = Math.max(1L, Math.round(base * mc.m_91268_().m_85442_() / 9.0));
        return (float) (inteiro / encaixe);
    }

    private static void pintar(GuiGraphics gui, int w, int h) {
        CenaCliente.Sessao sessao = CenaCliente.sessao();
        // Nothing is drawn without a session, before it starts or after it ends.
        if (sessao == null || sessao.acabou || !sessao.comecou) {
            return;
        }
        fala(gui, sessao.cena, sessao.t, w, h);
        pular(gui, sessao, w, h);
    }

    private static void fala(GuiGraphics gui, CenaRof rof, double t, int w, int h) {
        CenaRof.Fala fala = rof.fala(t);
        if (fala == null) {
            return;
        }
        // Alpha starts at 0.1 at the line's start and reaches full 3.6 time units later, then
        // fades out over the line's last 5 units; e.g. 2.5 units before fala.ate() it is 0.5.
        float a = (float) Math.max(0.0, Math.min(1.0, Math.min((t - fala.de() + 0.4) / 4.0, (fala.ate() - t) / 5.0)));
        if (a <= 0.02F) {
            return;
        }
        Font font = Minecraft.m_91087_().f_91062_;
        float esc = escala(0.034D);
        Style estilo = FightScreen.style();
        Component texto = Component.m_237115_("rof.cena." + rof.id + ".fala." + fala.n()).m_130948_(estilo);
        // Wrap width is 78% of the screen divided by the scale, so it is measured in unscaled font
        // units.
        List<String> linhas = quebrar(font, texto.getString(), estilo, (int) (w * 0.78F / esc));
        float espaco = 11.2F * esc;
        // Places the block so its last line sits near 85.8% of the screen height; each extra line
        // moves the start up by one spacing.
        float y = h * 0.858F - espaco * linhas.size() + espaco * 0.5F;
        String chaveQuem = "rof.cena.nome." + fala.quem();
        // The name label is drawn just above the first line, and only when the speaker id is
        // non-empty and has a translation.
        if (!fala.quem().isEmpty() && I18n.m_118936_(chaveQuem)) {
            FightScreen.label(gui, Component.m_237115_(chaveQuem).m_130948_(estilo), w * 0.5F, y - espaco * 0.98F, esc,
                    (int) CORES.getOrDefault(fala.quem(), 0xFFE9C0), 0x0A0814, a);
        }
        for (String linha : linhas) {
            FightScreen.label(gui, Component.m_237113_(linha).m_130948_(estilo), w * 0.5F, y, esc,
                    0xFFFFFF, 0x0A0814, a);
            y += espaco;
        }
    }

    /**
     * Wraps text with the font's splitter at the given width, trims each piece, then folds
     * anything past the second line into the second one.
     */
    private static java.util.List<String> quebrar(Font font, String texto, Style estilo, int largura) {
        java.util.List<String> linhas = new java.util.ArrayList<>();
        for (net.minecraft.network.chat.FormattedText linha : font.m_92865_()
                .m_92414_(net.minecraft.network.chat.FormattedText.m_130762_(texto, estilo), largura, estilo)) {
            linhas.add(linha.getString().trim());
        }
        // no máximo duas linhas: o excesso vai para o fim da segunda
        while (linhas.size() > 2) {
            // Pieces a, b, c, d become a, b, "c d" and then a, "b c d"; the second line can then
            // be wider than largura.
            String sobra = linhas.remove(linhas.size() - 1);
            linhas.set(linhas.size() - 1, linhas.get(linhas.size() - 1) + " " + sobra);
        }
        return linhas;
    }

    private static void pular(GuiGraphics gui, CenaCliente.Sessao sessao, int w, int h) {
        // Times here are the session's own milliseconds; the prompt stays hidden until
        // pularAposMs.
        long agora = sessao.correuMs;
        if (agora < sessao.pularAposMs) {
            return;
        }
        boolean segurando = sessao.segurandoMs > 0L;
        // While idle, the prompt fades in over 400 ms up to 0.85 and fades out over the 900 ms
        // ending 7000 ms after pularAposMs, so 200 ms in gives 0.5. Holding the key or having
        // requested the skip keeps it fully opaque.
        float a = (!segurando && !sessao.pediu)
                ? (float) Math.max(0.0, Math.min(0.85, Math.min((agora - sessao.pularAposMs) / 400.0,
                        (sessao.pularAposMs + 7000L - agora) / 900.0)))
                : 1.0F;
        if (a <= 0.02F) {
            return;
        }
        Style estilo = FightScreen.style();
        Component texto;
        // With more than one player and a request sent, shows votes against the total, with the
        // total held to at least 1. Otherwise the prompt names the sneak key, using a different
        // key once sessao.vista is set.
        if (sessao.pediu && sessao.grupo > 1) {
            texto = Component.m_237110_("rof.cena.pular.votos", new Object[]{sessao.votos, Math.max(1, sessao.de)})
                    .m_130948_(estilo);
        } else {
            texto = Component.m_237110_(sessao.vista ? "rof.cena.pular.vista" : "rof.cena.pular",
                    new Object[]{Component.m_237117_("key.sneak")}).m_130948_(estilo);
        }
        float esc = escala(0.024D);
        float largura = Minecraft.m_91087_().f_91062_.m_92852_(texto) * esc;
        // Centres the label so that its right edge sits 2% of the width from the right side.
        float x = w - largura * 0.5F - w * 0.02F;
        float y = h * 0.945F;
        FightScreen.label(gui, texto, x, y, esc, 0xF4E9D0, 0x0A0814, a);
        if (segurando && !sessao.pediu) {
            // The bar fills across the label width over 350 ms of holding, drawn as a dark track
            // with a gold fill at least one pixel tall.
            float fracao = Math.min(1.0F, sessao.segurandoMs / 350.0F);
            float by = y + 6.4F * esc;
            FightScreen.rect(gui, x - largura / 2.0F, by, x + largura / 2.0F, by + Math.max(1.0F, 1.4F * esc),
                    0x66000000);
            FightScreen.rect(gui, x - largura / 2.0F, by, x - largura / 2.0F + largura * fracao,
                    by + Math.max(1.0F, 1.4F * esc), 0xFFFFC94A);
        }
    }

    /**
     * Stores the text, restarts the clock and registers the panel under PLACA. The panel hides
     * while a scene covers the screen and stops after PLACA_MS; the clock keeps running while it
     * is hidden.
     */
    static void objetivo(Component texto) {
        objetivo = texto;
        objetivoMs = Util.m_137550_();
        FightScreen.paint(PLACA, 640, new FightScreen.Painter() {
            @Override
            public boolean active(float parcial) {
                return objetivo != null && !CenaCliente.cobrindo()
                        && Util.m_137550_() - objetivoMs < PLACA_MS;
            }

            @Override
            public void paint(GuiGraphics gui, float parcial, int w, int h) {
                placa(gui, w, h);
            }
        });
    }

    private static void placa(GuiGraphics gui, int w, int h) {
        long decorrido = Util.m_137550_() - objetivoMs;
        // Fades in over 260 ms and out over the last 600 ms of PLACA_MS.
        float a = Math.max(0.0F, Math.min(1.0F, Math.min(decorrido / 260.0F, (PLACA_MS - decorrido) / 600.0F)));
        if (objetivo == null || a <= 0.02F) {
            return;
        }
        Style estilo = FightScreen.style();
        Component titulo = Component.m_237115_("rof.cena.proximo").m_130948_(estilo);
        Component corpo = Component.m_237113_(objetivo.getString()).m_130948_(estilo);
        Font font = Minecraft.m_91087_().f_91062_;
        // The body wraps at 62% of the screen width, but never wider than 300.
        java.util.List<String> linhas = quebrar(font, corpo.getString(), estilo, (int) Math.min(300.0F, w * 0.62F));
        int caixaLarga = font.m_92852_(titulo);
        for (String linha : linhas) {
            caixaLarga = Math.max(caixaLarga, font.m_92852_(Component.m_237113_(linha).m_130948_(estilo)));
        }
        // The box is as wide as the wider of the title and the lines plus 24 of padding, and 20
        // high plus 11 per line.
        caixaLarga += 24;
        int alturaCaixa = 20 + 11 * linhas.size();
        int esq = (w - caixaLarga) / 2;
        // Slides down by up to 6 pixels as the panel fades in, landing at 14% of the height.
        int topo = Math.round(h * 0.14F - (1.0F - a) * 6.0F);
        FightScreen.panel(gui, esq, topo, caixaLarga, alturaCaixa, 0xFFC94A, a);
        FightScreen.label(gui, titulo, w * 0.5F, topo + 9, 1.0F, 0xFFC94A, 0x0A0814, a);
        float y = topo + 21F;
        for (String linha : linhas) {
            FightScreen.label(gui, Component.m_237113_(linha).m_130948_(estilo), w * 0.5F, y, 1.0F,
                    0xFFFFFF, 0x0A0814, a);
            y += 11F;
        }
    }
}
