package com.dragonminez.champions.planetabills.viagem;

import com.mojang.logging.LogUtils;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;

/**
 * O dono do arquivo das regras de viagem: resolve onde ele mora, lê, e relê só quando o carimbo de
 * modificação muda.
 *
 * Errou a leitura: fica o que estava valendo (o padrão no boot), com a frase do erro no log. No boot,
 * o "ativa" do texto torto ainda é respeitado: ver {@link ViagemRegras#ativaDeArquivoTorto}.
 */
public final class ViagemConfig {

    private ViagemConfig() {}

    /** O nome do arquivo de regras. */
    public static final String ARQUIVO = "viagem_bills.json";

    /** O prefixo das frases deste assunto nos logs. */
    public static final String LOG_MARCA = "[ViagemBills]";

    static final Logger LOG = LogUtils.getLogger();

    /**
     * The fields are volatile so get() and the check can read them from any thread without the
     * lock. Writes happen inside the synchronized carregar.
     */
    private static volatile ViagemRegras atual = ViagemRegras.padrao();
    /** O carimbo do arquivo da última leitura; null enquanto não há arquivo lido. */
    private static volatile FileTime lido;
    private static volatile Path pasta; // null: usa a pasta de config do FMLPaths
    private static volatile String ultimoErro = "";
    private static volatile boolean leuAlgumaVez;

    public static ViagemRegras get() { return atual; }

    /** A frase do último erro de leitura, ou "" se a última leitura foi limpa. */
    public static String ultimoErro() { return ultimoErro; }

    /** Passa a valer uma lista de regras montada na mão (null é ignorado). */
    public static void usar(ViagemRegras regras) {
        if (regras != null) atual = regras;
    }

    /** Troca o diretório do arquivo e zera o estado da leitura. */
    public static void usarPasta(Path dir) {
        pasta = dir;
        lido = null;
        leuAlgumaVez = false;
    }

    public static Path arquivo() {
        Path dir = pasta;
        if (dir == null) {
            try {
                // If FMLPaths can't be reached, the fixed relative path below is used instead.
                dir = FMLPaths.CONFIGDIR.get().resolve("dragonminez");
            } catch (RuntimeException | LinkageError semForge) {
                dir = Path.of("config", "dragonminez");
            }
        }
        return dir.resolve(ARQUIVO);
    }

    /**
     * Lê o arquivo e troca as regras vigentes. Sem arquivo, vale o padrão. Erro depois do boot: as
     * regras não mudam; erro no boot: cai o padrão, com o "ativa" tirado do texto torto.
     *
     * @return a frase do erro, ou "" se leu limpo.
     */
    public static synchronized String carregar() {
        Path arq = arquivo();
        boolean boot = !leuAlgumaVez; // a primeira leitura é a do boot
        String textoConferido = null;
        try {
            // lido is set to null here so that a file created later has a stamp that differs and
            // gets read.
            if (!Files.exists(arq)) {
                atual = ViagemRegras.padrao();
                lido = null;                   // enquanto não há arquivo, o padrão manda
                ultimoErro = "";
                leuAlgumaVez = true;
                return "";
            }
            // The stamp is taken first. If the file changes during the read, the stored stamp is
            // older and the next check reads it again.
            FileTime carimboNovo = Files.getLastModifiedTime(arq); // o carimbo é pego antes de ler
            textoConferido = Files.readString(arq, StandardCharsets.UTF_8);
            atual = ViagemRegras.ler(textoConferido);
            leuAlgumaVez = true;
            lido = carimboNovo;
            ultimoErro = "";
            return "";
        } catch (Exception erro) {
            try {
                // Storing the stamp of the bad file stops talvezRecarregar from retrying it until
                // it is saved again.
                lido = Files.getLastModifiedTime(arq); // não reler o mesmo arquivo torto a cada verificação
            } catch (Exception nemExiste) {
                // sumiu entre o ler e o stat: a próxima verificação relê
            }
            ultimoErro = erro.getMessage() == null ? erro.toString() : erro.getMessage();
            // After boot, a failure leaves atual untouched. textoConferido is null if the failure
            // came before the read.
            if (boot) {
                ViagemRegras padrao = ViagemRegras.padrao();
                padrao.ativa = ViagemRegras.ativaDeArquivoTorto(textoConferido);
                atual = padrao;
                leuAlgumaVez = true;
            }
            LOG.warn("{} "+ARQUIVO+" recusado ({}): {}", LOG_MARCA,
                    boot ? "no boot: " + (atual.ativa
                            ? "LIGADA, o padrao" : "DESLIGADA, o texto diz \"ativa\": false")
                            : "fica o anterior",
                    ultimoErro);
            return ultimoErro;
        }
    }

    /**
     * Se o arquivo mudou (carimbo novo, ou sumiu o que foi lido), relê. Um arquivo torto não é relido
     * enquanto o carimbo for o mesmo do erro.
     */
    public static void talvezRecarregar() {
        // This method is not synchronized. carregar serializes the actual reload.
        Path arq = arquivo();
        try {
            FileTime agora = Files.exists(arq) ? Files.getLastModifiedTime(arq) : null;
            FileTime visto = lido;
            // With no file, a reload is needed only if a file was read before or nothing was ever
            // read. With a file, it is needed when the stamp differs from the last one read or
            // rejected.
            boolean mudou = agora == null ? (visto != null || !leuAlgumaVez) : !agora.equals(visto);
            if (mudou) carregar();
        } catch (Exception stat) {
            // arquivo no meio de uma troca: tenta na próxima verificação
        }
    }
}
