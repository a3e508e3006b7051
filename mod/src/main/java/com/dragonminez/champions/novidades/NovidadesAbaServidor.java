/*
 * Serves the Novidades card tab on the server. Cards come from the config file in the folder given
 * to carregar, and at run time they are overlaid by API-created cards (api), API edits of file
 * cards (editados) and switched-off ids (desligados). The static facade forwards every call to one
 * Nucleo, which also reacts to server ticks and logouts. A client first sends OLA to join comAba;
 * after that each card change is pushed to it as a LISTA, and its PEDIR, LIDO, ACAO, AUTO and
 * APRESENTADA requests are answered from the merged card list and from the per-account read and
 * shown records in NovidadesEstado. API writes change memory first and, with gravar, also rewrite
 * the file through a temporary copy.
 */
package com.dragonminez.champions.novidades;

import com.dragonminez.champions.api.novidades.ChampionsNovidadesApi;
import com.dragonminez.champions.novidades.rede.NovidadesCartaoC2S;
import com.dragonminez.champions.novidades.rede.NovidadesCartoesS2C;
import com.dragonminez.champions.novidades.rede.NovidadesRede;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A aba de cartões no servidor: lê os cartões do {@code novidades.json} (o mesmo arquivo do trailer),
 * junta os cartões da API, manda a lista a cada jogador no idioma dele ({@link NovidadesCartoesS2C}),
 * grava o que cada conta leu e a leva já apresentada no {@link NovidadesEstado}, decide se a aba abre
 * sozinha ao entrar e atende os pedidos do cliente ({@link NovidadesCartaoC2S}) e da
 * {@link ChampionsNovidadesApi}.
 *
 * <p>As escritas da API respondem "" no sucesso ou um código de erro. Com {@code gravar} a mudança
 * também vai para o arquivo; sem, vale até o próximo recarregar.</p>
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class NovidadesAbaServidor {

    private static final Logger LOG = LoggerFactory.getLogger("DMZ/Novidades");

    /** O núcleo único da aba. */
    public static final Nucleo NUCLEO = new Nucleo();

    private NovidadesAbaServidor() {}

    /** Para a aba: esquece ouvintes, cartões da API, pedidos e quem tem a aba. */
    public static void parar() {
        NUCLEO.parar();
    }

    /** Lê os cartões do arquivo em {@code pasta} e passa a usar {@code estado}; devolve o resumo. */
    public static String carregar(Path pasta, NovidadesEstado estado) {
        return NUCLEO.carregar(pasta, estado);
    }

    /** A aba está ligada (arquivo e JVM). */
    public static boolean abaLigada() {
        return NUCLEO.aba();
    }

    /** O jogador como a API o nomeia: o UUID em texto. */
    public static String jogador(ServerPlayer player) {
        // A null player gives an empty string, which uuid() then treats as no player.
        return player == null ? "" : player.m_20148_().toString();
    }

    /** Pedido do cliente (thread do servidor). */
    public static void recebeu(ServerPlayer player, NovidadesCartaoC2S msg) {
        // Any failure while handling a client request is logged and swallowed here instead of
        // being thrown back to the caller.
        try {
            NUCLEO.recebeu(player, msg);
        } catch (Throwable t) {
            LOG.warn("[Novidades] aba: pedido de {}: {}", player.m_36316_().getName(), t.toString());
        }
    }

    @SubscribeEvent
    public static void tique(TickEvent.ServerTickEvent evento) {
        // Forge fires the server tick event in a START and an END phase; only END is used, so the
        // Nucleo tick counter advances once per server tick.
        if (evento.phase != TickEvent.Phase.END) return;
        try {
            NUCLEO.tique(evento.getServer());
        } catch (Throwable t) {
            LOG.warn("[Novidades] aba: tique: {}", t.toString());
        }
    }

    @SubscribeEvent
    public static void saiu(PlayerEvent.PlayerLoggedOutEvent evento) {
        if (evento.getEntity() != null) NUCLEO.saiu(evento.getEntity().m_20148_());
    }

    /** O estado da aba; todas as chamadas rodam na thread do servidor. */
    public static final class Nucleo {

        /**
         * The word that reiniciarLevaDeTodos and resetarTrailerDeTodos require before they act on
         * every account.
         */
        private static final String CONFIRMA = "confirmo";

        /**
         * arquivo, pasta and estado are volatile because some readers use them without taking the
         * lock; those readers copy the field into a local once and then use only that copy.
         */
        private volatile NovidadesCartoes.Config arquivo = NovidadesCartoes.Config.vazia();
        private volatile Path pasta;
        private volatile NovidadesEstado estado;
        /** Cartões criados pela API, por id. */
        private final Map<String, NovidadesCartoes.Cartao> api = new LinkedHashMap<>();
        /** Cartões do arquivo editados pela API sem gravar. */
        private final Map<String, NovidadesCartoes.Cartao> editados = new LinkedHashMap<>();
        /** Cartões desligados pela API. */
        private final Set<String> desligados = new HashSet<>();
        /** Regras "ao entrar" postas pela API sem gravar; {@code null} = as do arquivo. */
        private NovidadesCartoes.AoEntrar aoEntrarApi;
        /** Quem mandou o aperto de mão da aba, com a versão. */
        private final Map<UUID, Integer> comAba = new ConcurrentHashMap<>();
        /** Abas pedidas para quando o jogador ficar livre, com o cartão. */
        private final Map<UUID, String> abrirLivre = new LinkedHashMap<>();
        /** Leva apresentada nesta sessão (repetição "login"). */
        private final Map<UUID, Set<String>> sessao = new HashMap<>();
        /** Ouvintes por chave "tipo|id". */
        private final Map<String, List<ChampionsNovidadesApi.Ouvinte>> ouvintes = new LinkedHashMap<>();
        /**
         * Server tick counter; tique uses it to do its work once every 20 ticks.
         */
        private int tiques;

        Nucleo() {}

        // ===================== carga =====================

        synchronized String carregar(Path pasta, NovidadesEstado estado) {
            // The folder and state are replaced before the read, so a later gravar writes into
            // this folder even if this read fails.
            this.pasta = pasta;
            this.estado = estado;
            List<String> avisos = new ArrayList<>();
            NovidadesCartoes.Config lida = null;
            try {
                Path arq = pasta.resolve(NovidadesIds.CONFIG);
                // A missing file leaves lida null, just like an unreadable one.
                if (Files.isRegularFile(arq)) {
                    lida = NovidadesCartoes.ler(Files.readString(arq, StandardCharsets.UTF_8), avisos);
                }
            } catch (Exception e) {
                avisos.add(e.toString());
            }
            // When the read fails, the cards already loaded stay in force, so a broken or missing
            // file does not empty the tab.
            if (lida != null) {
                arquivo = lida;
            } else {
                avisos.add("cartões ilegíveis: fica a aba anterior");
            }
            // A reload discards API edits, switch-offs and API on-entry rules, but keeps the
            // API-created cards in api and all registered listeners.
            editados.clear();
            desligados.clear();
            aoEntrarApi = null;
            for (String a : avisos) LOG.warn("[Novidades] aba: {}", a);
            // Example summary for a tab that is on, with 3 file cards, 2 API cards and 1 warning:
            // "aba ligada · 3 cartão(ões) no arquivo + 2 da API · 1 aviso(s)".
            return "aba " + (aba() ? "ligada" : "desligada") + " · " + arquivo.cartoes().size()
                    + " cartão(ões) no arquivo" + (api.isEmpty() ? "" : " + " + api.size() + " da API")
                    + (avisos.isEmpty() ? "" : " · " + avisos.size() + " aviso(s)");
        }

        void usarEstado(NovidadesEstado estado) {
            // Swaps the state only, without rereading cards or touching the overlays.
            this.estado = estado;
        }

        synchronized void parar() {
            // Clears every run-time overlay and record held in memory, while arquivo, pasta and
            // estado stay as they are.
            ouvintes.clear();
            api.clear();
            editados.clear();
            desligados.clear();
            abrirLivre.clear();
            sessao.clear();
            comAba.clear();
            aoEntrarApi = null;
        }

        void saiu(UUID id) {
            // comAba is a concurrent map, so it is updated outside the lock; the other maps need
            // the lock. With repetition "leva" the session set survives logout, and otherwise the
            // next login starts with an empty one.
            comAba.remove(id);
            synchronized (this) {
                abrirLivre.remove(id);
                if (!"leva".equals(aoEntrar().repeticao())) sessao.remove(id);
            }
        }

        // ===================== leitura =====================

        /** A config como veio do arquivo. */
        public NovidadesCartoes.Config config() {
            return arquivo;
        }

        /** A aba está ligada: o {@code aba} do arquivo e o canal na JVM. */
        public boolean aba() {
            // Both conditions must hold: the aba flag from the file and the channel being switched
            // on in this JVM.
            return arquivo.aba() && NovidadesIds.ligadoNaJvm();
        }

        /** Todos os cartões em vigor (arquivo com edições, mais API, menos os desligados), ordenados. */
        public synchronized List<NovidadesCartoes.Cartao> cartoes() {
            List<NovidadesCartoes.Cartao> base = new ArrayList<>();
            // Each file card is replaced by its API edit when one exists; the API cards are then
            // merged in through mesclar, switched-off ids are dropped, and the result is sorted.
            // This happens on every call.
            for (NovidadesCartoes.Cartao c : arquivo.cartoes()) base.add(editados.getOrDefault(c.id(), c));
            List<NovidadesCartoes.Cartao> todos = new ArrayList<>(NovidadesCartoes.mesclar(base, api.values()));
            todos.removeIf(c -> desligados.contains(c.id()));
            return NovidadesCartoes.ordenar(todos);
        }

        /** O cartão veio da API. */
        public synchronized boolean daApi(String id) {
            return id != null && api.containsKey(id);
        }

        /** Quantos ouvintes a API registrou. */
        public synchronized int ouvintes() {
            int n = 0;
            for (List<ChampionsNovidadesApi.Ouvinte> l : ouvintes.values()) n += l.size();
            return n;
        }

        /** As regras "ao entrar" em vigor. */
        public synchronized NovidadesCartoes.AoEntrar aoEntrar() {
            // API rules take precedence over the file's until the next carregar or parar clears
            // them.
            return aoEntrarApi != null ? aoEntrarApi : arquivo.aoEntrar();
        }

        public String aoEntrarJson() {
            return aoEntrar().json().toString();
        }

        /** O jogador mandou o aperto de mão da aba. */
        public boolean temAba(UUID id) {
            return id != null && comAba.containsKey(id);
        }

        private Map<String, Long> lidos(UUID id) {
            NovidadesEstado st = estado;
            // With no state an empty map is returned, as if the player had read nothing.
            return st == null ? Map.of() : st.lidos(id);
        }

        private Map<String, Long> ocultos(UUID id) {
            Map<String, Long> o = new HashMap<>();
            NovidadesEstado st = estado;
            // Ids to keep out of the new batch: with repetition "leva" the persisted shown ids and
            // their times, plus this session's shown ids at time 0.
            if ("leva".equals(aoEntrar().repeticao()) && st != null) o.putAll(st.apresentados(id));
            synchronized (this) {
                for (String s : sessao.getOrDefault(id, Set.of())) o.put(s, 0L);
            }
            return o;
        }

        public int naoLidas(String jogador) {
            UUID id = uuid(jogador);
            // -1 means the text resolved to no player UUID.
            if (id == null) return -1;
            return NovidadesCartoes.naoLidas(cartoes(), System.currentTimeMillis(), lidos(id));
        }

        /** Cartões novos para o jogador. */
        public int novos(String jogador) {
            UUID id = uuid(jogador);
            if (id == null) return -1;
            return NovidadesCartoes.novos(cartoes(), System.currentTimeMillis(), lidos(id));
        }

        /** A leva atual já foi apresentada (ou não há nada novo). */
        public boolean apresentado(String jogador) {
            UUID id = uuid(jogador);
            if (id == null) return false;
            // True when the batch of new cards that are neither read nor hidden is empty, so
            // "nothing new" and "already shown" give the same answer.
            return leva(id, System.currentTimeMillis()).isEmpty();
        }

        private List<String> leva(UUID id, long agora) {
            return NovidadesCartoes.levaNova(cartoes(), agora, lidos(id), ocultos(id));
        }

        /** "" se o jogador está livre; senão os motivos (pelas regras "ao entrar"), ou um erro. */
        public String livre(String jogador) {
            ServerPlayer p = online(jogador);
            if (p == null) return "jogador_offline";
            // Only the busy reasons that the current on-entry rules block are kept, joined with
            // commas, so a free player gets an empty string.
            return String.join(",", ocupados(p));
        }

        private List<String> ocupados(ServerPlayer p) {
            List<String> out = new ArrayList<>();
            NovidadesCartoes.AoEntrar ae = aoEntrar();
            for (String m : NovidadesServidor.ocupados(p)) if (ae.bloqueia(m)) out.add(m);
            return out;
        }

        public boolean viuTrailer(String jogador) {
            UUID id = uuid(jogador);
            NovidadesEstado st = estado;
            // False for an unknown player or when no state is loaded; the trailer id comes from
            // the current NovidadesServidor config.
            return id != null && st != null && st.viu(NovidadesServidor.config().trailer().id(), id);
        }

        /** O estado do jogador na aba, em JSON. */
        public String estado(String jogador) {
            UUID id = uuid(jogador);
            if (id == null) return "jogador_invalido";
            // Built by calling the single-value readers, each of which resolves the player again.
            // An offline player given by UUID still gets counts from the stored state.
            JsonObject o = new JsonObject();
            o.addProperty("online", online(jogador) != null);
            o.addProperty("aba", temAba(id));
            o.addProperty("naoLidas", naoLidas(jogador));
            o.addProperty("novos", novos(jogador));
            o.addProperty("apresentado", apresentado(jogador));
            o.addProperty("livre", livre(jogador));
            o.addProperty("viuTrailer", viuTrailer(jogador));
            return o.toString();
        }

        /** Os cartões em vigor, em JSON (id, origem, validade, prioridade, fixado, selo). */
        public String listar() {
            // One timestamp is used for every card, so validity is judged at the same instant for
            // the whole listing.
            long agora = System.currentTimeMillis();
            JsonArray arr = new JsonArray();
            for (NovidadesCartoes.Cartao c : cartoes()) {
                JsonObject o = new JsonObject();
                o.addProperty("id", c.id());
                o.addProperty("origem", daApi(c.id()) ? "api" : "arquivo");
                o.addProperty("valido", c.valido(agora));
                o.addProperty("prioridade", c.prioridade());
                o.addProperty("fixado", c.fixado());
                o.addProperty("selo", c.selo());
                arr.add(o);
            }
            return arr.toString();
        }

        /** O JSON do cartão, ou "". */
        public String obter(String id) {
            NovidadesCartoes.Cartao c = cartao(id);
            // Unknown ids, switched-off cards and cards without raw JSON all give an empty string.
            return c == null || c.bruto() == null ? "" : c.bruto().toString();
        }

        private NovidadesCartoes.Cartao cartao(String id) {
            if (id == null) return null;
            // Searches only the cards in force, so a switched-off card is not found here; qualquer
            // covers those.
            for (NovidadesCartoes.Cartao c : cartoes()) if (c.id().equals(id)) return c;
            return null;
        }

        /** Cartão em vigor ou desligado (para religar). */
        private synchronized NovidadesCartoes.Cartao qualquer(String id) {
            // Lookup order is API, then edit, then file, so an id present both in api and in the
            // file resolves to the API card.
            if (api.containsKey(id)) return api.get(id);
            if (editados.containsKey(id)) return editados.get(id);
            for (NovidadesCartoes.Cartao c : arquivo.cartoes()) if (c.id().equals(id)) return c;
            return null;
        }

        // ===================== escrita de cartões =====================

        public String adicionar(String json) {
            return adicionar(json, false);
        }

        public synchronized String adicionar(String json, boolean gravar) {
            // The card is parsed with the file's translations, and its id comes from the JSON
            // itself, so adding an id already in api replaces that card.
            JsonObject o = objeto(json);
            if (o == null) return "json_invalido";
            List<String> avisos = new ArrayList<>();
            NovidadesCartoes.Cartao c = NovidadesCartoes.lerCartao(o, arquivo.traducoes(), avisos);
            if (c == null) return "cartao_invalido" + (avisos.isEmpty() ? "" : ": " + avisos.get(0));
            // The limit applies only to new ids: with MAX_CARTOES cards in force a new card is
            // refused, but an existing API card can still be replaced.
            if (!api.containsKey(c.id()) && cartoes().size() >= NovidadesCartoes.MAX_CARTOES) return "limite_de_cartoes";
            api.put(c.id(), c);
            // Adding an id also switches it back on.
            desligados.remove(c.id());
            // The in-memory change stays even when writing the file fails; the write error is what
            // gets returned, and all tab clients get the new list in either case.
            String erro = gravar ? gravarCartao(c.id(), o) : "";
            empurrarTodos();
            return erro;
        }

        public String editar(String id, String json) {
            return editar(id, json, false);
        }

        public synchronized String editar(String id, String json, boolean gravar) {
            JsonObject patch = objeto(json);
            if (patch == null) return "json_invalido";
            NovidadesCartoes.Cartao atual = qualquer(id);
            if (atual == null) return "cartao_inexistente";
            // The patch's top-level keys overwrite those of a deep copy of the card's raw JSON, so
            // the stored card is not touched if parsing fails. qualquer lets switched-off cards be
            // edited as well.
            JsonObject novo = atual.bruto() == null ? new JsonObject() : atual.bruto().deepCopy();
            for (Map.Entry<String, JsonElement> e : patch.entrySet()) novo.add(e.getKey(), e.getValue());
            // The id cannot be changed by an edit.
            novo.addProperty("id", atual.id());
            List<String> avisos = new ArrayList<>();
            NovidadesCartoes.Cartao c = NovidadesCartoes.lerCartao(novo, arquivo.traducoes(), avisos);
            if (c == null) return "cartao_invalido" + (avisos.isEmpty() ? "" : ": " + avisos.get(0));
            // API cards are edited in place; file cards get an overlay in editados, which the next
            // carregar discards.
            if (api.containsKey(id)) api.put(id, c);
            else editados.put(id, c);
            String erro = gravar ? gravarCartao(id, novo) : "";
            empurrarTodos();
            return erro;
        }

        public String remover(String id) {
            return remover(id, false);
        }

        public synchronized String remover(String id, boolean gravar) {
            // An API card is deleted outright. A file card cannot leave memory this way, so it is
            // switched off and its edit is dropped; with gravar it is also taken out of the file.
            boolean daApi = api.remove(id) != null;
            boolean doArquivo = false;
            for (NovidadesCartoes.Cartao c : arquivo.cartoes()) if (c.id().equals(id)) doArquivo = true;
            if (!daApi && !doArquivo) return "cartao_inexistente";
            if (doArquivo) desligados.add(id);
            editados.remove(id);
            String erro = gravar ? gravarCartao(id, null) : "";
            empurrarTodos();
            return erro;
        }

        public synchronized String ligar(String id, boolean ligado, boolean gravar) {
            NovidadesCartoes.Cartao c = qualquer(id);
            if (c == null) return "cartao_inexistente";
            if (ligado) desligados.remove(id);
            else desligados.add(id);
            String erro = "";
            // With gravar, switching on writes the card's raw JSON back into the file, while
            // switching off, or a card without raw JSON, takes the card out of the file.
            if (gravar) erro = gravarCartao(id, ligado && c.bruto() != null ? c.bruto() : null);
            empurrarTodos();
            return erro;
        }

        public String fixar(String id, boolean fixado, boolean gravar) {
            // fixar, prioridade, validade and contagem each build a one-key patch and go through
            // editar, so they share its checks and its gravar behaviour.
            JsonObject p = new JsonObject();
            p.addProperty("fixado", fixado);
            return editar(id, p.toString(), gravar);
        }

        public String prioridade(String id, int prioridade, boolean gravar) {
            JsonObject p = new JsonObject();
            p.addProperty("prioridade", prioridade);
            return editar(id, p.toString(), gravar);
        }

        public String validade(String id, String inicioIso, String fimIso, boolean gravar) {
            JsonObject p = new JsonObject();
            // Null values are sent as empty strings, not left out of the patch.
            p.addProperty("inicio", inicioIso == null ? "" : inicioIso);
            p.addProperty("fim", fimIso == null ? "" : fimIso);
            return editar(id, p.toString(), gravar);
        }

        public String contagem(String id, String contagem, boolean gravar) {
            JsonObject p = new JsonObject();
            p.addProperty("contagem", contagem == null ? "" : contagem);
            return editar(id, p.toString(), gravar);
        }

        /** Troca o selo ("auto", "sempre", "nunca") do cartão, até o recarregar. */
        public String forcarSelo(String id, String selo) {
            if (selo == null || !NovidadesCartoes.SELOS.contains(selo)) return "valor_invalido";
            JsonObject p = new JsonObject();
            p.addProperty("selo", selo);
            // Always changes memory only, because gravar is fixed to false.
            return editar(id, p.toString(), false);
        }

        /** Grava (ou tira, com {@code cartao} nulo) o cartão no arquivo. */
        private String gravarCartao(String id, JsonObject cartao) {
            return gravarArquivo(existente -> NovidadesCartoes.arquivoComCartao(existente, id, cartao));
        }

        private String gravarArquivo(java.util.function.UnaryOperator<String> mudar) {
            // Before the first carregar there is no folder, so nothing can be written.
            Path p = pasta;
            if (p == null) return "sem_arquivo";
            try {
                Path arq = p.resolve(NovidadesIds.CONFIG);
                // Reads the current file, or "{}" if there is none, and lets mudar rewrite the
                // text. A null result means the existing text could not be used, and nothing is
                // written.
                String existente = Files.isRegularFile(arq) ? Files.readString(arq, StandardCharsets.UTF_8) : "{}";
                String novo = mudar.apply(existente);
                if (novo == null) return "arquivo_ilegivel";
                Path tmp = p.resolve(NovidadesIds.CONFIG + ".tmp");
                // The new text goes to a .tmp file beside the config and is then moved over it, so
                // a failed write leaves the old file in place.
                Files.writeString(tmp, novo, StandardCharsets.UTF_8);
                Files.move(tmp, arq, StandardCopyOption.REPLACE_EXISTING);
                return "";
            } catch (Exception e) {
                LOG.warn("[Novidades] aba: gravar: {}", e.toString());
                return "erro_ao_gravar";
            }
        }

        // ===================== regras =====================

        public synchronized String definirAoEntrar(String json, boolean gravar) {
            JsonElement el;
            try {
                el = JsonParser.parseString(json == null ? "" : json);
            } catch (RuntimeException e) {
                return "json_invalido";
            }
            List<String> avisos = new ArrayList<>();
            // The JSON is merged onto the rules in force, not onto the file's rules alone, so
            // successive calls build on each other.
            NovidadesCartoes.AoEntrar novo = NovidadesCartoes.AoEntrar.mesclar(aoEntrar(), el, avisos);
            if (novo == null) return "valor_invalido";
            aoEntrarApi = novo;
            String erro = gravar ? gravarArquivo(ex -> NovidadesCartoes.arquivoComAoEntrar(ex, novo)) : "";
            // The new rules go to every player who sent the handshake, even when the tab is off.
            regrasParaTodos();
            return erro;
        }

        private void regrasParaTodos() {
            MinecraftServer s = ServerLifecycleHooks.getCurrentServer();
            if (s == null) return;
            String regras = aoEntrarJson();
            for (ServerPlayer p : s.m_6846_().m_11314_()) {
                if (temAba(p.m_20148_())) {
                    NovidadesRede.para(p, new NovidadesCartoesS2C(NovidadesCartoesS2C.REGRAS, naoLidasDe(p), regras));
                }
            }
        }

        // ===================== leitura e leva =====================

        public String marcarVisto(String id, String jogador) {
            UUID u = uuid(jogador);
            if (u == null) return "jogador_invalido";
            // Only cards in force can be marked. The count is resent only when marcarLido reports
            // a change, and only to an online player.
            if (cartao(id) == null) return "cartao_inexistente";
            NovidadesEstado st = estado;
            if (st == null) return "sem_estado";
            if (st.marcarLido(u, id, System.currentTimeMillis())) {
                ServerPlayer p = online(jogador);
                if (p != null) contagem(p);
            }
            return "";
        }

        public String reiniciarLeva(String jogador) {
            UUID u = uuid(jogador);
            if (u == null) return "jogador_invalido";
            NovidadesEstado st = estado;
            // Clears both the persisted shown batch and this session's record, so the next AUTO
            // can offer the batch again.
            if (st != null) st.limparApresentados(u);
            synchronized (this) {
                sessao.remove(u);
            }
            return "";
        }

        public String reiniciarLevaDeTodos(String confirmacao) {
            // Needs the exact word "confirmo"; anything else, null included, changes nothing.
            if (!CONFIRMA.equals(confirmacao)) return "confirmacao_necessaria";
            NovidadesEstado st = estado;
            if (st != null) st.limparApresentadosTodos();
            synchronized (this) {
                sessao.clear();
            }
            return "";
        }

        public String resetarTrailer(String jogador) {
            UUID u = uuid(jogador);
            if (u == null) return "jogador_invalido";
            NovidadesEstado st = estado;
            if (st == null) return "sem_estado";
            st.resetar(u);
            return "";
        }

        public String resetarTrailerDeTodos(String confirmacao) {
            if (!CONFIRMA.equals(confirmacao)) return "confirmacao_necessaria";
            NovidadesEstado st = estado;
            if (st == null) return "sem_estado";
            st.resetarTrailerTodos(NovidadesServidor.config().trailer().id());
            return "";
        }

        // ===================== abrir, fechar, trailer =====================

        /** Abre a aba para o jogador no cartão {@code cartao} (vazio = o primeiro). */
        public String abrir(String jogador, String cartao, boolean doComando) {
            // Checks run in this order: tab on, player online, handshake received. A false return
            // from NovidadesRede.para is also reported as "sem_aba".
            if (!aba()) return "aba_desligada";
            ServerPlayer p = online(jogador);
            if (p == null) return "jogador_offline";
            if (!temAba(p.m_20148_())) return "sem_aba";
            String sel = cartao == null ? "" : cartao;
            if (!NovidadesRede.para(p, new NovidadesCartoesS2C(NovidadesCartoesS2C.ABRIR, naoLidasDe(p), json(p, sel)))) {
                return "sem_aba";
            }
            // Listeners fire only after a successful send. An empty selection is reported to them
            // as the id "*", and the event name tells command from API.
            disparar("abrir", sel.isEmpty() ? "*" : sel, doComando ? "comando" : "api", p, sel);
            return "";
        }

        public String abrirPara(String id, String jogador) {
            return abrir(jogador, id, false);
        }

        public synchronized String abrirQuandoLivre(String jogador, String cartao) {
            UUID u = uuid(jogador);
            if (u == null) return "jogador_invalido";
            if (!aba()) return "aba_desligada";
            // The request is stored even for an offline player given by UUID, and a later request
            // for the same player replaces the earlier one; tique carries it out.
            abrirLivre.put(u, cartao == null ? "" : cartao);
            return "";
        }

        public String fechar(String jogador) {
            ServerPlayer p = online(jogador);
            if (p == null) return "jogador_offline";
            synchronized (this) {
                // Also cancels any pending open-when-free request, so tique does not reopen the
                // tab afterwards.
                abrirLivre.remove(p.m_20148_());
            }
            return NovidadesRede.para(p, new NovidadesCartoesS2C(NovidadesCartoesS2C.FECHAR, naoLidasDe(p), ""))
                    ? "" : "sem_aba";
        }

        public String oferecerTrailer(String jogador) {
            ServerPlayer p = online(jogador);
            if (p == null) return "jogador_offline";
            return NovidadesServidor.pedirTrailer(p, (byte) 0) ? "" : "sem_canal";
        }

        /** Toca o trailer: {@code modo} "agora" toca já; outro valor, quando o jogador ficar livre. */
        public String tocarTrailer(String jogador, String modo) {
            ServerPlayer p = online(jogador);
            if (p == null) return "jogador_offline";
            return NovidadesServidor.pedirTrailer(p, "agora".equals(modo) ? (byte) 1 : (byte) 0) ? "" : "sem_canal";
        }

        /** Um evento do trailer do jogador (comecou, terminou, pulado) para os ouvintes. */
        public void trailerEvento(String jogador, String trailer, String tipo) {
            // For an offline player online() gives null, and disparar then reports the given
            // jogador text as who.
            disparar("trailer", trailer, tipo, online(jogador), jogador);
        }

        // ===================== ouvintes =====================

        public String aoAbrir(String id, ChampionsNovidadesApi.Ouvinte ouvinte) {
            return ouvir("abrir", id, ouvinte);
        }

        public String aoAcao(String id, ChampionsNovidadesApi.Ouvinte ouvinte) {
            return ouvir("acao", id, ouvinte);
        }

        public String aoTrailer(String id, ChampionsNovidadesApi.Ouvinte ouvinte) {
            return ouvir("trailer", id, ouvinte);
        }

        private synchronized String ouvir(String tipo, String id, ChampionsNovidadesApi.Ouvinte ouvinte) {
            // Keys are "tipo|id", and the id "*" hears every id of that type. The same listener
            // can be registered twice, and it then runs twice.
            if (ouvinte == null || id == null || id.isBlank()) return "valor_invalido";
            ouvintes.computeIfAbsent(tipo + "|" + id, k -> new ArrayList<>()).add(ouvinte);
            return "";
        }

        /** Tira os ouvintes do id (de todos os tipos). */
        public synchronized boolean parar(String id) {
            boolean tirou = false;
            for (String tipo : List.of("abrir", "acao", "trailer")) {
                // Goes through the three types that ouvir uses and reports whether any key was
                // removed.
                tirou |= ouvintes.remove(tipo + "|" + id) != null;
            }
            return tirou;
        }

        public synchronized int pararTodos() {
            int n = ouvintes();
            ouvintes.clear();
            return n;
        }

        private void disparar(String tipo, String id, String evento, ServerPlayer p, String dados) {
            // Listeners are copied under the lock and called outside it, so a listener can add or
            // remove listeners without changing the list being iterated.
            List<ChampionsNovidadesApi.Ouvinte> alvo = new ArrayList<>();
            synchronized (this) {
                alvo.addAll(ouvintes.getOrDefault(tipo + "|" + id, List.of()));
                // A concrete id reaches both its own listeners and the "*" listeners of that type;
                // the "*" id is looked up only once.
                if (!"*".equals(id)) alvo.addAll(ouvintes.getOrDefault(tipo + "|*", List.of()));
            }
            // who is the player's UUID text; with no player, the dados text is used in its place.
            String quem = p == null ? (dados == null ? "" : dados) : p.m_20148_().toString();
            for (ChampionsNovidadesApi.Ouvinte o : alvo) {
                try {
                    // One listener throwing is logged and does not stop the others.
                    o.novidade(id, evento, quem, dados == null ? "" : dados);
                } catch (Throwable t) {
                    LOG.warn("[Novidades] aba: ouvinte {} de {}: {}", tipo, id, t.toString());
                }
            }
        }

        // ===================== envio =====================

        private String json(ServerPlayer p, String selecionar) {
            // The card JSON is built for each player from their client language and read times,
            // and from whether their connection has the channel for trailers; it is capped at
            // MAX_JSON.
            String lingua = p.getLanguage();
            boolean trailers = NovidadesRede.temCanal(p);
            return NovidadesCartoes.json(arquivo, cartoes(), System.currentTimeMillis(), lingua,
                    lidos(p.m_20148_()), selecionar, NovidadesCartoesS2C.MAX_JSON, trailers);
        }

        private int naoLidasDe(ServerPlayer p) {
            return NovidadesCartoes.naoLidas(cartoes(), System.currentTimeMillis(), lidos(p.m_20148_()));
        }

        private void lista(ServerPlayer p) {
            NovidadesRede.para(p, new NovidadesCartoesS2C(NovidadesCartoesS2C.LISTA, naoLidasDe(p), json(p, "")));
        }

        private void contagem(ServerPlayer p) {
            NovidadesRede.para(p, new NovidadesCartoesS2C(NovidadesCartoesS2C.CONTAGEM, naoLidasDe(p), ""));
        }

        /** Reenvia a lista a todos que têm a aba. */
        public void empurrarTodos() {
            MinecraftServer s = ServerLifecycleHooks.getCurrentServer();
            if (s == null) return;
            // Only players who sent the handshake get the list; the others are skipped.
            for (ServerPlayer p : s.m_6846_().m_11314_()) {
                if (temAba(p.m_20148_())) lista(p);
            }
        }

        // ===================== pedidos do cliente =====================

        void recebeu(ServerPlayer p, NovidadesCartaoC2S msg) {
            if (p == null || msg == null) return;
            UUID u = p.m_20148_();
            long agora = System.currentTimeMillis();
            switch (msg.acao()) {
                case NovidadesCartaoC2S.OLA -> {
                    // The handshake stores the client's version, carried in indice. The rules are
                    // sent even when the tab is off, but the list only when it is on.
                    comAba.put(u, (int) msg.indice());
                    NovidadesRede.para(p, new NovidadesCartoesS2C(NovidadesCartoesS2C.REGRAS, naoLidasDe(p), aoEntrarJson()));
                    if (aba()) lista(p);
                }
                case NovidadesCartaoC2S.PEDIR -> {
                    if (aba()) lista(p);
                }
                case NovidadesCartaoC2S.LIDO -> {
                    NovidadesEstado st = estado;
                    // Unknown or switched-off cards are ignored, and the count is resent only when
                    // marcarLido reports a change.
                    if (st != null && cartao(msg.cartao()) != null && st.marcarLido(u, msg.cartao(), agora)) {
                        contagem(p);
                    }
                }
                case NovidadesCartaoC2S.ACAO -> acao(p, msg.cartao(), msg.indice());
                case NovidadesCartaoC2S.AUTO -> auto(p, agora);
                case NovidadesCartaoC2S.APRESENTADA -> {
                    // The batch is recomputed on the server, not taken from the client. Without
                    // repetition "leva" it is recorded only in sessao, which saiu clears at
                    // logout.
                    List<String> leva = leva(u, agora);
                    NovidadesEstado st = estado;
                    if ("leva".equals(aoEntrar().repeticao()) && st != null) st.marcarApresentados(u, leva, agora);
                    synchronized (this) {
                        sessao.computeIfAbsent(u, k -> new HashSet<>()).addAll(leva);
                    }
                    disparar("abrir", msg.cartao().isEmpty() ? "*" : msg.cartao(), "auto", p, msg.cartao());
                }
                default -> {
                }
            }
        }

        /** Botão de ação "servidor" do cartão: os ouvintes recebem o valor da ação. */
        private void acao(ServerPlayer p, String id, int indice) {
            NovidadesCartoes.Cartao c = cartao(id);
            if (c == null) return;
            // indice counts only the actions visible for this player's channel state, so 1 means
            // the second visible action. Out-of-range indexes and actions whose type is not
            // "servidor" are ignored.
            List<NovidadesCartoes.Acao> acoes = NovidadesCartoes.acoesVisiveis(c, NovidadesRede.temCanal(p));
            if (indice < 0 || indice >= acoes.size()) return;
            NovidadesCartoes.Acao a = acoes.get(indice);
            if (!"servidor".equals(a.tipo())) return;
            disparar("acao", c.id(), "servidor", p, a.valor());
        }

        /** O cliente pergunta se a aba abre sozinha agora: AUTO com a lista, AUTO_NADA ou AUTO_ESPERA. */
        private void auto(ServerPlayer p, long agora) {
            NovidadesCartoes.AoEntrar ae = aoEntrar();
            // Decision order: tab or rules off gives AUTO_NADA, an empty batch gives AUTO_NADA, a
            // busy player gives AUTO_ESPERA, and otherwise AUTO sends the list with the first card
            // of the batch selected.
            if (!aba() || !ae.ligado()) {
                NovidadesRede.para(p, new NovidadesCartoesS2C(NovidadesCartoesS2C.AUTO_NADA, naoLidasDe(p), ""));
                return;
            }
            List<String> leva = leva(p.m_20148_(), agora);
            if (leva.isEmpty()) {
                NovidadesRede.para(p, new NovidadesCartoesS2C(NovidadesCartoesS2C.AUTO_NADA, naoLidasDe(p), ""));
                return;
            }
            if (!ocupados(p).isEmpty()) {
                NovidadesRede.para(p, new NovidadesCartoesS2C(NovidadesCartoesS2C.AUTO_ESPERA, naoLidasDe(p), ""));
                return;
            }
            NovidadesRede.para(p, new NovidadesCartoesS2C(NovidadesCartoesS2C.AUTO, naoLidasDe(p), json(p, leva.get(0))));
        }

        /** A cada segundo: abre as abas pedidas para quem ficou livre. */
        void tique(MinecraftServer server) {
            // At 20 server ticks per second, the work below runs about once a second.
            if (server == null || ++tiques % 20 != 0) return;
            Map<UUID, String> pedidos;
            synchronized (this) {
                if (abrirLivre.isEmpty()) return;
                // The map is copied so that abrir, which takes the lock itself and sends packets,
                // runs outside it.
                pedidos = new LinkedHashMap<>(abrirLivre);
            }
            for (Map.Entry<UUID, String> e : pedidos.entrySet()) {
                ServerPlayer p = server.m_6846_().m_11259_(e.getKey());
                // Offline or busy players keep their request for a later pass.
                if (p == null || !ocupados(p).isEmpty()) continue;
                String r = abrir(p.m_20148_().toString(), e.getValue(), false);
                synchronized (this) {
                    // Opened, or impossible for this player: either way the request is done.
                    abrirLivre.remove(e.getKey());
                }
                if (!r.isEmpty()) LOG.debug("[Novidades] aba livre para {}: {}", p.m_36316_().getName(), r);
            }
        }

        // ===================== jogadores =====================

        private static UUID uuid(String jogador) {
            // Accepts UUID text. Other text goes to the server's player list lookup, and the found
            // player's UUID is used; blank input or no match gives null.
            if (jogador == null || jogador.isBlank()) return null;
            try {
                return UUID.fromString(jogador.trim());
            } catch (IllegalArgumentException e) {
                MinecraftServer s = ServerLifecycleHooks.getCurrentServer();
                ServerPlayer p = s == null ? null : s.m_6846_().m_11255_(jogador.trim());
                return p == null ? null : p.m_20148_();
            }
        }

        private static ServerPlayer online(String jogador) {
            UUID u = uuid(jogador);
            MinecraftServer s = ServerLifecycleHooks.getCurrentServer();
            // Null when the text resolves to no UUID, when no server is running, or when the
            // player list has no player with that UUID.
            return u == null || s == null ? null : s.m_6846_().m_11259_(u);
        }

        private static JsonObject objeto(String json) {
            try {
                // Only a JSON object counts; arrays, primitives, malformed text and null all give
                // null.
                JsonElement el = JsonParser.parseString(json == null ? "" : json);
                return el instanceof JsonObject o ? o : null;
            } catch (RuntimeException e) {
                return null;
            }
        }
    }
}
