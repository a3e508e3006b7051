package com.dragonminez.champions.mundo.cliente;

import com.dragonminez.champions.caminho.visual.anjo.AnjoVisualCliente;
import com.dragonminez.champions.caminho.visual.cliente.KaiVisualCliente;
import com.dragonminez.champions.mundo.rede.MundoAcaoC2S;
import com.dragonminez.champions.salas.cortina.CortinaMenteCliente;
import com.dragonminez.client.gui.character.util.BaseMenuScreen;
import com.dragonminez.common.network.NetworkHandler;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * O estado do que o MUNDO mandou pra cá. Cada página pede o seu (MundoAcaoC2S) e recebe o
 * quadro de volta aqui, que avisa as telas que estão ouvindo.
 */
@OnlyIn(Dist.CLIENT)
public final class MundoCliente {
    public static final int ACENTO_MUNDO = 0xFF7FD8E8;

    private MundoCliente() { }

    // ===== recepção =====

    private static JsonObject geral = new JsonObject();
    private static JsonObject legado = new JsonObject();
    private static JsonObject patrulha = new JsonObject();
    private static JsonObject universos = new JsonObject();
    private static JsonObject faccoes = new JsonObject();
    private static JsonObject dia = new JsonObject();
    private static JsonObject resposta, respostaUni, respostaFac, respostaDia;
    private static long respostaEm, respostaUniEm, respostaFacEm, respostaDiaEm;
    /**
     * Example: server 1,000,500 and client 1,000,000 give an offset of 500 ms.
     */
    private static long relogio; // epoch do servidor menos o do cliente
    private static final List<Runnable> OUVINTES = new ArrayList<>();

    /**
     * A null payload, a parse failure or a non-object payload all replace that page's state with
     * an empty object.
     */
    public static void receber(String tipo, String payload) {
        JsonObject o;
        try {
            JsonElement e = JsonParser.parseString(payload == null ? "{}" : payload);
            o = e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException ex) {
            o = new JsonObject();
        }
        // A null type is treated as unknown: nothing is stored, but listeners are still notified.
        switch (tipo == null ? "" : tipo) {
            case "geral" -> geral = o;
            case "legado" -> legado = o;
            case "patrulha" -> patrulha = o;
            case "universos" -> { universos = o; acertarRelogio(o); }
            case "faccoes" -> { faccoes = o; acertarRelogio(o); }
            case "dia" -> { dia = o; acertarRelogio(o); }
            case "dia_resposta" -> { respostaDia = o; respostaDiaEm = System.currentTimeMillis(); }
            case "legado_resposta" -> { resposta = o; respostaEm = System.currentTimeMillis(); }
            case "universos_resposta" -> {
                respostaUni = o; respostaUniEm = System.currentTimeMillis();
                // resposta da provação: a cortina da mente segue sem viagem
                if (o.has("acao") && "provacao".equals(o.get("acao").getAsString()))
                    CortinaMenteCliente.respostaSemViagem();
            }
            case "faccoes_resposta" -> { respostaFac = o; respostaFacEm = System.currentTimeMillis(); }
            // Returns early so listeners are not notified.
            case "faccoes_colunas" -> { FaccaoColunas.receber(o); return; }
            // Receives the raw payload, not the parsed object.
            case "tab" -> MundoTabCliente.receber(payload);
            case "lote" -> { GanhoToast.receber(o); return; } // aviso, não estado: não acorda a página
            default -> { }
        }
        // Iterates over a copy so a listener may unregister itself while being notified, as the
        // ritual screen does when it closes.
        for (Runnable r : OUVINTES.toArray(new Runnable[0])) r.run();
    }

    /** "agora" do servidor (epoch) acerta o relógio das telas. */
    private static void acertarRelogio(JsonObject o) {
        // A missing or non-primitive "agora" keeps the previous offset.
        if (o.has("agora") && o.get("agora").isJsonPrimitive())
            relogio = o.get("agora").getAsLong() - System.currentTimeMillis();
    }

    public static long agora() {
        return System.currentTimeMillis() + relogio;
    }

    /** Os sinais que não são estado. */
    public static void aviso(String tipo, String dados) {
        // These checks are independent, so a type is tested against every branch.
        if ("tab".equals(tipo)) MundoTabCliente.receber(dados);
        if (tipo != null && tipo.startsWith("pat_"))
            avisoPatrulha(tipo, dados);
        if ("kai_fx".equals(tipo)) KaiVisualCliente.aviso(dados);
        if ("anjo_fx".equals(tipo)) AnjoVisualCliente.aviso(dados);
    }

    // O PatrulhaCliente é procurado por reflexão, uma vez só; se faltar, o aviso é ignorado.
    private static Method patrulhaAviso;
    private static boolean patrulhaProcurada;

