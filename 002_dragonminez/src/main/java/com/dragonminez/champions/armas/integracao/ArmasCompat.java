package com.dragonminez.champions.armas.integracao;

import com.dragonminez.champions.armas.logica.ArmasLogica;
import com.dragonminez.champions.armas.logica.Evento;
import com.dragonminez.champions.armas.logica.Lutador;
import com.dragonminez.champions.armas.servidor.ArmasServico;
import com.dragonminez.champions.combat.ChampionsCinematicService;
import com.dragonminez.champions.combat.ChampionsCombatCoordinator;
import com.dragonminez.champions.combat.ChampionsCombatEligibility;
import com.dragonminez.champions.combat.it.CombatITService;
import com.dragonminez.champions.fight.finish.FinisherService;
import com.dragonminez.champions.fight.heavy.HeavyCine;
import com.dragonminez.champions.fight.pursuit.PursuitIntercept;
import com.dragonminez.champions.fight.reactions.HitReactions;
import com.dragonminez.champions.fight.zanzoken.ZanzokenDefense;
import com.dragonminez.champions.fusion.FusionControls;
import com.dragonminez.champions.linhagem.LinhagemServico;
import com.dragonminez.champions.transformation.TransformacaoCinematicService;
import com.dragonminez.common.combat.clash.BeamClashManager;
import com.dragonminez.common.config.CombatConfig;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.init.MainEffects;
import com.dragonminez.common.init.MainSounds;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Ponte entre o estilo de armas e o combate do mod base: o base pergunta AQUI
 * se deve ceder, adiar ou vetar. Toda entrada é null-safe e engole falhas de
 * ligação com o mod.
 */
public final class ArmasCompat {

    private ArmasCompat() {}

    /* ===== dono local do estilo ===== */

    /** Dono LOCAL: diz se o jogador tem o estilo de armas ativo do lado do cliente. */
    private static volatile java.util.function.Predicate<Player> donoLocal = p -> false;

    public static void donoLocal(java.util.function.Predicate<Player> p) {
        // A null predicate resets the owner test to always false.
        donoLocal = p == null ? pp -> false : p;
    }

    /* ===== cenas próprias registradas por fora ===== */

    private static final java.util.List<java.util.function.Predicate<LivingEntity>> CENAS_PROPRIAS =
            new java.util.concurrent.CopyOnWriteArrayList<>();

    public static void cenaPropria(java.util.function.Predicate<LivingEntity> p) {
        // Null predicates are ignored. The copy-on-write list lets cenaDeArmas iterate while other
        // predicates are being registered.
        if (p != null) CENAS_PROPRIAS.add(p);
    }

    /* ===== porta de TRAVA ===== */

    /** Porta que recebe os passos da trava entre dois corpos com arma na mão. */
    public interface PortaTrava {
        boolean comeca(net.minecraft.server.level.ServerLevel nivel, LivingEntity a, LivingEntity b,
                       java.util.UUID sessao, Vec3 pe, float yawA);
        void troca(LivingEntity a, LivingEntity b, java.util.UUID sessao, int hpA, int hpB, long agora);
        void resolve(LivingEntity a, LivingEntity b, java.util.UUID sessao, int hpA, int hpB);
        void fim(net.minecraft.server.level.ServerLevel nivel, LivingEntity a, LivingEntity b,
                 java.util.UUID sessao, LivingEntity vencedor, LivingEntity perdedor);
        void cancela(LivingEntity a, LivingEntity b, java.util.UUID sessao);

        /** Resolve CHOQUE entre dois jogadores; por padrão não faz nada. */
        default boolean choque(net.minecraft.server.level.ServerLevel nivel, LivingEntity a, LivingEntity b,
                               double ex, double ey, double ez) {
            return false;
        }
    }

    private static volatile PortaTrava trava;

    /** Finalizador disparado pelo próprio punho do base (não deve ceder a si mesmo). */
    private static boolean punhoDoBase;

    private static volatile MethodHandle RECARGA;
    private static volatile boolean RECARGA_PROCURADA;
    private static volatile boolean RECARGA_FALHOU;

