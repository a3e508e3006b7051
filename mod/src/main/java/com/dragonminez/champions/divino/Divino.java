package com.dragonminez.champions.divino;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.fml.util.thread.EffectiveSide;

import org.apache.logging.log4j.LogManager;

/**
 * Ponto de acesso único à config do patamar divino.
 *
 * Quem lê config usa {@link #atual()}, sem precisar saber em que lado executa: lado de servidor
 * (lê o arquivo), lado cliente (config definida por {@link #definirCliente}) ou modo de teste.
 *
 * Ciclo de vida:
 *  - Servidor: carrega "config/dragonminez/divino.json" sob demanda; inválido = desligado com
 *    log claro e o jogo segue.
 *  - {@link #recarregar()}: relê o arquivo; se o novo for inválido, mantém o anterior e
 *    devolve o motivo (string != null).
 *  - Cliente: usa a config recebida por {@link #definirCliente}.
 *  - Teste: {@link #definirParaTeste} injeta uma config com precedência máxima.
 *
 * Contrato: todo valor que entra (JSON) é saneado por "DivinoConfig".
 */
public final class Divino {

    private Divino() {
    }

    /**
     * Servidor: config lida do arquivo. "null" = ainda não carregou (lazy).
     */
    private static volatile DivinoConfig servidor;
    /**
     * Cliente: config recebida do servidor.
     */
    private static volatile DivinoConfig cliente;
    /**
     * Injeção de teste, precedência maior que os demais.
     */
    private static volatile DivinoConfig teste;

    /**
     * Último erro de config; vazio se não houve.
     */
    private static volatile String ultimoErro = "";

    /**
     * A config efetiva para quem consulta agora: teste, depois servidor (no lado do servidor),
     * depois cliente, por fim "DESLIGADO". Nunca devolve nulo.
     */
    public static DivinoConfig atual() {
        // Test injection wins on every side, so tests never reach the file or the side detection.
        DivinoConfig t = teste;
        if (t != null) return t;
        // On the server side the client config is never consulted, and the file loads on first
        // use.
        if (ladoServidor()) return servidor();
        DivinoConfig c = cliente;
        return c != null ? c : DivinoConfig.DESLIGADO;
    }

    /**
     * Config do servidor, carregada sob demanda na primeira chamada.
     */
    public static DivinoConfig servidor() {
        DivinoConfig c = servidor;
        // Double-checked locking. The field is volatile, so a non-null read sees a fully built
        // config, and the lock makes the first load happen once.
        if (c == null) {
            synchronized (Divino.class) {
                if (servidor == null) servidor = carregarOuDesligado();
                c = servidor;
            }
        }
        return c;
    }

    /**
     * Relê o "config/dragonminez/divino.json". Em erro, mantém a config anterior (ou
     * "DESLIGADO" se ainda não havia nenhuma).
     *
     * @return "null" se recarregou; senão o motivo da rejeição.
     */
    public static synchronized String recarregar() {
        try {
            // The field is replaced only after a successful parse. A missing or blank file becomes
            // "PADRAO", which is enabled with the code defaults.
            servidor = DivinoConfig.doArquivo(lerArquivo());
            ultimoErro = "";
            return null;
        } catch (RuntimeException | IOException e) {
            String motivo = e.getMessage() == null ? e.toString() : e.getMessage();
            ultimoErro = motivo;
            // This fills the slot after a first-time failure, so servidor() does not reread the
            // file on its next call.
            if (servidor == null) servidor = DivinoConfig.DESLIGADO;
            log("divino.json rejeitado; mantida a config anterior: " + motivo);
            return motivo;
        }
    }

    /**
     * Último erro ao ler/carregar o "divino.json" (vazio se não houve).
     */
    public static String ultimoErro() {
        return ultimoErro;
    }

