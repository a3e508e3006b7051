/*
 * Draws the mental-training HUD on the client and reports the screen space it takes so other
 * overlays can pack around it. desenhar is the paint entry: outside the fight phase it shows only
 * the villain's speech line, and in the fight it stacks the villain card, the optional objective
 * block and one strike-warning or defence-window strip, then draws the focus bar, the speech and
 * the exit hint. areas and pilhaFundo recompute the same stack height through alturaPilha, so both
 * must change together with desenhar. Timed elements read the cue list from TreinoMentalCliente
 * and compare each cue's arrival tick with the current tick to decide whether it is shown and how
 * faded it is. MANCHETES is a separate painter for the fight screen's combat headlines.
 */
package com.dragonminez.champions.treinamentomental.menu;

import com.dragonminez.champions.client.ChampionsCinematicClientState;
import com.dragonminez.champions.client.ChampionsOverlayFrame;
import com.dragonminez.champions.client.GalacticInvasionHud;
import com.dragonminez.champions.client.OverlayPacking;
import com.dragonminez.champions.fight.client.FightScreen;
import com.dragonminez.champions.treinamentomental.cliente.TreinoMentalCliente;
import com.dragonminez.champions.treinamentomental.comum.TmFase;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.gui.character.util.ChampionsTitleText;
import com.dragonminez.client.gui.hud.TabListGate;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.gui.overlay.ForgeGui;

/**
 * HUD do treino mental durante a luta: card do vilão (vida, postura, TP pendente, tempo, multiplicador diário,
 * desafio), objetivo/escudo/contagem, aviso do golpe em curso ou abertura de defesa, barra de foco, fala do vilão
 * e a dica de saída.
 */
@OnlyIn(Dist.CLIENT)
public final class HudTreinoMental {

    /** Paleta do HUD; a cor do vilão entra como cor de ambiente, não substitui estas. */
    private static final int GOLD  = 0xFFEBC568, CYAN  = 0xFF94CFE2, TEXT = 0xFFE4EDF3,
            MUTED = 0xFF8C9DAC, RED = 0xFFE0605A;

    private HudTreinoMental() {
    }

    /**
     * Indexed by the focus level after it is clamped to 0..3; each entry becomes the suffix of a
     * translation key.
     */
    private static final String[] NIVEIS_FOCO = {"disperso", "estavel", "focado", "zona"};
    /** Tempo na fase (ticks) até o qual a dica de saída aparece. */
    private static final int DICA_SAIR = 200;
    /** Alturas compartilhadas entre desenho e pilha. */
    private static final int CARTAO_H = 54, OBJ_H = 14, AVISO_H = 19, GAP = 3;

    /** Só pinta dentro da mente, com o HUD visível (F1) e o jogador presente. */
    private static boolean visivel() {
        Minecraft mc = Minecraft.m_91087_();
        // Any of these three checks failing hides the whole HUD, including the speech line.
        if (mc.f_91066_.f_92062_ || mc.f_91074_ == null || !TreinoMentalCliente.naMente()) {
            return false;
        }
        // Classes opcionais podem faltar: nesse caso, mostra.
        try {
            // Optional classes that fail to load leave the HUD visible rather than hidden.
            return !TabListGate.hidesHud() && !ChampionsCinematicClientState.isLocalHudHidden();
        } catch (RuntimeException | LinkageError ignored) {
            return true;
        }
    }

    private static boolean luta() {
        return TreinoMentalCliente.estado().fase() == TmFase.LUTA;
    }

    /** Largura do stack conforme a tela. */
    private static int largura(int w) {
        // Clamps the stack width to 180..268 with 20 px of margin per side; for example w=300
        // gives min(268, 260)=260, and w=200 gives 160, which is raised to 180.
        return Math.max(180, Math.min(268, w - 40));
    }

    /** Topo do stack: abaixo do HUD da invasão galáctica quando disponível. */
    private static int topo(int w) {
        // Six pixels is the minimum top margin; when the invasion HUD class is missing or throws,
        // that value stands.
        int y = 6;
        try {
            y = Math.max(y, GalacticInvasionHud.stackBottom(w) + GAP);
        } catch (RuntimeException | LinkageError ignored) {
        }
        return y;
    }

