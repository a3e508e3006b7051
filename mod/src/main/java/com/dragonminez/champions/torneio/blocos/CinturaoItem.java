/*
 * Championship belt item whose name is drawn in gold. Its tooltip shows up to three inscribed text
 * lines, champion, tournament and date, read from string NBT keys, followed by a fixed italic
 * description. gravado builds a stack with those keys, trimmed, and leaves out blank ones.
 */
package com.dragonminez.champions.torneio.blocos;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * The championship belt; its tooltip shows the champion, tournament and date
 * inscribed in the item's NBT.
 */
public class CinturaoItem extends Item {

	/**
	 * The keys below are shared by gravado, which writes them, and the tooltip, which reads them.
	 */
	public static final String TAG_TORNEIO = "Torneio";
	public static final String TAG_CAMPEAO = "Campeao";
	public static final String TAG_DATA = "Data";

	/**
	 * Length cap for a shown value: a 60-character name is shown as its first 48 characters plus
	 * one ellipsis.
	 */
	private static final int MAX = 48;

	public CinturaoItem(Item.Properties propriedades) {
		super(propriedades);
	}

	@Override
	public Component m_7626_(ItemStack stack) {
		// The usual translated name, recoloured gold.
		return Component.m_237115_(this.m_5671_(stack)).m_130940_(ChatFormatting.GOLD);
	}

	@Override
	public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> linhas, TooltipFlag flag) {
		// A stack with no tag shows only the description line.
		CompoundTag tag = stack.m_41783_();
		if (tag != null) {
			// Lines appear in a fixed order, champion first, then tournament, then date.
			linha(linhas, tag, TAG_CAMPEAO, "campeao");
			linha(linhas, tag, TAG_TORNEIO, "torneio");
			linha(linhas, tag, TAG_DATA, "data");
		}
		// The description is always the last line, even when no inscription is present.
		linhas.add(Component.m_237115_("item.dragonminez.torneio_cinturao.desc")
				.m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
	}

	private static void linha(List<Component> linhas, CompoundTag tag, String chave, String sufixo) {
		// A key that is missing or not a string tag is skipped.
		if (!tag.m_128425_(chave, Tag.TAG_STRING)) return;
		String valor = tag.m_128461_(chave).strip();
		// Values that are only whitespace are skipped as well.
		if (valor.isEmpty()) return;
		if (valor.length() > MAX) valor = valor.substring(0, MAX) + "\u2026"; //corta textos longos com reticencias
		// The translation key ends in the suffix; the value is passed in yellow inside a gray
		// line.
		linhas.add(Component.m_237110_("item.dragonminez.torneio_cinturao." + sufixo,
				Component.m_237113_(valor).m_130940_(ChatFormatting.YELLOW)).m_130940_(ChatFormatting.GRAY));
	}

	/** Monta o item ja escrito; campos nulos ou em branco ficam de fora. */
	public static ItemStack gravado(@Nullable String torneio, @Nullable String campeao, @Nullable String data) {
		ItemStack pilha = new ItemStack((ItemLike) TorneioBlocos.CINTURAO.get());
		CompoundTag tag = new CompoundTag();
		// Each value is stripped before it is stored.
		if (torneio != null && !torneio.isBlank()) tag.m_128359_(TAG_TORNEIO, torneio.strip());
		if (campeao != null && !campeao.isBlank()) tag.m_128359_(TAG_CAMPEAO, campeao.strip());
		if (data != null && !data.isBlank()) tag.m_128359_(TAG_DATA, data.strip());
		// The tag is attached only if at least one field was written; if every field is blank the
		// result is a plain belt.
		if (!tag.m_128456_()) pilha.m_41751_(tag);
		return pilha;
	}
}
