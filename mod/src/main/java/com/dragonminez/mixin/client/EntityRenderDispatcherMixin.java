/*
 * Lets mod systems override entity culling and drawing. shouldRender first lets EvMarionete and
 * AmMultidao decide visibility, then forces visibility for duel actors and for entities flagged by
 * TransformacaoClient or DiretorCorpos. At the head of render, an open AuraCorpoLote batch is
 * closed for entities not drawn by DMZPlayerRenderer, and a chain of systems may draw the entity
 * themselves or hide it by cancelling. Shadows take their buffer source from AuraCorpoLote. After
 * a resource reload, the renderer context built by onResourceManagerReload is handed to
 * DMZRendererCache.
 */
package com.dragonminez.mixin.client;

import com.dragonminez.champions.duel.client.DuelCinematicClient;
import com.dragonminez.champions.fusion.FusionControls;
import com.dragonminez.champions.transformation.client.TransformacaoClient;
import com.dragonminez.client.render.DMZRendererCache;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;
import org.spongepowered.asm.mixin.injection.callback.LocalCapture;

@Mixin(EntityRenderDispatcher.class)
public abstract class EntityRenderDispatcherMixin {

	@Inject(method = "shouldRender", at = @At("HEAD"), cancellable = true)
	private <E extends Entity> void champions$animatedDuelBody(E entity, Frustum frustum, double x, double y, double z, CallbackInfoReturnable<Boolean> cir) {
		// The visivel helpers return a nullable Boolean: null means no opinion, and true or false
		// is returned as is, so false hides the entity. EvMarionete is asked before AmMultidao.
		Boolean ev = com.dragonminez.champions.eventoaovivo.cliente.EvMarionete.visivel(entity, frustum);
		if (ev != null) { cir.setReturnValue(ev); return; }
		Boolean am = com.dragonminez.champions.colheita.cliente.AmMultidao.visivel(entity, frustum);
		if (am != null) { cir.setReturnValue(am); return; }
		// The remaining checks can only force true. For a duel actor, m_20275_(x, y, z) must be
		// below 192 squared (36864). When nothing matches, vanilla's own test decides.
		if (DuelCinematicClient.sceneActor(entity) && entity.m_20275_(x, y, z) < 192.0D * 192.0D)
			cir.setReturnValue(true);
		else if (TransformacaoClient.atorSemRecorte(entity))
			cir.setReturnValue(true);
		else if (com.dragonminez.champions.ultimates.divinas.diretor.cliente.DiretorCorpos.semRecorte(entity))
			cir.setReturnValue(true);
	}

	// Aura Massiva: com o lote aberto, uma entidade cujo renderer nao e o DMZPlayerRenderer
	// fecha a fila antes de desenhar.
	@Inject(method = "render", at = @At("HEAD"))
	private void dmzAuraLote$fechaFila(Entity entity, double x, double y, double z, float yaw,
			float partialTick, PoseStack poseStack, MultiBufferSource buffer, int packedLight,
			CallbackInfo ci) {
		if (!com.dragonminez.champions.client.aura.AuraCorpoLote.aberto()) return;
		EntityRenderDispatcher self = (EntityRenderDispatcher) (Object) this;
		if (!(self.m_114382_(entity) instanceof com.dragonminez.client.render.DMZPlayerRenderer)) {
			com.dragonminez.champions.client.aura.AuraCorpoLote.fechar();
		}
	}

	// Aura Massiva: troca a fonte de buffer usada pelo renderShadow.
	@ModifyArg(method = "render", index = 1, at = @At(value = "INVOKE",
			target = "Lnet/minecraft/client/renderer/entity/EntityRenderDispatcher;renderShadow("
					+ "Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;"
					+ "Lnet/minecraft/world/entity/Entity;FFLnet/minecraft/world/level/LevelReader;F)V"))
	private MultiBufferSource dmzAuraLote$sombra(MultiBufferSource original) {
		// Index 1 is the MultiBufferSource argument of renderShadow; fonteDaSombra chooses between
		// returning the original source or another one.
		return com.dragonminez.champions.client.aura.AuraCorpoLote.fonteDaSombra(original);
	}

	/**
	 * Order matters here. EvMarionete and AmMultidao draw the entity themselves and return true
	 * when they did, so vanilla's draw is cancelled. The later checks only hide, except
	 * DiretorCorpos.desenhar, which also draws. prepareRender runs only for entities no system
	 * claimed, just before vanilla renders them.
	 */
	@Inject(method = "render", at = @At("HEAD"), cancellable = true)
	private <E extends Entity> void champions$hideFusionPassenger(E entity,
			double x,
			double y,
			double z,
			float yaw,
			float partialTick,
			PoseStack poseStack,
			MultiBufferSource buffer,
			int packedLight,
			CallbackInfo ci) {
		if (com.dragonminez.champions.eventoaovivo.cliente.EvMarionete.desenhar(
				(EntityRenderDispatcher) (Object) this, entity, x, y, z, yaw, partialTick, poseStack, buffer,
				packedLight)) {
			ci.cancel();
			return;
		}
		if (com.dragonminez.champions.colheita.cliente.AmMultidao.desenhar(
				(EntityRenderDispatcher) (Object) this, entity, x, y, z, yaw, partialTick, poseStack,
				buffer, packedLight)) {
			ci.cancel();
			return;
		}
		// A player that FusionControls reports as a passenger is not drawn at all.
		if (entity instanceof Player passenger && FusionControls.passenger(passenger)) {
			ci.cancel();
		} else if (DuelCinematicClient.hidden(entity)) {
			ci.cancel();
		} else if (com.dragonminez.champions.bosses.cliente.fx.abismo.ChegadaApi.corpoNaViagem(entity)) {
			ci.cancel();
		} else if (com.dragonminez.champions.transformation.client.TransformacaoClient.corpoOculto(
				entity, partialTick)) {
			ci.cancel();
		} else if (com.dragonminez.champions.entrada.client.EntradaClient.ocultaEntidade(entity)) {
			ci.cancel();
		} else if (com.dragonminez.champions.microdash.client.MicroDashRasgo.oculto(entity)) {
			ci.cancel();
		} else if (com.dragonminez.champions.ultimates.divinas.diretor.cliente.DiretorCorpos.desenhar(
				(EntityRenderDispatcher) (Object) this, entity, x, y, z, yaw, partialTick, poseStack,
				buffer, packedLight)) {
			ci.cancel();
		} else {
			DuelCinematicClient.prepareRender(entity);
		}
	}

	/**
	 * CAPTURE_FAILHARD captures the local EntityRendererProvider.Context built in
	 * onResourceManagerReload; if the method's locals do not match this signature, mixin
	 * application fails instead of skipping quietly.
	 */
	@Inject(
			method = "onResourceManagerReload(Lnet/minecraft/server/packs/resources/ResourceManager;)V",
			at = @At(value = "TAIL"),
			locals = LocalCapture.CAPTURE_FAILHARD
	)
	public void dmz$onResourceManagerReload(ResourceManager resourceManager, CallbackInfo ci, EntityRendererProvider.Context context) {
		DMZRendererCache.onResourceReload(context);
	}
}
