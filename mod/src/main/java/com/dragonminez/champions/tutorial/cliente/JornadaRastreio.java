/*
 * Draws the journey tracker panel for the step that JornadaCliente.atual() returns, and returns
 * its height (0 when there is no step) so callers can stack the panels below it. altura and
 * desenhar both branch through compacta and temAtalho, so the height reserved and the height drawn
 * always agree. The compact mode is a single line that points to the mission. The full mode shows
 * a header with a roman step number and a step counter, the objective line with an optional key
 * plate and goal counter, an optional shortcut row, a progress bar and a short sweep after the
 * objective changes. Every colour is passed through cor, so the whole panel fades with the entrada
 * factor.
 */
package com.dragonminez.champions.tutorial.cliente;

import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.common.config.ConfigManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class JornadaRastreio {


    static final int OURO = 0xFFEBC568;

    static final int OURO_CLARO = 0xFFFFE7A6;

    static final int TEXTO = 0xFFE4EDF3;

    static final int APAGADO = 0xFF8C9DAC;
    private JornadaRastreio() {
    }

    private static Component componente(String texto) {
        return Component.m_237113_(texto == null ? "" : texto)
                .m_130948_(Style.f_131099_.m_131150_(ChampionsMenuTheme.font()));
    }

    /**
     * Compact mode applies only when a saga is shown, the step id is "saga" and at least two goals
     * are done.
     */
    private static boolean compacta(JornadaCliente.Retrato r, boolean temSaga) {
        return temSaga && "saga".equals(r.etapaId()) && r.feitos() >= 2;
    }

    private static boolean temAtalho(JornadaCliente.Retrato r) {
        return !r.acao().isEmpty() || !r.acaoCliente().isEmpty();
    }

    /**
     * Height is 0 without a step and 19 in compact mode. Otherwise it is 46, plus 15 for the
     * shortcut row, so a step with an action or client action gets 61.
     */
    public static int altura(boolean temSaga) {
        JornadaCliente.Retrato r = JornadaCliente.atual();
        if (r == null) {
            return 0;
        }
        if (compacta(r, temSaga)) {
            return 19;
        }
        return 46 + (temAtalho(r) ? 15 : 0);
    }

    public static int desenhar(GuiGraphics g, int x, int y, int w, boolean temSaga, float entrada) {
        JornadaCliente.Retrato r = JornadaCliente.atual();
        if (r == null) {
            return 0;
        }
        JornadaCliente.desenhadoAqui();
        Font fonte = Minecraft.m_91087_().f_91062_;
        int alt = altura(temSaga);
        ChampionsMenuTheme.panel(g, x, y, w, alt, OURO, entrada);

        if (compacta(r, temSaga)) {
            g.m_280614_(fonte, componente(Component.m_237115_("tutorial.jornada.rotulo").getString()),
                    x + 10, y + 6, cor(OURO, entrada), false);
            Component siga = componente(Component.m_237115_("tutorial.jornada.siga_missao").getString());
            g.m_280614_(fonte, siga, x + w - 10 - fonte.m_92852_(siga),
                    y + 6, cor(TEXTO, entrada), false);
            return alt;
        }

        String cab = Component.m_237110_("tutorial.jornada.cabecalho",
                romano(r.etapa() + 1), r.titulo()).getString();
        // The step index is zero-based, so it is shown plus one, and a total below one is shown as
        // 1: etapa 0 with etapas 0 gives "1/1".
        String passo = (r.etapa() + 1) + "/" + Math.max(1, r.etapas());
        Component cabC = componente(cab);
        Component passoC = componente(passo);
        // The header may use the width minus 10 px on each side and a 10 px gap before the
        // right-aligned step counter, and it is cut with an ellipsis past that.
        g.m_280614_(fonte, ellipsize(fonte, cabC, (w - 30) - fonte.m_92852_(passoC)),
                x + 10, y + 7, cor(OURO, entrada), false);
        g.m_280614_(fonte, passoC, x + w - 10 - fonte.m_92852_(passoC),
                y + 7, cor(APAGADO, entrada), false);


        int yy = y + 19;
        int xx = x + 10;
        String rotulo = JornadaCliente.tecla(r.tecla());
        if (!rotulo.isEmpty()) {
            // A bound key is drawn as a plate, and the objective text starts 5 px after the
            // plate's returned width.
            xx += tecla(g, fonte, xx, yy - 1, rotulo, OURO, entrada) + 5;
        }
        // The goal counter appears only for more than one goal, for example feitos 1 and metas 3
        // give "1/3". An empty string also makes its width term 0 below.
        String cont = r.metas() > 1 ? r.feitos() + "/" + r.metas() : "";
        Component contC = componente(cont);
        int corTexto = r.opcional() ? APAGADO : TEXTO;
        String obj = r.opcional()
                ? Component.m_237110_("tutorial.jornada.opcional", r.objetivo()).getString()
                : r.objetivo();
        // The objective ends at the right margin, or 6 px before the counter when one is shown.
        g.m_280614_(fonte, ellipsize(fonte, componente(obj),
                        (x + w - 10 - (cont.isEmpty() ? 0 : fonte.m_92852_(contC) + 6)) - xx),
                xx, yy + 1, cor(corTexto, entrada), false);
        if (!cont.isEmpty()) {
            g.m_280614_(fonte, contC, x + w - 10 - fonte.m_92852_(contC), yy + 1,
                    cor(OURO, entrada), false);
        }


        yy += 15;

        // In the shortcut row the key label falls back to "Y" when the mission action key has no
        // label, and the text falls back to the translated default when the step has no action
        // text.
        if (temAtalho(r)) {

            g.m_280509_(x + 8, yy - 2, x + w - 8, yy + 11,
                    ChampionsMenuTheme.alpha(0xEBC568, 0.16F * entrada));
            int bx = x + 10;
            String teclaAcao = JornadaCliente.tecla("key.dragonminez.missao_acao");
            bx += tecla(g, fonte, bx, yy - 1, teclaAcao.isEmpty() ? "Y" : teclaAcao, OURO, entrada) + 5;
            String rot = !r.acao().isEmpty() ? r.acao()
                    : Component.m_237115_("tutorial.jornada.abrir_v").getString();
            g.m_280614_(fonte, ellipsize(fonte, componente(rot), x + w - 10 - bx),
                    bx, yy + 1, cor(OURO_CLARO, entrada), false);
        }


        // Progress is feitos over metas, with metas 0 treated as 1 and the result capped at 1. For
        // example 2 of 4 on a 200 px panel fills round(180 × 0.5) = 90 px.
        float frac = Math.min(1F, (float) r.feitos() / Math.max(1, r.metas()));
        g.m_280509_(x + 10, y + alt - 5, x + w - 10, y + alt - 4, cor(0xFF264344, entrada));
        g.m_280509_(x + 10, y + alt - 5, x + 10 + Math.round((w - 20) * frac), y + alt - 4,
                cor(OURO, entrada));


        // Brief sweep under the panel after the objective changes (1.2 s)
        float fase = (System.nanoTime() - r.mudou()) / 1_200_000_000f;
        boolean reduzido = ConfigManager.getUserConfig().isChampionsReducedMotion();
        // A mudou of 0 means no change was recorded. fase outside 0 to 1 (before the change or
        // after 1.2 s) and the reduced-motion setting both skip the sweep.
        if (r.mudou() != 0L && fase >= 0f && fase < 1f && !reduzido) {
            // The sweep reaches full width at fase 1/1.8 ≈ 0.56. Its opacity then falls linearly
            // over the last 0.3, so fase 0.85 gives mult 0.5.
            float corre = Math.min(1F, fase * 1.8F);
            float mult = fase > 0.7F ? (1F - fase) / 0.3F : 1F;
            int fim = x + 2 + Math.round((w - 4) * corre);
            g.m_280509_(x + 2, y + alt + 1, fim, y + alt + 2,
                    ChampionsMenuTheme.alpha(0xEBC568, 0.9F * mult * entrada));
            g.m_280509_(Math.max(x + 2, fim - 10), y + alt, fim, y + alt + 3,
                    ChampionsMenuTheme.alpha(0xFFE7B0, 0.5F * mult * entrada));
        }
        return alt;
    }

    /**
     * Draws a key label as a plate: a dark copy 1 px lower acts as a shadow, with an accent line
     * on top and the text centred. The width is the text width plus 7, at least 11, and it is
     * returned so callers can advance their cursor.
     */
    static int tecla(GuiGraphics g, Font fonte, int x, int y, String rotulo, int acento, float fade) {
        Component texto = componente(rotulo);
        int w = Math.max(11, fonte.m_92852_(texto) + 7);
        ChampionsMenuTheme.plate(g, x, y + 1, w, 11, 2, ChampionsMenuTheme.alpha(0x05090E, fade));
        ChampionsMenuTheme.plate(g, x, y, w, 11, 2, ChampionsMenuTheme.alpha(0x26384A, fade));
        g.m_280509_(x + 2, y, x + w - 2, y + 1, ChampionsMenuTheme.alpha(acento, 0.55F * fade));
        g.m_280614_(fonte, texto, x + (w - fonte.m_92852_(texto)) / 2, y + 2,
                cor(0xFFF4F8FB, fade), false);
        return w;
    }

    /**
     * Scales only the alpha byte and keeps the RGB bits. The result is never below 4, so 0xFF at
     * fator 0.5 gives 128 and fator 0 gives 4.
     */
    static int cor(int argb, float fator) {
        return (Math.max(4, Math.round((argb >>> 24) * fator)) << 24) | (argb & 0xFFFFFF);
    }

    /**
     * Only 1 to 5 become roman numerals; any other value is printed in decimal, for example 6
     * gives "6" and 0 gives "0".
     */
    static String romano(int n) {
        return switch (n) {
            case 1 -> "I";
            case 2 -> "II";
            case 3 -> "III";
            case 4 -> "IV";
            case 5 -> "V";
            default -> String.valueOf(n);
        };
    }

    /**
     * Text that fits is returned as it is. Otherwise one character at a time is dropped until the
     * text plus "…" fits, and if nothing fits only "…" remains, even when that is wider than max.
     */
    static Component ellipsize(Font fonte, Component comp, int max) {
        if (fonte.m_92852_(comp) <= max) {
            return comp;
        }
        String s = comp.getString();
        while (!s.isEmpty() && fonte.m_92852_(componente(s + "\u2026")) > max) {
            s = s.substring(0, s.length() - 1);
        }
        return componente(s + "\u2026");
    }
}
