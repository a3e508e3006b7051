package com.dragonminez.champions.codigos.comum;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

/**
 * O coração da mecânica. Uma classe, sem o Minecraft por perto: ela conversa com o servidor
 * por duas tomadinhas, {@link Armazem} (o disco) e {@link Pagador} (quem entrega a recompensa),
 * e com o relógio, a config e a chave, que vêm prontos de quem chama.
 *
 * <p><b>O que ela garante.</b></p>
 * <ul>
 *   <li>{@link #resgatar} é uma fila: uma tentativa depois da outra, nunca duas ao mesmo tempo.</li>
 *   <li>Uma falha de disco não fica disfarçada de erro de digitação.</li>
 * </ul>
 *
 * <h3>O que a memória não vê, o disco vê</h3>
 *
 * <p>Cada resgate é primeiro gravado num registro novo (o diário) e só depois tocado na memória.
 * De tempos em tempos o diário some e o arquivo principal é reescrito inteiro (é o {@link #foto()}).</p>
 *
 * <p>Se o diário não aceitar o resgate, nada foi entregue e o jogador ouve que não funcionou (e pode
 * tentar de novo); se a entrega falhar depois, o item fica pendente no resgate.</p>
 *
 * <p>A auditoria ({@link Auditoria}) nunca trava o atendimento: se ela falhar, o resgate segue.</p>
 */
public final class CodigosLivro {

    /** O disco: ler e gravar um arquivo por nome. */
    public interface Armazem {
        /**
         * carregar treats a null or blank answer as an empty file.
         */
        String ler(String arquivo) throws IOException;

        void gravar(String arquivo, String conteudo) throws IOException;

        /** Acrescenta uma linha no fim sem reescrever o resto: é por aqui que passa cada resgate. */
        void acrescentar(String arquivo, String linha) throws IOException;
    }

    /** Quem chama decide como entregar. Devolve "ok" ou "ja_pago" quando entregou; outra coisa é o motivo da pendência. */
    public interface Pagador {
        /**
         * For command items the returned string is ignored; see pagar.
         */
        String pagar(Resgate resgate, int indice, Recompensa recompensa);

        /** Antes de executar um comando: dá para entregar agora? */
        default boolean pronto(Resgate resgate, int indice, Recompensa recompensa) {
            // Asked only for command items, before their "p" line is written to the journal.
            return true;
        }
    }

    /** Recebe cada linha de auditoria. */
    public interface Auditoria {
        void linha(JsonObject linha);
    }

    public enum Status {
        SUCESSO, INVALIDO, ESPERE, EXPIRADO, ESGOTADO, JA_RESGATADO, NAO_COMECOU, CONDICAO,
        LIMITE_IP, INDISPONIVEL, ERRO
    }

    /** Tudo que precisa saber para responder na tela e no fio. */
    public static final class Resultado {
        public final Status status;
        /** Só com {@link Status#ESPERE}: quanto o jogador ainda espera, em milissegundo. */
        public final long esperaMs;
        /** Com {@link Status#CONDICAO}: a condição de verdade que o jogador não cumpriu. */
        public final Condicao condicao;
        public final Resgate resgate;
        /** Esta tentativa puxou o freio para o servidor inteiro. */
        public final boolean alertaGlobal;

        Resultado(Status status, long esperaMs, Condicao condicao, Resgate resgate, boolean alertaGlobal) {
            this.status = status;
            this.esperaMs = esperaMs;
            this.condicao = condicao;
            this.resgate = resgate;
            this.alertaGlobal = alertaGlobal;
        }

        static Resultado de(Status status) {
            return new Resultado(status, 0, null, null, false);
        }
    }

    /** Resultado pronto para a mecânica desligada. */
    public static Resultado indisponivel() {
        return Resultado.de(Status.INDISPONIVEL);
    }

    /** Em vez de devolver erro calado, a ação administrativa já diz o porquê. */
    public static final class Recusa extends Exception {
        public Recusa(String motivo) {
            super(motivo);
        }
    }

    public static final String ARQ_CODIGOS = "codigos.json";
    public static final String ARQ_RESGATES = "resgates.json";
    public static final String ARQ_DIARIO = "diario.jsonl";

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Gson BONITO = new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create();

    private final Armazem disco;
    private final CodigosCripto cripto;
    private final Supplier<CodigosConfig> cfg;
    private final Auditoria auditoria;
    private final CodigosFreio freio;

    /** Onde mora um código dentro das definições, para achar a entrada que casa pelo hash. */
    private record Ref(CodigoDef def, int n) {
    }

    private final Map<String, CodigoDef> defs = new LinkedHashMap<>();
    private final Map<String, Ref> porHash = new HashMap<>();
    private final Map<String, Resgate> resgates = new LinkedHashMap<>();
    private final Map<String, List<Resgate>> porJogador = new HashMap<>();
    /** Pedidos já premiados, para não premiar o mesmo pedido duas vezes. */
    private final Map<String, Resgate> porPedido = new HashMap<>();
    /** Entregas que estão rodando agora, para não entregar duas vezes. */
    private final Set<String> pagando = new HashSet<>();
    /** Quando foi a última espera anotada de cada jogador, para não encher a auditoria. */
    private final Map<String, Long> esperasAuditadas = new HashMap<>();
    private int linhasDiario;
    /** A última carga falhou: a memória não tem o histórico inteiro, então a foto não pode sobrescrever o arquivo. */
    private boolean semHistorico;
    /** Numerador do id: quando duas contas disparam no mesmo milissegundo, não colidem. */
    private long serie;

    public CodigosLivro(Armazem disco, CodigosCripto cripto, Supplier<CodigosConfig> cfg, Auditoria auditoria) {
        this.disco = disco;
        this.cripto = cripto;
        this.cfg = cfg;
        // A null Auditoria becomes a no-op, so audita() never needs a null check.
        this.auditoria = auditoria == null ? linha -> {
        } : auditoria;
        // The freio reads the same Supplier, so it sees config changes at the same moment the
        // livro does.
        this.freio = new CodigosFreio(cfg);
    }

    public CodigosFreio freio() {
        return freio;
    }

    public CodigosCripto cripto() {
        return cripto;
    }

    // ===================================================================
    //  Carga. Sobe a foto, relê o diário por cima (guardado depois da foto) e refaz os índices
    // ===================================================================

