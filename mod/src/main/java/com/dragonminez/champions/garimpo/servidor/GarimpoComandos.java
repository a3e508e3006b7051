/*
 * Registers the staff and player chat commands for the Coleta and turns each subcommand into calls
 * on GarimpoServico, GarimpoMapa, GarimpoPagamento and the current GarimpoEvento. Each staff
 * handler replies with plain text through ok or res, which return 1 on success and 0 when a
 * non-empty error string comes back. Player handlers reply to the calling player with translated
 * components. Two handlers change the live event directly: iniciar sets its livre flag and pular
 * rewrites its inicioMs. Map edits (anchor, map reload) are refused while comGente reports an
 * active Coleta.
 */
package com.dragonminez.champions.garimpo.servidor;

import com.dragonminez.champions.api.garimpo.ChampionsGarimpoApi;
import com.dragonminez.champions.eventoaovivo.servidor.EvJuntar;
import com.dragonminez.champions.eventos.AgendaEventos;
import com.dragonminez.champions.garimpo.comum.GarimpoFase;
import com.dragonminez.champions.garimpo.comum.GarimpoTipos;
import com.dragonminez.champions.garimpo.comum.Minerio;
import com.dragonminez.champions.garimpo.config.GarimpoConfig;
import com.dragonminez.champions.garimpo.config.GarimpoNivel;
import com.dragonminez.champions.garimpo.rede.GarimpoAcaoC2S;
import com.dragonminez.champions.garimpo.regras.GarimpoRegras;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;

/**
 * Static-only holder: registrar is the entry point, destino is package-visible, and every other
 * method is a private handler or helper.
 */
final class GarimpoComandos {

    private GarimpoComandos() {}

