/*
 * Turns a player's Cajado progress and live session into JSON for the app and into chat lines,
 * action-bar text and a boss bar. `estado` gathers stats, race, access, mastery, the weekly
 * caprice, the request and the last report, and `niveis` fills in the three-level array. `pagina`
 * reads that same object back to print a clickable page, so any key renamed in `estado` or
 * `niveis` must also change where `pagina` reads it. `relatorio` writes a failure report that
 * `mostrarRelatorio` prints and that `hud` and `recusaDeNovo` later read through
 * `CajadoServico.RELATORIO`. `vivo` and `hud` are throttled by timestamps kept on the session, and
 * the `recusa` overloads turn refusal keys into messages.
 */
package com.dragonminez.champions.sintonia.cajado.servidor;

import com.dragonminez.champions.divino.DivinoFormas;
import com.dragonminez.champions.divino.RacaDivina;
import com.dragonminez.champions.divino.patamar2.servidor.Patamar2Servico;
import com.dragonminez.champions.divino.servidor.DivinoServico;
import com.dragonminez.champions.sintonia.cajado.CajadoIds;
import com.dragonminez.champions.sintonia.cajado.Capricho;
import com.dragonminez.champions.sintonia.cajado.NotaExame;
import com.dragonminez.champions.sintonia.cajado.RegraMedida;
import com.dragonminez.champions.sintonia.cajado.medida.MaquinaCajado;
import com.dragonminez.champions.sintonia.cajado.medida.NotaExercicio;
import com.dragonminez.champions.sintonia.cajado.medida.SemanaCajado;
import com.dragonminez.champions.sintonia.logica.SintoniaEstado;
import com.dragonminez.champions.sintonia.rede.SintoniaRede;
import com.dragonminez.champions.sintonia.rede.SintoniaRedeSaga;
import com.dragonminez.champions.sintonia.servidor.SintoniaServico;
import com.dragonminez.common.stats.StatsData;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;

/**
 * Os JSONs que o Cajado manda pro app e o que as mensagens do servidor dizem.
 */
final class CajadoTela {
    /**
     * Only static helpers live here, so no instance is ever made.
     */
    private CajadoTela() {
    }

    /**
     * Always writes "ativo". When the config is off, or there is no stats state or no race, it
     * returns with only that key, and `pagina` relies on the missing "niveis" to detect this.
     * Otherwise "acesso" needs both the divine form and the finished mission, and mastery is
     * forced to 0 without the form, so every exam gate sees zero.
     */
    static JsonObject estado(ServerPlayer jogador) {
        JsonObject json = new JsonObject();
        StatsData st = CajadoServico.dados(jogador);
        SintoniaEstado estado = SintoniaServico.estado(st);
        RacaDivina raca = st == null ? null : DivinoFormas.racaDe(st);
        json.addProperty("ativo", CajadoConfig.ligado());
        // `raca` is already null when `st` is null, so this single check covers a missing player
        // record before anything dereferences `estado` or `raca`.
        if (!CajadoConfig.ligado() || estado == null || raca == null) return json;
        CajadoConfig cfg = CajadoConfig.servidor();
        boolean divino = CajadoServico.temForma(st, raca);
        // `missaoFeita` is only evaluated when the form is present, because of the short-circuit.
        boolean acesso = divino && CajadoServico.missaoFeita(jogador, cfg);

        int nivel = CajadoProgresso.nivel(estado, raca);
        int maestria = divino ? Patamar2Servico.maestriaII(jogador) : 0;
        json.addProperty("raca", raca.id);
        json.addProperty("acesso", acesso);
        json.addProperty("nivel", nivel);
        json.addProperty("maestria", maestria);
        json.add("niveis", niveis(estado, raca, cfg, acesso, nivel, maestria));

        long now = CajadoServico.agora();
        // With no caprice this week the id is an empty string, and `pagina` treats an empty id as
        // "no caprice button".
        Capricho cap = CaprichoSemana.daSemana(jogador.f_8924_);
        JsonObject capricho = new JsonObject();
        capricho.addProperty("id", cap == null ? "" : cap.id());
        capricho.addProperty("semana", SemanaCajado.id(now));
        capricho.addProperty("viraEm", SemanaCajado.proximaVirada(now));
        json.add("capricho", capricho);

        json.add("pedido", PedidoServico.json(jogador, estado, cfg));
        // Falls back to an empty object when no report is stored for this player's UUID; the
        // fallback is not put into the map.
        json.add("relatorio", CajadoServico.RELATORIO.getOrDefault(jogador.m_20148_(), new JsonObject()));
        return json;
    }

