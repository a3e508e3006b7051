/*
 * Manages a pool of arena slots, each a fixed area of the world, identified by index and created
 * on demand by vaga. A slot is rented by prender, which adds a chunk ticket and a preparation
 * task; tick advances tasks and queued block restores under a per-tick time budget; soltar frees
 * the slot but keeps its ticket during a warm-up period. Slot fingerprints (model id, hash, intact
 * flag, dirty box, last use) are serialized by json and reloaded by carregar, while reservations,
 * tasks, tickets and restore queues live only in memory. All state is static and shared, so
 * carregar or limpar resets everything the other methods see.
 */
package com.dragonminez.champions.arenas.servidor;

import com.dragonminez.champions.arenas.comum.ArenasGrade;
import com.dragonminez.champions.arenas.comum.Caixa;
import com.dragonminez.champions.arenas.comum.EscolhaVaga;
import com.dragonminez.champions.arenas.comum.VagaEstado;
import com.dragonminez.champions.arquivos.ArquivoSeguro;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Portaria das vagas: vitrine que monta o {@link EscolhaVaga.Info}, aluguel via
 * ticket de force-load, tick orçado da preparação, fila de restauração dos blocos originais
 * e o `vagas.json` com as impressões digitais que sobrevivem ao restart.
 */
public final class VagasServico {
    private VagasServico() {        }

    /**
     * The ticket value is the slot index, so tickets of different slots on the same chunk stay
     * distinct and each slot can release exactly its own.
     */
    static final TicketType<Integer> TICKET = TicketType.m_9462_("dragonminez_arenas", Integer::compareTo);

    /** Estado de uma vaga. */
    static final class Vaga {
        final int indice;
        /** Molde cuja cópia está prensada na grade, "" se nunca foi usada. */
        String modeloId = "";
        /** Hash da queima que habita a grade ("" = desconhecida). */
        String hash = "";
        /** A casca está igual ao molde. */
        boolean intacta;
        /** Onde a última partida mexeu. */
        Caixa sujeira;
        /** Epoch-ms do último uso. */
        long usadaEm;

        // Estado de execução, não persistido
        ReservaImpl reserva;
        TarefaPreparo tarefa;
        ArenasGrade.Ticket ticket;
        long soltarEm;
        ArrayDeque<Map.Entry<Long, BlockState>> restauro;
        /**
         * Copied into intacta only when the restore queue finishes, so a slot is never reported
         * intact while blocks are still being put back.
         */
        boolean intactaAposRestauro;

        Vaga(int indice) {
            this.indice = indice;
        }

        /**
         * A slot counts as occupied while it holds a reservation or still has a restore queue,
         * even if the queue is about to finish.
         */
        EscolhaVaga.Info info() {
            return new EscolhaVaga.Info(indice, reserva != null || restauro != null,
                    hash, intacta, sujeira != null, usadaEm);
        }

        /**
         * With a reservation: not ready means LIMPANDO if the task reports cleaning, otherwise
         * PREPARANDO; ready with no members is PRONTA, with members EM_USO. Without one, a pending
         * restore is LIMPANDO, then intact is AQUECIDA and anything else LIVRE.
         */
        VagaEstado estado() {
            if (reserva != null) {
                return !reserva.pronta() ? (tarefa != null && tarefa.limpando() ? VagaEstado.LIMPANDO
                        : VagaEstado.PREPARANDO) : reserva.membros().isEmpty() ? VagaEstado.PRONTA : VagaEstado.EM_USO;
            }
            return restauro != null ? VagaEstado.LIMPANDO : (intacta ? VagaEstado.AQUECIDA : VagaEstado.LIVRE);
        }
    }

    private static final List<Vaga> VAGAS = new ArrayList<>();
    private static int giro;

    /** Fotografia de uma vaga. */
    public record VagaVista(int indice, VagaEstado estado, String modelo, String hash,
                            boolean intacta, boolean suja, String reserva, String dono,
                            int membros, boolean chunksSeguros) {}

    public static List<VagaVista> vistas() {
        List<VagaVista> l = new ArrayList<>();
        // Uses the larger of the configured limit and the list size, so slots loaded beyond a
        // lowered limit still appear; calling vaga here also creates any missing slots up to the
        // limit.
        int max = Math.max(ArenasConfig.get().maxVagas, VAGAS.size());
        for (int i = 0; i < max; i++) {
            Vaga v = vaga(i);
            ReservaImpl r = v.reserva;
            l.add(new VagaVista(i, v.estado(), v.modeloId, v.hash, v.intacta, v.sujeira != null,
                    r == null ? "" : r.id, r == null ? "" : r.opcoes.dono(),
                    r == null ? 0 : r.membros().size(), v.ticket != null));
        }
        return l;
    }