    /**
     * Both loops register each alias with an identical tree, so a subcommand added inside a loop
     * appears under both of its names.
     */
    static void registrar(CommandDispatcher<CommandSourceStack> d) {
        // The requires predicate checks permission level 2 once at the root, so every staff
        // subcommand below inherits that gate.
        for (String nome : new String[]{"admcoleta", "admgarimpo"}) {
            d.register(Commands.m_82127_(nome)
                    .requires(s -> s.m_6761_(2))
                    .then(Commands.m_82127_("status").executes(c -> ok(c, status())))
                    .then(Commands.m_82127_("iniciar")
                            .executes(c -> iniciar(c, ""))
                            .then(Commands.m_82129_("opcoes", StringArgumentType.greedyString())
                                    .executes(c -> iniciar(c, StringArgumentType.getString(c, "opcoes")))))
                    .then(Commands.m_82127_("parar")
                            .executes(c -> res(c, GarimpoServico.parar("staff"), "Coleta parando (saída em cena; o que foi guardado é pago)."))
                            .then(Commands.m_82129_("motivo", StringArgumentType.greedyString())
                                    .executes(c -> res(c, GarimpoServico.parar(StringArgumentType.getString(c, "motivo")), "Coleta parando."))))
                    .then(Commands.m_82127_("recarregar").executes(c -> {
                        // The config reload runs before the cache is dropped, so the reply reads
                        // the freshly loaded level count, key state and warnings; if the reload
                        // returns an error, only the error is shown.
                        String err = GarimpoServico.recarregar();
                        GarimpoServico.esquecerCache();
                        return res(c, err, "Recarregado: " + GarimpoConfig.niveis().size() + " níveis, chave "
                                + (GarimpoServico.ligada() ? "LIGADA" : "desligada") + ", " + GarimpoMapa.status()
                                + (GarimpoConfig.avisos().isEmpty() ? "" : "\nAvisos: " + String.join(" | ", GarimpoConfig.avisos())));
                    }))
                    .then(Commands.m_82127_("faixas").executes(GarimpoComandos::faixas))
                    .then(Commands.m_82127_("relatorio")
                            .executes(c -> ok(c, GarimpoPagamento.relatorio(7)))
                            .then(Commands.m_82129_("dias", IntegerArgumentType.integer(1, 365))
                                    .executes(c -> ok(c, GarimpoPagamento.relatorio(IntegerArgumentType.getInteger(c, "dias"))))))
                    .then(Commands.m_82127_("agenda").executes(GarimpoComandos::agenda))
                    .then(Commands.m_82127_("pular")
                            .then(Commands.m_82129_("fase", StringArgumentType.word())
                                    .executes(c -> pular(c, StringArgumentType.getString(c, "fase")))))
                    .then(Commands.m_82127_("entrar")
                            .then(Commands.m_82129_("jogador", EntityArgument.m_91466_())
                                    .executes(c -> entrar(c, EntityArgument.m_91474_(c, "jogador")))))
                    .then(Commands.m_82127_("carga")
                            .then(Commands.m_82129_("jogador", EntityArgument.m_91466_())
                                    .executes(c -> carga(c, EntityArgument.m_91474_(c, "jogador")))))
                    .then(Commands.m_82127_("mapa")
                            .then(Commands.m_82127_("status").executes(c -> ok(c, GarimpoMapa.status()
                                    + (GarimpoMapa.pronta(c.getSource().m_81377_()) ? " · PRONTO"
                                    : " · não pronto: " + GarimpoMapa.porqueNaoPronta()))))
                            .then(Commands.m_82127_("recarregar").executes(c -> comGente()
                                    ? res(c, "há jogadores no Planeta Partido: recarregue o mapa depois do evento", "")
                                    : res(c, GarimpoMapa.carregar(), GarimpoMapa.status())))
                            .then(Commands.m_82127_("ancorar").executes(c -> ancorar(c, 0))
                                    .then(Commands.m_82129_("rotacao", IntegerArgumentType.integer(0, 270))
                                            .executes(c -> ancorar(c, IntegerArgumentType.getInteger(c, "rotacao")))))
                            .then(Commands.m_82127_("ir")
                                    .then(Commands.m_82129_("ponto", StringArgumentType.word())
                                            .executes(c -> ir(c, StringArgumentType.getString(c, "ponto"))))))
            );
        }
        // No requires clause here, so any source can run these; each handler reads the calling
        // player from the source.
        for (String nome : new String[]{"coleta", "garimpo"}) {
            d.register(Commands.m_82127_(nome)
                    .executes(GarimpoComandos::proximo)
                    .then(Commands.m_82127_("status").executes(GarimpoComandos::statusJogador))
                    .then(Commands.m_82127_("rota").executes(c -> {
                        net.minecraft.server.level.ServerPlayer p = c.getSource().m_81375_();
                        GarimpoServico.rota(p);
                        // The route goes out first, then a translated confirmation is sent to the
                        // same player.
                        p.m_213846_(net.minecraft.network.chat.Component.m_237115_("garimpo.cmd.rota"));
                        return 1;
                    }))
                    .then(Commands.m_82127_("sair").executes(c -> {
                        net.minecraft.server.level.ServerPlayer p = c.getSource().m_81375_();
                        // Builds the same action object the client sends, with SAIR's ordinal and
                        // zeroed or empty other fields, so leaving by command takes the service's
                        // normal exit path.
                        GarimpoServico.acao(p, new GarimpoAcaoC2S(GarimpoTipos.Acao.SAIR.ordinal(), 0, 0, 0L, ""));
                        return 1;
                    }))
            );
        }
    }

    /**
     * Sends the text as command feedback and returns 1, which Brigadier counts as one success.
     */
    private static int ok(CommandContext<CommandSourceStack> c, String s) {
        c.getSource().m_288197_(() -> Component.m_237113_(s), false);
        return 1;
    }

    /**
     * A null or empty err counts as success: res(c, "", "x") prints x and returns 1, while res(c,
     * "nenhuma Coleta", "") sends the error and returns 0. Callers that only report failures pass
     * "" as okMsg.
     */
    private static int res(CommandContext<CommandSourceStack> c, String err, String okMsg) {
        if (err != null && !err.isEmpty()) {
            c.getSource().m_81352_(Component.m_237113_(err));
            return 0;
        }
        return ok(c, okMsg);
    }