    /** Registra a ponte da trava. */
    public static void portaTrava(PortaTrava p) {
        trava = p;
    }

    /**
     * GATE de suspensão de combate: fusão, clash de feixe, preparo, cinemática,
     * finalizador/perseguição/zanzoken/pesado ou lease de combate suspendem.
     * Null/morto/removido/espectador/montado/dormindo ⇒ suspenso.
     */
    public static boolean suspenso(LivingEntity e) {
        if (e == null || !e.m_6084_() || e.m_213877_() || e.m_5833_() || e.m_20159_() || e.m_5803_()) return true;
        // The hand-off mark is checked before the weapon-scene pass, so a body handed to the mod
        // stays suspended even while a weapon scene is running.
        if (entregue(e)) return true;            // entregue ao mod: fica suspenso até pousar
        // A weapon scene skips every mod check below, such as fusion, beam clash and leases.
        if (cenaDeArmas(e)) return false;        // cena das armas tem passe
        try {
            if (e instanceof Player p) {
                if (FusionControls.fused(p)) return true;
                if (BeamClashManager.isClashing(p.m_20148_())) return true;
            }
            if (CombatITService.emPreparo(e)) return true;
            if (ChampionsCinematicService.isActive(e) || ChampionsCinematicService.isMotionLocked(e)) return true;
            if (FinisherService.active(e) || PursuitIntercept.active(e)
                    || ZanzokenDefense.active(e) || HeavyCine.active(e)) return true;
            if (ChampionsCombatCoordinator.lease(e.m_20148_()) != null) return true;
        } catch (RuntimeException | LinkageError falha) {
            // falha de ligação com o mod: não suspende
        }
        return false;
    }

    /** Sem entrada: não pode agir, atordoado, em cena de transformação ou carregando técnica. */
    public static boolean semEntrada(LivingEntity e) {
        if (!ChampionsCombatEligibility.canAct(e) || ChampionsCombatEligibility.blocksDownedOffense(e)) return true;
        try {
            if (e.m_21023_(MainEffects.STUN.get())) return true;
            if (!(e instanceof Player p)) return false;
            if (TransformacaoCinematicService.emCena(p)) return true;
            StatsData d = (StatsData) StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
            // With no stats capability, only the stun effect and transformation scene can block
            // input.
            if (d == null) return false;
            return d.getStatus().isStunned() || d.getTechniques().isTechniqueCharging()
                    || d.getTechniques().isTechniqueChargeActive();
        } catch (RuntimeException | LinkageError falha) {
            // If the mod cannot be reached, input is not blocked. The eligibility checks above run
            // outside the try, so their failures are not caught.
            return false;
        }
    }

    /** Veta o finalizador se já usado, já em andamento ou se algum dos dois estiver ocupado. */
    public static boolean podeFinalizar(LivingEntity atacante, LivingEntity vitima) {
        if (!ChampionsCombatEligibility.canTarget(atacante, vitima)) return false;
        try {
            if (FinisherService.usada(vitima) || FinisherService.active(vitima) || FinisherService.active(atacante)) {
                return false;
            }
            if (PursuitIntercept.active(vitima) || ZanzokenDefense.active(vitima) || HeavyCine.active(vitima)) {
                return false;
            }
            return ChampionsCombatCoordinator.lease(vitima.m_20148_()) == null
                    && ChampionsCombatCoordinator.lease(atacante.m_20148_()) == null;
        } catch (RuntimeException | LinkageError falha) {
            // If the mod cannot be reached, the finisher is allowed, but only once canTarget has
            // already passed.
            return true;
        }
    }

    private static boolean cenaDeArmas(LivingEntity e) {
        if (ArmasServico.emCena(e)) return true;
        for (Predicate<LivingEntity> p : CENAS_PROPRIAS) {
            try {
                // A predicate that throws counts as no scene, and the next predicate is tried.
                if (p.test(e)) return true;
            } catch (RuntimeException ignorada) {
            }
        }
        return false;
    }

