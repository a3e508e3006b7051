package com.dragonminez.champions.desafios.servidor;

import com.dragonminez.champions.arquivos.ArquivoSeguro;
import com.dragonminez.champions.desafios.servidor.dados.DsDados;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import javax.annotation.Nullable;

/**
 * Fila de pagamentos PENDENTES: jogadores que terminaram uma corrida ainda devendo ficam anotados
 * até voltar e serem cobrados no on join, limitado por {@link #PRAZO_MS}.
 *
 * <p><b>Memória + disco</b>: a fila vive na RAM ({@link #POR_JOGADOR}) e é espelhada em
 * {@code pendentes.json} via {@link ArquivoSeguro}; {@link #carregar} a recarrega do disco.</p>
 */
public final class DsPendentes {

    /** Prazo de uma pendência: passado ele, o pagamento fica à mão. */
    public static final long PRAZO_MS = 30L * 60L * 1000L;

    /**
     * All state lives in static fields. The class only groups these functions and is never
     * instantiated.
     */
    private DsPendentes() {
    }

    /** Um pagamento pendente: o jogador ainda deve nesta run. {@code pagamento} é o JSON gerado por
     *  {@link DsPagamento}. */
    record Pendente(String run, UUID uuid, JsonObject pagamento, int jogadores, long quando) {
        /**
         * The deadline is the note time plus 30 minutes. For example, quando = 1_000_000 gives
         * 1_000_000 + 1_800_000 = 2_800_000 ms.
         */
        long ate() {
            return quando + PRAZO_MS;
        }
    }

    /** Fila em RAM: jogador → (run → pendência). {@code LinkedHashMap} = ordem estável. */
    private static final Map<UUID, LinkedHashMap<String, Pendente>> POR_JOGADOR = new LinkedHashMap<>();

    /** Corridas que TERMINARAM com alguém ainda devendo, retidas enquanto houver pendência delas. */
    private static final Map<String, DsCorrida> RETIDAS = new LinkedHashMap<>();

    /** Relógio injetável (testes). Padrão: tempo real. */
    static LongSupplier relogio = System::currentTimeMillis;

    /** Caminho do arquivo: {@code <ChampionsData>/registros/pendentes.json}. Injetável (testes). */
    static Supplier<Path> arquivo = () -> DsDados.pasta().resolve("registros").resolve("pendentes.json");

    // ---- quem DEVE, de verdade (batido CONTRA a corrida, não só contra o JSON) ----

    /** {@code true} se o jogador ainda não pagou e tem, no pagamento ou nos avulsos, uma saída com
     *  fatores não nulos ou contadores. */
    static boolean deve(DsCorrida c, UUID u) {
        // A member in pagos never owes, even if one of their exits still carries factors or
        // counters.
        if (c == null || u == null || c.pagos.contains(u)) return false;
        if (c.pagamento != null) {
            for (DsEconomia.Saida s : c.pagamento) {
                // An exit whose fatores().nulo() is true and that has no counters is not a debt.
                // The same rule is applied to the avulsos below.
                if (s.uuid().equals(u) && (!s.fatores().nulo() || s.contadores())) return true;
            }
        }
        for (DsEconomia.Saida s : c.avulsos) {
            if (s.uuid().equals(u) && (!s.fatores().nulo() || s.contadores())) return true;
        }
        return false;
    }

    /** Quantos ainda {@linkplain #deve devem} nesta corrida. */
    static int quantos(DsCorrida c) {
        if (c == null) return 0;
        // A set, because the same uuid can appear in both pagamento and avulsos, or more than
        // once, and must count as one debtor.
        Set<UUID> l = new LinkedHashSet<>();
        if (c.pagamento != null) for (DsEconomia.Saida s : c.pagamento) if (deve(c, s.uuid())) l.add(s.uuid());
        for (DsEconomia.Saida s : c.avulsos) if (deve(c, s.uuid())) l.add(s.uuid());
        return l.size();
    }

    /** Quantos DEVEM da run — pela corrida VIVA se ainda existe; senão pelas pendências anotadas. */
    static int quantos(String run) {
        // A run that is still live takes precedence. Its pagos list is more current than the notes
        // in the queue.
        DsCorrida c = DsService.qualquer(run);
        if (c != null) return quantos(c);
        // Expired notes are pruned first so they are not counted as debtors.
        podar();
        int n = 0;
        for (Map<String, Pendente> m : POR_JOGADOR.values()) if (m.containsKey(run)) n++;
        return n;
    }