    /**
     * Always produces exactly three levels with three exercises each. A level opens when access is
     * granted and the player's level is at least n-1. For example, level 0 opens only level 1,
     * level 1 opens levels 1 and 2, and level 2 or more opens all three.
     */
    static JsonArray niveis(SintoniaEstado estado, RacaDivina raca, CajadoConfig cfg,
                            boolean acesso, int nivel, int maestria) {
        JsonArray niveis = new JsonArray();
        for (int n = 1; n <= 3; n++) {
            JsonObject lin = new JsonObject();
            lin.addProperty("nivel", n);
            lin.addProperty("maestriaPede", cfg.maestriaDoExame(n));
            lin.addProperty("aberto", acesso && nivel >= n - 1);
            JsonArray exercicios = new JsonArray();
            for (int i = 1; i <= 3; i++) {
                // Ids look like "2_3". `pagina` takes the exercise digit with `charAt(2)`, which
                // holds only while both n and i are single digits.
                String ex = n + "_" + i;
                SintoniaEstado.Contagem cont = CajadoProgresso.ler(estado, CajadoProgresso.chaveExercicio(raca, ex));
                NotaExercicio nota = CajadoProgresso.notaExercicio(estado, raca, ex);
                JsonObject e = new JsonObject();
                e.addProperty("id", ex);
                e.addProperty("feito", CajadoProgresso.exercicioFeito(estado, raca, ex));
                e.addProperty("nota", nota == null ? "" : nota.id());
                // A missing counter reports 0 best and 0 attempts, so the app never gets null
                // numbers.
                e.addProperty("melhorS", cont == null ? 0.0D : cont.melhor);
                e.addProperty("tentativas", cont == null ? 0 : cont.tentativas);
                exercicios.add(e);
            }
            lin.add("exercicios", exercicios);

            SintoniaEstado.Contagem exame = CajadoProgresso.ler(estado, CajadoIds.chaveExame(raca, n));
            NotaExame notaExame = CajadoProgresso.notaExame(estado, raca, n);
            JsonObject ex = new JsonObject();
            ex.addProperty("nota", notaExame == null ? "" : notaExame.id);
            // The stored best is multiplied by 1000 and rounded, so 12.3456 becomes 12346.
            // Exercises send the same kind of value unconverted as "melhorS".
            ex.addProperty("melhorMs", exame == null ? 0L : Math.round(exame.melhor * 1000.0D));
            // The exam is shown open only when access is granted and `portaPura` reports nothing
            // missing for this level, given the current mastery.
            ex.addProperty("aberto", acesso && CajadoServico.portaPura(estado, raca, n, true, maestria, cfg).isEmpty());
            // Consecutive failures on this exam, taken from the same counter that may be null.
            ex.addProperty("falhas", CajadoProgresso.seguidas(exame));
            ex.addProperty("bills", cfg.billsDoExame(n));
            lin.add("exame", ex);
            niveis.add(lin);
        }
        return niveis;
    }

    /**
     * Manda pro app o estado do Cajado do jogador.
     */
    static void enviar(ServerPlayer jogador) {
        if (jogador != null && CajadoServico.temAcesso(jogador)) {
            SintoniaRedeSaga.cajado(jogador, estado(jogador).toString());
        }
    }

