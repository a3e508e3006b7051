/*
 * Turns an artefact piece into the lines of the marketplace detail tooltip. doItem checks that the
 * stack is an artefact, then passes the piece, the client's config values, catalogue and view, the
 * host translator and the game icons to linhas. linhas builds one ArtefatosModelo per call and
 * uses it for colours, value formatting and set progress. It adds lines in this order: a header,
 * the main stat, the secondary stats, the set block, the description, the origin, the lock line
 * and the pp legend. When config values are absent, the piece is still listed, but without
 * computed values.
 */
package com.dragonminez.champions.mercado.cliente;

import com.dbchampions.core.api.portal.ItemDetailLine;
import com.dragonminez.champions.artefatos.ArtefatoItem;
import com.dragonminez.champions.artefatos.ArtefatosConfig;
import com.dragonminez.champions.artefatos.ArtefatosTexto;
import com.dragonminez.champions.artefatos.PecaArtefato;
import com.dragonminez.champions.artefatos.client.ArtefatosClienteEstado;
import com.dragonminez.champions.artefatos.client.ui.ArtefatosDica;
import com.dragonminez.champions.artefatos.client.ui.ArtefatosIcones;
import com.dragonminez.champions.artefatos.client.ui.ArtefatosModelo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.world.item.ItemStack;

/**
 * Tooltip do artefato no detalhe do marketplace: peça
 * ({@link PecaArtefato}) + configuração ({@link ArtefatosConfig.Values}) +
 * catálogo e vista ({@link ArtefatosClienteEstado.View}) →
 * [linhas][com.dbchampions.core.api.portal.ItemDetailLine]. Reusa
 * {@link ArtefatosModelo} e {@link ArtefatosDica}.
 */
public final class MercadoArtefatoLinhas {

    /** Rótulos traduzidos do host. */
    public interface Tradutor { String t(String chave, Object... args); boolean tem(String chave); }

    /**
     * Ícones em textura HD por stat e por conjunto, ou sem textura
     * ({@code ""}).
     */
    public interface Icones {
        /** Sem ícones. */
        Icones NENHUM = new Icones() {
            // Every id maps to the empty string, which means no texture, so lines are built with
            // no icon.
            @Override public String stat(String id) { return ""; }
            @Override public String conjunto(String id, String familia) { return ""; }
        };

        /**
         * Returns a texture path, or the empty string when there is no icon.
         */
        String stat(String id);
        String conjunto(String id, String familia);
    }

    /** Ícones do jogo em textura HD. */
    static final Icones ICONES_JOGO = new Icones() {
        @Override public String stat(String id) {
            return ArtefatosIcones.texturaHd(ArtefatosIcones.stat(id, true));
        }
        @Override public String conjunto(String id, String familia) {
            return ArtefatosIcones.texturaHd(ArtefatosIcones.conjunto(id, familia, true));
        }
    };

    // Paleta (ARGB opaco).
    static final int TEXT = 0xFFE4EDF3, MUTED = 0xFF8C9DAC, CYAN = 0xFF94CFE2;
    /**
     * GOLD marks an active set passive and VERDE an active set bonus. ORIGEM is used for the
     * origin line and the pp legend.
     */
    static final int GOLD = 0xFFEBC568, VERDE = 0xFF8EDB8C, ORIGEM = 0xFF7F8F9C;

    private MercadoArtefatoLinhas() {}

    /**
     * A tooltip completa do artefato: peça real → linhas; não é artefato →
     * {@code null} (o caller cai no detalhe comum).
     */
    static List<ItemDetailLine> doItem(ItemStack s, boolean completo) {
        // A null return, unlike an empty list, tells the caller to show the plain detail instead.
        if (!ArtefatoItem.eArtefato(s)) return null;
        return linhas(PecaArtefato.de(s), ArtefatosClienteEstado.valores(),
                ArtefatosClienteEstado.catalogo(), ArtefatosClienteEstado.view(),
                MercadoDetalhesNucleo.TRADUTOR, ICONES_JOGO);
    }

