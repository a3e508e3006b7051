package com.dragonminez.champions.lutadivina.patamar2;

import com.dragonminez.champions.lutadivina.LutaDivinaDados;
import com.dragonminez.common.config.LutaDivinaConfig;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * O patamar II da Luta Divina: soma os dados do patamar 2 aos do patamar 1, escolhe o estilo
 * das formas do patamar 2 e guarda os interruptores. Desliga-se inteiro com:
 *
 * <blockquote><pre>
 *   -Ddragonminez.champions.lutaDivina2=false
 * </pre></blockquote>
 */
public final class LutaDivinaII {

    /** A pasta do patamar 2 dentro dos recursos. */
    public static final String RAIZ_II = "data/dragonminez/luta_divina/patamar2/";
    /** O arquivo de animações do patamar 2. */
    public static final String ANIMACOES_II = "animations/entity/races/luta_divina_ii.animation.json";

    // -------------------------------------------------------------- interruptores

    /** A propriedade da JVM que desliga o patamar 2. */
    public static final String JVM = "dragonminez.champions.lutaDivina2";

    /** A chave do toggle da família dentro de {@code racas}. */
    public static final String CHAVE_PATAMAR2 = "patamar2";
    /** A chave do toggle dos golpes do patamar 2. */
    public static final String CHAVE_GOLPES2 = "golpes2";

    /** O índice padrão do campo do cofre lido pelas regras de {@link #estadoII}. */
    public static final int INDICE_BITS = 2;

    /** O prefixo dos nomes de clipe do patamar 2. */
    public static final String PREFIXO_CLIPE = "combat.ld2_";

    // ------------------------------------------------------- a cena dos sinais

    public static final int CENA = 52;
    public static final int CENA_SEGURA = 1_000;
    public static final int CENA_FECHA = 1_001;
    public static final int CENA_SEM_MAOS = 1_002;

    private LutaDivinaII() {
    }

    /**
     * @return {@code true} quando a propriedade {@link #JVM} vale {@code "false"} — só esse
     *         valor desliga o patamar 2.
     */
    public static boolean desligadaNaJvm() {
        // Only the text "false", ignoring case and surrounding spaces, turns tier 2 off. An unset
        // property reads as "" and leaves it on, and so do values like "0" or "no".
        return "false".equalsIgnoreCase(System.getProperty(JVM, "").trim());
    }

    /**
     * Lê os quatro JSONs do patamar 2 pelo classloader e soma-os aos do patamar 1
     * ({@linkplain #mesclar(byte[][], byte[], byte[], byte[], byte[]) a soma}). Com o patamar 2
     * desligado na JVM, ou sem classloader, devolve os dados do patamar 1 intactos.
     */
    public static byte[][] mesclar(ClassLoader carregador, byte[] estilos, byte[] tabelas,
                                   byte[] paletas, byte[] clipes) {
        // The four slots are always in the order estilos, tabelas, paletas, clipes. Both the early
        // return and the merge keep that order.
        byte[][] patamar1 = {estilos, tabelas, paletas, clipes};
        if (desligadaNaJvm() || carregador == null) {
            return patamar1;
        }
        // ler gives null for a missing file. A missing estilos.json returns tier 1 unchanged, and
        // any other missing file only keeps its own tier-1 slot.
        return mesclar(patamar1, ler(carregador, "estilos.json"), ler(carregador, "contatos.json"),
                ler(carregador, "efeitos.json"), ler(carregador, "clipes.json"));
    }

