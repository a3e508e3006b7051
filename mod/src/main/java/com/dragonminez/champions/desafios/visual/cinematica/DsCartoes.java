/*
 * Draws cinematic cards over the fight screen. desenhar reads the current run state from DsCliente
 * on each call, chooses a layout from the card type string and animates it from the tick u within
 * a card of length dur. The alpha rises over the first 5 ticks and falls over the last 7; the same
 * entrance value widens plates, slides panels in and shrinks an enlarged title down to scale. Text
 * comes from translation keys built from the run's theme, mutators, wave and boss name; an unknown
 * type draws nothing.
 */
package com.dragonminez.champions.desafios.visual.cinematica;

import com.dragonminez.champions.desafios.cliente.DsCliente;
import com.dragonminez.champions.desafios.cliente.DsEstado;
import com.dragonminez.champions.desafios.visual.hud.DsPecas;
import com.dragonminez.champions.fight.client.FightScreen;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Cartões de cinemática pintados sobre a tela de luta, com a paleta de {@link DsPecas} e as placas
 * de {@link ChampionsMenuTheme}.
 */
@OnlyIn(Dist.CLIENT)
public final class DsCartoes {

    private DsCartoes() {
    }

    /** Traduz a chave via {@link DsPecas}. */
    public static MutableComponent t(String chave, Object... args) {
        return DsPecas.t(chave, args);
    }

    /** Subida suave do alfa nos primeiros 5 tiques. */
    private static float entrada(float u) {
        // Dividing by 5 feeds DsPecas.sai a value from 0 to 1 across ticks 0 to 5; for example u =
        // 2.5 gives sai(0.5).
        return DsPecas.sai(u / 5f);
    }

    /** Alfa do cartão: entra com {@link #entrada}, some nos últimos 7 tiques. */
    private static float alfa(float u, float dur) {
        // The fade-out term is (dur - u) / 7 clamped to 0..1. With dur = 60: at u = 53 or earlier
        // it is 1, so the entrance governs; at u = 56 it is about 0.57; from u = 60 it is 0.
        return Math.min(entrada(u), Math.max(0f, Math.min(1f, (dur - u) / 7f)));
    }