    /** Altura total da pilha, a mesma que o desenho ocupa. */
    private static int alturaPilha(TreinoMentalCliente.HudMental hud, long agora) {
        int a = CARTAO_H;
        if (temObjetivo(hud)) {
            // Must match what objetivo advances: the objective strip always adds OBJ_H, even when
            // only the shield or countdown is present. The shield adds 6 and the countdown 22; the
            // GAP comes from desenhar passing y + GAP. With everything present the height is 54 +
            // 14 + 3 + 6 + 22 = 99.
            a += OBJ_H + GAP + (hud.escudo() >= 0 ? 6 : 0) + (hud.contagem() >= 0 ? 22 : 0);
        }
        List<TreinoMentalCliente.CueMental> cues = TreinoMentalCliente.recentes();
        // Counts one strip for either kind of cue because desenhar draws at most one of them: the
        // warning, or else the defence window.
        if (avisoAtivo(cues, agora) != null || aberturaAtiva(cues, agora) != null) {
            a += AVISO_H + GAP;
        }
        return a;
    }

    /** Áreas ocupadas: a pilha e a barra de foco à esquerda. */
    public static List<OverlayPacking.Box> areas(int w, int h) {
        // Outside the fight nothing is reserved, even though desenhar may still paint the speech
        // line then.
        if (!visivel() || !luta()) {
            return List.of();
        }
        List<OverlayPacking.Box> l = new ArrayList<>(2);
        int pw = largura(w);
        // Uses the same horizontal centring, top and height as desenhar, so the reserved box
        // covers exactly the painted stack.
        l.add(new OverlayPacking.Box((w - pw) / 2, topo(w), pw,
                alturaPilha(TreinoMentalCliente.hud(), TreinoMentalCliente.agora())));
        l.add(focoCaixa(h));
        return l;
    }

    /** Base da pilha (0 fora da luta). */
    public static int pilhaFundo(int w) {
        if (!visivel() || !luta()) {
            // Returning 0 lets callers that stack below this HUD treat it as absent.
            return 0;
        }
        return topo(w) + alturaPilha(TreinoMentalCliente.hud(), TreinoMentalCliente.agora());
    }

    private static OverlayPacking.Box focoCaixa(int h) {
        // A 64x140 column at x=4, roughly centred vertically; foco derives its bar from this same
        // box so the reservation and the drawing stay aligned.
        return new OverlayPacking.Box(4, h / 2 - 66, 64, 140);
    }

    public static void desenhar(ForgeGui gui, GuiGraphics g, float parcial, int w, int h) {
        if (!visivel()) {
            return;
        }
        TreinoMentalCliente.EstadoMental e = TreinoMentalCliente.estado();
        long agora = TreinoMentalCliente.agora();
        List<TreinoMentalCliente.CueMental> cues = TreinoMentalCliente.recentes();
        // The ambient colour arrives as RGB; OR-ing in full alpha makes it opaque for fills and
        // panels.
        int cor = 0xFF000000 | e.corAmbiente();
        if (e.fase() != TmFase.LUTA) {
            // Passing -1 means there is no reserved y, so the speech falls back to its default
            // spot above the hotbar.
            fala(g, cues, agora, w, h, -1);
            return;
        }
        TreinoMentalCliente.HudMental hud = TreinoMentalCliente.hud();
        int pw = largura(w);
        int x = (w - pw) / 2;
        int y = topo(w);
        cartao(g, e, hud, x, y, pw, cor, agora);
        y += CARTAO_H;
        if (temObjetivo(hud)) {
            // objetivo returns the y below whatever it drew, so the warning strip follows
            // directly.
            y = objetivo(g, hud, x, y + GAP, pw);
        }
        // The warning takes precedence; the defence window is only checked when no warning is
        // active.
        TreinoMentalCliente.CueMental golpe = avisoAtivo(cues, agora);
        if (golpe != null) {
            aviso(g, golpe, agora, parcial, x, y + GAP, pw, cor);
            y += AVISO_H + GAP;
        } else {
            TreinoMentalCliente.CueMental fim = aberturaAtiva(cues, agora);
            if (fim != null) {
                abertura(g, fim, agora, parcial, x, y + GAP, pw);
                y += AVISO_H + GAP;
            }
        }
        foco(g, hud, h, agora);
        // sem posição do overlay frame, a fala cai abaixo da pilha
        fala(g, cues, agora, w, h, y + GAP + 2);
        dicaSair(g, e, w, h);
    }

