/*
 * Draws the 2D overlay for two cinematic scenes: the orbit approach through `draw` and the breach
 * through `drawRompe`. Each is called with the session and the scene time t in seconds. Each call
 * samples effect tracks from `GalacticOrbitTimeline` at t for the vignette, flash, colour
 * inversion and letterbox bars. It then layers panels whose opacity comes from `sm` ramps over
 * fixed time windows, so each panel fades in, holds and fades out from t alone. Panels use the bar
 * height bh as their top or bottom offset, so the bars are sized before the panels are placed. The
 * session's faction supplies the accent colours, and its plan supplies the world, faction id and
 * defender list.
 */
package com.dragonminez.champions.galactic.cinematic.client;

import com.dragonminez.champions.client.ChampionsFlash;
import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.champions.galactic.cinematic.GalacticCinematicPlan;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.common.config.ConfigManager;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/** HUD da cena de órbita e do rompimento: alerta, estabilidade, contagem de contatos,
 * destaque da facção, bocas, placas dos defensores e título. */
public final class GalacticOrbitHud {

    /**
     * ARGB colours with full alpha; `ChampionsMenuTheme.alpha` rescales the alpha of each one when
     * it is drawn.
     */
    private static final int PERIGO = 0xFFE8857C;
    private static final int OURO = 0xFFEBC568;
    private static final int TEXTO = 0xFFE4EDF3;
    private static final int MUTED = 0xFF8C9DAC;

    private GalacticOrbitHud() {}

    /**
     * Later fills paint over earlier ones, so order matters: effects, then name plates, then
     * opaque bars over them, then panels, the title above the panels, and the skip hint last.
     */
    static void draw(GuiGraphics g, GalacticCinematicClient.Sessao s, float t) {
        var mc = Minecraft.m_91087_();
        // Nothing is drawn while the options flag f_92062_ is set.
        if (mc.f_91066_.f_92062_) {
            return;
        }
        int w = mc.m_91268_().m_85445_();
        int h = mc.m_91268_().m_85446_();
        // This setting gates only the speed lines, flash and inversion; the vignette, bars, panels
        // and texts draw either way.
        boolean efeitos = ConfigManager.getUserConfig().getCinematicScreenEffects();
        GalacticCinematicTimeline.Faccao f = s.faccao;
        Font font = mc.f_91062_;

        // vinheta que escurece as bordas conforme a trilha
        float esc = GalacticCinematicTimeline.amostra(GalacticOrbitTimeline.FX_ESCURO, t);
        if (esc > 0.01F) {
            GalacticCinematicHud.vinheta(g, w, h, esc);
        }

        if (efeitos) {
            // linhas de velocidade só se a FightCamera as tiver ligadas
            float lv = Math.max(GalacticCinematicHud.trilha(t, 6.04F, 6.07F, 6.75F, 1.0F),
                    GalacticCinematicHud.trilha(t, 15.99F, 16.02F, 16.5F, 0.7F));
            // The strength is the larger of two bursts near 6.04–6.75 s and 15.99–16.5 s. The last
            // argument, 0.7, is the second burst's peak. The step index floor(t/0.05) changes 20
            // times a second; for example t=6.10 gives 122.
            if (lv > 0.01F && FightCamera.speedLinesOn()) {
                GalacticCinematicHud.linhas(g, w, h, lv, (int) Math.floor(t / 0.05F));
            }
            // Multiplying by `ChampionsFlash.k()` lets that factor scale or cancel the flash. The
            // colour is white mixed toward the faction's bright tone by 0.4, with alpha capped at
            // 1.
            float cl = GalacticCinematicTimeline.amostra(GalacticOrbitTimeline.FX_CLARAO, t)
                    * ChampionsFlash.k();
            if (cl > 0.003F) {
                g.m_280509_(0, 0, w, h, ChampionsMenuTheme.alpha(0xFF000000
                        | GalacticCinematicHud.mistura(0xFFFFFF, f.brilho(), 0.4F),
                        Math.min(1.0F, cl)));
            }
            // Inversion needs the impact track above 0.5 and a true result from
            // `ChampionsFlash.claimFrame()`. `m_280262_` runs before `inverter`, so the drawing
            // queued so far is handled first.
            if (GalacticCinematicTimeline.amostra(GalacticOrbitTimeline.FX_IMPACTO, t) > 0.5F
                    && ChampionsFlash.claimFrame()) {
                g.m_280262_();
                GalacticCinematicHud.inverter(w, h);
            }
        }

        // placas com o nome de cada defensor, projetadas sobre a cabeça em câmera
        placas(g, font, w, h, t, s, f);

        // The full bar height is scaled by the bar track; for example, 40 px at a sample of 0.5
        // gives 20 px. `Math.round` keeps it whole for the fills.
        int bh = Math.round(GalacticCinematicHud.alturaFaixas(w, h)
                * GalacticCinematicTimeline.amostra(GalacticOrbitTimeline.FX_BARRAS, t));
        if (bh > 0) {
            g.m_280509_(0, 0, w, bh, 0xFF000000);
            g.m_280509_(0, h - bh, w, h, 0xFF000000);
        }

        // `alerta` and `estabilidade` share the top-left slot at (10, bh+8), and `contatos` and
        // `bocas` share the top-right slot. Which one shows depends on their time windows;
        // `contatos` is gone by about 11.44 s and `bocas` starts at about 11.49 s.
        alerta(g, font, t, s, bh);
        estabilidade(g, font, t, bh, f);
        contatos(g, font, w, t, bh, f);
        destaque(g, font, w, h, t, s, bh, f);
        bocas(g, font, w, t, bh, f);

        // o título fica por cima dos painéis
        titulo(g, font, w, h, t, s, f);

        // dica da tecla de pular
        float a = (float) GalacticRift.sm(0.6, 1.2, t)
                * (1.0F - (float) GalacticRift.sm(17.9, 18.3, t));
        // The opacity is the ramp 0.6–1.2 times one minus the ramp 17.9–18.3, so the hint shows
        // only between 0.6 s and 18.3 s. The key name comes from the f_92090_ mapping. y = h −
        // max(12, bh/2+4) puts the text inside the bottom bar; with bh=40 it sits 24 px above the
        // bottom.
        if (a > 0.0F) {
            MutableComponent hint = GalacticCinematicHud.txt(Component.m_237110_(
                    "gui.dragonminez.invasao.pular", Minecraft.m_91087_().f_91066_.f_92090_.m_90863_()));
            GalacticCinematicHud.str(g, font, hint, w - font.m_92852_(hint) - 12,
                    h - Math.max(12, bh / 2 + 4),
                    ChampionsMenuTheme.alpha(0xFF9AA3B2, a * 0.9F));
        }
    }

