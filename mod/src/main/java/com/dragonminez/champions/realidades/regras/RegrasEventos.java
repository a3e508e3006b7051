package com.dragonminez.champions.realidades.regras;

import com.dragonminez.champions.api.event.ChampionsExactDamageEvent;
import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.init.MainDamageTypes;
import com.dragonminez.common.init.entities.ki.AbstractKiProjectile;
import com.dragonminez.common.numeric.ChampionsExactHealthService;

import java.math.BigDecimal;
import java.util.Locale;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Ouvinte de eventos das regras: dano, morte e bloqueio, na dimensão das Realidades.
 * <ul>
 *   <li>{@link #dano} — monta um {@link Dano} a partir do {@link ChampionsExactDamageEvent}, passa-o
 *       a {@link SubidaRegras#dano} e aplica o resultado: cancela o evento ou multiplica o valor.</li>
 *   <li>{@link #morte} — se {@link SubidaRegras#morte} pedir, cancela a morte de um não-jogador e
 *       repõe-lhe 1% da vida máxima.</li>
 *   <li>{@link #bloqueio} — {@link DMZEvent.PlayerBlockEvent}: sem defesa, cancela o bloqueio.</li>
 * </ul>
 */
public final class RegrasEventos {

	static final String DIMENSAO = "dragonminez:realidades";

	private RegrasEventos() {}

	static boolean naDimensao(Entity e) {
		return e != null && DIMENSAO.equals(e.m_9236_().m_46472_().m_135782_().toString());
	}

	/** Porta comum de dano: só no servidor, na dimensão, com regras ativas. */
	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void dano(ChampionsExactDamageEvent e) {
		// Events that are already cancelled are skipped, so a cancellation from a higher-priority
		// listener always wins.
		if (e.isCanceled() || SubidaRegras.ativas() == 0) return;
		LivingEntity alvo = e.getTarget();
		LivingEntity atacante = e.getAttacker();
		// This handler acts only on the server side and only inside the Realidades dimension.
		if (alvo == null || alvo.m_9236_().m_5776_() || !naDimensao(alvo)) return;

		Vec3 ponto = impacto(e.getSource(), atacante, alvo);
		// When there is no attacker, its id is the empty string. When there is no point, the
		// coordinates are 0 and the last flag is false.
		Dano dano = new Dano(
				alvo.m_20149_(), atacante == null ? "" : atacante.m_20149_(),
				alvo instanceof Player, atacante instanceof Player,
				ehKi(e.getAbility(), e.getSource()), e.getAmount().doubleValue(),
				ponto == null ? 0 : ponto.f_82479_,
				ponto == null ? 0 : ponto.f_82480_,
				ponto == null ? 0 : ponto.f_82481_,
				ponto != null);
		SubidaRegras.dano(dano);

		if (dano.cancelado) {
			e.setCanceled(true);
			return;
		}
		// A negative, NaN, infinite or exactly 1.0 factor leaves the amount unchanged. A factor of
		// 0 still applies and zeroes the damage. For example, a factor of 2.5 on 40 gives 100.
		if (dano.fator < 0 || dano.fator == 1.0 || !Double.isFinite(dano.fator)) return;
		// BigDecimal.valueOf goes through Double.toString, so 0.1 multiplies as exactly 0.1.
		e.setAmount(e.getAmount().multiply(BigDecimal.valueOf(dano.fator)));
	}

	/** Diz se o dano é de ki: pelo nome da ability, pelo projétil de ki ou pelo tipo de dano. */
	static boolean ehKi(String ability, DamageSource source) {
		String a = ability == null ? "" : ability.toLowerCase(Locale.ROOT);
		// This matches "ki" exactly, anything containing "kiblast" or "ki_blast", or a namespaced
		// id ending in ":ki".
		if (a.equals("ki") || a.contains("kiblast") || a.contains("ki_blast") || a.endsWith(":ki")) return true;
		if (source == null) return false;
		if (source.m_7640_() instanceof AbstractKiProjectile) return true;
		try {
			// A runtime error from the type check is ignored, and the decision falls through to
			// the name check below.
			if (source.m_276093_(MainDamageTypes.KIBLAST)) return true;
		} catch (RuntimeException ignored) {}
		return source.m_19385_().toLowerCase(Locale.ROOT).contains("kiblast");
	}

	/**
	 * Ponto de impacto: a posição da entidade direta do dano, se for outra que não o atacante;
	 * senão, um ponto à frente do olhar do atacante, à distância do alvo (mínimo 0.5).
	 */
	static Vec3 impacto(DamageSource source, LivingEntity atacante, LivingEntity alvo) {
		Entity owner = source == null ? null : source.m_7640_();
		// For projectiles and other indirect damage, the impact point is the position of the
		// direct entity.
		if (owner != null && owner != atacante) return owner.m_20182_();
		if (atacante == null) return null;
		Vec3 olhar = atacante.m_146892_();
		double dist = olhar.m_82554_(alvo.m_20191_().m_82399_());
		// For example, with the target 3 blocks from the eye, the point lies 3 blocks along the
		// look direction. A target at 0.2 still gives 0.5.
		return olhar.m_82549_(atacante.m_20154_().m_82490_(Math.max(0.5, dist)));
	}

	/** Porta de morte de não-jogadores: a regra pode cancelar a morte e ressuscitar a 1%. */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void morte(LivingDeathEvent e) {
		LivingEntity m = e.getEntity();
		// Players are never revived by this handler.
		if (m instanceof Player) return;
		if (m.m_9236_().m_5776_() || SubidaRegras.ativas() == 0 || !naDimensao(m)) return;
		if (!SubidaRegras.morte(m.m_20149_())) return;
		e.setCanceled(true);
		// For example, a maximum of 20 gives 0.2, which is raised to 1, and a maximum of 500 gives
		// 5.
		m.m_21153_(Math.max(1F, m.m_21233_() * 0.01F)); // vida a 1% do máximo (mínimo 1)
		// a vida exata, se gerida, também volta a 1% do máximo exato
		try {
			if (ChampionsExactHealthService.isManaged(m)) {
				BigDecimal max = ChampionsExactHealthService.maximum(m);
				if (max != null && max.signum() > 0) {
					// The exact health has no minimum of 1, only a maximum that is greater than
					// zero.
					ChampionsExactHealthService.setCurrent(m, max.multiply(BigDecimal.valueOf(0.01)));
				}
			}
		} catch (RuntimeException ignored) {}
		// Without this reset the death counter keeps running from where it stopped.
		m.f_20919_ = 0; // reinicia a animação de morte
	}

	/** Sem defesa, o bloqueio da vítima é cancelado. */
	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void bloqueio(DMZEvent.PlayerBlockEvent e) {
		if (SubidaRegras.ativas() == 0 || e.getVictim() == null) return;
		if (SubidaRegras.semDefesa(e.getVictim().m_20148_())) e.setCanceled(true);
	}
}
