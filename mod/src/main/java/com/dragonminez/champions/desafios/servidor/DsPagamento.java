package com.dragonminez.champions.desafios.servidor;

import com.dragonminez.champions.desafios.api.DesafioEvento;
import com.dragonminez.champions.desafios.comum.DsBau;
import com.dragonminez.champions.desafios.comum.DsEstadoMembro;
import com.dragonminez.champions.desafios.comum.DsFatores;
import com.dragonminez.champions.desafios.comum.DsResultado;
import com.dragonminez.champions.desafios.rede.DsRede;
import com.dragonminez.champions.desafios.rede.DsResultadoS2C;
import com.dragonminez.champions.desafios.servidor.dados.DsEconomiaDef;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;

/** Pagamento de uma corrida: cálculo, evento {@code Pagamento} com os fatores finais, lista
 *  pendente de pagamento em JSON, cartão final, registro de corrida, recordes e nota de grupo. */
final class DsPagamento {

    static final String JOGADORES = "a.jogadoresPagamento";
    /**
     * The player's UUID is appended to this key, giving one stored count per early leaver.
     */
    static final String JOGADORES_AVULSO = "a.jogadoresAvulso.";
    /**
     * The player's UUID is appended to this key, giving one pending signal per player.
     */
    static final String PENDENCIA = "a.pendencia.";

    private DsPagamento() {}

    static void resultado(DsCorrida c) {
        if (c.pagamento != null) return; // um único pagamento por corrida

        DsResultado r = c.fluxo == null ? DsResultado.NENHUM : c.fluxo.resultado();
        c.resultado(r);
        DsEconomia.Entrada e = entrada(c, r);

        // um evento Pagamento por jogador — cancelado zera os fatores
        List<DsEconomia.Saida> saidas = new ArrayList<>();
        for (DsEconomia.Saida s : DsEconomia.calcular(e)) {
            DesafioEvento.Pagamento ev = new DesafioEvento.Pagamento(c.run(), s.uuid(), s.fatores());
            boolean cancelado;
            // A listener that throws counts as not cancelling, so the factors used are whatever
            // the event holds at that point.
            try { cancelado = MinecraftForge.EVENT_BUS.post(ev); } catch (RuntimeException ex) { cancelado = false; }
            DsFatores f = cancelado ? DsFatores.ZERO : ev.fatores();
            // Cancelling zeroes the factors and also clears completo and contadores. Nota, bau,
            // pontos and share are kept from the computed output.
            saidas.add(new DsEconomia.Saida(s.uuid(), s.nome(), f, s.completo() && !cancelado, s.contadores() && !cancelado,
                s.nota(), s.notaPontos(), s.bau(), s.pontos(), s.share()));
        }
        // This must run before the card is sent. The card reads c.pagamento for each member's nota
        // and baú, and json() needs JOGADORES fixed here.
        fixarPagamento(c, saidas);

        String notaGrupo = notaGrupo(c, e);
        // This must run before enviarCartao. The card reads the "a.recorde.<uuid>" and
        // "a.recordeServidor" flags written here.
        recordes(c, r);

        // marca as cenas completas como vistas para cada jogador online
        for (String cena : c.cenasCheias)
            for (ServerPlayer p : c.online()) DsJogadorNbt.marcarVista(p, cena);

        // Integer division truncates. For example, 1219 ticks is reported as 60 seconds.
        try { MinecraftForge.EVENT_BUS.post(new DesafioEvento.Terminou(c.run(), r, c.real() / 20, notaGrupo)); }
        catch (RuntimeException ignorada) { /* falha de listener não interrompe o pagamento */ }

        DsRecordes.registrarCorrida(registro(c, r, notaGrupo));
        enviarCartao(c, false, null);
        DsService.console(c, DsService.linhaPagar(c.run()));
    }

    /** Fixa a lista de pagamento, guarda quantos membros a corrida tinha e marca todos como
     *  pendentes. */
    static void fixarPagamento(DsCorrida c, List<DsEconomia.Saida> saidas) {
        c.pagamento = saidas;
        // The member count is frozen when payment is fixed. Later departures then do not change
        // the jogadores value json() reports.
        c.dados().put(JOGADORES, c.membros().size());
        DsPendentes.marcarTodos(c);
    }

