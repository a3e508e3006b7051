/*
 * When Forge fires RegisterRenderers on the client mod bus, registerRenderers maps each entity
 * type to a renderer factory, and three generic helpers cut each saga row down to one call. Each
 * factory is a lambda or constructor reference, so renderers and models are created only when the
 * game calls the factory, not during registration. Every saga factory wraps its own new model in
 * DBSagasRenderer with the glow layer off. That renderer draws the entity at its own scale value,
 * or at 1 when that value is zero or below.
 */
package com.dragonminez.client.init;

import com.dragonminez.Reference;
import com.dragonminez.champions.client.DashClashFxRenderer;
import com.dragonminez.champions.duel.client.DuelFxRenderer;
import com.dragonminez.champions.fusion.client.FusionFxRenderer;
import com.dragonminez.champions.npc.beerus.cliente.BeerusRenderer;
import com.dragonminez.champions.npc.whis.client.WhisRenderer;
import com.dragonminez.champions.prestige.client.PrestigeFxRenderer;
import com.dragonminez.client.init.entities.model.sagas.ChampionsNpcFighterModel;
import com.dragonminez.client.init.entities.model.sagas.ClassicSagaModel;
import com.dragonminez.client.init.entities.model.sagas.DBSagaModel;
import com.dragonminez.client.init.entities.model.sagas.DaimaSagaModel;
import com.dragonminez.client.init.entities.model.sagas.GtSagaModel;
import com.dragonminez.client.init.entities.renderer.QuestNPCRenderer;
import com.dragonminez.client.init.entities.renderer.sagas.DBSagasRenderer;
import com.dragonminez.client.init.entities.renderer.sagas.NamekFrogRenderer;
import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.init.MainSagaDaimaEntities;
import com.dragonminez.common.init.MainSagaGtEntities;
import com.dragonminez.common.init.entities.sagas.ChampionsDaimaSagaEntity;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;

import net.minecraft.world.entity.EntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.RegistryObject;

/**
 * Gives the entity types of MainEntities, MainSagaGtEntities and MainSagaDaimaEntities their
 * renderers, on the client only. The saga characters share DBSagasRenderer, each registry with its
 * own model: the classic saga model for MainEntities' sagas, the GT model for MainSagaGtEntities and
 * the Daima model for MainSagaDaimaEntities. All renderers here are GeckoLib ones, so no model layer
 * is registered. The ki projectiles, the space pod and the punch machine, for which no renderer
 * class exists, and the dragons, which their summoning presentations draw themselves, get none here.
 */
