package com.dragonminez.champions.novidades.cliente;

import com.dragonminez.champions.client.ChampionsCinematicClientState;
import com.dragonminez.champions.entrada.client.EntradaClient;
import com.dragonminez.champions.fight.client.EmLuta;
import com.dragonminez.champions.novidades.NovidadesIds;
import com.dragonminez.champions.novidades.rede.NovidadesC2S;
import com.dragonminez.champions.novidades.rede.NovidadesRede;
import com.dragonminez.champions.novidades.rede.NovidadesS2C;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.sound.PlayStreamingSourceEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lado CLIENTE das novidades: recebe os pedidos de trailer do servidor, guarda o trailer novo para tocar antes da
 * tela de seleção, toca na hora os pedidos "mostrar" e avisa o servidor do que foi visto. Tudo protegido: pedido
 * ruim nunca derruba o login.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class NovidadesCliente {

    private static final Logger LOG = LoggerFactory.getLogger("DMZ/Novidades");

    /** Heap LIVRE mínimo para o trailer tocar sozinho agora. */
    public static final long HEAP_LIVRE_MIN = 64L << 20;
    /** Heap MÁXIMO mínimo para o trailer tocar sozinho. */
    public static final long HEAP_MAX_MIN = 1024L << 20;

    /** Mapa multilíngue. Lê no idioma do cliente com fallback. */
    public record Texto(Map<String, String> porLingua) {
        /**
         * Lookup order is exact lowercased tag, then any key with the same two-letter prefix, then
         * en_us, then pt_br, then any value. Keys built by mapa are lowercased, so matching
         * ignores case.
         */
        public String em(String idioma) {
            if (porLingua == null || porLingua.isEmpty()) return "";
            String alvo = idioma == null ? "" : idioma.toLowerCase(Locale.ROOT);
            String s = porLingua.get(alvo);
            if (s == null && alvo.length() >= 2) {
                // pt_br -> qualquer pt
                for (Map.Entry<String, String> e : porLingua.entrySet()) {
                    // The map comes from Map.copyOf, so with several keys sharing a prefix the one
                    // chosen depends on iteration order.
                    if (e.getKey().startsWith(alvo.substring(0, 2))) { s = e.getValue(); break; }
                }
            }
            if (s == null) s = porLingua.get("en_us");
            if (s == null) s = porLingua.get("pt_br");
            // Reached only with a non-empty map, so next() has an element.
            if (s == null) s = porLingua.values().iterator().next();
            return s == null ? "" : s;
        }
    }

    /** Placa final do trailer. */
    public record Cartao(Texto tag, Texto titulo, List<Texto> linhas,
                         long contagemMs, String imagem) {}

    public record Pedido(byte modo, String id, String video, String som, Cartao cartao) {}

    private static volatile Pedido pendenteSelecao;
    /** Ids que este JOGO já resolveu (visto OU recusado/fechado). */
    private static final Set<String> resolvidos = ConcurrentHashMap.newKeySet();

    /** Conteúdo padrão de novidades-cliente.json. */
    static final String OPCAO_PADRAO = "{\n"
            + "  \"_leia\": \"DMZ Champions: as novidades. trailerAutomatico=false = o trailer "
            + "nao toca sozinho (da para rever pelo ESC). abrirNovidades=false = a aba "
            + "Novidades nao abre sozinha ao entrar (tambem no menu X).\",\n"
            + "  \"trailerAutomatico\": true,\n"
            + "  \"abrirNovidades\": true\n"
            + "}\n";
    /**
     * null means the file has not been read yet.
     */
    private static volatile Boolean opcaoAutomatico;
    /** {@code abrirNovidades}: a aba Novidades abre sozinha ao entrar. */
    private static volatile Boolean opcaoAbrir;

    private NovidadesCliente() {}

    /** Trata um pedido do servidor conforme o modo. */
    public static void receber(NovidadesS2C msg) {
        try {
            // Modes 3 and 4 carry no catalogue, so nothing is parsed for them.
            if (msg == null || !NovidadesIds.ligadoNaJvm()) return;
            // respostas sem catálogo: só repassa o modo
            if (msg.modo() == 3 || msg.modo() == 4) {
                AoEntrarCliente.respostaTrailer(msg.modo(), null);
                return;
            }
            Pedido p = ler(msg.modo(), msg.json());
            // Mode 2 must always be answered. An unreadable request is answered as mode 3.
            if (msg.modo() == 2) {
                // pergunta viva: SEMPRE responde; pedido ilegível responde como modo 3
                if (p != null) AoEntrarCliente.respostaTrailer(msg.modo(), p);
                else AoEntrarCliente.respostaTrailer((byte) 3, null);
                return;
            }
            if (p == null) return;
            if (msg.modo() == 0) {
                // Only one slot exists, so a newer mode 0 request replaces an older pending one.
                // Ids already resolved, or arriving while a trailer is open, are dropped.
                if (!resolvidos.contains(p.id()) && !TrailerTela.aberta()) pendenteSelecao = p;
            } else if (msg.modo() == 1) {
                tocarAgora(p);
            }
        } catch (Throwable t) {
            LOG.warn("[Novidades] pedido do servidor ignorado: {}", t.toString());
        }
    }

    /**
     * Returns null when id or video is missing or empty, or when the JSON is malformed or not an
     * object.
     */
    static Pedido ler(byte modo, String jsonBruto) {
        try {
            JsonObject o = JsonParser.parseString(jsonBruto == null ? "{}" : jsonBruto).getAsJsonObject();
            String id = texto(o, "id", "");
            String video = texto(o, "video", "");
            String som = texto(o, "som", "");
            if (id.isEmpty() || video.isEmpty()) return null;
            Cartao cartao = null;
            if (o.get("final") instanceof JsonObject fim) {
                List<Texto> linhas = new ArrayList<>();
                if (fim.get("linhas") instanceof JsonArray arr) {
                    for (JsonElement el : arr) {
                        Texto l = mapa(el);
                        // Entries that are not language maps are skipped without using one of the
                        // three slots. Extra valid lines are dropped.
                        if (l != null && linhas.size() < 3) linhas.add(l);   // no máximo 3 linhas
                    }
                }
                // A missing or non-numeric count becomes 0.
                long contagem = fim.get("contagem") instanceof JsonPrimitive p && p.isNumber()
                        ? p.getAsLong() : 0L;
                cartao = new Cartao(mapa(fim.get("tag")), mapa(fim.get("titulo")),
                        List.copyOf(linhas), contagem, texto(fim, "imagem", ""));
            }
            return new Pedido(modo, id, video, som, cartao);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static Texto mapa(JsonElement el) {
        if (el instanceof JsonObject m) {
            LinkedHashMap<String, String> porLingua = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> e : m.entrySet()) {
                if (e.getValue() instanceof JsonPrimitive p && p.isString()) {
                    String s = p.getAsString();
                    // Keys are lowercased so that Texto.em finds them with a lowercased language
                    // tag.
                    porLingua.put(e.getKey().toLowerCase(Locale.ROOT),
                            s.length() > 160 ? s.substring(0, 160) : s);   // corta em 160 caracteres
                }
            }
            // An object with no string values yields null, so a Texto built here never holds an
            // empty map.
            return porLingua.isEmpty() ? null : new Texto(Map.copyOf(porLingua));
        }
        return null;
    }

    private static String texto(JsonObject o, String chave, String padrao) {
        return o.get(chave) instanceof JsonPrimitive p && p.isString() ? p.getAsString() : padrao;
    }

    /** O recibo "visto" vai ao servidor. */
    static void avisarVisto(String id) {
        try {
            // With no connection nothing is sent, and the receipt is not retried.
            ClientPacketListener conexao = Minecraft.m_91087_().m_91403_();
            if (conexao != null) {
                NovidadesRede.paraServidor(new NovidadesC2S((byte) 0, id), conexao.m_104910_());
            }
        } catch (Throwable t) {
            LOG.warn("[Novidades] n\u00e3o avisei o servidor: {}", t.toString());
        }
    }

    /**
     * Motivo para o trailer NÃO tocar sozinho, ou {@code null} se pode tocar: a opção do jogador desligou, ou a
     * máquina não aguenta.
     */
    public static String motivoParaNaoTocar(boolean automatico, boolean pcFraco,
                                            long heapLivre, long heapMax, int nucleos) {
        // The first matching reason wins, so the order decides which reason callers see. A
        // heapLivre of exactly 64 MiB passes.
        if (!automatico) return "opcao-do-jogador";
        if (pcFraco) return "pc-fraco";
        if (heapMax > 0 && heapMax < HEAP_MAX_MIN) return "heap-pequeno";
        if (heapLivre < HEAP_LIVRE_MIN) return "pouca-memoria";
        if (nucleos < 2) return "um-nucleo";
        return null;   // pode tocar
    }

    /** Lê {@code trailerAutomatico}: falso SÓ se escrito {@code false}. */
    static boolean lerOpcao(String json) {
        try {
            JsonObject o = JsonParser.parseString(json == null ? "" : json).getAsJsonObject();
            // Only a JSON boolean false disables the option. The string "false", a missing key or
            // non-object input all leave it on.
            return !(o.get("trailerAutomatico") instanceof JsonPrimitive p && p.isBoolean() && !p.getAsBoolean());
        } catch (RuntimeException e) {
            return true;   // ilegível = ligado
        }
    }

    /**
     * The first result is cached for the whole session, including the fallback after a read error.
     * A missing file is created with the defaults.
     */
    static boolean opcaoAutomatico() {
        Boolean memo = opcaoAutomatico;
        if (memo != null) return memo;
        boolean automatico = true;
        try {
            Path arquivo = FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve("novidades-cliente.json");
            if (Files.isRegularFile(arquivo)) {
                automatico = lerOpcao(Files.readString(arquivo, StandardCharsets.UTF_8));
            } else {
                Files.createDirectories(arquivo.getParent());
                Files.writeString(arquivo, OPCAO_PADRAO, StandardCharsets.UTF_8);
            }
        } catch (Throwable t) {
            LOG.info("[Novidades] op\u00e7\u00e3o do cliente ileg\u00edvel ({}): autom\u00e1tico ligado", t.toString());
        }
        opcaoAutomatico = automatico;
        return automatico;
    }

    /**
     * Se há trailer pendente, tenta tocá-lo antes da tela de seleção; ao fim roda {@code aCenaOriginal}.
     * Retorna {@code true} se o trailer abriu. Pouca memória agora adia o trailer; os outros motivos o dispensam.
     */
    public static boolean tocarAntesDaSelecao(Runnable aCenaOriginal, boolean naEntrada, boolean menuAbrindo) {
        Pedido p = pendenteSelecao;
        // Cleared before any check, so every early return below discards the pending trailer.
        pendenteSelecao = null;   // é UMA chance: toque ou descarte
        if (p == null || aCenaOriginal == null || resolvidos.contains(p.id())) return false;
        try {
            if (menuAbrindo || !NovidadesIds.ligadoNaJvm()) return false;
            if (AoEntrarCliente.trailerResolvido()) return false;
            // marca cedo: qualquer desistência abaixo não volta a perguntar neste jogo
            resolvidos.add(p.id());
            String motivo = motivoAgora();
            if (motivo != null) {
                // Low memory is the only reason treated as temporary. It defers the trailer
                // instead of dismissing it.
                if (motivo.equals("pouca-memoria")) {
                    LOG.info("[Novidades] o trailer {} fica para depois (mem\u00f3ria curta agora): "
                            + "toca no mundo quando o jogador estiver livre", p.id());
                    AoEntrarCliente.trailerAdiado(p);
                    return false;
                }
                LOG.info("[Novidades] o trailer {} n\u00e3o toca sozinho neste PC ({}): nada gravado, d\u00e1 para rever pelo ESC",
                        p.id(), motivo);
                AoEntrarCliente.trailerDispensado();
                return false;
            }
            if (TrailerTela.abrir(p, TrailerFluxo.Modo.SELECAO, aCenaOriginal)) {
                AoEntrarCliente.trailerTocando();
                return true;
            }
            // não abriu: a seleção segue e o trailer fica adiado
            resolvidos.remove(p.id());
            AoEntrarCliente.trailerAdiado(p);
            return false;
        } catch (Throwable t) {
            LOG.warn("[Novidades] o trailer n\u00e3o abriu (a sele\u00e7\u00e3o abre normal): {}", t.toString());
            return false;
        }
    }

    /** null = tocar; senão o MOTIVO do não. Lê heap/núcleos da JVM agora. */
    static String motivoAgora() {
        Runtime rt = Runtime.getRuntime();
        // maxMemory returns Long.MAX_VALUE when there is no ceiling. The -1 makes
        // motivoParaNaoTocar skip the heap-pequeno check, which needs heapMax > 0.
        long max = rt.maxMemory() == Long.MAX_VALUE ? -1L : rt.maxMemory();   // sem teto = -1
        long usada = rt.totalMemory() - rt.freeMemory();
        // Free space is measured against the ceiling, or against the current total when there is
        // none. For example, max 2048 MiB, total 1024 MiB and free 200 MiB give 824 MiB used and
        // 1224 MiB free.
        long livre = (max > 0 ? max : rt.totalMemory()) - usada;
        return motivoParaNaoTocar(opcaoAutomatico(), false, livre, max, rt.availableProcessors());
    }

    /** Pergunta ao servidor se o trailer adiado pode tocar agora. */
    static boolean perguntarLivre() {
        try {
            ClientPacketListener conexao = Minecraft.m_91087_().m_91403_();
            // Returns false when there is no connection or the send fails.
            return conexao != null && NovidadesRede.paraServidor(
                    new NovidadesC2S((byte) 1, ""), conexao.m_104910_());
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Abre no mundo o trailer que foi adiado. Pouca memória mantém a espera; os outros motivos o dispensam.
     */
    static boolean tocarNoMundo(Pedido p) {
        if (p == null || TrailerTela.aberta()) return false;
        String motivo = motivoAgora();
        if (motivo != null) {
            // Low memory keeps the trailer waiting. Any other reason dismisses it.
            if (!motivo.equals("pouca-memoria")) AoEntrarCliente.trailerDispensado();
            return false;
        }
        try {
            return TrailerTela.abrir(p, TrailerFluxo.Modo.AGORA,
                    () -> { if (Minecraft.m_91087_().f_91080_ instanceof TrailerTela) {
                                Minecraft.m_91087_().m_91152_(null); } });
        } catch (Throwable t) {
            LOG.warn("[Novidades] o trailer pendente n\u00e3o abriu: {}", t.toString());
            return false;
        }
    }

    /** O trailer começou: registra o id e avisa o servidor. */
    static void comecou(Pedido p) {
        if (p == null) return;
        // Marked at the start, so a repeated mode 0 request for the same id is ignored from here
        // on.
        resolvidos.add(p.id());
        avisarVisto(p.id());
        AoEntrarCliente.trailerComecou();
    }

    /**
     * O trailer acabou: {@link AoEntrarMaquina#contaComoVisto} decide se conta como visto. Se conta, o servidor
     * recebe o fim ("pulado" ou "terminou"); se não, o id volta a ficar pendente.
     */
    static void acabou(Pedido p, TrailerFluxo.Modo modo, boolean visto, String motivoFim, boolean comSom) {
        if (p == null) return;
        boolean contaMaquina = AoEntrarMaquina.contaComoVisto(visto, motivoFim);
        // Counted as seen without visto: only this path records the id and sends the seen receipt
        // from here.
        if (contaMaquina && !visto) {
            resolvidos.add(p.id());
            avisarVisto(p.id());
        }
        if (contaMaquina) {
            // Reports "terminou" only when there was no sound, the end reason was not "esc" and
            // visto is true. Every other combination reports "pulado".
            boolean pulado = !(!comSom && !"esc".equals(motivoFim) && visto);
            try {
                ClientPacketListener conexao = Minecraft.m_91087_().m_91403_();
                if (conexao != null) NovidadesRede.paraServidor(new NovidadesC2S((byte) 2,
                        p.id() + (pulado ? "|pulado" : "|terminou")), conexao.m_104910_());
            } catch (Throwable ignorada) {}
        } else {
            // Not counted: the id leaves the resolved set, so a later mode 0 request with the same
            // id can queue it again.
            resolvidos.remove(p.id());
        }
        AoEntrarCliente.trailerAcabou(p, modo == TrailerFluxo.Modo.SELECAO, contaMaquina);
    }

    /** Lê {@code abrirNovidades}: falso SÓ escrito {@code false}. */
    static boolean lerOpcaoAbrir(String json) {
        try {
            JsonObject o = JsonParser.parseString(json == null ? "" : json).getAsJsonObject();
            return !(o.get("abrirNovidades") instanceof JsonPrimitive p
                    && p.isBoolean() && !p.getAsBoolean());
        } catch (RuntimeException e) {
            return true;   // ilegível = abre
        }
    }

    /** Lê {@code abrirNovidades} de novidades-cliente.json, com cache. */
    public static boolean opcaoAbrirNovidades() {
        // Unlike opcaoAutomatico, this never creates the file.
        Boolean memo = opcaoAbrir;
        if (memo != null) return memo;
        boolean automatico = true;
        try {
            Path arquivo = FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve("novidades-cliente.json");
            if (Files.isRegularFile(arquivo)) {
                automatico = lerOpcaoAbrir(Files.readString(arquivo, StandardCharsets.UTF_8));
            }
        } catch (Throwable t) {
            // ilegível: fica o padrão (abre)
        }
        opcaoAbrir = automatico;
        return automatico;
    }

    /** Grava a escolha preservando as outras chaves do arquivo. */
    public static void opcaoAbrirNovidades(boolean valor) {
        // The cache is updated before writing, so the choice holds for this session even if the
        // write fails.
        opcaoAbrir = valor;
        try {
            Path arquivo = FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve("novidades-cliente.json");
            JsonObject o;
            try {
                // Malformed or non-object content is replaced by the defaults. An I/O error while
                // reading skips the write entirely through the outer catch.
                o = Files.isRegularFile(arquivo)
                        ? JsonParser.parseString(Files.readString(arquivo, StandardCharsets.UTF_8)).getAsJsonObject()
                        : JsonParser.parseString(OPCAO_PADRAO).getAsJsonObject();
            } catch (RuntimeException semArquivo) {
                o = JsonParser.parseString(OPCAO_PADRAO).getAsJsonObject();
            }
            // Other keys already in the file, including _leia, are kept.
            o.addProperty("abrirNovidades", valor);
            Files.createDirectories(arquivo.getParent());
            Files.writeString(arquivo,
                    new GsonBuilder().setPrettyPrinting().create().toJson(o) + "\n",
                    StandardCharsets.UTF_8);
        } catch (Throwable t) {
            LOG.info("[Novidades] n\u00e3o gravei a op\u00e7\u00e3o do cliente: {}", t.toString());
        }
    }

    /** true com a tela do trailer aberta. */
    public static boolean trailerAberto() {
        try { return TrailerTela.aberta(); } catch (Throwable t) { return false; }
    }

    private static void tocarAgora(Pedido p) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || TrailerTela.aberta()) return;   // já tá passando: não empilha
        // travado = avisa o porquê na action bar e não abre
        String veto = null;
        // Each check has its own try, so one that throws does not block the rest. The first veto
        // wins, in the order entrada, cena, luta, tela.
        try { if (EntradaClient.ativa()) veto = "entrada"; } catch (Throwable ignorada) {}
        try { if (veto == null && ChampionsCinematicClientState.isLocalHudHidden()) veto = "cena"; } catch (Throwable ignorada) {}
        try { if (veto == null && EmLuta.local()) veto = "luta"; } catch (Throwable ignorada) {}
        // qualquer tela aberta veta, menos a de pausa (a vanilla ou a do ESC do Champions)
        if (veto == null && mc.f_91080_ != null && !(mc.f_91080_ instanceof PauseScreen)
                && !telaDoEsc(mc.f_91080_)) veto = "tela";
        if (veto != null) {
            // The veto name selects the translation key dmz_novidades.aviso.<veto>.
            try { mc.f_91074_.m_5661_(Component.m_237115_("dmz_novidades.aviso." + veto), true); } catch (Throwable ignorada) {}
            return;
        }
        try {
            // Same close rule as in tocarNoMundo: only the trailer screen itself is closed.
            if (!TrailerTela.abrir(p, TrailerFluxo.Modo.AGORA, () -> { if (Minecraft.m_91087_().f_91080_ instanceof TrailerTela) Minecraft.m_91087_().m_91152_(null); })) {
            LOG.info("[Novidades] o trailer pedido ({}) n\u00e3o abriu", p.id());
        }
        } catch (Throwable t) { LOG.warn("[Novidades] o trailer pedido n\u00e3o abriu: {}", t.toString()); }
    }

    /** A tela do ESC do Champions, reconhecida pelo nome da classe (ou de uma superclasse). */
    private static boolean telaDoEsc(Screen tela) {
        // Compared by name, so the class is never referenced here. The superclass walk also
        // accepts subclasses of that screen.
        for (Class<?> c = tela.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            if (c.getName().equals("com.dbchampions.core.client.pause.ChampionsPauseScreen")) return true;
        }
        return false;
    }

    /** Repassa o início de som em streaming para a tela do trailer. */
    @SubscribeEvent
    public static void somComecou(PlayStreamingSourceEvent ev) {
        try { TrailerTela.somComecou(ev.getSound()); } catch (Throwable ignorada) {}
    }

    /** Desconectou: esquece o pendente e os resolvidos e fecha o trailer. */
    @SubscribeEvent
    public static void saiu(ClientPlayerNetworkEvent.LoggingOut ev) {
        // Both are per-connection state. Clearing them lets the next server offer the same ids
        // again.
        pendenteSelecao = null;
        resolvidos.clear();
        try { TrailerTela.fecharSeAberta(); } catch (Throwable ignorada) {}
    }

    /** Se há trailer pendente para a seleção. */
    public static boolean temPendente() { return pendenteSelecao != null; }
}