    /** Retorna "" ou a mensagem do erro de leitura, que o administrador precisa ver. */
    public synchronized String carregar() {
        defs.clear();
        porHash.clear();
        resgates.clear();
        porJogador.clear();
        // porPedido is not cleared here; reindexar() further down clears and rebuilds it.
        // esperasAuditadas survives a reload.
        linhasDiario = 0;
        try {
            String codigos = disco.ler(ARQ_CODIGOS);
            if (codigos != null && !codigos.isBlank()) {
                List<CodigoDef> lidos = GSON.fromJson(codigos, new TypeToken<List<CodigoDef>>() {
                }.getType());
                if (lidos != null) {
                    for (CodigoDef def : lidos) {
                        if (def == null || def.id == null || def.id.isEmpty()) {
                            continue;
                        }
                        sanear(def);
                        defs.put(def.id, def);
                    }
                }
            }
            String foto = disco.ler(ARQ_RESGATES);
            if (foto != null && !foto.isBlank()) {
                List<Resgate> lidos = GSON.fromJson(foto, new TypeToken<List<Resgate>>() {
                }.getType());
                if (lidos != null) {
                    for (Resgate resgate : lidos) {
                        if (resgate != null && resgate.id != null && !resgate.id.isEmpty()) {
                            resgates.put(resgate.id, resgate);
                        }
                    }
                }
            }
            // O diário é tolerante de um jeito diferente das definições: uma linha torta se perde, o resto não.
            String diario = disco.ler(ARQ_DIARIO);
            int depois = 0;
            if (diario != null) {
                // Lines are applied in file order. A later "r" with the same id replaces the
                // snapshot copy, and "p" and "s" lines act on whatever record holds that id by
                // then. A line without "t", or a "p" or "s" for an unknown resgate, changes
                // nothing.
                for (String linha : diario.split("\n")) {
                    if (linha.isBlank()) {
                        continue;
                    }
                    try {
                        aplicar(JsonParser.parseString(linha).getAsJsonObject());
                        depois++;
                    } catch (RuntimeException linhaTorta) {
                        // uma página rasgada não faz falta
                    }
                }
            }
            reindexar();
            semHistorico = false;
            if (depois > 0) {
                // Any applied journal line triggers a fresh snapshot right away, so the journal
                // starts the session empty. If that write throws, the catch below clears the maps
                // and the whole load reports failure, even though every file was read.
                foto(); // guarda a foto inteira e apaga o diário
            }
            return "";
        } catch (IOException | RuntimeException ruim) {
            semHistorico = true;
            defs.clear();
            porHash.clear();
            resgates.clear();
            porJogador.clear();
            return "não consegui ler os códigos: " + ruim;
        }
    }

    /** Arquivo à mão ou feito em outra versão: campo faltando vira o padrão, não exceção. */
    private static void sanear(CodigoDef def) {
        if (def.recompensas == null) {
            def.recompensas = new ArrayList<>();
        }
        if (def.condicoes == null) {
            def.condicoes = new ArrayList<>();
        }
        if (def.entradas == null) {
            def.entradas = new ArrayList<>();
        }
        if (def.tipo == null) {
            def.tipo = "PUBLICO";
        }
        if (def.campanha == null) {
            def.campanha = "";
        }
    }

    private void aplicar(JsonObject linha) {
        switch (linha.get("t").getAsString()) {
            case "r" -> {
                Resgate resgate = GSON.fromJson(linha.get("v"), Resgate.class);
                if (resgate != null && resgate.id != null) {
                    resgates.put(resgate.id, resgate);
                }
            }
            case "p" -> {
                Resgate resgate = resgates.get(linha.get("r").getAsString());
                int indice = linha.get("i").getAsInt();
                if (resgate != null && indice >= 0 && indice < resgate.itens.size()) {
                    resgate.itens.get(indice).estado = "ENTREGUE";
                }
            }
            case "s" -> {
                Resgate resgate = resgates.get(linha.get("r").getAsString());
                if (resgate != null) {
                    resgate.suspeito = linha.get("v").getAsBoolean();
                }
            }
            default -> {
                // linha de um tipo desconhecido: ignora sem arrastar o livro
            }
        }
    }

    /** Refaz os índices na memória a partir das definições e do histórico, recontando os usos de cada entrada. */
    private void reindexar() {
        porHash.clear();
        porJogador.clear();
        porPedido.clear();
        for (CodigoDef def : defs.values()) {
            for (int i = 0; i < def.entradas.size(); i++) {
                CodigoDef.Entrada entrada = def.entradas.get(i);
                // Usage counts are always recomputed from the resgate history, so any usos value
                // stored in codigos.json is discarded. A resgate whose def is gone, or whose
                // entrada is out of range, counts for nothing.
                entrada.usos = 0;
                // If two entries share a hash, the one met later wins: later def first, then later
                // entry.
                porHash.put(entrada.h, new Ref(def, i));
            }
        }
        for (Resgate resgate : resgates.values()) {
            if (resgate.itens == null) {
                resgate.itens = new ArrayList<>();
            }
            // Each player's list follows the resgates map, which keeps arrival order (snapshot,
            // then journal, then new ones), not quando order. historico() and usos() reverse it to
            // put the most recent first.
            porJogador.computeIfAbsent(resgate.uuid, chave -> new ArrayList<>()).add(resgate);
            if (resgate.pedido != null && !resgate.pedido.isEmpty()) {
                porPedido.put(resgate.pedido, resgate);
            }
            CodigoDef def = defs.get(resgate.codigo);
            if (def != null && resgate.entrada >= 0 && resgate.entrada < def.entradas.size()) {
                def.entradas.get(resgate.entrada).usos++;
            }
        }
    }

    /** A foto total: guarda a lista inteira dos resgates e zera o arquivo de registros novos. */
    private void foto() throws IOException {
        // The snapshot is written before the journal is emptied. A failure between the two leaves
        // journal lines that the next load applies over a snapshot that already contains them.
        // Each line sets a value rather than adding to one, so nothing is doubled. Emptying first
        // could lose entries.
        if (semHistorico) {
            throw new IOException("histórico não carregado; a foto ficaria incompleta");
        }
        disco.gravar(ARQ_RESGATES, GSON.toJson(new ArrayList<>(resgates.values())));
        disco.gravar(ARQ_DIARIO, "");
        linhasDiario = 0;
    }

    private void gravarDefs() throws IOException {
        disco.gravar(ARQ_CODIGOS, BONITO.toJson(new ArrayList<>(defs.values())));
    }

    private void diario(JsonObject evento) throws IOException {
        disco.acrescentar(ARQ_DIARIO, GSON.toJson(evento));
        linhasDiario++;
    }

    /** Com o diário grande (2000 linhas ou mais), tira uma foto nova para o livro recarregar ligeiro. */
    public synchronized void manter() {
        // Counts lines written by this instance since the last foto(). Lines replayed at load are
        // not counted, because carregar snapshots them away.
        if (linhasDiario < 2000) {
            return;
        }
        try {
            foto();
        } catch (IOException tentanoDepois) {
            // sem foto agora; o diário continua valendo
        }
    }