    /** Anota {@code u} como DEVEDOR da corrida {@code c} e grava. Ignora quem não deve
     *  ({@link #deve}), quem já está anotado nesta run e quem não tem contrato de pagamento. */
    static void marcar(DsCorrida c, UUID u) {
        if (anotar(c, u)) salvar();
    }

    /** Núcleo de {@link #marcar} sem gravar — o lote {@link #marcarTodos} grava UMA vez só. */
    private static boolean anotar(DsCorrida c, UUID u) {
        if (c == null || u == null || !deve(c, u)) return false;
        LinkedHashMap<String, Pendente> m = POR_JOGADOR.computeIfAbsent(u, k -> new LinkedHashMap<>());
        // A player already noted for this run keeps the first note and its quando, so marking
        // again never extends the deadline.
        if (m.containsKey(c.run())) return false;
        String js = DsPagamento.json(c, u);
        if (js.isEmpty()) return false; // sem contrato — não há o que cobrar
        JsonObject o;
        int jog = 1;
        try {
            o = JsonParser.parseString(js).getAsJsonObject();
            try {
                // The player count comes only from the first member of the payment JSON. A missing
                // or unreadable path keeps the count at 1.
                jog = o.getAsJsonArray("membros").get(0).getAsJsonObject().get("jogadores").getAsInt();
            } catch (RuntimeException ignored) {
                // campo ilegível → fica 1
            }
        } catch (RuntimeException e) {
            // A payment JSON that is not a JSON object is not noted at all.
            return false;
        }
        // quando comes from relogio, not the system clock directly, so tests can drive expiry.
        m.put(c.run(), new Pendente(c.run(), u, o, jog, relogio.getAsLong()));
        return true;
    }

    /** Anota o GRUPO inteiro numa passada só (uma gravação). Idempotente por jogador ({@link #anotar}). */
    static void marcarTodos(DsCorrida c) {
        if (c == null || c.pagamento == null) return;
        boolean algum = false;
        // Every member is tried, and the file is written at most once for the whole group.
        for (DsEconomia.Saida s : c.pagamento) algum |= anotar(c, s.uuid());
        if (algum) salvar();
    }

    /** Tira a pendência do jogador nesta run, já paga pelo caminho normal. */
    static void pago(DsCorrida c, UUID u) {
        if (c == null || u == null) return;
        if (tirar(u, c.run())) salvar();
        // ninguém mais deve: a retida pode sair da memória
        if (quantos(c) == 0) RETIDAS.remove(c.run());
    }

    // ---- retenção da corrida encerrada (o on join cobra dela) ----------------

    /** Retém a corrida encerrada para a cobrança posterior — só se ainda houver quem deva. A retida
     *  sai junto com as pendências dela ({@link #podarRetidas}). */
    static void reter(DsCorrida c) {
        if (c == null) return;
        int n = quantos(c);
        // With nobody owing, the run is not retained, so retida(run) will return null.
        if (n == 0) return;
        RETIDAS.put(c.run(), c);
        DsLog.info("[Desafios] {} terminou devendo a {} membro(s) offline: paga no on join (prazo {} min)",
                c.run(), n, PRAZO_MS / 60000);
    }

    /** A corrida retida de {@code run}, ou {@code null}. */
    @Nullable
    static DsCorrida retida(String run) {
        // Pruning first drops a retained run whose notes have all expired.
        podar();
        return run == null ? null : RETIDAS.get(run);
    }

    /** Run em que {@code u} tem pagamento ainda válido (a MAIS ANTIGA na fila), ou {@code ""}. */
    static String de(UUID u) {
        if (u == null) return "";
        podar();
        Map<String, Pendente> m = POR_JOGADOR.get(u);
        if (m == null) return "";
        boolean mudou = false;
        String achou = "";
        // The inner map keeps insertion order, so the first run that still applies is the oldest
        // note.
        for (Iterator<String> it = m.keySet().iterator(); it.hasNext(); ) {
            String run = it.next();
            // corrida ainda viva em que ele já não deve: a anotação sobra e sai da fila
            DsCorrida c = DsService.qualquer(run);
            // A run that is no longer live (c == null) stays in the queue. It is charged from the
            // retained run or the stored JSON.
            if (c != null && !deve(c, u)) {
                it.remove();
                mudou = true;
                continue;
            }
            achou = run;
            break;
        }
        if (m.isEmpty()) POR_JOGADOR.remove(u);
        if (mudou) salvar();
        return achou;
    }