    static DsEconomia.Entrada entrada(DsCorrida c, DsResultado r) {
        List<DsEconomia.Membro> ms = new ArrayList<>();
        for (DsMembro m : c.membros()) {
            DsPontuacao.Estat st = c.pontuacao().de(m.uuid());
            ms.add(new DsEconomia.Membro(m.uuid(), m.nome(), m.jogado(), m.desdeInicio(),
                m.quedas(), st.perfeitos, st.pontos));
        }
        double pesoTotal = 0;
        // The sum of room weights, which stays 0 when there is no plan.
        if (c.plano != null) for (DsPlano.Sala s : c.plano.salas()) pesoTotal += s.peso();
        return new DsEconomia.Entrada(c.sistema(), c.tier(), c.pvp(), r,
            c.agora(), c.tempoPar, c.plano == null ? 0 : c.plano.total(),
            c.salasLimpas, c.pontuacao().objetivosFalhos(), c.bauGraus, pesoTotal, ms, c.retrato().economia());
    }

    /** Nota do grupo no Rift (média dos membros); fora do Rift não há. */
    static String notaGrupo(DsCorrida c, DsEconomia.Entrada e) {
        // The empty string means no grade. cartao() checks isEmpty before choosing a baú.
        if (!c.rift() || e.membros().isEmpty()) return "";
        double q = 0, pf = 0;
        for (DsEconomia.Membro m : e.membros()) { q += m.quedas(); pf += m.perfeitos(); }
        int n = e.membros().size();
        DsEconomiaDef.Nota nota = c.retrato().economia().nota();
        // Averages are rounded half up. For example, quedas of 1 and 2 over 2 members gives 1.5,
        // which becomes 2.
        int pts = DsEconomia.notaPontos(nota, e.tempoTicks(), e.parTicks(),
            (int) Math.round(q / n), e.objetivosFalhos(), (int) Math.round(pf / n));
        return nota.letra(pts);
    }

    /** Lista pendente como JSON. {@code so} filtra um destinatário. Vazio se não há nada pendente
     *  pra esse filtro. */
    static String json(DsCorrida c) { return json(c, null); }

    static String json(DsCorrida c, @Nullable UUID so) {
        List<DsEconomia.Saida> pendentes = new ArrayList<>();
        List<String> resultados = new ArrayList<>();
        List<Integer> divisores = new ArrayList<>();
        if (c.pagamento != null)
            for (DsEconomia.Saida s : c.pagamento)
                if (!c.pagos.contains(s.uuid()) && (so == null || so.equals(s.uuid()))) {
                    // Group entries carry a null divisor so they use the run-wide count.
                    pendentes.add(s); resultados.add(c.resultado().id()); divisores.add(null);
                }
        for (DsEconomia.Saida s : c.avulsos)
            if (!c.pagos.contains(s.uuid()) && (so == null || so.equals(s.uuid()))) {
                // Without a stored result, the entry is reported as SAIU.
                pendentes.add(s); resultados.add(c.avulsosResultado.getOrDefault(s.uuid(), DsResultado.SAIU.id()));
                // A missing or non-Integer count leaves null, which falls back to the run-wide
                // jogadores below.
                divisores.add(c.dados().get(JOGADORES_AVULSO + s.uuid()) instanceof Integer n ? n : null);
            }
        // An empty string, not empty JSON, signals that nothing is pending for this filter.
        if (pendentes.isEmpty()) return "";

        JsonObject o = new JsonObject();
        o.addProperty("run", c.run());
        o.addProperty("sistema", c.sistema().id());
        o.addProperty("catalogo", c.catalogo());
        o.addProperty("arena", c.arena());
        o.addProperty("tier", c.tier());
        o.addProperty("pvp", c.pvp());
        int jogadores = 0;
        if (c.dados().get(JOGADORES) instanceof Integer n) jogadores = n;
        else for (DsMembro m : c.membros())
            // antes do pagamento fixado, membros fora não contam
            if (m.estado() != DsEstadoMembro.FORA || c.pagamento != null) jogadores++;
        // Never 0, so consumers dividing by jogadores do not divide by zero.
        jogadores = Math.max(1, jogadores);
        o.addProperty("jogadores", jogadores);
        // NENHUM is reported as SAIU.
        o.addProperty("resultado", c.resultado() == DsResultado.NENHUM ? DsResultado.SAIU.id() : c.resultado().id());
        o.addProperty("evento", c.run() + "_v2");

        JsonArray ms = new JsonArray();
        for (int i = 0; i < pendentes.size(); i++) {
            DsEconomia.Saida s = pendentes.get(i);
            JsonObject m = new JsonObject();
            m.addProperty("uuid", s.uuid().toString());
            m.addProperty("nome", s.nome());
            m.addProperty("fatorZeni", arred(s.fatores().zeni()));
            m.addProperty("fatorTp", arred(s.fatores().tp()));
            m.addProperty("fatorEss", arred(s.fatores().essencia()));
            m.addProperty("fatorChave", arred(s.fatores().chave()));
            m.addProperty("fatorXp", arred(s.fatores().xp()));
            m.addProperty("completo", s.completo());
            m.addProperty("contadores", s.contadores());
            m.addProperty("nota", s.nota());
            m.addProperty("bau", s.bau() == null ? "" : s.bau().id());
            m.addProperty("pontos", s.pontos());
            m.addProperty("share", arred(s.share()));
            m.addProperty("resultado", resultados.get(i));
            // avulso usa a contagem guardada quando saiu; do grupo usa a da corrida
            m.addProperty("jogadores", divisores.get(i) == null ? jogadores : Math.max(1, divisores.get(i)));
            ms.add(m);
        }
        o.add("membros", ms);
        return o.toString();
    }