    /** Ao desligar, tira a foto se o diário tiver linhas. */
    public synchronized void fechar() {
        try {
            if (linhasDiario > 0) {
                foto();
            }
        } catch (IOException adeusSemFecharBonito) {
            // diário no disco: a próxima carga recupera, acrescentado por cima da última foto.
        }
    }

    // ===================================================================
    //  Auditoria
    // ===================================================================

    /** Uma linha do livro. Número vira número, booleano vira booleano, resto vira palavra; o relógio vem de quem chama. */
    private void audita(long quando, String acao, String ator, Object... dados) {
        JsonObject linha = new JsonObject();
        linha.addProperty("quando", quando);
        linha.addProperty("acao", acao);
        linha.addProperty("ator", ator == null ? "" : ator);
        // dados are read as key, value pairs; a trailing key with no value is dropped. A null
        // value is written as "".
        for (int i = 0; i + 1 < dados.length; i += 2) {
            Object valor = dados[i + 1];
            if (valor instanceof Number n) {
                linha.addProperty(String.valueOf(dados[i]), n);
            } else if (valor instanceof Boolean b) {
                linha.addProperty(String.valueOf(dados[i]), b);
            } else {
                linha.addProperty(String.valueOf(dados[i]), valor == null ? "" : String.valueOf(valor));
            }
        }
        try {
            auditoria.linha(linha);
        } catch (RuntimeException perdeuOLivro) {
            // o caderno nunca impede o atendimento
        }
    }

    // ===================================================================
    //  A busca: casa por hash com cada chave viva
    // ===================================================================

    private Ref achar(String codigo) {
        if (codigo == null || codigo.isEmpty()) {
            return null;
        }
        Ref achado = null;
        // Every live key is tried so codes made under an older key still match. The candidate must
        // also have been signed with that same key. If more than one key matches, the last one in
        // chavesVivas() wins.
        for (String chave : cripto.chavesVivas()) {
            String h = cripto.hash(chave, codigo);
            Ref candidato = porHash.get(h);
            // só vale se a entrada foi assinada por esta mesma chave
            if (candidato != null && chave.equals(candidato.def.chave)
                    && CodigosCripto.igual(h, candidato.def.entradas.get(candidato.n).h)) {
                achado = candidato;
            }
        }
        return achado;
    }

    // ===================================================================
    //  O resgate. Um de cada vez, na frente da fila
    // ===================================================================

    private int contar(String uuid, CodigoDef def) {
        int n = 0;
        List<Resgate> historico = porJogador.get(uuid);
        if (historico != null) {
            for (Resgate resgate : historico) {
                if (def.id.equals(resgate.codigo)) {
                    n++;
                }
            }
        }
        return n;
    }

    /** Já resgatou ALGO (código ou prêmio) desta campanha? É o que a condição "primeira" pergunta. */
    private boolean jaNaCampanha(String uuid, String campanha) {
        List<Resgate> historico = porJogador.get(uuid);
        // campanha is compared without case, the same way ligar and estatistica match it.
        if (historico == null || campanha == null || campanha.isEmpty()) {
            return false;
        }
        for (Resgate resgate : historico) {
            if (campanha.equalsIgnoreCase(resgate.campanha)) {
                return true;
            }
        }
        return false;
    }

    private int contarIp(String ip, CodigoDef def) {
        // With an empty ip nothing is counted, so porIp never refuses a player without a recorded
        // ip.
        if (ip.isEmpty()) {
            return 0;
        }
        int n = 0;
        for (Resgate resgate : resgates.values()) {
            if (def.id.equals(resgate.codigo) && ip.equals(resgate.ip)) {
                n++;
            }
        }
        return n;
    }

    private String novoId(long quando) {
        // Example: quando 36, serie going from 0 to 1 and a draw of 35 give "r10-1z". The random
        // tail is one or two base-36 digits (0 to 1295) and follows the serie with no separator.
        // serie starts at zero for each CodigosLivro.
        return "r" + Long.toString(quando, 36) + "-" + Long.toString(++serie, 36)
                + Integer.toString(cripto.sorte().nextInt(36 * 36), 36);
    }