    /**
     * Usa a config em memória sem tocar o arquivo.
     *
     * @return "null" se a usou; senão o motivo da rejeição.
     */
    public static synchronized String usarEmMemoria(String json) {
        try {
            // This goes through "ler", not "doArquivo", so blank text here gives "DESLIGADO"
            // rather than "PADRAO". It leaves "ultimoErro" as it was.
            servidor = DivinoConfig.ler(json);
            log("config em memória pela API (o arquivo não mudou): ativo=" + servidor.ativo);
            return null;
        } catch (RuntimeException e) {
            return e.getMessage() == null ? e.toString() : e.getMessage();
        }
    }

    // Cliente

    /**
     * Lado cliente: define a config recebida do servidor. "null" faz {@link #atual()} voltar
     * a "DESLIGADO" no cliente.
     */
    public static void definirCliente(DivinoConfig c) {
        cliente = c;
    }

    // Teste

    /**
     * Injeta uma config para os testes (precedência máxima); "null" remove a injeção.
     */
    public static void definirParaTeste(DivinoConfig c) {
        teste = c;
    }

    /**
     * Descarta a config do servidor; a próxima consulta relê o arquivo.
     */
    public static synchronized void esquecerServidor() {
        servidor = null;
    }

    // Arquivo

    /**
     * Caminho do arquivo de config.
     */
    public static Path arquivo() {
        try {
            Path cfg = FMLPaths.CONFIGDIR.get();
            if (cfg != null) return cfg.resolve("dragonminez").resolve("divino.json");
        } catch (RuntimeException | LinkageError ignorado) {
            // FMLPaths ainda não inicializado.
        }
        // The fallback path is relative and resolves against the process working directory.
        return Paths.get("config", "dragonminez", "divino.json");
    }

    /**
     * Lê o arquivo de config.
     *
     * @return null se o arquivo não existe; senão o texto.
     */
    private static String lerArquivo() throws IOException {
        Path p = arquivo();
        if (!Files.isRegularFile(p)) return null;
        String texto = Files.readString(p, StandardCharsets.UTF_8);
        // The limit counts decoded characters and is checked after the whole file is read. Invalid
        // UTF-8 already fails in readString with an IOException.
        if (texto.length() > 1_000_000) throw new IOException("divino.json maior que 1 MB");
        return texto;
    }

    /**
     * Carga do servidor: arquivo presente = config dele; ausente = "PADRAO"; inválido =
     * DESLIGADO com o motivo no log.
     */
    private static DivinoConfig carregarOuDesligado() {
        try {
            // Unlike a reload, a boot failure has no previous config to keep, so the tier starts
            // disabled.
            DivinoConfig c = DivinoConfig.doArquivo(lerArquivo());
            log(c.presente
                    ? "divino.json carregado: ativo=" + c.ativo
                    : "sem divino.json: patamar divino LIGADO com os padrões do código");
            return c;
        } catch (RuntimeException | IOException e) {
            String motivo = e.getMessage() == null ? e.toString() : e.getMessage();
            ultimoErro = motivo;
            log("divino.json inválido no boot: patamar divino DESLIGADO (" + motivo + ")");
            return DivinoConfig.DESLIGADO;
        }
    }

    /**
     * Lado atual = lado do servidor? Em dúvida (erro ao consultar o lado), trata como cliente.
     */
    private static boolean ladoServidor() {
        try {
            // A dedicated server needs no further check. Otherwise the side comes from the calling
            // thread.
            if (FMLEnvironment.dist == Dist.DEDICATED_SERVER) return true;
            return EffectiveSide.get().isServer();
        } catch (RuntimeException | LinkageError e) {
            // Sem contexto de lado disponível: o caminho seguro é tratar como cliente
            return false;
        }
    }

    /**
     * Loga sem tropeçar em ambiente de teste.
     */
    private static void log(String msg) {
        try {
            // LinkageError is also caught, so a logging library that is not on the classpath does
            // not break config loading.
            LogManager.getLogger("dragonminez").info("[V15-A divino] {}", msg);
        } catch (RuntimeException | LinkageError ignorado) {
            // Sem logger configurado.
        }
    }
}
