package com.dragonminez.champions.divino.racas.demonio;

import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.UUID;

/**
 * Estado dos selos de um jogador. Tres vagas, o circulo que elas fecham e as marcas de
 * vistoria e publicacao.
 */
public final class EstadoSelos {
    /** Um rival visto: quando foi a ultima vez e se e jogador. */
    public static final class Rival {
        public long ultimoMs;
        public boolean jogador;
        Rival(long agora, boolean jogador) { this.ultimoMs = agora; this.jogador = jogador; }
    }

    /** Vagas dos selos. */
    public final Selo[] vagas = new Selo[3];

    /** Mundo em que os selos estao. */
    public String chaveMundo;
    /** O circulo ativo fechado pelos tres pontos, ou null. */
    public GeometriaCirculo.Circulo circulo;
    /** Motivo pelo qual o circulo nao fechou na ultima vistoria. */
    public int motivoAberto = GeometriaCirculo.INCOMPLETO;

    public boolean donoDentro;
    public boolean donoNoSelo;
    public boolean penalidade;
    public boolean vidaInsuficiente;
    public boolean olhoTemAlvo;
    /** Fator de dreno aplicado por ultimo. */
    public double drenoAplicado = 1.0;

    /**
     * Keeps insertion order; putting a new value for a rival already present does not move it in
     * the iteration.
     */
    public final LinkedHashMap<UUID, Rival> rivais = new LinkedHashMap<>();

    /** Proxima vistoria completa. */
    public long proximaVistoriaMs;
    /** Ultima vistoria feita. */
    public long ultimaVistoriaMs;
    /** Proxima vistoria do mundo. */
    public long proximoMundoMs;
    public int serial;
    /** A representacao precisa ser republicada. */
    public boolean sujo;
    public boolean publicado;
    public boolean pvpPublicado;
    /** Ultima vista montada dos selos. */
    public MundoDemonio.Vista vista;
    /** Momentos dos consagrados recentes. */
    public final ArrayDeque<Long> consagrados = new ArrayDeque<>();
    public long ultimoConsagradoMs;
    /** Pedidos de fervor acumulados. */
    public int fervorPedidos;

    /** Quantos selos estao de pe agora. */
    public int vivos(long agoraMs) {
        // Empty slots and seals that are broken or past fimMs are not counted, so the result is 0
        // to 3.
        int vivos = 0;
        for (Selo selo : vagas) {
            if (selo != null && selo.vivo(agoraMs)) vivos++;
        }
        return vivos;
    }

    /** Tem qualquer selo na lista, de pe ou quebrado. */
    public boolean temSelos() {
        // Unlike vivos, this counts expired or broken seals still held in a slot, so it can be
        // true while vivos returns 0.
        for (Selo selo : vagas) {
            if (selo != null) return true;
        }
        return false;
    }
}