    public static boolean cedeAtaqueLocal(Player p) {
        if (p == null || !ArmasConfig.ligado(p)) return false;
        // A negative value from estiloBase or estiloForcado means no style.
        return estiloLocal(p) || ArmasArma.estiloBase(p) >= 0 || ArmasArma.estiloForcado(p) >= 0;
    }

    public static boolean estiloLocal(Player p) {
        try {
            return p != null && ArmasConfig.ligado(p) && donoLocal.test(p);
        } catch (RuntimeException falha) {
            return false;
        }
    }

    public static boolean ataqueBcCede(ServerPlayer p) {
        return p != null && ArmasServico.cedeAgora(p);
    }

    public static boolean finalDePunhoCede(ServerPlayer atk) {
        return atk != null && !punhoDoBase && ArmasServico.cedeAgora(atk);
    }

    /** Finalizador de punho: quebra a guarda se preciso e dispara o finalizador do base. */
    static void finalPunho(LivingEntity de, LivingEntity para) {
        if (!(de instanceof ServerPlayer atk) || para == null || !para.m_6084_() || FinisherService.usada(para)) return;
        if (!FinisherService.broken(para)) {
            // The stun lasts 20 ticks on players and 60 on other bodies. The guard break below
            // uses the same length.
            int stun = para instanceof Player ? 20 : 60;
            para.m_7292_(new MobEffectInstance(MainEffects.STUN.get(), stun, 0, false, false, true));
            FinisherService.guardBroken(para, stun);
        }
        // The flag is raised only around tryStart, so finalDePunhoCede returns false for the
        // finisher this call starts and the base does not cede to its own fist. The finally block
        // lowers it even if tryStart throws.
        punhoDoBase = true;
        try {
            FinisherService.tryStart(atk, List.of(para));
        } finally {
            punhoDoBase = false;
        }
    }

    public static boolean forteCede(Player p) {
        if (!ArmasArma.armaDeKi(p)) return false;
        // With kiSeguraAdia off, a ki weapon always cedes.
        if (!ArmasLogica.kiSeguraAdia) return true;
        // Otherwise the local owner predicate decides on one side, and cedeAgora decides on the
        // other. On that second branch, a player that is not a ServerPlayer never cedes.
        return p.m_9236_().m_5776_() ? estiloLocal(p) : p instanceof ServerPlayer sp && ArmasServico.cedeAgora(sp);
    }

    public static boolean podeGuardar(Player p) {
        return ArmasArma.guardaPermitida(p);
    }

    public static boolean contraPassoCede(LivingEntity defensor) {
        return ArmasArma.armaNaMao(defensor);
    }

    /** 0 = nenhuma/punho, 1 = arma do estilo, 2 = outro item na mão. */
    public static int particulaDoGolpe(Player p) {
        if (p == null || !ArmasConfig.ligado(p)) return 0;
        if (ArmasArma.armaNaMao(p)) return 1;
        // Any other non-empty item in hand counts as 2.
        return p.m_21205_().m_41619_() ? 0 : 2;
    }

