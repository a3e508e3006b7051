package com.dragonminez.champions.cenario.servidor;

import com.dragonminez.champions.cenario.comum.CenarioDef;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;

/**
 * O arquivo do servidor, {@code dragonminez/cenarios.json}. Guarda
 * <b>sobreposições por id</b>: um objeto que traz apenas os campos que mudam em relação
 * ao cenário do jar.
 *
 * <p><b>Padrão</b>: os cenários dos JSONs do jar, do índice `/data/dragonminez/cenarios`.
 * Para desligar uma cena, o admin usa `"ativo": false`. Para criar do zero, registra um
 * id novo com os renders.
 */
public final class CenarioConfig {

    static final Logger LOG = LogUtils.getLogger();
    static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /** Uma sobreposição: campo nulo não mexe no padrão. */
    public static final class Sobre {
        public Boolean ativo;
        public String dimensao;
        public double[] origem;
        public Integer giro;
        public Double raio, alcanceEfeitos;
        public String tema;
        /** Render é unidade: se vier, substitui a lista inteira do cenário. */
        public List<CenarioDef.Render> renders;
    }

    /** Chave geral: `false` = o pacote vai ao cliente desligado e sem cenários. */
    public boolean ativo = true;
    /** id do cenário → sobreposição. Vazio = tudo padrão. */
    public Map<String, Sobre> cenarios = new LinkedHashMap<>();

    // ===== estado em memória (carregado no ServerStarting, salvo pelos comandos) =====

    private static CenarioConfig atual = new CenarioConfig();
    /** Cenários do jar, do índice. */
    private static Map<String, CenarioDef> doJar = new LinkedHashMap<>();
    /** Problemas do último carregar (arquivo ruim, json do jar com erro). */
    private static List<String> avisos = new ArrayList<>();

    public static synchronized CenarioConfig get() { return atual; }

    public static Path arquivo() {
        return FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve("cenarios.json");
    }

    // =================================================================== carregar

    /** Carrega o jar e o arquivo do servidor. Nunca lança: o servidor sobe de qualquer jeito. */
    public static synchronized void carregar() {
        avisos = new ArrayList<>();
        doJar = lerJar(avisos);

        CenarioConfig lido = null;
        Path arquivo = arquivo();
        try {
            if (Files.exists(arquivo)) {
                lido = GSON.fromJson(Files.readString(arquivo, StandardCharsets.UTF_8),
                        CenarioConfig.class);
            }
        } catch (RuntimeException | IOException e) {
            LOG.error("[Cenario] {} ilegivel: ficam os cenarios do jar (sem ponto marcado); "
                    + "copia em .ruim", arquivo, e);
            avisos.add("cenarios.json ilegivel (copia em cenarios.json.ruim): " + e.getMessage());
            try {
                Files.copy(arquivo, arquivo.resolveSibling(arquivo.getFileName() + ".ruim"),
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException ignored) { /* sem cópia, segue o baile */ }
        }
        if (lido == null) lido = new CenarioConfig();
        if (lido.cenarios == null) lido.cenarios = new LinkedHashMap<>();
        // ids fora do padrão e entradas nulas vão embora
        Map<String, Sobre> limpo = new LinkedHashMap<>();
        for (Map.Entry<String, Sobre> e : lido.cenarios.entrySet()) {
            String id = CenarioDef.idValido(e.getKey());
            if (!id.isEmpty() && e.getValue() != null) limpo.put(id, e.getValue());
        }
        lido.cenarios = limpo;
        atual = lido;
        // quantos cenários o servidor tem de verdade
        LOG.info("[Cenario] {} cenario(s) do jar, {} no arquivo do servidor; "
                        + "{} pronto(s) para o cliente", doJar.size(), limpo.size(),
                resolvidos().stream().filter(d -> d.ativo && d.marcado()).count());
    }

    /** Grava o arquivo do servidor. Best-effort: falha vai para o log. */
    public static synchronized void salvar() {
        Path arquivo = arquivo();
        try {
            Files.createDirectories(arquivo.getParent());
            Path tmp = arquivo.resolveSibling(arquivo.getFileName() + ".tmp");
            Files.writeString(tmp, GSON.toJson(atual), StandardCharsets.UTF_8);
            Files.move(tmp, arquivo, StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException atomico) {
            try {  // sem atomic move: a escrita direta já é melhor que nada
                Files.writeString(arquivo, GSON.toJson(atual), StandardCharsets.UTF_8);
            } catch (IOException e) {
                LOG.error("[Cenario] nao consegui gravar {}", arquivo, e);
            }
        }
    }

    // =================================================================== jar e resolução

    /** Os cenários do jar vivem em `data/dragonminez/cenarios/`, com índice.
     *  Normalizados. Um arquivo listado que falta vira aviso; um JSON ilegível
     *  encerra a leitura com aviso e fica o que já foi lido. */
    public static Map<String, CenarioDef> lerJar(List<String> erros) {
        Map<String, CenarioDef> mapa = new LinkedHashMap<>();
        try (InputStream idxIn = CenarioConfig.class.getResourceAsStream(
                "/data/dragonminez/cenarios/indice.json")) {
            if (idxIn == null) return mapa;  // jar sem indice: nenhum cenario, nenhum erro
            JsonObject indice = JsonParser.parseReader(
                    new InputStreamReader(idxIn, StandardCharsets.UTF_8)).getAsJsonObject();
            for (JsonElement el : indice.getAsJsonArray("cenarios")) {
                String id = CenarioDef.idValido(el.getAsString());
                if (id.isEmpty()) continue;
                try (InputStream in = CenarioConfig.class.getResourceAsStream(
                        "/data/dragonminez/cenarios/" + id + ".json")) {
                    if (in == null) {  // índice lista, jar não tem
                        erros.add("o jar lista o cenario " + id + " mas o arquivo nao existe");
                        continue;
                    }
                    CenarioDef c = GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8),
                            CenarioDef.class);
                    if (c == null) continue;
                    c.id = id;        // nome do arquivo manda no id, não o campo interno
                    c.origem = null;  // o ponto vem só do arquivo do servidor
                    mapa.put(id, c.normalizar());
                }
            }
        } catch (RuntimeException | IOException e) {
            LOG.error("[Cenario] cenarios do jar ilegiveis", e);
            erros.add("cenarios do jar ilegiveis: " + e.getMessage());
        }
        return mapa;
    }

