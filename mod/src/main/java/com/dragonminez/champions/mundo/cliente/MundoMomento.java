package com.dragonminez.champions.mundo.cliente;

import com.dragonminez.client.gui.character.util.ChampionsTitleText;
import com.dragonminez.client.util.FadeAlpha;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Os "momentos do herói" do Guia dos Universos: uma cutscene curta (1-2,5s), só visual.
 * <p>Renderização 100% em primitivos do pincel; o tempo surge do relógio (decorrido = hora atual
 * − início). Os SONS são do catálogo do próprio mod, tocados UMA vez cada, cronometrados na timeline.
 */
@OnlyIn(Dist.CLIENT)
final class MundoMomento {

    enum Tipo { UNIVERSO, LADO, CAMINHO, LEGADO }

    final Tipo tipo;
    final String alvo;
    final long t0 = System.currentTimeMillis();
    final int sx;
    final int sy; // origem (centro) do clique: a convergência parte daqui
    private long pulo;
    /**
     * Each tipo uses its own indices from 0 up, and never more than 6, so eight slots are enough.
     * A new sound needs an index that is unique within its case.
     */
    private final boolean[] tocou = new boolean[8]; // cada som do momento toca uma vez
    boolean virou;

    /**
     * Momento novo para o alvo clicado — {@code alvo} é o id do universo, o lado, o id do caminho
     * ou o nível do legado.
     *
     * @param sx centro x do pin clicado, origem da convergência
     * @param sy centro y do pin clicado, origem da convergência
     */
    MundoMomento(Tipo tipo, String alvo, int sx, int sy) {
        this.tipo = tipo;
        this.alvo = alvo;
        this.sx = sx;
        this.sy = sy;
    }

    /** Duração total em segundos. */
    float duracao() {
        return switch (tipo) {
            case UNIVERSO -> 2.5f;
            case LADO -> 2.2f;
            case CAMINHO -> 1.35f;
            case LEGADO -> 2.0f;
        };
    }

    /** Segundos decorridos — depois de {@link #pular()} vale a duração inteira. */
    float tempo() {
        // A skip makes the time jump straight to the end, so acabou() becomes true on the next
        // check.
        return pulo > 0 ? duracao() : (System.currentTimeMillis() - t0) / 1000f;
    }

    boolean acabou() {
        return tempo() >= duracao();
    }

    /** Pula a cutscene: o tempo salta para o fim e nenhum som a mais toca. */
    void pular() {
        pulo = System.currentTimeMillis();
    }

    /** O instante (segundos) em que o mapa vira para a página nova. */
    float viraEm() {
        return switch (tipo) {
            case UNIVERSO -> 1.9f;
            case LADO -> 1.6f;
            case CAMINHO -> 0.9f;
            // LEGADO flips the page at once. Its panel is drawn over the new page rather than
            // leading into it.
            case LEGADO -> 0.0f;
        };
    }

    /**
     * Toca um som do catálogo do mod UMA vez, quando a timeline passa do {@code instante} (segundos).
     * Depois de pular, não toca mais nada.
     */
    private void som(int indice, float instante, String id, float volume, float pitch) {
        // A sound fires on the first frame at or after its instant. If frames are slow it plays
        // late, never early, and never twice. After a skip nothing more plays, even sounds whose
        // instants are already past.
        if (pulo != 0L || tocou[indice] || tempo() < instante) return;
        tocou[indice] = true;
        MundoTela.somProprio(id, volume, pitch);
    }

    int cor() {
        return switch (tipo) {
            case UNIVERSO -> 0xFF9FE6C8;
            case LADO -> "freeza".equals(alvo) ? 0xFFB98CFF : 0xFFFF9A4D;
            case CAMINHO -> 0xFFD7B8FF;
            case LEGADO -> MundoPincel.est(parse(alvo));
        };
    }

