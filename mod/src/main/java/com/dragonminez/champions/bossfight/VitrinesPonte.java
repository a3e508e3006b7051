/*
 * Tracks saga boss bodies whose quest key maps to the V1 or V4 boss-fight definition, then applies
 * extra rules from VitrinesConfig to them on every server tick. For V4 it sets up a
 * health-triggered transformation ritual and caps incoming damage with a health floor; for V1 it
 * adds a gravity modifier to the players in the fight's cast. aoEntrar fills CORPOS, tick prunes
 * it and collects the players to weigh, and pesar applies or removes the modifier while keeping
 * PESADOS as the set of players who currently carry it. Logout, dimension change and respawn strip
 * the modifier, server stop clears both collections, and an operator command reloads the config or
 * reports state.
 */
package com.dragonminez.champions.bossfight;

import com.dragonminez.champions.api.event.ChampionsExactDamageEvent;
import com.dragonminez.champions.vitrines.VitrinesConfig;
import com.dragonminez.champions.vitrines.logica.VitrineRegras;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.logging.LogUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class VitrinesPonte {
	public static final String V1 = "beerus_kaio_b14";
	public static final String V4 = "yamoshi_b28";

	static final String TIPO_YAMOSHI = "dragonminez:saga_yamoshi";

	/**
	 * Persistent-data flag marking that the one-time ritual setup in ritual has already been
	 * written for a body.
	 */
	static final String TAG_RITUAL = "champions_vitrine_ritual";

	/**
	 * Fixed UUID so the same modifier can be found, compared and removed on later ticks and in
	 * aliviar.
	 */
	static final UUID GRAVIDADE = UUID.fromString("5b1f15a0-7c1e-4c57-9a50-b14b14b14b14");
	static final String NOME_GRAVIDADE = "champions_vitrine_v1_gravidade";

	/**
	 * Bodies being followed; contains checks keep each body in the list once, and tick drops
	 * removed or dead ones.
	 */
	private static final List<DBSagasEntity> CORPOS = new ArrayList<>();

	/**
	 * Players that currently carry the gravity modifier added by pesar, so it can be removed once
	 * they leave a weighted fight.
	 */
	private static final Set<UUID> PESADOS = new HashSet<>();

	private VitrinesPonte() {}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void aoEntrar(EntityJoinLevelEvent event) {
		// Lowest priority runs this after other handlers, so a join they cancelled is never
		// tracked.
		if (event.getLevel().isClientSide() || event.isCanceled()) return;
		if (!(event.getEntity() instanceof DBSagasEntity corpo)) return;
		try {
			CompoundTag tags = corpo.getPersistentData();
			String key = tags.getString("dmz_quest_key");
			if (key.isEmpty()) return;
			// Only bodies whose quest key and objective index resolve to the V1 or V4 definition
			// are tracked.
			BossFightDef def = BossFightDefs.porMissao(key, tags.getInt("dmz_quest_objective_index"));
			if (def != null && (V1.equals(def.id) || V4.equals(def.id)) && !CORPOS.contains(corpo)) {
				CORPOS.add(corpo);
			}
		} catch (RuntimeException e) {
			LogUtils.getLogger().debug("[DMZ vitrines] corpo: {}", e.toString());
		}
	}

	@SubscribeEvent
	public static void tick(TickEvent.ServerTickEvent event) {
		if (event.phase != TickEvent.Phase.END) return;
		MinecraftServer server = event.getServer();
		// pesar must still run while PESADOS is non-empty even with no bodies left, so leftover
		// modifiers get removed.
		if (CORPOS.isEmpty() && PESADOS.isEmpty()) return;

		// Rebuilt every tick; any player missing from it loses the extra gravity in pesar.
		Set<UUID> comPeso = new HashSet<>();
		try {
			boolean ativo = VitrinesConfig.ativo();
			VitrinesConfig.Dados d = VitrinesConfig.dados();
			for (Iterator<DBSagasEntity> it = CORPOS.iterator(); it.hasNext(); ) {
				DBSagasEntity corpo = it.next();
				// Pruning happens before the ativo check, so dead bodies leave the list even while
				// the feature is switched off.
				if (corpo.isRemoved() || !corpo.isAlive()) {
					it.remove();
					continue;
				}
				if (!ativo) continue;
				BossEncounter enc = BossFightService.encontroDoCorpo(corpo);
				// Encounters that carry their own regras, or that have reached FIM, are left
				// alone.
				if (enc == null || enc.regras != null || enc.estado == BossEncounter.Estado.FIM) continue;
				if (V4.equals(enc.def.id)) {
					ritual(enc, corpo, d);
				} else if (V1.equals(enc.def.id) && d.v1Gravidade()
						&& enc.estado == BossEncounter.Estado.LUTA && !enc.emCena()) {
					comPeso.addAll(enc.elenco);
				}
			}
		} catch (RuntimeException e) {
			LogUtils.getLogger().debug("[DMZ vitrines] passo: {}", e.toString());
		}

		// Called outside the try, so modifiers are still reconciled after a caught error in the
		// loop.
		pesar(server, comPeso);
	}

	/**
	 * Only phase 0 of a body whose type is the Yamoshi saga entity takes part.
	 */
	private static void ritual(BossEncounter enc, DBSagasEntity corpo, VitrinesConfig.Dados d) {
		if (!d.v4Ritual() || enc.fase != 0
				|| !TIPO_YAMOSHI.equals(BossEncounter.tipo(corpo))) return;

		CompoundTag tags = corpo.getPersistentData();
		// One-time setup: re-enables transformation and stores the trigger fraction and stat
		// multipliers in the body's persistent data.
		if (!tags.getBoolean(TAG_RITUAL)) {
			tags.putBoolean(TAG_RITUAL, true);
			tags.remove("dmz_quest_no_transform");
			corpo.setTransformationDisabled(false);
			tags.putDouble("dmz_quest_tf_trigger", d.v4GatilhoVida());
			tags.putDouble("dmz_quest_tf_hp_mult", d.v4VidaMult());
			tags.putDouble("dmz_quest_tf_melee_mult", d.v4MeleeMult());
			tags.putDouble("dmz_quest_tf_ki_mult", d.v4KiMult());
		}

		boolean podeTransformar = enc.estado == BossEncounter.Estado.LUTA && !enc.emCena();
		// VitrineRegras decides from the health fraction, the trigger, whether the fight allows it
		// now and whether a transformation is already running.
		if (VitrineRegras.ritualComeca(fracaoVida(corpo), d.v4GatilhoVida(), podeTransformar, corpo.isTransforming())) {
			corpo.setTransforming(true);
		}
	}

	/**
	 * Prefers exact BigDecimal health divided to 6 decimals, e.g. 250 of 1000 gives 0.25;
	 * otherwise it falls back to float health, and a non-positive maximum counts as full health
	 * (1.0).
	 */
	static double fracaoVida(DBSagasEntity corpo) {
		try {
			if (ChampionsExactHealthService.isManaged(corpo)) {
				BigDecimal max = ChampionsExactHealthService.maximum(corpo);
				if (max.signum() > 0) {
					return ChampionsExactHealthService.current(corpo)
							.divide(max, 6, RoundingMode.HALF_EVEN).doubleValue();
				}
			}
		} catch (RuntimeException ignored) {}
		return corpo.getMaxHealth() <= 0 ? 1.0 : corpo.getHealth() / corpo.getMaxHealth();
	}

	/**
	 * High priority lets the damage be lowered before lower-priority handlers see the amount.
	 */
	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void piso(ChampionsExactDamageEvent event) {
		if (CORPOS.isEmpty() || !(event.getTarget() instanceof DBSagasEntity alvo)
				|| !CORPOS.contains(alvo)) return;
		try {
			if (!VitrinesConfig.ativo() || !VitrinesConfig.dados().v4Ritual()
					|| !TIPO_YAMOSHI.equals(BossEncounter.tipo(alvo))) return;
			BossEncounter enc = BossFightService.encontroDoCorpo(alvo);
			if (enc == null || !V4.equals(enc.def.id) || enc.fase != 0
					|| !ChampionsExactHealthService.isManaged(alvo)) return;
			BigDecimal nominal = event.getAmount();
			BigDecimal dado = VitrineRegras.danoComPiso(
					ChampionsExactHealthService.current(alvo),
					ChampionsExactHealthService.maximum(alvo),
					nominal, VitrinesConfig.dados().v4PisoVida(), 2.0);
			// The floored amount is only applied when it is smaller, so this handler never raises
			// damage.
			if (dado.compareTo(nominal) < 0) event.setAmount(dado);
		} catch (RuntimeException e) {
			LogUtils.getLogger().debug("[DMZ vitrines] piso: {}", e.toString());
		}
	}

	private static void pesar(MinecraftServer server, Set<UUID> comPeso) {
		if (PESADOS.isEmpty() && comPeso.isEmpty()) return;
		double fator = VitrineRegras.gravidadeExtra(VitrinesConfig.dados().v1GravidadeFator());

		// Players no longer in a weighted fight lose the extra gravity
		for (Iterator<UUID> it = PESADOS.iterator(); it.hasNext(); ) {
			UUID id = it.next();
			// A player stays weighted only while the factor is positive and they are still in a
			// weighted fight this tick.
			if (fator > 0 && comPeso.contains(id)) continue;
			ServerPlayer p = server.getPlayerList().getPlayer(id);
			// Offline players are just dropped from the set, because there is no player to take
			// the modifier off.
			if (p != null) aliviar(p);
			it.remove();
		}

		if (fator <= 0) return;
		for (UUID id : comPeso) {
			ServerPlayer p = server.getPlayerList().getPlayer(id);
			if (p == null || !p.isAlive()) continue;
			AttributeInstance atr = p.getAttribute(ForgeMod.ENTITY_GRAVITY.get());
			if (atr == null) continue;
			AttributeModifier atual = atr.getModifier(GRAVIDADE);
			// Skipping a modifier already at this factor avoids re-adding it every tick.
			if (atual != null && Math.abs(atual.getAmount() - fator) < 1.0E-6) {
				PESADOS.add(id);
				continue;
			}
			// A different amount, for example after a config reload, is replaced rather than
			// stacked.
			if (atual != null) atr.removeModifier(GRAVIDADE);
			// MULTIPLY_TOTAL scales gravity by (1 + fator), so a factor of 0.5 gives 1.5 times
			// gravity. Being transient, the modifier is not saved with the player.
			atr.addTransientModifier(new AttributeModifier(GRAVIDADE, NOME_GRAVIDADE, fator,
					AttributeModifier.Operation.MULTIPLY_TOTAL));
			PESADOS.add(id);
		}
	}

	private static void aliviar(ServerPlayer p) {
		try {
			AttributeInstance atr = p.getAttribute(ForgeMod.ENTITY_GRAVITY.get());
			if (atr != null && atr.getModifier(GRAVIDADE) != null) atr.removeModifier(GRAVIDADE);
		} catch (RuntimeException ignored) {}
	}

	@SubscribeEvent
	public static void saiu(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getEntity() instanceof ServerPlayer p) {
			// After a dimension change or respawn, the next tick adds the modifier back if the
			// player is still in a weighted fight's cast.
			aliviar(p);
			PESADOS.remove(p.getUUID());
		}
	}

	@SubscribeEvent
	public static void mudou(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getEntity() instanceof ServerPlayer p) {
			aliviar(p);
			PESADOS.remove(p.getUUID());
		}
	}

	@SubscribeEvent
	public static void renasceu(PlayerEvent.PlayerRespawnEvent event) {
		if (event.getEntity() instanceof ServerPlayer p) {
			aliviar(p);
			PESADOS.remove(p.getUUID());
		}
	}

	@SubscribeEvent
	public static void parou(ServerStoppedEvent event) {
		// Both collections are static, so they are emptied here and nothing carries over to the
		// next server run in the same process.
		CORPOS.clear();
		PESADOS.clear();
	}

	@SubscribeEvent
	public static void comandos(RegisterCommandsEvent event) {
		registrar(event.getDispatcher());
	}

	/**
	 * Needs permission level 2. "recarregar" rereads the config and echoes the key values, and
	 * "info" lists each tracked body with its encounter, health fraction and transformation state.
	 */
	static void registrar(CommandDispatcher<CommandSourceStack> disp) {
		disp.register(Commands.literal("dmzvitrines")
				.requires(src -> src.hasPermission(2))
				.then(Commands.literal("recarregar").executes(ctx -> {
					VitrinesConfig.recarregar();
					VitrinesConfig.Dados d = VitrinesConfig.dados();
					ctx.getSource().sendSuccess(() -> Component.literal(
							"[vitrines] config relida: ativo=" + VitrinesConfig.ativo()
									+ ", v1.gravidade=" + d.v1Gravidade() + " x" + d.v1GravidadeFator()
									+ ", v4.ritual=" + d.v4Ritual() + " em " + d.v4GatilhoVida()
									+ " (piso " + d.v4PisoVida() + ")"), true);
					return 1;
				}))
				.then(Commands.literal("info").executes(ctx -> {
					StringBuilder sb = new StringBuilder("[vitrines] ativo=" + VitrinesConfig.ativo()
							+ ", corpos seguidos=" + CORPOS.size() + ", com peso=" + PESADOS.size());
					for (DBSagasEntity corpo : CORPOS) {
						BossEncounter enc = BossFightService.encontroDoCorpo(corpo);
						sb.append("\n ").append(BossEncounter.tipo(corpo))
								.append(enc == null ? " (sem encontro)" : " " + enc.descricao())
								.append(" vida=")
								.append(String.format(Locale.ROOT, "%.3f", fracaoVida(corpo)))
								.append(corpo.isTransforming() ? " TRANSFORMANDO" : "");
					}
					// Built once here so the message lambda captures a finished string.
					String texto = sb.toString();
					ctx.getSource().sendSuccess(() -> Component.literal(texto), false);
					return 1;
				})));
	}
}