    /**
     * O pagamento pendente da {@code run}: o topo do primeiro devedor anotado como base e os membros
     * de TODOS os devedores juntos. {@code ""} se ninguém tem essa run.
     */
    static String jsonSemCorrida(String run) {
        if (run == null) return "";
        podar();
        JsonObject topo = null;
        JsonArray ms = new JsonArray();
        for (Map<String, Pendente> m : POR_JOGADOR.values()) {
            Pendente p = m.get(run);
            if (p == null) continue;
            // A deep copy, so replacing "membros" below does not alter the stored payment.
            if (topo == null) topo = p.pagamento().deepCopy();
            JsonArray dele = p.pagamento().getAsJsonArray("membros");
            if (dele != null) for (JsonElement e : dele) ms.add(e.deepCopy());
        }
        // A run whose notes contain no members gives "", the same result as an unknown run.
        if (topo == null || ms.isEmpty()) return "";
        topo.add("membros", ms);
        return topo.toString();
    }

    /** Tira a pendência de {@code u} na {@code run} e grava. {@code true} se havia. */
    static boolean pagoSemCorrida(String run, UUID u) {
        if (!tirar(u, run)) return false;
        salvar();
        return true;
    }

    /**
     * Baixa a pendência. Sem {@code run} consome TODAS as do jogador; com {@code run} consome só
     * aquela. {@code true} se alguma saiu. Retidas sem pendência são esquecidas.
     */
    static boolean consumir(UUID u, String run) {
        Map<String, Pendente> m = u == null ? null : POR_JOGADOR.get(u);
        if (m == null) return false;
        boolean algum;
        // A null or blank run means every run of this player.
        if (run == null || run.isBlank()) {
            algum = !m.isEmpty();
            m.clear();
        } else {
            algum = m.remove(run) != null;
        }
        if (m.isEmpty()) POR_JOGADOR.remove(u);
        // Runs the retained-run pruning even when nothing was removed, so retained runs without
        // notes are forgotten here too.
        podarRetidas();
        if (algum) salvar();
        return algum;
    }

    /** Tira UMA run da fila do jogador. */
    private static boolean tirar(UUID u, String run) {
        Map<String, Pendente> m = u == null ? null : POR_JOGADOR.get(u);
        if (m == null || m.remove(run) == null) return false;
        if (m.isEmpty()) POR_JOGADOR.remove(u);
        return true;
    }

    /** Descarta pendências além do {@link #PRAZO_MS} (e os jogadores que ficaram sem pendência). */
    static void podar() {
        long agora = relogio.getAsLong();
        boolean mudou = false;
        for (Iterator<Map.Entry<UUID, LinkedHashMap<String, Pendente>>> it = POR_JOGADOR.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<UUID, LinkedHashMap<String, Pendente>> e = it.next();
            for (Iterator<Pendente> j = e.getValue().values().iterator(); j.hasNext(); ) {
                Pendente x = j.next();
                // Strictly greater: a note is still valid at exactly ate().
                if (agora > x.ate()) {
                    // daqui em diante é à mão — aviso explícito para não virar prejuízo mudo
                    DsLog.warn("[Desafios] pagamento PENDENTE expirou: run={} uuid={} (não voltou em {} min;"
                            + " pagar à mão se for o caso)", x.run(), x.uuid(), PRAZO_MS / 60000);
                    j.remove();
                    mudou = true;
                }
            }
            if (e.getValue().isEmpty()) it.remove();
        }
        // Retained runs are pruned after expiry, so runs whose last note just expired go too.
        podarRetidas();
        if (mudou) salvar();
    }

    /** Esquece as corridas retidas que já não têm nenhuma pendência. */
    private static void podarRetidas() {
        RETIDAS.keySet().removeIf(run -> {
            for (Map<String, Pendente> m : POR_JOGADOR.values()) if (m.containsKey(run)) return false;
            return true;
        });
    }

