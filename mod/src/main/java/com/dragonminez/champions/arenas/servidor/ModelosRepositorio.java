package com.dragonminez.champions.arenas.servidor;

import com.dragonminez.champions.arenas.api.ModeloResumo;
import com.dragonminez.champions.arenas.comum.ArenasNomes;
import com.dragonminez.champions.arenas.comum.ModeloDados;
import com.dragonminez.champions.arquivos.ArquivoSeguro;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

/**
 * O indice dos modelos (metadados) e o cache das estruturas carregadas. Os METADADOS ficam todos
 * em memoria (sao leves); a ESTRUTURA (NBT pesado) carrega sob demanda, fora da thread do servidor,
 * e fica num cache LRU de poucos. Uma entrada do cache so vale enquanto o {@code hash} dela casa
 * com o do metadado.
 */
public final class ModelosRepositorio {

    private ModelosRepositorio() {}

    private static final Map<String, ModeloDados> META = new TreeMap<>();
    /** A versao nova de cada modelo, esperando aprovacao — separada do modelo aprovado. */
    private static final Map<String, ModeloDados> REVISOES = new TreeMap<>();
    /**
     * Access order means both get and put move an entry to the tail. Iterating from the head
     * therefore visits the least recently used entry first, which is what podar relies on.
     */
    private static final LinkedHashMap<String, Entrada> CACHE = new LinkedHashMap<>(16, 0.75f, true);

    /** Sufixo da chave da revisao dentro do cache (nunca colide com um id de modelo). */
    private static final String CACHE_REVISAO = "#revisao";

    /** Subpasta da pasta do modelo que guarda a versao NOVA (modelo.json + estrutura.nbt). */
    public static final String PASTA_REVISAO = "revisao";

    private record Entrada(String hash, CompletableFuture<ModeloCarregado> futuro) {}

    /* ---------------------------- metadados ---------------------------- */