    /** Arredonda pra 6 casas decimais. */
    private static double arred(double v) {
        // Example: 0.1234567 becomes 123456.7, rounds to 123457 and gives 0.123457.
        return Math.round(v * 1_000_000D) / 1_000_000D;
    }

    /** Recompensas de um jogador. JSON: array de recompensas, ou objeto com {@code recompensas}
     *  (array), {@code pendente} e {@code valor}. Devolve {@code true} só na primeira vez que o
     *  jogador é marcado como pago. */
    static boolean recompensas(DsCorrida c, UUID uuid, String json) {
        // A null uuid changes nothing and reports not new.
        if (uuid == null) return false;
        JsonArray arr = new JsonArray();
        String pendente = "";
        String valorPendente = "";
        try {
            com.google.gson.JsonElement e = JsonParser.parseString(
                json == null || json.isBlank() ? "[]" : json);
            if (e.isJsonArray()) arr = e.getAsJsonArray();
            else if (e.isJsonObject()) {
                JsonObject o = e.getAsJsonObject();
                if (o.has("recompensas") && o.get("recompensas").isJsonArray())
                    arr = o.getAsJsonArray("recompensas");
                if (o.has("pendente") && o.get("pendente").isJsonPrimitive())
                    pendente = o.get("pendente").getAsString();
                if (o.has("valor") && o.get("valor").isJsonPrimitive())
                    valorPendente = o.get("valor").getAsString();
            }
        } catch (RuntimeException erro) { arr = new JsonArray(); }
        // pendência: guarda o sinal e acrescenta uma entrada "<tipo>_pendente" às recompensas
        if (!pendente.isEmpty()) {
            c.dados().put(PENDENCIA + uuid, pendente);
            JsonObject chip = new JsonObject();
            chip.addProperty("tipo", pendente + "_pendente");
            chip.addProperty("valor", valorPendente);
            // The pending chip is added to a copy, so the array taken from the parsed object is
            // not changed.
            arr = arr.deepCopy();
            arr.add(chip);
        }
        // Only the first call for a player stores the rewards unconditionally. A repeat call
        // stores them only if none were kept, so it never overwrites earlier rewards.
        boolean novo = c.pagos.add(uuid);
        if (novo || !c.recompensas.containsKey(uuid)) c.recompensas.put(uuid, arr);
        // pago deixa de ser avulso pendente
        c.avulsos.removeIf(s -> s.uuid().equals(uuid));
        DsPendentes.pago(c, uuid);
        net.minecraft.server.level.ServerPlayer p =
            c.nivel() == null ? null : c.nivel().m_7654_().m_6846_().m_11259_(uuid);
        // redesenha o cartão só pra membro online da corrida, depois do pagamento fixado
        if (p != null && c.membro(uuid) != null && c.pagamento != null) enviarCartao(c, true, p);
        return novo;
    }

