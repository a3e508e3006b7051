/*
 * Ties running staff sessions to server events by looking each one up by the player's identifier
 * and forwarding what happened to the session or to its service. The tick handler advances every
 * session and ends those whose player is gone, whose feature is disabled or whose step throws.
 * Combat handlers record hits, ki damage, posture breaks, gifts and form changes, but only when
 * both sides belong to the same session. Death handlers keep the session's bodies alive and decide
 * whether a player's death ends the session. Item, dimension, login, logout and server start and
 * stop handlers guard healing items and set up or tear down the shared session and report maps.
 */
package com.dragonminez.champions.sintonia.cajado.servidor;

import com.dragonminez.champions.api.divino.DivinoDomUsadoEvent;
import com.dragonminez.champions.api.divino.DivinoTrocaEvent;
import com.dragonminez.champions.api.event.ChampionsExactDamageEvent;
import com.dragonminez.champions.api.event.ChampionsPostureBreakEvent;
import com.dragonminez.champions.corposdivinos.WhisCorpoEntity;
import com.dragonminez.champions.corposdivinos.WhisTreinoEventos;
import com.dragonminez.champions.divino.servidor.DivinoDerrotaTreino;
import com.dragonminez.champions.divino.servidor.DivinoServico;
import com.dragonminez.champions.sintonia.cajado.Capricho;
import com.dragonminez.champions.sintonia.cajado.medida.CaprichoEfeitos;
import com.dragonminez.champions.sintonia.cajado.medida.MaquinaCajado;
import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.init.MainDamageTypes;
import com.dragonminez.common.init.entities.ShadowDummyEntity;
import com.dragonminez.common.init.entities.ki.AbstractKiProjectile;
import com.mojang.logging.LogUtils;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.PotionItem;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