    /**
     * Grows the list until index i exists, so indices stay equal to positions; e.g. with 2 slots,
     * vaga(4) appends slots 2, 3 and 4.
     */
    static Vaga vaga(int i) {
        while (VAGAS.size() <= i) {
            VAGAS.add(new Vaga(VAGAS.size()));
        }
        return VAGAS.get(i);
    }

    static List<Vaga> vagas() {
        return VAGAS;
    }

    /**
     * Indices at or beyond the list size were never created and so count as free; e.g. a limit of
     * 5 with 3 created slots, one of them reserved, gives 4.
     */
    static int livres() {
        int max = ArenasConfig.get().maxVagas, n = 0;
        for (int i = 0; i < max; i++) {
            if (i >= VAGAS.size() || (VAGAS.get(i).reserva == null && VAGAS.get(i).restauro == null)) {
                n++;
            }
        }
        return n;
    }

    /**
     * Builds one Info per configured slot, creating missing slots, and leaves the decision to
     * EscolhaVaga.escolher with the requested hash.
     */
    static EscolhaVaga.Escolha escolher(String hash) {
        int max = ArenasConfig.get().maxVagas;
        List<EscolhaVaga.Info> l = new ArrayList<>(max);
        for (int i = 0; i < max; i++) {
            l.add(vaga(i).info());
        }
        return EscolhaVaga.escolher(l, hash, max);
    }

    /** Move o ticket de force-load da vaga para cobrir a área. */
    static void segurar(ServerLevel nivel, Vaga v, Caixa area) {
        ArenasGrade.Ticket t = ArenasGrade.ticket(ArenasGrade.Faixa.de(area), 1);
        // Any pending warm-up expiry is cancelled because the slot is in use again, even when the
        // ticket already covers the area.
        v.soltarEm = 0;
        if (t.equals(v.ticket)) {
            return;
        }
        // The new ticket is registered before the old one is released, so chunks covered by both
        // are never left without a ticket in between.
        nivel.m_7726_().m_8387_(TICKET, new ChunkPos(t.cx(), t.cz()), t.raio(), v.indice);
        soltarTicket(nivel, v);
        v.ticket = t;
    }

    static void soltarTicket(ServerLevel nivel, Vaga v) {
        ArenasGrade.Ticket t = v.ticket;
        v.ticket = null;
        // Clearing the field first means a failed release is not retried, and a null level only
        // forgets the ticket.
        if (t == null || nivel == null) {
            return;
        }
        try {
            nivel.m_7726_().m_8438_(TICKET, new ChunkPos(t.cx(), t.cz()), t.raio(), v.indice);
        } catch (RuntimeException e) {
            // O level pode já estar desmontando.
        }
    }

    /** Aluga a vaga pra reserva e arma a tarefa de preparo. */
    static void prender(ServerLevel nivel, Vaga v, ReservaImpl r, Caixa pegada) {
        v.reserva = r;
        v.usadaEm = System.currentTimeMillis();
        // The previous match's dirty box is joined to the new footprint so the chunks that
        // preparation must clean are held as well.
        segurar(nivel, v, v.sujeira == null ? pegada : pegada.uniao(v.sujeira));
        v.tarefa = new TarefaPreparo(r, v, nivel);
    }

    /** Devolve a vaga; o ticket fica enquanto ela aquece ou restaura. */
    static void soltar(ServerLevel nivel, Vaga v) {
        if (v.tarefa != null) {
            v.tarefa.cancelar();
            v.tarefa = null;
        }
        v.reserva = null;
        v.usadaEm = System.currentTimeMillis();
        int quente = ArenasConfig.get().aquecerSegundos;
        // A zero or negative warm-up releases the ticket at once only when nothing is being
        // restored; with a restore pending, soltarEm is set to now and tick releases the ticket
        // once the queue has finished.
        if (quente <= 0 && v.restauro == null) {
            soltarTicket(nivel, v);
        } else {
            v.soltarEm = System.currentTimeMillis() + 1000L * Math.max(0, quente);
        }
        persistir();
    }

