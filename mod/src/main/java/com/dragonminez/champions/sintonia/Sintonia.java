package com.dragonminez.champions.sintonia;

import com.dragonminez.champions.sintonia.logica.SintoniaConfig;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import net.minecraftforge.fml.loading.FMLPaths;

import org.apache.logging.log4j.LogManager;

/**
 * Ponto de acesso à configuração da Sintonia. Se o sintonia.json do boot for
 * inválido, tudo cai no desligamento.
 */
public final class Sintonia {

    private static volatile SintoniaConfig atual;
    /** Força um valor só para testes. No jogo fica nulo. */
    private static volatile SintoniaConfig teste;

    private Sintonia() {
    }

    private static volatile String ultimoErro = "";

    /**
     * The test override wins over everything. Otherwise the config is loaded once under the class
     * lock, and the volatile field lets later callers skip the lock and still see the finished
     * object.
     */
    public static SintoniaConfig cfg() {
        SintoniaConfig force = teste;
        if (force != null) return force;
        SintoniaConfig cache = atual;
        if (cache == null) {
            synchronized (Sintonia.class) {
                // Boot never throws. Any read or parse failure installs DESLIGADO, so the first
                // call always leaves a value in atual.
                if (atual == null) atual = carregarOuDesligado();
                cache = atual;
            }
        }
        return cache;
    }

    public static boolean ativo() {
        return cfg().ativo;
    }

    /**
     * Relê do disco sob demanda. Se a leitura falhar, a configuração anterior
     * fica de pé e o motivo é devolvido.
     */
    public static synchronized String recarregar() {
        try {
            atual = SintoniaConfig.ler(ler());
            ultimoErro = "";
            log("sintonia.json: presente=" + atual.presente + " ativo=" + atual.ativo);
            return null;
        } catch (RuntimeException | IOException e) {
            ultimoErro = e.getMessage() == null ? e.toString() : e.getMessage();
            // DESLIGADO is installed only when nothing was loaded before. A config that was
            // already running stays in place after a failed reload.
            if (atual == null) atual = SintoniaConfig.DESLIGADO;
            log("sintonia.json recusado; mantida a anterior: " + ultimoErro);
            return ultimoErro;
        }
    }

    /** Último motivo da recusa, vazio quando a validação está ok. */
    public static String ultimoErro() {
        return ultimoErro;
    }

    /** Só para a suíte fixar um valor sem depender do boot. */
    public static void definirParaTeste(SintoniaConfig c) {
        teste = c;
    }

    /** Onde se procura o arquivo. */
    public static Path arquivo() {
        // Outside the game FMLPaths may be missing or not set up. A LinkageError covers Forge not
        // being on the classpath, and both cases fall back to a path relative to the working
        // directory.
        try {
            Path config = FMLPaths.CONFIGDIR.get();
            if (config != null) return config.resolve("dragonminez").resolve("sintonia.json");
        } catch (RuntimeException | LinkageError ignored) {
        }
        return Paths.get("config", "dragonminez", "sintonia.json");
    }

    private static String ler() throws IOException {
        Path arquivo = arquivo();
        // A missing file is not an error. Null goes on to SintoniaConfig.ler.
        if (!Files.isRegularFile(arquivo)) return null;
        String json = Files.readString(arquivo, StandardCharsets.UTF_8);
        // The limit counts chars after the whole file has been read, not bytes on disk.
        if (json.length() > 1_000_000) {
            throw new IOException("sintonia.json maior que 1 MB");
        }
        return json;
    }

    private static SintoniaConfig carregarOuDesligado() {
        try {
            SintoniaConfig carregado = SintoniaConfig.ler(ler());
            log(carregado.presente
                    ? "sintonia.json carregado: ativo=" + carregado.ativo
                    : "sem sintonia.json: Sintonia LIGADA com os padrões do código");
            return carregado;
        } catch (RuntimeException | IOException e) {
            ultimoErro = e.getMessage() == null ? e.toString() : e.getMessage();
            log("sintonia.json inválido no boot: Sintonia DESLIGADA (" + ultimoErro + ")");
            return SintoniaConfig.DESLIGADO;
        }
    }

    /**
     * Logging failures are swallowed so that loading the config can never fail because of the
     * logger.
     */
    private static void log(String mensagem) {
        try {
            LogManager.getLogger("dragonminez").info("[V15-R sintonia] {}", mensagem);
        } catch (RuntimeException | LinkageError ignored) {
        }
    }
}