    /** Card principal: nome do vilão + forma + pips de fase, barra de vida, postura, status e desafio. */
    private static void cartao(GuiGraphics g, TreinoMentalCliente.EstadoMental e, TreinoMentalCliente.HudMental hud,
                               int x, int y, int pw, int cor, long agora) {
        // Fury switches the accent (panel, life bar) to RED; otherwise the villain's ambient
        // colour is used.
        int acento = hud.furia() ? RED : cor;
        ChampionsMenuTheme.panel(g, x, y, pw, CARTAO_H, acento, 0.92f);
        // nome + forma
        Component nome = TmTexto.t("treinamento_mental.vilao." + e.vilao());
        Component forma = TmTexto.t("treinamento_mental.forma." + e.vilao() + "." + e.forma());
        // The name is capped at half the card width so the form text always has a position to its
        // right.
        int nw = Math.min(pw / 2, TmTexto.largura(nome));
        TmTexto.escrever(g, ChampionsMenuTheme.fit(TmTexto.fonte(), nome, pw / 2), x + 8, y + 5, TEXT, true);
        // The form text gets the width left after the name, a 30 px margin and 8 px per phase pip.
        TmTexto.escrever(g, ChampionsMenuTheme.fit(TmTexto.fonte(), forma, pw - nw - 30 - e.totalFases() * 8),
                x + 14 + nw, y + 5, hud.furia() ? RED : MUTED, false);
        // pips de fase
        for (int i = 0; i < e.totalFases(); i++) {
            // Pips are right-aligned 8 px apart, and the last one sits at x + pw - 16; with three
            // phases, i=0 is at x + pw - 32 and i=2 at x + pw - 16.
            int px = x + pw - 8 - (e.totalFases() - i) * 8;
            // Past phases are muted, the current one is gold (red in fury), and later ones are
            // dim.
            int c = i < e.indiceFase() ? MUTED : i == e.indiceFase() ? (hud.furia() ? RED : GOLD) : 0x66425562;
            ChampionsMenuTheme.plate(g, px, y + 6, 6, 6, 2, c);
        }
        int bx = x + 8, bw = pw - 16;
        // barra de vida do vilão
        int by = y + 17;
        g.m_280509_(bx, by, bx + bw, by + 6, 0xC0101B27);
        // Health is clamped to 0..1 before scaling, so out-of-range values never overflow the
        // track.
        int vida = Math.round(bw * Math.max(0f, Math.min(1f, hud.vidaVilao())));
        g.m_280509_(bx, by, bx + vida, by + 6, acento);
        g.m_280509_(bx, by, bx + vida, by + 1, 0x55FFFFFF); // brilho
        // postura
        int post = Math.round(bw * Math.max(0f, Math.min(1f, hud.posturaVilao())));
        g.m_280509_(bx, by + 8, bx + bw, by + 10, 0x80101B27);
        g.m_280509_(bx, by + 8, bx + post, by + 10, CYAN);
        // tira de status: TP pendente · tempo · multiplicador diário
        int ly = y + 28;
        Component tp = TmTexto.t("treinamento_mental.hud.tp", TmTexto.num(hud.tpPendente()));
        TmTexto.escrever(g, tp, x + 8, ly, GOLD, true);
        Component tempo = TmTexto.l(TmTexto.tempo(hud.tempoAtivo()));
        TmTexto.centro(g, tempo, x + pw / 2, ly, TEXT, false);
        // The daily multiplier only appears when it is reduced below 1; Locale.ROOT keeps a dot as
        // the decimal separator, for example 0.5 becomes "0.5".
        if (hud.multDiario() < 0.999f) {
            Component d = TmTexto.t("treinamento_mental.hud.diario",
                    String.format(Locale.ROOT, "%.1f", hud.multDiario()));
            TmTexto.escrever(g, d, x + pw - 8 - TmTexto.largura(d), ly, MUTED, false);
        }
        // rodapé: o desafio (com progresso quando conta) ou o desafio concluído
        if (hud.desafio() != null && !hud.desafio().isBlank()) {
            // Progress is appended only while the challenge is open and its goal is between 2 and
            // 99; the count is clamped to the goal, so prog 5 with goal 3 shows "3/3".
            String prog = hud.desafioFeito() ? "" : hud.desafioMeta() > 1 && hud.desafioMeta() < 100
                    ? "  " + Math.min(hud.desafioProg(), hud.desafioMeta()) + "/" + hud.desafioMeta() : "";
            Component linha = TmTexto.t(hud.desafioFeito() ? "treinamento_mental.hud.desafio_feito"
                            : "treinamento_mental.hud.desafio", TmTexto.t(hud.desafio()))
                    .m_7220_(TmTexto.l(prog));
            TmTexto.escrever(g, ChampionsMenuTheme.fit(TmTexto.fonte(), linha, pw - 16), x + 8, y + 41,
                    hud.desafioFeito() ? GOLD : MUTED, false);
        }
    }

