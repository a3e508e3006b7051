/*
 * Installs the fixed-map Realidades scenarios into their dimension across server ticks, one
 * scenario at a time, and keeps progress in a JSON state file in the world save. carregar reads
 * that state and recounts the finished scenarios. After that, each tique asks InstalacaoPlano for
 * the next scenario, wraps it in a Tarefa and advances it within a per-tick time budget, and
 * fechar records the result. A Tarefa moves through its stages in order: async .nbt read with a
 * sha256 check, chunk ticket and wait, a pre-check that can skip or resume, piece-by-piece
 * pasting, and a block-sample verification. All state is static and shared (servidor, estado,
 * tarefa, falhas and the session flags), so carregar must run before tique or instalar, and parar
 * saves the resume point and clears it all.
 */
package com.dragonminez.champions.realidades.servidor;

import com.dragonminez.champions.arenas.comum.ArenasGrade;
import com.dragonminez.champions.arenas.servidor.ModeloCarregado;
import com.dragonminez.champions.realidades.config.RealidadesConfig;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.minecraft.Util;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Instala no mapa fixo, pedaço a pedaço no tique do servidor, os cenários das Realidades que ainda faltam.
 */
public final class RealidadesInstalacao {
    /**
     * State file name; the same name is reused for the ".tmp" sibling in gravar and the ".ruim"
     * sibling in ler.
     */
    public static final String ARQUIVO = "instalacao.json";
    /**
     * Classpath root of the scenario .nbt resources; lerModelo appends "<cenario>/<arquivo>" to
     * it.
     */
    static final String RAIZ = "/data/dragonminez/realidades/mapa/";

    /**
     * Only static members; never instantiated.
     */
    private RealidadesInstalacao() {
    }

    /**
     * Ticket key is the scenario's index in cenarios(), compared numerically; the add in lido and
     * the remove in soltar must pass the same indice, or the ticket is not matched.
     */
    private static final TicketType<Integer> TICKET = TicketType.m_9462_(
            "dragonminez_realidades_instalar", Integer::compareTo);
    /** Flags de colocação dos blocos: 2 | 16 (avisa os clientes, sem recalcular formas vizinhas). */
    private static final int FLAGS = 18;
    /** Quantas amostras de bloco a conferência lê por cenário. */
    static final int AMOSTRAS = 96;
    /** Chunks que não carregam em 2 min fazem o cenário falhar. */
    private static final long ESPERA_CHUNKS_MS = 120_000L;
    /** Leitura do .nbt que não termina em 5 min faz o cenário falhar. */
    private static final long ESPERA_LEITURA_MS = 5L * 60_000L;

    /**
     * Set by carregar and nulled by parar; tique does nothing while it is null, and instalar
     * refuses.
     */
    private static MinecraftServer servidor;
    /**
     * Resolved once in carregar; gravar skips writing while it is null.
     */
    private static Path arquivo;
    /**
     * In-memory copy of the state file: feitos maps each scenario to its finished record, and
     * andamento describes the paste that is in progress.
     */
    private static InstalacaoPlano.Estado estado;
    /**
     * The single in-progress colagem; at most one Tarefa exists at a time, and every path that
     * drops it calls soltar first.
     */
    private static Tarefa tarefa;
    /** Falhas da sessão: cenário → mensagem. Limpas ao carregar e a cada pedido de instalar. */
    private static final Map<String, String> falhas = new LinkedHashMap<>();
    /** Pedido por `/admrealidades mapa instalar`: roda a fila mesmo com instalarAuto false. */
    private static boolean pedidoManual;
    /** Fila terminada: não relê marcador a cada tíquer à toa. Resetada em recarregou e instalar. */
    private static boolean ocioso;
    /**
     * Makes the "map installed" log and aplicarChave run once per completion; carregar seeds it
     * true when the map is already full, and a forced reinstall clears it.
     */
    private static boolean avisouCompleto;
    /** Cenário pedido com ID: colado de novo mesmo se já estiver pronto. */
    private static String forcado;

    /**
     * Every per-scenario map and loop in this class follows this list's order.
     */
    static List<String> cenarios() {
        return RealidadesMapa.CENARIOS;
    }

    /**
     * Resets all session flags before reading, so nothing from a previous world carries over; the
     * door is set by recontar before the first tick.
     */
    public static void carregar(MinecraftServer servidor) {
        RealidadesInstalacao.servidor = servidor;
        tarefa = null;
        falhas.clear();
        pedidoManual = false;
        ocioso = false;
        avisouCompleto = false;
        forcado = null;
        // The state file lives under dragonminez/realidades inside the world-save directory that
        // LevelResource points to.
        arquivo = servidor.m_129843_(LevelResource.f_78182_).resolve("dragonminez")
                .resolve("realidades").resolve(ARQUIVO);
        // ler never returns null: a missing or unreadable file gives an empty Estado.
        estado = ler(arquivo);
        // cenários que ficaram pendentes numa parada sem gravar voltam a ser conferidos
        int soltarPendentes = InstalacaoPlano.soltarPendentes(estado);
        if (soltarPendentes > 0) {
            RealidadesLog.aviso("Realidades: {} cenário(s) ficaram prontos antes de uma parada sem gravar: confiro de novo (o que bater não é colado outra vez)", soltarPendentes);
        }
        // recontar also calls definirPorta, so the door matches the state read from disk.
        int prontos = recontar();
        // Seeded true when all scenarios are already done, so terminouFila does not repeat the
        // completion log and aplicarChave after every boot.
        avisouCompleto = prontos >= cenarios().size();
        RealidadesConfig.Geral geral = RealidadesConfig.geral();
        RealidadesLog.info("Realidades: mapa {}/{} cenários instalados · instalação automática {}{}",
                prontos, cenarios().size(), geral.instalarAuto ? "LIGADA" : "desligada (fluxo manual)",
                geral.instalarAuto && prontos < cenarios().size()
                        ? " · as Realidades ficam fechadas até 20/20 (começa quando o servidor subir)" : "");
    }

