package com.dragonminez.champions.garimpo.servidor;

import com.dragonminez.champions.api.garimpo.ChampionsGarimpoApi;
import com.dragonminez.champions.garimpo.comum.GarimpoTipos;
import com.dragonminez.champions.garimpo.comum.Minerio;
import com.dragonminez.champions.garimpo.config.GarimpoConfig;
import com.dragonminez.champions.garimpo.config.GarimpoNivel;
import com.dragonminez.champions.garimpo.rede.GarimpoRede;
import com.dragonminez.champions.garimpo.rede.GarimpoResultadoS2C;
import com.dragonminez.champions.garimpo.regras.BonusFim;
import com.dragonminez.champions.garimpo.regras.GarimpoRegras;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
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
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A carteira da Coleta. A Coleta não paga nada sozinha: no fim ela calcula o
 * que cada um deve receber e pede o pagamento pelo callback registrado em
 * {@link ChampionsGarimpoApi}.
 *
 * As pendências ficam em pendentes.json junto com as chaves já pagas, então
 * sobrevivem a uma queda do servidor e ninguém recebe a mesma coisa duas vezes.
 * O pagamento é tentado de novo quando o jogador entra.
 */
public final class GarimpoPagamento {
    private GarimpoPagamento() {}

    private static final Logger LOG = LoggerFactory.getLogger("DMZ/Garimpo");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    // Um pagamento ainda não confirmado.
    static final class Pendente {
        String chave;
        String uuid;
        String nome;
        String nivel;
        String evento;
        JsonObject itens;
        int tentativas;
    }

    /**
     * Insertion order is kept, so payment attempts run oldest first.
     */
    private static final Map<String, Pendente> PENDENTES = new LinkedHashMap<>();
    private static final Set<String> PAGOS = new HashSet<>();
    private static final Set<UUID> VISTOS = new HashSet<>();

    // O relatório entre eventos e o resultado de cada jogador, guardado caso
    // ele não esteja online na hora; o painel aparece quando ele entrar.
    private static final JsonArray RELATORIO = new JsonArray();
    private static final Map<UUID, GarimpoResultadoS2C> RESULTADOS = new HashMap<>();
    private static final Set<UUID> RESULTADO_VISTO = new HashSet<>();

    // Maestria vinda do callback, com cache de 30s pra não chamar toda hora.
    private static final Map<UUID, Integer> MAESTRIA = new HashMap<>();
    private static final Map<UUID, Long> MAESTRIA_ATE = new HashMap<>();

    private static Path pasta;
    /**
     * True while memory holds changes that are not yet in the files.
     */
    private static boolean sujo;

    // A ponte pra quem comanda as carteiras. Nula quando ninguém registrou o callback.
    static ChampionsGarimpoApi.Callback cb() {
        return ChampionsGarimpoApi.callback();
    }

    // A maestria vem do callback da economia. Cacheada por 30s.
    static int maestria(ServerPlayer p) {
        long agora = System.currentTimeMillis();
        // Cached per UUID for 30 s.
        Long ate = MAESTRIA_ATE.get(p.m_20148_());
        if (ate != null && ate > agora) {
            return MAESTRIA.getOrDefault(p.m_20148_(), 0);
        }
        int valor = 0;
        ChampionsGarimpoApi.Callback cb = cb();
        if (cb != null) {
            try {
                String r = cb.maestria(p.m_36316_().getName(), p.m_20149_());
                // The callback answers with text. For example, "12.5" rounds to 13, and null or
                // blank gives 0. A non-numeric answer throws NumberFormatException, which the
                // catch handles, leaving 0.
                valor = (r == null || r.isBlank()) ? 0 : (int) Math.round(Double.parseDouble(r.trim()));
            } catch (RuntimeException e) {
                LOG.warn("Coleta: callback maestria falhou: {}", e.toString());
            }
        }
        // A failed or empty lookup is cached too, so the value stays 0 for the next 30 s.
        MAESTRIA.put(p.m_20148_(), valor);
        MAESTRIA_ATE.put(p.m_20148_(), agora + 30_000L);
        return valor;
    }

    // Pergunta à economia se o jogador pode entrar no nível; vazio libera.
    static String podeEntrar(ServerPlayer p, GarimpoNivel n) {
        ChampionsGarimpoApi.Callback cb = cb();
        if (cb == null) {
            // With no callback, or when the callback fails or returns null, the empty string is
            // returned and entry is allowed.
            return "";
        }
        try {
            String r = cb.podeEntrar(p.m_36316_().getName(), p.m_20149_(), n.id, n.sagaExigida, n.permissao);
            return r == null ? "" : r.trim();
        } catch (RuntimeException e) {
            LOG.warn("Coleta: callback podeEntrar falhou: {}", e.toString());
            return "";
        }
    }

    /**
     * Decide o estado do bônus de fim deste jogador; só com o estado 1 ele
     * fica com a porcentagem configurada.
     */
    static void decidirBonusFim(GarimpoJogador j, int bonusCfg, boolean foiCedo, boolean jaCaiu) {
        j.bonusFimEstado = BonusFim.estadoNoFim(bonusCfg, foiCedo, j.saiuCedo, j.desconectado,
                jaCaiu, j.naFrente());
        // Any state other than 1 keeps 0%, whatever the configuration says.
        j.bonusFimPct = (j.bonusFimEstado == 1) ? bonusCfg : 0;
    }