    // No maximo a cada 250 ms e so quando o JSON muda, a menos que seja forcado.
    static void vivo(ServerPlayer jogador, SessaoCajado ses, long now, boolean forcar) {
        // Forcing skips both the 250 ms window and the unchanged-JSON check. The timestamps are
        // updated only when something is sent. For example, with a last send at 1000, a call at
        // 1200 returns, and a call at 1300 rebuilds but returns again if the text is identical, so
        // the window stays open.
        if (!forcar && now - ses.ultimoVivo < 250L) return;
        String json = ses.vivo(now).toString();
        if (!forcar && json.equals(ses.ultimoVivoJson)) return;
        ses.ultimoVivo = now;
        ses.ultimoVivoJson = json;
        SintoniaRede.vivo(jogador, json);
    }

    /**
     * Both EXAME and RODADA map to "exame" in "onde", and "tipo" keeps the exact kind. Times are
     * floored to whole seconds and kept non-negative, so a failure at 2750 ms gives 2. "melhor" is
     * clamped to 0..1 and rounded to three decimals, so 0.87654 becomes 0.877 and 1.4 becomes 1.0.
     */
    static JsonObject relatorio(SessaoCajado ses, MaquinaCajado maquina, double melhor,
                                long deNovoEm, CajadoConfig cfg) {
        JsonObject json = new JsonObject();
        json.addProperty("onde", switch (ses.tipo) {
            case DEMONSTRACAO -> "demonstracao";
            case EXERCICIO -> "exercicio";
            default -> "exame";
        });
        json.addProperty("tipo", ses.tipo.id());
        json.addProperty("id", ses.id);
        json.addProperty("nivel", ses.nivel);
        json.addProperty("rodada", maquina.falhaRodada());
        json.addProperty("condicao", maquina.falha());
        json.addProperty("segundo", Math.max(0L, maquina.falhaMs() / 1000L));
        json.addProperty("melhor", Math.round(Math.max(0.0D, Math.min(1.0D, melhor)) * 1000.0D) / 1000.0D);
        json.addProperty("quebra", maquina.quebra());
        json.addProperty("quebraSegundo", Math.max(0L, maquina.quebraMs() / 1000L));
        json.addProperty("dica", cfg.dica(regraQueFalhou(maquina)));
        json.addProperty("deNovoEm", deNovoEm);
        // The round the player fell on; `mostrarRelatorio` uses it to decide whether to offer a
        // checkpoint retry.
        json.addProperty("checkpoint", ses.rodadaCaida);
        json.addProperty("capricho", ses.capricho == null ? "" : ses.capricho.id());
        return json;
    }

    /* Escolhe a regra cuja dica acompanha o relatorio, pela falha da maquina. */
    static String regraQueFalhou(MaquinaCajado maquina) {
        // Expects a non-null failure code. "fez:", "proibido:" and an exact "caiu" point to the
        // do-not-do rule, and "saiu:" points to the keep rule. Anything else uses the rule of the
        // current round, with JUNTAS when that id is unknown. A value such as "caiu:x" does not
        // match the exact "caiu" and falls through to the round rule.
        String falha = maquina.falha();
        if (falha.startsWith("fez:") || falha.startsWith("proibido:") || "caiu".equals(falha)) {
            return RegraMedida.NAO_FAZER.id;
        }
        if (falha.startsWith("saiu:")) {
            return RegraMedida.MANTER.id;
        }
        RegraMedida regra = RegraMedida.porId(CajadoConfig.texto(maquina.rodadaAtual().regra(), "regra"));
        return regra == null ? RegraMedida.JUNTAS.id : regra.id;
    }

