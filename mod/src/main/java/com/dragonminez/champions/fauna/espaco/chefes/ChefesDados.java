/*
 * Holds a MemoriaChefes whose derrotas and premios maps are stored as two nested compound tags
 * with long values per key. The de method reaches the instance through the server's level storage
 * under NOME, passing ler to rebuild it from a saved tag and the no-argument constructor for a
 * fresh one.
 */
package com.dragonminez.champions.fauna.espaco.chefes;

import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Derrotas e premios dos chefes, salvos num arquivo proprio do mundo principal.
 */
public final class ChefesDados extends SavedData {

	public static final String NOME = "dragonminez_fauna_chefes";

	final MemoriaChefes memoria = new MemoriaChefes();

	/**
	 * Returns null when the server is null or when its level lookup yields null, so callers must
	 * check.
	 */
	static ChefesDados de(MinecraftServer server) {
		ServerLevel nivel = server == null ? null : server.m_129783_();
		if (nivel == null) return null;
		return nivel.m_8895_().m_164861_(ChefesDados::ler, ChefesDados::new, NOME);
	}

	static ChefesDados ler(CompoundTag tag) {
		ChefesDados d = new ChefesDados();
		CompoundTag der = tag.m_128469_("derrotas");
		CompoundTag pre = tag.m_128469_("premios");
		for (String k : der.m_128431_()) d.memoria.derrotas.put(k, der.m_128454_(k));
		for (String k : pre.m_128431_()) d.memoria.premios.put(k, pre.m_128454_(k));
		return d;
	}

	/**
	 * Writes the same "derrotas" and "premios" keys that ler reads, so renaming either side would
	 * drop the saved entries on the next load.
	 */
	@Override
	public CompoundTag m_7176_(CompoundTag tag) {
		CompoundTag der = new CompoundTag();
		CompoundTag pre = new CompoundTag();
		for (Map.Entry<String, Long> e : memoria.derrotas.entrySet()) der.m_128356_(e.getKey(), e.getValue());
		for (Map.Entry<String, Long> e : memoria.premios.entrySet()) pre.m_128356_(e.getKey(), e.getValue());
		tag.m_128365_("derrotas", der);
		tag.m_128365_("premios", pre);
		return tag;
	}
}