    /**
     * O resgate do jogador. Um por vez, na ordem da fila.
     *
     * @param forte repassado ao freio quando a tentativa falha
     * @param quando agora, em milissegundos
     */
    public synchronized Resultado resgatar(Condicao.Jogador jogador, String ip, boolean forte, String texto,
                                           long quando, Pagador pagador) {
        if (!cfg.get().ativo) {
            return Resultado.de(Status.INDISPONIVEL);
        }
        String uuid = jogador.uuid().toString();
        String ipLimpo = cripto.ip(ip);
        long espera = freio.esperaMs(uuid, ipLimpo, quando);
        if (espera > 0) {
            // No máximo uma espera anotada por jogador a cada minuto, para não encher a auditoria.
            Long ultima = esperasAuditadas.get(uuid);
            if (ultima == null || quando - ultima >= 60_000) {
                // Past 5 000 players the whole map is dropped instead of pruned. After a clear
                // each player can add at most one extra wait line.
                if (esperasAuditadas.size() > 5_000) {
                    esperasAuditadas.clear();
                }
                esperasAuditadas.put(uuid, quando);
                // Rounded up to whole seconds: 1 to 1000 ms give 1, and 1001 ms gives 2.
                audita(quando, "tentativa", jogador.nome(), "uuid", uuid, "resultado", "ESPERE",
                        "espera_s", (espera + 999) / 1000, "ip", ipLimpo);
            }
            // A tentativa em espera não entra na conta do freio.
            return new Resultado(Status.ESPERE, espera, null, null, false);
        }
        freio.tentou(uuid, quando); // a partir daqui a tentativa conta no freio

        String normalizado = CodigoTexto.normalizar(texto);
        Ref ref = achar(normalizado);
        CodigoDef def = ref == null ? null : ref.def;
        CodigoDef.Entrada entrada = ref == null ? null : def.entradas.get(ref.n);

        // Desligado, de outro dono e agendado respondem igual a inexistente: o jogador não descobre qual é qual.
        String invalido = null;
        // The order of these checks only picks the audit motivo; every branch gives the player the
        // same INVALIDO. A scheduled code that may be revealed skips this block and is refused
        // below as NAO_COMECOU, without counting as a failure in the freio.
        if (ref == null) {
            invalido = "nao_existe";
        } else if (!def.ativo || entrada.off) {
            invalido = "desligado";
        } else if (!entrada.dono.isEmpty() && !entrada.dono.equalsIgnoreCase(uuid)) {
            invalido = "de_outro";
        } else if (def.inicio > 0 && quando < def.inicio
                && (!cfg.get().resposta.revelarAgendado || !def.publico())) {
            // Agendado só aparece como NAO_COMECOU se a casa revela e o código é público.
            invalido = "agendado";
        }
        if (invalido != null) {
            // Only these invalid answers feed freio.falhou; the rule refusals below never count as
            // failures. furante means this attempt tripped the server-wide brake.
            boolean furante = freio.falhou(uuid, ipLimpo, forte, quando);
            audita(quando, "tentativa", jogador.nome(), "uuid", uuid, "resultado", "INVALIDO",
                    "motivo", invalido, "tamanho", normalizado.length(),
                    "codigo", def == null ? "" : def.id,
                    "mascara", entrada == null ? "" : entrada.m, "ip", ipLimpo,
                    "falhas", freio.falhas(uuid));
            if (furante) {
                audita(quando, "alerta_global", "", "detalhe",
                        "muitas tentativas inválidas no servidor: freio puxado");
            }
            return new Resultado(Status.INVALIDO, 0, null, null, furante);
        }

        // Código certo, mas recusado por regra: aqui a resposta diz o porquê.
        Status recusa = null;
        Condicao quePediu = null;
        // The first rule that applies decides the answer. Zero in inicio, fim, porJogador, maxUsos
        // or porIp means no limit. fim is exclusive, so quando equal to fim is already EXPIRADO.
        // maxUsos is checked against the matched entry's own usos, not the def's total, so in a
        // lote each entry has its own limit.
        if (def.inicio > 0 && quando < def.inicio) {
            recusa = Status.NAO_COMECOU;
        } else if (def.fim > 0 && quando >= def.fim) {
            recusa = Status.EXPIRADO;
        } else if (def.porJogador > 0 && contar(uuid, def) >= def.porJogador) {
            recusa = Status.JA_RESGATADO;
        } else if (def.maxUsos > 0 && entrada.usos >= def.maxUsos) {
            recusa = Status.ESGOTADO;
        } else if (def.porIp > 0 && contarIp(ipLimpo, def) >= def.porIp) {
            recusa = Status.LIMITE_IP;
        } else {
            // Worked out once for all conditions. A def with an empty campanha always gives false
            // here.
            boolean jaNa = jaNaCampanha(uuid, def.campanha);
            for (Condicao condicao : def.condicoes) {
                if (!condicao.passa(jogador, jaNa)) {
                    quePediu = condicao;
                    recusa = Status.CONDICAO;
                    break;
                }
            }
        }
        if (recusa != null) {
            audita(quando, "tentativa", jogador.nome(), "uuid", uuid, "resultado", recusa.name(),
                    "codigo", def.id, "mascara", entrada.m, "ip", ipLimpo,
                    "condicao", quePediu == null ? "" : quePediu.texto());
            return new Resultado(recusa, 0, quePediu, null, false);
        }

        Resgate resgate = new Resgate();
        resgate.id = novoId(quando);
        resgate.origem = "codigo";
        resgate.codigo = def.id;
        resgate.entrada = ref.n;
        resgate.uuid = uuid;
        resgate.nome = jogador.nome();
        resgate.quando = quando;
        resgate.ip = ipLimpo;
        resgate.campanha = def.campanha;
        resgate.mascara = entrada.m;
        resgate.tipo = def.tipo;
        resgate.anunciar = def.anunciar;
        for (Recompensa recompensa : def.recompensas) {
            Resgate.Item item = new Resgate.Item();
            item.r = recompensa.copia(); // cópia: o resgate não divide a recompensa com a definição
            resgate.itens.add(item);
        }
        // Antes do contador subir, o diário já precisa ter visto o resgate.
        if (!registrar(resgate)) {
            audita(quando, "tentativa", jogador.nome(), "uuid", uuid, "resultado", "ERRO",
                    "codigo", def.id, "mascara", entrada.m, "detalhe", "disco");
            return Resultado.de(Status.ERRO);
        }
        // usos only rises after the journal took the record. A disk failure leaves the count as it
        // was, nothing is delivered, and the player may try again.
        entrada.usos++;
        audita(quando, "resgate", jogador.nome(), "uuid", uuid, "resgate", resgate.id,
                "codigo", def.id, "mascara", entrada.m, "campanha", def.campanha,
                "ip", ipLimpo, "recompensas", Recompensa.texto(def.recompensas));
        // Delivery results do not change the answer. SUCESSO comes back once the record is
        // journaled, and undelivered items stay pending in the resgate.
        pagar(resgate, pagador, quando);
        return new Resultado(Status.SUCESSO, 0, null, resgate, false);
    }

    /** Registra no diário antes de tocar a memória; se o diário engasgar, não vira registro algum. */
    private boolean registrar(Resgate resgate) {
        JsonObject linha = new JsonObject();
        linha.addProperty("t", "r");
        linha.add("v", GSON.toJsonTree(resgate));
        try {
            diario(linha);
        } catch (IOException | RuntimeException diarioNaoAceitou) {
            return false; // melhor o jogador tentar de novo do que sumir do mapa
        }
        // Memory is touched only after the journal accepted the line. On failure neither resgates,
        // porJogador nor porPedido know the resgate. RuntimeException is caught too, so a
        // serialization error also gives false.
        resgates.put(resgate.id, resgate);
        porJogador.computeIfAbsent(resgate.uuid, chave -> new ArrayList<>()).add(resgate);
        if (resgate.pedido != null && !resgate.pedido.isEmpty()) {
            porPedido.put(resgate.pedido, resgate);
        }
        return true;
    }

    // ===================================================================
    //  O prêmio direto, sem código nenhum na história
    // ===================================================================

    /** O prêmio direto, sem código. Registra antes de entregar, para o pagamento furado virar pendência. */
    public synchronized Resgate premiar(UUID uuid, String nome, List<Recompensa> recompensas,
                                        String campanha, String ator, long quando, Pagador pagador) throws Recusa {
        return premiar(uuid, nome, recompensas, campanha, ator, "", quando, pagador);
    }

    /** O resgate já feito para este pedido, ou null. */
    public synchronized Resgate doPedido(String pedido) {
        return pedido == null || pedido.isEmpty() ? null : porPedido.get(pedido);
    }

