package com.dragonminez.champions.galactic;

import com.dragonminez.champions.colheita.api.ChampionsAmanhecerApi;
import com.dragonminez.champions.colheita.servidor.AmanhecerConfig;
import com.dragonminez.champions.colheita.servidor.AmanhecerLugares;
import com.dragonminez.champions.colheita.servidor.AmanhecerServico;
import com.dragonminez.champions.eventoaovivo.servidor.EvAgenda;
import com.dragonminez.champions.eventoaovivo.servidor.EvConfig;
import com.dragonminez.champions.eventoaovivo.servidor.EvProtecoes;
import com.dragonminez.champions.eventoaovivo.servidor.EvRelogioServidor;

import java.util.Locale;
import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.CommandEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * O Galactic respeita os shows do servidor (evento ao vivo e amanhecer): recusa iniciar uma invasão que
 * colidiria com eles, pede o encerramento perto do começo deles e bloqueia os comandos da invasão para
 * quem já está num show.
 *
 * Com o "show" desligado, este portão não altera nada.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class GalacticShowGate {

    public static final String EVENT_BLOCKED = "EVENT_BLOCKED";

    /** Margem antes do início do show que a invasão já não pode alcançar. */
    static final long PROTECOES_MS = 90_000L;

    /** Com esta antecedência do início do show a invasão em curso é encerrada. */
    static final long ENCERRA_ANTES_MS = 95_000L;

    /** Folga somada à preparação no cálculo da duração da invasão. */
    static final int FOLGA_ABERTURA_S = 30;

    /** Raízes dos comandos da invasão. */
    static final Set<String> COMANDOS = Set.of("invasaogalactica", "invasaog", "galactica");

    private static boolean avisado;

    private GalacticShowGate() {}

    // ---- cálculos puros ----

    /**
     * Se uma invasão de {@code duracaoMs} começando agora colide com um show marcado para {@code t0}.
     */
    static boolean colide(long agora, long t0, long janelaMs, long duracaoMs) {
        if (t0 <= 0) return false; // sem horário não há janela conhecida
        // antes: já estamos dentro da janela de antecedência do show
        boolean antes = agora >= t0 - Math.max(0L, janelaMs);
        // depois: a invasão ainda estaria correndo dentro das proteções do show
        boolean depois = agora + Math.max(0L, duracaoMs) >= t0 - PROTECOES_MS;
        // Example: t0 = 1,000,000, a 10-minute window (600,000) and a 690,000 ms invasion. At
        // agora = 200,000 neither check holds, since 890,000 < 910,000. From agora = 220,000 the
        // run would reach the 90 s margin, so it collides. A negative window or duration counts as
        // zero.
        return antes || depois;
    }

    /** Recusa durante a contagem e o ao vivo, e no agendado quando colide. */
    static boolean recusaEvento(String estado, long agora, long t0, long janelaMs, long duracaoMs) {
        // Any state other than the three named never refuses, and a null state would throw from
        // the switch.
        return switch (estado) {
            case "CONTAGEM", "AO_VIVO" -> true;
            case "AGENDADO" -> colide(agora, t0, janelaMs, duracaoMs);
            default -> false;
        };
    }

    /** Recusa durante o show e a convocação do amanhecer, e no agendado quando colide. */
    static boolean recusaAmanhecer(String etapa, boolean show, long agora, long t0,
                                   long janelaMs, long duracaoMs) {
        // An active dawn show refuses whatever the stage or time.
        if (show || "CONVOCACAO".equals(etapa)) return true;
        return "AGENDADO".equals(etapa) && colide(agora, t0, janelaMs, duracaoMs);
    }

    /** O evento está ao vivo ou perto demais do início. */
    static boolean encerraEvento(String estado, long agora, long t0) {
        // ENCERRA_ANTES_MS is 5 s longer than PROTECOES_MS, so a running invasion is ended at t0 -
        // 95 s, before the margin that start refusals keep. A live event ends it even without a
        // known t0.
        return "AO_VIVO".equals(estado)
                || (("CONTAGEM".equals(estado) || "AGENDADO".equals(estado))
                    && t0 > 0 && agora >= t0 - ENCERRA_ANTES_MS);
    }

    /** O mesmo, para o amanhecer. */
    static boolean encerraAmanhecer(String etapa, boolean show, long agora, long t0) {
        // An active show ends the invasion whatever the stage or t0.
        if (show) return true;
        return ("CONVOCACAO".equals(etapa) || "AGENDADO".equals(etapa))
                && t0 > 0 && agora >= t0 - ENCERRA_ANTES_MS;
    }

    /** É comando da invasão, com ou sem barra e com ou sem namespace na raiz. */
    static boolean comandoDaInvasao(String linha) {
        if (linha == null) return false;
        String txt = linha.trim();
        if (txt.startsWith("/")) txt = txt.substring(1);
        // The root ends at the first space, and only the first colon splits off a namespace.
        // Example: "  /Dragonminez:InvasaoG iniciar" gives "invasaog", which matches.
        int sp = txt.indexOf(' ');
        String raiz = sp < 0 ? txt : txt.substring(0, sp);
        raiz = raiz.toLowerCase(Locale.ROOT);
        int dois = raiz.indexOf(':');
        if (dois >= 0) raiz = raiz.substring(dois + 1);
        return COMANDOS.contains(raiz);
    }

    // ---- leitura dos donos (best effort: onde falta a classe, o portão fica de fora) ----

    /**
     * Motivo para recusar o início, ou null. A duração é a preparação somada ao tempo limite, com a folga
     * da abertura.
     */
    static String recusaInicio(GalacticDefinition def) {
        if (!GalacticHf14.ligado("show")) return null;
        // The sum is widened to long before the seconds-to-ms multiply, so large limits cannot
        // overflow int. Example: a 60 s preparation and a 600 s limit give (60 + 30 + 600) × 1000
        // = 690,000 ms.
        long duracaoMs = ((long) (def.prepareSeconds() + FOLGA_ABERTURA_S) + def.timeLimitSeconds()) * 1000L;
        try {
            EvConfig c = EvConfig.get();
            // The live event is checked first, so its reason wins when both shows would refuse.
            // Minutes become ms here, so 10 becomes 600,000.
            if (c.ativo && recusaEvento(EvAgenda.estado().name(), EvRelogioServidor.agoraMs(),
                    c.t0EpochMs, c.invasaoAntesMinutos * 60_000L, duracaoMs)) {
                return "evento ao vivo " + EvAgenda.estado();
            }
            // Dawn is consulted only when its service returns a server and its config is on.
            if (AmanhecerServico.servidor() != null && AmanhecerConfig.get().ligado()) {
                AmanhecerServico.Etapa e = AmanhecerServico.etapa();
                if (recusaAmanhecer(e.name(), e.show(), AmanhecerServico.agora(),
                        ChampionsAmanhecerApi.t0Ms(), AmanhecerConfig.get().invasaoAntesMinutos * 60_000L,
                        duracaoMs)) {
                    return "O AMANHECER " + e;
                }
            }
            return null;
        } catch (RuntimeException | LinkageError falha) {
            avisar(falha);
            return null;
        }
    }

    /** Se o evento ao vivo ou o amanhecer pedem o encerramento da invasão agora. */
    static boolean encerrarAgora() {
        if (!GalacticHf14.ligado("show")) return false;
        try {
            EvConfig c = EvConfig.get();
            if (c.ativo && encerraEvento(EvAgenda.estado().name(), EvRelogioServidor.agoraMs(), c.t0EpochMs)) {
                return true;
            }
            if (AmanhecerServico.servidor() != null && AmanhecerConfig.get().ligado()) {
                AmanhecerServico.Etapa e = AmanhecerServico.etapa();
                // The dawn verdict is returned as it is; reaching this line means the event did
                // not ask for the end.
                return encerraAmanhecer(e.name(), e.show(), AmanhecerServico.agora(), ChampionsAmanhecerApi.t0Ms());
            }
            return false;
        } catch (RuntimeException | LinkageError falha) {
            avisar(falha);
            return false;
        }
    }

    /** Se algum dos dois shows já está com este jogador. */
    static boolean jogadorNoShow(ServerPlayer p) {
        if (!GalacticHf14.ligado("show")) return false;
        try {
            if (EvProtecoes.noShow(p)) return true;
            // Dawn participants count only while it suspends schedules, but being in a scene
            // counts at any time.
            return (AmanhecerServico.suspendeHorarios() && AmanhecerLugares.participa(p))
                    || AmanhecerServico.emCena(p);
        } catch (RuntimeException | LinkageError falha) {
            avisar(falha);
            return false;
        }
    }

    private static void avisar(Throwable falha) {
        // Only the first failure is logged for the life of the class; later failures stay silent.
        if (!avisado) {
            avisado = true;
            GalacticService.warn("consulta do show falhou (segue sem o bloqueio): " + falha);
        }
    }

    // ---- os comandos da invasão ----

    /**
     * Cancela os comandos da invasão de jogadores sem permissão de nível 2 que estão num show.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void comandoGalactico(CommandEvent e) {
        // HIGHEST priority lets the cancel land before lower-priority listeners see the command.
        Entity quem = e.getParseResults().getContext().getSource().m_81373_();
        // Sources that are not a ServerPlayer, and players with permission level 2, are never
        // blocked.
        if (!(quem instanceof ServerPlayer p) || p.m_20310_(2)) return;
        // The raw command text is matched, so aliases and namespaced forms are caught too.
        if (!comandoDaInvasao(e.getParseResults().getReader().getString())) return;
        if (jogadorNoShow(p)) e.setCanceled(true);
    }
}
