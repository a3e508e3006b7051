/*
 * Connects the Forge server lifecycle and game events to a single Nucleo instance. On server start
 * it builds the data, the Minecraft bridge and Registros, closes runs left open from a previous
 * boot, and only then publishes the instance. Every handler reads the nucleo field once into a
 * local and returns early when it is null, so events arriving before start or after stop do
 * nothing. Every tick advances the installation and the core, and every 20 ticks member positions
 * are scanned. Block, explosion and combat events are restricted inside RealidadesMc.DIMENSAO.
 */
package com.dragonminez.champions.realidades.servidor;

import com.dragonminez.champions.realidades.comum.FaseSubida;
import com.dragonminez.champions.realidades.comum.Resultado;
import com.dragonminez.champions.realidades.config.RealidadesConfig;
import com.dragonminez.champions.realidades.rede.RealidadesAcaoC2S;
import com.dragonminez.champions.realidades.servidor.api.RealidadesModulos;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.CommandEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/** Cola os <em>hooks</em> do Forge ao {@link Nucleo}: ticos, entrada, morte, dano, quebra de bloco, comando. */
public final class RealidadesServico {

    /**
     * Null before aoSubir and after aoParar. Handlers copy it into a local so the null check and
     * the later calls use the same instance.
     */
    private static volatile Nucleo nucleo;
    private static volatile RealidadesDados dados;
    private static MinecraftServer servidor;
    /**
     * Only advances on END ticks while a nucleo exists, so the 20-tick scan cadence restarts from
     * wherever it stopped.
     */
    private static int tiques;

    private RealidadesServico() {
    }

    public static Nucleo nucleo() {
        return nucleo;
    }

    public static RealidadesDados dados() {
        return dados;
    }

    public static MinecraftServer servidor() {
        return servidor;
    }

    @SubscribeEvent
    public static void aoSubir(ServerStartedEvent event) {
        servidor = event.getServer();
        dados = RealidadesDados.de(servidor);
        RealidadesMc ponte = new RealidadesMc(servidor);
        // The bridge gets the data before Nucleo is built with it, so both share the same
        // RealidadesDados.
        ponte.fichas = dados;
        Registros registros = new Registros(RealidadesConfig.pasta().resolve("registros"));
        Nucleo novo = new Nucleo(ponte, dados, registros);
        // This console callback captures servidor; aoParar resets it to null.
        Economia.definirConsole(mensagem -> servidor.m_129892_().m_230957_(servidor.m_129893_().m_81324_(), mensagem));
        // These static Nucleo hooks are set before any call on novo below and cleared in aoParar.
        Nucleo.pagadorJava = new PagadorJava(servidor);
        Nucleo.fatosJava = new RequisitosMc();
        // The returned count is only logged.
        int fechadas = novo.fecharAbertasDoBoot();
        novo.conferirSemana();
        // Publishing happens after boot cleanup and the week check, so event handlers never see a
        // core that has not run them; aplicarChave runs after publication.
        nucleo = novo;
        novo.aplicarChave();
        RealidadesLog.info("Realidades: núcleo pronto · semana {} · {} subida(s) aberta(s) no boot devolvida(s) · módulos: {}",
                novo.semana(), fechadas, RealidadesModulos.status());
    }

    @SubscribeEvent
    public static void aoParar(ServerStoppingEvent event) {
        Nucleo n = nucleo;
        if (n != null) {
            // Each open run is closed as a server failure. A failure on one is logged and the loop
            // continues with the rest.
            for (Subida s : n.subidas()) {
                try {
                    n.fim(s, Resultado.FALHA_SERVIDOR);
                } catch (RuntimeException e) {
                    RealidadesLog.aviso("fechar {}: {}", s.id, e.toString());
                }
            }
        }
        try {
            // Runs even when there is no nucleo, matching the tick, which advances the
            // installation without one.
            RealidadesInstalacao.parar();
        } catch (RuntimeException e) {
            RealidadesLog.aviso("instalação ao parar: {}", e.toString());
        }
        // Cleared last, so handlers firing during shutdown still reach the core while runs are
        // being closed.
        nucleo = null;
        dados = null;
        Economia.esquecer();
        Economia.definirConsole(null);
        Nucleo.pagadorJava = null;
        Nucleo.fatosJava = null;
    }