    public static boolean dashDaArma(ServerPlayer p, StatsData data, float x, float z, boolean duplo, boolean voando) {
        if (p == null || data == null || voando || !ArmasServico.cedeAgora(p)) return false;
        // The flag passed to aoDash is true only when z is below -0.5.
        ArmasServico.aoDash(p, z < -0.5F);
        recargaDoDash(p, data, duplo);
        // Stats are synced after the cooldowns change, so the player and its trackers get the new
        // values.
        NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(p), p);
        return true;
    }

    /** Aplica a recarga do dash pelo handler do base; se indisponível, replica localmente. */
    static void recargaDoDash(ServerPlayer p, StatsData data, boolean duplo) {
        MethodHandle h = recargaCompartilhada();
        if (h != null) {
            try {
                h.invoke(p, data, duplo);
                return;
            } catch (Throwable falha) {
                // After one failed call the handle is never used again. This call and all later
                // ones fall through to the local copy below.
                RECARGA_FALHOU = true;
            }
        }
        try {
            LinhagemServico.dashFeito(p);
        } catch (RuntimeException | LinkageError ignorada) {
        }
        CombatConfig cfg = ConfigManager.getCombatConfig();
        // Configured seconds are clamped at 0 and turned into ticks at 20 per second. For example,
        // 2 s gives 40 ticks, and -1 s gives 0.
        int cd = Math.max(0, cfg.getDashCooldownSeconds().intValue()) * 20;
        int cdDuplo = Math.max(0, cfg.getDoubleDashCooldownSeconds().intValue()) * 20;
        if (duplo) {
            data.getCooldowns().setCooldown("DashCooldown", cd);
            data.getCooldowns().setCooldown("DoubleDashCooldown", cdDuplo);
            data.getCooldowns().removeCooldown("DashActive");
            p.m_7292_(new MobEffectInstance(MainEffects.DASH_CD.get(), cd, 0, false, false, true));
            p.m_7292_(new MobEffectInstance(MainEffects.DOUBLEDASH_CD.get(), cdDuplo, 0, false, false, true));
        } else {
            boolean extra = false;
            try {
                extra = LinhagemServico.dashFoiExtra(p);
            } catch (RuntimeException | LinkageError ignorada) {
            }
            // An extra dash from the lineage skips the normal dash cooldown but still sets
            // DashActive.
            if (!extra) {
                data.getCooldowns().setCooldown("DashCooldown", cd);
                p.m_7292_(new MobEffectInstance(MainEffects.DASH_CD.get(), cd, 0, false, false, true));
            }
            // DashActive lasts 15 ticks only on a single dash. A double dash clears it instead.
            data.getCooldowns().setCooldown("DashActive", 15);
        }
    }

    /** Procura uma única vez o handler de recarga do dash do base. */
    private static MethodHandle recargaCompartilhada() {
        if (RECARGA_FALHOU) return null;
        if (!RECARGA_PROCURADA) {
            // The flag is set before the lookup, so a missing class or method is looked up only
            // once and RECARGA stays null.
            RECARGA_PROCURADA = true;
            try {
                RECARGA = MethodHandles.publicLookup()
                        .findStatic(Class.forName("com.dragonminez.server.events.players.combat.DashHandler"),
                                "applyDashCooldowns",
                                MethodType.methodType(void.class, ServerPlayer.class, StatsData.class, boolean.class));
            } catch (ReflectiveOperationException | LinkageError | RuntimeException ausente) {
                RECARGA = null;
            }
        }
        return RECARGA;
    }

    public static boolean npcDaArma(LivingEntity npc) {
        return npc != null && !npc.m_9236_().m_5776_() && ArmasServico.dono(npc);
    }

    /** NPC da arma com alvo vivo a até 6 blocos. */
    public static boolean npcMovimentoDaArma(LivingEntity npc) {
        if (!npcDaArma(npc) || !(npc instanceof Mob m)) return false;
        LivingEntity alvo = m.m_5448_();
        // 36 is 6 squared, which matches the 6-block reach.
        return alvo != null && alvo.m_6084_() && alvo.m_20280_(npc) <= 36.0;
    }

    public static boolean travaComeca(ServerLevel nivel, LivingEntity a, LivingEntity b, UUID sessao, Vec3 pes,
                                      float yawA) {
        // The volatile port is read once into a local. A re-registration between the null check
        // and the call then cannot change which port is used.
        PortaTrava t = trava;
        if (t == null || !ArmasArma.armaNaMao(a) || !ArmasArma.armaNaMao(b)) return false;
        try {
            return t.comeca(nivel, a, b, sessao, pes, yawA);
        } catch (RuntimeException falha) {
            return false;
        }
    }

    public static void travaTroca(LivingEntity a, LivingEntity b, UUID sessao, int placarA, int placarB, long agora) {
        PortaTrava t = trava;
        if (t == null) return;
        try {
            t.troca(a, b, sessao, placarA, placarB, agora);
        } catch (RuntimeException ignorada) {
        }
    }

    public static void travaResolve(LivingEntity a, LivingEntity b, UUID sessao, int placarA, int placarB) {
        PortaTrava t = trava;
        if (t == null) return;
        try {
            t.resolve(a, b, sessao, placarA, placarB);
        } catch (RuntimeException ignorada) {
        }
    }

    public static void travaFim(ServerLevel nivel, LivingEntity a, LivingEntity b, UUID sessao, LivingEntity vencedor,
                                LivingEntity perdedor) {
        PortaTrava t = trava;
        if (t == null) return;
        try {
            t.fim(nivel, a, b, sessao, vencedor, perdedor);
        } catch (RuntimeException ignorada) {
        }
    }

    public static void travaCancela(LivingEntity a, LivingEntity b, UUID sessao) {
        PortaTrava t = trava;
        if (t == null) return;
        try {
            t.cancela(a, b, sessao);
        } catch (RuntimeException ignorada) {
        }
    }

    /**
     * Entregue ao mod: vale por até 2 ticks após a entrega ou enquanto o corpo
     * estiver caído; depois a marca é removida.
     */
    private static boolean entregue(LivingEntity e) {
        Long tag = ENTREGUES.get(e.m_20148_());
        if (tag == null) return false;
        // The mark lasts while the body is alive and either downed or within 2 ticks of the
        // hand-off. Example: marked at tick 100 and not downed, it still holds at tick 102 and is
        // dropped at tick 103.
        if (!e.m_6084_() || (e.m_9236_().m_46467_() - tag > 2 && !HitReactions.downed(e))) {
            ENTREGUES.remove(e.m_20148_());
            return false;
        }
        return true;
    }

    /** Entrega a vítima ao mod: marca o tick e lança com a velocidade dada. */
    static void entregar(LivingEntity vit, LivingEntity atk, double vx, double vy, double vz) {
        if (vit == null || !vit.m_6084_() || vit.m_9236_().m_5776_()) return;
        // A body is handed over only once while its mark lasts.
        if (ENTREGUES.containsKey(vit.m_20148_())) return; // já entregue
        if (HitReactions.downed(vit)) return;              // já caído
        ENTREGUES.put(vit.m_20148_(), vit.m_9236_().m_46467_());
        // The body leaves the fall sweep, so it cannot be handed over a second time.
        NO_AR.remove(vit.m_20148_());
        // Above 512 marks the whole map is cleared, including the mark just added.
        if (ENTREGUES.size() > 512) ENTREGUES.clear();     // limite contra crescimento
        HitReactions.launch(vit, atk, new Vec3(vx, vy, vz));
    }

    private static final java.util.Map<java.util.UUID, Long> ENTREGUES = new java.util.HashMap<>();

    /**
     * Acerto vindo do mod: -1 = não tratado aqui, 0 = tratado sem efeito,
     * 1 = tratado pelas armas.
     */
    public static int acertoDoMod(LivingEntity vit, LivingEntity atk, int forca) {
        if (vit == null || atk == null || vit.m_9236_().m_5776_()) return -1;
        // A hit produced by the weapons' own damage comes back through here, so it is ignored to
        // avoid handling it twice.
        if (ArmasDanoMod.emAcerto()) return -1;       // evita eco do próprio acerto
        if (!ArmasConfig.servidor().enabled) return -1;
        try {
            // A strong hit (force 2 or more) only marks a weapon fighter as handed over. It
            // returns -1 so the mod handles the hit itself.
            if (forca >= 2) {
                // acerto forte: o lutador da arma fica marcado como entregue ao mod
                if (ArmasServico.dono(vit)) ENTREGUES.put(vit.m_20148_(), vit.m_9236_().m_46467_());
                return -1;
            }
            int r = ArmasServico.acertoExterno(vit, atk, forca, false);
            // Any negative result becomes -1, zero stays 0, and any positive value becomes 1.
            return r < 0 ? -1 : r == 0 ? 0 : 1;
        } catch (RuntimeException | LinkageError falha) {
            return -1;
        }
    }

    /** Vítimas lançadas ainda no ar: {corpo, atacante, tick do golpe}. */
    static final java.util.Map<java.util.UUID, Object[]> NO_AR = new java.util.HashMap<>();

    /**
     * Varre as vítimas no ar: entrega ao mod quando a queda pede; descarta as
     * que pousaram, sumiram ou passaram de 100 ticks.
     */
    static void quedas() {
        if (NO_AR.isEmpty()) return;
        var it = NO_AR.entrySet().iterator();
        while (it.hasNext()) {
            Object[] v = it.next().getValue();
            LivingEntity e = (LivingEntity) v[0];
            LivingEntity atk = (LivingEntity) v[1];
            long tag = (Long) v[2];
            long agora = e.m_9236_().m_46467_();
            Lutador L = e.m_6084_() && !e.m_213877_() ? ArmasServico.lutador(e) : null;
            // Entries are dropped when the fighter is gone, 100 ticks have passed since the hit,
            // or the body is on the ground.
            if (L == null || agora - tag > 100 || e.m_20096_()) {
                it.remove();                    // pousou/sumiu/expirou: fora
                continue;
            }
            // While entregaNaQueda says no, the entry stays and is tested again on the next sweep.
            if (!ArmasRegras.entregaNaQueda(L.estado, false, e.m_20184_().f_82480_, agora - tag)) continue;
            // The entry is removed through the iterator before entregar runs. entregar then calls
            // NO_AR.remove on a key that is already gone, so the map does not change during the
            // loop. Removing it only inside entregar would break the iteration on the next step.
            it.remove();
            Vec3 v0 = e.m_20184_();
            entregar(e, atk, v0.f_82479_, v0.f_82480_, v0.f_82481_);
        }
    }

    /** Quebra de guarda vinda do mod: repassa às armas como evento de quebra de postura. */
    public static void quebraDeGuarda(LivingEntity v, int stunTicks) {
        if (v == null || v.m_9236_().m_5776_() || !ArmasConfig.servidor().enabled) return;
        try {
            // The event gets a fresh random id, a zero amount and at least 1 tick of stun, so a
            // stunTicks of 0 or less becomes 1.
            ArmasServico.aoQuebrar(new com.dragonminez.champions.api.event.ChampionsPostureBreakEvent(
                    v, null, java.util.UUID.randomUUID(), java.math.BigDecimal.ZERO,
                    Math.max(1, stunTicks)));
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    /** Com arma na mão o crítico usa CLAYMORE_SLAM; senão mantém o som do mod. */
    public static net.minecraft.sounds.SoundEvent somDoCritico(Player p, net.minecraft.sounds.SoundEvent doMod) {
        return ArmasArma.armaNaMao(p) ? MainSounds.CLAYMORE_SLAM.get() : doMod;
    }

    /** Repassa ao mod base os eventos da lógica das armas. */
    public static void evento(net.minecraft.server.level.ServerLevel nivel, Evento e,
                              LivingEntity de, LivingEntity para) {
        if (e == null) return;
        try {
            switch (e.tipo) {
                case 2, 7, 24, 31, 40 -> {
                    // acerto na vítima: entrega já ou anota para a varredura de quedas
                    Lutador D = para == null ? null : ArmasServico.lutador(para);
                    if (D == null) break;
                    if (ArmasRegras.entregaAoMod(D.estado, D.reacao, D.tEstado)) {
                        entregar(para, de, D.vx, D.vy, D.vz);
                    } else if (D.estado == 8 && D.lancado && !D.noChao) {
                        NO_AR.put(para.m_20148_(), new Object[]{para, de, para.m_9236_().m_46467_()});
                    }
                }
                case 15 -> {
                    // choque: só entre jogadores
                    PortaTrava t = trava;
                    // A clash goes to the lock port only when both sides are players. The port's
                    // default choque does nothing.
                    if (t != null && de instanceof Player && para instanceof Player)
                        t.choque(nivel, de, para, e.x, e.y, e.z);
                }
                case 16, 38 -> {
                    // o finalizador não vale mais para esta vítima
                    if (para != null) FinisherService.marcarUsada(para);
                }
                case 52 -> {
                    finalPunho(de, para);
                }
                default -> {}
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

}
