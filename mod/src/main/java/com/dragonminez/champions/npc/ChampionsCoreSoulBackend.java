/*
 * After the server starts, registers a soul NPC backend with an optional Core API, built wholly by
 * reflection. The contract interface is looked up by name, a dynamic proxy answers its methods by
 * dispatching on the method name, and the proxy is passed to the API's static registerBackend. The
 * proxy creates soul fighters from level-scaled JSON profiles, reports and heals their health, and
 * sends senzu and training point requests to SoulSenzuInventory, SoulSenzuHealing and
 * SoulTrainingPoints. presentationProfile, leveled and increment build the profile that create
 * applies.
 */
package com.dragonminez.champions.npc;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.init.EntityAttributes;
import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.numeric.ChampionsExactHealthData;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ChampionsCoreSoulBackend {
	private ChampionsCoreSoulBackend() {
	}

	/**
	 * If the API classes are absent the method returns quietly; any other reflection or linkage
	 * failure is logged, and the backend stays unregistered.
	 */
	@SubscribeEvent
	public static void starting(ServerStartedEvent event) {
		try {
			Class<?> contract = Class.forName("com.dbchampions.core.api.SoulNpcBackend");
			// Dispatch uses only the method name, so overloads that share a name reach the same
			// branch, and args are cast by position without checks; a wrong type throws
			// ClassCastException back to the caller.
			Object backend = Proxy.newProxyInstance(contract.getClassLoader(), new Class<?>[]{contract}, (proxy, method, args) -> {
				String name = method.getName();
				switch (name) {
					case "create" -> {
						ServerLevel world = (ServerLevel) args[0];
						// For create, args are the world, soul UUID, raw profile JSON, username,
						// level and spawn position, in that order.
						ChampionsNpcFighterEntity fighter = MainEntities.CHAMPIONS_NPC_FIGHTER.get().m_20615_(world);
						if (fighter == null) return null;
						ChampionsNpcProfile varied = presentationProfile((String) args[2], (String) args[3], (Integer) args[4]);
						// When no profile can be built, m_146870_ is called on the fighter just
						// made and null is returned.
						if (varied == null) {
							fighter.m_146870_();
							return null;
						}
						fighter.applyProfile(varied);
						fighter.getPersistentData().m_128362_("ChampionsSoul", (UUID) args[1]);
						Vec3 site = (Vec3) args[5];
						fighter.m_7678_(site.f_82479_, site.f_82480_, site.f_82481_, 0f, 0f);
						fighter.configureSoulGuard();
						return fighter;
					}
					case "configure" -> {
						if (args[0] instanceof ChampionsNpcFighterEntity fighter)
							fighter.configureSoulGuard();
						return null;
					}
					case "canHover" -> {
						return args[0] instanceof ChampionsNpcFighterEntity fighter && fighter.canFly();
					}
					case "senzuCapacity" -> {
						return SoulSenzuInventory.capacity();
					}
					case "soulStatistics" -> {
						Mob mob = (Mob) args[0];
						JsonObject values = new JsonObject();
						// Exact overrides win only for managed mobs whose override is non-null;
						// otherwise the attribute value is used, and speed always comes from the
						// attribute.
						ChampionsExactHealthData exact = ChampionsExactHealthService.isManaged(mob) ? ChampionsExactHealthService.data(mob) : null;
						// BigDecimal values are sent with toPlainString, so a value such as 1E+12
						// is written out as 1000000000000.
						values.addProperty("health", ChampionsExactHealthService.maximum(mob).toPlainString());
						values.addProperty("melee", exact != null && exact.meleeDamageOverride() != null
							? exact.meleeDamageOverride().toPlainString()
							: Double.toString(mob.m_21133_(Attributes.f_22281_)));
						values.addProperty("ki", exact != null && exact.kiDamageOverride() != null
							? exact.kiDamageOverride().toPlainString()
							: Double.toString(mob.m_21133_(EntityAttributes.KI_BLAST_DAMAGE.get())));
						values.addProperty("defense", exact != null && exact.defenseOverride() != null
							? exact.defenseOverride().toPlainString()
							: Double.toString(ChampionsNpcDefense.get(mob)));
						values.addProperty("speed", Double.toString(mob.m_21133_(Attributes.f_22279_)));
						return values.toString();
					}
					case "exchangeSenzu", "senzuReceipt" -> {
						// The last argument is true only for senzuReceipt and false for
						// exchangeSenzu.
						String result = SoulSenzuInventory.exchange(event.getServer(), (UUID) args[0],
							(Integer) args[1], (String) args[2], name.equals("senzuReceipt"));
						// The string result is matched by name against the enum constants of the
						// contract method's return type, and a result with no matching constant
						// throws; the two branches below work the same way.
						for (Object value : method.getReturnType().getEnumConstants())
							if (((Enum<?>) value).name().equals(result)) return value;
						throw new IllegalStateException("Unknown resource decision");
					}
					case "healSoulSenzu" -> {
						String result = SoulSenzuHealing.heal((Mob) args[0], (String) args[1]);
						for (Object value : method.getReturnType().getEnumConstants())
							if (((Enum<?>) value).name().equals(result)) return value;
						throw new IllegalStateException("Unknown resource decision");
					}
					case "senzuCooldownTicks" -> {
						return ConfigManager.getServerConfig().getGameplay().getSenzuCooldownTicks();
					}
					case "soulHealth" -> {
						return ChampionsExactHealthService.current((Mob) args[0]);
					}
					case "soulMaximumHealth" -> {
						return ChampionsExactHealthService.maximum((Mob) args[0]);
					}
					case "healSoul" -> {
						Mob mob = (Mob) args[0];
						BigDecimal amount = (BigDecimal) args[1];
						// When m_6084_ is false, or the amount is zero or negative, nothing
						// happens and false is returned.
						if (!mob.m_6084_() || amount.signum() <= 0) return false;
						if (ChampionsExactHealthService.isManaged(mob)) return ChampionsExactHealthService.heal(mob, amount);
						else {
							// Unmanaged mobs get the amount as a float capped at Float.MAX_VALUE,
							// so 1E40 reaches m_5634_ as Float.MAX_VALUE, and the result is always
							// true.
							mob.m_5634_(amount.min(BigDecimal.valueOf(Float.MAX_VALUE)).floatValue());
							return true;
						}
					}
					case "trainingPoints" -> {
						return SoulTrainingPoints.balance(event.getServer(), (UUID) args[0]);
					}
					case "trainingPointReceipt", "chargeTrainingPoints" -> {
						String result = name.equals("trainingPointReceipt")
							? SoulTrainingPoints.receipt(event.getServer(), (UUID) args[0], (Long) args[1], (String) args[2])
							: SoulTrainingPoints.charge(event.getServer(), (UUID) args[0], (Long) args[1], (String) args[2]);
						for (Object value : method.getReturnType().getEnumConstants())
							if (((Enum<?>) value).name().equals(result)) return value;
						throw new IllegalStateException("Unknown resource decision");
					}
					case "applySoulAttributes" -> {
						if (args[0] instanceof ChampionsNpcFighterEntity fighter)
							fighter.applySoulAttributes((String) args[1]);
						return null;
					}
					// Object methods also come through the proxy, so equality and hash code go by
					// identity.
					case "toString" -> {
						return "DMZ Core Soul NPC backend";
					}
					case "hashCode" -> {
						return System.identityHashCode(proxy);
					}
					case "equals" -> {
						return proxy == args[0];
					}
					default -> throw new UnsupportedOperationException(name);
				}
			});
			Class<?> api = Class.forName("com.dbchampions.core.api.ChampionsSoulApi");
			api.getMethod("registerBackend", contract).invoke(null, backend);
		} catch (ClassNotFoundException ignored) {
			// Core API not present; nothing to register.
		} catch (ReflectiveOperationException | LinkageError failure) {
			LogUtils.getLogger().error("Unable to register Core Soul NPC backend", failure);
		}
	}

	/**
	 * Null or blank raw uses the defaults for username with no level scaling. Otherwise raw is
	 * parsed twice: once into the profile and once as a JSON object for the per-level keys. A raw
	 * of JSON null yields null. The result always takes username as its name.
	 */
	public static ChampionsNpcProfile presentationProfile(String raw, String username, int level) {
		ChampionsNpcProfile base = raw == null || raw.isBlank()
			? ChampionsNpcProfile.defaults(username)
			: new Gson().fromJson(raw, ChampionsNpcProfile.class);
		if (base == null) return null;
		if (raw != null && !raw.isBlank())
			base = leveled(base, JsonParser.parseString(raw).getAsJsonObject(), level);
		return new ChampionsNpcProfile(username, base.model(), base.texture(), base.battlePower(), base.health(),
			base.kiDamage(), base.movementSpeed(), base.meleeDamage(), base.defense(), base.aiTier(), base.kiMoves(),
			base.noRanged());
	}

	private static ChampionsNpcProfile leveled(ChampionsNpcProfile base, JsonObject raw, int level) {
		// Gained levels are level minus one, kept between 0 and 999. Health 200 with
		// healthPerLevel 15 at level 11 becomes 350, level 1 or below adds nothing, and level 5000
		// adds 999 increments; battlePower and movementSpeed are not scaled.
		int gained = Math.max(0, Math.min(999, level - 1));
		return new ChampionsNpcProfile(base.name(), base.model(), base.texture(), base.battlePower(),
			base.health() + increment(raw, "healthPerLevel") * gained,
			base.kiDamage() + increment(raw, "kiDamagePerLevel") * gained,
			base.movementSpeed(),
			base.meleeDamage() + increment(raw, "meleeDamagePerLevel") * gained,
			base.defense() + increment(raw, "defensePerLevel") * gained,
			base.aiTier(), base.kiMoves(), base.noRanged());
	}

	/**
	 * A missing key adds 0. A value that is non-finite, negative or above 1,000,000 throws, and
	 * the exception passes out through presentationProfile and create.
	 */
	private static double increment(JsonObject raw, String key) {
		if (!raw.has(key)) return 0;
		double value = raw.get(key).getAsDouble();
		if (!Double.isFinite(value) || value < 0 || value > 1_000_000) throw new IllegalArgumentException("soul_profile_increment");
		return value;
	}
}
