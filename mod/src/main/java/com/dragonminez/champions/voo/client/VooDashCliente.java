/*
 * Client side of the flight dash: it turns R presses into dash requests, sends DashC2S packets,
 * applies server answers, and draws afterimages, sound and a camera kick. A press is routed by
 * aoApertarR to one of two paths. On the flight-physics path, the press is stored in static fields
 * that preencher hands to the physics on the next tick, and mandar then sends packets from the
 * physics output. On the combat-flight path, the gate, the reply and the visuals are driven
 * through CombatFlightHandler, portaoCombate, aoResponder and visualCombate. All state is static
 * and shared by both paths: tick stamps, the pending free press in LIVRE, queued echo afterimages
 * and the single active kick. tickLocal advances the echoes and the kick each tick, and limpar
 * resets everything on logout.
 */
package com.dragonminez.champions.voo.client;

import com.dragonminez.champions.armas.cliente.cena.ArmasCenaCliente;
import com.dragonminez.champions.client.ChampionsCombatApproachClientState;
import com.dragonminez.champions.client.ChampionsCombatClientState;
import com.dragonminez.champions.client.SuperDashClientState;
import com.dragonminez.champions.cosmos.travessia.client.TravessiaClient;
import com.dragonminez.champions.fight.ameaca.client.AmeacaClient;
import com.dragonminez.champions.fight.client.FightAfterimages;
import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.champions.fight.client.FightClock;
import com.dragonminez.champions.fight.finish.client.FinisherClient;
import com.dragonminez.champions.fight.heavy.client.HeavyClient;
import com.dragonminez.champions.fight.zanzoken.client.ZanzokenClient;
import com.dragonminez.champions.voo.VooDash;
import com.dragonminez.client.flight.CombatFlightHandler;
import com.dragonminez.client.util.KeyBinds;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.init.MainEffects;
import com.dragonminez.common.network.C2S.DashC2S;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.techniques.TechniqueDispatcher;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.registries.ForgeRegistries;

