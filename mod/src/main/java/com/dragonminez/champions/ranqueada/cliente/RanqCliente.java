package com.dragonminez.champions.ranqueada.cliente;

import com.dragonminez.champions.ranqueada.rede.RanqueadaC2S;
import com.dragonminez.client.gui.character.util.BaseMenuScreen;
import com.dragonminez.common.network.NetworkHandler;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Estado do lado do cliente da ranqueada. É preenchido pelos pacotes do servidor e lido pelas
 * telas/HUDs — não existe lógica de jogo aqui, só um espelho do servidor: quem precisar saber
 * "qual a minha fila?" ou "há uma luta começando?" lê daqui, não de tela nenhuma.
 */
@OnlyIn(Dist.CLIENT)
public final class RanqCliente {

    private RanqCliente() {
    }

    /** A temporada está aberta? O servidor desliga a ranqueada de fora. */
    private static boolean ativa;

    /** "todos os dados" do jogador — qualquer campo pode não existir, nada nunca lança. */
    private static JsonObject estado = new JsonObject();

    /** A tabela espiada, no formato que chega do servidor. */
    private static JsonObject tabela = new JsonObject();

    /** A sala de espera atual ({@code em=false} quando não há). */
    private static JsonObject fila = new JsonObject();

    /**
     * A confirmação pendente de uma luta — um objeto vazio enquanto não há nenhuma. O {@code fim}
     * é o instante (ms, relógio do servidor) em que o silêncio vira recusa.
     */
    private static JsonObject encontrada = new JsonObject();

    /** Quando chegou a confirmação pendente (relógio local). */
    private static long encontradaEm;

    /** Quanto o relógio do SERVIDOR está à frente do nosso. */
    private static long relogio;

    /** A luta ao vivo mais recente enviada pelo servidor. */
    private static JsonObject aoVivo = new JsonObject();

    /** O aviso de plateia: a luta que está vendo, como vai, e o nome dos lutadores. */
    private static JsonObject assistir = new JsonObject();

    /** Quando chegou o último pacote ao vivo (relógio local). */
    private static long aoVivoEm;

    /** Relatórios de partida aguardando sua vez na HUD. */
    private static final ArrayDeque<JsonObject> RESULTADOS = new ArrayDeque<>();

    /** Momentos especiais aguardando sua vez — mesmo ritmo, mesma disciplina. */
    private static final ArrayDeque<JsonObject> MOMENTOS = new ArrayDeque<>();

    /** Quem quer ser avisado quando o estado muda (abas, botões, painéis). */
    private static final List<Runnable> OUVINTES = new ArrayList<>();

    /** Cor de acento da ranqueada. */
    public static final int ACENTO = 0xFFE8C35A;

    // ---- entrada (roda no cliente, dentro do handler do pacote) ----