    public static void parar() {
        // Detached before anything else, so no later code sees the stopping Tarefa as current.
        Tarefa suspensa = tarefa;
        tarefa = null;
        if (suspensa != null) {
            // servidor parando: grava de que pedaço retomar a colagem em curso
            InstalacaoPlano.Andamento suspenso = estado == null ? null : estado.andamento;
            // The resume point is saved only for a Tarefa that is pasting the scenario andamento
            // describes; in any other stage, andamento stays as conferirAntes last wrote it.
            if (suspensa.etapa == Tarefa.Etapa.COLAR && suspenso != null && suspensa.cenario.equals(suspenso.cenario)) {
                // pedaco is the next piece to paste, because colar increments it after each paste.
                // Example: stopping after pieces 0..6 of 30 stores 7.
                suspenso.pedaco = suspensa.pedaco;
                suspenso.limpo = true;
                gravar();
                RealidadesLog.info("Realidades: servidor parando no meio de {} (pedaço {}/{}): retoma dali no próximo boot",
                        suspensa.cenario, suspensa.pedaco, suspenso.pedacos);
            }
            // Releases the chunk ticket even when no resume point was saved.
            suspensa.soltar();
        }
        // Saves only when confirmarPendentes reports that it changed something.
        if (InstalacaoPlano.confirmarPendentes(estado)) {
            gravar();
        }
        servidor = null;
        estado = null;
        // Clears the door state kept by InstalacaoPlano, so the next carregar starts fresh.
        InstalacaoPlano.esquecerPorta();
    }

    /** Acorda a fila e reconta os prontos. */
    public static int recarregou() {
        // With ocioso cleared, the next tique asks InstalacaoPlano.proximo again instead of
        // returning early.
        ocioso = false;
        return recontar();
    }

    public static int recontar() {
        // Returns 0 before carregar and after parar, without touching the door.
        if (estado == null) {
            return 0;
        }
        // Valid entries are checked against freshly built hashes and anchors, so a changed marker
        // hash or origin no longer counts as done.
        int prontos = InstalacaoPlano.prontos(estado, cenarios(), hashes(), ancoras());
        InstalacaoPlano.definirPorta(prontos, cenarios().size());
        return prontos;
    }

    /**
     * Expected .nbt sha256 per scenario, read from the markers; a marker without one maps to ""
     * (see hashNbt). Rebuilt on every call.
     */
    static Map<String, String> hashes() {
        Map<String, String> hashes = new LinkedHashMap<>();
        for (String cenario : cenarios()) {
            hashes.put(cenario, hashNbt(RealidadesMapa.marcadores(servidor, cenario)));
        }
        return hashes;
    }

    /** Âncora de cada cenário, a partir da origem dele no mapa. */
    static Map<String, int[]> ancoras() {
        Map<String, int[]> ancoras = new LinkedHashMap<>();
        for (String cenario : cenarios()) {
            ancoras.put(cenario, InstalacaoPlano.ancora(RealidadesMapa.origem(cenario)));
        }
        return ancoras;
    }

