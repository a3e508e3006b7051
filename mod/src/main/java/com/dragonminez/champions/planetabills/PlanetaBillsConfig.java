package com.dragonminez.champions.planetabills;

import java.nio.file.attribute.FileTime;

/**
 * As regras do planeta, lidas de {@code planeta_bills.json}. A regra em uso fica em memória e é
 * trocada inteira a cada leitura que dá certo.
 */
public final class PlanetaBillsConfig {
    private PlanetaBillsConfig() {}

    static final org.slf4j.Logger LOG = com.mojang.logging.LogUtils.getLogger();

    /**
     * Starts at the default, so get() has rules before the first read.
     */
    private static volatile PlanetaBillsRegras atual = PlanetaBillsRegras.padrao();
    /**
     * Modification time seen at the last read, kept even after a failed read; null when the file
     * was absent or after usarPasta.
     */
    private static volatile FileTime lido;
    /** A pasta do arquivo; {@code null} usa a config do jogo. */
    private static volatile java.nio.file.Path pasta;
    /** "" se a última leitura deu certo; senão a mensagem do erro. */
    private static volatile String ultimoErro = "";
    /** Já houve uma leitura? A primeira é a do boot. */
    private static volatile boolean leuAlgumaVez;

    public static PlanetaBillsRegras get() {
        return atual;
    }

    /** "" se a última leitura deu certo; senão a mensagem do erro. */
    public static String ultimoErro() {
        return ultimoErro;
    }

    /** Troca a regra em uso; {@code null} é ignorado. */
    public static void usar(PlanetaBillsRegras regras) {
        if (regras != null) {
            atual = regras;
        }
    }

    /**
     * Aponta a pasta dona do arquivo. {@code null} volta pro padrão (config do jogo). Esquece a
     * leitura anterior, como se nada tivesse sido lido ainda.
     */
    public static void usarPasta(java.nio.file.Path pastaDeConfig) {
        pasta = pastaDeConfig;
        lido = null;
        // Reset so that the next carregar treats a failed read as a boot read.
        leuAlgumaVez = false;
    }

    /**
     * {@code planeta_bills.json} na pasta escolhida por {@link #usarPasta}, ou em
     * {@code config/dragonminez/}.
     */
    public static java.nio.file.Path arquivo() {
        java.nio.file.Path base = pasta;
        if (base == null) {
            try {
                base = net.minecraftforge.fml.loading.FMLPaths.CONFIGDIR.get().resolve("dragonminez");
            } catch (RuntimeException | LinkageError semFml) {
                base = java.nio.file.Path.of("config", "dragonminez"); // sem o Forge carregado
            }
        }
        return base.resolve(PlanetaBillsIds.ARQUIVO);
    }

    /**
     * Lê o arquivo <em>agora</em>, sem cache e sem mexer na regra em uso. Ausente: o padrão.
     * Ilegível: o padrão, com o {@code ativo} tirado do texto torto.
     */
    public static PlanetaBillsRegras lerAgora() {
        java.nio.file.Path arquivo = arquivo();
        String json = null;
        try {
            if (!java.nio.file.Files.exists(arquivo)) {
                return PlanetaBillsRegras.padrao();
            }
            json = java.nio.file.Files.readString(arquivo,
                    java.nio.charset.StandardCharsets.UTF_8);
            return PlanetaBillsRegras.ler(json);
        } catch (Exception jeitoErrado) {
            // json stays null when the failure came before or during readString.
            boolean dono = PlanetaBillsRegras.ativoDeArquivoTorto(json);
            LOG.warn("{} {} ilegível ({}): fica {} — conserte o arquivo (para desligar:"
                            + " {\"ativo\": false} e reiniciar)",
                    PlanetaBillsIds.LOG, arquivo, jeitoErrado.getMessage(),
                    dono ? "LIGADO (o padrão)" : "DESLIGADO (o texto diz \"ativo\": false)");
            PlanetaBillsRegras padrao = PlanetaBillsRegras.padrao();
            // Only ativo comes from the broken text; every other rule is the default.
            padrao.ativo = dono;
            return padrao;
        }
    }

    /**
     * Returns "" on success or with no file, else the error message. After boot, a failed read
     * keeps the previous rules. Synchronized so two reloads don't mix their field updates.
     */
    public static synchronized String carregar() {
        java.nio.file.Path arquivo = arquivo();
        // Taken before the read, because the branches below set leuAlgumaVez.
        boolean boot = !leuAlgumaVez;
        String json = null;
        try {
            if (!java.nio.file.Files.exists(arquivo)) {
                atual = PlanetaBillsRegras.padrao();
                lido = null;
                ultimoErro = "";
                leuAlgumaVez = true; // sem arquivo: vale o padrão
                return "";
            }
            // The time is taken before reading, so an edit during the read leaves a newer time on
            // disk and the next check reads again.
            FileTime visto = java.nio.file.Files.getLastModifiedTime(arquivo);
            json = java.nio.file.Files.readString(arquivo, java.nio.charset.StandardCharsets.UTF_8);
            atual = PlanetaBillsRegras.ler(json);
            leuAlgumaVez = true;
            // lido moves only after ler accepts the text.
            lido = visto;
            ultimoErro = "";
            return "";
        } catch (Exception jeitoErrado) {
            // Marca o lido mesmo torto, senão o talvezRecarregar tenta de novo a cada chamada.
            try {
                lido = java.nio.file.Files.getLastModifiedTime(arquivo);
            } catch (Exception ignorado) {
            }
            ultimoErro = jeitoErrado.getMessage() == null
                    ? jeitoErrado.toString() : jeitoErrado.getMessage();
            // No boot não há regra anterior para manter: vale o padrão, e só um "ativo": false
            // explícito no texto desliga.
            if (boot) {
                PlanetaBillsRegras dono = PlanetaBillsRegras.padrao();
                dono.ativo = PlanetaBillsRegras.ativoDeArquivoTorto(json);
                atual = dono;
                leuAlgumaVez = true;
            }
            LOG.warn("{} planeta_bills.json recusado ({}): {}",
                    PlanetaBillsIds.LOG,
                    boot
                            ? "no boot: " + (atual.ativo
                                    ? "LIGADO, o padrao" : "DESLIGADO, o texto diz "
                                            + "\"ativo\": false")
                            : "fica o anterior",
                    ultimoErro);
            return ultimoErro;
        }
    }

    /** Recarrega SÓ se o arquivo mudou. */
    static void talvezRecarregar() {
        java.nio.file.Path arquivo = arquivo();
        try {
            FileTime agora = java.nio.file.Files.exists(arquivo)
                    ? java.nio.file.Files.getLastModifiedTime(arquivo) : null;
            // Reloads when the file vanished after a read (agora null, lido set) or its time
            // differs from lido, including the first sighting with lido null. Example: absent
            // before and now, both null, so nothing happens.
            if ((agora == null) ? lido != null : !agora.equals(lido)) {
                carregar();
            }
        } catch (Exception ilegivel) {
            // A próxima chamada tenta de novo.
        }
    }
}
