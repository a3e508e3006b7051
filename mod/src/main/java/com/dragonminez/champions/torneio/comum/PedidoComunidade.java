/*
 * Carries a community tournament request as an immutable record: bracket setup, timing, combat
 * rules as JSON text, arena, package, entry fee and payout split. The compact constructor passes
 * each text field through TorneioIds.txt with the same caps that ler and escrever use, clamps taxa
 * at zero and hands divisaoLivre to Fio.inteiros with a limit of eight. The shorter constructors
 * and the com* copiers fill or replace trailing fields, while ler and escrever move all nineteen
 * components through a FriendlyByteBuf in one fixed order that both sides must keep.
 */
package com.dragonminez.champions.torneio.comum;

import com.dragonminez.champions.regras.RegrasDeCombate;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.List;

import net.minecraft.network.FriendlyByteBuf;

public record PedidoComunidade(
        String nome,
        byte formato,
        byte tipoChave,
        int vagas,
        int minimo,
        long inicioMs,
        String base,
        String regrasJson,
        int melhorDe,
        int melhorDeFinal,
        int segundosRound,
        boolean ringOut,
        int curaEntreRoundsPercent,
        boolean pilar,
        String arena,
        String pacote,
        long taxa,
        String divisao,
        List<Integer> divisaoLivre
) {
    /**
     * Every construction path, including ler and the com* copies, ends here, so no instance keeps
     * a negative fee.
     */
    public PedidoComunidade {
        nome = TorneioIds.txt(nome, 64);
        base = TorneioIds.txt(base, 64);
        regrasJson = TorneioIds.txt(regrasJson, 4096);
        arena = TorneioIds.txt(arena, 64);
        pacote = TorneioIds.txt(pacote, 32);
        taxa = Math.max(0L, taxa);
        divisao = TorneioIds.txt(divisao, 32);
        divisaoLivre = Fio.inteiros(divisaoLivre, 8);
    }

    /**
     * Builds a request with no fee: taxa 0, an empty divisao id and an empty free split, which
     * comTaxa can fill in later.
     */
    public PedidoComunidade(String nome, byte formato, byte tipoChave, int vagas, int minimo, long inicioMs,
            String base, String regrasJson, int melhorDe, int melhorDeFinal, int segundosRound, boolean ringOut,
            int curaEntreRoundsPercent, boolean pilar, String arena, String pacote) {
        this(nome, formato, tipoChave, vagas, minimo, inicioMs, base, regrasJson, melhorDe, melhorDeFinal,
                segundosRound, ringOut, curaEntreRoundsPercent, pilar, arena, pacote, 0L, "", List.of());
    }

    /**
     * Same as the 16-argument form with an empty pacote, which comPacote can replace.
     */
    public PedidoComunidade(String nome, byte formato, byte tipoChave, int vagas, int minimo, long inicioMs,
            String base, String regrasJson, int melhorDe, int melhorDeFinal, int segundosRound, boolean ringOut,
            int curaEntreRoundsPercent, boolean pilar, String arena) {
        this(nome, formato, tipoChave, vagas, minimo, inicioMs, base, regrasJson, melhorDe, melhorDeFinal,
                segundosRound, ringOut, curaEntreRoundsPercent, pilar, arena, "");
    }

    /**
     * Returns a copy with only the fee, split id and free split replaced; the new values still go
     * through the compact constructor's clamps.
     */
    public PedidoComunidade comTaxa(long valor, String divisaoId, List<Integer> livre) {
        return new PedidoComunidade(nome, formato, tipoChave, vagas, minimo, inicioMs, base, regrasJson, melhorDe,
                melhorDeFinal, segundosRound, ringOut, curaEntreRoundsPercent, pilar, arena, pacote, valor, divisaoId, livre);
    }

    public PedidoComunidade comPacote(String id) {
        return new PedidoComunidade(nome, formato, tipoChave, vagas, minimo, inicioMs, base, regrasJson, melhorDe,
                melhorDeFinal, segundosRound, ringOut, curaEntreRoundsPercent, pilar, arena, id, taxa, divisao, divisaoLivre);
    }

    /**
     * Null or blank regrasJson is parsed as an empty object, so deJson still runs; JSON that is
     * not an object, such as "[1]", yields null, and any RuntimeException from parsing or from
     * deJson also yields null, so callers must check for null.
     */
    public RegrasDeCombate regras() {
        try {
            JsonElement e = JsonParser.parseString(regrasJson != null && !regrasJson.isBlank() ? regrasJson : "{}");
            return e.isJsonObject() ? RegrasDeCombate.deJson(e.getAsJsonObject()) : null;
        } catch (RuntimeException invalido) {
            return null;
        }
    }

    /**
     * Reads fields in exactly the order escrever writes them, with the same string caps as the
     * constructor.
     */
    public static PedidoComunidade ler(FriendlyByteBuf b) {
        String nome = b.m_130136_(64);
        byte formato = b.readByte();
        byte chave = b.readByte();
        int vagas = b.m_130242_();
        int minimo = b.m_130242_();
        long inicio = b.readLong();
        String base = b.m_130136_(64);
        String regras = b.m_130136_(4096);
        int md = b.m_130242_();
        int mdf = b.m_130242_();
        int seg = b.m_130242_();
        boolean ring = b.readBoolean();
        int cura = b.m_130242_();
        boolean pilar = b.readBoolean();
        String arena = b.m_130136_(64);
        String pacote = b.m_130136_(32);
        long taxa = b.m_130258_();
        String divisao = b.m_130136_(32);
        List<Integer> livre = Fio.lerInteiros(b, 8);
        return new PedidoComunidade(nome, formato, chave, vagas, minimo, inicio, base, regras, md, mdf, seg, ring,
                cura, pilar, arena, pacote, taxa, divisao, livre);
    }

    /**
     * Any change of order or type here must be mirrored in ler, or every later field is read from
     * the wrong bytes.
     */
    public void escrever(FriendlyByteBuf b) {
        b.m_130072_(nome, 64);
        b.writeByte(formato);
        b.writeByte(tipoChave);
        b.m_130130_(vagas);
        b.m_130130_(minimo);
        b.writeLong(inicioMs);
        b.m_130072_(base, 64);
        b.m_130072_(regrasJson, 4096);
        b.m_130130_(melhorDe);
        b.m_130130_(melhorDeFinal);
        b.m_130130_(segundosRound);
        b.writeBoolean(ringOut);
        b.m_130130_(curaEntreRoundsPercent);
        b.writeBoolean(pilar);
        b.m_130072_(arena, 64);
        b.m_130072_(pacote, 32);
        b.m_130103_(taxa);
        b.m_130072_(divisao, 32);
        Fio.escreverInteiros(b, divisaoLivre);
    }
}
