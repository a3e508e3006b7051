package com.dragonminez.champions.client.radar;

import com.dragonminez.champions.bosses.cliente.fx.fenda.FendaContatos;
import com.dragonminez.champions.cosmos.CosmosBodyKind;
import com.dragonminez.champions.cosmos.CosmosDominionRelation;
import com.dragonminez.champions.cosmos.client.v2.CosmosCeuV2;
import com.dragonminez.champions.cosmos.client.v2.CosmosRegioes;
import com.dragonminez.champions.network.CosmosBodyStateS2C;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.util.FadeAlpha;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Mapa do radar desenhado dentro de um painel: contatos em coordenadas relativas ao jogador,
 * desenhados pelo mesmo {@link RadarScope} da faixa/orbe, com labels, marcador "N" que roda com
 * o yaw, escala do alcance e, no espaco, a legenda das regioes.
 */
public final class RadarScreenMap {

    private static final int ACCENT = 0xFF80EDFF;
    private static final int MAX_LABELS = 24;

    private final RadarCanvas canvas = new RadarCanvas();
    /** Frame da varredura, reusada a cada render. */
    private final RadarScope.View view = new RadarScope.View();
    private double zoom = 1.0;
    /** Horizonte que o mapa MOSTRA de fato, animado rumo ao alcance alvo. 0 = ainda sem frame:
     *  entra direto no alvo. */
    private double shownRange;
    /** Indice do contato sob o cursor, calculado no {@link #render}. */
    private int hover = -1;
    private float cx;
    private float cy;
    private float r;
    /** Boxes das labels ja desenhadas NESTE frame (anti-colisao). */
    private final int[] labelBox = new int[MAX_LABELS * 4];
    private final double[] d2 = new double[2];

    // Regioes: manchas do ceu, re-derivadas sob throttle por tempo/distancia/escala.
    private List<CosmosRegioes.Mancha> manchas = List.of();
    private long manchasNs;          // nanoTime da ultima derivacao
    private double manchasAlcance = -1; // alcance da derivacao
    private double manchasX, manchasZ;  // origem da derivacao
    private static final int LEGENDA_MAX = 7;
    /** Octogono de raio 2.6 usado como marca das regioes na legenda. */
    private static final float[] PONTO = new float[16];

    static {
        for (int i = 0; i < 8; i++) {
            // Vertices every 45 degrees on radius 2.6, as x,y pairs.
            PONTO[2 * i] = (float) (Math.cos(i * Math.PI / 4.0) * 2.6);
            PONTO[2 * i + 1] = (float) (Math.sin(i * Math.PI / 4.0) * 2.6);
        }
    }

    /** Cor do contato para um CosmosBodyStateS2C bruto. */
    public static int colorOf(CosmosBodyStateS2C c) {
        return RadarScope.colorOf(c);
    }

    /** Muda o zoom do mapa; delta e o scroll. */
    public void zoom(double delta) {
        // Each scroll notch multiplies by 1.35, so delta 2 gives x1.8225. The clamp is 0.02..60.
        zoom = Math.max(0.02, Math.min(60, zoom * Math.pow(1.35, delta)));
    }