    /**
     * Multi-line report: key state, whether the Skript callback is present, pending payment count
     * and map status, then either the running event's own status or the next scheduled start.
     */
    private static String status() {
        GarimpoEvento e = GarimpoServico.evento();
        StringBuilder sb = new StringBuilder("Coleta Universal · chave ")
                .append(GarimpoServico.ligada() ? "LIGADA" : "desligada")
                .append(" · Skript ").append(ChampionsGarimpoApi.temCallback() ? "ok" : "SEM CALLBACK (100 não carregado)")
                .append(" · pendentes ").append(GarimpoPagamento.pendentes()).append('\n')
                .append(GarimpoMapa.status()).append('\n');
        if (e == null) {
            // proximoInicio returns 0 when there is no upcoming slot, shown as a dash; otherwise
            // the epoch millis are converted to the configured zone and printed as a local
            // date-time without an offset.
            long prox = GarimpoServico.proximoInicio(System.currentTimeMillis());
            sb.append("nenhum evento; próximo horário: ").append(prox == 0 ? "—" : ZonedDateTime.ofInstant(
                    Instant.ofEpochMilli(prox), GarimpoEvento.zona(GarimpoConfig.geral().fuso)).toLocalDateTime());
        } else {
            sb.append(e.status());
        }
        return sb.toString();
    }

    /**
     * Options are whitespace-separated tokens; unknown tokens are ignored, and an empty string
     * splits to one empty token, which leaves every default in place.
     */
    private static int iniciar(CommandContext<CommandSourceStack> c, String opcoes) {
        boolean teste = false, pagar = false, livre = false, rapido = false;
        String nivel = "";
        long emMs = 0;
        // Lowercasing happens before the match, so "Teste livre nivel=B em=90" gives teste and
        // livre true, nivel "b" and emMs 90000.
        for (String p : opcoes.toLowerCase(Locale.ROOT).split("\\s+")) {
            if (p.equals("teste")) teste = true;
            else if (p.equals("livre")) livre = true;
            else if (p.equals("pagar")) pagar = true;
            else if (p.equals("rapido") || p.equals("rápido")) rapido = true;
            else if (p.startsWith("nivel=")) nivel = p.substring(6);
            else if (p.startsWith("em=")) {
                // em takes seconds; a non-numeric value such as "em=x" is dropped and emMs stays
                // 0.
                try { emMs = Long.parseLong(p.substring(3)) * 1000L; } catch (NumberFormatException ignored) {}
            }
        }
        // err.isEmpty() below relies on iniciar returning a non-null string.
        String err = GarimpoServico.iniciar(c.getSource().m_81377_(), teste, pagar, rapido, nivel, emMs);
        // "livre" só vale no teste: o operador pode entrar sem faixa (ver entrar).
        if (err.isEmpty() && teste && livre && GarimpoServico.evento() != null) {
            GarimpoServico.evento().livre = true;
        }
        return res(c, err, "Coleta iniciada" + (teste ? " (TESTE" + (pagar ? ", paga" : ", sem pagar")
                + (livre ? ", livre: OP entra sem faixa" : "") + ")" : "")
                + (rapido ? " · rápido (sinal 20 s + portais 25 s)" : "")
                + (nivel.isEmpty() ? "" : " · só " + nivel) + ". /admcoleta status");
    }