    /** Texto → int, ou 0 se não for número. */
    static int parse(String alvo) {
        try {
            return Integer.parseInt(alvo);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /**
     * @param alvoX centro x do pin alvo na página nova, onde o voo termina
     * @param alvoY centro y do pin alvo na página nova, onde o voo termina
     */
    void desenhar(MundoTela tela, GuiGraphics g, Font f, int pw, int ph, int alvoX, int alvoY) {
        // Every phase below is picked from this one reading of the clock, so all branches in a
        // frame agree on the time even if the clock moves during drawing.
        final float t = tempo();
        final int cor = cor();
        // The map area is inset from the screen edges. With pw=400 and ph=300 it runs from x 110
        // to 384 and y 54 to 260, so cx=247 and cy=151, which is 6 px above the true middle.
        final int mx0 = 110, my0 = 54, mx1 = pw - 16, my1 = ph - 40; // a área do mapa
        final int cx = (mx0 + mx1) / 2, cy = (my0 + my1) / 2 - 6;     // centro da área, um pouco acima
        switch (tipo) {
            case UNIVERSO -> {
                som(0, 0f, "ui_menu_switch", 0.6f, 1.0f);
                som(1, 0.35f, "champions_orbs_converge", 0.55f, 1.0f);
                som(2, 0.90f, "champions_explosion_pop", 0.6f, 1.1f);
                som(3, 1.0f, "missoes_fanfarra_saga", 0.8f, 1.0f);
                som(4, 1.90f, "tp_short", 0.5f, 1.2f);     // o salto para a página de dentro
                som(5, 2.35f, "missoes_tp_tique", 0.45f, 1.1f); // a nova chegando
                int deusId = parse(alvo);
                if (t < 1.9f) { // FASE 1: vidro escuro sobre o mapa
                    // The glass fades from 0 to 0.9 over the first 0.35 s, then holds at 0.94.
                    g.m_280509_(mx0, my0, mx1, my1, MundoPincel.a(0xFF050A10, t < 0.35f ? MundoPincel.suave(t / 0.35f) * 0.9f : 0.94f));
                    if (t >= 0.35f && t < 1.9f) {
                        MundoPincel.espaco(g, mx0 + 2, my0 + 2, mx1 - mx0 - 4, my1 - my0 - 4, 0.45f,
                                1.2f + 0.5f * Math.min(1f, (t - 0.35f) / 1.5f));
                    }
                }
                if (t < 0.35f) {
                    final float u = MundoPincel.suave(t / 0.35f);
                    final int x = Math.round(sx + (cx - sx) * u), y = Math.round(sy + (cy - sy) * u);
                    MundoPincel.halo(g, x, y, 30f + 30f * u, cor, 0.6f);
                    MundoPincel.anel(g, x, y, 12f + 14f * u, cor);
                    MundoPincel.anel(g, x, y, 9f + 14f * u, MundoPincel.a(cor, 0.35f));
                    MundoPincel.escreveC(g, f, MundoPincel.c(String.valueOf(deusId)), x + 1, y - 4, 0xFFE4EDF3, true);
                } else if (t < 0.9f) {
                    int n = 26;
                    orbsNaArea(g, mx0, my0, mx1, my1, cx, cy, 190, (t - 0.35f) / 0.55f, n, cor);
                    MundoPincel.halo(g, cx, cy, 60, cor, 0.7f);
                    MundoPincel.anel(g, cx, cy, 28, MundoPincel.a(cor, 0.9f));
                    MundoPincel.anel(g, cx, cy, 24, MundoPincel.a(cor, 0.35f));
                    ChampionsTitleText.titleCentered(g, MundoPincel.c(String.valueOf(deusId)), cx, cy - 10, cor, 1f, 2.5f, cor);
                } else if (t < 1.0f) {
                    // The tremor pushes a pose. The pop at the end of this same branch must stay
                    // there, or the pose stack is left unbalanced for the rest of the frame.
                    tremor(g, 2);
                    g.m_280509_(mx0, my0, mx1, my1, MundoPincel.a(MundoPincel.mix(cor, 0xFF0B141C, 0.58f), 0.96f));
                    raiosNaArea(g, mx0, my0, mx1, my1, cx, cy, 240, 18, MundoPincel.mix(cor, 0xFFFFFFFF, 0.15f), 0.35f);
                    MundoPincel.anel(g, cx, cy, 70, MundoPincel.a(0xFF0B141C, 0.85f));
                    MundoPincel.anel(g, cx, cy, 104, MundoPincel.a(0xFF0B141C, 0.4f));
                    MundoPincel.plate(g, cx - 28, cy - 28, 56, 56, 16, 0xFF0B141C);
                    ChampionsTitleText.titleCentered(g, MundoPincel.c(String.valueOf(deusId)), cx, cy - 10, cor, 1f, 2.5f, cor);
                    g.m_280168_().m_85849_();
                } else if (t < 1.9f) { // a posse: o universo se revela
                    // The reveal fades in over 0.25 s and is fully visible from 1.25 s on.
                    float u = MundoPincel.suave((t - 1.0f) / 0.25f);
                    // This local sy hides the click origin field. Inside this branch sy is the
                    // reveal centre, 38 px above cy.
                    int sy = cy - 38; // acima do centro
                    raiosNaArea(g, mx0, my0, mx1, my1, cx, sy, 160, 14, cor, 0.16f * u);
                    MundoPincel.anel(g, cx, sy, 48, MundoPincel.a(cor, 0.30f * u));
                    MundoPincel.anel(g, cx, sy, 74, MundoPincel.a(cor, 0.14f * u));
                    MundoPincel.halo(g, cx, sy, 55, cor, 0.7f * u);
                    MundoPincel.anel(g, cx, sy, 26, MundoPincel.a(cor, 0.95f));
                    MundoPincel.anel(g, cx, sy, 22, MundoPincel.a(cor, 0.35f));
                    ChampionsTitleText.titleCentered(g, MundoPincel.c(String.valueOf(deusId)), cx, sy - 9, cor, u, 2.5f, cor);
                    ChampionsTitleText.titleCentered(g, MundoPincel.t("mundo.tab.universo", deusId), cx, sy + 38, cor, u, 2.5f, cor);
                    MundoPincel.escreveC(g, f, MundoPincel.t("mundo.universo.deus", UniversoPagina.deus(deusId)), cx, sy + 66, FadeAlpha.text(0xFF8C9DAC, u), false);
                    MundoPincel.escreveC(g, f, MundoPincel.t("mundo.momento.bemvindo", Minecraft.m_91087_().m_91094_().m_92546_()),
                            cx, sy + 80, FadeAlpha.text(0xFFE4EDF3, u), true);
                    Component conta = MundoPincel.t("mundo.momento.contaToda"), troca = MundoPincel.t("mundo.momento.trocaAte", UniversoPagina.trocaAteTexto());
                    // Both chips are centred as a pair, using the two text widths plus fixed
                    // padding. The second chip then starts where the first chip's returned width
                    // plus a 6 px gap ends.
                    int wTroca = 6 + f.m_92852_(conta), wChip = wTroca + 16 + f.m_92852_(troca);
                    int cxChip = cx - wChip / 2;
                    cxChip += MundoPincel.chip(g, f, cxChip, sy + 96, conta, cor, false) + 6;
                    MundoPincel.chip(g, f, cxChip, sy + 96, troca, 0xFFEBC568, false);
                } else { // VOO: do centro ao pin alvo na página nova
                    // The flight lasts 0.55 s and lands at 2.45 s, just before the 2.5 s end.
                    float u = MundoPincel.suave((t - 1.9f) / 0.55f);
                    g.m_280509_(mx0, my0, mx1, my1, MundoPincel.a(0xFF050A10, 0.6f * (1 - u)));
                    // The flight starts at the reveal centre (cy - 38), so the comet leaves from
                    // where the title stood.
                    voo(g, cx, cy - 38, alvoX, alvoY, u, cor);
                }
            }
            case LADO -> {
                som(0, 0f, "ui_menu_switch", 0.6f, 0.9f);
                som(1, 0.60f, "champions_ground_impact", 0.7f, 1.0f); // o herói pisando o chão novo
                som(2, 0.90f, "missoes_fanfarra_saga", 0.8f, 1.0f);
                som(3, 1.6f, "tp_short", 0.5f, 1.2f); // o voo até o pin alvo
                // Any alvo other than "freeza" takes the Z side, including unknown or null values.
                boolean z = !"freeza".equals(alvo);
                var hero = new ResourceLocation("dragonminez", "textures/item/champions/" + (z ? "avatar_goku" : "avatar_freeza") + ".png");
                var insignia = new ResourceLocation("dragonminez", "textures/gui/mundo/tab/faccao_" + (z ? "z" : "freeza") + ".png");
                if (t < 1.6f) {
                    g.m_280509_(mx0, my0, mx1, my1, MundoPincel.a(0xFF06090D, t < 0.3f ? MundoPincel.suave(t / 0.3f) * 0.9f : 0.93f));
                }
                if (t < 0.6f) {
                    final float u = MundoPincel.suave(t / 0.6f);
                    // The opposing avatar slides 80 px away from the click, right for Z and left
                    // for Freeza, while it fades from 0.5 to 0.
                    int hx = sx + Math.round((z ? 1 : -1) * 80 * u);
                    MundoPincel.icone(g, new ResourceLocation("dragonminez", "textures/item/champions/" + (z ? "avatar_freeza" : "avatar_goku") + ".png"), hx - 24, sy - 24, 48, 0.5f * (1 - u));
                    final int x = Math.round(sx + (cx - sx) * u), y = Math.round(sy + (cy - sy) * u);
                    MundoPincel.halo(g, x, y, 40, cor, 0.6f);
                    MundoPincel.icone(g, hero, x - 28, y - 28, 56);
                } else if (t < 0.9f) {
                    // Same pairing as in UNIVERSO: this push is popped at the end of this branch.
                    tremor(g, 2);
                    g.m_280509_(mx0, my0, mx1, my1, MundoPincel.a(MundoPincel.mix(cor, 0xFF0B141C, 0.55f), 0.96f));
                    raiosNaArea(g, mx0, my0, mx1, my1, cx, cy, 240, 16, MundoPincel.mix(cor, 0xFFFFFFFF, 0.15f), 0.30f);
                    MundoPincel.anel(g, cx, cy, 64, MundoPincel.a(0xFF0B141C, 0.85f));
                    MundoPincel.anel(g, cx, cy, 96, MundoPincel.a(0xFF0B141C, 0.4f));
                    MundoPincel.plate(g, cx - 32, cy - 32, 64, 64, 14, 0xFF0B141C);
                    MundoPincel.icone(g, insignia, cx - 24, cy - 24, 48); // a insígnia do lado (faccao_z/freeza)
                    g.m_280168_().m_85849_();
                } else if (t < 1.6f) {
                    float u = MundoPincel.suave((t - 0.9f) / 0.25f);
                    int py = cy - 30; // acima do centro
                    raiosNaArea(g, mx0, my0, mx1, my1, cx, py, 170, 14, cor, 0.16f * u);
                    MundoPincel.halo(g, cx, py, 60, cor, 0.7f * u);
                    MundoPincel.anel(g, cx, py, 44, MundoPincel.a(cor, 0.5f * u));
                    MundoPincel.anel(g, cx, py, 70, MundoPincel.a(cor, 0.2f * u));
                    MundoPincel.icone(g, hero, cx - 30, py - 32, 60, u);
                    ChampionsTitleText.titleCentered(g, MundoPincel.t("mundo.tab.faccao." + (z ? "z" : "freeza")), cx, py + 34, cor, u, 2.5f, cor);
                    Component pat = MundoPincel.t("mundo.faccao.patente." + (z ? "z" : "freeza") + ".0");
                    int faixaW = f.m_92852_(pat) + 16;
                    MundoPincel.plate(g, cx - faixaW / 2, py + 62, faixaW, 13, 4, MundoPincel.a(cor, 0.9f * u));
                    MundoPincel.escreveC(g, f, pat, cx, py + 65, FadeAlpha.text(0xFF2A1308, u), false);
                    MundoPincel.escreveC(g, f, MundoPincel.t("mundo.faccao.fantasia." + (z ? "z" : "freeza")), cx, py + 82, FadeAlpha.text(0xFF8C9DAC, u), false);
                    MundoPincel.escreveC(g, f, MundoPincel.t("mundo.momento.jurou." + (z ? "z" : "freeza"),
                            Minecraft.m_91087_().m_91094_().m_92546_()), cx, py + 96, FadeAlpha.text(0xFFE4EDF3, u), true);
                } else {
                    // This flight runs 1.6 to 2.15 s, inside the 2.2 s duration.
                    float u = MundoPincel.suave((t - 1.6f) / 0.55f);
                    g.m_280509_(mx0, my0, mx1, my1, MundoPincel.a(0xFF06090D, 0.6f * (1 - u)));
                    // The start point cy - 30 matches py in the reveal phase.
                    voo(g, cx, cy - 30, alvoX, alvoY, u, cor);
                }
            }
            case CAMINHO -> {
                som(0, 0f, "champions_orbs_converge", 0.5f, 1.1f);
                som(1, 0.45f, "missoes_tp_tique", 0.55f, 1.0f); // o título entra
                som(2, 0.95f, "tp_short", 0.5f, 1.25f); // o voo até o pin alvo
                var seloCaminho = new ResourceLocation("dragonminez", "textures/gui/mundo/tab/caminho_" + alvo + ".png");
                if (t < 0.95f) {
                    // The alpha rises three times as fast as the time and reaches its 0.92 cap at
                    // about 0.31 s.
                    g.m_280509_(mx0, my0, mx1, my1, MundoPincel.a(0xFF06090D, Math.min(0.92f, t * 3f)));
                    if (t < 0.45f) orbs(g, cx, cy, 150, t / 0.45f, 20, cor);
                    // The clamp keeps the halo and seal at full strength after 0.45 s, once the
                    // orbs are gone.
                    float u = MundoPincel.suave(Math.min(1f, t / 0.45f));
                    MundoPincel.halo(g, cx, cy - 10, 50 + 10 * u, cor, 0.5f + 0.3f * u);
                    MundoPincel.anel(g, cx, cy - 10, 30, MundoPincel.a(cor, 0.3f + 0.5f * u));
                    MundoPincel.icone(g, seloCaminho, cx - 20, cy - 30, 40, 0.5f + 0.5f * u);
                    if (t >= 0.45f) {
                        // The title and both lines fade in over 0.2 s, from 0.45 to 0.65 s.
                        float r = MundoPincel.suave((t - 0.45f) / 0.2f);
                        ChampionsTitleText.titleCentered(g, MundoPincel.t("mundo.caminho.candidato").m_6881_(), cx, cy + 16, cor, r, 2.5f, cor);
                        MundoPincel.escreveC(g, f, MundoPincel.t("mundo.caminho." + alvo), cx, cy + 44, FadeAlpha.text(cor, r), true);
                        MundoPincel.escreveC(g, f, MundoPincel.t("mundo.caminho.postoNaSuper"), cx, cy + 57, FadeAlpha.text(0xFF8C9DAC, r), false);
                    }
                } else { // VOO: do centro ao pin alvo na página nova
                    // The 0.4 s flight ends exactly at the 1.35 s duration.
                    float u = MundoPincel.suave((t - 0.95f) / 0.4f);
                    g.m_280509_(mx0, my0, mx1, my1, MundoPincel.a(0xFF06090D, 0.6f * (1 - u)));
                    voo(g, cx, cy - 10, alvoX, alvoY, u, cor);
                }
            }
            case LEGADO -> {
                som(0, 0f, "champions_orbs_converge", 0.5f, 1.0f);
                som(1, 0.80f, "champions_explosion_pop", 0.5f, 1.15f);
                som(2, 0.90f, "missoes_fanfarra_saga", 0.75f, 1.0f);
                // A non-numeric level becomes 0.
                int n = parse(alvo);
                // Convergência de orbes no ponto clicado, sopro; depois o painel do nível entra à direita e some no fim.
                if (t < 0.85f) {
                    // These orbs converge on the clicked point, not on the map centre.
                    orbs(g, sx, sy, 60, t / 0.85f, 12, cor);
                    MundoPincel.halo(g, sx, sy, 16 + 20 * t, cor, 0.6f);
                } else if (t < 1.1f) {
                    float u = (t - 0.85f) / 0.25f;
                    MundoPincel.anel(g, sx, sy, 10 + 30 * u, MundoPincel.a(cor, 1 - u));
                    MundoPincel.halo(g, sx, sy, 30, cor, 0.8f * (1 - u));
                }
                if (t >= 0.9f) {
                    // The panel fades in from 0.9 to 1.2 s and fades out from 1.7 to 2.0 s, which
                    // is the end of the moment.
                    float u = MundoPincel.suave((t - 0.9f) / 0.3f) * (t > 1.7f ? 1 - MundoPincel.suave((t - 1.7f) / 0.3f) : 1f);
                    // The panel is 166 px wide and its right edge sits 22 px from the screen edge.
                    // With ph=300 it spans y 58 to 256.
                    int px0 = pw - 22 - 166, mw = 166, my = 58, mh = ph - 44 - my;
                    g.m_280509_(px0, my, px0 + mw, my + mh, MundoPincel.a(0xFF070C12, 0.92f * u));
                    int pcx = px0 + mw / 2;
                    MundoPincel.halo(g, pcx, my + 60, 50, cor, 0.7f * u);
                    MundoPincel.selo(g, f, pcx, my + 54, 18, n, MundoPincel.romano(n));
                    ChampionsTitleText.titleCentered(g, MundoPincel.t("mundo.legado.titulo", MundoPincel.romano(n)), pcx, my + 84, cor, u, 2f, cor);
                    Component diff = MundoPincel.t("mundo.momento.trilha", MundoPincel.romano(n));
                    MundoPincel.chip(g, f, pcx - (f.m_92852_(diff) + 8) / 2, my + 108, diff, cor, true);
                    MundoPincel.paragrafo(g, f, MundoPincel.t("mundo.momento.legadoRecomeca"), px0 + 10, my + 128, mw - 20, FadeAlpha.text(0xFFE4EDF3, 0.85f * u), 10, 4);
                }
            }
        }
    }

    /** Tremor de ±1px: empurra a pose e a desloca; quem chama faz o pop. */
    private static void tremor(GuiGraphics g, int amp) {
        g.m_280168_().m_85836_();
        // The phase advances every 16 ms. Both offsets stay in {-1, 0, 1}. For example, phase 7
        // gives (0, +1).
        long fase = System.nanoTime() / 16_000_000L;
        g.m_280168_().m_252880_(fase % 3 - 1, fase / 3 % 3 - 1, 0);
    }

    /** Orbes convergindo em espiral para o centro, cada um com um rastro curto. */
    static void orbs(GuiGraphics g, int cx, int cy, float raio, float t, int n, int cor) {
        for (int k = 0; k < n; k++) {
            // An angle step of about 2.4 rad, close to the golden angle, keeps the orbs from
            // lining up. Each orb has its own offset of k*0.13 and jumps back to the full radius
            // after reaching the centre. The cycle repeats every 1/1.7 of t.
            double ang = k * 2.399 + t * 3f, dist = raio * (1 - ((t * 1.7 + k * 0.13) % 1));
            // The vertical distance is scaled by 0.7, so the spiral is a flat ellipse.
            int ox = (int) Math.round(cx + Math.cos(ang) * dist), oy = (int) Math.round(cy + Math.sin(ang) * dist * 0.7);
            // Trail dots sit 5 px apart outside the orb, fading from 0.4 to 0.1.
            for (int rastro = 1; rastro < 5; rastro++) { // cometas: o pontinho arrasta um rastro curto
                int rx = (int) Math.round(cx + Math.cos(ang) * (dist + rastro * 5)), ry = (int) Math.round(cy + Math.sin(ang) * (dist + rastro * 5) * 0.7);
                g.m_280509_(rx, ry, rx + 1, ry + 1, MundoPincel.a(cor, 0.5f - rastro * 0.1f));
            }
            MundoPincel.halo(g, ox, oy, 3, cor, 0.7f);
            MundoPincel.plate(g, ox - 1, oy - 1, 3, 3, 1, MundoPincel.mix(cor, 0xFFE4EDF3, 0.4f));
        }
    }

    /** {@link #raios} recortado ao retângulo da área. */
    private static void raiosNaArea(GuiGraphics g, int mx0, int my0, int mx1, int my1, int cx, int cy, int raio, int spokes, int cor, float alpha) {
        // Keep these calls paired and in this order, so the clip applies only to what raios draws
        // between them.
        g.m_280262_();
        g.m_280588_(mx0, my0, mx1, my1);
        raios(g, cx, cy, raio, spokes, cor, alpha);
        g.m_280262_();
        g.m_280618_();
    }

    /** {@link #orbs} recortado ao retângulo da área. */
    private static void orbsNaArea(GuiGraphics g, int mx0, int my0, int mx1, int my1, int cx, int cy, int raio, float t, int n, int cor) {
        // The same paired order applies here, limiting the clip to the orbs.
        g.m_280262_();
        g.m_280588_(mx0, my0, mx1, my1);
        orbs(g, cx, cy, raio, t, n, cor);
        g.m_280262_();
        g.m_280618_();
    }

    /** Explosão: n raios em leque do centro, alpha caindo do centro para a ponta. */
    static void raios(GuiGraphics g, int cx, int cy, int raio, int n, int cor, float alpha) {
        // Near-zero alpha is skipped, for example at the first frame of a reveal where u is 0.
        if (alpha <= 0.01f) return;
        RenderSystem.enableBlend();
        for (int k = 0; k < n; k++) {
            double ang = k * Math.PI * 2 / n + 0.3;
            // Rays start 8 px from the centre. The alpha falls linearly to 0 at the tip, and the
            // thickness grows. With raio 240 a dot near the tip is a 9 px square at about 1% of
            // alpha.
            for (int d = 8; d < raio; d += 3) {
                float a = alpha * (1f - d / (float) raio), grossura = 1 + d * 0.012f;
                int px = (int) Math.round(cx + Math.cos(ang) * d), py = (int) Math.round(cy + Math.sin(ang) * d);
                int gm = Math.round(grossura);
                g.m_280509_(px - gm, py - gm, px + gm + 1, py + gm + 1, MundoPincel.a(cor, a * 0.6f));
            }
        }
    }

    /** O cometa de t∈[0,1]: parte, sobe um arco raso, cai sobre o pin. */
    static void voo(GuiGraphics g, int ax, int ay, int bx, int by, float t, int cor) { // a = ponto de partida, b = pin alvo
        for (int r = 0; r <= 10; r++) { // o rastro de partículas ao longo do arco
            // The 11 particles spread along the travelled part of the path. The last one is the
            // head at fraction t.
            float u = r / 10f * t; // fração do trajeto desta partícula
            // The arc rises 36 px above the straight line at the midpoint and meets it at both
            // ends.
            int x = Math.round(ax + (bx - ax) * u), y = Math.round(ay + (by - ay) * u - 36 * (float) Math.sin(u * Math.PI));
            MundoPincel.halo(g, x, y, 2 + 5 * u, cor, 0.2f + 0.5f * u);
            MundoPincel.plate(g, x - 1, y - 1, 2, 2, 1, MundoPincel.a(cor, 0.3f + 0.6f * u));
        }
        // The landing halo fades in over the last 15% of the flight.
        if (t > 0.85f) MundoPincel.halo(g, bx, by, 16, cor, (t - 0.85f) / 0.15f);
    }
}