    /**
     * Reads "condicao", "quebra", "segundo", "quebraSegundo", "melhor", "dica" and "rodada" from
     * the object built by `relatorio`, so a report without those keys fails here.
     */
    static void mostrarRelatorio(ServerPlayer jogador, SessaoCajado ses, JsonObject rel) {
        String falha = rel.get("condicao").getAsString();
        String quebra = rel.get("quebra").getAsString();
        jogador.m_213846_(Component.m_237115_("cajado.relatorio.titulo").m_130940_(ChatFormatting.AQUA));
        jogador.m_213846_(Component.m_237110_("cajado.relatorio.condicao",
                condicao(ses, falha), rel.get("segundo").getAsLong()));
        // The break line is printed only for time failures that recorded a break.
        if (falha.startsWith("tempo:") && !quebra.isEmpty()) {
            jogador.m_213846_(Component.m_237110_("cajado.relatorio.quebra",
                    condicao(ses, quebra), rel.get("quebraSegundo").getAsLong())
                    .m_130940_(ChatFormatting.GRAY));
        }
        // `melhor` is in the 0..1 range and is shown as a whole percent, so 0.877 prints 88.
        jogador.m_213846_(Component.m_237110_("cajado.relatorio.melhor",
                Math.round(rel.get("melhor").getAsDouble() * 100.0D)).m_130940_(ChatFormatting.GRAY));
        jogador.m_213846_(Component.m_237115_(rel.get("dica").getAsString()).m_130940_(ChatFormatting.ITALIC));

        // The button row is: retry, an optional checkpoint, a round-practice button for exams, and
        // always an exit button last.
        MutableComponent linha = botao("cajado.botao.denovo", "/sintonia cajado denovo");
        // Checkpoint so aparece quando a queda foi a partir da segunda rodada.
        if (ses.rodadaCaida >= 2) {
            linha.m_130946_(" ").m_7220_(botao("cajado.botao.checkpoint", "/sintonia cajado checkpoint", ses.rodadaCaida));
        }
        if (ses.tipo == MaquinaCajado.Tipo.EXAME) {
            int rodada = rel.get("rodada").getAsInt();
            // Builds a command such as "/sintonia cajado rodada 2 3", which practises round 3 of
            // level 2, the round where the exam failed.
            linha.m_130946_(" ").m_7220_(botao("cajado.botao.rodada", "/sintonia cajado rodada "
                    + ses.nivel + " " + rodada, rodada));
        }
        jogador.m_213846_(linha.m_130946_(" ").m_7220_(botao("cajado.botao.sair", "/sintonia cajado sair")));
    }

    /**
     * As mensagens de abertura da sessao e a barra de chefe.
     */
    static void abertura(ServerPlayer jogador, SessaoCajado ses) {
        // Also sets up the session's boss bar. It is created once and reused on later openings,
        // then its title and progress are reset each time.
        jogador.m_213846_(titulo(ses).m_130940_(ChatFormatting.AQUA));
        jogador.m_213846_(descricao(ses).m_130940_(ChatFormatting.GRAY));
        if (ses.ajuda) {
            jogador.m_213846_(Component.m_237115_(ses.tipo == MaquinaCajado.Tipo.EXAME
                    ? "cajado.ajuda.exame" : "cajado.ajuda.exercicio"));
        }
        if (ses.checkpoint) {
            jogador.m_213846_(Component.m_237110_("cajado.checkpoint.teto",
                    Component.m_237115_("cajado.nota.prato_cheio")));
        }
        if (ses.capricho != null) {
            jogador.m_213846_(Component.m_237110_("cajado.capricho.ativo",
                    Component.m_237115_("cajado.capricho." + ses.capricho.id() + ".nome"),
                    Component.m_237115_("cajado.capricho." + ses.capricho.id() + ".desc")));
        }
        // Reminds the player to transform whenever their active tier is not 2.
        if (DivinoServico.patamarAtivo(jogador.m_20148_()) != 2) {
            jogador.m_213846_(Component.m_237115_("cajado.transforme").m_130940_(ChatFormatting.YELLOW));
        }
        if (ses.barra == null) {
            ses.barra = new ServerBossEvent(Component.m_237119_(), BossEvent.BossBarColor.BLUE,
                    BossEvent.BossBarOverlay.NOTCHED_10);
        }
        ses.barra.m_6456_(titulo(ses));
        ses.barra.m_142711_(0.0F);
        // The player is added only if not already listed, so repeated openings do not register
        // them twice.
        if (!ses.barra.m_8324_().contains(jogador)) ses.barra.m_6543_(jogador);
    }

