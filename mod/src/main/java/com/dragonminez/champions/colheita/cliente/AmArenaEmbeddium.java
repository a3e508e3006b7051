/*
 * Static hooks: esconde asks AmArenaMascara whether a block position is masked, and lido returns a
 * fixed replacement state for masked reads, counting each one in ESCONDIDOS and latching
 * ganchoVivo the first time posicaoVista is true.
 */
package com.dragonminez.champions.colheita.cliente;

import com.dragonminez.champions.colheita.amanhecer.AmArenaMascara;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class AmArenaEmbeddium {

	private AmArenaEmbeddium() {}

	public static boolean esconde(int x, int y, int z) {
		return AmArenaMascara.contem(x, y, z);
	}

	public static BlockState lido(BlockState lido, boolean escondida, boolean posicaoVista) {
		if (posicaoVista && !AmArenaMascara.ganchoVivo) {
			AmArenaMascara.ganchoVivo = true;
		}
		if (!escondida) return lido;
		AmArenaMascara.ESCONDIDOS.incrementAndGet();
		return Blocks.f_50016_.m_49966_();
	}
}