    /** Aplica um pacote do servidor: separa o corpo, guarda e avisa quem está ouvindo. */
    public static void receber(final byte tipo, final String json) {
        JsonObject obj;
        try {
            // A null payload parses as "{}", and malformed or non-object JSON becomes an empty
            // object, so every branch below gets a non-null JsonObject and reads fall back to 0,
            // false or "".
            JsonElement elemento = JsonParser.parseString(json == null ? "{}" : json);
            obj = elemento.isJsonObject() ? elemento.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException ex) {
            obj = new JsonObject();
        }

        // The clock offset is taken before the switch, so any packet that carries "agora"
        // refreshes it, including light and unknown types.
        acertarRelogio(obj);

        switch (tipo) {
            case 0 -> {
                // The season flag updates even on a light packet. Only the full state replacement
                // is skipped.
                ativa = bool(obj, "ativa");
                // um estado "leve" só atualiza a flag da temporada, sem substituir o estado completo
                if (!bool(obj, "leve")) {
                    estado = obj;
                }
            }
            case 1 -> tabela = obj;
            case 2 -> fila = obj;
            case 3 -> {
                // o som de chegada só toca quando a pendência de fato muda
                boolean nova = num(obj, "fim") > 0 && num(obj, "id") != num(encontrada, "id");
                encontrada = obj;
                encontradaEm = System.currentTimeMillis();
                if (nova) RanqSons.encontrada();
            }
            case 4 -> {
                RESULTADOS.add(obj);
                while (RESULTADOS.size() > 4) RESULTADOS.poll(); // não acumula em fila morta
            }
            case 5 -> {
                MOMENTOS.add(obj);
                while (MOMENTOS.size() > 4) MOMENTOS.poll();
            }
            // Unlike esquecer, this keeps the table, the queued reports and moments, and aoVivoEm.
            case 6 -> {
                // a temporada fechou: limpa tudo menos a tabela
                ativa = false;
                estado = new JsonObject();
                fila = new JsonObject();
                encontrada = new JsonObject();
                aoVivo = new JsonObject();
                assistir = new JsonObject();
            }
            case 7 -> {
                // The screen closes only when watching is on and "n" changed. A packet with
                // vendo=false still replaces the notice but never closes anything.
                boolean mudou = bool(obj, "vendo") && num(obj, "n") != num(assistir, "n");
                assistir = obj;
                if (mudou) {
                    // quem espiava a tabela não fica olhando o vazio: a luta a vigiar mudou
                    RanqTela.fecharSeAberta();
                }
            }
            case 8 -> {
                aoVivo = obj;
                aoVivoEm = System.currentTimeMillis();
            }
            default -> {
                // pacote desconhecido: ignora
            }
        }

        // Iterating a copy lets a listener call ouvir or pararDeOuvir while running. Listeners run
        // after every packet, even unknown types.
        for (Runnable ouvinte : OUVINTES.toArray(new Runnable[0])) {
            ouvinte.run();
        }
    }

    /**
     * Afina a diferença entre o relógio do SERVIDOR e o nosso, pelo campo {@code "agora"} (epoch-ms)
     * do pacote. Sem isso um cliente com o relógio adiantado acharia a confirmação já expirada.
     * Sem o campo, nada muda.
     */
    private static void acertarRelogio(final JsonObject o) {
        if (o.has("agora") && o.get("agora").isJsonPrimitive()) {
            // Offset = server minus local. If the server sends 10000 and the local clock reads
            // 9400, relogio = 600 and agora() adds 600. Without the field, the last offset stays.
            relogio = o.get("agora").getAsLong() - System.currentTimeMillis();
        }
    }

    /** O "agora" no relógio do servidor. */
    public static long agora() {
        return System.currentTimeMillis() + relogio;
    }

    public static void ouvir(final Runnable ouvinte) {
        // Duplicates are checked with equals. A new lambda on each call is a new instance, so
        // pararDeOuvir needs the same reference that was registered.
        if (!OUVINTES.contains(ouvinte)) {
            OUVINTES.add(ouvinte);
        }
    }

    public static void pararDeOuvir(final Runnable ouvinte) {
        OUVINTES.remove(ouvinte);
    }

    // ---- leitura (roda em qualquer lugar da interface) ----

    /** A temporada está aberta? */
    public static boolean ativa() {
        return ativa;
    }

    public static JsonObject estado() {
        return estado;
    }

    public static JsonObject tabela() {
        return tabela;
    }

    public static JsonObject fila() {
        return fila;
    }

    public static JsonObject aoVivo() {
        return aoVivo;
    }

    public static long aoVivoEm() {
        return aoVivoEm;
    }

    /** O aviso de plateia mais recente. */
    public static JsonObject assistir() {
        return assistir;
    }

    /** Pede ao servidor a luta ao vivo. */
    public static void pedirAoVivo() {
        enviar((byte) 11, "");
    }

    /** A confirmação pendente, ou {@code null} se não há nenhuma (ou já passou do fim). */
    public static JsonObject encontrada() {
        // Here fim <= 0 means nothing is pending. With fim 60000, the object is still returned
        // until agora() passes 61500.
        if (num(encontrada, "fim") <= 0) return null;
        // uma folga curta depois do fim: o servidor decide no instante dele e a resposta ainda pode estar a caminho
        return RanqCliente.agora() > num(encontrada, "fim") + 1500L ? null : encontrada;
    }

    /** Entrega, uma vez só, o próximo relatório de partida a exibir ({@code null} se não há). */
    public static JsonObject proximoResultado() {
        return RESULTADOS.poll();
    }