    public synchronized Resgate premiar(UUID uuid, String nome, List<Recompensa> recompensas,
                                        String campanha, String ator, String pedido,
                                        long quando, Pagador pagador) throws Recusa {
        // Pedido já premiado devolve o resgate de antes, mesmo com a mecânica desligada.
        Resgate feito = doPedido(pedido);
        // Neither uuid nor recompensas are compared with the earlier prize. An empty or null
        // pedido never matches, so it is never deduplicated.
        if (feito != null) {
            return feito;
        }
        if (!cfg.get().ativo) {
            throw new Recusa("a mecânica de códigos está desligada (codigos.json > ativo)");
        }
        if (uuid == null || recompensas == null || recompensas.isEmpty()) {
            throw new Recusa("faltou o jogador ou a recompensa");
        }
        Resgate resgate = new Resgate();
        resgate.id = novoId(quando);
        resgate.origem = "premio";
        resgate.uuid = uuid.toString();
        resgate.nome = nome == null ? "" : nome;
        resgate.quando = quando;
        resgate.campanha = campanha == null ? "" : campanha;
        resgate.ator = ator == null ? "" : ator;
        resgate.tipo = "PREMIO";
        resgate.pedido = pedido == null ? "" : pedido;
        for (Recompensa recompensa : recompensas) {
            Resgate.Item item = new Resgate.Item();
            item.r = recompensa.copia();
            resgate.itens.add(item);
        }
        if (!registrar(resgate)) {
            throw new Recusa("não consegui gravar o prêmio no disco; nada foi entregue");
        }
        audita(quando, "premio_direto", ator, "uuid", resgate.uuid, "jogador", resgate.nome,
                "resgate", resgate.id, "campanha", resgate.campanha,
                "recompensas", Recompensa.texto(recompensas));
        // Without a pagador the prize is recorded but not delivered. Every item stays pending for
        // a later pagar call.
        if (pagador != null) {
            pagar(resgate, pagador, quando);
        }
        return resgate;
    }

    // ===================================================================
    //  A entrega. Uma só, mesmo que chamem duas
    // ===================================================================

    /**
     * Entrega o que ainda não foi entregue. Devolve quantos itens entraram agora.
     *
     * <p>Só a primeira falha de cada item vai para a auditoria; as tentativas seguintes ficam caladas.</p>
     */
    public synchronized int pagar(Resgate resgate, Pagador pagador, long quando) {
        if (resgate == null || pagador == null) {
            return 0;
        }
        // Uma entrega por resgate de cada vez.
        if (!pagando.add(resgate.id)) {
            return 0;
        }
        try {
            int entregues = 0;
            for (int i = 0; i < resgate.itens.size(); i++) {
                Resgate.Item item = resgate.itens.get(i);
                if ("ENTREGUE".equals(item.estado)) {
                    continue;
                }
                JsonObject pagamento = new JsonObject();
                pagamento.addProperty("t", "p");
                pagamento.addProperty("r", resgate.id);
                pagamento.addProperty("i", i);
                // Comando é marcado entregue no diário antes de rodar: repetir poderia conceder duas vezes.
                boolean comando = "comando".equals(item.r.tipo);
                if (comando) {
                    // pronto is asked only for commands. A false answer adds a try with motivo
                    // "offline" but writes nothing to the audit or the journal.
                    if (!pagador.pronto(resgate, i, item.r)) {
                        item.tentativas++;
                        item.ultimoMotivo = "offline";
                        continue;
                    }
                    try {
                        diario(pagamento); // o "entregue" vem antes do comando rodar
                    } catch (IOException | RuntimeException diarioTravou) {
                        // sem registro, o comando não roda; fica pendente
                        item.tentativas++;
                        item.ultimoMotivo = "disco";
                        continue;
                    }
                }
                // Erro do pagador vira motivo, não derruba a entrega dos outros itens.
                String resultado;
                // LinkageError is caught besides RuntimeException, so a missing class in the
                // delivery code becomes a reason such as "erro:NoClassDefFoundError" instead of
                // stopping the remaining items.
                try {
                    resultado = pagador.pagar(resgate, i, item.r);
                } catch (RuntimeException | LinkageError acidenteComOFogo) {
                    resultado = "erro:" + acidenteComOFogo.getClass().getSimpleName();
                }
                item.tentativas++;
                // For a command the Pagador's answer is never checked. Once its "p" line is in the
                // journal, the item is marked ENTREGUE even on "erro:..." and counts in the
                // returned total, so a command runs at most once.
                if (!comando && !"ok".equals(resultado) && !"ja_pago".equals(resultado)) {
                    item.ultimoMotivo = resultado == null ? "" : resultado;
                    // Só a primeira tentativa vai para a auditoria.
                    if (item.tentativas == 1) {
                        audita(quando, "entrega_pendente", resgate.nome, "uuid", resgate.uuid,
                                "resgate", resgate.id, "indice", i, "recompensa", item.r.texto(),
                                "motivo", item.ultimoMotivo);
                    }
                    continue;
                }
                item.estado = "ENTREGUE";
                item.ultimoMotivo = "";
                entregues++;
                if (!comando) {
                    // For items that are not commands, the "p" line comes after delivery. If it
                    // fails, memory says ENTREGUE but the journal still holds only the original
                    // "r" line. A reload before the next foto() brings the item back as pending.
                    try {
                        diario(pagamento);
                    } catch (IOException | RuntimeException falhouDepois) {
                        // Entregue, mas sem registro no diário: fica na auditoria.
                        audita(quando, "diario_falhou", resgate.nome, "resgate", resgate.id, "indice", i);
                    }
                }
                audita(quando, "entrega", resgate.nome, "uuid", resgate.uuid, "resgate", resgate.id,
                        "indice", i, "recompensa", item.r.texto(), "resultado", resultado);
            }
            return entregues;
        } finally {
            pagando.remove(resgate.id);
        }
    }

    // ===================================================================
    //  Consultas
    // ===================================================================

    public synchronized List<Resgate> pendentes(String uuid) {
        List<Resgate> lista = new ArrayList<>();
        List<Resgate> historico = porJogador.get(uuid);
        if (historico != null) {
            for (Resgate resgate : historico) {
                if (resgate.pendentes() > 0) {
                    lista.add(resgate);
                }
            }
        }
        return lista;
    }

    /** Quem tem algo pendente, tirado da memória, sem varredura no disco. */
    public synchronized Set<String> comPendencia() {
        Set<String> quem = new HashSet<>();
        for (Resgate resgate : resgates.values()) {
            if (resgate.pendentes() > 0) {
                quem.add(resgate.uuid);
            }
        }
        return quem;
    }

    /** Mais recente primeiro, até o limite. */
    public synchronized List<Resgate> historico(String uuid, int limite) {
        List<Resgate> historico = porJogador.get(uuid);
        if (historico == null) {
            return List.of();
        }
        List<Resgate> volta = new ArrayList<>(historico);
        Collections.reverse(volta);
        // limite must be zero or more; a negative value makes subList throw.
        return volta.size() > limite ? new ArrayList<>(volta.subList(0, limite)) : volta;
    }

    // ===================================================================
    //  Gerar código ou um lote. Guardar primeiro e contar depois
    // ===================================================================

