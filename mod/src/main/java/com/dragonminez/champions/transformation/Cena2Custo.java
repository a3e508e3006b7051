/*
 * Decides whether a player can afford to open a scene for a form: current energy, stamina and
 * health must each reach a tenth of their maximum times the form's drain, with the lineage cost
 * factor applied to energy and stamina only. Players with exact health are compared in BigDecimal,
 * all others against truncated ints; a null argument or any runtime or linkage error gives false.
 */
package com.dragonminez.champions.transformation;

import com.dragonminez.champions.linhagem.LinhagemServico;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.stats.StatsData;

import java.math.BigDecimal;

import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * Conta se sobra recurso para abrir cena. Compara direto; quando a vida do jogador é exata, usa o
 * decimal para não cortar na mão.
 */
final class Cena2Custo {

	private Cena2Custo() {}

	static boolean podePagar(ServerPlayer player, StatsData data, @Nullable FormConfig.FormData forma) {
		if (player == null || data == null || forma == null) return false;
		try {
			double custo = LinhagemServico.fatorCustoTransformacao(player);
			// In the exact path, a drain that is not finite or not positive becomes zero through
			// num, so that resource's requirement is zero and always met.
			if (ChampionsExactHealthService.isExact(player)) {
				BigDecimal energia = data.getMaxEnergyExact()
						.multiply(BigDecimal.valueOf(0.1 * custo))
						.multiply(num(forma.getEnergyDrain().doubleValue()));
				BigDecimal stamina = data.getMaxStaminaExact()
						.multiply(BigDecimal.valueOf(0.1 * custo))
						.multiply(num(forma.getStaminaDrain().doubleValue()));
				BigDecimal vida = data.getMaxHealthExact()
						.multiply(BigDecimal.valueOf(0.1))
						.multiply(num(forma.getHealthDrain().doubleValue()));
				return data.getResources().getCurrentEnergyExact().compareTo(energia) >= 0
						&& data.getResources().getCurrentStaminaExact().compareTo(stamina) >= 0
						&& ChampionsExactHealthService.current(player).compareTo(vida) >= 0;
			}
			// Each int threshold is cast down, e.g. max energy 1000, drain 1.5 and factor 1.0 give
			// (int) 150.0, so 150 energy is needed.
			return data.getResources().getCurrentEnergy()
					>= (int) (data.getMaxEnergy() * 0.1 * forma.getEnergyDrain() * custo)
					&& data.getResources().getCurrentStamina()
					>= (int) (data.getMaxStamina() * 0.1 * forma.getStaminaDrain() * custo)
					&& player.m_21223_() >= (int) (data.getMaxHealth() * 0.1 * forma.getHealthDrain());
		} catch (RuntimeException | LinkageError e) {
			return false;
		}
	}

	private static BigDecimal num(double v) {
		return Double.isFinite(v) && v > 0 ? BigDecimal.valueOf(v) : BigDecimal.ZERO;
	}
}
