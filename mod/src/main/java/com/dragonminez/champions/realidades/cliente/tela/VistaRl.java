package com.dragonminez.champions.realidades.cliente.tela;

import com.dragonminez.champions.realidades.cliente.tela.base.PincelRl;
import com.dragonminez.champions.torneio.cliente.desenho.Textos;

import java.util.List;

/**
 * Uma vista do menu Realidades. O menu troca de vista trocando o objeto
 * atual; cada vista decide o que desenha e que alvos clicáveis deixa para trás.
 */
public abstract class VistaRl {

    /** Identificadores das vistas. */
    public enum Id {
        MAPA, OFICINA, LABORATORIO, RANKING, ARQUIVO, RESULTADO
    }

    /** Alvo clicável de uma vista: id e retângulo {x, y, largura, altura}. */
    public record Alvo(String id, int[] r) {
        public boolean dentro(double mx, double my) {
            // The rectangle is half-open, so the right and bottom edges are outside. For example,
            // {10, 10, 20, 5} covers x from 10 to 29 and y from 10 to 14.
            return mx >= r[0] && my >= r[1] && mx < r[0] + r[2] && my < r[1] + r[3];
        }
    }

    /** Estado partilhado a cada frame (tempo, entrada do rato, foco). */
    public static final class Quadro {
        /** Instante absoluto em ms. */
        public long agora;
        /** Instante em que esta vista apareceu (para animar a entrada). */
        public long abriu;
        /**
         * A value of -1 means no mouse position has been set yet.
         */
        public int mx = -1;
        public int my = -1;
        /** Id do alvo clicável sob o rato (dica desenhada pelo menu). */
        public String hover;
        /** Quanto da animação de entrada já passou, 0..1 (o menu desliza a vista). */
        public float entrada = 1f;
    }

    /** Ações do menu disponíveis para a vista. */
    protected final AcoesRl acoes;

    protected VistaRl(AcoesRl acoes) {
        this.acoes = acoes;
    }

    /**
     * The menu uses this id to decide whether Escape or Backspace goes back to the map.
     */
    public abstract Id id();

    /**
     * Desenha o conteúdo dentro da área.
     *
     * @return alvos clicáveis criados neste frame.
     */
    public abstract List<Alvo> desenhar(PincelRl g, Textos tx, int x, int y, int w, int h, Quadro q);

    /** Chamado quando a vista aparece. */
    public void abriu(long agora) {
    }

    /** @return true se consumiu o clique. */
    public boolean clicar(String id, int boton, long agora) {
        return false;
    }

    /** @return true se consumiu o scroll. */
    public boolean rolar(double mx, double my, double delta) {
        return false;
    }

    /** @return true se consumiu a tecla. */
    public boolean tecla(int codigo, long agora) {
        return false;
    }

    /**
     * Dica do alvo sob o rato (id de {@link Alvo}). {@code null} = sem dica.
     */
    public String dica(String id, Textos tx) {
        return null;
    }

    /** Título desta vista. */
    public String titulo(Textos tx) {
        return null;
    }
}