    static void rodada(ServerPlayer jogador, SessaoCajado ses) {
        // A single-round session gets no round title.
        if (ses.maquina.rodadas() > 1) {
            CajadoServico.titular(jogador, Component.m_237110_("cajado.rodada",
                    ses.maquina.rodada(), ses.maquina.rodadas()));
        }
        if (ses.tipo == MaquinaCajado.Tipo.EXAME) {
            jogador.m_213846_(textoRodada(ses).m_130940_(ChatFormatting.GRAY));
        }
    }

    /**
     * Builds the page from the same object `estado` sends to the app.
     */
    static void pagina(ServerPlayer jogador) {
        JsonObject json = estado(jogador);
        // A missing "niveis" means `estado` returned early. The message then says the Cajado is
        // off, or otherwise that no race was found, even if the stats state was what was missing.
        if (!json.has("niveis")) {
            jogador.m_213846_(Component.m_237115_("cajado.recusa."
                    + (CajadoConfig.ligado() ? "sem_raca" : "cajado_desligado")));
            return;
        }
        RacaDivina raca = RacaDivina.porId(json.get("raca").getAsString());
        jogador.m_213846_(Component.m_237110_("cajado.pagina.titulo",
                json.get("nivel").getAsInt(), json.get("maestria").getAsInt())
                .m_130940_(ChatFormatting.AQUA));
        // Without access, the message says "missao" when `temAcesso` passes and "sem_forma_ii"
        // otherwise.
        if (!json.get("acesso").getAsBoolean()) {
            jogador.m_213846_(Component.m_237115_("cajado.recusa."
                    + (CajadoServico.temAcesso(jogador) ? "missao" : "sem_forma_ii")));
            return;
        }
        for (JsonElement el : json.getAsJsonArray("niveis")) {
            JsonObject lin = el.getAsJsonObject();
            // Closed levels are skipped entirely: neither their exercises nor their exam are
            // listed.
            if (!lin.get("aberto").getAsBoolean()) continue;
            int nivel = lin.get("nivel").getAsInt();
            for (JsonElement e : lin.getAsJsonArray("exercicios")) {
                JsonObject ex = e.getAsJsonObject();
                String id = ex.get("id").getAsString();
                String nota = ex.get("nota").getAsString();
                // The label is the level plus the exercise digit, so "2_3" shows "  2.3 " followed
                // by the race-specific name and any grade in brackets. Clicking it runs the enter
                // command with the raw id.
                jogador.m_213846_(botaoTexto(Component
                        .m_237113_("  " + nivel + "." + id.charAt(2) + " ")
                        .m_7220_(Component.m_237115_(CajadoIds.chaveTextoExercicio(raca, id) + ".nome"))
                        .m_130946_(nota.isEmpty() ? "" : " [" + nota + "]"),
                        "/sintonia cajado entrar " + id));
            }
            JsonObject ex = lin.getAsJsonObject("exame");
            MutableComponent exBtn = Component.m_237115_("cajado.exame." + nivel + ".nome");
            if (!ex.get("nota").getAsString().isEmpty()) {
                exBtn.m_130946_(" [").m_7220_(Component.m_237115_("cajado.nota." + ex.get("nota").getAsString())).m_130946_("]");
            }
            // An open exam gets a button, plus a caprice variant whenever this week's caprice id
            // is non-empty. A closed exam is greyed out and shows the mastery the level asks for.
            if (ex.get("aberto").getAsBoolean()) {
                jogador.m_213846_(botaoTexto(exBtn, "/sintonia cajado exame " + nivel));
                if (!json.getAsJsonObject("capricho").get("id").getAsString().isEmpty()) {
                    jogador.m_213846_(botaoTexto(Component.m_237110_("cajado.pagina.com_capricho",
                            Component.m_237115_("cajado.capricho." + json.getAsJsonObject("capricho")
                                    .get("id").getAsString() + ".nome")),
                            "/sintonia cajado exame " + nivel + " capricho"));
                }
            } else {
                jogador.m_213846_(exBtn.m_130946_(" ")
                        .m_7220_(Component.m_237110_("cajado.pagina.exame_pede", lin.get("maestriaPede").getAsInt()))
                        .m_130940_(ChatFormatting.DARK_GRAY));
            }
        }
        JsonObject pedido = json.getAsJsonObject("pedido");
        // The request line is printed only when the request JSON carries an id. Its colour depends
        // on the "feito" flag.
        if (pedido.has("id")) {
            jogador.m_213846_(Component.m_237110_("cajado.pagina.pedido",
                    Component.m_237115_("cajado.pedido." + pedido.get("id").getAsString()),
                    pedido.get("feitos").getAsInt(), pedido.get("n").getAsInt())
                    .m_130940_(pedido.get("feito").getAsBoolean() ? ChatFormatting.GREEN : ChatFormatting.GRAY));
        }
    }

