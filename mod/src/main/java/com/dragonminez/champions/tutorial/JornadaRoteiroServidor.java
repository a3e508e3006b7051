package com.dragonminez.champions.tutorial;

import com.dragonminez.champions.network.ChampionsVisualNetwork;
import com.dragonminez.champions.network.ChampionsVisualS2C;
import com.mojang.logging.LogUtils;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.loading.FMLPaths;

/** Carrega o roteiro da jornada e o envia aos jogadores. */
public final class JornadaRoteiroServidor {
    private JornadaRoteiroServidor() {}
    /** Evento que avisa o cliente qual roteiro (SHA) está em uso. */
    public static final String LIGADA = "bulma:ligada";
    /** Evento de cada pedaço de um roteiro editado. */
    public static final String PEDACO = "bulma:r";

    private static final Set<UUID> LIGADOS = ConcurrentHashMap.newKeySet();
    /**
     * Volatile, so readers see the new roteiro only after it is fully built.
     */
    private static volatile JornadaDados atual; // substituição atômica na troca de roteiro

    public static Path arquivo() { return FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve("jornada").resolve("roteiro.json"); }

    public static JornadaDados dados() {
        JornadaDados atual = JornadaRoteiroServidor.atual;
        // Lazy first load. The local copy keeps one roteiro for the whole call even if a reload
        // swaps it.
        if (atual == null) { String n = recarregar(); if (!n.startsWith("ok")) LogUtils.getLogger().warn("[Jornada] {}", n); atual = JornadaRoteiroServidor.atual; }
        return atual != null ? atual : JornadaDados.padrao();
    }

    /** Relê o roteiro do disco (criando-o com o padrão se faltar); com erro, mantém o roteiro em uso. */
    public static synchronized String recarregar() {
        String padrao = JornadaDados.padraoTexto();
        Path path = arquivo();
        try {
            if (!Files.exists(path)) {
                Files.createDirectories(path.getParent());
                Files.writeString(path, padrao, StandardCharsets.UTF_8);
            }
            String texto = Files.readString(path, StandardCharsets.UTF_8);
            // Drops a leading byte-order mark, so the text handed to the parser starts with the
            // content itself.
            if (!texto.isEmpty() && texto.charAt(0) == '\uFEFF') texto = texto.substring(1);
            JornadaDados novo = JornadaDados.ler(texto);
            List<String> erros = novo.validar();
            if (!erros.isEmpty()) {
                // A bad file never replaces the roteiro in use. Only on the first load does it
                // fall back to the built-in default.
                if (atual == null) atual = JornadaDados.padrao(); // nunca derruba o último bom
                // The count covers all errors, but at most 15 are listed.
                return "erro: " + erros.size() + " problema(s) em " + path.getFileName() + "; o roteiro em uso continua (" + atual.sha8() + ")\n" + String.join("\n", erros.subList(0, Math.min(15, erros.size())));
            }
            atual = novo;
            // Only success starts with "ok"; dados and recarregarEReenviar test that prefix.
            return "ok: roteiro " + novo.sha8() + (novo.sha8().equals(JornadaDados.padrao().sha8()) ? " (o padrão do jar)" : " (editado)")
                    + ", " + novo.falas.size() + " falas, " + novo.objetivos.size() + " objetivos; desligadas: " + desligadas(novo);
        } catch (Exception e) {
            if (atual == null) atual = JornadaDados.padrao();
            return "erro: " + e.getMessage() + "; o roteiro em uso continua (" + atual.sha8() + ")";
        }
    }

    static String desligadas(JornadaDados dados) {
        StringBuilder sb = new StringBuilder();
        for (var e : dados.liga.entrySet()) if (!e.getValue()) sb.append(sb.length() == 0 ? "" : ", ").append(e.getKey());
        return sb.length() == 0 ? "nenhuma" : sb.toString();
    }

    public static void ligar(ServerPlayer player) {
        JornadaDados roteiro = dados(); String cache = roteiro.sha8();
        // O padrão embutido já está no cliente; roteiros editados viajam em pedaços de texto.
        if (!cache.equals(JornadaDados.padrao().sha8())) {
            List<String> pecas = JornadaDados.partir(roteiro.fonte, 256);
            // Header is index/total/sha, 1-based: the third of five pieces of roteiro abc12345 is
            // "3/5/abc12345".
            for (int i = 0; i < pecas.size(); i++) enviar(player, PEDACO, i + 1 + "/" + pecas.size() + "/" + cache, pecas.get(i));
        }
        // Sent after every piece, so the client already has the whole text when it learns the SHA.
        enviar(player, LIGADA, "", cache); // o SHA identifica o roteiro em uso
        // Only players recorded here get the roteiro again on reload.
        LIGADOS.add(player.m_20148_());
    }

    /** Recarrega o roteiro e o reenvia a quem já foi ligado, sem relogar. */
    public static String recarregarEReenviar() {
        String r = recarregar();
        if (!r.startsWith("ok")) return r;
        int n = 0; var server = net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer();
        // Players linked earlier but now offline are skipped and not counted.
        if (server != null) for (ServerPlayer p : server.m_6846_().m_11314_()) if (LIGADOS.contains(p.m_20148_())) { ligar(p); n++; }
        return r + "; reenviado a " + n + " jogador(es)";
    }

    public static boolean ligado(UUID uuid) { return LIGADOS.contains(uuid); }

    public static void saiu(UUID uuid) { LIGADOS.remove(uuid); }

    /** Envia um evento da jornada como toast, com título e texto cortados em 256 caracteres. */
    static void enviar(ServerPlayer player, String evento, String titulo, String texto) {
        ChampionsVisualNetwork.send(player, new ChampionsVisualS2C(ChampionsVisualS2C.Kind.TOAST_SHOW,
                evento, corta(titulo), corta(texto), 0, 1, false, false, null, 20));
    }

    /**
     * Null becomes "", and longer text keeps its first 256 characters.
     */
    static String corta(String value) { return value == null ? "" : value.length() <= 256 ? value : value.substring(0, 256); }
}
