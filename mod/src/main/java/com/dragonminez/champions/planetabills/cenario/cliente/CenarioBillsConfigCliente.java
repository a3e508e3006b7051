/*
 * Serves the scenery rules, checking the config file's modification time at most every two seconds
 * and reparsing only when that time changes. A missing file restores the defaults. A read or parse
 * error keeps the previous rules and logs a warning, and each parser warning is logged.
 */
package com.dragonminez.champions.planetabills.cenario.cliente;

import com.dragonminez.champions.planetabills.cenario.CenarioBillsRegras;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Recarrega as regras quando a data de modificacao do arquivo muda.
 */
@OnlyIn(Dist.CLIENT)
public final class CenarioBillsConfigCliente {

    private CenarioBillsConfigCliente() {
    }

    static final long OLHAR_MS = 2000L;

    /**
     * volatile so any thread calling regras sees the latest replacement.
     */
    private static volatile CenarioBillsRegras atual = CenarioBillsRegras.padrao();
    private static long olhadoMs;
    private static long dataLida = Long.MIN_VALUE;
    private static Path caminho;

    public static CenarioBillsRegras regras() {
        long agora = System.currentTimeMillis();
        // olhadoMs is 0 only before the first call, which forces an immediate check.
        if (agora - olhadoMs >= OLHAR_MS || olhadoMs == 0L) {
            olhadoMs = agora;
            olhar();
        }
        return atual;
    }

    static Path caminho() {
        if (caminho == null) {
            caminho = FMLPaths.CONFIGDIR.get()
                    .resolve("dragonminez")
                    .resolve("planeta_bills_cenario.json");
        }
        return caminho;
    }

    static synchronized void olhar() {
        Path path;
        long mtime;
        try {
            path = caminho();
            // A missing file maps to Long.MIN_VALUE, the same as the initial dataLida, so a file
            // that never existed triggers no reload.
            mtime = Files.isRegularFile(path) ? Files.getLastModifiedTime(path).toMillis() : Long.MIN_VALUE;
        } catch (Exception | LinkageError ruim) {
            return;
        }
        if (mtime == dataLida) return;
        // Recorded before parsing, so a broken file is not reparsed every two seconds; it is read
        // again only after its modification time changes.
        dataLida = mtime;
        if (mtime == Long.MIN_VALUE) {
            atual = CenarioBillsRegras.padrao();
            return;
        }
        try {
            CenarioBillsRegras.Leitura leitura = CenarioBillsRegras.ler(Files.readString(path, StandardCharsets.UTF_8));
            atual = leitura.regras();
            for (String aviso : leitura.avisos()) {
                CenarioBillsCliente.LOG.warn("[PlanetaBills] {}: {}", "planeta_bills_cenario.json", aviso);
            }
        } catch (Exception ruim) {
            CenarioBillsCliente.LOG.warn("[PlanetaBills] {} não foi lido (fica o retrato anterior): {}",
                    "planeta_bills_cenario.json", ruim.getMessage());
        }
    }
}
