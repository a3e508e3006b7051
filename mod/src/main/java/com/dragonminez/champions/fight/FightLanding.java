package com.dragonminez.champions.fight;

import com.dragonminez.champions.combat.ChampionsCombatClock;
import com.dragonminez.champions.fight.reactions.ReactionExits;
import com.dragonminez.common.combat.util.CombatGeometry;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Observa o POUSO de entidades lançadas por uma reação ({@link #watch}), avaliando o voo a cada tick
 *  do servidor e detectando chão, parede, teto ou teleporte. A cada evento notifica o {@link Listener}
 *  com um {@link Impact}; o retorno do listener decide se a observação continua. Também mantém uma
 *  imunidade temporária a dano de queda ({@link #immune}). */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class FightLanding {
    private FightLanding() {}
    /** Como o voo foi interrompido. */
    public enum Kind { GROUND, WALL, CEILING, TELEPORT }

    /** Evento de impacto: tipo ({@link Kind}), velocidade (blocos/tick), velocidade antes do impacto,
     *  normal da superfície, posição e idade do voo em ticks. */
    public record Impact(Kind kind, double speed, Vec3 velocity, Vec3 normal, Vec3 pos, long age) {}

    /** Reage ao impacto. Retorna {@code true} para continuar observando e {@code false} para encerrar. */
    public interface Listener {
        boolean landed(ServerLevel level, LivingEntity entity, Impact impact);
    }

    /** Um voo em observação: dimensão, instante e prazo, a posição e a velocidade do tick anterior,
     *  o callback e o estado da espera pela subida. */
    private static final class Flight {
        final ResourceKey<Level> dimension;
        final long launchedAt;
        final long maxTicks;
        final int minAge;
        final Listener listener;
        Vec3 prevPos;
        /**
         * The zero vector until a real velocity has been recorded.
         */
        Vec3 lastVelocity = Vec3.f_82478_;
        /**
         * The age before which canLand refuses ground. It starts at 0 and is moved forward after
         * each continued ground impact.
         */
        long groundAfter;
        boolean awaitingLift;
        boolean liftStrict;
        long liftDeadline;

        Flight(ResourceKey<Level> dimension,
                long launchedAt, long maxTicks, int minAge, Listener listener) {
            this.dimension = dimension; this.launchedAt = launchedAt;
            this.maxTicks = maxTicks; this.minAge = minAge; this.listener = listener;
        }
    }

    /** Imunidade a dano de queda até um tick do servidor, válida numa dimensão. */
    private record Immunity(long until, ResourceKey<Level> dimension) {}
    /**
     * Read once at class load; changing the property later has no effect.
     */
    private static final boolean TRACE = Boolean.getBoolean("dragonminez.champions.reactionTrace");
    private static final Map<UUID, Flight> FLIGHTS = new HashMap<>();
    private static final Map<UUID, Immunity> IMMUNE = new HashMap<>();
    private static final double PAREDE_SONDA = 0.1;

    /** Observa {@code entity} (chamado ao lançá-la numa reação) por no máximo {@code maxTicks}. Antes de
     *  {@code minAge} só paredes são reportadas. Para jogadores, o impacto só é avaliado depois de a
     *  subida do lançamento ser detectada ou de o prazo dela vencer. */
    public static void watch(ServerLevel level, LivingEntity entity, long maxTicks,
            int minAge, Listener listener) {
        if (level == null || entity == null || listener == null) return;
        // launchedAt and maxTicks use server ticks, while the lift deadline below uses the combat
        // clock. The two are never mixed.
        Flight f = new Flight(level.m_46472_(), level.m_7654_().m_129921_(), maxTicks, minAge, listener);
        f.prevPos = entity.m_20182_();
        f.lastVelocity = entity.m_20184_();
        if (entity instanceof ServerPlayer) {
            f.awaitingLift = true;
            // Prazo para detectar a subida do lançamento, no relógio do combate.
            f.liftDeadline = ChampionsCombatClock.ticks() + 10L;
        }
        // Watching an entity that is already watched replaces its flight. The tick loop detects
        // this by identity.
        FLIGHTS.put(entity.m_20148_(), f);
    }

    /** Cancela a observação do voo de {@code entity}. */
    public static void forget(Entity entity) {
        if (entity != null) FLIGHTS.remove(entity.m_20148_());
    }

    /** Indica se o voo de {@code entity} está sendo observado. */
    public static boolean watched(Entity entity) {
        return entity != null && FLIGHTS.containsKey(entity.m_20148_());
    }

    /** Anula o dano de queda de {@code entity} por {@code ticks} ticks do servidor, na dimensão atual. */
    public static void immune(ServerLevel level, LivingEntity entity, long ticks) {
        if (level == null || entity == null) return;
        // until is inclusive: the immunity covers server ticks up to now + ticks.
        IMMUNE.put(entity.m_20148_(), new Immunity(level.m_7654_().m_129921_() + ticks, level.m_46472_()));
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs only in the END phase, and returns early when there is nothing to track.
        if (event.phase != TickEvent.Phase.END
                || (FLIGHTS.isEmpty() && IMMUNE.isEmpty())) return;
        MinecraftServer server = event.getServer();
        // A copy is iterated because listeners may call watch or forget while the loop runs.
        for (Map.Entry<UUID, Flight> e : new ArrayList<>(FLIGHTS.entrySet())) {
            Flight f = e.getValue();
            if (FLIGHTS.get(e.getKey()) != f) continue; // um callback anterior completou/substituiu o voo
            ServerLevel level = server.m_129880_(f.dimension);
            Entity entity = level == null ? null : level.m_8791_(e.getKey());
            // A missing dimension forces the maximum age, so the flight is removed below.
            long age = level == null ? Long.MAX_VALUE : server.m_129921_() - f.launchedAt;
            // age equal to maxTicks is still evaluated; removal starts one tick later.
            if (!(entity instanceof LivingEntity body) || !body.m_6084_() || age > f.maxTicks) {
                FLIGHTS.remove(e.getKey(), f);
                continue;
            }
            // Deslocamento do tick medido via CombatGeometry a partir da posição anterior.
            Vec3 disp = f.prevPos == null ? body.m_20184_()
                    : CombatGeometry.point(body, f.prevPos, body.m_20182_()).m_82546_(f.prevPos);
            f.prevPos = body.m_20182_();
            // Jogadores andam em sub-passos: a velocidade por sub-passo é o deslocamento dividido pelos passos.
            boolean player = body instanceof ServerPlayer;
            // Clamped to at least 1 to avoid dividing by zero. A 3-block displacement over 3 steps
            // gives 1 block per step.
            int steps = Math.max(1, ChampionsCombatClock.steps());
            Vec3 v = player ? disp.m_82490_(1.0 / steps) : disp;
            long realNow = ChampionsCombatClock.ticks();
            // Deslocamento grande demais para um tick conta como teleporte e encerra a observação.
            if (age >= 1L && ReactionExits.teleported(disp.m_82553_(), player ? steps : 1)) {
                Impact impact = new Impact(Kind.TELEPORT, 0.0, Vec3.f_82478_, Vec3.f_82478_, body.m_20182_(), age);
                try { f.listener.landed(level, body, impact); }
                catch (RuntimeException ex) {
                    LogUtils.getLogger().warn("[Champions] Reaction teleport callback failed for {}", body.m_20148_(), ex);
                }
                // A teleport always ends the flight, whatever the listener returns.
                FLIGHTS.remove(e.getKey(), f);
                continue;
            }
            // Espera pela subida do lançamento: ao detectá-la, o impacto fica liberado.
            if (f.awaitingLift && (f.liftStrict
                    ? FlightImpactRules.lifted(disp.f_82480_, body.m_20096_())
                    : FlightImpactRules.launchApplied(disp.f_82479_, disp.f_82480_, disp.f_82481_, body.m_20096_())))
                f.awaitingLift = false;
            // O prazo da subida é medido no relógio do combate, não na idade do voo.
            boolean applied = FlightImpactRules.bounceSettled(f.awaitingLift, realNow, f.liftDeadline);
            // Players whose displacement is tiny (squared below 1e-8) keep their last velocity, so
            // idle sub-step ticks don't erase it.
            if (age < 1L || !applied) { if (age > 0L && (!player || disp.m_82556_() > 1.0e-8)) f.lastVelocity = v; continue; }
            // Antes de minAge só paredes contam.
            boolean cedo = age < f.minAge;
            // Faixa fina logo abaixo dos pés para detectar chão quando onGround ainda não foi marcado.
            AABB box = body.m_20191_();
            // At most 0.02 or 10% of the width: 0.02 for a 0.6-wide body, 0.01 for a 0.1-wide one.
            double inset = Math.min(0.02D, body.m_20205_() * 0.10D);
            // The slab runs from 0.003 below the feet to 0.001 above, narrowed by the inset on
            // each horizontal side.
            AABB soles = new AABB(box.f_82288_ + inset, box.f_82289_ - 0.003D, box.f_82290_ + inset,
                    box.f_82291_ - inset, box.f_82289_ + 0.001D, box.f_82293_ - inset);
            // Para jogadores a velocidade vertical atual não é considerada (0); regra compartilhada em FlightImpactRules.
            double currentY = player ? 0.0 : body.m_20184_().f_82480_;
            boolean grounded = FlightImpactRules.canLand(age, f.groundAfter, v.f_82480_, currentY)
                    && (body.m_20096_() || level.m_186434_(body, soles).iterator().hasNext());
            // Mob usa horizontalCollision; jogador confirma também por sondagem de parede.
            boolean wall = body.f_19862_ || (player && paredeDoJogador(level, body, f.lastVelocity, v));
            // Before minAge only walls count. After that the priority is ground, then ceiling,
            // then wall. A ceiling needs a prior upward speed above 0.05 while not on the ground.
            Kind kind = cedo ? (wall ? Kind.WALL : null)
                    : grounded ? Kind.GROUND
                    : body.f_19863_ && !body.m_20096_() && f.lastVelocity.f_82480_ > 0.05 ? Kind.CEILING
                    : wall ? Kind.WALL : null;
            if (TRACE) LogUtils.getLogger().info(String.format(Locale.ROOT,
                    "[reaction-trace] %s age=%d pos=%.2f,%.2f,%.2f v=%.3f,%.3f,%.3f ground=%s hc=%s vc=%s kind=%s",
                    body.m_7755_().getString(), age, body.m_20185_(), body.m_20186_(), body.m_20189_(),
                    v.f_82479_, v.f_82480_, v.f_82481_, body.m_20096_(), body.f_19862_, body.f_19863_, kind));
            if (kind == null) { if (age > 0L && (!player || disp.m_82556_() > 1.0e-8)) f.lastVelocity = v; continue; }

            // Usa a maior entre a velocidade registrada e a atual como velocidade antes do impacto.
            Vec3 before = f.lastVelocity.m_82556_() >= v.m_82556_() ? f.lastVelocity : v;
            // Normal da superfície; na parede, oposta à direção horizontal do movimento.
            Vec3 vec = switch (kind) {
                case GROUND -> new Vec3(0, 1, 0);
                case CEILING -> new Vec3(0, -1, 0);
                case TELEPORT -> Vec3.f_82478_;
                case WALL -> {
                        Vec3 h = new Vec3(-before.f_82479_, 0, -before.f_82481_);
                        // When the horizontal motion is almost zero (squared below 1e-6), +X is
                        // used so the normal is never zero.
                        yield h.m_82556_() < 1.0e-6 ? new Vec3(1, 0, 0) : h.m_82541_();
                    }
            };
            Vec3 normal = vec;
            Impact impact = new Impact(kind, before.m_82553_(), before, normal, body.m_20182_(), age);
            // If the callback throws, continues stays false and the flight ends.
            boolean continues = false;
            try { continues = f.listener.landed(level, body, impact); }
            catch (RuntimeException ex) {
                LogUtils.getLogger().warn("[Champions] Reaction landing callback failed for {}",
                        body.m_20148_(), ex);
            }
            if (FLIGHTS.get(e.getKey()) != f) continue; // reentrância: o callback já substituiu este voo
            if (!continues) { FLIGHTS.remove(e.getKey(), f); continue; }
            if (kind == Kind.GROUND) {
                // Continuando após o chão: exige nova subida antes de aceitar outro pouso.
                f.groundAfter = age + 2L;
                f.liftStrict = true;
                f.awaitingLift = true;
                f.liftDeadline = realNow + 10L;
            }
            if (age > 0L && (!player || disp.m_82556_() > 1.0e-8)) f.lastVelocity = v;
        }
        // Remove imunidades expiradas ou de dimensões inexistentes.
        IMMUNE.entrySet().removeIf(e -> {
            ServerLevel level = server.m_129880_(e.getValue().dimension());
            return level == null || server.m_129921_() > e.getValue().until();
        });
    }

    /** Sonda um pouco à frente na direção horizontal anterior, acima dos pés, para detectar uma parede
     *  que freou o jogador. */
    private static boolean paredeDoJogador(ServerLevel level, LivingEntity body, Vec3 before, Vec3 now) {
        double h = Math.hypot(before.f_82479_, before.f_82481_);
        // The negated form also rejects NaN. Below 0.2 blocks per tick of horizontal speed, no
        // wall probe is made.
        if (!(h >= 0.2)) return false;
        double dx = before.f_82479_ / h, dz = before.f_82481_ / h;
        if (!FlightImpactRules.wallArrest(h, now.f_82479_ * dx + now.f_82481_ * dz)) return false;
        AABB box = body.m_20191_();
        // The probe starts min(0.3, 20% of height) above the feet: 0.3 for a 1.8-tall body.
        double lift = Math.min(0.3, box.m_82376_() * 0.2);
        AABB probe = new AABB(box.f_82288_, box.f_82289_ + lift, box.f_82290_, box.f_82291_,
                box.f_82292_ - 0.05, box.f_82293_).m_82386_(dx * PAREDE_SONDA, 0, dz * PAREDE_SONDA);
        return level.m_186434_(body, probe).iterator().hasNext();
    }

    /** Zera o dano de queda enquanto a imunidade vale, na mesma dimensão. */
    @SubscribeEvent
    public static void onFall(LivingFallEvent event) {
        Immunity i = IMMUNE.get(event.getEntity().m_20148_());
        if (i != null && event.getEntity().m_20194_() != null
                && event.getEntity().m_9236_().m_46472_() == i.dimension()
                && event.getEntity().m_20194_().m_129921_() <= i.until())
            event.setDamageMultiplier(0.0F);
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        FLIGHTS.clear();
        IMMUNE.clear();
    }
}
