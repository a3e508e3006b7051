/*
 * Takes over player rendering. Players hidden by DuelCinematicClient are skipped, and a level from
 * MultidaoLod.comecar sets the shadow radius and may hide the player entirely. Players with a
 * DMZPlayerRenderer are drawn by it instead of by vanilla; players without one fall through to
 * vanilla. A second injection adds the CenaAtores tournament offset to vanilla's render offset.
 */
package com.dragonminez.mixin.client;

import com.dragonminez.champions.duel.client.DuelCinematicClient;
import com.dragonminez.champions.multidao.client.MultidaoLod;
import com.dragonminez.champions.multidao.client.MultidaoPerf;
import com.dragonminez.champions.torneio.cliente.cena.CenaAtores;
import com.dragonminez.client.render.DMZPlayerRenderer;
import com.dragonminez.client.render.DMZRendererCache;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PlayerRenderer.class)
public abstract class PlayerRendererMixin {

    @Inject(method = "render(Lnet/minecraft/client/player/AbstractClientPlayer;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V", at = @At("HEAD"), cancellable = true)
    private void dmz$onRender(AbstractClientPlayer player, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, CallbackInfo ci) {
        if (DuelCinematicClient.hidden(player)) {
            ci.cancel();
            return;
        }

        // Each comecar is paired with exactly one terminar. The OCULTO branch calls it before
        // cancelling, and every other path reaches the finally block, including the early return
        // for a missing renderer. The duel check runs before comecar, so it needs no terminar.
        MultidaoLod.Nivel nivel = MultidaoLod.comecar(player);
        ((EntityRendererShadowAccessor) this).dmz$setShadowRadius(MultidaoLod.sombra(0.5F));
        if (nivel == MultidaoLod.Nivel.OCULTO) { // nada desenha
            MultidaoLod.terminar();
            ci.cancel();
            return;
        }
        try {
        DMZPlayerRenderer dmzRenderer = DMZRendererCache.getRenderer(player);

        if (dmzRenderer == null) {
            // Sem renderer DMZ: deixa o vanilla cuidar.
            return;
        }

        // Medicao de custo por nivel, so com MultidaoPerf ativo.
        long multidaoT0 = MultidaoPerf.ativo ? System.nanoTime() : 0L;
        dmzRenderer.m_7392_(player, entityYaw, partialTick, poseStack, bufferSource, packedLight);

        // Only COMPLETO is summed as "jogador.completo"; any other level that reaches here counts
        // as "jogador.leve".
        if (multidaoT0 != 0L) MultidaoPerf.soma(
                nivel == MultidaoLod.Nivel.COMPLETO ? "jogador.completo" : "jogador.leve",
                System.nanoTime() - multidaoT0);

        // Cancelling keeps vanilla from drawing the same player a second time.
        ci.cancel();
        } finally {
            MultidaoLod.terminar();
        }
    }

    // Soma ao offset vanilla o desvio da cena do torneio, quando houver.
    @Inject(method = "getRenderOffset(Lnet/minecraft/client/player/AbstractClientPlayer;F)Lnet/minecraft/world/phys/Vec3;",
        at = @At("RETURN"), cancellable = true)
    private void dmz$torneioDesvio(AbstractClientPlayer abstractClientPlayer, float partialTick,
                                   CallbackInfoReturnable<Vec3> cir) {
        Vec3 desvio = CenaAtores.desvio(abstractClientPlayer, partialTick);
        if (desvio != null) cir.setReturnValue(cir.getReturnValue().m_82549_(desvio));
    }
}
