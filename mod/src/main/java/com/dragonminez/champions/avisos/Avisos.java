package com.dragonminez.champions.avisos;

import com.dragonminez.champions.api.avisos.ChampionsAvisosApi;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

/**
 * Núcleo do barramento de avisos do Champions: inscrição, filtros, catálogo de tipos e a fila
 * entregue por tique. Os módulos emitem; os ouvintes inscritos recebem.
 *
 * <p>As entregas ficam isoladas com {@code catch}: um ouvinte que jogue exceção é contado e
 * registrado, sem interromper a entrega para os demais ouvintes.
 *
 * <p><b>Filtro:</b> lista de grupos separada por vírgula (até 32). Cada grupo é um tipo exato
 * ({@code ranqueada.partida.resultado}), uma área inteira ({@code ranqueada.*}) ou tudo
 * ({@code *}). Vazio dá {@code *}. Espaços em volta de cada grupo são ignorados.
 *
 * <p>Sem nenhum ouvinte para o tipo, {@code emitir} encerra antes de montar o aviso.
 */
public final class Avisos {

    private Avisos() { }

    // ===== Configuração =====

    /** Tamanho padrão da fila. Cheia, descarta o aviso MAIS NOVO. */
    public static final int MAX_FILA_PADRAO = 4096;

    /** Quantos avisos a entrega despacha por tique, por padrão ({@link #porTique()}). */
    public static final int POR_TIQUE_PADRAO = 1024;

    /** Limite de inscrições vivas. */
    public static final int MAX_INSCRICOES = 64;

    /**
     * An id is 1 to 64 characters of letters, digits and _ . : -, and the check is made after
     * trimming.
     */
    private static final Pattern ID = Pattern.compile("[A-Za-z0-9_.:-]{1,64}");
    /**
     * A type has one to six parts of lowercase letters, digits and _, with no uppercase and no
     * empty part.
     */
    private static final Pattern TIPO = Pattern.compile("[a-z0-9_]+(\\.[a-z0-9_]+){0,5}");
    /**
     * A filter group is "*", a type in the same form, or a type of up to six parts followed by
     * ".*".
     */
    private static final Pattern FILTRO = Pattern.compile("\\*|[a-z0-9_]+(\\.[a-z0-9_]+){0,5}(\\.\\*)?");

    // ===== Catálogo de tipos =====

    private static final Map<String, String> CATALOGO = new LinkedHashMap<>();

    /**
     * A repeated type replaces the description but keeps its first position.
     */
    private static void catalogar(String tipo, String descricao) { CATALOGO.put(tipo, descricao); }

    // ===== Lista de inscritos (troca por inscrição, lê sem lock) =====

    private record Inscricao(String id, String filtro, String[] exatos, String[] prefixos,
                             boolean todos, ChampionsAvisosApi.Ouvinte ouvinte) {
        /**
         * "*" matches first, then exact types, then prefixes. Any single match is enough.
         */
        boolean quer(String tipo) {
            if (todos) return true;
            for (String e : exatos) if (e.equals(tipo)) return true;
            for (String p : prefixos) if (tipo.startsWith(p)) return true;
            return false;
        }
    }

    private static volatile Inscricao[] inscritos = new Inscricao[0];
    /** Cache do "alguém ouve isso?" por tipo — trocado a cada inscrição alterada. Mapa novo +
     *  troca de referência: a leitura nunca vê meio mapa. */
    private static volatile Map<String, Boolean> cache = new ConcurrentHashMap<>();

    // ===== Fila =====

    private static final ConcurrentLinkedQueue<ChampionsAvisosApi.Aviso> FILA = new ConcurrentLinkedQueue<>();
    private static final AtomicInteger TAMANHO = new AtomicInteger();
    private static volatile int maxFila = MAX_FILA_PADRAO;
    private static volatile int porTique = POR_TIQUE_PADRAO;

    // ===== Contadores =====

    private static final AtomicLong EMITIDOS = new AtomicLong();
    private static final AtomicLong ENTREGUES = new AtomicLong();
    private static final AtomicLong DESCARTADOS = new AtomicLong();
    private static final AtomicLong FALHAS = new AtomicLong();
    private static final Map<String, AtomicInteger> FALHAS_POR_ID = new ConcurrentHashMap<>();