    /**
     * Runs at most every 250 ms, and only once a bar exists. `elapsed` holds the previous tick's
     * timestamp, not a duration.
     */
    static void hud(ServerPlayer jogador, SessaoCajado ses, int patamar, long now) {
        if (ses.barra == null || now - ses.ultimoHud < 250L) return;
        long elapsed = ses.ultimoHud;
        ses.ultimoHud = now;
        MaquinaCajado maquina = ses.maquina;
        if (ses.lutando() && maquina.medida() != null) {
            // The bar's progress is clamped to 0..1 whatever the measure returns.
            ses.barra.m_142711_((float) Math.max(0.0D, Math.min(1.0D, maquina.medida().progresso(now))));
            MutableComponent titulo = titulo(ses);
            if (maquina.rodadas() > 1) {
                titulo.m_130946_(" | ").m_7220_(Component.m_237110_("cajado.rodada", maquina.rodada(), maquina.rodadas()));
            }
            // Remaining seconds are rounded up, so 1001 ms shows "2 s", 1000 ms shows "1 s" and 0
            // ms shows "0 s". The bar turns green while the measure is met and blue otherwise.
            ses.barra.m_6456_(titulo.m_130946_(" | " + (maquina.restanteMs(now) + 999L) / 1000L + " s"));
            ses.barra.m_6451_(maquina.medida().satisfeitaAgora() ? BossEvent.BossBarColor.GREEN : BossEvent.BossBarColor.BLUE);
        } else if (ses.fase == SessaoCajado.Fase.AQUECE) {
            // While warming up, the transform hint is repeated every tick until the player's tier
            // is 2.
            if (patamar != 2) jogador.m_5661_(Component.m_237115_("cajado.transforme"), true);
        } else if (ses.fase == SessaoCajado.Fase.RELATORIO) {
            JsonObject rel = CajadoServico.RELATORIO.get(ses.jogador);
            long deNovo = rel == null ? 0L : rel.get("deNovoEm").getAsLong();
            // Counts down while the retry time is still ahead. The sound plays on the one tick
            // whose window contains that time. For example, with the previous tick at 4900, retry
            // at 5000 and now at 5150, the sound plays; on the next tick `elapsed` is 5150, so it
            // does not repeat.
            if (deNovo > now) {
                jogador.m_5661_(Component.m_237110_("cajado.relatorio.espera", (deNovo - now + 999L) / 1000L), true);
            } else if (deNovo > elapsed) {
                CajadoServico.som(jogador, "rof.cajado.tentar_de_novo");
            }
        }

    }

    /**
     * Base exercises use their race-specific name key. Any other exercise id gets a generic
     * "extra" title with the id as its argument.
     */
    static MutableComponent titulo(SessaoCajado ses) {
        return switch (ses.tipo) {
            case DEMONSTRACAO -> Component.m_237115_("cajado.demonstracao");
            case EXERCICIO -> CajadoIds.base(ses.id)
                    ? Component.m_237115_(CajadoIds.chaveTextoExercicio(ses.raca, ses.id) + ".nome")
                    : Component.m_237110_("cajado.ex.extra", ses.id);
            case EXAME -> Component.m_237115_("cajado.exame." + ses.nivel + ".nome");
            case RODADA -> Component.m_237110_("cajado.treino_rodada",
                    Component.m_237115_("cajado.exame." + ses.nivel + ".nome"), ses.rodadaPedida);
        };
    }