    private CodigoDef nova(String tipo, String id, CodigoOpcoes o, String ator, long quando)
            throws Recusa {
        if (!cfg.get().ativo) {
            throw new Recusa("a mecânica de códigos está desligada (codigos.json > ativo)");
        }
        if (id.isEmpty()) {
            throw new Recusa("faltou o id (letras minúsculas, números, traço)");
        }
        if (defs.containsKey(id)) {
            throw new Recusa("já existe um código ou lote com o id '" + id + "'");
        }
        if (o.recompensas == null || o.recompensas.isEmpty()) {
            throw new Recusa("faltou a recompensa (premio=tp:1000,item:id:2 ...)");
        }
        CodigoDef def = new CodigoDef();
        def.id = id;
        def.tipo = tipo;
        // achar() accepts an entry only under this exact key. Once the key leaves chavesVivas(),
        // every code of this def stops matching.
        def.chave = cripto.atual();
        // sem campanha informada: o público fica sem, os outros usam o próprio id
        def.campanha = o.campanha != null && !o.campanha.isEmpty() ? o.campanha
                : "PUBLICO".equals(tipo) ? "" : id;
        def.nota = o.nota == null ? "" : o.nota;
        def.criadoPor = ator == null ? "" : ator;
        def.criadoEm = quando;
        def.inicio = o.inicio;
        def.fim = o.fim;
        def.anunciar = o.anunciar;
        // A negative maxUsos asks for the default: 0 (no limit) for PUBLICO, 1 for any other tipo.
        // Negative porJogador and porIp become 0, which also means no limit.
        def.maxUsos = o.maxUsos >= 0 ? o.maxUsos : ("PUBLICO".equals(tipo) ? 0 : 1);
        def.porJogador = Math.max(0, o.porJogador);
        def.porIp = Math.max(0, o.porIp);
        for (Recompensa recompensa : o.recompensas) {
            def.recompensas.add(recompensa.copia());
        }
        def.condicoes.addAll(o.condicoes);
        for (Condicao condicao : def.condicoes) {
            // Only a PUBLICO def can get here with an empty campanha, since the other tipos fall
            // back to their own id.
            if ("primeira".equals(condicao.tipo) && def.campanha.isEmpty()) {
                // "primeira" conta pela campanha: sem ela não há o que contar.
                throw new Recusa("a condição primeira precisa de campanha= (é por campanha que ela "
                        + "sabe o que o jogador já resgatou)");
            }
        }
        return def;
    }

    private void guardar(CodigoDef def, boolean nova) throws Recusa {
        // On a failed write a new def is taken back out. A changed existing def stays changed, so
        // callers that altered it must undo that themselves. reindexar runs on both paths so
        // porHash and usos match defs again.
        if (nova) {
            defs.put(def.id, def);
        }
        try {
            gravarDefs();
        } catch (IOException | RuntimeException disco) {
            if (nova) {
                defs.remove(def.id);
            }
            reindexar();
            throw new Recusa("não consegui gravar no disco; nada foi criado (" + disco.getMessage() + ")");
        }
        reindexar();
    }

    /** Um código público que o administrador digitou. */
    public synchronized CodigoDef criarPublico(String texto, CodigoOpcoes o, String ator, long quando)
            throws Recusa {
        String normalizado = CodigoTexto.normalizar(texto);
        if (normalizado.isEmpty()) {
            throw new Recusa("o código precisa ter de 4 a 32 letras ou números (sem símbolos)");
        }
        // Any live key matching the text refuses it, so one text never points at two defs.
        if (achar(normalizado) != null) {
            throw new Recusa("esse texto já é um código");
        }
        String porTexto = CodigoTexto.id(normalizado);
        // The id is compared with '-' and '_' removed against the id form of the text.
        if (!o.id.isEmpty() && o.id.replace("-", "").replace("_", "").equals(porTexto)) {
            // O id aparece em listas e na auditoria: não pode entregar o código.
            throw new Recusa("o id não pode ser o próprio código; escolha outro nome (id=natal) "
                    + "ou deixe sem id");
        }
        if (o.campanha != null && CodigoTexto.normalizar(o.campanha).equals(normalizado)) {
            // A campanha aparece para os jogadores: não pode entregar o código.
            throw new Recusa("a campanha não pode ser o próprio código: ela aparece para os jogadores. "
                    + "Use um nome (campanha=\"Natal 2026\")");
        }
        String id = o.id;
        if (id.isEmpty()) {
            // Sem id: vem do nome da campanha, ou é sorteado se ele faltar ou já existir.
            String daEvento = o.campanha == null ? "" : CodigoTexto.id(o.campanha.trim().replace(' ', '-'));
            // Example: campanha " Natal Dois " becomes "Natal-Dois" before CodigoTexto.id. If that
            // yields nothing or an id already taken, a random "pub-" id is drawn instead.
            id = daEvento.isEmpty() || defs.containsKey(daEvento) ? idSorteado() : daEvento;
        }
        CodigoDef def = nova("PUBLICO", id, o, ator, quando);
        def.texto = normalizado; // o texto público fica guardado sem máscara
        CodigoDef.Entrada entrada = new CodigoDef.Entrada();
        entrada.h = cripto.hash(def.chave, normalizado);
        entrada.m = CodigoTexto.mascara(normalizado, true);
        def.entradas.add(entrada);
        guardar(def, true);
        audita(quando, "criar", ator, "codigo", def.id, "tipo", def.tipo, "mascara", entrada.m,
                "campanha", def.campanha, "recompensas", Recompensa.texto(def.recompensas),
                "condicoes", Condicao.texto(def.condicoes), "usos", def.maxUsos,
                "inicio", def.inicio, "fim", def.fim);
        return def;
    }

    private String idSorteado() {
        for (; ; ) {
            // Keeps six characters of a 16-character draw and loops until a free id appears, with
            // no cap on tries.
            String id = "pub-" + CodigoTexto.gerar(cripto.sorte(), 16).substring(0, 6)
                    .toLowerCase(Locale.ROOT);
            if (!defs.containsKey(id)) {
                return id;
            }
        }
    }

    private String sortear(int tamanho) throws Recusa {
        // Only codes already indexed in porHash are seen, so codes drawn earlier in the same lote
        // are invisible here; gerarLote keeps naMao for that. After 50 clashes it gives up with a
        // Recusa.
        for (int tentativa = 0; tentativa < 50; tentativa++) {
            String codigo = CodigoTexto.gerar(cripto.sorte(), tamanho);
            if (achar(codigo) == null) {
                return codigo;
            }
        }
        throw new Recusa("não consegui sortear um código único");
    }

