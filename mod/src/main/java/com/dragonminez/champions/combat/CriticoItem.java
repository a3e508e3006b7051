package com.dragonminez.champions.combat;

import com.dragonminez.champions.armas.sintonia.ArmasSintoniaServidor;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Ataque normal atual, separado em "item" e o fator dos modificadores do golpe.
 *
 * <p>No PvP a fração parte do item já comprimido. A camada de lâmina soma por fora
 * do multiplicador.
 */
public final class CriticoItem {
	/**
	 * Any modifier carrying this fixed UUID is treated as part of the blow, not the item.
	 */
	public static final UUID GOLPE_ARMAS = UUID.fromString("6f0d0c4e-3a52-4d2e-9a1b-5c1d2a7e8b31");

	/**
	 * Names must match exactly. Modifiers with these names stay out of the item part.
	 */
	static final Set<String> NOMES_DO_GOLPE = Set.of(
		"Combo damage multiplier",
		"Dual wielding damage multiplier",
		"Champions follow-up damage multiplier"
	);

	/**
	 * 34 digits with HALF_EVEN rounding, the same precision as DECIMAL128.
	 */
	private static final MathContext MC = new MathContext(34, RoundingMode.HALF_EVEN);

	private CriticoItem() {
	}

	/**
	 * O que o ataque atual é: quanto vem do item, quanto é o multiplicador puro, e o
	 * que é a camada de lâmina.
	 */
	public record Golpe(BigDecimal item, BigDecimal fator, double lamina) {

		/**
		 * The factor is one and the item is zero, so every derived part stays zero.
		 */
		public static final Golpe NADA = new Golpe(BigDecimal.ZERO, BigDecimal.ONE, 0);

		/** Quanto vale o pedaço do item, já multiplicado pelo fator, nunca abaixo de zero. */
		public BigDecimal itemNoGolpe() {
			return item.multiply(fator).max(BigDecimal.ZERO);
		}

		/** A mesma conta, mas sobre o item comprimido pela referência do PvP. */
		public BigDecimal itemNoGolpePvp(BigDecimal pvpReferencia) {
			BigDecimal itemComprimido = ChampionsPvpWeaponDamage.compress(item, pvpReferencia);
			return itemComprimido.multiply(fator).max(BigDecimal.ZERO);
		}
	}

	/** É um modificador do golpe? Reconhece pelo UUID fixo ou pelo nome. */
	public static boolean doGolpe(AttributeModifier modificador) {
		if (modificador == null) return false;
		return GOLPE_ARMAS.equals(modificador.m_22209_())
			|| NOMES_DO_GOLPE.contains(modificador.m_22214_());
	}

	/**
	 * Separa o item do golpe: os modificadores do golpe ficam fora do item e só entram
	 * no fator.
	 */
	public static Golpe medir(double alvoDoAtributo, Collection<AttributeModifier> ataque,
	                          Collection<AttributeModifier> repouso) {
		List<AttributeModifier> doItem = new ArrayList<>();
		// Null entries are dropped, and blow modifiers are left out of the item part.
		for (AttributeModifier m : ataque) {
			if (m != null && !doGolpe(m)) {
				doItem.add(m);
			}
		}
		ChampionsPvpWeaponDamage.Snapshot snapshot = ChampionsPvpWeaponDamage.snapshot(alvoDoAtributo, doItem, repouso);
		// O fator compara o valor com todos os modificadores, inclusive os do golpe.
		BigDecimal valorSomenteDeArma = ChampionsWeaponDamage.evaluate(alvoDoAtributo, ataque);
		// Blade layer is always 0 from this path.
		return new Golpe(snapshot.weapon(), fator(snapshot.attribute(), valorSomenteDeArma), 0);
	}

	public static BigDecimal fator(BigDecimal base, BigDecimal comModificadores) {
		// A null, zero or negative base gives a neutral factor of 1. For example, base 10 with
		// modifiers at 15 gives 1.5. A negative total gives 0.
		if (base == null || comModificadores == null || base.signum() <= 0) return BigDecimal.ONE;
		return comModificadores.max(BigDecimal.ZERO).divide(base, MC);
	}

	/** O que o próximo golpe é agora, lido do atributo de dano do jogador. */
	public static Golpe agora(Player jogador, ItemStack stack) {
		AttributeInstance ataque = jogador.m_21051_(Attributes.f_22281_);
		// An empty or null stack yields NADA.
		if (ataque == null || stack == null || stack.m_41619_()) return Golpe.NADA;
		Collection<AttributeModifier> doItem = doItem(jogador, stack, null);
		return medir(ataque.m_22115_(), ataque.m_22122_(), doItem);
	}

	/**
	 * A fração que entra no crítico: o item que o crítico pode multiplicar, mais o
	 * extra e, quando pedido, a camada de lâmina, limitada ao teto.
	 *
	 * @param pvp a fração sai do item comprimido ({@code itemNoGolpePvp}) quando o
	 *            PvP está valendo, e do golpe normal caso contrário
	 */
	public static BigDecimal parteQueCritica(Golpe golpe, boolean pvp, BigDecimal pvpReferencia,
	                                         double alvoDoAlerta,
	                                         boolean jogadorPegaOTeto, BigDecimal tetoCalculado) {
		if (golpe == null) return BigDecimal.ZERO;
		// A missing or non-positive cap yields zero, whatever the blow.
		if (tetoCalculado == null || tetoCalculado.signum() <= 0) return BigDecimal.ZERO;
		BigDecimal fracao = pvp ? golpe.itemNoGolpePvp(pvpReferencia) : golpe.itemNoGolpe();
		// Extra is added only when it is positive and finite.
		if (alvoDoAlerta > 0 && Double.isFinite(alvoDoAlerta)) {
			fracao = fracao.add(BigDecimal.valueOf(alvoDoAlerta));
		}
		if (jogadorPegaOTeto && golpe.lamina() > 0 && Double.isFinite(golpe.lamina())) {
			fracao = fracao.add(BigDecimal.valueOf(golpe.lamina()));
		}
		// Entre zero e o teto.
		return fracao.max(BigDecimal.ZERO).min(tetoCalculado);
	}

	public static List<AttributeModifier> doItem(Player jogador, ItemStack principal, AttributeModifier catalisador) {
		List<AttributeModifier> saida = new ArrayList<>();
		if (principal != null && !principal.m_41619_()) {
			saida.addAll(principal.m_41638_(EquipmentSlot.MAINHAND).get(Attributes.f_22281_));
			// A sintonia só conta para o item da mão principal.
			AttributeModifier sintonia = ArmasSintoniaServidor.modificadorAtual(jogador);
			// Identity check: the stack must be the very instance in the main hand.
			if (sintonia != null && principal == jogador.m_21205_()) {
				saida.add(sintonia);
			}
		}
		if (catalisador != null) {
			saida.add(catalisador);
		}
		return saida;
	}
}