@Mod.EventBusSubscriber(modid = Reference.MOD_ID, value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class MainEntityRenderers {

	/**
	 * Only static members exist here; the class annotation is what registers the handler, so no
	 * instance is needed.
	 */
	private MainEntityRenderers() {
	}

	/**
	 * Each RegistryObject passed on below must already hold its entity type, because get() is
	 * called here while the event runs.
	 */
	@SubscribeEvent
	public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
		// ChampionsNpcFighterModel is accepted where DBSagasRenderer takes a DBSagaModel, so it is
		// a subtype of it; false leaves out the glow layer.
		event.registerEntityRenderer(MainEntities.CHAMPIONS_NPC_FIGHTER.get(),
				context -> new DBSagasRenderer<>(context, new ChampionsNpcFighterModel(), false));
		// The base DBSagaModel resolves files from the entity's GeckoLib model name n: texture
		// variant 2 reads textures/entity/sagas/n_2.png, variant 0 reads n.png, and animations
		// fall back to saga_common.
		event.registerEntityRenderer(MainEntities.SHADOW_DUMMY.get(),
				context -> new DBSagasRenderer<>(context, new DBSagaModel<>(), false));
		// Classic saga types go through classic(), so each renderer gets its own ClassicSagaModel;
		// a new classic saga type needs one more line like these.
		classic(event, MainEntities.SAGA_SHIN);
		classic(event, MainEntities.SAGA_KID_GOKU);
		classic(event, MainEntities.SAGA_GINYU);
		// Constructor references fit because these renderer classes are built from the renderer
		// context alone.
		event.registerEntityRenderer(MainEntities.MASTER_WHIS.get(), WhisRenderer::new);
		event.registerEntityRenderer(MainEntities.MASTER_BEERUS.get(), BeerusRenderer::new);
		event.registerEntityRenderer(MainEntities.QUEST_NPC.get(), QuestNPCRenderer::new);
		// Both frog types use NamekFrogRenderer as a class, but each registration makes separate
		// renderer instances through its own factory.
		event.registerEntityRenderer(MainEntities.NAMEK_FROG.get(), NamekFrogRenderer::new);
		event.registerEntityRenderer(MainEntities.NAMEK_FROG_GINYU.get(), NamekFrogRenderer::new);
		// The effect entities for dash clashes, duels, fusion and prestige each get a renderer
		// class of their own.
		event.registerEntityRenderer(MainEntities.DASH_CLASH_FX.get(), DashClashFxRenderer::new);
		event.registerEntityRenderer(MainEntities.DUEL_FX.get(), DuelFxRenderer::new);
		event.registerEntityRenderer(MainEntities.FUSION_FX.get(), FusionFxRenderer::new);
		event.registerEntityRenderer(MainEntities.PRESTIGE_FX.get(), PrestigeFxRenderer::new);

		// Every GT row goes through gt(), so all share GtSagaModel as a class while each renderer
		// builds its own model object.
		gt(event, MainSagaGtEntities.SAGA_UUB);
		gt(event, MainSagaGtEntities.SAGA_MAJUUB);
		gt(event, MainSagaGtEntities.SAGA_GOKU_GT);
		gt(event, MainSagaGtEntities.SAGA_GOKU_GT_SSJ);
		gt(event, MainSagaGtEntities.SAGA_GOKU_GT_SSJ3);
		gt(event, MainSagaGtEntities.SAGA_GOKU_GT_SSJ4);
		gt(event, MainSagaGtEntities.SAGA_VEGETA_GT);
		gt(event, MainSagaGtEntities.SAGA_VEGETA_GT_SSJ);
		gt(event, MainSagaGtEntities.SAGA_VEGETA_GT_SSJ2);
		gt(event, MainSagaGtEntities.SAGA_VEGETA_GT_SSJ4);
		gt(event, MainSagaGtEntities.SAGA_GOHAN_GT);
		gt(event, MainSagaGtEntities.SAGA_GOHAN_GT_SSJ);
		gt(event, MainSagaGtEntities.SAGA_GOHAN_GT_BABY);
		gt(event, MainSagaGtEntities.SAGA_GOTEN_GT);
		gt(event, MainSagaGtEntities.SAGA_GOTEN_GT_SSJ);
		gt(event, MainSagaGtEntities.SAGA_GOTEN_GT_BABY);
		gt(event, MainSagaGtEntities.SAGA_TRUNKS_GT);
		gt(event, MainSagaGtEntities.SAGA_TRUNKS_GT_SSJ);
		gt(event, MainSagaGtEntities.SAGA_TRUNKS_GT_BABY);
		gt(event, MainSagaGtEntities.SAGA_PAN);
		gt(event, MainSagaGtEntities.SAGA_GOGETA_SSJ4);
		gt(event, MainSagaGtEntities.SAGA_A18_GT);
		gt(event, MainSagaGtEntities.SAGA_LEDGIC);
		gt(event, MainSagaGtEntities.SAGA_BON_PARA);
		gt(event, MainSagaGtEntities.SAGA_DON_PARA);
		gt(event, MainSagaGtEntities.SAGA_SON_PARA);
		gt(event, MainSagaGtEntities.SAGA_LUUD);
		gt(event, MainSagaGtEntities.SAGA_RILLDO);
		gt(event, MainSagaGtEntities.SAGA_METAL_RILLDO);
		gt(event, MainSagaGtEntities.SAGA_HYPER_RILLDO);
		gt(event, MainSagaGtEntities.SAGA_BABY_VEGETA);
		gt(event, MainSagaGtEntities.SAGA_SUPER_BABY_VEGETA);
		gt(event, MainSagaGtEntities.SAGA_SUPER_BABY_VEGETA2);
		gt(event, MainSagaGtEntities.SAGA_BABY_GOLDEN_OZARU);
		gt(event, MainSagaGtEntities.SAGA_BABY);
		gt(event, MainSagaGtEntities.SAGA_SUPER_17);
		gt(event, MainSagaGtEntities.SAGA_LIANG_XING_LONG);
		gt(event, MainSagaGtEntities.SAGA_WU_XING_LONG);
		gt(event, MainSagaGtEntities.SAGA_WU_XING_LONG_TRANSFORMED);
		gt(event, MainSagaGtEntities.SAGA_LIU_XING_LONG);
		gt(event, MainSagaGtEntities.SAGA_LIU_XING_LONG_TRANSFORMED);
		gt(event, MainSagaGtEntities.SAGA_QI_XING_LONG);
		gt(event, MainSagaGtEntities.SAGA_QI_XING_LONG_TRANSFORMED);
		gt(event, MainSagaGtEntities.SAGA_NEO_SHENRON);
		gt(event, MainSagaGtEntities.SAGA_NEO_SHENRON_TRANSFORMED);
		gt(event, MainSagaGtEntities.SAGA_EIS_SHENRON);
		gt(event, MainSagaGtEntities.SAGA_SYN_SHENRON);
		gt(event, MainSagaGtEntities.SAGA_OMEGA_SHENRON);

		// Daima rows need entity types of ChampionsDaimaSagaEntity, the bound daima() demands,
		// unlike gt() and classic().
		daima(event, MainSagaDaimaEntities.SAGA_GOKU_DAIMA);
		daima(event, MainSagaDaimaEntities.SAGA_GOKU_DAIMA_SSJ);
		daima(event, MainSagaDaimaEntities.SAGA_GOKU_DAIMA_SSJ2);
		daima(event, MainSagaDaimaEntities.SAGA_GOKU_DAIMA_SSJ3);
		daima(event, MainSagaDaimaEntities.SAGA_GOKU_DAIMA_SSJ4);
		daima(event, MainSagaDaimaEntities.SAGA_GOKU_MINI);
		daima(event, MainSagaDaimaEntities.SAGA_GOKU_MINI_SSJ);
		daima(event, MainSagaDaimaEntities.SAGA_GOKU_MINI_SSJ2);
		daima(event, MainSagaDaimaEntities.SAGA_GOKU_MINI_SSJ3);
		daima(event, MainSagaDaimaEntities.SAGA_GOKU_MINI_SSJ4);
		daima(event, MainSagaDaimaEntities.SAGA_VEGETA_DAIMA);
		daima(event, MainSagaDaimaEntities.SAGA_VEGETA_DAIMA_SSJ);
		daima(event, MainSagaDaimaEntities.SAGA_VEGETA_DAIMA_SSJ2);
		daima(event, MainSagaDaimaEntities.SAGA_VEGETA_DAIMA_SSJ3);
		daima(event, MainSagaDaimaEntities.SAGA_VEGETA_MINI);
		daima(event, MainSagaDaimaEntities.SAGA_VEGETA_MINI_SSJ);
		daima(event, MainSagaDaimaEntities.SAGA_VEGETA_MINI_SSJ2);
		daima(event, MainSagaDaimaEntities.SAGA_VEGETA_MINI_SSJ3);
		daima(event, MainSagaDaimaEntities.SAGA_GLORIO);
		daima(event, MainSagaDaimaEntities.SAGA_GOMAH_MINI);
		daima(event, MainSagaDaimaEntities.SAGA_GOMAH_THIRD_EYE);
		daima(event, MainSagaDaimaEntities.SAGA_GOMAH_SOLDIER_1);
		daima(event, MainSagaDaimaEntities.SAGA_GOMAH_SOLDIER_2);
		daima(event, MainSagaDaimaEntities.SAGA_MAJIN_DUU);
		daima(event, MainSagaDaimaEntities.SAGA_MAJIN_KUU);
		daima(event, MainSagaDaimaEntities.SAGA_TAMAGAMI_1);
		daima(event, MainSagaDaimaEntities.SAGA_TAMAGAMI_1_POWERED);
		daima(event, MainSagaDaimaEntities.SAGA_TAMAGAMI_2);
		daima(event, MainSagaDaimaEntities.SAGA_TAMAGAMI_2_POWERED);
		daima(event, MainSagaDaimaEntities.SAGA_TAMAGAMI_3);
		daima(event, MainSagaDaimaEntities.SAGA_TAMAGAMI_3_POWERED);
	}

	/**
	 * Binding T to DBSagasEntity makes the renderer's type match the entity type exactly, so
	 * registerEntityRenderer takes the factory without casts.
	 */
	private static <T extends DBSagasEntity> void classic(EntityRenderersEvent.RegisterRenderers event,
			RegistryObject<EntityType<T>> type) {
		event.registerEntityRenderer(type.get(), context -> new DBSagasRenderer<>(context, new ClassicSagaModel<>(), false));
	}

	/**
	 * Same shape as classic(); only the model class handed to each renderer differs.
	 */
	private static <T extends DBSagasEntity> void gt(EntityRenderersEvent.RegisterRenderers event,
			RegistryObject<EntityType<T>> type) {
		event.registerEntityRenderer(type.get(), context -> new DBSagasRenderer<>(context, new GtSagaModel<>(), false));
	}

	/**
	 * The tighter bound keeps other saga types out of this helper at compile time; since
	 * DBSagasRenderer needs a DBSagasEntity, ChampionsDaimaSagaEntity must be one.
	 */
	private static <T extends ChampionsDaimaSagaEntity> void daima(EntityRenderersEvent.RegisterRenderers event,
			RegistryObject<EntityType<T>> type) {
		// The lambda runs only when the game creates renderers, making a new DaimaSagaModel and
		// renderer on each call, with glow off and DBSagasRenderer's scale rule applied on each
		// draw.
		event.registerEntityRenderer(type.get(), context -> new DBSagasRenderer<>(context, new DaimaSagaModel<>(), false));
	}
}
