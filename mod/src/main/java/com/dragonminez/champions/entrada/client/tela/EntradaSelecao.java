/*
 * Provides the character-select entry mode that CharacterSelectScreen plugs in: the screen
 * supplies cards, the selected slot, the hovered id, the delete progress and a notice, and this
 * class turns them into rectangles and pixels. Both layout and desenhar recompute the same
 * EntradaLayout from the card list and selection, so hit boxes and drawing stay aligned. layout
 * returns the card rectangles followed by exactly four action rectangles, and desenhar finds the
 * card count by subtracting those four. Hover easing per element lives in anims and advances once
 * per frame from the time kept in ultimo, while actions are forwarded to EntradaClient.
 */
package com.dragonminez.champions.entrada.client.tela;

import com.dbchampions.core.client.character.CharacterSelectScreen;
import com.dragonminez.champions.entrada.client.EntradaClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;

/**
 * A tela de selecao de personagem do DBChampions, desenhada pelo bundle da
 * entrada (NAO pelo CharacterSelectScreen generico), plugada so na parte de
 * dados/acao (ModoEntrada).
 */
final class EntradaSelecao implements CharacterSelectScreen.ModoEntrada {

    /* animacoes por elemento (lerp exponencial ate o alvo) — o alvo e binario
       (sobre o elemento ou nao), entao guardamos so a posicao e a velocidade vem
       do dt. Chaves: "e:<idx>" cartoes, "b:rename"/"b:delete", "e:entrar",
       "e:rapida". */
    private final long abertaEm = Util.m_137550_();
    /**
     * Eased hover value per string id, starting at 0 for unseen ids; an id that is not drawn in a
     * frame keeps its last value until it is drawn again.
     */
    private final Map<String, Float> anims = new HashMap<>();
    /**
     * Clock reading of the previous desenhar call, used to derive the frame delta.
     */
    private long ultimo = Util.m_137550_();

    /** A tela pronta para o slot dado. */
    static Screen tela(final int slot) {
        // The mode instance is created per screen, so its animation state and opening time start
        // fresh on each open.
        return CharacterSelectScreen.entrada(new EntradaSelecao(), slot);
    }

    /* Cor de destaque da raca, vinda de EntradaRacas. */
    private static int corRaca(String chave) { return EntradaRacas.cor(chave); }

    /** Layout do dominio (cartoes + acoes + rodape) sobre o motor comum. Depende
     *  do numero de slots ocupados e das larguras do rotulo/sub do botao Entrar. */
    private EntradaLayout.L calcular(final int w, final int h, final List<CharacterSelectScreen.CartaoEntrada> cs, final int escolhido) {
        // The brush gets no graphics here and is used only to measure text widths.
        final EntradaPincel p = new EntradaPincel(null);
        final EntradaLayout.Opcoes o = new EntradaLayout.Opcoes();
        // Only occupied slots count; "new" placeholder cards do not add to the layout's slot
        // total.
        o.slots = (int) cs.stream().filter(c -> !c.novo()).count();
        // The Enter label and subline depend on whether the selection is an existing hero, so the
        // layout can change width when the selection moves between a hero and a new card.
        o.rotuloEntrarW = p.width(rotulo(cs, escolhido));
        o.subEntrarW = p.width(sub(cs, escolhido));
        return EntradaLayout.calcular(w, h, o);
    }

    /**
     * Looks up by slot number, not list index, and returns null when no card has that slot.
     */
    private static CharacterSelectScreen.CartaoEntrada escolhido(final List<CharacterSelectScreen.CartaoEntrada> cs, final int slot) {
        for (final CharacterSelectScreen.CartaoEntrada c : cs) if (c.slot() == slot) return c;
        return null;
    }

    /**
     * A missing or "new" card gets the create label; only an existing hero gets the return label.
     */
    private static String rotulo(final List<CharacterSelectScreen.CartaoEntrada> cs, final int slot) {
        final CharacterSelectScreen.CartaoEntrada c = escolhido(cs, slot);
        return EntradaTextos.tr(c != null && !c.novo() ? "entrar.volta" : "entrar.novo");
    }

    private static String sub(final List<CharacterSelectScreen.CartaoEntrada> cs, final int slot) {
        final CharacterSelectScreen.CartaoEntrada c = escolhido(cs, slot);
        // An existing hero's subline carries its name and race; otherwise the generic play subline
        // is used.
        return c != null && !c.novo() ? EntradaTextos.tr("entrar.sub", c.nome(), c.raca()) : EntradaTextos.tr("jogar.sub");
    }

