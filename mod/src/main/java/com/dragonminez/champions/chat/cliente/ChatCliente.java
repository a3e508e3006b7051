package com.dragonminez.champions.chat.cliente;

import com.dragonminez.champions.chat.comum.ChatCanal;
import com.dragonminez.champions.chat.comum.ChatClassificador;
import com.dragonminez.champions.chat.comum.ChatFlags;
import com.dragonminez.champions.chat.comum.ChatTipo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Estado do chat novo no cliente: as opções que o servidor mandou ({@link ChatFlags}), as
 * mensagens recebidas já classificadas, a aba ativa, a conversa privada aberta e os contadores de
 * não lidas. Só guarda mensagens enquanto o chat novo está ligado.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class ChatCliente {

    /** Mensagens guardadas; as mais velhas saem primeiro. */
    static final int MAX_LINHAS = 1000;
    /** Tempo em que uma mensagem minha ainda conta como resposta da aba de onde mandei. */
    static final long JANELA_ENVIO_MS = 5000L;

    private static ChatFlags flags;
    private static final List<ChatLinha> LINHAS = new ArrayList<>();
    private static long proximoId = 1L;
    private static long limpoAte;
    private static long idDivisoria = -1L;
    private static ChatCanal abaAtiva = ChatCanal.TODOS;
    private static ChatCanal canalPadrao = ChatCanal.GLOBAL;
    private static String par;
    private static final Map<String, Integer> CONVERSAS = new LinkedHashMap<>();
    private static final Map<ChatCanal, Integer> NAO_LIDAS = new EnumMap<>(ChatCanal.class);
    private static final Set<ChatCanal> ARROBAS = EnumSet.noneOf(ChatCanal.class);
    private static boolean viuStaff;
    private static ChatCanal abaDoEnvio;
    private static long envioMs;
    private static boolean envioSimples;

    private ChatCliente() {
    }

    // ---------------------------------------------------------------- servidor

    /** O servidor mandou as opções do chat. */
    public static void servidor(ChatFlags novas) {
        flags = novas;
        if (!ativo()) limparEstado();
    }

    /** O chat novo está ligado pelo servidor. */
    public static boolean ativo() {
        return flags != null && flags.novo();
    }

    /** A funcionalidade extra (bit de {@link ChatFlags}) está ligada. */
    public static boolean extra(int bit) {
        return flags != null && flags.tem(bit);
    }

    public static void entrou() {
        flags = null;
        limparEstado();
    }

    public static void saiu() {
        flags = null;
        limparEstado();
    }

    private static void limparEstado() {
        LINHAS.clear();
        CONVERSAS.clear();
        NAO_LIDAS.clear();
        ARROBAS.clear();
        limpoAte = 0L;
        idDivisoria = -1L;
        abaAtiva = ChatCanal.TODOS;
        canalPadrao = ChatCanal.GLOBAL;
        par = null;
        viuStaff = false;
        abaDoEnvio = null;
        envioSimples = false;
    }

    // ---------------------------------------------------------------- mensagens

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void recebeu(ClientChatReceivedEvent evento) {
        if (!ativo() || evento.getMessage() == null) return;
        if (evento instanceof ClientChatReceivedEvent.System s && s.isOverlay()) return;
        receber(evento.getMessage());
    }

    /** Classifica e guarda uma mensagem, somando as não lidas de quem não está vendo. */
    static void receber(Component mensagem) {
        ChatClassificador.Resultado r = ChatClassificador.classificar(mensagem, meuNome());
        if (r.dicaCanal() != null) canalPadrao = r.dicaCanal();
        long agora = System.currentTimeMillis();
        ChatCanal resposta = null;
        if (r.minha() && abaDoEnvio != null && agora - envioMs <= JANELA_ENVIO_MS) {
            resposta = abaDoEnvio;
            if (envioSimples) {
                abaDoEnvio = null;
                envioSimples = false;
            }
        }
        ChatLinha linha = new ChatLinha(proximoId++, mensagem, r, agora, false, resposta);
        LINHAS.add(linha);
        while (LINHAS.size() > MAX_LINHAS) LINHAS.remove(0);
        if (linha.canal == ChatCanal.STAFF) viuStaff = true;
        if (linha.minha || linha.tipo == ChatTipo.VAZIA) return;
        // A tela aberta marca a aba ativa como vista a cada quadro, zerando o que chega nela.
        NAO_LIDAS.merge(linha.canal, 1, Integer::sum);
        if (linha.mencao && extra(ChatFlags.MENCOES)) ARROBAS.add(linha.canal);
        if (linha.canal == ChatCanal.PRIVADO && linha.autor != null) {
            CONVERSAS.merge(linha.autor, 1, Integer::sum);
        }
    }

    private static String meuNome() {
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91074_ == null ? "" : mc.f_91074_.m_36316_().getName();
    }

    /** As mensagens guardadas, da mais velha para a mais nova. */
    public static List<ChatLinha> linhas() {
        return Collections.unmodifiableList(LINHAS);
    }

    /** Mensagens com id até este valor ficam escondidas. */
    public static long limpoAte() {
        return limpoAte;
    }

    /** Id da linha divisória; -1 sem divisória. */
    public static long idDivisoria() {
        return idDivisoria;
    }

    /** Comércio tem aba própria e some da aba Todos quando o servidor liga o canal. */
    public static boolean esconderComercio() {
        return extra(ChatFlags.COMERCIO);
    }

    public static boolean deComercio(ChatLinha l) {
        return l != null && (l.canal == ChatCanal.COMERCIO || l.tipo == ChatTipo.VENDA);
    }

    // ---------------------------------------------------------------- abas

    public static ChatCanal abaAtiva() {
        return abaAtiva;
    }

    public static void abaAtiva(ChatCanal aba) {
        if (aba != null) abaAtiva = aba;
        vista(abaAtiva);
    }

    /** Comércio só com o canal ligado; Staff só depois de chegar mensagem da staff. */
    public static boolean abaVisivel(ChatCanal c) {
        if (c == ChatCanal.COMERCIO) return extra(ChatFlags.COMERCIO);
        if (c == ChatCanal.STAFF) return viuStaff;
        return c != null;
    }

    /** A aba foi vista: zera as não lidas dela (na privada, também a conversa aberta). */
    public static void vista(ChatCanal aba) {
        if (aba == null) return;
        if (aba == ChatCanal.TODOS) {
            NAO_LIDAS.clear();
            ARROBAS.clear();
        } else {
            NAO_LIDAS.remove(aba);
            ARROBAS.remove(aba);
            NAO_LIDAS.merge(ChatCanal.TODOS, 0, Integer::sum);
        }
        if (aba == ChatCanal.PRIVADO && par != null) {
            CONVERSAS.keySet().removeIf(n -> n.equalsIgnoreCase(par));
        }
    }

    public static int naoLidas(ChatCanal c) {
        if (c == ChatCanal.TODOS) {
            int s = 0;
            for (int v : NAO_LIDAS.values()) s += v;
            return s;
        }
        return NAO_LIDAS.getOrDefault(c, 0);
    }

    /** Tem menção não lida na aba. */
    public static boolean arroba(ChatCanal c) {
        return c == ChatCanal.TODOS ? !ARROBAS.isEmpty() : ARROBAS.contains(c);
    }

    /** Conversas privadas com não lidas, por nick. */
    public static Map<String, Integer> conversas() {
        return Collections.unmodifiableMap(CONVERSAS);
    }

    /** Com quem é a conversa privada aberta; null = responder ao último. */
    public static String par() {
        return par;
    }

    public static void par(String nick) {
        par = nick == null || nick.isBlank() ? null : nick;
        if (par != null && abaAtiva == ChatCanal.PRIVADO) vista(ChatCanal.PRIVADO);
    }

    /** Canal de envio da aba Todos: o último que o servidor disse estar selecionado. */
    public static ChatCanal canalPadrao() {
        return canalPadrao;
    }

    // ---------------------------------------------------------------- envio

    /** Mandei algo da aba: a volta da minha mensagem aparece nela. */
    public static void enviouDaAba(ChatCanal aba) {
        abaDoEnvio = aba;
        envioMs = System.currentTimeMillis();
        envioSimples = false;
    }

    /** O que mandei era texto, não comando: só a próxima mensagem minha responde à aba. */
    public static void enviouSimples() {
        envioSimples = true;
    }
}