    static MutableComponent descricao(SessaoCajado ses) {
        return switch (ses.tipo) {
            case DEMONSTRACAO -> Component.m_237115_("cajado.demonstracao.desc");
            case EXERCICIO -> CajadoIds.base(ses.id)
                    ? Component.m_237115_(CajadoIds.chaveTextoExercicio(ses.raca, ses.id) + ".desc")
                    : Component.m_237115_("cajado.ex.extra.desc");
            case EXAME -> Component.m_237115_("cajado.exame." + ses.nivel + ".desc");
            case RODADA -> textoRodada(ses);
        };
    }

    /**
     * RODADA sessions use the round the player asked for, and other sessions use the machine's
     * current round.
     */
    static MutableComponent textoRodada(SessaoCajado ses) {
        int rodada = ses.tipo == MaquinaCajado.Tipo.RODADA ? ses.rodadaPedida : ses.maquina.rodada();
        // A facanha tem nome proprio; o resto sai de uma chave por rodada.
        String chave = ses.nivel == 3 && rodada == 2 ? "cajado.facanha." + ses.raca.id
                : "cajado.exame." + ses.nivel + ".r" + rodada;
        // Nestas rodadas o texto leva o nome do estado alto da raca.
        return (ses.nivel == 1 && rodada == 1) || (ses.nivel == 2 && rodada == 3)
                ? Component.m_237110_(chave + "_raca",
                Component.m_237115_("patamar2." + ses.raca.id + ".estado_alto"))
                : Component.m_237115_(chave);
    }

    /**
     * Monta a frase da condicao que falhou a partir de "codigo:alvo".
     */
    static Component condicao(SessaoCajado ses, String falha) {
        // Splits at the first colon, so "tempo:golpe" gives code "tempo" and target "golpe".
        // Without a colon the target is empty.
        if (falha == null) falha = "";
        int dois = falha.indexOf(':');
        String codigo = dois < 0 ? falha : falha.substring(0, dois);
        String arg = dois < 0 ? "" : falha.substring(dois + 1);
        // An unrecognised or empty target falls back to the exam round text, or to the session
        // description for any other kind.
        MutableComponent alvo = switch (arg) {
            case "estado_alto" -> Component.m_237115_("cajado.alvo.estado_alto");
            case "golpe_forte_levado" -> Component.m_237115_("cajado.alvo.golpe_forte_levado");
            case "golpe_levado" -> Component.m_237115_("cajado.alvo.golpe_levado");
            case "saiu_forma_ii" -> Component.m_237115_("cajado.alvo.saiu_forma_ii");
            case "caiu_base" -> Component.m_237115_("cajado.alvo.caiu_base");
            case "fora_alto_5s" -> Component.m_237115_("cajado.alvo.fora_alto_5s");
            case "golpe" -> Component.m_237115_("cajado.alvo.golpe");
            case "recurso" -> Component.m_237115_("cajado.alvo.recurso");
            default -> ses.tipo == MaquinaCajado.Tipo.EXAME
                    ? textoRodada(ses) : descricao(ses);
        };
        // Known codes map to keys of the same name, and any other code is folded into
        // "cajado.cond.regra", so only a fixed set of keys is ever produced.
        return Component.m_237110_("cajado.cond." + switch (codigo) {
            case "janela" -> "janela";
            case "caiu" -> "caiu";
            case "tempo" -> "tempo";
            case "proibido" -> "proibido";
            case "fez" -> "fez";
            case "saiu" -> "saiu";
            case "abaixo" -> "abaixo";
            case "acima" -> "acima";
            case "parou" -> "parou";
            default -> "regra";
        }, alvo);
    }

    /**
     * Traduz a chave de um requisito que faltou; os argumentos vem depois de ':' separados por '>'.
     */
    static MutableComponent faltou(String chave) {
        // "x" becomes "cajado.faltou.x". "maestria:3>5" becomes key "cajado.faltou.maestria" with
        // arguments "3" and "5". Only the first two arguments are used, and a missing second one
        // becomes "". An empty tail still yields one empty argument, so `arg[0]` always exists.
        int dois = chave.indexOf(':');
        if (dois < 0) {
            return Component.m_237115_("cajado.faltou." + chave);
        }
        String[] arg = chave.substring(dois + 1).split(">");
        return Component.m_237110_("cajado.faltou." + chave.substring(0, dois),
                arg[0], arg.length > 1 ? arg[1] : "");
    }