    @Override
    public int[][] layout(final int w, final int h, final List<CharacterSelectScreen.CartaoEntrada> cs, final int escolhido) {
        final EntradaLayout.L L = calcular(w, h, cs, escolhido);
        // Cards beyond the layout's card count get no rectangle and are neither hit-tested nor
        // drawn.
        final int n = Math.min(cs.size(), L.cartoes.size());
        // Example: three cards give seven entries, where 0-2 are cards, 3 is rename, 4 is delete,
        // 5 is quick entry and 6 is Enter; the layout must provide at least two actions.
        final int[][] r = new int[n + 4][];
        for (int i = 0; i < n; i++) r[i] = L.cartoes.get(i).r;
        r[n] = L.acoes.get(0).r;     // renomear
        r[n + 1] = L.acoes.get(1).r; // excluir
        r[n + 2] = L.rapida;         // entrada rapida
        r[n + 3] = L.entrar;
        return r;
    }

    /**
     * Moves the stored value toward 1 when this id is hovered and toward 0 otherwise, by
     * 1-exp(-14*dt) of the gap. At the 0.05 s cap this is about 0.50, so one frame takes an
     * unhovered element to roughly half. With reduced motion it jumps straight to the target.
     */
    private float hv(final String id, final String hover, final float dt, final boolean reduzido) {
        final float alvo = id.equals(hover) ? 1f : 0f;
        final float a = anims.getOrDefault(id, 0f);
        final float v = reduzido ? alvo : a + (alvo - a) * (1f - (float) Math.exp(-dt * 14f));
        anims.put(id, v);
        return v;
    }

