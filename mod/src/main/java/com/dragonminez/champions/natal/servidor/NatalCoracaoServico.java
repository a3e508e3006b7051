package com.dragonminez.champions.natal.servidor;

import com.dragonminez.champions.natal.comum.NatalCalendario;
import com.dragonminez.champions.natal.comum.NatalConfig;
import com.dragonminez.champions.natal.comum.NatalCoracao;
import com.dragonminez.champions.natal.comum.NatalMarcadores;
import com.dragonminez.champions.natal.comum.NatalMotor;
import com.dragonminez.champions.natal.rede.NatalRede;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

// Estado do coração no servidor: quem está no anel, pagamento, esvaziamento e a versão que anuncia
// mudanças, mais a cópia pronta (estado) que é enviada aos jogadores do mapa.
final class NatalCoracaoServico {
    private NatalCoracaoServico() {}

    /**
     * Every change bumps this. Players and the cached estado compare their marks against it. It
     * starts at 1 and only grows, so the -1 marks never match it.
     */
    static int versao = 1;
    static boolean onVisto;
    static List<String> quemVisto = List.of();
    // Tempo de cada jogador do anel e quando esses tempos foram recebidos.
    static Map<String, Long> tempos = Map.of();
    static long temposEm;
    // Quando o pagamento aconteceu. 0 = não pago.
    static long pagoEm;
    // Parte paga, repassada no estado.
    static long pagoParte;
    // Quando o coração esvaziou. 0 = desligado.
    static long vazioEm;
    static long montadoEm;
    static List<String> pagoQuem = List.of();
    static NatalCoracao.Estado estado;
    /**
     * -1 means there is no cached copy yet; versao is never -1.
     */
    static int estadoVersao = -1;
    // Se o esvaziamento foi curto; repassado no estado.
    static boolean vazioCurto;
    // Tempo congelado por jogador (uuid → ms) no fim da onda.
    static Map<String, Long> fimTempo = Map.of();

    /**
     * A visibility flip bumps the version and stops there. While visible, a copy built more than
     * 60 s ago is made stale, so time-based fields are rebuilt. For example, montadoEm 10_000 and
     * agora 70_001 forces a rebuild.
     */
    static void tique(boolean onVisto, long agora) {
        if (onVisto != NatalCoracaoServico.onVisto) {
            NatalCoracaoServico.onVisto = onVisto;
            versao++;
            return;
        }
        if (onVisto && estadoVersao == versao && agora - montadoEm > 60_000L) versao++;
    }

    // Recebe quem está no anel e o tempo de cada um. Anuncia de novo quando a lista muda.
    static void quem(List<String> copia, Map<String, Long> tempos, long em) {
        // null becomes an empty map, so the getOrDefault in conferir always has a map.
        NatalCoracaoServico.tempos = tempos == null ? Map.of() : tempos;
        NatalCoracaoServico.temposEm = em;
        // Sorting means a new order of the same players does not count as a change.
        List<String> ordenada = new ArrayList<>(copia);
        Collections.sort(ordenada);
        if (!ordenada.equals(quemVisto)) {
            quemVisto = List.copyOf(ordenada);
            versao++;
        }
    }

    // Nova abertura: zera pagamento, esvaziamento, anel e tempos congelados.
    static void abriu() {
        pagoEm = 0; vazioEm = 0;
        quemVisto = List.of(); fimTempo = Map.of();
        versao++;
    }

    // Congela o tempo de cada jogador do anel (0 se não houver tempos).
    static void fim(List<String> anel, Map<String, Long> tempos) {
        Map<String, Long> t = new HashMap<>();
        for (String u : anel) t.put(u, tempos == null ? 0L : tempos.getOrDefault(u, 0L));
        fimTempo = t;
    }

    // Registra o pagamento e limpa o esvaziamento e o anel.
    static void pagou(long agora, long comprado, List<String> iniciais) {
        pagoEm = agora; pagoParte = comprado; pagoQuem = List.copyOf(iniciais);
        vazioEm = 0; vazioCurto = false;
        quemVisto = List.of();
        versao++;
    }

    static void vazio(long em, boolean curto) {
        vazioEm = em; vazioCurto = curto; pagoEm = 0; pagoQuem = List.of(); quemVisto = List.of();
        versao++;
    }