    /** A remessa que este jogador recebe: a colheita e, se ele mereceu o bônus
     *  de fim, essa colheita já acrescida do bônus. */
    static int[] remessaPaga(GarimpoJogador j) {
        // The raw remessa is never changed. The bonus is applied to a new array.
        return BonusFim.aplicar(j.carga.remessa, j.bonusFimEstado == 1 ? j.bonusFimPct : 0);
    }

    // ---------------------------------------------------------------------
    // Fim do evento: corta quem não mereceu, acerta o extrato, manda pagar,
    // guarda o relatório e monta o resultado individual de cada jogador.
    // ---------------------------------------------------------------------
    static void fechar(GarimpoEvento e) {
        GarimpoConfig.Geral cfg = e.cfg;
        long agora = System.currentTimeMillis();
        // The final parciais.json is written before any payment, with tempoS equal to fimS and the
        // decided end bonus. If the server dies during this close, recovery on the next boot sees
        // a fraction of 1, so the full activity minimums apply, and it rebuilds the same payments
        // including the bonus.
        if (pasta != null) {
            try {
                escrever(pasta.resolve("parciais.json"),
                        parciaisJson(e.id, e.teste, e.pagarNoTeste, e.tempos.fimSeg(), e.tempos.fimSeg(),
                                e.jogadores.values(), true).toString());
            } catch (Exception err) {
                LOG.warn("Coleta: parciais finais não salvos: {}", err.toString());
            }
        }
        List<GarimpoJogador> lista = new ArrayList<>(e.jogadores.values());
        // Sorted by descending ferro-equivalent. The candidate list handed to barradosPorIp keeps
        // this order, and recuperarDeJson sorts the same way, so both paths give the IP rule the
        // same input order.
        lista.sort(Comparator.comparingLong(j -> -ferroEq(j.carga.remessa)));

        // Trava de IP: só concorre quem está ativo, com conta aceita e alguma
        // remessa; fora do teste, quem passa do limite por IP é barrado.
        Map<String, String> ipPorUuid = new HashMap<>();
        List<String> candidatos = new ArrayList<>();
        // Only active, account-approved players with some remessa become candidates. Players who
        // would be cut anyway therefore never take up a slot under the per-IP limit.
        for (GarimpoJogador j : lista) {
            boolean ativo = GarimpoRegras.ativo(j.acoes, j.movimentoMs, cfg.acoesMin,
                    (long) (cfg.movimentoMinSeg * 1000.0));
            boolean contaOk = GarimpoRegras.contaOk(agora, j.primeiroLoginMs, j.jogadoMs,
                    cfg.contaMinDias, cfg.contaMinHoras);
            if (ativo && contaOk && j.carga.totalRemessa() > 0) {
                candidatos.add(j.uuid.toString());
                ipPorUuid.put(j.uuid.toString(), j.ip);
            }
        }
        Set<String> barrados = e.teste ? Set.of()
                : GarimpoRegras.barradosPorIp(candidatos, ipPorUuid, cfg.maxPorIp, cfg.ipsIgnorados);

        JsonObject resumo = new JsonObject();
        resumo.addProperty("evento", e.id);
        resumo.addProperty("inicioMs", e.inicioMs);
        resumo.addProperty("teste", e.teste);
        resumo.addProperty("cancelado", e.cancelado);

        int[] pagoMin = new int[7];
        int sRentes = 0;
        int sTeto = 0;
        int sInativos = 0;
        int sContaNova = 0;
        int sLimIp = 0;
        int sBonusFim = 0;
        Map<String, Integer> porNivel = new HashMap<>();

        for (GarimpoJogador j : lista) {
            porNivel.merge(j.nivelId, 1, Integer::sum);
            boolean ativo = GarimpoRegras.ativo(j.acoes, j.movimentoMs, cfg.acoesMin,
                    (long) (cfg.movimentoMinSeg * 1000.0));
            boolean contaOk = e.teste || GarimpoRegras.contaOk(agora, j.primeiroLoginMs, j.jogadoMs,
                    cfg.contaMinDias, cfg.contaMinHoras);
            // Num teste sem pagamento ninguém recebe; no teste a conta nova não conta.
            GarimpoTipos.Motivo motivo;
            // The order of these checks decides the reason shown and counted. An unpaid test marks
            // everyone CANCELADO, even with an empty remessa. Players with nothing saved are never
            // counted as inactive, new account or IP-limited.
            if (e.teste && !e.pagarNoTeste) motivo = GarimpoTipos.Motivo.CANCELADO;
            else if (j.carga.totalRemessa() <= 0) motivo = GarimpoTipos.Motivo.NADA_GUARDADO;
            else if (!ativo) motivo = GarimpoTipos.Motivo.INATIVO;
            else if (!contaOk) motivo = GarimpoTipos.Motivo.CONTA_NOVA;
            else if (barrados.contains(j.uuid.toString())) motivo = GarimpoTipos.Motivo.LIMITE_IP;
            else motivo = GarimpoTipos.Motivo.PAGO;

            if (motivo == GarimpoTipos.Motivo.INATIVO) sInativos++;
            if (motivo == GarimpoTipos.Motivo.CONTA_NOVA) sContaNova++;
            if (motivo == GarimpoTipos.Motivo.LIMITE_IP) sLimIp++;

            GarimpoNivel nv = GarimpoConfig.nivel(j.nivelId);
            List<GarimpoResultadoS2C.Linha> linhas = new ArrayList<>();
            JsonObject jsonPagos = new JsonObject();
            // A remessa com o bônus de fim é o que aparece no painel de quem foi
            // pago ou de um teste sem pagamento; só o PAGO vira item de verdade.
            int[] rem = remessaPaga(j);
            boolean recebeu = motivo == GarimpoTipos.Motivo.PAGO || motivo == GarimpoTipos.Motivo.CANCELADO;
            if (motivo == GarimpoTipos.Motivo.PAGO && j.bonusFimEstado == 1) sBonusFim++;
            for (int k = 0; k < 7; k++) {
                int qtd = motivo == GarimpoTipos.Motivo.PAGO ? rem[k] : 0;
                linhas.add(new GarimpoResultadoS2C.Linha(k, recebeu ? rem[k] : 0, j.carga.teto(k)));
                if (qtd > 0) {
                    // With no configured level the default item is used. When two minerals map to
                    // the same item id, their amounts add up in one entry.
                    String itemId = nv == null ? Minerio.de(k).itemPadrao : nv.item[k];
                    jsonPagos.addProperty(itemId, (jsonPagos.has(itemId) ? jsonPagos.get(itemId).getAsInt() : 0) + qtd);
                    pagoMin[k] += qtd;
                }
            }
            if (j.carga.tudoNoTeto()) sTeto++;

            // O resultado guardado pra mostrar ao jogador.
            RESULTADO_VISTO.remove(j.uuid);
            // The seen flag was cleared just above, so this new result is shown on the next login
            // even if an older one was seen. The bonus shown is the player's own when the state is
            // 1. Otherwise it is the configured effective bonus, and it is 0 for anyone who
            // received nothing.
            RESULTADOS.put(j.uuid, new GarimpoResultadoS2C(e.id, j.nivelId,
                    nv == null ? 0xFFFFFF : nv.cor, linhas, j.momentoLang, j.momentoArgs, motivo.ordinal(),
                    j.veiosQuebrados, j.capsulasEntregues, j.golpesKatchin, j.quedas,
                    recebeu ? (j.bonusFimEstado == 1
                            ? j.bonusFimPct : cfg.bonusFimEfetivo()) : 0,
                    recebeu ? j.bonusFimEstado : 0));

            if (motivo == GarimpoTipos.Motivo.PAGO && jsonPagos.size() > 0) {
                Pendente p = new Pendente();
                // The key is event id plus player UUID, so each player has at most one payment per
                // event.
                p.chave = e.id + "|" + j.uuid;
                p.uuid = j.uuid.toString();
                p.nome = j.nome;
                p.nivel = j.nivelId;
                p.evento = e.id;
                p.itens = jsonPagos;
                // A key already confirmed as paid is never queued again. A key already pending is
                // replaced with the new items and keeps its place in the map. sRentes counts only
                // newly queued payments.
                if (!PAGOS.contains(p.chave)) {
                    PENDENTES.put(p.chave, p);
                    sRentes++;
                }
            }

            // O aviso individual com o motivo, os itens pagos e o bônus de fim.
            if (e.ouvindo("garimpo.remessa")) {
                e.aviso("garimpo.remessa", j, "fim", "1",
                        "motivo", motivo.name(), "itens", jsonPagos.toString(),
                        "bonusFimPct", j.bonusFimPct);
            }
        }

        // O extrato do evento.
        JsonObject pagoTotal = new JsonObject();
        long ferro = 0;
        for (int k = 0; k < 7; k++) {
            pagoTotal.addProperty(Minerio.de(k).chave, pagoMin[k]);
            ferro += (long) pagoMin[k] * Minerio.de(k).ferroEq;
        }
        resumo.add("pago", pagoTotal);
        resumo.addProperty("ferroEq", ferro);
        resumo.addProperty("jogadores", lista.size());
        resumo.addProperty("pagos", sRentes);
        resumo.addProperty("noTeto", sTeto);
        resumo.addProperty("inativos", sInativos);
        resumo.addProperty("contaNova", sContaNova);
        resumo.addProperty("limiteIp", sLimIp);
        // O bônus de fim em vigor (0 se cancelado).
        resumo.addProperty("bonusFimPct", e.cancelado ? 0 : cfg.bonusFimEfetivo());
        resumo.addProperty("comBonusFim", sBonusFim);
        JsonObject rn = new JsonObject();
        for (var en : porNivel.entrySet()) rn.addProperty(en.getKey(), en.getValue());
        resumo.add("porNivel", rn);
        resumo.addProperty("veios", e.stats.veios);
        resumo.addProperty("capsulas", e.stats.capsulasEntregues);
        resumo.addProperty("katchins", e.stats.katchins);
        resumo.addProperty("quedas", e.stats.quedas);

        // Only events that actually pay are kept in the report, capped at the 120 most recent,
        // with the oldest dropped first.
        if (!e.teste || e.pagarNoTeste) {
            RELATORIO.add(resumo);
            while (RELATORIO.size() > 120) RELATORIO.remove(0);
        }

        sujo = true;
        // Tenta pagar já quem está online; o resto fica pendente.
        tentarPendentes(e.servidor);

        // E avisa o callback de que o extrato fechou.
        ChampionsGarimpoApi.Callback cb = cb();
        if (cb != null) {
            try {
                cb.fim(e.id, resumo.toString());
            } catch (RuntimeException err) {
                LOG.warn("Coleta: callback fim falhou: {}", err.toString());
            }
        }
        salvar();
        // Fechou: o parciais.json não faz mais sentido (o relatorio.json é o
        // registro). Um evento fechado não recupera ninguém numa queda depois.
        try {
            // The file is removed only after salvar has written pendentes.json, so every payment
            // it could rebuild is already pending or paid on disk. If a later recovery ran on it,
            // the PAGOS and PENDENTES key checks would skip those players.
            if (pasta != null) java.nio.file.Files.deleteIfExists(pasta.resolve("parciais.json"));
        } catch (Exception ignored) {}
    }