    /**
     * Soma os dados já lidos do patamar 2 aos do patamar 1 (estilos, tabelas, paletas, clipes),
     * acrescentando só as entradas que o patamar 1 ainda não tem. As tabelas só entram quando
     * {@code pontos} e {@code passoMs} são iguais nos dois. Em qualquer erro, devolve o patamar 1.
     */
    public static byte[][] mesclar(byte[][] patamar1, byte[] estilos, byte[] tabelas,
                                   byte[] paletas, byte[] clipes) {
        // No tier-2 styles means no merge at all, even when the other three tier-2 files exist.
        if (estilos == null || patamar1 == null || patamar1.length < 4 || patamar1[0] == null) {
            return patamar1;
        }
        try {
            // The clone is shallow, so the caller's array is never modified. Slots that are not
            // merged keep the same byte arrays.
            byte[][] soma = patamar1.clone();
            soma[0] = juntar(patamar1[0], estilos, "estilos", null);
            // As tabelas só entram com pontos e passoMs iguais nos dois patamares.
            if (patamar1[1] != null && tabelas != null) {
                // Each obj call parses the bytes again. Malformed JSON throws here and is caught
                // below.
                JsonObject t1 = obj(patamar1[1]);
                JsonObject t2 = obj(tabelas);
                if (t1 != null && t2 != null
                        && String.valueOf(t1.get("pontos")).equals(String.valueOf(t2.get("pontos")))
                        && String.valueOf(t1.get("passoMs")).equals(String.valueOf(t2.get("passoMs")))) {
                    soma[1] = juntar(patamar1[1], tabelas, "tabelas", null);
                }
            }
            if (patamar1[2] != null && paletas != null) {
                soma[2] = juntar(patamar1[2], paletas, "paletas", null);
            }
            if (patamar1[3] != null && clipes != null) {
                soma[3] = juntar(patamar1[3], clipes, "clipes", null);
            }
            return soma;
        } catch (RuntimeException erro) {
            // A parse error in any one file discards all four merges, not only the failing one.
            return patamar1; // em erro, fica só o patamar 1
        }
    }

    /**
     * Acrescenta ao objeto {@code caminho} do patamar 1 as entradas do mesmo objeto no
     * patamar 2 que ainda não existem; na colisão, o patamar 1 vence. Sem entrada nova,
     * devolve os bytes originais, sem re-serializar.
     */
    private static byte[] juntar(byte[] patamar1, byte[] patamar2, String caminho, String id) {
        JsonObject baseArquivo = obj(patamar1);
        JsonObject dados = obj(patamar2);
        if (baseArquivo == null || dados == null) {
            return patamar1;
        }
        // A value under caminho that is not an object counts as absent. The add below then
        // replaces it with the new object.
        JsonObject def = baseArquivo.has(caminho) && baseArquivo.get(caminho).isJsonObject()
                ? baseArquivo.getAsJsonObject(caminho) : null;
        JsonObject add = dados.has(caminho) && dados.get(caminho).isJsonObject()
                ? dados.getAsJsonObject(caminho) : null;
        // The merge is a no-op when tier 2 lacks the object or it is empty.
        if (add == null || add.entrySet().isEmpty()) {
            return patamar1;
        }
        if (def == null) {
            def = new JsonObject();
            baseArquivo.add(caminho, def);
        }
        int novos = 0;
        for (Map.Entry<String, JsonElement> entrada : add.entrySet()) {
            // On a collision the whole tier-1 entry wins. Inner fields of the tier-2 entry are not
            // merged in.
            if (def.has(entrada.getKey())) {
                continue;
            }
            def.add(entrada.getKey(), entrada.getValue());
            novos++;
        }
        if (novos == 0) {
            return patamar1; // nada entrou: bytes originais, sem re-serializar
        }
        // A default Gson writes compact output and escapes characters such as < and >. The JSON
        // meaning is unchanged, but the original formatting is lost.
        return new Gson().toJson(baseArquivo).getBytes(StandardCharsets.UTF_8);
    }

