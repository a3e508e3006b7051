package com.dragonminez.champions.diarias.cliente;

import com.dragonminez.champions.diarias.rede.DiariasAcaoC2S;
import com.dragonminez.champions.diarias.rede.DiariasEstadoS2C;
import com.dragonminez.common.network.NetworkHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * cliente das diarias: o ESTADO VIGENTE (telas consultam) + a fila de ouvintes + os envios C2S
 * (com nonce). o "destaque" do chip vive aqui tambem.
 */
public final class DiariasCliente {

    private DiariasCliente() {}

    private static DiariasEstadoS2C estado;
    private static long recebidoEm; // nanoTime do ultimo estado recebido
    /**
     * each resgate/trocar/bau gets a fresh nonce starting at 1; sync always sends 0.
     */
    private static int nonce;
    private static final List<Consumer<DiariasEstadoS2C>> ouvintes = new ArrayList<>();

    public static DiariasEstadoS2C estado() {
        return estado;
    }

    public static long recebidoEm() {
        return recebidoEm;
    }

    public static void receber(DiariasEstadoS2C s) {
        estado = s;
        // nanoTime only means something compared with another nanoTime.
        recebidoEm = System.nanoTime();
        // avisos 1..4 vao pro cartao; a precedencia fica em DiariasAviso.mostrar
        switch (s.aviso()) {
            case 1, 2, 3, 4 -> DiariasAviso.mostrar(s.aviso(), s.avisoArg());
            default -> {
            }
        }
        // copia: um ouvinte pode se remover enquanto e notificado
        for (Consumer<DiariasEstadoS2C> o : List.copyOf(ouvintes)) o.accept(s);
    }

    public static void ouvir(Consumer<DiariasEstadoS2C> o) {
        // duplicates are ignored; parar needs the same instance that was passed here.
        if (!ouvintes.contains(o)) ouvintes.add(o);
    }

    public static void parar(Consumer<DiariasEstadoS2C> o) {
        ouvintes.remove(o);
    }

    // === acoes ===
    public static void sync() {
        // action codes: 0 sync, 1 resgatar, 2 trocar, 3 bau semanal, 4 bau mensal.
        NetworkHandler.sendToServer(new DiariasAcaoC2S((byte) 0, 0, 0));
    }

    public static int resgatar() {
        int k = ++nonce;
        NetworkHandler.sendToServer(new DiariasAcaoC2S((byte) 1, k, 0));
        return k;
    }

    public static void trocar(int slot) {
        NetworkHandler.sendToServer(new DiariasAcaoC2S((byte) 2, ++nonce, slot));
    }

    public static int bau(boolean semanal, int marco) {
        int k = ++nonce;
        NetworkHandler.sendToServer(new DiariasAcaoC2S(semanal ? (byte) 3 : (byte) 4, k, marco));
        return k;
    }

    /**
     * prioridade do destaque: 2 (resgate liberado ou bau alcancado) > 1 (missao ou tempo cumprido
     * sem resgate hoje) > 0.
     */
    public static int destaque() {
        DiariasEstadoS2C s = estado;
        if (s == null || !s.ativo()) return 0;
        // an empty bloqueio counts as resgate liberado.
        if (s.bloqueio().isEmpty() || bauPronto(s)) return 2;
        if (s.resgatouHoje()) return 0;
        for (DiariasEstadoS2C.Missao m : s.missoes()) if (m.progresso() >= m.alvo()) return 1;
        return s.segundosHoje() >= s.segundosAlvo() ? 1 : 0;
    }

    public static boolean bauPronto(DiariasEstadoS2C s) {
        for (int i = 0; i < s.semanalMarcos().length; i++)
            if (s.diasSemana() >= s.semanalMarcos()[i] && (s.bausSemana() & (1 << i)) == 0) return true;
        for (int i = 0; i < s.mensalMarcos().length; i++)
            if (s.diasMes() >= s.mensalMarcos()[i] && (s.bausMes() & (1 << i)) == 0) return true;
        return false;
    }

    /** rotulo do CHIP no menu: "dia/7". */
    public static String rotuloChip() {
        DiariasEstadoS2C s = estado;
        if (s == null) return "-/7";
        // trilha 3: "4/7" before the resgate, "3/7" after; trilha 0 after the resgate shows "7/7".
        int dia = s.resgatouHoje()
                ? (s.trilha() == 0 ? 7 : s.trilha()) // concluiu o ciclo: mostra 7/7
                : s.trilha() + 1;
        return dia + "/7";
    }

    public static void limpar() {
        estado = null;
        // nonce and recebidoEm are kept; destaque returns 0 until a new estado arrives.
        ouvintes.clear();
    }
}
