/*
 * Client-only HUD pass that runs after the game GUI renders and draws a centred announcement card,
 * then a hint when a managed item is near the player. The package-level methods aviso,
 * avisoAtrasado and desejo fill the shared static records atual and proximo, each stamped with
 * absolute start and end times in milliseconds. Each render event first checks the fall timeline
 * and posts a CAIU card once per fall. It then promotes a due proximo into atual, draws atual
 * while the current time is before its end, and finally draws the hint.
 */
package com.dragonminez.champions.esferas;

import com.dragonminez.champions.client.ChampionsOverlayFrame;
import com.dragonminez.champions.client.OverlayPacking;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.gui.character.util.ChampionsTitleText;
import com.dragonminez.client.util.FadeAlpha;

import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class EsferasHud {

    private EsferasHud() {}

    /**
     * Card kinds; each picks a lifetime in aviso and a title, subtitle and colour in cartao.
     */
    enum Cartao { AVISO, CAIU, PEGOU, DESEJO, PEDRA }

    /**
     * de and ate are absolute millisecond timestamps bounding the display; numero means countdown
     * seconds for AVISO, a count for PEGOU and DESEJO, and remaining milliseconds for PEDRA.
     */
    private record Aviso(Cartao c, long numero, String texto, int extra, long de, long ate) {}

    /**
     * The card being shown; every new aviso or desejo replaces it outright, so only one card
     * exists at a time.
     */
    private static Aviso atual;
    /**
     * At most one pending card; a second avisoAtrasado before promotion overwrites the first.
     */
    private static Aviso proximo;
    /**
     * Latch so the CAIU card fires once per fall; cleared while no fall is running.
     */
    private static boolean anunciouQueda;

    static void aviso(Cartao c, long numero, String texto, int extra) {
        long now = Util.m_137550_();
        long dur = switch (c) {
            case AVISO -> 6000L;
            case CAIU -> 4500L;
            case PEGOU -> 2600L;
            case DESEJO -> 4200L;
            case PEDRA -> 5000L;
        };
        atual = new Aviso(c, numero, texto, extra, now, now + dur);
    }

    /**
     * Only schedules the card: it starts atrasoMs from now, lasts 5 s, and does not touch atual
     * until desenhar promotes it.
     */
    static void avisoAtrasado(Cartao c, long numero, long atrasoMs) {
        long now = Util.m_137550_();
        proximo = new Aviso(c, numero, "", 0, now + atrasoMs, now + atrasoMs + 5000L);
    }

    /**
     * Wishes arriving within 3 s of the first card's start merge into one numbered list: "A", then
     * "B" gives n=2 and "1. A\n2. B", and "C" gives "1. A\n2. B\n3. C". The merged card keeps the
     * first start time and colour, and its end moves to now + 4.2 s.
     */
    static void desejo(String nome, int cor) {
        long now = Util.m_137550_();
        if (atual != null && atual.c() == Cartao.DESEJO
                && now - atual.de() < 3000L && now < atual.ate()) {
            // The max guard makes a card whose numero is 0 count as one entry, so the next entry
            // is numbered 2.
            long n = Math.max(1L, atual.numero()) + 1L;
            String texto = (atual.numero() <= 1L ? "1. " + atual.texto() : atual.texto())
                    + "\n" + n + ". " + nome;
            atual = new Aviso(Cartao.DESEJO, n, texto, atual.extra(), atual.de(), now + 4200L);
        } else {
            atual = new Aviso(Cartao.DESEJO, 1, nome, cor, now, now + 4200L);
        }
    }

    /** H:MM:SS */
    static String relogio(long msRestantes) {
        // Negative input clamps to zero; 3,725,000 ms gives 3725 s, which formats as "1:02:05".
        long s = Math.max(0L, msRestantes / 1000L);
        return String.format("%d:%02d:%02d", s / 3600L, (s / 60L) % 60L, s % 60L);
    }

    @SubscribeEvent
    public static void desenhar(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.m_91087_();
        // Nothing is drawn, and no state advances, without a player or while the overlay frame is
        // hidden.
        if (mc.f_91074_ == null || !ChampionsOverlayFrame.visible()) return;
        long now = Util.m_137550_();

        double t = EsferasCliente.tQueda();
        // A negative tQueda means no fall is running; clearing the latch lets the next fall
        // announce again.
        if (t < 0) {
            anunciouQueda = false;
        } else if (!anunciouQueda && EsferasCliente.queda != null
                && t >= EsferasLinhaTempo.pouso(6, EsferasCliente.queda.duracaoMs() / 1000.0) + 0.3) {
            anunciouQueda = true;
            aviso(Cartao.CAIU, 7, "", 0);
        }

        // Promotion happens before drawing, so a delayed card replaces whatever is showing on the
        // first frame at or after its start.
        if (proximo != null && now >= proximo.de()) {
            atual = proximo;
            proximo = null;
        }

        GuiGraphics g = event.getGuiGraphics();
        int sw = mc.m_91268_().m_85445_();
        int sh = mc.m_91268_().m_85446_();

        // An expired card is not cleared, only skipped.
        if (atual != null && now < atual.ate()) {
            cartao(g, sw, sh, now);
        }
        dica(g, sw, sh, mc);
    }

    /* ---------- carta de centro ---------- */

    private static void cartao(GuiGraphics g, int sw, int sh, long now) {
        Aviso av = atual;
        // entrar ramps from 0 to 1 over 280 ms after the start, sair falls over the last 400 ms,
        // and the smaller value fades everything. For example, 100 ms in gives about 0.36.
        float entrar = Math.min(1f, (now - av.de()) / 280f);
        float sair = Math.min(1f, (av.ate() - now) / 400f);
        float vis = Math.min(entrar, sair);

        MutableComponent titulo;
        MutableComponent sub;
        int cor;
        switch (av.c()) {
            case AVISO -> {
                titulo = Component.m_237115_("gui.dragonminez.esferas.aviso_titulo");
                // Countdown: numero seconds minus whole elapsed seconds, floored at 0; numero 30
                // with 4.5 s elapsed shows 26.
                long sobra = Math.max(0L, av.numero() - (now - av.de()) / 1000L);
                sub = Component.m_237110_("namek".equals(av.texto())
                                ? "gui.dragonminez.esferas.aviso_sub_namek"
                                : "gui.dragonminez.esferas.aviso_sub", sobra);
                cor = 0xF0A23C;
            }
            case CAIU -> {
                titulo = Component.m_237115_(EsferasCliente.queda != null
                        && "dragonminez:namek".equals(EsferasCliente.queda.dimensao())
                        ? "gui.dragonminez.esferas.caiu_titulo_namek"
                        : "gui.dragonminez.esferas.caiu_titulo");
                sub = Component.m_237115_("gui.dragonminez.esferas.caiu_sub");
                cor = 0xF0A23C;
            }
            case PEGOU -> {
                titulo = Component.m_237110_(av.numero() == 1
                        ? "gui.dragonminez.esferas.pegou_uma"
                        : "gui.dragonminez.esferas.pegou_titulo", av.numero());
                sub = Component.m_237110_("gui.dragonminez.esferas.pegou_sub", av.extra());
                cor = 0xFFB347;
            }
            case DESEJO -> {
                titulo = Component.m_237115_(av.numero() >= 2
                        ? "gui.dragonminez.esferas.desejos_titulo"
                        : "gui.dragonminez.esferas.desejo_titulo");
                sub = Component.m_237113_(av.texto());
                // An extra of 0 selects the default gold colour.
                cor = av.extra() == 0 ? 0xFFC24A : av.extra();
            }
            default -> {
                titulo = Component.m_237115_("gui.dragonminez.esferas.pedra_titulo");
                sub = Component.m_237110_("gui.dragonminez.esferas.pedra_sub",
                        relogio(av.numero() - (now - av.de())));
                cor = 0xB9BCBE;
            }
        }

        Font font = Minecraft.m_91087_().f_91062_;
        // Usable width is the screen less 16 px, but never below 120.
        int maxTxt = Math.max(120, sw - 16);

        float titleScale = 2f;
        // Shrinks the title from scale 2 in steps of 0.25 until it fits with 28 px padding; it
        // stops at 1 even if still too wide.
        while (titleScale > 1f
                && ChampionsTitleText.width(font, titulo, titleScale) + 28 > maxTxt) {
            titleScale -= 0.25f;
        }

        List<FormattedCharSequence> linhas =
                font.m_92923_(ChampionsMenuTheme.clean(sub), maxTxt - 28);

        int largura = 0;
        for (FormattedCharSequence line : linhas) {
            largura = Math.max(largura, font.m_92724_(line));
        }
        // Width is the wider of title and longest wrapped line plus padding, capped at maxTxt;
        // height is 34 plus 10 per line.
        int w = Math.min(maxTxt, Math.max(ChampionsTitleText.width(font, titulo, titleScale), largura) + 28);
        int h = 34 + linhas.size() * 10;
        // Requested at horizontal centre, 20% down; a null box means the frame refused space and
        // the card is skipped this frame.
        OverlayPacking.Box box = ChampionsOverlayFrame.placeLate(
                "esferas_cartao", w, h, (sw - w) / 2, Math.round(sh * 0.20f));
        if (box == null) return;

        // CAIU and DESEJO start at 1.08 scale and settle to 1 as entrar reaches 1.
        float pulso = (av.c() == Cartao.CAIU || av.c() == Cartao.DESEJO)
                ? 1f + 0.08f * (1f - entrar) : 1f;
        g.m_280168_().m_85836_();
        // The origin moves to the box's top centre, so all coordinates below are relative to the
        // centre; the transform is restored at the end of the method.
        g.m_280168_().m_252880_(box.x() + box.width() / 2f, box.y(), 0f);
        g.m_280168_().m_85841_(pulso, pulso, 1f);

        int edge = 0xFF000000 | cor;
        ChampionsMenuTheme.plate(g, -w / 2, 0, w, h, 5,
                ChampionsMenuTheme.alpha(0x0A1018, 0.72f * vis));

        // Two short accent strokes in the card colour, on the top-left and bottom-right edges.
        g.m_280509_(-w / 2 + 8, 0, -w / 2 + 40, 1, ChampionsMenuTheme.alpha(edge, vis));
        g.m_280509_(w / 2 - 40, h - 1, w / 2 - 8, h, ChampionsMenuTheme.alpha(edge, vis));

        ChampionsTitleText.titleCentered(g, titulo, 0f, 7f, 0xFFF7EC, vis,
                titleScale, cor);

        // Lines start at y 30, 10 px apart, which matches the 34 + 10 per line height.
        int y = 30;
        for (FormattedCharSequence line : linhas) {
            g.m_280364_(font, line, 0, y, FadeAlpha.text(0xE4EDF3, vis));
            y += 10;
        }
        g.m_280168_().m_85849_();
    }

    /* ---------- dica de esfera no chão ---------- */

    private static void dica(GuiGraphics g, int sw, int sh, Minecraft mc) {
        // Takes the first entity in iteration order that EsferasMundoFx.gerenciada accepts and
        // whose distance value is below 9.0; later matches are ignored even if closer.
        ItemEntity proxima = null;
        for (Entity e : mc.f_91073_.m_104735_()) {
            if (e instanceof ItemEntity ie && EsferasMundoFx.gerenciada(ie)
                    && ie.m_20280_(mc.f_91074_) < 9.0) {
                proxima = ie;
                break;
            }
        }
        if (proxima == null) return;

        int n = EsferasMundoFx.estrelas(proxima);
        // A one-star sphere uses a separate singular key.
        MutableComponent msg = n == 1
                ? Component.m_237115_("gui.dragonminez.esferas.encostar_uma")
                : Component.m_237110_("gui.dragonminez.esferas.encostar", n);
        // 16 px padding around the text; the hint sits 78 px above the bottom edge.
        int w = mc.f_91062_.m_92852_(msg) + 16;
        OverlayPacking.Box box = ChampionsOverlayFrame.placeLate(
                "esferas_dica", w, 14, (sw - w) / 2, sh - 78);
        if (box == null) return;
        ChampionsMenuTheme.plate(g, box.x(), box.y(), w, 14, 3, 0xB8081018);
        // Accent bar along the bottom edge, at most 24 px wide and narrower on small boxes.
        g.m_280509_(box.x() + 3, box.y() + 13, box.x() + 3 + Math.min(24, w - 6),
                box.y() + 14, 0xFFF0A23C);
        g.m_280653_(mc.f_91062_, ChampionsMenuTheme.clean(msg),
                box.x() + w / 2, box.y() + 3, 0xFFFFD28A);
    }
}
