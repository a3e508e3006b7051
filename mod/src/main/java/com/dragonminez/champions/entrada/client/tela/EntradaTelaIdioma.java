/*
 * Builds the language picker on the EntradaTela canvas: hovering a language card previews the
 * header, title and hint in that language through EntradaTextos.em, and clicking stores it as
 * confirmed and asks EntradaClient.pedirIdioma to switch. desenhar and alvo both compute the
 * layout from the current W and H, so hover hit-tests match the drawn cards. Card ids take the
 * form "idi:<code>", and fixo marks the confirmed code with the seal, the accent colour and a full
 * underline.
 */
package com.dragonminez.champions.entrada.client.tela;

import com.dragonminez.champions.client.ChampionsLanguageManager;
import com.dragonminez.champions.entrada.client.EntradaClient;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * Seletor de idioma da entrada do DBChampions. O idioma sob o mouse
 * pre-visualiza os textos via {@link EntradaTextos}; o clique confirma e
 * pede a troca via EntradaClient.pedirIdioma.
 */
public final class EntradaTelaIdioma extends EntradaTela {

    /** localeCode confirmado (selo). */
    private String fixo;

    /**
     * Reads the currently selected code so the confirmed seal shows on open; any runtime failure
     * leaves fixo null.
     */
    public EntradaTelaIdioma() {
        super(Component.m_237115_("gui.dragonminez.language.title"));
        try {
            ChampionsLanguageManager.initialize(Minecraft.m_91087_());
            fixo = ChampionsLanguageManager.selectedCode();
        } catch (final RuntimeException ignored) {
            fixo = null;
        }
    }

    /**
     * Uses default options with no slot or Enter widths.
     */
    private EntradaLayout.L layout() {
        return EntradaLayout.calcular(W, H, new EntradaLayout.Opcoes());
    }

    /** localeCode que colore o cabeçalho: o hovered vivo, ou o já confirmado. */
    private String vivo() {
        // Strips the four-character "idi:" prefix; when nothing is hovered it falls back to the
        // confirmed code, or "pt_br" if none is confirmed.
        if (hover != null && hover.startsWith("idi:")) return hover.substring(4);
        return fixo != null ? fixo : "pt_br";
    }

    @Override
    protected void desenhar(final EntradaPincel p, final float delta) {
        final EntradaLayout.L Y = layout();
        // Every header and title text below is resolved in this language, so hovering previews it
        // live.
        final String L = vivo();

        desliza(p, -10, 0, entra(0f), () -> {
            p.emblema(Y.cabecalho.emblema, 1f);
            p.text(EntradaTextos.em(L, "marca"), Y.cabecalho.marca[0], Y.cabecalho.marca[1], EntradaPincel.alpha(-7024670, .95f), true);
            p.titulo(EntradaTextos.em(L, "idioma.titulo"), Y.cabecalho.titulo[0], Y.cabecalho.titulo[1] - 2, -1774093, 1f, 0, false);
        });
        p.textR(EntradaTextos.em(L, "esc"), W - Y.pad, Y.dicaTopoY, EntradaPincel.alpha(-7561812, .7f), false);

        // The title layer enters 0.08 s after the header and slides up 6 px.
        desliza(p, 0, 6, entra(.08f), () -> {
            p.titulo(EntradaTextos.em(L, "idioma.titulo"), Y.idiomaTitulo.x, Y.idiomaTitulo.y, 0xFFFFFFFF, Y.idiomaTitulo.esc, -7024670, true);
            p.textC(EntradaTextos.em(L, "idioma.dica"), Y.idiomaDica.x, Y.idiomaDica.y, EntradaPincel.alpha(-7561812, .9f), false);
        });

        // Cards are staggered 0.06 s apart from 0.14 s; the third card (i = 2) starts at 0.26 s.
        for (int i = 0; i < Y.idiomas.size(); i++) {
            final EntradaLayout.Idioma c = Y.idiomas.get(i);
            // The hover value is computed once per frame outside the layer, so the easing advances
            // even while the layer is still invisible.
            final float h = hv("idi:" + c.id);
            final boolean f = c.id.equals(fixo);
            desliza(p, 0, 14, entra(.14f + i * .06f), () -> {
                final int x = c.r[0], y = c.r[1], w = c.r[2], h2 = c.r[3];
                final int tint = f ? -1325720 : -7024670;
                p.panel(x, y, w, h2, tint, 1f, .78f + .1f * h);
                if (h > .01f) p.halo(x + w / 2f, y + h2 / 2f, w * .7f, h2 * .7f, tint, .12f * h);
                // The underline is full for the confirmed language and grows with hover for the
                // others.
                p.fill(x + 4, y + h2 - 3, x + 4 + Math.round((w - 8) * Math.max(h, f ? 1f : 0f)), y + h2 - 2, EntradaPincel.alpha(tint, .85f));
                // The large code is the first two characters of the id, uppercased; for example,
                // "pt_br" shows "PT".
                p.titulo(c.id.substring(0, 2).toUpperCase(), x + w / 2f, c.cod.y, EntradaPincel.mix(-1774093, 0xFFFFFFFF, h), c.cod.esc, f ? -1325720 : (h > .5f ? -7024670 : 0), true);
                p.textC(p.fit(EntradaTextos.em(c.id, "idioma.nome"), w - 8), x + w / 2, c.nomeY, EntradaPincel.mix(-1774093, 0xFFFFFFFF, h), true);
                p.textC(p.fit(EntradaTextos.em(c.id, "idioma.regiao"), w - 8), x + w / 2, c.regiaoY, EntradaPincel.alpha(-7561812, .9f), false);
                if (f) p.glifo("confirmar", c.marca[0], c.marca[1], -1325720, 1);
                // The focus ring appears only on hovered cards that are not confirmed.
                if (h > .02f && !f) p.focusRing(x, y, w, h2, 4, EntradaPincel.alpha(-7024670, .75f * h));
            });
        }
    }

    @Override
    protected String alvo(final double x, final double y) {
        // The first card containing the point wins.
        for (final EntradaLayout.Idioma c : layout().idiomas) if (EntradaLayout.dentro(c.r, x, y)) return "idi:" + c.id;
        return null;
    }

    @Override
    protected boolean clicar(final String id, final double x, final double y) {
        // Ids that are not languages are left unconsumed.
        if (!id.startsWith("idi:")) return false;
        // fixo is set before the request, so the seal moves on the next frame whatever the
        // request's outcome.
        fixo = id.substring(4);
        som("confirm_menu", .7f);
        EntradaClient.pedirIdioma(fixo);
        return true;
    }
}
