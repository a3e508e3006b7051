/*
 * Runs a seasonal event with no dependency on the game platform: mob kills, vein harvests,
 * red-zone deaths, deposits, gift openings, shop purchases and admin commands are checked against
 * the effective config and turned into JSON ops. Each op carries a type "t" and a sequence number
 * "s". registrar appends the op to the NatalDiario journal and then hands it to aplicar, which is
 * where the persisted NatalEstado changes. On startup, abrir reads the last snapshot and replays
 * the journal lines after its seq through the same aplicar. Memoria holds cooldowns, combat
 * tracking, floor piles and ranking caches, none of which is written to disk. Query methods and
 * the *Json builders read both, and treat day and week counters as zero once a player's record is
 * behind the current logical day or week.
 */
package com.dragonminez.champions.natal.comum;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.BiPredicate;

/**
 * A façade. Mantém estado em memória, persiste cada mudança, e responde a evento.
 * Não depende do Minecraft.
 */
public final class NatalMotor implements AutoCloseable {

    /**
     * Shared by snapshot serialization and op payloads. HTML escaping is off, so characters such
     * as < > & in player names stay literal in the journal and in the JSON sent out.
     */
    public static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /**
     * Effective config, meaning base plus the persisted agenda overrides. aplicarAgenda replaces
     * it as a whole reference, and volatile makes the new reference visible to other threads.
     */
    private volatile NatalConfig cfg;
    /**
     * Persisted state. Apart from null repair on load, it only changes through ops passed to
     * aplicar, so replaying the journal rebuilds it.
     */
    private final NatalEstado est;
    /**
     * Null for a memory-only instance and after close or derrubar; in those cases registrar still
     * applies ops but writes nothing.
     */
    private NatalDiario diario;
    /**
     * Runtime-only state. Nothing in it is journaled, so it starts empty after every restart.
     */
    public final Memoria mem = new Memoria();

    /** "o jogador já tem essa cosmética?" Plugado pela plataforma; padrão é "não". */
    public BiPredicate<String, String> jaTem = (uuid, ref) -> false;

    /**
     * Last journal or snapshot I/O error, prefixed with its source. It starts as "" and no code
     * path resets it after a later successful write.
     */
    private String ultimoErro = "";
    /**
     * Config before agenda overrides. It stays null until the first aplicarAgenda call, which
     * adopts the current cfg as base.
     */
    private NatalConfig base;

    /**
     * A null config becomes the defaults. base is left unset here so that aplicarAgenda can adopt
     * it later.
     */
    private NatalMotor(NatalConfig c, NatalEstado e) {
        this.cfg = c == null ? new NatalConfig() : c;
        this.est = e;
    }

    /** Instância só em memória, sem diário. */
    public static NatalMotor memoria(NatalConfig c) {
        // With no journal, registrar only applies ops, so this instance keeps nothing across
        // restarts. The seed is still generated at once so gift rarities work.
        NatalMotor m = new NatalMotor(c, new NatalEstado());
        m.garantirSemente();
        return m;
    }

    /** Abre o evento de verdade: lê a foto, aplica o diário por cima, começa a anexar. */
    public static NatalMotor abrir(Path pasta, NatalConfig c, boolean fsync) throws IOException {
        // A null snapshot means a first run, so the engine starts from an empty state. Otherwise
        // the parsed state has its null fields filled in before use.
        String fotoJson = NatalDiario.lerFoto(pasta);
        NatalEstado e = fotoJson == null ? new NatalEstado() : consertar(GSON.fromJson(fotoJson, NatalEstado.class));
        NatalMotor m = new NatalMotor(c, e);
        // Overrides from the snapshot's agenda are applied before replay, so replayed ops that
        // read cfg (such as presentesDias in "presente") see the same calendar they saw when they
        // were first recorded.
        m.aplicarAgenda();
        // Replay goes through aplicar, which ignores any op whose s is not above est.seq, so lines
        // already folded into the snapshot change nothing.
        for (JsonObject op : NatalDiario.lerLinhas(pasta, e.seq)) m.aplicar(op);
        // The journal opens only after replay and before garantirSemente, so a newly generated
        // seed op is written to disk.
        m.diario = new NatalDiario(pasta, fsync);
        m.garantirSemente();
        return m;
    }

    /** Completa campos nulos com o padrão, na leitura. */
    static NatalEstado consertar(NatalEstado e) {
        // A JSON "null" snapshot, or an empty one, becomes a fresh state.
        if (e == null) return new NatalEstado();
        // d exists only as a source of default containers; e adopts d's containers in place of
        // missing ones.
        NatalEstado d = new NatalEstado();
        if (e.fichas == null) e.fichas = d.fichas;
        if (e.ipContas == null) e.ipContas = d.ipContas;
        if (e.pares == null) e.pares = d.pares;
        if (e.entregas == null) e.entregas = d.entregas;
        if (e.faseForcada == null) e.faseForcada = "";
        if (e.agenda == null) e.agenda = d.agenda;
        if (e.rankingPvp == null) e.rankingPvp = d.rankingPvp;
        if (e.rankingPve == null) e.rankingPve = d.rankingPve;
        // Every ficha gets its own fresh template p, so two repaired fichas never share a
        // collection.
        for (NatalEstado.Ficha f : e.fichas.values()) {
            NatalEstado.Ficha p = new NatalEstado.Ficha();
            if (f.nome == null) f.nome = "";
            if (f.perdasPagas == null) f.perdasPagas = p.perdasPagas;
            if (f.presentes == null) f.presentes = p.presentes;
            if (f.conteudos == null) f.conteudos = p.conteudos;
            if (f.bazar == null) f.bazar = p.bazar;
            if (f.marcosPessoais == null) f.marcosPessoais = p.marcosPessoais;
            if (f.lutas == null) f.lutas = p.lutas;
        }
        return e;
    }

    private void garantirSemente() {
        // 0 means "no seed yet". A state loaded from a snapshot or journal that already holds a
        // seed keeps it.
        if (est.semente != 0L) return;
        long s = new SecureRandom().nextLong();
        // A random 0 would look unset and be replaced on the next open, so it is mapped to 1.
        if (s == 0L) s = 1L;
        JsonObject op = op("semente");
        op.addProperty("v", s);
        // Recorded as a critical op so that the journal restores the same seed. If the write
        // fails, the op is not applied and semente stays 0.
        registrar(op, true);
    }

    public NatalConfig cfg() {
        return cfg;
    }

    public void cfg(NatalConfig c) {
        // Only base is replaced here. cfg is then rebuilt from it, with the agenda overrides
        // layered on top.
        base = c == null ? new NatalConfig() : c;
        // PVP ranking points depend on config values, so the cached ranking is invalidated.
        mem.rankingEm = 0L;
        aplicarAgenda();
    }

    /**
     * Chaves que o ADM pode ajustar em jogo por cima do config base.
     * O arquivo do servidor nunca é tocado. Valor vazio apaga o ajuste.
     */
    public static final List<String> CHAVES_AGENDA =
            List.of("abre", "semana1", "semana2", "semana3", "semana4",
                    "natal", "prazoExtra", "encerramento", "fim", "primeiraNoite");

    /**
     * Remonta o config com os ajustes persistidos por cima do config base.
     * Seguro de chamar quantas vezes quiser. Não depende do motor ter diário aberto.
     */
    void aplicarAgenda() {
        // Later calls always start again from base, so overrides never stack on an earlier
        // overridden config.
        if (base == null) base = cfg;
        // With no overrides, cfg becomes base itself, without a copy.
        if (est == null || est.agenda == null || est.agenda.isEmpty()) {
            cfg = base;
            return;
        }
        // The copy goes through base's JSON so that override writes never reach base.
        NatalConfig c = NatalConfig.ler(base.json());
        for (Map.Entry<String, String> a : est.agenda.entrySet()) {
            String v = a.getValue();
            switch (a.getKey()) {
                case "abre" -> c.calendario.abre = v;
                case "natal" -> c.calendario.natal = v;
                case "prazoExtra" -> c.calendario.prazoExtra = v;
                case "encerramento" -> c.calendario.encerramento = v;
                case "fim" -> c.calendario.fim = v;
                case "primeiraNoite" -> c.pvp.primeiraNoite.inicio = v;
                default -> {
                    // "semanaN" ajusta o índice N-1; a lista cresce se for curta.
                    if (a.getKey().startsWith("semana")) {
                        // The digit after "semana" picks the index, so "semana1" gives 0 and
                        // "semana4" gives 3. The while loop pads a short list with v: with two
                        // weeks listed and semana4 set, entries 2 and 3 are both appended as v,
                        // and then entry 3 is set.
                        int i = a.getKey().charAt(6) - '1';
                        while (c.calendario.semanas.size() <= i) c.calendario.semanas.add(v);
                        if (i >= 0) c.calendario.semanas.set(i, v);
                    }
                }
            }
        }
        // The rebuilt config is published in one assignment, and the PVP ranking cache is dropped
        // because points read cfg.
        cfg = c;
        mem.rankingEm = 0L;
    }

    /** Mensagem de erro, ou "" se gravou. */
    public String agendar(String chave, String valor0, String quem, long em) {
        // Only the listed keys are accepted, so aplicarAgenda's switch never sees other keys from
        // this path.
        if (!CHAVES_AGENDA.contains(chave)) return "chave desconhecida (use " + CHAVES_AGENDA + ")";
        // An empty or blank value removes the override.
        String valor = valor0 == null ? "" : valor0.trim();
        if (!valor.isEmpty()) {
            // cfg.ms must turn the value into a positive epoch millisecond. Anything else is
            // rejected before any op is written.
            if (cfg.ms(valor) <= 0L) return "data ruim: use AAAA-MM-DD HH:MM";
        }
        JsonObject op = op("agenda");
        op.addProperty("chave", chave);
        op.addProperty("valor", valor);
        op.addProperty("quem", quem == null ? "" : quem);
        // "em" is given explicitly, so registrar keeps the caller's time instead of the clock.
        op.addProperty("em", em);
        // Critical: on a disk failure the override is neither stored nor applied.
        return registrar(op, true) ? "" : "falha de disco";
    }

    public NatalEstado estado() {
        return est;
    }

    public String ultimoErro() {
        return ultimoErro;
    }

    /** Grava a foto do estado. Erro fica em ultimoErro. */
    public void foto() {
        // A memory-only or closed instance has nothing to write.
        if (diario == null) return;
        try {
            // The whole state is serialized, including seq, so a later open skips the journal
            // lines it already covers.
            diario.foto(GSON.toJson(est));
        } catch (IOException e) {
            // Errors are kept in ultimoErro rather than thrown, so callers such as close still go
            // on.
            ultimoErro = "foto: " + e.getMessage();
        }
    }

    @Override
    public void close() {
        if (diario == null) return;
        // The final snapshot is written before the journal closes.
        foto();
        diario.close();
        // Clearing the journal makes a repeated close a no-op, and any ops after this point are
        // applied in memory only.
        diario = null;
    }

    /** Solta o diário sem gravar foto. */
    void derrubar() {
        // The last snapshot plus the journal stay on disk as the restorable state.
        if (diario == null) return;
        diario.close();
        diario = null;
    }

    /** Pasta do diário. Nulo em memória. */
    public Path dir() {
        // Null means memory-only or already closed.
        return diario == null ? null : diario.dir();
    }

    // ------------------------------------------------------------- escritor

    static JsonObject op(String tipo) {
        JsonObject o = new JsonObject();
        // Every op carries its type in "t". registrar adds the sequence "s" and a default "em".
        o.addProperty("t", tipo);
        return o;
    }

