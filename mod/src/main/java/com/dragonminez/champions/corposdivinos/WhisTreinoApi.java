package com.dragonminez.champions.corposdivinos;

import com.dragonminez.champions.corposdivinos.logica.EspelhoForca;
import com.dragonminez.champions.corposdivinos.logica.Peso;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.mojang.logging.LogUtils;

import java.math.BigDecimal;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.phys.Vec3;

/**
 * API publica dos corpos de treino do Whis:
 *
 * <pre>
 *   WhisCorpoEntity whis = WhisTreinoApi.invocar(level, pontoPerto, jogador,
 *           WhisTreinoApi.Opcoes.padrao());
 *
 *   WhisTreinoApi.semDano(whis, true);
 *
 *   double mult = WhisTreinoApi.forcaEspelho(whis);
 *
 *   MinecraftForge.EVENT_BUS.addListener((WhisTreinoEventos.AlunoTocouWhis e) -> ...);
 * </pre>
 */
public final class WhisTreinoApi {

	private WhisTreinoApi() {
	}

	/**
	 * Opcoes de uma invocacao de treino.
	 *
	 * @param semDano      comeca com o modo sem dano ligado?
	 * @param espelho      liga o espelho de forca?
	 * @param regrasEspelho regras do espelho (null = config)
	 * @param vidaBase     vida inicial (&lt;=0 = nao altera)
	 * @param meleeBase    idem pro melee (&lt;=0 = nao altera)
	 * @param kiBase       idem pro KI (&lt;=0 = nao altera)
	 */
	public record Opcoes(
			boolean semDano,
			boolean espelho,
			EspelhoForca.Regras regrasEspelho,
			double vidaBase,
			double meleeBase,
			double kiBase
	) {
		/**
		 * Semdano comes from the config. The mirror is on, with config rules and no starting
		 * number overrides.
		 */
		public static Opcoes padrao() {
			return new Opcoes(
					CorposDivinosConfig.treinoSemDano(), true, null, -1, -1, -1);
		}
	}

	/**
	 * Invoca o whis de treino no ponto dado, virado para o aluno e com ele como alvo.
	 *
	 * @return a entidade spawnada, ou null se os corpos divinos estao desligados ou faltam argumentos
	 */
	public static WhisCorpoEntity invocar(ServerLevel level, Vec3 perto, ServerPlayer aluno, Opcoes opcoes) {
		if (!CorposDivinosConfig.ativo() || CorposDivinosEntidades.WHIS == null
				|| level == null || aluno == null) {
			return null;
		}
		WhisCorpoEntity whis = CorposDivinosEntidades.WHIS.m_20615_(level);
		if (whis == null) return null;
		// Yaw is the student's yaw plus 180, so it faces the student, with level pitch.
		whis.m_7678_(perto.f_82479_, perto.f_82480_, perto.f_82481_, aluno.m_146908_() + 180, 0);
		// The spawn is finalized and training applied before the entity joins the level, so it
		// enters already armed.
		whis.m_6518_(level, level.m_6436_(whis.m_20183_()), MobSpawnType.EVENT, null, null);
		treinar(whis, aluno, opcoes);
		level.m_7967_(whis);
		whis.m_6710_(aluno);
		return whis;
	}

	/**
	 * Arma um whis ja existente para treino: aplica o peso de treino, os numeros
	 * iniciais das opcoes e o modo de treino.
	 */
	public static void treinar(WhisCorpoEntity whis, ServerPlayer aluno, Opcoes opcoes) {
		if (whis == null) return;
		if (opcoes == null) opcoes = Opcoes.padrao();
		// The weight comes first. Numbers are set before configurarTreino so the mirror anchors
		// read them.
		whis.usarPeso(Peso.TREINO);
		try {
			if (opcoes.vidaBase() > 0) {
				BigDecimal vida = BigDecimal.valueOf(opcoes.vidaBase());
				// Current health is set to the full new maximum.
				ChampionsExactHealthService.setMaximum(whis, vida);
				ChampionsExactHealthService.setCurrentSilently(whis, vida);
			}
			if (opcoes.meleeBase() > 0) {
				ChampionsExactHealthService.setExactOverride(whis, "melee",
						BigDecimal.valueOf(opcoes.meleeBase()));
			}
			if (opcoes.kiBase() > 0) {
				ChampionsExactHealthService.setExactOverride(whis, "ki",
						BigDecimal.valueOf(opcoes.kiBase()));
			}
		} catch (RuntimeException quebrou) {
			// Refused numbers only warn; training is still configured with whatever values are in
			// place.
			LogUtils.getLogger().warn(
					"[DMZ corpos divinos] treino: numeros de partida recusados ({})",
					quebrou.toString());
		}
		whis.configurarTreino(aluno == null ? null : aluno.m_20148_(),
				opcoes.semDano(), opcoes.espelho(), opcoes.regrasEspelho());
	}

	/** Liga/desliga o modo sem dano. */
	public static void semDano(WhisCorpoEntity whis, boolean on) {
		if (whis == null) return;
		// Rebuilds the mirror from current melee/ki, resetting its state. Student and mirror flag
		// are kept; rules return to the config.
		whis.configurarTreino(whis.aluno(), on, whis.espelhoLigado(), null);
	}

	/** Multiplicador atual do espelho. NaN se nao houver espelho. */
	public static double forcaEspelho(WhisCorpoEntity whis) {
		return whis == null || whis.espelho() == null
				? Double.NaN : whis.espelho().multiplicador();
	}

	/** Remove o whis, se ainda estiver vivo. */
	public static void encerrar(WhisCorpoEntity whis) {
		// Does nothing for a null or already dead Whis.
		if (whis != null && whis.m_6084_()) whis.m_146870_();
	}
}
