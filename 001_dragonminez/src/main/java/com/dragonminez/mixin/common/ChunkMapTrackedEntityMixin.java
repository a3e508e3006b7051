/*
 * Adjusts which players track an entity on the server. Before updatePlayer runs, a vanished
 * entity, or one the viewer cannot see while an instance is active, is handed to m_140485_ and the
 * update is cancelled. Otherwise the offset updatePlayer uses is replaced by one built from
 * boss-fight, duel, cosmos and fauna rules.
 */
package com.dragonminez.mixin.common;

import com.dragonminez.champions.bossfight.BossFightService;
import com.dragonminez.champions.cosmos.CosmosEntityGeometry;
import com.dragonminez.champions.duel.DuelCinematicService;
import com.dragonminez.champions.fauna.espaco.FaunaEspacoRastreio;
import com.dragonminez.champions.instance.ChampionsInstanceContext;
import com.dragonminez.champions.instance.ChampionsInstanceService;
import com.dragonminez.champions.ocultar.VanishServico;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.minecraft.server.level.ChunkMap$TrackedEntity")
public abstract class ChunkMapTrackedEntityMixin {

    /**
     * The tracked entity. Both injections ask every check as the pair (viewer player, this
     * entity).
     */
    @Shadow @Final Entity f_140472_;

    @Shadow
    public abstract void m_140485_(ServerPlayer player);

    @Redirect(
            method = "updatePlayer",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/phys/Vec3;subtract(Lnet/minecraft/world/phys/Vec3;)Lnet/minecraft/world/phys/Vec3;"
            )
    )
    private Vec3 champions$periodicTracking(Vec3 viewer, Vec3 tracked, ServerPlayer player) {

        // The boss-fight and duel checks come first and return the fixed Vec3.f_82478_. The viewer
        // and tracked vectors the original subtract would use are never read.
        if (BossFightService.rastreioLongo(player, f_140472_)) return Vec3.f_82478_;

        if (DuelCinematicService.tracksSceneActor(player, f_140472_)) return Vec3.f_82478_;
        // The cosmos offset is computed first, then passed through FaunaEspacoRastreio, so the
        // fauna rule sees the cosmos-adjusted value.
        return FaunaEspacoRastreio.delta(f_140472_, CosmosEntityGeometry.delta(f_140472_, player));
    }

    /**
     * Runs at HEAD, so a cancel here also skips the redirected offset above.
     */
    @Inject(method = "updatePlayer", at = @At("HEAD"), cancellable = true)
    private void champions$filterTracking(ServerPlayer player, CallbackInfo ci) {
        if (VanishServico.escondeDe(f_140472_, player)) {
            m_140485_(player);
            ci.cancel();
            return;
        }

        // Vanish applies even with no instance running. The canSee lookup only runs while some
        // instance is active.
        if (!ChampionsInstanceContext.anyActiveInstance()) return;
        if (!ChampionsInstanceService.canSee(player, f_140472_)) {
            m_140485_(player);
            ci.cancel();
        }
    }
}