    /** A métrica de comparação entre quantidades da Coleta, em ferro-equivalente. */
    static long ferroEq(int[] rem) {
        long s = 0;
        // Each count is multiplied by its Minerio ferroEq weight and summed as long, so large
        // counts do not overflow int.
        for (int k = 0; k < 7; k++) s += (long) rem[k] * Minerio.de(k).ferroEq;
        return s;
    }

    // ---------------------------------------------------------------------
    // Pagar as pendências de quem está online.
    // ---------------------------------------------------------------------
    static void tentarPendentes(MinecraftServer server) {
        if (server == null || PENDENTES.isEmpty()) return;
        ChampionsGarimpoApi.Callback cb = cb();
        if (cb == null) return;
        // Iterates over a copy because pagar removes entries from PENDENTES during the loop.
        for (Pendente p : new ArrayList<>(PENDENTES.values())) {
            ServerPlayer sp;
            try {
                // An entry whose uuid does not parse is dropped without payment.
                sp = server.m_6846_().m_11259_(UUID.fromString(p.uuid));
            } catch (IllegalArgumentException e) {
                PENDENTES.remove(p.chave); // uuid podre, não tem o que fazer
                continue;
            }
            // Offline players are skipped here. aoEntrar pays their entries when they log in.
            if (sp == null) continue; // offline: o login dele trata de entregar
            pagar(cb, p);
        }
    }