    /** Gravação da fila no {@link #arquivo} via {@link ArquivoSeguro}. Best-effort: sem caminho de
     *  dados disponível a fila segue só na RAM. */
    static void salvar() {
        Path f;
        try {
            f = arquivo.get();
        } catch (RuntimeException | LinkageError e) {
            return;
        }
        if (f == null) return;
        JsonArray l = new JsonArray();
        for (Map<String, Pendente> m : POR_JOGADOR.values()) {
            for (Pendente p : m.values()) {
                JsonObject o = new JsonObject();
                o.addProperty("run", p.run());
                o.addProperty("uuid", p.uuid().toString());
                o.addProperty("jogadores", p.jogadores());
                o.addProperty("quando", p.quando());
                o.add("pagamento", p.pagamento());
                l.add(o);
            }
        }
        JsonObject raiz = new JsonObject();
        // The version field is written on every save but is never checked by carregar.
        raiz.addProperty("versao", 1);
        raiz.add("pendentes", l);
        try {
            ArquivoSeguro.enfileirar(f, raiz.toString());
        } catch (RuntimeException e) {
            DsLog.warn("[Desafios] não consegui gravar os pagamentos pendentes em {}: {}", f, e.toString());
        }
    }

    /** Recarrega a fila do disco. Pendências já expiradas ({@link #PRAZO_MS}) são descartadas.
     *  {@code 0} se não houver arquivo. Seguro de chamar mais de uma vez. */
    public static int carregar() {
        // Clearing first makes repeated calls replace the queue instead of adding to it. It also
        // leaves the queue empty on every early return.
        POR_JOGADOR.clear();
        RETIDAS.clear();
        Path f;
        try {
            f = arquivo.get();
        } catch (RuntimeException | LinkageError e) {
            return 0;
        }
        if (f == null || !Files.exists(f)) return 0;
        // Runs before the file is read.
        ArquivoSeguro.conferir(f);
        // Entries are collected first. If any entry is bad, the whole file is treated as corrupt
        // and nothing is loaded.
        List<Pendente> lidos = new ArrayList<>();
        try {
            JsonObject raiz = JsonParser.parseString(Files.readString(f, StandardCharsets.UTF_8)).getAsJsonObject();
            for (JsonElement e : raiz.getAsJsonArray("pendentes")) {
                JsonObject o = e.getAsJsonObject();
                lidos.add(new Pendente(o.get("run").getAsString(), UUID.fromString(o.get("uuid").getAsString()),
                        o.getAsJsonObject("pagamento"), o.get("jogadores").getAsInt(), o.get("quando").getAsLong()));
            }
        } catch (IOException | RuntimeException e) {
            // guarda ao lado como .corrompido e SEGUE vazio
            Path ruim = f.resolveSibling(f.getFileName() + ".corrompido");
            DsLog.warn("[Desafios] pagamentos pendentes ileg\u00edveis em {} ({}): guardado como {} e a carga segue vazia",
                    f, e.toString(), ruim.getFileName());
            try {
                // REPLACE_EXISTING overwrites an older .corrompido file. A failed move is ignored,
                // and the load still returns 0.
                Files.move(f, ruim, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException | RuntimeException ignorado) {
            }
            return 0;
        }
        // A repeated (uuid, run) keeps only the last entry. That also makes n smaller than
        // lidos.size(), which triggers a rewrite.
        for (Pendente p : lidos) POR_JOGADOR.computeIfAbsent(p.uuid(), k -> new LinkedHashMap<>()).put(p.run(), p);
        podar(); // descarta o que já expirou
        int n = 0;
        for (Map<String, Pendente> m : POR_JOGADOR.values()) n += m.size();
        if (n != lidos.size()) salvar(); // regrava só se a poda removeu algo
        if (n > 0) DsLog.info("[Desafios] {} pagamento(s) pendente(s) carregado(s) de {}: pagos no on join", n, f.getFileName());
        return n;
    }

    /** Esvazia a fila em RAM (não toca no arquivo). */
    static void limpar() {
        POR_JOGADOR.clear();
        RETIDAS.clear();
    }

    /** Quantas CORRIDAS estão retidas esperando a cobrança. */
    static int retidas() {
        return RETIDAS.size();
    }
}