    /** Guarda de reentrada da entrega: um ouvinte que chame {@link #entregar()} durante a
     *  entrega não dispara outra. */
    private static volatile boolean entregando = false;

    // ===== Consulta =====

    /** {@code true} quando ninguém está inscrito. */
    public static boolean vazio() {
        return inscritos.length == 0;
    }

    /** Vale a pena montar o aviso deste tipo? Resposta cacheada por tipo (até 512 tipos). */
    public static boolean ouvindo(String tipo) {
        // The volatile is read once so the emptiness check and the loop use the same list.
        Inscricao[] lista = inscritos;
        if (lista.length == 0 || tipo == null) return false;
        Map<String, Boolean> c = cache;
        Boolean ja = c.get(tipo);
        if (ja != null) return ja;
        boolean quer = false;
        for (Inscricao i : lista) if (i.quer(tipo)) { quer = true; break; }
        // At most 512 types are stored, because script types are open-ended. Past that the answer
        // is computed on each call and not kept.
        if (c.size() < 512) c.put(tipo, quer);
        return quer;
    }

    /** Confere se o tipo segue o formato de nomes: minúsculas, dígitos e {@code _}, até seis
     *  partes separadas por ponto. */
    public static boolean tipoValido(String tipo) {
        return tipo != null && TIPO.matcher(tipo).matches();
    }

    // ===== Inscrição =====

    /** Inscrição nova. Mesmo {@code id} troca o que estiver e esquece as falhas acumuladas
     *  dele. Devolve {@code ""} quando deu certo, ou o código do erro. */
    public static synchronized String inscrever(String id, String filtro, ChampionsAvisosApi.Ouvinte ouvinte) {
        // The id is trimmed everywhere, so " x " and "x" name the same inscription.
        if (id == null || !ID.matcher(id.trim()).matches()) return "id_invalido";
        if (ouvinte == null) return "sem_ouvinte";
        String limpo = (filtro == null || filtro.isBlank()) ? "*" : filtro.trim();
        List<String> exatos = new ArrayList<>();
        List<String> prefixos = new ArrayList<>();
        boolean todos = false;
        // Java's split drops trailing empty strings, so "a," is accepted. An empty group inside,
        // as in "a,,b" or ",a", fails FILTRO and the filter is rejected.
        String[] grupos = limpo.split(",");
        // More than 32 groups are rejected before any group is parsed.
        if (grupos.length > 32) return "filtro_invalido";
        for (String g : grupos) {
            String p = g.trim();
            if (!FILTRO.matcher(p).matches()) return "filtro_invalido";
            if (p.equals("*")) todos = true;
            else if (p.endsWith(".*")) prefixos.add(p.substring(0, p.length() - 1));
            else exatos.add(p);
        }
        Inscricao nova = new Inscricao(id.trim(), limpo, exatos.toArray(new String[0]),
                prefixos.toArray(new String[0]), todos, ouvinte);
        Inscricao[] atual = inscritos;
        List<Inscricao> novaLista = new ArrayList<>(atual.length + 1);
        boolean trocou = false;
        for (Inscricao i : atual) {
            // A repeated id keeps its slot, so delivery order stays the order of first
            // inscription.
            if (i.id().equals(id.trim())) { novaLista.add(nova); trocou = true; }
            else novaLista.add(i);
        }
        if (!trocou) {
            // The limit applies only to new ids. Replacing an existing id still works with 64
            // inscriptions.
            if (atual.length >= MAX_INSCRICOES) return "muitos_ouvintes";
            novaLista.add(nova);
        }
        publicar(novaLista);
        // Failures are forgotten only once the inscription is published. Every earlier return
        // leaves them.
        FALHAS_POR_ID.remove(id.trim());
        return "";
    }

    public static synchronized boolean cancelar(String id) {
        if (id == null) return false;
        Inscricao[] atual = inscritos;
        List<Inscricao> novaLista = new ArrayList<>(atual.length);
        boolean achou = false;
        for (Inscricao i : atual) {
            // Cancelling keeps that id's failure count. Only inscrever or zerar clears it.
            if (i.id().equals(id.trim())) achou = true;
            else novaLista.add(i);
        }
        if (!achou) return false;
        publicar(novaLista);
        return true;
    }

