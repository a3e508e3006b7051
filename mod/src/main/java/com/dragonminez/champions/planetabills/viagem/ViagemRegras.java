package com.dragonminez.champions.planetabills.viagem;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * As regras da viagem como dado de operador, lidas de um {@code .json}. Um valor fora de faixa é grampeado na leitura.
 *
 * <p>Puro: sem Minecraft, para o {@code normalizar()} ser provado sem servidor.
 */
public final class ViagemRegras {

    /**
     * Pretty printing keeps the generated file editable, and no HTML escaping keeps ':' style text
     * and symbols literal.
     */
    public static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /** Desliga a viagem inteira. */
    public boolean ativa = true;

    /** Duração da primeira entrada em segundos. */
    public double duracaoPrimeiraS = 34.0;

    /** Duração das demais idas em segundos. */
    public double duracaoS = 20.0;

    /** Duração das voltas em segundos. */
    public double duracaoVoltaS = 16.0;

    /** Tamanho da descida curta, em segundos. */
    public double duracaoCurtaS = 2.5;

    /** Quando a corrente pode ser encurtada: {@code nunca}, {@code depois_da_primeira} ou {@code sempre}. */
    public String pular = DEPOIS_DA_PRIMEIRA;

    /** Liga o ganho do surfe na corrente. */
    public boolean surfe = true;

    /** Ganho do surfe; reduz a duração mínima da corrente. Sem surfe o ganho é 0. */
    public double surfeGanho = 0.35;

    /** Descanso entre viagens de IDA, em segundos. {@code 0} desliga. */
    public double recargaS = 0.0;

    /** Onde a ida pode partir. */
    public String partida = QUALQUER_LUGAR;

    /** Raio do "perto" quando {@link #partida} é "perto_do_whis". */
    public double raioWhis = 12.0;

    /** Recusa a partida em combate. */
    public boolean recusaEmCombate = true;

    /** Protege o jogador durante a corrente. */
    public boolean protege = true;

    /** Música da cena: ligada, faixa e volume. */
    public boolean musica = true;
    public String faixa = "dragonminez:cutscene.saga15_s29";
    public double volume = 0.8;

    /** Liga as falas da viagem. */
    public boolean falas = true;

    /** Esconde o corpo durante a cena e a corrente. */
    public boolean escondeCorpo = true;

    /** Folga extra, em segundos, somada ao limite da corrente. */
    public double limiteExtraS = 12.0;

    public static final String NUNCA = "nunca";
    public static final String DEPOIS_DA_PRIMEIRA = "depois_da_primeira";
    public static final String SEMPRE = "sempre";
    public static final String QUALQUER_LUGAR = "qualquer_lugar";
    public static final String CEU_ABERTO = "ceu_aberto";
    public static final String PERTO_DO_WHIS = "perto_do_whis";

    public static ViagemRegras padrao() {
        return new ViagemRegras().normalizar();
    }

    /** Lê o {@code .json}; lança {@link IllegalArgumentException} se não for um objeto ou tiver campo de tipo errado. */
    public static ViagemRegras ler(final String json) {
        final JsonElement raiz;
        try {
            // A null text is parsed as empty. Whatever that yields then fails the object check
            // below.
            raiz = JsonParser.parseString(json == null ? "" : json);
        } catch (final RuntimeException e) {
            throw new IllegalArgumentException("JSON inválido: " + e.getMessage(), e);
        }

        if (raiz == null || !raiz.isJsonObject()) {
            throw new IllegalArgumentException("a raiz não é um objeto");
        }

        // Campo no lugar errado (number onde cabe string) quebra aqui, não na leitura.
        final ViagemRegras lida;
        try {
            lida = GSON.fromJson(raiz, ViagemRegras.class);
        } catch (final RuntimeException e) {
            throw new IllegalArgumentException("campo com tipo errado: " + e.getMessage(), e);
        }

        // Gson builds through the no-argument constructor, so fields absent from the file keep
        // their declared defaults before clamping.
        return (lida == null ? new ViagemRegras() : lida).normalizar();
    }