    /** Paga o membro que saiu cedo: calcula a saída avulsa, abre o evento {@code Pagamento} e,
     *  se não for cancelado nem zerado, guarda a saída. */
    static void avulso(DsCorrida c, DsMembro m, DsResultado r) {
        DsEconomia.Saida s = calcularAvulso(c, m, r);
        if (s == null) return;
        DesafioEvento.Pagamento ev = new DesafioEvento.Pagamento(c.run(), s.uuid(), s.fatores());
        boolean cancelado;
        try { cancelado = MinecraftForge.EVENT_BUS.post(ev); } catch (RuntimeException e) { cancelado = false; }
        // cancelado ou zerado não vira saída
        if (cancelado || ev.fatores().nulo()) return;
        // ev.fatores() pode ter sido substituído por um listener
        guardarAvulso(c, new DsEconomia.Saida(s.uuid(), s.nome(), ev.fatores(), false, false, "", 0, null, s.pontos(), s.share()), r);
    }

    /** Guarda uma saída avulsa com seu resultado e quantos membros havia no momento, e marca
     *  como pendente. */
    static void guardarAvulso(DsCorrida c, DsEconomia.Saida s, DsResultado r) {
        c.avulsos.add(s);
        c.avulsosResultado.put(s.uuid(), r.id());
        // The count of members at departure time, at least 1, is kept as this player's divisor in
        // json().
        c.dados().put(JOGADORES_AVULSO + s.uuid(), Math.max(1, c.membros().size()));
        DsPendentes.marcar(c, s.uuid());
    }

    /** A pendência que reteve a entrega deste jogador nesta corrida, ou vazio. */
    static String pendencia(DsCorrida c, UUID u) {
        // A null run or player gives "".
        Object v = c == null || u == null ? null : c.dados().get(PENDENCIA + u);
        return v instanceof String s ? s : "";
    }

    /** Saída avulsa — o mesmo cálculo do grupo, num grupo de um, sem PvP. Nulo no Rift, pra quem
     *  já recebeu, pra quem não jogou, ou se os fatores saem nulos. */
    static DsEconomia.Saida calcularAvulso(DsCorrida c, DsMembro m, DsResultado r) {
        // Already-paid players are skipped, so nobody gets both a group and an early-leaver
        // payment.
        if (c.rift() || c.pagos.contains(m.uuid()) || m.jogado() <= 0) return null;
        double pesoTotal = 0;
        if (c.plano != null) for (DsPlano.Sala s : c.plano.salas()) pesoTotal += s.peso();
        DsPontuacao.Estat st = c.pontuacao().de(m.uuid());
        DsEconomia.Entrada e = new DsEconomia.Entrada(c.sistema(), c.tier(), false, r,
            c.agora(), c.tempoPar, c.plano == null ? 0 : c.plano.total(),
            c.salasLimpas, c.pontuacao().objetivosFalhos(), c.bauGraus, pesoTotal,
            List.of(new DsEconomia.Membro(m.uuid(), m.nome(), m.jogado(), m.desdeInicio(),
                m.quedas(), st.perfeitos, st.pontos)), c.retrato().economia());
        // The input has one member, so the first output is that member's.
        DsEconomia.Saida s = DsEconomia.calcular(e).get(0);
        return s.fatores().nulo() ? null : s;
    }

    static void enviarCartao(DsCorrida c, boolean fin, net.minecraft.server.level.ServerPlayer so) {
        DsResultadoS2C msg = new DsResultadoS2C(cartao(c, fin).toString());
        // A non-null so sends only to that player. Otherwise the card goes to every online player
        // of the run.
        if (so != null) DsRede.paraJogador(msg, so);
        else DsRede.paraJogadores(msg, c.online());
    }

