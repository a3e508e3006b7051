package com.dragonminez.champions.fight.cadeia.client;

import com.dragonminez.champions.combat.furia.FuriaRitmo;
import com.dragonminez.champions.fight.FightInputC2S;
import com.dragonminez.champions.fight.FightSceneS2C;
import com.dragonminez.champions.fight.cadeia.CadeiaCodigo;
import com.dragonminez.champions.fight.cadeia.CadeiaPassos;
import com.dragonminez.champions.fight.cadeia.CadeiaRegras;
import com.dragonminez.champions.fight.client.FightClientNet;
import com.dragonminez.champions.fight.client.FightClock;
import com.dragonminez.champions.fight.engage.client.EngageClient;
import com.dragonminez.champions.fight.finish.client.FinisherClient;
import com.dragonminez.champions.fight.heavy.client.HeavyClient;
import com.dragonminez.champions.fight.strikes.StrikeRules;
import com.dragonminez.champions.fight.strikes.client.StrikeClient;
import com.dragonminez.champions.fusion.FusionControls;
import com.dragonminez.champions.microdash.MicroDashConfig;
import com.dragonminez.common.combat.logic.player.PlayerAttackHelper;
import com.dragonminez.common.combat.logic.player.PlayerAttackProperties;
import com.dragonminez.common.combat.player.AttackHand;
import com.dragonminez.common.config.LutaChainConfig;
import com.dragonminez.common.config.LutaConfig;
import com.dragonminez.common.network.C2S.CombatAttackRequestC2S;
import com.dragonminez.common.network.NetworkHandler;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Lado do cliente da cadeia: monta o aviso do golpe, executa o clipe do passo resolvido
 * pelo {@link StrikeClient} e ouve o eco do servidor para corrigir o ramo e o combo locais.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class CadeiaCliente {

    private CadeiaCliente() {}

    /**
     * Long.MIN_VALUE marks "never happened". Every read checks for it before subtracting, so agora
     * - MIN_VALUE never overflows.
     */
    private static long comecoAnteriorMs = Long.MIN_VALUE;
    private static long ultimoGolpeMs    = Long.MIN_VALUE;
    private static boolean anteriorCorrente = true;

    /**
     * ramo da cadeia em andamento neste combo; {@code 0} = cadeia repousa.
     * Cadeia cancelada volta a {@code 0}.
     */
    private static int ramoAtual = 0;
    /** eco do ultimo aviso enviado; respostas com outro eco sao ignoradas. */
    private static int ecoAtual;
    /** vaga que a lógica local tinha AO EMITIR o golpe. */
    private static int vagaAtual;
    /**
     * Counter for the eco sent in each aviso. It is kept in 3 bits, so values run 0..7: 7 becomes
     * (7+1)&7 = 0.
     */
    private static int eco;
    /** próximo número do combo vindo do servidor; {@code -1} = nenhum. */
    private static int proximoDoServidor = -1;
    /**
     * True when no emitted strike is waiting for proximoCombo. accept uses it to choose between
     * setting the combo count at once and deferring it to proximoDoServidor.
     */
    private static boolean executado = true;

    @Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Setup {
        private Setup() {}

        @SubscribeEvent
        public static void onClientSetup(FMLClientSetupEvent event) {
            // Channel 24 must match the id comeco sends in FightInputC2S. The registration is
            // queued with enqueueWork rather than run inline in the setup event.
            event.enqueueWork(() -> FightClientNet.register(24, CadeiaCliente::accept));
        }
    }

    /**
     * Emite o aviso do golpe ao servidor e força o clipe local. Devolve a sequência do
     * pedido, ou {@code 0} quando a cadeia não se aplica.
     */
    public static int comeco(final LocalPlayer jogador, final AttackHand ataqueAtivo, final int comboBuremal,
                             final CombatAttackRequestC2S.FinisherIntent intentFinal, final int ciclo) {
        /* sem ramo ate o servidor confirmar este golpe: se o eco sumir, o proximo
           golpe nasce limpo em vez de herdar um ramo antigo. */
        ramoAtual = 0;
        // Drops any server combo number still unconsumed from the previous strike.
        proximoDoServidor = -1;
        final LutaChainConfig cfg = LutaConfig.chain();
        // Early returns happen after the reset above, so a refused strike also clears the branch.
        if (cfg == null || !cfg.strikeStartVisible() || jogador == null || ataqueAtivo == null || ataqueAtivo.attack() == null)
            return 0;
        /* golpe forte, finalizador marcado ou fusao: a cadeia nao atua. */
        try {
            if (HeavyClient.disparandoForte()) return 0;
            if (FinisherClient.marcadoAFrente(jogador)) return 0;
            if (FusionControls.fused(jogador)) return 0;
        } catch (RuntimeException ignored) {
            return 0;
        }

        final long agora = Util.m_137550_();

        /* classifica a direcao: primeiro o dash recente, depois o tap */
        final boolean punho = PlayerAttackHelper.punhoBase(jogador) && !ataqueAtivo.isOffHand();
        // The combo counter is one ahead of the slot: current 3 gives slot 2, and current 0 is
        // clamped to 0.
        final int vagaLocal = Math.max(0, ataqueAtivo.combo().current() - 1);
        final float cooldownVanilla = PlayerAttackHelper.getAttackCooldownTicksCapped(jogador);
        // -1 means there was no previous start.
        final long gap = comecoAnteriorMs == Long.MIN_VALUE ? -1L : (agora - comecoAnteriorMs);
        final boolean emEmenda = comboBuremal > 0 && ultimoGolpeMs != Long.MIN_VALUE
                && CadeiaRegras.comboVivo(agora - ultimoGolpeMs, cooldownVanilla);
        int dir = 0;
        final boolean poderDash = punho && cfg.directionByDash();
        boolean dashUlt = false;
        if (poderDash) {
            // The tolerance is ticks at 50 ms each plus the configured margin. For example, 6
            // ticks and 100 ms give 400 ms.
            int dashDir = CadeiaEntrada.direcaoDoDash(MicroDashConfig.get().duracaoTicks * 50L + cfg.directionDashMs());
            if (dashDir != 0) { dir = dashDir; dashUlt = true; }
        }
        // A tap is consulted only when the dash yielded no direction, so the dash wins.
        if (punho && dir == 0 && cfg.directionByTap()) {
            dir = CadeiaEntrada.direcaoDoToque(cfg.directionTapMs());
        }
        // Intent code: 1 = LAUNCH_UP, 2 = SMASH_DOWN, 0 = other or null.
        final int intencao = intentFinal == CombatAttackRequestC2S.FinisherIntent.LAUNCH_UP ? 1
                : intentFinal == CombatAttackRequestC2S.FinisherIntent.SMASH_DOWN ? 2 : 0;
        final boolean hitFinal = ataqueAtivo.combo().current() == ataqueAtivo.combo().total();
        final int ramo = punho ? CadeiaRegras.propor(new CadeiaRegras.Entrada(true, dir, dashUlt,
                true, gap, CadeiaRegras.periodoMs(cooldownVanilla), emEmenda, anteriorCorrente, hitFinal,
                intencao), cfg) : 0;
        final boolean noAr = !jogador.m_20096_() && !jogador.m_20069_() && !jogador.m_20159_();
        final int sequencia = CombatAttackRequestC2S.nextClientSequence();
        /* eco de 3 bits: identifica a resposta do servidor a este aviso. */
        eco = (eco + 1) & 7;
        final int codigo = CadeiaCodigo.aviso(1, ramo, dir, dashUlt, intencao, ciclo, noAr, eco, sequencia);
        NetworkHandler.sendToServer(new FightInputC2S(24, codigo));
        // State is recorded only after the send. anteriorCorrente feeds the next propor.
        comecoAnteriorMs = agora;
        anteriorCorrente = ramo == 0;
        ramoAtual = ramo;
        ecoAtual = eco;
        vagaAtual = vagaLocal;
        executado = false;

        if (punho) {
            // Clip speed cap, kept at 0.55 or above. With a cooldown of 10 ticks, 12/10 = 1.2,
            // limited further by tetoClipe. With 24 ticks, 0.5 is raised to 0.55. The 0.001 floor
            // avoids division by zero.
            final float fastest = Math.max(0.55F, Math.min(FuriaRitmo.tetoClipe(jogador), 12.0F / Math.max(cooldownVanilla, 0.001F)));
            final StrikeRules.State mc = StrikeClient.estado(jogador.m_19879_());
            if (ramo != 0) {
                /* reproduz a forma do ramo, mantendo a volta atual. */
                StrikeClient.forcar(jogador.m_19879_(), CadeiaPassos.de(ramo).clipe(noAr),
                        CadeiaRegras.vagaDepois(ramo, vagaLocal), mc.round());
                if (ramo == 2) EngageClient.nextStep(cfg.lungeReach(), cfg.lungeSpeed());
            } else {
                final StrikeRules.Pick pick = StrikeRules.porVaga(mc, vagaLocal, (int) FightClock.tick(), noAr, fastest);
                // A null variant leaves the current clip untouched.
                if (pick.variant() != null) StrikeClient.forcar(jogador.m_19879_(), pick.variant(), pick.next().slot(), pick.next().round());
            }
        }
        return sequencia;
    }

    /** Próximo número do combo: o do servidor, se houver; senão o derivado do ramo atual. */
    public static int proximoCombo(final int vanilla) {
        ultimoGolpeMs = Util.m_137550_();
        executado = true;
        // A server value takes priority and is consumed once. Without one, ramo 0 and vanilla 2
        // give 3.
        final int seguinte = proximoDoServidor >= 0 ? proximoDoServidor : ramoAtual == 0 ? vanilla + 1 : CadeiaRegras.aceito(ramoAtual, vanilla) + 1;
        proximoDoServidor = -1;
        return seguinte;
    }

    /** Ramo de engaje em andamento que ainda nao executou o golpe. */
    public static boolean semPassoDoEngaje() { return ramoAtual == 3 && !executado; }

    /** Descarta a cadeia em andamento. */
    public static void cancelado() { ramoAtual = 0; proximoDoServidor = -1; executado = true; }

    /** Na emenda do combo, o tiro de ki reinicia o cooldown de ataque do jogador. */
    public static void tiroDeKi(final LocalPlayer jogador) {
        final LutaChainConfig cfg = LutaConfig.chain();
        // Does nothing until at least one strike has run through proximoCombo.
        if (cfg == null || !cfg.rushKi() || jogador == null || !PlayerAttackHelper.punhoBase(jogador)
                || ultimoGolpeMs == Long.MIN_VALUE) return;
        final long decorrido = Util.m_137550_() - ultimoGolpeMs;
        if (CadeiaRegras.naEmendaCliente(decorrido, CadeiaRegras.comboVivo(decorrido,
                PlayerAttackHelper.getAttackCooldownTicksCapped(jogador)), cfg)) jogador.m_36334_();
    }

    /** Corrige o ramo local com o eco do servidor e, para remotos, força o clipe do passo. */
    public static void accept(FightSceneS2C s) {
        Minecraft mc = Minecraft.m_91087_();
        // Without a level, nothing is applied.
        if (mc.f_91073_ == null) return;
        LocalPlayer local = mc.f_91074_;
        if (s.event() == 2) {
            // Event 2 interrupts only other entities' strikes, never the local player's.
            if (local != null && s.a() == local.m_19879_()) return;
            StrikeClient.interrupted(s.a());
            return;
        }
        if (s.event() != 1) return;
        CadeiaCodigo.Comeco comeco = CadeiaCodigo.comeco(s.value());
        // The slot is computed once and used by both the local and the remote path.
        int slot   = CadeiaRegras.vagaDepois(comeco.ramo(), comeco.vaga());
        if (local != null && s.a() == local.m_19879_()) {
            // A reply to an older aviso is discarded.
            if (comeco.eco() != ecoAtual) return;
            int servidor = CadeiaRegras.aceito(comeco.ramo(), comeco.vaga()) + 1;
            // The local result is corrected only when the server settled on a different branch or
            // slot.
            if (comeco.ramo() != ramoAtual || comeco.vaga() != vagaAtual) {
                // If the strike already ran, the count is overwritten now. Otherwise proximoCombo
                // returns the server value.
                if (executado) ((PlayerAttackProperties) local).setComboCount(servidor);
                else proximoDoServidor = servidor;
                ramoAtual = comeco.ramo();
            }
            StrikeClient.sincronizar(local.m_19879_(), slot, comeco.volta());
        }
        else {
            // For remote players the clip is rebuilt entirely from the decoded aviso.
            String v = CadeiaPassos.variante(comeco.ramo(), comeco.vaga(), comeco.volta(), comeco.ar());
            StrikeClient.forcar(s.a(), v, slot, comeco.volta());
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut e) {
        // Restores the "nothing yet" sentinels, so gaps and emendas do not span sessions.
        ultimoGolpeMs = Long.MIN_VALUE;
        comecoAnteriorMs = Long.MIN_VALUE;
        anteriorCorrente = true;
        ramoAtual = 0;
        proximoDoServidor = -1;
        executado = true;
    }
}