    /** Chamado a cada tique do servidor. */
    public static void tique() {
        // Local copy, so one tick works with a single server reference even if parar nulls the
        // field.
        MinecraftServer s = servidor;
        if (s == null || estado == null) {
            return;
        }
        RealidadesConfig.Geral geral = RealidadesConfig.geral();
        // sem instalarAuto nem pedido manual: pausa o que estiver em curso
        if (!geral.instalarAuto && !pedidoManual) {
            if (tarefa != null) {
                pausar();
            }
            return;
        }
        // fila já terminada: nada a fazer até um novo pedido
        if (tarefa == null && ocioso) {
            return;
        }
        try {
            if (tarefa == null) {
                // Failed scenarios (the falhas keys) and the forced scenario are handed to
                // proximo; a null result means the queue has nothing left to run.
                String proximo = InstalacaoPlano.proximo(estado, cenarios(), hashes(), ancoras(), falhas.keySet(), forcado);
                if (proximo == null) {
                    terminouFila();
                    return;
                }
                // o cenário pedido com ID é colado de novo: a conta antiga sai na hora
                boolean eForcado = proximo.equals(forcado);
                // forcado is cleared as soon as the Tarefa is built, so the forced scenario is not
                // picked again once its paste finishes.
                if (eForcado) {
                    forcado = null;
                    // recontar runs only when a record was actually removed; instalar may already
                    // have removed it.
                    if (estado.feitos.remove(proximo) != null) {
                        recontar();
                    }
                }
                // The constructor can already end in FALHA (no dimension); passo then returns true
                // at once and fechar records the failure.
                tarefa = new Tarefa(s, proximo, eForcado);
            }
            // orçamento do tique em ms, conforme a config e o tempo do servidor
            double orcamento = InstalacaoPlano.msDoTique(geral, s.m_7416_(), s.m_129903_());
            // Milliseconds to nanoseconds. Example: a 5.0 ms budget gives limite = now + 5_000_000
            // ns.
            long limite = System.nanoTime() + (long) (orcamento * 1_000_000D);
            if (tarefa.passo(limite)) {
                Tarefa pronta = tarefa;
                // Cleared before fechar, so montando() is false while the result is being
                // recorded.
                tarefa = null;
                pronta.fechar();
            }
        } catch (RuntimeException | LinkageError ex) {
            // um cenário ruim não pode travar o tíquer do servidor
            RealidadesLog.erro("Realidades: erro na instalação automática (o cenário fica para '/admrealidades mapa instalar')", ex);
            Tarefa abortado = tarefa;
            tarefa = null;
            if (abortado != null) {
                // Recorded under the scenario name with the exception text; status lists it, and
                // the falhas keys go to proximo on the next pick.
                falhas.put(abortado.cenario, ex.toString());
                abortado.soltar();
            }
        }
    }

    /** Pausa pelo instalarAuto false: solta os chunks da tarefa em curso. */
    private static void pausar() {
        // andamento is not updated here, so a later Tarefa for this scenario starts from whatever
        // piece andamento last recorded.
        Tarefa pausada = tarefa;
        tarefa = null;
        if (pausada == null) {
            return;
        }
        pausada.soltar();
        RealidadesLog.info("Realidades: instalação automática pausada no meio de {} (instalarAuto false)", pausada.cenario);
    }

    private static void terminouFila() {
        // Clears the manual request, so with instalarAuto false the next tick goes back to pausing
        // until another instalar.
        ocioso = true;
        pedidoManual = false;
        int prontos = recontar();
        int total = cenarios().size();
        // Runs only on the first completion in this session or after a forced reinstall.
        if (prontos >= total && !avisouCompleto) {
            avisouCompleto = true;
            RealidadesLog.info("Realidades: mapa {}/{} instalado · {}", prontos, total,
                    RealidadesConfig.geral().ativo ? "a porta abriu sozinha"
                            : "porta fechada só pelo geral.json \"ativo\": false");
            // mapa completo: o núcleo aplica a chave
            Nucleo nucleo = RealidadesServico.nucleo();
            if (nucleo != null) {
                nucleo.aplicarChave();
            }
        } else if (prontos < total) {
            RealidadesLog.aviso("Realidades: instalação parou em {}/{} · falhas: {} · veja /admrealidades mapa status",
                    prontos, total, falhas);
        }
    }

    /** Pede a instalação: sem cenário, a fila dos que faltam; com cenário, cola aquele de novo.
     *  Os dois destravam os cenários que falharam. Recusa recolar enquanto houver subidas nas Realidades. */
    public static String instalar(String cenario) {
        // Both checks come before any flag changes, so a refused request leaves the queue
        // untouched.
        if (servidor == null || estado == null) {
            return "servidor não está pronto";
        }
        if (cenario != null && !cenarios().contains(cenario)) {
            return "cenário desconhecido: " + cenario + " (os 20: " + String.join(", ", cenarios()) + ")";
        }
        // só o pedido manual com ID exige o mapa quieto
        Nucleo nucleo = cenario == null ? null : RealidadesServico.nucleo();
        int emCima = nucleo == null ? 0 : nucleo.subidas().size();
        if (emCima > 0) {
            return "há " + emCima + " subida(s) nas Realidades agora: colar " + cenario
                    + " de novo troca os blocos em volta de quem está dentro. Feche a entrada"
                    + " (/admrealidades pausar), espere as subidas acabarem e repita (depois: /admrealidades retomar)";
        }
        // Both forms clear every recorded failure and wake the queue for the next tique.
        falhas.clear();
        ocioso = false;
        pedidoManual = true;
        if (cenario != null) {
            // tique picks this up as soon as the current Tarefa, if any, finishes.
            forcado = cenario;
            avisouCompleto = false;
            // sai da conta já
            estado.feitos.remove(cenario);
            recontar();
            return "vou colar " + cenario + " de novo (depois do que estiver no meio)"
                    + (RealidadesConfig.geral().instalarAuto
                    ? " · a porta fica fechada até " + cenarios().size() + "/" + cenarios().size() : "")
                    + " · acompanhe com /admrealidades mapa status";
        }
        int prontos = recontar();
        // With everything valid, pedidoManual is still set; the next tick finds no proximo and
        // terminouFila clears it.
        return prontos >= cenarios().size()
                ? "os " + prontos + " já estão instalados (nada a colar; para refazer um: /admrealidades mapa instalar <cenário>)"
                : "instalando os que faltam (" + prontos + "/" + cenarios().size() + " prontos) · acompanhe com /admrealidades mapa status";
    }