    /** Pinta o cartão {@code tipo}. */
    public static void desenhar(GuiGraphics g, int w, int h, String tipo, float u, float dur, int cor) {
        // The state is read fresh on every frame, so a card follows live changes while it is on
        // screen.
        DsEstado e = DsCliente.estado();
        float a = alfa(u, dur);
        float en = entrada(u);
        // With en at 0 the title is drawn at 1.25 times its scale, and at 1.0 times once en
        // reaches 1.
        float soco = 1f + 0.25f * (1f - en); // o título entra MAIOR (≤ +25%) e desce à escala
        switch (tipo) {
            case "titulo", "titulo_curto" -> {
                boolean curto = tipo.equals("titulo_curto");
                // An empty or null theme falls back to the arena name, which then forms the key,
                // e.g. "dsc.ls." + arena.
                String tema = (e.tema() != null && !e.tema().isEmpty()) ? e.tema() : e.arena();
                // título e subtítulo vêm das chaves do tema da corrida
                Component topo = e.rift() ? t("dsv.cartao.rift_tier", DsPecas.romano(e.tier()))
                    : t("dsv.cartao.ls");
                Component titulo = t((e.rift() ? "dsc.rift." : "dsc.ls.") + tema);
                String chaveSub = (e.rift() ? "dsc.rift." : "dsc.ls.") + tema + ".sub";
                // A rift subtitle is shown only when I18n reports its ".sub" key; otherwise sub
                // stays null and no line is drawn.
                Component sub = e.rift()
                    ? (I18n.m_118936_(chaveSub) ? t(chaveSub) : null)
                    : t("dsv.cartao.ls_sub", e.total());
                float cy = curto ? h * 0.20f : h * 0.36f;
                float k = curto ? 2f : 3f;
                // Width is the title's width times k plus 60, at least 220 and at most w - 40,
                // then scaled by en. Example: w = 480, title 80 px, k = 3 gives 300; at en = 0.5
                // the plate is 150 wide.
                int pw = Math.round(Math.min(w - 40, Math.max(220, DsPecas.fonte().m_92852_(titulo) * k + 60))
                    * en);
                int ph = curto ? 44 : 62;
                float py = cy - ph / 2f;
                // OR-ing 0xFF000000 makes the colour opaque; the fade is applied through the
                // separate alpha argument.
                DsPecas.placa(g, (w - pw) / 2, Math.round(py), pw, ph, 7, 0xFF000000 | cor, a * 0.92f);
                FightScreen.label(g, topo, w / 2f, py + 8f, 1f, 0x8C9DAC, -1, a);
                FightScreen.title(g, titulo, w / 2f, py + ph / 2f + (curto ? 2 : 1), k, soco,
                    cor, 0x0A0F16, a, w - 60);
                if (sub != null) {
                    FightScreen.label(g, sub, w / 2f, py + ph - 9f, 1f, 0xE4EDF3, -1, a);
                }
                // Mutadores: até 2 pílulas embaixo da placa.
                int n = Math.min(2, e.mutadores().size());
                for (int i = 0; i < n; i++) {
                    // Mutator i starts at tick 10 + 5i and eases over 8 ticks, so the second pill
                    // appears 5 ticks after the first; a pill is skipped while its eased value is
                    // not positive.
                    float ui = DsPecas.sai((u - 10f - i * 5f) / 8f);
                    if (ui <= 0f) continue;
                    Component m = t("dsc.mut." + e.mutadores().get(i));
                    int mw = DsPecas.fonte().m_92852_(m) + 22;
                    // A single pill is centred; with two, the first ends 3 px left of centre and
                    // the second starts 3 px right. The (1 - ui) * 60 term slides each pill in
                    // from 60 px to the right.
                    int mx = Math.round(w / 2f + (n == 1 ? -mw / 2f : (i == 0 ? -mw - 3 : 3f))
                        + (1f - ui) * 60f);
                    int my = Math.round(py + ph + 4);
                    ChampionsMenuTheme.plate(g, mx, my, mw, 14, 3, DsPecas.a(0x1A2733, 0.95f * a * ui));
                    g.m_280509_(mx + 3, my + 13, mx + mw - 3, my + 14, DsPecas.a(0xFFB547, a * ui));
                    DsPecas.losango(g, mx + 8, my + 7, 3, DsPecas.a(0xFFB547, a * ui), true);
                    DsPecas.texto(g, m, mx + 15, my + 3, 0xFFE4EDF3, a * ui);
                }
            }
            case "onda", "ultimo" -> {
                // Última onda: ouro + subtítulo com o chefe.
                boolean ultimo = tipo.equals("ultimo") || (e.indice() + 1 >= e.total() && e.total() > 0);
                Component titulo = ultimo ? t("dsv.cartao.ultimo")
                    : t("dsv.anuncio.onda", e.indice() + 1);
                Component topo = t("dsv.cartao.ls");
                float cy = h * 0.38f;
                int cc = ultimo ? 0xFFB547 : cor;
                // Fixed 260 px width, capped to w - 40 and grown by en.
                int pw = Math.round(Math.min(w - 40, 260) * en);
                DsPecas.placa(g, (w - pw) / 2, Math.round(cy - 26), pw, 50, 7, 0xFF000000 | cc, a * 0.9f);
                FightScreen.label(g, topo, w / 2f, cy - 18f, 1f, 0x8C9DAC, -1, a);
                FightScreen.title(g, titulo, w / 2f, cy + 2f, 3f, soco, cc, 0x0A0F16, a, w - 60);
                if (ultimo) {
                    // chefeNome is itself used as a translation key; a null or empty name falls
                    // back to a generic boss key.
                    Component nome = (e.chefeNome() != null && !e.chefeNome().isEmpty())
                        ? t(e.chefeNome()) : t("dsv.cartao.ultimo.chefe");
                    FightScreen.label(g, t("dsv.cartao.ultimo.sub", nome), w / 2f, cy + 18f,
                        1f, 0xE4EDF3, -1, a);
                }
            }
            case "chefe", "guardiao", "minichefe" -> {
                Component rotulo = t("dsv.cartao." + tipo);
                Component nome = (e.chefeNome() != null && !e.chefeNome().isEmpty())
                    ? t(e.chefeNome()) : t("dsv.cartao.chefe.desconhecido");
                // ct is built even when chefeNome is null, but the null check below prevents
                // looking it up.
                String ct = e.chefeNome() + ".titulo";
                Component titulo = (e.chefeNome() != null && I18n.m_118936_(ct))
                    ? t(ct) : null;
                int cc = tipo.equals("chefe") ? 0xEBC568 : tipo.equals("guardiao") ? 0x94CFE2 : 0xFFB547;
                // placa que desliza da esquerda, na parte de baixo da tela
                float x0 = w * 0.08f + (1f - en) * -40f;
                float cy = h * 0.68f;
                // Width is three times the name's width plus 40, at least 200 and at most 60% of
                // the screen.
                int pw = Math.round(Math.min(w * 0.6f, Math.max(200, DsPecas.fonte().m_92852_(nome) * 3f + 40)));
                ChampionsMenuTheme.plate(g, Math.round(x0), Math.round(cy - 22), pw, 46, 8,
                    DsPecas.a(0x0B121A, 0.88f * a));
                g.m_280509_(Math.round(x0) + 8, Math.round(cy - 22), Math.round(x0) + pw - 6,
                    Math.round(cy - 21), DsPecas.a(0xFF000000 | cc, a));
                // The bottom accent grows with en, up to 70% of the panel width.
                g.m_280509_(Math.round(x0), Math.round(cy + 23), Math.round(x0) + Math.round(pw * en * 0.7f),
                    Math.round(cy + 24), DsPecas.a(0xFF000000 | cc, 0.8f * a));
                // Labels are drawn centred on the given x, so adding half the text width
                // left-aligns them at x0 + 12.
                FightScreen.label(g, rotulo, x0 + 12 + DsPecas.fonte().m_92852_(rotulo) / 2f, cy - 14f,
                    1f, cc, -1, a);
                int nw = Math.round(DsPecas.fonte().m_92852_(nome) * 2.5f);
                FightScreen.title(g, nome, x0 + 12 + nw / 2f, cy + 2f, 2.5f, soco, cc,
                    0x0A0F16, a, pw - 24);
                if (titulo != null) {
                    FightScreen.label(g, titulo, x0 + 12 + DsPecas.fonte().m_92852_(titulo) / 2f,
                        cy + 16f, 1f, 0xE4EDF3, -1, a);
                }
            }
            case "fase" -> {
                // The phase index is shown from 1; Math.max keeps both numbers at least 1, so
                // chefeFase 1 of 3 reads 2 of 3, and zero counts read 1 of 1.
                Component c = t("dsv.cartao.fase", Math.max(1, e.chefeFase() + 1),
                    Math.max(1, e.chefeFases()));
                FightScreen.title(g, c, w / 2f, h * 0.3f, 2f, soco,
                    0xFFF4D6, 0x0A0F16, a, w - 60);
            }
            case "vitoria" -> {
                Component c = t(e.rift() ? "dsv.cartao.vitoria" : "dsv.cartao.vitoria_ls");
                Component sub = t(e.rift() ? "dsv.cartao.vitoria.sub" : "dsv.cartao.vitoria_ls.sub");
                float cy = h * 0.28f;
                FightScreen.title(g, c, w / 2f, cy, 3.5f, soco,
                    0xEBC568, 0x0A0F16, a, w - 60);
                FightScreen.label(g, sub, w / 2f, cy + 20f, 1f, 0xE4EDF3, -1, a);
                // The MVP line is drawn only for non-rift runs with a recorded MVP, only when a
                // connection exists and only for a player found in its player list.
                String mvp = DsCinema.mvp();
                if (!e.rift() && !mvp.isEmpty()) {
                    PlayerInfo info = Minecraft.m_91087_().m_91403_() == null ? null
                        : Minecraft.m_91087_().m_91403_().m_104949_(UUID.fromString(mvp));
                    if (info != null) {
                        // The name fades in from tick 12 over 8 ticks, after the title.
                        FightScreen.label(g, t("dsv.cartao.mvp", info.m_105312_().getName()),
                            w / 2f, cy + 32f, 1f, 0xFFD54A, -1,
                            a * DsPecas.sai((u - 12f) / 8f));
                    }
                }
            }
            case "derrota" -> {
                Component c = t(e.rift() ? "dsv.cartao.derrota.rift" : "dsv.cartao.derrota.ls");
                float cy = h * 0.40f;
                // The defeat title starts only 10% larger instead of 25%.
                FightScreen.title(g, c, w / 2f, cy, 3f, 1f + 0.1f * (1f - en),
                    0xE86A5A, 0x0A0F16, a, w - 60);
                FightScreen.label(g, t("dsv.cartao.derrota.sub"), w / 2f, cy + 18f,
                    1f, 0x8C9DAC, -1, a);
            }
            default -> {
            }
        }
    }
}
