/*
 * Carries the community's tournament-creation limits between server and client as one immutable
 * record. The modes allowed in each rule category are stored as int bit masks indexed by enum
 * ordinal. bit builds those masks and the permite overloads test them. Bans go through podeBanir,
 * switches through interruptor, and per-format limits through formato. ler and escrever move every
 * field through a FriendlyByteBuf in one fixed order, so a field added to one must be added to the
 * other at the same spot. VAZIO has every mask at zero, so every permite check on it fails.
 */
package com.dragonminez.champions.torneio.comum;

import com.dragonminez.champions.regras.HabilidadeOpcao;
import com.dragonminez.champions.regras.RegrasDeCombate;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;

// Limites que a comunidade impõe à criação de torneios: formatos, prazos, tamanho dos nomes, faixas do
// teto de poder, modos permitidos (como máscaras de bits por ordinal) e o que o anfitrião pode banir.
public record LimitesComunidade(List<FormatoLimite> formatos,
                                int inicioMinimoMinutos, int inicioMaximoMinutos,
                                int checkinMinutos,
                                int nomeMinimo, int nomeMaximo,
                                int poderModos,
                                int tetoMinimo, int tetoMaximo, int tetoPasso,
                                boolean formasEscolha,
                                int ultimatesModos, int ultimatesPorRoundMaximo,
                                int tecnicasModos, int vooModos,
                                boolean banirUltimates, boolean banirTecnicas, int categoriasBaniveis, int maxBanidas,
                                List<String> interruptores, List<String> fixas,
                                List<Integer> melhorDe, List<Integer> melhorDeFinal,
                                List<Integer> segundosRound, boolean semTempo, boolean ringOutEscolha,
                                List<Integer> curaEntreRounds, boolean pilarEscolha, boolean anfitriaoPodeJogar) {

    /**
     * Nada liberado.
     */
    public static final LimitesComunidade VAZIO = new LimitesComunidade(
            List.of(), 0, 0, 0, 0, 0, 0, 100, 100, 10, false,
            0, 0, 0, 0, false, false, 0, 0,
            List.of(), List.of(), List.of(), List.of(), List.of(), false, false,
            List.of(), false, false);

    /**
     * Cópia defensiva e poda das listas.
     */
    public LimitesComunidade {
        // The numbers passed here match the ones ler uses: 8 as its cap on formats, and the
        // arguments it gives Fio.lerTextos and Fio.lerInteiros. Change them together.
        formatos = Fio.copia(formatos, 8);
        interruptores = Fio.textos(interruptores, 32, 64);
        fixas = Fio.textos(fixas, 32, 64);
        melhorDe = Fio.inteiros(melhorDe, 32);
        melhorDeFinal = Fio.inteiros(melhorDeFinal, 32);
        segundosRound = Fio.inteiros(segundosRound, 32);
        curaEntreRounds = Fio.inteiros(curaEntreRounds, 32);
    }

    /**
     * Bit do modo.
     */
    public static int bit(Enum<?> modo) {
        // A null mode gives 0, so any permite(null) returns false. Otherwise the bit comes from
        // the ordinal: ordinal 0 gives 1 and ordinal 3 gives 8. A mask of 9 (binary 1001)
        // therefore allows the modes with ordinals 0 and 3.
        return modo == null ? 0 : 1 << modo.ordinal();
    }

    public boolean permite(RegrasDeCombate.Poder modo) {
        // Each overload tests its own mask, so the same ordinal means a different mode in
        // poderModos, ultimatesModos, tecnicasModos and vooModos. Reordering the constants of any
        // of these enums changes which modes an existing mask allows.
        return (poderModos & bit(modo)) != 0;
    }

    public boolean permite(RegrasDeCombate.Ultimates modo) {
        return (ultimatesModos & bit(modo)) != 0;
    }

    public boolean permite(RegrasDeCombate.Tecnicas modo) {
        return (tecnicasModos & bit(modo)) != 0;
    }

    public boolean permite(RegrasDeCombate.Voo modo) {
        return (vooModos & bit(modo)) != 0;
    }

    /**
     * Se o anfitrião pode banir algo dessa categoria (bit da HabilidadeOpcao).
     */
    public boolean podeBanir(byte categoria) {
        // A categoria whose bit is absent from categoriasBaniveis cannot be banned. With the mask
        // at 0, as in VAZIO, nothing can.
        return (categoriasBaniveis & HabilidadeOpcao.bit(categoria)) != 0;
    }

    /**
     * Se o interruptor está ligado.
     */
    public boolean interruptor(String campo) {
        // Matches by exact, case-sensitive string equality against the list kept after the
        // constructor's pruning. An unknown name gives false.
        return interruptores.contains(campo);
    }

    /**
     * Os limites do formato, ou null se não houver.
     */
    public FormatoLimite formato(byte formato) {
        // Linear scan that returns the first entry whose formato byte matches. If two entries
        // share a byte, the later one is never reached.
        for (FormatoLimite f : formatos) if (f.formato() == formato) return f;
        return null;
    }

    public static LimitesComunidade ler(FriendlyByteBuf buf) {
        // The format count read from the buffer is capped at 8 before the list is allocated.
        int nf = Math.min(buf.m_130242_(), 8);
        List<FormatoLimite> fs = new ArrayList<>(nf);
        for (int i = 0; i < nf; i++) fs.add(FormatoLimite.ler(buf));
        // From here on, each read must match the type and position of the corresponding write in
        // escrever. Swapping two lines shifts every later field.
        int iniMin = buf.m_130242_();
        int iniMax = buf.m_130242_();
        int checkin = buf.m_130242_();
        int nomeMin = buf.m_130242_();
        int nomeMax = buf.m_130242_();
        int poder = buf.m_130242_();
        int tetoMin = buf.m_130242_();
        int tetoMax = buf.m_130242_();
        int tetoPasso = buf.m_130242_();
        boolean formas = buf.readBoolean();
        int ult = buf.m_130242_();
        int ultMax = buf.m_130242_();
        int tec = buf.m_130242_();
        int voo = buf.m_130242_();
        boolean banU = buf.readBoolean();
        boolean banT = buf.readBoolean();
        int cats = buf.m_130242_();
        int maxBan = buf.m_130242_();
        List<String> inter = Fio.lerTextos(buf, 32, 64);
        List<String> fixas = Fio.lerTextos(buf, 32, 64);
        List<Integer> md = Fio.lerInteiros(buf, 32);
        List<Integer> mdf = Fio.lerInteiros(buf, 32);
        List<Integer> seg = Fio.lerInteiros(buf, 32);
        boolean semTempo = buf.readBoolean();
        boolean ring = buf.readBoolean();
        List<Integer> cura = Fio.lerInteiros(buf, 32);
        boolean pilar = buf.readBoolean();
        boolean anfitriaoJoga = buf.readBoolean();
        return new LimitesComunidade(fs, iniMin, iniMax, checkin, nomeMin, nomeMax, poder,
                tetoMin, tetoMax, tetoPasso, formas, ult, ultMax, tec, voo, banU, banT,
                cats, maxBan, inter, fixas, md, mdf, seg, semTempo, ring, cura, pilar, anfitriaoJoga);
    }

    /**
     * Writes the size first so ler knows how many FormatoLimite entries follow. The rest mirrors
     * ler field by field.
     */
    public void escrever(FriendlyByteBuf buf) {
        buf.m_130130_(formatos.size());
        for (FormatoLimite f : formatos) f.escrever(buf);
        buf.m_130130_(inicioMinimoMinutos);
        buf.m_130130_(inicioMaximoMinutos);
        buf.m_130130_(checkinMinutos);
        buf.m_130130_(nomeMinimo);
        buf.m_130130_(nomeMaximo);
        buf.m_130130_(poderModos);
        buf.m_130130_(tetoMinimo);
        buf.m_130130_(tetoMaximo);
        buf.m_130130_(tetoPasso);
        buf.writeBoolean(formasEscolha);
        buf.m_130130_(ultimatesModos);
        buf.m_130130_(ultimatesPorRoundMaximo);
        buf.m_130130_(tecnicasModos);
        buf.m_130130_(vooModos);
        buf.writeBoolean(banirUltimates);
        buf.writeBoolean(banirTecnicas);
        buf.m_130130_(categoriasBaniveis);
        buf.m_130130_(maxBanidas);
        Fio.escreverTextos(buf, interruptores, 64);
        Fio.escreverTextos(buf, fixas, 64);
        Fio.escreverInteiros(buf, melhorDe);
        Fio.escreverInteiros(buf, melhorDeFinal);
        Fio.escreverInteiros(buf, segundosRound);
        buf.writeBoolean(semTempo);
        buf.writeBoolean(ringOutEscolha);
        Fio.escreverInteiros(buf, curaEntreRounds);
        buf.writeBoolean(pilarEscolha);
        buf.writeBoolean(anfitriaoPodeJogar);
    }
}