    public static String status() {
        RealidadesConfig.Geral geral = RealidadesConfig.geral();
        int total = cenarios().size();
        StringBuilder sb = new StringBuilder("instalação automática ")
                .append(geral.instalarAuto ? "LIGADA" : "desligada (instalarAuto false: fluxo manual)");
        if (estado == null) {
            return sb.append(" · servidor não está pronto").toString();
        }
        Map<String, String> hashes = hashes();
        Map<String, int[]> ancoras = ancoras();
        // Counts with its own fresh hashes and anchors but, unlike recontar, does not touch the
        // door.
        int prontos = InstalacaoPlano.prontos(estado, cenarios(), hashes, ancoras);
        sb.append(" · ").append(prontos).append("/").append(total).append(" prontos");
        Tarefa em = tarefa;
        if (em != null) {
            sb.append(" · agora: ").append(em.cenario).append(" ").append(em.resumo());
        } else if (prontos < total) {
            // "parada" means the queue ended with scenarios still missing; "começando" means the
            // queue is awake but no Tarefa has been built yet.
            sb.append(!geral.instalarAuto && !pedidoManual
                    ? " · parada (/admrealidades mapa instalar cola agora)"
                    : (ocioso ? " · parada" : " · começando"));
        }
        if (!falhas.isEmpty()) {
            sb.append(" · FALHAS:");
            for (Map.Entry<String, String> e : falhas.entrySet()) {
                sb.append(" ").append(e.getKey()).append(" (").append(e.getValue()).append(")");
            }
        }
        // Door text priority: ativo false wins, then InstalacaoPlano's open state, otherwise
        // closed until every scenario is done.
        sb.append(" · porta: ").append(!geral.ativo ? "fechada pelo geral.json \"ativo\": false"
                : (InstalacaoPlano.portaAberta(geral.instalarAuto) ? "ABERTA"
                : "fechada até " + total + "/" + total + " (abre sozinha)"));
        if (prontos < total) {
            List<String> faltam = new ArrayList<>();
            for (String cenario : cenarios()) {
                // Lists each scenario whose record is missing or no longer valid for the current
                // hash and anchor, using the same maps as the count above.
                if (!InstalacaoPlano.valido(estado.feitos.get(cenario), hashes.get(cenario),
                        ancoras.get(cenario))) {
                    faltam.add(cenario);
                }
            }
            sb.append("\n faltam: ").append(String.join(", ", faltam));
        }
        return sb.toString();
    }

    /** Há uma colagem em curso agora. */
    public static boolean montando() {
        // True from the moment tique builds a Tarefa until it is finished, paused, aborted or
        // stopped.
        return tarefa != null;
    }

    // ---- marcadores e .nbt -------------------------------------------------------------------

    static String hashNbt(JsonObject ficha) {
        JsonObject nbt = obj(ficha, "nbt");
        // Lowercased, so it compares cleanly with sha256(), whose hex output is lowercase; a
        // missing "nbt" object or "sha256" field gives "".
        return nbt != null && nbt.has("sha256") ? nbt.get("sha256").getAsString().toLowerCase(Locale.ROOT) : "";
    }

    /** Nome do .nbt na pasta do cenário, dado pelos marcadores. Nome inválido cai em "<cenario>.nbt". */
    static String arquivoNbt(JsonObject ficha, String cenario) {
        JsonObject nbt = obj(ficha, "nbt");
        String nome = nbt != null && nbt.has("arquivo") ? nbt.get("arquivo").getAsString() : "";
        // Only 1–64 characters from lowercase letters, digits and '_' plus ".nbt" pass. Example:
        // "Arena 1.nbt" fails the pattern and becomes "<cenario>.nbt", so a marker cannot point
        // outside the scenario folder.
        return nome.matches("[a-z0-9_]{1,64}\\.nbt") ? nome : cenario + ".nbt";
    }

    /**
     * Returns null when neither object has a valid tam, and lido then skips the size check.
     */
    static int[] tam(JsonObject ficha) {
        int[] tam = tres(obj(ficha, "nbt"), "tam");
        // sem tam no nbt, usa o do schem
        return tam != null ? tam : tres(obj(ficha, "schem"), "tam");
    }

    /** celulaOrigem do schem; sem ela, a célula padrão para o tamanho dado. */
    static int[] celula(JsonObject ficha, int x, int y, int z) {
        int[] celula = tres(obj(ficha, "schem"), "celulaOrigem");
        // Padrão cell depends on the model size, so it is computed only after the .nbt has been
        // read.
        return celula != null ? celula : InstalacaoPlano.celulaPadrao(x, y, z);
    }

    private static JsonObject obj(JsonObject ficha, String chave) {
        // Null when the parent is null or the key is missing or not an object, so callers chain
        // calls without null checks.
        return ficha != null && ficha.has(chave) && ficha.get(chave).isJsonObject() ? ficha.getAsJsonObject(chave) : null;
    }