    /**
     * Counts online players per band. Players with no band go to "sem maestria" when their mastery
     * is 0 or less, and otherwise to "fora de faixa".
     */
    private static int faixas(CommandContext<CommandSourceStack> c) {
        Map<String, Integer> cont = new HashMap<>();
        int fora = 0, semMaestria = 0;
        // Walks every online player on the server, not only those inside the event dimension.
        for (net.minecraft.server.level.ServerPlayer p : c.getSource().m_81377_().m_6846_().m_11314_()) {
            String f = GarimpoServico.faixa(p);
            if (!f.isEmpty()) cont.merge(f, 1, Integer::sum);
            else if (GarimpoServico.maestria(p) <= 0) semMaestria++;
            else fora++;
        }
        StringBuilder sb = new StringBuilder(
                "Jogadores online por faixa (maior entre maestria e nível DMZ; quórum ")
                .append(GarimpoConfig.geral().quorumMin).append("):\n");
        // Lines follow the configured level order; a band string that matches no configured level
        // id is counted but never printed.
        for (GarimpoNivel n : GarimpoConfig.niveis()) {
            int q = cont.getOrDefault(n.id, 0);
            // Each level gets its own quorum check against quorumMin, and inactive levels are
            // still listed with their count.
            sb.append("  ").append(n.id).append(n.ativo ? "" : " (inativo)").append(": ").append(q)
                    .append(GarimpoRegras.quorum(q, GarimpoConfig.geral().quorumMin) ? "" : " — sem quórum").append('\n');
        }
        sb.append("  sem maestria: ").append(semMaestria).append(" · fora de faixa: ").append(fora);
        if (!ChampionsGarimpoApi.temCallback()) sb.append("\n  AVISO: sem callback do Skript 100, a maestria lê 0 (todos 'sem maestria').");
        return ok(c, sb.toString());
    }

    /**
     * Lists the next scheduled starts and asks AgendaEventos whether each one's whole window is
     * free.
     */
    private static int agenda(CommandContext<CommandSourceStack> c) {
        GarimpoConfig.Geral g = GarimpoConfig.geral();
        StringBuilder sb = new StringBuilder("Agenda da Coleta Universal: ").append(String.join(", ", g.horarios))
                .append(" (").append(g.fuso).append(") · automática ").append(g.agendaAutomatica ? "sim" : "não").append('\n');
        long agora = System.currentTimeMillis();
        // lead covers signal plus portals before the arrival time, and total adds the span up to
        // the end plus the extra dobra time. With sinal 60, portais 120, fim 1800 and dobra 0,
        // lead is 180000 and total is 1980000 ms.
        long lead = (g.tempos.sinalSeg() + g.tempos.portaisSeg()) * 1000L;
        long total = lead + (g.tempos.fimSeg() + g.tempos.dobraSeg()) * 1000L;
        for (long ms : GarimpoServico.proximosHorarios(g.horarios, GarimpoEvento.zona(g.fuso), agora)) {
            // The window is queried from ms minus lead, but never earlier than now, so a slot
            // whose signal time has already passed is checked from the current moment.
            AgendaEventos.Vaga v = AgendaEventos.consultarVaga(AgendaEventos.Tipo.GARIMPO, Math.max(agora, ms - lead), total);
            sb.append("  ").append(ZonedDateTime.ofInstant(Instant.ofEpochMilli(ms), GarimpoEvento.zona(g.fuso)).toLocalDateTime())
                    .append(" → ").append(v.ok() ? "livre" : "recusado (" + v.motivo() + ")").append('\n');
        }
        return ok(c, sb.toString());
    }