    private static boolean temObjetivo(TreinoMentalCliente.HudMental hud) {
        // The objective block exists if any of its three parts is present; a negative shield or
        // countdown means that part is absent.
        return (hud.objetivo() != null && !hud.objetivo().isBlank()) || hud.escudo() >= 0 || hud.contagem() >= 0;
    }

    /** Faixa de objetivo + barra de escudo + contagem regressiva; devolve o novo y. */
    private static int objetivo(GuiGraphics g, TreinoMentalCliente.HudMental hud, int x, int y, int pw) {
        if (hud.objetivo() != null && !hud.objetivo().isBlank()) {
            Component c = TmTexto.t(hud.objetivo());
            if (hud.objetivoMeta() > 1) {
                // Builds a new literal root holding the translated objective and then the
                // "prog/goal" suffix as parts.
                c = TmTexto.l("").m_7220_(c).m_7220_(TmTexto.l("  " + hud.objetivoProg() + "/" + hud.objetivoMeta()));
            }
            ChampionsMenuTheme.plate(g, x, y, pw, OBJ_H, 3, 0xD0131F2A);
            // linha dourada na base da faixa
            g.m_280509_(x + 3, y + OBJ_H - 2, x + pw - 3, y + OBJ_H - 1, ChampionsMenuTheme.alpha(GOLD, 0.7f));
            TmTexto.centro(g, ChampionsMenuTheme.fit(TmTexto.fonte(), c, pw - 10), x + pw / 2, y + 3, GOLD, true);
        }
        // Advances past the strip even when no objective text was drawn, which keeps the shield
        // and countdown positions consistent with alturaPilha.
        y += OBJ_H;
        if (hud.escudo() >= 0) {
            int bw = pw - 40;
            int bx = x + 20;
            g.m_280509_(bx, y + 2, bx + bw, y + 6, 0xC0101B27);
            // The shield bar is inset 20 px on each side and filled by the shield value clamped to
            // 0..1.
            g.m_280509_(bx, y + 2, bx + Math.round(bw * Math.max(0f, Math.min(1f, hud.escudo()))), y + 6, GOLD);
            y += 6;
        }
        if (hud.contagem() >= 0) {
            // Converts countdown ticks to whole seconds, rounding up: 21 ticks gives 40/20 = 2, 20
            // gives 1 and 0 gives 0.
            int s = (hud.contagem() + 19) / 20;
            ChampionsTitleText.titleCentered(g, TmTexto.l(String.valueOf(s)), x + pw / 2f, y + 3,
                    s <= 3 ? 0xFFFFF7EC : 0xFFFFF7EC, 1f, 2f, s <= 3 ? 0xE0605A : 0xEBC568);
            y += 22;
        }
        return y;
    }