    /** Enfileira os blocos originais para serem restaurados aos poucos. */
    static void restaurar(Vaga v, Map<Long, BlockState> blocos, boolean intactaDepois) {
        // A null or empty map leaves any current queue and intactaAposRestauro untouched;
        // otherwise the new queue replaces the old one.
        if (blocos == null || blocos.isEmpty()) {
            return;
        }
        ArrayDeque<Map.Entry<Long, BlockState>> f = new ArrayDeque<>();
        for (Map.Entry<Long, BlockState> e : blocos.entrySet()) {
            f.add(Map.entry(e.getKey(), e.getValue()));
        }
        v.restauro = f;
        v.intactaAposRestauro = intactaDepois;
    }

    /** Cola os blocos da vez; {@code true} quando a fila acabou. Para se o chunk não estiver carregado. */
    private static boolean andarRestauro(ServerLevel nivel, Vaga v, long ateNanos) {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        int n = 0;
        while (!v.restauro.isEmpty()) {
            // The entry is only peeked until its chunk is confirmed loaded, so an unloaded chunk
            // stops the pass without losing that block.
            Map.Entry<Long, BlockState> e = v.restauro.peek();
            m.m_122188_(e.getKey());
            if (nivel.m_7726_().m_7131_(m.m_123341_() >> 4, m.m_123343_() >> 4) == null) {
                return false; // Tenta de novo no próximo tick.
            }
            v.restauro.poll();
            nivel.m_7731_(m, e.getValue(), 18);
            // The clock is read only every 32 placed blocks, so one call can place up to 32 blocks
            // past the deadline, and always at least 32 unless the queue empties or a chunk is
            // missing.
            if (++n % 32 == 0 && System.nanoTime() >= ateNanos) {
                break;
            }
        }
        return v.restauro.isEmpty();
    }

    /** Uma mexida numa vaga intacta tira a garantia dela. */
    static void marcarSuja(double x, double z) {
        // Positions outside the grid or slots never created are ignored, and the file is rewritten
        // only when the intact flag actually changes.
        int i = ArenasGrade.vagaDe(x, z);
        if (i < 0 || i >= VAGAS.size()) {
            return;
        }
        Vaga v = VAGAS.get(i);
        if (!v.intacta) {
            return;
        }
        v.intacta = false;
        persistir();
    }

    // Tick do servidor

    static void tick(ServerLevel nivel) {
        long agora = System.currentTimeMillis();
        List<Vaga> comTarefa = null;
        for (Vaga v : VAGAS) {
            // A restoring slot is not handed to its task and its ticket expiry is not checked
            // until the queue is empty.
            if (v.restauro != null) {
                // O restauro usa meio orçamento por tick
                if (andarRestauro(nivel, v, System.nanoTime() + (long) (ArenasConfig.get().orcamentoMsPorTick * 500_000.0))) {
                    v.restauro = null;
                    if (v.intactaAposRestauro) {
                        v.intacta = true;
                    }
                    v.intactaAposRestauro = false;
                    persistir();
                }
                continue;
            }
            if (v.tarefa != null) {
                if (comTarefa == null) {
                    comTarefa = new ArrayList<>(4);
                }
                comTarefa.add(v);
            } else if (v.reserva == null && v.ticket != null && v.soltarEm > 0 && agora >= v.soltarEm) {
                soltarTicket(nivel, v); // O aquecimento expirou.
                v.soltarEm = 0;
            }
        }
        if (comTarefa == null) {
            return;
        }
        // Gira a ordem a cada tick pro orçamento não favorecer sempre a mesma vaga
        long ate = System.nanoTime() + (long) (ArenasConfig.get().orcamentoMsPorTick * 1_000_000.0);
        int n = comTarefa.size();
        // The starting offset advances by one each tick; e.g. with 3 tasks and giro 0 it becomes 1
        // and the order is slots 1, 2, 0. All tasks share one deadline, so the late ones may get
        // little time.
        giro = (giro + 1) % Math.max(1, n);
        for (int k = 0; k < n; k++) {
            Vaga v = comTarefa.get((giro + k) % n);
            TarefaPreparo t = v.tarefa;
            if (t == null) {
                continue;
            }
            boolean acabou;
            try {
                acabou = t.passo(ate);
            } catch (RuntimeException falha) {
                ArenasArquivos.LOG.error("[Arenas] preparação da vaga {} falhou", v.indice, falha);
                t.falhar("erro: " + falha.getClass().getSimpleName());
                acabou = true;
            }
            if (acabou) {
                v.tarefa = null;
                t.concluir();
            }
        }
    }