    /**
     * Test tool that jumps the running event forward to the start of a named phase by shifting its
     * clock.
     */
    private static int pular(CommandContext<CommandSourceStack> c, String faseStr) {
        GarimpoEvento e = GarimpoServico.evento();
        if (e == null) return res(c, "nenhuma Coleta", "");
        GarimpoFase alvo;
        try {
            // The input is matched against the enum name after uppercasing, so "katchin" and
            // "KATCHIN" both resolve.
            alvo = GarimpoFase.valueOf(faseStr.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            return res(c, "fase desconhecida (SINAL, PORTAIS, CHEGADA, TREGUA, SUPERFICIE, VEIOS_FUNDOS,"
                    + " KATCHIN, ERUPCAO, DESABAMENTO, ULTIMA_REMESSA, FIM)", "");
        }
        // The two terminal states cannot be reached by jumping; ending goes through parar.
        if (alvo == GarimpoFase.CANCELADO || alvo == GarimpoFase.DESLIGADO)
            return res(c, "para encerrar use /admcoleta parar", "");
        // The comparison uses enum order, so it assumes declaration order follows the timeline;
        // the current phase itself is rejected as well.
        if (alvo.ordinal() <= e.fase.ordinal())
            return res(c, "só para frente (fase atual " + e.fase + ")", "");
        // Move o relógio do evento para o início da fase alvo.
        GarimpoRegras.Tempos t = e.tempos;
        // Seconds are measured from arrival: CHEGADA is 0 and PORTAIS is negative, which puts it
        // before arrival. ERUPCAO is capped at the close of Katchin's open window, so with
        // katchinSeg 600, katchinAbertoSeg 120 and erupcaoSeg 900 the jump lands at 720.
        int segAlvo = switch (alvo) {
            case SINAL -> t.inicioSinal();
            case PORTAIS -> -t.portaisSeg();
            case CHEGADA -> 0;
            case TREGUA -> t.chegadaSeg();
            case SUPERFICIE -> t.treguaSeg();
            case VEIOS_FUNDOS -> t.extratorasSeg();
            case KATCHIN -> t.katchinSeg();
            // no máximo, o fim da janela aberta do Katchin
            case ERUPCAO -> Math.min(t.erupcaoSeg(), t.katchinSeg() + t.katchinAbertoSeg());
            case DESABAMENTO -> t.desabamentoSeg();
            case ULTIMA_REMESSA -> t.ultimaRemessaSeg();
            case FIM -> t.fimSeg();
            default -> 0;
        };
        // Sets the origin so the clock reads 50 ms past the target's start rather than exactly on
        // it. With segAlvo 600, inicioMs becomes now minus 600050.
        e.inicioMs = System.currentTimeMillis() - segAlvo * 1000L - 50L;
        return ok(c, "Relógio movido: agora é " + alvo + " (t=" + segAlvo + " s). Só para teste.");
    }

    /**
     * Staff entry for a player. It requires an open entry phase, and the flow then splits on
     * whether the player already has a record in this Coleta.
     */
    private static int entrar(CommandContext<CommandSourceStack> c, net.minecraft.server.level.ServerPlayer p) {
        GarimpoEvento e = GarimpoServico.evento();
        if (e == null) return res(c, "nenhuma Coleta", "");
        if (!e.fase.dentro()) return res(c, "o evento ainda não abriu (fase " + e.fase + ")", "");
        String nome = p.m_36316_().getName();
        long agora = System.currentTimeMillis();
        GarimpoJogador jTest = GarimpoServico.jog(p);
        if (jTest != null) {
            // For a player already registered, the event decides whether re-entry is allowed;
            // three outcomes refuse, and any other continues to the re-entry at the end of the
            // method.
            switch (e.decisaoReentrada(p.m_20148_(), agora)) {
                case JA_DENTRO -> {
                    return res(c, nome + " já está na Coleta (" + jTest.papel + ", "
                            + jTest.nivelId + "): nada feito.", "");
                }
                case SAIU_CEDO -> {
                    return res(c, nome + " saiu cedo (pela Doca ou saiu da dimensão por fora): "
                            + "sem volta nesta Coleta. Nada feito.", "");
                }
                case FECHADA -> {
                    return res(c, "a entrada já fechou: " + nome + " não pode voltar. Nada feito.", "");
                }
                // Breaking out here skips the else branch and reaches the re-entry through the
                // player's own portal below.
                default -> { /* demais casos: volta pelo portal do seu nível, abaixo */ }
            }
        } else {
            // Portal da faixa do jogador.
            String faixa = GarimpoServico.faixa(p);
            // The first portal whose level id equals the player's band wins; an empty band matches
            // only a level with an empty id.
            GarimpoPortal alvo = null;
            for (GarimpoPortal q : e.portais) {
                if (q.nivel.id.equals(faixa)) { alvo = q; break; }
            }
            // Em teste "livre", um operador sem faixa entra pelo primeiro portal.
            if (alvo == null && e.teste && e.livre && p.m_20310_(2) && !e.portais.isEmpty())
                alvo = e.portais.get(0);
            if (alvo == null)
                return res(c, "sem portal para a faixa '" + faixa + "'"
                        + " (em teste use: iniciar teste livre)", "");
            String erro = e.entrar(p, alvo, true, agora);
            return res(c, erro.isEmpty() ? "" : nome + " não entrou: " + erro,
                    nome + " entrou no " + alvo.nivel.id + ".");
        }
        // Re-entry reuses the existing record, so its front, level and stored remessa carry over,
        // as the reply reports.
        GarimpoPortal meu = e.portalDo(jTest);
        String erro = e.entrar(p, meu, true, agora);
        return res(c, erro.isEmpty() ? "" : nome + " não voltou: " + erro,
                nome + " voltou para a frente "
                        + (jTest.frente == null ? "?" : jTest.frente.n)
                        + " do " + jTest.nivelId + " (Remessa guardada mantida: "
                        + jTest.carga.totalRemessa() + ").");
    }

    /**
     * Staff view of one registered player's counters, listing only ores whose cap is above 0.
     */
    private static int carga(CommandContext<CommandSourceStack> c, net.minecraft.server.level.ServerPlayer p) {
        GarimpoJogador j = GarimpoServico.jog(p);
        if (j == null) return res(c, "fora da Coleta", "");
        // movimentoMs is divided as an integer, so 95400 ms shows as 95 s.
        StringBuilder sb = new StringBuilder(p.m_36316_().getName()).append(" · ").append(j.nivelId)
                .append(" · ").append(j.papel).append(" · ações ").append(j.acoes)
                .append(" · movimento ").append(j.movimentoMs / 1000L).append(" s\n");
        for (Minerio m : Minerio.todos()) {
            if (j.carga.teto(m.ordinal()) <= 0) continue;
            sb.append("  ").append(m.chave).append(": carga ").append(j.carga.carga[m.ordinal()])
                    .append(" · remessa ").append(j.carga.remessa[m.ordinal()])
                    .append(" / teto ").append(j.carga.teto(m.ordinal())).append('\n');
        }
        return ok(c, sb.toString());
    }

    /** Há uma Coleta ativa? Ancorar e recarregar o mapa só entre eventos. */
    private static boolean comGente() {
        GarimpoEvento e = GarimpoServico.evento();
        // An event that is ended, or in a phase that isn't active, does not block map edits.
        return e != null && !e.encerrado && e.fase.ativa();
    }

    /**
     * Checks run in order: no active Coleta, then a player source, then the event dimension. The
     * argument only bounds rotation to 0–270.
     */
    private static int ancorar(CommandContext<CommandSourceStack> c, int rotacao) {
        if (comGente())
            return res(c, "há uma Coleta em andamento: ancore depois do evento", "");
        net.minecraft.server.level.ServerPlayer p;
        try {
            // Any exception while reading the player is treated as a non-player source such as the
            // console.
            p = c.getSource().m_81375_();
        } catch (Exception ex) {
            return res(c, "use dentro do jogo", "");
        }
        if (!GarimpoServico.naDimensao(p)) {
            return res(c, "vá para a dimensão dragonminez:garimpo, na origem da colagem"
                    + " (centro de baixo do .schem)", "");
        }
        // A âncora é a posição atual de quem roda o comando.
        net.minecraft.core.BlockPos pos = p.m_20183_();
        String err = GarimpoMapa.ancorar(pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), rotacao);
        return res(c, err, "Âncora gravada em " + pos.m_123344_() + " rot " + rotacao
                + ". " + GarimpoMapa.status()
                + (GarimpoMapa.pronta(p.m_20194_()) ? " · PRONTO"
                : " · " + GarimpoMapa.porqueNaoPronta()));
    }

