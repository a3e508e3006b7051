package com.dragonminez.champions.planetabills;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Regras do Planeta de Bills. Fronteira pura da feature: sem Minecraft, sem DMZ e sem I/O.
 *
 * <p>Lê-se com {@link #ler(String)} e o arquivo de exemplo sai de {@link #exemplo()}. Gson bonito,
 * HTML escapado desligado.
 */
public final class PlanetaBillsRegras {

    public static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    // -------------------------------------------------------------- O planeta em si

    /** Desligado, o planeta não dá acesso, não serve missões e não faz ofertas. */
    public boolean ativo = PlanetaBillsRegras.ATIVO_PADRAO;

    public static final boolean ATIVO_PADRAO = true;

    /** O visual do planeta; nulo vira vazio e o texto é aparado ao normalizar. */
    public String visual = "";

    public boolean pvp = false;

    public boolean atualizarConstrucao = true;

    // -------------------------------------------------------------- Resgate

    /** Altura abaixo da qual o jogador é resgatado. Faixa [-64, 0]; valor não finito volta a -8. */
    public double alturaResgate = -8.0;

    // -------------------------------------------------------------- Oferta de Hakaishin

    /** Intervalo da oferta, em segundos. Faixa [0, 120]; valor não finito volta a 4. */
    public double ofertaIntervaloS = 4.0;

    // -------------------------------------------------------------- Sequência

    /** Saga que abre o ato I. Faixa [1, 52]. */
    public int atoIAbre = 1;
    /** Saga que fecha o ato I; nunca abaixo de {@link #atoIAbre}. Faixa [1, 52]. */
    public int atoIFecha = 8;

    /** Saga que libera o planeta de vez. Faixa [1, 52]. */
    public int permanenteAbre = 43;

    /** Chaves de missão que também são servidas pelo planeta. */
    public List<String> abreParaMissoes = new ArrayList<>(PlanetaBillsRegras.PADRAO_ABRE);

    // -------------------------------------------------------------- O que segue a missão

    public boolean voltaSemAcesso = true;

    // -------------------------------------------------------------- Listas padrão

    public static final List<String> PADRAO_ABRE =
            List.of("beerus_saga:40", "beerus_rito_sphinxian", "beerus_rito_grays");

    /** Missões sem número de saga que também vivem no planeta. */
    public static final Set<String> SECUNDARIAS_DO_PLANETA = Set.of("beerus_s7_a_soneca",
            "beerus_s8_o_peixe_sabe");

    public static PlanetaBillsRegras padrao() {
        return new PlanetaBillsRegras().normalizar();
    }

    public static PlanetaBillsRegras ler(String json) {
        JsonElement raiz;
        try {
            // A null text is parsed as empty, so it goes through the same checks as any other
            // input.
            raiz = JsonParser.parseString(json == null ? "" : json);
        } catch (RuntimeException e) {
            // Parser failures become IllegalArgumentException, keeping the cause, so callers only
            // need to catch one exception type.
            throw new IllegalArgumentException("JSON inv\u00e1lido: " + e.getMessage(), e);
        }
        // Valid JSON that is not an object, such as a number or an array, is rejected here.
        if (raiz == null || !raiz.isJsonObject()) {
            throw new IllegalArgumentException("a raiz n\u00e3o \u00e9 um objeto");
        }
        PlanetaBillsRegras regras;
        try {
            // Gson builds the object through the no-arg constructor, so fields missing from the
            // JSON keep their initializer defaults.
            regras = GSON.fromJson(raiz, PlanetaBillsRegras.class);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("campo com tipo errado: " + e.getMessage(), e);
        }
        // Normalization always runs, so every object returned by ler is already within its ranges.
        return (regras == null ? new PlanetaBillsRegras() : regras).normalizar();
    }

    /** Põe cada campo na sua faixa e tira as chaves nulas ou em branco. */
    public PlanetaBillsRegras normalizar() {
        visual = visual == null ? "" : visual.trim();
        if (!Double.isFinite(alturaResgate)) {
            alturaResgate = -8.0;
        }
        // This clamp follows the finite check because Math.min and Math.max pass NaN through. For
        // example, -100 becomes -64 and 5 becomes 0.
        alturaResgate = Math.max(-64.0, Math.min(0.0, alturaResgate));
        if (!Double.isFinite(ofertaIntervaloS)) {
            ofertaIntervaloS = 4.0;
        }
        ofertaIntervaloS = Math.max(0.0, Math.min(120.0, ofertaIntervaloS));
        atoIAbre = Math.max(1, Math.min(52, atoIAbre));
        // The lower bound is atoIAbre after it has been clamped. For example, atoIAbre 10 with
        // atoIFecha 3 gives atoIFecha 10.
        atoIFecha = Math.max(atoIAbre, Math.min(52, atoIFecha));
        permanenteAbre = Math.max(1, Math.min(52, permanenteAbre));
        if (abreParaMissoes == null) {
            abreParaMissoes = new ArrayList<>(PADRAO_ABRE);
        } else {
            // Copying lets removeIf work even when the list came in immutable, and it detaches the
            // field from the caller's list.
            abreParaMissoes = new ArrayList<>(abreParaMissoes);
            abreParaMissoes.removeIf(missao -> missao == null || missao.isBlank());
        }
        return this;
    }

    public boolean abrePara(String quest) {
        // Only the queried key is trimmed. Stored keys are compared exactly as they are kept.
        return quest != null && abreParaMissoes != null && abreParaMissoes.contains(quest.trim());
    }

    public boolean servidoPeloPlaneta(String quest) {
        if (!ativo || quest == null) return false;
        // Keys that are not sagas give -1, and "beerus_saga:0" gives 0. Both take the secondary
        // branch.
        int saga = numero(quest);
        // Sagas numeradas pela lista do planeta; as outras pelas secundárias. As chaves extras valem nos dois casos.
        return saga > 0
                ? MISSOES_DO_PLANETA.contains(saga) || abrePara(quest)
                : SECUNDARIAS_DO_PLANETA.contains(quest) || abrePara(quest);
    }

    /** Como {@link #acesso(boolean, boolean, Set)}, mas quem tem missão do planeta entra mesmo sem a saga. */
    public Acesso acesso(boolean disponivel, boolean liberado, Set<String> concluidas, boolean temMissao) {
        Acesso acesso = acesso(disponivel, liberado, concluidas);
        // Only SEM_MISSAO is lifted. DESLIGADO and INDISPONIVEL still win even when temMissao is
        // true.
        return acesso == Acesso.SEM_MISSAO && temMissao ? Acesso.OK : acesso;
    }

    /** As sagas que acontecem no planeta. */
    public static final Set<Integer> MISSOES_DO_PLANETA = Set.of(2, 3, 4, 5, 8, 44, 45, 46, 47, 48,
            49, 50, 51, 52);

    /** A chave de uma Saga de Bills pelo número. A fórmula mora num lugar só. */
    public static String chave(int saga) { return "beerus_saga:" + saga; }

    /** O número de uma saga, ou -1 para o que não é saga de Bills. */
    public static int numero(String quest) {
        String prefixo = "beerus_saga";
        // The colon is required, so a bare "beerus_saga" gives -1.
        if (quest == null || !quest.startsWith(prefixo + ":")) return -1;
        try {
            // Spaces after the colon are trimmed, so "beerus_saga: 7" gives 7. A negative number
            // is returned as is, and any parse failure gives -1.
            return Integer.parseInt(quest.substring(prefixo.length() + 1).trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    // -------------------------------------------------------------- Os atos como dados

    /** Quem o jogador é para o planeta. */
    public enum Acesso {
        /** Pode ir ao planeta. */
        OK,
        /** O planeta está desligado ({@code ativo = false}). */
        DESLIGADO,
        /** O planeta não está disponível para o jogador. */
        INDISPONIVEL,
        /** Ainda não desbloqueou pelas sagas. */
        SEM_MISSAO
    }

    public Acesso acesso(boolean disponivel, boolean liberado, Set<String> concluidas) {
        if (!ativo) return Acesso.DESLIGADO;
        if (!disponivel) return Acesso.INDISPONIVEL;
        if (liberado) return Acesso.OK;
        Set<String> feitas = concluidas == null ? Set.of() : concluidas;
        if (feitas.contains(chave(permanenteAbre))) return Acesso.OK;
        // Dentro do ato I: já abriu e ainda não fechou.
        if (feitas.contains(chave(atoIAbre)) && !feitas.contains(chave(atoIFecha))) return Acesso.OK;
        return Acesso.SEM_MISSAO;
    }

    /** O que oferecer ao jogador quando uma saga termina. */
    public enum Oferta {
        IR,
        VOLTAR,
        NADA
    }

    /** Leva ao planeta se a próxima saga é dele, ou de volta se não é. */
    public Oferta aoConcluir(String quest, boolean noPlaneta) {
        if (!ativo) return Oferta.NADA;
        int saga = numero(quest);
        // From 52 upward there is no next saga to check. Finishing 51 still checks 52.
        if (saga < 1 || saga >= 52) return Oferta.NADA;
        // Finishing 43 off the planet gives IR, because 44 is in the set. Finishing 5 on the
        // planet gives VOLTAR, because 6 is not.
        boolean proximaNoPlaneta = MISSOES_DO_PLANETA.contains(saga + 1);
        if (proximaNoPlaneta && !noPlaneta) return Oferta.IR;
        if (!proximaNoPlaneta && noPlaneta) return Oferta.VOLTAR;
        return Oferta.NADA;
    }

    /** O que fazer com quem entra no jogo. */
    public enum Login {
        NADA,
        FICAR,
        DEVOLVER
    }

    public Login noLogin(boolean noPlaneta, boolean temAcesso) {
        if (!noPlaneta) return Login.NADA;
        // A player on the planet stays only if it is on and they have access. Otherwise they are
        // sent back, including when the planet has been switched off.
        return ativo && temAcesso ? Login.FICAR : Login.DEVOLVER;
    }

    /** Verdadeiro quando a altura está abaixo de {@link #alturaResgate}. */
    public boolean resgatar(double altura) {
        // Non-finite heights never trigger a rescue. The comparison is strict, so standing exactly
        // at alturaResgate does not either.
        return Double.isFinite(altura) && altura < alturaResgate;
    }

    /** O planeta conta como a dimensão do espaço quando a consulta é por ela. */
    public static boolean contaComoEspaco(boolean habilitado, String dimensao, String consultada) {
        return habilitado && "dragonminez:space".equals(consultada) && "dragonminez:planeta_bills".equals(dimensao);
    }

    /** Lê só o {@code "ativo": false} de um arquivo que não passou pelo parser; o resto vale como ligado. */
    public static boolean ativoDeArquivoTorto(String texto) {
        // \b rejects longer words such as "falsey". Any other text, and null text, counts as on.
        return texto == null || !Pattern.compile("\"ativo\"\\s*:\\s*false\\b").matcher(texto).find();
    }

    /** Os chunks {x, z} que cobrem a caixa {minX, minZ, maxX, maxZ} em blocos. */
    public static List<int[]> chunksDoPlaneta(int[] caixa) {
        List<int[]> chunks = new ArrayList<>();
        if (caixa == null || caixa.length < 4) return chunks;
        // floorDiv rounds down, so block -1 falls in chunk -1. The box {-1, 0, 16, 15} gives x
        // -1..1 at z 0, three chunks in order of z, then x. A min above its max gives an empty
        // list.
        for (int chunkZ = Math.floorDiv(caixa[1], 16); chunkZ <= Math.floorDiv(caixa[3], 16); chunkZ++) {
            for (int chunkX = Math.floorDiv(caixa[0], 16); chunkX <= Math.floorDiv(caixa[2], 16); chunkX++) {
                chunks.add(new int[]{chunkX, chunkZ});
            }
        }
        return chunks;
    }

    // -------------------------------------------------------------- I/O

    public static String exemplo() {
        // The result ends with a trailing newline.
        return GSON.toJson(padrao()) + "\n";
    }
}