    /** Um lote de códigos únicos do mesmo tipo. Volta a lista inteira, porque só aqui ela existe inteira. */
    public synchronized List<String> gerarLote(int quantos, CodigoOpcoes o, String ator, long quando)
            throws Recusa {
        // The count is checked before nova(), so a bad quantos is refused before the id or ativo
        // checks. The plain codes exist only in the returned list; each entry keeps just the hash
        // and the mask.
        if (quantos < 1 || quantos > cfg.get().geracao.loteMaximo) {
            throw new Recusa("a quantidade tem de ficar entre 1 e " + cfg.get().geracao.loteMaximo);
        }
        CodigoDef def = nova("LOTE", o.id, o, ator, quando);
        int tamanho = o.tamanho > 0 ? o.tamanho : cfg.get().geracao.tamanho;
        List<String> codigos = new ArrayList<>(quantos);
        java.util.Set<String> naMao = new java.util.HashSet<>();
        for (int i = 0; i < quantos; i++) {
            String codigo = sortear(tamanho);
            if (!naMao.add(codigo)) {
                // Retries until the lote has quantos distinct codes. Each retry is a fresh sortear
                // with its own 50 tries.
                i--; // repetido dentro do próprio lote: sorteia de novo
                continue;
            }
            CodigoDef.Entrada entrada = new CodigoDef.Entrada();
            entrada.h = cripto.hash(def.chave, codigo);
            entrada.m = CodigoTexto.mascara(codigo, false);
            def.entradas.add(entrada);
            codigos.add(codigo);
        }
        guardar(def, true);
        audita(quando, "gerar_lote", ator, "codigo", def.id, "quantos", quantos, "tamanho", tamanho,
                "campanha", def.campanha, "recompensas", Recompensa.texto(def.recompensas),
                "condicoes", Condicao.texto(def.condicoes), "fim", def.fim);
        return codigos;
    }

    /**
     * Um código pessoal, só para o jogador dono, dentro de um lote pessoal (criado na primeira vez).
     */
    public synchronized String gerarPessoal(UUID uuid, String jogador, CodigoOpcoes o, String ator, long quando)
            throws Recusa {
        if (uuid == null) {
            throw new Recusa("faltou o jogador");
        }
        // An existing PESSOAL def with this id is extended. The ativo check sits in the else
        // because nova() already makes it for a new def. An empty o.id finds nothing here, and
        // nova() refuses it.
        CodigoDef def = defs.get(o.id);
        boolean nova = def == null;
        if (nova) {
            def = nova("PESSOAL", o.id, o, ator, quando);
        } else {
            if (!"PESSOAL".equals(def.tipo)) {
                throw new Recusa("'" + o.id + "' já existe e não é um lote pessoal");
            }
            if (!cripto.chavesVivas().contains(def.chave)) {
                // entrada nova com chave que já não está viva nunca seria achada
                throw new Recusa("o lote '" + o.id + "' foi assinado por um segredo aposentado; crie outro lote");
            }
            if (!cfg.get().ativo) {
                throw new Recusa("a mecânica de códigos está desligada (codigos.json > ativo)");
            }
        }
        String codigo = sortear(o.tamanho > 0 ? o.tamanho : cfg.get().geracao.tamanho);
        CodigoDef.Entrada entrada = new CodigoDef.Entrada();
        entrada.h = cripto.hash(def.chave, codigo);
        entrada.m = CodigoTexto.mascara(codigo, false);
        entrada.dono = uuid.toString();
        def.entradas.add(entrada);
        try {
            guardar(def, nova);
        } catch (Recusa naoFoi) {
            // For a new def, guardar already removed it. For an existing one, guardar keeps the
            // extra entry, so it is taken out here and the indexes are rebuilt.
            if (!nova) {
                def.entradas.remove(entrada); // lote que não foi gravado não carrega a entrada nova
                reindexar();
            }
            throw naoFoi;
        }
        audita(quando, "gerar_pessoal", ator, "codigo", def.id, "mascara", entrada.m,
                "dono", entrada.dono, "jogador", jogador == null ? "" : jogador,
                "campanha", def.campanha, "recompensas", Recompensa.texto(def.recompensas));
        return codigo;
    }

    // ===================================================================
    //  Administração. Cada mandado fica escrito no livro
    // ===================================================================

    public synchronized List<CodigoDef> listar() {
        return new ArrayList<>(defs.values());
    }

    public synchronized CodigoDef ver(String id) {
        return defs.get(id);
    }

    /**
     * Liga ou desliga o livro inteiro, uma campanha, ou um lote só. Entradas desligadas uma a uma
     * continuam desligadas.
     *
     * @param alvo "tudo", "lote:&lt;id&gt;", "campanha:&lt;nome&gt;" ou simplesmente o id do lote
     * @return quantos códigos mudaram de estado
     */
    public synchronized int ligar(String alvo, boolean ligar, String ator, long quando) throws Recusa {
        List<CodigoDef> quais = new ArrayList<>();
        if (alvo == null) {
            alvo = "";
        }
        if (alvo.equals("tudo")) {
            quais.addAll(defs.values());
        } else if (alvo.startsWith("campanha:")) {
            // 9 is the length of "campanha:" and 5 below is that of "lote:". Example: "campanha:
            // Natal " looks for "Natal", without case.
            String nome = alvo.substring(9).trim();
            for (CodigoDef def : defs.values()) {
                if (def.campanha.equalsIgnoreCase(nome)) {
                    quais.add(def);
                }
            }
        } else {
            CodigoDef def = defs.get(alvo.startsWith("lote:") ? alvo.substring(5) : alvo);
            if (def != null) {
                quais.add(def);
            }
        }
        if (quais.isEmpty()) {
            throw new Recusa("não achei nada com '" + alvo + "'");
        }
        List<CodigoDef> mudaram = new ArrayList<>();
        for (CodigoDef def : quais) {
            // Only defs whose state flips are counted and written. When nothing flips there is no
            // disk write, but the action is still audited with quantos 0.
            if (def.ativo != ligar) {
                def.ativo = ligar;
                mudaram.add(def);
            }
        }
        if (!mudaram.isEmpty()) {
            try {
                gravarDefs();
            } catch (IOException | RuntimeException disco) {
                // A memória fica com o novo estado; o aviso pede para repetir antes de reiniciar.
                audita(quando, ligar ? "ligar" : "desligar", ator, "alvo", alvo, "quantos",
                        mudaram.size(), "disco", "FALHOU");
                throw new Recusa((ligar ? "ligado" : "DESLIGADO") + " agora, mas NÃO consegui gravar "
                        + "no disco: repita o comando antes de reiniciar");
            }
        }
        audita(quando, ligar ? "ligar" : "desligar", ator, "alvo", alvo, "quantos", mudaram.size());
        return mudaram.size();
    }

