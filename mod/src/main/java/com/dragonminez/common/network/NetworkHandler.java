/*
 * Builds the mod's main SimpleChannel and sends messages over it. register() creates the channel
 * with a protocol check and passes each message class through message(). message() takes the next
 * id from NEXT_ID, chooses the direction from the class name and records the class in REGISTERED.
 * Four outside registrars then draw the following ids from the same counter, and only after that
 * is the channel stored in INSTANCE. Every send method asks channelFor() which channel a message
 * belongs on, and drops the message while that channel is null. Ids depend only on call order, so
 * client and server must run the same registration sequence.
 */
package com.dragonminez.common.network;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.Reference;
import com.dragonminez.champions.ChampionsBuildInfo;
import com.dragonminez.champions.almas.rede.AlmasRede;
import com.dragonminez.champions.ambiente.rede.AmbienteNatalS2C;
import com.dragonminez.champions.ambiente.rede.AmbienteS2C;
import com.dragonminez.champions.ambiente.rede.ContadorS2C;
import com.dragonminez.champions.armas.rede.ArmasRede;
import com.dragonminez.champions.artefatos.net.ArtefatosAcaoC2S;
import com.dragonminez.champions.artefatos.net.ArtefatosCatalogoS2C;
import com.dragonminez.champions.artefatos.net.ArtefatosProcS2C;
import com.dragonminez.champions.artefatos.net.ArtefatosRuntimeS2C;
import com.dragonminez.champions.artefatos.net.ArtefatosSaldoS2C;
import com.dragonminez.champions.artefatos.net.ArtefatosSyncS2C;
import com.dragonminez.champions.bossfight.net.BossFightC2S;
import com.dragonminez.champions.bossfight.net.BossFightS2C;
import com.dragonminez.champions.cabelov2.estudio.SalvarCabeloProjetoC2S;
import com.dragonminez.champions.chat.rede.ChatConfigS2C;
import com.dragonminez.champions.colheita.rede.AmanhecerC2S;
import com.dragonminez.champions.colheita.rede.AmanhecerS2C;
import com.dragonminez.champions.colheita.rede.ColheitaBarraS2C;
import com.dragonminez.champions.colheita.rede.ColheitaC2S;
import com.dragonminez.champions.colheita.rede.ColheitaChefeS2C;
import com.dragonminez.champions.colheita.rede.ColheitaFxS2C;
import com.dragonminez.champions.colheita.rede.ColheitaPessoalS2C;
import com.dragonminez.champions.combat.furia.FuriaIntencaoC2S;
import com.dragonminez.champions.combat.it.net.CombatITSceneS2C;
import com.dragonminez.champions.combat.it.net.CombatITStateS2C;
import com.dragonminez.champions.combat.it.net.CombatITTapC2S;
import com.dragonminez.champions.combat.it.net.CombatITWarnS2C;
import com.dragonminez.champions.consumable.ConsumableActionC2S;
import com.dragonminez.champions.consumable.ConsumableSnapshotS2C;
import com.dragonminez.champions.cosmos.fasttravel.FastTravelC2S;
import com.dragonminez.champions.cosmos.fasttravel.FastTravelS2C;
import com.dragonminez.champions.diarias.rede.DiariasAcaoC2S;
import com.dragonminez.champions.diarias.rede.DiariasEstadoS2C;
import com.dragonminez.champions.dragon.ManagedDragonS2C;
import com.dragonminez.champions.entrada.net.EntradaC2S;
import com.dragonminez.champions.entrada.net.EntradaS2C;
import com.dragonminez.champions.esferas.EsferasRede;
import com.dragonminez.champions.fight.FightInputC2S;
import com.dragonminez.champions.fight.FightSceneS2C;
import com.dragonminez.champions.galactic.GalacticS2C;
import com.dragonminez.champions.invasion.PlanetInvasionS2C;
import com.dragonminez.champions.leviata.LeviataSceneS2C;
import com.dragonminez.champions.linhagem.net.LinhagemAcaoC2S;
import com.dragonminez.champions.linhagem.net.LinhagemEstadoS2C;
import com.dragonminez.champions.linhagem.net.LinhagemMarcaS2C;
import com.dragonminez.champions.linhagem.net.LinhagemSyncS2C;
import com.dragonminez.champions.metas.net.SagaGoalsActionC2S;
import com.dragonminez.champions.metas.net.SagaGoalsStateS2C;
import com.dragonminez.champions.microdash.MicroDashC2S;
import com.dragonminez.champions.microdash.MicroDashS2C;
import com.dragonminez.champions.missoes.rede.MissoesS2C;
import com.dragonminez.champions.mundo.rede.LegadoCenaS2C;
import com.dragonminez.champions.mundo.rede.MundoAcaoC2S;
import com.dragonminez.champions.mundo.rede.MundoAvisoS2C;
import com.dragonminez.champions.mundo.rede.MundoEstadoS2C;
import com.dragonminez.champions.network.AuraSilhuetaS2C;
import com.dragonminez.champions.network.ChampionsAbilityImpactS2C;
import com.dragonminez.champions.network.ChampionsBattleMeterS2C;
import com.dragonminez.champions.network.ChampionsCinematicStateS2C;
import com.dragonminez.champions.network.ChampionsCombatActionC2S;
import com.dragonminez.champions.network.ChampionsCombatApproachStateS2C;
import com.dragonminez.champions.network.ChampionsCombatProgressS2C;
import com.dragonminez.champions.network.ChampionsCombatSessionS2C;
import com.dragonminez.champions.network.ChampionsCombatStateS2C;
import com.dragonminez.champions.network.ChampionsCombatStatusS2C;
import com.dragonminez.champions.network.ChampionsCooldownSnapshotS2C;
import com.dragonminez.champions.network.ChampionsExactHealthSyncS2C;
import com.dragonminez.champions.network.ChampionsExactImpactS2C;
import com.dragonminez.champions.network.ChampionsFlowTeleportS2C;
import com.dragonminez.champions.network.ChampionsFormsActionC2S;
import com.dragonminez.champions.network.ChampionsFormsCatalogS2C;
import com.dragonminez.champions.network.ChampionsFormsResultS2C;
import com.dragonminez.champions.network.ChampionsHudVisualS2C;
import com.dragonminez.champions.network.ChampionsInstanceMembershipS2C;
import com.dragonminez.champions.network.ChampionsNpcRuntimeStateS2C;
import com.dragonminez.champions.network.ChampionsNumericDisplayResyncRequestC2S;
import com.dragonminez.champions.network.ChampionsNumericDisplayStateS2C;
import com.dragonminez.champions.network.ChampionsVisualS2C;
import com.dragonminez.champions.network.ChampionsVisualSnapshotS2C;
import com.dragonminez.champions.network.ChampionsWorldVisualS2C;
import com.dragonminez.champions.network.CosmosAsteroidMineC2S;
import com.dragonminez.champions.network.CosmosBodyStateS2C;
import com.dragonminez.champions.network.CosmosExplosionS2C;
import com.dragonminez.champions.network.CosmosFarPlanetsS2C;
import com.dragonminez.champions.network.CosmosInteractionC2S;
import com.dragonminez.champions.network.CosmosNavigateC2S;
import com.dragonminez.champions.network.CosmosNavigationS2C;
import com.dragonminez.champions.network.CosmosPlanetLevelsS2C;
import com.dragonminez.champions.network.CosmosRadarCatalogS2C;
import com.dragonminez.champions.network.CosmosRadarRequestC2S;
import com.dragonminez.champions.network.CosmosSurfaceContextS2C;
import com.dragonminez.champions.network.CosmosSurfaceTopologyS2C;
import com.dragonminez.champions.network.CosmosSurfaceWrapS2C;
import com.dragonminez.champions.network.CustomNpcExactUpdateC2S;
import com.dragonminez.champions.network.CustomNpcProfileRequestC2S;
import com.dragonminez.champions.network.CustomNpcProfileResultS2C;
import com.dragonminez.champions.network.CustomNpcProfileSaveC2S;
import com.dragonminez.champions.network.CustomNpcProfileSyncS2C;
import com.dragonminez.champions.network.DashClashPresentationS2C;
import com.dragonminez.champions.network.DuelCinematicS2C;
import com.dragonminez.champions.network.FlightVisualStateC2S;
import com.dragonminez.champions.network.FlightVisualStateS2C;
import com.dragonminez.champions.network.FlowPresentationS2C;
import com.dragonminez.champions.network.FusionCinematicS2C;
import com.dragonminez.champions.network.FusionInviteS2C;
import com.dragonminez.champions.network.FusionRequestC2S;
import com.dragonminez.champions.network.GalacticCinematicS2C;
import com.dragonminez.champions.network.GalacticCinematicSkipC2S;
import com.dragonminez.champions.network.GrabPresentationS2C;
import com.dragonminez.champions.network.MissionActionC2S;
import com.dragonminez.champions.network.MissionFeedbackS2C;
import com.dragonminez.champions.network.MissionSnapshotS2C;
import com.dragonminez.champions.network.MissionSyncRequestC2S;
import com.dragonminez.champions.network.PrestigeAttributesS2C;
import com.dragonminez.champions.network.PrestigeCinematicS2C;
import com.dragonminez.champions.network.SuperDashFeedbackS2C;
import com.dragonminez.champions.network.SuperDashRequestC2S;
import com.dragonminez.champions.network.SuperDashStateS2C;
import com.dragonminez.champions.network.TpLimitRequestC2S;
import com.dragonminez.champions.network.TpLimitS2C;
import com.dragonminez.champions.network.TransformacaoPrefC2S;
import com.dragonminez.champions.network.TransformacaoS2C;
import com.dragonminez.champions.network.TransformationInputC2S;
import com.dragonminez.champions.network.TransformationPresentationS2C;
import com.dragonminez.champions.network.TransformationSkipC2S;
import com.dragonminez.champions.network.TravessiaC2S;
import com.dragonminez.champions.network.TravessiaS2C;
import com.dragonminez.champions.ocultar.net.OcultarJogadoresS2C;
import com.dragonminez.champions.rewards.RewardChoiceActionC2S;
import com.dragonminez.champions.rewards.RewardChoiceSnapshotS2C;
import com.dragonminez.champions.security.BuildAttestationC2S;
import com.dragonminez.champions.security.ServerIdentityChallengeS2C;
import com.dragonminez.champions.torneio.rede.TorneioRede;
import com.dragonminez.champions.treinamentomental.rede.TmCatalogoS2C;
import com.dragonminez.champions.treinamentomental.rede.TmCueS2C;
import com.dragonminez.champions.treinamentomental.rede.TmEstadoS2C;
import com.dragonminez.champions.treinamentomental.rede.TmHudS2C;
import com.dragonminez.champions.treinamentomental.rede.TmPedidoC2S;
import com.dragonminez.champions.treinamentomental.rede.TmRecompensaS2C;
import com.dragonminez.champions.ultimates.net.UltimateTreeActionC2S;
import com.dragonminez.champions.ultimates.net.UltimateTreeSyncS2C;
import com.dragonminez.champions.voo.network.VooC2S;
import com.dragonminez.champions.voo.network.VooS2C;
import com.dragonminez.common.network.C2S.BeamClashInputC2S;
import com.dragonminez.common.network.C2S.ChampionsLanguageSelectC2S;
import com.dragonminez.common.network.C2S.CombatAttackRequestC2S;
import com.dragonminez.common.network.C2S.DashC2S;
import com.dragonminez.common.network.C2S.DeleteTechniqueC2S;
import com.dragonminez.common.network.C2S.EquipTechniqueC2S;
import com.dragonminez.common.network.C2S.ExecuteActionC2S;
import com.dragonminez.common.network.C2S.FlyToggleC2S;
import com.dragonminez.common.network.C2S.KiBlastC2S;
import com.dragonminez.common.network.C2S.NPCActionC2S;
import com.dragonminez.common.network.C2S.QuestActionC2S;
import com.dragonminez.common.network.C2S.SelectTechniqueSlotC2S;
import com.dragonminez.common.network.C2S.StatsSyncC2S;
import com.dragonminez.common.network.C2S.StrikeAttackC2S;
import com.dragonminez.common.network.C2S.SummonPlayerShadowDummyC2S;
import com.dragonminez.common.network.C2S.TaiyokenCastC2S;
import com.dragonminez.common.network.C2S.TechniqueChargeC2S;
import com.dragonminez.common.network.C2S.TravelToPlanetC2S;
import com.dragonminez.common.network.C2S.UpdateCustomHairC2S;
import com.dragonminez.common.network.C2S.UpdateStatC2S;
import com.dragonminez.common.network.C2S.UpgradeStatC2S;
import com.dragonminez.common.network.S2C.AppearanceSyncS2C;
import com.dragonminez.common.network.S2C.BeamClashStateS2C;
import com.dragonminez.common.network.S2C.ChampionsLanguageSyncS2C;
import com.dragonminez.common.network.S2C.KnockbackFlightS2C;
import com.dragonminez.common.network.S2C.MeleeAnimationS2C;
import com.dragonminez.common.network.S2C.OpenRecustomizeS2C;
import com.dragonminez.common.network.S2C.PlayerAnimationsSync;
import com.dragonminez.common.network.S2C.ProgressionSyncS2C;
import com.dragonminez.common.network.S2C.QuestNPCDialogueS2C;
import com.dragonminez.common.network.S2C.RadarSyncS2C;
import com.dragonminez.common.network.S2C.ResourceSyncS2C;
import com.dragonminez.common.network.S2C.SagaGuidanceS2C;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.network.S2C.StoryToastS2C;
import com.dragonminez.common.network.S2C.SyncQuestRegistryS2C;
import com.dragonminez.common.network.S2C.SyncServerConfigS2C;
import com.dragonminez.common.network.S2C.SyncWeaponRegistryS2C;
import com.dragonminez.common.network.S2C.TaiyokenBlindS2C;
import com.dragonminez.common.network.S2C.TechniqueChargeSyncS2C;
import com.dragonminez.common.network.S2C.TriggerAnimationS2C;
import com.dragonminez.common.network.S2C.TriggerImpactFrameS2C;
import com.dragonminez.common.training.TrainingInputC2S;
import com.dragonminez.common.training.TrainingStateS2C;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Function;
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