    /**
     * Desenha painel + contatos + labels + marcador do norte + escala. route = rota em preview;
     * plannedId = alvo em destaque.
     *
     * @param yaw orientacao do jogador — o mapa roda com ela.
     */
    public void render(GuiGraphics g, Font font, int px, int py, int pw, int ph, float alpha,
                       float yaw, String plannedId, boolean route, int mouseU, int mouseV, float frameDt, int width) {
        ChampionsMenuTheme.panel(g, px, py, pw, ph, 0xFF80EDFF, alpha);
        CosmosRadarModel model = CosmosRadarModel.INSTANCE;
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        if (player == null) return;

        // Mapa centrado no painel, com a faixa da escala embaixo.
        cx = px + pw / 2f;
        cy = py + (ph - 12) / 2f + 2;
        r = Math.max(20f, Math.min(pw - 28, ph - 40) / 2f);

        // Alcance: maior distancia dos contatos visiveis (x1.08), dividido pelo zoom, e animado
        // rumo a esse alvo no ritmo do frame.
        double dmax = 200;
        for (int i = 0; i < model.n; i++)
            if ((model.flags[i] & 5) == 1) dmax = Math.max(dmax, model.dist[i]);
        // The range is clamped to 100..800000. The 200 floor on dmax makes the minimum 216 at zoom
        // 1. For example, dmax 1000 at zoom 2 gives 1000*1.08/2 = 540.
        double alvo = Math.max(100, Math.min(800000.0, dmax * 1.08 / zoom));
        // On the first frame shownRange is 0, so a step of 1.0 replaces frameDt and the map enters
        // at the target instead of growing from 0.
        shownRange = RadarMath.easeRange(shownRange, alvo, 7.0,
                shownRange <= 0.0 ? 1.0 : frameDt);

        RadarScope.View v = view;
        v.cx = cx;
        v.cy = cy;
        v.r = r;
        v.range = shownRange;
        v.yaw = yaw;
        v.px = player.m_20185_();
        // Height is taken at the middle of the player's bounding box.
        v.py = player.m_20186_() + player.m_20206_() * 0.5;
        v.pz = player.m_20189_();
        v.halfFov = CosmosRadarHud.halfFov(mc); // fov do jogador
        v.alpha = alpha;
        // Time in seconds, including the partial tick.
        v.time = (model.ticks + mc.m_91296_()) / 20.0;
        v.target = model.indexOf(plannedId);
        v.targetSolid = true;
        v.route = route;
        v.hover = hover;
        v.markScale = 1.6f;
        // Regioes so no espaco; null quando desligadas.
        v.regioes = regioes(player.m_20185_(), player.m_20189_(), shownRange);
        canvas.begin(g, alpha);
        RadarScope.draw(canvas, v);
        canvas.end();

        // pickIndex reads the cx, cy and r set above, so hover is fresh here. The view received
        // the previous frame's hover, one frame behind.
        hover = pickIndex(mouseU, mouseV);

        // Labels compactas, so onde nao colidem: alvo primeiro, depois os demais (de tras para
        // frente na ordem do modelo) ate o orcamento.
        int labels = 0;
        if (v.target >= 0) labels = label(g, font, model, v.target, labels, 0xFFEBC968);
        // Walks order from the end. The loop test keeps labels below MAX_LABELS, so labelBox
        // writes stay in bounds.
        for (int s = model.n - 1; s >= 0 && labels < MAX_LABELS; s--) {
            int i = model.order[s];
            if (i == v.target || model.names[i] == null) continue;
            // Contacts with bit 4 set get no label.
            if ((model.flags[i] & 4) != 0) continue;
            // Same edge test as in label, applied early to save budget on contacts that would be
            // skipped anyway.
            if (RadarMath.octNorm(model.sx[i], model.sy[i]) > r - 3) continue; // so labels de visiveis
            labels = label(g, font, model, i, labels, i == hover ? 0xFFE4EDF3 : 0xFF8C9DAC);
        }

        // Legenda das regioes no canto superior direito e titulo da regiao.
        if (view.regioes != null) regioesTexto(g, font, px, py, pw, alpha);

        // Marcador N na direcao -Z do mundo, rodando com o yaw, posto na borda octogonal.
        RadarMath.heading(0, -1, yaw, d2);
        // The length floor avoids a division by zero if heading returns a zero vector.
        double dl = Math.max(1e-6, Math.hypot(d2[0], d2[1]));
        double ux = d2[0] / dl;
        double uy = d2[1] / dl;
        // This is the distance from the centre to the octagon edge along (ux, uy). It equals r on
        // the axes and the diagonals, and reaches r/0.924, about 1.082r, at 22.5 degrees.
        double rim = r / Math.max(Math.abs(ux), Math.max(Math.abs(uy), (Math.abs(ux) + Math.abs(uy)) / Math.sqrt(2)));
        MutableComponent north = ChampionsMenuTheme.clean(Component.m_237113_("N"));
        int nw = font.m_92852_(north);
        // The N sits 9px inside the edge. Subtracting half its width and 4px centres the glyph on
        // that point.
        g.m_280614_(font, north, Math.round((float) (cx + ux * (rim - 9))) - nw / 2,
                Math.round((float) (cy + uy * (rim - 9))) - 4,
                FadeAlpha.text(0xFFEBC968, 0.85f * alpha), false);

        // Escala do alcance (canto inferior esquerdo) e dica do zoom (canto inferior direito).
        MutableComponent escala = ChampionsMenuTheme.clean(Component.m_237113_(CosmosRadarHud.distance(shownRange)));
        MutableComponent dica = ChampionsMenuTheme.clean(Component.m_237115_("gui.dragonminez.radar.zoom"));
        g.m_280614_(font, escala, px + 10, py + ph - 13, 0xFF8C9DAC, false);
        g.m_280614_(font, ChampionsMenuTheme.fit(font, dica, pw - 30 - font.m_92852_(escala)),
                px + pw - 10 - Math.min(font.m_92852_(dica), pw - 30 - font.m_92852_(escala)), py + ph - 13, ChampionsMenuTheme.alpha(0xFF8C9DAC, 0.7f), false);
    }

