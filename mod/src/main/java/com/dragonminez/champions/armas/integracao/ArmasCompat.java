/*
 * Connects the weapon combat logic to the rest of the combat code through static hooks. Other code
 * installs predicates and a lock gate here, and asks boolean questions that decide whether its own
 * attack, dash, finisher or entity update yields to the weapon code. Weapon events come back
 * through evento and become stuns, launches, finisher starts and lock-gate calls. Targets handed
 * over for a launch are kept in ENTREGUES with the tick of the handover. Airborne targets wait in
 * NO_AR until quedas hands them over or drops them. Most calls into other services catch
 * RuntimeException or LinkageError and return a fixed answer instead.
 */
package com.dragonminez.champions.armas.integracao;

import com.dragonminez.champions.api.event.ChampionsPostureBreakEvent;
import com.dragonminez.champions.armas.logica.ArmasLogica;
import com.dragonminez.champions.armas.logica.Evento;
import com.dragonminez.champions.armas.logica.Lutador;
import com.dragonminez.champions.armas.servidor.ArmasServico;
import com.dragonminez.champions.combat.ChampionsCombatEligibility;
import com.dragonminez.champions.fight.finish.FinisherService;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class ArmasCompat {

    private ArmasCompat() {}

    /**
     * Starts as always-false, so estiloLocal reports no local style until a predicate is
     * installed.
     */
    private static volatile Predicate<Player> donoLocal = p -> false;

    public static void donoLocal(Predicate<Player> donoLocal) {
        // Null is replaced by the always-false default, so estiloLocal can test the field without
        // a null check.
        ArmasCompat.donoLocal = donoLocal == null ? p -> false : donoLocal;
    }

    /**
     * Starts as always-true, so with no predicate installed every divine punch counts as confirmed
     * by the server.
     */
    private static volatile Predicate<Player> divinoConfirmado = p -> true;

    public static void divinoConfirmado(Predicate<Player> divinoConfirmado) {
        ArmasCompat.divinoConfirmado = divinoConfirmado == null ? p -> true : divinoConfirmado;
    }

    /**
     * Hands the click to the base only when there is no divine punch, or the server has confirmed
     * it. For example (true, false) gives false, while (false, false) gives true.
     */
    public static boolean baseLevaOClique(boolean temSocoDivino, boolean servidorConfirmou) {
        return !temSocoDivino || servidorConfirmou;
    }

    /**
     * CopyOnWriteArrayList iterators work on a snapshot, so a registration during cenaDeArmas's
     * loop does not throw.
     */
    private static final List<Predicate<LivingEntity>> CENAS_PROPRIAS = new CopyOnWriteArrayList<>();

    public static void cenaPropria(Predicate<LivingEntity> cena) {
        // Null is ignored. Registering the same predicate twice keeps both entries, so it is
        // tested twice.
        if (cena != null) CENAS_PROPRIAS.add(cena);
    }

    /**
     * The order of checks decides the result. Null or failed entity checks and handed-over targets
     * give true. A weapon scene then gives false before any other system is asked. After that come
     * fusion, beam clash, combat preparation, cinematics, finisher-type states and a coordinator
     * lease.
     */
    public static boolean suspenso(LivingEntity e) {
        if (e == null || !e.m_6084_() || e.m_213877_()
                || e.m_5833_() || e.m_20159_() || e.m_5803_()) return true;

        if (entregue(e)) return true;

        // Returning false here stops the later systems from suspending an entity the weapon code
        // is animating.
        if (cenaDeArmas(e)) return false;

        try {
            if (e instanceof Player pl) {

                if (com.dragonminez.champions.fusion.FusionControls.fused(pl)) return true;

                if (com.dragonminez.common.combat.clash.BeamClashManager.isClashing(pl.m_20148_())) {
                    return true;
                }
            }

            if (com.dragonminez.champions.combat.it.CombatITService.emPreparo(e)) return true;
            if (com.dragonminez.champions.combat.ChampionsCinematicService.isActive(e)
                    || com.dragonminez.champions.combat.ChampionsCinematicService.isMotionLocked(e)) {
                return true;
            }

            if (com.dragonminez.champions.fight.finish.FinisherService.active(e)
                    || com.dragonminez.champions.fight.pursuit.PursuitIntercept.active(e)
                    || com.dragonminez.champions.fight.zanzoken.ZanzokenDefense.active(e)
                    || com.dragonminez.champions.fight.heavy.HeavyCine.active(e)) {
                return true;
            }

            return com.dragonminez.champions.combat.ChampionsCombatCoordinator.lease(e.m_20148_()) != null;
        } catch (RuntimeException | LinkageError ex) {
            return false;
        }
    }

    /**
     * Reports that an entity may not act. This holds when eligibility refuses it, when it has the
     * STUN effect, when a player is in a transformation scene, or when the player's stats show
     * stun or technique charging. Non-player entities stop after the STUN check.
     */
    public static boolean semEntrada(LivingEntity e) {
        if (!ChampionsCombatEligibility.canAct(e)
                || ChampionsCombatEligibility.blocksDownedOffense(e)) {
            return true;
        }
        try {
            if (e.m_21023_(com.dragonminez.common.init.MainEffects.STUN.get())) return true;
            if (!(e instanceof Player p)) return false;
            if (com.dragonminez.champions.transformation.TransformacaoCinematicService.emCena(p)) return true;
            // With no stats capability, stats is null and the method answers false.
            StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
            return stats != null && (stats.getStatus().isStunned()
                    || stats.getTechniques().isTechniqueCharging()
                    || stats.getTechniques().isTechniqueChargeActive());
        } catch (RuntimeException | LinkageError ex) {
            // Errors answer "input allowed".
            return false;
        }
    }

    /**
     * Refuses a finisher when targeting is not allowed. It also refuses when the target already
     * had one, when either side is in a finisher or holds a coordinator lease, or when the target
     * is in pursuit, zanzoken or heavy cinematics.
     */
    public static boolean podeFinalizar(LivingEntity usuario, LivingEntity alvo) {
        if (!ChampionsCombatEligibility.canTarget(usuario, alvo)) return false;
        try {
            if (com.dragonminez.champions.fight.finish.FinisherService.usada(alvo)
                    || com.dragonminez.champions.fight.finish.FinisherService.active(alvo)
                    || com.dragonminez.champions.fight.finish.FinisherService.active(usuario)
                    || com.dragonminez.champions.fight.pursuit.PursuitIntercept.active(alvo)
                    || com.dragonminez.champions.fight.zanzoken.ZanzokenDefense.active(alvo)
                    || com.dragonminez.champions.fight.heavy.HeavyCine.active(alvo)
                    || com.dragonminez.champions.combat.ChampionsCombatCoordinator.lease(alvo.m_20148_()) != null
                    || com.dragonminez.champions.combat.ChampionsCombatCoordinator.lease(usuario.m_20148_()) != null) {
                return false;
            }
            return true;
        } catch (RuntimeException | LinkageError ex) {
            // Unlike the checks above, an error here allows the finisher.
            return true;
        }
    }

    private static boolean cenaDeArmas(LivingEntity e) {
        // The service's own scene is checked first. A registered predicate that throws is skipped,
        // not counted.
        if (ArmasServico.emCena(e)) return true;
        for (Predicate<LivingEntity> p : CENAS_PROPRIAS) {
            try { if (p.test(e)) return true; }
            catch (RuntimeException ignored) {}
        }
        return false;
    }

    /**
     * Decides on the client whether the local attack yields. A local or forced style
     * (non-negative) always yields. Having no base style never yields. Otherwise baseLevaOClique
     * decides. Example: base 0, divine 1, server unconfirmed gives baseLevaOClique(true, false),
     * which is false.
     */
    public static boolean cedeAtaqueLocal(Player p) {
        if (p == null || !ArmasConfig.ligado(p)) return false;
        if (estiloLocal(p) || ArmasArma.estiloForcado(p) >= 0) return true;
        if (ArmasArma.estiloBase(p) < 0) return false;

        return baseLevaOClique(ArmasArma.estiloDivino(p) >= 0, servidorConfirmouDivino(p));
    }

    static boolean servidorConfirmouDivino(Player p) {
        // A failing predicate counts as confirmed, the same as the default.
        try { return divinoConfirmado.test(p); }
        catch (RuntimeException | LinkageError ignored) { return true; }
    }

    public static boolean estiloLocal(Player p) {
        try { return p != null && ArmasConfig.ligado(p) && donoLocal.test(p); }
        catch (RuntimeException ignored) { return false; }
    }

    /**
     * Yields only when the service yields now and the divine checks find nothing. A non-negative
     * estiloDivino makes socoDoDivino true, so this answers false.
     */
    public static boolean ataqueBcCede(ServerPlayer p) {
        return p != null && ArmasServico.cedeAgora(p)
                && !forteDivino(p)
                && !socoDoDivino(p);
    }

    static boolean socoDoDivino(ServerPlayer p) {
        try { return ArmasArma.estiloDivino(p) >= 0; }
        catch (RuntimeException | LinkageError ignored) { return false; }
    }

    static boolean forteDivino(ServerPlayer p) {
        try {
            // A Long.MIN_VALUE result from soltouEmMs makes this false even with a divine style.
            return ArmasArma.estiloDivino(p) >= 0
                    && com.dragonminez.champions.fight.heavy.HeavyAttack.soltouEmMs(p.m_20148_()) != Long.MIN_VALUE;
        } catch (RuntimeException | LinkageError ignored) { return false; }
    }

    /**
     * While finalPunho is inside tryStart, punhoDoBase is true and this answers false.
     */
    public static boolean finalDePunhoCede(ServerPlayer p) {
        return p != null && !punhoDoBase && ArmasServico.cedeAgora(p);
    }

    /**
     * A plain static flag, set and cleared only around the tryStart call in finalPunho.
     */
    private static boolean punhoDoBase;

    /**
     * Needs a ServerPlayer attacker and a target that passes m_6084_. It does nothing if the
     * target's finisher is already used, or if boss immunity blocks the stun.
     */
    static void finalPunho(LivingEntity atacante, LivingEntity alvo) {
        if (!(atacante instanceof ServerPlayer attacker) || alvo == null || !alvo.m_6084_()) return;
        if (com.dragonminez.champions.fight.finish.FinisherService.usada(alvo)) return;

        if (com.dragonminez.champions.bosses.luta.BossImunidade
                .bloqueia(alvo, com.dragonminez.champions.bosses.luta.BossImunidadeRegras.Tipo.ATORDOAR, attacker)) {
            return;
        }

        if (!com.dragonminez.champions.fight.finish.FinisherService.broken(alvo)) {
            // Stun length is 20 for a player and 60 for any other entity. The same value goes to
            // the effect and to guardBroken, so both last equally long.
            int stun = (alvo instanceof Player) ? 20 : 60;
            alvo.m_7292_(new MobEffectInstance(com.dragonminez.common.init.MainEffects.STUN.get(), stun, 0, false, false, true));
            com.dragonminez.champions.fight.finish.FinisherService.guardBroken(alvo, stun);
        }
        // Marca que a finalização partiu do soco base enquanto o tryStart roda
        punhoDoBase = true;
        try {
            com.dragonminez.champions.fight.finish.FinisherService.tryStart(attacker, java.util.List.of(alvo));
        } finally {
            // Cleared in finally, so an exception from tryStart cannot leave the flag set.
            punhoDoBase = false;
        }
    }

    /**
     * Only ki weapons can yield. With kiSeguraAdia off they always yield. On the client side
     * estiloLocal decides, and on the server the service's cedeAgora decides.
     */
    public static boolean forteCede(Player p) {
        if (!ArmasArma.armaDeKi(p)) return false;
        if (!ArmasLogica.kiSeguraAdia) return true;
        if (p.m_9236_().m_5776_()) return estiloLocal(p);
        return p instanceof ServerPlayer sp && ArmasServico.cedeAgora(sp);
    }

    public static boolean podeGuardar(Player p) {
        return ArmasArma.guardaPermitida(p);
    }

    public static boolean contraPassoCede(LivingEntity e) {
        return ArmasArma.armaNaMao(e);
    }

    /**
     * Returns 0 when the player is null or the weapon config is off. It returns 1 with the weapon
     * in hand. Otherwise it returns 0 or 2 from the m_41619_ check on the stack returned by
     * m_21205_.
     */
    public static int particulaDoGolpe(Player p) {
        if (p == null || !ArmasConfig.ligado(p)) return 0;
        if (ArmasArma.armaNaMao(p)) return 1;
        return p.m_21205_().m_41619_() ? 0 : 2;
    }

    /**
     * Takes over the dash only when the base dash was refused (canDash false), the service yields,
     * and there is no divine style. A vAxis below -0.5, for example -0.8, counts as falling. Stats
     * are then synced to trackers and the player, and true reports the dash as handled.
     */
    public static boolean dashDaArma(ServerPlayer p, StatsData sd,
                                     float hAxis, float vAxis, boolean passoDuplo, boolean canDash) {
        if (p == null || sd == null || canDash || !ArmasServico.cedeAgora(p)) return false;
        if (ArmasArma.estiloDivino(p) >= 0) return false;
        boolean cayendo = vAxis < -0.5F;
        ArmasServico.aoDash(p, cayendo);
        recargaDoDash(p, sd, passoDuplo);
        com.dragonminez.common.network.NetworkHandler.sendToTrackingEntityAndSelf(
                new com.dragonminez.common.network.S2C.StatsSyncS2C(p), p);
        return true;
    }

    /**
     * Handle to the shared dash cooldown method, filled at most once by recargaCompartilhada.
     */
    private static volatile java.lang.invoke.MethodHandle RECARGA;
    /**
     * Set before the lookup, so a failed lookup is never retried and RECARGA stays null.
     */
    private static volatile boolean RECARGA_PROCURADA;
    /**
     * Set after the first failed invoke. From then on every dash uses the local cooldown code.
     */
    private static volatile boolean RECARGA_FALHOU;

    /**
     * Tries the shared cooldown first. If the invoke succeeds it returns at once, skipping
     * dashFeito and the local cooldown code below. The local code turns seconds into ticks at 20
     * per second, for example 3 s becomes 60. A double step sets both cooldowns and effects and
     * clears DashActive. A single step sets the dash cooldown unless dashFoiExtra says the dash
     * was free, and always sets DashActive to 15.
     */
    static void recargaDoDash(ServerPlayer p, StatsData sd, boolean passoDuplo) {
        java.lang.invoke.MethodHandle mh = recargaCompartilhada();
        if (mh != null) {
            try {
                mh.invoke(p, sd, passoDuplo);
                return;
            } catch (Throwable t) {
                RECARGA_FALHOU = true;
            }
        }
        try { com.dragonminez.champions.linhagem.LinhagemServico.dashFeito(p); }
        catch (RuntimeException | LinkageError ignored) {}

        com.dragonminez.common.config.CombatConfig cc =
                com.dragonminez.common.config.ConfigManager.getCombatConfig();
        // Clamping before multiplying makes a negative config value 0 ticks.
        int dashTicks = Math.max(0, cc.getDashCooldownSeconds()) * 20;
        int doubleTicks = Math.max(0, cc.getDoubleDashCooldownSeconds()) * 20;

        if (passoDuplo) {
            sd.getCooldowns().setCooldown("DashCooldown", dashTicks);
            sd.getCooldowns().setCooldown("DoubleDashCooldown", doubleTicks);
            sd.getCooldowns().removeCooldown("DashActive");
            p.m_7292_(new MobEffectInstance(
                    com.dragonminez.common.init.MainEffects.DASH_CD.get(), dashTicks, 0, false, false, true));
            p.m_7292_(new MobEffectInstance(
                    com.dragonminez.common.init.MainEffects.DOUBLEDASH_CD.get(), doubleTicks, 0, false, false, true));
        } else {
            boolean livre = false;
            // If the lineage check fails, livre stays false and the normal cooldown applies.
            try { livre = com.dragonminez.champions.linhagem.LinhagemServico.dashFoiExtra(p); }
            catch (RuntimeException | LinkageError ignored) {}
            if (!livre) {
                sd.getCooldowns().setCooldown("DashCooldown", dashTicks);
                p.m_7292_(new MobEffectInstance(
                        com.dragonminez.common.init.MainEffects.DASH_CD.get(), dashTicks, 0, false, false, true));
            }
            sd.getCooldowns().setCooldown("DashActive", 15);
        }
    }

    // Procura uma única vez, por reflexão, a recarga de dash do mod base
    private static java.lang.invoke.MethodHandle recargaCompartilhada() {
        if (RECARGA_FALHOU) return null;
        if (!RECARGA_PROCURADA) {
            RECARGA_PROCURADA = true;
            try {
                // publicLookup finds only public members, and findStatic needs the exact
                // void(ServerPlayer, StatsData, boolean) signature. Any mismatch leaves RECARGA
                // null.
                RECARGA = java.lang.invoke.MethodHandles.publicLookup().findStatic(
                        Class.forName("com.dragonminez.server.events.players.combat.DashHandler"),
                        "applyDashCooldowns",
                        java.lang.invoke.MethodType.methodType(void.class, ServerPlayer.class, StatsData.class, boolean.class));
            } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
                RECARGA = null;
            }
        }
        return RECARGA;
    }

    /**
     * Only on the server side, and only for entities the service marks as its own.
     */
    public static boolean npcDaArma(LivingEntity e) {
        return e != null && !e.m_9236_().m_5776_() && ArmasServico.dono(e);
    }

    public static boolean npcMovimentoDaArma(LivingEntity e) {
        if (!npcDaArma(e) || !(e instanceof net.minecraft.world.entity.Mob mob)) return false;
        LivingEntity alvo = mob.m_5448_();
        // Also needs a current target that passes m_6084_ with m_20280_ to this entity at most
        // 36.0.
        return alvo != null && alvo.m_6084_() && alvo.m_20280_(e) <= 36.0;
    }

    /**
     * Lock gate installed from outside. Callers go through the trava* wrappers, which do nothing
     * without a gate and swallow RuntimeException. choque has a default, so a gate may leave it
     * out.
     */
    public interface PortaTrava {
        boolean comeca(ServerLevel nivel, LivingEntity a, LivingEntity b, UUID id,
                       net.minecraft.world.phys.Vec3 pontoA, float forcaMod);
        void troca(LivingEntity eu, LivingEntity oponente, UUID id, int dano, int estaminaMsg, long msg);
        void resolve(LivingEntity a, LivingEntity b, UUID id, int dano, int estamina);
        void fim(ServerLevel nivel, LivingEntity a, LivingEntity b, UUID id, LivingEntity vencedor, LivingEntity perdedor);
        void cancela(LivingEntity a, LivingEntity b, UUID id);
        default boolean choque(ServerLevel nivel, LivingEntity a, LivingEntity b,
                               double meioX, double meioY, double meioZ) { return false; }
    }

    /**
     * Each wrapper copies this into a local first, so a swap between the null check and the call
     * cannot change which gate is used.
     */
    private static volatile PortaTrava trava;

    /**
     * Passing null removes the gate, and the wrappers then do nothing.
     */
    public static void portaTrava(PortaTrava gate) { trava = gate; }

    public static boolean travaComeca(ServerLevel nivel, LivingEntity a, LivingEntity b, UUID id,
                                      net.minecraft.world.phys.Vec3 pontoA, float forcaMod) {
        PortaTrava p = trava;
        // A lock starts only when both entities hold the weapon. Without a gate it answers false.
        if (p == null || !ArmasArma.armaNaMao(a) || !ArmasArma.armaNaMao(b)) return false;
        try { return p.comeca(nivel, a, b, id, pontoA, forcaMod); }
        catch (RuntimeException ignored) { return false; }
    }

    public static void travaTroca(LivingEntity eu, LivingEntity oponente, UUID id,
                                  int dano, int estaminaMsg, long msg) {
        PortaTrava p = trava;
        if (p == null) return;
        try { p.troca(eu, oponente, id, dano, estaminaMsg, msg); } catch (RuntimeException ignored) {}
    }

    public static void travaResolve(LivingEntity a, LivingEntity b, UUID id,
                                    int dano, int estamina) {
        PortaTrava p = trava;
        if (p == null) return;
        try { p.resolve(a, b, id, dano, estamina); } catch (RuntimeException ignored) {}
    }

    public static void travaFim(ServerLevel nivel, LivingEntity a, LivingEntity b, UUID id,
                                LivingEntity vencedor, LivingEntity perdedor) {
        PortaTrava p = trava;
        if (p == null) return;
        try { p.fim(nivel, a, b, id, vencedor, perdedor); } catch (RuntimeException ignored) {}
    }

    public static void travaCancela(LivingEntity a, LivingEntity b, UUID id) {
        PortaTrava p = trava;
        if (p == null) return;
        try { p.cancela(a, b, id); } catch (RuntimeException ignored) {}
    }

    /**
     * UUID of a handed-over entity mapped to the level tick of the handover, read by entregue and
     * cleared past 512 entries.
     */
    private static final Map<UUID, Long> ENTREGUES = new HashMap<>();

    /**
     * Each value is {target, attacker, start tick}, in that order, because quedas casts the slots
     * by position.
     */
    static final Map<UUID, Object[]> NO_AR = new HashMap<>();

    // Entregue continua valendo por 2 ticks ou enquanto o alvo estiver caído
    private static boolean entregue(LivingEntity alvo) {
        Long t = ENTREGUES.get(alvo.m_20148_());
        if (t == null) return false;
        if (!alvo.m_6084_()
                || (alvo.m_9236_().m_46467_() - t > 2
                    && !com.dragonminez.champions.fight.reactions.HitReactions.downed(alvo))) {
            ENTREGUES.remove(alvo.m_20148_());
            return false;
        }
        return true;
    }

    static void entregar(LivingEntity alvo, LivingEntity atacante,
                         double vx, double vy, double vz) {
        // Skips client-side, dead, already handed-over and downed targets, so each target is
        // launched once per entry.
        if (alvo == null || !alvo.m_6084_() || alvo.m_9236_().m_5776_()
                || ENTREGUES.containsKey(alvo.m_20148_())) return;
        if (com.dragonminez.champions.fight.reactions.HitReactions.downed(alvo)) return;
        ENTREGUES.put(alvo.m_20148_(), alvo.m_9236_().m_46467_());
        // A handed-over target no longer needs watching by quedas.
        NO_AR.remove(alvo.m_20148_());
        // Past 512 entries the whole map is cleared, including the entry just added.
        if (ENTREGUES.size() > 512) ENTREGUES.clear();
        com.dragonminez.champions.fight.reactions.HitReactions
                .launch(alvo, atacante, new net.minecraft.world.phys.Vec3(vx, vy, vz));
    }

    /**
     * Returns -1 when the mod does not take the hit: on a client, during ArmasDanoMod's own hit,
     * or with the config off. Otherwise acertoExterno's result is reduced to -1, 0 or 1, so 5
     * becomes 1 and -3 becomes -1.
     */
    public static int acertoDoMod(LivingEntity atacante, LivingEntity alvo, int poise) {
        if (atacante == null || alvo == null || atacante.m_9236_().m_5776_()
                || ArmasDanoMod.emAcerto()
                || !ArmasConfig.servidor().enabled) return -1;
        try {
            if (poise >= 2) {
                // With poise 2 or more, the attacker, not the target, is recorded in ENTREGUES, so
                // suspenso answers true for it for the next ticks.
                if (ArmasServico.dono(atacante))
                    ENTREGUES.put(atacante.m_20148_(), atacante.m_9236_().m_46467_());
                return -1;
            }

            int acerto = ArmasServico.acertoExterno(atacante, alvo, poise, false);
            return acerto < 0 ? -1 : (acerto == 0 ? 0 : 1);
        } catch (RuntimeException | LinkageError ignored) {
            return -1;
        }
    }

    /**
     * Drops an entry when the target is gone, has no fighter, passes 100 ticks since start, or the
     * m_20096_ check is true. Otherwise ArmasRegras.entregaNaQueda decides from state, vertical
     * speed and elapsed ticks whether to hand it over with its current velocity.
     */
    static void quedas() {
        if (NO_AR.isEmpty()) return;
        java.util.Iterator<Map.Entry<UUID, Object[]>> it = NO_AR.entrySet().iterator();
        while (it.hasNext()) {
            Object[] dados = it.next().getValue();
            LivingEntity alvo = (LivingEntity) dados[0];
            LivingEntity atacante = (LivingEntity) dados[1];
            long desde = (Long) dados[2];
            long tick = alvo.m_9236_().m_46467_();
            Lutador lu = (alvo.m_6084_() && !alvo.m_213877_()) ? ArmasServico.lutador(alvo) : null;

            if (lu == null || tick - desde > 100 || alvo.m_20096_()) {
                it.remove();
                continue;
            }
            if (ArmasRegras.entregaNaQueda(lu.estado, false, alvo.m_20184_().f_82480_, tick - desde)) {
                // Removing through the iterator first means entregar's own NO_AR.remove finds
                // nothing, so the map is not changed behind the iterator.
                it.remove();
                Vec3 v = alvo.m_20184_();
                entregar(alvo, atacante, v.f_82479_, v.f_82480_, v.f_82481_);
            }
        }
    }

    /**
     * Builds a posture break event with no second entity, a random UUID, a zero amount and poise
     * of at least 1, so poise 0 becomes 1.
     */
    public static void quebraDeGuarda(LivingEntity guarda, int poise) {
        if (guarda == null || guarda.m_9236_().m_5776_() || !ArmasConfig.servidor().enabled) return;
        try {

            ArmasServico.aoQuebrar(new ChampionsPostureBreakEvent(
                    guarda, null, UUID.randomUUID(), java.math.BigDecimal.ZERO, Math.max(1, poise)));
        } catch (RuntimeException | LinkageError ignored) {}
    }

    public static SoundEvent somDoCritico(Player attacker, SoundEvent resolvido) {
        // With the weapon in hand the critical hit plays the claymore slam, otherwise the sound
        // already resolved.
        return ArmasArma.armaNaMao(attacker)
                ? com.dragonminez.common.init.MainSounds.CLAYMORE_SLAM.get()
                : resolvido;
    }

    /**
     * Dispatches on ev.tipo. Any type not listed is ignored, and service errors are swallowed so a
     * failed event does not propagate.
     */
    public static void evento(ServerLevel nivel, Evento ev,
                              LivingEntity atacante, LivingEntity alvo) {
        if (ev == null) return;
        try {
            switch (ev.tipo) {

                case 2, 7, 24, 31, 40 -> {
                    Lutador alv = (alvo == null) ? null : ArmasServico.lutador(alvo);
                    if (alv != null) {
                        // Hands the target over when the rules allow it. Otherwise, if the state
                        // is 8, launched and not on the ground, it records the start tick in NO_AR
                        // for quedas.
                        if (ArmasRegras.entregaAoMod(alv.estado, alv.reacao, alv.tEstado)) {
                            entregar(alvo, atacante, alv.vx, alv.vy, alv.vz);
                        } else if (alv.estado == 8
                                && alv.lancado && !alv.noChao) {
                            NO_AR.put(alvo.m_20148_(),
                                    new Object[]{alvo, atacante, alvo.m_9236_().m_46467_()});
                        }
                    }
                }

                case 16, 38 -> {
                    if (alvo != null) FinisherService.marcarUsada(alvo);
                }

                case 52 -> finalPunho(atacante, alvo);

                case 15 -> {
                    PortaTrava p = trava;
                    // The clash call reaches the gate only when both sides are players. Its
                    // boolean result is not used.
                    if (p != null && atacante instanceof Player && alvo instanceof Player) {
                        p.choque(nivel, atacante, alvo, ev.x, ev.y, ev.z);
                    }
                }
                default -> {}
            }
        } catch (RuntimeException | LinkageError ignored) {}
    }
}
