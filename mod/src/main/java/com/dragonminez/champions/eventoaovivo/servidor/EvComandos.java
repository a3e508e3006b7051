/*
 * Registers the admin and public event command trees on a Brigadier dispatcher and turns each
 * subcommand into calls on the agenda, config, camera recorder and plaza code. Replies go through
 * ok and erro, which return 1 on success and 0 on failure. The public entry and exit commands
 * don't teleport at once: ir and voltar check their gates, charge a per-player cooldown in
 * RECARGA, send the client a passage packet and queue the player in AGENDADOS with a due time, and
 * tick performs due teleports when called. Incoming teleports take a landing point from an
 * EvDestino cached for up to five minutes, and each admin command that changes the destination,
 * landing points or config clears that cache.
 */
package com.dragonminez.champions.eventoaovivo.servidor;

import com.dragonminez.champions.character.CharacterSlotGuards;
import com.dragonminez.champions.colheita.servidor.AmanhecerAgendaArgs;
import com.dragonminez.champions.combat.ChampionsCombatDebug;
import com.dragonminez.champions.dragon.DragonCarrierGuard;
import com.dragonminez.champions.eventoaovivo.comum.EvSync;
import com.dragonminez.champions.eventoaovivo.rede.EvPacotes;
import com.dragonminez.champions.eventoaovivo.rede.EvRede;
import com.dragonminez.common.stats.StatsData;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Comandos do evento ao vivo: {@code /eventoadm} (OP 2) e {@code /evento} (público).
 */
public final class EvComandos {
    /**
     * Only static members are used, so the class is never instantiated.
     */
    private EvComandos() {}

