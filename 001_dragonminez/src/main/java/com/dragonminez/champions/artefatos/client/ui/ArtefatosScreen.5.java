package com.dragonminez.champions.artefatos.client.ui;

import com.dragonminez.champions.artefatos.ArtefatosTexto;
import com.dragonminez.champions.artefatos.client.ArtefatosClienteEstado;
import com.dragonminez.champions.linhagem.client.menu.LinhagemPincel;
import com.dragonminez.client.gui.character.util.BaseMenuScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class ArtefatosScreen extends BaseMenuScreen {

    /**
     * Matches alternate between whitespace runs and words, so drawing every match in turn
     * reproduces the line with its original spacing.
     */
    private static final Pattern PALAVRAS = Pattern.compile("\\s+|\\S+");

    private ArtefatosModelo m;
    private boolean comparar = true;
    private String slotSel;
    private float rolCorpo, rolCorpoAlvo;
    private int corpoAltura;
    private final List<Evento> eventos = new ArrayList<>();

    private record Evento(String tipo, String peca, String slot, String texto, int cor, long t0) {}

    private ArtefatosLayout.Resultado R;
    private final List<int[]> corpoRects = new ArrayList<>();
    private final List<String> corpoIds = new ArrayList<>();

    private void barraNivel(LinhagemPincel p, ArtefatosClienteEstado.PecaView pv, int x, int y, int largura, long agora) {
        // At least 1 so the fill and tick ratios never divide by zero.
        int max = Math.max(1, pv.nivelMax());
        int cor = m.corRaridade(pv.raridade());
        p.fill(x, y, x + largura, y + 3, LinhagemPincel.alpha(659736, 0.9F));

        // Ratio capped at 1 so a level above the maximum never overflows the bar.
        int preenchido = Math.round(largura * Math.min(1F, (float) pv.nivel() / max));

        // Brief glow over the bar after a level-up event for this piece
        for (Evento e : this.eventos) {
            if (!e.tipo().equals("nivel") || !pv.uuid().equals(e.peca())) continue;
            // The glow widens along cubicOut and fades linearly over 420 ms.
            float t = clamp01((agora - e.t0()) / 420.0);
            p.somando(() -> p.fill(x, y - 1, x + Math.round(preenchido * cubicOut(t)), y + 4,
                    LinhagemPincel.alpha(cor, 0.35F * (1F - t))));
        }

        p.fill(x, y, x + preenchido, y + 3, cor);
        p.fill(x, y, x + preenchido, y + 1, LinhagemPincel.alpha(16777215, 0.25F));

        // Tick marks at each reveal threshold; the next one is highlighted
        int passo = Math.max(1, m.niveisPorRevelacao());
        for (int u = passo; u < max; u += passo) {
            int mx = x + Math.round((float) (largura * u) / max);
            // Highlights only the next threshold above the current level. With passo 4, level 5
            // and max 20, ticks sit at 4, 8, 12 and 16, and only 8 is highlighted.
            boolean revelado = u > pv.nivel() && u - passo <= pv.nivel();
            p.fill(mx, y - (revelado ? 2 : 1), mx + 1, y + 4,
                    revelado ? -7024670 : LinhagemPincel.alpha(659736, 0.9F));
        }
    }

    // A word is emphasized if it has a digit or is an all-caps word of at least three capitals
    private static boolean palavraForte(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (Character.isDigit(s.charAt(i))) return true;
        }
        int maius = 0;
        for (int i = 0; i < s.length(); i++) {
            // Only the listed capitals count, so other accented capitals do not add to the total.
            if ("ABCDEFGHIJKLMNOPQRSTUVWXYZÁÉÍÓÚÂÊÔÃÕÇ".indexOf(s.charAt(i)) >= 0) maius++;
        }
        return maius >= 3 && s.equals(s.toUpperCase(Locale.ROOT));
    }

    private record Linha(int tipo, String a, String b, int corA, int corB, String icone, boolean forte) {}

    private List<Linha> linhasCorpo(ArtefatosClienteEstado.PecaView pv) {
        List<Linha> out = new ArrayList<>();
        int w = R.corpo[2] - 6;
        // A rival is looked up only while comparison is on; without one, no deltas or loss lines
        // appear.
        ArtefatosClienteEstado.PecaView rival = this.comparar ? this.m.rival(pv) : null;
        Map<String, Double> dif = rival == null ? null : ArtefatosModelo.deltas(pv, rival);

        out.add(new Linha(0, t("artefatos.ui.principal"), rival == null ? null : t("artefatos.ui.tooltip.comparando"),
                -7561812, -7024670, null, false));
        if (pv.principal() != null && !pv.principal().isEmpty()) {
            out.add(statLinha(pv.principal(), pv.valorPrincipal(), dif, true));
            // The next-level preview appears only below the maximum level.
            if (pv.nivel() < pv.nivelMax()) {
                out.add(new Linha(6, t("artefatos.ui.proximo", this.m.valor(pv.principal(), pv.valorPrincipalProximo())),
                        null, LinhagemPincel.alpha(-7561812, 0.8F), 0, null, false));
            }
        }

        out.add(new Linha(0, t("artefatos.ui.secundarias"), null, -7561812, 0, null, false));
        if (pv.secundarias() != null) {
            for (ArtefatosClienteEstado.SecView s : pv.secundarias()) {
                Linha l = statLinha(s.stat(), s.valor(), dif, false);
                // One square per improvement, capped at five.
                String pos = s.melhorias() > 0 ? " " + "▪".repeat(Math.min(5, s.melhorias())) : "";
                out.add(new Linha(l.tipo(), l.a() + pos, l.b(), l.corA(), l.corB(), l.icone(), false));
            }
        }
        for (Integer fal : ArtefatosDica.ocultas(this.m, pv)) {
            int falta = fal;
            // A missing count of 0 means the hidden secondary is ready to reveal.
            out.add(new Linha(4, falta == 0 ? t("artefatos.ui.secundaria.pronta") : t("artefatos.ui.secundaria.oculta", Integer.valueOf(falta)),
                    null, falta == 0 ? -7024670 : LinhagemPincel.alpha(-7561812, 0.85F), 0, null, false));
        }
        // Stats the rival has but this piece lacks show up as losses
        if (dif != null) {
            for (Map.Entry<String, Double> e : dif.entrySet()) {
                // Parsed as principal match OR (secondaries present AND any secondary match).
                boolean presente = e.getKey().equals(pv.principal()) || pv.secundarias() != null
                        && pv.secundarias().stream().anyMatch(s -> s.stat().equals(e.getKey()));
                // Differences within 1e-9 count as zero.
                if (presente || Math.abs(e.getValue()) <= 1.0E-9) continue;
                out.add(new Linha(1, nomeStat(e.getKey()),
                        "▼" + this.m.valor(e.getKey(), Math.abs(e.getValue())).replace("+", ""),
                        LinhagemPincel.alpha(-7561812, 0.7F), -1733492, "s:" + e.getKey(), false));
            }
        }

        out.add(new Linha(5, null, null, 0, 0, null, false));
        conjuntoLinhas(out, pv.conjunto(), w);
        String chaveDesc = "artefatos.peca." + pv.conjunto() + "." + pv.tipo() + ".desc";
        if (tem(chaveDesc)) {
            out.add(new Linha(5, null, null, 0, 0, null, false));
            for (String l : ArtefatosLayout.quebrar(this::largura, t(chaveDesc), w)) {
                out.add(new Linha(2, l, null, LinhagemPincel.alpha(-7561812, 0.85F), 0, null, false));
            }
        }
        if (pv.origem() != null && !"desconhecida".equals(pv.origem().tipo())) {
            String o = pv.origem().texto().getString();
            for (String l : ArtefatosLayout.quebrar(this::largura, o, w)) {
                out.add(new Linha(2, l, null, -8417380, 0, null, false));
            }
        }
        return out;
    }

    private Linha statLinha(String stat, double valor, Map<String, Double> dif, boolean principal) {
        String base = this.m.valor(stat, valor);
        Double d = dif == null ? null : dif.get(stat);
        int corEsq = principal ? -1774093 : LinhagemPincel.mix(-7561812, -1774093, 0.55F);
        if (d == null || Math.abs(d) <= 1.0E-9) {
            return new Linha(1, nomeStat(stat), base, corEsq,
                    principal ? -1774093 : LinhagemPincel.mix(-7561812, -1774093, 0.7F),
                    "s:" + stat, principal);
        }
        String dir = base + " " + (d > 0 ? "▲" : "▼") + this.m.valor(stat, Math.abs(d)).replace("+", "");
        return new Linha(1, nomeStat(stat), dir, corEsq, d > 0 ? -7414900 : -1733492, "s:" + stat, principal);
    }

    private void conjuntoLinhas(List<Linha> out, String conjunto, int w) {
        ArtefatosClienteEstado.ConjuntoDef def = this.m.conjunto(conjunto);
        if (def == null) return;
        ArtefatosClienteEstado.ConjuntoView prog = this.m.progresso(conjunto);
        int eq = prog == null ? 0 : prog.pecas();
        int corFam = this.m.corConjunto(conjunto);
        // The counter is measured against the larger threshold and capped there. With thresholds 4
        // and 2 and five pieces worn, it reads "4/4".
        int marco = Math.max(def.pecasPassiva(), def.pecasBonus());
        out.add(new Linha(3, nomeConjunto(conjunto), Math.min(eq, marco) + "/" + marco,
                LinhagemPincel.clarear(corFam, 0.15F), -7561812, "c:" + conjunto, true));

        if (tem("artefatos.conjunto." + conjunto + ".lema")) {
            for (String l : ArtefatosLayout.quebrar(this::largura, t("artefatos.conjunto." + conjunto + ".lema"), w)) {
                out.add(new Linha(2, l, null, LinhagemPincel.alpha(-7561812, 0.8F), 0, null, false));
            }
        }
        // The bonus line needs a non-empty bonus list and a positive piece threshold.
        if (def.bonus() != null && !def.bonus().isEmpty() && def.pecasBonus() > 0) {
            boolean ativo = prog != null && prog.bonusAtivo();
            StringBuilder sb = new StringBuilder();
            for (ArtefatosClienteEstado.BonusDef b : def.bonus()) {
                if (sb.length() > 0) sb.append(", ");
                sb.append(this.m.valor(b.stat(), b.valor())).append(' ').append(nomeStat(b.stat()));
            }
            String txt = t("artefatos.ui.conjunto.limiar", def.pecasBonus()) + ": " + sb;
            for (String l : ArtefatosLayout.quebrar(this::largura, txt, w)) {
                out.add(new Linha(2, l, null, ativo ? -7414900 : LinhagemPincel.alpha(-7561812, 0.75F),
                        0, null, ativo));
            }
        }
        if (def.passiva() != null && def.pecasPassiva() > 0) {
            boolean ativo = prog != null && prog.passivaAtiva();
            String nome = tem("artefatos.conjunto." + conjunto + ".passiva")
                    ? t("artefatos.conjunto." + conjunto + ".passiva") : def.passiva().tipo();
            String txt = t("artefatos.ui.conjunto.limiar", def.pecasPassiva()) + ": " + nome
                    + (ativo ? "" : "  (" + t("artefatos.ui.conjunto.faltam", Integer.valueOf(Math.max(0, def.pecasPassiva() - eq))) + ")");
            for (String l : ArtefatosLayout.quebrar(this::largura, txt, w)) {
                out.add(new Linha(2, l, null, ativo ? -1325720 : LinhagemPincel.alpha(-7561812, 0.85F), 0, null, ativo));
            }
            String desc = descricaoPassiva(conjunto, def);
            for (String l : ArtefatosLayout.quebrar(this::largura, desc, w)) {
                out.add(new Linha(2, l, null, ativo ? -1774093 : LinhagemPincel.alpha(-7561812, 0.8F), 0, null, false));
            }
        }
    }

    String descricaoPassiva(String conjunto, ArtefatosClienteEstado.ConjuntoDef def) {
        // A null display list gives no format arguments.
        List<ArtefatosClienteEstado.ParamDef> ps = def.passiva().exibir() != null ? def.passiva().exibir() : List.of();
        Object[] args = new Object[ps.size()];
        for (int i = 0; i < ps.size(); i++) {
            ArtefatosClienteEstado.ParamDef pd = ps.get(i);
            String pve = ArtefatosTexto.param(pd.formato(), pd.pve());
            // The PvP value is shown beside PvE only when the two actually differ.
            if (Math.abs(pd.pve() - pd.pvp()) > 1.0E-9) {
                pve = t("artefatos.ui.pve_pvp", pve, ArtefatosTexto.param(pd.formato(), pd.pvp()));
            }
            args[i] = pve;
        }
        // Set-specific description first, then the generic one for the passive type
        String chaveConjunto = "artefatos.conjunto." + conjunto + ".passiva.desc";
        String chave = tem(chaveConjunto) ? chaveConjunto : "artefatos.passiva." + def.passiva().tipo() + ".desc";
        // Returns an empty string when neither key exists.
        return tem(chave) ? t(chave, args) : "";
    }

    private void corpo(LinhagemPincel p, GuiGraphics g, ArtefatosClienteEstado.PecaView pv, long agora, float pulso) {
        desenharCorpo(p, g, linhasCorpo(pv), R.corpo, pv, agora);
    }

    private void desenharCorpo(LinhagemPincel p, GuiGraphics g, List<Linha> linhas, int[] rect,
                               ArtefatosClienteEstado.PecaView pv, long agora) {
        this.corpoRects.clear();
        this.corpoIds.clear();
        int total = 0;
        // Spacer lines (type 5) are 5 pixels tall and every other line is 10; this must match the
        // height used while drawing, or scrolling and culling drift apart.
        for (Linha l : linhas) total += l.tipo() == 5 ? 5 : 10;
        this.corpoAltura = total;
        // Scroll range is content height minus visible height, never negative. For example, 130
        // pixels of lines in a 100-pixel area allows 30 pixels of scroll.
        int maxRol = Math.max(0, total - rect[3]);
        this.rolCorpoAlvo = Math.max(0.0F, Math.min(maxRol, this.rolCorpoAlvo));
        // Only the target is written back; the current scroll is clamped just for this frame's
        // offset, so a shrunken body never draws past its end.
        int off = Math.round(Math.max(0.0F, Math.min(maxRol, this.rolCorpo)));

        Evento revela = null, respina = null;
        for (Evento e : this.eventos) {
            // With no piece selected, no event animates the body.
            if (pv == null || !pv.uuid().equals(e.peca())) continue;
            // If several events match, the last one in the list wins.
            if (e.tipo().equals("revela")) revela = e;
            if (e.tipo().equals("rerrola")) respina = e;
        }
        // Final copies so the clipping lambda can capture them.
        final Evento revelaF = revela, respF = respina;

        p.recorte(rect[0], rect[1], rect[2], rect[3], () -> {
            int yy = rect[1] - off;
            int secIdx = -1;
            for (Linha l : linhas) {
                int h = l.tipo() == 5 ? 5 : 10;
                // Skip lines outside the visible area
                if (yy + h < rect[1] || yy > rect[1] + rect[3]) {
                    yy += h;
                    continue;
                }
                switch (l.tipo()) {
                    case 0 -> {
                        p.texto(l.a(), rect[0], yy + 1, l.corA());
                        int ew = largura(l.a());
                        int dw = l.b() == null ? 0 : largura(l.b()) + 4;
                        // The divider runs from after the left label to before the right text, or
                        // to the edge when there is no right text.
                        p.fill(rect[0] + ew + 4, yy + 5, rect[0] + rect[2] - 4 - dw, yy + 6, LinhagemPincel.alpha(4876409, 0.4F));
                        if (l.b() != null) p.texto(l.b(), rect[0] + rect[2] - 4, yy + 1, l.corB(), false, 2);
                    }
                    case 1 -> {
                        secIdx++;
                        float ink = 0.0F;
                        // Reroll highlight skips the first stat line and staggers the rest by 60
                        // ms each, each fading over 380 ms. The line at index 2 starts fading 120
                        // ms after the event and is clear at 500 ms.
                        if (respF != null && secIdx > 0) {
                            ink = 1F - clamp01((agora - respF.t0() - secIdx * 60) / 380.0);
                        }
                        // Reveal highlights the stat line whose index equals the number of
                        // secondaries. With the main stat at index 0, that is the last secondary.
                        if (revelaF != null && secIdx == (pv.secundarias() == null ? 0 : pv.secundarias().size())) {
                            ink = 1F - clamp01((agora - revelaF.t0()) / 650.0);
                        }
                        if (l.icone() != null) alvoCorpo(rect, yy, l.icone());
                        int yf = yy;
                        float fk = ink;
                        if (ink > 0) p.somando(() -> p.plate(rect[0] - 2, yf - 1, rect[2] - 2, 10, 2, LinhagemPincel.alpha(-7024670, 0.3F * fk)));
                        // Drops the two-character "s:" prefix to get the stat id.
                        ArtefatosIcones.desenhar(g, ArtefatosIcones.stat(l.icone().substring(2), true),
                                rect[0], yy - 1, 9.0F, p.ga * (l.forte() ? 1F : 0.85F));
                        int ld = l.b() == null ? 0 : largura(l.b());
                        // Width left for the name: the icon column, the right-hand value and an
                        // 8-pixel gap.
                        p.texto(caber(l.a(), rect[2] - 16 - ld - 8), rect[0] + 12, yy, l.corA(), l.forte(), 0);
                        if (l.b() != null) p.texto(l.b(), rect[0] + rect[2] - 4, yy, l.corB(), l.forte(), 2);
                    }
                    case 2 -> {
                        if (l.forte()) {
                            p.texto(l.a(), rect[0], yy, l.corA(), true, 0);
                        } else {
                            int xx = rect[0];
                            Matcher pm = PALAVRAS.matcher(l.a());
                            while (pm.find()) {
                                String pal = pm.group();
                                p.texto(pal, xx, yy, palavraForte(pal) ? LinhagemPincel.mix(l.corA(), -1774093, 0.7F) : l.corA());
                                xx += largura(pal);
                            }
                        }
                    }
                    case 3 -> {
                        String id = l.icone().substring(2);
                        alvoCorpo(rect, yy, l.icone());
                        ArtefatosClienteEstado.ConjuntoView prog = this.m.progresso(id);
                        ArtefatosIcones.desenhar(g, ArtefatosIcones.conjunto(id, this.m.familia(id),
                                prog != null && prog.pecas() > 0), rect[0] - 1, yy - 2, 11.0F, p.ga);
                        int ld = largura(l.b());
                        p.texto(caber(l.a(), rect[2] - 18 - ld - 6), rect[0] + 12, yy, l.corA(), true, 0);
                        p.texto(l.b(), rect[0] + rect[2] - 4, yy, l.corB(), false, 2);
                    }
                    case 4 -> {
                        ArtefatosIcones.desenhar(g, ArtefatosIcones.ui("bloqueado"), rect[0] + 1, yy, 7.0F, p.ga * 0.7F);
                        p.texto(caber(l.a(), rect[2] - 16), rect[0] + 12, yy, l.corA());
                    }
                    case 6 -> p.texto(caber(l.a(), rect[2] - 16), rect[0] + 12, yy, l.corA());
                    case 7 -> {
                        // icone holds "xx:tipo|conjunto|uuid", uuid empty when not equipped
                        String[] pc = l.icone().substring(2).split("\\|", -1);
                        boolean equipada = pc.length > 2 && !pc[2].isEmpty();
                        ArtefatosIcones.desenhar(g, ArtefatosIcones.peca(pc[0], pc[1], equipada),
                                rect[0], yy - 1, 9.0F, p.ga * (equipada ? 1F : 0.55F));
                        int ld = largura(l.b());
                        p.texto(caber(l.a(), rect[2] - 16 - ld - 8), rect[0] + 12, yy, l.corA(), l.forte(), 0);
                        p.texto(l.b(), rect[0] + rect[2] - 4, yy, l.corB(), l.forte(), 2);
                        // Equipped pieces are targeted by uuid, others by type and set.
                        alvoCorpo(rect, yy, equipada ? "peca:" + pc[2] : "pc:" + pc[0] + "|" + pc[1]);
                    }
                    default -> {}
                }
                yy += h;
            }
        });

        // Scrollbar
        if (maxRol > 0) {
            // Thumb height is proportional to the visible share, at least 8 pixels. With a
            // 100-pixel area and 250 pixels of content, it is 40.
            int barH = Math.max(8, Math.round((float) (rect[3] * rect[3]) / total));
            // The thumb moves over the free track in proportion to the offset. With maxRol 150 and
            // offset 75, it sits 30 pixels down.
            int barY = rect[1] + Math.round((float) ((rect[3] - barH) * off) / maxRol);
            p.fill(rect[0] + rect[2] - 1, rect[1], rect[0] + rect[2], rect[1] + rect[3], LinhagemPincel.alpha(-7561812, 0.15F));
            p.fill(rect[0] + rect[2] - 2, barY, rect[0] + rect[2], barY + barH, LinhagemPincel.alpha(-1325720, 0.7F));
        }
    }

    private void slotVazio(LinhagemPincel p, GuiGraphics g) {
        tituloPainel(p, R.cabDir, t("artefatos.ui.slot.vazio", nomeTipo(this.slotSel)), R.cabDir[2] - 8, -1774093);
        int[] ic = R.icone;
        p.plate(ic[0], ic[1], ic[2], ic[3], 4, -804185565);
        ArtefatosIcones.desenhar(g, ArtefatosIcones.pecaGenerica(this.slotSel, false),
                ic[0] + ic[2] * 0.12F, ic[1] + ic[3] * 0.12F, ic[2] * 0.76F, 0.6F * p.ga);
        p.focusRing(ic[0], ic[1], ic[2], ic[3], 4, LinhagemPincel.alpha(-12429982, 0.8F));

        int[] tx = R.cabecalhoTexto;
        ArtefatosClienteEstado.SlotDef sd = this.m.slot(this.slotSel);
        // The ornamental family uses the relic label and every other family uses the school label;
        // it stays empty without a slot definition or translation.
        String escola = sd != null && tem("artefatos.familia." + ("ornamental".equals(sd.familia()) ? "reliquia" : "escola"))
                ? t("artefatos.familia." + ("ornamental".equals(sd.familia()) ? "reliquia" : "escola")) : "";
        p.texto(caber(nomeTipo(this.slotSel), tx[2]), tx[0], tx[1] + 1, -1774093, true, 0);
        p.texto(caber(escola, tx[2]), tx[0], tx[1] + 12, -7561812);

        // This local int does not hide the tem(...) method, since Java keeps method and variable
        // names apart.
        int tem = this.m.naBolsaDoTipo(this.slotSel);
        String dica = tem > 0 ? t("artefatos.ui.pecas", Integer.valueOf(tem)) : t("artefatos.ui.vazio.colecao");
        int[] cp = R.corpo;
        List<String> ls = ArtefatosLayout.quebrar(this::largura, dica, cp[2] - 6);
        for (int i = 0; i < ls.size(); i++) {
            p.texto(ls.get(i), cp[0], cp[1] + 2 + i * 10, tem > 0 ? -1774093 : -7561812);
        }
        botoes(p, null, agora(), 0.0F);
    }

}
