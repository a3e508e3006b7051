/*
 * Captures how a player looks into one NBT compound so a champion statue can mirror them. It
 * stores the stats appearance under "Ap", one entry per armour slot under "Armadura" and the first
 * profile texture under "Pele". A stats lookup that fails only drops "Ap"; the armour and skin are
 * still captured.
 */
package com.dragonminez.champions.torneio.blocos;

import com.dragonminez.champions.character.CharacterSlotSummaries;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.authlib.properties.Property;

import java.util.Iterator;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

/**
 * Fotografa a aparencia do jogador - a aparencia dos stats, o equipamento vestido
 * e a skin - para que a estatua do campeao se pareca com ele.
 */
public final class AparenciaCampeao {

    /**
     * The order sets list positions in "Armadura": index 0 is the head and index 3 the feet.
     */
    public static final EquipmentSlot[] ARMADURA = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET
    };

    private AparenciaCampeao() {}

    /** Aparencia capturada agora; a leitura dos stats que falhar e ignorada. */
    public static CompoundTag copiar(ServerPlayer jogador) {
        CompoundTag tag = new CompoundTag();
        // Any RuntimeException from the stats lookup is swallowed here, so the armour and skin
        // below are still written.
        try {
            StatsData dados = StatsProvider.get(StatsCapability.INSTANCE, jogador).orElse(null);
            // With no stats present the "Ap" key is simply absent.
            if (dados != null) tag.m_128365_("Ap", CharacterSlotSummaries.appearance(dados));
        } catch (RuntimeException ignored) {}
        ListTag armadura = new ListTag();
        for (EquipmentSlot slot : ARMADURA) {
            ItemStack item = jogador.m_6844_(slot);
            // An empty slot still adds an empty compound, so the list always has four entries in
            // ARMADURA order.
            armadura.add(item.m_41619_() ? new CompoundTag() : item.m_41739_(new CompoundTag()));
        }
        tag.m_128365_("Armadura", armadura);
        // Only the first "textures" property is kept; a profile without one produces no "Pele" key
        // at all.
        Iterator<Property> texturas = jogador.m_36316_().getProperties().get("textures").iterator();
        if (texturas.hasNext()) {
            Property tex = texturas.next();
            CompoundTag pele = new CompoundTag();
            pele.m_128359_("Valor", tex.getValue());
            // The signature is optional and is omitted when the property has none.
            if (tex.getSignature() != null) pele.m_128359_("Assinatura", tex.getSignature());
            tag.m_128365_("Pele", pele);
        }
        return tag;
    }
}