/*
 * Lado cliente do dash do voo: aperto do R, pacotes para o servidor,
 * fantasmas, som e chute de camera.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class VooDashCliente {

    /** Retorno do `aoApertarR` quando o R ja foi tratado aqui. */
    public static final int VOO_MANDA = -1;

    /** Ticks em que um aperto do R ainda vale para a fisica. */
    static final int APERTO_VALE = 2;

    /** Ticks entre dois avisos de sem Ki. */
    static final int SEM_KI_RECARGA = 20;

    /**
     * Sentinel tick far in the past. Any "relogio minus this" comparison yields a huge gap, so
     * press windows are closed and recharge checks read as expired.
     */
    private static final long NUNCA = -2305843009213693952L;

    /**
     * R presses since the last preencher call, stamped with the tick of the latest one.
     * livreDoAperto records whether that press came through the free flight branch (true) or the
     * default branch (false).
     */
    private static int apertosR;
    private static long apertoEm = NUNCA;
    private static boolean livreDoAperto = true;
    /**
     * Holds the pending free press and its direction between the press, the physics step and the
     * end of the tick.
     */
    private static final VooDash.ApertoLivre LIVRE = new VooDash.ApertoLivre();
    /**
     * Last server dash answer already turned into a physics event. It is compared by reference, so
     * the same answer object is never replayed.
     */
    private static VooRede.RespostaDash respostaVista;
    /**
     * Tick of the last combat dash that started, used for the local recharge. combateNativo is the
     * tick a native combat request was made, and the server acknowledgement is checked against it.
     */
    private static long combateUltimo = NUNCA;
    private static long combateNativo = NUNCA;

    private VooDashCliente() {}

    /* ----- aperto, rede e resposta ----- */

    /** Tira da velocidade o passo medio do dash em andamento. */
    static final class Desconto {
        /**
         * Dash in progress, advanced once per tick. passoAnt is the previous tick's step, kept for
         * averaging.
         */
        VooAcro.Dash d;
        double[] passoAnt = {0, 0, 0};

        /**
         * Advances the current dash, then reads the tick's events. A DASH event replaces the dash
         * and clears the previous step. Hyper, ascension and wall-rebound events mark the tick
         * where the dash is cut. The average of this tick's step and last tick's step is then
         * removed from the velocity. Example: previous step (0,0,0.4) and current (0,0,0.2) remove
         * (0,0,0.3). A near-zero average returns the input array untouched.
         */
        double[] tick(double[] velEfetiva, List<VooFisica.Evento> eventos, Player dono) {
            if (d != null) d = VooAcro.dashAvancar(d);
            for (VooFisica.Evento e : eventos) {
                String t = e.tipo();
                if ("DASH".equals(t) && e.dir() != null) {
                    // Level is clamped to 0..3 because it indexes the DASH_DEGRAU table.
                    int nv = Mth.m_14045_(e.nivel(), 0, 3);
                    /* so o lado 1 sobe um degrau */
                    double sobe = e.lado() == 1
                            ? 0.45 * VooDashCliente.maximasDe(dono).mult() * VooFisica.K.DASH_DEGRAU[nv]
                            * VooFisica.escalaDoDash(VooRede.configDash().escalaBusca())
                            : 0;
                    // Event duration falls back to the side's spec when it is not positive, and a
                    // NaN distance becomes 0. The direction is cloned so later edits to the event
                    // do not move this dash.
                    d = new VooAcro.Dash(e.lado(), 0,
                            e.dur() > 0 ? e.dur() : VooAcro.dashSpec(e.lado()).dur(),
                            e.dir().clone(), Double.isNaN(e.dist()) ? 0 : e.dist(), sobe, nv);
                    // The new dash starts from a zero previous step, so the old dash's last step
                    // is not averaged into it.
                    passoAnt = new double[]{0, 0, 0};
                } else if (d != null && d.corte < 0
                        && ("HIPER_PREPARO".equals(t) || "ASCENSAO_PREPARO".equals(t)
                        || "ASCENSAO".equals(t) || ("PAREDE".equals(t) && "rebote".equals(e.modo())))) {
                    // The corte < 0 guard keeps the first cut tick; later matching events do not
                    // move it.
                    d.corte = d.t;
                }
            }
            // The trapezoid of the two steps is removed, not the raw current step, matching how
            // the step was added across the tick boundary.
            double[] atual = VooAcro.dashPasso(d);
            double[] retirar = VooFisica.V.mul(VooFisica.V.add(atual, passoAnt), 0.5);
            passoAnt = atual;
            if (VooFisica.V.len(retirar) < 1.0e-9) return velEfetiva;
            return VooFisica.V.sub(velEfetiva, retirar);
        }
    }

    /** Preenche a entrada da fisica com o estado do dash. */
    static void preencher(VooFisica.Entrada in, LocalPlayer p, StatsData data) {
        // A press counts only if it happened within APERTO_VALE ticks. Pressed at tick 100, it is
        // valid at 102 (gap 2) but stale at 103. The counter is zeroed either way, so one press
        // feeds the physics at most once.
        boolean rpto = apertosR > 0 && VooCliente.relogio - apertoEm <= APERTO_VALE;
        apertosR = 0;
        in.bordaR = rpto;
        // Only a press from the free branch is marked as taken in LIVRE; a press from the default
        // branch was already cleared there.
        if (rpto && livreDoAperto) LIVRE.pego();
        // Without a fresh press, freedom is recomputed from the live state, and missing data
        // counts as not free.
        in.dashLivre = rpto ? livreDoAperto : data != null && livre(p, data, false);
        in.dashKi = kiDoDash(p, data);
        in.dashEspera = esperaDoDashCd(p, data);
        in.dashRecarga = recarga();
        in.dashAtivo = podeComecar(p);
        in.dashEscala = VooRede.configDash().escalaBusca();
    }

    /** Recarga do dash em ticks. */
    static int recarga() {
        // A missing config value means 4 seconds. The value is converted at 20 ticks per second
        // and floored at 1 tick, so 4 gives 80 and 0 or a negative value gives 1.
        Integer s = ConfigManager.getCombatConfig().getDashCooldownSeconds();
        return Math.max(1, (s == null ? 4 : s) * 20);
    }

    /** Se ha Ki e fome para o dash; criativo e espectador sempre podem. */
    static boolean kiDoDash(Player p, StatsData data) {
        // Creative and spectator skip both the Ki and the food check.
        if (p.m_7500_() || p.m_5833_()) return true;
        if (data == null) return false; // data atrasado nao abre porteiro
        Integer b = ConfigManager.getCombatConfig().getBaselineFormDrain();
        // Needs current energy at least the Ki cost (the baseline drain defaults to 80 when unset)
        // and a food level above 3.
        return data.getResources().getCurrentEnergy()
                >= VooDash.custoKi(b == null ? 80 : b, VooRede.configDash().kiPct())
                && p.m_36324_().m_38702_() > 3;
    }

    /** Resposta nova (ref diferente) vira evento; o mesmo frame nao volta. */
    static void resposta(VooFisica.Entrada in) {
        VooRede.RespostaDash r = VooRede.ultimaRespostaDash();
        // The newest answer becomes a physics event only when it is a different object from the
        // one last seen. Reasons that give the recharge back are reported to the physics as 7.
        if (r != null && r != respostaVista) {
            respostaVista = r;
            in.respostaDash = r.paraFisica();
            in.respostaDashMotivo = VooDash.devolveRecarga(r.motivo()) ? 7 : r.motivo();
        }
    }

    /**
     * Marks whatever answer is current as already seen, so it is not replayed later as a fresh
     * event.
     */
    static void esquecerResposta() { respostaVista = VooRede.ultimaRespostaDash(); }

    /* ----- mandar ----- */
    static void mandar(VooFisica.Saida s, VooFisica.Entrada in) {
        // Two independent sends. When LIVRE says the pending free press must be resolved after
        // this step, either an extra encoded request or a plain packet goes out. Separately, if
        // the physics started a dash this tick, that dash is sent too.
        if (s == null) return;
        boolean comecou = s.dashLado >= 0;
        VooFisica.Mem mem = VooCliente.E.mem;
        if (LIVRE.depoisDoPasso(comecou, VooDash.vivoNaFisica(mem.relogio, mem.dashPedida))) {
            // Local recharge is either too few ticks since the last dash or a cooldown wait still
            // running.
            boolean recargaLocal = mem.relogio - mem.dashUltima < in.dashRecarga || in.dashEspera > 0;
            boolean podeDash = in.busca && !in.desligando && !in.bloqueado && in.dashAtivo;
            if (VooDash.pedeExtra(true, recargaLocal, podeDash, in.dashLivre, in.dashKi)) {
                // Stamps the native request tick before sending, so the server acknowledgement can
                // be matched against it.
                mem.dashNativo = mem.relogio;
                // Side from the A/D keys: D alone gives 1, A alone gives -1, both or neither give
                // 0. Vertical is 0 when space and shift agree, otherwise +1 for space and -1 for
                // shift.
                int ladoK = (in.d ? 1 : 0) - (in.a ? 1 : 0);
                int vert = in.espaco == in.shift ? 0 : (in.espaco ? 1 : -1);
                NetworkHandler.sendToServer(new DashC2S(LIVRE.x(), LIVRE.z(), false,
                        VooDash.codificar(VooDash.vertical(in.espaco, in.shift), false,
                                VooDash.lado(in.s, ladoK, vert))));
            } else {
                // When the extra request is not allowed, the press still reaches the server as a
                // plain packet without a code.
                mandarSemVoo();
            }
        }
        if (!comecou) return;
        float x = (in.d ? 1 : 0) - (in.a ? 1 : 0);
        float z = (in.w ? 1 : 0) - (in.s ? 1 : 0);
        // With no WASD held the dash direction defaults to straight ahead (z = 1).
        if (x == 0 && z == 0) z = 1;
        NetworkHandler.sendToServer(new DashC2S(x, z, false,
                VooDash.codificar(VooDash.vertical(in.espaco, in.shift), true, s.dashLado)));
    }

    /**
     * Three-argument packet carrying only the free press direction and no encoded dash code.
     */
    private static void mandarSemVoo() {
        NetworkHandler.sendToServer(new DashC2S(LIVRE.x(), LIVRE.z(), false));
    }

    /**
     * Returns 0 when the press is not handled, -1 (VOO_MANDA) when it was handled here, and
     * otherwise an encoded dash code for the caller to send. busca means flight physics owns the
     * local player. combate is checked only outside busca and needs the fly skill with flight mode
     * 1.
     */
    public static int aoApertarR(LocalPlayer p, StatsData data, float x, boolean janela) {
        if (p == null || data == null) return 0;
        boolean busca = VooCliente.cuidaDoLocal();
        boolean combate = !busca && data.getSkills().isSkillActive("fly")
                && data.getStatus().getFlightMode() == 1;
        if (!busca && !combate) return 0;

        Minecraft mc = Minecraft.m_91087_();
        boolean s = fisica(mc.f_91066_.f_92087_);
        boolean espaco = HeavyClient.movementJump(p, fisica(mc.f_91066_.f_92089_));
        boolean shift = HeavyClient.movementSneakPhysical(p, fisica(mc.f_91066_.f_92090_));
        int ladoK = VooDash.ladoK(x);
        int vert = espaco == shift ? 0 : (espaco ? 1 : -1);
        // Holding the back key while a threat warning is on screen makes the press not free.
        boolean livre = livre(p, data, janela) && !(s && AmeacaClient.avisoNaTela());

        // In combat, a free press that a scene or disabled config blocks is dropped before
        // routing.
        if (combate && livre && !podeComecar(p)) return 0;
        switch (VooDash.quemManda(busca, combate, livre)) {
            case VOO_BUSCA -> {
                // Free flight press: it is queued for preencher and its direction is stored in
                // LIVRE instead of being sent now.
                apertosR++;
                apertoEm = VooCliente.relogio;
                livreDoAperto = true;
                float z = (fisica(mc.f_91066_.f_92085_) ? 1 : 0) - (s ? 1 : 0);
                /* sem direcao o aperto vale como frente */
                LIVRE.apertou(VooCliente.relogio, x, (x == 0 && z == 0) ? 1f : z);
                return -1;
            }
            case VOO_COMBATE -> {
                // Combat press: if an extra request is allowed, the native tick is stamped and the
                // code is returned. Otherwise CombatFlightHandler decides, and its true maps to
                // -1.
                if (VooDash.pedeExtra(true, recargaDoCombate(p, data), true, true,
                        kiDoDash(p, data))) {
                    combateNativo = VooCliente.relogio;
                    return VooDash.codificar(VooDash.vertical(espaco, shift), false,
                            VooDash.lado(s, ladoK, vert));
                }
                return CombatFlightHandler.dash(p, data, s, ladoK, vert) ? -1 : 0;
            }
            default -> {
                // Blocked press in flight physics: it is still counted, but as not free, and the
                // pending free press is dropped. In combat only the native tick is stamped.
                if (busca) {
                    apertosR++;
                    apertoEm = VooCliente.relogio;
                    livreDoAperto = false;
                    LIVRE.limpar();
                } else {
                    combateNativo = VooCliente.relogio;
                }
                return VooDash.codificar(VooDash.vertical(espaco, shift), false,
                        VooDash.lado(s, ladoK, vert));
            }
        }
    }

    /** Se nada de atordoamento, ataque de Ki ou janela dos Champions prende o R. */
    static boolean livre(LocalPlayer p, StatsData data, boolean janela) {
        // Folds every Champions window and the Zanzoken warning into one flag before the general
        // freedom check.
        boolean j = VooDash.janelaChampions(janela, ChampionsCombatClientState.isPursuitWindow(),
                ChampionsCombatClientState.isAirRecoveryWindow(), ChampionsCombatClientState.isLocalFollowupDefender(),
                ZanzokenClient.avisoNaTela());
        Boolean evasao = ConfigManager.getCombatConfig().getEnablePerfectEvasion();
        // Perfect evasion counts as enabled when the config value is unset.
        return VooDash.livre(j, data.getStatus().isStunned(), TechniqueDispatcher.isMovementRestrictedKiAttack(p, data),
                p.f_20916_, evasao == null || evasao);
    }

    /**
     * A missing key mapping reads as not pressed.
     */
    private static boolean fisica(KeyMapping k) {
        return k != null && KeyBinds.isPhysicallyDown(k);
    }

    /** Se alguma cena ou camera prende o jogador; sem jogador, prende. */
    public static boolean cenaPrende(LocalPlayer p) {
        // With no player the scene is treated as locking, so podeComecar refuses.
        if (p == null) return true;
        return VooCliente.bloqueado() || VooCliente.outraCameraPrende()
                || ChampionsCombatApproachClientState.isTravelling(p.m_19879_())
                || SuperDashClientState.isActive(p.m_19879_()) || ChampionsCombatClientState.isLocalMovementLocked()
                || ArmasCenaCliente.emCena(p.m_19879_()) || FinisherClient.emCena(p);
    }

    public static boolean podeComecar(LocalPlayer p) {
        return VooDash.podeComecar(VooRede.configDash().ligado(), cenaPrende(p));
    }

    /** Maior espera entre o cooldown dos dados e o efeito de recarga do dash. */
    static int esperaDoDashCd(Player p, StatsData data) {
        // Both the data cooldown and the effect duration are floored at 0 and the larger one wins.
        // Cooldown 10 with effect 25 gives 25.
        int cd = data == null ? 0 : Math.max(0,
                data.getCooldowns().getCooldown("DashCooldown"));
        MobEffectInstance ef = p == null ? null : p.m_21124_(MainEffects.DASH_CD.get());
        return Math.max(cd, ef == null ? 0 : Math.max(0, ef.m_19557_()));
    }

    /** Recarga do combate: pela recarga local ou pela espera do cooldown. */
    static boolean recargaDoCombate(LocalPlayer p, StatsData data) {
        // The local recharge gap is counted from combateUltimo, so setting it to NUNCA ends the
        // recharge at once.
        return VooCliente.relogio - combateUltimo < recarga()
                || esperaDoDashCd(p, data) > 0;
    }

    /* ----- combate ----- */

    public static boolean portaoCombate(LocalPlayer p, StatsData data) {
        // Order matters: recharge is checked first, then Ki (which plays the warning), and only a
        // passing attempt stamps combateUltimo, so refused attempts do not restart the recharge.
        if (p == null || data == null) return false;
        if (recargaDoCombate(p, data)) return false;
        if (!kiDoDash(p, data)) { semKi(p); return false; }
        combateUltimo = VooCliente.relogio;
        return true;
    }

    /** Resposta do servidor ao dash do combate (resultado 1: aceito). */
    static void aoResponder(int resultado, int motivo) {
        // Ignored unless the local player is in combat flight and not under flight physics.
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer p = mc.f_91074_;
        StatsData data = p == null ? null : VooCliente.dados(p);
        if (p == null || data == null || VooCliente.cuidaDoLocal() || !data.getSkills().isSkillActive("fly")
                || data.getStatus().getFlightMode() != 1) return;
        boolean aceito = resultado == 1;
        if (aceito) {
            // An accepted answer must match a live native request and a dash the scene allows. The
            // native stamp is then cleared so a repeated answer is checked against NUNCA.
            if (!VooDash.ackValido(VooCliente.relogio, combateNativo)) return;
            if (!podeComecar(p)) return;
            combateNativo = NUNCA;
            combateUltimo = VooCliente.relogio;
        } else if (motivo == 1) {
            semKi(p);
        } else if (VooDash.devolveRecarga(motivo)) {
            combateUltimo = NUNCA;
        }
        // Current keys are read again at answer time, so the handler uses the direction held now,
        // not at press time.
        boolean s = fisica(mc.f_91066_.f_92087_);
        boolean espaco = HeavyClient.movementJump(p, fisica(mc.f_91066_.f_92089_));
        boolean shift = HeavyClient.movementSneakPhysical(p, fisica(mc.f_91066_.f_92090_));
        int ladoK = (fisica(mc.f_91066_.f_92088_) ? 1 : 0) - (fisica(mc.f_91066_.f_92086_) ? 1 : 0);
        int vert = espaco == shift ? 0 : (espaco ? 1 : -1);
        CombatFlightHandler.dashAnswer(p, data, aceito, s, ladoK, vert);
    }

    /** Manda o dash do combate com a direcao das teclas seguradas. */
    public static void mandarCombate(int lado, int vert) {
        Minecraft mc = Minecraft.m_91087_();
        float dx = (fisica(mc.f_91066_.f_92088_) ? 1 : 0) - (fisica(mc.f_91066_.f_92086_) ? 1 : 0);
        float dz = (fisica(mc.f_91066_.f_92085_) ? 1 : 0) - (fisica(mc.f_91066_.f_92087_) ? 1 : 0);
        if (dx == 0 && dz == 0) dz = 1;
        NetworkHandler.sendToServer(new DashC2S(dx, dz, false,
                VooDash.codificar(vert > 0 ? 1 : vert < 0 ? 2 : 0,
                        true, lado)));
    }

    /** Local do combate: fantasma, som e chute de camera. */
    public static void visualCombate(LocalPlayer p, int lado, double[] dir) {
        if (p == null) return;
        // Combat afterimage uses the current position and body yaw, with pose 0 and no body frame.
        posImagem(p, p.m_20182_(), p.f_20883_, clipeDoCombate(lado), 0, null, lado, true);
        tocar(p, lado, dir, 0);
        // Kick start uses the same time base as the FOV and angle handlers (relogio - 1 + partial
        // tick), so elapsed time begins near 0 on the next frame.
        chute = new Chute(VooCliente.relogio - 1 + Minecraft.m_91087_().m_91296_(), lado, VooFisica.K.DASH_FORCA[0]);
    }

    /** Clip do combate para cada lado. */
    static String clipeDoCombate(int lado) {
        // Sides 0 to 3 map to the four flight clips; any other side falls back to idle.
        return switch (lado) {
            case 0 -> "base.fly_front";
            case 1 -> "base.fly_back";
            case 2 -> "base.fly_left";
            case 3 -> "base.fly_right";
            default -> "base.fly_idle";
        };
    }

    private static void semKi(Player p) {
        // Warning throttled to once every 20 ticks; a sentinel start lets the first one play at
        // once.
        if (VooCliente.relogio - combateSemKi < 20) return;
        combateSemKi = VooCliente.relogio;
        tocar(p, "no_ki_form", 0.6, 1.0);
    }

    /** Ultimo tick em que o aviso de sem Ki tocou. */
    private static long combateSemKi = NUNCA;

    /** Dash visto de outra entidade: fantasma e, fora do combate, o evento remoto. */
    static VooFisica.Evento aoVerDash(int entidade, int lado, int nivel, int fonte,
            double[] dir, double[] ponto) {
        // Returns null when the entity is not a client player. Combat-sourced dashes (fonte 1)
        // only draw the visual; other dashes also yield a remote event for the physics.
        Minecraft mc = Minecraft.m_91087_();
        Entity e = mc.f_91073_ == null ? null : mc.f_91073_.m_6815_(entidade);
        if (!(e instanceof AbstractClientPlayer o)) return null;
        Vec3 pe = new Vec3(ponto[0], ponto[1], ponto[2]);
        if (fonte == 1) {
            posImagem(o, pe, o.f_20883_, clipeDoCombate(lado), 0, null, lado, true);
            tocar(o, lado, dir, 0);
            return null;
        }
        VooCliente.Outro r = VooCliente.OUTROS.get(entidade);
        VooPose.Estado ps = r != null ? r.pose : null;
        posImagem(o, pe, o.f_20883_, clipeDe(ps, lado), poseDe(ps), corpoDe(entidade), lado, false);
        return eventoRemoto(o, r, lado, nivel, dir);
    }

    static VooFisica.Evento eventoRemoto(Player o, VooCliente.Outro r, int lado, int nivel, double[] dir) {
        // Remote speed comes from the stored velocity of that player, or 0 when none is stored.
        int n = Mth.m_14045_(nivel, 0, 3);
        double v = r != null ? VooFisica.V.len(r.vel) : 0;
        double dist = VooFisica.dashDistancia(lado, maximasDe(o), n, v,
                VooRede.configDash().escalaBusca());
        return VooFisica.Evento.dash(lado, dir.clone(), dist, VooAcro.dashSpec(lado).dur(),
                n, VooFisica.K.DASH_FORCA[n]);
    }

    /** Maximas da fisica a partir dos dados do proprio jogador. */
    private static VooFisica.Maximas maximasDe(Player o) {
        // Fresh input carrying only level and flight scale, enough for maximas to size the dash.
        VooFisica.Entrada in = new VooFisica.Entrada();
        in.nivel = VooCliente.nivel(VooCliente.dados(o));
        in.escala = VooCliente.escalaDoVoo(o);
        return VooFisica.maximas(in);
    }

    static void tickLocal(LocalPlayer eu, List<VooFisica.Evento> eventos) {
        if (eu == null) return;
        // When LIVRE closes the pending free press at the end of the tick, a queued free press is
        // dropped and a plain packet still goes out.
        if (LIVRE.fimDoTick(VooCliente.relogio, 2, 5)) {
            if (livreDoAperto) apertosR = 0;
            mandarSemVoo();
        }
        // Each local DASH event this tick spawns an afterimage posed from the local pose state.
        for (VooFisica.Evento e : eventos) {
            if (!"DASH".equals(e.tipo())) continue;
            VooPose.Estado P = VooCliente.P;
            posImagem(eu, new Vec3(eu.f_19854_, eu.f_19855_, eu.f_19856_), eu.f_20884_,
                    clipeDe(P, e.lado()), poseDe(P), corpoDe(eu.m_19879_()), e.lado(), false);
        }
        // Echoes and kick expiry run once per tick, after this tick's new echoes are queued.
        ecos();
        tickChute();
    }

    /* ----- pipeline do fantasma ----- */

    /** Fantasma imediato e, fora do lado 0, os ecos atrasados. */
    private static void posImagem(Player p, Vec3 pe, float yaw, String clip,
            double pose, float[] corpo, int lado, boolean combate) {
        // Immediate afterimage at alpha 0.34 lasting 6. Side 0 stops here; other sides queue one
        // echo per table row of delay, alpha and life. A row {2, 0.2, 4} at tick 100 fires at tick
        // 102.
        FightAfterimages.spawn(eco(p, pe, yaw, clip, pose, corpo, 0.34f, 6f));
        if (lado == 0) return;
        for (double[] x : VooFx.K.DASH.FANTASMA.ECOS) {
            ECOS.add(new Eco(p.m_19879_(), VooCliente.relogio + (long) x[0],
                    (float) x[1], (float) x[2], combate, lado));
        }
    }

    private record Eco(int entidade, long tick, float alfa, float vida,
                       boolean combate, int lado) {}

    /**
     * Echoes queued for local and remote players alike, drained by ecos.
     */
    private static final List<Eco> ECOS = new ArrayList<>();

    /**
     * Due echoes spawn at the player's position when they fire, not where the dash began. Combat
     * echoes use the side clip without pose or body frame.
     */
    private static void ecos() {
        if (ECOS.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        long agora = VooCliente.relogio;
        for (Eco x : ECOS) {
            if (x.tick > agora || mc.f_91073_ == null || !(mc.f_91073_.m_6815_(x.entidade)
                    instanceof Player p)) continue;
            Vec3 pe = new Vec3(p.f_19854_, p.f_19855_, p.f_19856_);
            if (x.combate) {
                FightAfterimages.spawn(eco(p, pe, p.f_20884_, clipeDoCombate(x.lado),
                        0, null, x.alfa, x.vida));
                continue;
            }
            VooPose.Estado ps = p == mc.f_91074_ ? VooCliente.P : poseDoOutro(p.m_19879_());
            FightAfterimages.spawn(eco(p, pe, p.f_20884_, clipeDe(ps, x.lado),
                    poseDe(ps), corpoDe(p.m_19879_()), x.alfa, x.vida));
        }
        // Every due echo is removed, including ones whose entity or world was missing, so they do
        // not linger.
        ECOS.removeIf(x -> x.tick <= agora);
    }

    private static FightAfterimages.Echo eco(Player p, Vec3 pe, float yaw, String clip,
                                             double pose, float[] corpo, float alfa, float vida) {
        double[] P = VooFx.K.DASH.FANTASMA.PERTO;
        double[] S = VooFx.K.DASH.FANTASMA.ESCUDO;
        // Size is scaled by the player's height relative to 1.8, the standard player height.
        return new FightAfterimages.Echo(FightClock.tick(), pe, yaw, clip, pose,
                cor(p), alfa, vida, p.m_20206_() / 1.8f, p.m_19879_(), corpo,
                new float[]{(float) P[0], (float) P[1], (float) S[0], (float) S[1]});
    }

    /** Cor da aura (azul sem dados), clareada 10% para o branco. */
    static int cor(Player p) {
        // Each channel moves 10% toward 1. For example, 0.5 becomes 0.55 and rounds to 140, while
        // 1.0 stays 255. The result packs RGB with no alpha byte.
        double b = 0.1;
        double[] c;
        if (VooCliente.dados(p) == null) {
            c = VooFx.K.DASH.FANTASMA.AZUL;
        } else {
            int a = TravessiaClient.corAura(p);
            c = new double[]{(a >> 16 & 0xff) / 255.0, (a >> 8 & 0xff) / 255.0, (a & 0xff) / 255.0};
        }
        int r = (int) Math.round(Mth.m_14008_(c[0] + (1 - c[0]) * b, 0, 1) * 255);
        int g = (int) Math.round(Mth.m_14008_(c[1] + (1 - c[1]) * b, 0, 1) * 255);
        int bl = (int) Math.round(Mth.m_14008_(c[2] + (1 - c[2]) * b, 0, 1) * 255);
        return r << 16 | g << 8 | bl;
    }

    static String clipeDe(VooPose.Estado ps, int lado) {
        // Uses the pose's current clip when one exists, else a dash clip named for the side.
        return ps != null && ps.clip != null ? ps.clip : "voo.dash." + VooAcro.dashNome(lado);
    }

    static double poseDe(VooPose.Estado ps) {
        // Ticks since the pose clip started, floored at 0; 0 when there is no clip.
        return ps != null && ps.clip != null ? Math.max(0, ps.tick - ps.clipDesde) : 0;
    }

    private static VooPose.Estado poseDoOutro(int id) {
        VooCliente.Outro r = VooCliente.OUTROS.get(id);
        return r != null ? r.pose : null;
    }

    /** Ultimo quadro real do corpo, ou null sem quadro completo. */
    static float[] corpoDe(int id) {
        // Packs four values from the first row and three from the second; null if either row is
        // missing.
        double[][] u = VooQuadro.ultimoCorpo(id);
        if (u == null || u[0] == null || u[1] == null) return null;
        return new float[]{(float) u[0][0], (float) u[0][1], (float) u[0][2], (float) u[0][3],
                (float) u[1][0], (float) u[1][1], (float) u[1][2]};
    }

    /* ----- som de dash ----- */

    private static void tocar(Player p, int lado, double[] dir, int nivel) {
        // Builds a throwaway dash event only so VooSomCalc can pick the sounds for it.
        VooFisica.Evento e = VooFisica.Evento.dash(lado, dir, 0, VooAcro.dashSpec(lado).dur(),
                nivel, VooFisica.K.DASH_FORCA[nivel]);
        for (VooSomCalc.Disparo d : VooSomCalc.sonsDoEvento(e, true, null, p.f_19797_)) {
            tocar(p, d.som(), d.vol(), d.tom());
        }
    }

    private static void tocar(Player p, String nome, double vol, double tom) {
        Minecraft mc = Minecraft.m_91087_();
        // Unknown names or a non-positive volume stay silent. Pitch is clamped to 0.5..2 and the
        // sound plays at the player's mid-height.
        SoundEvent s = nome == null ? null
                : ForgeRegistries.SOUND_EVENTS.getValue(ResourceLocation.fromNamespaceAndPath("dragonminez", nome));
        if (s == null || vol <= 0) return;
        mc.m_91106_().m_120367_(new SimpleSoundInstance(s, SoundSource.PLAYERS, (float) vol,
                (float) Mth.m_14008_(tom, 0.5, 2.0), RNG, p.m_20185_(),
                p.m_20186_() + p.m_20206_() * 0.5, p.m_20189_()));
    }

    /* ----- chute de camera ----- */

    private record Chute(double t0, int lado, double forca) {}
    /**
     * Only one kick at a time; a new combat dash replaces it.
     */
    private static Chute chute;
    private static final net.minecraft.util.RandomSource RNG
            = net.minecraft.util.RandomSource.m_216327_();

    /** Logaritmo do zoom do chute no instante T. */
    private static double lnChute(double T) {
        var D = linha(chute.lado());
        // Force is clamped to 0..1 and mapped to a 0.75..1 factor; force 0.4 gives 0.85.
        double f = 0.75 + 0.25 * Mth.m_14008_(chute.forca(), 0, 1);
        return D.soco()[0] * f * VooCamera.envelope(T - chute.t0(), D.soco()[1], D.soco()[2]);
    }

    private static VooCamera.K.Dash linha(int lado) {
        // Sides outside the names list fall back to "frente".
        return VooCamera.K.DASH.get(lado >= 0 && lado < VooCamera.NOMES_DASH.size()
                ? VooCamera.NOMES_DASH.get(lado) : "frente");
    }

    private static boolean chuteAtivo() {
        // Runs only with a kick pending, no lens, the local player as camera entity and no other
        // camera active.
        if (chute == null || VooCliente.lenteAtiva()) return false;
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91074_ != null && mc.m_91288_() == mc.f_91074_ && !VooCliente.outraCamera();
    }

    @net.minecraftforge.eventbus.api.SubscribeEvent
    public static void fov(net.minecraftforge.client.event.ViewportEvent.ComputeFov event) {
        // Only adjusts the configured FOV. The zoom is applied as exp of the log, so ln 0 means no
        // change, and tiny values are skipped.
        if (!chuteAtivo() || !event.usedConfiguredFov()) return;
        double T = VooCliente.relogio - 1 + event.getPartialTick();
        double ln = lnChute(T) * FightCamera.punchScale();
        if (Math.abs(ln) < 1.0e-6) return;
        event.setFOV(VooConta.fovComLente(event.getFOV(), StrictMath.exp(ln)));
    }

    @net.minecraftforge.eventbus.api.SubscribeEvent
    public static void angulos(net.minecraftforge.client.event.ViewportEvent.ComputeCameraAngles event) {
        if (!chuteAtivo()) return;
        double T = VooCliente.relogio - 1 + event.getPartialTick();
        double tau = T - chute.t0();
        var D = linha(chute.lado());
        double f = 0.75 + 0.25 * Mth.m_14008_(chute.forca(), 0, 1);
        if (D.roll() != null) {
            // Roll follows sin² over roll[1] ticks, peaking halfway. With roll[1] = 6 and tau = 3,
            // u is 0.5 and the full amplitude applies. Side 3 rolls the other way.
            double u = Mth.m_14008_(tau / D.roll()[1], 0, 1);
            double s = chute.lado() == 3 ? -1 : 1;
            event.setRoll(event.getRoll() + (float) (s * D.roll()[0] * f
                    * Math.pow(Math.sin(Math.PI * u), 2) * FightCamera.rollScale()));
        }
        if (D.pancada() != null) {
            // Pitch thump follows its own envelope and the tremor scale; the force factor f is not
            // applied here.
            event.setPitch(event.getPitch() + (float) (D.pancada()[0]
                    * VooCamera.envelope(tau, D.pancada()[1], D.pancada()[2])
                    * VooCameraEventos.escalaDoTremor()));
        }
    }

    static void tickChute() {
        // Drops the kick 30 ticks after it starts.
        if (chute != null && VooCliente.relogio - 1 - chute.t0() > 30) chute = null;
    }

    @net.minecraftforge.eventbus.api.SubscribeEvent
    public static void aoSair(net.minecraftforge.client.event.ClientPlayerNetworkEvent.LoggingOut event) {
        limpar();
    }
    /**
     * Restores every static to its initial value, so timestamps and queued visuals from one
     * session do not leak into the next.
     */
    static void limpar() {
        apertosR = 0;
        combateSemKi = NUNCA;
        combateNativo = NUNCA;
        combateUltimo = NUNCA;
        apertoEm = NUNCA;
        livreDoAperto = true;
        LIVRE.limpar();
        respostaVista = null;
        ECOS.clear();
        chute = null;
    }

    /**
     * On the mod bus, client setup queues registration of the two flight animation files through
     * enqueueWork.
     */
    @Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT,
            bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Setup {
        private Setup() {}

        @SubscribeEvent
        public static void onClientSetup(FMLClientSetupEvent event) {
            event.enqueueWork(() -> {
                com.dragonminez.champions.fight.client.FightAnimator.registerAnimations(
                        ResourceLocation.fromNamespaceAndPath("dragonminez",
                                "animations/entity/races/voo.animation.json"));
                com.dragonminez.champions.fight.client.FightAnimator.registerAnimations(
                        ResourceLocation.fromNamespaceAndPath("dragonminez",
                                "animations/entity/races/movement.animation.json"));
            });
        }
    }
}