    /**
     * Anexa ao diário e aplica. Se a escrita falhar, uma op crítica não é aplicada e retorna
     * false; as demais são aplicadas mesmo assim.
     */
    boolean registrar(JsonObject op, boolean critico) {
        // The next sequence number is attached before writing, so the journal line and the
        // in-memory state agree on it.
        long s = est.seq + 1;
        op.addProperty("s", s);
        // Ops that already carry "em" keep the caller's time. Otherwise the wall clock is used.
        if (!op.has("em")) op.addProperty("em", System.currentTimeMillis());
        if (diario != null) {
            try {
                // fsync is requested only for critical ops, and only when the config enables it.
                diario.escrever(op, critico && cfg.persistencia.fsyncCritico);
            } catch (IOException e) {
                ultimoErro = "diário: " + e.getMessage();
                // A critical op is dropped before aplicar, so est.seq does not advance and the
                // next op reuses the same s. A non-critical op is still applied, so memory can run
                // ahead of disk until the next snapshot.
                if (critico) return false;
            }
        }
        aplicar(op);
        return true;
    }

    // ------------------------------------------------------------ aritmética

    public void aplicar(JsonObject o) {
        // Ops with s at or below the current seq were already applied. This makes replay and
        // double delivery harmless.
        long s = o.get("s").getAsLong();
        if (s <= est.seq) return;
        est.seq = s;
        String t = o.get("t").getAsString();
        // Ops without "u" (semente, fase, cmarco, congelar and others) get no ficha.
        // Player-specific cases read f and expect their ops to carry "u".
        String u = str(o, "u");
        NatalEstado.Ficha f = u.isEmpty() ? null : est.ficha(u);
        // A name carried in the op refreshes the stored display name.
        if (f != null && o.has("n")) f.nome = str(o, "n");
        // Ops that carry "dia" push maiorDia forward, so dia() never goes back. They also let the
        // ficha roll its daily and weekly counters before this op's amounts are added.
        if (o.has("dia")) {
            long dia = o.get("dia").getAsLong();
            est.maiorDia = Math.max(est.maiorDia, dia);
            if (f != null) f.rolar(dia, o.has("sem") ? o.get("sem").getAsInt() : f.semana);
        }
        switch (t) {
            // The seed that NatalRegras.brilho uses for gift rarities.
            case "semente" -> est.semente = o.get("v").getAsLong();
            case "pve" -> {
                // The paid amount reaches the balances, the weekly farm, the daily lascas and the
                // community total. bruto only accumulates in farmBrutoDia, which the tiers count
                // against.
                long bruto = lng(o, "bruto");
                long pago = lng(o, "pago");
                String rk = str(o, "rank");
                f.farmBrutoDia += bruto;
                f.farmPagoDia += pago;
                f.farmSemana += pago;
                f.lascas += pago;
                f.lascasGanhas += pago;
                f.lascasDia += pago;
                f.abatesDia++;
                f.abatesTotal++;
                if ("elite".equals(rk)) f.elitesDia++;
                // A mini-boss kill restarts the count that miniChefeDevido compares with
                // miniChefeACada; every other kill adds one.
                if ("mini".equals(rk)) f.desdeMiniChefe = 0;
                else f.desdeMiniChefe++;
                est.comunidadeLascas += pago;
            }
            case "diaria" -> {
                int i = o.get("i").getAsInt();
                long g = lng(o, "lascas");
                // Bit i marks daily task i as paid; for example i = 3 sets 8. The int mask is why
                // diarias stops at 30 tasks.
                f.diariasPagas |= 1 << i;
                f.lascas += g;
                f.lascasGanhas += g;
                est.comunidadeLascas += g;
            }
            case "general" -> {
                long g = lng(o, "lascas");
                // Storing the fight id means general pays nothing on a repeat of the same fight.
                f.lutas.add(str(o, "luta"));
                f.generaisDia++;
                f.lascas += g;
                f.lascasGanhas += g;
                f.lascasDia += g;
                est.comunidadeLascas += g;
            }
            // The delta may be negative, and carga is clamped at 0.
            case "carga" -> f.carga = Math.max(0, f.carga + lng(o, "delta"));
            case "abate" -> {
                // The victim loses perda (clamped at 0) and a red death is counted. Only for a
                // paid kill does the killer gain ganho and a valid kill, the pair "killer>victim"
                // record that moment, and the victim's paid losses keep only the last 24 h
                // (86,400,000 ms) before agora.
                String k = str(o, "k");
                f.carga = Math.max(0, f.carga - lng(o, "perda"));
                f.mortesVermelha++;
                if (!k.isEmpty() && o.get("paga").getAsBoolean()) {
                    NatalEstado.Ficha killer = est.ficha(k);
                    if (o.has("kn")) killer.nome = str(o, "kn");
                    killer.carga += lng(o, "ganho");
                    killer.abatesValidos++;
                    long agora = lng(o, "agora");
                    est.pares.put(k + ">" + u, agora);
                    f.perdasPagas.add(agora);
                    f.perdasPagas.removeIf(x -> agora - x > 86400_000L);
                }
                // Dishonour is applied whenever a killer exists and the op carries a positive end
                // time, whether or not the kill paid.
                if (!k.isEmpty() && lng(o, "desonra") > 0)
                    est.ficha(k).desonradoAte = lng(o, "desonra");
            }
            // A deposit moves qtd from carried load into crystals, lifetime deposits, and the day
            // and week counters.
            case "deposito" -> {
                long g = lng(o, "qtd");
                f.carga = Math.max(0, f.carga - g);
                f.cristais += g;
                f.cristaisDepositados += g;
                f.cristaisDia += g;
                f.cristaisSemana += g;
            }
            case "coracao" -> {
                // The window start is stored so that coracao refuses any window at or before it.
                est.coracaoUltimo = lng(o, "janela");
                long parte = lng(o, "parte");
                // Each listed participant gets the same share added to carried load.
                for (JsonElement q : o.getAsJsonArray("quem"))
                    est.ficha(q.getAsString()).carga += parte;
            }
            case "presente" -> {
                NatalEstado.Aberto a = GSON.fromJson(o.get("a"), NatalEstado.Aberto.class);
                // A day already in the map is ignored, so the first stored opening wins and
                // nothing pays twice.
                if (f.presentes.containsKey(a.d)) break;
                f.presentes.put(a.d, a);
                // Only regular calendar days feed the rare-streak counter; the king's day
                // (presentesDias + 1) does not.
                if (a.d <= cfg.calendario.presentesDias)
                    f.semRaro = NatalRegras.depoisDe(a.raridade, f.semRaro);
                // Late openings are counted per logical day. The count restarts at 0 when the op's
                // day differs from the stored one.
                if (o.get("atrasado").getAsBoolean()) {
                    long dia = lng(o, "dia");
                    if (f.atrasadosDia != dia) {
                        f.atrasadosDia = dia;
                        f.atrasadosQtd = 0;
                    }
                    f.atrasadosQtd++;
                }
                // Per-item draw counts, passed to NatalRegras.sortear on later openings.
                if (!a.itemId.isEmpty()) f.conteudos.merge(a.itemId, 1, Integer::sum);
                // Lascas convertidas ou sorteadas entram no saldo aqui.
                long lasc = a.convertido
                        + ("lascas".equals(a.itemTipo) ? a.itemQtd : 0)
                        + ("lascas".equals(a.marcoTipo) ? a.marcoQtd : 0);
                f.lascas += lasc;
                f.lascasGanhas += lasc;
                est.comunidadeLascas += lasc;
                // Milestone n sets bit min(62, n), which keeps the shift inside a signed long.
                if (a.marco > 0) f.marcosPresentes |= 1L << Math.min(62, a.marco);
                // Each account is recorded once per IP, and bloqueioPresentes reads this list for
                // its per-IP limit.
                String ip = str(o, "ip");
                if (!ip.isEmpty()) {
                    List<String> cs = est.ipContas.computeIfAbsent(ip, x -> new ArrayList<>());
                    if (!cs.contains(u)) cs.add(u);
                }
                entregas(o);
            }
            case "compra" -> {
                String item = str(o, "item");
                // An item already in the bazar list is ignored, so nothing is charged twice.
                if (f.bazar.contains(item)) break;
                long preco = lng(o, "preco");
                // The price comes off the currency named in the op, clamped at 0.
                if ("cristais".equals(str(o, "moeda"))) f.cristais = Math.max(0, f.cristais - preco);
                else f.lascas = Math.max(0, f.lascas - preco);
                f.bazar.add(item);
                entregas(o);
            }
            case "marcop" -> {
                f.marcosPessoais.add(str(o, "qual"));
                entregas(o);
            }
            case "admin" -> {
                // Unknown field names change nothing, although the ficha still rolls its day from
                // the op.
                long delta = lng(o, "delta");
                switch (str(o, "campo")) {
                    case "lascas" -> f.lascas = Math.max(0, f.lascas + delta);
                    case "cristais" -> f.cristais = Math.max(0, f.cristais + delta);
                    case "carga" -> f.carga = Math.max(0, f.carga + delta);
                }
            }
            case "reset" -> {
                switch (str(o, "parte")) {
                    // Clears gifts and everything derived from them, but leaves the lascas they
                    // already paid.
                    case "presentes" -> {
                        f.presentes.clear();
                        f.semRaro = 0;
                        f.atrasadosQtd = 0;
                        f.conteudos.clear();
                        f.marcosPresentes = 0;
                    }
                    // Removes a single day, taken from the op's "d".
                    case "presente" -> f.presentes.remove(o.get("d").getAsInt());
                    case "pvp" -> {
                        f.carga = 0;
                        f.cristais = 0;
                        f.cristaisDepositados = 0;
                        f.cristaisSemana = 0;
                        f.cristaisDia = 0;
                        f.abatesValidos = 0;
                        f.perdasPagas.clear();
                        f.desonradoAte = 0;
                    }
                    case "vermelha" -> f.vermelhaAceita = false;
                    // "tudo" and any unrecognised part replace the ficha with a fresh one under
                    // the same uuid, keeping only the name.
                    default -> {
                        // "tudo" recria a ficha preservando o nome.
                        NatalEstado.Ficha nova = new NatalEstado.Ficha();
                        nova.nome = f.nome;
                        est.fichas.put(u, nova);
                    }
                }
            }
            case "vermelha" -> f.vermelhaAceita = o.get("v").getAsBoolean();
            case "marca" -> f.marcaDesafio = o.get("v").getAsBoolean();
            // Removes the pending delivery with that id; an unknown id does nothing.
            case "entregue" -> est.entregas.removeIf(e -> e.id.equals(str(o, "id")));
            case "fase" -> {
                // Cada campo só muda se vier na op.
                if (o.has("fase")) est.faseForcada = str(o, "fase");
                // forcarFase, abrirAgora and primeiraNoite all share this type, and each sends
                // only its own field.
                if (o.has("aberto")) est.abertoEm = lng(o, "aberto");
                if (o.has("noite")) est.primeiraNoiteEm = lng(o, "noite");
            }
            // Bits are OR-ed, so reached community milestones accumulate and never clear.
            case "cmarco" -> est.comunidadeMarcos |= lng(o, "bits");
            case "degelar" -> est.degeladoEm = lng(o, "quando");
            case "congelar" -> {
                // Usa as posições gravadas na op, sem recalcular.
                est.rankingCongeladoEm = lng(o, "quando");
                // Both rankings are replaced, not merged.
                est.rankingPvp = new ArrayList<>();
                est.rankingPve = new ArrayList<>();
                for (JsonElement lx : o.getAsJsonArray("pvp"))
                    est.rankingPvp.add(GSON.fromJson(lx, NatalEstado.Posicao.class));
                for (JsonElement lx : o.getAsJsonArray("pve"))
                    est.rankingPve.add(GSON.fromJson(lx, NatalEstado.Posicao.class));
                // Both caches are dropped so the next query returns the frozen lists.
                mem.rankingEm = 0L;
                mem.rankingPveEm = 0L;
            }
            case "agenda" -> {
                String chave = str(o, "chave");
                String valor = str(o, "valor");
                // An empty value removes the key. cfg is rebuilt at once, so later ops in the same
                // replay see the override.
                if (valor.isEmpty()) est.agenda.remove(chave);
                else est.agenda.put(chave, valor);
                aplicarAgenda();
            }
        }
    }