    private static void avisoPatrulha(String tipo, String dados) {
        try {
            // The lookup is tried only once. If it fails, patrulhaAviso stays null and every later
            // call does nothing.
            if (!patrulhaProcurada) {
                patrulhaProcurada = true;
                patrulhaAviso = Class.forName("com.dragonminez.champions.mundo.patrulha.cliente.PatrulhaCliente")
                        .getMethod("aviso", String.class, String.class);
            }
            // A static method, so it is invoked with a null receiver.
            if (patrulhaAviso != null) patrulhaAviso.invoke(null, tipo, dados);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            // sem a classe, o aviso simplesmente não toca — sem derrubar o cliente
        }
    }

    public static void ouvir(Runnable r) {
        // Duplicate registrations are ignored, so a listener runs once per notification.
        if (!OUVINTES.contains(r)) OUVINTES.add(r);
    }

    public static void pararDeOuvir(Runnable r) {
        OUVINTES.remove(r);
    }

    public static JsonObject geral() { return geral; }
    public static JsonObject legado() { return legado; }
    public static JsonObject patrulha() { return patrulha; }
    public static JsonObject universos() { return universos; }
    public static JsonObject faccoes() { return faccoes; }
    public static JsonObject dia() { return dia; }

    public static JsonObject respostaDia() {
        // Replies for the day and legacy pages stay valid for 6 s. Universe and faction replies
        // stay valid for 8 s.
        return respostaDia != null && System.currentTimeMillis() - respostaDiaEm < 6000 ? respostaDia : null;
    }

    /** A resposta ainda fresca (< 6 s) — nula se chegou atrasada. */
    public static JsonObject resposta() {
        return resposta != null && System.currentTimeMillis() - respostaEm < 6000 ? resposta : null;
    }

    /** Zera a resposta do legado. */
    public static void limparResposta() { resposta = null; }

    /** A resposta ainda fresca (< 8 s) — nula se chegou atrasada. */
    public static JsonObject respostaUniverso() {
        return respostaUni != null && System.currentTimeMillis() - respostaUniEm < 8000 ? respostaUni : null;
    }

    public static JsonObject respostaFaccao() {
        return respostaFac != null && System.currentTimeMillis() - respostaFacEm < 8000 ? respostaFac : null;
    }

    /** Descarta as respostas de universos e facções. */
    public static void limparRespostas() { respostaUni = null; respostaFac = null; }

    // ===== a aba Mundo =====

    /** A página aberta agora (define o acento). */
    static String paginaAberta = "agora";
    static int momentoLegado;

    public static List<String> paginas() {
        List<String> r = new ArrayList<>();
        // A missing or non-array "paginas" yields an empty list.
        for (JsonElement e : geral.has("paginas") && geral.get("paginas").isJsonArray()
                ? geral.getAsJsonArray("paginas") : new JsonArray()) {
            r.add(e.getAsString());
            // "caminho" entra logo depois de "universos"
            if ("universos".equals(e.getAsString())) r.add("caminho");
        }
        return r;
    }

    /** A aba Mundo só aparece com o mundo ativo e mais de uma página. */
    public static boolean abaVisivel() {
        return geral.has("ativo") && geral.get("ativo").getAsBoolean() && paginas().size() > 1;
    }

    /** A ordem das abas com o Mundo encaixado antes de Config (ou no fim, se não houver Config). */
    public static BaseMenuScreen.MenuTabId[] ordem(BaseMenuScreen.MenuTabId[] base) {
        // Any MUNDO already in the base is dropped and placed again just before CONFIG, e.g. [A,
        // CONFIG] → [A, MUNDO, CONFIG].
        if (!abaVisivel()) return base;
        List<BaseMenuScreen.MenuTabId> l = new ArrayList<>();
        for (BaseMenuScreen.MenuTabId t : base) {
            if (t == BaseMenuScreen.MenuTabId.CONFIG) l.add(BaseMenuScreen.MenuTabId.MUNDO);
            if (t != BaseMenuScreen.MenuTabId.MUNDO) l.add(t);
        }
        if (!l.contains(BaseMenuScreen.MenuTabId.MUNDO)) l.add(BaseMenuScreen.MenuTabId.MUNDO);
        return l.toArray(new BaseMenuScreen.MenuTabId[0]);
    }

    /** O selo da aba: 1 enquanto o legado pode avançar. */
    public static int badge() {
        return legado.has("pode") && legado.get("pode").getAsBoolean() ? 1 : 0;
    }

    /** A cor-assinatura da página aberta. */
    public static int acento() {
        return switch (paginaAberta) {
            case "legado" -> 0xFFF2C46B;
            case "patrulha" -> 0xFF6FC3FF;
            case "universos" -> 0xFF9FE6C8;
            case "caminho" -> 0xFFD7B8FF;
            case "faccoes" -> 0xFFFF9A4D;
            default -> 0xFF7FD8E8;
        };
    }

    // ===== envio =====

    /** Envia uma ação da página ao servidor. */
    public static void enviar(String pagina, String acao, String dados) {
        // Null data is sent as an empty string.
        NetworkHandler.sendToServer(new MundoAcaoC2S(pagina, acao, dados == null ? "" : dados));
    }
}