    /** O aviso vigente: o mais recente ainda na janela, se nenhum golpe_fim/golpe_exec posterior o encerrou. */
    private static TreinoMentalCliente.CueMental avisoAtivo(List<TreinoMentalCliente.CueMental> cues, long agora) {
        TreinoMentalCliente.CueMental golpe = null;
        for (TreinoMentalCliente.CueMental c : cues) {
            // A warning stays eligible for its duration (at least 10 ticks) plus 6; with duration
            // 20 arriving at tick 100, it counts up to tick 126. Later matches replace earlier
            // ones, so the latest in list order wins.
            if ("golpe_aviso".equals(c.tipo()) && agora - c.chegou() <= Math.max(10, c.duracao()) + 6) {
                golpe = c;
            }
            // Because && binds tighter than ||, any golpe_fim closes the warning, but golpe_exec
            // closes it only when its id matches. The closing cue must arrive no earlier than the
            // warning and be more than 6 ticks old, so the strip lingers briefly after the strike.
            if (golpe != null && ("golpe_fim".equals(c.tipo()) || "golpe_exec".equals(c.tipo()) && c.id().equals(golpe.id()))
                    && c.chegou() >= golpe.chegou() && agora - c.chegou() > 6) {
                golpe = null;
            }
        }
        return golpe;
    }

    /** A abertura de defesa vigente (golpe_fim com janela). */
    private static TreinoMentalCliente.CueMental aberturaAtiva(List<TreinoMentalCliente.CueMental> cues, long agora) {
        TreinoMentalCliente.CueMental fim = null;
        for (TreinoMentalCliente.CueMental c : cues) {
            // Only golpe_fim cues with a positive duration open a window, and it lasts exactly
            // that many ticks.
            if ("golpe_fim".equals(c.tipo()) && c.duracao() > 0 && agora - c.chegou() <= c.duracao()) {
                fim = c;
            }
            if (fim != null && "golpe_aviso".equals(c.tipo()) && c.chegou() > fim.chegou()) {
                fim = null; // um aviso posterior encerra a janela
            }
        }
        return fim;
    }

    /** Janela de defesa aberta: faixa com o tempo restante. */
    private static void abertura(GuiGraphics g, TreinoMentalCliente.CueMental fim, long agora, float parcial,
                                 int x, int y, int pw) {
        float idade = (agora - fim.chegou()) + parcial;
        // At least 1 so the division below never divides by zero.
        float dur = Math.max(1, fim.duracao());
        float resta = Math.max(0f, Math.min(1f, 1f - idade / dur));
        // Fades in over 3 ticks and then eases out, reaching 0.3 at the end of the window and 0
        // about 1.2 ticks later. For dur=20, idade=1.5 gives 0.5 and idade=20 gives 0.3.
        float a = Math.min(1f, Math.min(idade / 3f, (dur - idade) / 4f + 0.3f));
        if (a <= 0.02f) {
            return;
        }
        ChampionsMenuTheme.plate(g, x, y, pw, AVISO_H, 4, TmTexto.alfa(0x0F2430, 0.86f * a));
        // The cyan bar shrinks from full width as the window runs out.
        g.m_280509_(x + 4, y + AVISO_H - 4, x + 4 + Math.round((pw - 8) * resta), y + AVISO_H - 2,
                TmTexto.alfa(0x94CFE2, a));
        TmTexto.centro(g, ChampionsMenuTheme.fit(TmTexto.fonte(),
                        TmTexto.t("treinamento_mental.hud.abertura"), pw - 10),
                x + pw / 2, y + 4, TmTexto.alfa(0xE8FBFF, a), true);
    }