    private void entregas(JsonObject o) {
        // Entrega ids are built from uuid plus day, item or milestone, so re-sending an id already
        // pending adds nothing.
        if (!o.has("entregas")) return;
        for (JsonElement el : o.getAsJsonArray("entregas")) {
            NatalEstado.Entrega e = GSON.fromJson(el, NatalEstado.Entrega.class);
            if (est.entregas.stream().noneMatch(x -> x.id.equals(e.id))) est.entregas.add(e);
        }
    }

    // ---------------------------------------------------------- consultas

    /** Dia lógico no fuso do evento; nunca volta atrás do maior dia já visto. */
    public long dia(long agora) {
        // If the clock or timezone moves back, the logical day stays at the highest day already
        // recorded.
        return Math.max(NatalCalendario.diaEpoch(cfg, agora), est.maiorDia);
    }

    public int semanaTeto(long agora) {
        return NatalCalendario.semanaTeto(cfg, dia(agora));
    }

    public NatalCalendario.Fase fase(long agora) {
        // A forced phase and a manual open time are passed along with the config.
        return NatalCalendario.fase(cfg, agora, est.faseForcada, est.abertoEm);
    }

    public boolean jogavel(long agora) {
        return NatalCalendario.jogavel(fase(agora));
    }

    public double multCristais(long agora) {
        return NatalCalendario.multiplicadorCristais(cfg, agora, est.abertoEm, est.primeiraNoiteEm);
    }

    /**
     * Stamping "dia" and "sem" makes aplicar roll the ficha before this op's counters are added.
     */
    private JsonObject opDia(String t, String u, String n, long agora) {
        JsonObject o = op(t);
        o.addProperty("u", u);
        if (n != null && !n.isEmpty()) o.addProperty("n", n);
        o.addProperty("dia", dia(agora));
        o.addProperty("sem", semanaTeto(agora));
        o.addProperty("em", agora);
        return o;
    }

    public NatalEstado.Ficha ficha(String uuid) {
        // An unknown player gets an unattached blank ficha. Reads see zeros, and writes to it are
        // lost, so changes must go through ops.
        NatalEstado.Ficha f = est.fichas.get(uuid);
        return f != null ? f : new NatalEstado.Ficha();
    }

    // Contadores do dia e da semana valem zero se a ficha ficou para trás.

    long farmBrutoHoje(NatalEstado.Ficha f, long agora) {
        // For example, a ficha last rolled on day 10 reads 0 on day 11, even though farmBrutoDia
        // still holds day 10's value.
        return f.dia < dia(agora) ? 0 : f.farmBrutoDia;
    }

    long farmSemana(NatalEstado.Ficha f, long agora) {
        return f.semana < semanaTeto(agora) ? 0 : f.farmSemana;
    }

    long cristaisHoje(NatalEstado.Ficha f, long agora) {
        return f.dia < dia(agora) ? 0 : f.cristaisDia;
    }

    long cristaisSemana(NatalEstado.Ficha f, long agora) {
        return f.semana < semanaTeto(agora) ? 0 : f.cristaisSemana;
    }

    // ------------------------------------------------------------------ PVE

    public record GanhoPve(long pago, long bruto, String motivo, List<String> diarias) {
    }

    /** Paga lascas por abate de mob; também devolve as diárias concluídas agora. */
    public GanhoPve abatePve(String uuid, String nome, String zona, String rank, boolean marca, long agora) {
        // Checks run in a fixed order: system off, phase, then kill rate. A kill refused for rate
        // is not recorded in the rate window.
        if (!cfg.ativo || !cfg.sistemas.pve) return new GanhoPve(0, 0, "desligado", List.of());
        if (!jogavel(agora)) return new GanhoPve(0, 0, "fase", List.of());
        if (mem.cadenciaCheia(uuid, agora, cfg.pvp.antiAbuso.abatesPorMinutoMax))
            return new GanhoPve(0, 0, "cadencia", List.of());
        NatalConfig.Pve pve = cfg.pve;
        // A zone missing from lascasPorZona pays 0 and is refused, unless the mob is a mini-boss,
        // which pays a fixed amount.
        int base = pve.lascasPorZona.getOrDefault(zona == null ? "" : zona, 0);
        if (base <= 0 && !"mini".equals(rank)) return new GanhoPve(0, 0, "zona", List.of());
        // With an assumed base of 4 and an elite multiplier of 2.5, bruto is 10. A normal mob pays
        // base, and a mini-boss pays miniChefeLascas whatever the zone.
        double bruto = "mini".equals(rank)
                ? pve.miniChefeLascas
                : "elite".equals(rank) ? base * pve.eliteMultiplicador : base;
        // Marca na zona âmbar multiplica as lascas.
        if ("ambar".equals(zona) && marca) bruto *= cfg.pvp.marcaAmbarLascas;
        long b = Math.round(bruto);
        NatalEstado.Ficha f = ficha(uuid);
        // The tiers work on what was already farmed raw today, so pago can fall below b as the day
        // goes on.
        long pago = NatalRegras.pagarDegraus(pve.degraus, farmBrutoHoje(f, agora), b);
        // Assuming a weekly cap of 1000 with 990 already paid this week, a pago of 15 becomes 10.
        // A negative remainder gives 0.
        if (pve.tetoSemana > 0)
            pago = Math.max(0, Math.min(pago, pve.tetoSemana - farmSemana(f, agora)));
        // O bruto é gravado inteiro: os degraus contam sobre ele.
        JsonObject op = opDia("pve", uuid, nome, agora);
        op.addProperty("bruto", b);
        op.addProperty("pago", pago);
        op.addProperty("rank", rank == null ? "normal" : rank);
        // Non-critical, so the kill is applied even when the journal write fails.
        registrar(op, false);
        // Run after the op is applied so that the new counters count. Newly paid task ids come
        // back to the caller.
        List<String> feitas = diarias(uuid, nome, agora);
        marcosPessoais(uuid, nome, agora);
        // motivo is "teto" whenever tiers or the weekly cap cut the payment.
        return new GanhoPve(pago, b, pago < b ? "teto" : "", feitas);
    }

    /** Se já passaram abates suficientes desde o último mini chefe. */
    public boolean miniChefeDevido(String uuid) {
        // A zero or negative interval turns the mini-boss off.
        return cfg.pve.miniChefeACada > 0 && ficha(uuid).desdeMiniChefe >= cfg.pve.miniChefeACada;
    }

    /** Progresso dentro do dia lógico. */
    public long progresso(NatalEstado.Ficha f, NatalConfig.Diaria d, long agora) {
        // A ficha still on an earlier day reports no progress.
        if (f.dia < dia(agora)) return 0;
        return switch (d.tipo) {
            case "abates" -> f.abatesDia;
            case "elites" -> f.elitesDia;
            case "general" -> f.generaisDia;
            case "lascas" -> f.lascasDia;
            case "cristais" -> f.cristaisDia;
            default -> 0L;
        };
    }

    /** Devolve os ids que acabaram de pagar, para o chamador dar o parabéns. */
    public List<String> diarias(String uuid, String nome, long agora) {
        List<String> pagas = new ArrayList<>();
        NatalEstado.Ficha f = ficha(uuid);
        List<NatalConfig.Diaria> lista = cfg.pve.diarias;
        // As pagas ficam numa máscara de bits num int: no máximo 30 diárias.
        for (int i = 0; i < lista.size() && i < 30; i++) {
            NatalConfig.Diaria d = lista.get(i);
            if (f.dia < dia(agora)) continue;
            if ((f.diariasPagas & (1 << i)) != 0) continue;
            // Each task whose target is met and whose bit is clear pays once, through its own op;
            // that op sets the bit, so the next call skips it.
            if (progresso(f, d, agora) < d.alvo) continue;
            JsonObject op = opDia("diaria", uuid, nome, agora);
            op.addProperty("i", i);
            op.addProperty("lascas", d.lascas);
            registrar(op, false);
            pagas.add(d.id);
        }
        return pagas;

    }

    public long general(String uuid, String nome, String luta, String medalha, long agora) {
        if (!cfg.ativo || !cfg.sistemas.pve || !jogavel(agora)) return 0;
        NatalEstado.Ficha f = ficha(uuid);
        // Uma vez por luta, e com limite de pagamentos por dia.
        if (f.lutas.contains(luta)) return 0;
        if ((f.dia < dia(agora) ? 0 : f.generaisDia) >= cfg.pve.generais.pagosPorDia) return 0;
        // A missing or unconfigured medal pays nothing.
        int g = cfg.pve.generais.medalhas.getOrDefault(medalha == null ? "" : medalha, 0);
        if (g <= 0) return 0;
        JsonObject op = opDia("general", uuid, nome, agora);
        op.addProperty("luta", luta);
        op.addProperty("medalha", medalha);
        op.addProperty("lascas", g);
        registrar(op, false);
        // Daily tasks and personal milestones are checked after the payment; their results are not
        // returned here.
        diarias(uuid, nome, agora);
        marcosPessoais(uuid, nome, agora);
        return g;
    }

    // ------------------------------------------------------------------ Veio

    /** Cristais colhidos do veio, ou 0 se desligado ou em recarga. */
    public long veio(String uuid, String nome, String veio, long agora) {
        if (!cfg.ativo || !cfg.sistemas.pvp || !jogavel(agora)) return 0;
        NatalConfig.Veio v = cfg.pvp.veio;
        // Two cooldowns hold in memory only: one per player and one per vein id. A restart clears
        // both.
        Long livre = mem.veioJogador.get(uuid);
        Long vivo = mem.veioGlobal.get(veio);
        if (livre != null && agora < livre) return 0;
        if (vivo != null && agora < vivo) return 0;
        // Crystals are scaled by the current multiplier and rounded. A result at or below 0 pays
        // nothing and starts no cooldown.
        long cristais = Math.round(v.cristais * multCristais(agora));
        if (cristais <= 0) return 0;
        // Both cooldowns start only after a successful harvest.
        mem.veioJogador.put(uuid, agora + v.recargaJogadorSegundos * 1000L);
        mem.veioGlobal.put(veio, agora + v.recargaVeioSegundos * 1000L);
        // O que se colhe vira carga.
        carga(uuid, nome, cristais, "veio:" + veio, agora);
        return cristais;
    }

    /** Milissegundos até o jogador poder colher de novo. 0 se já pode. */
    public long recargaVeio(String uuid, long agora) {
        Long livre = mem.veioJogador.get(uuid);
        return livre == null ? 0 : Math.max(0, livre - agora);
    }

    /** 0 pode, 1 desligado, 2 recarga do jogador, 3 recarga do veio. */
    public int podeColherVeio(String uuid, String veio, long agora) {
        // Returns the first blocking reason in this order: off, player cooldown, vein cooldown,
        // zero yield.
        if (!cfg.ativo || !cfg.sistemas.pvp || !jogavel(agora)) return 1;
        Long livre = mem.veioJogador.get(uuid);
        Long vivo = mem.veioGlobal.get(veio);
        if (livre != null && agora < livre) return 2;
        if (vivo != null && agora < vivo) return 3;
        // Sem cristais por veio conta como desligado.
        if (cristaisPorVeio(agora) <= 0) return 1;
        return 0;
    }

    /** Quando o veio fica pronto. 0 se já está. */
    public long veioProntoEm(String veio, long agora) {
        Long vivo = mem.veioGlobal.get(veio);
        // A past or missing time reads as 0.
        return vivo != null && vivo > agora ? vivo : 0;
    }

    /** Quando a recarga do jogador acaba. 0 se já acabou. */
    public long veioJogadorProntoEm(String uuid, long agora) {
        Long livre = mem.veioJogador.get(uuid);
        return livre != null && livre > agora ? livre : 0;
    }

