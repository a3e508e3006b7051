package com.dragonminez.champions.artefatos.client.ui;
import com.dragonminez.champions.artefatos.client.ArtefatosClienteEstado;
import com.dragonminez.champions.linhagem.client.menu.LinhagemPincel;
import com.dragonminez.client.gui.character.util.BaseMenuScreen;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class ArtefatosScreen extends BaseMenuScreen {

    private record Evento(String tipo, String peca, String slot, String texto, int cor, long t0) {}

    private ArtefatosModelo m;

    // filtros / hover / selecao
    private int familia = 0;
    private int ordem = 0;
    private String tipo;
    private String conjunto;
    private final Set<String> ocultas = new HashSet<>();
    private boolean comparar = true;
    private String hover;

    // selecao do caido
    private String sel;
    private String slotSel;

    // foco de teclado (zona 0 = slots do caido)
    private int zona = 1;
    private int focoAcao;
    private boolean teclado;
    /** Rolagem atual da fita de conjuntos e seu alvo. */
    private float rolChips;
    private float rolChipsAlvo;
    private int chipsLargura;
    private final List<Evento> eventos = new ArrayList<>();

    // layout calculado
    private ArtefatosLayout.Resultado R;

    /**
     * Draws one equipment slot: the equipped piece or an empty silhouette, then its rings, event
     * pulses and optional side label. Expects R and m to be set for the current frame.
     */
    private void slot(LinhagemPincel ath, GuiGraphics g, ArtefatosClienteEstado.SlotDef def,
                      int[] r, int i, long now, float pt, boolean muted) {
        String hid = "slot:" + def.id();
        String gdef = def.id();
        ArtefatosClienteEstado.PecaView eq = m.equipadaNo(gdef);
        boolean ornam = "ornamental".equals(def.familia());
        // A filled slot counts as selected by the piece uuid in sel. An empty slot counts as
        // selected by its own id in slotSel.
        boolean selecionado = eq != null ? eq.uuid().equals(sel) : gdef.equals(slotSel);
        // The keyboard highlight only shows in zone 0 while keyboard navigation is on, and only on
        // the slot picked by focoSlot().
        boolean kb = teclado && zona == 0 && hid.equals(focoSlot());
        float a = anim(hid, hid.equals(hover) || kb ? 1f : 0f, pt, 18f);
        // Ornamental slots get a rounder corner here and an extra outer ring further down.
        int sx = r[0], sy = r[1], t = r[2], rr = ornam ? 5 : 4;
        if (eq != null) {
            int corArtefato = m.corRaridade(eq.raridade());
            if (selecionado) ath.halo(sx + t / 2f, sy + t / 2f, t * 0.9f, t * 0.9f, corArtefato, 0.22f);
            ArtefatosIcones.pecaNoLadrilho(g, eq.conjunto(), m.familia(eq.conjunto()), eq.tipo(),
                    eq.raridade(), corArtefato, sx, sy, t, true, ath.ga);
            ath.texto(String.valueOf(eq.nivel()), sx + t - 2, sy + t - 9, 0xFFE4EDF3, true, 2);
            // Revelacoes disponiveis: marca no canto.
            if (eq.revelacoesDisponiveis() > 0) {
                ath.losango(sx + t - 6, sy + 1, 5, 0xFF94CFE2);
            }
        } else {
            ath.plate(sx, sy, t, t, rr, LinhagemPincel.mix(0xD0111A23, 0xE0192937, a));
            // Slot vazio mostra a silhueta generica da peca.
            ArtefatosIcones.desenhar(g, ArtefatosIcones.pecaGenerica(gdef, false),
                    sx + t * 0.14f, sy + t * 0.14f, t * 0.72f, 0.42f * ath.ga);
            // Marca discreta: peca deste tipo guardada na bolsa.
            if (m.naBolsaDoTipo(gdef) > 0) {
                int alpha = LinhagemPincel.alpha(0xFFEBC568, 0.75f + 0.25f * a);
                ath.fill(sx + t - 7, sy + 3, sx + t - 6, sy + 8, alpha);
                ath.fill(sx + t - 9, sy + 5, sx + t - 4, sy + 6, alpha);
            }
        }
        int bd = eq == null ? LinhagemPincel.alpha(0xFF425562, 0.8f)
                : LinhagemPincel.alpha(LinhagemPincel.clarear(m.corRaridade(eq.raridade()), 0.10f), 0.9f);
        ath.focusRing(sx, sy, t, t, rr, bd);
        if (ornam) ath.focusRing(sx - 2, sy - 2, t + 4, t + 4, rr + 1, LinhagemPincel.alpha(0xFFEBC568, eq == null ? 0.25f : 0.55f));
        if (selecionado) {
            // Ornamental slots already carry a ring at 2 px, so their selection ring is pushed out
            // to 4 px to sit outside it.
            int d = ornam ? 4 : 2;
            ath.focusRing(sx - d, sy - d, t + 2 * d, t + 2 * d, rr + 1,
                    LinhagemPincel.alpha(LinhagemPincel.clarear(0xFFEBC568, 0.30f), 0.95f));
        } else if (a > 0.01f) {
            ath.focusRing(sx - 2, sy - 2, t + 4, t + 4, rr + 1, LinhagemPincel.alpha(0xFFE4EDF3, 0.60f * a));
        }
        // Pulso dos eventos recentes neste slot.
        if (!muted) for (Evento e : eventos) if (e.tipo().equals("slot") && gdef.equals(e.slot())) {
            // Pulse progress over 520 time units of now. Only values strictly between 0 and 1
            // draw, so events that are not yet started or already finished are skipped.
            float u = clamp01((now - e.t0()) / 520.0);
            if (u > 0f && u < 1f) {
                // Anel que se expande em blend aditivo.
                int inset = Math.round(10 * cubicOut(u));
                ath.somando(() -> ath.focusRing(sx - inset, sy - inset, t + 2 * inset, t + 2 * inset, rr + inset / 2,
                        LinhagemPincel.alpha(LinhagemPincel.clarear(e.cor(), 0.3f), 0.8f * (1f - u))));
            }
        }
        // Nome do aparato junto ao slot, no lado externo (sobre o painel lateral).
        if (R.rotulosSlots) {
            // The label side comes from the slot centre against the centre of the left panel.
            boolean doLadoEsq = sx + t / 2 < R.esquerda[0] + R.esquerda[2] / 2;
            int teto = R.esquerda[2] / 2 - 12;
            int eixoModelo = R.palco[0] + R.palco[2] / 2;
            int recuo = Math.round(escalaModelo() * 0.42f);
            // Free room between the slot and the model silhouette, which takes 42% of the model
            // scale from the stage centre, less a 4 px margin.
            int livre = doLadoEsq ? (eixoModelo - recuo) - sx - 4 : (sx + t) - (eixoModelo + recuo) - 4;
            String nome = nomeTipo(gdef);
            int maiorPalavra = 0;
            for (String palavra : nome.split(" ")) {
                maiorPalavra = Math.max(maiorPalavra, largura(palavra));
            }
            // The width never drops below the longest word (capped at teto) or the slot size.
            // Example: teto 60, longest word 40, livre 20, t 24 gives max(40, max(24, 20)) = 40.
            int disponivel = Math.max(Math.min(teto, maiorPalavra), Math.max(t, Math.min(teto, livre)));
            List<String> linhas = new ArrayList<>();
            // Wraps to at most two lines. The first line takes words greedily and the rest goes on
            // the second line, with caber cutting either one to fit.
            if (largura(nome) > disponivel && nome.contains(" ")) {
                String[] partes = nome.split(" ");
                String primeira = partes[0];
                int idx = 1;
                while (idx < partes.length && largura(primeira + " " + partes[idx]) <= disponivel) {
                    primeira += " " + partes[idx];
                    idx++;
                }
                StringBuilder resto = new StringBuilder();
                for (; idx < partes.length; idx++) {
                    resto.append(resto.length() == 0 ? "" : " ").append(partes[idx]);
                }
                linhas.add(caber(primeira, disponivel));
                if (resto.length() > 0) {
                    linhas.add(caber(resto.toString(), disponivel));
                }
            } else {
                linhas.add(caber(nome, disponivel));
            }
            acima(g, () -> {
                for (int idx = 0; idx < linhas.size(); idx++) {
                    // On the left side the label is anchored at the slot's left edge, on the right
                    // side at its right edge. Lines are 9 px apart.
                    ath.texto(linhas.get(idx), doLadoEsq ? sx : sx + t, sy + t + 3 + idx * 9,
                            selecionado ? LinhagemPincel.clarear(0xFFEBC568, 0.20f)
                                    : LinhagemPincel.alpha(0xFF8C9DAC, 0.9f), false, doLadoEsq ? 0 : 2);
                }
            });
        }
    }

    private String focoSlot() {
        List<ArtefatosClienteEstado.SlotDef> visiveis = m.slotsVisuais;
        if (visiveis.isEmpty()) {
            return null;
        }
        // focoAcao is clamped into the visible list. The result is null when no slot is visible.
        return "slot:" + visiveis.get(Math.max(0, Math.min(visiveis.size() - 1, focoAcao))).id();
    }

    /**
     * Lists the active sets in the rows of R.listaAtivos, or a wrapped hint when there are none.
     */
    private void ativos(LinhagemPincel ath, GuiGraphics g, float pt) {
        int[] r = R.listaAtivos;
        ath.texto(t("artefatos.ui.ativos.titulo"), r[0] + 2, r[1] - 11, 0xFF8C9DAC);
        List<ArtefatosClienteEstado.ConjuntoView> ativos = m.ativos();
        if (ativos.isEmpty()) {
            List<String> linhas = ArtefatosLayout.quebrar(this::largura, t("artefatos.ui.ativos.dica"), r[2] - 4);
            // Lines are 10 px apart when they all fit, otherwise squeezed but never below 8.
            // Example: 4 lines in 30 px gives max(8, 7) = 8.
            int passo = linhas.size() * 10 <= r[3] ? 10 : Math.max(8, r[3] / Math.max(1, linhas.size()));
            for (int i = 0; i < linhas.size(); i++) {
                ath.texto(linhas.get(i), r[0] + 2, r[1] + 1 + i * passo, LinhagemPincel.alpha(0xFF8C9DAC, 0.75f));
            }
            return;
        }
        int slot = R.linhaAtivo;
        // At least one row, even when the area is shorter than a row.
        int cabe = Math.max(1, r[3] / slot);
        for (int i = 0; i < ativos.size() && i < cabe; i++) {
            ArtefatosClienteEstado.ConjuntoView c = ativos.get(i);
            // When sets do not fit, the last visible row becomes a "+N" counter that includes
            // itself. Example: 7 sets and 4 rows draw 3 sets and "+4".
            boolean overflow = i == cabe - 1 && ativos.size() > cabe;
            int yy = r[1] + i * slot;
            if (overflow) {
                ath.texto("+" + (ativos.size() - cabe + 1), r[0] + 2, yy + 1, 0xFF8C9DAC);
                break;
            }
            String gid = "ativo:" + c.id();
            float a = anim(gid, gid.equals(hover) ? 1f : 0f, pt, 18f);
            int cor = m.corConjunto(c.id());
            boolean ativo = c.passivaAtiva() || c.bonusAtivo();
            if (a > 0.01f) {
                ath.plate(r[0], yy - 1, r[2], slot, 2, LinhagemPincel.alpha(0xFFE4EDF3, 0.05f * a));
            }
            ArtefatosIcones.desenhar(g, ArtefatosIcones.conjunto(c.id(), m.familia(c.id()), ativo),
                    r[0] + 1, yy - 1, slot - 2, ath.ga);
            // Marcas de peca a direita; as dos marcos de bonus/passiva ficam mais visiveis.
            int alvo = Math.max(c.pecasPassiva(), c.pecasBonus());
            // Each mark is 3 px wide plus a 1 px gap, with no gap after the last. Example: alvo 4
            // gives 15 px.
            int minis = alvo * 4 - 1;
            String cont = c.passivaAtiva()
                    ? t("artefatos.ui.conjunto.ativo")
                    : c.pecas() + "/" + alvo;
            int contW = largura(cont);
            // The name gets the row width left after the icon, the marks, the counter and their
            // spacing.
            int textoW = r[2] - slot - 6 - minis - 6 - contW;
            ath.texto(caber(nomeConjunto(c.id()), textoW), r[0] + slot + 2, yy + (slot - 8) / 2,
                    ativo ? LinhagemPincel.clarear(cor, 0.20f) : 0xFF8C9DAC, ativo, 0);
            int mx = r[0] + r[2] - contW - 6 - minis;
            for (int p = 0; p < alvo; p++) {
                boolean cheia = p < c.pecas();
                // A mark is a milestone when its 1-based position equals the piece count for the
                // bonus or the passive.
                boolean marco = p + 1 == c.pecasBonus() || p + 1 == c.pecasPassiva();
                ath.fill(mx + p * 4, yy + 1, mx + p * 4 + 3, yy + slot - 3,
                        cheia ? cor : LinhagemPincel.alpha(0xFF8C9DAC, marco ? 0.35f : 0.20f));
            }
            ath.texto(cont, r[0] + r[2] - 2, yy + (slot - 8) / 2,
                    c.passivaAtiva() ? 0xFFEBC568 : 0xFF8C9DAC, c.passivaAtiva(), 2);
        }
    }

    private void centro(LinhagemPincel ath, GuiGraphics g, long now, float pt) {
        abas(ath, g, pt);
        // ordem must be a valid index into ArtefatosModelo.ORDENS.
        chip(ath, R.ordenar, "ord", "↓ " + t("artefatos.ui.ordenar." + ArtefatosModelo.ORDENS[ordem]), false, pt);

        segmentosFamilia(ath, g, pt);
        int[] cr = R.comparar;
        float aCmp = anim("cmp", "cmp".equals(hover) ? 1f : 0f, pt, 18f);
        ath.plate(cr[0], cr[1], cr[2], cr[3], 3,
                comparar ? LinhagemPincel.alpha(0xFF94CFE2, 0.18f) : LinhagemPincel.alpha(0x192937, 0.55f + 0.30f * aCmp));
        ath.focusRing(cr[0], cr[1], cr[2], cr[3], 3,
                LinhagemPincel.alpha(comparar ? 0xFF94CFE2 : 0xFF8C9DAC, comparar ? 0.75f : 0.35f + 0.40f * aCmp));
        int cx = cr[0] + cr[2] / 2, cy = cr[1] + cr[3] / 2;
        int cc = comparar ? 0xFF94CFE2 : 0xFF8C9DAC;
        ath.fill(cx - 4, cy - 2, cx + 4, cy - 1, cc);
        ath.fill(cx + 2, cy - 4, cx + 3, cy, cc);
        ath.fill(cx - 4, cy + 1, cx + 4, cy + 2, cc);
        ath.fill(cx - 3, cy + 1, cx - 2, cy + 4, cc);

        int i = 0;
        for (ArtefatosClienteEstado.SlotDef def : m.slots()) {
            // Slots beyond the rectangles the layout provides are not drawn.
            if (i >= R.tipos.length) break;
            int[] r = R.tipos[i++];
            String gid = "tipo:" + def.id();
            boolean on = def.id().equals(tipo);
            float a = anim(gid, gid.equals(hover) ? 1f : 0f, pt, 18f);
            ath.plate(r[0], r[1], r[2], r[3], 2,
                    on ? LinhagemPincel.alpha(0xFFEBC568, 0.2f) : LinhagemPincel.alpha(0x192937, 0.5f + 0.3f * a));
            if (on) ath.focusRing(r[0], r[1], r[2], r[3], 2, LinhagemPincel.alpha(0xFFEBC568, 0.85f));
            float ts = Math.min(r[2], r[3]) - 2;
            ArtefatosIcones.desenhar(g, ArtefatosIcones.pecaGenerica(def.id(), on || a > 0.5f),
                    r[0] + (r[2] - ts) / 2f, r[1] + 1, ts, ath.ga * (on ? 1f : 0.85f));
        }

        i = 0;
        for (ArtefatosClienteEstado.RaridadeDef def : m.raridades()) {
            if (i >= R.raridades.length) break;
            int[] r = R.raridades[i++];
            boolean on = !ocultas.contains(def.id());
            int cls = m.corRaridade(def.id());
            float aFilt = anim("rar:" + def.id(), ("rar:" + def.id()).equals(hover) ? 1f : 0f, pt, 18f);
            // Losango preenchido = mostrando; so contorno = ocultando.
            if (on) ath.losango(r[0], r[1], r[2] % 2 == 1 ? r[2] : r[2] - 1, cls);
            else ath.losangoContorno(r[0], r[1], r[2] % 2 == 1 ? r[2] : r[2] - 1,
                    LinhagemPincel.alpha(cls, 0.5f + 0.3f * aFilt));
            // Halo no hover.
            if (aFilt > 0.01f) {
                ath.halo(r[0] + r[2] / 2f, r[1] + r[3] / 2f, r[2], r[2], cls, 0.35f * aFilt);
            }
        }

        chipsConjuntos(ath, g, pt);
        grade(ath, g, now, pt);
        rodapeCentro(ath, pt);
    }

    /** Segmentos Todas | Escolas | Reliquias; so icones quando o layout pede. */
    private void segmentosFamilia(LinhagemPincel ath, GuiGraphics gui, float pt) {
        String[] nomes = {t("artefatos.ui.filtro.todas"), t("artefatos.ui.filtro.escolas"),
                t("artefatos.ui.filtro.reliquias")};
        // R.familia must hold three rectangles in the order all, schools, relics, matching familia
        // 0, 1 and 2.
        for (int i = 0; i < 3; i++) {
            int[] r = R.familia[i];
            String gid = "fam:" + i;
            boolean on = familia == i;
            float a = anim(gid, gid.equals(hover) ? 1f : 0f, pt, 18f);
            ath.plate(r[0], r[1], r[2], r[3], 3,
                    on ? LinhagemPincel.alpha(0xFFEBC568, 0.16f) : LinhagemPincel.alpha(0x192937, 0.55f + 0.3f * a));
            if (on) ath.fill(r[0] + 3, r[1] + r[3] - 1, r[0] + r[2] - 3, r[1] + r[3], 0xFFEBC568);
            else if (a > 0.01f) ath.fill(r[0] + 3, r[1] + r[3] - 1, r[0] + 3 + Math.round((r[2] - 6) * a), r[1] + r[3],
                    LinhagemPincel.alpha(0xFFEBC568, 0.6f * a));
            if (R.familiaSoIcone) {
                ArtefatosIcones.desenhar(gui, i == 0 ? ArtefatosIcones.ui("emblema") :
                                ArtefatosIcones.conjunto("_generico_" + (i == 1 ? "escola" : "reliquia"), i == 1 ? "escola" : "reliquia", on),
                        r[0] + (r[2] - r[3] + 2) / 2f, r[1] + 1, r[3] - 2, ath.ga);
            } else {
                ath.texto(nomes[i], r[0] + r[2] / 2, r[1] + (r[3] - 8) / 2 + 1,
                        on ? LinhagemPincel.clarear(0xFFEBC568, 0.3f) : LinhagemPincel.mix(0xFF8C9DAC, 0xFFE4EDF3, 0.4f + 0.6f * a),
                        on, 1);
            }

        }
    }

    private void chip(LinhagemPincel ath, int[] r, String gid, String txt, boolean mudo, float pt) {
        float a = anim(gid, gid.equals(hover) ? 1f : 0f, pt, 18f);
        ath.plate(r[0], r[1], r[2], r[3], 3, LinhagemPincel.alpha(0x192937, 0.6f + 0.3f * a));
        ath.focusRing(r[0], r[1], r[2], r[3], 3, LinhagemPincel.alpha(0xFFEBC568, 0.25f + 0.5f * a));
        ath.texto(caber(txt, r[2] - 6), r[0] + r[2] / 2, r[1] + (r[3] - 8) / 2 + 1,
                LinhagemPincel.mix(0xFF8C9DAC, 0xFFE4EDF3, 0.5f + 0.5f * a), false, 1);
    }

    /** Retangulos e ids dos chips de conjunto desenhados no ultimo quadro. */
    private final List<int[]> chipsRect = new ArrayList<>();
    private final List<String> chipsId = new ArrayList<>();

    private int[] limparRect;

    private int[] depositarRect;
    private int[] travaRect;
    private int[] retirarRect;

    private static final int L_ROTULO = 0;
    private static final int L_STAT = 1;
    private static final int L_TEXTO = 2;
    private static final int L_CONJ = 3;
    private static final int L_OCULTA = 4;
    private static final int L_VAZIA = 5;
    private static final int L_PROX = 6;
    private static final int L_PECA = 7;

    private String auditHover;

    private int auditMx;
    private int auditMy;

    private Boolean auditShift;

    /** Fita horizontal rolavel dos chips de conjunto, com marcas nas pontas quando ha mais chips. */
    private void chipsConjuntos(LinhagemPincel ath, GuiGraphics g, float pt) {
        int[] ret = R.conjuntos;
        int t = R.chip;
        final int GAP = 2;
        chipsRect.clear();
        chipsId.clear();
        List<String> ids = new ArrayList<>();
        // The first chip "*" stands for no set filter, which is selected when conjunto is null.
        ids.add("*");
        for (ArtefatosClienteEstado.ConjuntoDef c : m.conjuntos()) {
            // familia 1 keeps only school sets and 2 only relic sets. Any other value keeps all of
            // them.
            if (familia == 1 && !"escola".equals(c.familia())) continue;
            if (familia == 2 && !"reliquia".equals(c.familia())) continue;
            ids.add(c.id());
        }
        // Chips with a gap between them and none at the end. Example: 5 chips of 16 px give 5 * 18
        // - 2 = 88.
        chipsLargura = ids.size() * (t + GAP) - GAP;
        int maxScroll = Math.max(0, chipsLargura - ret[2]);
        // The target scroll is clamped and stored back. The current scroll is only clamped for
        // this frame's drawing.
        rolChipsAlvo = Math.max(0f, Math.min(maxScroll, rolChipsAlvo));
        int offset = Math.round(Math.max(0f, Math.min(maxScroll, rolChips)));
        // The clip starts 1 px above the chips and runs 4 px below them so the progress bar under
        // each chip is kept.
        ath.recorte(ret[0], ret[1] - 1, ret[2], ret[3] + 4, () -> {
            for (int i = 0; i < ids.size(); i++) {
                String cid = ids.get(i);
                int x = ret[0] + i * (t + GAP) - offset;
                // Chips entirely outside the strip are skipped and not recorded. Partly visible
                // ones are drawn and clipped.
                if (x + t < ret[0] || x > ret[0] + ret[2]) continue;
                int[] r = {x, ret[1], t, t};
                chipsRect.add(r);
                chipsId.add(cid);
                String gid = "cj:" + cid;
                boolean on = cid.equals("*") ? conjunto == null : cid.equals(conjunto);
                float a = anim(gid, gid.equals(hover) ? 1f : 0f, pt, 18f);
                int cor = cid.equals("*") ? 0xFFEBC568 : m.corConjunto(cid);
                ath.plate(x, ret[1], t, t, 2, on ? LinhagemPincel.alpha(cor, 0.22f) : LinhagemPincel.alpha(0x192937, 0.5f + 0.3f * a));
                if (cid.equals("*")) {
                    ath.losango(x + (t - 7) / 2, ret[1] + (t - 7) / 2, 7,
                            on ? 0xFFEBC568 : LinhagemPincel.alpha(0xFF8C9DAC, 0.7f + 0.3f * a));
                } else {
                    // The icon is drawn in full when its chip is selected, hovered past 0.4, or no
                    // set filter is active.
                    boolean full = on || a > 0.4f || conjunto == null;
                    ArtefatosIcones.desenhar(g, ArtefatosIcones.conjunto(cid, m.familia(cid), full),
                            x + 1, ret[1] + 1, t - 2, ath.ga * (on || conjunto == null ? 1f : 0.7f));
                    progressoChip(ath, cid, x, ret[1] + t + 1, t, cor);
                }
                if (on) ath.focusRing(x, ret[1], t, t, 2, LinhagemPincel.alpha(LinhagemPincel.clarear(cor, 0.2f), 0.95f));
            }
        });
        // Edge marks appear only on the side where more chips are scrolled out of view.
        if (offset > 0) ath.gradV(ret[0], ret[1], ret[0] + 1, ret[1] + ret[3], LinhagemPincel.alpha(0xFFEBC568, 0.5f), LinhagemPincel.alpha(0xFFEBC568, 0.1f));
        if (offset < maxScroll) ath.gradV(ret[0] + ret[2] - 1, ret[1], ret[0] + ret[2], ret[1] + ret[3], LinhagemPincel.alpha(0xFFEBC568, 0.5f), LinhagemPincel.alpha(0xFFEBC568, 0.1f));
    }
}
