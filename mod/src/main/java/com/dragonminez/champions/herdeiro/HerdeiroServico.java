/*
 * Runs the server side of the herdeiro feature as static Forge event handlers. On server start it
 * loads config and saved data. It keeps a per-player Cache of the current posto and node levels,
 * refreshed once a second, and sooner for players HerdeiroPorta reports as changed. That cache
 * decides which herdeiro techniques a player holds and what nivel, tem and usar return. Combat
 * events are routed by posto to EfeitosDestruicao, EfeitosAnjo and EfeitosCriacao: modificar
 * reshapes damage before it lands, and golpe reacts after it is dealt. Turning the config off
 * strips the techniques and clears all effect state once.
 */
package com.dragonminez.champions.herdeiro;

import com.dragonminez.champions.api.HerdeiroApi;
import com.dragonminez.champions.api.event.ChampionsDamageCommittedEvent;
import com.dragonminez.champions.api.event.ChampionsExactDamageEvent;
import com.dragonminez.champions.api.ranqueada.ChampionsRanqueadaApi;
import com.dragonminez.champions.herdeiro.servidor.EfeitosAnjo;
import com.dragonminez.champions.herdeiro.servidor.EfeitosCriacao;
import com.dragonminez.champions.herdeiro.servidor.EfeitosDestruicao;
import com.dragonminez.champions.herdeiro.servidor.HerdeiroAlvos;
import com.dragonminez.champions.herdeiro.servidor.HerdeiroCampos;
import com.dragonminez.champions.herdeiro.servidor.HerdeiroLog;
import com.dragonminez.champions.herdeiro.servidor.HerdeiroPo;
import com.dragonminez.common.init.entities.ki.AbstractKiProjectile;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.ProgressionSyncS2C;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.stats.StatsData;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class HerdeiroServico {

    private HerdeiroServico() {
    }

    /**
     * Set in subiu and nulled in parando, so rodando() tells whether a server session is live. It
     * is volatile so other threads see the change.
     */
    private static volatile MinecraftServer servidor;

    public static MinecraftServer servidor() {
        return servidor;
    }

    /**
     * Shared cooldown table: cobrar starts entries, usar checks them, avisar reads what remains,
     * and tick prunes it once a minute.
     */
    public static final HerdeiroRegras.Recargas RECARGAS = new HerdeiroRegras.Recargas();
    /**
     * Immutable snapshot of one player's posto (empty string when there is none) and a copy of
     * their node levels. Record equality lets sincronizar compare the old and new snapshots to
     * detect a change.
     */
    private record Cache(String posto, Map<String, Integer> nos) {
    }

    /**
     * Keyed by player UUID and only filled for players with an account. Its emptiness serves as a
     * cheap "nobody to handle" check in algum, algumVivoOuHerdeiro, curado and the minute pass of
     * tick.
     */
    private static final Map<UUID, Cache> CACHE = new ConcurrentHashMap<>();

    // Jogadores cujo posto mudou e que devem ser sincronizados no próximo tick
    private static final Set<UUID> ACORDAR = ConcurrentHashMap.newKeySet();

    /**
     * Millisecond deadlines for the one-second, five-second and one-minute passes in tick. They
     * start at 0, so the first tick runs every pass, and only tick touches them.
     */
    private static long proximaConsulta;
    private static long proximoSalvar;
    private static long proximaMarca;
    /**
     * Starts true so that, if the config is already off on the first tick, desligarTudo still runs
     * once. subiu overwrites it with the config value, which skips that cleanup when the feature
     * was off from the start.
     */
    private static volatile boolean estavaAtivo = true;

    @SubscribeEvent
    public static void subiu(ServerStartingEvent event) {
        // The server is stored first so rodando() is true before loading. Config is loaded before
        // HerdeiroPorta.procurar and data loading, which run after it.
        servidor = event.getServer();
        HerdeiroConfig.carregar();
        HerdeiroPorta.procurar();

        // Each posto change reported by HerdeiroPorta queues the UUID, so tick resyncs that player
        // on the next tick instead of waiting for the one-second pass.
        HerdeiroPorta.aoMudar(ACORDAR::add);
        HerdeiroDados.carregar(event.getServer().m_129843_(LevelResource.f_78182_));
        estavaAtivo = HerdeiroConfig.ativo();
    }

    @SubscribeEvent
    public static void parando(ServerStoppingEvent event) {
        // Data is saved before anything is cleared. The effect modules and the cache are then
        // emptied so nothing carries over into the next server session.
        HerdeiroDados.salvarAgora();
        servidor = null;
        HerdeiroCampos.limpar(event.getServer());
        EfeitosDestruicao.limpar();
        EfeitosAnjo.limpar();
        EfeitosCriacao.limpar();
        HerdeiroPo.limpar();
        CACHE.clear();
        ACORDAR.clear();
    }

    public static boolean rodando() {
        return servidor != null;
    }

    @SubscribeEvent
    public static void entrou(PlayerEvent.PlayerLoggedInEvent event) {
        // A player logging in while the feature is off loses any herdeiro techniques silently
        // (carregado false). Otherwise primeira=true forces the state packet to be sent.
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        if (!HerdeiroConfig.ativo()) {
            retirarTodas(sp, false);
            return;
        }
        sincronizar(sp, System.currentTimeMillis(), true);
    }

    @SubscribeEvent
    public static void saiu(PlayerEvent.PlayerLoggedOutEvent event) {
        // Only in-memory state is dropped here; the player's account in HerdeiroDados stays and is
        // reloaded by the next sincronizar.
        UUID id = event.getEntity().m_20148_();
        CACHE.remove(id);
        EfeitosDestruicao.saiu(id);
        EfeitosAnjo.saiu(id);
        EfeitosCriacao.saiu(id);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Runs once per tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        // Edge-triggered: the first tick after the config turns off runs desligarTudo, and later
        // ticks just return while it stays off.
        if (!HerdeiroConfig.ativo()) {
            if (estavaAtivo) {
                estavaAtivo = false;
                desligarTudo(server);
            }
            return;
        }
        estavaAtivo = true;
        HerdeiroCampos.tick(server);

        long agora = System.currentTimeMillis();
        if (agora >= proximaConsulta) {
            proximaConsulta = agora + 1000L;
            for (ServerPlayer sp : server.m_6846_().m_11314_()) {
                // Each player is synced inside its own try, so one failing player is logged and
                // the rest of the pass still runs.
                try {
                    sincronizar(sp, agora, false);
                } catch (RuntimeException | LinkageError erro) {
                    HerdeiroLog.uma("sincronizar", erro);
                }
            }
            try {
                EfeitosDestruicao.porSegundo(server, agora);
                EfeitosAnjo.porSegundo(server, agora);
                EfeitosCriacao.porSegundo(server, agora);
            } catch (RuntimeException | LinkageError erro) {
                HerdeiroLog.uma("porSegundo", erro);
            }
            // The full pass above already synced everyone online, so queued wake-ups are redundant
            // and are dropped.
            ACORDAR.clear();

            // Once a minute: data is marked dirty while anyone is cached, and expired cooldowns
            // are pruned.
            if (agora >= proximaMarca) {
                proximaMarca = agora + 60_000L;
                if (!CACHE.isEmpty()) HerdeiroDados.marcar();
                RECARGAS.podar(agora);
            }
        } else if (!ACORDAR.isEmpty()) {
            // Only queued players are synced between full passes. The set is copied, and only that
            // copy is removed afterwards, so UUIDs added during the loop survive for the next
            // tick. Queued players who are offline are simply dropped.
            Set<UUID> lote = Set.copyOf(ACORDAR);
            for (UUID id : lote) {
                ServerPlayer sp = server.m_6846_().m_11259_(id);
                if (sp != null) {
                    try {
                        sincronizar(sp, agora, false);
                    } catch (RuntimeException | LinkageError erro) {
                        HerdeiroLog.uma("acordar", erro);
                    }
                }
            }
            ACORDAR.removeAll(lote);
        }

        // Runs on every active tick whichever branch ran above, saving at most every five seconds
        // and only if HerdeiroDados is dirty.
        if (agora >= proximoSalvar) {
            proximoSalvar = agora + 5_000L;
            HerdeiroDados.salvarSeSujo();
        }
    }

    /**
     * Unlike parando, this strips techniques with a message (carregado true) and leaves ACORDAR as
     * it is.
     */
    private static void desligarTudo(MinecraftServer server) {
        for (ServerPlayer sp : server.m_6846_().m_11314_()) retirarTodas(sp, true);
        HerdeiroCampos.limpar(server);
        EfeitosDestruicao.limpar();
        EfeitosAnjo.limpar();
        EfeitosCriacao.limpar();
        HerdeiroPo.limpar();
        CACHE.clear();
    }

    public static void sincronizar(ServerPlayer player, long agora, boolean primeira) {
        UUID id = player.m_20148_();
        HerdeiroPorta.Posto posto = HerdeiroPorta.posto(id);
        // A player holding a posto gets an account through conta; otherwise only an existing one
        // is looked up, so players who never had a posto create no data.
        HerdeiroDados.Conta conta = posto.tem() ? HerdeiroDados.conta(id) : HerdeiroDados.existente(id);

        if (conta == null) {

            // No account: a player who was cached before loses the cache entry and all herdeiro
            // techniques, and an uncached one is left alone.
            if (CACHE.remove(id) != null) retirarTodas(player, true);
            return;
        }

        HerdeiroConfig.Valores cfg = HerdeiroConfig.get();
        // atualizar returns change flags that drive the messages below; mudou also marks the data
        // dirty for the next save.
        HerdeiroDados.Mudanca mud = HerdeiroDados.atualizar(conta, posto, agora, cfg.economia);
        if (mud.mudou) HerdeiroDados.marcar();

        // A null conta.posto becomes "" so Cache.posto is never null. A missing tree gives an
        // empty node map, so nivel returns 0 for every node.
        String arvoreRef = conta.posto == null ? "" : conta.posto;
        HerdeiroDados.Arvore arv = conta.arvore(arvoreRef);
        Cache novo = new Cache(arvoreRef,
                arv == null ? Map.of() : Map.copyOf(arv.s.nos));
        Cache antigo = CACHE.put(id, novo);

        boolean tecnicas = sincronizarTecnicas(player, novo);

        // coroou takes precedence over acordou, and its message already includes disponivel, which
        // is why the epifania message below is suppressed when coroou is set. dormiu is reported
        // on its own, naming mud.arvore rather than the current tree.
        if (mud.coroou) {
            player.m_5661_(Component.m_237110_("ensinamentos.srv.coroado",
                    Component.m_237115_("ensinamentos.arvore." + arvoreRef),
                    HerdeiroDados.disponivel(arv, cfg.economia)), false);
        } else if (mud.acordou) {
            player.m_5661_(Component.m_237110_("ensinamentos.srv.acordou",
                    Component.m_237115_("ensinamentos.arvore." + arvoreRef)), false);
        }
        if (mud.dormiu) {
            player.m_5661_(Component.m_237110_("ensinamentos.srv.dorme",
                    Component.m_237115_("ensinamentos.arvore." + mud.arvore)), false);
        }
        if (mud.novas > 0 && !mud.coroou) {
            player.m_5661_(Component.m_237110_("ensinamentos.srv.epifania",
                    mud.novas, HerdeiroDados.disponivel(arv, cfg.economia)), false);
        }

        // The state is pushed on first login, on data change, when there was no previous cache,
        // when the snapshot differs, or when techniques changed. It is only sent if the player has
        // a posto or at least one crowned tree; a player with neither gets no packet even on
        // login.
        boolean manda = primeira || mud.mudou || antigo == null
                || !antigo.equals(novo) || tecnicas;

        if (manda && (!arvoreRef.isEmpty() || hasCoroada(conta))) {
            HerdeiroRede.mandarEstado(player, false);
        }
    }

    /**
     * True as soon as any tree of the account has s.coroado set; false for an account with no
     * trees.
     */
    private static boolean hasCoroada(HerdeiroDados.Conta conta) {
        for (HerdeiroDados.Arvore esta : conta.arvores.values()) {
            if (esta.s.coroado) return true;
        }
        return false;
    }

    /**
     * Brings personal techniques in line with the cache and returns whether any changed. A
     * technique is deserved only if its node still resolves, is enabled, belongs to the cached
     * posto's tree and has level 1 or more. For example, with posto "anjo" a destruicao node at
     * level 2 is not deserved and is removed if held. Nodes already in the right state are
     * skipped, so repeated calls change nothing. One progression packet covers all changes.
     */
    static boolean sincronizarTecnicas(ServerPlayer player, Cache cache) {
        StatsData sd = HerdeiroAlvos.stats(player);
        // Players without a created character are left untouched and count as no change.
        if (sd == null || !sd.getStatus().isHasCreatedCharacter()) return false;
        boolean mexeu = false;
        for (HerdeiroArvore.No no : HerdeiroArvore.todosSempre()) {
            if (!no.tecnica()) continue;
            boolean merece = HerdeiroArvore.no(no.id()) != null
                    && HerdeiroConfig.noAtivo(no.id())
                    && cache.posto.equals(no.arvore())
                    && cache.nos.getOrDefault(no.id(), 0) >= 1;
            if (merece == sd.getTechniques().hasPersonalTechnique(no.tecnicaId())) continue;
            if (merece) sd.getTechniques().unlockTechnique(HerdeiroTecnicas.tecnica(no));
            else sd.getTechniques().removeTechnique(no.tecnicaId());
            mexeu = true;
            player.m_5661_(Component.m_237110_(merece
                            ? "ensinamentos.srv.tecnica.ganhou" : "ensinamentos.srv.tecnica.perdeu",
                    Component.m_237115_("technique.dragonminez." + no.tecnicaId())), false);
        }
        if (mexeu) NetworkHandler.sendToTrackingEntityAndSelf(
                new ProgressionSyncS2C(player), player);
        return mexeu;
    }

    public static void retirarTodas(ServerPlayer player, boolean carregado) {
        StatsData sd = HerdeiroAlvos.stats(player);
        if (sd == null) return;
        boolean mexeu = false;
        for (HerdeiroArvore.No no : HerdeiroArvore.todosSempre()) {
            if (no.tecnica() && sd.getTechniques().hasPersonalTechnique(no.tecnicaId())) {
                sd.getTechniques().removeTechnique(no.tecnicaId());
                mexeu = true;
            }
        }
        if (mexeu) {
            NetworkHandler.sendToTrackingEntityAndSelf(new ProgressionSyncS2C(player), player);
            if (carregado) player.m_5661_(
                    Component.m_237115_("ensinamentos.srv.tecnicas_sairam"), false);
        }
    }

    /**
     * Syncs immediately instead of waiting for tick; primeira is false, so a packet only goes out
     * if something changed.
     */
    public static void agora(ServerPlayer player) {
        sincronizar(player, System.currentTimeMillis(), false);
    }

    /**
     * Reads only the cache, so it can lag the saved data until the next sync. It returns "" for a
     * null or uncached player.
     */
    public static String posto(ServerPlayer player) {
        Cache cache = player == null ? null : CACHE.get(player.m_20148_());
        return cache == null ? "" : cache.posto;
    }

    public static boolean herdeiro(ServerPlayer player) {
        return !posto(player).isEmpty();
    }

    /**
     * Returns 0 unless the player is cached with a non-empty posto, the node exists, belongs to
     * that posto's tree and is enabled, and the player is neither noEmbate nor naRanqueada.
     * Otherwise it returns the cached level, or 0 if the node is absent from the map.
     */
    public static int nivel(ServerPlayer player, String noId) {
        if (player == null) return 0;
        Cache cache = CACHE.get(player.m_20148_());
        if (cache == null || cache.posto.isEmpty()) return 0;
        HerdeiroArvore.No no = HerdeiroArvore.no(noId);
        if (no == null || !cache.posto.equals(no.arvore())
                || !HerdeiroConfig.noAtivo(noId)) return 0;
        if (noEmbate(player)) return 0;
        if (naRanqueada(player)) return 0;
        return cache.nos.getOrDefault(noId, 0);
    }

    public static boolean noEmbate(ServerPlayer player) {
        // Only applies when embateSemArvore is on. A failing or absent API counts as not in an
        // embate.
        if (player == null || !HerdeiroConfig.get().embateSemArvore) return false;
        try {
            return HerdeiroApi.emEmbate(player.m_20148_());
        } catch (RuntimeException | LinkageError erro) {
            return false;
        }
    }

    public static boolean naRanqueada(ServerPlayer player) {
        if (player == null) return false;
        // A failing or absent ranqueada API counts as not ranqueada, so nodes stay usable.
        try {
            return ChampionsRanqueadaApi.semEnsinamentos(player.m_20148_());
        } catch (RuntimeException | LinkageError erro) {
            return false;
        }
    }

    public static boolean tem(ServerPlayer player, String noId) {
        return nivel(player, noId) >= 1;
    }

    public static boolean algum() {
        return !CACHE.isEmpty();
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void projetilSaiu(EntityJoinLevelEvent event) {
        if (event.getLevel().m_5776_()) return;
        if (event.getEntity() instanceof AbstractKiProjectile proj) {
            String tec = proj.getTechniqueId();
            if (tec == null || !tec.startsWith("herdeiro_")) return;
            HerdeiroArvore.No no = HerdeiroArvore.daTecnica(tec);
            if (no == null) return;
            event.setCanceled(true);
            if (proj.m_19749_() instanceof ServerPlayer sp && HerdeiroConfig.ativo()) {
                String resultado;
                try {
                    // An exception here is reported to the player as the "falhou" reason instead
                    // of escaping the event.
                    resultado = usar(sp, no.id());
                } catch (RuntimeException | LinkageError erro) {
                    HerdeiroLog.uma("usar." + no.id(), erro);
                    resultado = "falhou";
                }
                if (!"ok".equals(resultado)) avisar(sp, no.id(), resultado);
            }
            return;
        }
        // Other living entities are handed to HerdeiroAlvos and HerdeiroPo for their checks as
        // they join.
        if (event.getEntity() instanceof LivingEntity mob) {
            if (mob.m_20068_()) HerdeiroAlvos.conferirGravidade(mob);
            if (mob instanceof Mob mobVivo && mobVivo.m_21525_()) {
                HerdeiroPo.conferir(mobVivo);
            }
        }
    }

    /**
     * Returns "ok" or a reason key that avisar turns into "ensinamentos.srv.<reason>". Checks run
     * in this order: node is a technique, embate, ranqueada, level, cooldown, ki. Ki is only
     * checked here; cobrar is what deducts it and starts the cooldown.
     */
    public static String usar(ServerPlayer player, String noId) {
        HerdeiroArvore.No no = HerdeiroArvore.no(noId);
        if (no == null || !no.tecnica()) return "bloqueado";
        if (noEmbate(player)) return "embate";
        if (naRanqueada(player)) return "ranqueada";
        if (nivel(player, noId) < 1) return "bloqueado";
        long agora = System.currentTimeMillis();

        // a_translado while a return point exists skips the cooldown and ki checks and goes
        // straight to EfeitosAnjo.
        if ("a_translado".equals(noId)
                && EfeitosAnjo.temPontoVolta(player)) {
            String r = EfeitosAnjo.usar(player, noId);
            return r == null ? "ok" : r;
        }

        if (!RECARGAS.pronta(player.m_20148_(), noId, agora)) return "recarga";
        if (!HerdeiroAlvos.temKi(player, HerdeiroRegrasCombate.ki(noId, HerdeiroConfig.get())))
            return "sem_ki";
        // Any tree other than destruicao and anjo is handled by EfeitosCriacao. A null result from
        // an effect means success.
        String regra = switch (no.arvore()) {
            case "destruicao" -> EfeitosDestruicao.usar(player, noId);
            case "anjo" -> EfeitosAnjo.usar(player, noId);
            default -> EfeitosCriacao.usar(player, noId);
        };
        return regra == null ? "ok" : regra;
    }

    public static boolean cobrar(ServerPlayer player, String noId) {
        HerdeiroConfig.Valores cfg = HerdeiroConfig.get();
        // Ki is paid first; if payment fails it returns false and no cooldown starts. On success
        // the cooldown is started and mirrored into the DMZ cooldown without a packet.
        if (!HerdeiroAlvos.pagarKi(player, HerdeiroRegrasCombate.ki(noId, cfg))) return false;
        double recarga = HerdeiroRegrasCombate.recarga(noId, cfg);
        RECARGAS.iniciar(player.m_20148_(), noId, System.currentTimeMillis(), recarga);
        recargaDmz(player, noId, recarga, false);
        return true;
    }

    /**
     * Writes the cooldown under "TechniqueCooldown_herdeiro_" + noId. Zero or negative seconds
     * clear it to 0; otherwise seconds are converted to ticks at the current tps from
     * HerdeiroCampos. push decides whether a progression packet is sent now.
     */
    public static void recargaDmz(ServerPlayer player, String noId, double segundos, boolean push) {
        StatsData sd = HerdeiroAlvos.stats(player);
        if (sd == null) return;
        sd.getCooldowns().setCooldown("TechniqueCooldown_herdeiro_" + noId,
                segundos <= 0.0 ? 0
                        : HerdeiroRegras.ticksDmz(segundos, HerdeiroCampos.tps()));
        if (push) NetworkHandler.sendToTrackingEntityAndSelf(new ProgressionSyncS2C(player), player);
    }

    static void avisar(ServerPlayer player, String noId, String motivo) {

        // The displayed cooldown is set to the time left, or to 0.5 s when none remains: 2300 ms
        // left gives 2.3 s, and a "sem_ki" failure with no cooldown gives 0.5 s. Unlike the other
        // messages here, this one passes true as the second argument.
        long faltam = RECARGAS.restanteMs(player.m_20148_(), noId, System.currentTimeMillis());
        recargaDmz(player, noId, faltam > 0L ? faltam / 1000.0 : 0.5, false);
        player.m_5661_(Component.m_237110_("ensinamentos.srv." + motivo,
                Component.m_237115_("technique.dragonminez.herdeiro_" + noId),
                HerdeiroNumeros.seg(faltam / 1000.0)), true);
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void confirmado(ChampionsDamageCommittedEvent event) {
        if (!HerdeiroConfig.ativo()) return;
        if (event.getTarget() == null || event.getTarget().m_9236_().m_5776_()) return;
        try {
            // A null amount becomes 0.0, which golpe ignores.
            double dano = event.getAmount() == null ? 0.0 : event.getAmount().doubleValue();
            golpe(event.getAttacker(), event.getTarget(), dano,
                    event.getAbility(), event.getSource());
        } catch (RuntimeException | LinkageError erro) {
            HerdeiroLog.uma("confirmado", erro);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void danoVanilla(LivingDamageEvent event) {
        if (!HerdeiroConfig.ativo()) return;
        if (event.getEntity().m_9236_().m_5776_()) return;
        // Exact-health entities are skipped here and handled by confirmado instead.
        if (ChampionsExactHealthService.isExact(event.getEntity())) return;
        try {
            LivingEntity atacante = event.getSource().m_7639_() instanceof LivingEntity l ? l : null;
            golpe(atacante, event.getEntity(), event.getAmount(),
                    HerdeiroAlvos.danoEmAndamento(), event.getSource());
        } catch (RuntimeException | LinkageError erro) {
            HerdeiroLog.uma("danoVanilla", erro);
        }
    }

    private static void golpe(LivingEntity atacante, LivingEntity alvo, double dano,
                              String habilidade, DamageSource source) {
        // Written as !(dano > 0.0) so NaN is rejected along with zero and negatives.
        if (!(dano > 0.0)) return;
        if (atacante instanceof ServerPlayer sp) {
            // qualquerGolpe runs for every player attacker whatever their posto. propria is true
            // only for abilities whose id starts with "dragonminez:herdeiro_". In PvP both the
            // attacker block and the target block can run for the same hit.
            EfeitosDestruicao.qualquerGolpe(sp, alvo);
            String posto = posto(sp);
            if (!posto.isEmpty()) {
                boolean propria = habilidade != null
                        && habilidade.startsWith("dragonminez:herdeiro_");
                switch (posto) {
                    case "destruicao" -> EfeitosDestruicao.aoAcertar(sp, alvo, dano, propria);
                    case "anjo" -> EfeitosAnjo.aoAcertar(sp, alvo, propria);
                    case "criacao" -> EfeitosCriacao.aoAcertar(sp, alvo, propria);
                    default -> {}
                }
            }
        }
        if (alvo instanceof ServerPlayer sp) {
            EfeitosAnjo.aoApanharQualquer(sp, atacante, dano);
            String posto = posto(sp);
            if (!posto.isEmpty()) {
                // corpo is true when the direct entity of the source is the attacker itself, so a
                // hit delivered by another entity such as a projectile is not corpo.
                boolean corpo = source != null && atacante != null
                        && source.m_7640_() == atacante;
                switch (posto) {
                    case "destruicao" -> EfeitosDestruicao.aoApanhar(sp, atacante, corpo);
                    case "anjo" -> EfeitosAnjo.aoApanhar(sp, atacante, dano);
                    default -> {}
                }
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void antesDoDano(ChampionsExactDamageEvent event) {
        if (!HerdeiroConfig.ativo()) return;
        if (event.isCanceled()) return;
        if (event.target() == null || event.target().m_9236_().m_5776_()) return;
        if (event.amount() == null) return;
        try {
            double d = event.amount().doubleValue();
            double novo = modificar(event.attacker(), event.target(), d,
                    event.source(), event.ability());

            // A result of 0 or less, or NaN, cancels the damage. Differences under 1e-9 leave the
            // amount untouched rather than rewriting the BigDecimal.
            if (!(novo > 0.0)) {
                event.setCanceled(true);
            } else if (Math.abs(novo - d) > 1.0e-9) {
                event.setAmount(BigDecimal.valueOf(novo));
            }
        } catch (RuntimeException | LinkageError erro) {
            HerdeiroLog.uma("antesDoDano", erro);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void ferido(LivingHurtEvent event) {
        if (!HerdeiroConfig.ativo()) return;
        if (event.isCanceled()) return;
        if (event.getEntity().m_9236_().m_5776_()) return;
        if (ChampionsExactHealthService.isExact(event.getEntity())) return;
        try {
            LivingEntity atacante = event.getSource().m_7639_() instanceof LivingEntity l ? l : null;
            double dano = event.getAmount();
            double novo = modificar(atacante, event.getEntity(), dano,
                    event.getSource(), HerdeiroAlvos.danoEmAndamento());
            // Same cancel rule as antesDoDano on the float path, with a looser 1e-6 threshold. The
            // clamp keeps a huge double such as 1e40 at Float.MAX_VALUE instead of becoming
            // infinity when cast.
            if (!(novo > 0.0)) {
                event.setCanceled(true);
            } else if (Math.abs(novo - dano) > 1.0e-6) {
                event.setAmount((float) Math.min(Float.MAX_VALUE, novo));
            }
        } catch (RuntimeException | LinkageError erro) {
            HerdeiroLog.uma("ferido", erro);
        }
    }

    // Aplica os modificadores das árvores em sequência; 0 cancela o dano
    private static double modificar(LivingEntity atacante, LivingEntity alvo, double dano,
                                    DamageSource source, String habilidade) {
        // Order matters: the two checks that nullify damage return 0 first. Then destruicao
        // adjusts for the target, criacao adds the attacker's bonus, and anjo applies its changes.
        // The criacao shield runs last so it absorbs the final amount.
        long agora = System.currentTimeMillis();
        if (condenadoAnula(alvo, atacante)) return 0.0;
        if (EfeitosAnjo.anula(alvo, atacante, source, agora)) return 0.0;
        dano = EfeitosDestruicao.antesDoDano(alvo, dano, agora);
        dano = EfeitosCriacao.antesDoDanoBonus(atacante, alvo, dano, agora);
        dano = EfeitosAnjo.antesDoDano(alvo, atacante, dano, habilidade, agora);
        return EfeitosCriacao.antesDoDanoEscudo(alvo, dano, agora);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void atacado(LivingAttackEvent event) {
        if (!HerdeiroConfig.ativo()) return;
        if (event.getEntity().m_9236_().m_5776_()) return;
        // Returns early when nobody is cached and no HerdeiroCampos are alive, sparing every
        // attack the work below.
        if (!algumVivoOuHerdeiro()) return;
        try {
            Entity atacante = event.getSource().m_7639_();
            // A condemned party or EfeitosAnjo cancels the attack and returns. EfeitosDestruicao
            // is only asked when neither did.
            if (condenadoAnula(event.getEntity(),
                    atacante instanceof LivingEntity l ? l : null)
                    || EfeitosAnjo.ataque(event)) {
                event.setCanceled(true);
                return;
            }
            if (EfeitosDestruicao.ataque(event)) event.setCanceled(true);
        } catch (RuntimeException | LinkageError erro) {
            HerdeiroLog.uma("atacado", erro);
        }
    }

    private static boolean algumVivoOuHerdeiro() {
        return !CACHE.isEmpty() || HerdeiroCampos.vivos() > 0;
    }

    private static boolean condenadoAnula(LivingEntity vitima, LivingEntity atacante) {
        // With no HerdeiroPo entries alive, nothing is condemned. A condemned victim takes no
        // damage unless HerdeiroAlvos.matando() is set, and a condemned attacker deals none.
        if (HerdeiroPo.vivos() == 0) return false;
        if (HerdeiroPo.condenado(vitima) && !HerdeiroAlvos.matando()) return true;
        return atacante != null && HerdeiroPo.condenado(atacante);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void letal(LivingDeathEvent event) {
        if (!HerdeiroConfig.ativo()) return;
        if (!(event.getEntity() instanceof ServerPlayer alvo)) return;
        if (alvo.m_9236_().m_5776_()) return;
        if (!algumVivoOuHerdeiro()) return;
        try {
            // Only player deaths are considered. segundoSalva is only tried when geneseSalva did
            // not save the player, so at most one save is used per death.
            if (EfeitosCriacao.geneseSalva(alvo, event.getSource())
                    || EfeitosAnjo.segundoSalva(alvo, event.getSource())) {
                event.setCanceled(true);
            }
        } catch (RuntimeException | LinkageError erro) {
            HerdeiroLog.uma("letal", erro);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void morreu(LivingDeathEvent event) {
        if (!HerdeiroConfig.ativo()) return;
        if (event.getEntity().m_9236_().m_5776_()) return;
        // Player deaths are skipped; every other living death is passed to
        // EfeitosCriacao.morreuPerto.
        if (event.getEntity() instanceof ServerPlayer) return;
        try {
            EfeitosCriacao.morreuPerto(event.getEntity());
        } catch (RuntimeException | LinkageError erro) {
            HerdeiroLog.uma("morreu", erro);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void curado(LivingHealEvent event) {
        if (!HerdeiroConfig.ativo()) return;
        if (event.isCanceled()) return;
        if (!(event.getEntity() instanceof ServerPlayer alvo)) return;
        if (alvo.m_9236_().m_5776_()) return;
        // Only player heals count, and the call is skipped when nobody is cached.
        if (CACHE.isEmpty()) return;
        try {
            EfeitosCriacao.curaVanilla(alvo, event.getAmount());
        } catch (RuntimeException | LinkageError erro) {
            HerdeiroLog.uma("curado", erro);
        }
    }
}
