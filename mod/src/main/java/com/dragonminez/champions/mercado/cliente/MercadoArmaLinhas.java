package com.dragonminez.champions.mercado.cliente;

import com.dbchampions.core.api.portal.ItemDetailLine;
import com.dragonminez.champions.armas.sintonia.ArmasCartao;
import com.dragonminez.champions.armas.sintonia.ArmasSintonia;
import com.dragonminez.champions.armas.sintonia.ArmasSintoniaItem;
import com.dragonminez.champions.armas.sintonia.ArmasSintoniaRede;
import com.dragonminez.champions.armas.sintonia.cliente.ArmasCartaoCliente;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;

/**
 * Cartão de arma na tooltip do detalhe do marketplace: usa o modelo de
 * {@code ArmasCartaoCliente} (sem duplicação de regra) e o traduz para
 * [linhas de stat][com.dbchampions.core.api.portal.ItemDetailLine].
 * Enquanto a configuração da sintonia não chegou ao cliente, o item detalha
 * sem a seção.
 */
public final class MercadoArmaLinhas {

    /** Paleta (ARGB opaco). */
    static final int TEXT = 0xFFE4EDF3, MUTED = 0xFF8C9DAC, CYAN = 0xFF94CFE2, GOLD = 0xFFEBC568;

    private MercadoArmaLinhas() {}

    /**
     * Linhas de detalhe da arma: detalhe não completo, item que não é arma da
     * sintonia, arma sem tier ou valor nominal, ou configuração ainda ausente →
     * {@code null} (o detalhe segue). Inclui as linhas da skin.
     */
    static List<ItemDetailLine> doItem(ItemStack s, boolean completo) {
        var rec = ArmasSintoniaRede.noCliente;
        var mc = Minecraft.m_91087_();
        if (!(completo && rec != null && s != null && !s.m_41619_()
                && rec.config().ativo() && mc.f_91074_ != null
                && ArmasSintoniaItem.ehArmaDaSintonia(s))) return null;
        ArmasSintonia.Arma a = ArmasSintoniaItem.arma(rec.config(), s);
        // A weapon with no tier or no positive nominal value gets no card.
        if (a.tier() <= 0 || a.nominal().signum() <= 0) return null;
        var l = new ArrayList<>(linhas(
                ArmasCartaoCliente.modelo(rec, a, s, mc),
                rotulos(MercadoDetalhesNucleo.TRADUTOR)));
        // Skin lines always come after the weapon card.
        l.addAll(MercadoDetalhesNucleo.linhasDaSkin(s));
        return l;
    }

    /**
     * Rótulos das quatro linhas de atributo sem códigos de formatação, na ordem
     * chance crítica, dano crítico, velocidade de ataque, alcance.
     */
    public static String[] rotulos(MercadoArtefatoLinhas.Tradutor tr) {
        // The order must match the attribute indexes in linhas: label i is paired with
        // atributos()[i].
        return new String[] {
                limpo(tr.t("artefatos.stat.chance_critica")),
                limpo(tr.t("artefatos.stat.dano_critico")),
                limpo(tr.t("attribute.name.generic.attack_speed")),
                limpo(tr.t("attribute.name.generic.attack_range"))};
    }

    /** Remove códigos de formatação {@code §x} (se houver). */
    static String limpo(String s) {
        // "§." drops the marker and the character after it, e.g. "§6Alcance " → "Alcance".
        return s == null ? "" : s.replaceAll("§.", "").strip();
    }

    /** Modelo → linhas de stat da tooltip (cartão de arma). */
    public static List<ItemDetailLine> linhas(ArmasCartao.Modelo m, String[] rotulos) {
        var l = new ArrayList<ItemDetailLine>();
        // The rarity is clamped to the palette, so -1 uses the first color and too large a value
        // the last. The model colors are plain RGB, so alpha is forced opaque.
        int rc = 0xFF000000 | ArmasCartao.COR_RARIDADE[Math.max(0, Math.min(ArmasCartao.COR_RARIDADE.length - 1, m.raridade()))];
        int est = 0xFF000000 | m.corEstado();
        l.add(ItemDetailLine.stat(m.chipTier(), m.chipRaridade(), TEXT, rc));
        // The state number, when present, follows after two spaces.
        String estado = m.estadoTexto() + (m.numeroEstado() != null && !m.numeroEstado().isEmpty()
                ? "  " + m.numeroEstado() : "");
        l.add(ItemDetailLine.stat(m.rotulo(), estado, MUTED, est));
        l.add(ItemDetailLine.hero(m.heroi(), m.porGolpe(), est, MUTED));
        l.add(ItemDetailLine.bar(m.barra(), 0xFF000000 | m.corA(), 0xFF000000 | m.corB()));
        int corMotivo = switch (m.estado()) {
            case DOMINADA -> GOLD;
            case SINTONIA -> TEXT;
            case PLENA -> CYAN;
            default -> MUTED;
        };
        for (String s : m.motivo()) l.add(ItemDetailLine.text(s, corMotivo));
        String[] at = m.atributos();
        if (at != null) {
            boolean algum = false;
            // At most four attributes, one per label. Empty slots are skipped. The gap is added
            // only before the first attribute shown, so with none shown there is no gap.
            for (int i = 0; i < at.length && i < 4; i++) {
                if (at[i] == null || at[i].isEmpty()) continue;
                if (!algum) { l.add(ItemDetailLine.gap()); algum = true; }
                // An attribute with no matching label is shown with an empty label.
                l.add(ItemDetailLine.stat(rotulos != null && i < rotulos.length ? rotulos[i] : "",
                        at[i], MUTED, TEXT));
            }
        }
        l.add(ItemDetailLine.section(m.tituloDano(), 0));
        for (String[] kv : m.shiftDano()) l.add(ItemDetailLine.stat(kv[0], kv[1], MUTED, TEXT));
        l.add(ItemDetailLine.section(m.tituloComo(), 0));
        l.add(ItemDetailLine.text(m.como(), TEXT));
        l.add(ItemDetailLine.gap());
        l.add(ItemDetailLine.stat(m.tituloOrigem(), m.origem(), CYAN, MUTED));
        if (m.critPvp() != null) l.add(ItemDetailLine.stat(m.critPvpRotulo(), m.critPvp(), MUTED, TEXT));
        if (!m.encantos().isEmpty()) {
            l.add(ItemDetailLine.section(m.tituloEncantos(), 0));
            for (String s : m.encantos()) l.add(ItemDetailLine.text(s, TEXT));
        }
        if (!m.notas().isEmpty()) {
            l.add(ItemDetailLine.section(m.tituloNotas(), 0));
            for (String s : m.notas()) l.add(ItemDetailLine.text(s, MUTED));
        }
        return l;
    }
}
