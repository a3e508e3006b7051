/*
 * Bundles everything one tournament screen shows into a single record that is sent over a
 * FriendlyByteBuf. The compact constructor requires a torneio, trims the text and lists, replaces
 * a null poderes with PoderesAnfitriao.NENHUM, and floors counters and times at zero. The shorter
 * constructors fill the trailing fields with defaults by chaining down to the full one. The com*
 * methods return copies with a few fields replaced, and those copies pass through the same
 * normalisation. ler and escrever handle the fields in one fixed order.
 */
package com.dragonminez.champions.torneio.comum;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.network.FriendlyByteBuf;

// O que a tela de um torneio precisa, num pacote só.
//
//   - podeDivulgar + divulgarLiberaMs + divulgacoesRestantes: o estado do botão de divulgar.
//   - registro: o registro visível das ações do torneio (limitado).
//   - poderes: o que o anfitrião pode fazer.
//   - pausado + pausaAteMs: se o torneio está em pausa e até quando.
//   - expulsoesUsadas / pausasUsadas: as cotas já gastas.
//   - devolucoesPendentes / lumensPendentes: as devoluções ainda pendentes.
public record PainelAnfitriao(long agoraMs,
                              TorneioResumo torneio,
                              String regrasJson,
                              List<InscritoLinha> inscritos,
                              int confirmados,
                              boolean souAnfitriao,
                              boolean souStaff,
                              boolean podeCancelar,
                              boolean podeDivulgar,
                              long divulgarLiberaMs,
                              int divulgacoesRestantes,
                              List<String> registro,
                              int esperaCancelarMinutos,
                              PoderesAnfitriao poderes,
                              boolean pausado,
                              long pausaAteMs,
                              int expulsoesUsadas,
                              int pausasUsadas,
                              int devolucoesPendentes,
                              long lumensPendentes) {

    /**
     * A missing torneio fails here with a NullPointerException naming the field, so escrever can
     * call torneio.escrever directly.
     */
    public PainelAnfitriao {
        Objects.requireNonNull(torneio, "torneio");
        regrasJson = TorneioIds.txt(regrasJson, 4096);
        // The 128 limit for inscritos and the 20 and 256 passed for registro match the limits ler
        // uses for the same lists.
        inscritos = Fio.copia(inscritos, 128);
        registro = Fio.textos(registro, 20, 256);
        esperaCancelarMinutos = Math.max(0, esperaCancelarMinutos);
        // Because null is replaced here, escrever can always call poderes.escrever.
        poderes = poderes == null ? PoderesAnfitriao.NENHUM : poderes;
        // Negative values become 0: pausaAteMs -1 becomes 0 and lumensPendentes -50 becomes 0.
        // agoraMs, divulgarLiberaMs, confirmados and divulgacoesRestantes are kept as given.
        pausaAteMs = Math.max(0, pausaAteMs);
        expulsoesUsadas = Math.max(0, expulsoesUsadas);
        pausasUsadas = Math.max(0, pausasUsadas);
        devolucoesPendentes = Math.max(0, devolucoesPendentes);
        lumensPendentes = Math.max(0, lumensPendentes);
    }

    public PainelAnfitriao(long agoraMs, TorneioResumo torneio, String regrasJson, List<InscritoLinha> inscritos,
                           int confirmados, boolean souAnfitriao, boolean souStaff, boolean podeCancelar,
                           boolean podeDivulgar, long divulgarLiberaMs, int divulgacoesRestantes, List<String> registro,
                           int esperaCancelarMinutos, PoderesAnfitriao poderes, boolean pausado, long pausaAteMs,
                           int expulsoesUsadas, int pausasUsadas) {
        // Sets both refund fields to 0.
        this(agoraMs, torneio, regrasJson, inscritos, confirmados, souAnfitriao, souStaff, podeCancelar, podeDivulgar,
                divulgarLiberaMs, divulgacoesRestantes, registro, esperaCancelarMinutos, poderes, pausado, pausaAteMs,
                expulsoesUsadas, pausasUsadas, 0, 0);
    }

    public PainelAnfitriao(long agoraMs, TorneioResumo torneio, String regrasJson, List<InscritoLinha> inscritos,
                           int confirmados, boolean souAnfitriao, boolean souStaff, boolean podeCancelar,
                           boolean podeDivulgar, long divulgarLiberaMs, int divulgacoesRestantes, List<String> registro,
                           int esperaCancelarMinutos, PoderesAnfitriao poderes, boolean pausado, long pausaAteMs,
                           int expulsoesUsadas) {
        // Sets pausasUsadas to 0, then chains to the constructor above, which sets the refund
        // fields to 0.
        this(agoraMs, torneio, regrasJson, inscritos, confirmados, souAnfitriao, souStaff, podeCancelar, podeDivulgar,
                divulgarLiberaMs, divulgacoesRestantes, registro, esperaCancelarMinutos, poderes, pausado, pausaAteMs,
                expulsoesUsadas, 0);
    }

    public PainelAnfitriao(long agoraMs, TorneioResumo torneio, String regrasJson, List<InscritoLinha> inscritos,
                           int confirmados, boolean souAnfitriao, boolean souStaff, boolean podeCancelar,
                           boolean podeDivulgar, long divulgarLiberaMs, int divulgacoesRestantes, List<String> registro,
                           int esperaCancelarMinutos) {
        // Fills in no host powers: PoderesAnfitriao.NENHUM, not paused, pausaAteMs 0 and
        // expulsoesUsadas 0. The pause and refund counts are set to 0 further down the chain.
        this(agoraMs, torneio, regrasJson, inscritos, confirmados, souAnfitriao, souStaff, podeCancelar, podeDivulgar,
                divulgarLiberaMs, divulgacoesRestantes, registro, esperaCancelarMinutos, PoderesAnfitriao.NENHUM, false, 0, 0);
    }

    public PainelAnfitriao(long agoraMs, TorneioResumo torneio, String regrasJson, List<InscritoLinha> inscritos,
                           int confirmados, boolean souAnfitriao, boolean souStaff, boolean podeCancelar,
                           boolean podeDivulgar, long divulgarLiberaMs, int divulgacoesRestantes, List<String> registro) {
        // Minimal form: the cancel wait is 0 and every later field takes its default through the
        // chain.
        this(agoraMs, torneio, regrasJson, inscritos, confirmados, souAnfitriao, souStaff, podeCancelar, podeDivulgar,
                divulgarLiberaMs, divulgacoesRestantes, registro, 0);
    }

    /**
     * Cópia com a espera de cancelar trocada.
     */
    public PainelAnfitriao comEsperaCancelar(int minutos) {
        // Copies every other field unchanged. A negative minutos becomes 0 through the compact
        // constructor.
        return new PainelAnfitriao(agoraMs, torneio, regrasJson, inscritos, confirmados, souAnfitriao, souStaff,
                podeCancelar, podeDivulgar, divulgarLiberaMs, divulgacoesRestantes, registro, minutos,
                poderes, pausado, pausaAteMs, expulsoesUsadas, pausasUsadas, devolucoesPendentes, lumensPendentes);
    }

    /**
     * Cópia com o estado atual dos poderes de anfitrião, mantendo a contagem de pausas.
     */
    public PainelAnfitriao comPoderes(PoderesAnfitriao p, boolean pausado, long pausaAteMs, int expulsoesUsadas) {
        // Passes this.pausasUsadas so callers that do not track pauses keep the current count
        // rather than resetting it.
        return comPoderes(p, pausado, pausaAteMs, expulsoesUsadas, this.pausasUsadas);
    }

    /**
     * Mesmo que o de cima, com a contagem de pausas.
     */
    public PainelAnfitriao comPoderes(PoderesAnfitriao p, boolean pausado, long pausaAteMs, int expulsoesUsadas,
                                      int pausasUsadas) {
        // The refund fields and every field not given here are carried over from this instance.
        return new PainelAnfitriao(agoraMs, torneio, regrasJson, inscritos, confirmados, souAnfitriao, souStaff,
                podeCancelar, podeDivulgar, divulgarLiberaMs, divulgacoesRestantes, registro, esperaCancelarMinutos,
                p, pausado, pausaAteMs, expulsoesUsadas, pausasUsadas, devolucoesPendentes, lumensPendentes);
    }

    /**
     * Cópia com as devoluções pendentes e os lumens correspondentes.
     */
    public PainelAnfitriao comDevolucoes(int pendentes, long lumens) {
        // Normalised like any other construction, so a negative pendentes or lumens becomes 0.
        return new PainelAnfitriao(agoraMs, torneio, regrasJson, inscritos, confirmados, souAnfitriao, souStaff,
                podeCancelar, podeDivulgar, divulgarLiberaMs, divulgacoesRestantes, registro, esperaCancelarMinutos,
                poderes, pausado, pausaAteMs, expulsoesUsadas, pausasUsadas, pendentes, lumens);
    }

    public int torneioId() {
        return torneio == null ? -1 : torneio.id();
    }

    public static PainelAnfitriao ler(FriendlyByteBuf buf) {
        // Fields come back in exactly the order escrever wrote them: agoraMs first, then the
        // summary, then the rules JSON of up to 4096 characters, then the capped list of entrants.
        long agora = buf.readLong();
        TorneioResumo t = TorneioResumo.ler(buf);
        String regras = buf.m_130136_(4096);
        // The entrant count is capped at 128 before the list is allocated, the same cap the
        // constructor uses.
        int n = Math.min(buf.m_130242_(), 128);
        List<InscritoLinha> ins = new ArrayList<>(n);
        for (int i = 0; i < n; i++) ins.add(InscritoLinha.ler(buf));
        int conf = buf.m_130242_();
        boolean anf = buf.readBoolean();
        boolean staff = buf.readBoolean();
        boolean cancelar = buf.readBoolean();
        boolean divulgar = buf.readBoolean();
        long libera = buf.readLong();
        int restantes = buf.m_130242_();
        List<String> reg = Fio.lerTextos(buf, 20, 256);
        int espera = buf.m_130242_();
        // Delegates to PoderesAnfitriao.ler at the same position where escrever calls
        // poderes.escrever.
        PoderesAnfitriao poderes = PoderesAnfitriao.ler(buf);
        boolean pausado = buf.readBoolean();
        long pausaAte = buf.readLong();
        int expulsoes = buf.m_130242_();
        int pausas = buf.m_130242_();
        int pendentes = buf.m_130242_();
        // lumensPendentes is read with the long reader that pairs with the long writer at the end
        // of escrever, the same pair LimitesTaxa uses for its amounts.
        long lumensPendentes = buf.m_130258_();
        return new PainelAnfitriao(agora, t, regras, ins, conf, anf, staff, cancelar, divulgar, libera, restantes, reg,
                espera, poderes, pausado, pausaAte, expulsoes, pausas, pendentes, lumensPendentes);
    }

    /**
     * Each write pairs with the read at the same position in ler. A new field must be added at the
     * same point in both, and the shorter constructors also need a default for it.
     */
    public void escrever(FriendlyByteBuf buf) {
        buf.writeLong(agoraMs);
        torneio.escrever(buf);
        buf.m_130072_(regrasJson, 4096);
        // Writes the list size before the entries so ler knows how many InscritoLinha to read.
        buf.m_130130_(inscritos.size());
        for (InscritoLinha i : inscritos) i.escrever(buf);
        buf.m_130130_(confirmados);
        buf.writeBoolean(souAnfitriao);
        buf.writeBoolean(souStaff);
        buf.writeBoolean(podeCancelar);
        buf.writeBoolean(podeDivulgar);
        buf.writeLong(divulgarLiberaMs);
        buf.m_130130_(divulgacoesRestantes);
        Fio.escreverTextos(buf, registro, 256);
        buf.m_130130_(esperaCancelarMinutos);
        poderes.escrever(buf);
        buf.writeBoolean(pausado);
        buf.writeLong(pausaAteMs);
        buf.m_130130_(expulsoesUsadas);
        buf.m_130130_(pausasUsadas);
        buf.m_130130_(devolucoesPendentes);
        buf.m_130103_(lumensPendentes);
    }
}