    /** A peça: raridade e nível, principal, secundárias, conjunto, descrição, origem. */
    public static List<ItemDetailLine> linhas(PecaArtefato p, ArtefatosConfig.Values v,
                                              ArtefatosClienteEstado.Catalogo cat,
                                              ArtefatosClienteEstado.View view, Tradutor tr, Icones ic) {
        var l = new ArrayList<ItemDetailLine>();
        // A null piece gives an empty list rather than null, so the caller still treats the item
        // as an artefact.
        if (p == null) return l;
        var m = new ArtefatosModelo(view, cat);
        // pv holds the computed level view of the piece. It is null until config values reach the
        // client, and each later section then falls back to data read from the piece alone.
        var pv = v == null ? null : ArtefatosClienteEstado.peca(v, p, "");
        int rc = m.corRaridade(p.raridade);
        var rd = m.raridade(p.raridade);
        // The maximum level comes from pv first, then from the rarity definition, and is otherwise
        // 0. For example, level 8 with maximum 20 uses the "nivel.de" key with (8, 20); with 0 the
        // plain "nivel" key is used.
        int nivelMax = pv != null ? pv.nivelMax() : (rd == null ? 0 : rd.nivelMax());
        String nivel = nivelMax > 0
                ? tr.t("artefatos.ui.nivel.de", p.nivel, nivelMax)
                : tr.t("artefatos.ui.nivel", p.nivel);
        l.add(ItemDetailLine.stat(
                tr.t("artefatos.raridade." + p.raridade) + " · " + tr.t("artefatos.tipo." + p.tipo),
                nivel, rc, TEXT));

        // Set when a shown main or secondary stat is measured in pp; it enables the legend line at
        // the end. The fallback secondary branch never sets it.
        boolean pontos = false;
        l.add(ItemDetailLine.section(tr.t("artefatos.ui.principal"), 0));
        if (!p.principal.isEmpty()) {
            String valor = pv == null ? "" : m.valor(p.principal, pv.valorPrincipal());
            pontos |= pv != null && pp(m, p.principal);
            l.add(ItemDetailLine.stat(stat(tr, p.principal), valor, TEXT, TEXT, ic.stat(p.principal)));
            // The next-level value is shown only while the piece is below its maximum level.
            if (pv != null && pv.nivel() < pv.nivelMax()) {
                l.add(ItemDetailLine.text(tr.t("artefatos.ui.proximo",
                        m.valor(p.principal, pv.valorPrincipalProximo())), alpha(MUTED, 0.8)));
            }
        }
        l.add(ItemDetailLine.section(tr.t("artefatos.ui.secundarias"), 0));
        // Secondary rows are shaded between MUTED and TEXT. For the red channel, 140 + (228 − 140)
        // × 0.55 = 188.4, which rounds to 188.
        int corSec = mix(MUTED, TEXT, 0.55), corSecValor = mix(MUTED, TEXT, 0.70);
        if (pv != null && pv.secundarias() != null) {
            for (var s : pv.secundarias()) {
                pontos |= pp(m, s.stat());
                l.add(ItemDetailLine.stat(stat(tr, s.stat()) + pips(s.melhorias()),
                        m.valor(s.stat(), s.valor()), corSec, corSecValor, ic.stat(s.stat())));
            }
            // Each hidden secondary yields a level number. 0 means it is ready now and is shown in
            // cyan with its own key; other values name the level at which it unlocks.
            for (int nv : ArtefatosDica.ocultas(m, pv)) {
                l.add(ItemDetailLine.text(nv == 0 ? tr.t("artefatos.ui.secundaria.pronta")
                        : tr.t("artefatos.ui.secundaria.oculta", nv), nv == 0 ? CYAN : alpha(MUTED, 0.85)));
            }
        } else {
            // Without pv only the names and upgrade marks are shown, with an empty value cell.
            for (var s : p.secundarias) {
                l.add(ItemDetailLine.stat(stat(tr, s.stat()) + pips(s.melhorias()), "",
                        corSec, corSecValor, ic.stat(s.stat())));
            }
        }

        // A set with no catalogue definition gets only its name row, with no progress, bonus or
        // passive.
        var def = m.conjunto(p.conjunto);
        l.add(ItemDetailLine.gap());
        if (def != null) conjunto(l, m, def, p.conjunto, tr, ic);
        else {
            // b = −1 is 0xFFFFFFFF, so each channel moves 15% toward 255; a channel of 100 becomes
            // 100 + 155 × 0.15 = 123.25, which rounds to 123.
            l.add(ItemDetailLine.stat(tr.t("artefatos.conjunto." + p.conjunto), "",
                    mix(m.corConjunto(p.conjunto), -1, 0.15), MUTED,
                    ic.conjunto(p.conjunto, m.familia(p.conjunto))));
        }
        // Descrição da peça, quando traduzida.
        String desc = "artefatos.peca." + p.conjunto + "." + p.tipo + ".desc";
        // The description is added only when the translator has the key, so an untranslated key is
        // never shown raw.
        if (tr.tem(desc)) {
            l.add(ItemDetailLine.gap());
            l.add(ItemDetailLine.text(tr.t(desc), alpha(MUTED, 0.85)));
        }
        String origem = origem(p.origem, tr, nomesFonte(cat));
        if (!origem.isEmpty()) {
            l.add(ItemDetailLine.gap());
            l.add(ItemDetailLine.text(origem, ORIGEM));
        }
        if (p.trava) l.add(ItemDetailLine.text(tr.t("artefatos.ui.tooltip.travada"), MUTED));
        if (pontos) l.add(ItemDetailLine.text(tr.t("artefatos.ui.pp.legenda"), ORIGEM));
        return l;
    }

