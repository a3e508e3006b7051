package com.dragonminez.champions.salas.servidor;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Copia, para a pasta de modelos das arenas do mundo, os modelos de fábrica que o jar traz e
 * que ainda não existem lá. Um modelo já presente com o mesmo id nunca é substituído.
 */
final class SalasFabrica {
    private SalasFabrica() {}

    /** Raiz dos modelos de fábrica no jar, por pasta: {@code index.json} lista, cada pasta traz
     *  {@code estrutura.nbt} e {@code modelo.json}. */
    static final String RAIZ = "data/dragonminez/salas/modelos/";

    static void copiar(MinecraftServer servidor) {
        // This is the arenas model folder of the world; each model is a subfolder named by its id.
        Path destino = servidor.m_129843_(LevelResource.f_78182_).resolve("dragonminez")
                .resolve("arenas").resolve("modelos");
        List<JsonElement> index;
        try (InputStream is = SalasFabrica.class.getClassLoader().getResourceAsStream(RAIZ + "index.json")) {
            // A jar without an index copies nothing and logs nothing.
            if (is == null) return;
            // Any parse or shape error in the index, such as a non-object or a missing "modelos"
            // array, is caught below and skips all copying.
            var obj = JsonParser.parseString(new String(is.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            index = new ArrayList<>();
            for (JsonElement el : obj.getAsJsonArray("modelos")) index.add(el);
        } catch (IOException | RuntimeException erro) {
            SalasServico.LOG.warn("[Salas] índice dos modelos de fábrica ilegível: {}", erro.toString());
            return;
        }

        int copiados = 0;
        for (JsonElement item : index) {
            String id = item.getAsString();
            // Ids are limited to lowercase letters, digits and underscore, 1 to 32 characters, so
            // an id cannot contain separators or dots. Other ids are skipped without a log.
            if (!id.matches("[a-z0-9_]{1,32}")) continue;
            // só para o id ausente: um modelo já presente com o mesmo id nunca é trocado
            if (Files.exists(destino.resolve(id))) continue;
            // monta num temporário e renomeia de uma vez
            try {
                // The leading dot keeps the temporary name from ever equalling a valid id.
                Path tmp = destino.resolve("." + id + ".fabrica");
                Files.createDirectories(tmp);
                for (String arquivo : new String[] {"estrutura.nbt", "modelo.json"}) {
                    try (InputStream is = SalasFabrica.class.getClassLoader()
                            .getResourceAsStream(RAIZ + id + "/" + arquivo)) {
                        if (is == null) throw new IOException("falta " + arquivo);
                        // Overwrites files left by an earlier failed attempt in the same temporary
                        // folder.
                        Files.copy(is, tmp.resolve(arquivo), StandardCopyOption.REPLACE_EXISTING);
                    }
                }
                // The model folder appears complete or not at all. A filesystem without atomic
                // moves throws here, and the catch cleans up.
                Files.move(tmp, destino.resolve(id), StandardCopyOption.ATOMIC_MOVE);
                copiados++;
            } catch (IOException | RuntimeException erro) {
                SalasServico.LOG.warn("[Salas] modelo de fábrica {} não copiado: {}", id, erro.toString());
                // Only the two known files and then the folder are removed; if anything else is
                // left inside, the folder delete fails and the error is swallowed.
                Path tmp = destino.resolve("." + id + ".fabrica");
                for (String arquivo : new String[] {"estrutura.nbt", "modelo.json"}) {
                    try { Files.deleteIfExists(tmp.resolve(arquivo)); }
                    catch (IOException ignorado) { /* a limpeza não derruba o servidor */ }
                }
                try { Files.deleteIfExists(tmp); }
                catch (IOException ignorado) { /* a limpeza não derruba o servidor */ }
            }
        }
        if (copiados > 0) {
            SalasServico.LOG.info("[Salas] {} modelo(s) de fábrica copiado(s) para {}", copiados, destino);
        }
    }
}