    // Persistência + limpeza

    static void carregar() {
        // Clearing first means a missing file leaves no slots, and a parse failure halfway through
        // drops anything already read.
        VAGAS.clear();
        Path arq = ArenasArquivos.vagas();
        if (!Files.exists(arq)) {
            return;
        }
        try {
            ArquivoSeguro.conferir(arq);
            JsonObject raiz = JsonParser.parseString(Files.readString(arq, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonArray l = raiz.has("vagas") ? raiz.getAsJsonArray("vagas") : new JsonArray();
            for (JsonElement e : l) {
                JsonObject o = e.getAsJsonObject();
                int i = o.get("vaga").getAsInt();
                // Indices outside 0 to 63 are skipped.
                if (i < 0 || i >= 64) {
                    continue; // Índice fora da faixa é ignorado.
                }
                Vaga v = vaga(i);
                v.modeloId = o.has("modelo") ? o.get("modelo").getAsString() : "";
                v.hash = o.has("hash") ? o.get("hash").getAsString() : "";
                // A slot is only trusted as intact when the flag is true, the hash is non-empty
                // and a six-element dirty box was read; otherwise it will be cleaned before use.
                v.intacta = o.has("intacta") && o.get("intacta").getAsBoolean() && !v.hash.isEmpty();
                v.usadaEm = o.has("usadaEm") ? o.get("usadaEm").getAsLong() : 0;
                if (o.has("sujeira") && o.get("sujeira").isJsonArray()) {
                    JsonArray s = o.getAsJsonArray("sujeira");
                    if (s.size() == 6) {
                        int[] c = new int[6];
                        for (int k = 0; k < 6; k++) {
                            c[k] = s.get(k).getAsInt();
                        }
                        v.sujeira = Caixa.deArray(c);
                    }
                }
                if (v.sujeira == null && !v.hash.isEmpty()) {
                    // Sem sujeira conhecida a vaga não pode ser tida como intacta.
                    v.intacta = false;
                }
            }
        } catch (Exception e) {
            // Arquivo corrompido: as vagas voltam vazias.
            ArenasArquivos.LOG.warn("[Arenas] vagas.json ilegível ({}); as vagas recomeçam vazias e serão limpas antes do uso", e.toString());
            VAGAS.clear();
        }
    }

    static void persistir() {
        if (ArenasArquivos.raiz() == null) {
            return;
        }
        // The JSON is built on the calling thread, so the asynchronous write sees a snapshot taken
        // at this moment rather than later changes.
        String json = json();
        Path arq = ArenasArquivos.vagas();
        ArenasArquivos.async("vagas.json", () -> ArenasArquivos.gravarTexto(arq, json));
    }

    static String json() {
        JsonObject raiz = new JsonObject();
        raiz.addProperty("formato", 1);
        JsonArray l = new JsonArray();
        List<Vaga> ordem = new ArrayList<>(VAGAS);
        ordem.sort(Comparator.comparingInt(vaga -> vaga.indice));
        for (Vaga v : ordem) {
            // Slots with neither a hash nor a dirty box are left out of the file, and carregar
            // recreates them as empty.
            if (v.hash.isEmpty() && v.sujeira == null) {
                continue; // Nada a lembrar desta vaga.
            }
            JsonObject o = new JsonObject();
            o.addProperty("vaga", v.indice);
            o.addProperty("modelo", v.modeloId);
            o.addProperty("hash", v.hash);
            o.addProperty("intacta", v.intacta);
            o.addProperty("usadaEm", v.usadaEm);
            if (v.sujeira != null) {
                JsonArray s = new JsonArray();
                for (int c : v.sujeira.paraArray()) {
                    s.add(c);
                }
                o.add("sujeira", s);
            }
            l.add(o);
        }
        raiz.add("vagas", l);
        return ArenasConfig.GSON.toJson(raiz);
    }

    /** Desligamento: cancela as preparações, solta os tickets e salva. */
    static void parar(ServerLevel nivel) {
        // Reservations are dropped and tickets released but restore queues are left as they are;
        // persistir then saves the fingerprints.
        for (Vaga v : VAGAS) {
            if (v.tarefa != null) {
                v.tarefa.cancelar();
                v.tarefa = null;
            }
            v.reserva = null;
            soltarTicket(nivel, v);
        }
        persistir();
    }

    /**
     * Only resets memory; it releases no tickets and writes nothing.
     */
    static void limpar() {
        VAGAS.clear();
        giro = 0;
    }
}