    private static void conjunto(List<ItemDetailLine> l, ArtefatosModelo m,
                                 ArtefatosClienteEstado.ConjuntoDef def, String cj, Tradutor tr, Icones ic) {
        var cv = m.progresso(cj);
        int n = cv == null ? 0 : cv.pecas();
        // Progress runs to the higher of the two thresholds and is capped there. For example, with
        // passive 4, bonus 2 and 5 pieces owned, it shows "4/4"; with no progress view it shows
        // nothing.
        int alvo = Math.max(def.pecasPassiva(), def.pecasBonus());
        String progresso = cv == null || alvo <= 0 ? "" : Math.min(n, alvo) + "/" + alvo;
        l.add(ItemDetailLine.stat(tr.t("artefatos.conjunto." + cj), progresso,
                mix(m.corConjunto(cj), -1, 0.15), MUTED, ic.conjunto(cj, m.familia(cj))));
        String lema = "artefatos.conjunto." + cj + ".lema";
        if (tr.tem(lema)) l.add(ItemDetailLine.text(tr.t(lema), alpha(MUTED, 0.8)));
        // The bonus line lists each bonus as "value stat", joined by ", ". It is green only when
        // the view reports the bonus as active.
        if (def.bonus() != null && !def.bonus().isEmpty() && def.pecasBonus() > 0) {
            boolean on = cv != null && cv.bonusAtivo();
            var b = new StringBuilder();
            for (var x : def.bonus()) {
                if (b.length() > 0) b.append(", ");
                b.append(m.valor(x.stat(), x.valor())).append(' ').append(stat(tr, x.stat()));
            }
            l.add(ItemDetailLine.text(tr.t("artefatos.ui.conjunto.limiar", def.pecasBonus()) + ": " + b,
                    on ? VERDE : alpha(MUTED, 0.75)));
        }
        if (def.passiva() != null && def.pecasPassiva() > 0) {
            boolean on = cv != null && cv.passivaAtiva();
            String chaveNome = "artefatos.conjunto." + cj + ".passiva";
            String nome = tr.tem(chaveNome) ? tr.t(chaveNome) : def.passiva().tipo();
            // The "missing" count appears only when the passive is inactive and progress is known,
            // and it never goes below 0. For example, a threshold of 4 with 1 piece shows 3.
            String falta = !on && cv != null
                    ? "  (" + tr.t("artefatos.ui.conjunto.faltam", Math.max(0, def.pecasPassiva() - n)) + ")" : "";
            l.add(ItemDetailLine.text(tr.t("artefatos.ui.conjunto.limiar", def.pecasPassiva())
                    + ": " + nome + falta, on ? GOLD : alpha(MUTED, 0.85)));
            String d = passiva(cj, def, tr);
            if (!d.isEmpty()) l.add(ItemDetailLine.text(d, on ? TEXT : alpha(MUTED, 0.8)));
        }
    }

