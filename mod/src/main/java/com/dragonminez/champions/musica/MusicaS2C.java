/*
 * One record carries every music command from server to client, and acao (TOCAR, FECHO, PARAR or
 * ABAFAR) says which fields matter. The factories tocar, fecho, parar and abafar build it from a
 * table entry or plain numbers. The compact constructor cleans every field both when the server
 * builds the packet and when the client decodes it. encode writes the fields in exactly the order
 * the buffer constructor reads them back. handle queues the work on the main thread and passes the
 * packet on only on the client side.
 */
package com.dragonminez.champions.musica;

import com.dragonminez.champions.musica.cliente.MusicaCombateCliente;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

// Pacote servidor -> cliente da música de combate/boss: a ação, a chave, a faixa com seus tempos e, opcionalmente, uma faixa de reserva.
// Todos os campos são saneados no construtor (texto cortado, números finitos e limitados).
public record MusicaS2C(byte acao, String chave, String arquivo, float inicio, float lacoDe, float lacoAte,
                        float emenda, float volume, float entra, float sai, float abafo, boolean emCena,
                        float atraso, float desce, float sobe,
                        String rArquivo, float rInicio, float rLacoDe, float rLacoAte, float rEmenda, float rVolume) {

    public static final byte TOCAR = 0;
    public static final byte FECHO = 1;
    public static final byte PARAR = 2;
    public static final byte ABAFAR = 3;

    static final int MAX_CHAVE = 64;
    static final int MAX_ARQUIVO = 64;

    public MusicaS2C {
        chave = corta(chave, MAX_CHAVE);
        arquivo = corta(arquivo, MAX_ARQUIVO);
        inicio = Math.max(0f, fin(inicio, 0f));
        lacoDe = fin(lacoDe, -1f);
        lacoAte = fin(lacoAte, -1f);
        // Any bad loop collapses to both -1, so the receiver can check one field. For example,
        // lacoDe 5 and lacoAte 5 fail lacoAte > lacoDe and become -1/-1, and so does a negative
        // lacoDe.
        if (!(lacoDe >= 0f) || !(lacoAte > lacoDe)) { lacoDe = -1f; lacoAte = -1f; } // laço desligado/inválido = os dois sentinelas juntos
        emenda = lim(fin(emenda, 0f), 0f, 8f);
        volume = lim(fin(volume, 0f), 0f, 1f);
        entra = lim(fin(entra, 0f), 0f, 3600f);
        sai = lim(fin(sai, 0f), 0f, 30f);
        // A non-finite abafo falls back to 1, not 0.
        abafo = lim(fin(abafo, 1f), 0f, 1f);
        atraso = lim(fin(atraso, 0f), 0f, 600f);
        // The 0.01 floor keeps desce and sobe above zero. NaN becomes 0.6 here and 1.5 for sobe, 0
        // becomes 0.01, and 45 becomes 30.
        desce = lim(fin(desce, 0.6f), 0.01f, 30f);
        sobe = lim(fin(sobe, 1.5f), 0.01f, 30f);
        // --- Reserva: rArquivo vazio = sem reserva. ---
        rArquivo = corta(rArquivo, MAX_ARQUIVO);
        rInicio = Math.max(0f, fin(rInicio, 0f));
        rLacoDe = fin(rLacoDe, -1f);
        rLacoAte = fin(rLacoAte, -1f);
        // The reserve loop follows the same both-or-neither rule.
        if (!(rLacoDe >= 0f) || !(rLacoAte > rLacoDe)) { rLacoDe = -1f; rLacoAte = -1f; }
        rEmenda = lim(fin(rEmenda, 0f), 0f, 8f);
        rVolume = lim(fin(rVolume, 0f), 0f, 1f);
    }

    // Construtor sem reserva.
    public MusicaS2C(byte acao, String chave, String arquivo, float inicio, float lacoDe, float lacoAte,
                     float emenda, float volume, float entra, float sai, float abafo, boolean emCena,
                     float atraso, float desce, float sobe) {
        // An empty rArquivo makes temReserva false. The -1 loop values match the sentinel the
        // constructor uses.
        this(acao, chave, arquivo, inicio, lacoDe, lacoAte, emenda, volume, entra, sai, abafo, emCena, atraso, desce, sobe, "", 0f, -1f, -1f, 0f, 0f);
    }

    public MusicaS2C(FriendlyByteBuf buf) {
        // Reads must follow encode's write order field by field, or every later value shifts.
        this(buf.readByte(), buf.m_130136_(MAX_CHAVE), buf.m_130136_(MAX_ARQUIVO),
                buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat(),
                buf.readFloat(), buf.readBoolean(),
                buf.readFloat(), buf.readFloat(), buf.readFloat(),
                buf.m_130136_(MAX_ARQUIVO), buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat());
    }

    // Tem faixa de reserva?
    public boolean temReserva() { return !rArquivo.isEmpty(); }

    // Monta o TOCAR a partir de uma Entrada + o atraso em segundos, levando a reserva da Entrada, se houver.
    static MusicaS2C tocar(MusicaTabela.Entrada e, float atrasoSeg) {
        MusicaTabela.Entrada r = e.reserva();
        // When the entry has no reserve, the fields get the same defaults as the constructor
        // without a reserve.
        return new MusicaS2C(TOCAR, e.chave(), e.arquivo(), e.inicio(), e.lacoDe(), e.lacoAte(), e.emenda(), e.volume(),
                e.entra(), e.sai(), e.abafo(), e.emCena(), atrasoSeg, e.desce(), e.sobe(),
                r == null ? "" : r.arquivo(), r == null ? 0f : r.inicio(), r == null ? -1f : r.lacoDe(),
                r == null ? -1f : r.lacoAte(), r == null ? 0f : r.emenda(), r == null ? 0f : r.volume());
    }

    // O FECHO de uma Entrada: sem laço, sem emenda e sem atraso, também na reserva.
    static MusicaS2C fecho(MusicaTabela.Entrada e) {
        MusicaTabela.Entrada r = e.reserva();
        // Loop, emenda and atraso are forced off, so a closing track plays once and starts
        // immediately.
        return new MusicaS2C(FECHO, e.chave(), e.arquivo(), e.inicio(), -1f, -1f, 0f, e.volume(),
                e.entra(), e.sai(), e.abafo(), e.emCena(), 0f, e.desce(), e.sobe(),
                r == null ? "" : r.arquivo(), r == null ? 0f : r.inicio(), -1f, -1f, 0f, r == null ? 0f : r.volume());
    }

    // O PARAR, com o tempo de saída em segundos.
    static MusicaS2C parar(float sai) {
        // Only sai carries meaning. The zero desce and sobe are raised to 0.01 by the constructor.
        return new MusicaS2C(PARAR, "", "", 0f, -1f, -1f, 0f, 0f, 0f, sai, 1f, false, 0f, 0f, 0f);
    }

    // O ABAFAR: volume alvo e tempo de entrada.
    static MusicaS2C abafar(float volume, float entra) {
        // volume is clamped to 0..1 and entra to 0..3600 seconds by the constructor.
        return new MusicaS2C(ABAFAR, "", "", 0f, -1f, -1f, 0f, volume, entra, 0f, 1f, false, 0f, 0f, 0f);
    }

    /**
     * Any field added here must be read at the same position in the buffer constructor.
     */
    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(acao);
        buf.m_130072_(chave, MAX_CHAVE);
        buf.m_130072_(arquivo, MAX_ARQUIVO);
        buf.writeFloat(inicio);
        buf.writeFloat(lacoDe);
        buf.writeFloat(lacoAte);
        buf.writeFloat(emenda);
        buf.writeFloat(volume);
        buf.writeFloat(entra);
        buf.writeFloat(sai);
        buf.writeFloat(abafo);
        buf.writeBoolean(emCena);
        buf.writeFloat(atraso);
        buf.writeFloat(desce);
        buf.writeFloat(sobe);
        buf.m_130072_(rArquivo, MAX_ARQUIVO);
        buf.writeFloat(rInicio);
        buf.writeFloat(rLacoDe);
        buf.writeFloat(rLacoAte);
        buf.writeFloat(rEmenda);
        buf.writeFloat(rVolume);
    }

    public void handle(Supplier<NetworkEvent.Context> contexto) {
        // DistExecutor keeps MusicaCombateCliente from being touched outside the client.
        contexto.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> MusicaCombateCliente.receber(this)));
        contexto.get().setPacketHandled(true);
    }

    private static String corta(String texto, int max) {
        // null becomes "". A 70-character string keeps its first 64.
        return texto == null ? "" : (texto.length() > max ? texto.substring(0, max) : texto);
    }

    private static float fin(float f, float padrao) { // troca NaN/Inf pelo padrão
        return Float.isFinite(f) ? f : padrao;
    }

    /**
     * Callers pass values through fin first, so v is never NaN here. For example, lim(12, 0, 8)
     * gives 8.
     */
    private static float lim(float v, float min, float max) {
        return Math.max(min, Math.min(max, v));
    }
}