    public long cristaisPorVeio(long agora) {
        return Math.round(cfg.pvp.veio.cristais * multCristais(agora));
    }

    /**
     * Every change to carried load from harvests, floor piles and dropping goes through this op,
     * with the reason kept in "motivo".
     */
    void carga(String uuid, String nome, long delta, String motivo, long agora) {
        JsonObject op = opDia("carga", uuid, nome, agora);
        op.addProperty("delta", delta);
        op.addProperty("motivo", motivo);
        registrar(op, false);
    }

    // ---------------------------------------------------------------- abates

    public record ResultadoAbate(NatalRegras.Veredito veredito, long perda, long ganho, long chao) {
    }

    /** Morte na zona vermelha: a vítima perde parte da carga, dividida entre matador e chão. */
    public ResultadoAbate apagouNaVermelha(NatalRegras.Abate r, String nomeKiller, String nomeMorto) {
        NatalEstado.Ficha vitima = ficha(r.vitima());
        // The loss is worked out from the victim's carried load before anything changes.
        long perda = NatalRegras.perda(vitima.carga, cfg.pvp.perda);
        // A missing or empty killer, or a death by one's own hand, counts as no killer.
        boolean houveKiller = r.matador() != null && !r.matador().isEmpty() && !r.matador().equals(r.vitima());
        long ganho = 0;
        NatalRegras.Veredito od;
        long chao;
        if (!houveKiller) {
            od = new NatalRegras.Veredito("sem_matador", false, false);
            // With no killer the whole loss goes to the floor.
            chao = perda;
        } else {
            // d[0] is the killer's share and d[1] the floor's share of the loss.
            long[] d = NatalRegras.dividirPerda(perda, cfg.pvp.matadorFracaoDaPerda);
            // The verdict sees the last paid kill of this killer on this victim, the victim's paid
            // losses in the last day, and the killer's kills in the last minute.
            od = NatalRegras.avaliar(r, cfg.pvp.antiAbuso,
                    est.pares.get(r.matador() + ">" + r.vitima()),
                    vitima.perdasPagas, mem.abatesPvpUltimoMinuto(r.matador(), r.agora()));
            // The killer's gain is computed from base, underdog bonus, crystal multiplier and
            // share, so it can differ from d[0]. It stays 0 when the kill does not pay.
            if (od.paga()) ganho = NatalRegras.ganhoAbate(cfg.pvp.abateBase,
                    od.zebra(), cfg.pvp.antiAbuso.bonusZebra, multCristais(r.agora()), d[0]);
            // The floor share is d[1] whether or not the kill pays.
            chao = d[1];
            // The kill is added to the rate window only after evaluation, so it does not count
            // against itself.
            mem.abatePvp(r.matador(), r.agora());
        }
        JsonObject op = opDia("abate", r.vitima(), nomeMorto, r.agora());
        op.addProperty("k", houveKiller ? r.matador() : "");
        if (houveKiller && nomeKiller != null) op.addProperty("kn", nomeKiller);
        op.addProperty("perda", perda);
        op.addProperty("ganho", ganho);
        op.addProperty("chao", chao);
        op.addProperty("paga", od.paga());
        op.addProperty("motivo", od.motivo());
        op.addProperty("zebra", od.zebra());
        // Dishonour lasts desonradoMinutos from the kill; 0 means none.
        op.addProperty("desonra", od.desonra()
                ? r.agora() + cfg.pvp.antiAbuso.desonradoMinutos * 60_000L : 0L);
        // aplicar uses this time for the pair record and the 24 h window of paid losses.
        op.addProperty("agora", r.agora());
        registrar(op, false);
        return new ResultadoAbate(od, perda, ganho, chao);
    }

    /** Zera a carga. Retorna quanto largou. */
    public long largarCarga(String uuid, String nome, long agora) {
        long g = ficha(uuid).carga;
        // An op is written only when there is load. The amount is returned either way.
        if (g > 0) carga(uuid, nome, -g, "largou", agora);
        return g;
    }

    public long pegarPilha(String uuid, String nome, Memoria.Pilha pilha, long agora) {
        // Expired, empty or null piles give nothing.
        if (pilha == null || pilha.qtd <= 0 || agora > pilha.ate) return 0;
        // Pilha has no equals, so removal is by identity. If another player already took this
        // pile, removal fails and nothing is paid.
        if (!mem.pilhas.remove(pilha)) return 0;
        carga(uuid, nome, pilha.qtd, "chao", agora);
        return pilha.qtd;
    }

    // --------------------------------------------------------------- depósito

    public long podeDepositar(String uuid, long agora) {
        NatalEstado.Ficha f = ficha(uuid);
        // The deposit size is limited by carried load and by how much of the daily and weekly caps
        // is left.
        return NatalRegras.deposito(f.carga, cristaisHoje(f, agora), cristaisSemana(f, agora),
                cfg.pvp.tetoDia, cfg.pvp.tetoSemana);
    }

    /** Quantidade depositada, ou 0. */
    public long depositar(String uuid, String nome, String fog, long agora) {
        if (!cfg.ativo || !cfg.sistemas.pvp) return 0;
        long g = podeDepositar(uuid, agora);
        if (g <= 0) return 0;
        JsonObject op = opDia("deposito", uuid, nome, agora);
        op.addProperty("qtd", g);
        // The fire id is kept in the op for the record only; aplicar does not read it.
        op.addProperty("fog", fog);
        registrar(op, false);
        return g;
    }

    public long coracao(List<String> janela, long proxima, long agora) {
        // A window at or before the last paid one is refused, so each window pays at most once.
        if (janela == null || janela.isEmpty() || proxima <= est.coracaoUltimo) return 0;
        // The share comes from the participant count, the total and the per-player minimum, then
        // is scaled by the crystal multiplier and rounded.
        long parte = Math.round(NatalRegras.coracaoParte(janela.size(),
                cfg.pvp.coracao.total, cfg.pvp.coracao.minimoCada) * multCristais(agora));
        JsonObject op = op("coracao");
        op.addProperty("janela", proxima);
        op.addProperty("parte", parte);
        JsonArray q = new JsonArray();
        for (String u : janela) q.add(u);
        op.add("quem", q);
        op.addProperty("em", agora);
        registrar(op, false);
        return parte;
    }

    public long coracaoUltimo() {
        return est.coracaoUltimo;
    }

    // --------------------------------------------------------- consentimentos

    public void aceitarVermelha(String uuid, String nome, boolean v) {
        // An op is written only when the flag actually changes.
        if (ficha(uuid).vermelhaAceita == v) return;
        JsonObject op = op("vermelha");
        op.addProperty("u", uuid);
        if (nome != null) op.addProperty("n", nome);
        op.addProperty("v", v);
        registrar(op, false);
    }

    public void marca(String uuid, String nome, boolean v) {
        // An op is written only when the flag actually changes.
        if (ficha(uuid).marcaDesafio == v) return;
        JsonObject op = op("marca");
        op.addProperty("u", uuid);
        if (nome != null) op.addProperty("n", nome);
        op.addProperty("v", v);
        registrar(op, false);
    }

    // -------------------------------------------------------------- presentes

    public record ResultadoPresente(boolean ok, String erro, boolean repetido, NatalEstado.Aberto aberto) {
    }

    /** O dia do calendário de presentes para hoje. */
    public int hojePresente(long agora) {
        return NatalCalendario.diaPresente(cfg, dia(agora));
    }

    /** "" se pode abrir; senão o motivo. */
    String bloqueioPresentes(String uuid, String ip, long agora) {
        // Reasons are checked in order: system off, phase off, before the start, after the end,
        // then the IP limit.
        if (!cfg.ativo || !cfg.sistemas.presentes) return "desligado";
        NatalCalendario.Fase fase = fase(agora);
        if (fase == NatalCalendario.Fase.DESLIGADO) return "desligado";
        if (fase == NatalCalendario.Fase.ANTES) return "antes";
        if (fase == NatalCalendario.Fase.FIM) return "fim";
        // With an assumed limit of 2, a third account from an IP that already has two is blocked.
        // The accounts already listed keep access.
        if (ip != null && !ip.isEmpty() && cfg.presentes.limitePorIp > 0) {
            List<String> contas = est.ipContas.getOrDefault(ip, List.of());
            if (!contas.contains(uuid) && contas.size() >= cfg.presentes.limitePorIp) return "ip";
        }
        return "";
    }

    /** "aberto", "hoje", "atrasado", "atrasado_espera" ou "trancado". */
    public String estadoPresente(String uuid, int d, long agora) {
        NatalEstado.Ficha f = ficha(uuid);
        // An opened day always reads "aberto", even if it would otherwise be locked.
        if (f.presentes.containsKey(d)) return "aberto";
        int hoje = hojePresente(agora);
        // Future days, and days whose release time has not come, stay locked.
        if (d > hoje || agora < NatalCalendario.liberaPresente(cfg, d, est.abertoEm)) return "trancado";
        if (d == hoje) return "hoje";
        long dia = dia(agora);
        // The late quota counts only openings on the current logical day.
        int usados = f.atrasadosDia == dia ? f.atrasadosQtd : 0;
        return usados < cfg.presentes.atrasadosPorDia ? "atrasado" : "atrasado_espera";
    }

    /** Raridade determinística do dia, a mesma que a abertura usa. */
    public NatalRegras.Raridade raridadeVisivel(String uuid, int d) {
        // The calendar index d - 1 is clamped into range. The shine roll depends only on seed,
        // player and day, so the preview matches what the opening gets while semRaro stays the
        // same.
        return NatalRegras.raridade(
                cfg.presentes.calendario.get(Math.max(0, Math.min(cfg.presentes.calendario.size() - 1, d - 1))),
                NatalRegras.brilho(est.semente, uuid, d, cfg.presentes.chanceSubir),
                ficha(uuid).semRaro, cfg.presentes.protecaoSeguidos);
    }