    /** O JSON inteiro como objeto, ou nulo quando não é um objeto. */
    private static JsonObject obj(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        JsonElement raiz = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8));
        return raiz != null && raiz.isJsonObject() ? raiz.getAsJsonObject() : null;
    }

    /** Lê um arquivo do patamar 2 pelo classloader; nulo quando não existe ou a leitura falha. */
    public static byte[] ler(ClassLoader carregador, String arquivo) {
        // Try-with-resources accepts a null resource and then skips close.
        try (InputStream entrada = carregador == null ? null
                : carregador.getResourceAsStream(RAIZ_II + arquivo)) {
            if (entrada == null) {
                return null;
            }
            ByteArrayOutputStream baú = new ByteArrayOutputStream();
            entrada.transferTo(baú);
            return baú.toByteArray();
        } catch (IOException fique6Fios) {
            return null;
        }
    }

    /** As chaves do objeto {@code motor} copiadas por {@link #motor}. */
    static final String[] MOTOR = {"projetil", "onda", "puxa", "vel", "lanca", "salto"};

    /** O nome da variante padrão. */
    public static final String BASE = "base";

    /** Copia para {@code destino} as chaves de {@link #MOTOR} presentes no objeto {@code motor} de {@code origem}. */
    public static void motor(JsonObject origem, JsonObject destino) {
        JsonElement motor = origem == null ? null : origem.get("motor");
        if (motor == null || !motor.isJsonObject() || destino == null) {
            return;
        }
        for (String chave : MOTOR) {
            // Keys absent from motor are left alone in destino. Keys that are present replace
            // destino's value.
            if (motor.getAsJsonObject().has(chave)) {
                // deepCopy keeps later edits to destino from reaching origem.
                destino.add(chave, motor.getAsJsonObject().get(chave).deepCopy());
            }
        }
    }

    /** Se a forma declara {@code "patamar": 2}. */
    public static boolean ehII(LutaDivinaDados.Forma forma) {
        if (forma == null || forma.bruto == null) {
            return false;
        }
        JsonElement patamar = forma.bruto.get("patamar");
        // Only a JSON number counts. The string "2" is not tier 2.
        return patamar != null && patamar.isJsonPrimitive() && patamar.getAsJsonPrimitive().isNumber()
                && patamar.getAsInt() == 2;
    }

    /** Se o estilo pertence a uma forma do patamar 2. */
    public static boolean ehEstiloII(LutaDivinaDados dados, String estilo) {
        return dados != null && estilo != null && ehII(dados.formaDoEstilo(estilo));
    }

    /** O estilo da forma para o estado lido do cofre, sem extra. */
    public static String estiloII(LutaDivinaDados.Forma forma, LutaDivinaConfig cfg, int[] cofre) {
        return estiloII(forma, cfg, cofre, null);
    }

    /**
     * O estilo da forma para o estado lido do cofre e do {@code extra}: o estilo da variante
     * casada por {@link #estadoII}; sem variante casada, o da variante {@link #BASE} ou o primeiro.
     * Nulo quando a forma não tem estilos ou está desligada.
     */
    public static String estiloII(LutaDivinaDados.Forma forma, LutaDivinaConfig cfg,
                                  int[] cofre, String extra) {
        if (forma == null || forma.estilos.isEmpty() || !ligada(cfg, forma)) {
            return null;
        }
        String modo = estadoII(forma, cofre, extra);
        if (modo != null) {
            // variantes and estilos are matched by index, so variant i selects style i. The
            // variant name comparison ignores case.
            for (int i = 0; i < forma.variantes.size(); i++) {
                if (forma.variantes.get(i).equalsIgnoreCase(modo)) {
                    return forma.estilos.get(i);
                }
            }
        }
        // indexOf is case-sensitive, unlike the loop above, so "Base" is not taken as the default.
        // Without an exact "base" the first style is used.
        int base = forma.variantes.indexOf(BASE);
        return forma.estilos.get(base >= 0 ? base : 0);
    }

    /** A variante do estado da forma, sem extra. */
    public static String estadoII(LutaDivinaDados.Forma forma, int[] cofre) {
        return estadoII(forma, cofre, null);
    }

    /**
     * Percorre as regras {@code estadoII} da forma e devolve a primeira variante que casa:
     * por {@code extra} (o nome igual ao extra dado), por {@code bit} ligado no campo
     * {@code indice} do cofre, ou por {@code soma} (a variante numérica mais próxima do campo
     * mais a soma). Nulo quando nada casa.
     */
    public static String estadoII(LutaDivinaDados.Forma forma, int[] cofre, String extra) {
        JsonElement regras = forma == null || forma.bruto == null ? null : forma.bruto.get("estadoII");
        if (regras == null || !regras.isJsonArray()) {
            return null;
        }
        // Rules are tried in file order, and the first one that matches wins.
        for (JsonElement regra : regras.getAsJsonArray()) {
            if (!regra.isJsonObject()) {
                continue;
            }
            JsonObject r = regra.getAsJsonObject();
            // uma entrada com extra casa só pelo nome do extra
            if (r.has("extra")) {
                if (extra != null && r.has("nome")
                        && extra.equalsIgnoreCase(r.get("extra").getAsString())) {
                    return r.get("nome").getAsString();
                }
                continue;
            }
            // With an indice outside the vault, the field reads as 0. Bit rules then never match,
            // and soma starts from 0.
            int indice = r.has("indice") ? r.get("indice").getAsInt() : INDICE_BITS;
            if (r.has("bit") && r.has("nome")) {
                int bit = r.get("bit").getAsInt();
                // Only bits 0 to 30 are checked, so the sign bit never matches. Example: field 6
                // (binary 110) matches bit 1 and not bit 0.
                if (bit >= 0 && bit < 31 && ((valor(cofre, indice) >> bit) & 1) != 0) {
                    return r.get("nome").getAsString();
                }
            } else if (r.has("soma")) {
                // a variante numérica mais próxima de campo + soma
                int convocada = valor(cofre, indice) + r.get("soma").getAsInt();
                String prometida = null;
                int escalax = Integer.MAX_VALUE;
                for (String var : forma.variantes) {
                    int n;
                    try {
                        n = Integer.parseInt(var);
                    } catch (NumberFormatException dadoDeVariedade) {
                        continue; // variantes não numéricas ficam de fora
                    }
                    if (Math.abs(n - convocada) < escalax) {
                        escalax = Math.abs(n - convocada);
                        prometida = var;
                    }
                }
                // With no numeric variants this rule yields nothing, and the next rule is tried.
                if (prometida != null) {
                    return prometida;
                }
            }
        }
        return null;
    }

    /** A leitura do modo no lado cliente; instalada de fora, devolve nulo por padrão. */
    public static volatile Function<LivingEntity, String> modoCliente = ator -> null;

    /** O modo do jogador: no cliente por {@link #modoCliente}, no servidor pelo registro de {@link NosLutaII}; nulo em erro. */
    public static String modo(Player ator) {
        try {
            if (ator == null) {
                return null;
            }
            if (ator.m_9236_().m_5776_()) {
                return modoCliente.apply(ator);
            }
            return NosLutaII.modoDoEstilo(ator.m_20148_());
        } catch (RuntimeException | LinkageError jornaleira) {
            return null;
        }
    }

    private static int valor(int[] cofre, int indice) {
        // A null vault or an out-of-range index reads as 0.
        return cofre != null && indice >= 0 && indice < cofre.length ? cofre[indice] : 0;
    }

    /** A chave de toggle da forma: o campo {@code chave}, ou {@code <racaDivina>2}. */
    public static String chave(LutaDivinaDados.Forma forma) {
        JsonElement chave = forma == null || forma.bruto == null ? null : forma.bruto.get("chave");
        // Any primitive is read as text, so a numeric chave 5 becomes "5".
        if (chave != null && chave.isJsonPrimitive()) {
            return chave.getAsString();
        }
        // A null form gives "2". A null racaDivina gives "null2" through string concatenation.
        return (forma == null ? "" : forma.racaDivina) + "2";
    }

    /**
     * Se a forma está ligada: a JVM não desliga o patamar 2, e a config ativa tanto a família
     * ({@code racas.patamar2}) quanto a chave da própria forma. Lido a cada chamada.
     */
    public static boolean ligada(LutaDivinaConfig cfg, LutaDivinaDados.Forma forma) {
        // Unlike golpesLigados, cfg.ativa() is not consulted here. The null check comes first, so
        // no cfg method runs on null.
        return cfg != null && !desligadaNaJvm()
                && cfg.racaAtiva(CHAVE_PATAMAR2) && cfg.racaAtiva(chave(forma));
    }

    /**
     * Se os golpes do patamar 2 estão ligados: config ativa, JVM sem desligar, e as chaves
     * {@code patamar2} e {@code golpes2} ativas.
     */
    public static boolean golpesLigados(LutaDivinaConfig cfg) {
        return cfg != null && cfg.ativa() && !desligadaNaJvm()
                && cfg.racaAtiva(CHAVE_PATAMAR2) && cfg.racaAtiva(CHAVE_GOLPES2);
    }
}