    /**
     * Alvo (x,y,z,yaw) de um ponto do mapa pelo nome. Nos veios, o alvo fica a
     * raio + 1,2 blocos do centro, ao longo da normal do veio.
     */
    static double[] destino(GarimpoMapa.Dados d, String ponto) {
        // Matching is case-insensitive and works by prefix; an index that is missing or out of
        // range falls through to the later checks and then to null.
        String p = ponto.toLowerCase(Locale.ROOT);
        // The first rain point serves as the sentinel position; it takes priority over Katchin's
        // own point.
        GarimpoMapa.Ponto sent = d.chuva.isEmpty() ? null : d.chuva.get(0);
        if (p.equals("katchin") || p.equals("centro") || p.equals("sentinela")) {
            if (sent != null) return new double[]{sent.x(), sent.y(), sent.z(), 0};
            GarimpoMapa.Ponto k = d.katchin;
            // Without rain points, the target goes above Katchin by its strike radius plus 3
            // blocks; with no Katchin point either, the result is null.
            return k == null ? null : new double[]{k.x(), k.y() + d.katchinRaioGolpe + 3, k.z(), 0};
        }
        if (p.startsWith("doca")) {
            // The index is zero-based, so "doca2" is the third dock; a plain "doca" parses as -1
            // and is rejected.
            int i = num(p.substring(4));
            if (i >= 0 && i < d.docas.size()) {
                // Uses the dock's first arrival point, one block higher, and keeps its yaw.
                GarimpoMapa.Ponto c = d.docas.get(i).chegada().get(0);
                return new double[]{c.x(), c.y() + 1, c.z(), c.yaw()};
            }
        }
        if (p.startsWith("extratora")) {
            // aceita a letra (extratoraa) ou o número da ordem (extratora<n>)
            String s = p.substring(9);
            // A single letter maps a→0, b→1; a single digit is not a letter and goes through num,
            // so "extratora1" and "extratorab" reach the same index.
            int i = s.length() == 1 && Character.isLetter(s.charAt(0)) ? s.charAt(0) - 'a' : num(s);
            if (i >= 0 && i < d.extratoras.size()) {
                GarimpoMapa.Ponto e = d.extratoras.get(i).ejecao();
                return new double[]{e.x(), e.y(), e.z(), e.yaw()};
            }
        }
        if (p.startsWith("veio")) {
            int i = num(p.substring(4));
            if (i >= 0 && i < d.veios.size()) {
                GarimpoMapa.Veio v = d.veios.get(i);
                GarimpoMapa.Ponto c = v.pos();
                // Steps out from the centre along the normal. With raio 2, normal (0,1,0) and
                // centre y 64, r is 3.2 and the target y is 67.2.
                double r = v.raio() + 1.2;
                return new double[]{c.x() + v.nx() * r, c.y() + v.ny() * r, c.z() + v.nz() * r, 0};
            }
        }
        return null;
    }

