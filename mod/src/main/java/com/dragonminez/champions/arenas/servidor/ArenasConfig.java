package com.dragonminez.champions.arenas.servidor;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import net.minecraftforge.fml.loading.FMLPaths;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * {@code config/dragonminez/arenas/geral.json}: vagas, orçamento por tique, limites de tamanho, contenção e
 * rede das arenas. Erro ao carregar mantém o valor anterior; recarregar é manual ({@code /arenas recarregar}).
 */
public final class ArenasConfig {
    private ArenasConfig() {}

    /** Gson das arenas: legível e sem escapar HTML, para arquivos editados à mão. */
    public static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /** Os valores do {@code geral.json}; um campo ausente no arquivo fica com o padrão daqui. */
    public static final class Geral {
        public boolean ativo = true;
        public boolean depurar = false;
        /** Vagas (arenas simultâneas) na dimensão das arenas. */
        public int maxVagas = 16;
        /** Vagas livres guardadas para pedidos de prioridade. */
        public int vagasReservadasPrioridade = 2;
        /** Segundos que uma vaga fica pré-aquecida. */
        public int aquecerSegundos = 30;
        /** Tempo de servidor, em ms por tique, para montar e restaurar vagas. */
        public double orcamentoMsPorTick = 4.0;
        /** A cada quantos tiques a guarda das reservas roda. */
        public int guardaACadaTicks = 10;
        public int esperaChunksSegundos = 20;
        /** Blocos em volta da pegada limpos ao restaurar a vaga. */
        public int margemLimpeza = 4;
        /** Modelos carregados mantidos em memória. */
        public int modelosEmMemoria = 8;
        public int blocosPorPedaco = 4096;
        public int amostrasVerificacao = 64;
        public long reconexaoMaximaMs = 60_000L;
        /** Folga, em blocos, antes de um membro ser devolvido aos limites (maior em cena). */
        public double margemContencao = 2.0;
        public double margemContencaoCena = 6.0;
        /** Rede dos chefes: quem cai abaixo do piso menos a margem volta ao ponto seguro. */
        public boolean redeChefes = true;
        public double redeMargem = 8.0;
        public boolean chefeVoaSemChao = true;
        /** Tamanho máximo {x, y, z} de um modelo oficial e de um da comunidade. */
        public int[] tamanhoMaxOficial = {128, 96, 128};
        public int[] tamanhoMaxComunidade = {64, 48, 64};
        /** Exceções por id de modelo ao {@link #tamanhoMaxOficial}. */
        public Map<String, int[]> tamanhoMaxPorModelo = new LinkedHashMap<>();
        /** Blocos (ids) removidos de toda captura, e os removidos só das capturas da comunidade. */
        public List<String> removerSempre = new ArrayList<>(List.of("minecraft:command_block",
                "minecraft:chain_command_block", "minecraft:repeating_command_block", "minecraft:structure_block",
                "minecraft:jigsaw"));
        public List<String> removerComunidade = new ArrayList<>(List.of("minecraft:spawner", "minecraft:tnt"));

        /** O limite do modelo {@code id}: a exceção dele, se houver, senão o oficial. */
        public int[] tamanhoMaxOficial(String id) {
            int[] m = id == null || tamanhoMaxPorModelo == null ? null
                    : tamanhoMaxPorModelo.get(id.toLowerCase(Locale.ROOT));
            return m != null && m.length == 3 ? m : tamanhoMaxOficial;
        }

        /** Corrige o que veio errado no arquivo, anotando um aviso por campo. */
        void normalizar(List<String> avisos) {
            if (maxVagas < 1) { avisos.add("maxVagas < 1: usando 1"); maxVagas = 1; }
            if (vagasReservadasPrioridade < 0) vagasReservadasPrioridade = 0;
            if (aquecerSegundos < 0) aquecerSegundos = 0;
            if (!(orcamentoMsPorTick > 0)) { avisos.add("orcamentoMsPorTick inválido: usando 4"); orcamentoMsPorTick = 4.0; }
            if (guardaACadaTicks < 1) guardaACadaTicks = 1;
            if (esperaChunksSegundos < 1) esperaChunksSegundos = 1;
            if (margemLimpeza < 0) margemLimpeza = 0;
            if (modelosEmMemoria < 1) modelosEmMemoria = 1;
            if (blocosPorPedaco < 1) blocosPorPedaco = 4096;
            if (amostrasVerificacao < 0) amostrasVerificacao = 0;
            if (reconexaoMaximaMs < 0) reconexaoMaximaMs = 0;
            if (!(margemContencao >= 0)) margemContencao = 2.0;
            if (!(margemContencaoCena >= 0)) margemContencaoCena = 6.0;
            if (!(redeMargem >= 0)) redeMargem = 8.0;
            if (tamanhoMaxOficial == null || tamanhoMaxOficial.length != 3) {
                avisos.add("tamanhoMaxOficial precisa de 3 valores: usando o padrão");
                tamanhoMaxOficial = new Geral().tamanhoMaxOficial;
            }
            if (tamanhoMaxComunidade == null || tamanhoMaxComunidade.length != 3) {
                avisos.add("tamanhoMaxComunidade precisa de 3 valores: usando o padrão");
                tamanhoMaxComunidade = new Geral().tamanhoMaxComunidade;
            }
            Map<String, int[]> porModelo = new LinkedHashMap<>();
            if (tamanhoMaxPorModelo != null) for (var e : tamanhoMaxPorModelo.entrySet()) {
                if (e.getKey() == null || e.getValue() == null || e.getValue().length != 3) {
                    avisos.add("tamanhoMaxPorModelo." + e.getKey() + " ignorado (precisa de 3 valores)");
                    continue;
                }
                porModelo.put(e.getKey().toLowerCase(Locale.ROOT), e.getValue());
            }
            tamanhoMaxPorModelo = porModelo;
            if (removerSempre == null) removerSempre = new ArrayList<>();
            if (removerComunidade == null) removerComunidade = new ArrayList<>();
        }
    }

    /** Config vigente. */
    private static volatile Geral atual = new Geral();
    /** Avisos da última leitura bem-sucedida. */
    private static volatile List<String> avisos = List.of();

    public static Geral get() {
        return atual;
    }

    public static List<String> avisos() {
        return avisos;
    }

    /** {@code config/dragonminez/arenas}. */
    public static Path pasta() {
        return FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve("arenas");
    }

    /** Lê o {@code geral.json} (criando-o com o padrão se faltar); devolve {@code ""} se leu, ou a mensagem do erro. */
    public static synchronized String carregar() {
        try {
            Path dir = pasta();
            Files.createDirectories(dir);
            Path arq = dir.resolve("geral.json");
            if (!Files.exists(arq)) {
                Files.writeString(arq, GSON.toJson(new Geral()) + "\n", StandardCharsets.UTF_8);
            }
            JsonElement e = JsonParser.parseString(Files.readString(arq, StandardCharsets.UTF_8));
            if (!e.isJsonObject()) throw new IllegalArgumentException("geral.json não é um objeto JSON");
            Geral g = GSON.fromJson(e, Geral.class);
            List<String> av = new ArrayList<>();
            g.normalizar(av);
            // Nothing is assigned until the file parsed, so a failure keeps the previous values.
            atual = g;
            avisos = List.copyOf(av);
            return "";
        } catch (IOException | RuntimeException falha) {
            return String.valueOf(falha.getMessage());
        }
    }
}