    /** Cartão final — resultado, nota, baú, MVP, prêmios, dados por membro, recordes e, fora do
     *  Rift, a sequência máxima. */
    static JsonObject cartao(DsCorrida c, boolean fin) {
        JsonObject o = new JsonObject();
        o.addProperty("run", c.run());
        o.addProperty("sistema", c.sistema().id());
        o.addProperty("catalogo", c.catalogo());
        o.addProperty("resultado", c.resultado().id());
        DsEconomia.Entrada e = entrada(c, c.resultado());
        String nota = notaGrupo(c, e);
        o.addProperty("nota", nota);
        // o baú do cartão é o da nota rebaixado bauGraus vezes
        DsBau bau = null;
        if (c.rift() && !nota.isEmpty()) {
            bau = DsBau.daNota(nota);
            // Example: with bauGraus 2, the baú is moved down two steps from the one matching the
            // grade.
            for (int i = 0; i < c.bauGraus; i++) bau = bau.abaixo();
        }
        o.addProperty("bau", bau == null ? "" : bau.id());
        o.addProperty("tempo", c.agora());
        o.addProperty("par", c.tempoPar);
        o.addProperty("pontos", c.pontuacao().total());
        if (!c.rift()) o.addProperty("sequenciaMax", c.sequenciaMax);
        JsonObject rec = DsRecordes.de(c.catalogo());
        o.addProperty("recordeServidor", Boolean.TRUE.equals(c.dados().get("a.recordeServidor")));
        if (rec.size() > 0) o.add("recordeAtual", rec);

        JsonArray ms = new JsonArray();
        java.util.UUID mvp = null, abates = null, objetivos = null, resgates = null;
        // bMvp starts at -1 so the first member always takes MVP. Ties on points go to fewer
        // quedas, and full ties keep the earlier member. The other awards start at 0, so they need
        // at least 1, and ties keep the earlier member.
        int bMvp = -1, bQ = Integer.MAX_VALUE, bA = 0, bO = 0, bR = 0;
        for (DsMembro m : c.membros()) {
            DsPontuacao.Estat st = c.pontuacao().de(m.uuid());
            if (st.pontos > bMvp || (st.pontos == bMvp && m.quedas() < bQ))
                { bMvp = st.pontos; bQ = m.quedas(); mvp = m.uuid(); }
            if (st.abates > bA) { bA = st.abates; abates = m.uuid(); }
            if (st.objetivos > bO) { bO = st.objetivos; objetivos = m.uuid(); }
            if (st.resgates > bR) { bR = st.resgates; resgates = m.uuid(); }
        }
        for (DsMembro m : c.membros()) {
            DsPontuacao.Estat st = c.pontuacao().de(m.uuid());
            JsonObject x = new JsonObject();
            x.addProperty("uuid", m.uuid().toString());
            x.addProperty("nome", m.nome());
            x.addProperty("abates", st.abates);
            x.addProperty("objetivos", st.objetivos);
            x.addProperty("resgates", st.resgates);
            x.addProperty("quedas", m.quedas());
            x.addProperty("perfeitos", st.perfeitos);
            x.addProperty("pontos", st.pontos);
            x.addProperty("comboMax", st.comboMax);
            x.addProperty("mvp", m.uuid().equals(mvp));
            // o baú e a nota de cada um vêm da saída de pagamento
            if (c.pagamento != null) for (DsEconomia.Saida s : c.pagamento)
                if (s.uuid().equals(m.uuid())) { x.addProperty("nota", s.nota());
                    x.addProperty("bau", s.bau() == null ? "" : s.bau().id()); }
            // recorde pessoal quebrado nesta corrida
            Boolean recPessoal = (Boolean) c.dados().get("a.recorde." + m.uuid());
            x.addProperty("recorde", Boolean.TRUE.equals(recPessoal));
            JsonArray rw = c.recompensas.get(m.uuid());
            // The stored array is copied so the card JSON does not share it with c.recompensas.
            x.add("recompensas", rw == null ? new JsonArray() : rw.deepCopy());
            String pend = pendencia(c, m.uuid());
            if (!pend.isEmpty()) x.addProperty("pendente", pend);
            ms.add(x);
        }
        o.add("membros", ms);

        JsonObject pr = new JsonObject();
        if (mvp != null) pr.addProperty("mvp", mvp.toString());
        if (abates != null) pr.addProperty("abates", abates.toString());
        if (objetivos != null) pr.addProperty("objetivos", objetivos.toString());
        if (resgates != null) pr.addProperty("resgates", resgates.toString());
        o.add("premios", pr);
        o.addProperty("final", fin);
        return o;
    }

