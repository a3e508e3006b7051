package com.dragonminez.champions.arenas.servidor.edicao;

import com.dragonminez.champions.arenas.comum.EdicaoNbt;
import com.dragonminez.champions.arenas.comum.ModeloDados;
import com.dragonminez.champions.arenas.rede.ArenaEdicaoS2C;
import com.dragonminez.champions.arenas.servidor.ArenasArquivos;
import com.dragonminez.champions.arenas.servidor.ArenasConfig;
import com.dragonminez.champions.arquivos.ArquivoSeguro;
import com.dragonminez.common.network.NetworkHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

/**
 * Registro de rascunhos por jogador (servidor) + persistência.
 *
 * <p>Cada mudança regrava o JSON do dono em {@code <uuid>.json} na pasta de rascunhos e empurra a
 * {@code ArenaEdicaoS2C} só para ele. Carrega tudo em {@link #carregar()} e descarrega em {@link #parar()}.
 */
public final class RascunhosServico {
    private RascunhosServico() {}

    private static final Map<UUID, Rascunho> RASCUNHOS = new HashMap<>();

    /** Carrega todos os {@code <uuid>.json} da pasta de rascunhos para a memória. */
    public static void carregar() {
        // Cleared first, so a reload does not keep drafts whose files are gone.
        RASCUNHOS.clear();
        Path dir = ArenasArquivos.rascunhos();
        // A missing folder means no drafts, not an error.
        if (dir == null || !Files.isDirectory(dir)) return;
        List<Path> arqs;
        try (Stream<Path> s = Files.list(dir)) {
            arqs = s.filter(p -> p.getFileName().toString().endsWith(".json")).toList();
        } catch (IOException e) {
            ArenasArquivos.LOG.warn("[Arenas] rascunhos: {}", e.toString());
            return;
        }
        for (Path p : arqs) {
            try {
                // Each file is checked and read in its own try. A failing or unreadable file is
                // logged and skipped, and the rest still load.
                ArquivoSeguro.conferir(p);
                Rascunho r = ArenasConfig.GSON.fromJson(Files.readString(p, StandardCharsets.UTF_8), Rascunho.class);
                // The registry key comes from the dono field inside the JSON, not from the file
                // name. A blank dono skips the file. A malformed UUID throws, and the catch below
                // logs it.
                if (r != null && r.dono != null && !r.dono.isBlank()) {
                    RASCUNHOS.put(UUID.fromString(r.dono), r.normalizar());
                }
            } catch (IOException | RuntimeException e) {
                ArenasArquivos.LOG.warn("[Arenas] rascunho {} ilegível: {}", p.getFileName(), e.toString());
            }
        }
    }

    /** Descarrega o registro. Os JSONs continuam em disco. */
    public static void parar() {
        RASCUNHOS.clear();
    }

    /** Rascunho do jogador, ou {@code null} se não começou um. */
    public static Rascunho de(UUID dono) {
        return dono == null ? null : RASCUNHOS.get(dono);
    }

    /** Cria (ou substitui) o rascunho do jogador e o persiste. */
    public static Rascunho novo(ServerPlayer p, String id, String nome) {
        Rascunho r = new Rascunho();
        r.dono = p.m_20148_().toString();
        r.donoNome = p.m_36316_().getName();
        r.id = id;
        r.nome = nome == null ? "" : nome;
        r.dim = p.m_9236_().m_46472_().m_135782_().toString();
        r.criadoEm = System.currentTimeMillis();
        // Stored before mudou, so the registry already holds the draft when it is saved and sent.
        // This replaces any earlier draft from the same player.
        RASCUNHOS.put(p.m_20148_(), r.normalizar());
        mudou(p, r);
        return r;
    }

    /** Rascunho de jogador: sem id, tipo comunidade e com a flag {@code jogador}. */
    public static Rascunho novoDeJogador(ServerPlayer p, String nome) {
        Rascunho r = new Rascunho();
        r.dono = p.m_20148_().toString();
        r.donoNome = p.m_36316_().getName();
        r.id = "";
        r.nome = nome == null ? "" : nome;
        r.tipo = "comunidade";
        // With this flag, normalizar forces "comunidade" on every later load and save.
        r.jogador = true;
        r.dim = p.m_9236_().m_46472_().m_135782_().toString();
        r.criadoEm = System.currentTimeMillis();
        RASCUNHOS.put(p.m_20148_(), r.normalizar());
        mudou(p, r);
        return r;
    }

    /** Persiste o rascunho alterado e re-envia o envelope ao dono. Chamado após toda mudança. */
    public static void mudou(ServerPlayer p, Rascunho r) {
        // Normalized before serializing, so the file and the preview see the same state.
        r.normalizar();
        // Serializa aqui e grava o JSON em segundo plano.
        String json = ArenasConfig.GSON.toJson(r);
        // The owner's UUID string is the file name, so each owner has one file that is overwritten
        // on each change.
        Path arq = ArenasArquivos.rascunhos().resolve(r.dono + ".json");
        ArenasArquivos.async("rascunho " + r.dono, () -> ArenasArquivos.gravarTexto(arq, json));
        enviar(p, r);
    }

    /** Descarta o rascunho e zera o painel do cliente. */
    public static void apagar(ServerPlayer p) {
        Rascunho r = RASCUNHOS.remove(p.m_20148_());
        if (r != null) {
            Path arq = ArenasArquivos.rascunhos().resolve(r.dono + ".json");
            ArenasArquivos.async("apagar rascunho " + r.dono, () -> ArquivoSeguro.apagar(arq));
        }
        // Sent even when there was no draft. The empty tag clears the client panel.
        NetworkHandler.sendToPlayer(new ArenaEdicaoS2C(new CompoundTag()), p);
    }

    /** Ao logar: se o jogador tinha rascunho, re-envia a prévia para o cliente. */
    public static void aoEntrar(ServerPlayer p) {
        Rascunho r = RASCUNHOS.get(p.m_20148_());
        if (r != null) enviar(p, r);
    }

    /** Empacota o rascunho na prévia de cliente e empurra só para o dono. */
    public static void enviar(ServerPlayer p, Rascunho r) {
        NetworkHandler.sendToPlayer(new ArenaEdicaoS2C(EdicaoNbt.escrever(previa(r))), p);
    }

    /** Converte o rascunho na {@link EdicaoNbt.Previa} de cliente (em coordenadas do mundo). */
    static EdicaoNbt.Previa previa(Rascunho r) {
        List<EdicaoNbt.MarcadorPrevia> ms = new ArrayList<>();
        // Reads marcadores, id and formatos without null checks, so it relies on the draft having
        // passed through normalizar.
        for (var e : r.marcadores.entrySet()) {
            for (ModeloDados.Ponto pt : e.getValue()) {
                // Coordinates stay in world space. Each point becomes one entry, and the key
                // repeats across points.
                ms.add(new EdicaoNbt.MarcadorPrevia(e.getKey(), pt.x, pt.y, pt.z, pt.yaw, pt.pitch));
            }
        }
        int[] lim = r.limites() == null ? null : r.limites().paraArray();
        // The label is the id when one is set, otherwise the name.
        String rotulo = r.id.isBlank() ? r.nome : r.id;
        // formatos are joined with commas, for example ["1v1","2v2"] becomes "1v1,2v2".
        return new EdicaoNbt.Previa(rotulo, r.nome, r.dim, r.tipo, String.join(",", r.formatos),
                r.canto1, r.canto2, r.pisoCanto1, r.pisoCanto2, lim, r.piso, ms);
    }
}