    private static void pagar(ChampionsGarimpoApi.Callback cb, Pendente p) {
        String res;
        try {
            res = cb.pagar(p.nome, p.uuid, p.nivel, p.evento, p.itens.toString());
        } catch (RuntimeException e) {
            res = "falhou"; // não foi pago: fica pra próxima tentativa
            LOG.warn("Coleta: callback pagar falhou: {}", e.toString());
        }
        // "ok" significa que a carteira aceitou o pagamento.
        if ("ok".equalsIgnoreCase(res == null ? "" : res.trim())) {
            // Removing the key from pending and recording it as paid happen together, and salvar
            // writes both right away.
            PENDENTES.remove(p.chave);
            PAGOS.add(p.chave);
            sujo = true;
            if (PAGOS.size() > 20_000) PAGOS.clear(); // limita o tamanho do conjunto de pagos
            salvar();
        } else {
            // Any answer other than "ok", including null or a thrown exception, counts as a
            // refusal. The payment stays pending, and this code sets no limit on retries.
            p.tentativas++; // a carteira recusou: fica pra próxima
            sujo = true;
        }
    }

    /** No login: paga o que estiver pendente, envia o resultado guardado se
     *  ainda não foi visto e o jogador não está num evento aberto, e salva se
     *  algo mudou. */
    static void aoEntrar(ServerPlayer p) {
        // Ao entrar, a maestria é consultada de novo.
        MAESTRIA_ATE.remove(p.m_20148_());
        // Pays only this player's entries, over a copy because pagar removes them.
        ChampionsGarimpoApi.Callback cb = cb();
        if (cb != null) {
            for (Pendente pend : new ArrayList<>(PENDENTES.values())) {
                if (pend.uuid.equals(p.m_20149_())) pagar(cb, pend);
            }
        }
        GarimpoEvento ativo = GarimpoServico.evento();
        GarimpoResultadoS2C res = RESULTADOS.get(p.m_20148_());
        // The stored result is not shown while the player is still inside an open event;
        // mostrarResultado covers that case. Each result is shown at most once through this path.
        if (res != null && !RESULTADO_VISTO.contains(p.m_20148_())
                && (ativo == null || !ativo.jogadores.containsKey(p.m_20148_()) || ativo.encerrado)) {
            RESULTADO_VISTO.add(p.m_20148_());
            GarimpoRede.enviarSempre(p, res);
        }
        if (sujo) salvar();
    }