    // --- REGIOES: legenda + titulo no mapa cosmico ---

    /** Manchas das regioes neste frame, ou {@code null} quando as regioes estao desligadas, fora
     *  do espaco ou sem leitura do ceu. Re-deriva quando passou meio segundo, o alcance mudou o
     *  bastante ou o jogador se deslocou; senao devolve o cache. */
    private List<CosmosRegioes.Mancha> regioes(double px, double pz, double alcance) {
        if (!CosmosCeuV2.regioesLigadas() || !CosmosCeuV2.noEspaco()) return null;
        // Sem leitura do ceu nao ha manchas.
        if (CosmosCeuV2.leituraAtual() == null) return null;
        long agora = System.nanoTime();
        // Re-derive on the first call, after 0.5s, when the range changes by more than e^0.12
        // (about 12.7%), or after a move beyond max(200, 5% of the range). At range 10000 that
        // move is 500 blocks.
        boolean turno = manchasAlcance < 0
                || agora - manchasNs > 500_000_000L
                || Math.abs(Math.log(Math.max(1.0, alcance) / manchasAlcance)) > 0.12
                || Math.hypot(px - manchasX, pz - manchasZ) > Math.max(200.0, alcance * 0.05);
        if (turno) {
            try {
                manchas = CosmosRegioes.manchas(CosmosCeuV2.corpos(), CosmosCeuV2.evento(),
                        px, pz, alcance);
            } catch (RuntimeException | LinkageError e) {
                // A failure leaves an empty list but still stamps time and origin, so the retry
                // waits for the next trigger instead of running every frame.
                manchas = List.of();
            }
            manchasNs = agora;
            // Stored as at least 1 so the log ratio above never divides by zero.
            manchasAlcance = Math.max(1.0, alcance);
            manchasX = px;
            manchasZ = pz;
        }
        return manchas;
    }