    /** O cenário do id: padrão do jar + sobreposição, normalizado.
     *  Null = não existe nem lá nem cá. */
    public static synchronized CenarioDef resolvido(String id) {
        CenarioDef base = doJar.get(id);
        Sobre sobre = atual.cenarios.get(id);
        if (base == null && sobre == null) return null;
        return mesclar(id, base, sobre);
    }

    /** A regra da sobreposição, pura: campo dela que não é nulo ganha do padrão. */
    public static CenarioDef mesclar(String id, CenarioDef base, Sobre sobre) {
        CenarioDef r = base == null ? new CenarioDef() : copia(base);
        r.id = id;
        if (sobre != null) {
            if (sobre.ativo != null) r.ativo = sobre.ativo;
            if (sobre.dimensao != null) r.dimensao = sobre.dimensao;
            if (sobre.origem != null) r.origem = sobre.origem.clone();
            if (sobre.giro != null) r.giro = sobre.giro;
            if (sobre.raio != null) r.raio = sobre.raio;
            if (sobre.alcanceEfeitos != null) r.alcanceEfeitos = sobre.alcanceEfeitos;
            if (sobre.tema != null) r.tema = sobre.tema;
            if (sobre.renders != null) r.renders = copiaRenders(sobre.renders);
        }
        return r.normalizar();
    }

    /** Todos os cenários do servidor (jar + arquivo), na ordem de registro. */
    public static synchronized List<CenarioDef> resolvidos() {
        Set<String> ids = new LinkedHashSet<>(doJar.keySet());
        ids.addAll(atual.cenarios.keySet());
        List<CenarioDef> lista = new ArrayList<>();
        for (String id : ids) {
            CenarioDef r = resolvido(id);
            if (r != null) lista.add(r);
        }
        return lista;
    }

    /** Avisos do último carregar, para o comando status. */
    public static synchronized List<String> avisos() { return new ArrayList<>(avisos); }

    /** A sobreposição do id, criando a vazia se faltar: a mão de quem edita. */
    static synchronized Sobre sobre(String id) {
        return atual.cenarios.computeIfAbsent(id, k -> new Sobre());
    }

    /** O id existe no jar ou no arquivo? */
    static synchronized boolean existe(String id) {
        return doJar.containsKey(id) || atual.cenarios.containsKey(id);
    }

    /** Cópia profunda por via do próprio Gson. */
    static CenarioDef copia(CenarioDef c) {
        return GSON.fromJson(GSON.toJson(c), CenarioDef.class);
    }

    static List<CenarioDef.Render> copiaRenders(List<CenarioDef.Render> renders) {
        CenarioDef tmp = new CenarioDef();
        tmp.renders = renders;
        return copia(tmp).renders;
    }
}