    /** Entrega o painel a quem estava dentro no fim. */
    static void mostrarResultado(GarimpoEvento e, GarimpoJogador j, ServerPlayer p) {
        GarimpoResultadoS2C res = RESULTADOS.get(j.uuid);
        // resultadoEnviado limits this to one send per participation. Marking the result as seen
        // stops aoEntrar from sending it again.
        if (res == null || j.resultadoEnviado) return;
        j.resultadoEnviado = true;
        RESULTADO_VISTO.add(j.uuid);
        GarimpoRede.enviarSempre(p, res);
    }

    /** Reenvia o resultado guardado do jogador, se houver. */
    static void reenviarResultado(ServerPlayer p) {
        GarimpoResultadoS2C res = RESULTADOS.get(p.m_20148_());
        // Ignores the seen flag, so it can be repeated, and it uses enviar rather than
        // enviarSempre.
        if (res != null) GarimpoRede.enviar(p, res);
    }

    // ---------------------------------------------------------------------
    // O "já jogou".
    // ---------------------------------------------------------------------
    static boolean visto(UUID u) {
        return VISTOS.contains(u);
    }

    static void marcarVisto(UUID u) {
        // Only a UUID not seen before marks the state as changed.
        if (VISTOS.add(u)) sujo = true;
    }

    // ---------------------------------------------------------------------
    // Persistência em arquivos na pasta do mundo.
    // ---------------------------------------------------------------------
    static synchronized void carregar(MinecraftServer server) {
        // Files go under dragonminez/garimpo inside the path the server returns for this
        // LevelResource.
        pasta = server.m_129843_(LevelResource.f_78182_).resolve("dragonminez").resolve("garimpo");
        lerTudo();
    }

    /** Limpa a memória e lê os arquivos da pasta atual. */
    private static void lerTudo() {
        // Everything in memory is dropped first, so state from a previous folder never mixes with
        // the new one.
        PENDENTES.clear();
        PAGOS.clear();
        VISTOS.clear();
        while (RELATORIO.size() > 0) RELATORIO.remove(0);
        RESULTADOS.clear();
        // Any read or parse error stops this block. A broken pendentes.json leaves the report, the
        // seen set and the partial recovery unread until the next load.
        try {
            Files.createDirectories(pasta);
            Path fPend = pasta.resolve("pendentes.json");
            if (Files.exists(fPend)) {
                JsonObject root = JsonParser.parseString(Files.readString(fPend, StandardCharsets.UTF_8)).getAsJsonObject();
                if (root.has("pendentes")) {
                    for (JsonElement el : root.getAsJsonArray("pendentes")) {
                        JsonObject e = el.getAsJsonObject();
                        Pendente p = new Pendente();
                        p.chave = e.get("chave").getAsString();
                        p.uuid = e.get("uuid").getAsString();
                        p.nome = e.get("nome").getAsString();
                        p.nivel = e.get("nivel").getAsString();
                        p.evento = e.get("evento").getAsString();
                        p.itens = e.getAsJsonObject("itens");
                        p.tentativas = e.has("tentativas") ? e.get("tentativas").getAsInt() : 0;
                        PENDENTES.put(p.chave, p);
                    }
                }
                if (root.has("pagos")) {
                    for (JsonElement el : root.getAsJsonArray("pagos")) {
                        PAGOS.add(el.getAsString());
                    }
                }
            }
            Path fRel = pasta.resolve("relatorio.json");
            if (Files.exists(fRel)) {
                for (JsonElement el : JsonParser.parseString(Files.readString(fRel, StandardCharsets.UTF_8)).getAsJsonArray()) {
                    RELATORIO.add(el);
                }
            }
            Path fVistos = pasta.resolve("vistos.json");
            if (Files.exists(fVistos)) {
                for (JsonElement el : JsonParser.parseString(Files.readString(fVistos, StandardCharsets.UTF_8)).getAsJsonArray()) {
                    try { VISTOS.add(UUID.fromString(el.getAsString())); } catch (IllegalArgumentException ignored) {}
                }
            }
            // Recovery runs after PAGOS and PENDENTES are loaded, so it can skip keys that were
            // already paid or queued.
            recuperarParciais();
        } catch (Exception e) {
            LOG.warn("Coleta: não li os dados salvos: {}", e.toString());
        }
    }

