/*
 * Turns many game events into title progress. Each handler runs at lowest priority and first asks
 * TitulosCatalogo whether any title uses its event key. If one does, it hands TitulosServico a
 * count of 1 with that key and a filter value, such as an entity type ID, a damage type key, a
 * planet or a body ID. ULTIMA_MORTE is the only shared state: it keeps each player's last death
 * time so that a repeated death inside 10 units is counted once, and esquecer drops an entry.
 */
package com.dragonminez.champions.titulos.servidor;

import com.dragonminez.champions.api.combat.WeaponFinisherEvent;
import com.dragonminez.champions.api.combat.WeaponParryEvent;
import com.dragonminez.champions.api.cosmos.CosmosAsteroidBrokenEvent;
import com.dragonminez.champions.api.cosmos.CosmosBodyDestroyedEvent;
import com.dragonminez.champions.api.cosmos.CosmosBodyDiscoveredEvent;
import com.dragonminez.champions.api.event.ChampionsPostureBreakEvent;
import com.dragonminez.champions.api.planet.PlanetKillRewardEvent;
import com.dragonminez.champions.divino.troca.servidor.TrocaServico;
import com.dragonminez.champions.treinamentomental.api.TreinoMentalEvento;
import com.dragonminez.common.events.DMZEvent;
import com.mojang.logging.LogUtils;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class TitulosFeitos {

    private TitulosFeitos() {}

    //Tempo de jogo da última morte de cada jogador; mortes repetidas em menos de 10 ticks são ignoradas.
    private static final Map<UUID, Long> ULTIMA_MORTE = new ConcurrentHashMap<>();

    /**
     * Removing the stored time means the player's next death cannot be suppressed against an old
     * one; a null ID does nothing.
     */
    static void esquecer(UUID id) {
        if (id != null) {
            ULTIMA_MORTE.remove(id);
        }
    }

    //Atalho para descobrir se existem títulos para um evento.
    private static boolean usa(String evento) {
        // Handlers call this before building a value, so the registry and damage lookups are
        // skipped when no title listens to the event.
        return !TitulosCatalogo.comEvento(evento).isEmpty();
    }

    //ID do tipo de entidade;
    private static String tipo(Entity e) {
        if (e == null) return "";
        ResourceLocation k = ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_());
        return k == null ? "" : k.toString();
    }

    /**
     * Any RuntimeException along the chain, or a missing key, yields an empty string, so a damage
     * source without a type key can still count.
     */
    private static String dano(DamageSource fonte) {
        try {
            return fonte.m_269150_().m_203543_().map(k -> k.m_135782_().toString()).orElse("");
        } catch (RuntimeException e) {
            return "";
        }
    }

    /**
     * The amount is always 1. A failure is logged with the event key and not rethrown, so the
     * later counts in the same handler still run.
     */
    private static void contar(ServerPlayer p, String evento, String valor) {
        try {
            TitulosServico.contar(p, evento, valor, 1);
        } catch (RuntimeException falha) {
            LogUtils.getLogger().warn("[Titulos] feito '{}' falhou", evento, falha);
        }
    }


    /**
     * Both sides of one death are handled here: a dying player can get up to three counts, and the
     * player credited by the source gets "abate".
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void morte(LivingDeathEvent e) {
        DamageSource s = e.getSource();

        if (e.getEntity() instanceof ServerPlayer p) {
            long agora = p.m_284548_().m_46467_();
            // The new time is stored before the check, so a suppressed repeat also moves the
            // window forward.
            Long antes = ULTIMA_MORTE.put(p.m_20148_(), agora);
            //Mesma morte disparando de novo? pula todas as contagens.
            if (antes != null && agora - antes >= 0 && agora - antes < 10) {
                return;
            }
            String d = dano(s);
            if (usa("morte")) contar(p, "morte", d);
            if (usa("morte_dano")) contar(p, "morte_dano", d);

            if (usa("morte_assassino")) {
                // The first accessor is preferred and the second is the fallback; a source
                // pointing back at the dying player gives no count.
                Entity k = s.m_7639_() != null ? s.m_7639_() : s.m_7640_();
                if (k != null && k != p) contar(p, "morte_assassino", tipo(k));
            }
        }

        // This runs for any victim, players included; a player's own death never counts as their
        // kill.
        if (s.m_7639_() instanceof ServerPlayer k && e.getEntity() != k) {
            if (usa("abate")) contar(k, "abate", tipo(e.getEntity()));
        }
    }


    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void abatePlaneta(PlanetKillRewardEvent e) {
        if (!usa("abate_planeta")) return;
        if (e.player() != null) contar(e.player(), "abate_planeta", e.planet());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void dragao(DMZEvent.DragonSummonedEvent e) {
        if (!usa("dragao")) return;
        if (e.getPlayer() instanceof ServerPlayer p) contar(p, "dragao", e.getDragonId());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void transformar(DMZEvent.FormChangeEvent e) {
        //Trocas feitas pelo TrocaServico não contam como transformação
        if (TrocaServico.ehTroca(e)) return;
        if (!usa("transformar")) return;
        if (e.isTransform() && e.getPlayer() != null) {
            // The value joins the new group and form with a colon, so a filter can use a "group:*"
            // prefix pattern.
            contar(e.getPlayer(), "transformar", e.getNewGroup() + ":" + e.getNewForm());
        }
    }

    //O "filtro" é o ID do tipo de entidade da outra parte (quem nocauteou/foi nocauteado), nas duas direções do evento.
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void postura(ChampionsPostureBreakEvent e) {
        if (e.target() instanceof ServerPlayer p) {
            if (usa("nocauteado")) contar(p, "nocauteado", tipo(e.attacker()));
        }
        // Only "nocauteou" excludes an attacker hitting itself; "nocauteado" has no such check.
        if (e.attacker() instanceof ServerPlayer p && e.target() != p) {
            if (usa("nocauteou")) contar(p, "nocauteou", tipo(e.target()));
        }
    }

    //Conta para o defensor; o valor é "perfeito" ou "normal".
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void aparar(WeaponParryEvent e) {
        if (!usa("aparar")) return;
        if (e.getDefender() instanceof ServerPlayer p) {
            contar(p, "aparar", e.isPerfect() ? "perfeito" : "normal");
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void finalizar(WeaponFinisherEvent e) {
        if (!usa("finalizar")) return;
        if (e.getAttacker() instanceof ServerPlayer p) contar(p, "finalizar", e.getStyle());
    }

    //O filtro é o ID do tipo de entidade do atacante.
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void bloqueio(DMZEvent.PlayerBlockEvent e) {
        if (!usa("bloqueio")) return;
        // A null attacker gives an empty type string, not a skipped count.
        if (e.getVictim() != null) contar(e.getVictim(), "bloqueio", tipo(e.getAttacker()));
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void esquiva(DMZEvent.PlayerEvasionEvent e) {
        if (!usa("esquiva")) return;
        if (e.getPlayer() != null) contar(e.getPlayer(), "esquiva", tipo(e.getAttacker()));
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void corpoDestruido(CosmosBodyDestroyedEvent e) {
        if (!usa("corpo_destruido")) return;
        if (e.initiator() != null) contar(e.initiator(), "corpo_destruido", e.bodyId());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void corpoDescoberto(CosmosBodyDiscoveredEvent e) {
        if (!usa("corpo_descoberto")) return;
        if (e.player() != null) contar(e.player(), "corpo_descoberto", e.bodyId());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void asteroide(CosmosAsteroidBrokenEvent e) {
        if (!usa("asteroide")) return;
        if (e.player() != null) contar(e.player(), "asteroide", e.bodyId());
    }

    //O filtro é o nome do resultado do treino.
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void treinoMental(TreinoMentalEvento.Terminou e) {
        if (!usa("treino_mental")) return;
        // A null result counts with an empty value rather than being skipped.
        if (e.jogador() != null) contar(e.jogador(), "treino_mental", e.resultado() == null ? "" : e.resultado().name());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void missao(DMZEvent.QuestCompletedEvent e) {
        if (!usa("missao")) return;
        if (e.getPlayer() != null) contar(e.getPlayer(), "missao", e.getQuestKey());
    }


}
