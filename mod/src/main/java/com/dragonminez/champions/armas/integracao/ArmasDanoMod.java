/*
 * Turns weapon hits from the combat logic into server-side damage, scaling an ordinary melee
 * strike by a per-hit fraction. acerto validates the hit, stores the attacker, victim and capped
 * fraction in static fields, and switches off blocking and knockback. Player attackers then go
 * through golpeDeJogador and golpeDeJogadorComArma, while other attackers take a finisher hit.
 * While that context is set, the static queries and the two event listeners let other combat code
 * recognise the hit, scale its melee damage and cancel its posture damage. Temporary changes are
 * reverted or reset in finally blocks, so they end even when damage throws.
 */
package com.dragonminez.champions.armas.integracao;

import com.dragonminez.champions.api.combat.ChampionsCombatEffectsApi;
import com.dragonminez.champions.api.event.ChampionsPostureDamageEvent;
import com.dragonminez.champions.armas.logica.Evento;
import com.dragonminez.champions.armas.servidor.ArmasPortaDano;
import com.dragonminez.champions.armas.sintonia.ArmasSintoniaServidor;
import com.dragonminez.champions.combat.ChampionsCombatDamageGateway;
import com.dragonminez.champions.combat.ChampionsCombatDebug;
import com.dragonminez.champions.combat.ChampionsCombatService;
import com.dragonminez.champions.combat.ChampionsDamageTrace;
import com.dragonminez.champions.combat.ChampionsPvpWeaponDamage;
import com.dragonminez.champions.combat.ChampionsWeaponDamage;
import com.dragonminez.champions.combat.CriticoItem;
import com.dragonminez.champions.combat.CriticoPvp;
import com.dragonminez.champions.combat.PveCleave;
import com.dragonminez.champions.combat.StaminaRaiz;
import com.dragonminez.champions.fight.reactions.HitReactions;
import com.dragonminez.common.combat.logic.knockback.ConfigurableKnockback;
import com.dragonminez.common.combat.util.Player_DMZ;
import com.dragonminez.common.config.CombatConfig;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.events.ForgeCommonEvents;
import com.dragonminez.common.init.MainSounds;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.server.events.players.combat.CombatEvent;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ArmasDanoMod implements ArmasPortaDano {

	/**
	 * Only instance, since the constructor is private; all per-hit state lives in the static
	 * fields below.
	 */
	public static final ArmasDanoMod INSTANCIA = new ArmasDanoMod();

	/**
	 * Fraction modifier id, the same UUID as CriticoItem.GOLPE_ARMAS. golpeDeJogadorComArma checks
	 * for it before adding, so the attack attribute never carries two fraction modifiers.
	 */
	private static final UUID MOD_FRACAO = CriticoItem.GOLPE_ARMAS;
	/**
	 * Cap on the fraction: acerto turns 55 into 40 before it reaches damage, stamina or the
	 * listeners.
	 */
	private static final double FRACAO_MAX = 40.0D;

	/**
	 * Value passed to HitReactions.suppress for the victim at the start of every accepted hit.
	 */
	private static final int SILENCIO_REACAO = 3;

	/**
	 * Context of the hit in progress. A null attacker means no hit is running; acerto saves and
	 * restores these around each call, so a hit nested inside another leaves the outer context
	 * intact.
	 */
	private static LivingEntity atkAtual = null;
	private static LivingEntity vitAtual = null;
	private static double fracaoAtual = 1.0D;
	private static CriticoItem.Golpe golpeAtual = null;

	/**
	 * Per player UUID, the tick and step id of the last strike that counted as first target; only
	 * primeiroAlvo reads and writes it.
	 */
	private static final Map<java.util.UUID, long[]> PAGOU = new HashMap<>();

	private ArmasDanoMod() { }

	/**
	 * True only while acerto is running for this exact attacker; same test as kiPelaArma.
	 */
	public static boolean acertoEmCurso(LivingEntity atacante) {
		return atacante != null && atkAtual == atacante;
	}

	@Override
	public void acerto(LivingEntity atacante, LivingEntity vitima, double fracao, Evento evento) {
		// Each guard returns before any state changes, so a rejected hit has no side effects at
		// all.
		if (atacante == null || vitima == null || atacante == vitima) return;
		if (atacante.m_9236_().m_5776_() || atacante.m_9236_() != vitima.m_9236_()) return;
		if (!atacante.m_6084_() || !vitima.m_6084_()) return;
		// NaN, infinite, zero and negative fractions are dropped here; a fraction such as 0.7
		// passes unchanged below.
		if (!Double.isFinite(fracao) || fracao <= 0.0D) return;

		double limitada = Math.min(FRACAO_MAX, fracao);

		if (ChampionsCombatDebug.enabled()) {
			ChampionsCombatDebug.server(
					ChampionsCombatDebug.Category.DAMAGE,
					"weapon hit attacker=%s victim=%d fraction=%.3f step=%s cleave=%.2f",
					atacante.m_7755_().getString(),
					vitima.m_19879_(),
					limitada,
					evento == null || evento.passo == null ? "-" : evento.passo.id,
					evento == null ? 0.0D : evento.cleave);
		}

		HitReactions.suppress(vitima, SILENCIO_REACAO);

		// Blocking is switched off on both sides for the hit; the returned flags record who was
		// blocking, so religarGuardas only switches those players back on.
		boolean[] guardaEstados = desligarGuardas(atacante, vitima);
		// Only victims implementing ConfigurableKnockback get knockback zeroed; the finally sets
		// the multiplier to 1.0, not to its earlier value.
		ConfigurableKnockback kbAlvo = (vitima instanceof ConfigurableKnockback ck) ? ck : null;

		// golpeAtual is not saved here; golpeDeJogadorComArma saves and restores it itself.
		LivingEntity salvoAtk = atkAtual;
		LivingEntity salvoVit = vitAtual;
		double salvoFrac = fracaoAtual;
		atkAtual = atacante;
		vitAtual = vitima;
		fracaoAtual = limitada;
		// The value returned by StaminaRaiz.marcar must reach restaurar in the finally, even if
		// damage throws.
		double salvoStamina = StaminaRaiz.marcar(limitada);
		try {
			if (kbAlvo != null) kbAlvo.setKnockbackMultiplier(0.0F);
			// A cleave event from a player runs as a secondary hit inside PveCleave.asSecondary, a
			// plain player hit goes straight to golpeDeJogador, and non-players use finisherHit
			// with the capped fraction.
			if (evento != null && evento.cleave > 0.0D && atacante instanceof ServerPlayer sp) {
				PveCleave.asSecondary(vitima, () -> golpeDeJogador(sp, vitima, limitada, evento));
			} else if (atacante instanceof ServerPlayer sp) {
				golpeDeJogador(sp, vitima, limitada, evento);
			} else {
				ChampionsCombatService.finisherHit(atacante, vitima, limitada);
			}
		} finally {
			StaminaRaiz.restaurar(salvoStamina);
			if (kbAlvo != null) kbAlvo.setKnockbackMultiplier(1.0F);

			atkAtual = salvoAtk;
			vitAtual = salvoVit;
			fracaoAtual = salvoFrac;
			religarGuardas(atacante, vitima, guardaEstados);
		}
	}

	/**
	 * Adds the resonance modifier to the attack attribute only for this strike and removes it by
	 * its id afterwards. With no modifier or no attribute, the strike runs with a null resonance.
	 */
	private static void golpeDeJogador(ServerPlayer atac, LivingEntity vit, double fracao, Evento evento) {
		AttributeModifier ressonancia = ArmasSintoniaServidor.ressonancia(atac, vit);
		AttributeInstance atributoAtaque = ressonancia == null ? null : atac.m_21051_(Attributes.f_22281_);
		if (atributoAtaque == null) {
			golpeDeJogadorComArma(atac, vit, fracao, evento, null);
			return;
		}
		atributoAtaque.m_22118_(ressonancia);
		try {
			golpeDeJogadorComArma(atac, vit, fracao, evento, ressonancia);
		} finally {
			atributoAtaque.m_22120_(ressonancia.m_22209_());
		}
	}

	/**
	 * Builds the fraction modifier, rolls the crit and marks swing data, then deals damage through
	 * the exact BigDecimal path or the legacy float path. Everything set up here is cleared in the
	 * finally.
	 */
	private static void golpeDeJogadorComArma(ServerPlayer atac, LivingEntity vit, double fracao,
											  Evento evento, AttributeModifier ressonancia) {
		StatsData dados = StatsProvider.get(StatsCapability.INSTANCE, atac).orElse(null);
		// Players without stats fall back to the finisher hit, with no crit, ki blade or fraction
		// modifier.
		if (dados == null) {
			ChampionsCombatService.finisherHit(atac, vit, fracao);
			return;
		}
		// The ki blade bonus counts only while holding a ki weapon, and is measured against this
		// victim.
		double bonusLamina = ArmasArma.armaDeKi(atac) ? bonusDaLaminaDeKi(dados, vit) : 0.0D;
		double base = ChampionsWeaponDamage.attribute(atac);
		// For player victims a PvP weapon scope is opened; it is multiplied by the fraction once
		// the modifier is in and closed in the finally.
		ChampionsPvpWeaponDamage.Scope pvpWeaponScope = vit instanceof Player
				? ChampionsPvpWeaponDamage.begin(atac, atac.m_21205_()) : null;
		// Worked amount for the modifier below: base 10, ki bonus 4 and fraction 1.5 give 10×0.5 +
		// 4×1.5 = 11, which is (10+4)×1.5 minus the base.
		AttributeInstance atributo = atac.m_21051_(Attributes.f_22281_);
		// A fração do golpe entra como modificador temporário do atributo de ataque
		AttributeModifier fracaoMod =
				new AttributeModifier(MOD_FRACAO, "entregas-combate-armas: o golpe da lógica", base * (fracao - 1.0D) + bonusLamina * fracao,
						AttributeModifier.Operation.ADDITION);
		// Só aplica se o modificador ainda não estiver presente
		boolean comFracao = atributo != null && atributo.m_22111_(MOD_FRACAO) == null;
		// Cleave secondaries skip the crit roll and markCritical, and never count as first target.
		boolean magia = evento != null && evento.cleave > 0.0D;
		// Golpes secundários de cleave não sorteiam crítico
		double critico = magia ? 1.0D : critico(atac, evento);
		// Against players, the rolled multiplier passes through the config's pvpCritFactor before
		// it is used or marked.
		double criticoEfetivo = critico;
		if (vit instanceof Player) {
			criticoEfetivo = ConfigManager.getCombatConfig().pvpCritFactor(critico);
		}
		if (!magia) ChampionsCombatEffectsApi.markCritical(atac, vit, criticoEfetivo > 1.0D);
		// The world time value is the tick key that primeiroAlvo compares.
		long agora = atac.m_9236_().m_46467_();

		boolean proprioAlvo = !magia && primeiroAlvo(atac, evento, agora);
		boolean critOnlyWeaponDamage = ConfigManager.getCombatConfig().critOnlyWeaponDamage();
		CriticoItem.Golpe salvoItem = golpeAtual;
		// Ki blade part actually applied: nonzero only when the fraction modifier was added and
		// the product is finite. It feeds the item measure and the traces.
		double kiAplicado = comFracao && bonusLamina > 0.0D && Double.isFinite(bonusLamina * fracao)
				? bonusLamina * fracao : 0.0D;
		try {
			if (comFracao) {
				atributo.m_22118_(fracaoMod);
				if (pvpWeaponScope != null) pvpWeaponScope.multiply(fracao);
			}
			// Mede a parte do dano que deriva do item, com a lâmina de Ki aplicada
			CriticoItem.Golpe itemGolpe = null;
			// The attribute is measured with the fraction modifier already in. Resonance counts as
			// weapon only when critResonanceIsWeapon is set.
			if (critOnlyWeaponDamage) {
				CriticoItem.Golpe medido = atributo == null ? CriticoItem.Golpe.NADA
						: CriticoItem.medir(atributo.m_22115_(), atributo.m_22122_(),
								CriticoItem.doItem(atac, atac.m_21205_(),
										ConfigManager.getCombatConfig().critResonanceIsWeapon() ? ressonancia : null));
				itemGolpe = new CriticoItem.Golpe(medido.item(), medido.fator(), kiAplicado);
			}
			// Set even when null, so itemDoGolpe never returns an outer hit's measure during this
			// strike.
			golpeAtual = itemGolpe;
			// Later combat code can read whether this strike is the first target; the flag is
			// removed in the finally.
			atac.getPersistentData().m_128379_("dmz_first_hit", proprioAlvo);
			CombatEvent.markSwing(atac, vit, criticoEfetivo);

			// The exact path needs both an exact-health victim and an exact melee value; otherwise
			// the legacy path runs.
			if (ChampionsExactHealthService.isExact(vit) && dados.getMeleeDamageExact(vit) != null) {
				java.math.BigDecimal staminaFactor = ConfigManager.getCombatConfig().weaponHitNeedsStamina()
						? CombatEvent.previewSwingStaminaRatio(atac, dados, proprioAlvo)
						: java.math.BigDecimal.ONE;
				// Fist part, for example melee 200 × fraction 0.5 × stamina 0.8 = 80.
				java.math.BigDecimal punhos = dados.getMeleeDamageExact(vit)
						.multiply(java.math.BigDecimal.valueOf(fracao))
						.multiply(staminaFactor);
				double encantamentoMc = Math.max(0.0F, EnchantmentHelper.m_44833_(atac.m_21205_(), vit.m_6336_()));
				// O atributo é lido de novo: já inclui a fração do golpe
				double bonusAtributo = Math.max(0.0D, ChampionsWeaponDamage.attribute(atac) - 1.0D) + encantamentoMc;
				// Cleave scales the weapon bonus by at most 1: cleave 0.4 keeps 40 percent, while
				// cleave 2 keeps it whole.
				if (evento != null && evento.cleave > 0.0D) {
					bonusAtributo *= Math.min(1.0D, evento.cleave);
				}
				java.math.BigDecimal arma = java.math.BigDecimal.valueOf(bonusAtributo);
				// In PvP with an item in hand, the weapon part is replaced by the equipment value
				// plus the enchantment bonus, then gets the same cleave factor.
				if (vit instanceof Player && !atac.m_21205_().m_41619_()) {
					java.math.BigDecimal danoBrutoPvp =
							ChampionsPvpWeaponDamage.rawDamage(atac);
					java.math.BigDecimal atributoPvp =
							ChampionsPvpWeaponDamage.equipment(
									atac, vit, atac.m_21205_(),
									danoBrutoPvp, dados.getMeleeDamageExact(vit));
					arma = atributoPvp.add(
							java.math.BigDecimal.valueOf(encantamentoMc));
					arma = arma.multiply(
							java.math.BigDecimal.valueOf(
									evento != null && evento.cleave > 0.0D
											? Math.min(1.0D, evento.cleave) : 1.0D));
				}
				java.math.BigDecimal danoSemCritico = punhos.add(arma);
				java.math.BigDecimal parteCritica = arma;
				double criticoConsumido = criticoEfetivo;
				java.math.BigDecimal total;
				// With crit-only-weapon, only parteCritica is multiplied; the effective multiplier
				// derived from the totals is reported back when a crit was rolled.
				if (critOnlyWeaponDamage) {
					parteCritica = CriticoItem.parteQueCritica(itemGolpe,
							vit instanceof Player && !atac.m_21205_().m_41619_(),
							dados.getMeleeDamageExact(vit),
							Math.max(0.0F, EnchantmentHelper.m_44833_(atac.m_21205_(), vit.m_6336_())),
							ConfigManager.getCombatConfig().critKiWeaponIsWeapon(), arma);
					total = CriticoPvp.soArma(danoSemCritico, parteCritica, criticoEfetivo);
					criticoConsumido = CriticoPvp.efetivo(danoSemCritico, total);
					if (criticoEfetivo > 1.0D) {
						CombatEvent.markSwingEffectiveCrit(atac, vit, criticoConsumido);
					}
				} else {
					// The whole sum is multiplied instead: fists 80 plus weapon 20 with crit 1.5
					// gives 150.
					total = punhos.add(arma)
							.multiply(java.math.BigDecimal.valueOf(criticoEfetivo));
				}
				if (ChampionsDamageTrace.active(vit)) {
					ChampionsDamageTrace.record(vit,
							"ARMAS golpe atacante=" + atac.m_36316_().getName()
									+ " fracao=" + fracao
									+ " stamina=" + staminaFactor.stripTrailingZeros()
											.toPlainString()
									+ " soco=" + punhos.stripTrailingZeros()
											.toPlainString()
									+ " arma=" + arma
											.stripTrailingZeros().toPlainString()
									+ " laminaKi=" + kiAplicado
									+ " item=" + parteCritica
											.stripTrailingZeros().toPlainString()
									+ " restoDoAtributo="
									+ arma.subtract(parteCritica).max(java.math.BigDecimal.ZERO)
											.stripTrailingZeros().toPlainString()
									+ " critSorteado=" + critico
									+ " critAplicado=" + criticoEfetivo
									+ " critEfetivo=" + criticoConsumido
									+ " critSoArma=" + critOnlyWeaponDamage
									+ " pvp=" + (vit instanceof Player)
									+ " semCritico="
									+ danoSemCritico.stripTrailingZeros().toPlainString()
									+ " total="
									+ total.stripTrailingZeros().toPlainString());
				}
				// Nothing is dealt unless the total is positive; the crit sound plays only when
				// the gateway reports the hurt succeeded.
				if (total.signum() > 0
						&& ChampionsCombatDamageGateway.hurt(atac, vit, total, true, "ARMAS")
						&& criticoEfetivo > 1.0D) {
					somDoCritico(atac, vit);
				}
			} else {
				// Legacy damage has a floor of 1: melee 3 × fraction 0.2 = 0.6 becomes 1.
				float entregue = (float) Math.max(1.0D, dados.getMeleeDamage(vit) * fracao);
				if (ChampionsDamageTrace.active(vit)) {
					ChampionsDamageTrace.record(vit,
							"ARMAS golpe(legado) atacante=" + atac.m_36316_().getName()
									+ " fracao=" + fracao
									+ " critSorteado=" + critico
									+ " critAplicado=" + criticoEfetivo
									+ " laminaKi=" + kiAplicado
									+ " critSoArma=" + critOnlyWeaponDamage
									+ " pvp=" + (vit instanceof Player));
				}
				if (ChampionsCombatDamageGateway.hurt(atac, vit, entregue, true, "ARMAS")
						&& criticoEfetivo > 1.0D) {
					somDoCritico(atac, vit);
				}
			}
		} finally {
			golpeAtual = salvoItem;
			if (pvpWeaponScope != null) pvpWeaponScope.close();
			if (comFracao) atributo.m_22120_(MOD_FRACAO);
			atac.getPersistentData().m_128473_("dmz_first_hit");
		}
	}

	// Eventos dos tipos 7 e 39 nunca critam
	private static double critico(Player atac, Evento evento) {
		if (evento != null && (evento.tipo == 7 || evento.tipo == 39)) return 1.0D;
		// Any RuntimeException while rolling yields 1, meaning no crit; a rolled crit damage below
		// 1 is raised to 1.
		try {
			double chance = ForgeCommonEvents.getCriticalChance(atac);
			boolean rolou = ((Player_DMZ) atac).rollAndGetCriticalStatus(chance);
			return rolou ? Math.max(1.0D, ForgeCommonEvents.getCriticalDamage(atac)) : 1.0D;
		} catch (RuntimeException ignorado) {
			return 1.0D;
		}
	}

	/**
	 * Plays at 60 percent of the victim's height with volume 0.8 and pitch 1.35; the null player
	 * argument excludes nobody.
	 */
	private static void somDoCritico(Player atac, LivingEntity vit) {
		vit.m_9236_().m_6263_(null, vit.m_20185_(), vit.m_20186_() + vit.m_20206_() * 0.6D, vit.m_20189_(),
				MainSounds.CLAYMORE_SLAM.get(), SoundSource.PLAYERS, 0.8F, 1.35F);
	}

	/**
	 * Package-visible form that measures the ki blade bonus with no target.
	 */
	static double bonusDaLaminaDeKi(StatsData dados) {
		return bonusDaLaminaDeKi(dados, null);
	}

	/**
	 * Manipulation level 5 gives talent 0.5; base 10, ki power 100 and scaling 0.2 give 10 +
	 * 100×0.2×0.5 = 20. A missing config or an exception gives 0, and negative totals clip to 0.
	 */
	private static double bonusDaLaminaDeKi(StatsData dados, LivingEntity alvo) {
		try {
			CombatConfig.KiWeaponConfig config =
					ConfigManager.getCombatConfig().getKiWeaponConfig(dados.getStatus().getKiWeaponType());
			if (config == null) return 0.0D;
			double talentoKi = dados.getSkills().getSkillLevel("kimanipulation") * 0.1D;
			// base + poder de Ki × fator do nível de manipulação
			double poderKi = dados.getKiDamage(alvo);
			return Math.max(0.0D, config.getBaseDamage()
					+ poderKi * config.getKiScalingDamage() * talentoKi);
		} catch (RuntimeException naoSePossaMedir) {
			return 0.0D;
		}
	}

	/**
	 * Returns true only for the first strike a player lands with the same tick and step. Further
	 * targets of that swing get false.
	 */
	private static boolean primeiroAlvo(Player jogador, Evento evento, long tick) {
		// The step is keyed by identity hash, with 0 when there is no event or step.
		int passo = evento == null || evento.passo == null ? 0 : System.identityHashCode(evento.passo);
		long[] ultimo = PAGOU.get(jogador.m_20148_());
		boolean primeiro = ultimo == null || ultimo[0] != tick || ultimo[1] != passo;
		if (primeiro) {
			// Past 256 entries the whole map is cleared before inserting, so earlier players lose
			// their record.
			if (PAGOU.size() > 256) PAGOU.clear();
			PAGOU.put(jogador.m_20148_(), new long[]{tick, passo});
		}
		return primeiro;
	}

	/**
	 * Index 0 holds the attacker's earlier blocking state and index 1 the victim's.
	 */
	private static boolean[] desligarGuardas(LivingEntity atac, LivingEntity vit) {
		return new boolean[]{trocarGuarda(atac, false), trocarGuarda(vit, false)};
	}

	private static void religarGuardas(LivingEntity atac, LivingEntity vit, boolean[] estados) {
		if (estados[0]) trocarGuarda(atac, true);
		if (estados[1]) trocarGuarda(vit, true);
	}

	/**
	 * Non-players and players without stats report false. Switching off returns whether the player
	 * was blocking; switching on always sets blocking and returns true.
	 */
	private static boolean trocarGuarda(LivingEntity ser, boolean religar) {
		if (!(ser instanceof Player jogador)) return false;
		StatsData dados = StatsProvider.get(StatsCapability.INSTANCE, jogador).orElse(null);
		if (dados == null) return false;
		if (religar) {
			dados.getStatus().setBlocking(true);
			return true;
		}
		boolean guardava = dados.getStatus().isBlocking();
		if (guardava) dados.getStatus().setBlocking(false);
		return guardava;
	}

	/**
	 * True while any weapon hit is in progress, whoever the attacker.
	 */
	public static boolean emAcerto() {
		return atkAtual != null;
	}

	public static boolean kiPelaArma(LivingEntity atacante) {
		return atacante != null && atacante == atkAtual;
	}

	/**
	 * The measured item part of the current strike, only for the attacker doing it; otherwise
	 * null.
	 */
	public static CriticoItem.Golpe itemDoGolpe(LivingEntity atacante) {
		return atacante != null && atacante == atkAtual ? golpeAtual : null;
	}

	/**
	 * Runs after higher-priority listeners and multiplies melee damage by the current fraction,
	 * only for the exact attacker and victim of the hit in progress.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onDamageModify(DMZEvent.DamageModifyEvent event) {
		if (atkAtual == null) return;
		if (event.getAttacker() != atkAtual) return;
		if (event.getVictim() != vitAtual) return;
		if (event.getSourceType() != DMZEvent.DamageSourceType.MELEE) return;
		event.setAmount(event.getAmount() * fracaoAtual);
	}

	/**
	 * Runs first and cancels posture damage caused by the current weapon hit, unless it is a parry
	 * punishment.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onPosture(ChampionsPostureDamageEvent event) {
		if (atkAtual == null) return;
		if (event.target() != vitAtual || event.attacker() != atkAtual) return;
		if (event.parryPunishment()) return;
		event.setCanceled(true);
	}

}
