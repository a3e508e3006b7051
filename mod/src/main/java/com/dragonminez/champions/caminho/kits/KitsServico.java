/*
 * Runs the server side of the path kits. It keeps each player's technique tab in step with the
 * items the path grants. When a kit technique's projectile spawns, it swaps that projectile for
 * the item's effect, and it answers incoming hits with the response switches (guard, instinct,
 * rewind). Item use always enters through usar, which dispatches to one routine per item; each
 * routine checks its own preconditions and then calls cobrar, which checks the cooldown, charges
 * Ki and starts the cooldown before any effect runs. A server tick counter drives the scheduled
 * actions, barrier lifetimes, guard windows, snapshot ages and cooldown milliseconds, while the
 * saga damage cap uses a separate wall-clock supplier. Most per-player state lives in static maps
 * keyed by UUID and is dropped on logout.
 */
package com.dragonminez.champions.caminho.kits;

import com.dragonminez.champions.bosses.servidor.BossesGancho;
import com.dragonminez.champions.bosses.servidor.BossesServico;
import com.dragonminez.champions.bossfight.BossFightService;
import com.dragonminez.champions.caminho.visual.anjo.AnjoVisualRede;
import com.dragonminez.champions.caminho.visual.destruicao.DestruicaoVisualServidor;
import com.dragonminez.champions.combat.ChampionsDuelBossGuard;
import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.init.MainEffects;
import com.dragonminez.common.init.MainSounds;
import com.dragonminez.common.init.entities.ki.AbstractKiProjectile;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.ProgressionSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.techniques.KiAttackData;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.commands.Commands;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Servidor dos kits do Caminho: técnicas da aba, interruptores de resposta, Hakai Menor, barreira,
 * cura e comandos.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class KitsServico {
    /**
     * Technique id of the Destruction Sphere, used as its KiAttackData id and compared against
     * spawning projectiles in projetilSaiu; atacado compares against the same text as a literal,
     * so both places must change together.
     */
    public static final String ESFERA_ID = "caminho_esfera_destruicao";

    /**
     * Only static members are used; the class is never instantiated.
     */
    private KitsServico() {
    }

    /** Quem opera a sala; por padrão ninguém. */
    public static volatile Predicate<ServerPlayer> OPERACAO = p -> false;

    /**
     * Cooldown tracker shared by cobrar, the rewind and the instinct roll, keyed by player UUID
     * and item key and measured in agoraMs milliseconds; logout and server start leave it
     * untouched.
     */
    static final KitsRegras.Recargas RECARGAS = new KitsRegras.Recargas();

    /**
     * Per-player snapshot history in tick order, oldest at the front; fotografar appends and trims
     * it, fotoDeHa reads it, and a successful rewind or a logout clears it.
     */
    private static final Map<UUID, ArrayDeque<Foto>> FOTOS = new HashMap<>();

    /** Validade do Julgamento: até quando o próximo golpe recebido é anulado. */
    private static final Map<UUID, Long> GUARDA_ATE = new HashMap<>();

    /**
     * One snapshot: server tick, dimension, position and health at that moment; a rewind is
     * refused when the stored dimension differs from the victim's current one.
     */
    private record Foto(long tick, ResourceKey<Level> dim, Vec3 pos, float vida) {
    }

    /**
     * At most one live barrier per owner, because a new cast replaces the old entry through put;
     * tickBarreiras removes entries that expire, break or lose their level.
     */
    private static final Map<UUID, Barreira> BARREIRAS = new HashMap<>();

    /** Agenda de atrasos, contada em ticks do servidor, nunca no relógio de parede. */
    private static final List<Agendado> AGENDA = new ArrayList<>();
    /**
     * tick is the absolute server tick at which the action becomes due; the action runs during the
     * END phase of the server tick handler.
     */
    private record Agendado(long tick, Runnable acao) {
    }

    /**
     * A placed barrier: everything is fixed at cast except vida, which projectiles wear down;
     * vidaMax is kept only to report the remaining fraction to the visuals.
     */
    private static final class Barreira {
        final UUID dono;
        final ResourceKey<Level> dim;
        final Vec3 centro;
        final long ate;
        final double vidaMax;
        double vida;

        /**
         * vidaMax copies the starting health, so the reported fraction starts at 1 whenever the
         * starting health is positive.
         */
        Barreira(UUID dono, ResourceKey<Level> dim, Vec3 centro, long ate, double vida) {
            this.dono = dono;
            this.dim = dim;
            this.centro = centro;
            this.ate = ate;
            this.vida = vida;
            this.vidaMax = vida;
        }
    }

    /**
     * On server start, reloads the config, looks up the path core port again, and clears the saga
     * cap and the cap-warning times; the tick counter and the schedule are not reset here.
     */
    @SubscribeEvent
    public static void subiu(ServerStartingEvent event) {
        KitsConfig.carregar();
        CaminhoNucleoPorta.reprocurar();
        HAKAI_TETO.limpar();
        AVISO_TETO.clear();
    }

    /**
     * Drops the player's snapshots, guard, barrier, cap warning and last-use flag; cooldowns in
     * RECARGAS and the saga cap stay, so cooldowns carry over a relog.
     */
    @SubscribeEvent
    public static void saiu(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID id = event.getEntity().m_20148_();
        FOTOS.remove(id);
        GUARDA_ATE.remove(id);
        BARREIRAS.remove(id);
        AVISO_TETO.remove(id);
        SAIU.remove(id);
    }

    /**
     * Listening only to the END phase makes the counter advance once per server tick.
     */
    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // The counter rises before due actions are checked, so a delay of 0 or 1 requested between
        // ticks both fire at the next END phase: requested at tick N, both are due at or before
        // N+1.
        tickServidor++;
        if (!AGENDA.isEmpty()) {
            // Due actions are moved out of AGENDA before any of them runs, so an action that
            // schedules another through depois never adds to the list while it is being iterated.
            List<Agendado> maduros = new ArrayList<>();
            java.util.Iterator<Agendado> it = AGENDA.iterator();
            while (it.hasNext()) {
                Agendado a = it.next();
                if (a.tick <= tickServidor) {
                    maduros.add(a);
                    it.remove();
                }
            }
            for (Agendado a : maduros) {
                try {
                    a.acao.run();
                } catch (RuntimeException ignored) {
                    // uma ação que falha não impede as demais
                }
            }
        }
        // Barriers are processed only when at least one exists.
        if (!BARREIRAS.isEmpty()) tickBarreiras(event.getServer());
    }

    /**
     * Runs only for server players at the END phase of their own tick.
     */
    @SubscribeEvent
    public static void tickJogador(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer p)) return;
        // A snapshot is taken once every five ticks of the player's counter, and only for holders
        // of the rewind item.
        if (p.f_19797_ % 5 == 0 && KitsCaminho.tem(p, "rebobinar")) fotografar(p);
        // The work below runs once per 20 ticks of the player's counter, so the tab catches up
        // about a second after an item is gained or lost.
        if (p.f_19797_ % 20 != 0) return;
        sincronizarTecnicas(p);
        if (KitsCaminho.tem(p, "bencao_kai")) bencao(p);
    }

    /** Milissegundos do servidor, derivados do tick e nunca do relógio de parede. */
    static long agoraMs() {
        // Each tick counts as 50 ms, so tick 1200 reads as 60000 ms; the value stays fixed within
        // a tick and slows down with the server, so cooldowns follow game time.
        return tickServidor * 50L;
    }

    /**
     * Incremented only by the server tick handler; every "now" in ticks and in agoraMs
     * milliseconds comes from it.
     */
    private static long tickServidor;

    /** Mantém a aba de técnicas coerente com o caminho. */
    static void sincronizarTecnicas(ServerPlayer p) {
        // Players without stats, or without a created character, are left alone.
        StatsData d = StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
        if (d == null || !d.getStatus().isHasCreatedCharacter()) return;
        boolean mudou = false;
        // For each technique item, the tab is changed only where "the path grants it" and "the tab
        // has it" disagree; matching entries are skipped.
        for (String item : KitsRegras.TECNICAS) {
            String id = KitsRegras.tecnicaId(item);
            boolean deve = KitsCaminho.tem(p, item);
            if (deve == d.getTechniques().hasPersonalTechnique(id)) continue;
            // Unlocking stores a freshly built definition from tecnica, so config changes reach
            // the tab the next time a technique is unlocked.
            if (deve) d.getTechniques().unlockTechnique(tecnica(item));
            else d.getTechniques().removeTechnique(id);
            mudou = true;
            // Avisa o jogador da técnica ganha ou perdida.
            p.m_5661_(Component.m_237110_(deve ? "caminho.kits.tecnica.ganhou" : "caminho.kits.tecnica.perdeu",
                    Component.m_237115_("technique.dragonminez." + id)), false);
        }
        // Sincroniza a aba de técnicas com o cliente.
        if (mudou) NetworkHandler.sendToTrackingEntityAndSelf(new ProgressionSyncS2C(p), p);
    }

    /** Técnica da aba que dispara o efeito do item. */
    static KiAttackData tecnica(String item) {
        // The sphere has its own giant-ball definition; every other item shares the small-ball
        // template below.
        if ("esfera_destruicao".equals(item)) return esfera();
        KitsConfig.Valores v = KitsConfig.get();
        KiAttackData k = new KiAttackData();
        k.setId(KitsRegras.tecnicaId(item));
        k.setName("technique.dragonminez." + KitsRegras.tecnicaId(item));
        k.setAuthor("Caminho");
        k.setKiType(KiAttackData.KiType.SMALL_BALL);
        k.setUtility(KiAttackData.Utility.DAMAGE);
        k.setDamageMultiplier(0.1f);
        // Each case yields an interior and an exterior colour in that order, and the default case
        // covers every item not listed.
        int[] c = switch (item) {
            case "hakai_menor" -> new int[]{0xB04CFF, 0x2A0040};
            case "julgamento_angelical", "passo_angelical" -> new int[]{0xFFFFFF, 0x9FD8FF};
            default -> new int[]{0xFFF4A0, 0x5CFF7A};
        };
        k.setColorInterior(c[0]);
        k.setColorExterior(c[1]);
        k.setSize(0.5f);
        k.setSpeed(1.0f);
        k.setArmorPenetration(0);
        k.getAllowedRaces().add("ALL");
        k.setAnimation("ki.small_ball");
        k.setCastTime(0);
        // A recarga vem do item.
        k.setCooldown((int) Math.ceil(recargaDoItem(item, v)));
        // Derived values are computed before the base cost is written, so the zero cost is the
        // last value set.
        k.calculateDerivedValues();
        k.setBaseCost(0.0);
        return k;
    }

    /**
     * Configured cooldown per item, shared by the tab definition, the fire event and the key
     * handling; any unknown item gets 1.0.
     */
    static double recargaDoItem(String item, KitsConfig.Valores v) {
        return switch (item) {
            case "hakai_menor" -> v.hakaiRecarga;
            case "passo_angelical" -> v.passoRecarga;
            case "julgamento_angelical" -> v.julgamentoRecarga;
            case "barreira_kai" -> v.barreiraRecarga;
            case "cura_kai" -> v.curaRecarga;
            case "esfera_destruicao" -> v.esferaRecarga;
            default -> 1.0;
        };
    }

    /** Se o último uso do item pelo projétil deu certo, por jogador; lido no disparo da técnica. */
    private static final Map<UUID, Boolean> SAIU = new HashMap<>();

    /** Id de habilidade dos golpes do Hakai. */
    static final String HABILIDADE_HAKAI = "caminho:hakai_menor";

    /** Recarga da técnica do item, conforme o uso deu certo ou não. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void disparou(DMZEvent.KiAttackFireEvent event) {
        // Runs at low priority, after normal-priority handlers; only effect items of the kit are
        // handled.
        if (event.getKiAttack() == null || event.getPlayer() == null) return;
        String item = KitsRegras.itemDaTecnica(event.getKiAttack().getId());
        if (item == null || !KitsRegras.TECNICAS_EFEITO.contains(item)) return;
        // The success flag left by projetilSaiu is removed while it is read, so each outcome is
        // used once; a missing flag counts as a failure.
        Boolean venceu = SAIU.remove(event.getPlayer().m_20148_());
        // recargaTicks turns the success flag and the item's configured cooldown into the cooldown
        // applied to this firing.
        event.setCooldownTicks(KitsRegras.recargaTicks(
                Boolean.TRUE.equals(venceu), recargaDoItem(item, KitsConfig.get())));
    }

    /** A Esfera da Destruição como técnica de Ki gigante. */
    static KiAttackData esfera() {
        // The damage multiplier comes from KitsRegras with 3.0 as its base argument; the cast time
        // is 100 and the size, speed and cooldown come from the config.
        KitsConfig.Valores v = KitsConfig.get();
        KiAttackData k = new KiAttackData();
        k.setId(ESFERA_ID);
        k.setName("technique.dragonminez." + ESFERA_ID);
        k.setAuthor("Caminho");
        k.setKiType(KiAttackData.KiType.GIANT_BALL);
        k.setUtility(KiAttackData.Utility.DAMAGE);
        k.setDamageMultiplier(KitsRegras.esferaMultiplicador(v, 3.0f));
        k.setColorInterior(0xB04CFF);
        k.setColorExterior(0x2A0040);
        k.setSize(v.esferaTamanho);
        k.setSpeed(v.esferaVelocidade);
        k.setArmorPenetration(0);
        k.getAllowedRaces().add("ALL");
        k.setAnimation("ki.large_ball");
        k.setCastTime(100);
        k.setCooldown(v.esferaRecarga);
        k.calculateDerivedValues();
        // O Ki é cobrado à parte, ao lançar.
        k.setBaseCost(0.0);
        return k;
    }

    /** Troca o projétil das técnicas do kit pelo efeito do item e cobra o Ki da Esfera. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void projetilSaiu(EntityJoinLevelEvent event) {
        // Only server-side spawns of Ki projectiles are examined.
        if (event.getLevel().m_5776_() || !(event.getEntity() instanceof AbstractKiProjectile k)) return;
        String item = KitsRegras.itemDaTecnica(k.getTechniqueId());
        // Projectiles of techniques that belong to no kit item pass through unchanged.
        if (item == null) return;
        // With no server player as launcher there is no one to run the effect for.
        if (!(k.m_19749_() instanceof ServerPlayer lancador)) {
            // Sem jogador lançador, o projétil do kit só é anulado.
            if (KitsRegras.TECNICAS_EFEITO.contains(item)) event.setCanceled(true);
            return;
        }
        // For effect items the projectile never enters the world; the item's effect runs in its
        // place through usar, on behalf of the launcher.
        if (KitsRegras.TECNICAS_EFEITO.contains(item)) {
            event.setCanceled(true);
            String msg = usar(lancador, item);
            boolean ok = sucesso(msg);
            // The outcome is stored for disparou, which reads it when the technique fires.
            SAIU.put(lancador.m_20148_(), ok);
            KitsConfig.Valores v = KitsConfig.get();
            // With teclaDoKit on, aplicarTecla receives callbacks that read and write the cooldown
            // in the launcher's stats on each call, plus one that plays the Ki blast sound on this
            // projectile.
            if (v.teclaDoKit) {
                KitsRegras.aplicarTecla(k.getTechniqueId(), ok, recargaDoItem(item, v),
                        new KitsRegras.SaidaTecla() {
                            public int recargaAtual(String id) {
                                StatsData d = StatsProvider.get(StatsCapability.INSTANCE, lancador).orElse(null);
                                return d == null ? 0 : d.getCooldowns().getCooldown(id);
                            }
                            public void recarga(String id, int ticks) {
                                StatsProvider.get(StatsCapability.INSTANCE, lancador)
                                        .ifPresent(cds -> cds.getCooldowns().setCooldown(id, ticks));
                            }
                            public void som() {
                                k.playInitialSound(MainSounds.KIBLAST_ATTACK.get());
                            }
                        });
            }
            // A failed use tells the player why, together with the remaining cooldown.
            if (!ok) avisar(lancador, item, msg);
            return;
        }
        // Kit techniques that are neither effect items nor the sphere pass through.
        if (!ESFERA_ID.equals(k.getTechniqueId())) return;
        // A Esfera só sai para quem tem o item e paga o Ki.
        if (KitsCaminho.tem(lancador, "esfera_destruicao") && pagarKi(lancador, KitsConfig.get().esferaKi)) return;
        // The spawn is cancelled and the no-Ki message is shown, including when the item itself is
        // missing.
        event.setCanceled(true);
        lancador.m_5661_(Component.m_237115_("caminho.kits.sem_ki"), true);
    }

    // ---------------- interruptores de resposta ----------------

    /** Anula o golpe que acabou de chegar: o Instinto pega o projétil, e o Julgamento o ataque corpo a corpo. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void atacado(LivingAttackEvent event) {
        LivingEntity alvo = event.getEntity();
        // Client-side attacks are ignored.
        if (alvo.m_9236_().m_5776_()) return;
        // imediata is the entity that actually struck (a projectile, for instance), causa the one
        // responsible; the melee and projectile tests below compare the two.
        Entity imediata = event.getSource().m_7640_();
        Entity causa = event.getSource().m_7639_();

        // A Esfera nunca fere jogadores.
        if (alvo instanceof Player && imediata instanceof AbstractKiProjectile tiro
                && "caminho_esfera_destruicao".equals(tiro.getTechniqueId())) {
            event.setCanceled(true);
            return;
        }

        // The guard and the instinct apply only to server players.
        if (!(alvo instanceof ServerPlayer sp)) return;
        boolean pessoa = causa instanceof Player;

        // The guard reacts only to melee, where the striker is living and is its own direct
        // source. Within the window, the entry is removed, the hit is cancelled and the verdict
        // runs, so a guard is spent on one hit. For example, a guard until tick 1060 and a hit at
        // 1050 is nullified, while a hit at 1061 only drops the entry and lands. Projectile hits
        // leave the guard as it is.
        Long ate = GUARDA_ATE.get(sp.m_20148_());
        if (ate != null && causa instanceof LivingEntity agressor && imediata == causa) {
            if (tickServidor <= ate) {
                GUARDA_ATE.remove(sp.m_20148_());
                event.setCanceled(true);
                julgar(sp, agressor, pessoa);
                return;
            }
            GUARDA_ATE.remove(sp.m_20148_());
        }

        // Instinct needs a Ki projectile that isn't the victim's own, the item, and a passing roll
        // from instintoRolar, which uses the shared cooldowns and the victim's random source; the
        // projectile is removed as well as the hit cancelled.
        if (imediata instanceof AbstractKiProjectile tiro
                && !sp.m_20148_().equals(tiro.getOwnerUUID())
                && KitsCaminho.tem(sp, "instinto")
                && KitsRegras.instintoRolar(KitsConfig.get(), RECARGAS, sp.m_20148_(), agoraMs(),
                pessoa, () -> sp.m_217043_().m_188500_())) {
            event.setCanceled(true);
            tiro.m_146870_();
            fx(sp, ParticleTypes.f_123810_, SoundEvents.f_11852_, 12);
            AnjoVisualRede.instinto(sp);
            sp.m_5661_(Component.m_237115_("caminho.kits.instinto.anulou"), true);
        }
    }

    /** Aura da Destruição no dano contra não jogadores, e o Rebobinar de quem apanha. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void ferido(LivingHurtEvent event) {
        // Runs at low priority on the server side.
        LivingEntity alvo = event.getEntity();
        if (alvo.m_9236_().m_5776_()) return;
        Entity atacante = event.getSource().m_7639_();

        // The aura scales damage only when a server player with the item hits something that is
        // not a player.
        if (atacante instanceof ServerPlayer sp
                && !(alvo instanceof Player)
                && KitsCaminho.tem(sp, "aura_destruicao")) {
            // The factor depends on whether the target is a boss, a rift enemy or fauna; for
            // example, 1.5 turns 10 damage into 15, and a factor of exactly 1.0 changes nothing
            // and shows no visual.
            double f = KitsRegras.fatorAura(KitsConfig.get(), false, ehChefe(alvo), ehFenda(alvo), ehFauna(alvo));
            if (f != 1.0) event.setAmount((float) (event.getAmount() * f));
            if (f != 1.0) DestruicaoVisualServidor.aura(sp);
        }

        // The rewind below applies only to server-player victims who hold the item.
        if (!(alvo instanceof ServerPlayer vitima) || !KitsCaminho.tem(vitima, "rebobinar")) return;

        KitsConfig.Valores v = KitsConfig.get();
        boolean pessoa = atacante instanceof Player;
        // rebobinarDispara decides from current health, the incoming amount, max health and
        // whether a player struck.
        if (!KitsRegras.rebobinarDispara(v, vitima.m_21223_(), event.getAmount(), vitima.m_21233_(), pessoa)) return;
        if (!RECARGAS.pronta(vitima.m_20148_(), "rebobinar", agoraMs())) return;

        // Looks back the configured seconds in ticks, so 3 s becomes 60 ticks.
        Foto f = fotoDeHa(vitima, Math.round(v.rebobinarSegundos * 20.0));
        // No snapshot, or one from another dimension, lets the damage land and leaves the cooldown
        // unstarted.
        if (f == null || !f.dim.equals(vitima.m_9236_().m_46472_())) return;

        // The cooldown starts only once the rewind is sure to happen.
        RECARGAS.iniciar(vitima.m_20148_(), "rebobinar", agoraMs(), v.rebobinarRecarga);
        event.setCanceled(true);
        Vec3 de = vitima.m_20182_();
        vitima.m_6021_(f.pos.f_82479_, f.pos.f_82480_, f.pos.f_82481_);
        // Health becomes the higher of the snapshot and the current value, as a fraction of max
        // health, with max floored at 1; for example, snapshot 14, now 6 and max 20 give 0.7.
        definirVidaFracao(vitima, Math.max(f.vida, vitima.m_21223_()) / Math.max(1f, vitima.m_21233_()));
        // The history is cleared, so a later rewind cannot return to the same past positions.
        FOTOS.remove(vitima.m_20148_());
        fx(vitima, ParticleTypes.f_123789_, SoundEvents.f_11852_, 30);
        AnjoVisualRede.rebobinar(vitima, de, vitima.m_20182_());
        vitima.m_5661_(Component.m_237115_("caminho.kits.rebobinar.voltou"), true);
    }

    /**
     * Adds a snapshot and drops those older than the rewind window plus 20 ticks; at 3 s that
     * keeps the last 80 ticks, about 16 snapshots at one per five ticks.
     */
    private static void fotografar(ServerPlayer p) {
        ArrayDeque<Foto> s = FOTOS.computeIfAbsent(p.m_20148_(), x -> new ArrayDeque<>());
        s.addLast(new Foto(tickServidor, p.m_9236_().m_46472_(), p.m_20182_(), p.m_21223_()));
        long limite = Math.round(KitsConfig.get().rebobinarSegundos * 20.0) + 20;
        while (!s.isEmpty() && s.peekFirst().tick < tickServidor - limite) s.removeFirst();
    }

    /** A foto mais recente de pelo menos esse tempo atrás (ou a mais antiga que houver): onde o jogador estava. */
    private static Foto fotoDeHa(ServerPlayer p, long ticksAtras) {
        // Walks from oldest to newest, keeps the last snapshot at least ticksAtras old, and stops
        // at the first newer one. With now at 1000, a look-back of 60 and snapshots at 935, 940,
        // 945, it picks 940; if none is old enough, the oldest is returned.
        ArrayDeque<Foto> s = FOTOS.get(p.m_20148_());
        if (s == null || s.isEmpty()) return null;
        Foto ate = s.peekFirst();
        for (Foto f : s) if (f.tick <= tickServidor - ticksAtras) ate = f; else break;
        return ate;
    }

    /**
     * Called once per 20 ticks for holders of the blessing, and only while the holder is in
     * combat; the per-second fraction depends on whether OPERACAO accepts the player.
     */
    private static void bencao(ServerPlayer p) {
        KitsConfig.Valores v = KitsConfig.get();
        if (!emCombate(p, v)) return;
        double pct = KitsRegras.bencaoPorSegundo(v, OPERACAO.test(p));

        // Collects living players in the same level other than the holder, within the radius
        // (squared distances, so no square root) and allied to the holder.
        List<ServerPlayer> alvos = new ArrayList<>();
        for (ServerPlayer outro : p.m_284548_().m_6907_()) {
            if (outro == p || !outro.m_6084_()) continue;
            if (outro.m_20280_(p) <= v.bencaoRaio * v.bencaoRaio && aliado(p, outro)) alvos.add(outro);
        }
        // Nearest first, so the limit of bencaoAliados keeps the closest allies.
        alvos.sort(Comparator.comparingDouble(o -> o.m_20280_(p)));
        for (int i = 0; i < Math.min(v.bencaoAliados, alvos.size()); i++) {
            ServerPlayer a = alvos.get(i);
            curarFracao(a, pct);
            a.m_284548_().m_8767_(ParticleTypes.f_123748_, a.m_20185_(), a.m_20186_() + 1.0, a.m_20189_(),
                    2, 0.3, 0.5, 0.3, 0);
            com.dragonminez.champions.caminho.visual.KaiVisualRede.bencao(a);
        }
    }

    // ---------------- barreira ----------------

    private static void tickBarreiras(MinecraftServer server) {
        // Uses an explicit iterator so finished barriers can be removed during the loop.
        java.util.Iterator<Barreira> it = BARREIRAS.values().iterator();
        while (it.hasNext()) {
            Barreira b = it.next();
            ServerLevel lvl = server.m_129880_(b.dim);
            // A barrier ends when its level is gone, its expiry tick has passed or its health is
            // spent; the end visual is sent only if the level still exists, and it is told whether
            // the barrier broke.
            if (lvl == null || tickServidor > b.ate || b.vida <= 0) {
                if (lvl != null) {
                    com.dragonminez.champions.caminho.visual.KaiVisualRede
                            .barreiraFim(lvl, b.dono, b.centro, b.vida <= 0);
                }
                it.remove();
                continue;
            }
            double raio = KitsConfig.get().barreiraRaio;
            // The box query is cheap but square, so the distance test below drops projectiles in
            // the corners outside the sphere of the radius.
            AABB caixa = new AABB(b.centro, b.centro).m_82400_(raio);
            for (AbstractKiProjectile k : lvl.m_45976_(AbstractKiProjectile.class, caixa)) {
                if (k.m_20182_().m_82557_(b.centro) > raio * raio) continue;
                // The owner may be offline, and then only the owner's own projectiles are let
                // through.
                ServerPlayer dono = server.m_6846_().m_11259_(b.dono);
                // Projéteis do dono e de aliados atravessam a barreira.
                UUID quem = k.getOwnerUUID();
                // Projectiles from the owner, or launched by a server player who is the owner's
                // ally, pass through; projectiles with no owner UUID are always absorbed.
                if (quem != null && (quem.equals(b.dono)
                        || (dono != null && k.m_19749_() instanceof ServerPlayer dp && aliado(dono, dp)))) continue;
                // Absorve o dano que o projétil traz, com piso de 1.
                b.vida -= Math.max(1.0, k.getKiDamage());
                // The reported fraction is clamped at 0 and is 0 when vidaMax is not positive.
                com.dragonminez.champions.caminho.visual.KaiVisualRede
                        .barreiraGolpe(lvl, b.dono, b.centro, k.m_20182_(),
                                b.vidaMax > 0 ? Math.max(0, b.vida) / b.vidaMax : 0);
                lvl.m_8767_(ParticleTypes.f_123810_, k.m_20185_(), k.m_20186_(), k.m_20189_(), 10, 0.3, 0.3, 0.3, 0.05);
                // Absorbed projectiles are removed from the world.
                k.m_146870_();
            }
            // Every 10 ticks, a ring of 16 particles at steps of π/8 outlines the full circle at
            // ground height.
            if (tickServidor % 10 == 0) {
                for (int i = 0; i < 16; i++) {
                    double a = i * Math.PI / 8.0;
                    lvl.m_8767_(ParticleTypes.f_123810_,
                            b.centro.f_82479_ + Math.cos(a) * raio, b.centro.f_82480_ + 0.2, b.centro.f_82481_ + Math.sin(a) * raio,
                            1, 0, 0.1, 0, 0);
                }
            }
            // The break sound plays in the tick the health runs out; removal and the end visual
            // follow on the next pass, because the end check sits at the top of the loop.
            if (b.vida <= 0) lvl.m_6263_(null, b.centro.f_82479_, b.centro.f_82480_, b.centro.f_82481_,
                    SoundEvents.f_11983_, SoundSource.PLAYERS, 1.0f, 1.0f);
        }
    }

    // ============================ EXECUÇÃO ============================

    /** Ponto de entrada do projétil do item e do comando de uso. */
    public static String usar(ServerPlayer p, String item) {
        // Returns a translation key. Keys ending in .usou, .guarda or .canalizando mean success,
        // as read by sucesso. Items the player lacks give bloqueado, and items without an active
        // effect here, such as the sphere, give nao_ativa.
        if (!KitsCaminho.tem(p, item)) return "caminho.kits.bloqueado";
        KitsConfig.Valores v = KitsConfig.get();
        return switch (item) {
            case "hakai_menor" -> hakai(p, v);
            case "passo_angelical" -> passo(p, v);
            case "julgamento_angelical" -> julgamento(p, v);
            case "barreira_kai" -> barreira(p, v);
            case "cura_kai" -> cura(p, v);
            default -> "caminho.kits.nao_ativa";
        };
    }

    /**
     * Confere a recarga, cobra o Ki e só então inicia a recarga. Devolve a mensagem de recusa, ou
     * {@code null} quando pode seguir.
     */
    private static String cobrar(ServerPlayer p, String chave, double recarga, double ki) {
        // The order matters: a cooldown refusal charges nothing, and a failed payment starts no
        // cooldown.
        if (!RECARGAS.pronta(p.m_20148_(), chave, agoraMs())) return "caminho.kits.recarga";
        if (!pagarKi(p, ki)) return "caminho.kits.sem_ki";
        RECARGAS.iniciar(p.m_20148_(), chave, agoraMs(), recarga);
        return null;
    }

    // ---------------- Hakai Menor ----------------

    private static String hakai(ServerPlayer p, KitsConfig.Valores v) {
        // Targets only living non-players; when none is in sight, the refusal key depends on
        // whether a living player is being aimed at instead.
        LivingEntity alvo = mirado(p, v.hakaiAlcance, e -> e instanceof LivingEntity le && !(le instanceof Player) && le.m_6084_());
        if (alvo == null) return KitsRegras.hakaiSemAlvo(mirado(p, v.hakaiAlcance, e -> e instanceof Player ap && ap.m_6084_()) != null);

        // Alvos imunes recusam antes de qualquer cobrança.
        String recusa = KitsRegras.imuneAoHakai(v, tipoDe(alvo));
        if (recusa != null) return recusa;

        // Alvo protegido não paga nem sofre o golpe.
        if (HakaiRegra.protegido(alvo, p)) return KitsRegras.hakaiSemAlvo(false);

        // Charging happens only after every target refusal.
        String em = cobrar(p, "hakai_menor", v.hakaiRecarga, v.hakaiKi);
        if (em != null) return em;

        // Bosses, boss bodies and targets inside a capped saga fight count as bosses, which
        // changes the hits planned and their damage.
        boolean chefe = ehChefe(alvo) || BossesGancho.corpo(alvo) || lutaDeSaga(alvo, v) != null;
        double[] golpes = KitsRegras.hakaiGolpes(v, chefe);
        // The requested total is capped by travaDoHakaiMenor; aviso records whether the cap cut
        // it, and golpesNaTrava fits the planned hits into the allowed total.
        double danoPedido = 0;
        for (double g : golpes) danoPedido += g;
        double cabe = HakaiRegra.travaDoHakaiMenor(p, alvo, danoPedido);
        boolean aviso = com.dragonminez.champions.combat.DanoAviso.cortou(danoPedido, cabe);
        double[] efetivos = KitsRegras.golpesNaTrava(golpes, cabe);
        // Hits are spaced by the configured interval, so three hits at 10 ticks are due at offsets
        // 0, 10 and 20, the first landing on the next tick.
        for (int i = 0; i < efetivos.length; i++) {
            double dano = efetivos[i];
            // Cada golpe sai espaçado pelo intervalo configurado.
            depois((long) i * v.hakaiIntervaloTicks, () -> {
                // Hits still pending when the target dies are skipped.
                if (!alvo.m_6084_()) return;
                // Com a trava cortando, mede a vida antes e depois para avisar o dano real.
                java.math.BigDecimal antes = aviso ? vidaAgora(alvo) : null;
                golpeHakai(p, alvo, dano, chefe);
                if (antes != null) {
                    com.dragonminez.champions.combat.DanoAviso.limitado(p, antes.subtract(vidaAgora(alvo)));
                }
                com.dragonminez.champions.caminho.visual.destruicao.DestruicaoVisualServidor.hakai(alvo);
                // Sem o visual da destruição ligado, partículas simples no lugar.
                if (!com.dragonminez.champions.caminho.visual.destruicao.DestruicaoVisualConfig.get()
                        .liga("hakai")) {
                    ServerLevel lvl = (ServerLevel) alvo.m_9236_();
                    lvl.m_8767_(ParticleTypes.f_123799_, alvo.m_20185_(),
                            alvo.m_20186_() + alvo.m_20206_() / 2.0, alvo.m_20189_(), 25, 0.4, 0.6, 0.4, 0.02);
                }
                alvo.m_9236_().m_5594_(null, alvo.m_20183_(), SoundEvents.f_12558_, SoundSource.PLAYERS, 0.8f, 1.4f);
            });
        }
        // Success is reported at once, even though the hits land on later ticks.
        return "caminho.kits.hakai.usou";
    }

    /** Vida atual, exata quando houver; zero se não der para ler. */
    private static java.math.BigDecimal vidaAgora(LivingEntity e) {
        // Reads the exact value when the target has exact health, otherwise the plain health
        // floored at 0; any runtime failure yields zero.
        try {
            return com.dragonminez.common.numeric.ChampionsExactHealthService.isExact(e)
                    ? com.dragonminez.common.numeric.ChampionsExactHealthService.current(e)
                    : java.math.BigDecimal.valueOf(Math.max(0f, e.m_21223_()));
        } catch (RuntimeException ex) {
            return java.math.BigDecimal.ZERO;
        }
    }

    /**
     * Aplica um único golpe do Hakai: pelo dano quando configurado (luta de saga, vida exata ou vida
     * comum), ou direto na vida.
     */
    static void golpeHakai(ServerPlayer p, LivingEntity alvo, double dano, boolean chefe) {
        // Chooses one of four paths: straight onto health when hakaiPeloDano is off, the saga cap
        // when the target has exact health and is in a capped saga, exact damage, or plain damage.
        KitsConfig.Valores cfg = KitsConfig.get();
        if (!cfg.hakaiPeloDano) {
            golpeHakaiDireto(p, alvo, dano, chefe);
            return;
        }

        // Every damage path below attributes the hit to the player.
        net.minecraft.world.damagesource.DamageSource src = p.m_269291_().m_269075_(p);
        String saga = com.dragonminez.common.numeric.ChampionsExactHealthService.isExact(alvo)
                ? lutaDeSaga(alvo, cfg) : null;
        if (saga != null) {
            golpeHakaiSaga(p, alvo, dano, chefe, saga, src, cfg);
            return;
        }

        // Exact health: danoHakai gives the share to remove, and a non-positive share does
        // nothing. The boss bar fraction is read before the hit so completarBarra can compare
        // against it, and each hit carries a new random id.
        if (com.dragonminez.common.numeric.ChampionsExactHealthService.isExact(alvo)) {
            java.math.BigDecimal teto = com.dragonminez.common.numeric.ChampionsExactHealthService.maximum(alvo);
            java.math.BigDecimal atual = com.dragonminez.common.numeric.ChampionsExactHealthService.current(alvo);
            java.math.BigDecimal cota = KitsRegras.danoHakai(atual, teto, dano, chefe);
            if (cota.signum() <= 0) return;
            var corpo = BossesGancho.corpo(alvo) ? BossesServico.doCorpo(alvo) : null;
            double fracaoAnterior = barra(corpo);
            boolean aplicou = com.dragonminez.common.numeric.ChampionsExactHealthService
                    .damageExactLife(p, alvo, cota, src, java.util.UUID.randomUUID(), HABILIDADE_HAKAI);
            // A barra do chefe só anda quando o golpe foi aplicado de fato.
            if (aplicou && corpo != null) HakaiRegra.completarBarra(p, corpo, fracaoAnterior, dano);
            if (aplicou) alvo.m_6598_(p);
            return;
        }

        // Vida comum: sem sobra, o golpe mata pelo dano; senão, fixa a vida restante.
        double dMax = KitsRegras.vidaDepoisHakai(alvo.m_21223_(), alvo.m_21233_(), dano, chefe);
        if (dMax <= 0) {
            alvo.m_6469_(src, Float.MAX_VALUE);
            return;
        }
        ChampionsDuelBossGuard.setDamageHealth(alvo, src, (float) dMax);
        alvo.m_6598_(p);
    }

    // ---- HAKAI DA SAGA: o teto de DANO ----

    /** Teto de dano do Hakai por luta de saga. */
    static final HakaiTeto HAKAI_TETO = new HakaiTeto();

    /** Relógio de parede usado pelo teto da saga. */
    static java.util.function.LongSupplier RELOGIO_PAREDE = System::currentTimeMillis;

    /** Último aviso por jogador, em ms de parede. */
    private static final Map<UUID, Long> AVISO_TETO = new HashMap<>();

    /** Avisa do teto e de quando ele volta, no máximo a cada dois segundos por jogador. */
    static void avisarTeto(ServerPlayer p, long voltaEmMs, long agora) {
        // Throttled by wall-clock time per player: a warning at 10000 ms hides another at 11500
        // ms, and one at 12000 ms shows again.
        Long ultimo = AVISO_TETO.get(p.m_20148_());
        if (ultimo != null && agora - ultimo < 2_000L) return;
        AVISO_TETO.put(p.m_20148_(), agora);
        p.m_5661_(Component.m_237110_("caminho.kits.hakai.teto", KitsRegras.segundosAviso(voltaEmMs)), true);
    }

    /**
     * Um golpe na luta da saga: aplica só a fração que cabe no teto da janela; o que passa do teto
     * vira um golpe comum e um aviso.
     */
    static void golpeHakaiSaga(ServerPlayer p, LivingEntity alvo, double dano, boolean chefe,
                               String chaveSaga, net.minecraft.world.damagesource.DamageSource src,
                               KitsConfig.Valores v) {
        // Wall-clock time measures the cap window; pulsoSaga splits the hit into the fraction that
        // still fits in the window and a flag telling whether anything was cut.
        long agora = RELOGIO_PAREDE.getAsLong();
        long janela = KitsRegras.janelaSagaMs(v);
        KitsRegras.PulsoSaga pulso = KitsRegras.pulsoSaga(dano,
                HAKAI_TETO.livre(chaveSaga, agora, KitsRegras.tetoSaga(v), janela));

        boolean acertou = false;
        // Only a fraction that fits is applied as exact damage, as the share danoHakai computes.
        if (pulso.fracao() > 0) {
            java.math.BigDecimal cotaDec = KitsRegras.danoHakai(
                    com.dragonminez.common.numeric.ChampionsExactHealthService.current(alvo),
                    com.dragonminez.common.numeric.ChampionsExactHealthService.maximum(alvo),
                    pulso.fracao(), chefe);
            if (cotaDec.signum() > 0) {
                acertou = com.dragonminez.common.numeric.ChampionsExactHealthService
                        .damageExactLife(p, alvo, cotaDec, src, java.util.UUID.randomUUID(), HABILIDADE_HAKAI);
            }
            // Só consome o teto o golpe que foi aplicado.
            if (acertou) HAKAI_TETO.consumir(chaveSaga, agora, pulso.fracao(), janela);
        }

        // Any cut part becomes a single ordinary melee hit plus a throttled warning about when the
        // cap frees up, even when some of the hit was applied.
        if (pulso.cortado()) {
            // O excedente bate como golpe comum, sem o Hakai.
            golpeNormal(p, alvo, src);
            avisarTeto(p, HAKAI_TETO.voltaEmMs(chaveSaga, agora, janela), agora);
        }
        if (acertou) alvo.m_6598_(p);
    }

    /** Golpe corpo a corpo comum, sem Hakai, no dano exato. */
    private static void golpeNormal(ServerPlayer p, LivingEntity alvo, net.minecraft.world.damagesource.DamageSource src) {
        // Uses the player's exact melee damage; missing stats, a missing or non-positive value, or
        // a dead target skip the hit, and the "_golpe" suffix tells it apart from Hakai hits.
        com.dragonminez.common.stats.StatsData stats = com.dragonminez.common.stats.StatsProvider.get(
                com.dragonminez.common.stats.StatsCapability.INSTANCE, p).orElse(null);
        java.math.BigDecimal soco = stats == null ? null : stats.getMeleeDamageExact();
        if (soco == null || soco.signum() <= 0 || !alvo.m_6084_()) return;
        com.dragonminez.common.numeric.ChampionsExactHealthService.damage(
                p, alvo, soco, src, true, java.util.UUID.randomUUID(), HABILIDADE_HAKAI + "_golpe");
    }

    /** Chave da luta de saga com teto a que o corpo pertence, ou {@code null} fora dela. */
    static String lutaDeSaga(LivingEntity alvo, KitsConfig.Valores v) {
        // Without configured sagas the lookup is skipped; a runtime or linkage error in the fight
        // service also yields null, which counts as outside a saga.
        if (v == null || v.hakaiSagas == null || v.hakaiSagas.isEmpty()) return null;
        try {
            return BossFightService.lutaDoCorpo(alvo, nome -> KitsRegras.sagaComTeto(v, nome));
        } catch (RuntimeException | LinkageError e) {
            return null;
        }
    }

    static String tipoDe(Entity e) {
        // Registry id as text; a null entity or unregistered type gives an empty string; the
        // result is what imuneAoHakai checks.
        net.minecraft.resources.ResourceLocation rl = e == null ? null : ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_());
        return rl == null ? "" : rl.toString();
    }

    /** A barra de vida do chefe do evento, em fração. */
    static double barra(com.dragonminez.champions.bosses.servidor.EventoBoss ev) {
        // Clamped to [0, 1], so 250 of 1000 gives 0.25; a null event or non-positive max gives 0.
        return ev != null && ev.vidaMax > 0 ? Math.max(0, Math.min(1, ev.vida / ev.vidaMax)) : 0;
    }

    /** Golpe do Hakai direto na vida, exata ou comum, sem passar pelo dano. */
    static void golpeHakaiDireto(ServerPlayer p, LivingEntity alvo, double dano, boolean chefe) {
        // For exact health, the remaining value is computed in doubles and zero or less kills;
        // otherwise it is rounded to two decimals and never raised above the current value, so
        // 120.456 becomes 120.46 unless the current is 120.45, which then stays.
        if (com.dragonminez.common.numeric.ChampionsExactHealthService.isExact(alvo)) {
            java.math.BigDecimal teto = com.dragonminez.common.numeric.ChampionsExactHealthService.maximum(alvo);
            java.math.BigDecimal vida = com.dragonminez.common.numeric.ChampionsExactHealthService.current(alvo);
            double vidaDepois = KitsRegras.vidaDepoisHakai(vida.doubleValue(), teto.doubleValue(), dano, chefe);
            if (vidaDepois <= 0) {
                alvo.m_6469_(p.m_269291_().m_269075_(p), Float.MAX_VALUE);
                return;
            }
            com.dragonminez.common.numeric.ChampionsExactHealthService.setCurrent(
                    alvo, java.math.BigDecimal.valueOf(vidaDepois).setScale(2, java.math.RoundingMode.HALF_UP).min(vida));
        } else {
            double vidaDepois = KitsRegras.vidaDepoisHakai(alvo.m_21223_(), alvo.m_21233_(), dano, chefe);
            if (vidaDepois <= 0) {
                alvo.m_6469_(p.m_269291_().m_269075_(p), Float.MAX_VALUE);
                return;
            }
            alvo.m_21153_((float) vidaDepois);
        }
        alvo.m_6598_(p);
    }

    // ---------------- Passo Angelical ----------------

    private static String passo(ServerPlayer p, KitsConfig.Valores v) {
        // Tries points along the full look direction, vertical part included, from the configured
        // distance down to 1 in steps of 0.5 (8 gives 15 candidates), and takes the first where
        // the player's shifted box is free of collisions.
        Vec3 olhar = p.m_20154_().m_82541_();
        Vec3 dest = null;
        for (double d = v.passoDistancia; d >= 1.0; d -= 0.5) {
            Vec3 cand = p.m_20182_().m_82549_(olhar.m_82490_(d));
            if (p.m_9236_().m_45756_(p, p.m_20191_().m_82383_(cand.m_82546_(p.m_20182_())))) { dest = cand; break; }
        }
        // With no free spot, the step is refused before any charge.
        if (dest == null) return "caminho.kits.sem_espaco";
        String em = cobrar(p, "passo_angelical", v.passoRecarga, v.passoKi);
        if (em != null) return em;
        fx(p, ParticleTypes.f_123810_, SoundEvents.f_11852_, 15);
        // Posição lida antes do teleporte, para o visual saber de onde saiu.
        Vec3 de = p.m_20182_();
        p.m_6021_(dest.f_82479_, dest.f_82480_, dest.f_82481_);
        p.f_19789_ = 0;
        fx(p, ParticleTypes.f_123810_, SoundEvents.f_11852_, 15);
        AnjoVisualRede.passo(p, de, p.m_20182_());
        return "caminho.kits.passo.usou";
    }

    // ---------------- Julgamento Angelical ----------------

    /** Fase 1: abre a guarda, não anula nada ainda. */
    private static String julgamento(ServerPlayer p, KitsConfig.Valores v) {
        String em = cobrar(p, "julgamento_angelical", v.julgamentoRecarga, v.julgamentoKi);
        if (em != null) return em;
        // The guard deadline is in ticks: 1.5 s cast at tick 1000 gives 1030; recasting replaces
        // the previous deadline.
        GUARDA_ATE.put(p.m_20148_(), tickServidor + Math.round(v.julgamentoGuarda * 20));
        fx(p, ParticleTypes.f_123809_, SoundEvents.f_11736_, 20);
        AnjoVisualRede.guarda(p);
        return "caminho.kits.julgamento.guarda";
    }

    /** Fase 2: o próprio golpe vira o veredicto. */
    private static void julgar(ServerPlayer p, LivingEntity agressor, boolean pessoa) {
        // julgamento picks the side from whether the striker is a player and whether it is a boss.
        KitsConfig.Valores v = KitsConfig.get();
        boolean chefe = ehChefe(agressor);
        KitsRegras.Julgamento lado = KitsRegras.julgamento(pessoa, chefe);
        switch (lado) {
            case POSTURA -> {
                // Dano de postura proporcional à postura máxima do agressor.
                try {
                    // Posture damage is the striker's max posture times julgamentoPostura, so 200
                    // × 0.25 gives 50; a missing or non-positive max applies none.
                    java.math.BigDecimal posturaMax = com.dragonminez.common.numeric.ChampionsPostureService.maximum(agressor);
                    if (posturaMax != null && posturaMax.signum() > 0) {
                        com.dragonminez.common.numeric.ChampionsPostureService.applyPostureDamage(p, agressor,
                                posturaMax.multiply(java.math.BigDecimal.valueOf(v.julgamentoPostura)),
                                java.util.UUID.randomUUID(),
                                com.dragonminez.common.numeric.ChampionsPostureService.SourceType.UNKNOWN);
                    }
                } catch (RuntimeException e) {
                    // Postura ilegível: o golpe segue anulado, só sem o dano de postura.
                }
            }
            // The stun lasts julgamentoTicks from the config.
            case ATORDOA -> atordoar(agressor, KitsRegras.julgamentoTicks(v), v);
            default -> { /* o golpe já foi cancelado */ }
        }
        fx(p, ParticleTypes.f_123747_, SoundEvents.f_11668_, 1);
        AnjoVisualRede.sentenca(p, agressor, pessoa);
        p.m_5661_(Component.m_237115_("caminho.kits.julgamento.anulou"), true);
    }

    /** Atordoa um não jogador: stun real quando configurado, senão efeitos vanilla de lentidão. */
    static void atordoar(LivingEntity alvo, int ticks, KitsConfig.Valores v) {
        // Players, a null target and non-positive durations are skipped.
        if (alvo == null || alvo instanceof Player || ticks <= 0) return;
        // Without the real stun, three vanilla effects at amplifier 9 are applied for the same
        // duration.
        if (!v.julgamentoStunReal) {
            // Fallback: sem o efeito real, ao menos congela o alvo pelos efeitos vanilla.
            alvo.m_7292_(new MobEffectInstance(MobEffects.f_19597_, ticks, 9, false, true));
            alvo.m_7292_(new MobEffectInstance(MobEffects.f_19613_, ticks, 9, false, true));
            alvo.m_7292_(new MobEffectInstance(MobEffects.f_19599_, ticks, 9, false, true));
            return;
        }
        // Interrompe o combo em curso antes de atordoar.
        if (alvo instanceof DBSagasEntity saiyan && saiyan.isComboing()) saiyan.interruptCombo();
        // The real stun effect is applied after any combo in progress is interrupted.
        alvo.m_7292_(new MobEffectInstance(MainEffects.STUN.get(), ticks, 0, false, false, true));
        // Zera o movimento horizontal e qualquer subida.
        alvo.m_20334_(0, Math.min(alvo.m_20184_().f_82480_, 0), 0);
        alvo.f_19864_ = true;
    }

    // ---------------- Barreira Kai ----------------

    private static String barreira(ServerPlayer p, KitsConfig.Valores v) {
        // Stats are required because the barrier's health comes from the owner's current Ki
        // damage.
        StatsData d = StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
        if (d == null) return "caminho.kits.bloqueado";
        String em = cobrar(p, "barreira_kai", v.barreiraRecarga, v.barreiraKi);
        if (em != null) return em;
        // A vida da barreira vem do dano de Ki atual do dono.
        double vida = KitsRegras.barreiraVida(v, d.getKiDamage());
        // The centre is fixed at the cast position, so the owner's later movement does not move
        // the barrier; expiry is now plus seconds × 20 ticks.
        BARREIRAS.put(p.m_20148_(), new Barreira(p.m_20148_(), p.m_9236_().m_46472_(), p.m_20182_(),
                tickServidor + Math.round(v.barreiraDuracao * 20), vida));
        fx(p, ParticleTypes.f_123810_, SoundEvents.f_11739_, 30);
        // The visual gets the same duration in milliseconds: seconds × 1000.
        com.dragonminez.champions.caminho.visual.KaiVisualRede.barreira((ServerLevel) p.m_9236_(),
                p.m_20148_(), p.m_20182_(), v.barreiraRaio, Math.round(v.barreiraDuracao * 1000));
        return "caminho.kits.barreira.usou";
    }

    // ---------------- Cura Kai ----------------

    private static String cura(ServerPlayer p, KitsConfig.Valores v) {
        // Heals the aimed allied server player other than the caster, otherwise the caster; Ki and
        // cooldown are paid before the channel starts.
        ServerPlayer alvo = mirado(p, v.curaAlcance, e -> e instanceof ServerPlayer sp && sp != p && aliado(p, sp)) instanceof ServerPlayer sp ? sp : p;
        String em = cobrar(p, "cura_kai", v.curaRecarga, v.curaKi);
        if (em != null) return em;
        Vec3 origem = p.m_20182_();
        // The channel lasts seconds × 20 ticks, so 3 s is 60 ticks with particles at 0, 10, … 50.
        long dur = Math.round(v.curaCanal * 20);
        com.dragonminez.champions.caminho.visual.KaiVisualRede.cura(alvo, dur * 50L);
        for (long t = 0; t < dur; t += 10) {
            depois(t, () -> ((ServerLevel) p.m_9236_()).m_8767_(ParticleTypes.f_123748_,
                    alvo.m_20185_(), alvo.m_20186_() + 1, alvo.m_20189_(), 6, 0.4, 0.6, 0.4, 0));
        }
        // At the end, both must be alive, the caster must have moved at most one block (squared
        // distance ≤ 1), and the target must be within range plus 4; otherwise the channel stops
        // with the Ki and cooldown already spent.
        depois(dur, () -> {
            if (!p.m_6084_() || !alvo.m_6084_() || p.m_20182_().m_82557_(origem) > 1.0 || alvo.m_20280_(p) > (v.curaAlcance + 4) * (v.curaAlcance + 4)) {
                // Quem se moveu, morreu ou se afastou demais interrompe o canal.
                p.m_5661_(Component.m_237115_("caminho.kits.cura.interrompida"), true);
                return;
            }
            // The heal fraction is the PvP one when either side was in a PvP exchange recently.
            double frac = KitsRegras.curaFracao(v, emPvp(alvo, v) || emPvp(p, v));
            curarFracao(alvo, frac);
            fx(alvo, ParticleTypes.f_123767_, SoundEvents.f_12275_, 25);
            com.dragonminez.champions.caminho.visual.KaiVisualRede.curaPulso(alvo);
        });
        return "caminho.kits.cura.canalizando";
    }

    // ============================ utilitários ============================

    static boolean sucesso(String msg) {
        // Success is read from the key suffix, so a new success message must end in one of these
        // three; null fails.
        return msg != null && (msg.endsWith(".usou") || msg.endsWith(".guarda") || msg.endsWith(".canalizando"));
    }

    static void avisar(ServerPlayer p, String item, String msg) {
        // Remaining cooldown is shown in seconds with one decimal, so 2350 ms shows as 2.4;
        // String.format uses the default locale for the decimal mark.
        long resta = RECARGAS.restanteMs(p.m_20148_(), item, agoraMs());
        p.m_5661_(Component.m_237110_(msg, Component.m_237115_("caminho.kits.item." + item),
                String.format("%.1f", resta / 1000.0)), true);
    }

    /** Executa na virada do tick X, contado no servidor (ver {@link #AGENDA}). */
    static void depois(long ticks, Runnable acao) {
        // Negative delays are treated as 0; see tick for when a delay actually fires.
        AGENDA.add(new Agendado(tickServidor + Math.max(0, ticks), acao));
    }

    /** Entidade viva que o jogador mira até o alcance e que passa no filtro. */
    static LivingEntity mirado(ServerPlayer p, double alcance, Predicate<Entity> filtro) {
        // Casts along the look direction up to the range; the search box is the player's box
        // stretched along the look and grown by 1, the player itself is excluded, and the result
        // must be living.
        Vec3 olho = p.m_146892_();
        Vec3 fim = olho.m_82549_(p.m_20154_().m_82490_(alcance));
        EntityHitResult acerto = ProjectileUtil.m_37287_(p, olho, fim,
                p.m_20191_().m_82369_(p.m_20154_().m_82490_(alcance)).m_82400_(1.0),
                e -> e != p && !e.m_5833_() && filtro.test(e), alcance * alcance);
        return acerto != null && acerto.m_82443_() instanceof LivingEntity le ? le : null;
    }

    /** Custo em proporção do Ki máximo; custo zero sempre passa. */
    static boolean pagarKi(ServerPlayer p, double fracao) {
        // The cost is a fraction of max Ki, so 0.2 of 5000 removes 1000; missing stats or energy
        // values refuse, and podePagar decides whether the current Ki covers it.
        if (fracao <= 0) return true;
        StatsData d = StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
        if (d == null) return false;
        java.math.BigDecimal totalExato = d.getMaxEnergyExact();
        java.math.BigDecimal actualExato = d.getResources().getCurrentEnergyExact();
        if (totalExato == null || actualExato == null) return false;
        if (!KitsRegras.podePagar(actualExato.doubleValue(), totalExato.doubleValue(), fracao)) return false;
        // Tira a parcela do total, no valor exato.
        d.getResources().removeEnergyExact(totalExato.multiply(java.math.BigDecimal.valueOf(fracao)));
        return true;
    }

    /** Cura uma fração da vida máxima, no valor exato quando houver. */
    static void curarFracao(LivingEntity e, double perc) {
        // Exact health adds max × perc capped at the max; plain health is healed by the same
        // amount through the entity's own heal call.
        if (com.dragonminez.common.numeric.ChampionsExactHealthService.isExact(e)) {
            java.math.BigDecimal teto = com.dragonminez.common.numeric.ChampionsExactHealthService.maximum(e);
            com.dragonminez.common.numeric.ChampionsExactHealthService.setCurrent(e,
                    com.dragonminez.common.numeric.ChampionsExactHealthService.current(e)
                            .add(teto.multiply(java.math.BigDecimal.valueOf(perc))).min(teto));
        } else {
            e.m_5634_((float) (e.m_21233_() * perc));
        }
    }

    /**
     * Fixa a vida na fração pedida, entre 1% e 100%.
     * Exata para vida decimal; vida comum para as demais entidades.
     */
    static void definirVidaFracao(LivingEntity e, double fracao) {
        // The fraction is clamped to [0.01, 1], so 0.005 becomes 0.01; exact health becomes max ×
        // f rounded to two decimals.
        double f = Math.max(0.01, Math.min(1.0, fracao));
        if (com.dragonminez.common.numeric.ChampionsExactHealthService.isExact(e)) {
            com.dragonminez.common.numeric.ChampionsExactHealthService.setCurrent(e,
                    com.dragonminez.common.numeric.ChampionsExactHealthService.maximum(e)
                            .multiply(java.math.BigDecimal.valueOf(f))
                            .setScale(2, java.math.RoundingMode.HALF_UP));
        } else {
            e.m_21153_((float) (e.m_21233_() * f));
        }
    }

    static boolean emCombate(ServerPlayer p, KitsConfig.Valores v) {
        // In combat when either of the two recorded combat timestamps lies within the configured
        // seconds × 20 ticks and its paired entity is present.
        int ticks = (int) Math.round(v.bencaoCombateSegundos * 20);
        return (p.f_19797_ - p.m_21213_() < ticks && p.m_21188_() != null)
                || (p.f_19797_ - p.m_21215_() < ticks && p.m_21214_() != null);
    }

    static boolean emPvp(LivingEntity e, KitsConfig.Valores v) {
        // Same window logic as emCombate, but only counts when the paired entity is a player.
        int ticks = (int) Math.round(v.janelaPvpSegundos * 20);
        return (e.m_21188_() instanceof Player && e.f_19797_ - e.m_21213_() < ticks)
                || (e.m_21214_() instanceof Player && e.f_19797_ - e.m_21215_() < ticks);
    }

    /** Mesmo time, ou, sem times, ninguém bateu no outro nos últimos segundos. */
    static boolean aliado(ServerPlayer p, ServerPlayer outro) {
        // Players both on teams follow the team rule; otherwise (including when only one has a
        // team) they are allies unless one hurt the other within the PvP window.
        if (p == outro) return true;
        if (p.m_5647_() != null && outro.m_5647_() != null) return p.m_7307_(outro);
        int ticks = (int) Math.round(KitsConfig.get().janelaPvpSegundos * 20);
        return !((p.m_21188_() == outro && p.f_19797_ - p.m_21213_() < ticks)
                || (outro.m_21188_() == p && outro.f_19797_ - outro.m_21213_() < ticks));
    }

    /**
     * Any runtime failure in the boss check counts as not a boss.
     */
    static boolean ehChefe(LivingEntity e) {
        try {
            return com.dragonminez.champions.artefatos.ArtefatosCombate.ehChefe(e);
        } catch (RuntimeException ex) {
            return false;
        }
    }

    /**
     * Any runtime failure in the fauna check counts as not fauna.
     */
    static boolean ehFauna(LivingEntity e) {
        try {
            return com.dragonminez.champions.fauna.espaco.FaunaEspacoEntidades.ehFauna(e);
        } catch (RuntimeException ex) {
            return false;
        }
    }

    /** Inimigo de fenda, pelos dados persistentes, pelas tags e pelo caminho do id do tipo. */
    static boolean ehFenda(LivingEntity e) {
        // inimigoFenda gets the config, a key lookup on the persistent data, the entity's tags and
        // the path of the type id (null when unregistered).
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_());
        net.minecraft.nbt.CompoundTag data = e.getPersistentData();
        return KitsRegras.inimigoFenda(KitsConfig.get(), data::m_128441_, e.m_19880_(),
                id == null ? null : id.m_135815_());
    }

    /**
     * Particles at mid-height and one sound; nothing happens outside a server level.
     */
    private static void fx(LivingEntity e, net.minecraft.core.particles.ParticleOptions p, net.minecraft.sounds.SoundEvent som, int n) {
        if (e.m_9236_() instanceof ServerLevel lvl) {
            lvl.m_8767_(p, e.m_20185_(), e.m_20186_() + e.m_20206_() / 2.0, e.m_20189_(), n, 0.4, 0.6, 0.4, 0.05);
            lvl.m_5594_(null, e.m_20183_(), som, SoundSource.PLAYERS, 0.8f, 1.2f);
        }
    }

    // ---------------- comandos ----------------

    @SubscribeEvent
    public static void comandos(RegisterCommandsEvent event) {
        // /caminhokit usar needs permission level 2 and acts on the executing player; it always
        // sends avisar's message and returns 1 only on success.
        event.getDispatcher().register(Commands.m_82127_("caminhokit")
                .then(Commands.m_82127_("usar").requires(s -> s.m_6761_(2))
                        .then(Commands.m_82129_("item", StringArgumentType.word())
                                .suggests((c, b) -> {
                                    // The suggestions list the five active items; the sphere is
                                    // not among them.
                                    for (String s : List.of("hakai_menor", "passo_angelical", "julgamento_angelical", "barreira_kai", "cura_kai")) b.suggest(s);
                                    return b.buildFuture();
                                })
                                .executes(c -> {
                                    ServerPlayer p = c.getSource().m_81375_();
                                    String item = StringArgumentType.getString(c, "item");
                                    String msg = usar(p, item);
                                    avisar(p, item, msg);
                                    return sucesso(msg) ? 1 : 0;
                                })))
                .then(Commands.m_82127_("estado")
                        .executes(c -> {
                            // estado is open to any source; it prints the path and whether the
                            // core is available, then one line per item the player holds, using
                            // the third column of ITENS.
                            ServerPlayer p = c.getSource().m_81375_();
                            c.getSource().m_288197_(() -> Component.m_237110_("caminho.kits.estado.caminho",
                                    String.valueOf(CaminhoNucleoPorta.caminho(p)),
                                    CaminhoNucleoPorta.disponivel() ? "ok" : "-"), false);
                            for (String[] it : KitsRegras.ITENS) {
                                if (KitsCaminho.tem(p, it[2])) {
                                    c.getSource().m_288197_(() -> Component.m_237115_("caminho.kits.item." + it[2]), false);
                                }
                            }
                            return 1;
                        }))
                .then(Commands.m_82127_("recarregar").requires(s -> s.m_6761_(2))
                        .executes(c -> {
                            // recarregar needs permission level 2; it reloads the config, looks up
                            // the core again and reports how many config errors were found.
                            KitsConfig.carregar();
                            CaminhoNucleoPorta.reprocurar();
                            c.getSource().m_288197_(() -> Component.m_237110_("caminho.kits.recarregado",
                                    KitsConfig.erros().size()), true);
                            return 1;
                        })));
    }
}
