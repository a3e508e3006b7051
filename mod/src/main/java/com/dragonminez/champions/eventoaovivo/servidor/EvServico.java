package com.dragonminez.champions.eventoaovivo.servidor;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Os hooks do evento ao vivo no servidor, todos no mesmo lugar: cada um
 * repassa ao que o show já sabe fazer.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class EvServico {

    private EvServico() {}

    // << MÉTODOS DE CICLO DE VIDA E TICK >>

    @SubscribeEvent
    public static void iniciou(ServerStartedEvent e) {
        // If instalar throws, iniciar never runs; the one catch logs both as a single startup
        // failure.
        try {
            EvProtecoes.instalar();
            EvAgenda.iniciar(e.getServer());
        } catch (RuntimeException falha) {
            // O evento ao vivo cair não derruba o servidor.
            EvLog.erro("o evento ao vivo não iniciou", falha);
        }
    }

    @SubscribeEvent
    public static void parando(net.minecraftforge.event.server.ServerStoppingEvent e) {
        try {
            EvAgenda.parar(e.getServer());
        } catch (RuntimeException ignorado) {
        }
    }

    @SubscribeEvent
    public static void tique(TickEvent.ServerTickEvent e) {
        // The tick event fires in both the START and END phases; filtering to END runs the agenda
        // once per server tick.
        if (e.phase != TickEvent.Phase.END) return;
        try {
            EvAgenda.tick(e.getServer());
        } catch (RuntimeException falha) {
            // Um tick que falha não pode derrubar o servidor.
            EvLog.erro("tick do evento", falha);
        }
    }

    @SubscribeEvent
    public static void comandos(RegisterCommandsEvent e) {
        EvComandos.registrar(e.getDispatcher());
    }

    // << LOGIN >>

    /** Prioridade baixa: roda depois dos outros hooks de login. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void login(PlayerEvent.PlayerLoggedInEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        net.minecraft.server.MinecraftServer s = p.f_8924_;
        try {
            EvAgenda.enviarAgenda(s, p);
            EvRecompensa.aoEntrar(p);
            //Caiu no meio de um voo forçado: recupera o estado de antes
            EvVooForcado.recuperar(p);

            // Com um show ao vivo por começar ou em curso, o tick cuida de quem entrou.
            EvSessao a = EvAgenda.aoVivo();
            // Sequences are reset before any early return, in the live session and in every test
            // session, so a returning participant never keeps counters from the dropped
            // connection.
            zerarSequencias(a, p);
            for (EvSessao x : EvAgenda.testes()) zerarSequencias(x, p);
            // The -90.0 bound matches the one in entradaLiberou; keep both the same, or a player
            // could be rescued here and then pulled back in on entry.
            if (a != null && !a.terminou && a.t() >= -90.0)
                return;
            // Participante de uma sessão de teste também fica com ela.
            for (EvSessao x : EvAgenda.testes()) {
                if (x.participante(p.m_20148_()) != null) return;
            }
            // Nenhuma sessão o quer: tira da dimensão do evento.
            resgatar(p);
        } catch (RuntimeException falha) {
            EvLog.erro("login no evento", falha);
        }
    }

    /**
     * Quem entra de novo recomeça as sequências de rede da sessão.
     */
    private static void zerarSequencias(EvSessao x, ServerPlayer p) {
        EvParticipante q = x == null ? null : x.participante(p.m_20148_());
        if (q != null) {
            q.seqEntrada = -1;
            q.seqAcerto = -1;
        }
    }

    /**
     * Copia o NBT do evento para o jogador clonado, se ele ainda não o tem.
     */
    @SubscribeEvent
    public static void clone(PlayerEvent.Clone e) {
        try {
            net.minecraft.nbt.CompoundTag antes = e.getOriginal().getPersistentData();
            // Type 10 is the NBT compound type. Data already on the new entity wins; it is only
            // filled in when missing.
            if (!antes.m_128425_("DragonMineZEventoAoVivo", 10)) return;
            net.minecraft.nbt.CompoundTag agora = e.getEntity().getPersistentData();
            if (!agora.m_128425_("DragonMineZEventoAoVivo", 10))
                agora.m_128365_("DragonMineZEventoAoVivo",
                        antes.m_128469_("DragonMineZEventoAoVivo").m_6426_());
        } catch (RuntimeException falha) {
            EvLog.erro("cópia do NBT do evento", falha);
        }
    }

    /**
     * Tira da dimensão do evento quem não tem sessão: com o reino aberto, vai
     * ao destino; fechado, volta à âncora ou ao spawn do mundo.
     */
    static void resgatar(ServerPlayer p) {
        if (!EvDimensao.noEvento(p)) return;
        net.minecraft.server.MinecraftServer s = p.f_8924_;

        EvConfig cfg = EvConfig.get();
        // Sem destino configurado, quem está dentro desta faixa fica onde está.
        if (cfg.destino == null
                && java.lang.Math.abs(p.m_20189_() - 1600.5) < 39.0
                && p.m_20186_() > 43.0) {
            return;
        }

        if (EvAgenda.reinoAberto(s)) {
            EvDestino d = new EvDestino(cfg);
            net.minecraft.server.level.ServerLevel lv = d.nivel(s);
            EvConfig.Ponto pt =
                    EvDestino.chaoSeguro(lv, BlockPos.m_274561_(d.destino.x, d.destino.y, d.destino.z))
                            ? new EvConfig.Ponto(
                            d.destino.x, d.destino.y, d.destino.z, d.destino.yaw)
                            : null;
            // If the configured point has no safe ground, the same x, z and yaw are kept and only
            // the height comes from EvDestino.pe.
            if (pt == null) {
                net.minecraft.core.BlockPos pe = EvDestino.pe(lv, d.destino.x, d.destino.z);
                pt = new EvConfig.Ponto(
                        d.destino.x, pe.m_123342_(), d.destino.z, d.destino.yaw);
            }
            // The anchor is read for the restore before it is cleared; swapping these two lines
            // would restore from nothing.
            EvJuntar.teleportar(p, lv, pt.x, pt.y, pt.z, pt.yaw, 0f);
            // Restaura o estado guardado na âncora e a descarta.
            EvJuntar.restaurar(p, EvJuntar.lerAncora(p));
            EvJuntar.limparAncora(p);
            return;
        }

        // Reino fechado: volta à âncora, se houver; senão, ao spawn do mundo.
        if (EvJuntar.lerAncora(p) != null)
            EvJuntar.devolver(p);
        else {
            // The 0.5 offsets put the player in the centre of the spawn block rather than on its
            // corner.
            net.minecraft.core.BlockPos sp = s.m_129783_().m_220360_();
            EvJuntar.teleportar(p, s.m_129783_(),
                    sp.m_123341_() + 0.5, sp.m_123342_(), sp.m_123343_() + 0.5, 0f, 0f);
        }
    }

    // << HOOKS DE JOGADOR E CICLO DE SESSÃO >>

    /** Quem sai deixa as sessões, o gravador, a rede e os comandos do evento. */
    @SubscribeEvent
    public static void saiu(PlayerEvent.PlayerLoggedOutEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        try {
            // A failure here is swallowed so that leaving the sessions, recorder, network and
            // commands still happens.
            EvVooForcado.soltar(p);
        } catch (RuntimeException ignorado) {
        }
        EvSessao a = EvAgenda.aoVivo();
        if (a != null) a.sair(p);
        // sair is called on every test session, whether or not the player is in it.
        for (EvSessao x : EvAgenda.testes()) x.sair(p);
        EvGravador.sair(p.m_20148_());
        EvServidorRede.sair(p.m_20148_());
        EvComandos.sair(p.m_20148_());
    }

    /**
     * Quem renasce durante o show ao vivo entra nele de novo.
     */
    @SubscribeEvent
    public static void renasceu(PlayerEvent.PlayerRespawnEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        EvSessao a = EvAgenda.aoVivo();
        if (a == null || a.terminou) return;
        EvParticipante x = a.participante(p.m_20148_());
        // Clearing both flags makes the player rejoin the choreography instead of being sent
        // straight to the destination.
        if (x != null) {
            x.noPalco = false;
            x.noDestino = false; //re-entra na coreografia em vez de endireitar ao destino
        }
        // entrar also runs when the player was not a participant yet.
        a.entrar(p.f_8924_, p, a.t());
    }

    // << ENTRADA >>

    /**
     * Quando a entrada libera o jogador, leva-o ao show ao vivo e às sessões
     * de teste de cujo público ele faz parte.
     */
    @SubscribeEvent
    public static void entradaLiberou(com.dragonminez.champions.api.entrada.ChampionsEntradaEvent.Enter e) {
        ServerPlayer p = e.getPlayer();
        EvSessao a = EvAgenda.aoVivo();
        // Entry is deferred through execute, so the session can end before it runs;
        // entrarDaEntrada checks terminou, eligibility and the audience again for that reason.
        if (p != null && a != null && !a.terminou
                && a.t() >= -90.0)
            p.f_8924_.execute(() -> entrarDaEntrada(a, p));

        // As sessões de teste em que ele está no público também o recebem.
        if (p != null) {
            for (EvSessao x : EvAgenda.testes()) {
                if (x.doPublico(p) && !x.terminou
                        && x.t() >= -90.0)
                    p.f_8924_.execute(() -> entrarDaEntrada(x, p));
            }
        }
    }

    /**
     * Põe o jogador na sessão, ou o faz reentrar se já é participante. Exige
     * a sessão viva, o jogador elegível e do público.
     */
    static void entrarDaEntrada(EvSessao a, ServerPlayer p) {
        if (a.terminou || !a.elegivel(p) || !a.doPublico(p)) return;
        EvParticipante x = a.participante(p.m_20148_());
        double t = a.t();
        // A new player enters; a known participant reenters with its existing record, so its slot
        // is kept.
        if (x == null) a.entrar(p.f_8924_, p, t);
        else a.reentrar(p.f_8924_, p, x, t, "saiu do Salão");
    }
}