    /** Titulo da regiao no canto superior esquerdo + legenda no canto superior direito: um chip
     *  por regiao vista (marca na cor da regiao + nome traduzido), mais a linha dos Setores quando
     *  o alcance passa de 30000. A legenda so aparece com painel de pelo menos 200px, em escala 0.75. */
    private void regioesTexto(GuiGraphics g, Font font, int px, int py, int pw, float alpha) {
        List<String> ids = new ArrayList<>();
        Iterator<String> it = CosmosRegioes.CATALOGO.keySet().iterator();
        while (it.hasNext()) {
            String id = it.next();
            // So as regioes vistas no mapa, ate LEGENDA_MAX.
            if (view.regioesVistas.contains(id) && ids.size() < LEGENDA_MAX) ids.add(id);
        }
        final boolean temSetores = shownRange > 30000;
        final float escala = 0.75f;
        int largura = 0;
        // This counts legend rows, not bits. The Setores line adds one row.
        int flags = ids.size();
        if (temSetores) flags += 1;
        if (flags > 0 && pw >= 200) {
            int txtMax = 0;
            List<MutableComponent> textos = new ArrayList<>(ids.size());
            for (String id : ids) {
                MutableComponent t = ChampionsMenuTheme.clean(Component.m_237115_("dmz_cosmos.regiao." + id));
                textos.add(t);
                txtMax = Math.max(txtMax, font.m_92852_(t) + 8); // +8 = espaco da marca
            }
            MutableComponent setoresT = ChampionsMenuTheme.clean(Component.m_237115_("dmz_cosmos.tela.setores"));
            if (temSetores) txtMax = Math.max(txtMax, font.m_92852_(setoresT));
            // Example: three regions with txtMax 80 give width round(60)+7 = 67 and height
            // round(20.25)+5 = 25.
            largura = Math.round(txtMax * escala) + 7;
            int altura = Math.round(flags * 9 * escala) + 5;
            int bx = px + pw - 8 - largura;
            int by = py + 5;
            ChampionsMenuTheme.plate(g, bx, by, largura, altura, 2, FadeAlpha.argb(0x07101A, 0.55f * alpha));
            // The finally block pops the pose even if drawing throws, keeping the stack balanced
            // for the rest of the screen.
            g.m_280168_().m_85836_();
            try {
                // Translate first, then scale, so the rows below are laid out in unscaled units, 9
                // apart.
                g.m_280168_().m_252880_(bx + 2 + 1.5f, by + 2 + 1, 0);
                g.m_280168_().m_85841_(escala, escala, 1f);
                canvas.begin(g, alpha);
                // marcas das regioes: octogono PONTO na cor clara da regiao.
                for (int i = 0; i < ids.size(); i++) {
                    int cor = CosmosRegioes.CATALOGO.get(ids.get(i)).corMapa();
                    // The mark is centred at x 2.6 and y i*9+3.6, level with its row's text, which
                    // starts at x 8.
                    canvas.polygon(PONTO, 8, 2.6f, i * 9 + 3.6f,
                            0xFF000000 | CosmosRegioes.corClara(cor));
                }
                canvas.end();
                for (int i = 0; i < ids.size(); i++)
                    g.m_280614_(font, textos.get(i), 8, i * 9, FadeAlpha.text(0xFFE4EDF3, 0.92f * alpha), false);
                if (temSetores)
                    g.m_280614_(font, setoresT, 0, ids.size() * 9,
                            FadeAlpha.text(0xFF8C9DAC, 0.8f * alpha), false);
            } finally {
                g.m_280168_().m_85849_();
            }
        }
        String regiao = Component.m_237115_("dmz_cosmos.regiao." + CosmosCeuV2.regiao())
                .getString().toUpperCase(Locale.ROOT);
        MutableComponent titulo = ChampionsMenuTheme.clean(Component.m_237110_("dmz_cosmos.tela.regiaoTitulo",
                regiao));
        // When the legend is drawn, the title gives up its width plus 8px. Otherwise largura stays
        // 0.
        g.m_280614_(font, ChampionsMenuTheme.fit(font, titulo, pw - 20 - (largura > 0 ? largura + 8 : 0)),
                px + 10, py + 6, FadeAlpha.text(0xFF80EDFF, alpha), false);
    }

    /** Desenha a label do contato i ao lado da marca (ou a esquerda, se passar da borda), pulando
     *  se sair do mapa ou colidir com uma label ja desenhada. Devolve o novo total de labels. */
    private int label(GuiGraphics g, Font font, CosmosRadarModel model, int i, int labels, int color) {
        if (model.names[i] == null || RadarMath.octNorm(model.sx[i], model.sy[i]) > r - 3)
            return labels;
        MutableComponent t = ChampionsMenuTheme.clean(Component.m_237113_(model.names[i]));
        int tw = font.m_92852_(t);
        int tx = Math.round(cx + model.sx[i]) + 7;
        int ty = Math.round(cy + model.sy[i]) - 4;
        // If the text would cross the map's right edge, it flips to the left of the mark, with the
        // same 7px gap.
        if (tx + tw > cx + r) tx = Math.round(cx + model.sx[i]) - 7 - tw;
        for (int j = 0; j < labels; j++) {
            int bx = labelBox[j * 4], by = labelBox[j * 4 + 1];
            int bw = labelBox[j * 4 + 2], bh = labelBox[j * 4 + 3];
            // Boxes collide with a 2px horizontal margin. Every label is treated as 10px tall.
            if (tx < bx + bw + 2 && tx + tw + 2 > bx && ty < by + bh && ty + 10 > by) return labels;
        }
        ChampionsMenuTheme.plate(g, tx - 2, ty - 1, tw + 4, 11, 2, 0x9A07101A);
        g.m_280614_(font, t, tx, ty + 1, color, false);
        labelBox[labels * 4] = tx;
        labelBox[labels * 4 + 1] = ty;
        labelBox[labels * 4 + 2] = tw;
        labelBox[labels * 4 + 3] = 10;
        return labels + 1;
    }

