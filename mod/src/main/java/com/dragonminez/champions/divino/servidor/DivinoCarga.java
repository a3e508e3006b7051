package com.dragonminez.champions.divino.servidor;

import com.dragonminez.champions.combat.ChampionsUltimateAttacks;
import com.dragonminez.champions.divino.patamar2.servidor.ConfigII;
import com.dragonminez.champions.divino.patamar2.servidor.PrimitivasII;
import com.dragonminez.common.init.entities.ki.AbstractKiProjectile;
import com.dragonminez.common.init.entities.ki.KiBlastEntity;
import com.dragonminez.common.init.entities.ki.KiDiskEntity;
import com.dragonminez.common.init.entities.ki.KiExplosionEntity;
import com.dragonminez.common.init.entities.ki.KiLaserEntity;
import com.dragonminez.common.init.entities.ki.KiWaveEntity;
import com.dragonminez.common.stats.StatsData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Carga de técnica do <b>Patamar II</b>: a <i>Técnica Sem Carga</i> e a <i>Carga de Técnica</i>.
 * Também atrasa a carga de ataques, tanto de jogadores quanto dos projéteis de mobs.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class DivinoCarga {

	/** Marca nos projéteis já atrasados, pra não tentar atrasar o mesmo duas vezes. */
	static final String TAG_ATRASADO = "dmz_patamar2_carga_atrasada";

	/**
	 * Atraso pendente de um jogador: a técnica atrasada, quantos tiques ainda ficam parados e
	 * quanto já foi somado no total.
	 */
	static final class Atraso {
		final String tecnica;
		int restam;
		int usados;

		Atraso(String tecnica) { this.tecnica = tecnica; }
	}
	private static final Map<UUID, Atraso> ATRASOS = new HashMap<>();

	private DivinoCarga() {}

	/**
	 * Quantos ticks a técnica deve durar, dado o total normal e o progresso da carga.
	 *
	 * @param player    jogador que carrega
	 * @param tecnica   id da técnica
	 * @param porcentagem progresso da barra: 0 começou a carregar, 100 acabou
	 * @param normal    o tempo total normal da técnica, sem o Patamar II
	 * @return o tempo total já ajustado — ou {@link #PARADA} se neste tique nada pode andar
	 */
	public static int ticks(ServerPlayer player, String tecnica, float porcentagem, int normal) {
		// sem atrasos pendentes nem cargas ativas, nada a ajustar
		if (player == null || (ATRASOS.isEmpty() && DivinoEfeitos.semCargas())) return normal;
		try {
			UUID id = player.m_20148_();
			// The delay is checked before the context, so it holds the charge even when there is
			// no context or it is suppressed.
			if (parada(id, tecnica)) return PARADA;

			ConfigII ph2 = ConfigII.servidor();
			// sem contexto ativo, o tempo passa intacto
			Ctx ctx = DivinoServico.ctx(id);
			if (ctx == null || ctx.suprimido()) return normal;

			boolean pvp = ctx.emPvp();

			// Free charge applies only while the bar is below 100.
			boolean semCarga = porcentagem < 100f
					&& PrimitivasII.ligada(ph2, PrimitivasII.Id.TECNICA_SEM_CARGA, pvp);

			// Because of the &&, gastarSemCarga is called, and presumably spent, only when free
			// charge is switched on.
			return calcular(normal, semCarga && DivinoEfeitos.gastarSemCarga(id, DivinoServico.agora()),
					PrimitivasII.ligada(ph2, PrimitivasII.Id.CARGA_TECNICA, pvp)
							? PrimitivasII.cargaFator(ph2, DivinoEfeitos.carga(id)) : 1.0);
		} catch (RuntimeException ex) {
			DivinoServico.falha("carga", ex);
			return normal;
		}
	}

	/**
	 * As regras da carga, sem servidor nenhum: carga grátis manda sobre tudo; o fator só
	 * encurta quando fica entre 0 e 1, e nunca abaixo de 1 tique.
	 */
	static int calcular(int normal, boolean semCarga, double fator) {
		if (semCarga) return 1;
		// NaN also fails fator < 1.0, so a NaN or non-positive factor keeps the normal time. Only
		// factors strictly between 0 and 1 shorten it.
		if (!(fator < 1.0) || fator <= 0.0) return normal;
		// Example: normal 40 with fator 0.25 gives 10. Normal 40 with fator 0.01 rounds to 0 and
		// is raised to 1.
		return Math.max(1, (int) Math.round(normal * fator));
	}

	/** Descarta o atraso pendente do jogador. */
	static void comecou(UUID player) {
		if (player != null && !ATRASOS.isEmpty()) ATRASOS.remove(player);
	}

	/** Zera todo o estado. */
	static void limparTudo() {
		ATRASOS.clear();
		NOVOS.clear();
		AVISADOS.clear();
	}

	/** Valor de retorno de {@link #ticks} que diz que a carga não anda neste tique. */
	public static final int PARADA = Integer.MAX_VALUE;

	/**
	 * Consome um tique de atraso da técnica. Um atraso de outra técnica é descartado.
	 *
	 * @return se a carga fica parada neste tique
	 */
	static boolean parada(UUID player, String technique) {
		Atraso a = ATRASOS.get(player);
		if (a == null) return false;
		// Charging a different technique drops the pending delay instead of carrying it over.
		if (technique == null || !a.tecnica.equals(technique)) {
			ATRASOS.remove(player);
			return false;
		}
		// A spent entry stays in the map until another technique, comecou or the pruning in somar
		// removes it.
		if (a.restam <= 0) return false;
		a.restam--;
		return true;
	}

	/**
	 * Soma {@code ticks} ao atraso da técnica, sem passar de {@code teto} no total.
	 *
	 * @return quanto realmente entrou
	 */
	static int somar(UUID player, String tecnica, int ticks, int teto) {
		if (player == null || tecnica == null || tecnica.isEmpty() || ticks <= 0 || teto <= 0) return 0;
		// Pruning happens only above 256 entries, and it removes only spent delays.
		if (ATRASOS.size() > 256) ATRASOS.values().removeIf(a -> a.restam <= 0);
		Atraso a = ATRASOS.get(player);
		if (a == null || !a.tecnica.equals(tecnica)) {
			a = new Atraso(tecnica);
			ATRASOS.put(player, a);
		}
		// usados never goes down while the technique stays the same, so teto caps the total across
		// calls. Example: teto 20, usados 15, ticks 10 gives 5. It never goes below 0.
		int cabe = Math.max(0, Math.min(ticks, teto - a.usados));
		a.usados += cabe;
		a.restam += cabe;
		return cabe;
	}

	/**
	 * Atrasa a técnica que o jogador está carregando. Ultimates não são atrasadas.
	 *
	 * @return {@code ""} se pegou; senão o motivo: {@code sem_carga}|{@code ultimate}|{@code teto}
	 */
	static String atrasarJogador(ServerPlayer player, int ticks, int teto) {
		StatsData stats = DivinoServico.dados(player);
		if (stats == null || !stats.getTechniques().isTechniqueCharging()) return "sem_carga";
		String tecnica = stats.getTechniques().getChargingTechniqueId();
		if (tecnica == null || tecnica.isEmpty()) return "sem_carga";
		if (ChampionsUltimateAttacks.isUltimate(tecnica)) return "ultimate";
		return somar(player.m_20148_(), tecnica, ticks, teto) > 0 ? "" : "teto";
	}

	/** O tempo de carga do projétil, ou {@code -1} se ele não está carregando. */
	static int carga(AbstractKiProjectile p) {
		// Projectiles with a max life of 99999 are treated as not charging.
		if (p == null || p.m_213877_() || p.isFiring() || p.getMaxLife() == 99999) return -1;
		int corte = p instanceof KiBlastEntity b ? b.getCastTime()
				: p instanceof KiLaserEntity l ? l.getCastTime()
				: p instanceof KiDiskEntity d ? d.getCastTime()
				: p instanceof KiWaveEntity w ? w.getCastWave()
				: p instanceof KiExplosionEntity e ? e.getCastExplosion() : -1;
		// The cast time is returned only while f_19797_ is still below it.
		return corte > 0 && p.f_19797_ < corte ? corte : -1;
	}

	/**
	 * Estende a carga do projétil em {@code ticks}, uma vez só por projétil.
	 *
	 * @return se aplicou
	 */
	static boolean atrasarProjetil(AbstractKiProjectile p, int ticks) {
		int corte = carga(p);
		if (corte < 0 || ticks <= 0) return false;
		// The tag is set before the cast time is changed, so any later call for this projectile
		// returns false.
		if (p.getPersistentData().m_128471_(TAG_ATRASADO)) return false;
		p.getPersistentData().m_128379_(TAG_ATRASADO, true);

		if (p instanceof KiBlastEntity b) b.setCastTime(corte + ticks);
		else if (p instanceof KiLaserEntity l) l.setCastTime(corte + ticks);
		else if (p instanceof KiDiskEntity d) d.setCastTime(corte + ticks);
		else if (p instanceof KiWaveEntity w) w.setCastWave(corte + ticks);
		else if (p instanceof KiExplosionEntity e) e.setCastExplosion(corte + ticks);

		// a vida do projétil cresce junto com a carga
		p.setMaxLife(p.getMaxLife() + ticks);
		return true;
	}

	/** Projéteis que entraram no mundo neste tique. */
	private static final List<AbstractKiProjectile> NOVOS = new ArrayList<>(4);

	@SubscribeEvent
	public static void nasceu(EntityJoinLevelEvent e) {
		if (DivinoServico.semSessoes() || !(e.getLevel() instanceof ServerLevel)) return;
		if (!(e.getEntity() instanceof AbstractKiProjectile p)) return;
		// Only fresh spawns are queued. At most 256 are kept per tick and the rest are ignored.
		if (!e.loadedFromDisk() && NOVOS.size() < 256) NOVOS.add(p);
	}

	/**
	 * No fim do tique, avisa dos mobs que começaram a carregar um projétil.
	 */
	@SubscribeEvent
	public static void tique(net.minecraftforge.event.TickEvent.ServerTickEvent e) {
		if (e.phase != net.minecraftforge.event.TickEvent.Phase.END || NOVOS.isEmpty()) return;
		// The list is copied and cleared before the checks, so it empties every tick even when
		// sessions or the switch are off.
		List<AbstractKiProjectile> vistos = List.copyOf(NOVOS);
		NOVOS.clear();
		if (DivinoServico.semSessoes()) return;
		ConfigII ph2 = ConfigII.servidor();
		if (!PrimitivasII.ligada(ph2, PrimitivasII.Id.ATRASAR_CARGA, false)) return;
		try {
			for (AbstractKiProjectile p : vistos) {
				// Healing projectiles are never treated as a mob charge.
				if (carga(p) < 0 || p.isHeal()) continue;
				// só atiradores vivos que não são jogadores
				if (!(p.m_19749_() instanceof net.minecraft.world.entity.LivingEntity dono)) continue;
				if (dono instanceof net.minecraft.world.entity.player.Player || !dono.m_6084_()) continue;
				if (DivinoServico.chefeOuBoss(dono)) continue;
				if (!avisar(dono.m_20148_(), DivinoServico.agora())) continue;
				DivinoServico.cargaDeMob(dono, p.getTechniqueId());
			}
		} catch (RuntimeException ex) {
			DivinoServico.falha("cargaNova", ex);
		}
	}

	/**
	 * Último aviso de cada mob, para não repetir o aviso em intervalo curto.
	 */
	private static final java.util.Map<UUID, Long> AVISADOS = new java.util.HashMap<>();

	static boolean avisar(UUID mob, long agora) {
		// Entries older than 10000 units of agora are pruned only once the map holds more than
		// 256.
		if (AVISADOS.size() > 256) AVISADOS.values().removeIf(t -> agora - t > 10_000L);
		Long ultima = AVISADOS.get(mob);
		// If agora is behind the stored time, the mob is warned again and the stored time is
		// replaced.
		if (ultima != null && agora >= ultima && agora - ultima < 300L) return false;
		AVISADOS.put(mob, agora);
		return true;
	}

	/**
	 * Atrasa os projéteis em carga do mob, buscando num raio de 16 blocos em volta dele.
	 *
	 * @return {@code ""} se pegou; senão {@code teto} ou {@code sem_carga}
	 */
	static String atrasarMob(net.minecraft.world.entity.LivingEntity dono, int ticks) {
		if (!(dono.m_9236_() instanceof ServerLevel level)) return "sem_carga";
		boolean achou = false, feito = false;
		for (AbstractKiProjectile p : level.m_6443_(AbstractKiProjectile.class,
				dono.m_20191_().m_82400_(16.0), p -> p.m_19749_() == dono)) {
			int corte = carga(p);
			if (corte < 0) continue;
			achou = true;
			// |= keeps going, so every charging projectile of the mob is attempted.
			feito |= atrasarProjetil(p, ticks);
		}
		// teto means charging projectiles were found, but each one had already been delayed once.
		return feito ? "" : achou ? "teto" : "sem_carga";
	}
}