    /** Um número vindo do arquivo nunca passa de {@code max} nem fica abaixo de {@code min}; não finito vira o padrão. */
    private static double faixaDe(final double valor, final double padrao, final double min, final double max) {
        // NaN or infinity falls back to the default, while a finite value is clamped. A duracaoS
        // of 500 becomes 180.
        return Double.isFinite(valor) ? Math.max(min, Math.min(max, valor)) : padrao;
    }

    private static String um(final String valor, final String padrao, final String... aceitos) {
        // The input is trimmed and lower-cased, and the canonical constant is returned. " SEMPRE "
        // becomes "sempre", and anything unknown becomes the default.
        final String limpo = valor == null ? "" : valor.trim().toLowerCase(Locale.ROOT);
        for (final String aceito : aceitos) {
            if (aceito.equals(limpo)) {
                return aceito;
            }
        }
        return padrao;
    }

    /** Aplica as grades. Idempotente, então pode rodar de novo depois da edição do operador. */
    public ViagemRegras normalizar() {
        // Every field is mapped back into its own range, so a second pass changes nothing. Boolean
        // fields are never touched.
        this.duracaoPrimeiraS = faixaDe(this.duracaoPrimeiraS, 34.0, 6.0, 180.0);
        this.duracaoS = faixaDe(this.duracaoS, 20.0, 4.0, 180.0);
        this.duracaoVoltaS = faixaDe(this.duracaoVoltaS, 16.0, 4.0, 180.0);
        this.duracaoCurtaS = faixaDe(this.duracaoCurtaS, 2.5, 1.5, 10.0);

        this.pular = um(this.pular, DEPOIS_DA_PRIMEIRA, NUNCA, DEPOIS_DA_PRIMEIRA, SEMPRE);
        this.surfeGanho = faixaDe(this.surfeGanho, 0.35, 0.0, 1.0);
        this.recargaS = faixaDe(this.recargaS, 0.0, 0.0, 86400.0);
        this.partida = um(this.partida, QUALQUER_LUGAR, QUALQUER_LUGAR, CEU_ABERTO, PERTO_DO_WHIS);
        this.raioWhis = faixaDe(this.raioWhis, 12.0, 2.0, 64.0);

        this.faixa = this.faixa == null ? "" : this.faixa.trim();
        // The namespace prefix alone counts as empty. The musica flag stays as read, and only the
        // track is cleared.
        if (!this.faixa.startsWith("dragonminez:") || this.faixa.length() <= "dragonminez:".length()) {
            // Faixa fora do namespace desliga só a música.
            this.faixa = "";
        }

        this.volume = faixaDe(this.volume, 0.8, 0.0, 1.0);
        this.limiteExtraS = faixaDe(this.limiteExtraS, 12.0, 3.0, 60.0);
        return this;
    }

    public enum Sentido {IDA, VOLTA}

    /** O que uma entrada precisa saber para montar o palco e contar o relógio. Imutável. */
    public record Plano(Sentido sentido, boolean primeira, double correnteS, double curtaS,
                        boolean podeEncurtar, double ganho, boolean protege, boolean esconde,
                        double limiteExtraS) {

        /** Duração mínima da corrente, descontado o ganho. */
        public double correnteMinS() {
            // A negative gain counts as zero, because a Plano can be built without normalizar().
            // Example: 20 / 1.35 ≈ 14.81 s.
            return this.correnteS / (1.0 + Math.max(0.0, ganho));
        }
    }

    /** Monta o plano de uma entrada. A primeira só encurta com {@code sempre}; as demais também com {@code depois_da_primeira}. */
    public Plano plano(final Sentido sentido, final int indice) {
        // Any index at or below zero is the first entry. The first entry uses duracaoPrimeiraS in
        // both directions.
        final boolean primeira = indice <= 0;
        final double total = primeira ? this.duracaoPrimeiraS : sentido == Sentido.VOLTA ? this.duracaoVoltaS : this.duracaoS;
        // This reads as SEMPRE, or DEPOIS_DA_PRIMEIRA on a later entry.
        final boolean encurtar = SEMPRE.equals(this.pular) || DEPOIS_DA_PRIMEIRA.equals(this.pular) && !primeira;
        // The short descent never exceeds the entry's total. A curta of 10 against a total of 4
        // gives 4.
        return new Plano(sentido, primeira, total, Math.min(this.duracaoCurtaS, total), encurtar,
                this.surfe ? this.surfeGanho : 0.0, this.protege, this.escondeCorpo, this.limiteExtraS);
    }