    /** A passiva legível: a frase específica do conjunto, ou o molde por tipo. */
    static String passiva(String cj, ArtefatosClienteEstado.ConjuntoDef def, Tradutor tr) {
        // A null display list becomes empty, so the description is formatted with no arguments.
        var ps = def.passiva().exibir() == null ? List.<ArtefatosClienteEstado.ParamDef>of() : def.passiva().exibir();
        Object[] args = new Object[ps.size()];
        for (int i = 0; i < ps.size(); i++) {
            var x = ps.get(i);
            String a = ArtefatosTexto.param(x.formato(), x.pve());
            // When the PvE and PvP values differ by more than 1e-9, both are shown through the
            // pve_pvp key; otherwise only the PvE value is shown.
            args[i] = Math.abs(x.pve() - x.pvp()) > 1e-9
                    ? tr.t("artefatos.ui.pve_pvp", a, ArtefatosTexto.param(x.formato(), x.pvp())) : a;
        }
        String k = "artefatos.conjunto." + cj + ".passiva.desc";
        // The set-specific description key is tried first, then the key for the passive type. If
        // neither exists, the result is empty and no line is added.
        if (!tr.tem(k)) k = "artefatos.passiva." + def.passiva().tipo() + ".desc";
        return tr.tem(k) ? tr.t(k, args) : "";
    }

    /** A origem legível: fonte traduzida + detalhes. */
    static String origem(PecaArtefato.Origem o, Tradutor tr, Map<String, String> nomesFonte) {
        // A null origin or the "desconhecida" type produces no origin line.
        if (o == null || "desconhecida".equals(o.tipo())) return "";
        String chave = nomesFonte.get(o.fonte());
        // The source name comes from the catalogue key for the source id, falling back to a key
        // built from the lowercased type. If the translator lacks that key, the raw source is
        // used, or the type when the source is empty.
        if (chave == null || chave.isEmpty()) chave = "artefatos.fonte." + o.tipo().toLowerCase(Locale.ROOT);
        var txt = new StringBuilder(tr.tem(chave) ? tr.t(chave) : (o.fonte().isEmpty() ? o.tipo() : o.fonte()));
        var det = new ArrayList<String>();
        for (var e : o.detalhes().entrySet()) {
            if (e.getValue() == null || e.getValue().isEmpty()) continue;
            String k = "artefatos." + e.getKey() + "." + e.getValue();
            det.add(tr.tem(k) ? tr.t(k) : e.getValue());
        }
        if (!det.isEmpty()) {
            // The first detail follows a dot and the rest go in parentheses, in map order. For
            // example, details a, b, c give "X · a (b, c)".
            txt.append(" · ").append(det.get(0));
            if (det.size() > 1) txt.append(" (").append(String.join(", ", det.subList(1, det.size()))).append(")");
        }
        return tr.t("artefatos.origem.obtido", txt.toString());
    }

    private static Map<String, String> nomesFonte(ArtefatosClienteEstado.Catalogo cat) {
        var m = new LinkedHashMap<String, String>();
        if (cat == null || cat.fontes() == null) return m;
        // Entries with a null source or null id are skipped. When ids repeat, the later name
        // replaces the earlier one.
        for (var f : cat.fontes()) if (f != null && f.id() != null) m.put(f.id(), f.nome());
        return m;
    }

    /** Se a stat é medida em pp. */
    private static boolean pp(ArtefatosModelo m, String stat) {
        var s = m.stat(stat);
        return s != null && "pp".equals(s.unidade());
    }

    /** O rótulo traduzido de uma stat. */
    static String stat(Tradutor tr, String id) {
        return tr.t("artefatos.stat." + id);
    }

    /** As melhorias como marcas (até 5). */
    static String pips(int melhorias) {
        // Marks are capped at 5, and zero or negative upgrades add nothing.
        return melhorias > 0 ? " " + "▪".repeat(Math.min(5, melhorias)) : "";
    }

    /** Um ARGB com o mesmo RGB e alfa alterado (0–1). */
    static int alpha(int c, double a) {
        // Alpha is clamped to 0..1, then scaled and rounded; 0.8 gives 204 (0xCC), while the RGB
        // bits are kept.
        return ((int) Math.round(Math.max(0, Math.min(1, a)) * 255)) << 24 | (c & 0xFFFFFF);
    }

    /** Mistura linear de duas cores, resultado opaco (t: 0 = a, 1 = b). */
    static int mix(int a, int b, double t) {
        // Masking each shifted channel with 255 drops the inputs' alpha, so only RGB is blended
        // and the result is forced opaque.
        int ar = a >> 16 & 255, ag = a >> 8 & 255, ab = a & 255;
        int br = b >> 16 & 255, bg = b >> 8 & 255, bb = b & 255;
        return 0xFF000000 | (int) Math.round(ar + (br - ar) * t) << 16
                | (int) Math.round(ag + (bg - ag) * t) << 8 | (int) Math.round(ab + (bb - ab) * t);
    }
}