    @Override
    public void desenhar(final GuiGraphics g, final int w, final int h, final int[][] r, final List<CharacterSelectScreen.CartaoEntrada> cs, final int sel, final String hover, final float excluindo, final boolean podeEntrar, final String aviso) {
        // dt is capped at 0.05 s so a long gap between frames eases only one bounded step, while
        // tf counts seconds since the mode was created and drives the entrance timing.
        final long t = Util.m_137550_();
        final float dt = Math.min(0.05f, (t - ultimo) / 1000f);
        final float tf = (t - abertaEm) / 1000f;
        ultimo = t;
        final boolean red = EntradaTela.movimentoReduzido();
        final EntradaPincel p = new EntradaPincel(g);
        p.reduzido = red;
        // Recomputed here for header, Enter scale and notice positions; card and button rectangles
        // come from r.
        final EntradaLayout.L Y = calcular(w, h, cs, sel);

        /* cabecalho: emblema, marca, titulo e dica do esc */
        p.emblema(Y.cabecalho.emblema, 1f);
        p.text(EntradaTextos.tr("marca"), Y.cabecalho.marca[0], Y.cabecalho.marca[1], EntradaPincel.alpha(-7024670, .95f), true);
        p.titulo(EntradaTextos.tr("selecao.titulo"), Y.cabecalho.titulo[0], Y.cabecalho.titulo[1] - 2, -1774093, 1f, 0, false);
        p.textR(EntradaTextos.tr("esc"), w - Y.pad, Y.dicaTopoY, EntradaPincel.alpha(-7561812, .7f), false);

        // Relies on layout's four trailing action entries, and card i is assumed to sit at the
        // same index in cs.
        final int n = r.length - 4;
        final long ocupados = cs.stream().filter(c -> !c.novo()).count();
        for (int i = 0; i < n; i++) {
            final CharacterSelectScreen.CartaoEntrada c = cs.get(i);
            final int[] q = r[i];
            int x = q[0], y = q[1];
            final int cw = q[2], ch = q[3];
            // Entrance is staggered by 0.044 s per card; for example, card 2 starts at 0.148 s and
            // is fully in about 0.42 s later.
            final float u = entra(tf, .06f + i * .044f, red);
            final float h1 = hv("e:" + i, hover, dt, red);
            p.op = u;
            // Cards slide in from 18 px to the left; at u = 0.5 the offset is -9.
            final int dx = red ? 0 : Math.round(-18 * (1f - u));
            x += dx;
            // The "new" placeholder uses its own look and skips the hero drawing below.
            if (c.novo()) {
                p.plate(x, y, cw, ch, 4, EntradaPincel.mix(-1944838358, -534629308, h1));
                p.focusRing(x, y, cw, ch, 4, EntradaPincel.alpha(EntradaPincel.mix(-7561812, -7024670, h1), .35f + .4f * h1));
                p.glifo("mais", x + 6, y + Math.round((ch - 16) / 2f), EntradaPincel.mix(-7561812, -7024670, h1), 1);
                // On tall cards (34 px or more) the label rises 5 px to leave room for the
                // occupancy subline.
                p.text(p.fit(EntradaTextos.tr("selecao.novo"), cw - 30), x + 25, y + Math.round((ch - 8) / 2f) - (ch >= 34 ? 5 : 0), EntradaPincel.mix(-7561812, -1774093, h1), true);
                // Shows the occupied count against 5.
                if (ch >= 34) p.text(EntradaTextos.tr("selecao.novo.sub", ocupados, 5), x + 25, y + Math.round((ch - 8) / 2f) + 6, EntradaPincel.alpha(-7561812, .7f), false);
                continue;
            }
            // sel is a slot number, so selection is compared with the card's slot, not its index.
            final boolean s = c.slot() == sel;
            final int tint = corRaca(c.racaChave());
            p.plate(x, y, cw, ch, 4, s ? -433767863 : EntradaPincel.mix(-937875145, -399818157, h1));
            // Left stripe in the race colour, fully opaque when selected, otherwise 0.6 rising to
            // 0.9 with hover.
            p.fill(x + 2, y + 4, x + 4, y + ch - 4, EntradaPincel.alpha(tint, s ? 1f : 0.6f + 0.3f * h1));
            if (s) { /* selecao = borda-acento e sublinhado */
                p.fill(x + 3, y + ch - 2, x + cw - 5, y + ch - 1, EntradaPincel.alpha(-1325720, .95f));
                p.fill(x + 5, y, x + Math.min(cw - 5, 34), y + 1, EntradaPincel.alpha(-1325720, .85f));
            } else if (h1 > .01f) {
                /* cursor = sublinhado de acento crescendo (nao reescrever o fundo) */
                p.fill(x + 3, y + ch - 2, x + 3 + Math.round((cw - 8) * h1), y + ch - 1, EntradaPincel.alpha(-7024670, .75f * h1));
            }
            // The level text is empty for level 0 or below, so no space is reserved for it.
            final String nv = c.nivel() > 0 ? EntradaTextos.tr("selecao.nivel", c.nivel()) : "";
            // Cards under 34 px fold everything into two lines.
            final boolean ct = ch < 34; /* slot compacto -> tudo em 2 linhas */
            // The name is fitted to the width left after reserving room for the level text.
            p.text(p.fit(c.nome(), cw - 20 - p.width(nv)), x + 9, y + (ct ? 4 : 6), s ? 0xFFFFFFFF : EntradaPincel.mix(-1774093, 0xFFFFFFFF, h1), true);
            p.textR(nv, x + cw - 7, y + (ct ? 4 : 6), s ? -1325720 : EntradaPincel.alpha(-7561812, .95f), false);
            // In compact mode the time text is joined to the race on line two, but only when it is
            // non-empty.
            final String l2 = ct && !c.quando().isEmpty() ? c.raca() + " · " + c.quando() : c.raca();
            p.text(p.fit(l2, cw - 16), x + 9, y + (ct ? 14 : 17), EntradaPincel.alpha(EntradaPincel.mix(-7561812, tint, 0.35f), .95f), false);
            // The time text gets its own third line only on full-height cards.
            if (!ct) p.text(p.fit(c.quando(), cw - 16), x + 9, y + 28, EntradaPincel.alpha(c.ativo() ? -1325720 : -7561812, .7f), false);
            if (c.bloqueado()) p.glifo("cadeado", x + cw - 22, y + ch - 18, EntradaPincel.alpha(-1336451, .85f), 1);
        }
        /* acoes do herói selecionado */
        final String[] ids = {"b:rename", "b:delete"};
        // Rename and delete sit at r[n] and r[n+1]. Delete also gets an overlay whose width
        // follows excluindo; for example, 0.5 on an 80 px button covers 40 px.
        for (int i = 0; i < 2; i++) {
            final int[] q = r[n + i];
            p.op = entra(tf, .22f + i * .04f, red);
            p.botao(q, hv(ids[i], hover, dt, red), i == 1 ? -1336451 : -7024670,
                    EntradaTextos.tr(i == 0 ? "selecao.renomear" : "selecao.excluir"), i == 1 ? "lixeira" : "copiar", true);
            /* enchimento proporcional ao progresso da exclusao */
            if (i == 1 && excluindo > 0f) p.plate(q[0], q[1], Math.round(q[2] * excluindo), q[3], Math.min(4, q[3] / 3), EntradaPincel.alpha(-1336451, .38f));
        }
        /* Entrada rapida: checkbox com rotulo. */
        final int[] q = r[n + 2];
        // The quick-entry toggle fades in at 0.3 s, after the action buttons.
        p.op = entra(tf, .3f, red);
        final float h1 = hv("e:rapida", hover, dt, red);
        // The toggle state is read from EntradaClient every frame, so a change made in rapida
        // shows on the next draw.
        final boolean on = EntradaClient.entradaRapida();
        p.plate(q[0], q[1], q[2], q[3], 3, EntradaPincel.mix(-937875145, -399818157, h1));
        /* checkbox: trilho 14x8 com bolinha deslizando. Dourado = ligado,
           trilho escuro + bolinha cinza = desligado. */
        final int kx = q[0] + 4, ky = q[1] + Math.round((q[3] - 8) / 2f);
        // 14x8 track; its fill depends only on the on/off state.
        p.plate(kx, ky, 14, 8, 2, on ? EntradaPincel.alpha(-1325720, .35f) : -14997709);
        // The 5 px knob sits at kx+1..kx+6 when off and at kx+8..kx+13 when on.
        p.fill(on ? kx + 8 : kx + 1, ky + 1, on ? kx + 13 : kx + 6, ky + 7, on ? -1325720 : -7561812);
        // The label starts 19 px after the track and is fitted to the box width minus 26.
        p.text(p.fit(EntradaTextos.tr("selecao.rapida"), q[2] - 26), kx + 19, ky, on ? -1774093 : EntradaPincel.alpha(-7561812, .9f), on);

        /* botao principal de entrar */
        p.op = entra(tf, .2f, red);
        // Uses the same label and subline that calcular measured, so the button matches its
        // computed width.
        p.botaoOuro(r[n + 3], hv("e:entrar", hover, dt, red), rotulo(cs, sel), sub(cs, sel), tf, Y.entrarEsc, podeEntrar);
        // Opacity is reset so the notice is drawn without any entrance fade.
        p.op = 1f;
        /* aviso: acima do botao Entrar, alinhado a sua borda direita */
        if ((aviso != null) && !aviso.isEmpty()) {
            // The box is the text width plus 16, capped at the layout maximum; for example, 100 px
            // of text gives 116 when the cap allows.
            final int aw = Math.min(Y.aviso.wMax, p.width(aviso) + 16);
            // The right edge lines up with Enter's right edge.
            final int ax = Y.entrar[0] + Y.entrar[2] - aw;
            // Placed above Enter with a 4 px gap.
            p.plate(ax, Y.entrar[1] - Y.aviso.h - 4, aw, Y.aviso.h, 3, -401993444);
            // Text is centred vertically in the box, assuming an 8 px line height.
            p.text(p.fit(aviso, aw - 12), ax + 6, Y.entrar[1] - Y.aviso.h - 4 + (Y.aviso.h - 8) / 2, -1336451, false);
        }
    }

