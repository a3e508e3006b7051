/*
 * Decides on the server whether each player sees the dawn placard, and with which target and
 * theme, then pushes that as ContadorS2C packets. decisao turns the saved event data and placard
 * config into NADA, ADIADO or CONTAGEM. para chooses per player between a personal test countdown
 * and that decision. tick runs every 20th call and sends the packet from
 * AmbienteServico.contadorPara only on dimension change, test end, or a state change for players
 * in the dimension. Admin commands edit the config through salvo, which clears ultimoEstado so the
 * next tick rebroadcasts. TESTE, NO_MAPA, ultimoEstado and tiques are shared static state that
 * limpar resets.
 */
package com.dragonminez.champions.ambiente.servidor;

import com.dragonminez.champions.ambiente.comum.AmanhecerPlacaCalc;
import com.dragonminez.champions.ambiente.rede.ContadorS2C;
import com.dragonminez.champions.colheita.servidor.AmanhecerAgendaArgs;
import com.dragonminez.champions.colheita.servidor.AmanhecerConfig;
import com.dragonminez.champions.colheita.servidor.AmanhecerDados;
import com.dragonminez.champions.colheita.servidor.AmanhecerLugares;
import com.dragonminez.champions.colheita.servidor.AmanhecerServico;
import com.dragonminez.champions.colheita.servidor.ColheitaMapa;
import com.dragonminez.common.network.NetworkHandler;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * O servidor decide tema e adiamento da placa do amanhecer e envia a decisão
 * já resolvida. Fora da dimensão do evento, só o teste pessoal mostra a placa.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class AmanhecerPlaca {

    private AmanhecerPlaca() {
    }

    /**
     * Creates and attaches a default placard section when it is missing, so callers always get a
     * non-null section.
     */
    static AmbienteConfig.Placa cfg() {
        AmbienteConfig c = AmbienteConfig.get();
        if (c.amanhecer == null) c.amanhecer = new AmbienteConfig.Placa();
        return c.amanhecer;
    }

    /** Contadores de teste, por jogador (uuid -> alvo epoch ms). */
    private static final Map<UUID, Long> TESTE = new HashMap<>();

    /**
     * With ultimoEstado empty, the next evaluating tick counts as a change. With tiques at 0, that
     * happens on the 20th call.
     */
    static void limpar() {
        TESTE.clear();
        NO_MAPA.clear();
        ultimoEstado = "";
        tiques = 0;
    }

    static boolean ligada() {
        // Any runtime or linkage error while reading either config counts as off, so the placard
        // stays hidden instead of throwing.
        try {
            return cfg().ativo && AmanhecerConfig.get().ligado();
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    static String dimensao() {
        AmbienteConfig.Placa p = cfg();
        // In absolute mode the stored dimension wins. Otherwise the placard follows the event
        // dimension.
        return p.absoluta ? p.dimensao : AmanhecerLugares.dimEvento();
    }

    /** x, y, z, yaw-voltado-ao-portal. */
    static double[] lugar() {
        // Computes the unit facing from arrival to portal. relX moves along the right vector (-dz,
        // dx), relZ moves backwards against the facing, and relY moves up. For example, arrival
        // (0,64,0), portal (0,64,-10), relX 2 and relZ 3 give dx 0, dz -1, x 2 and z 3. The yaw
        // always follows this facing, even in absolute mode.
        AmbienteConfig.Placa p = cfg();
        ColheitaMapa.Estado m = ColheitaMapa.get();
        ColheitaMapa.Ponto c = m.chegada();
        ColheitaMapa.Ponto po = m.portal();
        double dx = po.x() - c.x();
        double dz = po.z() - c.z();
        double len = Math.hypot(dx, dz);
        // When arrival and portal share x and z, the facing falls back to (0, -1) to avoid
        // dividing by zero.
        if (len < 1e-6) { dx = 0; dz = -1; } else { dx /= len; dz /= len; }
        // direita = f * (-dz, dx); recuado e lado somados respeitam a direção olhada
        double x = p.absoluta ? p.x : c.x() + (-dz) * p.relX + dx * (-p.relZ);
        double y = p.absoluta ? p.y : c.y() + p.relY;
        double z = p.absoluta ? p.z : c.z() + dx * p.relX + dz * (-p.relZ);
        // atan2(dx, -dz) gives 0 for a facing of (0, -1) and 90 for (1, 0).
        float yaw = (float) Math.toDegrees(Math.atan2(dx, -dz));
        return new double[]{x, y, z, yaw};
    }

    static long agora() {
        return AmanhecerServico.agora();
    }

    static AmanhecerPlacaCalc.Decisao decisao(long agora) {
        MinecraftServer s = AmbienteServico.servidor();
        // Without a server, or with the placard off, the answer is NADA before any saved data is
        // read.
        if (s == null || !ligada()) return AmanhecerPlacaCalc.Decisao.NADA;
        AmanhecerDados d = AmanhecerDados.de(s);
        AmbienteConfig.Placa p = cfg();
        // The maximum delay in hours becomes ms, so 1.5 h becomes 5,400,000. decidir also receives
        // the stage name, T0, scheduler, announced date, now, and whether the event has concluded.
        return AmanhecerPlacaCalc.decidir(
                AmanhecerServico.etapa().name(),
                d.t0Ms, d.agendadoPor, p.dataAnunciadaMs,
                Math.round(p.adiadoMaxHoras * 3_600_000.0),
                agora, d.concluidoMs > 0);
    }

    static int puxarS() {
        try {
            // o menor entre o tempo de puxar e o da convocação
            return (int) Math.round(Math.min(AmanhecerConfig.get().v4.convocacao.puxarSegundos, AmanhecerConfig.get().convocacaoSegundos));
        } catch (RuntimeException | LinkageError e) {
            // Any failure reading the config falls back to 90 s.
            return 90;
        }
    }

    /**
     * A placa assume o título quando o aviso chega exatamente a 60 s, a placa está
     * ligada e o jogador está na dimensão da placa.
     */
    public static boolean escondeTitulo(ServerPlayer p, int avisoSegundos) {
        // Math.round(60.0) is 60. The dimension check compares the player's level identifier
        // string with dimensao().
        return avisoSegundos == Math.round(60.0)
                && ligada()
                && p.m_9236_().m_46472_().m_135782_().toString().equals(dimensao());
    }

    /**
     * Wraps a target and theme into an active packet at lugar(), with an empty title, preview off
     * and posZeroS 0. The yaw is lugar's fourth element.
     */
    static ContadorS2C pacote(long alvo, String tema, long agora) {
        double[] l = lugar();
        return new ContadorS2C(true, dimensao(), l[0], l[1], l[2],
                (float) cfg().escala, (float) l[3], alvo, agora, tema, "", false, 0);
    }

    /**
     * Pacote que este jogador deve receber agora, ou {@code null} quando não há placa para ele.
     * Teste pessoal ignora a dimensão.
     */
    static ContadorS2C para(ServerPlayer p) {
        // Order matters. An unexpired personal test is checked before the dimension, so it shows
        // anywhere. An expired test falls through to the normal decision.
        if (p == null || !ligada()) return null;
        long agora = agora();
        Long t = TESTE.get(p.m_20148_());
        if (t != null && agora < t) {
            // The test theme comes from the time left. A target 30 s ahead passes 30,000 ms along
            // with the convocation and pull seconds.
            return pacote(t, AmanhecerPlacaCalc.tema(t - agora,
                    AmanhecerConfig.get().convocacaoSegundos, puxarS()), agora);
        }
        if (!p.m_9236_().m_46472_().m_135782_().toString().equals(dimensao())) return null;
        var d = decisao(agora);
        return switch (d.tipo()) {
            case NADA -> null;
            // ADIADO shows a fixed target 24 h ahead (86,400,000 ms) with the delayed theme
            // instead of a real T0.
            case ADIADO -> pacote(agora + 86_400_000L, "amanhecer_adiado", agora);
            case CONTAGEM -> pacote(d.alvoMs(), AmanhecerPlacaCalc.tema(d.alvoMs() - agora,
                    AmanhecerConfig.get().convocacaoSegundos, puxarS()), agora);
        };
    }

    /** Jogadores da dimensão na última varredura (só eles recebem broadcast). */
    private static final Set<UUID> NO_MAPA = new HashSet<>();

    private static String ultimoEstado = "";
    private static long tiques;

    static void tick(MinecraftServer s) {
        tiques++;
        // Only every 20th call does anything. tiques counts calls and is reset by limpar.
        if (tiques % 20 != 0) return;
        long agora = agora();
        var d = decisao(agora);
        // The key joins type, target, theme (CONTAGEM only), on/off and the placement key. A
        // change to any of them, including a position or scale edit, makes mudou true for this one
        // evaluation.
        String estado = d.tipo() + "|" + d.alvoMs() + "|"
                + (d.tipo() == AmanhecerPlacaCalc.Tipo.CONTAGEM
                ? AmanhecerPlacaCalc.tema(d.alvoMs() - agora, AmanhecerConfig.get().convocacaoSegundos, puxarS()) : "")
                + "|" + ligada() + "|" + lugarChave();
        boolean mudou = !estado.equals(ultimoEstado);
        ultimoEstado = estado;

        // Envia só a quem trocou de dimensão, terminou o teste ou está na dimensão quando o estado muda.
        String dimAlvo = dimensao();
        Set<UUID> online = new HashSet<>();
        for (ServerPlayer p : s.m_6846_().m_11314_()) {
            UUID u = p.m_20148_();
            online.add(u);
            boolean naDim = p.m_9236_().m_46472_().m_135782_().toString().equals(dimAlvo);
            // Set add and remove report whether membership changed, so mudouDim is true only when
            // the player entered or left the event dimension since the last sweep.
            boolean mudouDim = naDim ? NO_MAPA.add(u) : NO_MAPA.remove(u);
            Long teste = TESTE.get(u);
            // An expired test is removed here, and the player gets one fresh packet that replaces
            // the test countdown.
            boolean fimTeste = teste != null && agora >= teste;
            if (fimTeste) TESTE.remove(u);
            if (mudouDim || fimTeste || (mudou && naDim)) {
                NetworkHandler.sendToPlayer(
                        AmbienteServico.contadorPara(p, System.currentTimeMillis()), p);
            }
        }
        // Forgets offline players in both sets. A returning player therefore counts as newly
        // entering, and a test ends when its player leaves.
        NO_MAPA.retainAll(online);
        TESTE.keySet().retainAll(online);
    }

    /**
     * Covers only the placement fields and scale, so edits to them are detected as a state change.
     */
    private static String lugarChave() {
        AmbienteConfig.Placa p = cfg();
        return p.absoluta + "," + p.x + "," + p.y + "," + p.z + ","
                + p.relX + "," + p.relY + "," + p.relZ + "," + p.escala;
    }

    // --- comandos (/amanheceradm placa) --------------------------

    @SubscribeEvent
    public static void comandos(RegisterCommandsEvent e) {
        CommandDispatcher<CommandSourceStack> d = e.getDispatcher();
        // Every subcommand sits under amanheceradm placa. Setters finish through salvo, which
        // saves and forces a rebroadcast. status and teste reply through msg without saving. aqui
        // with no argument raises the placard 8 blocks, and the argument accepts -20 to 60.
        d.register(Commands.m_82127_("amanheceradm").requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("placa").requires(s -> s.m_6761_(2))
                        .then(Commands.m_82127_("status").executes(c ->
                                msg(c.getSource(), status())))
                        .then(Commands.m_82127_("ligar").executes(c -> {
                            cfg().ativo = true;
                            return salvo(c.getSource(), "placa ligada");
                        }))
                        .then(Commands.m_82127_("desligar").executes(c -> {
                            cfg().ativo = false;
                            return salvo(c.getSource(), "placa desligada");
                        }))
                        .then(Commands.m_82127_("aqui")
                                .executes(c -> aqui(c.getSource(), 8))
                                .then(Commands.m_82129_("acima",
                                                DoubleArgumentType.doubleArg(-20, 60))
                                        .executes(c -> aqui(c.getSource(),
                                                DoubleArgumentType.getDouble(c, "acima")))))
                        .then(Commands.m_82127_("padrao").executes(c -> {
                            // Returns to relative mode with relX, relY, relZ and escala copied
                            // from a fresh default Placa. The absolute x, y, z and dimension stay
                            // stored but are ignored while absoluta is false.
                            AmbienteConfig.Placa p = cfg();
                            AmbienteConfig.Placa d0 = new AmbienteConfig.Placa();
                            p.absoluta = false;
                            p.relX = d0.relX; p.relY = d0.relY; p.relZ = d0.relZ; p.escala = d0.escala;
                            return salvo(c.getSource(), "placa de volta à marquise do portal");
                        }))
                        .then(Commands.m_82127_("tamanho")
                                .then(Commands.m_82129_("escala",
                                                DoubleArgumentType.doubleArg(0.25, 3))
                                        .executes(c -> {
                                            // Brigadier has already limited the value to 0.25
                                            // through 3.
                                            cfg().escala = DoubleArgumentType
                                                    .getDouble(c, "escala");
                                            return salvo(c.getSource(), "tamanho " + cfg().escala);
                                        })))
                        .then(Commands.m_82127_("data")
                                .then(AmanhecerAgendaArgs.dataHora(
                                        c -> data(c.getSource(),
                                                StringArgumentType
                                                        .getString(c, "data"),
                                                StringArgumentType
                                                        .getString(c, "hora")))))
                        .then(Commands.m_82127_("semdata").executes(c -> {
                            // 0 means no announced date, which decidir receives as
                            // dataAnunciadaMs.
                            cfg().dataAnunciadaMs = 0;
                            return salvo(c.getSource(), "sem data anunciada: a placa só segue o T0 real");
                        }))
                        .then(Commands.m_82127_("teste")
                                .then(Commands.m_82127_("parar").executes(c -> {
                                    // Sends a fresh packet right away, so the client drops the
                                    // test countdown without waiting for tick.
                                    TESTE.remove(c.getSource().m_81375_().m_20148_());
                                    NetworkHandler.sendToPlayer(
                                            AmbienteServico.contadorPara(c.getSource().m_81375_(),
                                                    System.currentTimeMillis()), c.getSource().m_81375_());
                                    return msg(c.getSource(), "teste encerrado");
                                }))
                                .then(Commands.m_82129_("segundos",
                                                DoubleArgumentType.doubleArg(1, 1_300_000))
                                        .executes(c -> {
                                            var p = c.getSource().m_81375_();
                                            // The target is now plus the seconds in ms, so 90.5 s
                                            // gives agora() + 90,500. The range is 1 to 1,300,000
                                            // s. Only this player's packet changes.
                                            TESTE.put(p.m_20148_(), agora() + Math.round(
                                                    DoubleArgumentType
                                                            .getDouble(c, "segundos") * 1000.0));
                                            NetworkHandler.sendToPlayer(
                                                    AmbienteServico.contadorPara(p, System.currentTimeMillis()), p);
                                            return msg(c.getSource(), "contador de teste só para você"
                                                    + " (nenhum comando roda, ninguém é puxado)");
                                        })))));
    }

    /**
     * Switches to absolute mode at the caller's dimension, copying the three coordinates from the
     * player with acima added to y. The relative offsets are left as they were.
     */
    static int aqui(CommandSourceStack s, double acima) throws CommandSyntaxException {
        ServerPlayer p = s.m_81375_();
        AmbienteConfig.Placa pl = cfg();
        pl.absoluta = true;
        pl.dimensao = p.m_9236_().m_46472_().m_135782_().toString();
        pl.x = p.m_20185_();
        pl.y = p.m_20186_() + acima;
        pl.z = p.m_20189_();
        return salvo(s, "placa " + acima + " blocos acima deste ponto");
    }

    static int data(CommandSourceStack s, String dia, String hora) {
        try {
            String fuso = AmbienteConfig.get().contador.fuso;
            // Reads dia and hora in the zone named by contador.fuso and stores the result as epoch
            // ms.
            long ms = LocalDate.parse(dia)
                    .atTime(LocalTime.parse(hora))
                    .atZone(ZoneId.of(fuso)).toInstant().toEpochMilli();
            cfg().dataAnunciadaMs = ms;
            return salvo(s, "data anunciada: " + dia + " " + hora + " (" + fuso + ")");
        } catch (RuntimeException err) {
            // A bad date, time or zone only sends the usage hint and returns 0, and the config is
            // left unchanged.
            s.m_81352_(Component.m_237113_("[Placa] use /amanheceradm placa data AAAA-MM-DD HH:MM"));
            return 0;
        }
    }

    static int salvo(CommandSourceStack s, String m) {
        // Saves the whole config before replying.
        AmbienteConfig.salvar();
        ultimoEstado = ""; // força reavaliação e broadcast no próximo tick
        return msg(s, m);
    }

    /**
     * Returns 1 so the command counts as a success.
     */
    static int msg(CommandSourceStack s, String m) {
        s.m_288197_(() -> Component.m_237113_("§6[Placa] §f" + m), false);
        return 1;
    }

    static String status() {
        AmbienteConfig.Placa p = cfg();
        long agora = agora();
        var decisao = decisao(agora);
        double[] l = lugar();
        return String.format(Locale.ROOT,
                "%s | %s em %s %.1f %.1f %.1f | escala %.2f | %s",
                p.ativo ? "LIGADA" : "DESLIGADA", decisao.tipo(), dimensao(), l[0], l[1], l[2], p.escala,
                decisao.tipo() == AmanhecerPlacaCalc.Tipo.CONTAGEM
                        ? "faltam " + (decisao.alvoMs() - agora) / 1000 + " s" : "sem contagem");
    }
}