    /** Grava tudo em arquivo, atômico: escreve num .tmp e troca o nome por cima. */
    static synchronized void salvar() {
        // Without a folder, nothing has been loaded and nothing is written.
        if (pasta == null) return;
        try {
            JsonObject root = new JsonObject();
            JsonArray pend = new JsonArray();
            for (Pendente p : PENDENTES.values()) {
                JsonObject e = new JsonObject();
                e.addProperty("chave", p.chave);
                e.addProperty("uuid", p.uuid);
                e.addProperty("nome", p.nome);
                e.addProperty("nivel", p.nivel);
                e.addProperty("evento", p.evento);
                e.add("itens", p.itens);
                e.addProperty("tentativas", p.tentativas);
                pend.add(e);
            }
            root.add("pendentes", pend);
            JsonArray pagos = new JsonArray();
            for (String c : PAGOS) pagos.add(c);
            root.add("pagos", pagos);
            escrever(pasta.resolve("pendentes.json"), GSON.toJson(root));
            escrever(pasta.resolve("relatorio.json"), GSON.toJson(RELATORIO));
            JsonArray vistos = new JsonArray();
            for (UUID u : VISTOS) vistos.add(u.toString());
            escrever(pasta.resolve("vistos.json"), vistos.toString());
            // Cleared only after all three files are written. If any write fails, the next call
            // tries again.
            sujo = false;
        } catch (Exception e) {
            LOG.warn("Coleta: não salvei os dados: {}", e.toString());
        }
    }