    private static int[] tres(JsonObject ficha, String campo) {
        if (ficha == null || !ficha.has(campo) || !ficha.get(campo).isJsonArray()) {
            return null;
        }
        JsonArray array = ficha.getAsJsonArray(campo);
        // Arrays shorter than 3 give null; extra elements are ignored; a non-numeric element
        // throws from getAsInt.
        if (array.size() < 3) {
            return null;
        }
        return new int[]{array.get(0).getAsInt(), array.get(1).getAsInt(), array.get(2).getAsInt()};
    }

    /** Lê o .nbt do jar, confere o sha256 e já monta os pedaços. Roda fora da thread do servidor. */
    static ModeloCarregado lerModelo(String cenario, String arquivo, String hashEsperado, int blocosPorPedaco) {
        byte[] bytes;
        try (InputStream in = RealidadesInstalacao.class.getResourceAsStream(RAIZ + cenario + "/" + arquivo)) {
            if (in == null) {
                throw new IllegalStateException("falta " + arquivo + " no jar");
            }
            bytes = in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // The hash is checked before parsing, so a mismatching file is never turned into a model.
        String hash = sha256(bytes);
        if (!hash.equalsIgnoreCase(hashEsperado)) {
            // Only the first 12 hex characters of each hash go into the message; a shorter
            // expected hash (such as "") is shown whole.
            throw new IllegalStateException(arquivo + " tem sha256 " + hash.substring(0, 12) + "… e o"
                    + " MARKERS pede " + (hashEsperado.length() > 12 ? hashEsperado.substring(0, 12) : hashEsperado) + "…");
        }
        try {
            CompoundTag tag = ModeloCarregado.atualizar(NbtIo.m_128939_(new ByteArrayInputStream(bytes)));
            // The model is labelled with the first 16 hex characters of the verified hash and
            // split into pieces of blocosPorPedaco blocks, with AMOSTRAS verification samples.
            return ModeloCarregado.montar(cenario, hash.substring(0, 16), tag, blocosPorPedaco, AMOSTRAS);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static String sha256(byte[] bytes) {
        try {
            // SHA-256 as 64 lowercase hex characters.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- estado em disco ---------------------------------------------------------------------

    static InstalacaoPlano.Estado ler(Path arquivo) {
        try {
            // A missing file is normal on first boot: the code falls through to an empty Estado
            // with no warning.
            if (Files.exists(arquivo)) {
                InstalacaoPlano.Estado lido = RealidadesConfig.GSON.fromJson(
                        Files.readString(arquivo, StandardCharsets.UTF_8), InstalacaoPlano.Estado.class);
                // Gson gives null for empty content, and that also ends in an empty Estado.
                if (lido != null) {
                    // feitos may be absent from the JSON; other code indexes into it without null
                    // checks.
                    if (lido.feitos == null) {
                        lido.feitos = new LinkedHashMap<>();
                    }
                    return lido;
                }
            }
        } catch (IOException | RuntimeException e) {
            RealidadesLog.aviso("Realidades: {} ilegível ({}): cada cenário será conferido de novo (o que já estiver colado e bater não é colado outra vez)", arquivo, e.toString());
            try {
                // The bad file is moved aside, replacing any older ".ruim", so the next gravar
                // does not overwrite evidence and the next boot does not warn again; a failed move
                // is ignored.
                Files.move(arquivo, arquivo.resolveSibling(ARQUIVO + ".ruim"),
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException | RuntimeException ignore) {
            }
        }
        return new InstalacaoPlano.Estado();
    }

    static void gravar() {
        Path arquivo = RealidadesInstalacao.arquivo;
        InstalacaoPlano.Estado estado = RealidadesInstalacao.estado;
        if (arquivo == null || estado == null) {
            return;
        }
        try {
            Files.createDirectories(arquivo.getParent());
            // Written to a sibling first, so a crash mid-write leaves the old state file intact.
            Path tmp = arquivo.resolveSibling(ARQUIVO + ".tmp");
            Files.writeString(tmp, RealidadesConfig.GSON.toJson(estado) + "\n", StandardCharsets.UTF_8);
            try {
                Files.move(tmp, arquivo, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException | AccessDeniedException naoAtomico) {
                // Falls back to a plain replace where an atomic move is refused.
                Files.move(tmp, arquivo, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException | RuntimeException e) {
            // A failed save is only logged; estado stays in memory and the next gravar tries
            // again.
            RealidadesLog.aviso("Realidades: não gravei {}: {}", arquivo, e.toString());
        }
    }

    // ---- a tarefa (orçada pelo relógio) ------------------------------------------------------

    /** Uma colagem em curso: lê o jar, segura os chunks, cola pedaço a pedaço e confere. */
    static final class Tarefa {
        final String cenario;
        final String hash;
        final int[] ancora;
        final boolean forcar;
        final ServerLevel nivel;
        /**
         * Position in cenarios(); used as the chunk ticket key.
         */
        final int indice;
        private final JsonObject ficha;
        /**
         * Wall-clock start; lido measures the read timeout from it, and fechar measures the total
         * time.
         */
        private final long inicio = System.currentTimeMillis();
        private final CompletableFuture<ModeloCarregado> futuro;
        private final RandomSource sorte = RandomSource.m_216327_();

        /**
         * Every Tarefa starts at LER; only the constructor, passo's stages and falhar change it.
         */
        Etapa etapa = Etapa.LER;
        ModeloCarregado modelo;
        /**
         * Minimum corner of the paste, set in lido from the anchor and origin cell; conferir and
         * colar place everything relative to it.
         */
        BlockPos canto;
        private ArenasGrade.Ticket ticket;
        /**
         * Chunks not yet loaded; chunksProntos removes each chunk once it is loaded, and CHUNKS
         * ends when the list is empty.
         */
        private List<int[]> chunks;
        private long prazo;
        /**
         * Index of the next piece to paste; 0..pedacos.
         */
        int pedaco;
        /**
         * Failure reason; stays "" unless falhar runs, and fechar copies it into falhas.
         */
        private String falha = "";
        /**
         * "ja_estava" when the check found the scenario already in place, "colado" after a paste;
         * stored in the Feito.
         */
        private String como = "";

        /**
         * Normal order is LER → CHUNKS → CONFERIR → COLAR → SALVAR → FIM; FIM or FALHA can come
         * early.
         */
        enum Etapa { LER, CHUNKS, CONFERIR, COLAR, SALVAR, FIM, FALHA }

        Tarefa(MinecraftServer servidor, String cenario, boolean forcar) {
            this.cenario = cenario;
            this.forcar = forcar;
            this.indice = cenarios().indexOf(cenario);
            this.ficha = RealidadesMapa.marcadores(servidor, cenario);
            this.hash = RealidadesInstalacao.hashNbt(ficha);
            this.ancora = InstalacaoPlano.ancora(RealidadesMapa.origem(cenario));
            this.nivel = servidor.m_129880_(RealidadesMc.DIMENSAO);
            // With no dimension, futuro stays null, but lido is never reached because passo
            // returns at FALHA.
            if (nivel == null) {
                this.futuro = null;
                falhar("a dimensão dragonminez:realidades não existe neste servidor");
                return;
            }
            String arquivo = RealidadesInstalacao.arquivoNbt(ficha, cenario);
            String hashEsperado = this.hash;
            int blocos = RealidadesConfig.geral().instalacao.blocosPorPedaco;
            // o .nbt é lido fora da thread do servidor
            this.futuro = CompletableFuture.supplyAsync(
                    () -> lerModelo(cenario, arquivo, hashEsperado, blocos), Util.m_183991_());
        }

        void falhar(String motivo) {
            this.etapa = Etapa.FALHA;
            this.falha = motivo;
        }

        /** Avança até o limite em nanos; true quando chegou a FIM ou FALHA. */
        boolean passo(long limiteNanos) {
            // Stages that finish move straight on within the same tick; stages that must wait
            // return false and resume next tick. Example: CONFERIR and SALVAR each run to
            // completion in one pass.
            for (;;) {
                switch (etapa) {
                    // A false result from lido means either still waiting or failed; the etapa
                    // tells the two apart.
                    case LER -> { if (!lido()) return etapa == Etapa.FALHA; }
                    case CHUNKS -> { if (!chunksProntos()) return etapa == Etapa.FALHA; }
                    case CONFERIR -> conferirAntes();
                    case COLAR -> { if (!colar(limiteNanos)) return etapa == Etapa.FALHA; }
                    case SALVAR -> salvarEConferir();
                    case FIM, FALHA -> { return true; }
                }
                if (etapa == Etapa.FIM || etapa == Etapa.FALHA) {
                    return true;
                }
                // Checked only after a stage ends, so CONFERIR or SALVAR can run past the budget
                // once.
                if (System.nanoTime() >= limiteNanos) {
                    return false;
                }
            }
        }

        private boolean lido() {
            if (!futuro.isDone()) {
                // Times out only while the read is unfinished; a finished read is always used,
                // even if it comes late.
                if (System.currentTimeMillis() - inicio > ESPERA_LEITURA_MS) {
                    falhar("o .nbt demorou demais para abrir");
                }
                return false;
            }
            try {
                modelo = futuro.join();
            } catch (CompletionException | CancellationException erro) {
                // Reports the cause's message when there is one, otherwise the wrapper's own text.
                falhar("o .nbt não abriu: " + (erro.getCause() == null ? erro.toString() : erro.getCause().getMessage()));
                return false;
            }
            // o tamanho do .nbt tem de bater com o dos marcadores
            int[] tamFicha = tam(ficha);
            // Example: markers say 48x32x48 and the .nbt is 48x30x48 → FALHA before any chunk is
            // requested.
            if (tamFicha != null && (tamFicha[0] != modelo.tamX || tamFicha[1] != modelo.tamY
                    || tamFicha[2] != modelo.tamZ)) {
                falhar("o .nbt tem " + modelo.tamX + "x" + modelo.tamY + "x" + modelo.tamZ
                        + " e o MARKERS diz " + tamFicha[0] + "x" + tamFicha[1] + "x" + tamFicha[2]);
                return false;
            }
            // canto da colagem a partir da âncora e da célula de origem
            int[] c = InstalacaoPlano.canto(ancora, celula(ficha, modelo.tamX, modelo.tamY, modelo.tamZ));
            this.canto = new BlockPos(c[0], c[1], c[2]);
            // a colagem tem de caber na altura da dimensão
            if (c[1] < nivel.m_141937_() || c[1] + modelo.tamY > nivel.m_151558_()) {
                falhar("a âncora põe a colagem fora da altura da dimensão (y "
                        + c[1] + ".." + (c[1] + modelo.tamY - 1) + ")");
                return false;
            }
            // floorDiv maps negative blocks to the right chunk. Example: c[0] = -20 and tamX = 40
            // → chunks floorDiv(-20,16) = -2 to floorDiv(19,16) = 1.
            ArenasGrade.Faixa faixa = new ArenasGrade.Faixa(
                    Math.floorDiv(c[0], 16), Math.floorDiv(c[2], 16),
                    Math.floorDiv(c[0] + modelo.tamX - 1, 16),
                    Math.floorDiv(c[2] + modelo.tamZ - 1, 16));
            this.chunks = new ArrayList<>(faixa.chunks());
            this.ticket = ArenasGrade.ticket(faixa, 1);
            // The chunk ticket is added only after every check has passed, so a failure above
            // leaves nothing to release.
            nivel.m_7726_().m_8387_(TICKET,
                    new ChunkPos(ticket.cx(), ticket.cz()), ticket.raio(), indice);
            this.prazo = System.currentTimeMillis() + ESPERA_CHUNKS_MS;
            etapa = Etapa.CHUNKS;
            return true;
        }

        private boolean chunksProntos() {
            // Iterates backward, so remove(i) does not shift elements that are still to be
            // checked.
            for (int i = chunks.size() - 1; i >= 0; i--) {
                int[] cp = chunks.get(i);
                // A non-null result counts as loaded; nothing here forces a load, and the ticket
                // does that.
                if (nivel.m_7726_().m_7131_(cp[0], cp[1]) != null) {
                    chunks.remove(i);
                }
            }
            if (!chunks.isEmpty()) {
                // The deadline is checked only while chunks are still missing.
                if (System.currentTimeMillis() > prazo) {
                    falhar("os chunks não carregaram em 120 s");
                }
                return false;
            }
            etapa = Etapa.CONFERIR;
            return true;
        }

        private void conferirAntes() {
            InstalacaoPlano.Andamento andamento = estado.andamento;
            // Resuming needs the saved andamento to match this scenario, hash and anchor; a forced
            // paste never resumes.
            boolean retoma = !forcar && InstalacaoPlano.retomando(andamento, cenario, hash, ancora);
            // The full check is skipped when forcing or resuming, since a half-pasted scenario
            // would not match.
            if (!forcar && !retoma && conferir().isEmpty()) {
                // já estava no mundo e bate: nada é colado, só entra na conta
                this.como = "ja_estava";
                this.etapa = Etapa.FIM;
                return;
            }
            int pedacos = modelo.pedacos.size();
            // retoma do pedaço gravado no andamento ou começa do zero
            this.pedaco = forcar ? 0 : InstalacaoPlano.pedacoInicial(andamento, cenario, hash, ancora, pedacos);
            InstalacaoPlano.Andamento novo = new InstalacaoPlano.Andamento();
            novo.cenario = cenario;
            novo.hash = hash;
            novo.ancora = ancora;
            novo.pedaco = pedaco;
            novo.pedacos = pedacos;
            // limpo false marks the paste as underway; only parar sets it true.
            novo.limpo = false;
            novo.desde = System.currentTimeMillis();
            estado.andamento = novo;
            // Saved before the first piece is pasted, so a crash mid-paste still finds an
            // andamento on the next boot.
            gravar();
            RealidadesLog.info("Realidades: {} {} ({} blocos, {} pedaços) com o canto em {} {} {} (âncora {} {} {})",
                    pedaco > 0 ? "retomando" : "colando", cenario, modelo.blocos, pedacos,
                    canto.m_123341_(), canto.m_123342_(),
                    canto.m_123343_(), ancora[0], ancora[1], ancora[2]);
            if (pedaco > 0) {
                RealidadesLog.info("Realidades: {} retoma do pedaço {}/{} (o servidor tinha parado no meio)",
                        cenario, pedaco, pedacos);
            }
            etapa = Etapa.COLAR;
        }

        private boolean colar(long limiteNanos) {
            int pedacos = modelo.pedacos.size();
            // At least one piece is pasted per call, because the deadline is checked only after a
            // paste. Example: a 30-piece model at 5 pieces per tick needs six ticks.
            while (pedaco < pedacos) {
                ModeloCarregado.Pedaco p = modelo.pedacos.get(pedaco);
                // Placement is clipped to this piece's world box, so the whole template is placed
                // one piece-sized region at a time.
                BoundingBox caixa = p.caixaMundo(canto);
                StructurePlaceSettings colocacao = new StructurePlaceSettings()
                        .m_74392_(true)
                        .m_74402_(true)
                        .m_163782_(false)
                        .m_74405_(false)
                        .m_74381_(caixa);
                p.molde().m_230328_(nivel, canto, canto, colocacao, sorte, FLAGS);
                nivel.m_183326_().m_193234_(caixa);
                nivel.m_183324_().m_193234_(caixa);
                pedaco++;
                // The last piece never returns false, so the stage moves to SALVAR in the same
                // call.
                if (pedaco < pedacos && System.nanoTime() >= limiteNanos) {
                    return false;
                }
            }
            etapa = Etapa.SALVAR;
            return true;
        }

        private void salvarEConferir() {
            // Run after the whole paste; any mismatch fails the scenario instead of recording it.
            String divergencia = conferir();
            if (!divergencia.isEmpty()) {
                falhar("colado, mas a conferência não bate: " + divergencia);
                return;
            }
            this.como = "colado";
            this.etapa = Etapa.FIM;
        }

        /** Confere a sentinela e as amostras de bloco; devolve vazio quando tudo bate. */
        String conferir() {
            String sentinela = RealidadesMapa.sentinela(servidor, cenario);
            // A non-empty sentinela text from RealidadesMapa is treated as a mismatch and returned
            // before any sample is read.
            if (sentinela != null && !sentinela.isEmpty()) {
                return "sentinela: " + sentinela;
            }
            BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
            for (ModeloCarregado.Amostra a : modelo.amostras) {
                cursor.m_122178_(canto.m_123341_() + a.x(), canto.m_123342_() + a.y(),
                        canto.m_123343_() + a.z());
                BlockState lendo = nivel.m_8055_(cursor);
                // A null sample state means air is expected; otherwise the exact state must match,
                // comparing by identity.
                boolean bate = a.estado() == null ? lendo.m_60795_() : lendo == a.estado();
                if (!bate) {
                    // Returns only the first mismatching position, with block ids for what was
                    // read and what was expected.
                    return cursor.m_123344_() + " é " + nome(lendo) + " (devia ser "
                            + (a.estado() == null ? "ar" : nome(a.estado())) + ")";
                }
            }
            return "";
        }

        private static String nome(BlockState estado) {
            // Block registry id of the state's block, used only in messages.
            return BuiltInRegistries.f_256975_
                    .m_7981_(estado.m_60734_()).toString();
        }

        /** Fecha a colagem: solta o ticket e grava o feito ou registra a falha. */
        void fechar() {
            // The ticket is released before recording, whatever the outcome.
            soltar();
            if (etapa == Etapa.FIM) {
                InstalacaoPlano.Feito feito = new InstalacaoPlano.Feito();
                feito.hash = hash;
                feito.ancora = ancora;
                feito.como = como;
                feito.em = System.currentTimeMillis();
                feito.blocos = modelo.blocos;
                feito.ms = feito.em - inicio;
                // pendente stays true until parar's confirmarPendentes; a stop without saving
                // leaves it set, and carregar's soltarPendentes checks it again.
                feito.pendente = true;
                estado.feitos.put(cenario, feito);
                // o andamento deste cenário acabou
                if (estado.andamento != null && cenario.equals(estado.andamento.cenario)) {
                    estado.andamento = null;
                }
                gravar();
                int prontos = recontar();
                RealidadesLog.info("Realidades: {} {} ({} blocos, {} s; sentinela no lugar) · mapa {}/{}",
                        cenario, "ja_estava".equals(como) ? "já estava no mundo (conferido, nada colado)" : "colado",
                        modelo.blocos, String.format(Locale.ROOT, "%.1f", feito.ms / 1000D), prontos, cenarios().size());
            } else {
                // Recorded so proximo skips the scenario until instalar clears falhas.
                falhas.put(cenario, falha);
                RealidadesLog.aviso("Realidades: {} NÃO instalado: {} (as Realidades seguem fechadas; /admrealidades mapa instalar tenta de novo)",
                        cenario, falha);
            }
        }

        /** Solta o ticket dos chunks; pode ser chamado mais de uma vez. */
        void soltar() {
            // The field is swapped to null first, so a second call releases nothing.
            ArenasGrade.Ticket t = ticket;
            ticket = null;
            if (t != null && nivel != null) {
                try {
                    // The same position, radius and indice as the add in lido, so the matching
                    // ticket is removed.
                    nivel.m_7726_().m_8438_(TICKET, new ChunkPos(t.cx(), t.cz()), t.raio(), indice);
                } catch (RuntimeException ignore) {
                    // falha ao soltar o ticket é ignorada
                }
            }
        }

        String resumo() {
            return switch (etapa) {
                case LER -> "(lendo o .nbt)";
                case CHUNKS -> "(carregando chunks: faltam " + (chunks == null ? "?" : chunks.size()) + ")";
                case CONFERIR -> "(conferindo)";
                // Whole-number percent of pieces pasted. Example: pedaco 7 of 30 → 700/30 = 23%.
                case COLAR -> "(colando " + (modelo == null || modelo.pedacos.isEmpty() ? 0
                        : (pedaco * 100) / modelo.pedacos.size()) + "%, pedaço " + pedaco + "/"
                        + (modelo == null ? 0 : modelo.pedacos.size()) + ")";
                case SALVAR -> "(conferindo)";
                case FIM -> "(pronto)";
                case FALHA -> "(falhou: " + falha + ")";
            };
        }
    }
}
