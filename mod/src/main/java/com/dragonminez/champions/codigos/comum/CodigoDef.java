package com.dragonminez.champions.codigos.comum;

import java.util.ArrayList;
import java.util.List;

/** Um código resgatável. Público, de lote ou pessoal. */
public final class CodigoDef {
    public String id = "";
    public String tipo = PUBLICO;
    public String texto = "";
    public String chave = "";                               // chave do segredo que hasheou as entradas
    public String campanha = "", nota = "", criadoPor = "";
    public long criadoEm, inicio, fim;                      // epoch ms; 0 = sem limite
    public boolean ativo = true;
    public boolean anunciar;
    public int maxUsos, porJogador = 1, porIp;
    public List<Recompensa> recompensas = new ArrayList<>();
    public List<Condicao> condicoes = new ArrayList<>();
    public List<Entrada> entradas = new ArrayList<>();

    public static final String PUBLICO = "PUBLICO";
    public static final String LOTE = "LOTE";
    public static final String PESSOAL = "PESSOAL";

    public boolean publico() { return PUBLICO.equals(tipo); }
    /**
     * These counts come from the transient usos fields, so they read zero until uses are filled in
     * after loading.
     */
    public int usosTotais() { int n = 0; for (Entrada e : entradas) n += e.usos; return n; }
    public int entradasUsadas() { int n = 0; for (Entrada e : entradas) if (e.usos > 0) n++; return n; }

    /** Vale no instante dado (ativo e dentro da janela)? */
    public boolean valeEm(long agora) {
        // Start is inclusive and end is exclusive. Zero or negative on either side leaves that
        // side open, and an inactive code never counts as valid.
        return ativo && (inicio <= 0 || agora >= inicio) && (fim <= 0 || agora < fim);
    }

    public static final class Entrada {
        public String h = "";       // hash do código
        public String m = "";       // máscara para a lista da staff
        public String dono = "";    // vazio = anônimo
        public boolean off;         // invalidada individualmente
        public transient int usos;  // não é salva junto com o código
    }
}
