/*
 * Runs the server side of the news trailer and its pause-menu entries. carregar reads or creates
 * the JSON config, swaps it into the shared volatile cfg, reopens the per-account estado and hands
 * that same state to NovidadesAbaServidor, then refreshes the pause-menu entries and re-pushes
 * card counters. On login, antesDaSelecao and responderLivre run the pure deveTocar check against
 * the current cfg and estado, then send the trailer request over NovidadesRede. The client reports
 * back through recebeu, where action 0 records the account as having seen the current trailer id.
 * definirTrailer swaps cfg at runtime and can rewrite the file, and parando closes the state when
 * the server stops.
 */
package com.dragonminez.champions.novidades;

import com.dbchampions.core.api.ChampionsPauseMenuApi;
import com.dbchampions.core.api.ResultCode;
import com.dragonminez.champions.api.novidades.ChampionsNovidadesApi;
import com.dragonminez.champions.api.ranqueada.ChampionsRanqueadaApi;
import com.dragonminez.champions.bossfight.BossFightService;
import com.dragonminez.champions.character.CharacterSlotService;
import com.dragonminez.champions.colheita.servidor.AmanhecerServico;
import com.dragonminez.champions.desafios.servidor.DsService;
import com.dragonminez.champions.entrada.EntradaService;
import com.dragonminez.champions.natal.api.ChampionsNatalApi;
import com.dragonminez.champions.natal.chefes.NatalChefes;
import com.dragonminez.champions.natal.show.comum.NsShowReal;
import com.dragonminez.champions.natal.show.servidor.NatalShowApi;
import com.dragonminez.champions.novidades.rede.NovidadesC2S;
import com.dragonminez.champions.novidades.rede.NovidadesRede;
import com.dragonminez.champions.novidades.rede.NovidadesS2C;
import com.dragonminez.champions.treinamentomental.servidor.TmServico;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servidor das novidades: carrega o {@code novidades.json}, mantém o estado de quem já viu o
 * trailer, decide se o trailer toca no login e manda o pedido ao cliente, e regrava só o
 * {@code trailer.id} e o {@code trailer.autoplay} quando o trailer é mudado com gravação.
 *
 * <p>Comandos {@code /novidades}: {@code trailer} assiste o trailer agora, {@code abrir [cartão]}
 * abre a aba; com permissão 2: {@code cartoes} lista os cartões, {@code tocar <alvos> [id]} manda o
 * trailer a quem tem o canal, {@code resetar <alvos>} zera o registro do trailer,
 * {@code oferecer}/{@code abrirlivre}/{@code fechar}/{@code leva reiniciar|reiniciar-todos}/{@code
 * resetar-todos <confirmação>} mexem na aba e no trailer pela
 * {@link com.dragonminez.champions.api.novidades.ChampionsNovidadesApi API}, {@code regras} lê ou
 * muda as regras "ao entrar" e o trailer, {@code auto}/{@code estado} explicam no chat e
 * {@code recarregar} relê o arquivo.</p>
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class NovidadesServidor {

    private static final Logger LOG = LoggerFactory.getLogger("DMZ/Novidades");

    /**
     * Resolved inside pasta(); the same name plus ".bak" is the backup that definirTrailer leaves
     * beside it.
     */
    private static final String ARQUIVO = "novidades.json";

    /** O {@code novidades.json} criado quando não existe. */
    private static final String JSON_PADRAO = "{\n  \"_leia\": \"Novidades da 1.6 (DMZ). ativo=false desliga tudo. trailer.id: o registro de quem j\u00e1 viu \u00e9 por este id (trocar o id = todos veem de novo; a 1.6 usa v16, a 1.5 usava v15). trailer.bloquear: janelas sem o autom\u00e1tico (toca no login seguinte). telaFinal: o cart\u00e3o na tela final do trailer, o 1\u00ba v\u00e1lido no hor\u00e1rio; imagem (opcional) = PNG 320x180 do jar. Hor\u00e1rios com fuso (-03:00 = Bras\u00edlia). /novidades recarregar rel\u00ea este arquivo.\",\n  \"ativo\": true,\n  \"esc\": true,\n  \"trailer\": {\n    \"id\": \"v16\",\n    \"autoplay\": true,\n    \"video\": \"dmz_novidades:video/trailer_v16.dmzv\",\n    \"som\": \"dmz_novidades:trailer_v16\",\n    \"bloquear\": []\n  },\n  \"telaFinal\": [\n    {\n      \"id\": \"torneio-super\",\n      \"ate\": \"2026-12-06T00:00:00-03:00\",\n      \"imagem\": \"dmz_novidades:textures/novidades/final_torneio.png\",\n      \"tag\": { \"pt_br\": \"TORNEIO\", \"en_us\": \"TOURNAMENT\", \"es_es\": \"TORNEO\", \"fr_fr\": \"TOURNOI\" },\n      \"titulo\": { \"pt_br\": \"Torneio Champions Super\", \"en_us\": \"Champions Super Tournament\", \"es_es\": \"Torneo Champions Super\", \"fr_fr\": \"Tournoi Champions Super\" },\n      \"linhas\": [\n        { \"pt_br\": \"1v1, s\u00e1bado, 05/12, \u00e0s 20:00\", \"en_us\": \"1v1, Saturday, Dec 5, 8 PM (BRT)\", \"es_es\": \"1v1, s\u00e1bado 05/12, 20:00 (BRT)\", \"fr_fr\": \"1v1, samedi 05/12, 20h (BRT)\" },\n        { \"pt_br\": \"inscri\u00e7\u00e3o na aba TORNEIOS do V\", \"en_us\": \"sign up in the TOURNAMENTS tab of V\", \"es_es\": \"inscripci\u00f3n en la pesta\u00f1a TORNEOS de la V\", \"fr_fr\": \"inscription dans l'onglet TOURNOIS du V\" }\n      ],\n      \"contagem\": \"2026-12-05T20:00:00-03:00\"\n    },\n    {\n      \"id\": \"ressurreicao-f\",\n      \"imagem\": \"dmz_novidades:textures/novidades/final_v16.png\",\n      \"tag\": { \"pt_br\": \"SAGA NOVA\", \"en_us\": \"NEW SAGA\", \"es_es\": \"SAGA NUEVA\", \"fr_fr\": \"NOUVELLE SAGA\" },\n      \"titulo\": { \"pt_br\": \"A Ressurrei\u00e7\u00e3o de F\", \"en_us\": \"Resurrection of F\", \"es_es\": \"La Resurrecci\u00f3n de F\", \"fr_fr\": \"La R\u00e9surrection de F\" },\n      \"linhas\": [\n        { \"pt_br\": \"40 miss\u00f5es e 10 Segundos Ritos\", \"en_us\": \"40 missions and 10 Second Rites\", \"es_es\": \"40 misiones y 10 Segundos Ritos\", \"fr_fr\": \"40 missions et 10 Seconds Rites\" },\n        { \"pt_br\": \"a segunda forma divina das 10 ra\u00e7as\", \"en_us\": \"the second divine form for all 10 races\", \"es_es\": \"la segunda forma divina de las 10 razas\", \"fr_fr\": \"la seconde forme divine des 10 races\" }\n      ]\n    }\n  ]\n}\n";

    /**
     * Every member is static, so the class is never instantiated.
     */
    private NovidadesServidor() {}

    /**
     * Starts at the default config so readers never see null before the first carregar. It is
     * replaced whole by carregar and definirTrailer, and methods read it once into a local so one
     * call works on a single snapshot.
     */
    private static volatile NovidadesConfig cfg = NovidadesConfig.padrao();
    /**
     * Stays null until carregar opens a state; deveTocar answers SEM_ESTADO and the commands print
     * "sem estado" while it is null.
     */
    private static volatile NovidadesEstado estado;

    /** A entrada do trailer no menu ESC. */
    static final String ESC_JSON = "{\"id\":\"novidades_trailer\",\"category\":\"aventura\",\"before\":\"rifts\",\"featured\":true,\"icon\":\"glyph:estrela\",\n \"title\":\"@nov_trailer_t\",\"subtitle\":\"@nov_trailer_s\",\"description\":\"@nov_trailer_d\",\n \"action\":{\"type\":\"command\",\"value\":\"/novidades trailer\",\"label\":\"@nov_trailer_a\",\"close\":true},\n \"translations\":{\n  \"@nov_trailer_t\":{\"pt_br\":\"TRAILER DA 1.6\",\"en_us\":\"1.6 TRAILER\",\"es_es\":\"TR\u00c1ILER DE LA 1.6\",\"fr_fr\":\"BANDE-ANNONCE 1.6\"},\n  \"@nov_trailer_s\":{\"pt_br\":\"A Ressurrei\u00e7\u00e3o de F\",\"en_us\":\"Resurrection of F\",\"es_es\":\"La Resurrecci\u00f3n de F\",\"fr_fr\":\"La R\u00e9surrection de F\"},\n  \"@nov_trailer_d\":{\"pt_br\":\"Assista de novo ao trailer da 1.6.\",\"en_us\":\"Watch the 1.6 trailer again.\",\"es_es\":\"Mira otra vez el tr\u00e1iler de la 1.6.\",\"fr_fr\":\"Revoir la bande-annonce de la 1.6.\"},\n  \"@nov_trailer_a\":{\"pt_br\":\"Assistir\",\"en_us\":\"Watch\",\"es_es\":\"Ver\",\"fr_fr\":\"Regarder\"}}}";

    /** A entrada da aba Novidades no menu ESC. */
    static final String ESC_ABA_JSON = "{\"id\":\"novidades\",\"category\":\"aventura\",\"before\":\"rifts\",\"featured\":true,\"icon\":\"glyph:estrela\",\n \"title\":\"@nov_aba_t\",\"subtitle\":\"@nov_aba_s\",\"description\":\"@nov_aba_d\",\n \"action\":{\"type\":\"command\",\"value\":\"/novidades abrir\",\"label\":\"@nov_aba_a\",\"close\":true},\n \"translations\":{\n  \"@nov_aba_t\":{\"pt_br\":\"NOVIDADES\",\"en_us\":\"NEWS\",\"es_es\":\"NOVEDADES\",\"fr_fr\":\"NOUVEAUT\u00c9S\"},\n  \"@nov_aba_s\":{\"pt_br\":\"A 1.6, os eventos e os avisos\",\"en_us\":\"1.6, events and notices\",\"es_es\":\"La 1.6, eventos y avisos\",\"fr_fr\":\"La 1.6, \u00e9v\u00e9nements et annonces\"},\n  \"@nov_aba_d\":{\"pt_br\":\"O trailer, as notas da vers\u00e3o e os eventos do servidor.\",\"en_us\":\"The trailer, the patch notes and the server events.\",\"es_es\":\"El tr\u00e1iler, las notas de la versi\u00f3n y los eventos del servidor.\",\"fr_fr\":\"La bande-annonce, les notes de version et les \u00e9v\u00e9nements du serveur.\"},\n  \"@nov_aba_a\":{\"pt_br\":\"Abrir\",\"en_us\":\"Open\",\"es_es\":\"Abrir\",\"fr_fr\":\"Ouvrir\"}}}";

    private static Path pasta() {
        // This folder holds the config, novidades_estado.json and whatever the tab server keeps,
        // because carregar passes the same folder to NovidadesAbaServidor.
        return FMLPaths.CONFIGDIR.get().resolve("dragonminez");
    }

    @SubscribeEvent
    public static void iniciou(ServerStartedEvent event) {
        // Loading once the server has started means the tab server and the optional APIs used by
        // esc() are already up.
        String resumo = carregar();
        LOG.info("[Novidades] {}", resumo);
    }

    @SubscribeEvent
    public static void parando(ServerStoppingEvent event) {
        // The state is captured before the tab is stopped, so the tab shuts down first and the
        // state is closed last.
        NovidadesEstado atual = estado;
        try {
            // A failure while stopping the tab is only logged, so the state below is still closed.
            NovidadesAbaServidor.parar();
        } catch (Throwable t) {
            LOG.warn("[Novidades] parada da aba: {}", t.toString());
        }
        if (atual != null) atual.fechar();
    }

    /** Lê (ou cria) o {@code novidades.json} e abre o estado das contas; devolve o resumo. */
    public static synchronized String carregar() {
        // Both strings are appended to the summary at the end; they stay empty when there is
        // nothing to report.
        String aviso = "";
        String aba = "";
        try {
            Path pasta = pasta();
            // Does nothing when the folder already exists.
            Files.createDirectories(pasta);
            Path arquivo = pasta.resolve(ARQUIVO);
            // The default text is written only when no regular file exists, so an edited file is
            // never overwritten here.
            if (!Files.isRegularFile(arquivo)) {
                Files.writeString(arquivo, JSON_PADRAO, StandardCharsets.UTF_8);
            }
            String texto = Files.readString(arquivo, StandardCharsets.UTF_8);
            // Drops a leading U+FEFF byte-order mark, which some editors add to UTF-8 files and
            // which a JSON parser would read as a stray character.
            if (!texto.isEmpty() && texto.charAt(0) == '\uFEFF') texto = texto.substring(1);
            NovidadesConfig lida = NovidadesConfig.tentarLer(texto);
            // tentarLer returns null on bad content, so an unreadable file keeps the previous
            // config (the default on the first load) and only adds a warning.
            if (lida != null) {
                cfg = lida;
            } else {
                aviso = " · ATENÇÃO: " + ARQUIVO + " ilegível, ficou a config anterior";
            }
            NovidadesEstado anterior = estado;
            // The previous state is closed before the same state file is opened again.
            if (anterior != null) anterior.fechar();
            estado = NovidadesEstado.carregar(pasta.resolve("novidades_estado.json"), true);
            // A aba Novidades usa o mesmo estado das contas
            aba = NovidadesAbaServidor.carregar(pasta, estado);
        } catch (Exception e) {
            // Any exception from the file, the state or the tab step ends here. It only turns into
            // a warning, so server start and the recarregar command never fail.
            LOG.warn("[Novidades] config ilegível ({}): fica a anterior", e.toString());
            aviso = " · ATENÇÃO: " + e;
            // A fallback state is built only when none was ever opened, so later checks have an
            // object instead of null. The tab is pointed at it and any error there is swallowed.
            if (estado == null) estado = NovidadesEstado.carregar(null);
            try {
                NovidadesAbaServidor.NUCLEO.usarEstado(estado);
            } catch (Throwable ignored) {
            }
        }
        // Runs on both the success and the failure path, so the pause-menu entries always match
        // whatever cfg and tab state ended up in memory.
        esc();
        // Os contadores dos cartões são reenviados com a config nova
        try {
            NovidadesAbaServidor.NUCLEO.empurrarTodos();
        } catch (Throwable t) {
            LOG.warn("[Novidades] contagem depois do carregar: {}", t.toString());
        }
        // With the default file and five recorded accounts the summary reads "novidades: ligadas ·
        // trailer v16 automático · 0 janela(s) bloqueada(s) · 2 cartão(ões) da tela final · 5
        // conta(s) já viram".
        NovidadesConfig atual = cfg;
        return "novidades: " + (ligadas(atual) ? "ligadas" : "DESLIGADAS")
                + " · trailer " + atual.trailer().id()
                + (atual.trailer().autoplay() ? " automático" : " sem automático")
                + " · "
                + atual.trailer().bloquear().size() + " janela(s) bloqueada(s) · "
                + atual.telaFinal().size() + " cartão(ões) da tela final · "
                + (estado == null ? 0 : estado.contas(atual.trailer().id()))
                + " conta(s) já viram"
                + aviso
                + (aba.isEmpty() ? "" : " · " + aba);
    }

    /** Ligadas de verdade: o {@code ativo} do arquivo e o canal ligado nesta JVM. */
    static boolean ligadas(NovidadesConfig config) {
        // Both conditions are needed: with ativo true but the channel off in this JVM the result
        // is false, so deveTocar returns DESLIGADO and the trailer command refuses.
        return config.ativo() && NovidadesIds.ligadoNaJvm();
    }

    /**
     * As entradas do menu ESC (só com o {@code championscore}). Com a aba ligada e aceita, a entrada
     * da aba substitui a do trailer; senão a do trailer entra quando {@code ativo} e {@code esc}
     * estão ligados.
     */
    private static void esc() {
        // Without championscore the menu API is not called at all, so nothing is added or
        // withdrawn.
        if (!ModList.get().isLoaded("championscore")) return;
        try {
            NovidadesConfig atual = cfg;
            // When the tab is on, its entry is tried first. On success the trailer entry is
            // withdrawn and the method stops. On refusal control falls through, so the trailer
            // entry can still appear.
            if (NovidadesAbaServidor.abaLigada()) {
                ResultCode resultadoAba = ChampionsPauseMenuApi.contribute(ESC_ABA_JSON);
                if (resultadoAba == ResultCode.SUCCESS) {
                    ChampionsPauseMenuApi.withdraw("novidades_trailer");
                    return;
                } else {
                    LOG.warn("[Novidades] entrada Novidades do ESC recusada (fica a do trailer): {}",
                            ChampionsPauseMenuApi.diagnoseContribution(ESC_ABA_JSON));
                }
            } else {
                // Withdrawing the tab entry when the tab is off lets a reload that turns the tab
                // off also remove its menu entry.
                ChampionsPauseMenuApi.withdraw("novidades");
            }
            // The trailer entry needs both the effective switch and the esc flag. Otherwise it is
            // withdrawn, so a reload that sets esc to false removes it from the menu.
            if (ligadas(atual) && atual.esc()) {
                ResultCode resultado = ChampionsPauseMenuApi.contribute(ESC_JSON);
                if (resultado != ResultCode.SUCCESS) {
                    LOG.warn("[Novidades] entrada do ESC recusada: {}", ChampionsPauseMenuApi.diagnoseContribution(ESC_JSON));
                }
            } else {
                ChampionsPauseMenuApi.withdraw("novidades_trailer");
            }
        } catch (Throwable t) {
            // Throwable rather than Exception, so linkage errors from the optional menu API cannot
            // break carregar or definirTrailer, which both call this.
            LOG.warn("[Novidades] entrada do ESC não entrou: {}", t.toString());
        }
    }

    // --------------------------------------------------------------- decisão

    /** Por que tocou ou por que não tocou (o {@code /novidades estado} mostra isto). */
    public enum Decisao {
        /**
         * The constants appear in the same order as the checks in deveTocar, which return the
         * first one that applies.
         */
        TOCA, DESLIGADO, SEM_AUTOMATICO, SEM_ESTADO, TESTE, VOLTOU_DO_ESC, BLOQUEADO, JA_VIU
    }

    /** Decisão sem o show de Natal. */
    public static Decisao deveTocar(NovidadesConfig c, NovidadesEstado st, UUID uuid, long agora,
                                    boolean teste, boolean doEsc, boolean ligadoNaJvm) {
        // NENHUM stands for no Christmas show, so only the config's own windows can block.
        return deveTocar(c, st, uuid, agora, teste, doEsc, ligadoNaJvm, NsShowReal.NENHUM);
    }

    /** A decisão do trailer automático, sem mundo e sem Forge; a ordem das checagens define o motivo. */
    public static Decisao deveTocar(NovidadesConfig c, NovidadesEstado st, UUID uuid, long agora,
                                    boolean teste, boolean doEsc, boolean ligadoNaJvm,
                                    NsShowReal show) {
        // The first check that matches decides. Example: active, autoplay on, the player already
        // saw the trailer and the time is inside a blocked window gives BLOQUEADO, not JA_VIU. A
        // test request with autoplay off gives SEM_AUTOMATICO, not TESTE.
        if (c == null || !c.ativo() || !ligadoNaJvm) return Decisao.DESLIGADO;
        if (!c.trailer().autoplay()) return Decisao.SEM_AUTOMATICO;
        if (st == null || uuid == null) return Decisao.SEM_ESTADO;
        // Test requests and returns from the pause menu never play automatically, even for a
        // player who has not seen the trailer.
        if (teste) return Decisao.TESTE;
        if (doEsc) return Decisao.VOLTOU_DO_ESC;
        // Config windows and the show both block; either one is enough.
        if (c.bloqueado(agora) || NovidadesShow.bloqueado(show, agora)) {
            return Decisao.BLOQUEADO;
        }
        // The seen record is looked up by the current trailer id, so after the id changes every
        // account lacks a record and gets TOCA again.
        if (st.viu(c.trailer().id(), uuid)) return Decisao.JA_VIU;
        return Decisao.TOCA;
    }

    /** O estado do show de Natal; sem a API do show, {@link NsShowReal#NENHUM}. */
    static NsShowReal showReal() {
        try {
            // Throwable also covers linkage errors when the show module is not on the classpath,
            // so callers always get a value.
            return NatalShowApi.real();
        } catch (Throwable t) {
            return NsShowReal.NENHUM;
        }
    }

    /** O pedido do trailer, levando em conta o show e a abertura do evento de Natal. */
    static String pedido(NovidadesConfig c, long agora, String id) {
        // The show state and event opening are read on every call, so each request reflects the
        // moment it is built.
        return NovidadesShow.pedido(c, agora, id, showReal(), aberturaDoEvento(agora));
    }

    /** A abertura do evento de Natal; negativa vira {@code agora}. */
    static long aberturaDoEvento(long agora) {
        try {
            // A negative opening becomes agora, but a missing API gives 0L. For example,
            // aberturaMs() = -1 at agora = 1000 returns 1000, while a thrown error returns 0.
            long r = ChampionsNatalApi.aberturaMs();
            return r < 0L ? agora : r;
        } catch (Throwable t) {
            return 0L; // sem a API do Natal
        }
    }

    /** Antes da seleção de personagem: manda o pedido do trailer se a decisão for TOCA. */
    public static void antesDaSelecao(ServerPlayer player, boolean teste, boolean doEsc) {
        // Everything sits inside a catch of Throwable, so a failure here is only logged and never
        // propagates into the character-selection flow.
        try {
            if (player == null) return;
            NovidadesConfig c = cfg;
            long agora = System.currentTimeMillis();
            // teste and doEsc come from the caller and map straight to the TESTE and VOLTOU_DO_ESC
            // outcomes.
            Decisao decisao = deveTocar(c, estado, player.m_20148_(), agora, teste, doEsc,
                    NovidadesIds.ligadoNaJvm(), showReal());
            if (decisao != Decisao.TOCA) return;
            // Uses op 0, while the trailer and tocar commands send op 1 for the same kind of
            // request.
            NovidadesRede.para(player, new NovidadesS2C((byte) 0, pedido(c, agora, null)));
        } catch (Throwable t) {
            LOG.warn("[Novidades] antes da seleção ({}): {}",
                    player == null ? "?" : player.m_36316_().getName(), t.toString());
        }
    }

    /** O trailer pela API, com a operação dada. */
    public static boolean pedirTrailer(ServerPlayer player, byte op) {
        try {
            // Only the effective switch is checked here; whether the player has the channel is
            // left to what NovidadesRede.para returns, which is also this method's result.
            if (player == null || !ligadas(cfg)) return false;
            return NovidadesRede.para(player, new NovidadesS2C(op, pedido(cfg, System.currentTimeMillis(), null)));
        } catch (Throwable t) {
            LOG.warn("[Novidades] trailer pela API: {}", t.toString());
            return false;
        }
    }

    /**
     * O aviso do cliente: ação 1 pede a checagem de livre, ação 2 avisa o fim do trailer
     * ({@code id|pulado} ou só o id), ação 0 avisa o começo e grava quem viu o trailer atual.
     */
    public static void recebeu(ServerPlayer player, NovidadesC2S msg) {
        try {
            if (player == null || msg == null) return;
            // Action 1 only asks whether the player is free; it reads state and changes nothing.
            if (msg.acao() == 1) {
                responderLivre(player);
                return;
            }
            if (msg.acao() == 2) {
                // The split limit of 2 keeps everything after the first bar together. "v16|pulado"
                // gives pulado; "v16" or "v16|outro" gives terminou.
                String[] partes = msg.id().split("\\|", 2);
                String situacao = partes.length > 1 && partes[1].equals("pulado") ? "pulado" : "terminou";
                NovidadesAbaServidor.NUCLEO.trailerEvento(NovidadesAbaServidor.jogador(player),
                        NovidadesConfig.limpaId(partes[0]), situacao);
                return;
            }
            // Any action other than 0, 1 or 2 is ignored.
            if (msg.acao() != 0) return;
            NovidadesConfig c = cfg;
            NovidadesEstado st = estado;
            String id = NovidadesConfig.limpaId(msg.id());
            // The tab event runs in its own try, so a failure there does not stop the seen record
            // below.
            try {
                NovidadesAbaServidor.NUCLEO.trailerEvento(NovidadesAbaServidor.jogador(player), id, "comecou");
            } catch (Throwable ignored) {
                // a gravação abaixo acontece mesmo assim
            }
            // A start is recorded only when the cleaned id equals the current trailer id. A client
            // still playing an older id leaves no record, and because the record is made at the
            // start, a skipped trailer still counts as seen.
            if (st == null || !c.trailer().id().equals(id)) return;
            // The log line appears only when marcar returns true.
            if (st.marcar(c.trailer().id(), player.m_20148_(), System.currentTimeMillis())) {
                LOG.info("[Novidades] {} viu o trailer {} (gravado ao começar)",
                        player.m_36316_().getName(), c.trailer().id());
            }
        } catch (Throwable t) {
            LOG.warn("[Novidades] aviso do cliente: {}", t.toString());
        }
    }

    /** A resposta à checagem de livre: 4 bloqueado ou ocupado, 3 nada a tocar, 2 toca. */
    public static byte respostaLivre(Decisao decisao, List<String> ocupados) {
        // BLOQUEADO always answers 4. Any other non-TOCA decision answers 3. TOCA answers 4 when
        // any busy reason is left and 2 otherwise; for example TOCA with ["luta"] gives 4.
        if (decisao == Decisao.BLOQUEADO) return 4;
        if (decisao != Decisao.TOCA) return 3;
        return ocupados != null && !ocupados.isEmpty() ? (byte) 4 : (byte) 2;
    }

    /** Responde ao cliente se está livre: com 2 vai o pedido do trailer, senão os motivos que bloqueiam. */
    static void responderLivre(ServerPlayer player) {
        NovidadesConfig c = cfg;
        long agora = System.currentTimeMillis();
        // Same check as at login but with teste and doEsc false, because this is the client asking
        // whether it can play now.
        Decisao decisao = deveTocar(c, estado, player.m_20148_(), agora, false, false,
                NovidadesIds.ligadoNaJvm(), showReal());
        // Só os motivos de ocupado que as regras "ao entrar" deixam bloquear
        List<String> servidor = new ArrayList<>();
        // Busy reasons are collected only for TOCA, since for any other decision the answer does
        // not depend on them.
        if (decisao == Decisao.TOCA) {
            NovidadesCartoes.AoEntrar aoEntrar = NovidadesAbaServidor.NUCLEO.aoEntrar();
            for (String motivo : ocupados(player)) {
                // Only the reasons that the "ao entrar" rules allow to block are kept, so a reason
                // the rules ignore cannot delay the trailer.
                if (aoEntrar.bloqueia(motivo)) {
                    servidor.add(motivo);
                }
            }
        }
        byte op = respostaLivre(decisao, servidor);
        // Answer 2 carries the trailer request. Answers 3 and 4 carry the reasons joined by
        // commas, such as "luta,instancia", which is an empty string for 3 and for BLOQUEADO
        // because the list was never filled.
        String detalhe = op == 2 ? pedido(c, agora, null) : String.join(",", servidor);
        NovidadesRede.para(player, new NovidadesS2C(op, detalhe));
    }

    /** O que ocupa o jogador agora (motivos sem repetição), sem mexer em estado nenhum. */
    public static List<String> ocupados(ServerPlayer player) {
        ArrayList<String> out = new ArrayList<>();
        // A null player gives an empty list, which means free.
        if (player == null) return out;
        // A reason is added only for a true check and only once, in first-seen order; ranked and
        // boss checks that both report "instancia" leave one entry.
        BiConsumer<Boolean, String> consumer =
                (atv, motivo) -> { if (Boolean.TRUE.equals(atv) && !out.contains(motivo)) out.add(motivo); };
        UUID uuid = player.m_20148_();
        // Each check is wrapped in guarda, so one failing service cannot hide the other reasons.
        consumer.accept(guarda(player::m_5833_), "espectador");
        consumer.accept(guarda(player::m_21224_), "morto");
        consumer.accept(guarda(() -> EntradaService.bloqueiaTroca(player)), "entrada");
        // The slot service's block key is mapped to a reason; a null key or one not listed below
        // adds nothing.
        String chave = null;
        try {
            chave = CharacterSlotService.blockKey(player);
        } catch (Throwable ignored) {
        }
        if (chave != null) {
            switch (chave) {
                // Example: key "stunned" maps to "luta", and "navigation" maps to "cena".
                case "loading" -> consumer.accept(true, "carregando");
                case "scene", "fusion", "navigation" -> consumer.accept(true, "cena");
                case "combat", "stunned", "busy" -> consumer.accept(true, "luta");
                case "instance", "torneio", "training" -> consumer.accept(true, "instancia");
                default -> { }
            }
        }
        // Instâncias checadas direto em cada serviço
        consumer.accept(guarda(() -> ChampionsRanqueadaApi.emLuta(uuid)), "instancia");
        consumer.accept(guarda(() -> BossFightService.emCena(player)), "instancia");
        consumer.accept(guarda(() -> DsService.corridaDe(player) != null), "instancia");
        consumer.accept(guarda(() -> TmServico.sessaoDe(uuid) != null), "instancia");
        consumer.accept(guarda(() -> NatalChefes.emLuta(uuid)), "instancia");
        consumer.accept(guarda(() -> AmanhecerServico.emCena(player)), "cena");
        // Janela bloqueada no arquivo ou show de Natal
        long agoraOcup = System.currentTimeMillis();
        consumer.accept(guarda(() -> cfg.bloqueado(agoraOcup)
                || NovidadesShow.bloqueado(showReal(), agoraOcup)), "show");
        return out;
    }

    /** Uma checagem que falha não conta como ocupado. */
    private static boolean guarda(BooleanSupplier bloco) {
        // A check that throws counts as not busy, so a missing or broken service never blocks the
        // trailer.
        try {
            return bloco.getAsBoolean();
        } catch (Throwable ignored) {
            return false;
        }
    }

    // ======================== o trailer pela API ========================

    /** O trailer atual em JSON ({@code ativo} já considera o canal da JVM). */
    public static String trailerJson() {
        NovidadesConfig c = cfg;
        JsonObject json = new JsonObject();
        // ativo is the effective value from ligadas, so it is false when the channel is off in
        // this JVM even if the file says true.
        json.addProperty("ativo", ligadas(c));
        json.addProperty("id", c.trailer().id());
        json.addProperty("autoplay", c.trailer().autoplay());
        json.addProperty("video", c.trailer().video());
        json.addProperty("som", c.trailer().som());
        // With the default file this gives
        // {"ativo":true,"id":"v16","autoplay":true,"video":"dmz_novidades:video/trailer_v16.dmzv","som":"dmz_novidades:trailer_v16"}
        // when the channel is on.
        return json.toString();
    }

    /** O config com o {@code id} e/ou o {@code autoplay} vindos do JSON; {@code null} se inválido. */
    public static NovidadesConfig comTrailer(NovidadesConfig c, String json) {
        // Null input or text over 4096 characters is rejected before parsing.
        if (c == null || json == null || json.length() > 4096) return null;
        JsonObject obj;
        try {
            // Gson throws a RuntimeException for malformed text and for valid JSON that is not an
            // object, such as an array; both become null.
            obj = JsonParser.parseString(json).getAsJsonObject();
        } catch (RuntimeException e) {
            return null;
        }
        // Keys that are absent keep the current values. {"autoplay":false} turns autoplay off and
        // keeps the id.
        boolean autoplay = c.trailer().autoplay();
        String id = c.trailer().id();
        if (obj.has("autoplay")) {
            // The value must be a real boolean: "autoplay":"false" as a string makes the whole
            // input invalid.
            if (!(obj.get("autoplay") instanceof JsonPrimitive p) || !p.isBoolean()) return null;
            autoplay = p.getAsBoolean();
        }
        if (obj.has("id")) {
            // A blank or non-string id is rejected; otherwise the id goes through limpaId like ids
            // from the client.
            if (!(obj.get("id") instanceof JsonPrimitive p) || !p.isString()
                    || p.getAsString().isBlank()) return null;
            id = NovidadesConfig.limpaId(p.getAsString());
        }
        NovidadesConfig.Trailer t = c.trailer();
        // A new config is built; the active switch, esc, video, sound, blocked windows and
        // final-screen cards are carried over from c.
        return new NovidadesConfig(c.ativo(), c.esc(),
                new NovidadesConfig.Trailer(id, autoplay, t.video(), t.som(), t.bloquear()),
                c.telaFinal());
    }

    /**
     * Muda o trailer; com {@code gravar}, regrava o {@code id} e o {@code autoplay} no arquivo,
     * preservando o resto e deixando uma cópia em {@code .bak}. Vazio é sucesso.
     */
    public static synchronized String definirTrailer(String json, boolean gravar) {
        NovidadesConfig novo = comTrailer(cfg, json);
        // Invalid input leaves both the file and the in-memory config untouched.
        if (novo == null) return "json_invalido";
        if (gravar) {
            try {
                Path arquivo = pasta().resolve(ARQUIVO);
                // When the file is missing, the default text is the base, so the write below
                // creates a full file.
                String conteudo = Files.isRegularFile(arquivo)
                        ? Files.readString(arquivo, StandardCharsets.UTF_8)
                        : JSON_PADRAO;
                if (!conteudo.isEmpty() && conteudo.charAt(0) == '\uFEFF') conteudo = conteudo.substring(1);
                // The whole file is parsed and written back, so keys such as _leia and telaFinal
                // survive; only trailer.id and trailer.autoplay are overwritten. A trailer value
                // that is not an object is replaced by one with just these two keys.
                JsonObject obj = JsonParser.parseString(conteudo).getAsJsonObject();
                JsonObject trailer = obj.get("trailer") instanceof JsonObject t
                        ? t
                        : new JsonObject();
                trailer.addProperty("id", novo.trailer().id());
                trailer.addProperty("autoplay", novo.trailer().autoplay());
                obj.add("trailer", trailer);
                String saida = new GsonBuilder().disableHtmlEscaping().setPrettyPrinting()
                        .create().toJson(obj) + "\n";
                // The output is checked with the same parser as carregar before anything is
                // written, so the file is never replaced with text that a reload would reject.
                if (NovidadesConfig.tentarLer(saida) == null) return "erro_arquivo";
                // The backup replaces any older .bak and is made only when a file already existed.
                if (Files.isRegularFile(arquivo)) {
                    Files.copy(arquivo, arquivo.resolveSibling(ARQUIVO + ".bak"),
                            StandardCopyOption.REPLACE_EXISTING);
                }
                Files.writeString(arquivo, saida, StandardCharsets.UTF_8);
            } catch (Exception e) {
                LOG.warn("[Novidades] não regravei {}: {}", ARQUIVO, e.toString());
                return "erro_arquivo";
            }
        }
        // cfg changes only after a successful write, or right away without gravar; in that case a
        // recarregar returns to what the file says.
        cfg = novo;
        // The menu entries are recalculated, since a change to the effective config can add or
        // remove the trailer entry.
        esc();
        return "";
    }

    // ============================================================= comandos

    @SubscribeEvent
    public static void comandos(RegisterCommandsEvent event) {
        // Subcommands without a requires check (trailer and abrir) are open to every player; the
        // others need permission level 2, as the class comment says.
        event.getDispatcher().register(Commands.m_82127_("novidades")
                .then(Commands.m_82127_("trailer")
                        .executes(c -> {
                            ServerPlayer autor = c.getSource().m_81375_();
                            // The trailer command ignores the seen record, autoplay and blocked
                            // windows; it only needs the feature on and the channel present, and
                            // then sends op 1 with the current trailer.
                            if (!ligadas(cfg)) return falha(c, "As novidades estão desligadas neste servidor.");
                            if (!NovidadesRede.temCanal(autor)) {
                                return falha(c, "O seu jogo não tem o trailer da 1.6 (atualize o modpack).");
                            }
                            NovidadesRede.para(autor, new NovidadesS2C((byte) 1,
                                    pedido(cfg, System.currentTimeMillis(), null)));
                            return 1;
                        }))
                .then(Commands.m_82127_("abrir")
                        .executes(c -> abrirAba(c, ""))
                        .then(Commands.m_82129_("cartao", StringArgumentType.word())
                                .executes(c -> abrirAba(c, StringArgumentType.getString(c, "cartao")))))
                .then(Commands.m_82127_("cartoes")
                        .requires(s -> s.m_6761_(2))
                        .executes(NovidadesServidor::cartoes))
                .then(Commands.m_82127_("tocar")
                        .requires(s -> s.m_6761_(2))
                        .then(Commands.m_82129_("alvos", EntityArgument.m_91470_())
                                .executes(c -> tocar(c, EntityArgument.m_91477_(c, "alvos"), null))
                                .then(Commands.m_82129_("id", StringArgumentType.word())
                                        .executes(c -> tocar(c, EntityArgument.m_91477_(c, "alvos"),
                                                StringArgumentType.getString(c, "id"))))))
                .then(Commands.m_82127_("resetar")
                        .requires(s -> s.m_6761_(2))
                        .then(Commands.m_82129_("alvos", EntityArgument.m_91470_())
                                .executes(c -> {
                                    // Counts the accounts where resetarTrailer returned an empty
                                    // string, which the API uses for success; failures are not
                                    // reported one by one.
                                    int apagados = 0;
                                    for (ServerPlayer p : EntityArgument.m_91477_(c, "alvos")) {
                                        if (ChampionsNovidadesApi.resetarTrailer(p.m_20148_().toString()).isEmpty()) apagados++;
                                    }
                                    return ok(c, "registro apagado de " + apagados + " conta(s): a próxima seleção"
                                            + " do login (ou o próximo momento livre) toca o trailer de novo");
                                })))
                .then(Commands.m_82127_("oferecer")
                        .requires(s -> s.m_6761_(2))
                        .then(Commands.m_82129_("alvos", EntityArgument.m_91470_())
                                .executes(c -> porJogador(c,
                                        "trailer oferecido (toca quando ficar livre)",
                                        com.dragonminez.champions.api.novidades.ChampionsNovidadesApi::oferecerTrailer))))
                .then(Commands.m_82127_("abrirlivre")
                        .requires(s -> s.m_6761_(2))
                        .then(Commands.m_82129_("alvos", EntityArgument.m_91470_())
                                .executes(c -> porJogador(c, "aba pedida (abre quando ficar livre)",
                                        id -> com.dragonminez.champions.api.novidades.ChampionsNovidadesApi
                                                .abrirQuandoLivre(id, "")))
                                .then(Commands.m_82129_("cartao", StringArgumentType.word())
                                        .executes(c -> porJogador(c, "aba pedida (abre quando ficar livre)",
                                                id -> com.dragonminez.champions.api.novidades.ChampionsNovidadesApi
                                                        .abrirQuandoLivre(id,
                                                                StringArgumentType.getString(c, "cartao")))))))
                .then(Commands.m_82127_("fechar")
                        .requires(s -> s.m_6761_(2))
                        .then(Commands.m_82129_("alvos", EntityArgument.m_91470_())
                                .executes(c -> porJogador(c, "aba fechada",
                                        com.dragonminez.champions.api.novidades.ChampionsNovidadesApi::fechar))))
                .then(Commands.m_82127_("leva")
                        .requires(s -> s.m_6761_(2))
                        .then(Commands.m_82127_("reiniciar")
                                .then(Commands.m_82129_("alvos", EntityArgument.m_91470_())
                                        .executes(c -> porJogador(c,
                                                "leva reiniciada (a aba volta a abrir sozinha)",
                                                com.dragonminez.champions.api.novidades.ChampionsNovidadesApi::reiniciarLeva))))
                        .then(Commands.m_82127_("reiniciar-todos")
                                .then(Commands.m_82129_("confirmacao", StringArgumentType.word())
                                        .executes(c -> resultado(c,
                                                com.dragonminez.champions.api.novidades.ChampionsNovidadesApi
                                                        .reiniciarLevaDeTodos(StringArgumentType.getString(c, "confirmacao")),
                                                "leva de TODAS as contas reiniciada")))))
                .then(Commands.m_82127_("resetar-todos")
                        // Zera o registro do trailer de todas as contas; pede confirmação
                        .requires(s -> s.m_6761_(2))
                        .then(Commands.m_82129_("confirmacao", StringArgumentType.word())
                                .executes(c -> resultado(c, com.dragonminez.champions.api.novidades
                                                .ChampionsNovidadesApi.resetarTrailerDeTodos(StringArgumentType.getString(c, "confirmacao")),
                                        "registro do trailer apagado de TODAS as contas"))))
                .then(Commands.m_82127_("regras")
                        .requires(s -> s.m_6761_(2))
                        .executes(c -> ok(c,
                                "ao entrar: " + com.dragonminez.champions.api.novidades.ChampionsNovidadesApi
                                        .aoEntrar() + " · trailer: " + com.dragonminez.champions.api.novidades
                                        .ChampionsNovidadesApi.trailer()))
                        .then(Commands.m_82127_("definir")
                                .then(Commands.m_82129_("json", StringArgumentType.greedyString())
                                        .executes(c -> resultado(c,
                                                com.dragonminez.champions.api.novidades.ChampionsNovidadesApi
                                                        .definirAoEntrar(StringArgumentType.getString(c, "json"), false),
                                                "regras mudadas (até o recarregar)"))))
                        .then(Commands.m_82127_("salvar")
                                .then(Commands.m_82129_("json", StringArgumentType.greedyString())
                                        .executes(c -> resultado(c,
                                                com.dragonminez.champions.api.novidades.ChampionsNovidadesApi
                                                        .definirAoEntrar(StringArgumentType.getString(c, "json"), true),
                                                "regras mudadas e gravadas"))))
                        .then(Commands.m_82127_("trailer")
                                .then(Commands.m_82129_("json", StringArgumentType.greedyString())
                                        .executes(c -> resultado(c,
                                                com.dragonminez.champions.api.novidades.ChampionsNovidadesApi
                                                        .definirTrailer(StringArgumentType.getString(c, "json"), false),
                                                "trailer mudado (até o recarregar)")))))
                .then(Commands.m_82127_("auto")
                        .requires(s -> s.m_6761_(2))
                        .then(Commands.m_82129_("alvo", EntityArgument.m_91466_())
                                .executes(c -> {
                                    // Combines four API answers for one player: the count of new
                                    // cards, whether the wave was shown, the server-side busy
                                    // reason and whether the trailer was seen.
                                    ServerPlayer p = EntityArgument.m_91474_(c, "alvo");
                                    String uuid = p.m_20148_().toString();
                                    return ok(c, p.m_36316_().getName() + ": "
                                            + com.dragonminez.champions.api.novidades.ChampionsNovidadesApi.novos(uuid)
                                            + " cartão(ões) NOVO(s) · leva "
                                            + (com.dragonminez.champions.api.novidades.ChampionsNovidadesApi.apresentado(uuid)
                                            ? "já apresentada (ou nada novo)" : "AINDA NÃO apresentada")
                                            + " · servidor: " + vazioLivre(com.dragonminez.champions.api.novidades
                                            .ChampionsNovidadesApi.livre(uuid))
                                            + " · trailer " + (com.dragonminez.champions.api.novidades
                                            .ChampionsNovidadesApi.viuTrailer(uuid) ? "visto" : "NÃO visto"));
                                })))
                .then(Commands.m_82127_("estado")
                        .requires(s -> s.m_6761_(2))
                        .then(Commands.m_82129_("alvo", EntityArgument.m_91466_())
                                .executes(c -> {
                                    // Rebuilds the login decision with teste and doEsc false, so
                                    // "próximo login" shows the outcome for a plain login at this
                                    // moment.
                                    ServerPlayer p = EntityArgument.m_91474_(c, "alvo");
                                    NovidadesConfig c2 = cfg;
                                    long agora = System.currentTimeMillis();
                                    NsShowReal show = showReal();
                                    NovidadesServidor.Decisao d = deveTocar(c2, estado, p.m_20148_(), agora,
                                            false, false, NovidadesIds.ligadoNaJvm(), show);
                                    // The final-screen card is chosen with the same show state and
                                    // event opening that the trailer request would use.
                                    NovidadesShow.Escolha escolha = NovidadesShow.escolher(
                                            c2, agora, show, aberturaDoEvento(agora));
                                    // The countdown uses integer division, so 90,500 ms left
                                    // prints "contagem em 90 s"; a countdown at or before now is
                                    // not shown.
                                    return ok(c, p.m_36316_().getName() + ": "
                                            + (estado == null ? "sem estado" : estado.resumo(p.m_20148_()))
                                            + " · próximo login: " + d
                                            + (NovidadesRede.temCanal(p) ? "" : " (o cliente NÃO tem o canal: nada toca)")
                                            + " · cartão "
                                            + (escolha == null ? "nenhum"
                                            : escolha.cartao().id() + (escolha.contagem() > agora ? " (contagem em "
                                            + (escolha.contagem() - agora) / 1000 + " s)" : ""))
                                            + " · show de Natal: " + show.resumo());
                                })))
                .then(Commands.m_82127_("recarregar")
                        .requires(s -> s.m_6761_(2))
                        .executes(c -> ok(c, carregar()))));
    }

    private static int abrirAba(CommandContext<CommandSourceStack> c, String cartao)
            throws CommandSyntaxException {
        // Every check below must pass: tab on, tab channel registered, the player has the channel,
        // and the core knows a tab for this UUID.
        ServerPlayer autor = c.getSource().m_81375_();
        if (!NovidadesAbaServidor.abaLigada()) {
            return falha(c, "As Novidades estão desligadas neste servidor.");
        }
        if (!NovidadesRede.abaRegistrada() || !NovidadesRede.temCanal(autor)
                || !NovidadesAbaServidor.NUCLEO.temAba(autor.m_20148_())) {
            return falha(c, "O seu jogo não tem a aba Novidades (atualize o modpack).");
        }
        // abrir returns an empty string on success. "aba_desligada" maps to the "off" message, and
        // any other refusal to the update-your-modpack message.
        String recusado = NovidadesAbaServidor.NUCLEO.abrir(
                NovidadesAbaServidor.jogador(autor), cartao, true);
        return recusado.isEmpty() ? 1 : falha(c,
                recusado.equals("aba_desligada")
                        ? "As Novidades estão desligadas neste servidor."
                        : "O seu jogo não tem a aba Novidades (atualize o modpack).");
    }

    /** Lista os cartões da aba com validade, origem e quantos online ainda não leram. */
    private static int cartoes(CommandContext<CommandSourceStack> c) {
        NovidadesAbaServidor.Nucleo nucleo = NovidadesAbaServidor.NUCLEO;
        long agora = System.currentTimeMillis();
        // The list holds every card, including scheduled and expired ones; only the header counts
        // the valid ones.
        List<NovidadesCartoes.Cartao> lista = nucleo.cartoes();
        List<ServerPlayer> online = c.getSource().m_81377_().m_6846_().m_11314_();
        StringBuilder sb = new StringBuilder("aba " + (nucleo.aba() ? "ligada" : "DESLIGADA") + " · "
                + lista.size() + " cartão(ões), " + NovidadesCartoes.validos(lista, agora).size()
                + " válido(s) agora · " + nucleo.ouvintes() + " ouvinte(s) do Skript");
        for (NovidadesCartoes.Cartao k : lista) {
            int naoLido = 0;
            // Runs once per card for each online player, so the work grows with cards times
            // players. Invalid cards always count zero, and a player counts as "read" only when
            // estado exists and records it.
            for (ServerPlayer p : online) {
                if (k.valido(agora) && k.contaNaoLido(
                        estado != null && estado.lido(p.m_20148_(), k.id())))
                    naoLido++;
            }
            // Status is VÁLIDO when valid, else agendado if the start is still ahead, else
            // encerrado. A start of Long.MIN_VALUE prints "sempre" and an end of Long.MAX_VALUE
            // prints "sem fim"; other bounds print as UTC instants.
            sb.append("\n- ").append(k.id()).append(" [")
                    .append(nucleo.daApi(k.id()) ? "api" : "arquivo").append("] ")
                    .append(k.valido(agora) ? "VÁLIDO"
                            : (k.inicio() > agora ? "agendado" : "encerrado"))
                    .append(" (").append(k.inicio() == Long.MIN_VALUE ? "sempre"
                            : Instant.ofEpochMilli(k.inicio()).toString())
                    .append(" → ").append(k.fim() == Long.MAX_VALUE ? "sem fim"
                            : Instant.ofEpochMilli(k.fim()).toString())
                    .append(")").append(" · prioridade ").append(k.prioridade())
                    .append(k.fixado() ? " · fixado" : "")
                    .append(" · selo ").append(k.selo())
                    .append(" · não lido por ").append(naoLido).append(" de ").append(online.size())
                    .append(" online");
        }
        return ok(c, sb.toString());
    }

    /** Manda o pedido do trailer (o atual ou o {@code id} dado) aos alvos que têm o canal. */
    private static int tocar(CommandContext<CommandSourceStack> c, Collection<ServerPlayer> alvos,
                             String id) {
        // The request is built once and sent to every target. A null id uses the current trailer;
        // the chat line shows the given id after limpaId.
        String body = pedido(cfg, System.currentTimeMillis(), id);
        int tocou = 0;
        for (ServerPlayer p : alvos) {
            // Only sends that NovidadesRede.para reports as done are counted, which is how players
            // without the channel drop out of the total.
            if (NovidadesRede.para(p, new NovidadesS2C((byte) 1, body)))
                tocou++;
        }
        return ok(c, "trailer " + ((id == null ? cfg.trailer().id() : NovidadesConfig.limpaId(id))) + " pedido para "
                + tocou + " de " + alvos.size() + " jogador(es) (só quem tem o canal)");
    }

    /** Aplica uma chamada da API a cada alvo e relata no chat quantas deram certo (com o
     * último erro). */
    private static int porJogador(CommandContext<CommandSourceStack> c, String rotulo,
                                  Function<String, String> passe) throws CommandSyntaxException {
        // Example: three targets where two return "" and one returns "erro_a" prints "rótulo: 2 de
        // 3 (último erro: erro_a)". When several fail, only the last error is kept.
        int entraram = 0;
        int total = 0;
        String ultimoErro = "";
        for (ServerPlayer p : EntityArgument.m_91477_(c, "alvos")) {
            total++;
            String erro = passe.apply(p.m_20148_().toString());
            if (erro.isEmpty()) entraram++;
            else ultimoErro = erro;
        }
        return ok(c, rotulo + ": " + entraram + " de " + total
                + (ultimoErro.isEmpty() ? "" : " (último erro: " + ultimoErro + ")"));
    }

    /** Vazio é feito; o resto vira falha com o motivo. */
    private static int resultado(CommandContext<CommandSourceStack> c, String erro, String feito) {
        // An empty error means success. The confirmacao_necessaria code gets a hint to type the
        // confirmation word, and every other code is shown as it is.
        return erro.isEmpty() ? ok(c, feito)
                : falha(c, "[Novidades] " + erro + (erro.equals("confirmacao_necessaria")
                ? " (escreva: confirmo)" : ""));
    }

    private static String vazioLivre(String ocupado) {
        // Null and empty both mean free; anything else is shown inside "ocupado (...)".
        return ocupado == null || ocupado.isEmpty() ? "livre" : "ocupado (" + ocupado + ")";
    }

    private static int ok(CommandContext<CommandSourceStack> c, String msg) {
        // Every success message gets the "[Novidades] " prefix here; the 1 returned is the
        // command's success count.
        c.getSource().m_288197_(() -> Component.m_237113_("[Novidades] " + msg), true);
        return 1;
    }

    private static int falha(CommandContext<CommandSourceStack> c, String msg) {
        // Failures return 0 and carry no prefix of their own; resultado adds one when it calls
        // this.
        c.getSource().m_81352_(Component.m_237113_(msg));
        return 0;
    }

    /** A config atual. */
    public static NovidadesConfig config() {
        // Returns the current snapshot; it can be replaced at any time by carregar or
        // definirTrailer, so callers should read it once per operation.
        return cfg;
    }
}