    /** Progresso da entrada: ease-out cubica; com movimento reduzido, fade
     *  suave (smoothstep). */
    private static float entra(final float tf, final float atraso, final boolean red) {
        // Reduced motion uses a smoothstep fade over 0.25 s after the delay.
        if (red) { final float x = Math.max(0f, Math.min(1f, (tf - atraso) / .25f)); return x * x * (3f - 2f * x); }
        // Otherwise a cubic ease-out over 0.42 s; for example, 0.21 s past the delay gives x = 0.5
        // and returns 0.875.
        final float x = 1f - Math.max(0f, Math.min(1f, (tf - atraso) / .42f));
        return 1f - x * x * x;
    }

    @Override
    public void focar(final CharacterSelectScreen.CartaoEntrada c) {
        // Only the slot number is passed on focus.
        EntradaClient.focar(c.slot());
    }

    @Override
    public void entrar(final CharacterSelectScreen.CartaoEntrada c) {
        // A "new" placeholder starts creation for its slot, while an existing hero enters the
        // game.
        if (c.novo()) EntradaClient.criar(c.slot());
        else EntradaClient.entrar(c.slot());
    }

    @Override
    public void rapida() {
        // Flips the stored preference and plays the matching on or off sound.
        final boolean on = !EntradaClient.entradaRapida();
        EntradaClient.entradaRapida(on);
        EntradaTela.som(on ? "switch_on" : "switch_off", .6f);
    }

    /** ESC -> som pip_menu (0.5) e o menu de pausa vanilla. */
    @Override
    public void esc() {
        // The sound plays before the vanilla pause menu replaces this screen.
        EntradaTela.som("pip_menu", .5f);
        Minecraft.m_91087_().m_91152_(new PauseScreen(true));
    }
}