// Liga as sessões do cajado aos eventos do servidor: combate (golpes, ki, postura, dom, troca de
// forma), morte de jogador e de corpos da sessão, bloqueio de itens de cura e ciclo de vida do
// servidor e dos jogadores.
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class CajadoEventos {

    private CajadoEventos() {
    }

    /**
     * Returns null straight away when no session exists, and for any entity that is not a server
     * player, so every handler can stop on a null result. A non-null result therefore also proves
     * the entity is a ServerPlayer.
     */
    private static SessaoCajado de(LivingEntity entity) {
        if (CajadoServico.SESSOES.isEmpty() || !(entity instanceof ServerPlayer player)) {
            return null;
        }
        return CajadoServico.SESSOES.get(player.m_20148_());
    }

    @SubscribeEvent
    public static void tique(TickEvent.ServerTickEvent event) {
        MinecraftServer server = event.getServer();
        if (event.phase != TickEvent.Phase.END || server == null) {
            return;
        }
        // Recomputes the weekly whim when the server tick count is a multiple of 200, before the
        // empty-sessions check, so it runs even with no active session.
        if (server.m_129921_() % 200 == 0) {
            CaprichoSemana.daSemana(server);
        }
        if (CajadoServico.SESSOES.isEmpty()) {
            return;
        }
        boolean ligado = CajadoConfig.ligado();
        long agora = CajadoServico.agora();
        // Iterates over a snapshot of the sessions, so the loop is unaffected if ending a session
        // changes the map. The clock is read once, so every session steps with the same time.
        for (SessaoCajado cajado : List.copyOf(CajadoServico.SESSOES.values())) {
            ServerPlayer player = server.m_6846_().m_11259_(cajado.jogador);
            if (player == null) {
                // An offline player is checked before the config, so such a session ends as "saiu"
                // with a null player even when the feature is off.
                CajadoServico.terminar(null, cajado, "saiu", false);
                continue;
            }
            if (!ligado) {
                CajadoServico.terminar(player, cajado, "desligado", true);
                continue;
            }
            // An exception in one session's step is logged and ends only that session, with reason
            // "erro". The remaining sessions still step this tick.
            try {
                CajadoServico.passo(player, cajado, agora);
            } catch (RuntimeException erro) {
                LogUtils.getLogger().error("[sf10 cajado] sessão de {} encerrada por erro", player.m_36316_().getName(), erro);
                CajadoServico.terminar(player, cajado, "erro", true);
            }
        }
    }

    // Golpe dado pelo jogador num corpo da sessão; só conta como limpo se não foi bloqueado nem
    // aparado e acertou o corpo principal.
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void bateu(DMZEvent.DamageDealtEvent event) {
        // At lowest priority this handler runs after those of higher priority, so it reads the
        // blocked and parried flags as they stand after them.
        SessaoCajado cajado = de(event.getAttacker());
        if (cajado == null || !CajadoCorpos.daSessao(cajado, event.getVictim())) {
            return;
        }
        cajado.atividadeMs = CajadoServico.agora();
        cajado.evento("golpe", 1.0);
        if (!event.isBlocked() && !event.isParried() && event.getVictim() == cajado.corpo) {
            cajado.evento("golpe_limpo", 1.0);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void apanhou(LivingDamageEvent event) {
        // Canceled hits and hits of zero or negative damage never count as a blow taken.
        if (event.isCanceled() || event.getAmount() <= 0) {
            return;
        }
        SessaoCajado cajado = de(event.getEntity());
        if (cajado == null) {
            return;
        }
        // Only damage whose causing entity is a living body of this same session counts.
        // Environmental damage and other attackers are ignored.
        if (event.getSource().m_7639_() instanceof LivingEntity agressor
                && CajadoCorpos.daSessao(cajado, agressor)) {
            levou(cajado);
        }
    }

    private static void levou(SessaoCajado cajado) {
        long agora = CajadoServico.agora();
        // Nothing happens outside the fight or when the session refuses to register the hit at
        // this time.
        if (!cajado.lutando() || !cajado.golpeLevado(agora)) {
            return;
        }
        if (cajado.capricho == Capricho.GATO_FAMINTO && cajado.corpo != null) {
            // The new speed is the base speed times a factor derived from the count of hits taken.
            // For example, a base of 0.3 with a factor of 1.5 gives 0.45.
            double bills = CaprichoEfeitos.velocidadeBills(cajado.capricho, cajado.golpesLevados);
            cajado.corpo.ajustarVelocidade(cajado.velocidadeBase * bills);
        }
    }

    @SubscribeEvent
    public static void whisTocou(WhisTreinoEventos.WhisTocouAluno event) {
        SessaoCajado cajado = de(event.aluno());
        if (cajado == null || cajado.corpo != event.whis()) {
            return;
        }
        // A touch from the session's own Whis body always goes through the hit path first, so it
        // can also speed up the body under the hungry-cat whim.
        levou(cajado);
        long agora = CajadoServico.agora();
        // O golpe forte só vale se o contato forte foi marcado a até 250 ms deste toque.
        if (cajado.lutando()
                && Math.abs(agora - cajado.forteContatoMs) <= 250L
                && cajado.golpeForte(agora)) {
            // For example, a strong contact marked at 1000 ms and a touch at 1200 ms differ by
            // 200, which qualifies. A touch at 1300 ms does not qualify.
            TecnicaTreino.forte(event.aluno(), event.whis());
        }
    }

    @SubscribeEvent
    public static void alunoTocou(WhisTreinoEventos.AlunoTocouWhis event) {
        SessaoCajado cajado = de(event.aluno());
        if (cajado == null || cajado.corpo != event.whis()) {
            return;
        }
        cajado.atividadeMs = CajadoServico.agora();
        // Being touched by the student counts as activity and is reported to the demonstration as
        // a punishment on that Whis body.
        cajado.demo.punido(event.whis());
    }

    // Recebe também eventos cancelados: o dano de ki de um corpo de Whis sem dano ainda conta.
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void ki(ChampionsExactDamageEvent event) {
        SessaoCajado cajado = de(event.getTarget());
        if (cajado == null || event.getAttacker() == null
                || !CajadoCorpos.daSessao(cajado, event.getAttacker())) {
            return;
        }
        // A canceled event passes only when the attacker is a Whis body flagged as dealing no
        // damage. Any other canceled event is dropped.
        if (event.isCanceled()
                && !(event.getAttacker() instanceof WhisCorpoEntity whis && whis.semDano())) {
            return;
        }
        // Ki is recognised either by a ki projectile as the direct entity or by the source's
        // damage type being a ki blast. A null source never counts.
        if (event.getSource() != null && (event.getSource().m_7640_() instanceof AbstractKiProjectile
                || MainDamageTypes.isKiblastDamage(event.getSource()))) {
            cajado.kiLevado(CajadoServico.agora());
        }
    }

    // Sombras marcadas com rota não trocam de alvo.
    @SubscribeEvent
    public static void alvo(LivingChangeTargetEvent event) {
        // Only retargeting to a non-null target is blocked, so a marked shadow can still clear its
        // target.
        if (!CajadoServico.SESSOES.isEmpty()
                && event.getNewTarget() != null
                && event.getEntity() instanceof ShadowDummyEntity
                && event.getEntity().getPersistentData().m_128471_("DmzCajadoRota")) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void postura(ChampionsPostureBreakEvent event) {
        SessaoCajado cajado = de(event.attacker());
        if (cajado != null && CajadoCorpos.daSessao(cajado, event.target())) {
            // The session is told whether the broken posture belonged to a shadow dummy, along
            // with the current time.
            cajado.quebrouPostura(event.target() instanceof ShadowDummyEntity,
                    CajadoServico.agora());
        }
    }

    @SubscribeEvent
    public static void dom(DivinoDomUsadoEvent event) {
        SessaoCajado cajado = de(event.jogador());
        // Gifts count only while the player's active divine tier is exactly 2.
        if (cajado == null || DivinoServico.patamarAtivo(cajado.jogador) != 2) {
            return;
        }
        cajado.ultimoDomMs = CajadoServico.agora();
        cajado.evento("dom", 1.0);
        // Comparing from the literal makes a null action simply not match.
        if ("SEGURAR".equalsIgnoreCase(event.acao())) {
            cajado.evento("dom_segurado", 1.0);
        }
    }

    @SubscribeEvent
    public static void trocou(DivinoTrocaEvent.Trocou event) {
        SessaoCajado cajado = de(event.jogador());
        if (cajado != null) {
            cajado.troca(event.de(), event.para(), event.deixa(), CajadoServico.agora());
            return;
        }
        // Fora de sessão, deixar a forma é repassado ao serviço de pedidos.
        if (event.deixa()) {
            PedidoServico.sinalSemForma(event.jogador(), "troca_deixa");
        }
    }

    /**
     * Runs at highest priority so the cancellation is in place before lower-priority handlers see
     * the death.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void morte(LivingDeathEvent event) {
        if (CajadoServico.SESSOES.isEmpty()) {
            return;
        }
        if (event.getEntity() instanceof ServerPlayer player) {
            SessaoCajado cajado = de(player);
            if (cajado == null) {
                return;
            }
            // A death is forced only when the source has that damage type and the player passes
            // the level-2 check. Either way, the return below skips the body handling.
            boolean forcado = event.getSource().m_276093_(DamageTypes.f_286979_)
                    && player.m_20310_(2);
            if (cajado.fase == SessaoCajado.Fase.VIAGEM || forcado) {
                // During travel, or when forced, the death goes ahead and the session ends as
                // "morte" without the extra flag. Otherwise the death is canceled and handled as a
                // fall.
                CajadoServico.terminar(player, cajado, "morte", false);
            } else {
                event.setCanceled(true);
                CajadoServico.caiu(player, cajado);
            }
            return;
        }

        // Acts as a quick filter before scanning the sessions for the one that owns the body.
        if (!CajadoCorpos.doCajado(event.getEntity())) {
            return;
        }
        // Corpos da sessão nunca morrem: a morte é cancelada e a vida reposta.
        for (SessaoCajado cajado : CajadoServico.SESSOES.values()) {
            if (!CajadoCorpos.daSessao(cajado, event.getEntity())) {
                continue;
            }
            // Only the first session owning the body acts, then the loop returns. Health at or
            // below zero is raised to 1 so the canceled death leaves the body standing.
            event.setCanceled(true);
            if (event.getEntity().m_21223_() <= 0.0F) {
                event.getEntity().m_21153_(1.0F);
            }
            // Downing the main body while fighting Bills ends the round through the service. Any
            // other body is refilled, and shadow dummies are checked for a demonstration kill.
            if (event.getEntity() == cajado.corpo && CajadoCorpos.ehBills(cajado.oponente)
                    && cajado.lutando()) {
                CajadoServico.derrubou(cajado, CajadoServico.agora());
            } else {
                CajadoCorpos.encher(event.getEntity());
                if (event.getEntity() instanceof ShadowDummyEntity dummy) {
                    sombraCaiu(cajado, dummy, event.getSource().m_7639_());
                }
            }
            return;
        }
    }

    // Na demonstração, só a queda causada pelo próprio jogador da sessão durante a luta conta.
    private static void sombraCaiu(SessaoCajado cajado, ShadowDummyEntity dummy, Entity assassino) {
        // The killer must be the server player whose identifier matches the session's player, and
        // the session must be a demonstration in its fight phase.
        if (cajado.tipo != MaquinaCajado.Tipo.DEMONSTRACAO || !cajado.lutando()
                || !(assassino instanceof ServerPlayer player)
                || !player.m_20148_().equals(cajado.jogador)) {
            return;
        }
        DivinoDerrotaTreino.avisar(player, dummy);
        cajado.demo.caiu(player, cajado, dummy);
    }

    private static boolean cura(ItemStack stack) {
        // A stack counts as healing when it is not empty and either passes the stack's own check
        // or holds a PotionItem.
        return !stack.m_41619_() && (stack.m_41614_() || stack.m_41720_() instanceof PotionItem);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void usarItem(PlayerInteractEvent.RightClickItem event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // The right-click is canceled and the translated key "cajado.sem_cura" is shown to the
        // player.
        if (de(player) != null && cura(event.getItemStack())) {
            event.setCanceled(true);
            player.m_5661_(Component.m_237115_("cajado.sem_cura"), true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void comer(LivingEntityUseItemEvent.Start event) {
        // A second guard at the start of item use. It accepts any living entity, but only server
        // players in a session are blocked.
        if (de(event.getEntity()) != null && cura(event.getItem())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void mudouMundo(PlayerEvent.PlayerChangedDimensionEvent event) {
        SessaoCajado cajado = de(event.getEntity());
        // Travel, or a session without a room or room level, is never ended by a dimension change.
        if (cajado == null || cajado.fase == SessaoCajado.Fase.VIAGEM || cajado.sala == null
                || cajado.sala.nivel() == null) {
            return;
        }
        // The cast holds because the lookup returned a session, which only happens for a
        // ServerPlayer.
        ServerPlayer player = (ServerPlayer) event.getEntity();
        // The session ends as "fora" only when the player's new level differs from the room's
        // level.
        if (player.m_284548_() != cajado.sala.nivel()) {
            CajadoServico.terminar(player, cajado, "fora", false);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void saiu(PlayerEvent.PlayerLoggedOutEvent event) {
        SessaoCajado cajado = de(event.getEntity());
        if (cajado != null) {
            CajadoServico.terminar((ServerPlayer) event.getEntity(), cajado, "saiu", false);
        }
        // The player's report entry is dropped on every logout, whether or not a session was
        // running.
        CajadoServico.RELATORIO.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void entrou(PlayerEvent.PlayerLoggedInEvent event) {
        // Nothing is sent while the feature is disabled. Otherwise pending prizes are replayed
        // before the screen data is sent.
        if (!(event.getEntity() instanceof ServerPlayer player) || !CajadoConfig.ligado()) {
            return;
        }
        CajadoPremios.repetir(player);
        CajadoTela.enviar(player);
    }

    @SubscribeEvent
    public static void noAr(ServerStartedEvent event) {
        // Loads the config first, then starts the request service and computes the current whim,
        // so the first tick already has a whim.
        CajadoConfig.servidor();
        PedidoServico.ligar();
        CaprichoSemana.daSemana(event.getServer());
    }

    @SubscribeEvent
    public static void parando(ServerStoppingEvent event) {
        for (SessaoCajado cajado : List.copyOf(CajadoServico.SESSOES.values())) {
            // The player lookup may return null for someone offline, and that value is passed on
            // unchanged. Both maps are cleared afterwards, whatever ending left behind.
            CajadoServico.terminar(
                    event.getServer().m_6846_().m_11259_(cajado.jogador), cajado, "desligado", true);
        }
        CajadoServico.SESSOES.clear();
        CajadoServico.RELATORIO.clear();
    }
}