    private static void escrever(Path destino, String conteudo) throws IOException {
        // Writes to a .tmp sibling and then renames it with ATOMIC_MOVE. If the file system cannot
        // move atomically, Files.move throws an IOException and the previous file is left as it
        // was.
        Path tmp = destino.resolveSibling(destino.getFileName() + ".tmp");
        Files.writeString(tmp, conteudo, StandardCharsets.UTF_8);
        Files.move(tmp, destino, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /** Quantas pendências ainda não foram pagas. */
    static int pendentes() {
        return PENDENTES.size();
    }

    // ---------------------------------------------------------------------
    // A gravação durante o evento. Se o servidor cair no meio, o parciais.json
    // fica e, no próximo boot, vira pagamentos pendentes.
    // ---------------------------------------------------------------------

    /** Grava os parciais do evento ainda aberto. */
    static void salvarParciais(GarimpoEvento e) {
        // An event that has ended never writes parciais here; the end-of-event version comes from
        // fechar.
        if (pasta == null || e.encerrado) return;
        try {
            escrever(pasta.resolve("parciais.json"),
                    parciaisJson(e.id, e.teste, e.pagarNoTeste,
                            e.tempoS(System.currentTimeMillis()), e.tempos.fimSeg(), e.jogadores.values()).toString());
        } catch (Exception err) {
            LOG.warn("Coleta: parciais não salvos: {}", err.toString());
        }
    }

    /** Monta o JSON dos parciais. Só entra quem colheu algo; os dados de
     *  atividade e conta vão junto pra recalcular na recuperação. */
    static JsonObject parciaisJson(String evento, boolean teste, boolean pagarNoTeste,
            double tempoSeg, double fimSeg, Collection<GarimpoJogador> jogadores) {
        return parciaisJson(evento, teste, pagarNoTeste, tempoSeg, fimSeg, jogadores, false);
    }

    /** O mesmo JSON, com a marca `fim` quando gravado no fechamento. */
    static JsonObject parciaisJson(String evento, boolean teste, boolean pagarNoTeste,
            double tempoSeg, double fimSeg, Collection<GarimpoJogador> jogadores, boolean fim) {
        JsonObject root = new JsonObject();
        root.addProperty("evento", evento);
        root.addProperty("teste", teste);
        root.addProperty("pagar", pagarNoTeste);
        if (fim) root.addProperty("fim", true);
        // Elapsed time is stored as at least 0, so the recovery fraction is never negative.
        root.addProperty("tempoS", Math.max(0, tempoSeg));
        root.addProperty("fimS", fimSeg);
        root.addProperty("gravadoMs", System.currentTimeMillis());
        JsonArray arr = new JsonArray();
        for (GarimpoJogador j : jogadores) {
            // Players with no remessa have nothing to recover and are left out.
            if (j.carga.totalRemessa() <= 0) continue;
            JsonObject o = new JsonObject();
            o.addProperty("uuid", j.uuid.toString());
            o.addProperty("nome", j.nome);
            o.addProperty("nivel", j.nivelId);
            o.addProperty("ip", j.ip);
            o.addProperty("acoes", j.acoes);
            o.addProperty("movimentoMs", j.movimentoMs);
            o.addProperty("primeiroLoginMs", j.primeiroLoginMs);
            o.addProperty("jogadoMs", j.jogadoMs);
            JsonArray rem = new JsonArray();
            for (int q : j.carga.remessa) rem.add(q);
            o.add("remessa", rem);
            // A remessa gravada é a crua; o bônus de fim só vai junto no
            // fechamento, quando já foi decidido.
            if (fim && j.bonusFimEstado == 1 && j.bonusFimPct > 0) {
                // Only written at close, when the state is 1. Recovery clamps it to 0–500.
                o.addProperty("bonusFimPct", j.bonusFimPct);
            }
            arr.add(o);
        }
        root.add("jogadores", arr);
        return root;
    }

    /** No boot: se ficou um parciais.json, gera os pendentes dos jogadores que
     *  ainda valem e apaga o arquivo. */
    private static void recuperarParciais() {
        Path p = pasta.resolve("parciais.json");
        if (!Files.exists(p)) return;
        try {
            // If parsing or recovery throws, the file is not deleted and is tried again on the
            // next load.
            JsonObject root = JsonParser.parseString(Files.readString(p, StandardCharsets.UTF_8)).getAsJsonObject();
            int recuperados = recuperarDeJson(root, System.currentTimeMillis());
            // Recuperou (ou era de teste e não pagava): o arquivo cumpriu o papel.
            Files.deleteIfExists(p);
            sujo = true;
            salvar();
            LOG.warn("Coleta: um evento caiu no meio; {} Remessa(s) viraram pagamento pendente (pagas no login)", recuperados);
        } catch (Exception e) {
            LOG.warn("Coleta: parciais.json ilegível: {}", e.toString());
        }
    }

    /** O miolo da recuperação, separado do IO. */
    static int recuperarDeJson(JsonObject root, long agoraMs) {
        GarimpoConfig.Geral cfg = GarimpoConfig.geral();
        String evento = root.get("evento").getAsString();
        boolean teste = root.has("teste") && root.get("teste").getAsBoolean();
        boolean pagarNoTeste = root.has("pagar") && root.get("pagar").getAsBoolean();
        // An unpaid test yields no payments, and its file is still deleted by the caller.
        if (teste && !pagarNoTeste) return 0; // um teste que nunca pagaria não paga por queda
        // A fração do evento que passou até a gravação (limitada a 1); os
        // mínimos de atividade são reduzidos na mesma proporção.
        double fracao = root.has("tempoS") && root.has("fimS") && root.get("fimS").getAsDouble() > 0
                ? Math.max(0, Math.min(1, root.get("tempoS").getAsDouble() / root.get("fimS").getAsDouble())) : 1.0;
        // Na mesma ordem (ferro-equivalente) que o fechar usa pra cortar por IP.
        List<JsonObject> aceitos = new ArrayList<>(), maior = new ArrayList<>();
        List<String> uuids = new ArrayList<>();
        Map<String, String> ips = new HashMap<>();
        for (JsonElement el : root.getAsJsonArray("jogadores")) maior.add(el.getAsJsonObject());
        maior.sort(Comparator.comparingLong(o -> -ferroEq(remessa(o))));
        for (JsonObject o : maior) {
            // Activity minimums shrink with the share of the event that had passed. For example,
            // tempoS 450 of fimS 900 gives 0.5, so acoesMin 30 becomes ceil(15) = 15 and
            // movimentoMinSeg 60 becomes 30,000 ms. A missing or non-positive fimS uses a fraction
            // of 1. Missing action or movement fields are passed as the type's maximum.
            boolean ativo = GarimpoRegras.ativo(o.has("acoes") ? o.get("acoes").getAsInt() : Integer.MAX_VALUE,
                    o.has("movimentoMs") ? o.get("movimentoMs").getAsLong() : Long.MAX_VALUE,
                    (int) Math.ceil(cfg.acoesMin * fracao), (long) (cfg.movimentoMinSeg * 1000.0 * fracao));
            // Test events skip the account rule. Entries without jogadoMs are accepted.
            boolean contaOk = teste || !o.has("jogadoMs") || GarimpoRegras.contaOk(agoraMs,
                    o.get("primeiroLoginMs").getAsLong(), o.get("jogadoMs").getAsLong(),
                    cfg.contaMinDias, cfg.contaMinHoras);
            if (!ativo || !contaOk) continue;
            aceitos.add(o);
            uuids.add(o.get("uuid").getAsString());
            ips.put(o.get("uuid").getAsString(), o.has("ip") ? o.get("ip").getAsString() : "");
        }
        Set<String> barrados = teste ? Set.of()
                : GarimpoRegras.barradosPorIp(uuids, ips, cfg.maxPorIp, cfg.ipsIgnorados);
        int gerados = 0;
        for (JsonObject o : aceitos) {
            String uuid = o.get("uuid").getAsString();
            String chave = evento + "|" + uuid;
            // Barred players, paid keys and pending keys are skipped, so a second recovery of the
            // same file adds nothing.
            if (barrados.contains(uuid) || PAGOS.contains(chave) || PENDENTES.containsKey(chave)) continue;
            // Items come from the level configuration loaded now, not the one in use during the
            // event.
            GarimpoNivel nivel = GarimpoConfig.nivel(o.get("nivel").getAsString());
            // O bônus de fim gravado, limitado entre 0 e 500%.
            int bonusPct = o.has("bonusFimPct")
                    ? Math.max(0, Math.min(500, o.get("bonusFimPct").getAsInt())) : 0;
            JsonObject itens = new JsonObject();
            int[] pagar = BonusFim.aplicar(remessa(o), bonusPct);
            for (int k = 0; k < 7; k++) {
                if (pagar[k] <= 0) continue;
                String id = nivel == null ? Minerio.de(k).itemPadrao : nivel.item[k];
                itens.addProperty(id, (itens.has(id) ? itens.get(id).getAsInt() : 0) + pagar[k]);
            }
            // A player whose items all round down to nothing gets no entry.
            if (itens.size() == 0) continue;
            Pendente p = new Pendente();
            p.chave = chave;
            p.uuid = uuid;
            p.nome = o.get("nome").getAsString();
            p.nivel = o.get("nivel").getAsString();
            p.evento = evento;
            p.itens = itens;
            PENDENTES.put(chave, p);
            gerados++;
        }
        sujo = true;
        return gerados;
    }

    /** A remessa crua de um objeto do parciais (array alinhado em Minerio). */
    private static int[] remessa(JsonObject o) {
        // A missing array gives zeros, and a short array leaves the remaining slots at zero.
        // Negative counts become 0, and entries past index 6 are ignored.
        int[] r = new int[7];
        com.google.gson.JsonArray a = o.getAsJsonArray("remessa");
        for (int k = 0; k < 7 && a != null && k < a.size(); k++) {
            r[k] = Math.max(0, a.get(k).getAsInt());
        }
        return r;
    }

    /** O painel ao vivo de um jogador: a remessa atual com o motivo PARCIAL e
     *  o bônus de fim em vigor como provisório. */
    static GarimpoResultadoS2C resultadoParcial(GarimpoEvento e, GarimpoJogador j) {
        GarimpoNivel nv = GarimpoConfig.nivel(j.nivelId);
        java.util.List<GarimpoResultadoS2C.Linha> linhas = new java.util.ArrayList<>();
        for (int k = 0; k < 7; k++) {
            linhas.add(new GarimpoResultadoS2C.Linha(k, j.carga.remessa[k], j.carga.teto(k)));
        }
        int pct = e.cfg.bonusFimEfetivo();
        // State 2 marks the bonus as provisional. It is 0 when there is no bonus or the event is
        // cancelled.
        return new GarimpoResultadoS2C(e.id, j.nivelId, nv == null ? 0xFFFFFF : nv.cor,
                linhas, j.momentoLang, j.momentoArgs, GarimpoTipos.Motivo.PARCIAL.ordinal(),
                j.veiosQuebrados, j.capsulasEntregues, j.golpesKatchin, j.quedas,
                pct, pct > 0 && !e.cancelado ? 2 : 0);
    }

    // ---------------------------------------------------------------------
    // Acesso direto ao estado e à pasta.
    // ---------------------------------------------------------------------
    static synchronized void carregarDe(Path novaPasta) {
        pasta = novaPasta;
        lerTudo();
    }

    static Map<String, Pendente> pendentesMapa() {
        // The live map: changes made through it go straight into the state without marking it
        // changed.
        return PENDENTES;
    }

    static boolean pago(String chave) {
        return PAGOS.contains(chave);
    }

    /** Tenta pagar as pendências cujo UUID o predicado aceitar. */
    static void pagarOnline(ChampionsGarimpoApi.Callback cb, Predicate<String> online) {
        for (Pendente p : new ArrayList<>(PENDENTES.values())) {
            // If cb is null, cb.pagar throws inside pagar's try and each entry counts as one
            // failed attempt.
            if (online.test(p.uuid)) pagar(cb, p);
        }
    }

    /** Resumo dos eventos dos últimos dias, a partir do relatório guardado. */
    static String relatorio(int dias) {
        // For example, dias 7 gives a cutoff 604,800,000 ms before now. Events are filtered by
        // their start time.
        long corte = System.currentTimeMillis() - dias * 86_400_000L;
        long[] min = new long[7];
        long ferro = 0;
        int rentes = 0, noTeto = 0, inativos = 0, contaNova = 0, limIp = 0;
        int eventos = 0;
        StringBuilder s = new StringBuilder();
        for (JsonElement el : RELATORIO) {
            JsonObject e = el.getAsJsonObject();
            if (e.get("inicioMs").getAsLong() < corte) continue;
            eventos++;
            rentes += e.get("jogadores").getAsInt();
            noTeto += e.get("noTeto").getAsInt();
            inativos += e.has("inativos") ? e.get("inativos").getAsInt() : 0;
            contaNova += e.has("contaNova") ? e.get("contaNova").getAsInt() : 0;
            limIp += e.has("limiteIp") ? e.get("limiteIp").getAsInt() : 0;
            JsonObject pago = e.getAsJsonObject("pago");
            for (Minerio m : Minerio.todos()) {
                if (pago.has(m.chave)) min[m.ordinal()] += pago.get(m.chave).getAsLong();
            }
            ferro += e.get("ferroEq").getAsLong();
        }
        s.append("Coleta Universal — últimos ").append(dias).append(" dia(s): ")
                .append(eventos).append(" evento(s), ").append(rentes).append(" participações, ")
                .append(noTeto).append(" no teto, ").append(inativos).append(" inativos, ")
                .append(contaNova).append(" conta nova, ").append(limIp).append(" barrados por IP\n");
        for (Minerio m : Minerio.todos()) {
            if (min[m.ordinal()] > 0) s.append("  ").append(m.chave).append(": ").append(min[m.ordinal()]).append('\n');
        }
        // Integer average: 1000 over 3 events shows 333.
        s.append("  ferro-equivalente: ").append(ferro).append(eventos > 0 ? " (média " + (ferro / eventos) + "/evento)" : "").append('\n');
        s.append("  pagamentos pendentes: ").append(PENDENTES.size());
        return s.toString();
    }
}
