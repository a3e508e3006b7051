/*
 * Decides on the client whether a quest NPC recognised by BooSono.ehBoo should play a sleeping
 * loop, and hands that loop to its GeckoLib animation controller. Both dormindo and clipe go
 * through estado, which keeps one cached answer for the local player in static fields and
 * refreshes it every VALE ticks through calcula. calcula also sets temSono as a side effect, so
 * clipe must call estado before it reads temSono to choose between the primary clip and the
 * fallback clip. arquivos exposes the two animation files this logic looks up in the GeckoLib
 * cache.
 */
package com.dragonminez.champions.sagarof.missoes.cliente;

import com.dragonminez.champions.sagarof.missoes.BooSono;
import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.loading.object.BakedAnimations;

public final class BooDorme {

    /**
     * The feature is on unless the system property is exactly "false", ignoring case; an unset
     * property leaves it on.
     */
    private static final boolean LIGADO = !"false".equalsIgnoreCase(
            System.getProperty("dragonminez.champions.rof.booDorme"));

    private static final ResourceLocation ARQUIVO =
            ResourceLocation.fromNamespaceAndPath("dragonminez",
                    "animations/entity/sagas/rof_buufat_sono.animation.json");
    private static final ResourceLocation RESERVA_ARQUIVO =
            ResourceLocation.fromNamespaceAndPath("dragonminez",
                    "animations/entity/races/reacoes.animation.json");
    private static final ResourceLocation[] ARQUIVOS = {ARQUIVO, RESERVA_ARQUIVO};
    private static final RawAnimation CLIPE = RawAnimation.begin().thenLoop("bf.rof.boo.dorme");
    private static final RawAnimation RESERVA = RawAnimation.begin().thenLoop("combat.rea_deitado");
    /**
     * Blend length handed to the controller on every clipe call, in the controller's own time
     * units.
     */
    private static final int TRANSICAO = 12;
    /**
     * Number of player ticks a cached result stays valid.
     */
    private static final int VALE = 20;

    // Cache do estado calculado para o jogador local, válido por VALE ticks
    private static int quem;
    /**
     * Starting at Integer.MIN_VALUE makes the first window check fail for any tickCount, so the
     * first call always computes.
     */
    private static int ate = Integer.MIN_VALUE;
    private static boolean dorme;
    /**
     * True only when the primary sleep clip is baked; it selects CLIPE over RESERVA and sets the
     * playback speed.
     */
    private static boolean temSono;

    private BooDorme() {
    }

    public static boolean dormindo(QuestNPCEntity entidade) {
        return LIGADO
                && entidade != null
                && BooSono.ehBoo(entidade.getModelKey(), entidade.getNpcId())
                && estado();
    }

    /**
     * Returns null when the feature is off, the entity is not Boo, or the player should not see
     * Boo asleep, which the caller must handle.
     */
    public static RawAnimation clipe(QuestNPCEntity entidade,
                                     AnimationState<?> estado) {
        if (!LIGADO
                || !BooSono.ehBoo(entidade.getModelKey(), entidade.getNpcId())) {
            return null;
        }
        boolean adormecido = estado();
        AnimationController<?> controlador = estado.getController();
        controlador.transitionLength(TRANSICAO);
        // Only the fallback lying pose from the reactions file is slowed to 0.45; the dedicated
        // clip and the awake state run at normal speed.
        controlador.setAnimationSpeed(adormecido && !temSono ? 0.45 : 1.0);
        return !adormecido ? null : (temSono ? CLIPE : RESERVA);
    }

    public static ResourceLocation[] arquivos() {
        return ARQUIVOS;
    }

    private static boolean estado() {
        Player jogador = Minecraft.getInstance().player;
        if (jogador == null) {
            return false;
        }
        // The identity hash tells player object instances apart, so a new local player object
        // causes a recompute instead of reusing another object's answer.
        int id = System.identityHashCode(jogador);
        int agora = jogador.tickCount;
        // Hits only for the same player inside [ate - VALE, ate): computed at tick 100 gives ate =
        // 120, so ticks 100 to 119 reuse it, while a tickCount of 120 or one that drops below 100
        // recomputes.
        if (id == quem && agora < ate && agora >= ate - VALE) {
            return dorme;
        }
        quem = id;
        ate = agora + VALE;
        dorme = calcula(jogador);
        return dorme;
    }

    private static boolean calcula(Player jogador) {
        // Prefers the dedicated clip and falls back to the reactions file; if neither animation is
        // baked, Boo never counts as sleeping.
        temSono = tem(ARQUIVO, "bf.rof.boo.dorme");
        if (!temSono && !tem(RESERVA_ARQUIVO, "combat.rea_deitado")) {
            return false;
        }
        if (QuestRegistry.getClientSaga("rof_saga") == null) {
            return false;
        }
        // A player without the stats capability counts as not sleeping; otherwise BooSono.dorme
        // decides from the completed-quest lookup.
        return StatsProvider.get(StatsCapability.INSTANCE, jogador)
                .map(dados -> BooSono.dorme(
                        dados.getPlayerQuestData()::isQuestCompleted))
                .orElse(false);
    }

    /**
     * True only if the file is in GeckoLib's baked cache and contains the named animation.
     */
    private static boolean tem(ResourceLocation arquivo, String animacao) {
        BakedAnimations animacoes =
                GeckoLibCache.getBakedAnimations().get(arquivo);
        return animacoes != null && animacoes.getAnimation(animacao) != null;
    }
}