    /**
     * Le o {@code <id>/modelo.json} de cada pasta de modelos para a memoria, incluindo a versao nova de
     * cada modelo (se houver). Metadado quebrado isola SO aquele palco (ignorado); o resto sobe.
     * Devolve as falhas para o console.
     */
    public static List<String> carregarTudo() {
        List<String> falhas = new ArrayList<>();
        Map<String, ModeloDados> novo = new TreeMap<>();
        Map<String, ModeloDados> revisoes = new TreeMap<>();
        Path dir = ArenasArquivos.modelos();
        try {
            Files.createDirectories(dir);
            List<Path> pastas;
            try (Stream<Path> s = Files.list(dir)) {
                // Sorting keeps the order of the failure list stable between runs.
                pastas = s.filter(Files::isDirectory).sorted().toList();
            }
            for (Path p : pastas) {
                String id = p.getFileName().toString();
                if (id.startsWith(".")) continue;
                Path json = p.resolve("modelo.json");
                if (!Files.exists(json)) continue;
                if (!ArenasNomes.idValido(id)) {
                    falhas.add(id + ": nome de pasta inválido (use a-z, 0-9 e _)");
                    continue;
                }
                try {
                    ArquivoSeguro.conferir(json);
                    ModeloDados d = ArenasConfig.GSON.fromJson(
                            Files.readString(json, StandardCharsets.UTF_8), ModeloDados.class);
                    if (d == null) {
                        falhas.add(id + ": vazio");
                        continue;
                    }
                    // The id is validated again after normalizar, so whatever normalizar leaves in
                    // it must still pass.
                    d.id = id; // a PASTA manda no nome
                    d.normalizar();
                    if (!ArenasNomes.idValido(d.id)) {
                        falhas.add(id + ": id inválido");
                        continue;
                    }
                    if (!Files.exists(p.resolve("estrutura.nbt"))) {
                        falhas.add(id + ": sem estrutura.nbt");
                        continue;
                    }
                    novo.put(d.id, d);
                    // a versao NOVA (se houver): uma ilegivel NAO derruba a aprovada, so fica de fora
                    ModeloDados r = lerRevisao(p.resolve(PASTA_REVISAO), id, falhas);
                    if (r != null) revisoes.put(id, r);
                } catch (IOException | RuntimeException e) {
                    falhas.add(id + ": " + e.getMessage());
                }
            }
        } catch (IOException e) {
            falhas.add("pasta: " + e.getMessage());
        }
        // The maps are replaced only after the whole scan. If listing the folder throws, novo
        // holds only what was read before that point, and that replaces the previous catalogue.
        META.clear();
        META.putAll(novo);
        REVISOES.clear();
        REVISOES.putAll(revisoes);
        // poda o cache: entrada cujo modelo sumiu OU cuja estrutura (modelo ou revisao) mudou
        Iterator<Map.Entry<String, Entrada>> it = CACHE.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Entrada> e = it.next();
            String k = e.getKey();
            // A revision key is mapped back to its model by removing the suffix. Any entry whose
            // hash no longer matches its metadata is dropped, so the next estrutura call loads it
            // again.
            ModeloDados d = k.endsWith(CACHE_REVISAO)
                    ? REVISOES.get(k.substring(0, k.length() - CACHE_REVISAO.length()))
                    : META.get(k);
            if (d == null || !d.hash.equals(e.getValue().hash())) it.remove();
        }
        return falhas;
    }

    /** Le a versao NOVA de um modelo (pasta {@code revisao/}); {@code null} se ela nao existe. */
    private static ModeloDados lerRevisao(Path pasta, String id, List<String> falhas) {
        Path json = pasta.resolve("modelo.json");
        if (!Files.exists(json)) return null;
        try {
            ArquivoSeguro.conferir(json);
            ModeloDados r = ArenasConfig.GSON.fromJson(
                    Files.readString(json, StandardCharsets.UTF_8), ModeloDados.class);
            if (r == null) return null;
            r.id = id; // a PASTA manda
            r.normalizar();
            if (!Files.exists(pasta.resolve("estrutura.nbt"))) {
                falhas.add(id + ": versão nova sem estrutura.nbt (ignorada)");
                return null;
            }
            return r;
        } catch (IOException | RuntimeException e) {
            falhas.add(id + ": versão nova ilegível (" + e.getMessage() + ")");
            return null;
        }
    }

    /** Esquece modelos, revisoes e o cache. */
    public static void limpar() {
        META.clear();
        REVISOES.clear();
        CACHE.clear();
    }

    /* ----------------------------- revisoes ----------------------------- */

    /** A versao NOVA de um modelo (copia); {@code null} se ele nao tem versao nova. */
    public static ModeloDados revisao(String id) {
        // A TreeMap with natural ordering throws on a null key, which is why null is checked
        // first.
        ModeloDados r = id == null ? null : REVISOES.get(id);
        return r == null ? null : r.copia();
    }

    public static boolean temRevisao(String id) {
        return id != null && REVISOES.containsKey(id);
    }

    /** Todas as revisoes esperando aprovacao. Copias. */
    public static List<ModeloDados> revisoes() {
        List<ModeloDados> l = new ArrayList<>();
        for (ModeloDados r : REVISOES.values()) l.add(r.copia());
        return l;
    }

    /**
     * GRAVA a versao nova de um modelo (ainda NAO substitui a aprovada): {@code revisao/estrutura.nbt}
     * + {@code revisao/modelo.json}, em segundo plano. Substitui uma versao nova anterior.
     */
    public static void salvarRevisao(ModeloDados d, CompoundTag nbt) {
        ModeloDados copia = d.copia();
        REVISOES.put(copia.id, copia);
        CACHE.remove(copia.id + CACHE_REVISAO); // a pre-aquecida (se houver) era da revisao anterior
        String json = ArenasConfig.GSON.toJson(copia); // serializa AQUI, antes de ir para segundo plano
        Path pasta = ArenasArquivos.pastaModelo(copia.id).resolve(PASTA_REVISAO);
        ArenasArquivos.async("salvar versão nova " + copia.id, () -> {
            ArenasArquivos.gravarNbt(pasta.resolve("estrutura.nbt"), nbt);
            ArenasArquivos.gravarTexto(pasta.resolve("modelo.json"), json);
        });
    }

    /**
     * Descarta a versao nova. RECUPERAVEL: a pasta {@code revisao/} vai para a lixeira datada,
     * nunca e apagada de fato.
     * @return false se ele nao tinha versao nova.
     */
    public static boolean descartarRevisao(String id) {
        if (id == null || REVISOES.remove(id) == null) return false;
        CACHE.remove(id + CACHE_REVISAO);
        Path origem = ArenasArquivos.pastaModelo(id).resolve(PASTA_REVISAO);
        // The millisecond timestamp keeps repeated discards of the same id from landing on the
        // same trash folder.
        Path destino = ArenasArquivos.lixeira().resolve(id + "-versao-nova-" + System.currentTimeMillis());
        ArenasArquivos.async("descartar versão nova " + id, () -> {
            Files.createDirectories(destino.getParent());
            if (Files.exists(origem)) Files.move(origem, destino,
                    StandardCopyOption.REPLACE_EXISTING);
        });
        return true;
    }

    /**
     * APROVA a versao nova. RECUPERAVEL: uma copia da versao VELHA (modelo.json + NBT) vai para a
     * lixeira, e a versao NOVA sobe no lugar, com o mesmo id.
     * @param mudanca ajustes do metadado feitos NA APROVACAO; entram na copia nova antes de gravar.
     * @return o modelo JA aprovado, ou {@code null} se nao havia versao nova.
     */
    public static ModeloDados promoverRevisao(String id, java.util.function.Consumer<ModeloDados> mudanca) {
        ModeloDados r = id == null ? null : REVISOES.remove(id);
        if (r == null) return null;
        ModeloDados n = r.copia();
        if (mudanca != null) mudanca.accept(n);
        n.atualizadoEm = System.currentTimeMillis();
        n.normalizar();
        META.put(id, n);
        // Both cache keys are dropped, because the approved structure changes and the revision key
        // no longer has a revision behind it.
        CACHE.remove(id);           // a pre-aquecida era da estrutura VELHA
        CACHE.remove(id + CACHE_REVISAO);
        String json = ArenasConfig.GSON.toJson(n);
        Path pasta = ArenasArquivos.pastaModelo(id);
        Path velha = ArenasArquivos.lixeira().resolve(id + "-anterior-" + System.currentTimeMillis());
        ArenasArquivos.async("aprovar versão nova " + id, () -> {
            // 1) uma copia da versao VELHA vai para a lixeira
            Files.createDirectories(velha);
            // The old files are copied to the trash before the move below overwrites
            // estrutura.nbt. Reversing these steps would lose the old structure.
            for (String f : List.of("modelo.json", "estrutura.nbt")) {
                if (Files.exists(pasta.resolve(f))) Files.copy(pasta.resolve(f), velha.resolve(f),
                        StandardCopyOption.REPLACE_EXISTING);
            }
            // 2) a versao NOVA sobe no lugar
            Path rev = pasta.resolve(PASTA_REVISAO);
            // Only the NBT is moved. modelo.json is written from n, so the changes from mudanca
            // and the new atualizadoEm reach the disk.
            Files.move(rev.resolve("estrutura.nbt"), pasta.resolve("estrutura.nbt"),
                    StandardCopyOption.REPLACE_EXISTING);
            ArenasArquivos.gravarTexto(pasta.resolve("modelo.json"), json);
            // 3) limpa e remove a pasta da revisao
            ArquivoSeguro.apagar(rev.resolve("modelo.json"));
            ArquivoSeguro.apagar(rev.resolve("estrutura.nbt"));
            // deleteIfExists only removes an empty directory, so both files are deleted first.
            Files.deleteIfExists(rev);
        });
        return n.copia();
    }

    /**
     * A estrutura da versao NOVA. Cache PROPRIO e separado da aprovada — as duas convivem.
     * IMUTAVEL, monta fora da thread do servidor.
     */
    public static CompletableFuture<ModeloCarregado> estruturaRevisao(String id, java.util.Set<String> emUso) {
        ModeloDados r = id == null ? null : REVISOES.get(id);
        if (r == null) return CompletableFuture.failedFuture(
                new IllegalArgumentException("versão nova de " + id + " não existe"));
        return estrutura(id + CACHE_REVISAO, r,
                ArenasArquivos.pastaModelo(id).resolve(PASTA_REVISAO).resolve("estrutura.nbt"), emUso);
    }

    public static ModeloDados dados(String id) {
        return id == null ? null : META.get(id);
    }

    /** Todos os modelos (so metadados). */
    public static List<ModeloDados> todos() {
        // Unlike revisoes(), the list holds the stored objects themselves, not copies.
        return new ArrayList<>(META.values());
    }

    public static List<String> ids() {
        return new ArrayList<>(META.keySet());
    }

    /** Resumo publico do modelo. */
    public static ModeloResumo resumo(ModeloDados d) {
        return new ModeloResumo(d.id, d.nome, d.autor, d.tipo, d.status,
                d.tamX(), d.tamY(), d.tamZ(), Set.copyOf(d.formatos),
                d.entradas('a'), d.entradas('b'), d.entradasTotal(), d.hash, d.versao);
    }

    /* ------------------------------ estrutura ------------------------------ */

    /**
     * A estrutura do modelo JA montada. A primeira execucao le o NBT do disco e monta;
     * as seguintes sao um hit no cache. IMUTAVEL, nunca toca o mundo. {@code emUso} protege as chaves
     * em uso da poda.
     */
    public static CompletableFuture<ModeloCarregado> estrutura(String id, java.util.Set<String> emUso) {
        ModeloDados d = META.get(id);
        if (d == null) return CompletableFuture.failedFuture(
                new IllegalArgumentException("modelo " + id + " não existe"));
        return estrutura(id, d, ArenasArquivos.pastaModelo(id).resolve("estrutura.nbt"), emUso);
    }

    private static CompletableFuture<ModeloCarregado> estrutura(String chave, ModeloDados d,
                                                                Path arq, java.util.Set<String> emUso) {
        String id = d.id;
        Entrada e = CACHE.get(chave);
        // An entry is reused only if its hash still matches the metadata and it has not failed.
        // This includes a load still in progress, so concurrent callers share one load, while a
        // failed load is retried on the next call.
        if (e != null && e.hash().equals(d.hash) && !e.futuro().isCompletedExceptionally()) {
            return e.futuro();
        }
        // The hash and config are read here, on the calling thread, so the background task does
        // not read shared state later.
        String hashMeta = d.hash;
        ArenasConfig.Geral cfg = ArenasConfig.get();
        CompletableFuture<ModeloCarregado> f = ArenasArquivos.calcular(() -> {
            ArquivoSeguro.conferir(arq);
            try (InputStream in = Files.newInputStream(arq)) {
                CompoundTag nbt = ModeloCarregado.atualizar(NbtIo.m_128939_(in));
                String h = ModeloCarregado.hash(nbt);
                // A mismatch is only logged. The model is built with the file's hash, while the
                // cache entry keeps hashMeta, so the entry stays valid against the metadata.
                if (!h.equals(hashMeta)) {
                    ArenasArquivos.LOG.warn(
                            "[Arenas] modelo {}: o hash da estrutura ({}) não bate com o modelo.json ({}); usando o do arquivo",
                            id, h, hashMeta);
                }
                return ModeloCarregado.montar(id, h, nbt, cfg.blocosPorPedaco, cfg.amostrasVerificacao);
            } catch (IOException ex) {
                throw new IllegalStateException("estrutura.nbt de " + id + ": " + ex.getMessage(), ex);
            }
        });
        CACHE.put(chave, new Entrada(hashMeta, f));
        // Pruning runs after the put, so the new entry counts toward the limit. It sits at the
        // tail and is still loading, so it is never evicted at once.
        podar(emUso);
        return f;
    }

    /** Mantem so os N mais recentes (LRU), sem despejar chave em uso nem carga em andamento. */
    private static void podar(java.util.Set<String> emUso) {
        int max = ArenasConfig.get().modelosEmMemoria;
        if (CACHE.size() <= max) return;
        Iterator<Map.Entry<String, Entrada>> it = CACHE.entrySet().iterator();
        while (it.hasNext() && CACHE.size() > max) {
            Map.Entry<String, Entrada> e = it.next();
            // Skipping entries that are in use or unfinished means the cache can stay above
            // modelosEmMemoria.
            if (emUso != null && emUso.contains(e.getKey())) continue;
            if (!e.getValue().futuro().isDone()) continue;
            it.remove();
        }
    }

    /* ------------------------------ gravacao ------------------------------ */

    /**
     * Grava a estrutura + o metadado de um modelo, em segundo plano via {@link ArenasArquivos#async}.
     * Substitui um modelo existente.
     */
    public static void salvar(ModeloDados d, CompoundTag nbt) {
        ModeloDados copia = d.copia();
        META.put(copia.id, copia);
        // Only the approved key is dropped here; a cached revision of the same id stays.
        CACHE.remove(copia.id);
        String json = ArenasConfig.GSON.toJson(copia);
        Path pasta = ArenasArquivos.pastaModelo(copia.id);
        ArenasArquivos.async("salvar modelo " + copia.id, () -> {
            ArenasArquivos.gravarNbt(pasta.resolve("estrutura.nbt"), nbt);
            ArenasArquivos.gravarTexto(pasta.resolve("modelo.json"), json);
        });
    }

    /**
     * Altera SO o metadado, sem mexer na estrutura.
     * @return false se o modelo nao existe.
     */
    public static boolean alterar(String id, Consumer<ModeloDados> mudanca) {
        ModeloDados d = META.get(id);
        if (d == null) return false;
        ModeloDados n = d.copia();
        // The change is applied to a copy, so if mudanca throws, META keeps the previous metadata.
        mudanca.accept(n);
        n.atualizadoEm = System.currentTimeMillis();
        n.normalizar();
        META.put(id, n);
        String json = ArenasConfig.GSON.toJson(n);
        Path arq = ArenasArquivos.pastaModelo(id).resolve("modelo.json");
        ArenasArquivos.async("alterar modelo " + id, () -> ArenasArquivos.gravarTexto(arq, json));
        return true;
    }

    /**
     * Tira o modelo do catalogo. RECUPERAVEL: a pasta inteira vai para a lixeira datada,
     * nunca e apagada de fato.
     */
    public static boolean remover(String id) {
        if (META.remove(id) == null) return false;
        CACHE.remove(id);
        REVISOES.remove(id); // sem aprovada, a versao nova fica orfa
        CACHE.remove(id + CACHE_REVISAO);
        Path origem = ArenasArquivos.pastaModelo(id);
        Path destino = ArenasArquivos.lixeira().resolve(id + "-" + System.currentTimeMillis());
        ArenasArquivos.async("remover modelo " + id, () -> {
            Files.createDirectories(destino.getParent());
            if (Files.exists(origem)) Files.move(origem, destino,
                    StandardCopyOption.REPLACE_EXISTING);
        });
        return true;
    }

    /**
     * Status de um modelo recem-importado: rascunho quando pedido; senao, modelo da comunidade
     * entra privado e os demais entram aprovados.
     */
    public static String statusInicial(String tipo, boolean comoRascunho) {
        // A draft request wins over the type.
        if (comoRascunho) return "rascunho";
        return "comunidade".equals(tipo)
                ? "privado" : "aprovado";
    }
}