    /** Aviso do golpe iminente com barra de progresso; pisca na janela perfeita. */
    private static void aviso(GuiGraphics g, TreinoMentalCliente.CueMental golpe, long agora, float parcial,
                              int x, int y, int pw, int cor) {
        String nome = campo(golpe.extra(), "nome");
        // The perfect window defaults to 6 ticks when extra has no such number or cannot be
        // parsed.
        int perfeita = (int) num(golpe.extra(), "perfeita", 6);
        // An explicit name from the cue's JSON is used as the translation key; otherwise the key
        // is built from the strike id.
        Component c = TmTexto.t(nome.isBlank() ? "treinamento_mental.golpe." + golpe.id() : nome);
        float idade = (agora - golpe.chegou()) + parcial;
        float dur = Math.max(1, golpe.duracao());
        float u = Math.max(0f, Math.min(1f, idade / dur));
        // The perfect moment starts when the remaining time drops to the perfect window and ends 4
        // ticks after the nominal end; for dur=30 and perfect=6 that is idade 24 through 34.
        boolean agoraSim = dur - idade <= perfeita && idade <= dur + 4f;
        ChampionsMenuTheme.plate(g, x, y, pw, AVISO_H, 4, 0xE0131F2A);
        int barra = agoraSim ? 0xFFFFFFFF : 0xFF000000 | cor;
        g.m_280509_(x + 4, y + AVISO_H - 4, x + pw - 4, y + AVISO_H - 2, 0x80101B27);
        g.m_280509_(x + 4, y + AVISO_H - 4, x + 4 + Math.round((pw - 8) * u), y + AVISO_H - 2, barra);
        // na hora certa o texto pisca e ganha a chamada
        float pisca = agoraSim ? 0.6f + 0.4f * (float) Math.sin((agora + parcial) * 1.6) : 1f;
        Component linha = TmTexto.l("! ").m_7220_(c);
        TmTexto.centro(g, ChampionsMenuTheme.fit(TmTexto.fonte(), linha, pw - 10), x + pw / 2, y + 4,
                agoraSim ? ChampionsMenuTheme.alpha(0xFFFFFF, pisca) : TEXT, true);
        if (agoraSim) {
            Component ja = TmTexto.t("treinamento_mental.hud.agora");
            TmTexto.escrever(g, ja, x + pw - 6 - TmTexto.largura(ja), y + 4,
                    ChampionsMenuTheme.alpha(0xFFF2B0, pisca), true);
        }
    }

    /** A barra de foco, na borda esquerda. */
    private static void foco(GuiGraphics g, TreinoMentalCliente.HudMental hud, int h, long agora) {
        OverlayPacking.Box k = focoCaixa(h);
        // The bar is 100 px tall and sits 8 px inside the reserved box and 18 px below its top,
        // which leaves room for the label.
        int x = k.x() + 8, bh = 100, y = k.y() + 18;
        // Clamping guards both the colour switch and the NIVEIS_FOCO lookup against out-of-range
        // levels.
        int nivel = Math.max(0, Math.min(3, hud.focoNivel()));
        int cor = switch (nivel) {
            case 1 -> CYAN;
            case 2 -> GOLD;
            case 3 -> 0xFFFFF2B0;
            default -> MUTED;
        };
        ChampionsMenuTheme.plate(g, x - 4, y - 4, 16, bh + 8, 3, 0xB0101B27);
        // Focus is a 0..100 value mapped one pixel per point and filled from the bottom; for
        // example 62.5 rounds to 63 px.
        int cheio = Math.round(bh * Math.max(0f, Math.min(100f, hud.foco())) / 100f);
        g.m_280509_(x, y + bh - cheio, x + 8, y + bh, cor);
        if (nivel == 3) { // na zona: brilho pulsante
            float a = 0.35f + 0.25f * (float) Math.sin(agora * 0.25);
            g.m_280509_(x - 2, y + bh - cheio, x + 10, y + bh, TmTexto.alfa(0xFFF2B0, a * 0.4f));
        }
        // marcos de nível (25/50/75)
        for (int i = 1; i < 4; i++) {
            // Marks at a quarter, half and three quarters of the height: with bh=100 they sit 25,
            // 50 and 75 px above the bottom.
            g.m_280509_(x, y + bh - i * bh / 4, x + 8, y + bh - i * bh / 4 + 1, 0x66000000);
        }
        TmTexto.escrever(g, TmTexto.t("treinamento_mental.hud.foco"), x - 4, y - 15, MUTED, true);
        // nível em palavras, ao lado do topo da carga
        TmTexto.escrever(g, TmTexto.t("treinamento_mental.foco." + NIVEIS_FOCO[nivel]), x + 14,
                Math.max(y, y + bh - cheio - 4), cor, true);
        TmTexto.escrever(g, TmTexto.l(String.valueOf(Math.round(hud.foco()))), x + 14, y + bh - 8, MUTED, true);
        TmTexto.escrever(g, TmTexto.t("treinamento_mental.hud.eficiencia",
                        String.format(Locale.ROOT, "%.2f", hud.eficiencia())),
                x - 4, y + bh + 7, nivel >= 2 ? GOLD : MUTED, true);
    }

