package com.dragonminez.champions.armas.sintonia;

import com.dragonminez.champions.combat.ChampionsWeaponDamage;
import com.dragonminez.common.combat.logic.weapon.WeaponRegistry;

import java.math.BigDecimal;
import java.util.ArrayList;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;

/**
 * A arma do ponto de vista da Sintonia: o dano nominal escrito no item (W), a etiqueta de
 * tier/raridade gravada na stack e o {@link ArmasSintonia.Arma} que sai dos dois.
 */
public final class ArmasSintoniaItem {

    /** Etiqueta na NBT da stack: {tier, raridade}. Vence o preset e a faixa. */
    public static final String ETIQUETA = "dmz_sintonia";

    private ArmasSintoniaItem() {
    }

    /** O dano que o item escreve: os modificadores de dano de ataque da mão principal, exatos. */
    public static BigDecimal nominal(ItemStack s) {
        if (s == null || s.m_41619_()) return BigDecimal.ZERO;
        try {
            return ChampionsWeaponDamage.evaluate(0.0,
                    new ArrayList<>(s.m_41638_(EquipmentSlot.MAINHAND).get(Attributes.f_22281_)));
        } catch (RuntimeException semAtributos) {
            return BigDecimal.ZERO;
        }
    }

    /** {tier, raridade} gravados na stack, ou {@code null} sem etiqueta. */
    public static int[] etiqueta(ItemStack s) {
        if (s == null || s.m_41619_()) return null;
        CompoundTag t = s.m_41737_(ETIQUETA);
        // Type 3 is an int; a tag missing either value does not count.
        if (t == null || !t.m_128425_("tier", 3) || !t.m_128425_("raridade", 3)) return null;
        return new int[]{t.m_128451_("tier"), t.m_128451_("raridade")};
    }

    public static void gravarEtiqueta(ItemStack s, int tier, int raridade) {
        if (s == null || s.m_41619_()) return;
        CompoundTag t = new CompoundTag();
        t.m_128405_("tier", tier);
        t.m_128405_("raridade", raridade);
        s.m_41784_().m_128365_(ETIQUETA, t);
    }

    public static void apagarEtiqueta(ItemStack s) {
        if (s != null && !s.m_41619_() && s.m_41737_(ETIQUETA) != null) s.m_41749_(ETIQUETA);
    }

    /** A Sintonia vale para esta stack: tem etiqueta, ou é arma do registro com dano nominal. */
    public static boolean ehArmaDaSintonia(ItemStack s) {
        if (s == null || s.m_41619_()) return false;
        if (etiqueta(s) != null) return true;
        return WeaponRegistry.getAttributes(s) != null && nominal(s).signum() > 0;
    }

    /** A arma para o cálculo: etiqueta, senão o tier inferido pelo nominal; fora da regra, isenta (tier 0). */
    public static ArmasSintonia.Arma arma(ArmasSintonia.Config c, ItemStack s) {
        BigDecimal w = nominal(s);
        int[] e = etiqueta(s);
        if (e != null) return new ArmasSintonia.Arma(e[0], e[1], w);
        if (!ehArmaDaSintonia(s)) return new ArmasSintonia.Arma(0, 0, w);
        return ArmasSintonia.inferir(c, w);
    }
}