/**
 * The mod's main channel: registers the mod's messages and sends them.
 *
 * <p>Each message takes the next id in the order registered below; the parts that register their
 * own messages on this channel (tournaments, ranked, weapons, dragon balls) take the ids after
 * those. The souls part has a channel of its own, which its messages go out on.
 */
public final class NetworkHandler {

	/** The channel; null until {@link #register()} has run. */
	public static SimpleChannel INSTANCE;

	/** Message classes registered on {@link #INSTANCE}, including those the parts registered. */
	private static final Set<Class<?>> REGISTERED = ConcurrentHashMap.newKeySet();

	/**
	 * Holds the next message id, starting at 0. It advances once per registration, both in
	 * message() and in the suppliers handed to the registrars.
	 */
	private static final AtomicInteger NEXT_ID = new AtomicInteger();

	private NetworkHandler() {}

	/** Creates the channel and registers every message of the mod. Runs once; later calls do nothing. */
	public static synchronized void register() {
		// Together with synchronized, this check keeps a second call from building another channel
		// and drawing a second run of ids.
		if (INSTANCE != null) return;
		// This side announces ChampionsBuildInfo.NETWORK_PROTOCOL. On both client and server, a
		// peer's version is accepted only when acceptsNetworkProtocol returns true.
		SimpleChannel channel = NetworkRegistry.ChannelBuilder
				.named(ResourceLocation.fromNamespaceAndPath(Reference.MOD_ID, "main"))
				.networkProtocolVersion(() -> ChampionsBuildInfo.NETWORK_PROTOCOL)
				.clientAcceptedVersions(ChampionsBuildInfo::acceptsNetworkProtocol)
				.serverAcceptedVersions(ChampionsBuildInfo::acceptsNetworkProtocol)
				.simpleChannel();

		// This is id 0. Every line below takes the next id, so a message's id is its position in
		// this list. Inserting, removing or moving a line renumbers every later message, so both
		// sides need the same list.
		message(channel, TravelToPlanetC2S.class, TravelToPlanetC2S::encode, TravelToPlanetC2S::decode, TravelToPlanetC2S::handle);
		// Id 1; the C2S ending makes it server-bound.
		message(channel, CombatAttackRequestC2S.class, CombatAttackRequestC2S::encode, CombatAttackRequestC2S::decode, CombatAttackRequestC2S::handle);
		// Id 2, server-bound, read back by its static decode.
		message(channel, DashC2S.class, DashC2S::encode, DashC2S::decode, DashC2S::handle);
		// Id 3, server-bound.
		message(channel, SummonPlayerShadowDummyC2S.class, SummonPlayerShadowDummyC2S::encode, SummonPlayerShadowDummyC2S::decode, SummonPlayerShadowDummyC2S::handle);
		// Id 4, server-bound.
		message(channel, BeamClashInputC2S.class, BeamClashInputC2S::encode, BeamClashInputC2S::decode, BeamClashInputC2S::handle);
		// Id 5, server-bound.
		message(channel, KiBlastC2S.class, KiBlastC2S::encode, KiBlastC2S::decode, KiBlastC2S::handle);
		// Id 6, server-bound.
		message(channel, QuestActionC2S.class, QuestActionC2S::encode, QuestActionC2S::decode, QuestActionC2S::handle);
		// Id 7, server-bound.
		message(channel, ExecuteActionC2S.class, ExecuteActionC2S::encode, ExecuteActionC2S::decode, ExecuteActionC2S::handle);
		// Id 8, server-bound.
		message(channel, FlyToggleC2S.class, FlyToggleC2S::encode, FlyToggleC2S::decode, FlyToggleC2S::handle);
		// Id 9. The decoder is a constructor reference, so the class needs a constructor taking a
		// FriendlyByteBuf that reads what encode writes.
		message(channel, ChampionsLanguageSelectC2S.class, ChampionsLanguageSelectC2S::encode, ChampionsLanguageSelectC2S::new, ChampionsLanguageSelectC2S::handle);
		// Id 10, server-bound.
		message(channel, EquipTechniqueC2S.class, EquipTechniqueC2S::encode, EquipTechniqueC2S::decode, EquipTechniqueC2S::handle);
		// Id 11, TechniqueChargeC2S, which answers with TechniqueChargeSyncS2C at id 38.
		message(channel, TechniqueChargeC2S.class, TechniqueChargeC2S::encode, TechniqueChargeC2S::decode, TechniqueChargeC2S::handle);
		// Id 12, UpdateStatC2S, which answers a change with ResourceSyncS2C at id 22.
		message(channel, UpdateStatC2S.class, UpdateStatC2S::encode, UpdateStatC2S::decode, UpdateStatC2S::handle);
		// Id 13, server-bound.
		message(channel, DeleteTechniqueC2S.class, DeleteTechniqueC2S::encode, DeleteTechniqueC2S::decode, DeleteTechniqueC2S::handle);
		// Id 14, server-bound.
		message(channel, NPCActionC2S.class, NPCActionC2S::encode, NPCActionC2S::decode, NPCActionC2S::handle);
		// Id 15. Its name ends in C2S, unlike StatsSyncS2C at id 24, so the two travel in opposite
		// directions.
		message(channel, StatsSyncC2S.class, StatsSyncC2S::encode, StatsSyncC2S::decode, StatsSyncC2S::handle);
		// Id 16, UpdateCustomHairC2S, server-bound.
		message(channel, UpdateCustomHairC2S.class, UpdateCustomHairC2S::encode, UpdateCustomHairC2S::decode, UpdateCustomHairC2S::handle);
		// Id 17, the slot selection that TaiyokenCastC2S at id 19 reads through
		// SelectTechniqueSlotC2S.selected.
		message(channel, SelectTechniqueSlotC2S.class, SelectTechniqueSlotC2S::encode, SelectTechniqueSlotC2S::decode, SelectTechniqueSlotC2S::handle);
		// Id 18, server-bound.
		message(channel, StrikeAttackC2S.class, StrikeAttackC2S::encode, StrikeAttackC2S::decode, StrikeAttackC2S::handle);
		// Id 19, TaiyokenCastC2S, which sends TaiyokenBlindS2C (id 39) to blinded players and
		// StatsSyncS2C (id 24) to the caster.
		message(channel, TaiyokenCastC2S.class, TaiyokenCastC2S::encode, TaiyokenCastC2S::decode, TaiyokenCastC2S::handle);
		// Id 20 is the first client-bound message: its name does not end in C2S, so message()
		// picks PLAY_TO_CLIENT.
		message(channel, AppearanceSyncS2C.class, AppearanceSyncS2C::encode, AppearanceSyncS2C::decode, AppearanceSyncS2C::handle);
		// Id 21, client-bound and decoded by a constructor.
		message(channel, ChampionsLanguageSyncS2C.class, ChampionsLanguageSyncS2C::encode, ChampionsLanguageSyncS2C::new, ChampionsLanguageSyncS2C::handle);
		// Id 22, ResourceSyncS2C, which UpdateStatC2S sends when blocking or ki charging changes.
		message(channel, ResourceSyncS2C.class, ResourceSyncS2C::encode, ResourceSyncS2C::decode, ResourceSyncS2C::handle);
		// Id 23, client-bound.
		message(channel, SagaGuidanceS2C.class, SagaGuidanceS2C::encode, SagaGuidanceS2C::new, SagaGuidanceS2C::handle);
		// Id 24, StatsSyncS2C, which goes to the caster after a Taiyoken so that the new cooldown
		// reaches the client.
		message(channel, StatsSyncS2C.class, StatsSyncS2C::encode, StatsSyncS2C::decode, StatsSyncS2C::handle);
		// Id 25, client-bound.
		message(channel, SyncWeaponRegistryS2C.class, SyncWeaponRegistryS2C::encode, SyncWeaponRegistryS2C::new, SyncWeaponRegistryS2C::handle);
		// Id 26, client-bound.
		message(channel, ProgressionSyncS2C.class, ProgressionSyncS2C::encode, ProgressionSyncS2C::decode, ProgressionSyncS2C::handle);
		// Id 27, client-bound.
		message(channel, SyncServerConfigS2C.class, SyncServerConfigS2C::encode, SyncServerConfigS2C::decode, SyncServerConfigS2C::handle);
		// Id 28, client-bound.
		message(channel, MeleeAnimationS2C.class, MeleeAnimationS2C::encode, MeleeAnimationS2C::decode, MeleeAnimationS2C::handle);
		// Id 29, client-bound.
		message(channel, KnockbackFlightS2C.class, KnockbackFlightS2C::encode, KnockbackFlightS2C::decode, KnockbackFlightS2C::handle);
		// Id 30, client-bound.
		message(channel, SyncQuestRegistryS2C.class, SyncQuestRegistryS2C::encode, SyncQuestRegistryS2C::new, SyncQuestRegistryS2C::handle);
		// Id 31, client-bound.
		message(channel, TriggerAnimationS2C.class, TriggerAnimationS2C::encode, TriggerAnimationS2C::decode, TriggerAnimationS2C::handle);
		// Id 32, client-bound.
		message(channel, OpenRecustomizeS2C.class, OpenRecustomizeS2C::encode, OpenRecustomizeS2C::decode, OpenRecustomizeS2C::handle);
		// Id 33, client-bound.
		message(channel, RadarSyncS2C.class, RadarSyncS2C::encode, RadarSyncS2C::decode, RadarSyncS2C::handle);
		// Id 34, client-bound.
		message(channel, StoryToastS2C.class, StoryToastS2C::encode, StoryToastS2C::decode, StoryToastS2C::handle);
		// Id 35, client-bound.
		message(channel, TriggerImpactFrameS2C.class, TriggerImpactFrameS2C::encode, TriggerImpactFrameS2C::decode, TriggerImpactFrameS2C::handle);
		// Id 36. The name ends in neither C2S nor S2C, and because only a C2S ending means
		// server-bound, this message goes to the client.
		message(channel, PlayerAnimationsSync.class, PlayerAnimationsSync::encode, PlayerAnimationsSync::decode, PlayerAnimationsSync::handle);
		// Id 37, client-bound.
		message(channel, BeamClashStateS2C.class, BeamClashStateS2C::encode, BeamClashStateS2C::decode, BeamClashStateS2C::handle);
		// Id 38 carries the charge state TechniqueChargeC2S announces: percent 0, with charging
		// true on start and false on release.
		message(channel, TechniqueChargeSyncS2C.class, TechniqueChargeSyncS2C::encode, TechniqueChargeSyncS2C::decode, TechniqueChargeSyncS2C::handle);
		// Id 39 is sent only to players the Taiyoken blinded, and carries BLIND_TICKS.
		message(channel, TaiyokenBlindS2C.class, TaiyokenBlindS2C::encode, TaiyokenBlindS2C::decode, TaiyokenBlindS2C::handle);
		// Id 40 is server-bound although it sits among client-bound messages; position in the list
		// never affects direction.
		message(channel, TrainingInputC2S.class, TrainingInputC2S::encode, TrainingInputC2S::new, TrainingInputC2S::handle);
		// Id 41, client-bound.
		message(channel, TrainingStateS2C.class, TrainingStateS2C::encode, TrainingStateS2C::new, TrainingStateS2C::handle);
		// Id 42, client-bound.
		message(channel, AuraSilhuetaS2C.class, AuraSilhuetaS2C::encode, AuraSilhuetaS2C::new, AuraSilhuetaS2C::handle);
		// Id 43, client-bound.
		message(channel, ChampionsAbilityImpactS2C.class, ChampionsAbilityImpactS2C::encode, ChampionsAbilityImpactS2C::new, ChampionsAbilityImpactS2C::handle);
		// Id 44, client-bound.
		message(channel, ChampionsBattleMeterS2C.class, ChampionsBattleMeterS2C::encode, ChampionsBattleMeterS2C::new, ChampionsBattleMeterS2C::handle);
		// Id 45, client-bound.
		message(channel, ChampionsCinematicStateS2C.class, ChampionsCinematicStateS2C::encode, ChampionsCinematicStateS2C::new, ChampionsCinematicStateS2C::handle);
		// Id 46, server-bound.
		message(channel, ChampionsCombatActionC2S.class, ChampionsCombatActionC2S::encode, ChampionsCombatActionC2S::new, ChampionsCombatActionC2S::handle);
		// Id 47, client-bound.
		message(channel, ChampionsCombatApproachStateS2C.class, ChampionsCombatApproachStateS2C::encode, ChampionsCombatApproachStateS2C::new, ChampionsCombatApproachStateS2C::handle);
		// Id 48, client-bound.
		message(channel, ChampionsCombatProgressS2C.class, ChampionsCombatProgressS2C::encode, ChampionsCombatProgressS2C::new, ChampionsCombatProgressS2C::handle);
		// Id 49, client-bound.
		message(channel, ChampionsCombatSessionS2C.class, ChampionsCombatSessionS2C::encode, ChampionsCombatSessionS2C::new, ChampionsCombatSessionS2C::handle);
		// Id 50, client-bound.
		message(channel, ChampionsCombatStateS2C.class, ChampionsCombatStateS2C::encode, ChampionsCombatStateS2C::new, ChampionsCombatStateS2C::handle);
		// Id 51, client-bound.
		message(channel, ChampionsCombatStatusS2C.class, ChampionsCombatStatusS2C::encode, ChampionsCombatStatusS2C::new, ChampionsCombatStatusS2C::handle);
		// Id 52, client-bound.
		message(channel, ChampionsCooldownSnapshotS2C.class, ChampionsCooldownSnapshotS2C::encode, ChampionsCooldownSnapshotS2C::new, ChampionsCooldownSnapshotS2C::handle);
		// Id 53, client-bound, and one of the few here read by a static decode instead of a
		// constructor.
		message(channel, ChampionsExactHealthSyncS2C.class, ChampionsExactHealthSyncS2C::encode, ChampionsExactHealthSyncS2C::decode, ChampionsExactHealthSyncS2C::handle);
		// Id 54, client-bound, also read by a static decode.
		message(channel, ChampionsExactImpactS2C.class, ChampionsExactImpactS2C::encode, ChampionsExactImpactS2C::decode, ChampionsExactImpactS2C::handle);
		// Id 55, client-bound.
		message(channel, ChampionsFlowTeleportS2C.class, ChampionsFlowTeleportS2C::encode, ChampionsFlowTeleportS2C::new, ChampionsFlowTeleportS2C::handle);
		// Id 56, server-bound.
		message(channel, ChampionsFormsActionC2S.class, ChampionsFormsActionC2S::encode, ChampionsFormsActionC2S::new, ChampionsFormsActionC2S::handle);
		// Id 57, client-bound.
		message(channel, ChampionsFormsCatalogS2C.class, ChampionsFormsCatalogS2C::encode, ChampionsFormsCatalogS2C::new, ChampionsFormsCatalogS2C::handle);
		// Id 58, client-bound.
		message(channel, ChampionsFormsResultS2C.class, ChampionsFormsResultS2C::encode, ChampionsFormsResultS2C::new, ChampionsFormsResultS2C::handle);
		// Id 59, client-bound.
		message(channel, ChampionsHudVisualS2C.class, ChampionsHudVisualS2C::encode, ChampionsHudVisualS2C::new, ChampionsHudVisualS2C::handle);
		// Id 60, client-bound.
		message(channel, ChampionsInstanceMembershipS2C.class, ChampionsInstanceMembershipS2C::encode, ChampionsInstanceMembershipS2C::new, ChampionsInstanceMembershipS2C::handle);
		// Id 61, client-bound.
		message(channel, ChampionsNpcRuntimeStateS2C.class, ChampionsNpcRuntimeStateS2C::encode, ChampionsNpcRuntimeStateS2C::new, ChampionsNpcRuntimeStateS2C::handle);
		// Id 62, server-bound.
		message(channel, ChampionsNumericDisplayResyncRequestC2S.class, ChampionsNumericDisplayResyncRequestC2S::encode, ChampionsNumericDisplayResyncRequestC2S::new, ChampionsNumericDisplayResyncRequestC2S::handle);
		// Id 63, client-bound, read by a static decode.
		message(channel, ChampionsNumericDisplayStateS2C.class, ChampionsNumericDisplayStateS2C::encode, ChampionsNumericDisplayStateS2C::decode, ChampionsNumericDisplayStateS2C::handle);
		// Id 64, client-bound.
		message(channel, ChampionsVisualS2C.class, ChampionsVisualS2C::encode, ChampionsVisualS2C::new, ChampionsVisualS2C::handle);
		// Id 65, client-bound.
		message(channel, ChampionsVisualSnapshotS2C.class, ChampionsVisualSnapshotS2C::encode, ChampionsVisualSnapshotS2C::new, ChampionsVisualSnapshotS2C::handle);
		// Id 66, client-bound.
		message(channel, ChampionsWorldVisualS2C.class, ChampionsWorldVisualS2C::encode, ChampionsWorldVisualS2C::new, ChampionsWorldVisualS2C::handle);
		// Id 67, server-bound.
		message(channel, CosmosAsteroidMineC2S.class, CosmosAsteroidMineC2S::encode, CosmosAsteroidMineC2S::new, CosmosAsteroidMineC2S::handle);
		// Id 68, client-bound.
		message(channel, CosmosBodyStateS2C.class, CosmosBodyStateS2C::encode, CosmosBodyStateS2C::new, CosmosBodyStateS2C::handle);
		// Id 69, client-bound.
		message(channel, CosmosExplosionS2C.class, CosmosExplosionS2C::encode, CosmosExplosionS2C::new, CosmosExplosionS2C::handle);
		// Id 70, client-bound.
		message(channel, CosmosFarPlanetsS2C.class, CosmosFarPlanetsS2C::encode, CosmosFarPlanetsS2C::new, CosmosFarPlanetsS2C::handle);
		// Id 71, server-bound.
		message(channel, CosmosInteractionC2S.class, CosmosInteractionC2S::encode, CosmosInteractionC2S::new, CosmosInteractionC2S::handle);
		// Id 72, server-bound.
		message(channel, CosmosNavigateC2S.class, CosmosNavigateC2S::encode, CosmosNavigateC2S::new, CosmosNavigateC2S::handle);
		// Id 73, client-bound.
		message(channel, CosmosNavigationS2C.class, CosmosNavigationS2C::encode, CosmosNavigationS2C::new, CosmosNavigationS2C::handle);
		// Id 74, client-bound.
		message(channel, CosmosPlanetLevelsS2C.class, CosmosPlanetLevelsS2C::encode, CosmosPlanetLevelsS2C::new, CosmosPlanetLevelsS2C::handle);
		// Id 75, client-bound.
		message(channel, CosmosRadarCatalogS2C.class, CosmosRadarCatalogS2C::encode, CosmosRadarCatalogS2C::new, CosmosRadarCatalogS2C::handle);
		// Id 76, server-bound.
		message(channel, CosmosRadarRequestC2S.class, CosmosRadarRequestC2S::encode, CosmosRadarRequestC2S::new, CosmosRadarRequestC2S::handle);
		// Id 77, client-bound.
		message(channel, CosmosSurfaceContextS2C.class, CosmosSurfaceContextS2C::encode, CosmosSurfaceContextS2C::new, CosmosSurfaceContextS2C::handle);
		// Id 78, client-bound.
		message(channel, CosmosSurfaceTopologyS2C.class, CosmosSurfaceTopologyS2C::encode, CosmosSurfaceTopologyS2C::new, CosmosSurfaceTopologyS2C::handle);
		// Id 79, client-bound, read by a static decode.
		message(channel, CosmosSurfaceWrapS2C.class, CosmosSurfaceWrapS2C::encode, CosmosSurfaceWrapS2C::decode, CosmosSurfaceWrapS2C::handle);
		// Id 80, server-bound.
		message(channel, CustomNpcExactUpdateC2S.class, CustomNpcExactUpdateC2S::encode, CustomNpcExactUpdateC2S::new, CustomNpcExactUpdateC2S::handle);
		// Id 81, server-bound.
		message(channel, CustomNpcProfileRequestC2S.class, CustomNpcProfileRequestC2S::encode, CustomNpcProfileRequestC2S::new, CustomNpcProfileRequestC2S::handle);
		// Id 82, client-bound.
		message(channel, CustomNpcProfileResultS2C.class, CustomNpcProfileResultS2C::encode, CustomNpcProfileResultS2C::new, CustomNpcProfileResultS2C::handle);
		// Id 83, server-bound.
		message(channel, CustomNpcProfileSaveC2S.class, CustomNpcProfileSaveC2S::encode, CustomNpcProfileSaveC2S::new, CustomNpcProfileSaveC2S::handle);
		// Id 84, client-bound.
		message(channel, CustomNpcProfileSyncS2C.class, CustomNpcProfileSyncS2C::encode, CustomNpcProfileSyncS2C::new, CustomNpcProfileSyncS2C::handle);
		// Id 85, client-bound.
		message(channel, DashClashPresentationS2C.class, DashClashPresentationS2C::encode, DashClashPresentationS2C::new, DashClashPresentationS2C::handle);
		// Id 86, client-bound.
		message(channel, DuelCinematicS2C.class, DuelCinematicS2C::encode, DuelCinematicS2C::new, DuelCinematicS2C::handle);
		// Id 87 is server-bound, while the next line with the same base name gets id 88 and goes
		// to the client.
		message(channel, FlightVisualStateC2S.class, FlightVisualStateC2S::encode, FlightVisualStateC2S::new, FlightVisualStateC2S::handle);
		// Id 88, client-bound.
		message(channel, FlightVisualStateS2C.class, FlightVisualStateS2C::encode, FlightVisualStateS2C::new, FlightVisualStateS2C::handle);
		// Id 89, client-bound.
		message(channel, FlowPresentationS2C.class, FlowPresentationS2C::encode, FlowPresentationS2C::new, FlowPresentationS2C::handle);
		// Id 90, client-bound.
		message(channel, FusionCinematicS2C.class, FusionCinematicS2C::encode, FusionCinematicS2C::new, FusionCinematicS2C::handle);
		// Id 91, client-bound.
		message(channel, FusionInviteS2C.class, FusionInviteS2C::encode, FusionInviteS2C::new, FusionInviteS2C::handle);
		// Id 92, server-bound.
		message(channel, FusionRequestC2S.class, FusionRequestC2S::encode, FusionRequestC2S::new, FusionRequestC2S::handle);
		// Id 93, client-bound.
		message(channel, GalacticCinematicS2C.class, GalacticCinematicS2C::encode, GalacticCinematicS2C::new, GalacticCinematicS2C::handle);
		// Id 94, server-bound.
		message(channel, GalacticCinematicSkipC2S.class, GalacticCinematicSkipC2S::encode, GalacticCinematicSkipC2S::new, GalacticCinematicSkipC2S::handle);
		// Id 95, client-bound.
		message(channel, GrabPresentationS2C.class, GrabPresentationS2C::encode, GrabPresentationS2C::new, GrabPresentationS2C::handle);
		// Id 96, server-bound.
		message(channel, MissionActionC2S.class, MissionActionC2S::encode, MissionActionC2S::new, MissionActionC2S::handle);
		// Id 97, client-bound.
		message(channel, MissionFeedbackS2C.class, MissionFeedbackS2C::encode, MissionFeedbackS2C::new, MissionFeedbackS2C::handle);
		// Id 98, client-bound, read by a static decode.
		message(channel, MissionSnapshotS2C.class, MissionSnapshotS2C::encode, MissionSnapshotS2C::decode, MissionSnapshotS2C::handle);
		// Id 99, server-bound.
		message(channel, MissionSyncRequestC2S.class, MissionSyncRequestC2S::encode, MissionSyncRequestC2S::new, MissionSyncRequestC2S::handle);
		// Id 100, client-bound, read by a static decode.
		message(channel, PrestigeAttributesS2C.class, PrestigeAttributesS2C::encode, PrestigeAttributesS2C::decode, PrestigeAttributesS2C::handle);
		// Id 101, client-bound.
		message(channel, PrestigeCinematicS2C.class, PrestigeCinematicS2C::encode, PrestigeCinematicS2C::new, PrestigeCinematicS2C::handle);
		// Id 102, client-bound.
		message(channel, SuperDashFeedbackS2C.class, SuperDashFeedbackS2C::encode, SuperDashFeedbackS2C::new, SuperDashFeedbackS2C::handle);
		// Id 103, server-bound.
		message(channel, SuperDashRequestC2S.class, SuperDashRequestC2S::encode, SuperDashRequestC2S::new, SuperDashRequestC2S::handle);
		// Id 104, client-bound.
		message(channel, SuperDashStateS2C.class, SuperDashStateS2C::encode, SuperDashStateS2C::new, SuperDashStateS2C::handle);
		// Id 105, server-bound.
		message(channel, TpLimitRequestC2S.class, TpLimitRequestC2S::encode, TpLimitRequestC2S::new, TpLimitRequestC2S::handle);
		// Id 106, client-bound.
		message(channel, TpLimitS2C.class, TpLimitS2C::encode, TpLimitS2C::new, TpLimitS2C::handle);
		// Id 107, server-bound.
		message(channel, TransformacaoPrefC2S.class, TransformacaoPrefC2S::encode, TransformacaoPrefC2S::new, TransformacaoPrefC2S::handle);
		// Id 108, client-bound.
		message(channel, TransformacaoS2C.class, TransformacaoS2C::encode, TransformacaoS2C::new, TransformacaoS2C::handle);
		// Id 109, client-bound.
		message(channel, TransformationPresentationS2C.class, TransformationPresentationS2C::encode, TransformationPresentationS2C::new, TransformationPresentationS2C::handle);
		// Id 110, server-bound.
		message(channel, TransformationSkipC2S.class, TransformationSkipC2S::encode, TransformationSkipC2S::new, TransformationSkipC2S::handle);
		// Id 111, server-bound.
		message(channel, TravessiaC2S.class, TravessiaC2S::encode, TravessiaC2S::new, TravessiaC2S::handle);
		// Id 112, client-bound.
		message(channel, TravessiaS2C.class, TravessiaS2C::encode, TravessiaS2C::new, TravessiaS2C::handle);
		// Id 113, client-bound.
		message(channel, AmbienteNatalS2C.class, AmbienteNatalS2C::encode, AmbienteNatalS2C::new, AmbienteNatalS2C::handle);
		// Id 114, client-bound.
		message(channel, AmbienteS2C.class, AmbienteS2C::encode, AmbienteS2C::new, AmbienteS2C::handle);
		// Id 115, client-bound.
		message(channel, ContadorS2C.class, ContadorS2C::encode, ContadorS2C::new, ContadorS2C::handle);
		// Id 116, server-bound.
		message(channel, ArtefatosAcaoC2S.class, ArtefatosAcaoC2S::encode, ArtefatosAcaoC2S::new, ArtefatosAcaoC2S::handle);
		// Id 117, client-bound.
		message(channel, ArtefatosCatalogoS2C.class, ArtefatosCatalogoS2C::encode, ArtefatosCatalogoS2C::new, ArtefatosCatalogoS2C::handle);
		// Id 118, client-bound.
		message(channel, ArtefatosProcS2C.class, ArtefatosProcS2C::encode, ArtefatosProcS2C::new, ArtefatosProcS2C::handle);
		// Id 119, client-bound.
		message(channel, ArtefatosRuntimeS2C.class, ArtefatosRuntimeS2C::encode, ArtefatosRuntimeS2C::new, ArtefatosRuntimeS2C::handle);
		// Id 120, client-bound.
		message(channel, ArtefatosSaldoS2C.class, ArtefatosSaldoS2C::encode, ArtefatosSaldoS2C::new, ArtefatosSaldoS2C::handle);
		// Id 121, client-bound.
		message(channel, ArtefatosSyncS2C.class, ArtefatosSyncS2C::encode, ArtefatosSyncS2C::new, ArtefatosSyncS2C::handle);
		// Id 122, server-bound.
		message(channel, BossFightC2S.class, BossFightC2S::encode, BossFightC2S::new, BossFightC2S::handle);
		// Id 123, client-bound.
		message(channel, BossFightS2C.class, BossFightS2C::encode, BossFightS2C::new, BossFightS2C::handle);
		// Id 124, server-bound, read by a static decode.
		message(channel, SalvarCabeloProjetoC2S.class, SalvarCabeloProjetoC2S::encode, SalvarCabeloProjetoC2S::decode, SalvarCabeloProjetoC2S::handle);
		// Id 125, client-bound.
		message(channel, ChatConfigS2C.class, ChatConfigS2C::encode, ChatConfigS2C::new, ChatConfigS2C::handle);
		// Id 126, server-bound.
		message(channel, AmanhecerC2S.class, AmanhecerC2S::encode, AmanhecerC2S::new, AmanhecerC2S::handle);
		// Id 127, client-bound.
		message(channel, AmanhecerS2C.class, AmanhecerS2C::encode, AmanhecerS2C::new, AmanhecerS2C::handle);
		// Id 128, client-bound.
		message(channel, ColheitaBarraS2C.class, ColheitaBarraS2C::encode, ColheitaBarraS2C::new, ColheitaBarraS2C::handle);
		// Id 129, server-bound.
		message(channel, ColheitaC2S.class, ColheitaC2S::encode, ColheitaC2S::new, ColheitaC2S::handle);
		// Id 130, client-bound.
		message(channel, ColheitaChefeS2C.class, ColheitaChefeS2C::encode, ColheitaChefeS2C::new, ColheitaChefeS2C::handle);
		// Id 131, client-bound.
		message(channel, ColheitaFxS2C.class, ColheitaFxS2C::encode, ColheitaFxS2C::new, ColheitaFxS2C::handle);
		// Id 132, client-bound.
		message(channel, ColheitaPessoalS2C.class, ColheitaPessoalS2C::encode, ColheitaPessoalS2C::new, ColheitaPessoalS2C::handle);
		// Id 133, server-bound, read by a static decode.
		message(channel, FuriaIntencaoC2S.class, FuriaIntencaoC2S::encode, FuriaIntencaoC2S::decode, FuriaIntencaoC2S::handle);
		// Id 134, client-bound.
		message(channel, CombatITSceneS2C.class, CombatITSceneS2C::encode, CombatITSceneS2C::new, CombatITSceneS2C::handle);
		// Id 135, client-bound.
		message(channel, CombatITStateS2C.class, CombatITStateS2C::encode, CombatITStateS2C::new, CombatITStateS2C::handle);
		// Id 136, server-bound.
		message(channel, CombatITTapC2S.class, CombatITTapC2S::encode, CombatITTapC2S::new, CombatITTapC2S::handle);
		// Id 137, client-bound.
		message(channel, CombatITWarnS2C.class, CombatITWarnS2C::encode, CombatITWarnS2C::new, CombatITWarnS2C::handle);
		// Id 138, server-bound.
		message(channel, ConsumableActionC2S.class, ConsumableActionC2S::encode, ConsumableActionC2S::new, ConsumableActionC2S::handle);
		// Id 139, client-bound.
		message(channel, ConsumableSnapshotS2C.class, ConsumableSnapshotS2C::encode, ConsumableSnapshotS2C::new, ConsumableSnapshotS2C::handle);
		// Id 140, server-bound.
		message(channel, FastTravelC2S.class, FastTravelC2S::encode, FastTravelC2S::new, FastTravelC2S::handle);
		// Id 141, client-bound.
		message(channel, FastTravelS2C.class, FastTravelS2C::encode, FastTravelS2C::new, FastTravelS2C::handle);
		// Id 142, server-bound.
		message(channel, DiariasAcaoC2S.class, DiariasAcaoC2S::encode, DiariasAcaoC2S::new, DiariasAcaoC2S::handle);
		// Id 143, client-bound.
		message(channel, DiariasEstadoS2C.class, DiariasEstadoS2C::encode, DiariasEstadoS2C::new, DiariasEstadoS2C::handle);
		// Id 144, client-bound, read by a static decode.
		message(channel, ManagedDragonS2C.class, ManagedDragonS2C::encode, ManagedDragonS2C::decode, ManagedDragonS2C::handle);
		// Id 145, server-bound.
		message(channel, EntradaC2S.class, EntradaC2S::encode, EntradaC2S::new, EntradaC2S::handle);
		// Id 146, client-bound.
		message(channel, EntradaS2C.class, EntradaS2C::encode, EntradaS2C::new, EntradaS2C::handle);
		// Id 147, server-bound.
		message(channel, FightInputC2S.class, FightInputC2S::encode, FightInputC2S::new, FightInputC2S::handle);
		// Id 148, client-bound.
		message(channel, FightSceneS2C.class, FightSceneS2C::encode, FightSceneS2C::new, FightSceneS2C::handle);
		// Id 149, client-bound, read by a static decode.
		message(channel, GalacticS2C.class, GalacticS2C::encode, GalacticS2C::decode, GalacticS2C::handle);
		// Id 150, client-bound, read by a static decode.
		message(channel, PlanetInvasionS2C.class, PlanetInvasionS2C::encode, PlanetInvasionS2C::decode, PlanetInvasionS2C::handle);
		// Id 151, client-bound, read by a static decode.
		message(channel, LeviataSceneS2C.class, LeviataSceneS2C::encode, LeviataSceneS2C::decode, LeviataSceneS2C::handle);
		// Id 152, server-bound.
		message(channel, LinhagemAcaoC2S.class, LinhagemAcaoC2S::encode, LinhagemAcaoC2S::new, LinhagemAcaoC2S::handle);
		// Id 153, client-bound.
		message(channel, LinhagemEstadoS2C.class, LinhagemEstadoS2C::encode, LinhagemEstadoS2C::new, LinhagemEstadoS2C::handle);
		// Id 154, client-bound.
		message(channel, LinhagemMarcaS2C.class, LinhagemMarcaS2C::encode, LinhagemMarcaS2C::new, LinhagemMarcaS2C::handle);
		// Id 155, client-bound.
		message(channel, LinhagemSyncS2C.class, LinhagemSyncS2C::encode, LinhagemSyncS2C::new, LinhagemSyncS2C::handle);
		// Id 156, server-bound.
		message(channel, SagaGoalsActionC2S.class, SagaGoalsActionC2S::encode, SagaGoalsActionC2S::new, SagaGoalsActionC2S::handle);
		// Id 157, client-bound.
		message(channel, SagaGoalsStateS2C.class, SagaGoalsStateS2C::encode, SagaGoalsStateS2C::new, SagaGoalsStateS2C::handle);
		// Id 158, server-bound.
		message(channel, MicroDashC2S.class, MicroDashC2S::encode, MicroDashC2S::new, MicroDashC2S::handle);
		// Id 159, client-bound.
		message(channel, MicroDashS2C.class, MicroDashS2C::encode, MicroDashS2C::new, MicroDashS2C::handle);
		// Id 160, client-bound.
		message(channel, MissoesS2C.class, MissoesS2C::encode, MissoesS2C::new, MissoesS2C::handle);
		// Id 161, client-bound.
		message(channel, LegadoCenaS2C.class, LegadoCenaS2C::encode, LegadoCenaS2C::new, LegadoCenaS2C::handle);
		// Id 162, server-bound.
		message(channel, MundoAcaoC2S.class, MundoAcaoC2S::encode, MundoAcaoC2S::new, MundoAcaoC2S::handle);
		// Id 163, client-bound.
		message(channel, MundoAvisoS2C.class, MundoAvisoS2C::encode, MundoAvisoS2C::new, MundoAvisoS2C::handle);
		// Id 164, client-bound.
		message(channel, MundoEstadoS2C.class, MundoEstadoS2C::encode, MundoEstadoS2C::new, MundoEstadoS2C::handle);
		// Id 165, client-bound.
		message(channel, OcultarJogadoresS2C.class, OcultarJogadoresS2C::encode, OcultarJogadoresS2C::new, OcultarJogadoresS2C::handle);
		// Id 166, server-bound.
		message(channel, RewardChoiceActionC2S.class, RewardChoiceActionC2S::encode, RewardChoiceActionC2S::new, RewardChoiceActionC2S::handle);
		// Id 167, client-bound.
		message(channel, RewardChoiceSnapshotS2C.class, RewardChoiceSnapshotS2C::encode, RewardChoiceSnapshotS2C::new, RewardChoiceSnapshotS2C::handle);
		// Id 168, server-bound.
		message(channel, BuildAttestationC2S.class, BuildAttestationC2S::encode, BuildAttestationC2S::new, BuildAttestationC2S::handle);
		// Id 169, client-bound.
		message(channel, ServerIdentityChallengeS2C.class, ServerIdentityChallengeS2C::encode, ServerIdentityChallengeS2C::new, ServerIdentityChallengeS2C::handle);
		// Id 170, client-bound.
		message(channel, TmCatalogoS2C.class, TmCatalogoS2C::encode, TmCatalogoS2C::new, TmCatalogoS2C::handle);
		// Id 171, client-bound.
		message(channel, TmCueS2C.class, TmCueS2C::encode, TmCueS2C::new, TmCueS2C::handle);
		// Id 172, client-bound.
		message(channel, TmEstadoS2C.class, TmEstadoS2C::encode, TmEstadoS2C::new, TmEstadoS2C::handle);
		// Id 173, client-bound.
		message(channel, TmHudS2C.class, TmHudS2C::encode, TmHudS2C::new, TmHudS2C::handle);
		// Id 174, server-bound.
		message(channel, TmPedidoC2S.class, TmPedidoC2S::encode, TmPedidoC2S::new, TmPedidoC2S::handle);
		// Id 175, client-bound.
		message(channel, TmRecompensaS2C.class, TmRecompensaS2C::encode, TmRecompensaS2C::new, TmRecompensaS2C::handle);
		// Id 176, server-bound.
		message(channel, UltimateTreeActionC2S.class, UltimateTreeActionC2S::encode, UltimateTreeActionC2S::new, UltimateTreeActionC2S::handle);
		// Id 177, client-bound.
		message(channel, UltimateTreeSyncS2C.class, UltimateTreeSyncS2C::encode, UltimateTreeSyncS2C::new, UltimateTreeSyncS2C::handle);
		// Id 178, server-bound.
		message(channel, VooC2S.class, VooC2S::encode, VooC2S::new, VooC2S::handle);
		// Id 179, client-bound.
		message(channel, VooS2C.class, VooS2C::encode, VooS2C::new, VooS2C::handle);
		// Id 180, UpgradeStatC2S, registered near the end; moving it up would renumber every
		// message between its old and new places.
		message(channel, UpgradeStatC2S.class, UpgradeStatC2S::encode, UpgradeStatC2S::decode, UpgradeStatC2S::handle);
		// Id 181, server-bound.
		message(channel, TransformationInputC2S.class, TransformationInputC2S::encode, TransformationInputC2S::new, TransformationInputC2S::handle);
		// Id 182 is the last id message() gives out in this list, so the registrars below start at
		// 183.
		message(channel, QuestNPCDialogueS2C.class, QuestNPCDialogueS2C::encode, QuestNPCDialogueS2C::decode, QuestNPCDialogueS2C::handle);

		// Tournament messages start at id 183. Each registrar takes ids from the same counter
		// through getAndIncrement, so the next one begins where this one stopped, and the order of
		// these calls is part of the id layout.
		TorneioRede.registrarTudo(channel, NEXT_ID::getAndIncrement);
		// Ranked messages take the ids right after the tournament ones.
		TorneioRede.registrarRanqueada(channel, NEXT_ID::getAndIncrement);
		// Weapon messages come next.
		ArmasRede.registrar(channel, NEXT_ID::getAndIncrement);
		// The dragon balls registrar takes the last ids.
		EsferasRede.registrar(channel, NEXT_ID::getAndIncrement);
		// The channel is published only after every registration. Until then the send methods drop
		// messages rather than use a channel still being filled, and the guard at the top of
		// register() keeps seeing null.
		INSTANCE = channel;
	}