    /** Registra os recordes pessoais de cada jogador online e, em vitória, tenta o recorde do
     *  servidor; recorde novo do servidor é anunciado a todos. */
    private static void recordes(DsCorrida c, DsResultado r) {
        int pontosGrupo = c.pontuacao().total();
        for (ServerPlayer p : c.online()) {
            DsPontuacao.Estat st = c.pontuacao().de(p.m_20148_());
            // The time is passed only on a victory. Otherwise 0 is sent.
            boolean novo = DsJogadorNbt.registrar(p, c.catalogo(), pontosGrupo,
                r.venceu() ? c.agora() : 0, st.comboMax);
            c.dados().put("a.recorde." + p.m_20148_(), novo);
        }
        if (!r.venceu()) return; // derrota não entra no recorde do servidor
        java.util.List<String> nomes = new java.util.ArrayList<>();
        for (DsMembro m : c.membros()) nomes.add(m.nome());
        boolean servidor = DsRecordes.registrar(c.catalogo(), c.rift(), c.agora(), pontosGrupo, nomes);
        c.dados().put("a.recordeServidor", servidor);
        if (servidor && c.nivel() != null) {
            String titulo = c.rift()
                ? (c.defRift == null ? c.catalogo() : c.defRift.titulo())
                : (c.defLs == null ? c.catalogo() : c.defLs.titulo());
            // Rift records are shown as time and others as points, with dots between thousands.
            // For example, 1234567 becomes "1.234.567".
            String valor = c.rift() ? tempo(c.agora()) : String.format(java.util.Locale.ROOT, "%,d", pontosGrupo).replace(',', '.');
            Component msg = Component.m_237110_(c.rift() ? "ds.recorde.servidor.rift" : "ds.recorde.servidor.ls",
                Component.m_237115_(titulo), String.join(", ", nomes), valor);
            c.nivel().m_7654_().m_6846_().m_240416_(msg, false);
            DsLog.info("[Desafios] recorde do servidor em {}: {} ({})", c.catalogo(), valor, String.join(", ", nomes));
        }
    }

    /** Tempo legível M:SS a partir de ticks. */
    static String tempo(int ticks) {
        // Integer division drops partial seconds, and negative ticks are clamped to 0. For
        // example, 1250 ticks is 62 s, shown as "1:02".
        int s = Math.max(0, ticks / 20);
        return String.format(java.util.Locale.ROOT, "%d:%02d", s / 60, s % 60);
    }

    /** Registro da corrida — quem jogou, fatores de cada um, nota, o plano e a semente. */
    private static JsonObject registro(DsCorrida c, DsResultado r, String nota) {
        JsonObject o = new JsonObject();
        o.addProperty("quando", System.currentTimeMillis());
        o.addProperty("run", c.run());
        o.addProperty("sistema", c.sistema().id());
        o.addProperty("catalogo", c.catalogo());
        o.addProperty("tier", c.tier());
        o.addProperty("pvp", c.pvp());
        o.addProperty("resultado", r.id());
        // Dividing by 20.0 keeps fractional seconds, unlike the whole seconds in the Terminou
        // event.
        o.addProperty("segundosReais", c.real() / 20.0);
        o.addProperty("segundosCombate", c.agora() / 20.0);
        o.addProperty("jogadores", c.membros().size());
        o.addProperty("nota", nota);
        // The seed is written as a string so the full 64-bit value survives readers that parse
        // JSON numbers as doubles.
        o.addProperty("semente", Long.toString(c.semente()));
        if (c.plano != null) o.addProperty("plano", c.plano.assinatura());
        JsonArray f = new JsonArray();
        if (c.pagamento != null) for (DsEconomia.Saida s : c.pagamento) {
            JsonObject x = new JsonObject();
            x.addProperty("nome", s.nome());
            x.addProperty("zeni", s.fatores().zeni());
            x.addProperty("bau", s.bau() == null ? "" : s.bau().id());
            x.addProperty("nota", s.nota());
            f.add(x);
        }
        o.add("fatores", f);
        return o;
    }
}