    /** Desliga todas as inscrições. Devolve quantas havia. */
    public static synchronized int cancelarTodos() {
        int antes = inscritos.length;
        publicar(List.of());
        return antes;
    }

    private static void publicar(List<Inscricao> nova) {
        // A new array is built on each change and never edited in place, so readers without a lock
        // see either the old list or the new one.
        inscritos = nova.toArray(new Inscricao[0]);
        // The cache is replaced after the list so answers computed for the old inscriptions are
        // dropped.
        cache = new ConcurrentHashMap<>();
    }

    /** Quem está ouvindo o quê ({@code id=filtro}). */
    public static List<String> inscricoes() {
        List<String> resposta = new ArrayList<>();
        // This is a snapshot. Later inscriptions do not change the returned list.
        for (Inscricao i : inscritos) resposta.add(i.id() + "=" + i.filtro());
        return resposta;
    }

    /** Os tipos do catálogo, na ordem da declaração. */
    public static List<String> tipos() {
        return new ArrayList<>(CATALOGO.keySet());
    }

    /** Descrição de um tipo (ou {@code ""}). Tipos de scripts batem no curinga do catálogo. */
    public static String descricao(String tipo) {
        if (tipo == null) return "";
        String d = CATALOGO.get(tipo);
        // Any type starting with "script." without its own entry takes the description of
        // "script.*".
        if (d == null && tipo.startsWith("script.")) d = CATALOGO.get("script.*");
        return d == null ? "" : d;
    }

    // ===== Emissão =====

    /** Tipo + uuid + origem + pares {@code k,v,k,v,...}. Valores viram texto ({@code null} vira
     *  vazio); um último campo sem par é ignorado. Sem ouvinte para o tipo, sai antes de montar
     *  o mapa. */
    public static void emitir(String tipo, String uuid, String origem, Object... campos) {
        if (!ouvindo(tipo)) return;
        Map<String, String> mapa = new LinkedHashMap<>();
        if (campos != null) {
            // The condition i + 1 < length drops an unpaired last field. For example, ("a", 1,
            // "b") gives {a=1}. A repeated key keeps its first position and takes the last value.
            for (int i = 0; i + 1 < campos.length; i += 2) {
                // A null key becomes the text "null" through String.valueOf. A null value becomes
                // "".
                mapa.put(String.valueOf(campos[i]), campos[i + 1] == null ? "" : String.valueOf(campos[i + 1]));
            }
        }
        enfileirar(tipo, uuid, origem, mapa);
    }

    /** Variante que recebe os campos já em mapa (copiado). */
    public static void emitirMapa(String tipo, String uuid, String origem, Map<String, String> campos) {
        if (!ouvindo(tipo)) return;
        // The copy, later wrapped as unmodifiable, keeps later changes by the caller out of what
        // listeners see.
        enfileirar(tipo, uuid, origem, campos == null ? new LinkedHashMap<>() : new LinkedHashMap<>(campos));
    }

    /** Põe o aviso na fila; cheia, conta como descartado. */
    private static void enfileirar(String tipo, String uuid, String origem, Map<String, String> mapa) {
        // Emitted is counted before the capacity check, so it includes the discarded avisos.
        EMITIDOS.incrementAndGet();
        // A full queue keeps what is waiting and drops the new aviso.
        if (TAMANHO.get() >= maxFila) { DESCARTADOS.incrementAndGet(); return; }
        FILA.add(new ChampionsAvisosApi.Aviso(tipo, uuid == null ? "" : uuid, origem == null ? "" : origem,
                System.currentTimeMillis(), Collections.unmodifiableMap(mapa)));
        TAMANHO.incrementAndGet();
    }

