package com.dragonminez.champions.sintonia.cajado.servidor;

import com.dragonminez.champions.arenas.api.Marcador;
import com.dragonminez.champions.corposdivinos.AjusteSessao;
import com.dragonminez.champions.corposdivinos.BillsCorpoEntity;
import com.dragonminez.champions.corposdivinos.CorpoDivinoEntity;
import com.dragonminez.champions.corposdivinos.CorposDivinosConfig;
import com.dragonminez.champions.corposdivinos.CorposDivinosEntidades;
import com.dragonminez.champions.corposdivinos.WhisCorpoEntity;
import com.dragonminez.champions.corposdivinos.WhisTreinoApi;
import com.dragonminez.champions.corposdivinos.logica.Peso;
import com.dragonminez.champions.divino.servidor.DivinoTreino;
import com.dragonminez.champions.instance.ChampionsInstanceService;
import com.dragonminez.champions.salas.Sala;
import com.dragonminez.champions.sintonia.cajado.medida.RotaSombra;
import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.init.entities.ShadowDummyEntity;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.numeric.ChampionsPostureService;
import com.dragonminez.common.stats.StatsData;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

/** Operações de baixo nível sobre o corpo de treino (Bills/Whis) e as sombras: escolher o
 *  corpo por humor, posicioná-lo, copiar os status do jogador para o alvo com o multiplicador
 *  da config, atrelar à instância do aluno, sumir e alimentar o sistema de postura. */
final class CajadoCorpos {

	/** Marca persistente de "este corpo pertence a um cajado". */
	static final String TAG_CAJADO = "DmzCajadoCorpo";
	/** Marca persistente posta nas sombras invocadas pelo cajado. */
	static final String TAG_TRANSFORMADO = "DmzCajadoTransformado";

	private CajadoCorpos() {}

	static boolean ehBills(String chave) { return chave != null && chave.startsWith("bills_"); }

	/** Sufixo do humor do Bills; para o Whis é a própria chave. */
	static String humor(String chave) { return ehBills(chave) ? chave.substring(6) : chave; }

	static AjusteSessao ajuste(CajadoConfig config, String chave) {
		JsonObject json = config.billsJson();
		JsonObject corpo = CajadoConfig.obj(CajadoConfig.obj(json, ehBills(chave) ? "humores" : "whis"),
				humor(chave));
		// The humor block is merged over the top-level json. Without a humor block, only the
		// top-level settings apply.
		return AjusteSessao.ler(corpo == null ? json : CajadoConfig.juntar(json, corpo));
	}

	static double fator(CajadoConfig config, String chave, String campo, double padrao) {
		JsonObject json = config.billsJson();
		JsonObject corpo = CajadoConfig.obj(json, ehBills(chave) ? "humores" : "whis");
		// Lookup order is the humor's own campo, then the top-level campo, then padrao. With
		// "bills_serio", humores.serio.vidaFator is read first.
		double padraoCorpo = CajadoConfig.num(json, campo, padrao);
		// The result is clamped to [0.01, 50]. A humor value of 80 yields 50, and a value of 0
		// yields 0.01.
		return Math.max(0.01, Math.min(50.0,
				CajadoConfig.num(CajadoConfig.obj(corpo, humor(chave)), campo, padraoCorpo)));
	}

	/** Posição do alvo: o primeiro marcador nomeado presente na sala ou, na falta, um ponto à
	 *  frente do jogador. */
	static Vec3 posicao(ServerPlayer player, Sala sala, String[] marcadores, double recuo, double lateral) {
		if (sala != null) {
			for (String nome : marcadores) {
				try {
					Optional<Marcador> marca = sala.marcador(nome);
					if (marca.isPresent()) return marca.get().posicao();
				} catch (RuntimeException ignorada) {
					// marcador indisponível; tenta o próximo ou cai no fallback
				}
			}
		}
		Vec3 frente = player.m_20154_().m_82542_(1, 0, 1);
		// A frente too short to give a direction falls back to the fixed (0,0,1).
		Vec3 dir = frente.m_82556_() < 1.0E-6 ? new Vec3(0, 0, 1) : frente.m_82541_();
		// lateral = vetor perpendicular à "frente" (no plano XZ).
		Vec3 esquerda = new Vec3(-dir.f_82481_, 0, dir.f_82479_);
		// Result is the position plus dir × recuo plus esquerda × lateral. With dir (0,0,1), recuo
		// 8 and lateral 2, this is +8 on Z and −2 on X.
		return player.m_20182_().m_82549_(dir.m_82490_(recuo)).m_82549_(esquerda.m_82490_(lateral));
	}