	/** Registers a message under the next id; a name ending in C2S goes to the server, any other to the client. */
	private static <M> void message(SimpleChannel channel, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
			Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
		// Only the simple class name decides the direction, so QuestNPCDialogueS2C and
		// PlayerAnimationsSync both go to the client. Renaming a class to or from a C2S ending
		// flips its direction.
		NetworkDirection direction = type.getSimpleName().endsWith("C2S")
				? NetworkDirection.PLAY_TO_SERVER : NetworkDirection.PLAY_TO_CLIENT;
		// getAndIncrement hands out the current value and then advances the counter. Forge's
		// consumerMainThread runs the handler on the main game thread.
		channel.messageBuilder(type, NEXT_ID.getAndIncrement(), direction)
				.encoder(encoder)
				.decoder(decoder)
				.consumerMainThread(handler)
				.add();
		// This lets channelFor() keep every class registered here on this channel, even one that
		// AlmasRede.doCanal would also claim.
		REGISTERED.add(type);
	}

	/**
	 * The channel a message goes out on: the souls channel for its own messages, else this channel.
	 * Null (the message is dropped) while that channel is not registered yet.
	 */
	private static SimpleChannel channelFor(Object message) {
		// A null message returns null, so nothing is sent and nothing is logged.
		if (message == null) return null;
		// The souls channel is asked only about classes this channel does not know.
		if (!REGISTERED.contains(message.getClass()) && AlmasRede.doCanal(message)) {
			// When AlmasRede.canal() is still null, the message is logged and dropped.
			return logIfAbsent(AlmasRede.canal(), message);
		}
		// INSTANCE stays null until register() finishes, so any send before then ends here with a
		// log line.
		return logIfAbsent(INSTANCE, message);
	}

