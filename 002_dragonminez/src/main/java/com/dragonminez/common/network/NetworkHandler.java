package com.dragonminez.common.network;

import com.dragonminez.Reference;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The mod's main channel: registers the mod's messages and sends them.
 *
 * <p>Messages are named by class and looked up when the channel is registered, so that a message
 * class left out of a build is skipped instead of taking the whole channel with it. Each message
 * keeps the id of its place in {@link #MESSAGES}, present or not; the parts that register their
 * own messages on this channel ({@link #PARTS}) take the ids after those.
 */
public final class NetworkHandler {

	private static final Logger LOG = LoggerFactory.getLogger("DMZ/Network");

	private static final String PROTOCOL_VERSION = "1";

	/** The channel; null until {@link #register()} has run. */
	public static SimpleChannel INSTANCE;

	/** Message classes registered on {@link #INSTANCE}, including those the parts registered. */
	private static final Set<Class<?>> REGISTERED = ConcurrentHashMap.newKeySet();

	/** Messages of this channel, by package. Their order gives their ids. */
	private static final String[][] MESSAGES = {
			group("com.dragonminez.common.network.C2S",
					"TravelToPlanetC2S", "CombatAttackRequestC2S", "DashC2S", "SummonPlayerShadowDummyC2S",
					"BeamClashInputC2S", "KiBlastC2S", "QuestActionC2S", "ExecuteActionC2S", "FlyToggleC2S",
					"ChampionsLanguageSelectC2S", "EquipTechniqueC2S", "TechniqueChargeC2S", "UpdateStatC2S",
					"DeleteTechniqueC2S", "NPCActionC2S", "StatsSyncC2S", "UpdateCustomHairC2S",
					"SelectTechniqueSlotC2S", "StrikeAttackC2S", "TaiyokenCastC2S"),
			group("com.dragonminez.common.network.S2C",
					"AppearanceSyncS2C", "ChampionsLanguageSyncS2C", "ResourceSyncS2C", "SagaGuidanceS2C",
					"StatsSyncS2C", "SyncWeaponRegistryS2C", "ProgressionSyncS2C", "SyncServerConfigS2C",
					"MeleeAnimationS2C", "KnockbackFlightS2C", "SyncQuestRegistryS2C", "TriggerAnimationS2C",
					"OpenRecustomizeS2C", "RadarSyncS2C", "StoryToastS2C", "TriggerImpactFrameS2C",
					"PlayerAnimationsSync", "BeamClashStateS2C", "TechniqueChargeSyncS2C", "TaiyokenBlindS2C"),
			group("com.dragonminez.common.training",
					"TrainingInputC2S", "TrainingStateS2C"),
			group("com.dragonminez.champions.network",
					"AuraSilhuetaS2C", "ChampionsAbilityImpactS2C", "ChampionsBattleMeterS2C",
					"ChampionsCinematicStateS2C", "ChampionsCombatActionC2S", "ChampionsCombatApproachStateS2C",
					"ChampionsCombatProgressS2C", "ChampionsCombatSessionS2C", "ChampionsCombatStateS2C",
					"ChampionsCombatStatusS2C", "ChampionsCooldownSnapshotS2C", "ChampionsExactHealthSyncS2C",
					"ChampionsExactImpactS2C", "ChampionsFlowTeleportS2C", "ChampionsFormsActionC2S",
					"ChampionsFormsCatalogS2C", "ChampionsFormsResultS2C", "ChampionsHudVisualS2C",
					"ChampionsInstanceMembershipS2C", "ChampionsNpcRuntimeStateS2C",
					"ChampionsNumericDisplayResyncRequestC2S", "ChampionsNumericDisplayStateS2C",
					"ChampionsVisualS2C", "ChampionsVisualSnapshotS2C", "ChampionsWorldVisualS2C",
					"CosmosAsteroidMineC2S", "CosmosBodyStateS2C", "CosmosExplosionS2C", "CosmosFarPlanetsS2C",
					"CosmosInteractionC2S", "CosmosNavigateC2S", "CosmosNavigationS2C", "CosmosPlanetLevelsS2C",
					"CosmosRadarCatalogS2C", "CosmosRadarRequestC2S", "CosmosSurfaceContextS2C",
					"CosmosSurfaceTopologyS2C", "CosmosSurfaceWrapS2C", "CustomNpcExactUpdateC2S",
					"CustomNpcProfileRequestC2S", "CustomNpcProfileResultS2C", "CustomNpcProfileSaveC2S",
					"CustomNpcProfileSyncS2C", "DashClashPresentationS2C", "DuelCinematicS2C",
					"FlightVisualStateC2S", "FlightVisualStateS2C", "FlowPresentationS2C", "FusionCinematicS2C",
					"FusionInviteS2C", "FusionRequestC2S", "GalacticCinematicS2C", "GalacticCinematicSkipC2S",
					"GrabPresentationS2C",
					"MissionActionC2S", "MissionFeedbackS2C", "MissionSnapshotS2C", "MissionSyncRequestC2S",
					"PrestigeAttributesS2C", "PrestigeCinematicS2C", "SuperDashFeedbackS2C", "SuperDashRequestC2S",
					"SuperDashStateS2C", "TpLimitRequestC2S", "TpLimitS2C", "TransformacaoPrefC2S",
					"TransformacaoS2C", "TransformationPresentationS2C", "TransformationSkipC2S", "TravessiaC2S",
					"TravessiaS2C"),
			group("com.dragonminez.champions.ambiente.rede",
					"AmbienteNatalS2C", "AmbienteS2C", "ContadorS2C"),
			group("com.dragonminez.champions.artefatos.net",
					"ArtefatosAcaoC2S", "ArtefatosCatalogoS2C", "ArtefatosProcS2C", "ArtefatosRuntimeS2C",
					"ArtefatosSaldoS2C", "ArtefatosSyncS2C"),
			group("com.dragonminez.champions.bossfight.net",
					"BossFightC2S", "BossFightS2C"),
			group("com.dragonminez.champions.cabelov2.estudio",
					"SalvarCabeloProjetoC2S"),
			group("com.dragonminez.champions.chat.rede",
					"ChatConfigS2C"),
			group("com.dragonminez.champions.colheita.rede",
					"AmanhecerC2S", "AmanhecerS2C", "ColheitaBarraS2C", "ColheitaC2S", "ColheitaChefeS2C",
					"ColheitaFxS2C", "ColheitaPessoalS2C"),
			group("com.dragonminez.champions.combat.furia",
					"FuriaIntencaoC2S"),
			group("com.dragonminez.champions.combat.it.net",
					"CombatITSceneS2C", "CombatITStateS2C", "CombatITTapC2S", "CombatITWarnS2C"),
			group("com.dragonminez.champions.consumable",
					"ConsumableActionC2S", "ConsumableSnapshotS2C"),
			group("com.dragonminez.champions.cosmos.fasttravel",
					"FastTravelC2S", "FastTravelS2C"),
			group("com.dragonminez.champions.diarias.rede",
					"DiariasAcaoC2S", "DiariasEstadoS2C"),
			group("com.dragonminez.champions.dragon",
					"ManagedDragonS2C"),
			group("com.dragonminez.champions.entrada.net",
					"EntradaC2S", "EntradaS2C"),
			group("com.dragonminez.champions.fight",
					"FightInputC2S", "FightSceneS2C"),
			group("com.dragonminez.champions.galactic",
					"GalacticS2C"),
			group("com.dragonminez.champions.invasion",
					"PlanetInvasionS2C"),
			group("com.dragonminez.champions.leviata",
					"LeviataSceneS2C"),
			group("com.dragonminez.champions.linhagem.net",
					"LinhagemAcaoC2S", "LinhagemEstadoS2C", "LinhagemMarcaS2C", "LinhagemSyncS2C"),
			group("com.dragonminez.champions.metas.net",
					"SagaGoalsActionC2S", "SagaGoalsStateS2C"),
			group("com.dragonminez.champions.microdash",
					"MicroDashC2S", "MicroDashS2C"),
			group("com.dragonminez.champions.missoes.rede",
					"MissoesS2C"),
			group("com.dragonminez.champions.mundo.rede",
					"LegadoCenaS2C", "MundoAcaoC2S", "MundoAvisoS2C", "MundoEstadoS2C"),
			group("com.dragonminez.champions.ocultar.net",
					"OcultarJogadoresS2C"),
			group("com.dragonminez.champions.rewards",
					"RewardChoiceActionC2S", "RewardChoiceSnapshotS2C"),
			group("com.dragonminez.champions.security",
					"BuildAttestationC2S", "ServerIdentityChallengeS2C"),
			group("com.dragonminez.champions.treinamentomental.rede",
					"TmCatalogoS2C", "TmCueS2C", "TmEstadoS2C", "TmHudS2C", "TmPedidoC2S", "TmRecompensaS2C"),
			group("com.dragonminez.champions.ultimates.net",
					"UltimateTreeActionC2S", "UltimateTreeSyncS2C"),
			group("com.dragonminez.champions.voo.network",
					"VooC2S", "VooS2C"),
			group("com.dragonminez.common.network.C2S",
					"UpgradeStatC2S"),
			group("com.dragonminez.champions.network",
					"TransformationInputC2S"),
			group("com.dragonminez.common.network.S2C",
					"QuestNPCDialogueS2C"),
	};

	/**
	 * Parts that register their own messages on this channel: class and method, each method taking
	 * (SimpleChannel, IntSupplier), in this order.
	 */
	private static final String[][] PARTS = {
			{"com.dragonminez.champions.torneio.rede.TorneioRede", "registrarTudo"},
			{"com.dragonminez.champions.torneio.rede.TorneioRede", "registrarRanqueada"},
			{"com.dragonminez.champions.armas.rede.ArmasRede", "registrar"},
			{"com.dragonminez.champions.esferas.EsferasRede", "registrar"},
	};

	/**
	 * Parts with a channel of their own whose messages are still sent through this class: class
	 * holding {@code doCanal(Object)} and {@code canal()}.
	 */
	private static final String[] OWN_CHANNELS = {
			"com.dragonminez.champions.almas.rede.AlmasRede",
	};

	private static final List<OwnChannel> OWN = new ArrayList<>();

	private NetworkHandler() {}

	private static String[] group(String pkg, String... names) {
		String[] out = new String[names.length];
		for (int i = 0; i < names.length; i++) out[i] = pkg + "." + names[i];
		return out;
	}

	/**
	 * Creates the channel and registers every message of the mod found in the build. Runs once;
	 * later calls do nothing.
	 */
	public static synchronized void register() {
		if (INSTANCE != null) return;
		SimpleChannel channel = NetworkRegistry.ChannelBuilder
				.named(ResourceLocation.fromNamespaceAndPath(Reference.MOD_ID, "main"))
				.networkProtocolVersion(() -> PROTOCOL_VERSION)
				.clientAcceptedVersions(PROTOCOL_VERSION::equals)
				.serverAcceptedVersions(PROTOCOL_VERSION::equals)
				.simpleChannel();

		int id = 0;
		List<String> missing = new ArrayList<>();
		for (String[] group : MESSAGES) {
			for (String name : group) {
				Class<?> type = find(name);
				if (type == null) {
					missing.add(name);
				} else {
					registerMessage(channel, id, type);
				}
				id++;
			}
		}

		AtomicInteger next = new AtomicInteger(id);
		IntSupplier ids = next::getAndIncrement;
		for (String[] part : PARTS) {
			Class<?> owner = find(part[0]);
			if (owner == null) {
				missing.add(part[0]);
				continue;
			}
			try {
				Method method = owner.getMethod(part[1], SimpleChannel.class, IntSupplier.class);
				method.invoke(null, channel, ids);
			} catch (ReflectiveOperationException | LinkageError e) {
				LOG.warn("Messages of {}.{} not registered: {}", part[0], part[1], unwrap(e).toString());
			}
		}

		for (String name : OWN_CHANNELS) {
			Class<?> owner = find(name);
			if (owner == null) continue;
			try {
				OWN.add(new OwnChannel(owner.getMethod("doCanal", Object.class), owner.getMethod("canal")));
			} catch (ReflectiveOperationException e) {
				LOG.warn("Channel of {} not reachable: {}", name, e.toString());
			}
		}

		if (!missing.isEmpty()) {
			LOG.info("{} message classes or parts not in this build", missing.size());
			LOG.debug("Not in this build: {}", missing);
		}
		INSTANCE = channel;
	}

	private static Class<?> find(String name) {
		try {
			return Class.forName(name, false, NetworkHandler.class.getClassLoader());
		} catch (ClassNotFoundException | LinkageError e) {
			return null;
		}
	}

	private static NetworkDirection direction(Class<?> type) {
		String name = type.getSimpleName();
		if (name.endsWith("C2S")) return NetworkDirection.PLAY_TO_SERVER;
		return NetworkDirection.PLAY_TO_CLIENT;
	}

	@SuppressWarnings("unchecked")
	private static <M> void registerMessage(SimpleChannel channel, int id, Class<M> type) {
		BiConsumer<M, FriendlyByteBuf> encoder;
		Function<FriendlyByteBuf, M> decoder;
		BiConsumer<M, Supplier<NetworkEvent.Context>> handler;
		try {
			encoder = encoder(type);
			decoder = decoder(type);
			handler = handler(type);
		} catch (ReflectiveOperationException | LinkageError e) {
			LOG.warn("Message {} not registered: {}", type.getName(), e.toString());
			return;
		}
		channel.messageBuilder(type, id, direction(type))
				.encoder(encoder)
				.decoder(decoder)
				.consumerMainThread(handler)
				.add();
		REGISTERED.add(type);
	}

	/** {@code static encode(M, FriendlyByteBuf)}, or {@code encode(FriendlyByteBuf)} / {@code write(FriendlyByteBuf)} on the message. */
	private static <M> BiConsumer<M, FriendlyByteBuf> encoder(Class<M> type) throws NoSuchMethodException {
		Method method = method(type, "encode", true, type, FriendlyByteBuf.class);
		if (method != null) return (msg, buf) -> call(method, null, msg, buf);
		for (String name : new String[] {"encode", "write", "toBytes"}) {
			Method own = method(type, name, false, FriendlyByteBuf.class);
			if (own != null) return (msg, buf) -> call(own, msg, buf);
		}
		throw new NoSuchMethodException(type.getName() + ": no encoder");
	}

	/** {@code static M decode(FriendlyByteBuf)}, or a constructor taking the buffer. */
	private static <M> Function<FriendlyByteBuf, M> decoder(Class<M> type) throws NoSuchMethodException {
		Method method = method(type, "decode", true, FriendlyByteBuf.class);
		if (method != null && type.isAssignableFrom(method.getReturnType())) {
			return buf -> type.cast(call(method, null, buf));
		}
		Constructor<M> constructor = type.getDeclaredConstructor(FriendlyByteBuf.class);
		constructor.setAccessible(true);
		return buf -> {
			try {
				return constructor.newInstance(buf);
			} catch (InvocationTargetException e) {
				throw rethrow(e.getCause());
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		};
	}

	/** {@code static handle(M, Supplier<Context>)}, or {@code handle(Supplier<Context>)} on the message. */
	private static <M> BiConsumer<M, Supplier<NetworkEvent.Context>> handler(Class<M> type) throws NoSuchMethodException {
		Method method = method(type, "handle", true, type, Supplier.class);
		if (method != null) return (msg, ctx) -> call(method, null, msg, ctx);
		Method own = method(type, "handle", false, Supplier.class);
		if (own != null) return (msg, ctx) -> call(own, msg, ctx);
		throw new NoSuchMethodException(type.getName() + ": no handler");
	}

	private static Method method(Class<?> type, String name, boolean isStatic, Class<?>... parameters) {
		try {
			Method method = type.getDeclaredMethod(name, parameters);
			if (Modifier.isStatic(method.getModifiers()) != isStatic) return null;
			method.setAccessible(true);
			return method;
		} catch (NoSuchMethodException e) {
			return null;
		}
	}

	private static Object call(Method method, Object target, Object... arguments) {
		try {
			return method.invoke(target, arguments);
		} catch (InvocationTargetException e) {
			throw rethrow(e.getCause());
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private static RuntimeException rethrow(Throwable cause) {
		if (cause instanceof RuntimeException runtime) return runtime;
		if (cause instanceof Error error) throw error;
		return new IllegalStateException(cause);
	}

	private static Throwable unwrap(Throwable e) {
		return e instanceof InvocationTargetException && e.getCause() != null ? e.getCause() : e;
	}

	/**
	 * The channel a message goes out on: the channel of the part that owns it, else this channel.
	 * Null (the message is dropped) while that channel is not registered yet.
	 */
	private static SimpleChannel channelFor(Object message) {
		if (message == null) return null;
		if (!REGISTERED.contains(message.getClass())) {
			for (OwnChannel own : OWN) {
				if (own.owns(message)) return logIfAbsent(own.channel(), message);
			}
		}
		return logIfAbsent(INSTANCE, message);
	}

	private static SimpleChannel logIfAbsent(SimpleChannel channel, Object message) {
		if (channel == null) LOG.debug("Dropped {}: its channel is not registered", message.getClass().getSimpleName());
		return channel;
	}

	public static <MSG> void sendToServer(MSG message) {
		SimpleChannel channel = channelFor(message);
		if (channel != null) channel.sendToServer(message);
	}

	public static <MSG> void sendToPlayer(MSG message, ServerPlayer player) {
		SimpleChannel channel = channelFor(message);
		if (channel != null && player != null) channel.send(PacketDistributor.PLAYER.with(() -> player), message);
	}

	public static <MSG> void sendToTrackingEntity(MSG message, Entity entity) {
		SimpleChannel channel = channelFor(message);
		if (channel != null && entity != null) channel.send(PacketDistributor.TRACKING_ENTITY.with(() -> entity), message);
	}

	public static <MSG> void sendToTrackingEntityAndSelf(MSG message, Entity entity) {
		SimpleChannel channel = channelFor(message);
		if (channel != null && entity != null) {
			channel.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity), message);
		}
	}

	public static <MSG> void sendToAllPlayers(MSG message) {
		SimpleChannel channel = channelFor(message);
		if (channel != null) channel.send(PacketDistributor.ALL.noArg(), message);
	}

	/** A part's own channel, reached through its {@code doCanal} and {@code canal} methods. */
	private record OwnChannel(Method doCanal, Method canal) {
		boolean owns(Object message) {
			return Boolean.TRUE.equals(call(doCanal, null, message));
		}

		SimpleChannel channel() {
			return (SimpleChannel) call(canal, null);
		}
	}
}
