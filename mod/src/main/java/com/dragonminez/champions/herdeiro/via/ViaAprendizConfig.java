package com.dragonminez.champions.herdeiro.via;

import com.dragonminez.champions.herdeiro.HerdeiroArvore;
import com.mojang.logging.LogUtils;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;

/**
 * Le o via_aprendiz.json da pasta de config do dragonminez, recarrega quando o arquivo muda,
 * falha sem quebrar nada e guarda o ultimo erro (logado com a marca [ViaAprendiz] e
 * disponivel em ultimoErro()).
 */
public final class ViaAprendizConfig {
    private ViaAprendizConfig() {
    }

    public static final String ARQUIVO = "via_aprendiz.json";
    public static final String LOG_MARCA = "[ViaAprendiz]";
    static final Logger LOG = LogUtils.getLogger();

    /**
     * get() never returns null, since this starts as padrao and usar ignores null.
     */
    private static volatile ViaAprendizRegras atual = ViaAprendizRegras.padrao();
    /** ultima modificacao vista do arquivo (nula: ainda nao leu, ou o arquivo nao existe) */
    private static volatile FileTime lido;
    private static volatile Path pasta;
    /** mensagem do ultimo carregamento que falhou; vazia quando o ultimo deu certo */
    private static volatile String ultimoErro = "";
    /** a primeira leitura do arquivo precisa acontecer mesmo sem mudanca visivel */
    private static volatile boolean leuAlgumaVez;

    public static ViaAprendizRegras get() {
        return atual;
    }

    /** mensagem do ultimo erro: vazia = o json atual foi lido direitinho */
    public static String ultimoErro() {
        return ultimoErro;
    }

    /** aplica as regras e repassa o ativa para a arvore do herdeiro */
    public static void usar(ViaAprendizRegras regras) {
        if (regras != null) {
            atual = regras;
            HerdeiroArvore.viaLigada(regras.ativa);
        }
    }

    /** pasta onde mora o via_aprendiz.json; obriga uma nova leitura */
    public static void usarPasta(Path dir) {
        ViaAprendizConfig.pasta = dir;
        // Clearing both makes the next talvezRecarregar read from the new folder even if the file
        // there is unchanged.
        lido = null;
        leuAlgumaVez = false;
    }

    public static Path arquivo() {
        Path base = pasta;
        if (base == null) {
            try {
                // If the FML paths are unavailable, it falls back to a path relative to the
                // working directory.
                base = FMLPaths.CONFIGDIR.get().resolve("dragonminez");
            } catch (RuntimeException | LinkageError ignorada) {
                base = Path.of("config", "dragonminez");
            }
        }
        return base.resolve(ARQUIVO);
    }

    /** le o disco agora; devolve a mensagem do erro (vazia se deu certo). Arquivo ausente
     * fica com o padrao; erro na primeira leitura usa o padrao com o ativa que o arquivo
     * torto ainda declara; erro depois disso mantem as regras anteriores */
    public static synchronized String carregar() {
        Path arq = arquivo();
        boolean boot = !leuAlgumaVez;
        String bruto = null;
        try {
            // A missing file counts as success: the defaults are applied and the error is cleared.
            if (!Files.exists(arq)) {
                usar(ViaAprendizRegras.padrao());
                lido = null;
                ultimoErro = "";
                leuAlgumaVez = true;
                return "";
            }
            FileTime modificado = Files.getLastModifiedTime(arq);
            bruto = Files.readString(arq, StandardCharsets.UTF_8);
            usar(ViaAprendizRegras.ler(bruto));
            leuAlgumaVez = true;
            lido = modificado;
            ultimoErro = "";
            return "";
        } catch (Exception e) {
            try {
                // Recording the time of the broken file stops talvezRecarregar from retrying it
                // until the file changes again.
                lido = Files.getLastModifiedTime(arq);
            } catch (Exception ignorada) {
                // sem marca de tempo: fica a anterior
            }
            ultimoErro = e.getMessage() == null ? e.toString() : e.getMessage();
            // Only the first read replaces rules on error; later errors keep the previous rules.
            // bruto is null here if the read itself failed.
            if (boot) {
                // recusou no boot: padrao, mas com o ativa que ainda da pra ler do texto
                ViaAprendizRegras padrao = ViaAprendizRegras.padrao();
                padrao.ativa = ViaAprendizRegras.ativaDeArquivoTorto(bruto);
                usar(padrao);
                leuAlgumaVez = true;
            }
            LOG.warn("{} via_aprendiz.json recusado ({}): {}", LOG_MARCA, boot
                    ? "no boot: " + (atual.ativa ? "LIGADA, o padrao" : "DESLIGADA, o texto diz \"ativa\": false")
                    : "fica o anterior", ultimoErro);
            return ultimoErro;
        }
    }

    /** le o arquivo se ele mudou, surgiu ou sumiu desde a ultima vez
     * (e a primeira vez sempre le) */
    public static void talvezRecarregar() {
        Path arq = arquivo();
        try {
            FileTime mudou = Files.exists(arq) ? Files.getLastModifiedTime(arq) : null;
            // A missing file triggers a load if it existed before or nothing was read yet. A
            // present file triggers one whenever its time differs from the last seen, including
            // after failed reads.
            if (mudou == null ? lido != null || !leuAlgumaVez : !mudou.equals(lido)) {
                carregar();
            }
        } catch (Exception ignorada) {
            // leitura de metadado falhou: segue com o que tem
        }
    }
}
