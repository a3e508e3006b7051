package com.dragonminez.champions.mundo;

import com.dragonminez.champions.mundo.nucleo.TabSelos;
import com.dragonminez.champions.mundo.rede.MundoAvisoS2C;
import com.dragonminez.champions.mundo.rede.MundoEstadoS2C;
import com.dragonminez.common.network.NetworkHandler;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Aba TAB do Mundo (sidecar tab.json). Cada conta guarda marcas cruas por chave
 * (universo/caminho/faccao); só as chaves ligadas são enviadas. A formatação e a poda vivem em
 * {@link com.dragonminez.champions.mundo.nucleo.TabSelos}.
 *
 * Espelho em memória: snapshot completo por jogador e deltas por conta.
 */
public final class MundoTab {

    /** conta → objeto de marcas cruas. */
    private static final Map<UUID, JsonObject> DADOS = new LinkedHashMap<>();
    /**
     * Set by every definir. Cleared by salvarSeSujo before it writes.
     */
    private static boolean sujo;

    // Estatísticas em memória para o console.
    private static long snapshots;
    /**
     * These totals count characters per recipient, so one snapshot sent to 10 players adds its
     * length 10 times.
     */
    private static long charsSnapshots;
    private static long deltas;
    private static long charsDeltas;
    private static int ultimoSnapshot;
    private static int ultimoOnline;

    private MundoTab() {}

    // ---------- Disco ----------

    private static Path arquivo() {
        return MundoArquivos.dados() == null ? null : MundoArquivos.dados().resolve("tab.json");
    }

    /** Limpa a memória e carrega tab.json (se houver). */
    public static void carregar() {
        DADOS.clear();
        Path f = arquivo();
        String s = f == null ? null : MundoArquivos.ler(f);
        if (s == null) return;
        try {
            for (Map.Entry<String, JsonElement> e : JsonParser.parseString(s).getAsJsonObject().entrySet()) {
                // An entry with a bad UUID or a non-object value stops the loop. Entries read
                // before it stay in DADOS.
                DADOS.put(UUID.fromString(e.getKey()), e.getValue().getAsJsonObject());
            }
        } catch (RuntimeException ex) {
            MundoServico.LOG.warn("[Mundo] tab.json ilegível; começando vazio", ex);
        }
    }

    private static void salvar() {
        Path f = arquivo();
        if (f == null) return;
        JsonObject o = new JsonObject();
        // LinkedHashMap keeps insertion order, so accounts are written in the order they first got
        // a mark.
        DADOS.forEach((k, v) -> o.add(k.toString(), v));
        MundoArquivos.escreverAtomico(f, o.toString());
    }

    // ---------- Leitura/escrita das marcas ----------

    public static String valor(UUID conta, String campo) {
        JsonObject o = DADOS.get(conta);
        return o != null && o.has(campo) ? o.get(campo).getAsString() : null;
    }

    /** Define a marca (valor vazio/0/nenhum/nenhuma apaga) e envia o delta se a conta está online. */
    public static void definir(MinecraftServer s, UUID conta, String campo, String valor) {
        JsonObject o = DADOS.computeIfAbsent(conta, k -> new JsonObject());
        // Empty, "0", "nenhum" and "nenhuma" all clear the field instead of storing it.
        if (valor == null || valor.isEmpty() || "0".equals(valor) || "nenhum".equals(valor)
                || "nenhuma".equals(valor)) o.remove(campo);
        else o.addProperty(campo, valor);
        // Accounts with no marks are removed, so they are left out of tab.json and ver returns
        // "{}".
        if (o.size() == 0) DADOS.remove(conta);
        sujo = true;
        if (s != null && s.m_6846_().m_11259_(conta) != null) {
            // fora is null, so the owner also receives this delta, including an empty one after a
            // removal.
            enviarDelta(s, conta, null);
        }
    }

    public static void salvarSeSujo() {
        if (!sujo) return;
        sujo = false;
        salvar();
    }

    // ---------- Pacotes ----------

    private static boolean aberto() {
        MundoConfig.Tab t = MundoConfig.geral().tab;
        // A non-null tab is checked here. Every caller of chaves() checks aberto() first, and
        // chaves() relies on that.
        return MundoConfig.geral().ativo && t != null && t.ativo;
    }

    /** Chaves ligadas: o sistema de origem precisa <i>estar</i> ligado. */
    private static TabSelos.Chaves chaves() {
        MundoConfig.Tab t = MundoConfig.geral().tab;
        boolean u = MundoConfig.ligado("universos");
        // Both universo and caminho depend on the "universos" system. faccao depends on "faccoes".
        return new TabSelos.Chaves(t.universo && u, t.caminho && u, t.faccao && MundoConfig.ligado("faccoes"));
    }