    /**
     * Builds translated texts under the orbit-scene key prefix.
     */
    private static MutableComponent tr(String chave) {
        return GalacticCinematicHud.txt(Component.m_237115_("gui.dragonminez.invasao.orbita." + chave));
    }

    /**
     * Narrows `GalacticRift.sm` to float. Its results serve as 0-to-1 fade factors rising across
     * a..b, and the callers compare them against small thresholds.
     */
    private static float sm(double a, double b, double x) {
        return (float) GalacticRift.sm(a, b, x);
    }

    /**
     * Opacity is the alert track times a 0.15–0.4 s ramp, so the panel cannot appear before 0.15 s
     * even if the track is already high.
     */
    private static void alerta(GuiGraphics g, Font font, float t, GalacticCinematicClient.Sessao s, int bh) {
        float a = GalacticCinematicTimeline.amostra(GalacticOrbitTimeline.FX_ALERTA, t)
                * sm(0.15, 0.4, t);
        if (a <= 0.01F) {
            return;
        }
        // The sector line depends on plan.mundo: "terra" and "namek" have their own keys, and any
        // other world uses the generic one.
        MutableComponent setor = tr("terra".equals(s.plan.mundo) ? "setor_terra"
                : "namek".equals(s.plan.mundo) ? "setor_namek" : "setor");
        MutableComponent titulo = tr("alerta");
        MutableComponent contato = tr("contato").m_130946_("  0:00");
        int x = 10;
        int y = bh + 8;
        // The panel is as wide as the widest of its three lines plus 18 px of padding; its height
        // is a fixed 36 for three rows.
        int W = Math.max(font.m_92852_(titulo), Math.max(font.m_92852_(setor), font.m_92852_(contato))) + 18;
        // pisca quatro vezes por segundo, a não ser no modo calmo
        boolean pisca = GalacticCinematicHud.calmo()
                || Math.floorMod((int) Math.floor(t * 4.0F), 2) == 0;
        ChampionsMenuTheme.panel(g, x, y, W, 36, PERIGO, a);
        GalacticCinematicHud.str(g, font, titulo, x + 8, y + 5,
                ChampionsMenuTheme.alpha(pisca ? PERIGO : 0xFFB86A62, a));
        GalacticCinematicHud.str(g, font, setor, x + 8, y + 16, ChampionsMenuTheme.alpha(TEXTO, a));
        GalacticCinematicHud.str(g, font, contato, x + 8, y + 26,
                ChampionsMenuTheme.alpha(OURO, a * (pisca ? 1.0F : 0.6F)));
    }

