package com.dragonminez.champions.invasao;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * O invasao.json: os números da invasão, editáveis enquanto o servidor roda.
 * <p>
 * O arquivo é conferido pelo TIPO de cada campo (texto onde era número,
 * número negativo); um arquivo recusado não troca nada e segue valendo o
 * último válido. Campo ausente ou de tipo errado volta ao padrão desse campo.
 * Quem precisa de números estáveis durante algo que já começou usa uma
 * {@link Numeros} tirada com {@link #foto()}.
 * </p>
 */
public final class InvasaoConfig {

    private InvasaoConfig() {}

    private static final Logger LOG = LoggerFactory.getLogger("DMZ/Invasao");

    /** Pretty-print: o arquivo gerado fica legível, com o _como de cada seção. */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /** A última raiz considerada válida. */
    private static volatile JsonObject raiz = padrao();

    private static volatile Path arquivo;
    /** mtime da última leitura: é o que {@link #conferirDisco} compara. */
    private static volatile long lidoEm = -1;
    private static volatile String ultimoErro = "";

    /** Quem precisa reagir quando o invasao.json é recarregado com sucesso. */
    private static final List<Runnable> AO_RECARREGAR = new CopyOnWriteArrayList<>();

    /**
     * Lives under the Forge config directory, in a dragonminez subfolder.
     */
    public static Path arquivoPadrao() {
        return FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve("invasao.json");
    }

    /** Cria o arquivo com os padrões do jogo se não existir, e carrega. */
    public static synchronized String carregar(Path arquivo) {
        // The path is stored before the create attempt, so even if creation fails, conferirDisco
        // keeps watching this path.
        InvasaoConfig.arquivo = arquivo;
        try {
            if (!Files.exists(arquivo)) {
                if (arquivo.getParent() != null) {
                    Files.createDirectories(arquivo.getParent());
                }
                // CREATE_NEW fails if the file already exists, so a file that appears after the
                // exists check is never overwritten.
                try {
                    // ligado de cara; o próprio arquivo avisa que
                    // "ativo": false volta à invasão da 1.3.
                    Files.writeString(arquivo, GSON.toJson(padrao()), StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
                    LOG.info("[Invasao] criado {} com os padrões (ligado)", arquivo.getFileName());
                } catch (FileAlreadyExistsException ignorada) {
                    // alguém criou entre o Files.exists e aqui; o conteúdo é o que vale
                }
            }
        } catch (IOException e) {
            ultimoErro = "não consegui criar invasao.json: " + e;
            LOG.error("[Invasao] {}", ultimoErro);
            return ultimoErro;
        }
        // A freshly written file goes through the same read and validation as any edit.
        return recarregar();
    }

    /**
     * Relê o arquivo do disco. Se for recusado, segue com a raiz de antes.
     *
     * @return "" se o arquivo foi aceito, a razão se foi recusado.
     */
    public static synchronized String recarregar() {
        // Reads the volatile once so the whole reload uses one path.
        Path arquivo = InvasaoConfig.arquivo;
        if (arquivo == null) {
            return "sem arquivo: o servidor ainda não subiu";
        }
        JsonObject candidato;
        try {
            // cada leitura atualiza a marca, para o conferirDisco não reler a mesma versão
            lidoEm = Files.exists(arquivo) ? Files.getLastModifiedTime(arquivo).toMillis() : -1;
            // A deleted file is not a refusal: the game defaults apply and the error clears. The
            // AO_RECARREGAR callbacks run on this path too.
            if (!Files.exists(arquivo)) {
                // arquivo apagado: valem os padrões do jogo
                return aplicar(padrao());
            }
            JsonElement json = JsonParser.parseString(Files.readString(arquivo, StandardCharsets.UTF_8));
            // A top-level array, string or number is refused. Only an object can hold sections.
            if (json == null || !json.isJsonObject()) {
                throw new IllegalArgumentException("o arquivo não é um objeto JSON");
            }
            candidato = json.getAsJsonObject();
        } catch (IOException | RuntimeException e) {
            // RuntimeException covers Gson's syntax errors and the not-an-object case above. The
            // previous root stays in use.
            return recusou("invasao.json ilegível: " + e.getMessage());
        }

        // Arquivo inválido é recusado inteiro: segue valendo o último válido.
        List<String> problemas = validar(candidato);
        if (!problemas.isEmpty()) {
            // Every problem found is listed in one message, not just the first.
            return recusou(String.join("; ", problemas));
        }

        return aplicar(candidato); // o arquivo inteiro, chaves desconhecidas ficam
    }

    /** Põe a raiz nova em uso, limpa o erro e avisa quem recarrega; devolve "". */
    private static String aplicar(JsonObject nova) {
        // A single volatile write swaps the whole tree, so other threads see either the old root
        // or the new one, never a mix.
        raiz = nova;
        ultimoErro = "";
        // Callbacks run after raiz and ultimoErro are set, so they read the new values. They run
        // under the class lock. One that throws is logged and the rest still run.
        for (Runnable efeito : AO_RECARREGAR) {
            try {
                efeito.run();
            } catch (RuntimeException | LinkageError e) {
                LOG.error("[Invasao] quem recarrega depois de invasao.json falhou", e);
            }
        }
        return "";
    }

    /**
     * Compara o mtime e relê se mudou. Um arquivo recusado mantém a última
     * raiz válida. É assim que o invasao.json recarrega sem comando nenhum.
     */
    static void conferirDisco() {
        Path arquivo = InvasaoConfig.arquivo;
        if (arquivo == null) return;
        try {
            // An IOException here, e.g. the file vanishing between exists and getLastModifiedTime,
            // leaves lidoEm unchanged, so the next check tries again.
            long mtime = Files.exists(arquivo) ? Files.getLastModifiedTime(arquivo).toMillis() : -1;
            // If the file is deleted after a read, mtime becomes -1 and differs from the stored
            // value, so recarregar runs once and applies the defaults. After that both values are
            // -1 and the checks stop until the file comes back.
            if (mtime == lidoEm) return;
            String falha = recarregar();
            if (falha.isEmpty()) {
                LOG.info("[Invasao] invasao.json relido (mudou no disco)");
            } else {
                LOG.warn("[Invasao] invasao.json mudou mas foi recusado: {}", falha);
            }
        } catch (IOException ignorada) {
            // falha ao conferir o arquivo: a última lida segue valendo
        }
    }

    /** Registra o motivo da recusa; a raiz de antes continua valendo. */
    private static String recusou(String porque) {
        ultimoErro = porque;
        // Logged as an error on every refusal. Since lidoEm was already updated, the same version
        // is not logged again.
        LOG.error("[Invasao] invasao.json recusado; segue o último válido: {}", porque);
        return porque;
    }

    /** Registra quem deve rodar depois de cada recarregar aceito (sem repetir). */
    public static void aoRecarregar(Runnable efeito) {
        // Duplicates are judged by equals, so registering the same instance twice runs it once.
        // Null is ignored.
        if (efeito != null && !AO_RECARREGAR.contains(efeito)) {
            AO_RECARREGAR.add(efeito);
        }
    }

    /** Motivo do último recarregar recusado ("" se o último foi aceito). */
    public static String ultimoErro() {
        return ultimoErro;
    }

    /** A raiz válida em uso. */
    public static JsonObject raiz() {
        return raiz;
    }

    /** Desligado = invasão da 1.3. */
    public static boolean ativo() {
        return logicoDe(raiz, null, "ativo", true);
    }

    public static double numero(String secao, String campo, double padrao) {
        return numeroDe(raiz, secao, campo, padrao);
    }

    public static long inteiro(String secao, String campo, long padrao) {
        // The long default widens to double, and the cast truncates toward zero: 2.9 reads as 2
        // and -2.9 as -2.
        return (long) numeroDe(raiz, secao, campo, padrao);
    }

    public static boolean logico(String secao, String campo, boolean padrao) {
        return logicoDe(raiz, secao, campo, padrao);
    }

    public static String texto(String secao, String campo, String padrao) {
        return textoDe(raiz, secao, campo, padrao);
    }

    /**
     * Foto da raiz: cópia própria, que um recarregar no meio não altera.
     * A invasão em andamento termina com os números com que começou.
     */
    public static Numeros foto() {
        // The deep copy is what keeps a running invasion's numbers fixed. Later swaps or changes
        // to raiz do not reach it.
        return new Numeros(raiz.deepCopy());
    }

    /**
     * Uma leitura congelada da configuração (ver {@link #foto()}). Os getters
     * repetem a API da InvasaoConfig de propósito.
     */
    public static final class Numeros {

        private final JsonObject r;

        public Numeros(JsonObject raiz) {
            // A null root becomes an empty object, so every getter falls back to the caller's
            // default.
            this.r = raiz == null ? new JsonObject() : raiz;
        }

        public double numero(String secao, String campo, double padrao) {
            return numeroDe(r, secao, campo, padrao);
        }

        public int inteiro(String secao, String campo, int padrao) {
            // arredonda, não trunca
            return (int) Math.round(numeroDe(r, secao, campo, padrao));
        }

        public boolean logico(String secao, String campo, boolean padrao) {
            return logicoDe(r, secao, campo, padrao);
        }

        public String texto(String secao, String campo, String padrao) {
            return textoDe(r, secao, campo, padrao);
        }

        /** A seção em si (vazia se a raiz não a tem), para ler objetos inteiros. */
        public JsonObject secao(String nome) {
            JsonElement e = r.get(nome);
            // A present section is the object inside this snapshot, not a copy. A missing one is a
            // new empty object, and writes to it are lost.
            return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        }
    }

    // --- leitura tipada: ausente/errado = padrão fornecido pelo chamador ----

    /** Segue uma chave; ela pode não existir (campo apagado = usa o padrão). */
    static JsonElement campo(JsonObject raiz, String secao, String chave) {
        JsonObject alvo = raiz;
        if (secao != null) {
            JsonElement s = raiz.get(secao);
            // A section that exists but is not an object is treated like a missing one, and the
            // default applies.
            if (s == null || !s.isJsonObject()) return null;
            alvo = s.getAsJsonObject();
        }
        return alvo.get(chave);
    }

    /** Só número JSON finito vale; texto entre aspas não é número e cai no padrão. */
    static double numeroDe(JsonObject raiz, String secao, String chave, double padrao) {
        JsonElement v = campo(raiz, secao, chave);
        try {
            // A huge literal such as 1e400 becomes infinite and falls back to the default, as does
            // NaN.
            return v != null && v.isJsonPrimitive() && v.getAsJsonPrimitive().isNumber()
                && Double.isFinite(v.getAsDouble()) ? v.getAsDouble() : padrao;
        } catch (RuntimeException corrompido) {
            // número que não se converte: vale o padrão
            return padrao;
        }
    }

    /** Só boolean JSON vale; "false" entre aspas não desliga nada. */
    static boolean logicoDe(JsonObject raiz, String secao, String chave, boolean padrao) {
        JsonElement v = campo(raiz, secao, chave);
        return v != null && v.isJsonPrimitive() && v.getAsJsonPrimitive().isBoolean()
            ? v.getAsBoolean() : padrao;
    }

    /** Só string de verdade: {@code getAsString} aceitaria número e boolean também. */
    static String textoDe(JsonObject raiz, String secao, String chave, String padrao) {
        JsonElement v = campo(raiz, secao, chave);
        return v != null && v.isJsonPrimitive() && v.getAsJsonPrimitive().isString()
            ? v.getAsString() : padrao;
    }

    /** Confere o tipo de cada campo conhecido contra o padrão; devolve os problemas achados. */
    static List<String> validar(JsonObject raiz) {
        List<String> problemas = new ArrayList<>();
        // "ativo" is checked on its own because the loop below only walks object-valued defaults.
        JsonElement ativo = raiz.get("ativo");
        if (ativo != null && (!ativo.isJsonPrimitive() || !ativo.getAsJsonPrimitive().isBoolean())) {
            problemas.add("\"ativo\" tem de ser true ou false");
        }
        // padrao() builds a fresh tree on every call, so nothing here can alter the defaults.
        for (Map.Entry<String, JsonElement> secaoPadrao : padrao().entrySet()) {
            // Skips "_como" and "ativo" at the root level.
            if (!secaoPadrao.getValue().isJsonObject()) continue;
            JsonElement secaoDoArquivo = raiz.get(secaoPadrao.getKey());
            if (secaoDoArquivo == null) continue; // seção inteira apagada = padrão
            if (!secaoDoArquivo.isJsonObject()) {
                problemas.add("\"" + secaoPadrao.getKey() + "\" tem de ser um objeto");
                continue;
            }
            for (Map.Entry<String, JsonElement> campoPadrao : secaoPadrao.getValue().getAsJsonObject().entrySet()) {
                JsonElement v = secaoDoArquivo.getAsJsonObject().get(campoPadrao.getKey());
                // Keys starting with "_" hold free text and are never checked. Keys that are not
                // in the defaults are never visited, so they are kept without any check.
                if (v == null || campoPadrao.getKey().startsWith("_")) continue;
                JsonElement padraoDoCampo = campoPadrao.getValue();
                // The expected type comes from the default's type. A field whose default is a
                // number refuses "7" in quotes.
                if (padraoDoCampo.isJsonPrimitive() && padraoDoCampo.getAsJsonPrimitive().isNumber()) {
                    // número: tem de ser número JSON, finito e não negativo
                    if (!v.isJsonPrimitive() || !v.getAsJsonPrimitive().isNumber()) {
                        problemas.add(secaoPadrao.getKey() + '.' + campoPadrao.getKey() + " tem de ser número");
                    } else if (v.getAsDouble() < 0 || !Double.isFinite(v.getAsDouble())) {
                        problemas.add(secaoPadrao.getKey() + '.' + campoPadrao.getKey() + " não pode ser negativo");
                    }
                } else if (padraoDoCampo.isJsonPrimitive() && padraoDoCampo.getAsJsonPrimitive().isBoolean()) {
                    if (!v.isJsonPrimitive() || !v.getAsJsonPrimitive().isBoolean()) {
                        problemas.add(secaoPadrao.getKey() + '.' + campoPadrao.getKey() + " tem de ser true ou false");
                    }
                }
                // texto: o leitor já cai no padrão se vier o tipo errado
            }
        }
        return problemas;
    }

    // --- padrões: gravados com a explicação de cada seção ----------------

    public static JsonObject padrao() {
        JsonObject raiz = new JsonObject();
        raiz.addProperty("_como", "Invasão Galáctica 1.4. Edite e salve: vale em até 5 s (ou "
            + "/dmzgalactic invasao recarregar). A invasão em andamento termina com os números com "
            + "que começou. Campo apagado = padrão do jogo. ativo=false volta à invasão da 1.3.");
        raiz.addProperty("ativo", true);

        // Example with the defaults: 7 players is band 1, 8 to 24 players is band 2, 25 or more is
        // band 3.
        JsonObject tamanho = sec(raiz, "tamanho", "Lotação na zona → peças. faixa1 = até faixa1Ate "
            + "jogadores, faixa2 = até faixa2Ate, faixa3 = o resto.");
        tamanho.addProperty("faixa1Ate", 7);
        tamanho.addProperty("faixa2Ate", 24);
        tamanho.addProperty("farois1", 1);
        tamanho.addProperty("farois2", 2);
        tamanho.addProperty("farois3", 3);
        tamanho.addProperty("tenentes1", 1);
        tamanho.addProperty("tenentes2", 2);
        tamanho.addProperty("tenentes3", 3);
        tamanho.addProperty("geradoresSelo1", 2);
        tamanho.addProperty("geradoresSelo2", 3);
        tamanho.addProperty("geradoresSelo3", 4);
        tamanho.addProperty("farolExtraNivel3ou4", 1);
        tamanho.addProperty("farolMax", 3);

        JsonObject tempos = sec(raiz, "tempos", "Segundos. atoLimiteS: passou disso, a Defesa enche "
            + "mais rápido (pressaoForaDoTempo invasores a mais por segundo).");
        tempos.addProperty("atoLimiteS", 240);
        tempos.addProperty("reliquiaS", 60);
        tempos.addProperty("farolCapsulaS", 25);
        tempos.addProperty("pressaoForaDoTempo", 1);
        tempos.addProperty("ponteSemGolpeS", 90);

        // Example: golpesValvulaPorLutador 10 with 1 fighter gives 10, raised to the minimum of
        // 20. With 3 fighters it gives 30.
        JsonObject pecas = sec(raiz, "pecas", "Válvulas por peça; golpes de cada válvula = "
            + "golpesValvulaPorLutador × lutadores na zona (mín. golpesValvulaMin). golpeNoServidor: "
            + "o soco/ki na válvula (raioValvula blocos, alcance do soco + alcanceFolga) conta no "
            + "servidor mesmo sem o corpo da válvula no mundo; golpeNoCasco: acertar o corpo da peça "
            + "conta na válvula inteira mais perto; golpeIntervaloMs: o menor intervalo entre 2 "
            + "golpes do mesmo jogador na mesma peça; geradorEscudoMaxS: o gerador que segura o "
            + "escudo de um chefe cai sozinho depois disso (0 = nunca).");
        pecas.addProperty("golpeNoServidor", true);
        pecas.addProperty("golpeNoCasco", true);
        pecas.addProperty("raioValvula", 1.5);
        pecas.addProperty("alcanceFolga", 0.75);
        pecas.addProperty("golpeIntervaloMs", 200);
        pecas.addProperty("geradorEscudoMaxS", 75);
        pecas.addProperty("alcanceArma", 4.5);
        pecas.addProperty("alcanceBloco", 4.5);
        pecas.addProperty("retornoGolpe", true);
        pecas.addProperty("logGolpes", true);
        pecas.addProperty("logGolpesAceitos", false);
        pecas.addProperty("logIntervaloMs", 1000);
        pecas.addProperty("valvulasFarol", 3);
        pecas.addProperty("valvulasCanhao", 3);
        pecas.addProperty("valvulasGerador", 2);
        pecas.addProperty("golpesValvulaPorLutador", 10);
        pecas.addProperty("golpesValvulaMin", 20);
        pecas.addProperty("canhaoCapturaS", 5);
        pecas.addProperty("canhaoTiros", 6);
        pecas.addProperty("canhaoDanoMax", 0.30);
        pecas.addProperty("canhaoAvisoS", 1.5);
        pecas.addProperty("canhaoIntervaloS", 9);
        pecas.addProperty("tropaPorCapsula", 4);
        pecas.addProperty("canhaoRaioCaptura", 4);
        pecas.addProperty("canhaoAlcance", 52);
        pecas.addProperty("canhaoRaioLinha", 2);
        pecas.addProperty("canhaoRaioCirculo", 5);

        JsonObject tropa = sec(raiz, "tropa", "Corpos vivos de uma vez (o de hoje: 40). D5: golpes "
            + "para um invasor comum cair, iguais para qualquer força.");
        tropa.addProperty("maxVivos", 40);
        tropa.addProperty("golpesNormal", 8);
        tropa.addProperty("golpesElite", 20);
        tropa.addProperty("extraCapsulaNivel3ou4", 2);

        // Example: a lieutenant with 2 fighters gets 2 × 35 = 70 hits, raised to golpesTenenteMin
        // 80. With 3 fighters it gets 105.
        JsonObject chefes = sec(raiz, "chefes", "Vida em golpes por lutador na zona (mín. "
            + "golpesTenenteMin / golpesChefeMin). golpeConjuntoFracao: com quanto de vida o Golpe "
            + "Conjunto abre. Dano dos chefes em fração da vida máxima de quem apanha "
            + "(danoPorFracao=false volta ao dano justo antigo): golpe com aviso = \"dano\" do golpe "
            + "× danoGolpeTenente/danoGolpeComandante, golpe nativo (soco/combo/ki da IA) = "
            + "danoNativo; nenhum acerto passa de danoGolpeTeto e nada passa de danoJanelaTeto em "
            + "danoJanelaS segundos.");
        chefes.addProperty("golpesTenentePorLutador", 35);
        chefes.addProperty("golpesComandantePorLutador", 70);
        chefes.addProperty("golpesChefeMin", 150);
        chefes.addProperty("golpesTenenteMin", 80);
        chefes.addProperty("vidaEmGolpes", true);
        chefes.addProperty("bpPorGolpe", 10);
        chefes.addProperty("furiaComandanteS", 60);
        chefes.addProperty("furiaTenenteS", 45);
        chefes.addProperty("furiaGolpeMult", 3);
        chefes.addProperty("furiaGolpeFinalS", 30);
        chefes.addProperty("resumoS", 10);
        chefes.addProperty("danoPorFracao", true);
        chefes.addProperty("danoGolpeTenente", 0.08);
        chefes.addProperty("danoGolpeComandante", 0.10);
        chefes.addProperty("danoNativo", 0.03);
        chefes.addProperty("danoGolpeTeto", 0.25);
        chefes.addProperty("danoJanelaS", 3);
        chefes.addProperty("danoJanelaTeto", 0.40);
        chefes.addProperty("golpeConjuntoFracao", 0.05);
        chefes.addProperty("golpeConjuntoCargaS", 8);
        chefes.addProperty("golpeRaio", 16);
        chefes.addProperty("seloRaio", 12);
        chefes.addProperty("bombardeioRaio", 5);
        chefes.addProperty("bombardeioFracao", 0.18);
        chefes.addProperty("bombardeioAvisoS", 1.5);
        chefes.addProperty("bombardeioIntervaloS", 15);
        chefes.addProperty("avisoEscudoS", 3);

        JsonObject pacto = sec(raiz, "pacto", "Pacto (D2, D9, D10).");
        pacto.addProperty("tamanho", 6);
        pacto.addProperty("alcance", 6);
        pacto.addProperty("intervaloParS", 30);
        pacto.addProperty("aceitarS", 10);
        pacto.addProperty("parteAliado", 0.10);
        pacto.addProperty("parteTeto", 0.30);
        pacto.addProperty("saidaProtecaoS", 30);
        pacto.addProperty("claEPartyJuntos", true);

        JsonObject traicao = sec(raiz, "traicao", "Traição (D3), caça e Marca por covardia (D13; "
            + "covardiaRazao 0 desliga).");
        traicao.addProperty("segurarS", 2);
        traicao.addProperty("janelaS", 5);
        traicao.addProperty("parteRoubada", 0.25);
        traicao.addProperty("golpesMinimos", 15);
        traicao.addProperty("parteVinganca", 0.50);
        traicao.addProperty("parteJustica", 0.25);
        traicao.addProperty("covardiaRazao", 100);

        JsonObject caido = sec(raiz, "caido", "Caído (D4).");
        caido.addProperty("tempoS", 10);
        caido.addProperty("levantarS", 2.5);
        caido.addProperty("vidaAoLevantar", 0.35);
        caido.addProperty("executarS", 2);
        caido.addProperty("protecaoVoltaS", 3);
        caido.addProperty("esperaQuartaQuedaS", 30);
        caido.addProperty("levantarParS", 120);
        caido.addProperty("raioAcao", 3);

        JsonObject parte = sec(raiz, "parte", "Sua parte, em golpes: decide só a ordem do sorteio "
            + "e o top da Crônica.");
        parte.addProperty("valvula", 8);
        parte.addProperty("canhao", 12);
        parte.addProperty("levantar", 6);
        parte.addProperty("golpeConjunto", 15);
        parte.addProperty("minGolpes", 15);
        parte.addProperty("minAtivoS", 45);
        parte.addProperty("sincronia", 1.5);
        parte.addProperty("sincroniaJanelaS", 0.6);

        sec(raiz, "sorteio", "D8: o 5º sorteio de prestígio é só do Portador (mesma chance, mesmo item).")
            .addProperty("portadorSorteioProprio", true);
        sec(raiz, "reliquia", "Alcance de coleta no chão em blocos.").addProperty("raioPegar", 2);
        JsonObject zona = sec(raiz, "zona", "Raio da zona em blocos; corpos com FX cheio.");
        zona.addProperty("raio", 96);
        zona.addProperty("fxCheioCorpos", 40);
        JsonObject musica = sec(raiz, "musica", "Abafar a música (0 = mudo, 1 = normal) nos momentos de drama. Faixa e volume de cada ato: musica_combate.json (chaves invasao.*).");
        musica.addProperty("trair", 0);
        musica.addProperty("traicaoGolpe", 0);
        musica.addProperty("traicaoGolpeS", 2);
        musica.addProperty("traicaoZona", 0.3);
        musica.addProperty("traicaoZonaS", 2);
        musica.addProperty("caido", 0.3);
        musica.addProperty("farol", 0.3);
        musica.addProperty("farolS", 2.5);
        musica.addProperty("cena", 0.3);
        JsonObject cena = sec(raiz, "cena", "As 2 cenas que prendem a câmera (D16), puláveis, com imunidade.");
        cena.addProperty("comandanteS", 6);
        cena.addProperty("golpeFinalS", 6);
        sec(raiz, "destrocos", "O2: destroços ficam depois do fim, só visual.")
            .addProperty("ficamMin", 10);
        // Example: 2 fighters give 2 × 0.25 = 0.5. One fighter gives 0.25, which is the minimum.
        // Four or more fighters are capped at 1.
        JsonObject defesa = sec(raiz, "defesa", "[r18b] A Defesa (o medidor do centro; cheia = derrota) no modo novo. Cada invasor no centro soma pressurePerUnit por segundo × fator; fator = lutadores na zona × pressaoPorLutador (mín. pressaoMin, máx. 1); zona vazia = pressaoSemJogador. derrotaMinimaS: antes disso (contado do começo da luta) a Defesa não enche. fogoAmigo=false: tropa e chefes da mesma invasão não se ferem nem se miram.");
        defesa.addProperty("pressaoPorLutador", 0.25);
        defesa.addProperty("pressaoMin", 0.25);
        defesa.addProperty("pressaoSemJogador", 0.5);
        defesa.addProperty("derrotaMinimaS", 300);
        defesa.addProperty("fogoAmigo", false);

        JsonObject exercitos = sec(raiz, "exercitos", "Quem vem em cada planeta (D18): cooler, ginyu, freeza. Sorteio entre os ligados.");
        exercitos.addProperty("terraCooler", true);
        exercitos.addProperty("terraFreeza", true);
        exercitos.addProperty("namekGinyu", true);
        exercitos.addProperty("namekFreeza", true);
        return raiz;
    }

    /**
     * "_como" is added first, and Gson keeps insertion order, so it is the first key of each
     * section in the written file and in listaDeChaves. Reusing a key replaces the earlier
     * section.
     */
    private static JsonObject sec(JsonObject raiz, String chave, String como) {
        JsonObject s = new JsonObject();
        s.addProperty("_como", como);
        raiz.add(chave, s);
        return s;
    }

    /** Lista de chaves com os padrões e a explicação de cada seção. */
    public static String listaDeChaves() {
        StringBuilder sb = new StringBuilder();
        JsonObject p = padrao();
        // "ativo" is printed on its own because the loop below skips non-object entries.
        sb.append("ativo = ").append(p.get("ativo")).append('\n');
        for (Map.Entry<String, JsonElement> e : p.entrySet()) {
            if (!e.getValue().isJsonObject()) continue;
            JsonObject secao = e.getValue().getAsJsonObject();
            sb.append('\n').append(e.getKey()).append(": ")
                .append(secao.has("_como") ? secao.get("_como").getAsString() : "")
                .append('\n');
            for (Map.Entry<String, JsonElement> c : secao.entrySet()) {
                // Keys starting with "_" are the section text already printed above, not settings.
                if (c.getKey().startsWith("_")) continue;
                sb.append("  ").append(e.getKey()).append('.').append(c.getKey())
                    .append(" = ").append(c.getValue()).append('\n');
            }
        }
        return sb.toString();
    }

    /** Um JsonArray vazio. */
    static JsonArray vazio() {
        return new JsonArray();
    }
}
