package com.dragonminez.champions.client.aura.silhueta;

import com.dragonminez.champions.transformation.client.TransformacaoClient;
import com.dragonminez.champions.transformation.client.TransformacaoSombra;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Leitura e cache dos parâmetros do "corpo de luz" de cada jogador.
 *
 * <p>Os 18 valores lidos de {@link TransformacaoClient#corpoLuz} são copiados para o estado que
 * alimenta os shaders da silhueta.
 */
public final class AuraSilhuetaCorpoLuz {

    /** Quantidade de parâmetros da luz do corpo. */
    public static final int N = 18;

    /** Cauda curta, em segundos, durante a qual a luz perdida ainda é pintada. */
    static final float SAIDA = 0.25F;

    private AuraSilhuetaCorpoLuz() {
    }

    /** Estado curto de um jogador. */
    private static final class Vivo {
        final float[] v = new float[N];
        final AuraSilhueta.Estado so = new AuraSilhueta.Estado();
        final long inicioNs = System.nanoTime();
        long ultimoNs = System.nanoTime();
        long perdeuNs;
        boolean perdeu;
    }

    /** Um estado por id de jogador. */
    private static final Map<Integer, Vivo> VIVOS = new HashMap<>();
    private static final float[] TMP = new float[N];
    private static final AuraSilhueta.Estado SOMBRA = new AuraSilhueta.Estado();

    /**
     * Indica se a sombra ou a luz do corpo devem ser pintadas para o jogador.
     */
    static boolean quer(Player jogador, float partial) {
        if (jogador == null) {
            return false;
        }
        if (TransformacaoSombra.forcaCaptura(jogador, partial) > 0.002F) {
            return true;
        }
        // This query also overwrites TMP. Callers must not rely on TMP holding values across
        // calls.
        if (pedir(jogador, partial, TMP)) {
            return true;
        }
        // Cauda: a luz recém-perdida continua sendo pintada por um instante.
        Vivo v = VIVOS.get(jogador.m_19879_());
        return v != null && v.perdeu
            && (System.nanoTime() - v.perdeuNs) / 1.0e9F < SAIDA;
    }

    private static boolean pedir(Player jogador, float partial, float[] out) {
        try {
            // Strength at or below 0.002 counts as no light.
            return TransformacaoClient.corpoLuz(jogador, partial, out) && out[0] > 0.002F;
        } catch (RuntimeException | LinkageError erro) {
            // Uma falha na consulta apenas desliga a luz.
            return false;
        }
    }

    /**
     * Junta a luz do corpo ao estado {@code e}; sem estado recebido, usa um estado só de luz ou,
     * sem luz, o estado da sombra.
     */
    @Nullable
    static AuraSilhueta.Estado juntar(Player jogador, float partial, @Nullable AuraSilhueta.Estado e) {
        int id = jogador.m_19879_();
        Vivo v = VIVOS.get(id);
        boolean tem = pedir(jogador, partial, TMP);
        long agora = System.nanoTime();
        if (tem) {
            if (v == null) {
                VIVOS.put(id, v = new Vivo());
            }
            // TMP is shared scratch that every pedir call overwrites, so the values are copied
            // into the player's own array at once.
            System.arraycopy(TMP, 0, v.v, 0, N);
            v.perdeu = false;
            v.ultimoNs = agora;
        } else if (v != null) {
            if (!v.perdeu) {
                v.perdeu = true;
                v.perdeuNs = agora;
            }
            // Once the tail has run out, the entry is dropped and the code below treats the player
            // as having no light.
            if ((agora - v.perdeuNs) / 1.0e9F >= SAIDA) {
                VIVOS.remove(id);
                v = null;
            }
        }
        if (v == null) {
            // Sem luz: apaga a luz do estado recebido e deixa outro caminho pintar.
            if (e != null) {
                apagar(e);
            }
            // The shared shadow state is returned only when no state was passed in. A passed state
            // is never replaced.
            if (e == null && TransformacaoSombra.forcaCaptura(jogador, partial) > 0.002F) {
                return SOMBRA;
            }
            return e;
        }
        // Cauda: a força cai linearmente até zero ao longo de SAIDA.
        float k = v.perdeu ? Math.max(0.0F, 1.0F - ((agora - v.perdeuNs) / 1.0e9F) / SAIDA) : 1.0F;
        AuraSilhueta.Estado alvo = e != null ? e : soLuz(jogador, v, agora);
        alvo.luz = Math.max(0.0F, Math.min(1.0F, v.v[0])) * k;
        alvo.luzTinta = Math.max(0.0F, Math.min(1.0F, v.v[1]));
        alvo.luzBrilho = Math.max(0.0F, v.v[2]);
        alvo.luzFrente = v.v[3];
        // Parameters 4 to 15 are the 12 color values. Index 16 is luzDentro and 17 is
        // luzFrenteBracos, so the layout must stay at N = 18.
        System.arraycopy(v.v, 4, alvo.luzCores, 0, 12);
        alvo.luzDentro = Math.max(0.0F, Math.min(1.0F, v.v[16]));
        alvo.luzFrenteBracos = v.v[17];
        if (e == null) {
            // O estado só de luz já traz o relógio do próprio corpo.
            alvo.luzTempo = alvo.tempo;
        } else {
            alvo.luzTempo = ((agora - v.inicioNs) / 1.0e9F) % 1200.0F;
        }
        return alvo;
    }

    private static AuraSilhueta.Estado soLuz(Player jogador, Vivo v, long agora) {
        AuraSilhueta.Estado s = v.so;
        s.paleta = null;
        s.intensidade = 0.0F;            // sem halo
        s.alvoAtivo = false;
        s.substitui = false;
        s.faiscas = false;
        s.calor = false;
        s.aro = false;
        s.contorno = false;
        s.brilhoCorpo = 0.0F;
        s.opacidade = 1.0F;
        // The clock wraps every 1200 s so the float keeps sub-second precision. It restarts
        // whenever the entry is recreated.
        s.tempo = (agora - v.inicioNs) / 1.0e9F % 1200.0F;
        // The fractional part of id × golden ratio spreads seeds over [0, 10) for non-negative
        // ids, e.g. id 3 → 1.854 → 8.54.
        s.semente = (float) ((jogador.m_19879_() * 0.6180339887) % 1.0) * 10.0F;
        s.pulso = 0.0F;
        s.surto = 0.0F;
        s.dt = 0.0F;
        s.transicao = null;
        return s;
    }

    private static void apagar(AuraSilhueta.Estado e) {
        // A força zerada suprime a pintura.
        e.luz = 0.0F;
        e.luzFrente = -1.0F;
    }

    static void limpar() {
        VIVOS.clear();
    }

    static void esquecer(int id) {
        VIVOS.remove(id);
    }

    /** Indica se a luz do corpo pode ser desenhada para o jogador. */
    public static boolean desenhado(Player jogador, float partial) {
        try {
            if (jogador == null
                || !AuraSilhueta.disponivel()
                || !AuraSilhuetaShaders.corpoLuzPronto()) {
                return false;
            }
            // The local player seen in first person never gets the body light.
            if (AuraSilhueta.primeiraPessoaLocal(jogador)) {
                return false;
            }
            return AuraSilhuetaQuadro.podeCapturar((AbstractClientPlayer) jogador, partial);
        } catch (RuntimeException erro) {
            return false;
        }
    }
}
