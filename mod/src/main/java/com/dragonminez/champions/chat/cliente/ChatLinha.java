package com.dragonminez.champions.chat.cliente;

import com.dragonminez.champions.chat.comum.ChatCanal;
import com.dragonminez.champions.chat.comum.ChatClassificador;
import com.dragonminez.champions.chat.comum.ChatTipo;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Uma mensagem recebida, já classificada, com o cache do texto quebrado em linhas. O id cresce com
 * a ordem de chegada.
 */
public final class ChatLinha {

    public final long id;
    /** A mensagem como chegou. */
    public final Component original;
    public final ChatCanal canal;
    public final ChatTipo tipo;
    /** Nick do remetente; null em mensagem do sistema. */
    public final String autor;
    public final Component prefixo;
    public final Component antesDoNome;
    public final Component corpo;
    public final String corpoTexto;
    /** Cita {@code @eu} e foi escrita por outro. */
    public final boolean mencao;
    /** Escrita por mim. */
    public final boolean minha;
    public final long recebidaMs;
    /** Veio do histórico, antes de entrar. */
    public final boolean antiga;
    /** Aba de onde eu mandei esta mensagem; null quando não fui eu. */
    public final ChatCanal respostaDa;

    /** Selo no fim da mensagem e a dica dele; null sem selo. */
    public Component selo;
    public Component dicaSelo;
    /** Com selo, mostra a mensagem original no lugar do corpo tratado. */
    public boolean mostrarOriginal;

    // cache do desenho (ChatDesenho.visuais)
    public List<FormattedCharSequence> visuais;
    public int cacheLargura = -1;
    public int cacheChave = -1;
    public boolean truncada;
    public int larguraSelo;

    public ChatLinha(long id, Component original, ChatClassificador.Resultado r, long recebidaMs,
                     boolean antiga, ChatCanal respostaDa) {
        this.id = id;
        this.original = original == null ? Component.m_237119_() : original;
        this.canal = r.canal();
        this.tipo = r.tipo();
        this.autor = r.autor();
        this.prefixo = r.prefixo() == null ? Component.m_237119_() : r.prefixo();
        this.antesDoNome = r.antesDoNome() == null ? Component.m_237119_() : r.antesDoNome();
        this.corpo = r.corpo() == null ? this.original : r.corpo();
        this.corpoTexto = r.corpoTexto();
        this.mencao = r.mencao();
        this.minha = r.minha();
        this.recebidaMs = recebidaMs;
        this.antiga = antiga;
        this.respostaDa = respostaDa;
    }

    /** Mensagem de jogador (tem prefixo de canal e autor). */
    public boolean deJogador() {
        return tipo == ChatTipo.JOGADOR;
    }

    /** O corpo que aparece: o original quando pedido e houver selo, senão o tratado. */
    public Component corpoVisivel() {
        return mostrarOriginal && selo != null ? original : corpo;
    }

    public Component seloVisivel() {
        return selo;
    }

    /** Esquece o texto quebrado; o próximo desenho refaz. */
    public void invalidar() {
        visuais = null;
        cacheLargura = -1;
        cacheChave = -1;
    }
}