	static BigDecimal vida(LivingEntity entity) {
		try {
			BigDecimal exata = ChampionsExactHealthService.maximum(entity);
			if (exata != null && exata.signum() > 0) return exata;
		} catch (RuntimeException ignorada) {
			// vida exata indisponível; usa o float do Minecraft
		}
		// The divisor in fracao is always positive, because the exact path requires signum > 0 and
		// the fallback floors at 1.
		return BigDecimal.valueOf(Math.max(1.0D, entity.m_21233_()));
	}

	static BigDecimal vidaAgora(LivingEntity entity) {
		try {
			BigDecimal exata = ChampionsExactHealthService.current(entity);
			if (exata != null) return exata;
		} catch (RuntimeException ignorada) {
			// mesmo motivo do vida()
		}
		return BigDecimal.valueOf(Math.max(0.0D, entity.m_21223_()));
	}

	static double fracao(LivingEntity entity) {
		try {
			// For example, 250 of 1000 gives 0.25. Any failure returns 1.0, which reads as full
			// health.
			return vidaAgora(entity).divide(vida(entity), MathContext.DECIMAL64).doubleValue();
		} catch (RuntimeException ignorada) {
			return 1.0D;
		}
	}

	static void encher(LivingEntity entity) {
		try {
			ChampionsExactHealthService.setCurrentSilently(entity, vida(entity));
		} catch (RuntimeException ignorada) {
			entity.m_21153_(entity.m_21233_());
		}
	}

	static void porFracao(LivingEntity entity, double multiplicador) {
		try {
			ChampionsExactHealthService.setCurrentSilently(entity,
					vida(entity).multiply(BigDecimal.valueOf(multiplicador), MathContext.DECIMAL64));
		} catch (RuntimeException ignorada) {
			// Only this fallback floors at 1. For example, a max of 400 × 0.25 gives 100.
			entity.m_21153_((float) Math.max(1.0D, entity.m_21233_() * multiplicador));
		}
	}

	private static BigDecimal vezes(BigDecimal base, double multiplicador) {
		// The product never drops below 1. For example, 0.5 × 0.01 = 0.005 becomes 1, so health
		// and damage never reach zero.
		return base.multiply(BigDecimal.valueOf(multiplicador), MathContext.DECIMAL64).max(BigDecimal.ONE);
	}

	/** Invoca o Bills-corpo do humor pedido, com vida/dano/poder do jogador × {@code config.pl}
	 *  e atrelado à instância do dono. */
	static CorpoDivinoEntity bills(ServerPlayer player, StatsData data, Sala sala, CajadoConfig config,
			String chave, AjusteSessao ajuste) {
		// Returns null when divine bodies are disabled or the type cannot be created, so callers
		// must handle null.
		if (!CorposDivinosConfig.ativo()) return null;
		EntityType<?> tipo = switch (humor(chave)) {
			case "irritado" -> CorposDivinosEntidades.BILLS_IRRITADO;
			case "serio" -> CorposDivinosEntidades.BILLS_SERIO;
			default -> CorposDivinosEntidades.BILLS;
		};
		ServerLevel nivel = player.m_284548_();
		BillsCorpoEntity corpo = tipo == null ? null : (BillsCorpoEntity) tipo.m_20615_(nivel);
		if (corpo == null) return null;
		Vec3 alvo = posicao(player, sala, new String[]{"bills", "chefe"}, 8.0, 0.0);
		corpo.m_7678_(alvo.f_82479_, alvo.f_82480_, alvo.f_82481_, player.m_146908_() + 180.0F, 0.0F);
		corpo.m_6518_(nivel, nivel.m_6436_(corpo.m_20183_()), MobSpawnType.EVENT, null, null);
		corpo.usarPeso(switch (humor(chave)) {
			case "irritado" -> Peso.IRRITADO;
			case "serio" -> Peso.SERIO;
			default -> Peso.BRINCANDO;
		});
		try {
			// For example, a max of 2000 × pl 1.5 × vidaFator 2 gives 6000. If the service rejects
			// any step, the body keeps its default numbers and still spawns.
			BigDecimal vida = vezes(vida(player), config.pl * fator(config, chave, "vidaFator", 1.0D));
			ChampionsExactHealthService.setMaximum(corpo, vida);
			ChampionsExactHealthService.setCurrentSilently(corpo, vida);
			BigDecimal golpe = vezes(data.getMeleeDamageExact(), config.pl * fator(config, chave, "danoFator", 0.4D));
			ChampionsExactHealthService.setExactOverride(corpo, "melee", golpe);
			ChampionsExactHealthService.setExactOverride(corpo, "ki", golpe);
			// Clamping before the int cast keeps the value within [1, Integer.MAX_VALUE − 1] for
			// large stats.
			corpo.setBattlePower((int) Math.max(1, Math.min(Integer.MAX_VALUE - 1.0D,
					data.getBattlePower() * config.pl)));
		} catch (RuntimeException | LinkageError e) {
			LogUtils.getLogger().warn("[sf10 cajado] números do Bills recusados: {}", e.toString());
		}
		// Tags, ajuste and the instance binding are all set before the body is passed to
		// nivel.m_7967_.
		marcar(corpo);
		// This changes the caller's ajuste object in place by storing the student's UUID in it.
		ajuste.aluno = player.m_20148_();
		corpo.usarAjuste(ajuste);
		naInstanciaDoAluno(player, corpo);
		nivel.m_7967_(corpo);
		corpo.m_6710_(player);
		return corpo;
	}