    /** Desliga um código só, pelo texto. */
    public synchronized String desligarTexto(String texto, String ator, long quando) throws Recusa {
        Ref ref = achar(CodigoTexto.normalizar(texto));
        if (ref == null) {
            throw new Recusa("esse texto não é um código vivo");
        }
        CodigoDef.Entrada entrada = ref.def.entradas.get(ref.n);
        // achar() does not look at off, so an entry already off is still found and the command can
        // be repeated after a failed write. The audit line is written only when the write
        // succeeds.
        entrada.off = true;
        try {
            gravarDefs();
        } catch (IOException | RuntimeException disco) {
            // desligada na memória, mas o próximo boot a religaria: melhor falar agora
            throw new Recusa("DESLIGADO agora, mas NÃO consegui gravar no disco: repita antes de reiniciar");
        }
        audita(quando, "desligar_entrada", ator, "codigo", ref.def.id, "entrada", ref.n,
                "mascara", entrada.m);
        return ref.def.id + "#" + ref.n + " (" + entrada.m + ")";
    }

    /** Apaga o lote inteiro, com tudo que ainda não foi resgatado. */
    public synchronized void apagar(String id, String ator, long quando) throws Recusa {
        // Resgates of a deleted def stay in the history, and reindexar() skips them when counting
        // usos. On a failed write the def is put back, but at the end of the LinkedHashMap order.
        CodigoDef def = defs.remove(id);
        if (def == null) {
            throw new Recusa("não achei '" + id + "'");
        }
        try {
            gravarDefs();
        } catch (IOException | RuntimeException disco) {
            defs.put(id, def);
            reindexar();
            throw new Recusa("não consegui gravar no disco; nada foi apagado");
        }
        reindexar();
        audita(quando, "apagar", ator, "codigo", id, "tipo", def.tipo, "entradas", def.entradas.size(),
                "usos", def.usosTotais());
    }

    /** Quem resgatou {@code codigo}, mais recente primeiro, até o limite. */
    public synchronized List<Resgate> usos(String codigo, int limite) {
        List<Resgate> quans = new ArrayList<>();
        for (Resgate resgate : resgates.values()) {
            if (codigo.equals(resgate.codigo)) {
                quans.add(resgate);
            }
        }
        Collections.reverse(quans);
        // Same order and limite rule as historico(): arrival order reversed, and a negative limite
        // makes subList throw.
        return quans.size() > limite ? new ArrayList<>(quans.subList(0, limite)) : quans;
    }

    public synchronized Resgate resgate(String id) {
        return resgates.get(id);
    }

    /** Bandeirinha de suspeito: uma virada gravada no diário. */
    public synchronized void marcarSuspeito(String id, boolean valor, String ator, long quando)
            throws Recusa {
        Resgate resgate = resgates.get(id);
        if (resgate == null) {
            throw new Recusa("não achei o resgate '" + id + "'");
        }
        // The flag changes in memory before the journal write and stays changed if that write
        // fails. A reload then shows the previous value unless a foto() runs first.
        resgate.suspeito = valor;
        JsonObject linha = new JsonObject();
        linha.addProperty("t", "s");
        linha.addProperty("r", resgate.id);
        linha.addProperty("v", valor);
        try {
            diario(linha);
        } catch (IOException | RuntimeException disco) {
            throw new Recusa("marcado agora, mas NÃO consegui gravar no disco");
        }
        audita(quando, valor ? "marcar_suspeito" : "desmarcar_suspeito", ator, "resgate", resgate.id,
                "uuid", resgate.uuid, "jogador", resgate.nome, "codigo", resgate.codigo);
    }

    /**
     * Diz de que código é o texto: id#entrada, máscara, usos, estado e dono; "" se não for código.
     */
    public synchronized String identificar(String texto, String ator, long quando) {
        Ref ref = achar(CodigoTexto.normalizar(texto));
        // Misses are audited too, with achou false.
        audita(quando, "identificar", ator, "achou", ref != null, "codigo",
                ref == null ? "" : ref.def.id);
        if (ref == null) {
            return "";
        }
        CodigoDef.Entrada entrada = ref.def.entradas.get(ref.n);
        return ref.def.id + "#" + ref.n + " " + entrada.m + " usos=" + entrada.usos
                + (entrada.off ? " DESLIGADA" : "")
                + (entrada.dono.isEmpty() ? "" : " dono=" + entrada.dono);
    }

    /** Números de uma campanha ou de um código: quantos, quem, quando começou e acabou. */
    public static final class Estatistica {
        public int codigos;
        public int entradas;
        public int entradasUsadas;
        public int resgates;
        public int jogadores;
        public int pendentes;
        public int suspeitos;
        public int ips;
        public long primeiro;
        public long ultimo;
    }

    /** Nomes de campanha, em ordem alfabética sem distinguir maiúsculas. */
    public synchronized List<String> campanhas() {
        // Names that differ only in case collapse into the first one met. A def without campanha
        // adds "".
        java.util.Set<String> nomes = new java.util.TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (CodigoDef def : defs.values()) {
            nomes.add(def.campanha);
        }
        return new ArrayList<>(nomes);
    }

    /** Linha de auditoria de uma ação administrativa. */
    public synchronized void auditarAdmin(long quando, String acao, String ator, Object... dados) {
        audita(quando, acao, ator, dados);
    }

    public synchronized int totalResgates() {
        return resgates.size();
    }

    /** Uma campanha inteira (ou um código, com {@code porCodigo}), do primeiro resgate ao último. */
    public synchronized Estatistica estatistica(String alvo, boolean porCodigo) {
        Estatistica est = new Estatistica();
        java.util.Set<String> ids = new java.util.HashSet<>();
        java.util.Set<String> uuids = new java.util.HashSet<>();
        java.util.Set<String> ips = new java.util.HashSet<>();
        for (CodigoDef def : defs.values()) {
            // With porCodigo the def id must match exactly; otherwise the campanha is matched
            // without case.
            if (porCodigo ? def.id.equals(alvo) : def.campanha.equalsIgnoreCase(alvo)) {
                ids.add(def.id);
                est.codigos++;
                est.entradas += def.entradas.size();
                est.entradasUsadas += def.entradasUsadas();
            }
        }
        for (Resgate resgate : resgates.values()) {
            if (porCodigo ? alvo.equals(resgate.codigo) : alvo.equalsIgnoreCase(resgate.campanha)) {
                est.resgates++;
                uuids.add(resgate.uuid);
                if (!resgate.ip.isEmpty()) {
                    ips.add(resgate.ip);
                }
                if (resgate.pendentes() > 0) {
                    est.pendentes++;
                }
                if (resgate.suspeito) {
                    est.suspeitos++;
                }
                // 0 doubles as "not set yet", so a quando of 0 is overwritten by the next match.
                if (est.primeiro == 0 || resgate.quando < est.primeiro) {
                    est.primeiro = resgate.quando;
                }
                if (resgate.quando > est.ultimo) {
                    est.ultimo = resgate.quando;
                }
            }
        }
        est.jogadores = uuids.size();
        est.ips = ips.size();
        return est;
    }
}