    /**
     * Staff teleport inside the event dimension to a point resolved by destino, using its yaw and
     * a pitch of 0.
     */
    private static int ir(CommandContext<CommandSourceStack> c, String ponto) {
        net.minecraft.server.level.ServerPlayer p;
        try {
            p = c.getSource().m_81375_();
        } catch (Exception ex) {
            return res(c, "use dentro do jogo", "");
        }
        ServerLevel lv = GarimpoServico.nivel(p.m_20194_());
        if (lv == null) return res(c, "dimensão ausente", "");
        GarimpoMapa.Dados d = GarimpoMapa.dados();
        double[] t = destino(d, ponto);
        if (t == null)
            return res(c, "ponto desconhecido: katchin, doca<n>, extratora<a|b|c>, veio<n>, sentinela", "");
        EvJuntar.teleportar(p, lv, t[0], t[1], t[2], (float) t[3], 0f);
        // Only the "sentinela" name adds the sentinel block and position note, and only when the
        // map has one.
        return ok(c, "Em " + ponto + "." + (ponto.equalsIgnoreCase("sentinela") && d.sentinela != null
                ? " (a sentinela " + d.sentinelaBloco + " fica dentro da drusa, em " + d.sentinela.m_123344_() + ")" : ""));
    }

    /**
     * Returns -1 on any parse failure, which the callers' i >= 0 range checks then reject.
     */
    private static int num(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Com a Coleta ativa: fase, tempo restante e papel; com papel atribuído,
     * também a carga por Minério. Sem Coleta ativa, mostra o próximo horário.
     */
    private static int statusJogador(CommandContext<CommandSourceStack> c) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        net.minecraft.server.level.ServerPlayer p = c.getSource().m_81375_();
        GarimpoEvento e = GarimpoServico.evento();
        if (e != null && e.fase.ativa()) {
            long agora = System.currentTimeMillis();
            // Remaining seconds are clamped at 0 and shown as m:ss, so 125000 ms left prints
            // "2:05".
            long segLeft = Math.max(0, (e.faseFimMs() - agora) / 1000L);
            String reloginho = String.format(Locale.ROOT, "%d:%02d", segLeft / 60, segLeft % 60);
            GarimpoJogador j = GarimpoServico.jog(p);
            // The role text becomes part of a translation key: a registered player's role name in
            // lowercase, otherwise "no_anel" or "fora".
            String papel = j == null ? (e.noAnelDeAlgum(p) ? "no_anel" : "fora") : j.papel.name().toLowerCase(Locale.ROOT);
            p.m_213846_(GarimpoTextos.c("garimpo.cmd.status",
                    GarimpoTextos.c("garimpo.fase." + e.fase.name().toLowerCase(Locale.ROOT)), reloginho,
                    GarimpoTextos.c("garimpo.papel." + papel)));
            if (j == null) return 1; // sem registro na Coleta: não há carga a mostrar
            p.m_213846_(GarimpoTextos.c("garimpo.cmd.status.carga",
                    String.valueOf(j.carga.totalCarga()), String.valueOf(j.carga.capacidade())));
            for (Minerio m : Minerio.todos()) {
                int o = m.ordinal();
                // Same filter as the staff carga view: ores with no cap are skipped.
                if (j.carga.teto(o) <= 0) continue;
                p.m_213846_(GarimpoTextos.c("garimpo.cmd.status.linha",
                        net.minecraft.network.chat.Component.m_237115_(m.lang()),
                        String.valueOf(j.carga.carga[o]), String.valueOf(j.carga.remessa[o]),
                        String.valueOf(j.carga.teto(o))));
            }
            return 1;
        }
        // Outside an active phase, the "not running" line comes first, then proximo prints its own
        // schedule or state message.
        p.m_213846_(GarimpoTextos.c("garimpo.cmd.status.fora"));
        return proximo(c);
    }

