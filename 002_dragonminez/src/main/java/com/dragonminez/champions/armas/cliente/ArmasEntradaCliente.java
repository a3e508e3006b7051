/*
 * Turns raw mouse and keyboard input into a per-tick weapon-combat input frame and sends it to the
 * server. The two input handlers record edges (press and release flags) and press timestamps into
 * static fields, and they notify HeavyClient of attack presses. tick runs once per client tick. It
 * folds those edges and the keys currently held into the shared Quadro, clears the edges, and
 * passes the frame to enviar. enviar packs the frame into bits and sends a packet only on edges,
 * changes or a combat heartbeat. aoInteracao suppresses vanilla attack, use and pick-block actions
 * while the local player owns the weapon.
 */
package com.dragonminez.champions.armas.cliente;

import com.dragonminez.champions.armas.integracao.ArmasArma;
import com.dragonminez.champions.armas.integracao.cliente.ArmasMaoCliente;
import com.dragonminez.champions.armas.rede.ArmasEntradaC2S;
import com.dragonminez.champions.armas.rede.ArmasRede;
import com.dragonminez.champions.client.ChampionsCombatClientState;
import com.dragonminez.champions.combat.ChampionsCombatEligibility;
import com.dragonminez.champions.fight.ameaca.client.AmeacaClient;
import com.dragonminez.champions.fight.finish.client.FinisherClient;
import com.dragonminez.champions.fight.heavy.client.HeavyClient;
import com.dragonminez.champions.fight.zanzoken.client.ZanzokenClient;
import com.dragonminez.client.events.LockOnEvent;
import com.dragonminez.client.util.KeyBinds;
import com.dragonminez.common.config.CombatConfig;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.init.MainEffects;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class ArmasEntradaCliente {

    private ArmasEntradaCliente() {}

    /**
     * Defaults to mouse button 2 in the in-game conflict context; aoInteracao cancels pick-block
     * when this shares its binding with the options mapping it checks.
     */
    public static final KeyMapping TROCA = new KeyMapping(
            "key.dragonminez.armas_troca", KeyConflictContext.IN_GAME,
            InputConstants.Type.MOUSE, 2, "key.categories.dragonminez");

    /**
     * One input snapshot. The edge fields (ataque, soltou, guarda, troca, pulo, dash, finaliza)
     * are true only on the tick after the press or release, while segura, guardaSegura, espaco and
     * shift reflect keys held at tick time. frente and lado are -1, 0 or 1, the ms fields are 0 to
     * 49, and every field except yaw and the two ms fields is false or zero when dono is false.
     */
    public static final class Quadro {
        public boolean dono;
        public boolean ataque;
        public boolean soltou;
        public boolean segura;
        public boolean guarda;
        public boolean guardaSegura;
        public boolean troca;
        public boolean pulo;
        public boolean espaco;
        public boolean shift;
        public boolean finaliza;
        public boolean dash;
        public int frente;
        public int lado;
        public int msGuarda;
        public int msAtaque;
        public float yaw;
    }

    /**
     * Single shared instance: tick overwrites and returns the same object on every call, so
     * callers must read it before the next tick instead of keeping it.
     */
    private static final Quadro Q = new Quadro();

    /**
     * Edge flags set by the input handlers and reset to false by tick; a press and a release that
     * both land between two ticks leave ataqueDesceu and ataqueSubiu both true.
     */
    private static volatile boolean ataqueDesceu;
    private static volatile boolean ataqueSubiu;
    private static volatile boolean guardaDesceu;
    private static volatile boolean trocaDesceu;
    private static volatile boolean puloDesceu;
    private static volatile boolean dashDesceu;
    /**
     * nanoTime of the latest attack and guard press; these are never cleared, so ms treats a stamp
     * older than the previous tick as 49.
     */
    private static volatile long tAtaqueNs;
    private static volatile long tGuardaNs;
    /**
     * nanoTime at the end of the previous tick; it is 0 until the first tick, which makes ms
     * return 49.
     */
    private static long fimAnteriorNs;

    /**
     * Counts sent packets; it is incremented just before each send.
     */
    private static int seq;
    /**
     * Starts far below any tick count, so the first in-combat tick already qualifies for a
     * heartbeat.
     */
    private static int ultimoEnvio = -1000;
    /**
     * Held-key bits of the last packet; -1 can never equal a masked bit set, so it forces the next
     * send.
     */
    private static int ultimosBits = -1;
    private static int ultimaFrente;
    private static int ultimoLado;
    private static int ticks;
    private static boolean eraDono;

    /**
     * Clears pending edges and forces the next owner tick to send; seq, ticks and the last-sent
     * movement values are kept, and clearing eraDono means a following non-owner tick sends
     * nothing.
     */
    static void reiniciar() {
        ataqueDesceu = false;
        ataqueSubiu = false;
        guardaDesceu = false;
        trocaDesceu = false;
        puloDesceu = false;
        dashDesceu = false;
        ultimosBits = -1;
        eraDono = false;
    }

    public static int seqAtual() { return seq; }

    static void inicioDoTick() {}

    /**
     * Runs at highest priority and also for canceled events, so presses are seen even when another
     * handler cancels them; input is ignored while a screen is open or before the player and
     * options exist.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void aoMouse(InputEvent.MouseButton.Pre e) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ != null || mc.f_91074_ == null || mc.f_91066_ == null) return;
        int botao = e.getButton();
        int acao = e.getAction();
        long agora = System.nanoTime();
        if (mc.f_91066_.f_92096_.m_90830_(botao)) {
            if (acao == InputConstants.PRESS) {
                ataqueDesceu = true;
                tAtaqueNs = agora;
                donoApertou(mc);
            } else if (acao == InputConstants.RELEASE) {
                ataqueSubiu = true;
            }
        }
        // Guard, swap and dash react only to presses; jump is picked up only in aoTecla.
        if (KeyBinds.BLOCK_KEY.m_90830_(botao) && acao == InputConstants.PRESS) {
            guardaDesceu = true;
            tGuardaNs = agora;
        }
        if (TROCA.m_90830_(botao) && acao == InputConstants.PRESS) trocaDesceu = true;
        if (KeyBinds.DASH_KEY.m_90830_(botao) && acao == InputConstants.PRESS) dashDesceu = true;
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void aoTecla(InputEvent.Key e) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ != null || mc.f_91074_ == null || mc.f_91066_ == null) return;
        int codigo = e.getKey();
        int scan = e.getScanCode();
        int acao = e.getAction();
        long agora = System.nanoTime();
        if (mc.f_91066_.f_92096_.m_90832_(codigo, scan)) {
            if (acao == InputConstants.PRESS) {
                ataqueDesceu = true;
                tAtaqueNs = agora;
                donoApertou(mc);
            } else if (acao == InputConstants.RELEASE) {
                ataqueSubiu = true;
            }
        }
        // Everything below reacts to presses only; the attack check above runs first because it
        // also needs releases.
        if (acao != InputConstants.PRESS) return;
        if (KeyBinds.BLOCK_KEY.m_90832_(codigo, scan)) {
            guardaDesceu = true;
            tGuardaNs = agora;
        }
        if (TROCA.m_90832_(codigo, scan)) trocaDesceu = true;
        if (KeyBinds.DASH_KEY.m_90832_(codigo, scan)) dashDesceu = true;
        if (mc.f_91066_.f_92089_.m_90832_(codigo, scan)) puloDesceu = true;
    }

    /**
     * Forwards the press only when the local player owns the weapon; runtime and linkage errors
     * are swallowed so a failure there cannot break input handling.
     */
    private static void donoApertou(Minecraft mc) {
        try {
            if (ArmasCliente.donoLocal()) HeavyClient.armaPressionou(mc.f_91074_);
        } catch (RuntimeException | LinkageError ignorado) {
        }
    }

    public static boolean usoSegurado(Player player, boolean usoSegurado) {
        return usoSegundaMao(player, usoSegurado);
    }

    /**
     * Returns false for a null player; otherwise true when the off hand is already in use, or when
     * use is held and the off-hand item has a use animation. tick withholds guard in that case.
     */
    public static boolean usoSegundaMao(Player player, boolean usoSegurado) {
        if (player == null) return false;
        return UsoSegundaMao.reservar(usoSegurado,
                player.m_6117_() && player.m_7655_() == InteractionHand.OFF_HAND,
                player.m_21206_().m_41780_());
    }

    public static final class UsoSegundaMao {

        private UsoSegundaMao() {}

        /**
         * A null animation counts the same as NONE.
         */
        public static boolean reservar(boolean usoSegurado, boolean usandoOffHand, UseAnim usoOffHand) {
            return usandoOffHand || (usoSegurado && usoOffHand != null && usoOffHand != UseAnim.NONE);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void aoInteracao(InputEvent.InteractionKeyMappingTriggered e) {
        Minecraft mc = Minecraft.m_91087_();
        if (!ArmasCliente.donoLocal()) return;
        boolean mirandoBloco = mc.f_91077_ != null && mc.f_91077_.m_6662_() == HitResult.Type.BLOCK;
        if (e.isAttack()) {
            if (!ArmasMaoCliente.minaBloco(mc.f_91074_, mc.f_91077_)) {
                e.setCanceled(true);
                e.setSwingHand(false);
            }
        } else if (e.isUseItem()) {
            if (!mirandoBloco && !usoSegundaMao(mc.f_91074_, true)) {
                e.setCanceled(true);
                e.setSwingHand(false);
            }
        } else if (e.isPickBlock() && TROCA.m_90850_(mc.f_91066_.f_92097_)) {
            e.setCanceled(true);
        }
    }

    /**
     * Must run exactly once per client tick, because the edge flags are consumed here and ms
     * measures against the end of the previous call.
     */
    static Quadro tick(Minecraft mc) {
        LocalPlayer p = mc.f_91074_;
        Quadro q = Q;
        long agora = System.nanoTime();

        // Ownership also drops when ChampionsCombatEligibility blocks offense while downed, which
        // zeroes the whole frame.
        boolean dono = ArmasCliente.donoLocal() && !ChampionsCombatEligibility.blocksDownedOffense(p);
        boolean mina = ArmasMaoCliente.minaBloco(p, mc.f_91077_);

        q.dono = dono;
        // Attack press and hold are ignored while mining a block, leaving the button to vanilla
        // mining.
        q.ataque = dono && ataqueDesceu && !mina;
        q.soltou = dono && ataqueSubiu;
        q.segura = dono && !mina && KeyBinds.isPhysicallyDown(mc.f_91066_.f_92096_);
        boolean segundaMao = usoSegundaMao(p, KeyBinds.isPhysicallyDown(mc.f_91066_.f_92095_));
        q.guarda = dono && guardaDesceu && !segundaMao;
        q.guardaSegura = dono && !segundaMao && KeyBinds.isPhysicallyDown(KeyBinds.BLOCK_KEY);
        // Swap needs ArmasCliente.baseLocal to be negative as well as the swap lock to be clear.
        q.troca = dono && trocaDesceu && !ArmasArma.trocaBloqueada(p) && ArmasCliente.baseLocal(p) < 0;
        q.pulo = dono && puloDesceu && !HeavyClient.suppressesJump(p);
        q.espaco = dono && mc.f_91066_.f_92089_.m_90857_();
        q.shift = dono && mc.f_91066_.f_92090_.m_90857_();
        q.dash = dono && dashDesceu && dashPermitido(p);
        // Each axis is the difference of two opposing keys, so holding both gives 0.
        q.frente = dono ? (mc.f_91066_.f_92085_.m_90857_() ? 1 : 0) - (mc.f_91066_.f_92087_.m_90857_() ? 1 : 0) : 0;
        q.lado = dono ? (mc.f_91066_.f_92088_.m_90857_() ? 1 : 0) - (mc.f_91066_.f_92086_.m_90857_() ? 1 : 0) : 0;
        q.yaw = yawDoAlvo(p);
        q.msGuarda = ms(tGuardaNs, agora);
        q.msAtaque = ms(tAtaqueNs, agora);
        // Requires a real attack press this tick while the finisher prompt is visible.
        q.finaliza = q.ataque && finalizarNaTela();

        // Edges are cleared even when not owner, so a press made while not owning is dropped, not
        // replayed later.
        dashDesceu = false;
        puloDesceu = false;
        trocaDesceu = false;
        guardaDesceu = false;
        ataqueDesceu = false;
        ataqueSubiu = false;
        fimAnteriorNs = agora;
        ticks++;

        // Sending on the first tick after losing ownership delivers one zeroed frame, which tells
        // the server that every input was released.
        if (dono || eraDono) enviar(q, mc, dono);
        eraDono = dono;
        return q;
    }

    /**
     * Refuses a dash when airborne, on cooldown or stunned, flying or stat-stunned, or during a
     * pursuit, counter, Zanzoken warning or Ameaca dodge window. It also refuses inside the
     * perfect-evasion window or when any check throws.
     */
    static boolean dashPermitido(LocalPlayer p) {
        if (p == null || !p.m_20096_()) return false;
        try {
            if (p.m_21023_(MainEffects.DASH_CD.get())) return false;
            if (p.m_21023_(MainEffects.STUN.get())) return false;
            StatsData sd = StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
            if (sd != null && (sd.getSkills().isSkillActive("fly") || sd.getStatus().isStunned())) {
                return false;
            }
            if (ChampionsCombatClientState.isPursuitWindow()
                    || ChampionsCombatClientState.isCounterWindow()
                    || ZanzokenClient.avisoNaTela()
                    || AmeacaClient.rotaDaEsquiva()) {
                return false;
            }
            CombatConfig combatConfig = ConfigManager.getCombatConfig();
            // Ticks since the hit (p.f_20917_ minus p.f_20916_) times 50 ms; e.g. values 10 and 7
            // give 150 ms, so with a 200 ms window the dash is refused.
            if (combatConfig.getEnablePerfectEvasion()
                    && p.f_20916_ > 0
                    && (p.f_20917_ - p.f_20916_) * 50 <= combatConfig.getPerfectEvasionWindowMs()) {
                return false;
            }
            return true;
        } catch (RuntimeException | LinkageError ignorado) {
            return false;
        }
    }

    /**
     * Faces a locked target within 8 blocks: atan2(-vx, vz) in degrees gives Minecraft yaw, so a
     * target 3 blocks along +x gives -90. It falls back to the player's own yaw when there is no
     * target, the target is farther away, the horizontal offset is nearly zero, or the lookup
     * throws.
     */
    static float yawDoAlvo(LocalPlayer p) {
        try {
            LivingEntity alvo = LockOnEvent.validLockedTarget();
            if (alvo != null && alvo != p && alvo.m_20270_(p) <= 8.0D) {
                double vx = alvo.m_20185_() - p.m_20185_();
                double vz = alvo.m_20189_() - p.m_20189_();
                if (vx * vx + vz * vz > 1.0e-6D) {
                    return (float) Math.toDegrees(Math.atan2(-vx, vz));
                }
            }
        } catch (RuntimeException | LinkageError ignorado) {
        }
        return p.m_146908_();
    }

    /**
     * Null when there is no valid lock or the lookup throws.
     */
    static LivingEntity alvoTravado() {
        try {
            return LockOnEvent.validLockedTarget();
        } catch (RuntimeException | LinkageError ignorado) {
            return null;
        }
    }

    /**
     * Milliseconds from the previous tick's end to the press, clamped to 0..49; a press 12.7 ms
     * after that tick ended gives 12. With no previous tick, or a press older than it, the result
     * is 49.
     */
    private static int ms(long instanteNs, long agoraNs) {
        if (fimAnteriorNs == 0L || instanteNs < fimAnteriorNs) return 49;
        return (int) Math.max(0L, Math.min(49L, (instanteNs - fimAnteriorNs) / 1_000_000L));
    }

    /**
     * False if the prompt check throws.
     */
    private static boolean finalizarNaTela() {
        try {
            return FinisherClient.promptShowing();
        } catch (RuntimeException | LinkageError ignorado) {
            return false;
        }
    }

    private static void enviar(Quadro q, Minecraft mc, boolean dono) {
        // Bit values: 1 attack, 2 release, 4 held attack, 8 guard, 16 held guard, 32 swap, 64
        // jump, 128 space held, 256 shift, 512 finisher; dash is not packed.
        int bits = (q.ataque ? 1 : 0) | (q.soltou ? 2 : 0) | (q.segura ? 4 : 0)
                | (q.guarda ? 8 : 0) | (q.guardaSegura ? 16 : 0) | (q.troca ? 32 : 0)
                | (q.pulo ? 64 : 0) | (q.espaco ? 128 : 0) | (q.shift ? 256 : 0)
                | (q.finaliza ? 512 : 0);
        // Bits de borda (ataque, soltou, guarda, troca, pulo, finaliza) sempre forçam o envio
        boolean borda = (bits & (1 | 2 | 8 | 32 | 64 | 512)) != 0;
        // Only the held bits are compared with the last send, because edge bits already force one.
        // If shift alone is held, resto is 256, and a following tick with the same keys and
        // movement sends nothing unless a heartbeat is due.
        int resto = bits & ~(1 | 2 | 8 | 32 | 64 | 512);
        boolean mudou = borda || resto != ultimosBits
                || q.frente != ultimaFrente || q.lado != ultimoLado || !dono;
        // Em combate, reenvia o estado a cada 10 ticks mesmo sem mudança
        boolean heartbeat = ArmasEventos.emCombate() && (ticks - ultimoEnvio) >= 10;
        if (!mudou && !heartbeat) return;
        seq++;
        // Guard timing goes out only with a guard press; otherwise it is 0.
        int minhaCarga = (bits & 8) != 0 ? q.msGuarda : 0;
        // Stamp is the world game time truncated to int, or the local tick count when no world is
        // loaded.
        int agr = mc.f_91073_ == null ? ticks : (int) mc.f_91073_.m_46467_();
        ArmasRede.enviar(new ArmasEntradaC2S(seq, agr, bits, q.frente, q.lado, q.yaw, minhaCarga));
        // Stored only after a real send, so change detection compares against what the server last
        // received.
        ultimosBits = resto;
        ultimaFrente = q.frente;
        ultimoLado = q.lado;
        ultimoEnvio = ticks;
    }
}