    @SubscribeEvent
    public static void tique(TickEvent.ServerTickEvent event) {
        // Without this filter everything below would run twice per tick, once per phase.
        if (event.phase != TickEvent.Phase.END) return;
        // A instalação tica sempre, mesmo sem núcleo
        try {
            RealidadesInstalacao.tique();
        } catch (RuntimeException e) {
            RealidadesLog.erro("tique da instalação", e);
        }
        Nucleo n = nucleo;
        if (n == null) return;
        // Exceptions are logged instead of propagating into the server tick loop; the scan below
        // still runs.
        try {
            n.tique();
        } catch (RuntimeException e) {
            RealidadesLog.erro("tique do núcleo", e);
        }
        // A cada 20 tiques, varre a posição real dos membros no mundo
        if (++tiques % 20 != 0) return;
        if (!n.ativo()) return;
        varrer(n);
    }

    /** Marca assistência (criativo, espectador, OP em voo) e pune queda abaixo da altura do cenário. */
    static void varrer(Nucleo n) {
        for (Subida s : n.subidas()) {
            Plano.Item item = s.item();
            // With no current item, the scenario falls back to "lab_nexo" for the fall-height
            // lookup.
            String cenario = item == null ? "lab_nexo" : RealidadesModulos.conteudo().cenario(item.id());
            double chao = RealidadesMapa.alturaQueda(servidor, cenario);
            // Iterates a snapshot of the members, so the loop is not affected if the calls below
            // change s.membros.
            for (Subida.Membro m : List.copyOf(s.membros.values())) {
                if (!m.ativo() || !m.online) continue;
                ServerPlayer jogador = servidor.m_6846_().m_11259_(m.uuid);
                if (jogador == null) continue;
                if (jogador.m_9236_().m_46472_() != RealidadesMc.DIMENSAO) continue;
                // Creative takes precedence in the label; the flight branch is only checked when
                // neither mode applies.
                if (jogador.m_7500_() || jogador.m_5833_()) {
                    n.marcarAssistida(m.uuid, jogador.m_7500_() ? "criativo" : "espectador");
                } else if (jogador.m_20310_(2) && jogador.m_150110_().f_35936_ && jogador.m_150110_().f_35935_) {
                    // OP com voo liberado e voando
                    n.marcarAssistida(m.uuid, "op_voo");
                }
                // Assistance is marked in any phase, but falling below the floor only counts
                // during SALA or CHEFE.
                if (jogador.m_20186_() < chao && (s.fase == FaseSubida.SALA || s.fase == FaseSubida.CHEFE)) {
                    n.queda(m.uuid, "vazio");
                }
            }
        }
    }

    // Ações vindas da UI
    static void acao(ServerPlayer jogador, RealidadesAcaoC2S acao) {
        Nucleo n = nucleo;
        if (n == null) return;
        n.acao(jogador.m_20148_(), acao);
    }

    // Eventos do jogo
    // Prioridade mínima: roda depois dos outros ouvintes de login.
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void entrou(PlayerEvent.PlayerLoggedInEvent event) {
        Nucleo n = nucleo;
        if (n == null || !(event.getEntity() instanceof ServerPlayer jogador)) return;
        n.entrou(jogador.m_20148_());
    }

    @SubscribeEvent
    public static void saiu(PlayerEvent.PlayerLoggedOutEvent event) {
        Nucleo n = nucleo;
        if (n == null || !(event.getEntity() instanceof ServerPlayer jogador)) return;
        n.saiu(jogador.m_20148_());
    }

    @SubscribeEvent
    public static void mudouDeDimensao(PlayerEvent.PlayerChangedDimensionEvent event) {
        Nucleo n = nucleo;
        if (n == null || !(event.getEntity() instanceof ServerPlayer jogador)) return;
        // Only leaving the Realidades dimension matters; moves between other dimensions are
        // ignored.
        if (event.getFrom() != RealidadesMc.DIMENSAO) return;
        // Sair da dimensão durante a subida conta como desistência
        Subida s = n.subida(n.subidaDe(jogador.m_20148_()));
        if (s == null) return;
        Subida.Membro dono = s.membro(jogador.m_20148_());
        if (dono != null && dono.ativo()) {
            // Only an active member is removed. Once the first room has been reached, or in a test
            // run, it counts as DESISTIU; otherwise it counts as DESISTIU_ANTES.
            n.sairMembro(s, dono, s.primeiraSala || s.teste ? Resultado.DESISTIU : Resultado.DESISTIU_ANTES);
        }
    }

