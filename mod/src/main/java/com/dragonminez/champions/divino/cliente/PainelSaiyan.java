/*
 * Draws the Saiyan panel from a PacoteEstado: a mode line with the energy number right-aligned
 * beside it, a timer bar, an energy bar with an optional threshold mark, and the dom line below.
 * The mode line picks one message in priority order, and a recent Saiyan event from DivinoCliente
 * replaces it for FLASH_MS. Colors switch to grays while suppressed.
 */
package com.dragonminez.champions.divino.cliente;

import com.dragonminez.champions.divino.rede.PacoteEstado;

import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

final class PainelSaiyan implements PainelDivino {
    static final String RACA = "saiyan";
    static final long FLASH_MS = 1500L;

    @Override
    public void desenhar(GuiGraphics graphics, Font font, int x, int y, int largura, int altura,
                         PacoteEstado estado, float pt) {
        boolean interior = estado.valor(0) == 1;
        boolean superSay = estado.bit(5, 0);
        boolean distendido = estado.bit(5, 1);
        boolean speedLoss = estado.bit(5, 2);
        boolean suprimido = estado.suprimido();
        int energia = estado.valor(1);
        int energiaMax = Math.max(1, estado.valor(8));
        int limiar = estado.valor(7);
        // The timer maximum is value 6 times 100, with a floor of 100, so the bar fraction never
        // divides by zero. While superSay is set, the remaining time comes from value 3 on the
        // same scale instead of client timer 2.
        long ticksMax = Math.max(1, estado.valor(6)) * 100L;
        long falta = superSay ? estado.valor(3) * 100L : DivinoCliente.falta(2);
        long agora = DivinoCliente.agora();

        // Priority is event flash, interior, distendido, paused superSay, then the countdown.
        // Seconds round up, so 1200 ms shows 2.
        Component evento = flash(agora);
        int corChama = 0xFFFFFF;
        Component modo;
        if (evento != null) {
            modo = evento;
            corChama = 0xFFD27A;
        } else if (interior) {
            modo = Component.m_237110_("hud.dragonminez.divino.saiyan.interior", estado.valor(9));
        } else if (distendido) {
            long resto = DivinoCliente.falta(4);
            modo = Component.m_237110_("hud.dragonminez.divino.saiyan.plena", (int) Math.ceil(resto / 1000.0));
            corChama = 0xFFD27A;
        } else if (superSay) {
            modo = Component.m_237115_("hud.dragonminez.divino.saiyan.pausada");
        } else {
            modo = Component.m_237110_("hud.dragonminez.divino.saiyan.chama", (int) Math.ceil(falta / 1000.0));
        }
        // Speed loss alternates the text color every 300 ms, but never while a flash is shown.
        if (evento == null && speedLoss && (agora / 300L & 1L) == 0L) corChama = 0xFF5A4A;
        PainelDivinoHud.texto(graphics, font, modo, x, y, suprimido ? 0xA0A0A0 : corChama, pt);
        String texEnergia = Integer.toString(energia);
        PainelDivinoHud.texto(graphics, font, Component.m_237113_(texEnergia),
                x + largura - font.m_92895_(texEnergia), y, suprimido ? 0xA0A0A0 : 0xFF8A3C, pt);

        int yBarra = y + 10;
        graphics.m_280509_(x, yBarra, x + largura, yBarra + 4, PainelDivinoHud.cor(0x2A1A1C, pt));
        if (!interior) {
            // For example, ticksMax 30000 and falta 15000 fill half the width. The clamp keeps
            // out-of-range values inside the bar. No timer fill is drawn in interior mode.
            int preenchido = Math.round(largura * Math.max(0f, Math.min(1f, (float) falta / ticksMax)));
            graphics.m_280509_(x, yBarra, x + preenchido, yBarra + 4,
                    PainelDivinoHud.cor(suprimido ? 0x808080 : distendido ? 0xFFC25A : superSay ? 0xB05060 : 0xE0313A, pt));
        }

        int yEner = y + 15;
        graphics.m_280509_(x, yEner, x + largura, yEner + 5, PainelDivinoHud.cor(0x2A1A1C, pt));
        int cheio = Math.round(largura * Math.max(0f, Math.min(1f, (float) energia / energiaMax)));
        // Energy at or above the threshold switches to the brighter color.
        int ouro = energia >= limiar ? 0xFF8A3C : 0xA8442C;
        graphics.m_280509_(x, yEner, x + cheio, yEner + 5, PainelDivinoHud.cor(suprimido ? 0x808080 : ouro, pt));
        // marca do limiar
        if (estado.bit(5, 4)) {
            // Drawn only when bit 4 of value 5 is set. Its x position is the threshold's share of
            // energiaMax across the width.
            int mx = x + Math.round(largura * ((float) limiar / energiaMax));
            graphics.m_280509_(mx, yEner - 1, mx + 1, yEner + 6, PainelDivinoHud.cor(0xF2E6D0, pt));
        }

        PainelDivinoHud.linhaDom(graphics, font, x, y + 22, estado, pt);
    }

    // mensagem curta do último evento Saiyan, exibida por FLASH_MS
    private static Component flash(long agora) {
        DivinoCliente.Evento ev = DivinoCliente.ultimoEvento();
        // Only Saiyan events with codes of 100 or more are shown, and only for FLASH_MS after
        // emMs. An unknown code also yields null, so the normal mode text is shown.
        if (ev == null || !RACA.equals(ev.raca()) || ev.codigo() < 100) return null;
        if (agora - ev.emMs() > FLASH_MS) return null;
        return switch (ev.codigo()) {
            case 100 -> Component.m_237115_("hud.dragonminez.divino.saiyan.ev.interior");
            case 101 -> Component.m_237110_("hud.dragonminez.divino.saiyan.ev.queimou", decimos(ev.valorA()));
            case 102 -> Component.m_237115_("hud.dragonminez.divino.saiyan.ev.apagou");
            case 103 -> Component.m_237115_("hud.dragonminez.divino.saiyan.ev.reacendeu");
            case 104 -> Component.m_237110_("hud.dragonminez.divino.saiyan.ev.zenkai", ev.valorA());
            case 105 -> Component.m_237110_("hud.dragonminez.divino.saiyan.ev.devolveu", decimos(ev.valorA()));
            default -> null;
        };
    }

    // valor em décimos → "5.2"
    private static String decimos(int decimos) {
        // Locale.ROOT keeps the dot separator whatever the player's locale, so 7 becomes "0.7".
        return String.format(Locale.ROOT, "%.1f", decimos / 10.0);
    }
}