    public ResultadoPresente abrirPresente(String uuid, String nome, String ip, int d, long agora, Random rng) {
        NatalEstado.Ficha f = ficha(uuid);
        // O dia seguinte ao último é o presente do rei.
        if (d == diaDoRei()) return abrirRei(uuid, nome, ip, agora, rng);
        if (d < 1 || d > cfg.calendario.presentesDias) return new ResultadoPresente(false, "invalido", false, null);
        NatalEstado.Aberto aberto0 = f.presentes.get(d);
        // A second opening returns the stored result with repetido = true instead of an error.
        if (aberto0 != null) return new ResultadoPresente(true, "", true, aberto0);
        String bloqueio = bloqueioPresentes(uuid, ip, agora);
        if (!bloqueio.isEmpty()) return new ResultadoPresente(false, bloqueio, false, null);
        String estado = estadoPresente(uuid, d, agora);
        // Locked days and an exhausted late quota each map to their own error.
        if ("trancado".equals(estado)) return new ResultadoPresente(false, "futuro", false, null);
        if ("atrasado_espera".equals(estado)) return new ResultadoPresente(false, "cota", false, null);

        NatalRegras.Raridade r = raridadeVisivel(uuid, d);
        NatalEstado.Aberto a = new NatalEstado.Aberto();
        a.d = d;
        a.base = r.base();
        a.raridade = r.fim();
        a.brilho = r.brilho();
        a.protecao = r.protecao();
        a.em = agora;
        // The count includes every opened day in the map; milestones compare against it.
        a.abertos = f.presentes.size() + 1;

        // Owned cosmetics and titles are taken out of the rarity's table first. A null draw means
        // nothing was left to give, and it converts into lascas for that rarity.
        NatalConfig.Conteudo sorteado = NatalRegras.sortear(
                filtrarJaTem(uuid, cfg.presentes.tabelas.get(r.fim())), f.conteudos, rng);
        JsonArray entregas = new JsonArray();
        if (sorteado == null) {
            a.convertido = cfg.presentes.repetidoLascas.getOrDefault(r.fim(), 0);
        } else {
            a.itemId = sorteado.id;
            a.itemTipo = sorteado.tipo;
            a.itemRef = sorteado.ref == null ? "" : sorteado.ref;
            // With no configured name, the name falls back to a key built from the content id.
            a.itemNome = sorteado.nome == null || sorteado.nome.isEmpty() ? "natal.premio." + sorteado.id : sorteado.nome;
            a.itemQtd = NatalRegras.quantidade(sorteado, rng);
            // Non-lascas rewards become pending deliveries; lascas are credited by aplicar
            // instead.
            if (!"lascas".equals(sorteado.tipo))
                entregas.add(entrega("natal_p_" + uuid + "_" + d, uuid, nome,
                        sorteado.tipo, a.itemRef, a.itemQtd, agora));
        }
        for (NatalConfig.Marco m : cfg.presentes.marcos) {
            // A milestone fires only when the new count equals n and its bit is not set yet. If
            // several match, the last one wins.
            if (m.n != a.abertos || (f.marcosPresentes & (1L << Math.min(62, m.n))) != 0) continue;
            if (m.premio == null) continue;
            a.marco = m.n;
            a.marcoId = m.premio.id;
            a.marcoTipo = m.premio.tipo;
            a.marcoRef = m.premio.ref == null ? "" : m.premio.ref;
            a.marcoNome = m.premio.nome == null ? "" : m.premio.nome;
            a.marcoQtd = m.premio.qtd;
            if (!"lascas".equals(m.premio.tipo))
                entregas.add(entrega("natal_m_" + uuid + "_" + m.n, uuid, nome,
                        m.premio.tipo, a.marcoRef, a.marcoQtd, agora));
        }

        JsonObject op = opDia("presente", uuid, nome, agora);
        op.addProperty("ip", ip == null ? "" : ip);
        op.addProperty("atrasado", "atrasado".equals(estado));
        op.add("a", GSON.toJsonTree(a));
        op.add("entregas", entregas);
        // Critical: on a write failure nothing is applied and no result is returned.
        if (!registrar(op, true)) return new ResultadoPresente(false, "falha", false, null);
        // Returns what aplicar stored for the day, falling back to a.
        NatalEstado.Aberto carimbado = ficha(uuid).presentes.getOrDefault(d, a);
        return new ResultadoPresente(true, "", false, carimbado);
    }

    public int diaDoRei() {
        // The king's gift takes the day after the last calendar day.
        return cfg.calendario.presentesDias + 1;
    }

    /** Degelado por comando ou pela data do config. */
    public boolean degelado(long agora) {
        // A command thaw counts from its recorded time; otherwise the configured date applies.
        if (est.degeladoEm > 0 && agora >= est.degeladoEm) return true;
        long ms = cfg.ms(cfg.calendario.degelo);
        return ms > 0 && agora >= ms;
    }

    public boolean degelar(long quando, String quem) {
        // Only an earlier time replaces an existing thaw. For example, a stored 1000 and a request
        // for 1200 gives false with no op.
        if (est.degeladoEm > 0 && est.degeladoEm <= quando) return false;
        JsonObject op = op("degelar");
        op.addProperty("quando", quando);
        op.addProperty("quem", quem == null ? "" : quem);
        // "em" is set to the thaw time itself, not the clock.
        op.addProperty("em", quando);
        return registrar(op, true);
    }

    /** Quando o presente do rei libera; 0 se desligado. */
    public long liberaRei() {
        NatalConfig.Rei rei = cfg.presentes.rei;
        if (rei == null || !rei.ativo) return 0;
        long l = cfg.ms(rei.libera);
        // A configured release date takes precedence.
        if (l > 0) return l;
        // Sem data própria, usa o degelo mais cedo.
        long fim = cfg.ms(cfg.calendario.degelo);
        // Without a release date, the earlier of the configured and commanded thaw is used. It is
        // 0 if neither exists.
        if (est.degeladoEm > 0) fim = fim > 0 ? Math.min(fim, est.degeladoEm) : est.degeladoEm;
        return fim;
    }

    /** "desligado" | "aberto" | "trancado" | "sem_direito" | "pode". */
    public String estadoRei(String uuid, long agora) {
        NatalConfig.Rei rei = cfg.presentes.rei;
        if (rei == null || !rei.ativo) return "desligado";
        NatalEstado.Ficha f = ficha(uuid);
        if (f.presentes.containsKey(diaDoRei())) return "aberto";
        long libera = liberaRei();
        // A missing release time keeps the gift locked.
        if (libera <= 0 || agora < libera) return "trancado";
        int abertos = 0;
        // Only regular days count toward the minimum; the king's own day does not.
        for (int d : f.presentes.keySet())
            if (d <= cfg.calendario.presentesDias) abertos++;
        if (abertos < Math.max(0, rei.minimoAbertos)) return "sem_direito";
        return "pode";
    }

    ResultadoPresente abrirRei(String uuid, String nome, String ip, long agora, Random rng) {
        int d = diaDoRei();
        NatalEstado.Aberto salvo = ficha(uuid).presentes.get(d);
        if (salvo != null) return new ResultadoPresente(true, "", true, salvo);
        String estado = estadoRei(uuid, agora);
        // Checks run in this order: disabled, general gift block, locked, not entitled.
        if ("desligado".equals(estado)) return new ResultadoPresente(false, "invalido", false, null);
        String bloqueio = bloqueioPresentes(uuid, ip, agora);
        if (!bloqueio.isEmpty()) return new ResultadoPresente(false, bloqueio, false, null);
        if ("trancado".equals(estado)) return new ResultadoPresente(false, "futuro", false, null);
        if ("sem_direito".equals(estado)) return new ResultadoPresente(false, "sem_direito", false, null);

        NatalConfig.Rei rei = cfg.presentes.rei;
        NatalEstado.Ficha f = ficha(uuid);
        NatalEstado.Aberto a = new NatalEstado.Aberto();
        a.d = d;
        a.base = rei.raridade;
        a.raridade = rei.raridade;
        a.em = agora;
        a.abertos = f.presentes.size() + 1;

        NatalConfig.Conteudo sorteado = NatalRegras.sortear(
                filtrarJaTem(uuid, rei.tabela), f.conteudos, rng);
        JsonArray entregas = new JsonArray();
        if (sorteado == null) {
            // An empty draw converts using the "lendario" amount.
            a.convertido = cfg.presentes.repetidoLascas.getOrDefault("lendario", 0);
        } else {
            a.itemId = sorteado.id;
            a.itemTipo = sorteado.tipo;
            a.itemRef = sorteado.ref == null ? "" : sorteado.ref;
            a.itemNome = sorteado.nome == null || sorteado.nome.isEmpty()
                    ? "natal.premio." + sorteado.id : sorteado.nome;
            a.itemQtd = NatalRegras.quantidade(sorteado, rng);
            if (!"lascas".equals(sorteado.tipo))
                entregas.add(entrega("natal_p_" + uuid + "_" + d, uuid, nome,
                        sorteado.tipo, a.itemRef, a.itemQtd, agora));
        }

        JsonObject op = opDia("presente", uuid, nome, agora);
        op.addProperty("ip", ip == null ? "" : ip);
        // The king's gift never uses the late quota.
        op.addProperty("atrasado", false);
        op.add("a", GSON.toJsonTree(a));
        op.add("entregas", entregas);
        if (!registrar(op, true)) return new ResultadoPresente(false, "falha", false, null);
        NatalEstado.Aberto carimbado = ficha(uuid).presentes.getOrDefault(d, a);
        return new ResultadoPresente(true, "", false, carimbado);
    }

    /** O presente já aberto, sem sortear de novo. */
    public ResultadoPresente verPresente(String uuid, int d) {
        // Reads what is stored and never draws again.
        NatalEstado.Aberto a = ficha(uuid).presentes.get(d);
        return a == null ? new ResultadoPresente(false, "nao_aberto", false, null)
                : new ResultadoPresente(true, "", true, a);
    }

    /** Tira da tabela cosméticos e títulos que o jogador já tem. */
    List<NatalConfig.Conteudo> filtrarJaTem(String uuid, List<NatalConfig.Conteudo> tab) {
        // A missing table gives an empty list, so the draw returns null and the gift converts to
        // lascas.
        if (tab == null) return List.of();
        List<NatalConfig.Conteudo> por = new ArrayList<>(tab.size());
        for (NatalConfig.Conteudo c : tab) {
            boolean inteiro = "cosmetico".equals(c.tipo) || "titulo".equals(c.tipo);
            // Only cosmetics and titles with a non-empty ref are checked against jaTem; everything
            // else stays in.
            if (inteiro && c.ref != null && !c.ref.isEmpty() && jaTem.test(uuid, c.ref)) continue;
            por.add(c);
        }
        return por;
    }

    /** Monta uma entrega pendente. */
    static JsonElement entrega(String id, String uuid, String nome, String tipo, String ref, long qtd, long em) {
        // Null name and ref become "", so the stored delivery always has strings.
        return GSON.toJsonTree(new NatalEstado.Entrega(id, uuid, nome == null ? "" : nome, tipo,
                ref == null ? "" : ref, qtd, em));
    }

    // ----------------------------------------------------------------- bazar

    public record ResultadoCompra(boolean ok, String erro, boolean jaTinha) {
    }

    public NatalConfig.ItemBazar item(String id) {
        // Linear search by id; an unknown id returns null.
        for (NatalConfig.ItemBazar i : cfg.bazar.itens) if (i.id.equals(id)) return i;
        return null;
    }

    public ResultadoCompra comprar(String uuid, String nome, String idItem, long agora) {
        if (!cfg.ativo || !cfg.sistemas.bazar) return new ResultadoCompra(false, "desligado", false);
        // Besides the playable phases, the shop also opens in ENCERRAMENTO.
        NatalCalendario.Fase fase = fase(agora);
        // Fora das fases jogáveis, a loja só abre no encerramento.
        if (!NatalCalendario.jogavel(fase)
                && fase != NatalCalendario.Fase.ENCERRAMENTO)
            return new ResultadoCompra(false, "desligado", false);
        NatalConfig.ItemBazar item = item(idItem);
        if (item == null) return new ResultadoCompra(false, "invalido", false);
        NatalEstado.Ficha f = ficha(uuid);
        // An item already bought reports success with jaTinha and charges nothing.
        if (f.bazar.contains(idItem)) return new ResultadoCompra(true, "", true);
        // Items unlock by calendar week, from NatalCalendario.semana rather than semanaTeto.
        if (NatalCalendario.semana(cfg, agora) < item.semana)
            return new ResultadoCompra(false, "trancado", false);
        // Cosmético ou título que o jogador já tem conta como já comprado.
        boolean inteiro = "cosmetico".equals(item.tipo) || "titulo".equals(item.tipo);
        // An owned cosmetic or title also reports success with jaTinha; no charge and no bazar
        // entry are recorded.
        if (inteiro && jaTem.test(uuid, item.ref)) return new ResultadoCompra(true, "", true);
        long saldo = "cristais".equals(item.moeda) ? f.cristais : f.lascas;
        if (saldo < item.preco) return new ResultadoCompra(false, "saldo", false);
        JsonObject op = opDia("compra", uuid, nome, agora);
        op.addProperty("item", idItem);
        op.addProperty("moeda", item.moeda);
        op.addProperty("preco", item.preco);
        JsonArray e = new JsonArray();
        // Delivery quantity is at least 1, even when the item's qtd is 0 or below.
        e.add(entrega("natal_b_" + uuid + "_" + idItem, uuid, nome, item.tipo, item.ref,
                Math.max(1L, item.qtd), agora));
        op.add("entregas", e);
        // Critical: on a write failure no charge and no delivery are recorded.
        if (!registrar(op, true)) return new ResultadoCompra(false, "falha", false);
        return new ResultadoCompra(true, "", false);
    }

    // ------------------------------------------------------------ marcos pessoais

