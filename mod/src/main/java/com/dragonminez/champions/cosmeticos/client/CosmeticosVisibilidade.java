/*
 * Answers visibility questions for the cosmetics: whether a player's body is hidden, whether first
 * person applies, and whether a transformation, a mod aura, candy or oozaru is active. For a
 * non-null player, an active portrait or cosmetics preview makes corpoOculto, primeiraPessoa,
 * emTransformacao and auraDmzAtiva answer false. Each query catches RuntimeException and
 * LinkageError, logs the first through falhou and returns false. The transformation check is
 * looked up reflectively once and skipped if absent.
 */
package com.dragonminez.champions.cosmeticos.client;

import com.dbchampions.core.cosmetics.client.CosmeticsClientApi;
import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.champions.client.ChampionsCinematicClientState;
import com.dragonminez.champions.client.ChampionsCorpseRender;
import com.dragonminez.champions.client.ChampionsGhostRender;
import com.dragonminez.champions.client.SuperDashClientState;
import com.dragonminez.champions.client.TransformationCamera;
import com.dragonminez.champions.cosmos.travessia.client.TravessiaClient;
import com.dragonminez.champions.entrada.client.EntradaClient;
import com.dragonminez.champions.fight.ameaca.client.AmeacaClient;
import com.dragonminez.champions.fusion.FusionControls;
import com.dragonminez.champions.transformation.client.TransformacaoClient;
import com.dragonminez.client.render.PortraitRenderContext;
import com.dragonminez.client.render.firstperson.dto.FirstPersonManager;
import com.dragonminez.common.init.MainEffects;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Decisões de visibilidade dos cosméticos próprios. Qualquer falha numa consulta deixa o
 * cosmético visível.
 */
public final class CosmeticosVisibilidade {
    /**
     * Shared by every query, so only the first failure across the class is logged.
     */
    private static boolean avisou;
    /**
     * Handle to TransformacaoClient.corpoOculto(Entity, float), resolved on first use; it stays
     * null when the lookup failed.
     */
    private static MethodHandle corpoOcultoTf;
    /**
     * Set before the lookup, so the lookup is tried only once, even when it fails.
     */
    private static boolean procurouTf;

    private CosmeticosVisibilidade() {
    }

    private static void falhou(String onde, Throwable erro) {
        if (avisou) {
            return;
        }
        avisou = true;
        LogUtil.warn(Env.CLIENT, "entregas-cosmeticos: consulta de visibilidade falhou em {} "
                + "(o cosmético fica visível): {}", onde, erro.toString());
    }

    /** Verdadeiro durante o render de retrato ou com preview de cosméticos ativo para o jogador. */
    public static boolean retrato(AbstractClientPlayer p) {
        // && binds before ||, so an active portrait makes this true even for a null player.
        return PortraitRenderContext.active() || p != null && CosmeticsClientApi.previewActive(p.m_20148_());
    }

    public static boolean corpoOculto(AbstractClientPlayer p, float partial) {
        // A null player counts as hidden, and this test runs before the portrait check.
        if (p == null) {
            return true;
        }
        // In a portrait or preview the body is never hidden, whatever the later checks would say.
        if (retrato(p)) {
            return false;
        }
        try {
            // Checks run in order and the first true one wins; the reflective transformation check
            // runs only when all the others are false.
            if (p.m_5833_() || p.m_20145_()) {
                return true;
            }
            Minecraft mc = Minecraft.m_91087_();
            // The m_20177_ test against the local player applies only to other players, never to
            // the local one.
            if (mc.f_91074_ != null && p != mc.f_91074_ && p.m_20177_(mc.f_91074_)) {
                return true;
            }
            if (ChampionsCorpseRender.isMannequin(p)) {
                return true;
            }
            if (p.m_21224_() && ChampionsCorpseRender.lyingFor(p.m_36316_().getName())) {
                // Morto e deitado: os cosméticos ficam suprimidos.
                return true;
            }
            if (ChampionsGhostRender.isGhost(p)) {
                return true;
            }
            if (ChampionsCinematicClientState.hidesActor(p, partial)) {
                return true;
            }
            if (FusionControls.passenger(p)) {
                return true;
            }
            if (TravessiaClient.inScene(p)) {
                return true;
            }
            if (EntradaClient.escondeCosmeticos(p)) {
                return true;
            }
            if (candy(p)) {
                return true;
            }
            return corpoOcultoNaTransformacao(p, partial);
        } catch (RuntimeException | LinkageError erro) {
            falhou("corpoOculto", erro);
            return false;
        }
    }

