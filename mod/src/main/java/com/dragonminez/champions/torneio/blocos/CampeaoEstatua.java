package com.dragonminez.champions.torneio.blocos;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

import org.jetbrains.annotations.Nullable;

/**
 * O campeao lembrado pela estatua. O servidor o le do {@link PodiosDados}; o cliente
 * o recebe no NBT do bloco, pela tag de atualizacao.
 *
 * @param id            a conta do campeao
 * @param nome          o nome do campeao
 * @param torneioId     o torneio que o coroou
 * @param torneioNome   o nome desse torneio
 * @param quando        o momento da vitoria
 * @param aparencia     {@code AparenciaCampeao.copiar} - para a estatua se parecer com ele
 */
public record CampeaoEstatua(UUID id, String nome, int torneioId, String torneioNome, long quando, CompoundTag aparencia) {

	/**
	 * A null torneioNome is written as "" and a null aparencia as an empty compound. The
	 * appearance is copied, so later changes to the record's tag don't alter the saved NBT.
	 */
	public CompoundTag salvar() {
		CompoundTag tag = new CompoundTag();
		tag.m_128362_("Id", id);
		tag.m_128359_("Nome", nome);
		tag.m_128405_("TorneioId", torneioId);
		tag.m_128359_("TorneioNome", torneioNome == null ? "" : torneioNome);
		tag.m_128356_("Quando", quando);
		tag.m_128365_("Aparencia", aparencia == null ? new CompoundTag() : aparencia.m_6426_());
		return tag;
	}

	/** Null quando este NBT ainda nao tem campeao gravado. */
	@Nullable
	public static CampeaoEstatua ler(@Nullable CompoundTag tag) {
		// The "Id" UUID marks a saved champion. Other missing fields read as "" or 0, and a
		// missing or non-compound "Aparencia" becomes empty.
		if (tag == null || !tag.m_128403_("Id")) return null;
		return new CampeaoEstatua(tag.m_128342_("Id"), tag.m_128461_("Nome"),
				tag.m_128451_("TorneioId"), tag.m_128461_("TorneioNome"),
				tag.m_128454_("Quando"),
				tag.m_128425_("Aparencia", Tag.TAG_COMPOUND) ? tag.m_128469_("Aparencia") : new CompoundTag());
	}
}
