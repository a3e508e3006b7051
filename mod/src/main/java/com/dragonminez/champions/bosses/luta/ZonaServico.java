/*
 * Keeps public zones around boss events and uses them to cancel attacks between players, block
 * breaking, block placing, bucket use and explosion damage to blocks. Open zones live in a
 * volatile array that writers replace whole under the class lock, so event handlers read a
 * snapshot without locking. sincronizar runs on the server tick at most once per second and on
 * every phase change. Each run reads the "zona" config, computes each event's window with
 * ZonaRegras.janela, opens, replaces or closes the matching zone, and updates its flags. Server
 * start wires the listeners, and server stop clears all state.
 */
package com.dragonminez.champions.bosses.luta;

import com.dbchampions.core.api.ChampionsCombatTagApi;
import com.dbchampions.core.api.ChampionsDuelApi;
import com.dragonminez.champions.api.event.ChampionsExactDamageEvent;
import com.dragonminez.champions.bosses.BossesChave;
import com.dragonminez.champions.bosses.comum.BossCategoria;
import com.dragonminez.champions.bosses.config.BossesConfig;
import com.dragonminez.champions.bosses.config.PontosPublicos;
import com.dragonminez.champions.bosses.servidor.BossesServico;
import com.dragonminez.champions.bosses.servidor.EventoBoss;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.player.FillBucketEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Zonas públicas dos eventos de boss: mantém as zonas abertas em sincronia com as fases
 * dos eventos e aplica trégua, proibição de construir e de quebrar blocos dentro delas.
 * Tudo só age com a chave dos bosses ({@link BossesChave}) ligada.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ZonaServico {

    private ZonaServico() {
    }

    /**
     * Shared empty array, also passed to toArray as the type hint; when every zone closes, abertas
     * goes back to this instance.
     */
    private static final ZonaPublica[] NENHUMA = new ZonaPublica[0];
    /** Prefixo do id da zona do anel de um boss universal. */
    public static final String ANEL = "fenda:";

    /** Zonas abertas; o array é trocado inteiro para leitura sem trava. */
    private static volatile ZonaPublica[] abertas = NENHUMA;
    /** Zonas abertas por este serviço, por id do evento. */
    private static final Map<String, ZonaPublica> DE_EVENTO = new HashMap<>();

    /**
     * Replaced whole on each sync or abrir, so readers get either the old or the new set of
     * values, never a mix.
     */
    private static volatile ZonaRegras.Ajustes ajustes = new ZonaRegras.Ajustes();
    /**
     * Wall-clock time before which tique skips syncing; 0 lets the first tick sync at once.
     */
    private static long proximaMs;
    /**
     * parou never resets this, so the phase listener is added once per run even if the server
     * starts again.
     */
    private static boolean ouvindo;

    // -------- arena --------

    /** Substitui a zona de mesmo id (se houver) pela nova. */
    public static synchronized void abrir(ZonaPublica z) {
        if (z == null) return;
        // Reloads the config here as well, so ajustes is current for zones opened before the next
        // sync.
        ajustes = ZonaRegras.Ajustes.de(BossesConfig.secao("zona"));
        // The zone with the same id is dropped and the new one goes last, so [A, B, C] opened with
        // B' becomes [A, C, B']; em returns the first match, so this order decides overlaps.
        List<ZonaPublica> lista = new ArrayList<>(abertas.length + 1);
        for (ZonaPublica outra : abertas) {
            if (!outra.id.equals(z.id)) lista.add(outra);
        }
        lista.add(z);
        abertas = lista.toArray(NENHUMA);
    }

    public static void fechar(String id) {
        // The closed zone is captured inside the lock, but EstadoCaido is notified only after the
        // lock is released.
        ZonaPublica fechada = null;
        synchronized (ZonaServico.class) {
            // A null id or an empty set returns without notifying EstadoCaido.
            if (id == null || abertas.length == 0) return;
            List<ZonaPublica> lista = new ArrayList<>(abertas.length);
            for (ZonaPublica z : abertas) {
                if (z.id.equals(id)) fechada = z;
                else lista.add(z);
            }
            abertas = lista.isEmpty() ? NENHUMA : lista.toArray(NENHUMA);
        }
        if (fechada != null) EstadoCaido.zonaFechou(fechada);
    }

    /** Zona que cobre este ponto (ordem de abertura), ou null. */
    public static ZonaPublica em(ResourceKey<Level> dim, Vec3 p) {
        // Reads the volatile field once, so the length check and the search use the same snapshot.
        ZonaPublica[] a = abertas;
        if (a.length == 0 || p == null) return null;
        return em(a, dim, p.f_82479_, p.f_82480_, p.f_82481_);
    }

    public static ZonaPublica em(ResourceKey<Level> dim, double x, double y, double z) {
        ZonaPublica[] a = abertas;
        if (a.length == 0) return null;
        return em(a, dim, x, y, z);
    }

    /**
     * Zones are tested in array order, and the first zone containing the point wins.
     */
    private static ZonaPublica em(ZonaPublica[] a, ResourceKey<Level> dim, double x, double y, double z) {
        for (ZonaPublica z2 : a) {
            if (z2.contem(dim, x, y, z)) return z2;
        }
        return null;
    }

    public static boolean temAberta() {
        return abertas.length > 0;
    }

    public static ZonaPublica porId(String id) {
        if (id == null) return null;
        for (ZonaPublica z : abertas) {
            if (z.id.equals(id)) return z;
        }
        return null;
    }

    /** Trégua da zona do evento, procurando também a zona do anel com o mesmo id. */
    public static boolean tregua(String id) {
        // A universal event "x" has no zone "x", so the second lookup finds its ring zone
        // "fenda:x".
        ZonaPublica z = porId(id);
        if (z == null) z = porId(ANEL + id);
        return z != null && z.tregua;
    }

    public static ZonaRegras.Ajustes ajustes() {
        return ajustes;
    }

    // -------- negações --------

    public static boolean semQuebra(Level lvl, BlockPos pos) {
        ZonaPublica[] a = abertas;
        if (a.length == 0 || lvl == null || pos == null) return false;
        // The check uses the block centre: pos (3, 64, -2) is tested at (3.5, 64.5, -1.5).
        return semQuebraEm(lvl.m_46472_(), pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5);
    }

    static boolean semQuebraEm(ResourceKey<Level> dim, double x, double y, double z) {
        for (ZonaPublica z2 : abertas) {
            if (z2.semQuebraDeBloco && z2.contem(dim, x, y, z)) return true;
        }
        return false;
    }

    private static boolean semConstruir(Level lvl, BlockPos pos) {
        ZonaPublica[] a = abertas;
        if (a.length == 0 || lvl == null || pos == null) return false;
        return semConstruirEm(lvl.m_46472_(), pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5);
    }

    static boolean semConstruirEm(ResourceKey<Level> dim, double x, double y, double z) {
        for (ZonaPublica z2 : abertas) {
            if (z2.semConstruir && z2.contem(dim, x, y, z)) return true;
        }
        return false;
    }

    /** Combate negado: algum dos dois está caído ou a trégua da zona barra o ataque. */
    public static boolean negaCombate(Entity fonte, Entity alvo) {
        // Nothing to deny when no zone is open and EstadoCaido reports no downed state, or when
        // there is no source, or when the source level's m_5776_ check is true.
        if ((abertas.length == 0 && EstadoCaido.semQueda()) || fonte == null || fonte.m_9236_().m_5776_()) {
            return false;
        }
        // A downed attacker or target blocks combat even outside any zone.
        if (EstadoCaido.semAgir(fonte) || EstadoCaido.semAgir(alvo)) return true;
        return abertas.length > 0 && negaEntre(fonte, alvo);
    }

    public static boolean negaEntre(Entity fonte, Entity alvo) {
        // Only hits on server players can be denied; other targets always pass.
        if (abertas.length == 0 || !(alvo instanceof ServerPlayer vitima)) return false;
        // A victim that EstadoCaido reports as executing can always be hit.
        if (EstadoCaido.executando(vitima)) return false;
        // Damage from an owned entity with a known owner is charged to that owner, so pets follow
        // the same truce rules.
        Entity responsavel = fonte instanceof OwnableEntity dono && dono.m_269323_() != null
                ? dono.m_269323_() : fonte;
        // Hits from non-players and self-damage are never denied.
        if (!(responsavel instanceof ServerPlayer atacante) || atacante == vitima) return false;
        boolean alvoNaZona = emTregua(vitima);
        boolean atacanteNaZona = emTregua(atacante);
        // Leaves early before the core lookups. For example, with the victim in a truce zone, not
        // dueling, and marcadoSemImunidade on, a tagged victim gives !true || !true = false and
        // the hit is allowed; an untagged victim gives true and the hit is denied.
        if (!alvoNaZona && !atacanteNaZona) return false;
        return ZonaRegras.treguaNega(alvoNaZona, atacanteNaZona, marcado(vitima), mesmoDuelo(atacante, vitima), ajustes);
    }

    /**
     * Only zones with the truce flag count, tested at the player's own coordinates.
     */
    private static boolean emTregua(ServerPlayer p) {
        ResourceKey<Level> dim = p.m_9236_().m_46472_();
        for (ZonaPublica z : abertas) {
            if (z.tregua && z.contem(dim, p.m_20185_(), p.m_20186_(), p.m_20189_())) return true;
        }
        return false;
    }

    /** Sem o core disponível o jogador conta como não marcado. */
    public static boolean marcado(ServerPlayer p) {
        try {
            return ChampionsCombatTagApi.isTagged(p.m_20148_());
        } catch (RuntimeException | LinkageError semCore) {
            return false;
        }
    }

    private static boolean mesmoDuelo(ServerPlayer atacante, ServerPlayer vitima) {
        try {
            // True only when both players are reported as duel participants; without the core this
            // is false.
            return ChampionsDuelApi.isParticipant(atacante.m_20149_())
                    && ChampionsDuelApi.isParticipant(vitima.m_20149_());
        } catch (RuntimeException | LinkageError semCore) {
            return false;
        }
    }

    // -------- forge --------

    @SubscribeEvent
    public static void iniciou(ServerStartedEvent e) {
        // INFO and ESQUECER are handed over on every start, but the phase listener is added only
        // once.
        BossesServico.zona(INFO);
        BossesConfig.aoRecarregar(ESQUECER);
        if (ouvindo) return;
        ouvindo = true;
        BossesServico.ouvir((ev, de, para) -> {
            // Sincroniza já na troca de fase, sem esperar o próximo tique.
            if (BossesChave.ligada()) sincronizar(System.currentTimeMillis());
        });
    }

    @SubscribeEvent
    public static void parou(ServerStoppedEvent e) {
        // Clears under the lock so no abrir runs halfway; proximaMs = 0 makes the next tick sync,
        // and ZonaReserva can register its resolver again.
        synchronized (ZonaServico.class) {
            abertas = NENHUMA;
            DE_EVENTO.clear();
        }
        proximaMs = 0;
        ZonaReserva.parou();
    }

    @SubscribeEvent
    public static void tique(TickEvent.ServerTickEvent e) {
        // While the key is off, each tick closes this service's zones until DE_EVENTO is empty;
        // zones opened by others through abrir stay open.
        if (!BossesChave.ligada()) {
            if (!DE_EVENTO.isEmpty()) fecharDeEvento();
            return;
        }
        if (e.phase != TickEvent.Phase.END) return;
        long agora = System.currentTimeMillis();
        // Throttle: a sync at 10_000 sets the next one to 11_000, so a tick at 10_950 is skipped.
        if (agora < proximaMs) return;
        proximaMs = agora + 1_000L;
        sincronizar(agora);
    }

    private static void fecharDeEvento() {
        for (String id : new ArrayList<>(DE_EVENTO.keySet())) fechar(id);
        DE_EVENTO.clear();
    }

    static void sincronizar(long agora) {
        // Reloads the config on every pass; garantir registers the reserve resolver at most once
        // per session.
        ZonaRegras.Ajustes a = ZonaRegras.Ajustes.de(BossesConfig.secao("zona"));
        ajustes = a;
        ZonaReserva.garantir(a);
        // Ids of events whose window is open in this pass; any tracked id missing from it is
        // closed at the end.
        Map<String, Boolean> vivos = new HashMap<>();
        for (EventoBoss ev : BossesServico.eventos()) {
            // Events missing a level or a centre are skipped, so any zone they had gets closed
            // below.
            if (ev == null || ev.nivel == null || ev.centro == null) continue;
            ZonaRegras.Janela j = ZonaRegras.janela(
                    ev.categoria, ev.fase, ev.faseInicioMs, ev.faseFimMs, agora, a
            );
            // Universal: só atualiza as ressalvas da zona do anel, se ela estiver aberta.
            if (ev.categoria == BossCategoria.UNIVERSAL) {
                // Universal events never get a zone here; only an already-open ring zone has its
                // flags set, and it is always marked semChao.
                ZonaPublica anel = porId(ANEL + ev.id);
                if (anel != null) {
                    anel.semChao = true;
                    anel.tregua = j.tregua();
                    anel.quedaEmVezDeMorte = j.queda();
                }
                continue;
            }
            // A closed window leaves the id out of vivos, which closes its zone below.
            if (!j.aberta()) continue;
            vivos.put(ev.id, true);
            double raio = a.raioMundial;
            ev.raioZona = (float) raio;
            ZonaPublica z = DE_EVENTO.get(ev.id);
            // A change of radius, centre or dimension makes a new zone that carries over the
            // recorded quedas; abrir replaces the old zone by id.
            if (z == null || z.raio != raio
                    || !z.centro.equals(ev.centro) || !z.dim.equals(ev.nivel.m_46472_())) {
                ZonaPublica nova = new ZonaPublica(ev.id, ev.nivel.m_46472_(), ev.centro, raio);
                if (z != null) nova.quedas.putAll(z.quedas); // mantém as quedas já registradas
                z = nova;
                DE_EVENTO.put(ev.id, z);
                abrir(z);
            }
            // Flags are written on the live object every pass, so window changes apply without
            // reopening the zone.
            z.tregua = j.tregua();
            z.semConstruir = j.semConstruir();
            z.semQuebraDeBloco = j.semQuebra();
            z.quedaEmVezDeMorte = j.queda();
        }
        if (DE_EVENTO.isEmpty()) return;
        // Iterates over a copy because entries are removed inside the loop.
        for (String id : new ArrayList<>(DE_EVENTO.keySet())) {
            if (!vivos.containsKey(id)) {
                DE_EVENTO.remove(id);
                fechar(id);
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void ataque(LivingAttackEvent e) {
        if (abertas.length == 0) return; // nenhuma zona aberta
        if (negaEntre(e.getSource().m_7639_(), e.getEntity())) e.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void danoExato(ChampionsExactDamageEvent e) {
        if (abertas.length == 0) return;
        if (negaEntre(e.attacker(), e.target())) e.setCanceled(true);
    }

    private static boolean admin(Entity e) {
        // Players that pass both the m_20310_(2) and m_7500_ checks are exempt from the block
        // rules.
        return e instanceof Player p && p.m_20310_(2) && p.m_7500_();
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void quebrar(BlockEvent.BreakEvent e) {
        if (abertas.length == 0 || admin(e.getPlayer()) || !(e.getLevel() instanceof Level lvl)) return;
        // Breaking is denied in zones that forbid breaking and in zones that forbid building.
        if (semQuebra(lvl, e.getPos()) || semConstruir(lvl, e.getPos())) e.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void colocar(BlockEvent.EntityPlaceEvent e) {
        if (abertas.length == 0 || admin(e.getEntity()) || !(e.getLevel() instanceof Level lvl)) return;
        if (semConstruir(lvl, e.getPos())) e.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void balde(FillBucketEvent e) {
        if (abertas.length == 0 || admin(e.getEntity())) return;
        HitResult alvo = e.getTarget();
        // Only buckets aimed at a block are checked, and the check uses the targeted block's
        // position.
        if (alvo instanceof BlockHitResult b && alvo.m_6662_() == HitResult.Type.BLOCK
                && semConstruir(e.getLevel(), b.m_82425_())) {
            e.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void explosao(ExplosionEvent.Detonate e) {
        if (abertas.length == 0) return;
        Level lvl = e.getLevel();
        // The explosion still goes off; only protected blocks are removed from its list of
        // affected blocks.
        e.getAffectedBlocks().removeIf(p -> semQuebra(lvl, p));
    }

    /** Informações da zona entregues ao serviço de bosses. */
    static final BossesServico.ZonaInfo INFO = new BossesServico.ZonaInfo() {
        // Gives BossesServico each event's truce through the id and ring lookup, and passes player
        // actions to Carona.
        @Override
        public boolean tregua(EventoBoss ev) {
            return ZonaServico.tregua(ev.id);
        }

        @Override
        public String[] acao(ServerPlayer p, EventoBoss ev) {
            return Carona.acao(p, ev);
        }
    };

    /** Esquece os pontos públicos ao recarregar a config. */
    private static final Runnable ESQUECER = PontosPublicos::esquecer;
}
