/*
 * Runs the player command "natal" and the restricted admin command "natalevento" on top of the
 * event engine (NatalMotor) and the service layer (NatalServico). Each command's whole argument
 * text reaches jogador or admin as one string. It is split on whitespace, and the lowercased first
 * word picks a case. Each case calls the engine or service, reports through ok or erro, and
 * returns 1 on success or 0 on failure. Every case reads the engine from NatalServico.motor() and
 * the time from NatalServico.agora(). The simular case changes NatalServico.desvio. Admin cases
 * resolve player references through uuidDe and, after changing a player's data, call refrescar to
 * push updates to that player if they are online.
 */
package com.dragonminez.champions.natal.servidor;

import com.dragonminez.champions.natal.comum.NatalCalendario;
import com.dragonminez.champions.natal.comum.NatalConfig;
import com.dragonminez.champions.natal.comum.NatalDiario;
import com.dragonminez.champions.natal.comum.NatalEstado;
import com.dragonminez.champions.natal.comum.NatalMarcadores;
import com.dragonminez.champions.natal.comum.NatalMotor;
import com.google.gson.JsonObject;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.time.Instant;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Holds only static helpers and is never instantiated, because the constructor is private.
 */
public final class NatalComandos {
    private NatalComandos() {
    }

    /**
     * Each command is registered twice: a bare form with a fixed argument, and a greedy "args"
     * form that takes the rest of the line as one string. Word parsing therefore happens in
     * jogador and admin, not in the command tree. A bare "natal" passes the empty string, which
     * enters the map. A bare "natalevento" passes "status".
     */
    public static void registrar(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("natal")
                .executes(ctx -> jogador(ctx.getSource(), ""))
                .then(Commands.m_82129_("args", StringArgumentType.greedyString())
                        .executes(ctx -> jogador(ctx.getSource(), StringArgumentType.getString(ctx, "args")))));
        // The requires predicate is checked before any form of natalevento can run, so a source
        // that fails it cannot use even the bare status form.
        dispatcher.register(Commands.m_82127_("natalevento").requires(s -> s.m_6761_(2))
                .executes(ctx -> admin(ctx.getSource(), "status"))
                .then(Commands.m_82129_("args", StringArgumentType.greedyString())
                        .executes(ctx -> admin(ctx.getSource(), StringArgumentType.getString(ctx, "args")))));
    }

    /**
     * Sends a plain-text success line to the source. The component is built inside a supplier and
     * is not made up front.
     */
    static void ok(CommandSourceStack src, String texto) {
        src.m_288197_(() -> Component.m_237113_(texto), false);
    }

    /**
     * Sends a plain-text line to the source as a failure message.
     */
    static void erro(CommandSourceStack src, String texto) {
        src.m_81352_(Component.m_237113_(texto));
    }

    /**
     * Formats an epoch-millisecond instant in the configured zone with NatalConfig.DATA_HORA. Zero
     * or negative values mean "not set" and print as a dash, so data(0) gives "—". The status
     * lines rely on this for dates that may not be set yet.
     */
    static String data(long epochMs) {
        if (epochMs <= 0L) return "—";
        return Instant.ofEpochMilli(epochMs).atZone(NatalServico.cfg().zona())
                .format(NatalConfig.DATA_HORA);
    }

    /**
     * Handles "/natal". The source must be a ServerPlayer, so the console gets an error, and the
     * engine must be loaded. Failures return 0; handled subcommands, including the usage text,
     * return 1.
     */
    static int jogador(CommandSourceStack src, String args) {
        if (!(src.m_81373_() instanceof ServerPlayer p)) {
            erro(src, "só jogador");
            return 0;
        }
        NatalMotor motor = NatalServico.motor();
        if (motor == null) {
            erro(src, "o evento não carregou");
            return 0;
        }
        // A blank argument gives zero parts instead of one empty element, so sub becomes "" and is
        // routed to entering the map. For example, "  Presente 3 " trims and splits into
        // ["Presente", "3"], and sub is "presente".
        String[] parts = args.trim().isEmpty() ? new String[0] : args.trim().split("\\s+");
        String sub = parts.length == 0 ? "" : parts[0].toLowerCase(Locale.ROOT);
        // The time is read once, so every engine call in one command sees the same instant.
        long now = NatalServico.agora();
        String uuid = p.m_20149_();
        switch (sub) {
            // Bare "/natal" also lands here. The service calls return an empty string on success;
            // otherwise they return a translation key, which NatalTexto.t turns into the error
            // shown.
            case "", "entrar", "ir" -> {
                String err = NatalServico.entrarNoMapa(p);
                if (!err.isEmpty()) {
                    src.m_81352_(NatalTexto.t(err));
                    return 0;
                }
                return 1;
            }
            case "sair" -> {
                String err = NatalServico.sairDoMapa(p);
                if (!err.isEmpty()) {
                    src.m_81352_(NatalTexto.t(err));
                    return 0;
                }
                return 1;
            }
            case "vermelha" -> {
                // Only the exact word "aceitar", in any case, counts as acceptance. "/natal
                // vermelha" alone, or any other word, records a refusal.
                boolean aceito = parts.length > 1 && parts[1].equalsIgnoreCase("aceitar");
                motor.aceitarVermelha(uuid, p.m_36316_().getName(), aceito);
                ok(src, aceito ? "Zona vermelha aceita: o PvP está ligado lá para você. Boa caça."
                        : "Zona vermelha recusada.");
                return 1;
            }
            case "marca" -> {
                // Any second word other than "ligar", or none at all, asks to turn the mark off.
                boolean ligar = parts.length > 1 && parts[1].equalsIgnoreCase("ligar");
                String err = NatalServico.marcaDesafio(p, ligar);
                if (!err.isEmpty()) {
                    src.m_81352_(NatalTexto.t(err));
                    return 0;
                }
                // The reply reads marcaDesafio back from the stored ficha after the call, so it
                // shows the flag as the service actually left it.
                ok(src, "Marca do Desafio: "
                        + (motor.ficha(uuid).marcaDesafio ? "LIGADA (PvP na zona âmbar entre quem também ligou)"
                        : "desligada"));
                return 1;
            }
            case "status", "carteira" -> {
                NatalEstado.Ficha f = motor.ficha(uuid);
                // The gift count is the number of opened entries over the configured
                // presentesDias, for example "presentes 3/12".
                ok(src, "◆ Lascas " + f.lascas + " · Cristais " + f.cristais
                        + " (carregando " + f.carga + ") · abates válidos " + f.abatesValidos
                        + " · presentes " + f.presentes.size() + "/" + motor.cfg().calendario.presentesDias);
                return 1;
            }
            case "presentes" -> {
                // The JSON built by the engine from the player's uuid, IP and time must carry
                // "hoje", "abertos", "podeAbrir" and "bloqueio". An empty "bloqueio" means there
                // is no block, and the suffix is then left off.
                JsonObject pr = motor.presentesJson(uuid, NatalServico.ip(p), now);
                ok(src, "Presentes: hoje é o " + pr.get("hoje").getAsInt()
                        + " · abertos " + pr.get("abertos").getAsInt()
                        + " · pode abrir " + pr.get("podeAbrir")
                        + (pr.get("bloqueio").getAsString().isEmpty() ? ""
                        : " · bloqueio: " + pr.get("bloqueio").getAsString()));
                return 1;
            }
            case "presente" -> {
                // Without a day word, today's gift is opened. A non-numeric day becomes -1 and is
                // left to abrirPresente to refuse; for example, "/natal presente x" asks for day
                // -1. Refusals are reported through the key "natal.presente.erro." followed by the
                // engine's error code.
                int dia = parts.length > 1 ? num(parts[1], -1) : motor.hojePresente(now);
                NatalMotor.ResultadoPresente r = motor.abrirPresente(uuid, p.m_36316_().getName(),
                        NatalServico.ip(p), dia, now, NatalServico.RND);
                if (!r.ok()) {
                    src.m_81352_(NatalTexto.t("natal.presente.erro." + r.erro()));
                    return 0;
                }
                NatalEstado.Aberto a = r.aberto();
                // A duplicate gift that was converted shows its shard value. Otherwise the text is
                // type, then ref if present, then quantity. For example, type "item", empty ref
                // and quantity 2 give "item x2".
                String txt = a.convertido > 0L ? a.convertido + " lascas (repetido)"
                        : a.itemTipo + " " + (a.itemRef.isEmpty() ? "" : a.itemRef + " ") + "x" + a.itemQtd;
                src.m_288197_(() -> NatalTexto.t("natal.presente.abriu", a.d,
                        a.raridade + (a.brilho ? " ✦" : ""), txt), false);
                // A milestone reached by this opening gets a second line. When marco is 0, no line
                // is sent.
                if (a.marco > 0) ok(src, "MARCO " + a.marco + ": " + a.marcoTipo + " " + a.marcoRef);
                // The same pair of calls follows a purchase: NatalEntregas.despacharDe for this
                // player and the engine, then NatalServico.sujarCarteira for the player.
                NatalEntregas.despacharDe(p, motor);
                NatalServico.sujarCarteira(p);
                return 1;
            }
            case "bazar" -> {
                // A purchase needs three words. "bazar comprar" without an id falls through to the
                // listing below.
                if (parts.length > 2 && parts[1].equalsIgnoreCase("comprar")) {
                    NatalMotor.ResultadoCompra c = motor.comprar(uuid, p.m_36316_().getName(),
                            parts[2], now);
                    if (!c.ok()) {
                        erro(src, "Não comprou: " + c.erro());
                        return 0;
                    }
                    // jaTinha means the item was already owned. This still counts as success, and
                    // the dispatch calls still run.
                    ok(src, c.jaTinha() ? "Você já tem " + parts[2] + "." : "Comprado: " + parts[2]);
                    NatalEntregas.despacharDe(p, motor);
                    NatalServico.sujarCarteira(p);
                    return 1;
                }
                // Each configured item is compared with the current event week. Ownership is
                // checked first, so an owned item shows ✔ even if its week is still ahead. For
                // example, in week 2 an unowned item with semana 3 shows 🔒 and "(semana 3)", while
                // one with semana 2 shows a plain dot.
                int semana = NatalCalendario.semana(motor.cfg(), now);
                NatalEstado.Ficha f = motor.ficha(uuid);
                ok(src, "Bazar (semana " + semana + ") · Lascas " + f.lascas
                        + " · Cristais " + f.cristais);
                for (NatalConfig.ItemBazar it : motor.cfg().bazar.itens) {
                    boolean tem = f.bazar.contains(it.id);
                    boolean lock = it.semana > semana;
                    ok(src, (tem ? " ✔ " : lock ? " 🔒 " : " · ") + it.id
                            + " — " + it.preco + " " + it.moeda
                            + (lock ? " (semana " + it.semana + ")" : ""));
                }
                ok(src, "/natal bazar comprar <id>");
                return 1;
            }
            default -> {
                ok(src, "/natal [entrar|sair|status|presentes|presente [dia]|bazar [comprar <id>]"
                        + "|vermelha aceitar|marca ligar|desligar]");
                return 1;
            }
        }
    }

    /**
     * Parses an int after trimming, or returns the default. Catching RuntimeException covers both
     * a bad number and a null string. For example, num(" 12", -1) gives 12 and num("abc", -1)
     * gives -1.
     */
    static int num(String s, int d) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return d;
        }
    }

    /**
     * This is the long version of num, with the same fallback rules, and is used for resource
     * amounts.
     */
    static long lnum(String s, long d) {
        try {
            return Long.parseLong(s.trim());
        } catch (RuntimeException e) {
            return d;
        }
    }

    /**
     * Resolves a player reference in three steps and stops at the first hit. It first asks the
     * running server for a ServerPlayer by that text. It then tries to parse the text as a UUID
     * and returns the UUID's own string form. Last, it scans saved fichas for a case-insensitive
     * name match. If two fichas share a name, the first one in map iteration order wins. It
     * returns null when nothing matches, and each caller treats that as "player not found".
     */
    static String uuidDe(String ref) {
        MinecraftServer srv = NatalServico.servidor();
        if (srv != null) {
            ServerPlayer p = srv.m_6846_().m_11255_(ref);
            if (p != null) return p.m_20149_();
        }
        try {
            return UUID.fromString(ref).toString();
        } catch (IllegalArgumentException e) {
            // not a UUID: fall back to the saved player names
        }
        NatalMotor m = NatalServico.motor();
        if (m != null) {
            for (var e : m.estado().fichas.entrySet()) {
                if (ref.equalsIgnoreCase(e.getValue().nome)) return e.getKey();
            }
        }
        return null;
    }

    /**
     * Handles "/natalevento". Unlike jogador, it does not check the source type, so the console
     * can use it. Only the "mapa" case looks at the source's position.
     */
    static int admin(CommandSourceStack src, String args) {
        NatalMotor motor = NatalServico.motor();
        if (motor == null) {
            erro(src, "o evento não carregou (veja o log [Natal])");
            return 0;
        }
        // Whitespace-only text splits into [""], so parts[0] always exists, and a blank sub
        // reaches the usage text.
        String[] parts = args.trim().split("\\s+");
        String sub = parts[0].toLowerCase(Locale.ROOT);
        long now = NatalServico.agora();
        // The source's name is passed as the actor to every engine call that changes state.
        String quem = src.m_81368_();
        switch (sub) {
            case "status" -> {
                NatalConfig cfg = motor.cfg();
                NatalCalendario.Fase fase = motor.fase(now);
                // The § codes are Minecraft chat formatting codes. The clock warning appears only
                // while NatalServico.desvio is non-zero, that is, while simular is active.
                ok(src, "§b[Natal] §fchave geral: " + (cfg.ativo ? "§aLIGADO" : "§cDESLIGADO") + "§f"
                        + " · fase §e" + fase + "§f" + (motor.estado().faseForcada.isEmpty() ? "" : " (forçada)")
                        + " · semana " + NatalCalendario.semana(cfg, now)
                        + " · presente de hoje: " + motor.hojePresente(now)
                        + (NatalServico.desvio != 0L ? " · §cRELÓGIO SIMULADO " + data(now) : ""));
                // Prints the configured calendar points as stored in the config. The open date
                // comes from NatalCalendario.abre, which uses the saved abertoEm. The thaw entry
                // is replaced by "JÁ" once the engine reports the realm as thawed.
                ok(src, "abre " + data(NatalCalendario.abre(cfg, motor.estado().abertoEm))
                        + " · natal " + cfg.calendario.natal
                        + " · prazo extra " + cfg.calendario.prazoExtra
                        + " · fechamento " + cfg.calendario.encerramento
                        + " · fim " + cfg.calendario.fim
                        + " · SHOW de encerramento " + cfg.calendario.showEncerramento
                        + " · degelo " + (motor.degelado(now) ? "§bJÁ§f" : cfg.calendario.degelo)
                        + " · ranking congela " + cfg.calendario.rankingFecha
                        + (motor.rankingCongelado(now) ? " (§bcongelado§f)" : "")
                        + " · Presente do Rei " + (cfg.presentes.rei.ativo ? "ligado" : "desligado")
                        + (motor.estado().agenda.isEmpty() ? ""
                        : " · agenda admin " + motor.estado().agenda));
                // The engine returns a pair of epoch milliseconds, built from the config, abertoEm
                // and any admin-set primeiraNoiteEm. The pair is printed as a start→end range.
                long[] pn = NatalCalendario.primeiraNoite(cfg, motor.estado().abertoEm,
                        motor.estado().primeiraNoiteEm);
                ok(src, "sistemas pvp=" + cfg.sistemas.pvp + " pve=" + cfg.sistemas.pve
                        + " presentes=" + cfg.sistemas.presentes + " bazar=" + cfg.sistemas.bazar
                        + " compressão=" + cfg.sistemas.compressao + " coração=" + cfg.sistemas.coracao
                        + " · Primeira Noite " + data(pn[0]) + "→" + data(pn[1])
                        + " · próximo Coração " + data(NatalCalendario.coracaoInicio(cfg, now)));
                NatalMarcadores.Mapa mapa = NatalServico.mapa();
                // A valid map shows its name and counts of zones, fires and veins. An invalid map
                // shows its error list instead. Either way the configured dimension, anchor and
                // rotation follow.
                ok(src, "mapa: " + (mapa.valido()
                        ? "§aOK§f " + mapa.nome() + " · " + mapa.zonas().size() + " zonas · "
                        + mapa.fogueiras().size() + " fogueiras · " + mapa.veios().size() + " veios"
                        : "§c" + mapa.erros())
                        + " · dim " + cfg.mapa.dimensao + " âncora "
                        + cfg.mapa.x + " " + cfg.mapa.y + " " + cfg.mapa.z
                        + " rot " + cfg.mapa.rotacao);
                // Disk errors, config errors and a missing reward command (comandoPremio blank)
                // are flagged in red, so problems show up in a single status call.
                ok(src, "dados: " + motor.estado().fichas.size() + " fichas · seq "
                        + motor.estado().seq + " · entregas pendentes " + motor.estado().entregas.size()
                        + " · barra " + motor.estado().comunidadeLascas + "/" + cfg.comunidade.meta
                        + " · mobs vivos " + NatalMobs.vivos()
                        + (motor.ultimoErro().isEmpty() ? "" : " · §cerro de disco: " + motor.ultimoErro())
                        + (NatalServico.erroConfig.isEmpty() ? "" : " · §c" + NatalServico.erroConfig)
                        + " · Skript de pagamento "
                        + (NatalEntregas.comandoPremio.isBlank() ? "§cNÃO definido" : "§aok"));
                return 1;
            }
            case "recarregar" -> {
                // NatalServico.recarregar returns the message to show, so success and failure are
                // both reported as ok lines.
                ok(src, NatalServico.recarregar());
                return 1;
            }
            case "abrir" -> {
                // abrirAgora returns false when the event was already open, and the reply changes
                // to match.
                ok(src, motor.abrirAgora(now, quem) ? "evento ABERTO agora (" + data(now) + ")"
                        : "já estava aberto");
                return 1;
            }
            case "fase" -> {
                // Both "auto" and a missing word become the empty string, which gives control back
                // to the dates. Other words are uppercased and checked against the Fase constants
                // only through valueOf. For example, "fase natal" must match a constant named
                // NATAL, or the list of phases is shown.
                String f = parts.length > 1 ? parts[1].toUpperCase(Locale.ROOT) : "";
                if (f.equals("AUTO")) f = "";
                if (!f.isEmpty()) {
                    try {
                        NatalCalendario.Fase.valueOf(f);
                    } catch (IllegalArgumentException e) {
                        erro(src, "fases: " + List.of(NatalCalendario.Fase.values()) + " ou auto");
                        return 0;
                    }
                }
                motor.forcarFase(f, quem, now);
                ok(src, "fase " + (f.isEmpty() ? "segue as datas" : "forçada: " + f));
                return 1;
            }
            case "primeiranoite" -> {
                // "agora" uses the command's time. Otherwise the date and time words are joined
                // and parsed by cfg.ms. A result of zero or less, whether from bad text or too few
                // words, is rejected.
                long quando = parts.length > 1 && parts[1].equalsIgnoreCase("agora") ? now
                        : parts.length > 2 ? motor.cfg().ms(parts[1] + " " + parts[2]) : 0L;
                if (quando <= 0L) {
                    erro(src, "/natalevento primeiranoite agora | AAAA-MM-DD HH:MM");
                    return 0;
                }
                motor.primeiraNoite(quando, quem);
                ok(src, "Primeira Noite da Coroa: " + data(quando) + " por "
                        + motor.cfg().pvp.primeiraNoite.duracaoMinutos + " min");
                // The announcement goes out only when the start is now or already past and a
                // server is running. A future start is only stored here.
                if (quando <= now && NatalServico.servidor() != null) {
                    NatalServico.anunciar(NatalServico.servidor(), "natal.anuncio.primeira_noite", new String[0],
                            0.0, 0.0, 0.0);
                }
                return 1;
            }
            case "agendar" -> {
                if (parts.length < 2) {
                    erro(src, "/natalevento agendar <" + String.join("|", NatalMotor.CHAVES_AGENDA)
                            + "> AAAA-MM-DD HH:MM  (ou 'config' para voltar à config)");
                    return 0;
                }
                // Four or more words give date text, and any extra words are ignored. Exactly
                // three words ending in "config" give an empty string, which means "go back to the
                // config date". Anything else is null. For example, "agendar natal config" gives
                // "", and "agendar natal" alone is caught as too short above.
                String txt = parts.length >= 4 ? parts[2] + " " + parts[3]
                        : parts.length == 3 && parts[2].equalsIgnoreCase("config") ? "" : null;
                if (txt == null) {
                    erro(src, "data: AAAA-MM-DD HH:MM (sem barra)");
                    return 0;
                }
                String err = motor.agendar(parts[1], txt, quem, now);
                if (!err.isEmpty()) {
                    erro(src, err);
                    return 0;
                }
                ok(src, parts[1] + " → " + (txt.isEmpty() ? "a data da config" : txt)
                        + "  (confira com /natalevento status)");
                return 1;
            }
            // Allowed only when permitirSimular is set. The offset from the real clock is stored,
            // not the target, so the simulated clock keeps running. For example, a target one hour
            // ahead sets desvio to 3600000. The offset lives only in the static field.
            case "simular" -> {
                if (!motor.cfg().permitirSimular) {
                    erro(src, "desligado: só em servidor de TESTE (natal.json → permitirSimular: true)."
                            + " O dia do evento só anda para frente e fica gravado.");
                    return 0;
                }
                if (parts.length > 1 && parts[1].equalsIgnoreCase("off")) {
                    NatalServico.desvio = 0L;
                    ok(src, "relógio real");
                    return 1;
                }
                long alvo = parts.length > 2 ? motor.cfg().ms(parts[1] + " " + parts[2]) : 0L;
                if (alvo <= 0L) {
                    erro(src, "/natalevento simular AAAA-MM-DD HH:MM | off");
                    return 0;
                }
                NatalServico.desvio = alvo - System.currentTimeMillis();
                ok(src, "relógio do evento simulado em " + data(alvo)
                        + " (não persiste no reboot)");
                return 1;
            }
            // The amount must parse to a positive number. "tirar" sends it negated to the engine.
            // The resource word must match one of the three names exactly, because List.contains
            // is case-sensitive. The name argument is passed as null.
            case "dar", "tirar" -> {
                if (parts.length < 4) {
                    erro(src, "/natalevento " + sub + " <jogador> <lascas|cristais|carga> <qtd>");
                    return 0;
                }
                String u = uuidDe(parts[1]);
                long qtd = lnum(parts[3], -1);
                if (u == null || qtd <= 0L || !List.of("lascas", "cristais", "carga").contains(parts[2])) {
                    erro(src, "jogador/recurso/quantidade inválido");
                    return 0;
                }
                motor.admin(u, null, parts[2], sub.equals("dar") ? qtd : -qtd, quem, now);
                // After the change the ficha is read again, so the reply shows the resulting
                // balance from valor. refrescar then updates the player if they are online.
                NatalEstado.Ficha f = motor.ficha(u);
                ok(src, sub + " " + qtd + " " + parts[2] + " → " + parts[1] + " (agora "
                        + valor(f, parts[2]) + ")");
                refrescar(u);
                return 1;
            }
            case "resetar" -> {
                if (parts.length < 2) {
                    erro(src, "/natalevento resetar <jogador> [tudo|presentes|presente <dia>|pvp|vermelha]");
                    return 0;
                }
                String u = uuidDe(parts[1]);
                if (u == null) {
                    erro(src, "jogador não encontrado");
                    return 0;
                }
                // The part defaults to "tudo". "presente" needs a positive day; a missing or
                // non-numeric day falls to 0 and is refused. Other part words go to motor.resetar
                // as given.
                String parte = parts.length > 2 ? parts[2].toLowerCase(Locale.ROOT) : "tudo";
                int dia = parts.length > 3 ? num(parts[3], 0) : 0;
                if (parte.equals("presente") && dia <= 0) {
                    erro(src, "qual dia?");
                    return 0;
                }
                motor.resetar(u, parte, dia, quem, now);
                ok(src, "resetado (" + parte + (dia > 0 ? (" " + dia) : "") + "): " + parts[1]);
                refrescar(u);
                return 1;
            }
            case "ver" -> {
                if (parts.length < 2) {
                    erro(src, "/natalevento ver <jogador>");
                    return 0;
                }
                String u = uuidDe(parts[1]);
                if (u == null) {
                    erro(src, "jogador não encontrado");
                    return 0;
                }
                // Dumps the whole ficha over two lines, adding pending deliveries and the ranking
                // position worked out at the command's time.
                NatalEstado.Ficha f = motor.ficha(u);
                ok(src, f.nome + " (" + u + "): lascas " + f.lascas + " (ganhas "
                        + f.lascasGanhas + ", farm hoje " + f.farmPagoDia + ") · cristais " + f.cristais
                        + " (depositados " + f.cristaisDepositados + ", hoje " + f.cristaisDia
                        + ", semana " + f.cristaisSemana + ") · carga " + f.carga);
                ok(src, "abates PvE " + f.abatesTotal + " · válidos PvP " + f.abatesValidos
                        + " · apagou na vermelha " + f.mortesVermelha + " · vermelha aceita "
                        + f.vermelhaAceita + " · presentes " + f.presentes.keySet()
                        + " · sem raro " + f.semRaro + " · bazar " + f.bazar
                        + " · marcos " + f.marcosPessoais
                        + " · entregas pendentes " + motor.entregasDe(u).size()
                        + " · ranking #" + motor.posicao(u, now));
                return 1;
            }
            case "auditoria" -> {
                // With no data directory there is no journal to read.
                if (motor.dir() == null) {
                    erro(src, "sem disco");
                    return 0;
                }
                // With no player word, u is "" and the whole journal is queried. A word that does
                // not resolve is passed through raw, so it can still match journal text. The count
                // defaults to 10 and is capped at 50.
                String u = parts.length > 1 ? uuidDe(parts[1]) : "";
                int n = parts.length > 2 ? num(parts[2], 10) : 10;
                try {
                    List<String> linhas = NatalDiario.auditoria(motor.dir(),
                            u == null ? parts[1] : u, Math.min(50, n));
                    for (String l : linhas) {
                        // Lines longer than 300 characters are cut and end with an ellipsis, so a
                        // large entry cannot flood chat.
                        ok(src, l.length() > 300 ? l.substring(0, 300) + "…" : l);
                    }
                    return 1;
                } catch (Exception e) {
                    erro(src, e.toString());
                    return 0;
                }
            }
            case "mapa" -> {
                // A reload is asked for only when "recarregar" follows, and the state is then read
                // again through NatalServico.mapa().
                if (parts.length > 1 && parts[1].equalsIgnoreCase("recarregar")) {
                    NatalServico.carregarMapa();
                }
                NatalMarcadores.Mapa mapa = NatalServico.mapa();
                ok(src, mapa.valido() ? "mapa OK: " + mapa.nome() + " v" + mapa.versao()
                        : "mapa com ERRO: " + mapa.erros());
                for (String w : mapa.avisos()) ok(src, " aviso: " + w);
                // A player source also sees which zone holds their position, or "nenhuma zona",
                // and whether the service counts them as inside the map.
                if (src.m_81373_() instanceof ServerPlayer sp) {
                    NatalMarcadores.Zona z = mapa.zonaEm(sp.m_20185_(), sp.m_20186_(), sp.m_20189_());
                    ok(src, "você está em: " + (z == null ? "nenhuma zona"
                            : (z.id() + " (" + z.tipo().id() + ")"))
                            + " · no mapa: " + NatalServico.noMapa(sp));
                }
                return 1;
            }
            case "entregas" -> {
                // "reenviar" only asks NatalEntregas to retry failed deliveries and lists nothing.
                if (parts.length > 1 && parts[1].equalsIgnoreCase("reenviar")) {
                    NatalEntregas.reenviar();
                    ok(src, "as entregas com falha voltam a tentar");
                    return 1;
                }
                // A player word lists that player's queue. An unresolved name asks for the empty
                // id. The count is the full size, but at most 20 entries are printed.
                List<NatalEstado.Entrega> lista = parts.length > 1
                        ? motor.entregasDe(uuidDe(parts[1]) == null ? "" : uuidDe(parts[1]))
                        : motor.estado().entregas;
                ok(src, lista.size() + " entregas pendentes");
                for (int i = 0; i < Math.min(20, lista.size()); i++) {
                    NatalEstado.Entrega e = lista.get(i);
                    ok(src, " " + e.id + " · " + e.nome + " · " + e.tipo + " " + e.ref + " x" + e.qtd);
                }
                return 1;
            }
            case "general" -> {
                if (parts.length < 4) {
                    erro(src, "/natalevento general <jogador> <idDaLuta> <bronze|prata|ouro>");
                    return 0;
                }
                String u = uuidDe(parts[1]);
                if (u == null) {
                    erro(src, "jogador não encontrado");
                    return 0;
                }
                // The medal word is lowercased before it reaches the engine. The amount returned
                // is what was paid. Zero or less means nothing was paid, and the reply lists the
                // possible reasons.
                long pagou = motor.general(u, null, parts[2], parts[3].toLowerCase(Locale.ROOT), now);
                ok(src, pagou > 0 ? ("General pago: +" + pagou + " lascas")
                        : "não pagou (luta repetida, limite do dia, medalha inválida ou evento fechado)");
                refrescar(u);
                return 1;
            }
            case "top" -> {
                // The size defaults to 10, including for non-numeric input, and is capped at 50
                // before top is called.
                int n = parts.length > 1 ? num(parts[1], 10) : 10;
                int pos = 1;
                for (NatalMotor.Linha l : motor.top(Math.min(50, n), now)) {
                    ok(src, "#" + pos++ + " " + l.nome() + " — " + l.pontos()
                            + " (cristais " + l.cristais() + ", abates " + l.abates() + ")");
                }
                return 1;
            }
            case "ranking" -> {
                // Shows whether the ranking is frozen, and when, then the top ten by PvE shards
                // earned.
                ok(src, "ranking " + (motor.rankingCongelado(now) ? "§bCONGELADO§f em "
                        + data(motor.estado().rankingCongeladoEm)
                        : "ao vivo (congela em " + motor.cfg().calendario.rankingFecha + ")"));
                int pos = 1;
                for (NatalMotor.Linha l : motor.topPve(10, now)) {
                    ok(src, "PvE #" + pos++ + " " + l.nome() + " — " + l.pontos() + " lascas ganhas");
                }
                return 1;
            }
            case "degelar" -> {
                // degelar returns false when the realm was already thawed.
                ok(src, motor.degelar(now, quem) ? "reino DEGELADO agora (" + data(now) + ")"
                        : "já estava degelado");
                return 1;
            }
            case "foto" -> {
                // Asks the engine to write a snapshot of the state.
                motor.foto();
                ok(src, "foto do estado gravada");
                return 1;
            }
            case "mobs" -> {
                // Runs only while a server is available. Otherwise the command still returns 1
                // with no message.
                if (NatalServico.servidor() != null) {
                    ok(src, NatalMobs.limparTodos(NatalServico.servidor()) + " mobs do Natal removidos");
                }
                return 1;
            }
            default -> {
                ok(src, "/natalevento status|recarregar|abrir|fase <F|auto>"
                        + "|primeiranoite agora|agendar <chave> <data hora>"
                        + "|simular <data hora>|off"
                        + "|dar|tirar <jogador> <lascas|cristais|carga> <n>"
                        + "|resetar <jogador> [parte]|ver <jogador>|auditoria [jogador] [n]"
                        + "|mapa [recarregar]|entregas [jogador|reenviar]"
                        + "|general <jogador> <luta> <medalha>|top [n]|ranking|degelar|foto|mobs");
                return 1;
            }
        }
    }

    /**
     * Maps a resource word to its field on the ficha. Anything other than "lascas" or "cristais"
     * returns carga. The only caller has already limited the word to the three names.
     */
    static long valor(NatalEstado.Ficha f, String recurso) {
        return switch (recurso) {
            case "lascas" -> f.lascas;
            case "cristais" -> f.cristais;
            default -> f.carga;
        };
    }

    /**
     * Only an online player is updated: the wallet is marked through sujarCarteira, then
     * enviarTudo runs. If no server is running, or the id is not a UUID string, nothing is done.
     */
    static void refrescar(String uuid) {
        MinecraftServer srv = NatalServico.servidor();
        if (srv == null) return;
        try {
            ServerPlayer p = srv.m_6846_().m_11259_(UUID.fromString(uuid));
            if (p != null) {
                NatalServico.sujarCarteira(p);
                NatalServico.enviarTudo(p);
            }
        } catch (IllegalArgumentException ignored) {
        }
    }
}
