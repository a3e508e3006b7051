/*
 * Draws the client overlay for an active trip session. esconderHud cancels the other HUD overlays
 * while the cinematic bars are showing. tela calls desenhar after the GUI has rendered. desenhar
 * paints, in order: an optional drawn backdrop (palcoSimples), a white flash, the top and bottom
 * bars, key hints, a progress track, Whis subtitles, the title card, the arrival sign and the
 * impulse meter. Every fade value comes from ViagemCena and ViagemRoteiro for the current phase
 * and partial tick. A drawing failure disables the overlay for that session id only, so the next
 * trip tries again.
 */
package com.dragonminez.champions.planetabills.viagem.cliente;

import com.dragonminez.champions.herdeiro.via.ViaAprendizRegras;
import com.dragonminez.champions.planetabills.viagem.ViagemCena;
import com.dragonminez.champions.planetabills.viagem.ViagemRoteiro;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.gui.character.util.ChampionsTitleText;
import com.dragonminez.client.gui.hud.TabListGate;
import com.dragonminez.client.util.FadeAlpha;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Quaternionf;

@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class ViagemHud {
    /**
     * Height of each bar as a fraction of screen height at full extension. With H=480 and
     * barras=1, each bar is round(52.8)=53 px.
     */
    static final double BARRA = 0.11;
    static final int COR_WHIS = 9430015;
    static final int COR_FALA = 15003123;
    static final int COR_DICA = 9215404;
    static final int COR_OURO = 16767370;
    static final int COR_BILLS = 12086271;
    static final int COR_CASA = 7324415;
    private ViagemHud() {}
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void esconderHud(RenderGuiOverlayEvent.Pre e) {
        ViagemCliente.Sessao s = ViagemCliente.ativa;
        if (s == null || s.fim) return;
        ViagemCena c = s.cena;
        if (c.fase() == ViagemRoteiro.Fase.FIM) return;
        // Other overlays stay visible until the bars pass 0.02, so the HUD does not vanish before
        // the bars start to close in.
        if (ViagemRoteiro.barras(c.fase(), c.t(), c.encurtou()) > 0.02) e.setCanceled(true);
    }
    @SubscribeEvent
    public static void tela(RenderGuiEvent.Post e) {
        ViagemCliente.Sessao s = ViagemCliente.ativa;
        if (s == null || s.fim) return;
        Minecraft mc = Minecraft.m_91087_();
        // Needs a local player and skips a session whose overlay has already thrown once.
        if (mc.f_91074_ != null && s.id != telaFalhou) {
            try { desenhar(e.getGuiGraphics(), mc, s, e.getPartialTick()); }
            catch (RuntimeException | LinkageError erro) {
                telaFalhou = s.id;
                ViagemCliente.LOG.warn("[ViagemBills] tela (segue sem ela nesta viagem): {}", erro.toString());
            }
        }
    }
    // Id of the trip whose overlay failed to draw; it is skipped for the rest of that trip.
    private static int telaFalhou = Integer.MIN_VALUE;
    static void desenhar(GuiGraphics g, Minecraft mc, ViagemCliente.Sessao s, float pt) {
        ViagemCena c = s.cena;
        ViagemRoteiro.Fase fase = c.fase();
        if (fase == ViagemRoteiro.Fase.FIM) return;
        int W = g.m_280182_(), H = g.m_280206_();
        double t = c.t(pt);
        double s01 = c.s(pt);
        boolean curto = c.encurtou();
        // The backdrop is drawn first so the flash, bars and text all paint over it.
        if (c.palco() && ViagemPalco.naTela(s)) palcoSimples(g, mc, s, pt, W, H);
        double clarao = ViagemRoteiro.clarao(fase, t, s01, curto);
        // A flash below 0.003 would round to zero alpha in argb, so it is skipped.
        if (clarao > 0.003) g.m_280509_(0, 0, W, H, argb(clarao, 0xEAF6FF));
        double barrasA = ViagemRoteiro.barras(fase, t, curto);
        int barra = (int) Math.round(H * BARRA * barrasA);
        if (barra > 0) {
            g.m_280509_(0, 0, W, barra, 0xFF020203);
            g.m_280509_(0, H - barra, W, H, 0xFF020203);
        }
        // When the tab list hides the HUD, only the backdrop, flash and bars remain.
        if (TabListGate.hidesHud()) return;
        Font f = mc.f_91062_;
        // Hints appear only once the top bar is nearly full and at least 10 px tall. The give-up
        // hint takes priority after t>0.5, otherwise the shorten hint shows after t>1.2. The hint
        // is right-aligned 8 px from the edge and vertically centred in the bar.
        if (barrasA > 0.9 && barra >= 10) {
            MutableComponent dica = c.podeDesistir() && t > 0.5 ? limpo(Component.m_237110_(s.aprendiz
                    ? "viaaprendiz.dica.desistir" : "viagembills.dica.desistir", mc.f_91066_.f_92090_.m_90863_()))
                    : c.podeEncurtarAgora() && t > 1.2 ? limpo(Component.m_237110_("viagembills.dica.encurtar", mc.f_91066_.f_92090_.m_90863_()))
                    : null;
            if (dica != null) g.m_280614_(f, dica, W - 8 - f.m_92852_(dica),
                    (barra - 8) / 2, FadeAlpha.text(COR_DICA, 0.82), true);
        }
        if (fase == ViagemRoteiro.Fase.CORRENTE && barrasA > 0.9 && barra >= 10) {
            // Track width is capped at 150 px or a third of the screen. With W=900 it is 150 px
            // from x0=375, and s01=0.4 fills it to x=435.
            int tw = Math.min(150, W / 3), x0 = W / 2 - tw / 2, y0 = barra / 2;
            // The end marker takes the home colour on the way back or when the destination is not
            // Bills, and the Bills colour otherwise.
            int casaCor = 0xFF000000 | (s.volta || !s.destinoBills ? COR_CASA : COR_BILLS);
            g.m_280509_(x0, y0, x0 + tw, y0 + 1, 0xFF3A4756);
            int sx = x0 + (int) Math.round(tw * s01);
            g.m_280509_(x0, y0, sx, y0 + 1, 0xFF8FE3FF);
            g.m_280509_(x0 - 2, y0 - 2, x0 + 2, y0 + 3, 0xFF8FE3FF);
            g.m_280509_(x0 + tw - 2, y0 - 2, x0 + tw + 2, y0 + 3, casaCor);
            int gx = x0 + (int) Math.round(tw * s01);
            // Draws a 7-px diamond centred on the progress point using one column per dy. The
            // column height is 7-2|dy|, so it is 7 px at the centre and 1 px at the tips.
            for (int dy = -3; dy <= 3; dy++) g.m_280509_(gx - dy, y0 - (3 - Math.abs(dy)), gx - dy + 1, y0 + 1 + (3 - Math.abs(dy)), 0xFFFFFFFF);
        }
        ViagemRoteiro.Fala fala = s.falas ? c.fala() : null;
        if (fala != null && barrasA > 0.5) {
            double ha = c.falaHa(pt);
            double in = ViagemRoteiro.ss(0.0, 0.20, ha);
            // Fade-in is an ss ramp over the first 0.20 of the line's age, and fade-out an ss ramp
            // over its last 0.25. Their product is the alpha, and anything under 0.03 is not
            // drawn.
            double out = 1.0 - ViagemRoteiro.ss(fala.dur() - 0.25, fala.dur(), ha);
            double al = in * out;
            if (al > 0.03) {
                MutableComponent nome = limpo(Component.m_237115_("viagembills.whis"));
                MutableComponent texto = limpo(Component.m_237115_(fala.chave()));
                int recl = f.m_92852_(nome) + 6;
                // Wrap width leaves room for the speaker name plus 6 px. It is capped by 640 or
                // the screen less 40, but never below 80.
                List<FormattedCharSequence> ls = f.m_92923_(texto, Math.max(80, Math.min(640, W - 40) - recl));
                int lw = 0;
                for (FormattedCharSequence l : ls) lw = Math.max(lw, f.m_92724_(l));
                int x = (W - recl - lw) / 2;
                // Centres the n wrapped lines (10 px each) in the bottom bar, or in a taller
                // 14+10n area when the bar is shorter. With H=480, barra=53 and n=2 this gives
                // y=480-26-10=444.
                int y = H - Math.max(barra, 14 + 10 * ls.size()) / 2 - 5 * ls.size();
                g.m_280614_(f, nome, x, y, FadeAlpha.text(COR_WHIS, al), true);
                for (int i = 0; i < ls.size(); i++)
                    g.m_280649_(f, ls.get(i), x + recl, y + i * 10, FadeAlpha.text(COR_FALA, al), true);
            }
        }
        if (fase == ViagemRoteiro.Fase.CORRENTE) {
            double ca = ViagemRoteiro.cartaoCorrente(t, curto);
            if (ca > 0.03) {
                float ty = H * 0.20f;
                ChampionsTitleText.titleCentered(g, limpo(Component.m_237115_(s.aprendiz ? "viaaprendiz.titulo" : "viagembills.titulo")),
                        W / 2f, ty, 0xFFFFFF, (float) ca, 2.0f, COR_WHIS);
                // Places the subtitle one scaled glyph height (8 × snapped scale) plus 5 px under
                // the title.
                float sub = ty + 8 * ChampionsTitleText.snap(2.0f) + 5;
                MutableComponent cabeca = !s.aprendiz ? Component.m_237115_("viagembills.sub." + (s.volta ? "volta" : "ida"))
                        : s.destinoBills ? Component.m_237115_("viaaprendiz.rumo.bills")
                        : Component.m_237110_("viaaprendiz.rumo.estrela", ViaAprendizRegras.romano(s.estrela));
                centrado(g, f, limpo(cabeca),
                        W / 2f, sub, FadeAlpha.text(0xC9F1FF, ca * 0.95));
            }
        }
        // The arrival sign shows only on an outbound trip. An apprentice trip not bound for Bills
        // uses the star-numbered blue variant.
        if (fase == ViagemRoteiro.Fase.CHEGADA && !s.volta) {
            double ch = ViagemRoteiro.letreiroChegada(t, curto);
            if (ch > 0.03) {
                float ty = H * 0.22f;
                boolean azul = s.aprendiz && !s.destinoBills;
                ChampionsTitleText.titleCentered(g, limpo(azul
                        ? Component.m_237110_("viaaprendiz.chegada.titulo",
                                ViaAprendizRegras.romano(s.estrela))
                        : Component.m_237115_("viagembills.chegada.titulo")),
                        W / 2f, ty, 0xFFFFFF, (float) ch, 2.5f, azul ? COR_WHIS : COR_BILLS);
                float sub = ty + 8 * ChampionsTitleText.snap(2.5f) + 5;
                centrado(g, f, limpo(Component.m_237115_(azul ? "viaaprendiz.chegada.sub" : "viagembills.chegada.sub")),
                        W / 2f, sub, FadeAlpha.text(azul ? 0xC9F1FF : 0xE3CCFF, ch * 0.95));
            }
        }
        double nit = c.impulso(pt);
        // The impulse meter shows only in CORRENTE with a gain and an unshortened trip. It also
        // needs vento(s01)≥0 or a little impulse left.
        if (fase == ViagemRoteiro.Fase.CORRENTE && c.ganho > 0 && !curto &&
                (ViagemRoteiro.vento(s01) >= 0 || nit > 0.02)) {
            int bw = 96, bh = 5, bx = W / 2 - bw / 2, by = H - barra - 16;
            boolean corr = c.dentroDaCorrente();
            int cor = corr ? COR_OURO : COR_WHIS;
            ChampionsMenuTheme.plate(g, bx - 3, by - 3, bw + 6, bh + 6, 2, 0xB80B1017);
            // Fill width follows the impulse fraction. The colour is gold inside the current and
            // Whis blue outside it.
            g.m_280509_(bx, by, bx + (int) Math.round(bw * nit), by + bh, 0xF2000000 | cor);
            g.m_280509_(bx, by + bh, bx + bw, by + bh + 1, 0x80000000 | cor);
            centrado(g, f, limpo(Component.m_237115_(corr ? "viagembills.na_corrente" : "viagembills.embalo")),
                    W / 2f, by - 12, FadeAlpha.text(cor, 0.95));
            // The four movement-key names are listed only on the first trip and while vento is
            // exactly zero.
            if (s.primeira && ViagemRoteiro.vento(s01) == 0)
                centrado(g, f, limpo(Component.m_237110_("viagembills.dica.surfe",
                        mc.f_91066_.f_92085_.m_90863_(), mc.f_91066_.f_92086_.m_90863_(),
                        mc.f_91066_.f_92087_.m_90863_(), mc.f_91066_.f_92088_.m_90863_())),
                        W / 2f, by - 24, FadeAlpha.text(COR_FALA, 0.9));
        }
    }
    /**
     * Draws a space scene behind the HUD. A glow grows into the destination colour near the end of
     * the route, star streaks fly outward as distance grows, and Whis and the player are drawn as
     * small figures.
     */
    static void palcoSimples(GuiGraphics g, Minecraft mc, ViagemCliente.Sessao s, float pt, int W, int H) {
        ViagemCena c = s.cena;
        g.m_280024_(0, 0, W, H, 0xFF03050C, 0xFF0A0916);
        double s01 = c.s(pt);
        double dist = c.dist(pt);
        {
            int cx = W / 2, cy = (int) (H * 0.46);
            // flare stays 0 until s01 reaches 0.78. At flare=0 the outermost ellipse (i=5) is
            // 25×17 px, and at flare=1 it is 200×132 px.
            double flare = ViagemRoteiro.ss(0.78, 1.00, s01);
            int cor = s.volta ? COR_CASA : COR_BILLS;
            for (int i = 5; i >= 1; i--) {
                int rx = (int) ((10 + 70 * flare) * i / 2.0), ry = (int) ((7 + 46 * flare) * i / 2.0);
                elipse(g, cx, cy, rx, ry, argb(0.05 + 0.05 * flare, flare > 0.02 ? cor : COR_WHIS));
            }
            // Star streaks radiating from the centre, moving outwards with the travelled distance.
            for (int i = 0; i < 110; i++) {
                // Multiplying by the golden-ratio fraction spreads the 110 angles evenly around
                // the circle without clustering.
                double ang = frac(i * 0.61803398875) * Math.PI * 2;
                // d cycles from 0 to 1 as distance grows. Each streak moves at 0.6 to 1.6 times a
                // base rate, set by its own index.
                double d = frac(i * 0.37 + dist * 0.004 * (0.6 + frac(i * 0.173)));
                // Squaring d makes streaks speed up as they move outward. Vertical offsets are
                // later squashed by 0.62 into an ellipse.
                double r0 = d * d * Math.max(W, H) * 0.75;
                double len = 3 + 26 * d;
                int cc = i % 5 == 0 ? 0xB9A6FF : (i % 3 == 0 ? 0x9BE6FF : 0xFFFFFF);
                for (int k = 0; k < 4; k++) {
                    double r = r0 + len * k / 4.0;
                    int px = cx + (int) Math.round(Math.cos(ang) * r);
                    int py = cy + (int) Math.round(Math.sin(ang) * r * 0.62);
                    // The segments run outward, so the first off-screen segment ends the streak.
                    if (px < 0 || py < 0 || px >= W || py >= H) break;
                    g.m_280509_(px, py, px + 1 + (d > 0.6 ? 1 : 0), py + 1, argb((0.25 + 0.6 * d) * (1.0 - k / 5.0), cc));
                }
            }
        }
        try {
            int chS = Math.max(22, Math.round(H * 0.17f));
            int yF = Math.round(H * 0.80f);
            if (s.whis != null && s.whis.corpo instanceof LivingEntity le) {
                float yaw = 200f;
                // The Whis body's yaw fields are set to 200 and left there.
                le.f_20883_ = yaw; le.f_20884_ = yaw; le.f_20885_ = yaw; le.f_20886_ = yaw;
                le.m_146922_(yaw); le.f_19859_ = yaw;
                InventoryScreen.m_280432_(
                        g, W / 2 + chS / 2, yF - chS / 5, chS,
                        new Quaternionf().rotateZ((float) Math.PI), null, le);
            }
            LivingEntity pl = mc.f_91074_;
            // The player's current yaw values are saved so the finally block can restore them
            // after drawing. Without that, drawing would turn the real player.
            float bb = pl.f_20883_, hb = pl.f_20885_, bbO = pl.f_20884_, hbO = pl.f_20886_;
            float yawP = 200f;
            pl.f_20884_ = yawP; pl.f_20883_ = yawP; pl.f_20886_ = yawP; pl.f_20885_ = yawP;
            try {
                InventoryScreen.m_280432_(
                        g, W / 2 - chS / 3, yF, chS,
                        new Quaternionf().rotateZ((float) Math.PI), null, pl);
            } finally {
                pl.f_20883_ = bb; pl.f_20885_ = hb; pl.f_20884_ = bbO; pl.f_20886_ = hbO;
            }
        } catch (RuntimeException ignorado) { }
    }
    /**
     * Fills an ellipse one row at a time. Each row's half-width is rx·sqrt(1-dy²/ry²), and rows
     * with zero width are skipped.
     */
    private static void elipse(GuiGraphics g, int cx, int cy, int rx, int ry, int cor) {
        if (rx < 1 || ry < 1) return;
        for (int dy = -ry; dy <= ry; dy++) {
            int dx = (int) Math.round(rx * Math.sqrt(Math.max(0.0, 1.0 - (double) (dy * dy) / (ry * ry))));
            if (dx > 0) g.m_280509_(cx - dx, cy + dy, cx + dx, cy + dy + 1, cor);
        }
    }
    private static double frac(double v) { return v - Math.floor(v); }
    private static MutableComponent limpo(Component texto) { return ChampionsMenuTheme.clean(texto); }
    private static void centrado(GuiGraphics g, Font f, Component t, float cx, float y, int cor) {
        int x = Math.round(cx - f.m_92852_(t) / 2f);
        g.m_280614_(f, t, x, Math.round(y), cor, true);
    }
    /**
     * Clamps alpha to [0,1] and puts it in the top byte. argb(0.5, 0xEAF6FF) gives 0x80EAF6FF
     * because round(127.5)=128.
     */
    static int argb(double a, int rgb) { return ((int) Math.round(Math.max(0, Math.min(1, a)) * 255) << 24) | (rgb & 0xFFFFFF); }
}