	private static SimpleChannel logIfAbsent(SimpleChannel channel, Object message) {
		// Logged at debug level, with the message's simple class name.
		if (channel == null) LogUtil.debug(Env.COMMON, "[Network] Dropped {}: its channel is not registered", message.getClass().getSimpleName());
		return channel;
	}

	public static <MSG> void sendToServer(MSG message) {
		SimpleChannel channel = channelFor(message);
		// Client to server; nothing is sent when no channel is found.
		if (channel != null) channel.sendToServer(message);
	}

	public static <MSG> void sendToPlayer(MSG message, ServerPlayer player) {
		SimpleChannel channel = channelFor(message);
		// A null player drops the message without any log, unlike a missing channel.
		if (channel != null && player != null) channel.send(PacketDistributor.PLAYER.with(() -> player), message);
	}

	public static <MSG> void sendToTrackingEntity(MSG message, Entity entity) {
		SimpleChannel channel = channelFor(message);
		// Goes to the players tracking the entity; Forge's TRACKING_ENTITY leaves out the entity
		// itself.
		if (channel != null && entity != null) channel.send(PacketDistributor.TRACKING_ENTITY.with(() -> entity), message);
	}

	public static <MSG> void sendToTrackingEntityAndSelf(MSG message, Entity entity) {
		SimpleChannel channel = channelFor(message);
		if (channel != null && entity != null) {
			// The AND_SELF distributor also reaches the entity when it is a player. This is how
			// the charge and resource syncs reach both the acting player and onlookers in one
			// send.
			channel.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity), message);
		}
	}

	public static <MSG> void sendToAllPlayers(MSG message) {
		SimpleChannel channel = channelFor(message);
		// Goes to every connected player.
		if (channel != null) channel.send(PacketDistributor.ALL.noArg(), message);
	}
}