    /**
     * Builds both trees in one call. The admin tree requires permission level 2 and the public
     * tree has no requirement. iniciar defaults to 90 s and accepts 70 to 86400 s, and teste
     * defaults to t = -70 with a floor of -1800. Handlers that need a player read it from the
     * source and declare CommandSyntaxException for that lookup.
     */
    static void registrar(CommandDispatcher<CommandSourceStack> dispatcher) {
        // ==== admin (OP 2) ====
        dispatcher.register(Commands.m_82127_("eventoadm").requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("agendar").then(AmanhecerAgendaArgs.dataHora(
                        cs -> agendar(cs))))
                .then(Commands.m_82127_("iniciar")
                        .executes(cs -> iniciar(cs, 90))
                        .then(Commands.m_82129_("segundos", IntegerArgumentType.integer(70, 86400))
                                .executes(cs -> iniciar(cs, IntegerArgumentType.getInteger(cs, "segundos")))))
                .then(Commands.m_82127_("teste") // sem t, começa em t = -70 s; sem jogadores, o alvo é quem rodou o comando
                        .executes(cs -> teste(cs, -70.0, null))
                        .then(Commands.m_82127_("cancelar").executes(EvComandos::cancelarTeste))
                        .then(Commands.m_82129_("t", DoubleArgumentType.doubleArg(-1800))
                                .executes(cs -> teste(cs, DoubleArgumentType.getDouble(cs, "t"), null))
                                .then(Commands.m_82129_("jogadores", EntityArgument.m_91470_())
                                        .executes(cs -> teste(cs, DoubleArgumentType.getDouble(cs, "t"),
                                                EntityArgument.m_91477_(cs, "jogadores"))))))
                .then(Commands.m_82127_("cancelar").executes(EvComandos::cancelar)) // o show inteiro
                .then(Commands.m_82127_("status").executes(cs -> ok(cs, () ->
                        EvAgenda.status(cs.getSource().m_81377_()))))
                .then(Commands.m_82127_("sync")
                        .then(Commands.m_82127_("on").executes(cs -> {
                            // Both flags are static fields on EvSync, so the switch is global for
                            // the server, not per player.
                            EvSync.LIGADO = true;
                            // The property is read each time sync is turned on: any value other
                            // than false, in any letter case, keeps forced flight on, and an unset
                            // property counts as true.
                            EvSync.VOO_FORCADO = !"false".equalsIgnoreCase(System.getProperty(
                                    "dragonminez.champions.show.vooForcado", "true"));
                            return ok(cs, () -> "sync131 LIGADO no servidor");
                        }))
                        .then(Commands.m_82127_("off").executes(cs -> {
                            // Turning sync off also clears forced flight, so the two flags never
                            // stay on in opposite states.
                            EvSync.LIGADO = false;
                            EvSync.VOO_FORCADO = false;
                            return ok(cs,
                                    () -> "sync131 DESLIGADO no servidor (o comportamento da 1.3; quem está em voo forçado é solto no próximo tique)");
                        }))
                        .then(Commands.m_82127_("engasgo") // só com combatDebug: segura o próximo tique do servidor por N ms (Thread.sleep)
                                .then(Commands.m_82129_("ms", IntegerArgumentType.integer(1, 10000))
                                        .executes(cs -> {
                                            // The stall is allowed only in combat debug mode;
                                            // otherwise the command returns 0 and nothing is
                                            // queued.
                                            if (!ChampionsCombatDebug.enabled())
                                                return erro(cs, "só com -Ddragonminez.champions.combatDebug=true");
                                            final int ms = IntegerArgumentType.getInteger(cs, "ms");
                                            // The sleep is handed to the server's executor instead
                                            // of running here, so it blocks when that queued task
                                            // runs, which the reply calls the next tick.
                                            cs.getSource().m_81377_().execute(() -> {
                                                // An interrupt during the sleep restores the
                                                // thread's interrupt flag rather than swallowing it.
                                                try { Thread.sleep(ms); } catch (InterruptedException ignored) {
                                                    Thread.currentThread().interrupt();
                                                }
                                            });
                                            return ok(cs, () -> "engasgo de " + ms + " ms no próximo tique (teste)");
                                        })))
                        .then(Commands.m_82127_("cancelartestes").executes(cs -> { // só com combatDebug: cancela todo teste ativo
                            if (!ChampionsCombatDebug.enabled())
                                return erro(cs, "só com -Ddragonminez.champions.combatDebug=true");
                            int n = 0;
                            // Iterates over a copy because each session is removed from
                            // EvAgenda.testes() inside the loop, and removing from the collection
                            // being iterated would disturb the loop.
                            for (EvSessao s : new ArrayList<>(EvAgenda.testes())) {
                                // Each session is ended with terminar before it is removed, and n
                                // counts the sessions ended for the reply.
                                s.terminar(cs.getSource().m_81377_(), true);
                                EvAgenda.testes().remove(s);
                                n++;
                            }
                            // The count is copied into a final local because the lambda passed to
                            // ok can only capture effectively final variables.
                            final int total = n;
                            return ok(cs, () -> total + " teste(s) cancelado(s)");
                        })))
                .then(Commands.m_82127_("abrir").executes(cs -> {
                    // The reply says /evento works while the realm is open; bloqueio checks that
                    // state through EvAgenda.reinoAberto.
                    EvAgenda.abrir(cs.getSource().m_81377_(), true);
                    return ok(cs, () -> "o Reino está ABERTO (/evento vale)");
                }))
                .then(Commands.m_82127_("fechar").executes(cs -> {
                    EvAgenda.fechar(cs.getSource().m_81377_());
                    return ok(cs, () -> "o Reino está FECHADO");
                }))
                .then(Commands.m_82127_("destino")
                        .then(Commands.m_82127_("aqui").executes(EvComandos::destinoAqui))
                        .then(Commands.m_82127_("limpar").executes(cs -> {
                            // Clearing the destination saves the config and drops the cached
                            // EvDestino, so the next entry rebuilds around the provisional plaza.
                            EvConfig.get().destino = null;
                            EvConfig.salvar();
                            cache = null;
                            return ok(cs, () -> "sem destino: vale a Praça das Lanternas provisória");
                        })))
                .then(Commands.m_82127_("pouso")
                        .then(Commands.m_82127_("adicionar").executes(EvComandos::pousoAdicionar))
                        .then(Commands.m_82127_("remover")
                                .then(Commands.m_82127_("perto").executes(cs -> pousoRemover(cs, -1)))
                                .then(Commands.m_82129_("n", IntegerArgumentType.integer(1))
                                        .executes(cs -> pousoRemover(cs, IntegerArgumentType.getInteger(cs, "n")))))
                        .then(Commands.m_82127_("lista").executes(EvComandos::pousoLista))
                        .then(Commands.m_82127_("raio").then(Commands.m_82129_("r", DoubleArgumentType.doubleArg(4, 160))
                                .executes(cs -> {
                                    // The radius argument is limited to 4 to 160 blocks; the
                                    // stored list of points is kept even though the mode switches.
                                    EvConfig.get().pouso.raio = DoubleArgumentType.getDouble(cs, "r");
                                    // escolher um raio passa o modo para RAIO
                                    EvConfig.get().pouso.modo = "RAIO";
                                    EvConfig.salvar();
                                    cache = null;
                                    return ok(cs, () -> "pontos de pouso: RAIO de " + EvConfig.get().pouso.raio
                                            + " blocos em volta do destino");
                                })))
                        .then(Commands.m_82127_("modo").then(Commands.m_82129_("modo",
                                StringArgumentType.word()).executes(cs -> {
                            // The word is upper-cased with Locale.ROOT, so raio or Lista are
                            // accepted regardless of server locale, and any other word fails
                            // before anything is saved.
                            String m = StringArgumentType.getString(
                                    cs, "modo").toUpperCase(Locale.ROOT);
                            if (!m.equals("RAIO") && !m.equals("LISTA"))
                                return erro(cs, "modo RAIO ou LISTA");
                            EvConfig.get().pouso.modo = m;
                            EvConfig.salvar();
                            cache = null;
                            return ok(cs, () -> "pontos de pouso: " + m);
                        }))))
                .then(Commands.m_82127_("camera") // câmera gravada da chegada
                        .then(Commands.m_82127_("gravar").executes(cs -> jogador(cs, s ->
                                        EvGravador.comecar(s),
                                "gravando a câmera de chegada (10 Hz, até 120 s): voe; /eventoadm camera marcar; /eventoadm camera parar")))
                        .then(Commands.m_82127_("marcar")
                                .executes(cs -> jogador(cs, s -> EvGravador.marcar(s, 0, -1),
                                        "chave manual marcada"))
                                .then(Commands.m_82129_("fov", DoubleArgumentType.doubleArg(20, 110))
                                        .executes(cs -> jogador(cs, s -> EvGravador.marcar(s, DoubleArgumentType.getDouble(cs, "fov"), -1),
                                                "chave manual marcada"))
                                        .then(Commands.m_82129_("batida", IntegerArgumentType.integer(0, 127))
                                                .executes(cs -> jogador(cs, s -> EvGravador.marcar(s, DoubleArgumentType.getDouble(cs, "fov"), IntegerArgumentType.getInteger(cs, "batida")),
                                                        "chave manual presa à batida")))))
                        .then(Commands.m_82127_("parar").executes(EvComandos::cameraParar))
                        .then(Commands.m_82127_("testar").executes(EvComandos::cameraTestar))
                        .then(Commands.m_82127_("limpar").executes(cs -> {
                            // limpar and mover return an empty string on success and an error text
                            // otherwise; caminhoMudou runs after limpar whatever it returned.
                            String e = EvGravador.limpar();
                            EvAgenda.caminhoMudou(cs.getSource().m_81377_());
                            return e.isEmpty() ? ok(cs, () -> "câmera gravada apagada: vale a genérica") : erro(cs, e);
                        }))
                        .then(Commands.m_82127_("mover").executes(cs -> {
                            String e = EvGravador.mover();
                            return e.isEmpty() ? ok(cs, () -> "a câmera gravada foi deslocada para o destino atual") : erro(cs, e);
                        })))
                .then(Commands.m_82127_("praca")
                        .executes(cs -> praca(cs, false))
                        .then(Commands.m_82127_("refazer").executes(cs -> praca(cs, true))))
                .then(Commands.m_82127_("recompensa").executes(cs -> {
                    // reenviar returns how many rewards were handed out, and the reply prints that
                    // number.
                    int n = EvRecompensa.reenviar(cs.getSource().m_81377_());
                    return ok(cs, () -> n + " recompensa(s) concedida(s) agora");
                }))
                .then(Commands.m_82127_("recarregar").executes(cs -> {
                    // Order matters: the config is reloaded, the destination cache built from the
                    // old config is dropped, the script is reloaded, and the agenda is resent with
                    // a null player argument.
                    EvConfig.carregar();
                    cache = null;
                    EvAgenda.carregarRoteiro();
                    EvAgenda.enviarAgenda(cs.getSource().m_81377_(), null); // reenvia a agenda
                    // se a config veio com erro, ele vai em vermelho e a resposta diz que a config não mudou
                    String erroCfg = EvConfig.ultimoErro();
                    if (!erroCfg.isEmpty()) {
                        cs.getSource().m_81352_(Component.m_237113_(
                                "§c[Evento] " + erroCfg));
                        return ok(cs, () -> "roteiro recarregado; a CONFIG NÃO MUDOU (corrija o arquivo e rode de novo). A agenda foi reenviada");
                    }
                    return ok(cs, () -> "config e roteiro recarregados (a agenda foi reenviada)");
                })));