    /**
     * The window runs from about 2.75 s to 6.75 s; the long literals are those values carried
     * through float rounding.
     */
    private static void estabilidade(GuiGraphics g, Font font, float t, int bh, GalacticCinematicTimeline.Faccao f) {
        float a = sm(2.7499999523162844, 3.049999952316284, t)
                * (1.0F - sm(6.350000190734863, 6.7500001907348635, t));
        if (a <= 0.01F) {
            return;
        }
        // Stability is one minus the crack amount at the rift time, and the text shows
        // round(fr*100); for example, a crack of 0.374 shows "63%".
        float fr = 1.0F - GalacticCinematicTimeline.racha(GalacticOrbitTimeline.tFenda(t));
        // From 6.05 s on, the panel border turns red, the value text becomes the rupture label and
        // the bar is drawn empty.
        boolean rompeu = t >= 6.05F;
        MutableComponent nome = tr("estabilidade");
        MutableComponent ruptura = tr("ruptura");
        int x = 10;
        int y = bh + 8;
        // Width reserves the label plus the wider of "100%" and the rupture label, so the
        // right-aligned value never overlaps the label.
        int W = font.m_92852_(nome) + Math.max(font.m_92895_("100%"), font.m_92852_(ruptura)) + 26;
        ChampionsMenuTheme.panel(g, x, y, W, 30, rompeu ? PERIGO : f.brilho(), a);
        GalacticCinematicHud.str(g, font, nome, x + 8, y + 5, ChampionsMenuTheme.alpha(MUTED, a));
        Component pct = rompeu ? ruptura
                : GalacticCinematicHud.txt(Component.m_237113_(Math.round(fr * 100.0F) + "%"));
        GalacticCinematicHud.str(g, font, pct, x + W - 8 - font.m_92852_(pct), y + 5,
                ChampionsMenuTheme.alpha(rompeu || fr < 0.25F ? PERIGO : TEXTO, a));
        // Below 25% the bar and value switch to the danger colour even before the rupture.
        barra(g, x + 8, y + 18, W - 16, 4, rompeu ? 0.0F : fr, fr < 0.25F ? PERIGO : f.brilho(), a);
    }

    /**
     * Draws a dark track, then a fill of round(w*clamp(fill,0,1)); for example, w=100 and fill
     * 0.374 gives 37 px. A zero width returns before the fill and its 1 px highlight at 22% alpha.
     */
    private static void barra(GuiGraphics g, int x, int y, int w, int h, float fill, int cor, float a) {
        ChampionsMenuTheme.plate(g, x, y, w, h, 1, ChampionsMenuTheme.alpha(0x22323F, a));
        int fw = Math.round(w * Mth.m_14036_(fill, 0.0F, 1.0F));
        if (fw <= 0) {
            return;
        }
        ChampionsMenuTheme.plate(g, x, y, fw, h, 1, ChampionsMenuTheme.alpha(cor, a));
        g.m_280509_(x, y, x + fw, y + 1, ChampionsMenuTheme.alpha(0xFFFFFF, 0.22F * a));
    }

    /**
     * Window from about 6.45 s to 11.44 s in the top-right slot.
     */
    private static void contatos(GuiGraphics g, Font font, int w, float t, int bh, GalacticCinematicTimeline.Faccao f) {
        float a = sm(6.450000190734864, 6.7500001907348635, t)
                * (1.0F - sm(11.139999771118164, 11.439999771118163, t));
        if (a <= 0.01F) {
            return;
        }
        MutableComponent titulo = tr("contatos");
        MutableComponent esq = tr("esquadroes").m_130946_(" 6");
        MutableComponent nave = tr("nave");
        // The count is round(150·ramp 6.35–9.65) + round(30·ramp 6.75–9.55). Each term is rounded
        // on its own, and the total reaches 180 once both ramps end, at 9.65 s.
        int n = Math.round(150.0F * sm(6.350000190734863, 9.650000190734863, t))
                + Math.round(30.0F * sm(6.7500001907348635, 9.550000190734863, t));
        // The ship row exists only for factions whose `nave()` is true and after 7.6 s; it grows
        // the panel from 26 to 37 px.
        boolean temNave = f.nave() && t > 7.6F;
        // The +46 beside the title leaves room for the count, which is drawn at double scale.
        int W = Math.max(font.m_92852_(titulo) + 46, Math.max(font.m_92852_(nave) + 16, font.m_92852_(esq) + 16));
        int x = w - W - 10;
        int y = bh + 8;
        int hh = temNave ? 37 : 26;
        ChampionsMenuTheme.panel(g, x, y, W, hh, f.brilho(), a);
        GalacticCinematicHud.str(g, font, titulo, x + 8, y + 5, ChampionsMenuTheme.alpha(MUTED, a));
        MutableComponent num = GalacticCinematicHud.txt(Component.m_237113_(String.valueOf(n)));
        // The number is drawn at scale 2, so its width is doubled when it is right-aligned.
        GalacticCinematicHud.grande(g, font, num, x + W - 8 - font.m_92852_(num) * 2, y + 4, 2.0F,
                ChampionsMenuTheme.alpha(TEXTO, a), false);
        GalacticCinematicHud.str(g, font, esq, x + 8, y + 15, ChampionsMenuTheme.alpha(MUTED, a * 0.9F));
        if (temNave) {
            // The ship line blinks at 5 Hz between danger and gold unless calm mode is on, and it
            // fades in over 7.6–7.8 s.
            GalacticCinematicHud.str(g, font, nave, x + 8, y + 26,
                    ChampionsMenuTheme.alpha(!GalacticCinematicHud.calmo()
                            && Math.floorMod((int) Math.floor(t * 5.0F), 2) == 1 ? PERIGO : OURO,
                            a * sm(7.599999904632568, 7.7999999046325685, t)));
        }
    }

