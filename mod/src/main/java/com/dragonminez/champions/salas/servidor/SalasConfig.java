package com.dragonminez.champions.salas.servidor;

import com.dragonminez.champions.salas.logica.SalasCatalogo;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * O {@code salas.json} ao vivo. Se o arquivo não existe, vale o catálogo padrão; se está
 * ilegível, fica o catálogo anterior e o erro é guardado.
 */
public final class SalasConfig {
    private SalasConfig() {}

    /**
     * Starts with the default catalog, so get() is non-null even before the first carregar.
     */
    private static volatile SalasCatalogo atual = SalasCatalogo.padrao();
    private static volatile String ultimoErro = "";
    private static volatile FileTime lido;
    /**
     * Null means the Forge config folder is used, or the relative fallback outside Forge.
     */
    private static volatile Path pasta;

    /** O catálogo vigente. Nunca nulo. */
    public static SalasCatalogo get() {
        return atual;
    }

    /** Por que o último {@link #carregar} foi recusado — vazio se leu limpo. Para /salas listar. */
    public static String ultimoErro() {
        return ultimoErro;
    }

    /** Assinala o catálogo vigente direto; nulo é ignorado. */
    public static void usar(SalasCatalogo pronto) {
        if (pronto != null) {
            atual = pronto;
        }
    }

    public static Path arquivo() {
        var base = pasta;
        if (base == null) {
            try {
                base = FMLPaths.CONFIGDIR.get().resolve("dragonminez");
            } catch (RuntimeException | LinkageError fora) {
                base = Path.of("config", "dragonminez"); // fora do ambiente do Forge
            }
        }
        return base.resolve("salas.json");
    }

    /** Os {@code .nbt} de estrutura do {@code /salas importar}. */
    public static Path schematics() {
        // Sits beside salas.json. Example: config/dragonminez/salas.json gives
        // config/dragonminez/salas/schematics.
        return arquivo().getParent().resolve("salas").resolve("schematics");
    }

    /** Assinala a pasta da config direto. */
    public static void usarPasta(Path raiz) {
        pasta = raiz;
    }

    /**
     * Lê o {@code salas.json}. Ausente: catálogo padrão. Ilegível: fica o catálogo anterior e o
     * erro é guardado (visível no {@code /salas listar}).
     *
     * @return o porquê de uma recusa, ou vazio se leu limpo.
     */
    public static synchronized String carregar() {
        Path arquivo = arquivo();
        try {
            if (!Files.exists(arquivo)) {
                atual = SalasCatalogo.padrao();
                // se o arquivo nascer depois, a mtime o pega
                lido = null;
                ultimoErro = "";
                return "";
            }
            // The mtime is taken before the content. If the file changes during the read, the next
            // check sees a newer mtime and reads it again.
            FileTime modificado = Files.getLastModifiedTime(arquivo);
            SalasCatalogo movo = SalasCatalogo.ler(Files.readString(arquivo, StandardCharsets.UTF_8));
            // atual is replaced only after ler returns; any exception leaves the previous catalog
            // in place.
            atual = movo;
            lido = modificado;
            ultimoErro = "";
            for (String aviso : movo.avisos()) {
                SalasServico.LOG.warn("[Salas] salas.json: {}", aviso);
            }
            return "";
        } catch (Exception recusa) {
            try {
                // Storing the mtime of the broken file stops talvezRecarregar from re-parsing it
                // on every check. It reloads only after the file changes again.
                lido = Files.getLastModifiedTime(arquivo); // não relê sempre o mesmo defeito
            } catch (Exception sem) { /* sem mtime */ }
            ultimoErro = recusa.getMessage() == null ? recusa.toString() : recusa.getMessage();
            SalasServico.LOG.warn("[Salas] salas.json recusado (fica o anterior): {}", ultimoErro);
            return ultimoErro;
        }
    }

    /** Relê sozinho se o arquivo mudou em disco. */
    static void talvezRecarregar() {
        Path arquivo = arquivo();
        try {
            FileTime agora = Files.exists(arquivo) ? Files.getLastModifiedTime(arquivo) : null;
            // relê também quando o arquivo sumiu ou nasceu
            if (agora == null ? lido != null : !agora.equals(lido)) {
                carregar();
            }
        } catch (Exception nada) {
            // sumiu entre o exists e o mtime — vale na próxima checagem
        }
    }
}