        // ==== público ====
        dispatcher.register(Commands.m_82127_("evento").executes(cs ->
                        jogador(cs, EvComandos::ir, ""))
                .then(Commands.m_82127_("sair").executes(cs ->
                        jogador(cs, EvComandos::voltar, "")))
                .then(Commands.m_82127_("status").executes(EvComandos::statusPublico)));
    }

    // ==== helpers ====

    static int ok(CommandContext<CommandSourceStack> cs, Supplier<String> csm) {
        // The text is built lazily by the supplier, and the fixed return of 1 lets every executes
        // lambda end with return ok(...).
        cs.getSource().m_288197_(() -> Component.m_237113_("§6[Evento] §f" + csm.get()), false);
        return 1;
    }

    /**
     * Sends the reason as a failure message and returns 0, the result Brigadier treats as a failed
     * command.
     */
    static int erro(CommandContext<CommandSourceStack> cs, String motivo) {
        cs.getSource().m_81352_(Component.m_237113_("[Evento] " + motivo));
        return 0;
    }

    /**
     * An action on a player that returns an error text, where null or empty means success.
     */
    @FunctionalInterface
    interface Acao {
        String em(ServerPlayer s);
    }

    /**
     * Resolves the player, runs the action and maps its result: a non-empty text becomes an erro
     * reply returning 0. Otherwise it returns 1 and replies only when okMsg is non-empty, which is
     * why /evento and /evento sair, passing empty text, stay silent on success.
     */
    static int jogador(CommandContext<CommandSourceStack> cs, Acao csm, String okMsg) throws CommandSyntaxException {
        ServerPlayer s = cs.getSource().m_81375_();
        String e = csm.em(s);
        if (e != null && !e.isEmpty()) return erro(cs, e);
        if (!okMsg.isEmpty()) ok(cs, () -> okMsg);
        return 1;
    }

    // ==== admin ====

    static int agendar(CommandContext<CommandSourceStack> cs) {
        // "HH:MM [fuso]": o fuso informado vale no lugar do padrão da config
        String[] ht = AmanhecerAgendaArgs.horaEFuso(
                StringArgumentType.getString(cs, "hora"));
        // ht[0] holds the time and ht[1] the optional zone; a null or blank zone falls back to the
        // zone in the config, and a given one is trimmed first.
        String fz = ht[1];
        String fuso = fz == null || fz.isBlank() ? EvConfig.get().fuso : fz.trim();
        // ZoneId.of, LocalDate.parse and LocalTime.parse throw runtime exceptions on bad input,
        // and the catch turns any of them into a single error reply carrying the parser's message.
        try {
            ZoneId zid = ZoneId.of(fuso);
            ZonedDateTime t0 = ZonedDateTime.of(
                    LocalDate.parse(StringArgumentType.getString(cs, "data")),
                    LocalTime.parse(ht[0]), zid);
            long agora = System.currentTimeMillis();
            long t0Ms = t0.toInstant().toEpochMilli();
            // T0 is compared with the wall clock: a T0 60 s away is refused and one 75 s away is
            // accepted, leaving the 65 s of ATO 0 room to run.
            if (t0Ms < agora + 70000) return erro(cs, "o T0 precisa estar ao menos 70 s no futuro (o ATO 0 tem 65 s)");
            // The tag returned by EvAgenda.agendar is appended verbatim to the reply.
            String tag = EvAgenda.agendar(cs.getSource().m_81377_(), t0Ms, fuso);
            return ok(cs, () -> "T0 marcado para " + t0 + tag);
        } catch (RuntimeException e) {
            return erro(cs, "data/hora/fuso inválidos (AAAA-MM-DD HH:MM [fuso]): " + e.getMessage());
        }
    }

    static int iniciar(CommandContext<CommandSourceStack> cs, int segundos) {
        // T0 is taken from the server clock. With the default 90 s, ATO 0 begins after max(0, 90 -
        // 65) = 25 s; at the 70 s minimum it begins after 5 s.
        long t0 = EvRelogioServidor.agoraMs() + segundos * 1000L;
        String tag = EvAgenda.agendar(cs.getSource().m_81377_(), t0, null);
        return ok(cs, () -> "o show começa em " + segundos + " s (o ATO 0 em "
                + Math.max(0, segundos - 65) + " s)" + tag);
    }

    /** Roda o teste para os jogadores da lista; sem lista, para quem rodou o comando. */
    static int teste(CommandContext<CommandSourceStack> cs, double t,
                     Collection<ServerPlayer> alvos)
            throws CommandSyntaxException {
        // A LinkedHashSet drops duplicate targets and keeps their given order. With no targets,
        // only the sender's id is used, which requires a player source.
        Set<UUID> ids = new LinkedHashSet<>();
        if (alvos != null && !alvos.isEmpty()) {
            for (ServerPlayer s : alvos) ids.add(s.m_20148_());
        } else {
            ids.add(cs.getSource().m_81375_().m_20148_());
        }
        // EvAgenda.teste returns an empty string on success and an error text otherwise; the reply
        // counts the distinct ids.
        String er = EvAgenda.teste(cs.getSource().m_81377_(), t, ids);
        return er.isEmpty()
                ? ok(cs, () -> "TESTE a partir de t = " + t + " s para " + ids.size() + " jogador(es)")
                : erro(cs, er);
    }

    static int cancelarTeste(CommandContext<CommandSourceStack> cs)
            throws CommandSyntaxException {
        // Only the sender's own test is cancelled, found by their UUID; /eventoadm sync
        // cancelartestes ends every active test.
        return EvAgenda.cancelarTeste(cs.getSource().m_81377_(),
                cs.getSource().m_81375_().m_20148_())
                ? ok(cs, () -> "teste cancelado") : erro(cs, "nenhum teste seu rodando");
    }

    static int cancelar(CommandContext<CommandSourceStack> cs) {
        // An empty result from EvAgenda.cancelar means the whole show was cancelled.
        String er = EvAgenda.cancelar(cs.getSource().m_81377_());
        return er.isEmpty() ? ok(cs, () -> "show cancelado: todos voltam às âncoras") : erro(cs, er);
    }

    static int destinoAqui(CommandContext<CommandSourceStack> cs)
            throws CommandSyntaxException {
        ServerPlayer s = cs.getSource().m_81375_();
        EvConfig cfg = EvConfig.get();
        // The destination stores the dimension id as a string plus the sender's exact position and
        // two rotation values, replacing any previous one.
        cfg.destino = new EvConfig.Destino(s.m_9236_().m_46472_().m_135782_().toString(),
                s.m_20185_(), s.m_20186_(), s.m_20189_(), s.m_146908_(), s.m_146909_());
        EvConfig.salvar();
        // Dropping the cache makes the next entry rebuild landing points around the new
        // destination.
        cache = null;
        // a câmera gravada não é apagada ao mover o destino: só avisa
        String aviso = cfg.cameraChegada != null
                ? " (a câmera gravada ficou DESATUALIZADA: regrave ou /eventoadm camera mover)" : "";
        // Coordinates in the reply are cast to int, which truncates toward zero, so x = -12.7
        // shows as -12.
        return ok(cs, () -> "destino = " + cfg.destino.dimensao
                + " " + (int) s.m_20185_() + " " + (int) s.m_20186_() + " " + (int) s.m_20189_() + aviso);
    }

    static int pousoAdicionar(CommandContext<CommandSourceStack> cs)
            throws CommandSyntaxException {
        ServerPlayer s = cs.getSource().m_81375_();
        EvConfig cfg = EvConfig.get();
        // A point needs an existing destination and must be added from the same dimension,
        // compared by the dimension id string.
        if (cfg.destino == null) return erro(cs, "configure o destino antes (/eventoadm destino aqui)");
        if (!s.m_9236_().m_46472_().m_135782_().toString().equals(cfg.destino.dimensao))
            return erro(cs, "o ponto precisa estar na dimensão do destino");
        // The ground check only shapes the warning. The point is stored either way, with y
        // floored, so a y of 64.9 is saved as 64.0.
        boolean seguro = EvDestino.chaoSeguro((ServerLevel) s.m_9236_(), s.m_20183_());
        cfg.pouso.pontos.add(new EvConfig.Ponto(s.m_20185_(), Math.floor(s.m_20186_()),
                s.m_20189_(), s.m_146908_()));
        cfg.pouso.modo = "LISTA"; // adicionar um ponto passa o modo para LISTA
        EvConfig.salvar();
        cache = null;
        return ok(cs, () -> "ponto " + cfg.pouso.pontos.size() + " adicionado (modo LISTA)"
                + (seguro ? "" : " — §cATENÇÃO: o chão aqui não passa na checagem (vai ser pulado)"));
    }

    static int pousoRemover(CommandContext<CommandSourceStack> cs, int n)
            throws CommandSyntaxException {
        List<EvConfig.Ponto> lista = EvConfig.get().pouso.pontos;
        if (lista.isEmpty()) return erro(cs, "a lista está vazia");
        // n is 1-based, so n = 2 removes index 1. perto passes -1, and the nearest point is then
        // chosen instead.
        int idx = n - 1;
        if (n < 0) {
            // "perto": o mais próximo da posição do jogador
            ServerPlayer s = cs.getSource().m_81375_();
            double melhor = Double.MAX_VALUE;
            for (int i = 0; i < lista.size(); i++) {
                // Squared distances are enough to find the minimum, and a tie keeps the earlier
                // index because only a strictly smaller value replaces melhor.
                double d = s.m_20182_().m_82531_(lista.get(i).x, lista.get(i).y, lista.get(i).z);
                if (d < melhor) { melhor = d; idx = i; }
            }
        }
        // Out-of-range values are refused without saving, for example n = 5 with 3 points.
        if (idx < 0 || idx >= lista.size()) return erro(cs, "não há o ponto " + n);
        lista.remove(idx);
        EvConfig.salvar();
        cache = null;
        // The reply reports the 1-based position actually removed, which for perto is the nearest
        // point's position.
        final int nLista = idx + 1;
        return ok(cs, () -> "ponto " + nLista + " removido (" + lista.size() + " na lista)");
    }

    static int pousoLista(CommandContext<CommandSourceStack> cs)
            throws CommandSyntaxException {
        ServerPlayer s = cs.getSource().m_81375_();
        EvConfig cfg = EvConfig.get();
        // The level comes from the configured destination, not from where the sender stands, and
        // every point is checked there.
        ServerLevel lvl = new EvDestino(cfg).nivel(s.f_8924_);
        StringBuilder sb = new StringBuilder("modo " + cfg.pouso.modo + " · raio " + cfg.pouso.raio
                + " · " + cfg.pouso.pontos.size() + " na lista");
        int i = 0;
        for (EvConfig.Ponto p : cfg.pouso.pontos) {
            i++;
            // Each point is checked at its block position and listed in green or red. Particles
            // are sent only when the sender is in that same level object.
            boolean seguro = EvDestino.chaoSeguro(lvl, BlockPos.m_274561_(p.x, p.y, p.z));
            sb.append("\n").append(seguro ? "§a" : "§c").append(i).append(": ")
                    .append((int) p.x).append(" ").append((int) p.y).append(" ").append((int) p.z)
                    .append(seguro ? "" : " (inseguro)");
            // marca cada ponto com partículas conforme o chão é seguro ou não
            if (s.m_9236_() == lvl)
                lvl.m_8624_(s, seguro ? ParticleTypes.f_123748_
                                : ParticleTypes.f_123744_,
                        true, p.x, p.y + 0.3, p.z, 12, 0.3, 0.4, 0.3, 0.0);
        }
        final String corpo = sb.toString();
        return ok(cs, () -> corpo);
    }

    // ==== câmera da chegada ====

    static int cameraParar(CommandContext<CommandSourceStack> cs)
            throws CommandSyntaxException {
        ServerPlayer s = cs.getSource().m_81375_();
        // Stopping needs the loaded script. parar returns a text in every case, and only a text
        // starting with câmera counts as success.
        if (EvAgenda.roteiro() == null) return erro(cs, "sem roteiro");
        String e = EvGravador.parar(s, EvAgenda.roteiro());
        return e.startsWith("câmera") ? ok(cs, () -> e) : erro(cs, e);
    }

    static int cameraTestar(CommandContext<CommandSourceStack> cs)
            throws CommandSyntaxException {
        ServerPlayer s = cs.getSource().m_81375_();
        if (EvAgenda.tempos() == null) return erro(cs, "sem roteiro");
        // um segundo ANTES da revelação, COM a música
        double t = EvAgenda.tempos().revela - 1.0;
        // Runs a normal test for the sender alone; with revela at 120.0 the test starts at t =
        // 119.000.
        String e = EvAgenda.teste(s.f_8924_, t, Set.of(s.m_20148_()));
        return e.isEmpty() ? ok(cs, () -> "testando a chegada a partir de t = "
                        + String.format("%.3f", t) + " s (com a música)")
                : erro(cs, e);
    }

    static int praca(CommandContext<CommandSourceStack> cs, boolean refazer) {
        // A negative count means the event dimension is missing, 0 is reported as the plaza
        // already existing, and a positive count is the number of blocks placed.
        int n = EvPraca.gerar(cs.getSource().m_81377_(), refazer);
        if (n < 0) return erro(cs, "a dimensão do evento não carregou");
        return ok(cs, () -> n == 0 ? "a praça já existe (/eventoadm praca refazer)"
                : "Praça das Lanternas gerada na dimensão do evento (" + n + " blocos)");
    }

    // ==== público ====

    // recarga de /evento e /evento sair: uuid -> instante (ms) antes do qual não pode repetir
    static final Map<UUID, Long> RECARGA = new HashMap<>();

    static int statusPublico(CommandContext<CommandSourceStack> cs) {
        // formatar(-t) shows the time left before the start; a positive t prints as 0:00 because
        // formatar clamps at zero.
        double t = EvAgenda.t();
        String msg;
        switch (EvAgenda.estado()) {
            case AGENDADO, CONTAGEM -> msg = "A NOITE ETERNA começa em " + formatar(-t);
            case AO_VIVO -> msg = "A NOITE ETERNA está acontecendo agora!";
            case ABERTO -> msg = "O Reino das Lanternas está aberto: /evento";
            case FECHADO -> msg = "O Reino das Lanternas fechou.";
            default -> msg = "Nenhum evento agendado.";
        }
        return ok(cs, () -> msg);
    }

    static String formatar(double s) {
        // Rounds up to whole seconds and clamps negatives to 0. From an hour on it shows hours and
        // minutes: 3725 s gives 1h02, while 125.2 s rounds to 126 and gives 2:06.
        long total = (long) Math.max(0, Math.ceil(s));
        if (total >= 3600) return (total / 3600) + "h" + String.format("%02d", (total % 3600) / 60);
        return String.format("%d:%02d", total / 60, total % 60);
    }

    /** portão da entrada: vazio = pode entrar. */
    static String bloqueio(ServerPlayer p) {
        // The first failing check gives the reason, in this order: realm open, cooldown, character
        // slot state, PvP mark, Dragon Balls carried.
        if (!EvAgenda.reinoAberto(p.f_8924_))
            return EvAgenda.estado() == EvAgenda.Estado.AO_VIVO || EvAgenda.estado() == EvAgenda.Estado.CONTAGEM
                    ? "o show está acontecendo" : "o Reino não está aberto";
        Long recarga = RECARGA.get(p.m_20148_());
        // The remaining cooldown is rounded up, so 1200 ms left reads as espere 2 s.
        if (recarga != null && System.currentTimeMillis() < recarga)
            return "espere " + (int) Math.ceil((recarga - System.currentTimeMillis()) / 1000.0) + " s";
        // em cena, fusão, combate, atordoado, morto ou carregando: não entra
        StatsData sd = EvJuntar.dados(p);
        if (sd != null) {
            String ck = null;
            try { ck = CharacterSlotGuards.blockKey(p, sd); }
            catch (RuntimeException | LinkageError ignore) {} // falha na checagem do slot não bloqueia
            // Only these six keys block entry; a null key or any other key lets the player
            // through.
            if (ck != null && (ck.equals("scene") || ck.equals("fusion") || ck.equals("combat")
                    || ck.equals("stunned") || ck.equals("dead") || ck.equals("loading")))
                return "agora não (" + ck + ")";
        }
        if (EvCore.marcadoPvp(p)) return "você está marcado em combate (PvP)";
        if (DragonCarrierGuard.motivoSaida(p) != null)
            return "você carrega Esferas do Dragão: elas não saem deste mundo";
        return "";
    }

    /**
     * Pending passages keyed by player UUID. Index 0 is a Boolean, true when leaving, and index 1
     * is a Long due time in wall-clock ms; tick casts both back to those types.
     */
    static final Map<UUID, Object[]> AGENDADOS = new HashMap<>(); // [saindo?, timestamp ms]
    /**
     * Cleared by every command that changes destination, landing points or config. cacheEm holds
     * the time in ms when the cache was built.
     */
    private static EvDestino cache;
    private static long cacheEm;

    static String ir(ServerPlayer p) {
        // Gates run first, then the pending check, and only then is the cooldown charged, so a
        // refused attempt starts no cooldown.
        String b = bloqueio(p);
        if (!b.isEmpty()) return b;
        if (AGENDADOS.containsKey(p.m_20148_())) return "a passagem já está abrindo";
        EvConfig cfg = EvConfig.get();
        // Cooldown and delay come from seconds in the config: recargaSegundos 30 and teleporteEm
        // 2.5 give 30000 ms and 2500 ms.
        RECARGA.put(p.m_20148_(), System.currentTimeMillis() + (long) (cfg.evento.recargaSegundos * 1000.0));
        EvJuntar.gravarAncoraEvento(p); // ANTES do teleporte
        // avisa o cliente que a passagem de entrada está abrindo
        EvRede.paraJogador(
                new EvPacotes.EvSessaoS2C(UUID.randomUUID(),
                        (byte) 3,
                        EvRelogioServidor.agoraMs(), 0, 0, (byte) 0, 0, (byte) 0, (byte) 0), p);
        // Queued with false so tick takes the entry branch once the due time passes.
        AGENDADOS.put(p.m_20148_(), new Object[]{false, System.currentTimeMillis() + (long) (cfg.evento.teleporteEm * 1000.0)});
        return "";
    }

    static String voltar(ServerPlayer p) {
        // Exit has its own checks: in the event dimension, no pending passage, cooldown over and
        // not in the show. The anchor is not written here; tick reads the one stored on entry.
        if (!EvDimensao.noEvento(p)) return "você não está no Reino";
        if (AGENDADOS.containsKey(p.m_20148_())) return "a passagem já está abrindo";
        Long recarga = RECARGA.get(p.m_20148_());
        if (recarga != null && System.currentTimeMillis() < recarga)
            return "espere " + (int) Math.ceil((recarga - System.currentTimeMillis()) / 1000.0) + " s";
        if (EvProtecoes.noShow(p)) return "o show está acontecendo";
        EvConfig cfg = EvConfig.get();
        RECARGA.put(p.m_20148_(), System.currentTimeMillis() + (long) (cfg.evento.recargaSegundos * 1000.0));
        // avisa o cliente que a passagem de saída está abrindo
        EvRede.paraJogador(
                new EvPacotes.EvSessaoS2C(UUID.randomUUID(),
                        (byte) 4,
                        EvRelogioServidor.agoraMs(), 0, 0, (byte) 0, 0, (byte) 0, (byte) 0), p);
        // Queued with true so tick takes the exit branch and sends the player to the saved anchor.
        AGENDADOS.put(p.m_20148_(), new Object[]{true, System.currentTimeMillis() + (long) (cfg.evento.teleporteEm * 1000.0)});
        return "";
    }

    /** teleportes agendados da passagem: quem sai volta à âncora gravada na entrada (sem âncora,
     *  ao spawn do mundo principal); quem entra vai a um ponto de pouso do destino. */
    static void tick(MinecraftServer server) {
        // Returns at once when nothing is pending.
        if (AGENDADOS.isEmpty()) return;
        long agora = System.currentTimeMillis();
        var it = AGENDADOS.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            // Entries not yet due are skipped. A due entry is removed before any other check, so
            // an offline player, or one who already left the realm, simply loses the passage.
            if (agora < (long) e.getValue()[1]) continue;
            it.remove();
            ServerPlayer p = server.m_6846_().m_11259_(e.getKey());
            if (p == null) continue;
            if ((boolean) e.getValue()[0]) {
                if (!EvDimensao.noEvento(p)) continue; // sair só vale para quem ainda está no Reino
                var anc = EvJuntar.lerAncoraEvento(p);
                // A missing anchor and an anchor dimension the server can't resolve both fall back
                // to the world spawn, centred on the block by adding 0.5 to x and z.
                ServerLevel volta = anc == null ? null : server.m_129880_(anc.dim());
                if (volta == null) { // sem âncora (ou dimensão ausente): spawn do mundo principal
                    BlockPos s = server.m_129783_().m_220360_();
                    EvJuntar.teleportar(p, server.m_129783_(), s.m_123341_() + 0.5, s.m_123342_(),
                            s.m_123343_() + 0.5, p.m_146908_(), 0f);
                    continue;
                }
                EvJuntar.teleportar(p, volta, anc.pos().f_82479_, anc.pos().f_82480_,
                        anc.pos().f_82481_, anc.yaw(), anc.pitch());
                continue;
            }
            // Entering uses the cached destination, which may be rebuilt on this call.
            EvDestino dst = destinoCache(server);
            // um ponto conta como ocupado se outro jogador na dimensão do destino está a menos de 1,5 bloco
            final EvDestino dstFinal = dst; // lambda
            // revalidar picks a landing point using the occupancy test. 2.25 is 1.5 squared
            // because the distance is squared: a player 1.4 blocks away (1.96) occupies the point,
            // and one 1.6 away (2.56) does not.
            EvConfig.Ponto ponto = dst.revalidar(server, 0, q -> {
                for (ServerPlayer o : server.m_6846_().m_11314_())
                    if (o != p && o.m_9236_().m_46472_().equals(dstFinal.dim))
                        if (o.m_20182_().m_82531_(q.x, q.y, q.z) < 2.25) return true; // 1,5 bloco
                return false;
            });
            // The player lands on the chosen point with its stored yaw and 0 as the last rotation
            // argument.
            EvJuntar.teleportar(p, dst.nivel(server), ponto.x, ponto.y, ponto.z, ponto.yaw, 0f);
        }
    }

    /** destino e pontos de pouso calculados e guardados por 5 minutos. */
    static EvDestino destinoCache(MinecraftServer server) {
        // The destination and landing points are rebuilt at most every 5 minutes (300000 ms), or
        // on first use. Changes made with /eventoadm destino, pouso or recarregar clear the cache,
        // so the next incoming teleport rebuilds it.
        if (cache == null || System.currentTimeMillis() - cacheEm > 5 * 60_000L) {
            EvDestino d = new EvDestino(EvConfig.get());
            // The plaza is generated here only when the destination uses it and it is not ready
            // yet.
            if (d.praca && !EvPraca.pronta(server)) EvPraca.gerar(server, false); // gera a praça se faltar
            // varre os pontos em passos de 256, até 400 passos
            d.comecarPontos(EvConfig.get());
            // The loop stops when passoPontos returns true or after 400 calls, so even an
            // unfinished scan is cached after 400 × 256 = 102400 of its units.
            for (int i = 0; i < 400 && !d.passoPontos(server, EvConfig.get(), 256); i++) { }
            cache = d;
            // The time is taken after the scan, so the five minutes count from when the build
            // finished.
            cacheEm = System.currentTimeMillis();
        }
        return cache;
    }

    static void sair(UUID uuid) { // desconectou: cancela o agendamento
        // Only the pending passage is dropped; the RECARGA cooldown stays, so reconnecting doesn't
        // reset it.
        AGENDADOS.remove(uuid);
    }
}