    /** Entrega o próximo momento especial a exibir ({@code null} se não há). */
    public static JsonObject proximoMomento() {
        return MOMENTOS.poll();
    }

    // ---- saída / operações ----

    /** Envia um comando ao servidor (entra na fila, sai, espia a tabela…). */
    public static void enviar(final byte acao, final String carga) {
        // A null payload is sent as an empty string.
        NetworkHandler.sendToServer(new RanqueadaC2S(acao, carga == null ? "" : carga));
    }

    /** Pede o estado atual. */
    public static void pedirEstado() {
        enviar((byte) 0, "");
    }

    /** Esquece tudo (o jogador saiu do mundo). */
    public static void esquecer() {
        // The clock offset, encontradaEm and the listener list are kept.
        ativa = false;
        estado = new JsonObject();
        tabela = new JsonObject();
        fila = new JsonObject();
        encontrada = new JsonObject();
        aoVivo = new JsonObject();
        assistir = new JsonObject();
        aoVivoEm = 0;
        RESULTADOS.clear();
        MOMENTOS.clear();
    }

    // ---- derivados ----

    /** A aba só aparece com a temporada aberta. */
    public static boolean abaVisivel() {
        return ativa;
    }

    /**
     * A ordem das abas do menu: a ranqueada entra logo depois dos torneios, SÓ com a temporada aberta
     * (fora dela a ordem recebida volta intacta).
     */
    public static BaseMenuScreen.MenuTabId[] ordem(final BaseMenuScreen.MenuTabId[] base) {
        // While the season is closed, the caller's own array is returned, not a copy.
        if (!abaVisivel()) {
            return base;
        }
        List<BaseMenuScreen.MenuTabId> lista = new ArrayList<>();
        for (BaseMenuScreen.MenuTabId aba : base) {
            // Any RANQUEADA already in the base is dropped, so it appears exactly once.
            if (aba == BaseMenuScreen.MenuTabId.RANQUEADA) {
                continue; // reposicionada logo abaixo
            }
            lista.add(aba);
            if (aba == BaseMenuScreen.MenuTabId.TORNEIOS) {
                lista.add(BaseMenuScreen.MenuTabId.RANQUEADA);
            }
        }
        // sem a aba TORNEIOS, a ranqueada entra antes da última aba
        if (!lista.contains(BaseMenuScreen.MenuTabId.RANQUEADA)) {
            // Without TORNEIOS, [A, B, C] becomes [A, B, RANQUEADA, C]. An empty base becomes
            // [RANQUEADA] because the index is clamped to 0.
            lista.add(Math.max(0, lista.size() - 1), BaseMenuScreen.MenuTabId.RANQUEADA);
        }
        return lista.toArray(new BaseMenuScreen.MenuTabId[0]);
    }

    /** Há uma pendência de luta esperando a resposta do jogador? (1 = sim, 0 = não). */
    public static int badge() {
        // The badge is 1 only while encontrada() still returns the card, which includes the 1.5 s
        // grace, and the player has not accepted.
        return encontrada() != null && !bool(encontrada, "euAceitei") ? 1 : 0;
    }

    // ---- leitura tolerante do JSON ----

    public static boolean bool(final JsonObject o, final String campo) {
        try {
            // Missing field, JSON null or a wrong type all give false.
            return o != null && o.has(campo) && o.get(campo).getAsBoolean();
        } catch (RuntimeException ex) {
            return false;
        }
    }

    public static long num(final JsonObject o, final String campo) {
        try {
            // Returns 0 for a missing, null or non-numeric field, so callers cannot tell 0 from
            // absent.
            return o == null || !o.has(campo) ? 0L : o.get(campo).getAsLong();
        } catch (RuntimeException ex) {
            return 0L;
        }
    }

    public static String str(final JsonObject o, final String campo) {
        try {
            // JSON null is treated like a missing field and gives "".
            return o == null || !o.has(campo) || o.get(campo).isJsonNull() ? "" : o.get(campo).getAsString();
        } catch (RuntimeException ex) {
            return "";
        }
    }

    /** Quando a pendência atual chegou (ms, relógio local). */
    public static long recebidaEm() {
        return encontradaEm;
    }
}
