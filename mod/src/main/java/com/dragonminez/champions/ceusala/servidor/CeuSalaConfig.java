/*
 * Holds the current sky-room rules in volatile static fields and loads them from ceu_salas.json.
 * carregar() replaces the rules and bumps versao after each successful read or when the file is
 * absent. talvezRecarregar() compares the file's modification time with the last one recorded and
 * calls carregar() only when it differs. Readers compare versao with the value they last saw to
 * notice a new publication without comparing rule objects.
 */
package com.dragonminez.champions.ceusala.servidor;

import com.dragonminez.champions.ceusala.comum.CeuSalaPerfis;
import com.dragonminez.champions.ceusala.comum.CeuSalaRegras;
import com.mojang.logging.LogUtils;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;

/**
 * Estado + I/O + hot-reload do {@code ceu_salas.json}.
 */
public final class CeuSalaConfig {

    private CeuSalaConfig() {}

    static final Logger LOG = LogUtils.getLogger();

    private static volatile CeuSalaRegras atual = CeuSalaRegras.padrao();
    /**
     * Modification time of the last attempt, successful or refused; null means none known.
     */
    private static volatile FileTime lido;
    private static volatile Path pasta;
    private static volatile long versao;

    public static CeuSalaRegras get() {
        return atual;
    }

    /** Geração das regras: sobe a cada carga ou troca, para quem usa as regras notar a mudança. */
    public static long versao() {
        return versao;
    }

    /**
     * A null argument is ignored, leaving both the rules and versao unchanged.
     */
    public static void usar(CeuSalaRegras novo) {
        if (novo != null) {
            atual = novo;
            versao++;
        }
    }

    /** Aponta pra outra pasta e esquece o último mtime lido. */
    public static void usarPasta(Path pasta) {
        CeuSalaConfig.pasta = pasta;
        // Clearing lido makes the next talvezRecarregar treat an existing file as changed and
        // reload it from the new folder.
        lido = null;
    }

    public static Path arquivo() {
        Path base = pasta;
        // Falls back to a relative config/dragonminez when the FML config path cannot be resolved.
        if (base == null) {
            try {
                base = FMLPaths.CONFIGDIR.get().resolve("dragonminez");
            } catch (RuntimeException | LinkageError e) {
                base = Path.of("config", "dragonminez");
            }
        }
        return base.resolve("ceu_salas.json");
    }

    /// Carrega (ou recarrega) o JSON. Ausente → padrão. Corrompido → recusa e MANTÉM o
    /// último bom. "" = ok, senão a mensagem.
    public static synchronized String carregar() {
        final Path path = arquivo();
        try {
            // An absent file resets to the defaults and clears lido, still bumping versao so
            // readers re-resolve.
            if (!Files.exists(path)) {
                atual = CeuSalaRegras.padrao();
                lido = null;
                versao++;
                return "";
            }
            final FileTime mtime = Files.getLastModifiedTime(path);
            final CeuSalaPerfis.Leitura leitura = CeuSalaPerfis.ler(Files.readString(path, StandardCharsets.UTF_8));
            atual = leitura.regras;
            lido = mtime;
            versao++;
            for (final String aviso : leitura.avisos) {
                LOG.warn("{} {}: {}", "[CeuSala]", "ceu_salas.json", aviso);
            }
            LOG.info("{} {} lido: ativo={}, {} perfis", "[CeuSala]", "ceu_salas.json",
                    leitura.regras.ativo, leitura.regras.perfis.size());
            return "";
        } catch (Exception e) {
            try {
                // Recording the broken file's mtime stops talvezRecarregar from retrying it until
                // the file changes again; the rules and versao stay as they were.
                lido = Files.getLastModifiedTime(path);
            } catch (Exception ignorada) {}
            // Some exceptions carry no message, so toString() is used instead.
            final String motivo = e.getMessage() == null ? e.toString() : e.getMessage();
            LOG.warn("{} {} recusado (fica o anterior): {}", "[CeuSala]", "ceu_salas.json", motivo);
            return motivo;
        }
    }

    /// Barato: relê só se o mtime mudou (hot-reload). Erro não quebra o tick.
    static void talvezRecarregar() {
        final Path path = arquivo();
        try {
            final FileTime agora = Files.exists(path) ? Files.getLastModifiedTime(path) : null;
            final FileTime conhecido = lido;
            // A file deleted after a load gives agora null and conhecido non-null, so carregar()
            // resets to the defaults. A file that never existed, with lido null, triggers nothing.
            final boolean mudou = agora == null ? conhecido != null : !agora.equals(conhecido);
            if (mudou) {
                carregar();
            }
        } catch (Exception ignorada) {}
    }
}