    /** A fala do vilão: legenda acima da hotbar, posicionada pelo overlay frame quando possível. */
    private static void fala(GuiGraphics g, List<TreinoMentalCliente.CueMental> cues, long agora,
                             int w, int h, int yReserva) {
        TreinoMentalCliente.CueMental fala = null;
        for (TreinoMentalCliente.CueMental c : cues) {
            // A speech line lasts its duration but at least 20 ticks; the latest still within its
            // window is kept.
            if ("fala".equals(c.tipo()) && agora - c.chegou() <= Math.max(20, c.duracao())) {
                fala = c;
            }
        }
        if (fala == null) {
            return;
        }
        Component c = TmTexto.t(fala.id());
        float idade = (agora - fala.chegou());
        // Fades in over 4 ticks and out over the last 8; with the 20-tick minimum, idade 16 gives
        // min(4, 0.5) = 0.5.
        float a = Math.min(1f, Math.min(idade / 4f, (Math.max(20, fala.duracao()) - idade) / 8f));
        if (a <= 0.02f) {
            return;
        }
        int lw = Math.min(w - 40, TmTexto.largura(c) + 16);
        int lh = 13;
        int x = (w - lw) / 2;
        // The default position is centred, 70 px above the bottom of the screen.
        int y = h - 70;
        OverlayPacking.Box b = null;
        try {
            b = ChampionsOverlayFrame.placeLate("treino_mental_fala", lw, lh, x, y);
        } catch (RuntimeException | LinkageError ignored) {
        }
        // A box from the overlay frame wins; otherwise the reserved y under the stack is used, and
        // failing that the default.
        if (b != null) {
            x = b.x();
            y = b.y();
        } else if (yReserva >= 0) {
            y = yReserva;
        }
        ChampionsMenuTheme.plate(g, x, y, lw, lh, 3, TmTexto.alfa(0x101B27, 0.78f * a));
        TmTexto.centro(g, ChampionsMenuTheme.fit(TmTexto.fonte(), c, lw - 8), x + lw / 2, y + 3,
                TmTexto.alfa(0xE4EDF3, Math.max(0.1f, a)), false);
    }

    /** A dica de saída, só no começo da primeira fase. */
    private static void dicaSair(GuiGraphics g, TreinoMentalCliente.EstadoMental e, int w, int h) {
        // Only the first phase (index 0) shows the hint.
        if (e.indiceFase() != 0) {
            return;
        }
        float t = TreinoMentalCliente.tempoNaFase(0f);
        if (t > DICA_SAIR) {
            return;
        }
        // Fades in over 10 ticks and fades out over the last 30 before tick 200.
        float a = Math.max(0f, Math.min(1f, Math.min(t / 10f, (DICA_SAIR - t) / 30f)));
        if (a <= 0.02f) {
            return;
        }
        Component c = TmTexto.t("treinamento_mental.hud.dica_sair");
        int lw = TmTexto.largura(c) + 4;
        OverlayPacking.Box b = null;
        try {
            b = ChampionsOverlayFrame.placeLate("treino_mental_dica", lw, 10, w - 8 - lw, h - 16);
        } catch (RuntimeException | LinkageError ignored) {
        }
        // Unlike the speech line there is no fallback position: without a box from the overlay
        // frame the hint is skipped.
        if (b == null) {
            return;
        }
        TmTexto.escrever(g, c, b.x() + 2, b.y() + 1, TmTexto.alfa(0x8C9DAC, a), true);
    }

    // ===== manchetes de combate da luta =====