    // --- Interacao ---

    /** Indice do contato visivel mais proximo do ponto (coords GUI), ou -1. */
    private int pickIndex(double mouseX, double mouseY) {
        CosmosRadarModel model = CosmosRadarModel.INSTANCE;
        int best = -1;
        // 64 is 8 squared, the pick radius in GUI px.
        double bestD2 = 64; // so pega dentro de 8px
        double[] d2 = this.d2;
        for (int i = 0; i < model.n; i++) {
            if ((model.flags[i] & 5) != 1) continue;
            // Distance is measured to the position clamped inside the octagon of radius r-3, not
            // to the raw position.
            RadarMath.clampOct(model.sx[i], model.sy[i], r - 3.0, d2);
            double dx = cx + d2[0] - mouseX, dy = cy + d2[1] - mouseY;
            if (dx * dx + dy * dy < bestD2) {
                bestD2 = dx * dx + dy * dy;
                best = i;
            }
        }
        return best;
    }

    public String pick(double mouseX, double mouseY) {
        int i = pickIndex(mouseX, mouseY);
        // Uses cx, cy and r from the last render. Before any render they are 0.
        return i < 0 ? null : CosmosRadarModel.INSTANCE.ids[i];
    }

    /** Tooltip do contato sob o cursor: nome + distancia e, se houver, o nivel. */
    public void tooltip(GuiGraphics g, Font font, int mouseX, int mouseY) {
        CosmosRadarModel model = CosmosRadarModel.INSTANCE;
        // Checked against model.n because the model can shrink between render and tooltip.
        if (hover < 0 || hover >= model.n || model.names[hover] == null) return;
        List<Component> lines = new ArrayList<>(3);
        lines.add(ChampionsMenuTheme.clean(Component.m_237113_(model.names[hover])));
        StringBuilder sub = new StringBuilder(CosmosRadarHud.distance(model.surf[hover]));
        int nivel = CosmosRadarCatalog.level(model.ids[hover]);
        if (nivel > 0) sub.append("  ").append(Component.m_237110_("gui.dragonminez.radar.hud.level", nivel).getString());
        lines.add(ChampionsMenuTheme.clean(Component.m_237113_(sub.toString())));
        g.m_280666_(font, lines, mouseX, mouseY);
    }

    // --- Marcador de linha (listas) ---

    /**
     * Marcador do corpo dentro de uma lista: o mesmo marcador do mapa, com flags pelo tipo do
     * corpo e uma barra extra quando o dominio e proprio. @param cx centro X em GUI px.
     */
    public void rowMarker(GuiGraphics g, CosmosBodyStateS2C c, int color, int cx, int cy) {
        int flags = c.discovered() ? 1 : 0;
        if (c.kind() == CosmosBodyKind.STAR) flags |= 0x20;
        else if (c.kind() == CosmosBodyKind.MOON) flags |= 0x40;
        else if (c.kind() == CosmosBodyKind.GAS_GIANT) flags |= 0x80;
        else if (c.kind() == CosmosBodyKind.RINGED_PLANET) flags |= 0x100;
        // 1025 is 0x400|1 and 4097 is 0x1000|1. Both replace the kind bits and set bit 0 even when
        // undiscovered. ehMarca is checked last, so it wins.
        if (FendaContatos.eh(c)) flags = 1025;
        if (FendaContatos.ehMarca(c))
            flags = 4097;
        canvas.begin(g, 1f);
        RadarScope.marker(canvas, cx, cy, 2.1f, flags, color, c.discovered());
        if (c.dominionRelation() == CosmosDominionRelation.OWN)
            canvas.rect(cx + 6, cy - 7, 2f, 6f, RadarCanvas.argb(0x9ED7B8, 1f));
        canvas.end();
    }
}