	/** Invoca o Whis-corpo atrelado à instância do dono. */
	static CorpoDivinoEntity whis(ServerPlayer player, Sala sala, AjusteSessao ajuste) {
		Vec3 alvo = posicao(player, sala, new String[]{"whis.luta", "bills", "chefe"}, 6.0, 0.0);
		WhisCorpoEntity whis = WhisTreinoApi.invocar(player.m_284548_(), alvo, player,
				new WhisTreinoApi.Opcoes(true, true, null, -1, -1, -1));
		if (whis == null) return null;
		naInstanciaDoAluno(player, whis);
		marcar(whis);
		ajuste.aluno = player.m_20148_();
		whis.usarAjuste(ajuste);
		return whis;
	}

	/** Invoca uma sombra-boneco na rota {@code indice}, com vida e dano do jogador escalados
	 *  pelos fatores da config e pelo {@code multiplicador}. */
	static ShadowDummyEntity sombra(ServerPlayer player, StatsData data, Sala sala, CajadoConfig config,
			int indice, double multiplicador) {
		ServerLevel nivel = player.m_284548_();
		ShadowDummyEntity sombra = MainEntities.SHADOW_DUMMY.get().m_20615_(nivel);
		if (sombra == null) return null;
		// rota[0] is the recuo and rota[1] is the lateral offset. A "sombra.N" marker in the sala
		// overrides both.
		double[] rota = RotaSombra.lugar(indice);
		Vec3 alvo = posicao(player, sala, new String[]{"sombra." + indice}, rota[0], rota[1]);
		sombra.m_7678_(alvo.f_82479_, alvo.f_82480_, alvo.f_82481_, player.m_146908_() + 180.0F, 0.0F);
		sombra.copyStatsFromPlayerWithPercent(player, 50);
		JsonObject cfg = CajadoConfig.obj(config.billsJson(), "sombra");
		// Config factors are floored (life at 0.01, damage at 0) before multiplicador, which is
		// not clamped. For example, 0.5 × 2 gives the player's full max life.
		double fVida = Math.max(0.01, CajadoConfig.num(cfg, "vidaFator", 0.5D)) * multiplicador;
		double fDano = Math.max(0.0, CajadoConfig.num(cfg, "danoFator", 0.15D)) * multiplicador;
		try {
			BigDecimal vida = vezes(vida(player), fVida);
			ChampionsExactHealthService.setMaximum(sombra, vida);
			ChampionsExactHealthService.setCurrentSilently(sombra, vida);
			BigDecimal golpe = vezes(data.getMeleeDamageExact(), fDano);
			ChampionsExactHealthService.setExactOverride(sombra, "melee", golpe);
			ChampionsExactHealthService.setExactOverride(sombra, "ki", golpe);
		} catch (RuntimeException | LinkageError e) {
			if (sombra.m_21051_(Attributes.f_22281_) != null) {
				sombra.m_21051_(Attributes.f_22281_).m_22100_(Math.max(0.0D,
						data.getMeleeDamage() * fDano));
			}
		}
		marcar(sombra);
		// Only shadows carry TAG_TRANSFORMADO, while the divine bodies get just TAG_CAJADO.
		sombra.getPersistentData().m_128379_(TAG_TRANSFORMADO, true);
		naInstanciaDoAluno(player, sombra);
		nivel.m_7967_(sombra);
		sombra.m_6710_(player);
		return sombra;
	}

	/** Amarra a entidade à instância do aluno, se ele estiver em uma. */
	static void naInstanciaDoAluno(ServerPlayer player, Entity entidade) {
		String id = ChampionsInstanceService.instanceId(player);
		naInstancia(id, instance -> ChampionsInstanceService.bind(entidade, instance, true));
	}

