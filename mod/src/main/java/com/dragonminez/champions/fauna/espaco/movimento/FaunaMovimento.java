/*
 * Advances skill-driven movement for linked entities at the end of each server level tick in
 * space, then writes the results back to the entities. State lives per ServerLevel in a Nivel:
 * entity links, a celestial body cache, a reused Contexto and a cached loaded-area check. Each
 * pass prunes dead links, then runs each group once per sub-step and each loaded solo once per
 * sub-step, feeding each the spheres near its body. It then writes every remaining link. A
 * movement that throws loses its links, and all state is dropped when the server stops.
 */
package com.dragonminez.champions.fauna.espaco.movimento;

import com.dragonminez.champions.combat.ChampionsCombatClock;
import com.dragonminez.champions.cosmos.SpaceZeroGravity;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/** Driver de movimento de skill por entidade e grupo. Cada nivel tem seu
 *  proprio contexto e snapshot de esferas. Ao parar o servidor, todo o
 *  estado e limpo. */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class FaunaMovimento {

    private FaunaMovimento() {
    }

    private static final Logger LOG = LogUtils.getLogger();

    /** Entidades que querem ser avisadas apos cada escrita do movimento. */
    public interface Ouvinte {
        /**
         * Called after escrever has written position, velocity and rotation.
         */
        void movido(Corpo corpo, Movimento movimento);
    }

    private static final class Vinculo {
        final Entity e;
        final Movimento m;

        Vinculo(Entity e, Movimento m) {
            this.e = e;
            this.m = m;
        }
    }

    /** Consulta de area carregada com cache do ultimo chunk consultado. */
    static final class Area implements AreaCarregada {
        /**
         * Set by andar before each pass; carregada reads it.
         */
        ServerLevel level;
        final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        /**
         * Key of the last chunk asked about; MIN_VALUE marks the cache as empty, and andar resets
         * it each tick so a chunk's loaded state is checked again.
         */
        long ultima = Long.MIN_VALUE;
        boolean resposta;

        @Override
        public boolean carregada(double x, double z) {
            if (!Double.isFinite(x) || !Double.isFinite(z)) {
                return false;
            }
            // Floors to block coordinates, then shifts by 4 to chunk coordinates; points in the
            // same chunk reuse the previous answer, and the query is made at y 0.
            int bx = (int) Math.floor(x);
            int bz = (int) Math.floor(z);
            long k = ChunkPos.m_45589_(bx >> 4, bz >> 4);
            if (k == ultima) {
                return resposta;
            }
            pos.m_122178_(bx, 0, bz);
            resposta = level.m_143340_(pos);
            ultima = k;
            return resposta;
        }
    }

    private static final class Nivel {
        /**
         * Insertion-ordered, so solos are stepped and all links are written in the order entities
         * were linked.
         */
        final Map<Entity, Vinculo> vinculos = new LinkedHashMap<>();
        final CorposCelestes corpos = new CorposCelestes();
        final Contexto ctx = new Contexto();
        final Area area = new Area();
        /**
         * One body per group, taken from the first member met in vinculos; rebuilt each tick.
         */
        final IdentityHashMap<Movimento.Grupo, Corpo> grupos = new IdentityHashMap<>();
        final List<Movimento.Grupo> gLista = new ArrayList<>();
        final List<Corpo> gCorpo = new ArrayList<>();
        final List<Vinculo> solos = new ArrayList<>();
        /**
         * Moving average of sub-steps per tick, starting at 1.
         */
        double mediaPassos = 1.0;
    }

    private static final Map<ServerLevel, Nivel> NIVEIS = new IdentityHashMap<>();
    /**
     * Only this class can set it and it is never reset, so at most one failure is logged.
     */
    private static boolean avisouErro;

    public static void vincular(Entity e, Movimento m) {
        // Only entities on a server level are tracked; linking an entity again replaces its
        // earlier movement.
        if (e == null || m == null || !(e.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        NIVEIS.computeIfAbsent(level, l -> new Nivel()).vinculos.put(e, new Vinculo(e, m));
    }

    public static void desvincular(Entity e) {
        if (e == null || !(e.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        Nivel n = NIVEIS.get(level);
        if (n != null) {
            n.vinculos.remove(e);
        }
    }

    /** Movimento vinculado a entidade, ou null. */
    public static Movimento movimento(Entity e) {
        // Null when the entity is not on a server level, its level has no state or it is not
        // linked.
        if (e == null || !(e.m_9236_() instanceof ServerLevel level)) {
            return null;
        }
        Nivel n = NIVEIS.get(level);
        Vinculo v = n == null ? null : n.vinculos.get(e);
        return v == null ? null : v.m;
    }

    public static int vinculados() {
        int q = 0;
        for (Nivel n : NIVEIS.values()) {
            q += n.vinculos.size();
        }
        return q;
    }

    /**
     * Clears each level's body cache before dropping the map.
     */
    public static void limpar() {
        for (Nivel n : NIVEIS.values()) {
            n.corpos.limpar();
        }
        NIVEIS.clear();
    }

    public static Contexto contexto(ServerLevel level) {
        Nivel n = NIVEIS.get(level);
        return n == null ? null : n.ctx;
    }

    public static Esferas corpos(ServerLevel level, double x, double y, double z) {
        // Creates the level's state if it is absent, even when no entity is linked.
        Nivel n = NIVEIS.computeIfAbsent(level, l -> new Nivel());
        return n.corpos.lista(x, y, z, ChampionsCombatClock.ticks(), MovimentoConfig.atual());
    }

    @SubscribeEvent
    public static void tique(TickEvent.LevelTickEvent ev) {
        if (ev.phase != TickEvent.Phase.END || ev.side != LogicalSide.SERVER) {
            return;
        }
        if (!(ev.level instanceof ServerLevel level)) {
            return;
        }
        Nivel n = NIVEIS.get(level);
        // Nothing runs until some entity is linked on this level, and then only while the level
        // counts as space.
        if (n == null || n.vinculos.isEmpty()) {
            return;
        }
        if (!SpaceZeroGravity.inSpace(level)) {
            return;
        }
        andar(level, n);
    }

    @SubscribeEvent
    public static void parou(ServerStoppedEvent ev) {
        limpar();
    }

    private static void andar(ServerLevel level, Nivel n) {
        int passos = Tempo.limitar(ChampionsCombatClock.steps());
        long ticks = ChampionsCombatClock.ticks();
        long agora = System.currentTimeMillis();
        MovimentoConfig cfg = MovimentoConfig.atual();
        Contexto ctx = n.ctx;
        n.area.level = level;
        // Forget the last chunk answer, since chunks may load or unload between ticks.
        n.area.ultima = Long.MIN_VALUE;
        ctx.area = n.area;
        ctx.yMin = cfg.yMin;
        ctx.yMax = cfg.yMax;
        ctx.margemPlaneta = cfg.margemPlaneta;
        ctx.margemPedra = cfg.margemPedra;
        // Exponential average with weight 0.05: starting at 1.0 with a steady 2 steps per tick, it
        // passes 5/3 after 22 ticks, since 0.95^22 ≈ 0.32 < 1/3.
        n.mediaPassos = n.mediaPassos * 0.95 + passos * 0.05;
        ctx.tpsBaixo = n.mediaPassos > 1.6666666666666667; // media movel de passos por tique

        n.grupos.clear();
        n.solos.clear();
        Iterator<Vinculo> it = n.vinculos.values().iterator();
        while (it.hasNext()) {
            Vinculo v = it.next();
            // Drops links whose entity reports m_213877_ or whose m_9236_ is no longer this level;
            // this runs even when passos is 0.
            if (v.e.m_213877_() || v.e.m_9236_() != level) {
                it.remove();
                continue;
            }
            Movimento.Grupo g = v.m.grupo();
            if (g != null) {
                n.grupos.putIfAbsent(g, v.m.corpo());
                continue;
            }
            // Grouped members skip the area check; a solo in an unloaded chunk stays linked and is
            // written, but is not stepped this tick.
            if (n.area.carregada(v.e.m_20185_(), v.e.m_20189_())) {
                n.solos.add(v);
            }
        }
        // With no sub-steps, no movement runs and nothing is written.
        if (passos <= 0) {
            return;
        }
        // Copied to parallel lists so a failed group can be nulled by index and skipped in later
        // sub-steps without touching the map.
        n.gLista.clear();
        n.gCorpo.clear();
        for (Map.Entry<Movimento.Grupo, Corpo> g : n.grupos.entrySet()) {
            n.gLista.add(g.getKey());
            n.gCorpo.add(g.getValue());
        }

        for (int k = 0; k < passos; k++) {
            // Back-dates each sub-step so the last one matches the current tick: 3 steps at tick
            // 100 run as 98, 99 and 100, with times now-100, now-50 and now in ms.
            int atras = passos - 1 - k;
            ctx.passo = ticks - atras;
            ctx.agoraMs = agora - atras * 50L;
            for (int i = 0; i < n.gLista.size(); i++) {
                Movimento.Grupo g = n.gLista.get(i);
                if (g == null) {
                    continue;
                }
                Corpo r = n.gCorpo.get(i);
                // Spheres are fetched around the body's current position on every sub-step, since
                // the body moves between sub-steps.
                ctx.esferas = n.corpos.lista(r.x, r.y, r.z, ctx.passo, cfg);
                try {
                    g.passo(ctx);
                } catch (RuntimeException ex) {
                    falhou(ex, n, g, null);
                    // falhou removes the links; nulling the entry keeps later sub-steps from
                    // running it again.
                    n.gLista.set(i, null);
                }
            }
            for (int i = 0; i < n.solos.size(); i++) {
                Vinculo v = n.solos.get(i);
                if (v == null) {
                    continue;
                }
                Corpo r = v.m.corpo();
                ctx.esferas = n.corpos.lista(r.x, r.y, r.z, ctx.passo, cfg);
                try {
                    v.m.passo(ctx);
                } catch (RuntimeException ex) {
                    falhou(ex, n, null, v);
                    n.solos.set(i, null);
                }
            }
        }
        // Writes every surviving link, including group members and solos in unloaded chunks.
        for (Vinculo v : n.vinculos.values()) {
            escrever(v.e, v.m);
        }
        // Prunes the body cache once every 256 ticks.
        if ((ticks & 0xFF) == 0) {
            n.corpos.podar(ticks);
        }
    }

    private static void falhou(RuntimeException ex, Nivel n, Movimento.Grupo grupo, Vinculo solo) {
        // So o primeiro erro e registrado, para nao inundar o log.
        if (!avisouErro) {
            avisouErro = true;
            LOG.error("[fauna-movimento] movimento quebrou; v\u00ednculo solto (aviso \u00fanico)", ex);
        }
        // Removes by entity; a solo passes a null group, so only its own link goes.
        if (solo != null) {
            n.vinculos.remove(solo.e);
        }
        if (grupo != null) {
            // Grupo quebrado solta todos os seus vinculos.
            n.vinculos.values().removeIf(v -> v.m.grupo() == grupo);
        }
    }

    /** Escreve posicao, velocidade e rotacao do corpo na entidade. */
    static void escrever(Entity e, Movimento m) {
        Corpo c = m.corpo();
        // Bodies with non-finite positions are left unwritten, so those values never reach the
        // entity.
        if (!Double.isFinite(c.x) || !Double.isFinite(c.y) || !Double.isFinite(c.z)) {
            return;
        }
        // The body holds the entity's center; subtracting half of m_20206_ undoes the offset
        // corpoDaEntidade adds.
        double meia = e.m_20206_() * 0.5;
        e.m_6034_(c.x, c.y - meia, c.z);
        // Velocity is the facing (fx, fy, fz) scaled by speed v.
        e.m_20334_(c.fx * c.v, c.fy * c.v, c.fz * c.v);
        float yaw = c.yaw();
        float pitch = c.pitch();
        e.m_146922_(yaw);
        e.m_146926_(pitch);
        if (e instanceof LivingEntity le) {
            le.m_5618_(yaw);
            le.m_5616_(yaw);
        }
        // Listeners hear only after every field is written.
        if (e instanceof Ouvinte o) {
            o.movido(c, m);
        }
    }

    /** Inicializa o corpo a partir do centro e da direcao do olhar da entidade. */
    public static void corpoDaEntidade(Corpo c, Entity e) {
        // Facing from yaw and pitch in degrees as (-sin yaw·cos pitch, -sin pitch, cos yaw·cos
        // pitch), a unit vector: yaw 0 and pitch 0 give (0, 0, 1), and yaw 90 gives (-1, 0, 0).
        float yaw = e.m_146908_();
        float pitch = e.m_146909_();
        double cp = Math.cos(Math.toRadians(pitch));
        c.colocar(e.m_20185_(), e.m_20186_() + e.m_20206_() * 0.5, e.m_20189_(),
                -Math.sin(Math.toRadians(yaw)) * cp,
                -Math.sin(Math.toRadians(pitch)),
                 Math.cos(Math.toRadians(yaw)) * cp,
                0.0);
    }
}