    /** Por que não partiu. {@link #OK} é a única em que parte; o resto é o que a tela e o chat contam. */
    public enum Recusa {
        OK,
        DESLIGADA,
        ESTADO,
        COMBATE,
        CENA,
        RECARGA,
        CEU,
        LONGE_DO_WHIS,
        OCUPADO
    }

    /** O retrato do estado que a decisão pede. */
    public record Pedido(
            Sentido sentido,
            boolean vivo,
            boolean jaViajando,
            boolean emCombate,
            boolean emCena,
            long recargaRestanteMs,
            boolean ceuAberto,
            boolean pertoDoWhis) {
    }

    /** Decide na ordem em que o branch diz não. Puro, para a árvore ser toda percorrida num teste. */
    public Recusa podePartir(final Pedido p) {
        // The first failing check decides. A disabled trip returns DESLIGADA even for a null
        // request, and OCUPADO wins over COMBATE.
        if (!this.ativa) {
            return Recusa.DESLIGADA;
        }
        if (p == null || !p.vivo()) {
            return Recusa.ESTADO;
        }
        if (p.jaViajando()) {
            return Recusa.OCUPADO;
        }
        if (this.recusaEmCombate && p.emCombate()) {
            return Recusa.COMBATE;
        }
        if (p.emCena()) {
            return Recusa.CENA;
        }
        // Recarga e posto de partida só valem para a IDA.
        if (p.sentido() == Sentido.IDA) {
            if (p.recargaRestanteMs() > 0) {
                return Recusa.RECARGA;
            }
            if (CEU_ABERTO.equals(this.partida) && !p.ceuAberto()) {
                return Recusa.CEU;
            }
            if (PERTO_DO_WHIS.equals(this.partida) && !p.pertoDoWhis()) {
                return Recusa.LONGE_DO_WHIS;
            }
        }
        return Recusa.OK;
    }

    /** Diz se a recusa é das que a volta trata sem aviso. */
    public static boolean voltaSeca(final Recusa recusa) {
        // These refusals make the return trip give up silently. The others are reported.
        return recusa == Recusa.COMBATE || recusa == Recusa.CENA || recusa == Recusa.RECARGA || recusa == Recusa.ESTADO;
    }

    /** Quanto falta da recarga, em ms, a partir do instante da última ida. */
    public long recargaRestanteMs(final long ultimaIdaEpochMs, final long agoraEpochMs) {
        // A last-trip time at or below zero means no trip was recorded. Example: a 30 s cooldown,
        // last trip at 1000000 and now 1010000 leaves 20000 ms.
        if (this.recargaS <= 0 || ultimaIdaEpochMs <= 0) {
            return 0;
        }
        return Math.max(0, ultimaIdaEpochMs + Math.round(this.recargaS * 1000.0) - agoraEpochMs);
    }

    /**
     * Leitura tolerante de um arquivo que não se deixou ler: só um {@code "ativa": false} explícito desliga a viagem.
     */
    public static boolean ativaDeArquivoTorto(final String conteudoCru) {
        if (conteudoCru == null) {
            return true;
        }

        // Só a ausência de `"ativa": false` autoriza.
        final java.util.regex.Matcher m =
                Pattern.compile("\"ativa\"\\s*:\\s*false\\b").matcher(conteudoCru);

        return !m.find();
    }

    /** O {@code .json} padrão pronto para colar — gerado da classe, então não mente sobre o nome do campo. */
    public static String exemplo() {
        // padrao() is normalized, so the sample shows the values as the game will use them. A
        // trailing newline ends the file.
        return GSON.toJson(padrao()) + "\n";
    }
}