    public List<String> marcosPessoais(String uuid, String nome, long agora) {
        List<String> dados = new ArrayList<>();
        NatalEstado.Ficha f = ficha(uuid);
        NatalConfig.Comunidade c = cfg.comunidade;
        // The lantern goes to any player whose lifetime lascas reach the threshold; a threshold of
        // 0 turns it off.
        if (c.marcoLanterna > 0
                && f.lascasGanhas >= c.marcoLanterna && !f.marcosPessoais.contains("lanterna")) {
            marcoP(uuid, nome, "lanterna", c.premioLanterna, agora);
            dados.add("lanterna");
        }
        // The crown needs the community goal met and the player's own lifetime lascas at or above
        // the minimum contribution.
        if (cfg.sistemas.comunidade && c.meta > 0
                && est.comunidadeLascas >= c.meta
                && f.lascasGanhas >= c.contribuicaoMinima
                && !f.marcosPessoais.contains("coroa_estrela")) {
            marcoP(uuid, nome, "coroa_estrela", c.premioCoroa, agora);
            dados.add("coroa_estrela");
        }
        return dados;
    }

    private void marcoP(String uuid, String nome, String qual, List<NatalConfig.Conteudo> premio, long now) {
        JsonObject op = opDia("marcop", uuid, nome, now);
        op.addProperty("qual", qual);
        JsonArray e = new JsonArray();
        int i = 0;
        // Each reward line gets an id built from milestone, index and player, so deliveries stay
        // distinct and dedupe on replay.
        for (NatalConfig.Conteudo p : premio)
            e.add(entrega("natal_mp_" + qual + "_" + (i++) + "_" + uuid, uuid, nome,
                    p.tipo, p.ref, p.qtd, now));
        op.add("entregas", e);
        // If this critical write fails, the milestone is not recorded and the next check offers it
        // again.
        registrar(op, true);
    }

    // -------------------------------------------------------------- comunidade

    public List<Integer> marcosComunidade(long agora) {
        List<Integer> d = new ArrayList<>();
        if (!cfg.sistemas.comunidade || cfg.comunidade.meta <= 0) return d;
        // Progress is the fraction of the goal. The 1e-9 tolerance lets an exact hit pass despite
        // rounding: with a goal of 1000 and 500 gathered, the 0.5 milestone is reached.
        double f = (double) est.comunidadeLascas / cfg.comunidade.meta;
        long bits = 0;
        // Um bit por marco no long: no máximo 60 marcos.
        for (int i = 0; i < cfg.comunidade.marcos.size() && i < 60; i++) {
            if (f + 1e-9 >= cfg.comunidade.marcos.get(i) && (est.comunidadeMarcos & (1L << i)) == 0) {
                bits |= 1L << i;
                d.add(i);
            }
        }
        // All newly reached milestones are recorded in one op, and only their indices are
        // returned.
        if (bits != 0) {
            JsonObject op = op("cmarco");
            op.addProperty("bits", bits);
            op.addProperty("em", agora);
            registrar(op, false);
        }
        return d;
    }

    // ------------------------------------------------------------------ admin

    public boolean admin(String uuid, String nome, String campo, long delta, String quem, long agora) {
        JsonObject op = opDia("admin", uuid, nome, agora);
        op.addProperty("campo", campo);
        op.addProperty("delta", delta);
        op.addProperty("quem", quem == null ? "" : quem);
        // Critical: returns false and changes nothing on a disk failure.
        return registrar(op, true);
    }

    public boolean resetar(String uuid, String parte, int d, String quem, long agora) {
        JsonObject op = op("reset");
        op.addProperty("u", uuid);
        // A null part becomes "tudo". d is read only by the single-gift reset.
        op.addProperty("parte", parte == null ? "tudo" : parte);
        op.addProperty("d", d);
        op.addProperty("quem", quem == null ? "" : quem);
        op.addProperty("em", agora);
        return registrar(op, true);
    }

    public boolean forcarFase(String fase, String quem, long agora) {
        JsonObject op = op("fase");
        // An empty phase clears the forced phase.
        op.addProperty("fase", fase == null ? "" : fase);
        op.addProperty("quem", quem == null ? "" : quem);
        op.addProperty("em", agora);
        return registrar(op, true);
    }

    /** Só registra se o evento ainda não foi aberto até este instante. */
    public boolean abrirAgora(long agora, String quem) {
        // A stored open time at or before now refuses the call; a stored time still in the future
        // can be moved earlier.
        if (est.abertoEm > 0 && est.abertoEm <= agora) return false;
        JsonObject op = op("fase");
        op.addProperty("aberto", agora);
        op.addProperty("quem", quem == null ? "" : quem);
        op.addProperty("em", agora);
        return registrar(op, true);
    }

    public boolean primeiraNoite(long de, String quem) {
        JsonObject op = op("fase");
        op.addProperty("noite", de);
        op.addProperty("quem", quem == null ? "" : quem);
        // No "em" is set, so registrar stamps the clock time.
        return registrar(op, true);
    }

    public List<NatalEstado.Entrega> entregasDe(String uuid) {
        List<NatalEstado.Entrega> d = new ArrayList<>();
        // Only pending deliveries are returned; entregue removes them once they are handed over.
        for (NatalEstado.Entrega e : est.entregas) if (e.uuid.equals(uuid)) d.add(e);
        return d;
    }

    public void entregue(String id) {
        JsonObject op = op("entregue");
        op.addProperty("id", id);
        // Non-critical: the removal is applied even when the write fails.
        registrar(op, false);
    }

    // --------------------------------------------------------------- ranking

    /** Uma linha do ranking. */
    public record Linha(String uuid, String nome, long pontos, long cristais, long abates, long lascas) {
        /** Sem lascas. */
        public Linha(String uuid, String nome, long pontos, long cristais, long abates) {
            // Lascas default to 0 for PVP lines.
            this(uuid, nome, pontos, cristais, abates, 0);
        }
    }

    /** Vale para o PVP e o PVE juntos. */
    public boolean rankingCongelado(long agora) {
        // Querying may freeze the rankings as a side effect.
        congelarSePreciso(agora);
        return est.rankingCongeladoEm > 0;
    }

    /** Depois do fechamento, a primeira consulta congela os dois rankings. */
    void congelarSePreciso(long agora) {
        // Freezes once, at the first query after the configured close time. An unset close time
        // never freezes.
        if (est.rankingCongeladoEm > 0) return;
        long fecha = cfg.ms(cfg.calendario.rankingFecha);
        if (fecha <= 0 || agora < fecha) return;
        JsonObject op = op("congelar");
        // The op records the configured close time, while the lines come from the live ranking at
        // the moment of the query.
        op.addProperty("quando", fecha);
        JsonArray pvp = new JsonArray();
        JsonArray pve = new JsonArray();
        for (Linha l : rankingVivo(false)) pvp.add(GSON.toJsonTree(pos(l)));
        for (Linha l : rankingVivo(true)) pve.add(GSON.toJsonTree(pos(l)));
        op.add("pvp", pvp);
        op.add("pve", pve);
        op.addProperty("em", agora);
        // If this critical write fails, nothing is frozen and the next query tries again.
        registrar(op, true);
    }

    static NatalEstado.Posicao pos(Linha l) {
        NatalEstado.Posicao p = new NatalEstado.Posicao();
        p.uuid = l.uuid();
        p.nome = l.nome();
        p.pontos = l.pontos();
        p.cristais = l.cristais();
        p.abates = l.abates();
        p.lascas = l.lascas();
        return p;
    }

    static List<Linha> linhas(List<NatalEstado.Posicao> d) {
        List<Linha> out = new ArrayList<>();
        for (NatalEstado.Posicao p : d)
            out.add(new Linha(p.uuid, p.nome, p.pontos, p.cristais, p.abates, p.lascas));
        return out;
    }

    /** O ranking calculado agora: maior pontuação, depois nome; no máximo 500 linhas. */
    List<Linha> rankingVivo(boolean pve) {
        List<Linha> d = new ArrayList<>();
        for (var en : est.fichas.entrySet()) {
            NatalEstado.Ficha f = en.getValue();
            // PVE points are lifetime lascas earned. As an illustration, with 3 points per crystal
            // and 5 per kill, 10 crystals and 2 valid kills give 40 PVP points.
            long pontos = pve ? f.lascasGanhas
                    : f.cristaisDepositados * cfg.ranking.pontosPorCristal
                    + f.abatesValidos * cfg.ranking.pontosPorAbate;
            // Players with no points are left out of the ranking.
            if (pontos <= 0) continue;
            d.add(new Linha(en.getKey(), f.nome, pontos, f.cristaisDepositados, f.abatesValidos, f.lascasGanhas));
        }
        // Sorted by points descending, with ties broken by name.
        d.sort(Comparator.<Linha>comparingLong(x -> -x.pontos()).thenComparing(Linha::nome));
        // The list is cut to 500 into a fresh copy, so later list changes do not write through to
        // a view.
        return d.size() > 500 ? new ArrayList<>(d.subList(0, 500)) : d;
    }

    public List<Linha> rankingPve(long agora) {
        congelarSePreciso(agora);
        // Once frozen, the stored lines are returned and the cache is bypassed.
        if (est.rankingCongeladoEm > 0) return linhas(est.rankingPve);
        // A cache time of 0 means invalid. Otherwise the cached list serves requests for
        // cacheSegundos.
        if (mem.rankingPveEm > 0 && agora - mem.rankingPveEm < cfg.ranking.cacheSegundos * 1000L)
            return mem.rankingPve;
        mem.rankingPve = List.copyOf(rankingVivo(true));
        mem.rankingPveEm = agora;
        return mem.rankingPve;
    }

    public List<Linha> topPve(int n, long agora) {
        List<Linha> t = rankingPve(agora);
        // n is clamped to the range 0 through size; the result is a view of the cached list.
        return t.subList(0, Math.min(Math.max(0, n), t.size()));
    }

    public List<Linha> ranking(long agora) {
        congelarSePreciso(agora);
        // The cache is checked before the frozen state, but congelar clears rankingEm, so freezing
        // is seen on the next call.
        if (mem.rankingEm > 0 && agora - mem.rankingEm < cfg.ranking.cacheSegundos * 1000L)
            return mem.ranking;
        List<Linha> t = est.rankingCongeladoEm > 0 ? linhas(est.rankingPvp)
                : rankingVivo(false);
        Map<String, Integer> mapa = new HashMap<>();
        // Positions are 1-based and follow the list order, frozen or live.
        for (int i = 0; i < t.size(); i++) mapa.put(t.get(i).uuid(), i + 1);
        mem.ranking = List.copyOf(t);
        mem.posicao = mapa;
        mem.rankingEm = agora;
        return mem.ranking;
    }

    public List<Linha> top(int n, long agora) {
        List<Linha> t = ranking(agora);
        return t.subList(0, Math.min(Math.max(0, n), t.size()));
    }

    public int posicao(String uuid, long agora) {
        ranking(agora);
        // ranking refreshes mem.posicao. A player not listed gets 0.
        return mem.posicao.getOrDefault(uuid, 0);
    }

    // --------------------------------------------------- as três telas