    /**
     * Chaves de salas passam direto; as demais ganham o prefixo de recusa do Cajado.
     */
    static Component recusa(String chave) {
        return Component.m_237115_(chave.startsWith("salas.") ? chave : "cajado.recusa." + chave);
    }

    /**
     * A recusa que sabe o tamanho da espera ou a conta da maestria.
     */
    static Component recusa(ServerPlayer jogador, MaquinaCajado.Tipo tipo, String id,
                            int nivel, boolean capricho, String chave) {
        // "maestria" shows the current mastery against the amount this level's exam requires.
        // "espera" computes the remaining cooldown for the exact key of this attempt, including
        // this week's caprice only when requested. Without a race or state it falls through to the
        // plain refusal.
        if ("maestria".equals(chave)) {
            return Component.m_237110_("cajado.recusa.maestria_n",
                    Patamar2Servico.maestriaII(jogador), CajadoConfig.servidor().maestriaDoExame(nivel));
        }
        if ("espera".equals(chave)) {
            StatsData st = CajadoServico.dados(jogador);
            RacaDivina raca = st == null ? null : DivinoFormas.racaDe(st);
            SintoniaEstado estado = SintoniaServico.estado(st);
            Capricho cap = capricho ? CaprichoSemana.daSemana(jogador.f_8924_) : null;
            if (raca != null && estado != null) {
                return espera(CajadoProgresso.esperaAte(estado,
                        CajadoServico.chave(raca, tipo, id, nivel, cap)) - CajadoServico.agora());
            }
        }
        return recusa(chave);
    }

    /**
     * Seconds are rounded up, so 1500 ms gives 2. A non-positive remainder falls back to the
     * generic wait text.
     */
    static Component espera(long restanteMs) {
        return restanteMs > 0
                ? Component.m_237110_("cajado.recusa.espera_s", (restanteMs + 999L) / 1000L)
                : recusa("espera");
    }

    /**
     * A recusa de tentar de novo: usa a espera do ultimo relatorio ou a da sessao atual.
     */
    static Component recusaDeNovo(ServerPlayer jogador, String chave) {
        // The report's retry time is used only for the "espera" key and only while it is still in
        // the future. Otherwise the current session supplies the context, and only exercise
        // sessions pass their id.
        JsonObject rel = "espera".equals(chave) ? CajadoServico.RELATORIO.get(jogador.m_20148_()) : null;
        if (rel != null && rel.get("deNovoEm").getAsLong() > CajadoServico.agora()) {
            return espera(rel.get("deNovoEm").getAsLong() - CajadoServico.agora());
        }
        SessaoCajado ses = CajadoServico.SESSOES.get(jogador.m_20148_());
        return ses == null ? recusa(chave) : recusa(jogador, ses.tipo,
                ses.tipo == MaquinaCajado.Tipo.EXERCICIO ? ses.id : "", ses.nivel, ses.capricho != null, chave);
    }

    /**
     * A styled message that runs `cmd` when clicked. `args` fill the translation's placeholders.
     */
    private static MutableComponent botao(String chave, String cmd, Object... args) {
        return Component.m_237110_(chave, args).m_130938_(s -> s.m_131140_(ChatFormatting.GREEN)
                .m_131162_(true).m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, cmd)));
    }

    /**
     * Keeps the text's existing style and only adds the click command.
     */
    private static MutableComponent botaoTexto(MutableComponent texto, String cmd) {
        return texto.m_130938_(s -> s.m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, cmd)));
    }

    /**
     * `Locale.ROOT` keeps "." as the decimal mark on every server locale, so 1234 ms formats as
     * "1.2".
     */
    static String segundos(long ms) {
        return String.format(java.util.Locale.ROOT, "%.1f", ms / 1000.0D);
    }
}
