package com.dragonminez.champions.divino.servidor;

import com.dragonminez.champions.divino.GolpeDivino;
import com.dragonminez.champions.divino.LadoGolpe;
import com.dragonminez.champions.divino.SessaoDivina;
import com.dragonminez.champions.divino.patamar2.GanchoII;
import com.dragonminez.champions.divino.patamar2.GanchosII;
import com.dragonminez.champions.divino.patamar2.servidor.ConfigII;
import com.dragonminez.champions.divino.patamar2.servidor.GanchosServidor;
import com.dragonminez.champions.divino.patamar2.servidor.PrimitivasII;
import com.dragonminez.champions.linhagem.TipoGolpe;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Ponte entre o corpo de treino (entidade não jogadora) e a sessão divina do jogador: técnicas usadas, golpes
 * recebidos e reações do corpo são repassados à mecânica da sessão, e as cargas e recargas do corpo são
 * contadas aqui.
 */
public final class DivinoTreino {
    private DivinoTreino() {
    }

    /** Marca nos dados persistentes que identifica o corpo de treino. */
    public static final String TAG_CORPO = "DmzCajadoCorpo";

    static final class Carga {
        final String tecnica;
        final long fim;
        long atraso;

        Carga(String tecnica, long fim) {
            this.tecnica = tecnica;
            this.fim = fim;
        }
    }

    /** Carga aberta por corpo. */
    private static final Map<UUID, Carga> CARGAS = new HashMap<>();
    /** Fim das recargas por corpo e por técnica. */
    private static final Map<UUID, Map<String, Long>> RECARGAS = new HashMap<>();

    public static boolean corpo(LivingEntity cobaia) {
        return cobaia != null && !(cobaia instanceof Player)
                && cobaia.getPersistentData().m_128471_(TAG_CORPO);
    }

    static void limparTudo() {
        CARGAS.clear();
        RECARGAS.clear();
    }

    public static void limpar(UUID dono) {
        if (dono != null) {
            CARGAS.remove(dono);
            RECARGAS.remove(dono);
        }
    }

    private static Ctx sessao(ServerPlayer jogador, LivingEntity cobaia) {
        // No session for a missing player, a target that is not a live training body, or one in
        // another level.
        if (jogador == null || !corpo(cobaia) || !cobaia.m_6084_() || cobaia.m_9236_() != jogador.m_9236_()) return null;
        Ctx c = DivinoServico.ctx(jogador.m_20148_());
        if (c == null || c.sessao.treino
                || !PrimitivasII.ligada(ConfigII.servidor(), PrimitivasII.Id.CORPO_TREINO, c.emPvp()))
            return null;
        // The clock is stamped on the context here; the callers then use c.agora.
        c.agora = DivinoServico.agora();
        return c.suprimido() ? null : c;
    }

    /** O corpo usou uma técnica: abre carga e recarga e repassa o uso à mecânica da sessão. */
    public static boolean usou(ServerPlayer jogador, LivingEntity cobaia,
            GanchosII.Categoria categoria, String tecnica, long cargaMs, long recargaMs) {
        if (categoria == null) return false;
        try {
            Ctx c = sessao(jogador, cobaia);
            if (c == null) return false;
            // A null technique becomes "", which opens a charge but never a recharge.
            String nome = tecnica == null ? "" : tecnica;
            abrir(cobaia.m_20148_(), nome, cargaMs, recargaMs, c.agora);
            if (DivinoServico.iniciaGolpe(categoria)) DivinoServico.reacao(c, cobaia, GanchosII.Reacao.GOLPE_INICIO);
            // The charge, recharge and start reaction are already recorded even when the mechanic
            // has no TECNICA_USADA hook and false is returned.
            if (!c.temII(GanchoII.TECNICA_USADA)) return false;
            tecnica(c, c.sessao, new GanchosII.TecnicaUsada(cobaia.m_20148_(), categoria, nome, false, c.agora));
            return true;
        } catch (RuntimeException e) {
            DivinoServico.falha("treinoUsou", e);
            return false;
        }
    }

    /** O dono acertou o corpo: repassa o golpe à mecânica da sessão. */
    public static boolean acertou(ServerPlayer jogador, LivingEntity cobaia,
            String idAtaque) {
        try {
            Ctx c = sessao(jogador, cobaia);
            if (c == null) return false;
            // The side of the blow comes from the player's facing and the positions of player and
            // body on X and Z.
            double yaw = LadoGolpe.angulo(jogador.m_146908_(),
                    jogador.m_20185_(), jogador.m_20189_(), cobaia.m_20185_(), cobaia.m_20189_());
            apanhou(c, c.sessao, new GolpeDivino(cobaia.m_20148_(), jogador.m_20148_(),
                    TipoGolpe.KI, false, LadoGolpe.deAngulo(yaw), BigDecimal.ZERO, false,
                    idAtaque == null ? "" : idAtaque, !DivinoDano.emGuarda(jogador), false,
                    GolpeDivino.feixePeloNome(idAtaque == null ? "" : idAtaque), yaw));
            return true;
        } catch (RuntimeException e) {
            DivinoServico.falha("treinoAcertou", e);
            return false;
        }
    }