    /** Entrega até {@link #porTique()} avisos, com {@code catch} por ouvinte. Devolve quantos
     *  avisos saíram da fila. */
    public static int entregar() {
        // The guard is set before anything leaves the queue and cleared in finally, so a listener
        // calling entregar() gets 0 instead of nested delivery.
        if (TAMANHO.get() == 0 || entregando) return 0;
        entregando = true;
        int entregues = 0;
        try {
            // The ceiling is fixed from the size at the start, so avisos that listeners emit
            // during delivery wait for the next tick and the loop always ends. For example, with
            // porTique 1024 and 3000 queued, 1024 go out and 1976 remain.
            int teto = Math.min(porTique, TAMANHO.get());
            ChampionsAvisosApi.Aviso aviso;
            while (entregues < teto && (aviso = FILA.poll()) != null) {
                // The counter drops as soon as an aviso is polled, so enfileirar sees the free
                // slot. TAMANHO is kept apart because ConcurrentLinkedQueue.size() walks the whole
                // queue.
                TAMANHO.decrementAndGet();
                entregues++;
                // The list is read again for each aviso. An inscription changed by a listener
                // applies from the next aviso on, and the array being looped over is never
                // altered.
                for (Inscricao i : inscritos) {
                    if (!i.quer(aviso.tipo())) continue;
                    try {
                        i.ouvinte().aviso(aviso);
                        // This counts deliveries per listener, while the return value counts
                        // avisos taken from the queue. One aviso heard by three listeners adds 3
                        // here and 1 there.
                        ENTREGUES.incrementAndGet();
                    } catch (RuntimeException | LinkageError erro) {
                        FALHAS.incrementAndGet();
                        int n = FALHAS_POR_ID.computeIfAbsent(i.id(), x -> new AtomicInteger()).incrementAndGet();
                        // registra as cinco primeiras falhas e depois uma a cada mil
                        if (n <= 5 || n % 1000 == 0) {
                            // A failing logger must not break delivery to the next listeners.
                            try {
                                LogUtils.getLogger()
                                        .warn("[Avisos] o ouvinte {} falhou com {} ({}ª falha)", i.id(), aviso.tipo(), n, erro);
                            } catch (RuntimeException | LinkageError e) {
                                // falha no log é ignorada
                            }
                        }
                    }
                }
            }
        } finally {
            entregando = false;
        }
        return entregues;
    }

    // ===== Inspeção e ajustes =====

    public static int naFila() { return TAMANHO.get(); }

    /** Descarta o que esperava na fila. */
    public static void limparFila() {
        FILA.clear();
        TAMANHO.set(0);
    }

    public static synchronized String definirLimites(int novoMax, int novoPorTique) {
        // Lowering maxFila removes nothing already queued. New avisos are discarded until the size
        // falls below the new maximum.
        if (novoMax < 16 || novoMax > 1_000_000) return "maxFila de 16 a 1000000";
        if (novoPorTique < 1 || novoPorTique > 100_000) return "porTique de 1 a 100000";
        maxFila = novoMax;
        porTique = novoPorTique;
        return "";
    }

    public static int maxFila() { return maxFila; }

    public static int porTique() { return porTique; }

    public static String estado() {
        return "avisos: " + inscritos.length + " inscrição(ões), " + TAMANHO.get()
                + " na fila (máx " + maxFila + ", " + porTique + "/tique), "
                + EMITIDOS.get() + " emitido(s), " + ENTREGUES.get() + " entregue(s), "
                + DESCARTADOS.get() + " descartado(s), " + FALHAS.get() + " falha(s)";
    }

    public static long emitidos() { return EMITIDOS.get(); }

    public static long descartados() { return DESCARTADOS.get(); }

    public static long falhas() { return FALHAS.get(); }

    /** Inscrições, fila e limites voltam ao padrão. Contadores zeram; o catálogo não. */
    public static synchronized void zerar() {
        // Inscriptions go first so ouvindo turns false and emitir stops queuing before the queue
        // is cleared.
        publicar(List.of());
        limparFila();
        maxFila = MAX_FILA_PADRAO;
        porTique = POR_TIQUE_PADRAO;
        EMITIDOS.set(0);
        ENTREGUES.set(0);
        DESCARTADOS.set(0);
        FALHAS.set(0);
        FALHAS_POR_ID.clear();
    }

    // ===== O catálogo =====