    private static void destaque(GuiGraphics g, Font font, int w, int h, float t,
                                 GalacticCinematicClient.Sessao s, int bh, GalacticCinematicTimeline.Faccao f) {
        // Window from about 8.9 s to 11.69 s, centred just above the bottom bar.
        float a = sm(8.900000190734863, 9.150000190734863, t)
                * (1.0F - sm(11.389999771118164, 11.689999771118163, t));
        if (a <= 0.01F) {
            return;
        }
        // The roster is picked by plan.faccao. "ginyu" has five names, the first a translated key.
        // "cooler" has four literal names. Any other faction shows one translated elite label.
        boolean ginyu = "ginyu".equals(s.plan.faccao);
        MutableComponent[] nomes = ginyu
                ? new MutableComponent[]{tr("capitao"), lit("JEICE"),
                        lit("BURTER"), lit("RECOOME"), lit("GULDO")}
                : "cooler".equals(s.plan.faccao)
                        ? new MutableComponent[]{lit("COOLER"), lit("SALZA"), lit("NEIZ"), lit("DORE")}
                        : new MutableComponent[]{tr("elite")};
        // Width is 12 plus, for each name, its width plus 14. For example, names of 30 and 40 px
        // give 12+44+54=110, centred at (w−110)/2.
        int larg = 12;
        for (MutableComponent n : nomes) {
            larg += font.m_92852_(n) + 14;
        }
        int x = (w - larg) / 2;
        int y = h - bh - 26;
        ChampionsMenuTheme.panel(g, x, y, larg, 16, f.brilho(), a);
        int xx = x + 10;
        for (int i = 0; i < nomes.length; i++) {
            // cada nome acende na sua vez; no Ginyu, os que já passaram (menos o último)
            // voltam à cor de texto
            float vez = ginyu ? 9.1F + i * 0.42F : 9.05F + i * 0.15F;
            float k = sm(vez, vez + 0.12, t);
            // For Ginyu, each name except the last goes back to text colour 0.42 s after its turn,
            // when the next one lights; the last keeps the highlight.
            boolean acabou = ginyu && t > vez + 0.42F && i < nomes.length - 1;
            // Above the midpoint of its ramp a name takes the highlight, otherwise the muted
            // colour. Alpha 0.35+0.65k keeps unlit names visible at 35%.
            GalacticCinematicHud.str(g, font, nomes[i], xx, y + 4,
                    ChampionsMenuTheme.alpha(k > 0.5F
                            ? (acabou ? TEXTO : f.raio()) : MUTED, a * (0.35F + 0.65F * k)));
            xx += font.m_92852_(nomes[i]) + 14;
        }
    }

    /**
     * Wraps a literal string that is shown as written, not looked up as a translation key.
     */
    private static MutableComponent lit(String s) {
        return GalacticCinematicHud.txt(Component.m_237113_(s));
    }

    // um indicador por boca, aceso a partir do instante em que ela acende
    private static void bocas(GuiGraphics g, Font font, int w, float t, int bh, GalacticCinematicTimeline.Faccao f) {
        // Window from about 11.49 s to 16.1 s; an empty list draws nothing, which also keeps n
        // above zero for the division below.
        float a = sm(11.489999771118164, 11.739999771118164, t) * (1.0F - sm(15.9, 16.1, t));
        if (a <= 0.01F) {
            return;
        }
        List<GalacticOrbit.Boca> lista = GalacticOrbitStage.bocas();
        if (lista.isEmpty()) {
            return;
        }
        MutableComponent titulo = tr("bocas");
        // The panel is at least 96 px wide, or the title width plus 16 if that is larger.
        int W = Math.max(96, font.m_92852_(titulo) + 16);
        int x = w - W - 10;
        int y = bh + 8;
        int n = lista.size(); // largura de cada indicador para caberem todos no painel
        // The indicator width divides the inner width among n slots with 3 px gaps, capped at 10.
        // With W=96 and n=8, (80−21)/8 = 7 px; with n=3 it is capped at 10.
        int pw = Math.min(10, (W - 16 - (n - 1) * 3) / n);
        ChampionsMenuTheme.panel(g, x, y, W, 24, f.brilho(), a);
        GalacticCinematicHud.str(g, font, titulo, x + 8, y + 5, ChampionsMenuTheme.alpha(MUTED, a));
        for (GalacticOrbit.Boca b : lista) {
            boolean on = t >= b.acende;
            // Placement uses b.ordem, not the list position, so an indicator lands inside the
            // panel only when ordem is below n.
            int px = x + 8 + b.ordem * (pw + 3);
            // A lit indicator pulses between 75% and 100% alpha with a sine of 12 times the
            // seconds since it lit; an unlit one stays dark.
            ChampionsMenuTheme.plate(g, px, y + 15, pw, 4, 1,
                    on ? ChampionsMenuTheme.alpha(f.brilho(),
                            a * (0.75F + 0.25F * Mth.m_14031_((t - b.acende) * 12.0F)))
                       : ChampionsMenuTheme.alpha(0x22323F, a));
        }
    }