    // Morte na dimensão, durante uma subida, é cancelada e vira queda.
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void morte(LivingDeathEvent event) {
        Nucleo n = nucleo;
        if (n == null || !(event.getEntity() instanceof ServerPlayer jogador)) return;
        if (jogador.m_9236_().m_5776_() || jogador.m_9232_()) return;
        if (n.subidaDe(jogador.m_20148_()).isEmpty()) return;
        if (jogador.m_9236_().m_46472_() != RealidadesMc.DIMENSAO) return;
        // Cancelled at HIGHEST priority, so lower-priority death listeners do not receive it by
        // default and the player stays alive; the core then handles it as a fall with reason
        // "morte".
        event.setCanceled(true);
        n.queda(jogador.m_20148_(), "morte");
    }

    // Jogador protegido não é atingido; ataque entre membros da mesma subida é cancelado.
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void ataque(LivingAttackEvent event) {
        Nucleo n = nucleo;
        if (n == null || !(event.getEntity() instanceof ServerPlayer alvo)) return;
        if (alvo.m_9236_().m_46472_() != RealidadesMc.DIMENSAO) return;
        if (n.subidaDe(alvo.m_20148_()).isEmpty()) return;
        // A protected target is shielded from every source, not only other players.
        if (n.protegido(alvo.m_20148_())) {
            event.setCanceled(true);
            return;
        }
        // The target is already known to be in a run, so equal results mean both are in the same
        // run. Self-inflicted hits are not cancelled.
        if (event.getSource().m_7639_() instanceof Player atacante
                && !atacante.m_20148_().equals(alvo.m_20148_())
                && n.subidaDe(atacante.m_20148_()).equals(n.subidaDe(alvo.m_20148_()))) {
            event.setCanceled(true);
        }
    }

    // Medidor de dano: conta o que os jogadores aplicam em não-jogadores DENTRO da dimensão.
    // Prioridade mínima para contar o valor final do dano
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void dano(LivingDamageEvent event) {
        Nucleo n = nucleo;
        // LOWEST priority and the cancelled check make the recorded amount the value left after
        // every other listener.
        if (n == null || event.isCanceled()) return;
        if (!(event.getSource().m_7639_() instanceof ServerPlayer jogador)) return;
        if (event.getEntity() instanceof Player) return;
        // Only the attacker's dimension is checked, not the target's.
        if (jogador.m_9236_().m_46472_() != RealidadesMc.DIMENSAO) return;
        n.dano(jogador.m_20148_(), event.getAmount());
    }

    static boolean staff(Player jogador) {
        // Requires both the permission level and the mode that varrer labels "criativo"; a null
        // player is never staff.
        return jogador != null && jogador.m_20310_(2) && jogador.m_7500_();
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void quebrar(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof Level nivel)) return;
        if (nivel.m_46472_() != RealidadesMc.DIMENSAO) return;
        // Every other break inside the dimension is cancelled, including ones with no player.
        if (staff(event.getPlayer())) return;
        event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void colocar(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getLevel() instanceof Level nivel)) return;
        if (nivel.m_46472_() != RealidadesMc.DIMENSAO) return;
        // Placements by non-player entities are always cancelled.
        if (event.getEntity() instanceof Player jogador && staff(jogador)) return;
        event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void explosao(ExplosionEvent.Detonate event) {
        // Only the list of affected blocks is emptied; the explosion event itself is not
        // cancelled.
        if (event.getLevel().m_46472_() == RealidadesMc.DIMENSAO) event.getAffectedBlocks().clear();
    }

    // /dmzstats é bloqueado para quem está numa subida
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void comando(CommandEvent event) {
        Nucleo n = nucleo;
        if (n == null) return;
        Object origem = event.getParseResults().getContext().getSource();
        if (!(((CommandSourceStack) origem).m_81373_() instanceof ServerPlayer jogador)) return;
        // The slash is stripped and the text lowercased before a prefix match. Example: "/DMZSTATS
        // top" becomes "dmzstats top" and matches.
        String texto = event.getParseResults().getReader().getString().trim();
        if (texto.startsWith("/")) texto = texto.substring(1);
        texto = texto.toLowerCase(Locale.ROOT);
        if (!texto.startsWith("dmzstats")) return;
        UUID uuid = jogador.m_20148_();
        // Fora de uma subida o comando segue normal
        if (n.subidaDe(uuid).isEmpty()) return;
        // The attempt is marked as assistance before the command is blocked.
        n.marcarAssistida(uuid, "dmzstats");
        event.setCanceled(true);
        jogador.m_213846_(Component.m_264568_("realidades.erro.dmzstats",
                "/dmzstats está bloqueado dentro das Realidades."));
    }
}
