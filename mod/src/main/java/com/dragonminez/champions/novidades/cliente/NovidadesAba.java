package com.dragonminez.champions.novidades.cliente;

import com.dragonminez.champions.novidades.rede.NovidadesCartaoC2S;
import com.dragonminez.champions.novidades.rede.NovidadesCartoesS2C;
import com.dragonminez.champions.novidades.rede.NovidadesRede;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.LoggerFactory;

/**
 * A aba de cartões no cliente: lê o JSON que o servidor manda ({@link NovidadesCartoesS2C}), guarda
 * a lista e a contagem de não lidas, abre a {@link NovidadesTela} e devolve ao servidor o que o
 * jogador fez (lido, ação de servidor, pergunta do "ao entrar", aba apresentada).
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class NovidadesAba {

    private NovidadesAba() {}

    /** O que um botão ou o vídeo de um cartão faz. */
    public enum Efeito { NADA, LINK, TRAILER, CARTAO, TELA, COMANDO, SERVIDOR }

    /** Um efeito e o seu valor (link, cartão, aba ou comando; vazio nos outros). */
    public record Decisao(Efeito efeito, String valor) {
        public Decisao {
            if (efeito == null) efeito = Efeito.NADA;
            if (valor == null) valor = "";
        }
    }

    /** Um botão do cartão: {@code indice} é a posição da ação no cartão (-1 fora delas). */
    public record Botao(String rotulo, Decisao decisao, int indice, boolean principal) {}

    /** Uma ação como veio do servidor. */
    public record Acao(String rotulo, String tipo, String valor) {}

    /** Um cartão já no idioma do jogador. {@code cor} é ARGB; {@code contagem} em ms (0 = sem). */
    public record Cartao(String id, String tipo, String tag, int cor, String titulo, String subtitulo,
                         String texto, String imagem, String miniatura, String video, List<Acao> acoes,
                         String data, long contagem, String contagemRotulo, boolean fixado, boolean novo) {}

    /** A lista recebida: cabeçalho, hora do servidor, cartão a selecionar e os cartões. */
    public record Lista(String cabecalho, long agora, String selecionar, List<Cartao> cartoes, int naoLidas) {
        public static final Lista VAZIA = new Lista("", 0L, "", List.of(), 0);

        /** Posição do cartão {@code id}, ou -1. */
        public int indice(String id) {
            if (id == null || id.isEmpty()) return -1;
            for (int i = 0; i < cartoes.size(); i++) {
                if (cartoes.get(i).id().equals(id)) return i;
            }
            return -1;
        }
    }

    private static final int COR_PADRAO = 0xFFAABAC9;
    private static final int MAX_BOTOES = 3;

    private static volatile Lista ultima = Lista.VAZIA;
    private static volatile int naoLidas;
    /** Diferença entre a hora do servidor e a local, medida ao receber a lista. */
    private static volatile long desvioMs;
    /** Cartões lidos nesta sessão, ainda não refletidos numa lista nova. */
    private static final Set<String> LIDOS = new HashSet<>();

    // ===== do servidor =====

    /** Trata um pacote do servidor (thread do cliente). */
    public static void receber(NovidadesCartoesS2C msg) {
        try {
            switch (msg.modo()) {
                case NovidadesCartoesS2C.LISTA -> {
                    Lista lista = ler(msg.json());
                    naoLidas = msg.naoLidas();
                    NovidadesTela tela = NovidadesTela.aberta();
                    if (tela != null) tela.listaNova(lista, false);
                }
                case NovidadesCartoesS2C.ABRIR -> {
                    Lista lista = ler(msg.json());
                    naoLidas = msg.naoLidas();
                    NovidadesTela tela = NovidadesTela.aberta();
                    if (tela != null) tela.listaNova(lista, true);
                    else Minecraft.m_91087_().m_91152_(new NovidadesTela(lista, false));
                }
                case NovidadesCartoesS2C.CONTAGEM -> {
                    naoLidas = msg.naoLidas();
                    NovidadesTela tela = NovidadesTela.aberta();
                    if (tela != null) tela.contagemMudou();
                }
                case NovidadesCartoesS2C.AUTO -> {
                    naoLidas = msg.naoLidas();
                    AoEntrarCliente.respostaAba(NovidadesCartoesS2C.AUTO, msg.json().isEmpty() ? null : ler(msg.json()));
                }
                case NovidadesCartoesS2C.AUTO_NADA, NovidadesCartoesS2C.AUTO_ESPERA ->
                        AoEntrarCliente.respostaAba(msg.modo(), null);
                case NovidadesCartoesS2C.REGRAS -> AoEntrarCliente.regras(msg.json());
                case NovidadesCartoesS2C.FECHAR -> {
                    AoEntrarCliente.respostaAba(NovidadesCartoesS2C.FECHAR, null);
                    NovidadesTela.fecharSeAberta();
                }
                default -> {
                }
            }
        } catch (RuntimeException e) {
            LoggerFactory.getLogger("DMZ/Novidades").warn("[Novidades] aba: pacote {} ilegível: {}", msg.modo(), e.toString());
        }
    }

    /** Lê o JSON da aba; o que faltar vira vazio. Guarda a lista como a última. */
    static Lista ler(String json) {
        if (json == null || json.isEmpty()) return Lista.VAZIA;
        JsonElement el = JsonParser.parseString(json);
        if (!el.isJsonObject()) return Lista.VAZIA;
        JsonObject o = el.getAsJsonObject();
        long agora = longo(o, "agora", 0L);
        List<Cartao> cartoes = new ArrayList<>();
        if (o.get("cartoes") instanceof JsonArray arr) {
            for (JsonElement c : arr) {
                if (c.isJsonObject()) cartoes.add(cartao(c.getAsJsonObject()));
            }
        }
        if (o.get("imagens") instanceof JsonObject img) {
            List<String> dominios = new ArrayList<>();
            if (img.get("dominios") instanceof JsonArray d) for (JsonElement e : d) dominios.add(e.getAsString());
            NovidadesImagens.configurar(dominios, (int) longo(img, "maxKB", 0L), (int) longo(img, "maxPx", 0L));
        }
        Lista lista = new Lista(str(o, "cabecalho"), agora, str(o, "selecionar"), List.copyOf(cartoes),
                (int) longo(o, "naoLidas", 0L));
        if (agora > 0) desvioMs = agora - System.currentTimeMillis();
        synchronized (LIDOS) {
            // A fresh list carries the server's own read marks.
            LIDOS.clear();
        }
        ultima = lista;
        return lista;
    }

    private static Cartao cartao(JsonObject o) {
        List<Acao> acoes = new ArrayList<>();
        if (o.get("acoes") instanceof JsonArray arr) {
            for (JsonElement a : arr) {
                if (!a.isJsonObject()) continue;
                JsonObject ao = a.getAsJsonObject();
                acoes.add(new Acao(str(ao, "rotulo"), str(ao, "tipo"), str(ao, "valor")));
            }
        }
        return new Cartao(str(o, "id"), str(o, "tipo"), str(o, "tag"), cor(str(o, "cor")), str(o, "titulo"),
                str(o, "subtitulo"), str(o, "texto"), str(o, "imagem"), str(o, "miniatura"), str(o, "video"),
                List.copyOf(acoes), str(o, "data"), longo(o, "contagem", 0L), str(o, "contagemRotulo"),
                bool(o, "fixado"), bool(o, "novo"));
    }

    /** "#RRGGBB" vira ARGB opaco; outra coisa vira a cor das notas. */
    static int cor(String s) {
        if (s != null && s.length() == 7 && s.charAt(0) == '#') {
            try {
                return 0xFF000000 | Integer.parseInt(s.substring(1), 16);
            } catch (NumberFormatException ignored) {
            }
        }
        return COR_PADRAO;
    }

    private static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : "";
    }

    private static long longo(JsonObject o, String k, long padrao) {
        JsonElement e = o.get(k);
        try {
            return e != null && e.isJsonPrimitive() ? e.getAsLong() : padrao;
        } catch (NumberFormatException ex) {
            return padrao;
        }
    }

    private static boolean bool(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e != null && e.isJsonPrimitive() && e.getAsBoolean();
    }

    // ===== para a tela =====

    /** Não lidas, pela última contagem do servidor menos o que foi lido aqui depois dela. */
    public static int naoLidas() {
        return Math.max(0, naoLidas);
    }

    /** A hora do servidor agora (ms), pelo desvio medido na última lista. */
    public static long agoraServidor() {
        return System.currentTimeMillis() + desvioMs;
    }

    /** O cartão ainda conta como novo neste cliente? */
    public static boolean novoAqui(Cartao c) {
        if (c == null || !c.novo()) return false;
        synchronized (LIDOS) {
            return !LIDOS.contains(c.id());
        }
    }

    /** Marca o cartão como lido e avisa o servidor; {@code true} quando ele deixou de ser novo aqui. */
    public static boolean lido(Cartao c) {
        if (c == null) return false;
        boolean era;
        synchronized (LIDOS) {
            era = c.novo() && LIDOS.add(c.id());
        }
        if (!era) return false;
        naoLidas = Math.max(0, naoLidas - 1);
        enviar(new NovidadesCartaoC2S(NovidadesCartaoC2S.LIDO, c.id(), (byte) 0));
        return true;
    }

    /** O que o vídeo do cartão faz: {@code trailer:} toca o trailer, http(s) abre o link. */
    public static Decisao doVideo(String video) {
        if (video == null || video.isEmpty()) return new Decisao(Efeito.NADA, "");
        if (video.startsWith("trailer:")) return new Decisao(Efeito.TRAILER, "");
        String l = video.toLowerCase(Locale.ROOT);
        if (l.startsWith("https://") || l.startsWith("http://")) return new Decisao(Efeito.LINK, video);
        return new Decisao(Efeito.NADA, "");
    }

    /** A decisão de uma ação do cartão. */
    static Decisao daAcao(Acao a) {
        String valor = a.valor() == null ? "" : a.valor();
        return switch (a.tipo() == null ? "" : a.tipo()) {
            case "url" -> new Decisao(Efeito.LINK, valor);
            case "trailer" -> new Decisao(Efeito.TRAILER, "");
            case "tela" -> new Decisao(Efeito.TELA, valor);
            case "comando" -> new Decisao(Efeito.COMANDO, valor.startsWith("/") ? valor.substring(1) : valor);
            case "servidor" -> new Decisao(Efeito.SERVIDOR, "");
            case "cartao" -> new Decisao(Efeito.CARTAO, valor);
            default -> new Decisao(Efeito.NADA, "");
        };
    }

    /**
     * Os botões do cartão, na ordem das ações (o primeiro é o principal). Um link sem rótulo leva
     * {@code rotuloNavegador}; no máximo {@value #MAX_BOTOES}.
     */
    public static List<Botao> botoes(Cartao c, String rotuloNavegador) {
        if (c == null) return List.of();
        List<Botao> l = new ArrayList<>();
        for (int i = 0; i < c.acoes().size() && l.size() < MAX_BOTOES; i++) {
            Acao a = c.acoes().get(i);
            Decisao d = daAcao(a);
            String rotulo = a.rotulo() == null || a.rotulo().isEmpty()
                    ? (d.efeito() == Efeito.LINK ? rotuloNavegador : a.tipo())
                    : a.rotulo();
            l.add(new Botao(rotulo, d, i, l.isEmpty()));
        }
        // A card whose video is a web link also gets a browser button, when there is room.
        Decisao video = doVideo(c.video());
        if (video.efeito() == Efeito.LINK && l.size() < MAX_BOTOES) {
            l.add(new Botao(rotuloNavegador, video, -1, l.isEmpty()));
        }
        return List.copyOf(l);
    }

    /** Ação de servidor do botão {@code indice} do cartão {@code id}. */
    public static void acaoServidor(String id, int indice) {
        enviar(new NovidadesCartaoC2S(NovidadesCartaoC2S.ACAO, id, (byte) Math.max(0, Math.min(127, indice))));
    }

    /** Pergunta ao servidor se a aba deve abrir sozinha agora; {@code false} se não deu para perguntar. */
    public static boolean perguntarAuto() {
        return enviar(new NovidadesCartaoC2S(NovidadesCartaoC2S.AUTO, "", (byte) 0));
    }

    /** Abre a aba sozinha (sem tela aberta) e avisa o servidor; {@code false} se não abriu. */
    public static boolean abrirSozinha(Lista lista) {
        Minecraft mc = Minecraft.m_91087_();
        if (lista == null || mc.f_91074_ == null || mc.f_91080_ != null) return false;
        mc.m_91152_(new NovidadesTela(lista, false));
        if (NovidadesTela.aberta() == null) return false;
        enviar(new NovidadesCartaoC2S(NovidadesCartaoC2S.APRESENTADA, lista.selecionar(), (byte) 0));
        return true;
    }

    private static boolean enviar(NovidadesCartaoC2S msg) {
        try {
            ClientPacketListener conexao = Minecraft.m_91087_().m_91403_();
            return conexao != null && NovidadesRede.paraServidor(msg, conexao.m_104910_());
        } catch (Throwable t) {
            return false;
        }
    }

    @SubscribeEvent
    public static void saiu(ClientPlayerNetworkEvent.LoggingOut evento) {
        ultima = Lista.VAZIA;
        naoLidas = 0;
        desvioMs = 0L;
        synchronized (LIDOS) {
            LIDOS.clear();
        }
    }
}