    /** Datas, fase e sistemas do evento. Igual para todo mundo. */
    public JsonObject eventoJson(long agora, boolean temCanal) {
        JsonObject o = new JsonObject();
        o.addProperty("agora", agora);
        var fase = fase(agora);
        // Active only when the config is on and the phase is not DESLIGADO.
        o.addProperty("ativo", cfg.ativo && fase != NatalCalendario.Fase.DESLIGADO);
        o.addProperty("fase", fase.name());
        o.addProperty("semana", NatalCalendario.semana(cfg, agora));
        o.addProperty("inicio", NatalCalendario.abre(cfg, est.abertoEm));
        JsonArray sem = new JsonArray();
        for (long s : NatalCalendario.semanas(cfg)) sem.add(s);
        o.add("semanas", sem);
        o.addProperty("natal", cfg.ms(cfg.calendario.natal));
        o.addProperty("encerramento", cfg.ms(cfg.calendario.encerramento));
        o.addProperty("fim", cfg.ms(cfg.calendario.fim));
        o.addProperty("showEncerramento", cfg.ms(cfg.calendario.showEncerramento));
        o.addProperty("fimDoEvento", cfg.ms(cfg.calendario.fim));
        // O degelo por comando tem precedência sobre a data do config.
        o.addProperty("degelo", est.degeladoEm > 0 ? est.degeladoEm : cfg.ms(cfg.calendario.degelo));
        o.addProperty("degelado", degelado(agora));
        o.addProperty("rankingFecha", cfg.ms(cfg.calendario.rankingFecha));
        o.addProperty("rankingCongelado", rankingCongelado(agora));

        JsonObject s = new JsonObject();
        s.addProperty("pvp", cfg.sistemas.pvp);
        s.addProperty("pve", cfg.sistemas.pve);
        s.addProperty("presentes", cfg.sistemas.presentes);
        s.addProperty("bazar", cfg.sistemas.bazar);
        s.addProperty("ranking", cfg.sistemas.ranking);
        o.add("sistemas", s);

        // Primeira Noite: a janela inteira, enquanto ainda não acabou.
        long[] pn = NatalCalendario.primeiraNoite(cfg, est.abertoEm, est.primeiraNoiteEm);
        if (pn[1] > pn[0] && agora < pn[1]) {
            JsonObject n = new JsonObject();
            n.addProperty("de", pn[0]);
            n.addProperty("ate", pn[1]);
            o.add("primeiraNoite", n);
        } else {
            o.add("primeiraNoite", JsonNull.INSTANCE);
        }

        // O próximo Coração e o próximo general.
        JsonArray prox = new JsonArray();
        // The Heart entry needs both the heart system and PVP enabled.
        if (cfg.sistemas.coracao && cfg.sistemas.pvp) {
            JsonObject c = new JsonObject();
            c.addProperty("id", "coracao");
            c.addProperty("em", NatalCalendario.coracaoInicio(cfg, agora));
            prox.add(c);
        }
        // A general entry is sent only when a next time exists and ids are configured.
        long liga = NatalCalendario.proximoGeneral(cfg, agora);
        if (liga > 0 && !cfg.pve.generais.ids.isEmpty()) {
            JsonObject g = new JsonObject();
            // O id sai do horário e do dia, não de uma fila.
            ZonedDateTime lz = Instant.ofEpochMilli(liga).atZone(cfg.zona());
            List<LocalTime> hs = new ArrayList<>();
            for (String raw : cfg.pve.generais.horarios)
                try {
                    hs.add(LocalTime.parse(raw.trim()));
                } catch (RuntimeException ignorado) {
                }
            Collections.sort(hs);
            int slot = Math.max(0, hs.indexOf(lz.toLocalTime().withSecond(0).withNano(0)));
            int i = (int) Math.floorMod(slot + lz.toLocalDate().toEpochDay(),
                    (long) cfg.pve.generais.ids.size());
            g.addProperty("id", cfg.pve.generais.ids.get(i));
            g.addProperty("em", liga);
            prox.add(g);
        }
        o.add("proximos", prox);

        o.addProperty("temCanal", temCanal);
        return o;
    }

    /** O evento mais as diárias do jogador. */
    public JsonObject eventoJson(String uuid, long agora, boolean temCanal) {
        JsonObject o = eventoJson(agora, temCanal);
        NatalEstado.Ficha f = ficha(uuid);
        JsonArray dia = new JsonArray();
        for (int i = 0; i < cfg.pve.diarias.size(); i++) {
            NatalConfig.Diaria d = cfg.pve.diarias.get(i);
            JsonObject x = new JsonObject();
            x.addProperty("id", d.id);
            x.addProperty("chave", d.chaveTexto());
            // Progress is capped at the target for display.
            x.addProperty("feito", Math.min(d.alvo, progresso(f, d, agora)));
            x.addProperty("alvo", d.alvo);
            // A task reads as done only when its bit is set and the ficha is on today's logical
            // day.
            x.addProperty("ok", f.dia >= dia(agora) && (f.diariasPagas & (1 << i)) != 0);
            dia.add(x);
        }
        o.add("diarias", dia);
        return o;
    }

    /** O calendário de presentes do jogador. */
    public JsonObject presentesJson(String uuid, String ip, long agora) {
        JsonObject o = new JsonObject();
        NatalEstado.Ficha f = ficha(uuid);
        int hoje = hojePresente(agora);
        int dias = cfg.calendario.presentesDias;
        o.addProperty("agora", agora);
        // hoje is clamped between 0 and the king's day.
        o.addProperty("hoje", Math.max(0, Math.min(dias + 1, hoje)));
        o.addProperty("total", dias);
        o.addProperty("proximaVirada", NatalCalendario.proximaVirada(agora, cfg.zona(), cfg.viradaHora));
        int abertos = 0;
        for (int d : f.presentes.keySet()) if (d <= dias) abertos++;
        o.addProperty("abertos", abertos);
        String bloqueio = bloqueioPresentes(uuid, ip, agora);
        JsonArray abrem = new JsonArray();

        JsonArray lista = new JsonArray();
        for (int d = 1; d <= dias; d++) {
            String estado = estadoPresente(uuid, d, agora);
            JsonObject x = new JsonObject();
            x.addProperty("d", d);
            NatalEstado.Aberto a = f.presentes.get(d);
            // Depois de aberto o que vale é o embrulho que lá estava,
            // nunca um novo sorteio.
            NatalRegras.Raridade r = a == null
                    ? raridadeVisivel(uuid, d)
                    : new NatalRegras.Raridade(a.base, a.raridade, a.brilho, a.protecao);
            x.addProperty("emb", r.base());
            // Dia trancado só mostra o embrulho base.
            boolean destapado = !"trancado".equals(estado);
            x.addProperty("vis", destapado ? r.fim() : r.base());
            x.addProperty("brilho", destapado && r.brilho());
            x.addProperty("estado", estado);
            if ("trancado".equals(estado))
                x.addProperty("libera", NatalCalendario.liberaPresente(cfg, d, est.abertoEm));
            lista.add(x);
            // A day can be opened only when nothing blocks gifts and its state is today or
            // late-with-quota.
            if (bloqueio.isEmpty()
                    && ("hoje".equals(estado) || "atrasado".equals(estado))) abrem.add(d);
        }
        // O presente do rei, no dia seguinte ao último.
        String estadoRei = estadoRei(uuid, agora);
        if (!"desligado".equals(estadoRei)) {
            JsonObject k = new JsonObject();
            k.addProperty("d", diaDoRei());
            k.addProperty("emb", cfg.presentes.rei.raridade);
            k.addProperty("estado", estadoRei);
            k.addProperty("libera", liberaRei());
            o.add("rei", k);
            // The king's day is added to podeAbrir only when it is openable and gifts are not
            // blocked.
            if (bloqueio.isEmpty() && "pode".equals(estadoRei)) abrem.add(diaDoRei());
        } else {
            o.add("rei", JsonNull.INSTANCE);
        }
        o.add("podeAbrir", abrem);

        long hojeDia = dia(agora);
        // The late quota left is at least 0 and resets with the logical day.
        o.addProperty("cotaAtrasados", Math.max(0,
                cfg.presentes.atrasadosPorDia - (f.atrasadosDia == hojeDia ? f.atrasadosQtd : 0)));
        o.addProperty("atrasadosHoje", f.atrasadosDia == hojeDia ? f.atrasadosQtd : 0);
        o.addProperty("atrasadosPorDia", cfg.presentes.atrasadosPorDia);
        o.addProperty("bloqueio", bloqueio);
        o.add("dias", lista);

        JsonArray marcos = new JsonArray();
        for (NatalConfig.Marco m : cfg.presentes.marcos) {
            JsonObject x = new JsonObject();
            x.addProperty("n", m.n);
            // Same bit layout as aplicar, with n capped at 62.
            x.addProperty("ok", (f.marcosPresentes & (1L << Math.min(62, m.n))) != 0);
            marcos.add(x);
        }
        o.add("marcos", marcos);
        // Quantos presentes faltam até a proteção.
        o.addProperty("protecaoEm", Math.max(0, cfg.presentes.protecaoSeguidos - f.semRaro));
        return o;
    }

    /** Resposta de abertura de presente. */
    public static JsonObject abertoJson(String pedido, ResultadoPresente r, long agora) {
        JsonObject o = new JsonObject();
        o.addProperty("agora", agora);
        o.addProperty("pedido", pedido);
        o.addProperty("ok", r.ok());
        // A failure carries only "erro"; the gift fields are left out.
        if (!r.ok()) {
            o.addProperty("erro", r.erro());
            return o;
        }
        NatalEstado.Aberto a = r.aberto();
        o.addProperty("repetido", r.repetido());
        o.addProperty("d", a.d);
        o.addProperty("base", a.base);
        o.addProperty("raridade", a.raridade);
        o.addProperty("brilho", a.brilho);
        o.addProperty("protecao", a.protecao);
        if (!a.itemId.isEmpty()) {
            JsonObject it = new JsonObject();
            it.addProperty("tipo", a.itemTipo);
            // Sem ref, usa o id do conteúdo.
            it.addProperty("id", a.itemRef.isEmpty() ? a.itemId : a.itemRef);
            it.addProperty("qtd", a.itemQtd);
            it.addProperty("nome", a.itemNome);
            o.add("item", it);
        } else {
            o.add("item", JsonNull.INSTANCE);
        }
        // The converted amount is present only when the draw converted into lascas.
        if (a.convertido > 0) {
            JsonObject v = new JsonObject();
            v.addProperty("lascas", a.convertido);
            o.add("convertido", v);
        } else {
            o.add("convertido", JsonNull.INSTANCE);
        }
        if (a.marco > 0) {
            JsonObject mo = new JsonObject();
            JsonObject it = new JsonObject();
            mo.addProperty("n", a.marco);
            it.addProperty("tipo", a.marcoTipo);
            it.addProperty("id", a.marcoRef.isEmpty() ? a.marcoId : a.marcoRef);
            it.addProperty("qtd", a.marcoQtd);
            it.addProperty("nome", a.marcoNome);
            mo.add("item", it);
            o.add("marco", mo);
        } else {
            o.add("marco", JsonNull.INSTANCE);
        }
        o.addProperty("abertos", a.abertos);
        return o;
    }

    /** Saldos, contadores e tetos do jogador. */
    public JsonObject carteiraJson(String uuid, long agora) {
        NatalEstado.Ficha f = ficha(uuid);
        JsonObject o = new JsonObject();
        o.addProperty("agora", agora);
        o.addProperty("lascas", f.lascas);
        // Today's paid lascas read 0 when the ficha is behind the current day.
        o.addProperty("lascasHoje", f.dia < dia(agora) ? 0 : f.farmPagoDia);
        // Sem teto nos degraus, mostra 0.
        long degraus = NatalRegras.tetoDosDegraus(cfg.pve.degraus);
        // Long.MAX_VALUE means the tiers have no cap, and it is sent as 0.
        o.addProperty("lascasTetoDia", degraus == Long.MAX_VALUE ? 0L : degraus);
        o.addProperty("lascasSemana", farmSemana(f, agora));
        o.addProperty("lascasTetoSemana", cfg.pve.tetoSemana);
        o.addProperty("cristais", f.cristais);
        o.addProperty("cristaisHoje", cristaisHoje(f, agora));
        o.addProperty("cristaisTetoDia", cfg.pvp.tetoDia);
        o.addProperty("cristaisSemana", cristaisSemana(f, agora));
        o.addProperty("cristaisTetoSemana", cfg.pvp.tetoSemana);
        // Carga ainda não depositada.
        o.addProperty("carga", f.carga);
        return o;
    }

