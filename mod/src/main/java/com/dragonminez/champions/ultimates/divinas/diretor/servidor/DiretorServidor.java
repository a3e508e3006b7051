package com.dragonminez.champions.ultimates.divinas.diretor.servidor;

import com.dragonminez.champions.avisos.Avisos;
import com.dragonminez.champions.ultimates.divinas.diretor.ConfigDiretor;
import com.dragonminez.champions.ultimates.divinas.diretor.api.DiretorEvento;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.MinecraftForge;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * O Diretor do lado do servidor: guarda a chave de cada sessão e avisa quando
 * a cena começa e termina.
 */
public final class DiretorServidor {

    private DiretorServidor() {}

    private static final Logger LOG = LoggerFactory.getLogger("DiretorDivino");

    /** As chaves das sessões por atacante; as mais antigas saem quando passam de 256. */
    private static final Map<UUID, Integer> SESSOES = new LinkedHashMap<>();

    /**
     * A chave da sessão de {@code atacante} nesta cena. Com {@code ligada}, abre a
     * sessão (ou devolve a que já existe); sem, fecha a sessão e devolve a chave
     * que ela tinha. Um ouvinte que cancele o evento de início zera a chave.
     */
    public static int daSessao(UUID atacante, String tecnica, Entity jogador, Entity alvo,
                               boolean ligada) {
        try {
            // The key is read before removal so that closing can return it.
            Integer memoria = SESSOES.get(atacante);
            if (!ligada) {
                // The end is announced only for sessions that opened with a non-zero key.
                // Cancelled or unconfigured scenes close silently.
                if (SESSOES.remove(atacante) != null && memoria != 0) {
                    MinecraftForge.EVENT_BUS.post(new DiretorEvento.Fim(atacante, tecnica, jogador, alvo));
                    avisar(TERMINOU, tecnica, jogador, alvo);
                }
                return memoria == null ? 0 : memoria;
            }
            // Reopening returns the same key and never reposts the start event.
            if (memoria != null) return memoria;

            // Key 0 means the technique has no scene, so no start event is posted. post returns
            // true when a listener cancels.
            int chave = ConfigDiretor.paraRede(tecnica);
            if (chave != 0 && MinecraftForge.EVENT_BUS.post(
                    new DiretorEvento.Inicio(atacante, tecnica, jogador, alvo))) {
                chave = 0;
            }
            while (SESSOES.size() >= 256) SESSOES.remove(SESSOES.keySet().iterator().next());
            // A zero key is stored as well, so repeat calls stay quiet.
            SESSOES.put(atacante, chave);
            if (chave != 0) avisar(COMECOU, tecnica, jogador, alvo);
            return chave;
        } catch (RuntimeException erro) {
            // Em erro, a sessão fica desligada (chave 0).
            LOG.error("as chaves do Diretor na cena {}: {}", tecnica, erro.toString());
            return 0;
        }
    }

    /** Dá o sinal de que a cena abriu ou fechou — o aviso com o jogador e a vítima. */
    private static void avisar(String evento, String tecnica, Entity jogador, Entity alvo) {
        // Nothing is built when no one listens. A non-player jogador sends empty strings.
        if (!Avisos.ouvindo(evento)) return;
        Avisos.emitir(evento,
                jogador instanceof Player p
                        ? p.m_20149_() : "",
                jogador instanceof Player p
                        ? p.m_36316_().getName() : "",
                "tecnica", tecnica,
                "vitima", alvo == null ? "" : alvo.m_20149_(),
                "vitimaNome", alvo == null ? "" : alvo.m_7755_().getString());
    }

    /** O aviso "o diretor começou": a chave que vestiu a cena. */
    public static final String COMECOU = "ultimates.diretor.comecou";
    /** O aviso "o diretor terminou": a cena fechou. */
    public static final String TERMINOU = "ultimates.diretor.terminou";
}
