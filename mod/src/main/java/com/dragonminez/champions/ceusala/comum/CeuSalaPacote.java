package com.dragonminez.champions.ceusala.comum;

import com.google.gson.JsonObject;

import java.util.ArrayList;

/**
 * Monta e lê o pacote JSON do céu das salas.
 */
public final class CeuSalaPacote {
    private CeuSalaPacote() {
    }

    // ---------- ida ----------

    /** Liga o céu da vaga na dimensão padrão. */
    public static JsonObject ligar(CeuSalaRegras regras, CeuSalaPerfil perfil, int vaga) {
        return ligar(regras, perfil, vaga, CeuSalaIds.DIMENSAO);
    }

    /** Liga o céu da vaga na dimensão dada; [dim] nula ou vazia usa a dimensão padrão. */
    public static JsonObject ligar(CeuSalaRegras regras, CeuSalaPerfil perfil, int vaga, String dim) {
        JsonObject p = new JsonObject();
        p.addProperty("v", CeuSalaIds.VERSAO);
        // Written as-is; the reader passes it through normalizarId.
        p.addProperty("perfil", perfil.id);
        p.addProperty("vaga", vaga);
        p.addProperty("dim", dim == null || dim.isBlank() ? CeuSalaIds.DIMENSAO : dim);
        p.addProperty("rev", CeuSalaPerfis.rev(perfil));
        p.add("dados", CeuSalaPerfis.escrever(perfil));
        JsonObject t = new JsonObject();
        t.addProperty("entrar", regras.entrarS);
        t.addProperty("sair", regras.sairS);
        t.addProperty("trocar", regras.trocarS);
        t.addProperty("encaixe", regras.encaixeS);
        p.add("t", t);
        return p;
    }

    /** Desliga o céu: [perfil] vazio. */
    public static JsonObject desligar() {
        JsonObject p = new JsonObject();
        p.addProperty("v", CeuSalaIds.VERSAO);
        // It has no vaga or dim, so ler returns null for this packet.
        p.addProperty("perfil", "");
        return p;
    }

    // ---------- vinda ----------

    /** O conteúdo de um pacote lido. */
    public record Recebido(String perfil, int vaga, String dim, String rev, CeuSalaPerfil dados,
            float entrarS, float sairS, float trocarS, float encaixeS) {
    }

    /** Lê o pacote, ou null se ele veio inválido. */
    public static Recebido ler(JsonObject p) {
        if (p == null) return null;
        try {
            // Outra versão do formato é descartada.
            int versao = p.has("v") ? p.get("v").getAsInt() : 0;
            if (versao < 1 || versao > CeuSalaIds.VERSAO) return null;
            String id = CeuSalaPerfis.normalizarId(p.has("perfil") ? p.get("perfil").getAsString() : "");
            if (id == null) return null;
            // Vaga e dimensão são obrigatórias.
            int vaga = p.has("vaga") ? p.get("vaga").getAsInt() : -1;
            String dim = p.has("dim") ? p.get("dim").getAsString() : "";
            if (vaga < 0 || dim.isBlank()) return null;
            if (!p.has("dados") || !p.get("dados").isJsonObject()) return null;
            // Missing fields fall back to NEUTRO. The list and the empty string passed here are
            // not kept.
            CeuSalaPerfil perfil = CeuSalaPerfis.lerPerfil(p.get("dados").getAsJsonObject(),
                    CeuSalaPerfis.NEUTRO, new ArrayList<>(), "");
            // The packet's id overrides whatever the data produced.
            perfil.id = id;
            // Sem rev no pacote, ela é calculada do perfil lido.
            String rev = p.has("rev") ? p.get("rev").getAsString() : CeuSalaPerfis.rev(perfil);
            // Defaults used when t is missing or not an object; they should match what the sender
            // would send.
            float entrar = 1.6F, sair = 1.2F, trocar = 2.5F, encaixe = 2.5F;
            if (p.has("t") && p.get("t").isJsonObject()) {
                JsonObject t = p.getAsJsonObject("t");
                entrar = tempo(t, "entrar", entrar);
                sair = tempo(t, "sair", sair);
                trocar = tempo(t, "trocar", trocar);
                encaixe = tempo(t, "encaixe", encaixe);
            }
            return new Recebido(id, vaga, dim, rev, perfil, entrar, sair, trocar, encaixe);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Tempo em segundos limitado a 0..30; ausente ou inválido dá o padrão. */
    private static float tempo(JsonObject j, String chave, float padrao) {
        try {
            if (!j.has(chave)) return padrao;
            double v = j.get(chave).getAsDouble();
            // 45 gives 30, -1 gives 0, and NaN or a non-numeric value gives the default.
            return Double.isFinite(v) ? (float) Math.max(0, Math.min(30, v)) : padrao;
        } catch (RuntimeException e) {
            return padrao;
        }
    }
}