    /**
     * `/coleta`: próximo horário da Coleta, a faixa do jogador e a rota.
     */
    private static int proximo(CommandContext<CommandSourceStack> c) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        net.minecraft.server.level.ServerPlayer p = c.getSource().m_81375_();
        // The disabled message appears only when the key is off and there is no event, so a
        // running event still gets schedule info with the key off.
        if (!GarimpoServico.ligada() && GarimpoServico.evento() == null) {
            p.m_213846_(Component.m_237115_("garimpo.cmd.desligado"));
            return 1;
        }
        long prox = GarimpoServico.proximoInicio(System.currentTimeMillis());
        // 0 from proximoInicio means no upcoming slot, and the method stops before any time
        // formatting.
        if (prox == 0) {
            p.m_213846_(Component.m_237115_("garimpo.cmd.nenhum"));
            return 1;
        }
        // Only the local time of day is shown, without the date.
        String hora = ZonedDateTime.ofInstant(Instant.ofEpochMilli(prox),
                GarimpoEvento.zona(GarimpoConfig.geral().fuso)).toLocalTime().toString();
        // If the player's band matches no configured level, the reply uses the no-band text
        // instead of a level name.
        GarimpoNivel n = GarimpoConfig.nivel(GarimpoServico.faixa(p));
        p.m_213846_(Component.m_237110_("garimpo.cmd.proximo", hora,
                n == null ? Component.m_237115_("garimpo.aviso.sem_faixa")
                        : Component.m_237115_(n.nomeLang)));
        // Once a start time exists, the route is sent after the schedule line regardless of the
        // player's band.
        GarimpoServico.rota(p);
        return 1;
    }
}