    // placas com o nome de cada defensor, projetadas na tela a partir da câmera da cena
    private static void placas(GuiGraphics g, Font font, int w, int h, float t,
                               GalacticCinematicClient.Sessao s, GalacticCinematicTimeline.Faccao f) {
        // Plates draw only while the shot active at t has type 7, and only once the cinematic
        // camera has recorded a position.
        if (GalacticOrbitTimeline.planoEm(t).tipo() != 7) {
            return;
        }
        Vec3 cam = GalacticCinematicCamera.ultimaPos();
        if (cam == null) {
            return;
        }
        var mc = Minecraft.m_91087_();
        // base da câmera (frente, direita, cima) para a projeção em perspectiva
        float yaw = (float) Math.toRadians(GalacticCinematicCamera.ultimoYaw());
        float pitch = (float) Math.toRadians(GalacticCinematicCamera.ultimoPitch());
        // Forward follows the yaw/pitch convention where yaw 0 and pitch 0 face +Z. Right is
        // forward crossed with world up, normalised, so it is −X for that heading; up is right
        // crossed with forward.
        Vec3 fw = new Vec3(
                -Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
        Vec3 dir = fw.m_82537_(new Vec3(0, 1, 0)).m_82541_();
        Vec3 cima = dir.m_82537_(fw);
        // th is the tangent of half the vertical FOV, and asp widens the horizontal extent by the
        // screen ratio.
        double th = Math.tan(Math.toRadians(GalacticCinematicCamera.fov() / 2.0F));
        double asp = (double) w / h;
        var defs = s.plan.defensores;
        for (int i = 0; i < defs.size(); i++) {
            var d = defs.get(i);
            // as placas entram escalonadas em grupos de sete
            float t0 = 13.879999F + i % 7 * 0.5605F * 0.5F;
            float a = sm(t0, t0 + 0.14, t);
            if (a <= 0.0F) {
                continue;
            }
            // A defender loaded in the client world is followed live by UUID; otherwise the plan's
            // stored place is used. Either way the anchor is 2.3 blocks up.
            Player p = mc.f_91073_ != null
                    ? mc.f_91073_.m_46003_(d.uuid()) : null;
            Vec3 alvo = (p != null ? p.m_20182_() : d.lugar()).m_82520_(0, 2.3, 0);
            Vec3 rel = alvo.m_82546_(cam);
            // z is depth along forward; points behind or within 0.1 of the camera are skipped,
            // which also avoids dividing by a tiny depth.
            double z = rel.m_82526_(fw);
            if (z <= 0.1) {
                continue;
            }
            // The perspective divide maps to −1..1, then to pixels. A point with rel·dir =
            // z·th·asp lands exactly at x=w. Screen y is negated because it grows downward.
            float x = (float) ((rel.m_82526_(dir) / (z * th * asp) * 0.5 + 0.5) * w);
            float y = (float) ((-rel.m_82526_(cima) / (z * th) * 0.5 + 0.5) * h);
            // Only horizontal culling is done, with a 40 px margin so half-visible plates at the
            // edges still draw.
            if (x < -40 || x > w + 40) {
                continue; // fora do quadro
            }
            MutableComponent nome = GalacticCinematicHud.txt(Component.m_237113_(d.nome()));
            int ww = font.m_92852_(nome);
            // The plate starts 6 px low and rises into place as it fades in.
            float sobe = (1.0F - a) * 6.0F;
            ChampionsMenuTheme.plate(g, (int) (x - ww / 2.0F - 5.0F), (int) (y - 12 + sobe),
                    ww + 10, 12, 3, ChampionsMenuTheme.alpha(0x101B27, 0.88F * a));
            // A 1 px underline in the faction's bright colour, drawn along the plate's bottom
            // edge.
            g.m_280509_((int) (x - ww / 2.0F - 1.0F), (int) (y + sobe - 1.0F),
                    (int) (x + ww / 2.0F + 5.0F), (int) (y + sobe),
                    ChampionsMenuTheme.alpha(f.brilho(), a));
            GalacticCinematicHud.str(g, font, nome, (int) (x - ww / 2.0F), (int) (y - 10 + sobe),
                    ChampionsMenuTheme.alpha(0xFFFFFFFF, a));
        }
        // The heading shows from about 13.73 s to 16 s. It is placed below the full bar height
        // rather than the sampled bh, which this method does not receive.
        float a = sm(13.729999542236328, 13.979999542236328, t) * (1.0F - sm(15.8, 16.0, t));
        if (a > 0.0F) {
            int bh = Math.round(GalacticCinematicHud.alturaFaixas(w, h));
            GalacticCinematicHud.grande(g, font, tr("defensores"), 12, bh + 8, 2.0F,
                    ChampionsMenuTheme.alpha(f.brilho(), a), false);
        }
    }

    // título da invasão sobre uma faixa que se abre no centro da tela
    private static void titulo(GuiGraphics g, Font font, int w, int h, float t,
                               GalacticCinematicClient.Sessao s, GalacticCinematicTimeline.Faccao f) {
        // The title band follows its own track; every sub-timing below is relative to 16.1 s.
        float k = GalacticCinematicTimeline.amostra(GalacticOrbitTimeline.FX_TITULO, t);
        if (k <= 0.003F) {
            return;
        }
        float dt = t - 16.1F;
        // a faixa abre do miolo pras bordas e o nome carimba (escala + tremor)
        float abre = sm(0.0, 0.25, dt);
        float y = h * 0.34F;
        float fh = 50.0F;
        MutableComponent nome = GalacticCinematicHud.txt(Component.m_237115_(
                "gui.dragonminez.invasao.titulo"));
        // Scale fits the title to 82% of the screen width in 0.25 steps, capped at 3. For example,
        // w=480 and a 120 px title give 3.28, which floors to 3.25 and is capped to 3. max(1, …)
        // avoids dividing by zero on empty text.
        float base = Math.min(3.0F, (float) Math.floor(0.82F * w / Math.max(1, font.m_92852_(nome)) * 4.0F) / 4.0F);
        // The stamp starts at 1.25× at dt=0 and eases back to 1× by dt=0.12, while `tremor` shakes
        // it sideways.
        float bate = 1.0F + 0.25F * (1.0F - sm(0.0, 0.12, dt));
        float tre = GalacticCinematicHud.tremor(dt);
        float esc = base * bate;
        // The band is the scaled title width plus 40, multiplied by the 0–0.25 s opening ramp, so
        // it grows from zero outward around the centre.
        int FW = Math.round((font.m_92852_(nome) * base + 40) * abre);
        int x0 = Math.round(w / 2.0F - FW / 2.0F);
        ChampionsMenuTheme.plate(g, x0, Math.round(y - fh / 2.0F), FW, Math.round(fh), 8,
                ChampionsMenuTheme.alpha(0x0A0418, 0.82F * k));
        int linha = ChampionsMenuTheme.alpha(f.brilho(), k);
        // Two accent lines, each 42% of the band width and inset 8 px: one along the top-left edge
        // and one along the bottom-right edge.
        g.m_280509_(x0 + 8, Math.round(y - fh / 2.0F), x0 + 8 + Math.round(FW * 0.42F),
                Math.round(y - fh / 2.0F) + 1, linha);
        g.m_280509_(x0 + FW - 8 - Math.round(FW * 0.42F), Math.round(y + fh / 2.0F) - 1,
                x0 + FW - 8, Math.round(y + fh / 2.0F), linha);
        GalacticCinematicHud.tituloGrande(g, font, nome, w / 2.0F + tre, y - 3.0F,
                base, bate, 0xFFFFFFFF, k, f.brilho());
        // facção e objetivo surgem em seguida, abaixo da faixa
        float a2 = sm(0.25, 0.45, dt);
        float a3 = sm(0.45, 0.65, dt);
        // The faction name key is built from plan.faccao under the invasion prefix.
        GalacticCinematicHud.centrado(g, font, GalacticCinematicHud.txt(Component.m_237115_(
                "gui.dragonminez.invasao." + s.plan.faccao)), w / 2, Math.round(y + fh / 2.0F + 5),
                ChampionsMenuTheme.alpha(f.raio(), k * a2));
        GalacticCinematicHud.centrado(g, font, tr("objetivo").m_130946_("  ·  ")
                .m_7220_(Component.m_237115_("gui.dragonminez.invasao.onda")),
                w / 2, Math.round(y + fh / 2.0F + 17), ChampionsMenuTheme.alpha(0xFFFFFFFF, k * a3));
    }

    /**
     * Key prefix for the breach texts.
     */
    private static MutableComponent rp(String chave) {
        return GalacticCinematicHud.txt(Component.m_237115_("gui.dragonminez.invasao.rompe." + chave));
    }

    /**
     * Key prefix for the rupture texts shared by the alert panel and the breach banner.
     */
    private static MutableComponent rm(String chave) {
        return GalacticCinematicHud.txt(Component.m_237115_("gui.dragonminez.invasao.rompimento." + chave));
    }

    // as mesmas peças do orbital, outra face: alerta vermelho, contagem regressiva de
    // contatos e o banner da fase 2. Não há painel de estabilidade.
    static void drawRompe(GuiGraphics g, GalacticCinematicClient.Sessao s, float t) {
        var mc = Minecraft.m_91087_();
        if (mc.f_91066_.f_92062_) {
            return;
        }
        int w = mc.m_91268_().m_85445_();
        int h = mc.m_91268_().m_85446_();
        // As in `draw`, this setting gates only speed lines, flash and inversion.
        boolean efeitos = ConfigManager.getUserConfig().getCinematicScreenEffects();
        GalacticCinematicTimeline.Faccao f = s.faccao;
        Font font = mc.f_91062_;

        float esc = GalacticCinematicTimeline.amostra(GalacticOrbitTimeline.FX_ROMPE_ESCURO, t);
        if (esc > 0.01F) {
            GalacticCinematicHud.vinheta(g, w, h, esc);
        }
        if (efeitos) {
            // A single speed-line burst around 1.19–2.0 s.
            float lv = GalacticCinematicHud.trilha(t, 1.19F, 1.22F, 2.0F, 1.0F);
            if (lv > 0.01F && FightCamera.speedLinesOn()) {
                GalacticCinematicHud.linhas(g, w, h, lv, (int) Math.floor(t / 0.05F));
            }
            float cl = GalacticCinematicTimeline.amostra(GalacticOrbitTimeline.FX_ROMPE_CLARAO, t)
                    * ChampionsFlash.k();
            if (cl > 0.003F) {
                g.m_280509_(0, 0, w, h, ChampionsMenuTheme.alpha(0xFF000000
                        | GalacticCinematicHud.mistura(0xFFFFFF, f.brilho(), 0.4F),
                        Math.min(1.0F, cl)));
            }
            if (GalacticCinematicTimeline.amostra(GalacticOrbitTimeline.FX_ROMPE_IMPACTO, t) > 0.5F
                    && ChampionsFlash.claimFrame()) {
                g.m_280262_();
                GalacticCinematicHud.inverter(w, h);
            }
        }

        int bh = Math.round(GalacticCinematicHud.alturaFaixas(w, h)
                * GalacticCinematicTimeline.amostra(GalacticOrbitTimeline.FX_ROMPE_BARRAS, t));
        if (bh > 0) {
            g.m_280509_(0, 0, w, bh, 0xFF000000);
            g.m_280509_(0, h - bh, w, h, 0xFF000000);
        }

        // The alert track is multiplied by a 0.05–0.25 s ramp. The blink flag is computed outside
        // the panel branch with the same 4 Hz rule as the orbit alert.
        float a = GalacticCinematicTimeline.amostra(GalacticOrbitTimeline.FX_ROMPE_ALERTA, t) * sm(0.05, 0.25, t);
        boolean pisca = GalacticCinematicHud.calmo()
                || Math.floorMod((int) Math.floor(t * 4.0F), 2) == 0;
        if (a > 0.01F) {
            MutableComponent alerta = rm("alerta");
            MutableComponent caiu = rm("caiu");
            MutableComponent desce = rp("desce");
            int x = 10;
            int y = bh + 8;
            // Width is the widest of the three lines plus 18, mirroring the orbit alert.
            int W = Math.max(font.m_92852_(alerta), Math.max(font.m_92852_(caiu), font.m_92852_(desce))) + 18;
            ChampionsMenuTheme.panel(g, x, y, W, 36, PERIGO, a);
            GalacticCinematicHud.str(g, font, alerta, x + 8, y + 5,
                    ChampionsMenuTheme.alpha(pisca ? PERIGO : 0xFFB86A62, a));
            GalacticCinematicHud.str(g, font, caiu, x + 8, y + 16, ChampionsMenuTheme.alpha(TEXTO, a));
            // The descent line blinks only before 1.2 s and stays steady afterward.
            GalacticCinematicHud.str(g, font, desce, x + 8, y + 26,
                    ChampionsMenuTheme.alpha(OURO, a * (t >= 1.2F || pisca ? 1.0F : 0.6F)));
        }

        // The countdown panel shows from about 0.2 s to 8.25 s.
        float ac = sm(0.2, 0.45, t) * (1.0F - sm(7.85, 8.25, t));
        if (ac > 0.01F) {
            // The count drops from 180 to 0 across 3.4–7.4 s. At 0 the panel border and number
            // switch to the danger colour.
            int n = Math.round(180.0F * (1.0F - sm(3.400000047683716, 7.400000047683716, t)));
            MutableComponent contatos = rp("contatos");
            MutableComponent num = GalacticCinematicHud.txt(Component.m_237113_(String.valueOf(n)));
            // The +46 leaves room for the right-aligned count at normal scale.
            int W = font.m_92852_(contatos) + 46;
            int x = w - W - 10;
            int y = bh + 8;
            ChampionsMenuTheme.panel(g, x, y, W, 16, n == 0 ? PERIGO : f.brilho(), ac);
            GalacticCinematicHud.str(g, font, contatos, x + 8, y + 5, ChampionsMenuTheme.alpha(MUTED, ac));
            GalacticCinematicHud.str(g, font, num, x + W - 8 - font.m_92852_(num), y + 5,
                    ChampionsMenuTheme.alpha(n == 0 ? PERIGO : TEXTO, ac));
        }

        float k = GalacticCinematicTimeline.amostra(GalacticOrbitTimeline.FX_ROMPE_TITULO, t);
        if (k > 0.003F) {
            // a mesma faixa e o mesmo carimbo do título orbital, a partir de 8.3
            float dt = t - 8.3F;
            float abre = sm(0.0, 0.25, dt);
            float y = h * 0.36F;
            float fh = 46.0F;
            MutableComponent fase2 = rp("fase2");
            // The subtitle key follows plan.mundo like the orbit sector line, falling back to the
            // generic key.
            MutableComponent desceu = rp("terra".equals(s.plan.mundo) ? "desceu_terra"
                    : "namek".equals(s.plan.mundo) ? "desceu_namek" : "desceu");
            // Scale fits the headline to half the screen width in 0.25 steps, capped at 4. For
            // example, w=400 and a 50 px headline give 4.0 exactly.
            float base = Math.min(4.0F, (float) Math.floor(
                    0.5F * w / Math.max(1, font.m_92852_(fase2)) * 4.0F) / 4.0F);
            float bate = 1.0F + 0.25F * (1.0F - sm(0.0, 0.12, dt));
            float tre = GalacticCinematicHud.tremor(dt);
            float e = base * bate;
            // The band covers the wider of the scaled headline and the unscaled subtitle, plus 48,
            // scaled by the opening ramp.
            int FW = Math.round((Math.max(font.m_92852_(fase2) * base, font.m_92852_(desceu)) + 48) * abre);
            int x0 = Math.round(w / 2.0F - FW / 2.0F);
            // rótulo de alerta logo acima da faixa
            GalacticCinematicHud.centrado(g, font, rm("alerta"), w / 2, Math.round(y - fh / 2.0F - 12),
                    ChampionsMenuTheme.alpha(PERIGO, k));
            ChampionsMenuTheme.plate(g, x0, Math.round(y - fh / 2.0F), FW, Math.round(fh), 8,
                    ChampionsMenuTheme.alpha(0x0A0418, 0.82F * k));
            int linha = ChampionsMenuTheme.alpha(f.brilho(), k);
            g.m_280509_(x0 + 8, Math.round(y - fh / 2.0F), x0 + 8 + Math.round(FW * 0.42F),
                    Math.round(y - fh / 2.0F) + 1, linha);
            g.m_280509_(x0 + FW - 8 - Math.round(FW * 0.42F), Math.round(y + fh / 2.0F) - 1,
                    x0 + FW - 8, Math.round(y + fh / 2.0F), linha);
            GalacticCinematicHud.tituloGrande(g, font, fase2, w / 2.0F + tre, y + 2.0F,
                    base, bate, 0xFFFFFFFF, k, f.brilho());
            float a2 = sm(0.25, 0.45, dt);
            float a3 = sm(0.45, 0.65, dt);
            GalacticCinematicHud.centrado(g, font, desceu, w / 2, Math.round(y + fh / 2.0F + 5),
                    ChampionsMenuTheme.alpha(f.raio(), k * a2));
            GalacticCinematicHud.centrado(g, font, rp("objetivo"), w / 2, Math.round(y + fh / 2.0F + 17),
                    ChampionsMenuTheme.alpha(0xFFFFFFFF, k * a3));
        }

        // The skip hint shows from 0.6 s to about 10.3 s, placed as in `draw`.
        float ap = sm(0.6, 1.2, t) * (1.0F - sm(9.9, 10.3, t));
        if (ap > 0.0F) {
            MutableComponent hint = GalacticCinematicHud.txt(Component.m_237110_(
                    "gui.dragonminez.invasao.pular", Minecraft.m_91087_().f_91066_.f_92090_.m_90863_()));
            GalacticCinematicHud.str(g, font, hint, w - font.m_92852_(hint) - 12,
                    h - Math.max(12, bh / 2 + 4),
                    ChampionsMenuTheme.alpha(0xFF9AA3B2, ap * 0.9F));
        }
    }
}