    private static String snapshot(MinecraftServer s) {
        List<UUID> online = new ArrayList<>();
        for (ServerPlayer p : s.m_6846_().m_11314_()) online.add(p.m_20148_());
        TabSelos.Snapshot r = TabSelos.snapshot(DADOS, online, chaves(), 261120);
        if (r.cortadas() > 0) {
            MundoServico.LOG.warn("[Mundo] snapshot do TAB: {} contas não couberam em {} caracteres",
                    r.cortadas(), 262144);
        }
        // Kept only for resumo.
        ultimoSnapshot = r.json().length();
        ultimoOnline = online.size();
        return r.json();
    }

    /** Estado completo pra um jogador; com a aba fechada, manda estado vazio. */
    public static void enviar(ServerPlayer p) {
        var s = p.m_20194_();
        if (!aberto() || s == null) {
            // With the aba closed, an empty object is sent instead of a snapshot.
            NetworkHandler.sendToPlayer(
                    new MundoAvisoS2C("tab", "{}"), p);
            return;
        }
        String json = snapshot(s);
        snapshots++;
        charsSnapshots += json.length();
        NetworkHandler.sendToPlayer(
                new MundoEstadoS2C("tab", json), p);
    }

    /** Estado completo pra todos os jogadores online. */
    public static void enviarATodos(MinecraftServer s) {
        if (s == null) return;
        if (!aberto()) {
            for (ServerPlayer p : s.m_6846_().m_11314_()) {
                NetworkHandler.sendToPlayer(
                        new MundoAvisoS2C("tab", "{}"), p);
            }
            return;
        }
        String json = snapshot(s); // montado uma vez para todos
        for (ServerPlayer p : s.m_6846_().m_11314_()) {
            snapshots++;
            charsSnapshots += json.length();
            NetworkHandler.sendToPlayer(
                    new MundoEstadoS2C("tab", json), p);
        }
    }

    /**
     * Delta da conta pros jogadores online, exceto {@code fora}: o jogador recém-chegado
     * não recebe o delta de si mesmo, o snapshot dele já traz tudo.
     */
    private static void enviarDelta(MinecraftServer s, UUID conta, ServerPlayer fora) {
        if (!aberto()) return;
        JsonObject raw = DADOS.get(conta);
        // delta só com o conteúdo visível das chaves ligadas
        String json = TabSelos.delta(conta, raw == null ? new JsonObject() : TabSelos.visivel(raw, chaves()));
        for (ServerPlayer p : s.m_6846_().m_11314_()) {
            if (p == fora) continue;
            deltas++;
            charsDeltas += json.length();
            NetworkHandler.sendToPlayer(
                    new MundoAvisoS2C("tab", json), p);
        }
    }

    /** Login: snapshot pro jogador e, se ele tem marcas visíveis, delta pros demais. */
    public static void entrou(ServerPlayer p) {
        // The snapshot goes first. The delta that follows skips this player because the snapshot
        // already includes them.
        enviar(p);
        var s = p.m_20194_();
        if (s != null && aberto() && DADOS.containsKey(p.m_20148_())
                && TabSelos.visivel(DADOS.get(p.m_20148_()), chaves()).size() > 0) {
            enviarDelta(s, p.m_20148_(), p);
        }
    }

    public static void saiu(ServerPlayer p) {
        // Um delta vazio manda os outros clientes apagarem a conta do cache.
        var s = p.m_20194_();
        // Accounts with no marks were never shown to the others, so no delta is sent for them.
        if (s != null && aberto() && DADOS.containsKey(p.m_20148_())) {
            String json = TabSelos.delta(p.m_20148_(), new JsonObject());
            for (ServerPlayer o : s.m_6846_().m_11314_()) {
                if (o == p) continue;
                deltas++;
                charsDeltas += json.length();
                NetworkHandler.sendToPlayer(
                        new MundoAvisoS2C("tab", json), o);
            }
            return;
        }
    }

    // ---------- Console ----------

    /** Resumo em uma linha para o console. */
    public static String resumo() {
        return "TAB: cadastro " + DADOS.size() + " · último snapshot " + ultimoSnapshot
                + " caracteres (" + ultimoOnline + " online)"
                + " · snapshots " + snapshots + " (" + charsSnapshots + ")"
                + " · deltas " + deltas + " (" + charsDeltas + ")";
    }

    /** A linha de cadastro bruto de uma conta (pra inspeção por comando; {@code "{}"} se não a tem). */
    public static String ver(UUID conta) {
        JsonObject o = DADOS.get(conta);
        return o == null ? "{}" : o.toString();
    }
}