    static {
        // Ranqueada
        catalogar("ranqueada.fila.entrou", "uuid = quem pediu; fila (solo|times), membros (uuids), nomes");
        catalogar("ranqueada.fila.saiu", "uuid = cada membro; fila, motivo (saiu|saiu_servidor|desligada|staff|...)");
        catalogar("ranqueada.partida.comecou", "global; n, fila, formato, arena, ladoA, ladoB (uuids), nomesA, nomesB, semValor");
        catalogar("ranqueada.partida.resultado", "uuid = cada lutador; n, fila, formato, lado (1|2), venceu, motivo, contou, elo, degrauAntes, degrauDepois, pdlAntes, pdlDepois, pdlDelta, louros");
        catalogar("ranqueada.partida.terminou", "global; n, fila, formato, arena, vencedor (1|2), motivo (ko|ringout|tempo|wo|desistencia), placarA, placarB, ladoA, ladoB, duracaoMs");
        catalogar("ranqueada.partida.anulada", "global; n, fila, formato, arena, motivo (arena|sem_golpes|staff|staff_retroativa), quem, ladoA, ladoB");
        catalogar("ranqueada.plateia.entrou", "uuid = espectador; n");
        catalogar("ranqueada.plateia.saiu", "uuid = espectador; n, motivo (saiu|fim|desconectou|morreu)");
        catalogar("ranqueada.temporada.encerrou", "global; temporada, nova, fim (da nova), premios");
        catalogar("ranqueada.corte", "global; solo, times (PDL do corte do Celestial), manual");
        // O Desafio
        catalogar("desafio.iniciou", "global; run, catalogo, membros (uuids)");
        catalogar("desafio.sala.iniciou", "global; run, indice (1-based), tipo");
        catalogar("desafio.onda.iniciou", "global; run, n, tipo");
        catalogar("desafio.sala.terminou", "global; run, indice (1-based), tipo, sucesso");
        catalogar("desafio.chefe.fase", "global; run, chefe, antes, depois");
        catalogar("desafio.jogador.caiu", "uuid = quem caiu; run, vidas, derrubado");
        catalogar("desafio.terminou", "global; run, resultado, segundos, nota, catalogo, sistema, tier, arena, membros");
        // Os divinos
        catalogar("divino.sessao.iniciou", "uuid; raca, motivo, patamar (1|2; [sf1] vazio antes da sf2)");
        catalogar("divino.sessao.terminou", "uuid; raca, motivo (DESTRANSFORMOU|MORREU|SAIU|DESLIGADO|MECANICA|TROCOU_RACA|TREINO)");
        catalogar("divino.dom.usado", "uuid; raca, acao, direcao");
        // As cenas
        catalogar("cena.comecou", "uuid; cena, modo, acao, origem, alvo, instantanea");
        catalogar("cena.revelou", "uuid; cena, modo, alvo");
        catalogar("cena.terminou", "uuid; cena, modo, alvo");
        catalogar("cena.cancelada", "uuid; cena, modo, alvo, revelada");
        // Ambiente, cenário, recompensas, bosses e nível
        catalogar("ambiente.mudou", "uuid; de, para (tema com parâmetros; \"\" = nenhum), base, intensidade");
        catalogar("cenario.mudou", "global; origem (comando|recarregar), geral, ativos (ids ligados e marcados)");
        catalogar("recompensas.entregue", "uuid; tipo, id, qtd, evento, origem");
        catalogar("bosses.premio", "uuid (o da chave); chave, evento, tp, itens (JSON do cartão)");
        catalogar("nivel.mudou", "uuid; de, para");
        // As Sagas
        catalogar("saga.missao.iniciou", "uuid; saga, n, chave (ex.: rof_saga:33)");
        catalogar("saga.missao.concluiu", "uuid; saga, n, chave");
        catalogar("saga.missao.falhou", "uuid; saga, n, chave, motivo");
        catalogar("saga.arco.concluiu", "uuid; saga, arco");
        catalogar("saga.fim", "uuid; saga");
        catalogar("saga.escolha", "uuid; saga, id, resposta");
        catalogar("saga.cena.terminou", "uuid; cena, pulou");
        // A Reprise
        catalogar("reprise.luta.terminou", "uuid; chefe, venceu, estrelas (0-3), ms, grupo (a Reprise do Whis)");
        // Os divinos: patamar 2, maestria, proezas, graças e preço
        catalogar("divino.patamar2.ascendeu", "uuid; raca (o Segundo Rito: forma II crua)");
        catalogar("divino.patamar2.lapidou", "uuid; raca, nivel (1|2|3 = Lapidada)");
        catalogar("divino.maestria2.subiu", "uuid; raca, valor (0-100), marco (25|50|80|100 ou vazio)");
        catalogar("divino.proeza", "uuid; raca, proeza, pontos (só se alguém ouvir)");
        catalogar("divino.graca2.disparou", "uuid; raca, graca, alvo (só se alguém ouvir)");
        catalogar("divino.preco2", "uuid; raca, preco (só se alguém ouvir)");
        // Os divinos: trocas de patamar
        catalogar("divino.troca", "uuid; raca, de (1|2), para (1|2), via, deixa, ki, recargaMs");
        catalogar("divino.troca.recusada", "uuid; raca, motivo (TrocaRecusa), via (só se alguém ouvir)");
        catalogar("divino.troca.quebrada", "uuid; raca, por (uuid de quem bateu)");
        catalogar("divino.deus_verdadeiro", "uuid; origem (rito|staff|api): o Super Saiyajin Deus Verdadeiro destravou");
        catalogar("divino.dica.mostrou", "uuid; id, raca (dica de primeira vez; só se alguém ouvir)");
        // O Cajado
        catalogar("cajado.exercicio.concluido", "uuid; raca, nivel, exercicio, nota (S|A|B)");
        catalogar("cajado.exame.nota", "uuid; raca, nivel, nota (petisco|prato_cheio|mesa_farta|pudim), ms, capricho, primeira");
        catalogar("cajado.nivel.subiu", "uuid; raca, nivel (1-3)");
        catalogar("cajado.falhou", "uuid; onde (exercicio|exame|demonstracao), condicao, segundo");
        catalogar("cajado.capricho.mudou", "global; id, semana (ISO, America/Sao_Paulo)");
        catalogar("cajado.sessao.terminou", "uuid; motivo");
        // A Árvore
        catalogar("arvore.pd.ganhou", "uuid; pd, fonte, total");
        catalogar("arvore.no.comprado", "uuid; no, tipo, custo");
        catalogar("arvore.no.liberado", "uuid; no, tipo");
        catalogar("arvore.demonstracao.falhou", "uuid; no, condicao, segundo");
        catalogar("arvore.equipou", "uuid; tipo (habilidade|preceito), vaga, no");
        catalogar("arvore.doutrina.trocou", "uuid; de, para, custo (zeni)");
        catalogar("arvore.habilidade.usada", "uuid; no, vaga (só se alguém ouvir)");
        // As Ultimates
        catalogar("ultimates.comprou", "uuid; id, custo (aba ULTIMATES)");
        catalogar("ultimates.recibo", "uuid; recibo, pts (pontos de ultimate por recibo)");
        // O Garimpo
        catalogar("garimpo.sinal", "global; evento, nivel, inicio (epoch ms do 00:00), niveis");
        catalogar("garimpo.abriu", "global; evento, nivel, jogadores, frentes");
        catalogar("garimpo.entrou", "uuid; evento, nivel, frente, tardio");
        catalogar("garimpo.veio", "uuid (último golpe); evento, nivel, frente, minerio, qtd, tipo");
        catalogar("garimpo.extratora", "uuid (um de quem dominou); evento, nivel, frente, extratora, grupo");
        catalogar("garimpo.capsula", "uuid (quem entregou); evento, nivel, frente, extratora, grupo, roubada");
        catalogar("garimpo.katchin", "global; evento, nivel, frente, estado (aberto|rachado|falhou), vida/golpes");
        catalogar("garimpo.caiu", "uuid; evento, nivel, matador, perdas, saqueador");
        catalogar("garimpo.remessa", "uuid; evento, nivel, total, remessa (Doca) | fim, motivo, itens (no FIM)");
        catalogar("garimpo.terminou", "global; evento, nivel, jogadores, cancelado, motivo");
        catalogar("garimpo.saida", "uuid; evento, nivel, frente, modo (segurar|comando|api|afk|fim), fim, remessa, carga");
        catalogar("garimpo.doca.barrada", "uuid; evento, nivel, frente, doca, restanteSeg (em combate: voltou da borda da Doca)");
        // Os scripts
        catalogar("script.*", "emitido por um script (ChampionsAvisosApi.emitirScript); campos livres");
    }
}
