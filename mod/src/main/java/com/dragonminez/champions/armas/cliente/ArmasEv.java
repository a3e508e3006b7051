/*
 * Mutable record of one weapon combat event on the client, filled in place by one of two copiar
 * overloads: from a locally computed logic Evento or from a server ArmasEventoS2C entry. Each
 * overload overwrites its fields and returns this, so one instance can be refilled and chained.
 * Fields neither overload assigns, such as corpoDe, corpoPara and the cena offsets and yaw, keep
 * whatever they held before. nome and toString give a readable label built from the event type.
 */
package com.dragonminez.champions.armas.cliente;

import com.dragonminez.champions.armas.logica.Cena;
import com.dragonminez.champions.armas.logica.Evento;
import com.dragonminez.champions.armas.logica.K;
import com.dragonminez.champions.armas.logica.Passo;
import com.dragonminez.champions.armas.rede.ArmasEventoS2C;

public final class ArmasEv {

    public static final int PREVISTO = 0;
    public static final int SERVIDOR = 1;
    public static final int CORRECAO = 2;

    public int tipo;
    public int de = -1;
    public int para = -1;

    public double x;
    public double y;
    public double z;

    public double dx;
    public double dy;
    public double dz;

    public int classe;
    public double valor;
    public Passo passo;
    public int passoIdx = -1;
    public int janela;
    public boolean ponta;
    public boolean cleave;
    public int origem;

    public ArmasCorpo corpoDe;
    public ArmasCorpo corpoPara;

    public Cena cena;
    public Cena.Evento cenaEvento;
    public double cenaOx;
    public double cenaOy;
    public double cenaOz;
    public double cenaYaw;

    /**
     * Checks K.NOME_EV first for in-range types, then Rodada3.nomeEv, and falls back to "EV" plus
     * the number, e.g. "EV42".
     */
    public String nome() {
        if (tipo >= 0 && tipo < K.NOME_EV.length && K.NOME_EV[tipo] != null) return K.NOME_EV[tipo];
        String base = Rodada3.nomeEv(tipo);
        return base != null ? base : "EV" + tipo;
    }

    /**
     * passoIdx is taken from the step (-1 when there is none), and cleave becomes true for any
     * positive count.
     */
    public ArmasEv copiar(Evento e, int entDe, int entPara, int origem) {
        this.tipo = e.tipo;
        this.de = entDe;
        this.para = entPara;
        this.x = e.x;
        this.y = e.y;
        this.z = e.z;
        this.dx = e.dx;
        this.dy = e.dy;
        this.dz = e.dz;
        this.classe = e.classe;
        this.valor = e.valor;
        this.passo = e.passo;
        this.passoIdx = e.passo == null ? -1 : e.passo.indice;
        this.janela = e.janela;
        this.ponta = e.ponta;
        this.cleave = e.cleave > 0;
        this.origem = origem;
        this.cena = e.cena;
        this.cenaEvento = e.json;
        return this;
    }

    /**
     * passoIdx comes from the packet rather than from p, and the scene fields are cleared because
     * a server entry carries no scene.
     */
    public ArmasEv copiar(ArmasEventoS2C.Ev e, Passo p, int origem) {
        this.tipo = e.tipo();
        this.de = e.de();
        this.para = e.para();
        this.x = e.x();
        this.y = e.y();
        this.z = e.z();
        this.dx = e.dx();
        this.dy = e.dy();
        this.dz = e.dz();
        this.classe = e.classe();
        this.valor = e.valor();
        this.passo = p;
        this.passoIdx = e.passo();
        this.janela = e.janela();
        this.ponta = e.ponta();
        this.origem = origem;
        this.cleave = e.cleave();
        this.cena = null;
        this.cenaEvento = null;
        return this;
    }

    @Override
    public String toString() {
        return nome() + "(" + de + "→" + para + ", classe " + classe
                + ", valor " + valor + ", origem " + origem + ")";
    }
}