    static void mudou() { versao++; }

    static void limpar() {
        versao++;
        onVisto = false; quemVisto = List.of(); temposEm = 0; montadoEm = 0;
        vazioEm = 0; pagoParte = 0; pagoEm = 0; pagoQuem = List.of();
        estado = null; estadoVersao = -1;
        tempos = Map.of(); vazioCurto = false; fimTempo = Map.of();
    }

    static NatalCoracao.Estado estado(NatalMotor motor, long agora) {
        // The copy is rebuilt only when the version has moved since it was last built.
        if (estado != null && estadoVersao == versao) return estado;
        NatalMarcadores.Coracao c = NatalServico.mapa.coracao();
        NatalConfig cfg = motor.cfg();
        boolean ativo = onVisto && c != null;
        if (!ativo) {
            estado = new NatalCoracao.Estado(false, "", 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1.0, List.of(),
                    0, 0, List.of(), 0, Map.of(), 0.0, 0L, List.of(), false);
        } else {
            NatalConfig.Coracao k = cfg.pvp.coracao;
            Map<String, String> sons = k.sons == null ? Map.of() : new LinkedHashMap<>(k.sons);
            // Duration is at least 1 s, so duracaoSegundos 0 gives 1000 ms. A negative aviso
            // becomes 0.
            estado = new NatalCoracao.Estado(true, cfg.mapa.dimensao, c.x(), c.y(), c.z(), c.raio(), k.alturaMeia,
                    NatalCalendario.coracaoInicio(cfg, agora), Math.max(1, k.duracaoSegundos) * 1000L,
                    Math.max(0, k.avisoSegundos) * 1000L,
                    k.total, k.minimoCada, motor.multCristais(agora), quemVisto, pagoEm, pagoParte, pagoQuem, vazioEm, sons,
                    Math.max(0.0, k.minimoSegundos), temposEm, NatalCoracao.temposDe(quemVisto, tempos), vazioCurto);
        }
        // These marks feed the check and the 60 s refresh in tique.
        estadoVersao = versao;
        montadoEm = agora;
        return estado;
    }

    // Manda o estado novo pro jogador se ainda não viu a versão atual.
    static void conferir(ServerPlayer sp, NatalServico.Jog jog, NatalMotor motor, long agora) {
        if (jog.coracaoVisto == versao) return;
        // Marked before the channel check, so a player without the channel is skipped until the
        // next version, not on every call.
        jog.coracaoVisto = versao;
        if (!com.dragonminez.champions.natal.rede.NatalRede.temCanal(sp)) return;
        // Depois do pagamento ou do esvaziamento vale o tempo congelado, se houver; senão o tempo atual.
        String me = sp.m_20149_();
        // The frozen time is used only after payment or emptying and only if this player has one.
        // Otherwise the live time applies, with 0 if the player has none.
        boolean quitou = (pagoEm > 0 || vazioEm > 0) && fimTempo.containsKey(me);
        long meu = quitou ? fimTempo.get(me) : tempos.getOrDefault(me, 0L);
        com.dragonminez.champions.natal.rede.NatalRede.enviar(sp, 13,
                NatalCoracao.json(agora, estado(motor, agora), meu, quitou));
    }

    // Empurra o estado pra todo mundo do mapa que ainda não viu a versão atual.
    static void espalhar(MinecraftServer server, NatalMotor motor, long agora) {
        // Stops once the copy for the current version has been built.
        if (estadoVersao == versao) return;
        for (ServerPlayer sp : server.m_6846_().m_11314_()) {
            NatalServico.Jog jog = NatalServico.JOG.get(sp.m_20148_());
            if (jog == null || !jog.estavaNoMapa) continue;
            conferir(sp, jog, motor, agora);
        }
    }

    // O jogador saiu do mapa: limpa a marca pra que, ao voltar, receba o estado de novo.
    static void saiu(ServerPlayer sp, NatalServico.Jog jog, long agora) {
        // -1 never equals versao, so the next conferir sends again.
        jog.coracaoVisto = -1;
        NatalRede.enviar(sp, 13, "{\"agora\":" + agora + ",\"on\":false}");
    }
}