    private static boolean corpoOcultoNaTransformacao(Entity e, float partial) {
        if (!procurouTf) {
            procurouTf = true;
            try {
                // publicLookup finds the method only if it and TransformacaoClient are public and
                // the signature is exactly (Entity, float) returning boolean. Any
                // ReflectiveOperationException leaves the handle null, so the check answers false
                // from then on.
                corpoOcultoTf = MethodHandles.publicLookup().findStatic(
                        TransformacaoClient.class, "corpoOculto",
                        MethodType.methodType(boolean.class, Entity.class, float.class));
            } catch (ReflectiveOperationException ausente) {
                corpoOcultoTf = null;
            }
        }
        if (corpoOcultoTf == null) {
            return false;
        }
        try {
            return (boolean) corpoOcultoTf.invoke(e, partial);
        } catch (Throwable erro) {
            falhou("TransformacaoClient.corpoOculto", erro);
            return false;
        }
    }

    public static boolean primeiraPessoa(AbstractClientPlayer p) {
        try {
            // Only the local player can count as first person, and never while a portrait or
            // preview is active.
            return p != null && p == Minecraft.m_91087_().f_91074_ && !retrato(p)
                    && FirstPersonManager.shouldRenderFirstPerson(p);
        } catch (RuntimeException | LinkageError erro) {
            falhou("primeiraPessoa", erro);
            return false;
        }
    }

    public static boolean emTransformacao(AbstractClientPlayer p) {
        if (retrato(p)) {
            return false;
        }
        try {
            return TransformacaoClient.sessao(p) != null;
        } catch (RuntimeException | LinkageError erro) {
            falhou("emTransformacao", erro);
            return false;
        }
    }

    public static boolean auraDmzAtiva(AbstractClientPlayer p, float partial) {
        if (retrato(p)) {
            return false;
        }
        try {
            // Either stats flag turns the aura on; a player without the capability falls through
            // to the other cues.
            StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
            if (stats != null && (stats.getStatus().isAuraActive()
                    || stats.getStatus().isPermanentAura())) {
                return true;
            }
            // Boost values of 0.001 or less count as no aura, so tiny float remainders do not
            // switch it on.
            return ChampionsCinematicClientState.auraBoost(p, partial) > 0.001F
                    || TransformationCamera.finishingAura(p)
                    || SuperDashClientState.isActive(p.m_19879_())
                    || TransformacaoClient.inScene(p)
                    || AmeacaClient.auraAtiva(p.m_19879_())
                    || TravessiaClient.auraBoost(p, partial) > 0.001F;
        } catch (RuntimeException | LinkageError erro) {
            falhou("auraDmzAtiva", erro);
            return false;
        }
    }

    public static boolean candy(AbstractClientPlayer p) {
        try {
            return p.m_21023_(MainEffects.CANDY.get());
        } catch (RuntimeException | LinkageError erro) {
            falhou("candy", erro);
            return false;
        }
    }

    public static boolean oozaru(AbstractClientPlayer p) {
        try {
            StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
            if (stats == null) {
                return false;
            }
            com.dragonminez.common.stats.character.Character character = stats.getCharacter();
            String logicKey = character.getRenderLogicKey();
            // A null race becomes an empty string. Lowercasing makes the race match
            // case-insensitive, while the form match stays case-sensitive.
            String race = character.getRaceName() == null ? "" : character.getRaceName().toLowerCase();
            String form = character.getActiveForm();
            // && binds before ||, so a render logic key starting with "oozaru" is enough on its
            // own. Otherwise race "Saiyan" with form "goldenoozaru" is true, but form "Oozaru" is
            // false.
            return logicKey != null && logicKey.startsWith("oozaru")
                    || race.equals("saiyan") && (Objects.equals(form, "oozaru") || Objects.equals(form, "goldenoozaru"));
        } catch (RuntimeException | LinkageError erro) {
            falhou("oozaru", erro);
            return false;
        }
    }

}