    public static boolean reacao(ServerPlayer jogador, LivingEntity cobaia,
            GanchosII.Reacao reacao) {
        if (reacao == null) return false;
        try {
            Ctx c = sessao(jogador, cobaia);
            if (c == null) return false;
            DivinoServico.reacao(c, cobaia, reacao);
            return true;
        } catch (RuntimeException e) {
            DivinoServico.falha("treinoReacao", e);
            return false;
        }
    }

    /** Entrega a técnica usada pelo corpo à mecânica da sessão. */
    private static <S> void tecnica(Ctx c, SessaoDivina<S> s, GanchosII.TecnicaUsada evento) {
        s.mecanica.aoTecnicaDoAlvo(c, s.estado, evento);
    }

    /** Entrega o golpe recebido pelo corpo à mecânica da sessão. */
    private static <S> void apanhou(Ctx c, SessaoDivina<S> s, GolpeDivino golpe) {
        s.mecanica.aoApanhar(c, s.estado, golpe);
    }

    public static long atrasoMs(UUID dono) {
        Carga carga = dono == null ? null : CARGAS.get(dono);
        return carga == null ? 0L : carga.atraso;
    }

    public static long recargaMs(UUID dono, String tecnica) {
        return recargaMs(dono, tecnica, DivinoServico.agora());
    }

    static long recargaMs(UUID dono, String tecnica, long agora) {
        Map<String, Long> r = dono == null || tecnica == null ? null : RECARGAS.get(dono);
        Long fim = r == null ? null : r.get(tecnica);
        // Remaining time, never below 0; expired deadlines are not pruned here.
        return fim == null ? 0L : Math.max(0L, fim - agora);
    }

    static void abrir(UUID dono, String tecnica, long cargaMs, long recargaMs, long agora) {
        // A new charge replaces the open one and starts with zero delay. Durations are capped:
        // cargaMs 8000 ends at agora + 5000, and recargaMs 90000 ends at agora + 60000.
        if (cargaMs > 0L) CARGAS.put(dono, new Carga(tecnica, agora + Math.min(CARGA_MS_MAX, cargaMs)));
        if (recargaMs > 0L && !tecnica.isEmpty())
            recarga(dono, agora).put(tecnica, agora + Math.min(RECARGA_MS_MAX, recargaMs));
    }

    /** Teto da duração de uma carga. */
    static final long CARGA_MS_MAX = 5_000L;
    /** Teto da duração de uma recarga. */
    static final long RECARGA_MS_MAX = 60_000L;

    /** Mapa de recargas do corpo, podando prazos vencidos quando os mapas crescem demais. */
    private static Map<String, Long> recarga(UUID dono, long agora) {
        // Pruning runs only while more than 64 bodies are tracked; it drops expired deadlines and
        // then bodies left with none.
        if (RECARGAS.size() > 64) /* poda amortizada dos mapas de todos os corpos */
            RECARGAS.values().removeIf(m -> {
                m.values().removeIf(fim -> fim <= agora);
                return m.isEmpty();
            });
        Map<String, Long> mapa = RECARGAS.computeIfAbsent(dono, id -> new HashMap<>(4));
        // The same pruning happens per body once it has more than 16 techniques.
        if (mapa.size() > 16)
            mapa.values().removeIf(fim -> fim <= agora);
        return mapa;
    }

    /** Soma atraso à carga aberta, respeitando o teto acumulado. */
    static String atrasar(UUID dono, long ms, long teto, long agora) {
        Carga carga = CARGAS.get(dono);
        // The charge ends at fim plus the delay already added; when none is open or it has ended,
        // it is dropped and "sem_carga" returned.
        if (carga == null || agora >= carga.fim + carga.atraso) {
            CARGAS.remove(dono);
            return "sem_carga";
        }
        // The delay added is clamped so the total stays within teto. With teto 1000, atraso 700
        // and ms 500, 300 is accepted; the next call returns "teto".
        long aceito = Math.max(0L, Math.min(ms, teto - carga.atraso));
        if (aceito <= 0L) return "teto";
        carga.atraso += aceito;
        return "";
    }

    /** Soma recarga à técnica; uma recarga já vencida recomeça a contar de agora. */
    static String somarRecarga(UUID dono, String tecnica, long ms, long agora) {
        // Length is checked before trimming; the trimmed name is the key stored.
        if (tecnica == null || tecnica.isBlank() || tecnica.length() > 96) return "tecnica_invalida";
        long efetivo = GanchosServidor.recargaAlvoMs(ms, false);
        if (efetivo <= 0L) return "pedido_invalido";
        // A recharge still running grows by efetivo: a deadline at agora + 2000 plus 3000 becomes
        // agora + 5000. One already expired restarts at agora + 3000.
        recarga(dono, agora).merge(tecnica.trim(), agora + efetivo,
                (atual, novo) -> Math.max(atual, agora) + efetivo);
        return "";
    }
}