    /**
     * Manchetes de esquiva, objetivo (exceto cauda_exposta) e entrada na zona de foco; mostra só a mais recente
     * ainda dentro da janela.
     */
    public static final FightScreen.Painter MANCHETES = new FightScreen.Painter() {
        @Override
        public boolean active(float now) {
            // Active only while some qualifying cue is within its 24-tick window inside the mind.
            return ultimo() != null && TreinoMentalCliente.naMente();
        }

        @Override
        public void paint(GuiGraphics g, float now, int w, int h) {
            TreinoMentalCliente.CueMental c = ultimo();
            if (c == null) {
                return;
            }
            long agora = TreinoMentalCliente.agora();
            // Adding the partial tick makes the fade and scale smooth between ticks.
            float idade = (agora - c.chegou()) + Minecraft.m_91087_().m_91296_();
            float at = c.chegou();
            FightScreen.headline(at);
            // Fades in over 2 ticks and out from tick 16 to 24, scaled by the fight screen's own
            // headline alpha for this arrival time.
            float a = Math.max(0f, Math.min(1f, Math.min(idade / 2f, (24f - idade) / 8f)))
                    * FightScreen.headlineAlpha(at, agora);
            if (a <= 0.02f) {
                return;
            }
            // Dodges use a key per dodge id and zone entry has a fixed key; objective headlines
            // use the cue id.
            String chave = "esquiva".equals(c.tipo())
                    ? "treinamento_mental.pop.esquiva_" + c.id()
                    : "foco_zona".equals(c.tipo()) ? "treinamento_mental.pop.zona"
                    : "treinamento_mental.pop." + c.id();
            int cor = "normal".equals(c.id()) ? 0x94CFE2
                    : "foco_zona".equals(c.tipo()) ? 0xFFF2B0 : 0xEBC568;
            // Cues with id "normal" get a smaller scale and the cyan colour.
            float k = "normal".equals(c.id()) ? 1.25f : 2f;
            // Starts at 1.25x and settles to 1x over the first 4 ticks.
            float punch = 1f + 0.25f * Math.max(0f, 1f - (idade / 4f));
            float y = FightScreen.headlineY(at, w, h, h * 0.28f, k, 18f);
            FightScreen.title(g, TmTexto.t(chave), w / 2f, y, k, punch, cor, 0x101B27, a, w - 40);
        }

        /** O cue de combate mais recente ainda na janela da manchete (null se não houver). */
        private TreinoMentalCliente.CueMental ultimo() {
            if (!TreinoMentalCliente.naMente() || !HudTreinoMental.luta()) {
                return null;
            }
            long agora = TreinoMentalCliente.agora();
            TreinoMentalCliente.CueMental u = null;
            for (TreinoMentalCliente.CueMental c : TreinoMentalCliente.recentes()) {
                // Counts dodges, objectives other than cauda_exposta and zone entries only; &&
                // binds before ||, so each pair forms its own condition.
                boolean conta = "esquiva".equals(c.tipo())
                        || "objetivo".equals(c.tipo()) && !"cauda_exposta".equals(c.id())
                        || "foco_zona".equals(c.tipo()) && "entrou".equals(c.id());
                if (conta && agora - c.chegou() <= 24L) {
                    u = c; // o mais recente ainda vigente (ordem de chegada)
                }
            }
            return u;
        }
    };

    // ===== leitura tolerante do JSON dos cues =====

    static String campo(String json, String chave) {
        // Null, blank or malformed JSON, a non-object root or a value that cannot be read as a
        // string all yield an empty string instead of throwing.
        if (json == null || json.isBlank()) return "";
        try {
            JsonObject o = JsonParser.parseString(json).getAsJsonObject();
            return o.has(chave) ? o.get(chave).getAsString() : "";
        } catch (RuntimeException ex) {
            return "";
        }
    }

    static double num(String json, String chave, double padrão) {
        // Same tolerance as campo, but falls back to the given default whenever the number is
        // missing or unreadable.
        if (json == null || json.isBlank()) return padrão;
        try {
            JsonObject o = JsonParser.parseString(json).getAsJsonObject();
            return o.has(chave) ? o.get(chave).getAsDouble() : padrão;
        } catch (RuntimeException ex) {
            return padrão;
        }
    }

}