    /** Itens do bazar e o que o jogador já tem. */
    public JsonObject bazarJson(String uuid, long agora) {
        NatalEstado.Ficha f = ficha(uuid);
        JsonObject o = new JsonObject();
        int semana = NatalCalendario.semana(cfg, agora);
        long[] semanas = NatalCalendario.semanas(cfg);
        o.addProperty("agora", agora);
        o.addProperty("semana", semana);
        o.addProperty("lascas", f.lascas);
        o.addProperty("cristais", f.cristais);
        JsonArray lista = new JsonArray();
        for (NatalConfig.ItemBazar i : cfg.bazar.itens) {
            JsonObject x = new JsonObject();
            x.addProperty("id", i.id);
            x.addProperty("moeda", i.moeda);
            x.addProperty("preco", i.preco);
            x.addProperty("semana", i.semana);
            x.addProperty("tipo", i.tipo);
            x.addProperty("ref", i.ref);
            x.addProperty("nome", i.nome);
            // An item counts as owned if it was bought, or if it is a cosmetic or title that jaTem
            // reports.
            x.addProperty("tem", f.bazar.contains(i.id)
                    || (("cosmetico".equals(i.tipo) || "titulo".equals(i.tipo)) && jaTem.test(uuid, i.ref)));
            x.addProperty("aberto", semana >= i.semana);
            // A locked item with a valid week index reports that week's start; everything else
            // reports 0.
            x.addProperty("libera", semana < i.semana && i.semana >= 1 && i.semana <= semanas.length
                    ? semanas[i.semana - 1] : 0L);
            lista.add(x);
        }
        o.add("itens", lista);
        return o;
    }

    public static JsonObject compraJson(String pedido, ResultadoCompra r, NatalEstado.Ficha f, long agora) {
        JsonObject o = new JsonObject();
        o.addProperty("agora", agora);
        o.addProperty("pedido", pedido);
        o.addProperty("ok", r.ok());
        o.addProperty("jaTinha", r.jaTinha());
        if (!r.ok()) o.addProperty("erro", r.erro());
        // Balances are read from whatever ficha the caller passes in, after the purchase.
        o.addProperty("lascas", f.lascas);
        o.addProperty("cristais", f.cristais);
        return o;
    }

    /** Meta, marcos, top e a linha do jogador. */
    public JsonObject comunidadeJson(String uuid, long agora) {
        JsonObject o = new JsonObject();
        NatalConfig.Comunidade c = cfg.comunidade;
        o.addProperty("agora", agora);
        o.addProperty("meta", c.meta);
        o.addProperty("atual", est.comunidadeLascas);
        // The fraction is capped at 1, and a goal of 0 or less reports 0.
        o.addProperty("fracao", c.meta <= 0 ? 0.0 : Math.min(1.0, (double) est.comunidadeLascas / c.meta));
        JsonArray mm = new JsonArray();
        for (int i = 0; i < c.marcos.size(); i++) {
            JsonObject m = new JsonObject();
            m.addProperty("f", c.marcos.get(i));
            m.addProperty("ok", (est.comunidadeMarcos & (1L << i)) != 0);
            mm.add(m);
        }
        o.add("marcos", mm);

        JsonArray top = new JsonArray();
        long cristais = 0;
        long abates = 0;
        int participantes = 0;
        // The top list is built only when the ranking is enabled.
        if (cfg.sistemas.ranking) {
            for (Linha l : top(cfg.ranking.top, agora)) {
                JsonObject x = new JsonObject();
                x.addProperty("n", l.nome());
                x.addProperty("p", l.pontos());
                x.addProperty("c", l.cristais());
                x.addProperty("a", l.abates());
                top.add(x);
            }
        }
        // Totals span every ficha. Participants are those with any lascas earned or crystals
        // deposited.
        for (NatalEstado.Ficha f : est.fichas.values()) {
            cristais += f.cristaisDepositados;
            abates += f.abatesValidos;
            if (f.lascasGanhas > 0 || f.cristaisDepositados > 0) participantes++;
        }
        o.add("top", top);

        if (uuid != null && cfg.sistemas.ranking) {
            JsonObject me = new JsonObject();
            me.addProperty("pos", posicao(uuid, agora));
            NatalEstado.Ficha f = ficha(uuid);
            // Same PVP points formula as rankingVivo, computed live even when the ranking is
            // frozen.
            me.addProperty("p", f.cristaisDepositados * cfg.ranking.pontosPorCristal
                    + f.abatesValidos * cfg.ranking.pontosPorAbate);
            o.add("eu", me);
        }
        o.addProperty("jogadores", participantes);
        o.addProperty("cristaisTotal", cristais);
        o.addProperty("abatesTotal", abates);
        return o;
    }

    // -----------------------------------------------------------------------

    static String str(JsonObject o, String k) {
        // A missing key or JSON null gives "" without throwing, so optional op fields can be read
        // directly.
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
    }

    static long lng(JsonObject o, String k) {
        // A missing key or JSON null gives 0.
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsLong() : 0;
    }

    // =====================================================================

    /** Estado volátil, fora do diário: cadências, combates, pilhas no chão e caches. */
    public static final class Memoria {

        /**
         * Per-player times of accepted PVE kills, trimmed to the last minute.
         */
        final Map<String, Deque<Long>> cadencia = new HashMap<>();
        /**
         * Per-killer times of PVP kills, used by the anti-abuse rate check.
         */
        final Map<String, Deque<Long>> abatesPvp = new HashMap<>();
        /**
         * Per-player time when the vein cooldown ends.
         */
        final Map<String, Long> veioJogador = new HashMap<>();
        /**
         * Per-vein time when the vein can be harvested again.
         */
        final Map<String, Long> veioGlobal = new HashMap<>();

        /**
         * Keyed "attacker>target", with one entry per direction.
         */
        public final Map<String, Combate> combate = new HashMap<>();
        public final List<Pilha> pilhas = new ArrayList<>();
        /**
         * The public maps and pilhas are filled by code outside this file; esquecer and varrer
         * trim them.
         */
        public final Map<String, Deposito> depositos = new HashMap<>();
        public final Map<String, Long> protecao = new HashMap<>();
        public final Map<String, Long> ultimaAcao = new HashMap<>();

        /**
         * Ranking caches. A time of 0 marks them invalid.
         */
        List<Linha> ranking = List.of();
        List<Linha> rankingPve = List.of();
        Map<String, Integer> posicao = Map.of();
        long rankingEm = 0;
        long rankingPveEm = 0;

        /**
         * Damage one player has dealt another in the current fight, with its first and last hit
         * times.
         */
        public static final class Combate {
            public long inicio;
            public long ultimo;
            public double dano;
        }

        /**
         * A pile of dropped crystals at a position in a dimension, claimable until ate.
         */
        public static final class Pilha {
            public final String dim;
            public final double x, y, z;
            public final long qtd;
            public final long ate;

            public Pilha(String dim, double x, double y, double z, long qtd, long ate) {
                this.dim = dim;
                this.x = x;
                this.y = y;
                this.z = z;
                this.qtd = qtd;
                this.ate = ate;
            }
        }

        /**
         * A deposit in progress at a fire, with start and end times.
         */
        public static final class Deposito {
            public final String fogueira;
            public final long inicio;
            public final long fim;

            public Deposito(String f, long a, long fim) {
                this.fogueira = f;
                this.inicio = a;
                this.fim = fim;
            }
        }

        boolean cadenciaCheia(String uuid, long agora, int max) {
            // A limit of 0 or less turns the check off.
            if (max <= 0) return false;
            Deque<Long> d = cadencia.computeIfAbsent(uuid, x -> new ArrayDeque<>());
            while (!d.isEmpty() && agora - d.peekFirst() > 60_000L) d.pollFirst();
            if (d.size() >= max) return true;
            d.addLast(agora);
            return false;
        }

        void abatePvp(String uuid, long agora) {
            Deque<Long> d = abatesPvp.computeIfAbsent(uuid, x -> new ArrayDeque<>());
            while (!d.isEmpty() && agora - d.peekFirst() > 60_000L) d.pollFirst();
            d.addLast(agora);
        }

        int abatesPvpUltimoMinuto(String uuid, long agora) {
            Deque<Long> d = abatesPvp.get(uuid);
            if (d == null) return 0;
            int n = 0;
            // Counts kills within the last 60 s inclusive, without trimming.
            for (long t : d) if (agora - t <= 60_000L) n++;
            return n;
        }

        /** Soma dano ao combate; depois de 30 s sem golpe o combate recomeça. */
        public void golpe(String atacante, String alvo, double dano, long agora) {
            Combate c = combate.computeIfAbsent(atacante + ">" + alvo, x -> new Combate());
            // A first hit, or a hit more than 30 s after the last, starts a new fight with the
            // damage reset.
            if (c.ultimo == 0 || agora - c.ultimo > 30_000L) {
                c.inicio = agora;
                c.dano = 0;
            }
            c.ultimo = agora;
            // Negative damage adds nothing.
            c.dano += Math.max(0, dano);
        }

        /** Início mais antigo de combate ativo entre os dois, em qualquer direção; 0 se nenhum. */
        public long inicioCombate(String a, String b, long agora) {
            long m = 0;
            for (String chave : new String[]{a + ">" + b, b + ">" + a}) {
                Combate c = combate.get(chave);
                // Only fights with a hit in the last 30 s count. The earlier start of the two
                // directions wins.
                if (c != null && agora - c.ultimo <= 30_000L)
                    m = m == 0 ? c.inicio : Math.min(m, c.inicio);
            }
            return m;
        }

        /** Dano do combate, se o último golpe foi há no máximo 30 s. */
        public double dano(String alvo, String atacante, long agora) {
            Combate c = combate.get(alvo + ">" + atacante);
            // The key is first argument > second argument, and a fight idle for over 30 s reads 0.
            return c == null || agora - c.ultimo > 30_000L ? 0 : c.dano;
        }

        public boolean atacou(String atacante, String alvo, long agora) {
            Combate c = combate.get(atacante + ">" + alvo);
            // Counts as attacked for 60 s after the last hit, a longer window than the 30 s used
            // for damage.
            return c != null && agora - c.ultimo <= 60_000L;
        }

        public void varrer(long agora) {
            // Fights idle for over two minutes are dropped, along with expired piles and
            // protections.
            combate.values().removeIf(c -> agora - c.ultimo > 120_000L);
            pilhas.removeIf(p -> agora > p.ate);
            protecao.values().removeIf(t -> t < agora);
        }

        public void esquecer(String uuid) {
            cadencia.remove(uuid);
            depositos.remove(uuid);
            ultimaAcao.remove(uuid);
            // Removes the player's own throttle entry and any entry keyed with the player's uuid
            // followed by "#".
            ultimaAcao.keySet().removeIf(k -> k.startsWith(uuid + "#"));
            // Removes fights in both directions. Vein cooldowns and the PVP kill window are kept.
            combate.keySet().removeIf(k -> k.startsWith(uuid + ">") || k.endsWith(">" + uuid));
        }

        public List<Pilha> pilhasPerto(String dim, double x, double y, double z, double d, long agora) {
            List<Pilha> out = new ArrayList<>();
            for (Pilha p : pilhas) {
                if (agora > p.ate || !p.dim.equals(dim)) continue;
                // Squared distances are compared, so no square root is needed; d is the radius.
                if ((p.x - x) * (p.x - x) + (p.y - y) * (p.y - y) + (p.z - z) * (p.z - z) <= d * d)
                    out.add(p);
            }
            return out;
        }

        public boolean rapido(String uuid, long agora, long ms) {
            Long ult = ultimaAcao.get(uuid);
            // A refused action does not update the time, so the wait counts from the last accepted
            // action.
            if (ult != null && agora - ult < ms) return true;
            ultimaAcao.put(uuid, agora);
            return false;
        }
    }
}