	/** Aplica {@code regiaoSegura} ao id só quando ele não é nulo nem vazio. */
	static boolean naInstancia(String id, Predicate<String> regiaoSegura) {
		// For a null or blank id, the predicate is never called and the result is false.
		if (id == null || id.isBlank()) return false;
		return regiaoSegura.test(id);
	}

	/** Marca o corpo como de treino e do cajado, e o torna persistente se for um {@code Mob}. */
	private static void marcar(LivingEntity corpo) {
		corpo.getPersistentData().m_128379_("DmzSintoniaTreino", true);
		corpo.getPersistentData().m_128379_(TAG_CAJADO, true);
		if (corpo instanceof Mob mob) mob.m_21530_();
	}

	/** É corpo de um cajado? Lido pela marca persistente. */
	static boolean doCajado(LivingEntity entidade) {
		return entidade != null && entidade.getPersistentData().m_128471_(TAG_CAJADO);
	}

	/** Re-mira o mob no aluno se ele estiver mirando outro alvo. */
	static void manterAlvo(Mob mob, ServerPlayer player) {
		if (mob == null || !mob.m_6084_()) return;
		// Compared by reference, so any other target is replaced with the player.
		if (mob.m_5448_() != player) mob.m_6710_(player);
	}

	/** Congela/libera o corpo: ao parar, solta o alvo, interrompe a navegação e desliga a IA. */
	static void pausar(Mob mob, boolean parado) {
		if (mob == null || !mob.m_6084_()) return;
		// When stopping, the target and navigation are cleared before the flag is applied.
		// Releasing restores only the flag.
		if (parado) { mob.m_6710_(null); mob.m_21573_().m_26573_(); }
		// The flag is written only when it differs.
		if (mob.m_21525_() != parado) mob.m_21557_(parado);
	}

	/** Alimenta o sistema de postura com um máximo proporcional à vida da entidade. */
	static void postura(LivingEntity entidade, double multiplicador) {
		if (entidade == null || !entidade.m_6084_() || multiplicador <= 0.0) return;
		try {
			CompoundTag dados = entidade.getPersistentData();
			// This flag is what sumir checks before zeroing the max.
			boolean primeira = !dados.m_128471_("ChampionsPostureParticipant");
			if (primeira) dados.m_128379_("ChampionsPostureParticipant", true);
			// reajusta o máximo na primeira vez e depois a cada 20 ticks, se divergir mais de 5%.
			if (primeira || entidade.f_19797_ % 20 == 0) {
				BigDecimal alvo = vezes(vida(entidade), multiplicador);
				// The 5% tolerance means that with alvo 1000, atual 1040 is kept and 1060 is
				// replaced. Nothing is changed while the posture is broken or protected.
				BigDecimal atual = ChampionsPostureService.maximum(entidade);
				boolean mudou = atual == null || atual.signum() <= 0
						|| atual.subtract(alvo).abs().compareTo(alvo.multiply(
								new BigDecimal("0.05"), MathContext.DECIMAL64)) > 0;
				if (mudou && !ChampionsPostureService.isBroken(entidade)
						&& ChampionsPostureService.protectionTicksRemaining(entidade) <= 0L) {
					ChampionsPostureService.setMaximum(entidade, alvo);
				}
			}
			// Tick runs on every call, even when the max is not touched.
			ChampionsPostureService.tick(entidade);
		} catch (RuntimeException | LinkageError ignorada) {
			// sem postura a luta segue, só sem a barra
		}
	}

	/** Some com a entidade, limpando antes o treino divino e a postura dela. */
	static void sumir(LivingEntity entidade) {
		// Returns early when m_213877_ is true, so repeated calls do nothing.
		if (entidade == null || entidade.m_213877_()) return;
		// Training data and posture are cleared before m_146870_, while the UUID and data are
		// still available.
		DivinoTreino.limpar(entidade.m_20148_());
		try {
			if (entidade.getPersistentData().m_128471_("ChampionsPostureParticipant")) {
				ChampionsPostureService.setMaximum(entidade, BigDecimal.ZERO);
			}
		} catch (RuntimeException | LinkageError ignorada) {
			// falha ao zerar a postura não impede o despawn
		}
		entidade.m_146870_();
	}

	/** A entidade é o corpo da sessão ou uma das sombras dela? Comparado por UUID. */
	static boolean daSessao(SessaoCajado sessao, LivingEntity entidade) {
		if (sessao == null || entidade == null) return false;
		UUID uuid = entidade.m_20148_();
		if (sessao.corpo != null && uuid.equals(sessao.corpo.m_20148_())) return true;
		// sombras must not contain null entries.
		for (ShadowDummyEntity sombra : sessao.sombras) {
			if (uuid.equals(sombra.m_20148_())) return true;
		}
		return false;
	}

}
