/*
 * Runs a one-on-one duel in which a challenger fights the current holder of a seat for it.
 * desafiar and aceitar move the stored challenge through its request and acceptance.
 * comecarProntos then opens a Luta for each accepted challenge whose two players are free, and
 * tique advances each Luta with passo through AVISO, RESERVANDO, CONTAGEM, LUTA and FIM. Arena
 * callbacks on Luta only record a pending winner, an annulment or a disconnect, and passo applies
 * them. Every ending goes through terminar or anular, which set resolvida and FIM, and soltar
 * later releases the rules, freeze, scene and room. All fight state lives in the static maps LUTAS
 * and ESPERA.
 */
package com.dragonminez.champions.mundo.herdeiro;

import com.dbchampions.core.api.ChampionsCombatTagApi;
import com.dragonminez.champions.api.HerdeiroApi;
import com.dragonminez.champions.arenas.api.ArenaOpcoes;
import com.dragonminez.champions.arenas.api.ArenaOuvinte;
import com.dragonminez.champions.arenas.api.ArenaReserva;
import com.dragonminez.champions.arenas.api.ChampionsArenasApi;
import com.dragonminez.champions.arenas.api.SaidaMotivo;
import com.dragonminez.champions.bosses.luta.EstadoCaido;
import com.dragonminez.champions.dragon.DragonCarrierGuard;
import com.dragonminez.champions.eventos.AgendaEventos;
import com.dragonminez.champions.instance.ChampionsInstanceService;
import com.dragonminez.champions.mundo.herdeiro.cena.HerdeiroCenas;
import com.dragonminez.champions.natal.show.servidor.NatalShowApi;
import com.dragonminez.champions.regras.RegrasDeCombate;
import com.dragonminez.champions.regras.RestauroOpcoes;
import com.dragonminez.champions.regras.api.ChampionsRegrasApi;
import com.dragonminez.champions.salas.SalasApi;
import com.dragonminez.common.numeric.ChampionsExactHealthService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

final class HerdeiroEmbate {
    /**
     * 15 s, the same length as the literal warning wait in the AVISO branch of passo and the
     * seconds announced by comecarProntos.
     */
    static final long AVISO_MS = 15000L;
    static final long CONTAGEM_MS = 5000L;
    /**
     * 150 s, the same value as the literal limit passo gives a reserved room to become ready
     * before trying the next one.
     */
    static final long PRONTA_MAX_MS = 150000L;
    static final long ENTRAR_MAX_MS = 20000L;
    /**
     * Wait in FIM before soltar when no scene follows; anular also uses it to backdate faseDesde
     * so that FIM ends sooner.
     */
    static final long FIM_MS = 4000L;
    /**
     * Longer FIM wait, chosen when terminar named the challenger on the spot and set comCena.
     */
    static final long FIM_COM_CENA_MS = 7000L;
    /**
     * Two minutes, the same value semSala writes into ESPERA after no room could be reserved.
     */
    static final long NOVA_TENTATIVA_MS = 120000L;

    private HerdeiroEmbate() {
    }

    /**
     * A fight normally moves forward in this order. Failures can drop it out of the list early,
     * and proximaSala can send it from RESERVANDO back to AVISO.
     */
    enum Fase {
        AVISO,
        RESERVANDO,
        CONTAGEM,
        LUTA,
        FIM
    }

    /**
     * Running fights keyed by seat key, so each key has at most one fight. Insertion order is
     * kept, so tique, assistir and descricoes visit fights in the order they were created.
     */
    private static final Map<String, Luta> LUTAS = new LinkedHashMap<>();
    /**
     * Seat key mapped to the earliest time comecarProntos may open a fight for it again. It gets
     * 30 s after AVISO fails, 60 s after anular and 120 s after semSala. Entries are only
     * replaced, and pararTudo is the only code that clears them.
     */
    private static final Map<String, Long> ESPERA = new HashMap<>();

    /**
     * State of one fight, also registered as the arena listener for its reservation. The callbacks
     * never end the fight themselves: they fill fora, pendenteVencedor or pendenteMotivo, or
     * reposition a player, and passo acts on that at its next step.
     */
    static final class Luta implements ArenaOuvinte {

        final String chave;
        final String caminho;
        final String contexto;
        final UUID desafiante;
        final UUID herdeiro;
        final String nomeD;
        final String nomeH;
        final List<String> salas;
        /**
         * Phase of this fight; a new fight starts with the warning phase.
         */
        Fase fase = Fase.AVISO;
        /**
         * Start of the current phase in ms. CONTAGEM pushes it forward while someone is out, which
         * pauses the countdown, and anular backdates it to shorten FIM.
         */
        long faseDesde;
        /**
         * Deadline of LUTA in ms, set by lutar and pushed forward by the paused time while a
         * player is out.
         */
        long fimLuta;
        /**
         * Time of the previous CONTAGEM or LUTA step, used to measure how long the clock was
         * paused; 0 means no step has set it yet.
         */
        long ultimoSegundo;
        ArenaReserva sala;
        /**
         * Index in salas of the reserved room, so proximaSala resumes the search at the next
         * entry.
         */
        int salaIdx;
        /**
         * Handle returned by HerdeiroCenas.embateComeca and passed back to every later
         * HerdeiroCenas call. It is null before the countdown or if starting the scene threw.
         */
        Object cena;
        /**
         * Whether sala.entrar succeeded for each side; RESERVANDO retries each side until both are
         * true.
         */
        boolean dentroD;
        boolean dentroH;
        /**
         * One-shot flags, so the halfway and final-30-seconds lines are spoken once per fight.
         */
        boolean metadeDita;
        boolean finalDito;
        /**
         * Set only after both players were frozen, so descongelar unfreezes only what was frozen,
         * and only once.
         */
        boolean congelados;
        /**
         * Set only after the rules were bound to contexto, so soltar unbinds at most once.
         */
        boolean vinculado;
        /**
         * Set by terminar and anular, and briefly by proximaSala and soltar around a room release.
         * While it is true, aoSair and aoLiberar do nothing, and terminar and anular return at
         * once.
         */
        boolean resolvida;
        /**
         * True when terminar named the challenger immediately; it selects FIM_COM_CENA_MS for the
         * FIM wait.
         */
        boolean comCena;
        /** UUID → instante da queda. */
        final Map<UUID, Long> fora = new HashMap<>();
        /** Vem de ouvinte e converge aqui, uma vez, com o primeiro a chegar. */
        UUID pendenteVencedor;
        /**
         * Either the reason that goes with pendenteVencedor, or "anular:<reason>" written by
         * aoLiberar. passo checks the winner first, so a pending winner takes priority over a
         * pending annulment.
         */
        String pendenteMotivo = "";
        /**
         * Final winner UUID as text, or empty when none, together with the final reason. Both are
         * written only by terminar.
         */
        String vencedor = "";
        String motivo = "";
        /** Marcador de entrada de cada lado na sala. */
        String entradaD = ENTRADA_A;
        /**
         * Fallback markers used by aoSairDosLimites until RESERVANDO has chosen the real entries
         * of the reserved room.
         */
        String entradaH = ENTRADAS_B[0];

        /**
         * The ids are parsed with uuid, so malformed text becomes null. A null room list becomes
         * empty, and then reservarDesde finds no room. contexto is unique per seat key and names
         * both the arena reservation and the rule binding.
         */
        Luta(HerdeiroDados.Embate e, List<String> salas, long agora) {
            this.chave = e.chave;
            this.caminho = e.caminho;
            this.contexto = "herdeiro:embate/" + e.chave;
            this.desafiante = uuid(e.desafiante);
            this.herdeiro = uuid(e.herdeiro);
            this.nomeD = e.nomeDesafiante;
            this.nomeH = e.nomeHerdeiro;
            this.salas = salas == null ? List.of() : salas;
            this.faseDesde = agora;
        }

        /**
         * A null id is never a member, so callbacks for unrelated or unknown players fall through.
         */
        boolean membro(UUID id) {
            return id != null && (id.equals(desafiante) || id.equals(herdeiro));
        }

        /**
         * Any id other than desafiante, including a non-member, maps to desafiante, so callers
         * check membro first.
         */
        UUID outro(UUID id) {
            return desafiante.equals(id) ? herdeiro : desafiante;
        }

        /** O primeiro vencedor decide; os seguintes são ignorados. */
        void decidir(UUID vencedor, String motivo) {
            if (pendenteVencedor == null && vencedor != null) {
                pendenteVencedor = vencedor;
                pendenteMotivo = motivo;
            }
        }

        @Override
        public void aoGolpeLetal(ArenaReserva reserva, ServerPlayer alvo, LivingEntity magoador, DamageSource fonte) {
            // Lethal hits before the fight starts or after it ends, for example during the
            // countdown, decide nothing.
            if (fase != Fase.LUTA) {
                return;
            }
            if (alvo == null || !membro(alvo.m_20148_())) {
                return;
            }
            // The victim's opponent becomes the pending winner by knockout; only the first such
            // decision counts.
            decidir(outro(alvo.m_20148_()), "nocaute");
        }

        @Override
        public void aoSair(ArenaReserva reserva, ServerPlayer jogador, SaidaMotivo motivo) {
            // Exits after a result, or from players who are not in this fight, are ignored.
            if (jogador == null || !membro(jogador.m_20148_()) || fase == Fase.FIM || resolvida) {
                return;
            }
            long agora = System.currentTimeMillis();
            switch (saida(fase, motivo)) {
                case "fora" -> {
                    // putIfAbsent keeps the first drop time, so a repeated disconnect event does
                    // not restart the reconnection window.
                    fora.putIfAbsent(jogador.m_20148_(), agora);
                    HerdeiroCenas.embateMomento(cena, "desconectou");
                }
                case "nocaute" -> decidir(outro(jogador.m_20148_()), "nocaute");
                case "abandono" -> decidir(outro(jogador.m_20148_()), "abandono");
                default -> {
                }
            }
        }

        @Override
        public void aoReconectar(ArenaReserva reserva, ServerPlayer jogador) {
            // Only a player previously marked as out counts as reconnecting; the remove both tests
            // and clears the mark.
            if (jogador == null || fora.remove(jogador.m_20148_()) == null) {
                return;
            }
            HerdeiroCenas.embateMomento(cena, "voltou");
            // The chat notice is sent only during LUTA, while the scene moment is sent in every
            // phase.
            if (fase == Fase.LUTA) {
                HerdeiroCena.aviso(jogador, "herdeiro.aviso.embate.voltou");
            }
        }

        @Override
        public void aoSairDosLimites(ArenaReserva reserva, ServerPlayer jogador) {
            if (jogador == null || reserva == null || !membro(jogador.m_20148_())) {
                return;
            }
            // Sends the player back to their own side's entry marker; if the call throws, the
            // player stays where they are.
            try {
                reserva.posicionar(jogador,
                        jogador.m_20148_().equals(desafiante) ? entradaD : entradaH);
            } catch (RuntimeException ignored) {
            }
        }

        @Override
        public void aoLiberar(ArenaReserva reserva) {
            // The release of an old room, a release after a result, and a release while a winner
            // is already pending do not annul the fight.
            if (reserva != sala || fase == Fase.FIM || resolvida || pendenteVencedor != null) {
                return;
            }
            // passo later sees the "anular:" prefix and calls anular with the 7 characters
            // removed, which here is "sala".
            pendenteMotivo = "anular:sala";
        }
    }

    /** Traduz o motivo de saída da arena na consequência para a luta. */
    static String saida(Fase fase, SaidaMotivo motivo) {
        // Exits during or after FIM, or with no reason, have no consequence for the fight.
        if (fase == null || fase == Fase.FIM || motivo == null) {
            return "";
        }
        // Example: MORTE during LUTA gives "nocaute" and a win for the opponent, while MORTE
        // during CONTAGEM gives "abandono". DESCONECTOU only marks the player as out, and the
        // reconnection window decides later.
        return switch (motivo) {
            case DESCONECTOU -> "fora";
            case MORTE -> fase == Fase.LUTA ? "nocaute" : "abandono";
            case TELEPORTE_EXTERNO, PEDIDO -> "abandono";
            default -> "";
        };
    }

    static final String ENTRADA_A = "entrada.a.1";
    /**
     * Markers tried in this order for the challenger's side when the room gives no preference.
     */
    static final String[] ENTRADAS_A = {ENTRADA_A, "jogador", "intro.a", "entrada.1"};
    /**
     * Markers tried in this order for the holder's side after the room's own 1v1 entry.
     */
    static final String[] ENTRADAS_B = {"entrada.b.1", "chefe", "entrada.a.2", "jogador.2",
            "intro.b", "entrada.2"};
    /** Primeiro marcador presente na sala, começando pelo preferido. */
    static String primeiro(ArenaReserva reserva, String[] candidatas, String primeira) {
        if (reserva == null) {
            return null;
        }
        // A lookup that throws for the preferred marker counts as absent, and the candidate list
        // is tried instead.
        try {
            if (primeira != null && reserva.marcador(primeira).isPresent()) {
                return primeira;
            }
        } catch (RuntimeException ignored) {
        }
        // Example: if the room has "chefe" and "entrada.2" and no preference matches, ENTRADAS_B
        // returns "chefe" because it comes first in the array. If no candidate matches, the result
        // is null.
        for (String chave : candidatas) {
            try {
                if (reserva.marcador(chave).isPresent()) {
                    return chave;
                }
            } catch (RuntimeException ignored) {
            }
        }
        return null;
    }


    /** Entrada do herdeiro: a da sala para o segundo lado do 1v1, senão a primeira das alternativas B. */
    static String entradaHerdeiro(ArenaReserva sala) {
        String pela = null;
        try {
            // With no room, or if the lookup throws, the preference is null, and primeiro falls
            // back to the ENTRADAS_B order.
            pela = (sala == null ? Optional.<String>empty()
                    : sala.entradaPara("1v1", 1, 0)).orElse(null);
        } catch (RuntimeException ignored) {
        }
        return primeiro(sala, ENTRADAS_B, pela);
    }
    /**
     * Null, empty or malformed text gives null instead of an exception.
     */
    static UUID uuid(String texto) {
        try {
            return texto == null || texto.isEmpty() ? null : UUID.fromString(texto);
        } catch (RuntimeException invalido) {
            return null;
        }
    }
    /**
     * Looks the player up by the text form of the UUID; a null id gives null.
     */
    static ServerPlayer online(UUID id) {
        return id == null ? null : HerdeiroServico.online(id.toString());
    }

    /**
     * True in every phase, including FIM, until tique removes the fight.
     */
    static boolean emLuta(String chave) {
        return LUTAS.containsKey(chave);
    }

    /**
     * Players in AVISO or FIM do not count as fighting. Only a fight holding or reserving a room
     * does.
     */
    static boolean lutando(UUID jogador) {
        if (jogador == null || LUTAS.isEmpty()) {
            return false;
        }
        for (Luta luta : LUTAS.values()) {
            if (!luta.membro(jogador)) {
                continue;
            }
            if (luta.fase == Fase.RESERVANDO || luta.fase == Fase.CONTAGEM || luta.fase == Fase.LUTA) {
                return true;
            }
        }
        return false;
    }

    /**
     * True from RESERVANDO through FIM, that is, once a room has been asked for.
     */
    static boolean naSala(String chave) {
        Luta luta = LUTAS.get(chave);
        return luta != null && luta.fase != Fase.AVISO;
    }
    /**
     * Returns "" on success, otherwise a reason code: "desligado", the reason given by
     * HerdeiroRegras.podeDesafiar, or "erro" when no challenge was created. The new challenge is
     * marked dirty and saved before any message is sent.
     */
    static String desafiar(ServerPlayer desafiante, long agora) {
        if (desafiante == null || !HerdeiroServico.ativo()) {
            return "desligado";
        }
        HerdeiroConfig config = HerdeiroServico.config();
        HerdeiroDados dados = HerdeiroServico.dados();
        HerdeiroRegras.Perfil perfil = HerdeiroServico.perfil(desafiante);
        String chave = HerdeiroRegras.chave(config, perfil.universo(), perfil.caminho());
        // An empty reason means the profile may challenge for this seat key now.
        String motivo = HerdeiroRegras.podeDesafiar(config, dados, chave, perfil, agora);
        if (!motivo.isEmpty()) {
            return motivo;
        }
        HerdeiroDados.Embate embate = HerdeiroRegras.desafiar(config, dados, chave, perfil, agora);
        if (embate == null) {
            return "erro";
        }
        HerdeiroServico.sujar();
        HerdeiroServico.salvar();
        HerdeiroServico.auditar("embate_desafio", perfil.nome(), chave, embate.nomeHerdeiro);
        String prazoTexto = HerdeiroServico.MundoPrazo.hora(embate.prazo);
        HerdeiroCena.fala(desafiante, embate.caminho, "herdeiro.fala." + embate.caminho + ".embate.desafiou",
            Component.m_237113_(embate.nomeHerdeiro), prazoTexto);

        // The holder is told only if online; enviar then sends them their updated state.
        ServerPlayer herdeiro = online(uuid(embate.herdeiro));
        if (herdeiro != null) {
            HerdeiroCena.fala(herdeiro, embate.caminho, "herdeiro.fala." + embate.caminho + ".embate.pedido",
                Component.m_237113_(embate.nomeDesafiante), prazoTexto);
            HerdeiroServico.enviar(herdeiro);
        }
        // The seat-wide announcement depends on config.embate.anunciar; both direct messages are
        // sent regardless.
        if (config.embate.anunciar) {
            HerdeiroCena.anunciarCadeira(HerdeiroServico.servidor(), chave, "herdeiro.anuncio.embate.desafio",
                Component.m_237113_(embate.nomeDesafiante), Component.m_237113_(embate.nomeHerdeiro),
                HerdeiroCena.posto(embate.caminho), HerdeiroCena.deus(embate.caminho));
        }
        HerdeiroServico.enviar(desafiante);
        return "";
    }
    /**
     * Returns "" on success, or "desligado", "nao_e_herdeiro" or the reason from
     * HerdeiroRegras.aceitar. The accepting player is found by the seat key they hold.
     */
    static String aceitar(ServerPlayer herdeiro, long agora) {
        if (herdeiro == null || !HerdeiroServico.ativo()) {
            return "desligado";
        }
        String chave = HerdeiroServico.chaveDe(herdeiro.m_20148_());
        if (chave.isEmpty()) {
            return "nao_e_herdeiro";
        }
        HerdeiroConfig config = HerdeiroServico.config();
        String motivo = HerdeiroRegras.aceitar(config, HerdeiroServico.dados(), chave,
            herdeiro.m_20149_(), agora);
        if (!motivo.isEmpty()) {
            return motivo;
        }
        // The challenge is read after aceitar, so it reflects the accepted state. If the record is
        // missing, the acceptance still stands but no messages or announcement are sent.
        HerdeiroDados.Embate embate = HerdeiroServico.dados().embates.get(chave);
        HerdeiroServico.sujar();
        HerdeiroServico.salvar();
        // The audit gets an empty opponent name when the challenge record is missing.
        HerdeiroServico.auditar("embate_aceito", herdeiro.m_36316_().getName(), chave,
            embate == null ? "" : embate.nomeDesafiante);
        if (embate != null) {
            String prazoTexto = HerdeiroServico.MundoPrazo.hora(embate.prazo);
            HerdeiroCena.fala(herdeiro, embate.caminho,
                "herdeiro.fala." + embate.caminho + ".embate.aceito", prazoTexto);
            ServerPlayer desafiante = online(uuid(embate.desafiante));
            if (desafiante != null) {
                HerdeiroCena.fala(desafiante, embate.caminho,
                    "herdeiro.fala." + embate.caminho + ".embate.aceito", prazoTexto);
                HerdeiroServico.enviar(desafiante);
            }
            if (config.embate.anunciar) {
                HerdeiroCena.anunciarCadeira(HerdeiroServico.servidor(), chave, "herdeiro.anuncio.embate.aceito",
                    herdeiro.m_5446_(), Component.m_237113_(embate.nomeDesafiante), HerdeiroCena.deus(embate.caminho));
            }
        }
        HerdeiroServico.enviar(herdeiro);
        return "";
    }
    /** Põe o jogador como espectador de um embate em andamento, dando preferência ao do seu universo. */
    static String assistir(ServerPlayer jogador) {
        if (jogador == null || !HerdeiroServico.ativo()) {
            return "desligado";
        }
        if (!HerdeiroServico.config().embate.espectadores) {
            return "desligado";
        }

        // Members of any fight skip the busy checks below; everyone else must pass
        // DragonCarrierGuard and livre before watching.
        boolean daLuta = false;
        for (Luta l : LUTAS.values()) {
            if (l.membro(jogador.m_20148_())) {
                daLuta = true;
            }
        }
        if (!daLuta) {
            try {
                if (DragonCarrierGuard.recusarSaida(jogador)) {
                    return "ocupado";
                }
            } catch (RuntimeException | LinkageError ignored) {
            }
            if (!livre(jogador)) {
                return "ocupado";
            }
        }
        // -1 when seats are not split by universe; only a positive universe reorders the list.
        int universo = HerdeiroServico.config().porUniverso() ? HerdeiroServico.universo(jogador.m_20148_()) : -1;
        List<Luta> lutas = new ArrayList<>(LUTAS.values());
        if (universo > 0) {
            // true sorts before false, so fights whose seat key is in the player's universe come
            // first. Example: for universe 3, fights of universe 3 lead the list. List.sort is
            // stable, so creation order is kept inside each group.
            lutas.sort((a, b) -> Boolean.compare(
                HerdeiroRegras.universoDaChave(b.chave) == universo,
                HerdeiroRegras.universoDaChave(a.chave) == universo));
        }
        for (Luta luta : lutas) {
            // Only fights in CONTAGEM or LUTA with an unreleased room can be watched.
            if (luta.sala == null || luta.sala.liberada()
                || (luta.fase != Fase.CONTAGEM && luta.fase != Fase.LUTA)) {
                continue;
            }
            // The first watchable fight decides the result: its own members get "proprio", and
            // anyone else gets that fight's observar result. Later fights are not tried even when
            // observar refuses.
            if (luta.membro(jogador.m_20148_())) {
                return "proprio";
            }
            try {
                return luta.sala.observar(jogador) ? "" : "sem_lugar";
            } catch (RuntimeException e) {
                return "erro";
            }
        }
        return "sem_luta";
    }

    /**
     * Time of the previous comecarProntos call; 0 before the first call.
     */
    private static long ultimoComecar;

    /**
     * Opens fights for accepted challenges whose two players are free. It also counts an absence
     * against a side whenever exactly one of the two is free.
     */
    static void comecarProntos(long agora) {
        HerdeiroDados dados = HerdeiroServico.dados();
        HerdeiroConfig config = HerdeiroServico.config();
        // With the duel feature off or no stored challenges, even ultimoComecar is left unchanged.
        if (!config.embate.ativo || dados.embates.isEmpty()) {
            return;
        }
        /* Tempo desde a última chamada, limitado a 0..10 s, para a conta de faltas. */
        long andamento = ultimoComecar == 0 ? 0
            : Math.max(0L, Math.min(10_000L, agora - ultimoComecar));
        // Example: calls at 1000 and 4000 give 3000 ms; a 60 s gap is capped at 10000. The time is
        // recorded before the hunt and show checks, so time skipped by those early returns is
        // never counted later.
        ultimoComecar = agora;
        if (HerdeiroCaca.aberta()) {
            return;
        }
        try {
            if (NatalShowApi.aoVivo()) {
                return;
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
        // Iterates a copy of the challenge values. Only accepted challenges without a running
        // fight are considered.
        for (HerdeiroDados.Embate embate : new ArrayList<>(dados.embates.values())) {
            if (!"aceito".equals(embate.estado) || LUTAS.containsKey(embate.chave)) {
                continue;
            }
            ServerPlayer desafiante = online(uuid(embate.desafiante));
            ServerPlayer herdeiro = online(uuid(embate.herdeiro));
            // Presence is computed for offline players too; presenca maps null to AUSENTE.
            HerdeiroRegras.Presenca pd = presenca(desafiante);
            HerdeiroRegras.Presenca ph = presenca(herdeiro);
            boolean livreD = pd == HerdeiroRegras.Presenca.LIVRE;
            boolean livreH = ph == HerdeiroRegras.Presenca.LIVRE;
            /* Só um dos dois livre: conta falta. */
            if (livreD != livreH) {
                HerdeiroRegras.contarFalta(embate, pd, ph, andamento);
                HerdeiroServico.sujar();
            }

            // The retry wait is checked after the absence count, so absences keep adding up while
            // a seat is waiting for a retry.
            Long espera = ESPERA.get(embate.chave);
            if (espera != null && agora < espera) {
                continue;
            }

            // A fight opens only when both players are LIVRE right now.
            if (!livreD || !livreH) {
                continue;
            }
            // The event schedule is consulted only when config.embate.agenda is on.
            if (config.embate.agenda && !agendaLivre(config, agora)) {
                continue;
            }
            /* A cadeira ainda precisa ser do herdeiro. */
            HerdeiroDados.Cadeira cadeira = dados.cadeiras.get(embate.chave);
            // If the seat changed hands since the challenge was accepted, no fight opens; the
            // challenge stays and is skipped on every call while that lasts.
            if (cadeira == null || !embate.herdeiro.equals(cadeira.ocupante)) {
                continue;
            }
            // Rooms come from the config list for the challenge's path. A path with no list gives
            // an empty list, and the reservation later falls to semSala.
            Luta luta = new Luta(embate, config.embate.salas.getOrDefault(embate.caminho, List.of()), agora);
            LUTAS.put(embate.chave, luta);
            // 15 matches the 15 s that the AVISO branch of passo waits before reserving.
            int segundos = 15;
            HerdeiroCena.aviso(desafiante, "herdeiro.aviso.embate.preparo",
                HerdeiroCena.deus(embate.caminho), segundos);
            HerdeiroCena.aviso(herdeiro, "herdeiro.aviso.embate.preparo",
                HerdeiroCena.deus(embate.caminho), segundos);
        }
    }

    /** A janela pedida à agenda cobre o aviso, a luta e um minuto de folga; falha deixa livre. */
    static boolean agendaLivre(HerdeiroConfig config, long agora) {
        try {
            // Example: a 180 s duration gives agora + 15000 + 180000 + 60000 = agora + 255000.
            // Durations under 30 s count as 30.
            long fim = agora + 15_000L
                + Math.max(30, config.embate.duracaoSegundos) * 1000L + 60_000L;


            // An empty result means no conflicting event in the window, so the fight may start.
            return AgendaEventos.livre("herdeiro_embate", AgendaEventos.Prioridade.MENOR, agora, fim).isEmpty();
        } catch (RuntimeException | LinkageError e) {
            return true;
        }
    }

    /** Pronto para lutar: vivo e fora de sala, arena, combate, cena e show. */
    static boolean livre(ServerPlayer jogador) {
        // Each module check below is wrapped separately, so a module that throws or is missing
        // counts as not blocking.
        if (jogador == null || !jogador.m_6084_() || jogador.m_21224_() || jogador.m_213877_()) {
            return false;
        }

        // Players for whom m_5833_ or m_5803_ is true are never free.
        if (jogador.m_5833_() || jogador.m_5803_()) {
            return false;
        }
        try {
            if (SalasApi.recusa(jogador) != null) {
                return false;
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
        try {
            if (SalasApi.emSala(jogador.m_20148_())) {
                return false;
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
        try {
            if (ChampionsArenasApi.reservaDe(jogador.m_20148_()).isPresent()) {
                return false;
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
        try {
            if (ChampionsCombatTagApi.isTagged(jogador.m_20148_())) {
                return false;
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
        try {
            if (EstadoCaido.caido(jogador)) {
                return false;
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
        try {
            if (HerdeiroCenas.emCena(jogador)) {
                return false;
            }
        } catch (RuntimeException | LinkageError ignored) {
        }

        try {
            if (NatalShowApi.emShow(jogador)) {
                return false;
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
        // Reached only when every check passed or was skipped by an error.
        return true;
    }
    /**
     * LIVRE is tested first, so AUSENTE and OCUPADO only split the players who are not free; an
     * offline player is AUSENTE.
     */
    static HerdeiroRegras.Presenca presenca(ServerPlayer jogador) {
        if (jogador == null) {
            return HerdeiroRegras.Presenca.AUSENTE;
        }
        if (livre(jogador)) {
            return HerdeiroRegras.Presenca.LIVRE;
        }
        return ausente(jogador) ? HerdeiroRegras.Presenca.AUSENTE : HerdeiroRegras.Presenca.OCUPADO;
    }
    /** Fora de alcance: desconectado, morto, ou em sala, arena ou instância. */
    static boolean ausente(ServerPlayer jogador) {
        // Disconnected, removed or dead players are absent. A combat tag, a downed state, a scene
        // or a show makes a player OCUPADO rather than absent, because those are not checked here.
        if (jogador == null || jogador.m_9232_() || jogador.m_213877_()
            || !jogador.m_6084_() || jogador.m_21224_()) {
            return true;
        }
        try {
            // HerdeiroRegras.recusaAusente decides which room refusals count as absence; the
            // others leave the player OCUPADO.
            if (HerdeiroRegras.recusaAusente(SalasApi.recusa(jogador))) {
                return true;
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
        try {
            if (SalasApi.emSala(jogador.m_20148_())) {
                return true;
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
        try {
            if (ChampionsArenasApi.reservaDe(jogador.m_20148_()).isPresent()) {
                return true;
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
        try {
            // An instance check that throws counts as not absent.
            return ChampionsInstanceService.isInstanced(jogador);
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
    }


    /**
     * Advances every running fight one step. A fight whose step throws is logged, released,
     * reported to HerdeiroRegras.lutaNaoAbriu and removed, and the other fights still run.
     */
    static void tique(long agora) {
        if (LUTAS.isEmpty()) {
            return;
        }
        // An explicit iterator lets fights be removed during the loop without a concurrent
        // modification error.
        for (Iterator<Luta> it = LUTAS.values().iterator(); it.hasNext(); ) {
            Luta luta = it.next();
            try {
                if (passo(luta, agora)) {
                    it.remove();
                }
            } catch (RuntimeException ex) {
                HerdeiroServico.LOG.warn("[Herdeiro] Embate {}: {}", luta.chave, ex.toString());
                soltar(luta);
                HerdeiroRegras.lutaNaoAbriu(HerdeiroServico.dados(), luta.chave);
                it.remove();
            }
        }
    }

    /** Avança a luta; devolve true quando ela deve sair da lista. */
    static boolean passo(Luta luta, long agora) {
        HerdeiroConfig config = HerdeiroServico.config();
        // Turning the service or the duel feature off annuls any unfinished fight with
        // "desligado". The switch below then sees FIM and waits before soltar.
        if ((!HerdeiroServico.ativo() || !config.embate.ativo) && luta.fase != Fase.FIM) {
            anular(luta, "desligado", agora);
        }
        // Results recorded by the listener callbacks are applied here. A pending winner wins over
        // a pending annulment.
        if (luta.fase != Fase.FIM && !luta.resolvida) {
            if (luta.pendenteVencedor != null) {
                terminar(luta, luta.pendenteVencedor, luta.pendenteMotivo, agora);
            } else if (luta.pendenteMotivo.startsWith("anular:")) {
                // substring(7) drops the "anular:" prefix, so "anular:sala" annuls with "sala".
                anular(luta, luta.pendenteMotivo.substring(7), agora);
            }
        }
        switch (luta.fase) {
            case AVISO -> {
                ServerPlayer desafiante = online(luta.desafiante);
                ServerPlayer herdeiro = online(luta.herdeiro);
                // If either player is offline during the warning, the fight is dropped and that
                // seat key waits 30 s before comecarProntos may open it again.
                if (desafiante == null || herdeiro == null) {
                    ESPERA.put(luta.chave, agora + 30_000L);
                    return true;
                }
                // The warning lasts 15 s from creation before any room is reserved.
                if (agora - luta.faseDesde < 15_000L) {
                    return false;
                }
                // Both players must still be free after the warning; otherwise the fight is
                // dropped with the same 30 s wait.
                if (!livre(desafiante) || !livre(herdeiro)) {
                    ESPERA.put(luta.chave, agora + 30_000L);
                    return true;
                }
                // The fight is removed when the reservation fails; on success the phase is already
                // RESERVANDO.
                return !reservar(luta, desafiante, herdeiro, agora);
            }
            case RESERVANDO -> {
                ServerPlayer d = online(luta.desafiante);
                ServerPlayer h = online(luta.herdeiro);
                // quedaAntesDaLuta updates fora and may end or annul the fight. A true result
                // means it is now in FIM, which the next step handles.
                if (quedaAntesDaLuta(luta, d != null, h != null, agora, config)) {
                    return false;
                }
                // A player who is offline but still within the reconnection window holds the fight
                // here.
                if (d == null || h == null) {
                    return false;
                }
                // A lost or released room ends this attempt through semSala, which sets a
                // two-minute retry wait.
                if (luta.sala == null || luta.sala.liberada()) {
                    semSala(luta, agora);
                    return true;
                }
                if (!luta.sala.pronta()) {
                    // A room not ready 150 s after reservation is swapped for the next one. The
                    // fight is removed only if proximaSala found none and put the phase back to
                    // AVISO.
                    if (agora - luta.faseDesde > 150_000L) {
                        proximaSala(luta, d, h, agora);
                        return luta.fase == Fase.AVISO;
                    }
                    return false;
                }
                // Entry markers are chosen while nobody has entered, which is again true after
                // proximaSala resets both flags.
                if (!luta.dentroD && !luta.dentroH) {
                    String entradaD = primeiro(luta.sala, ENTRADAS_A, null);
                    String entradaH = entradaHerdeiro(luta.sala);
                    // A room needs two distinct markers; otherwise the next room is tried.
                    if (entradaD == null || entradaH == null || entradaD.equals(entradaH)) {
                        HerdeiroServico.LOG.warn(
                                "[Herdeiro] Embate {}: a sala {} não tem entradas para dois (a={}, b={})",
                                luta.chave, luta.sala.id(), entradaD, entradaH);
                        proximaSala(luta, d, h, agora);
                        return luta.fase == Fase.AVISO;
                    }
                    luta.entradaD = entradaD;
                    luta.entradaH = entradaH;
                }
                // Each side's entry is retried every step until it succeeds, and a side already
                // inside is not moved again.
                if (!luta.dentroD) {
                    luta.dentroD = luta.sala.entrar(d, luta.entradaD);
                }
                if (!luta.dentroH) {
                    luta.dentroH = luta.sala.entrar(h, luta.entradaH);
                }
                if (luta.dentroD && luta.dentroH) {
                    contagem(luta, d, h, agora);
                    return false;
                }
                // faseDesde is not reset by entering, so 170 s after reservation a room that never
                // received both players annuls the fight with "sala".
                if (agora - luta.faseDesde > 170_000L) {
                    anular(luta, "sala", agora);
                }
                return false;
            }
            case CONTAGEM -> {
                // Same disconnect handling as RESERVANDO, before any countdown arithmetic.
                if (quedaAntesDaLuta(luta, online(luta.desafiante) != null,
                        online(luta.herdeiro) != null, agora, config)) {
                    return false;
                }

                /* Alguém caiu: a contagem fica parada até voltar. */
                if (!luta.fora.isEmpty()) {
                    // Example: countdown started at 0 and last stepped at 1000, then someone drops
                    // and the next step is at 1500. faseDesde moves by 500, so the remaining
                    // seconds freeze. The inner max covers ultimoSegundo still being older than
                    // the phase start.
                    luta.faseDesde += Math.max(0, agora - Math.max(luta.ultimoSegundo, luta.faseDesde));
                    luta.ultimoSegundo = agora;
                    return false;
                }
                luta.ultimoSegundo = agora;
                // Example: 2300 ms into the countdown, faltam is 2700, which ceil turns into 3.
                long faltam = 5_000L - (agora - luta.faseDesde);
                if (faltam > 0L) {
                    int segundos = (int) Math.ceil(faltam / 1000.0D);
                    // Only the last three seconds show a title, so the first two seconds of the 5
                    // s countdown show nothing.
                    if (segundos <= 3) {
                        titulo(luta, Component.m_237113_(Integer.toString(segundos))
                                .m_130944_(HerdeiroCena.cor(luta.caminho), ChatFormatting.BOLD),
                                Component.m_237119_(), 0, 22, 2);
                    }
                    return false;
                }
                // At zero the fight begins in this same step, and the first LUTA step comes on the
                // next tick.
                lutar(luta, agora);
                return false;
            }
            case LUTA -> {
                // lutar sets ultimoSegundo, so passou is the real gap between steps; 0 is only a
                // guard against a zero field.
                long passou = luta.ultimoSegundo == 0 ? 0 : Math.max(0, agora - luta.ultimoSegundo);
                luta.ultimoSegundo = agora;
                if (!luta.fora.isEmpty()) {
                    // While anyone is out, the deadline moves forward by the gap between steps, so
                    // the fight clock stands still.
                    luta.fimLuta += passou;
                    long reconexaoMs = Math.max(1, config.embate.reconexaoSegundos) * 1000L;
                    // Each side is passed how long it has been out, or -1 if present, together
                    // with the window in ms (at least 1000). "anular" annuls the fight, and
                    // "herdeiro" or "desafiante" names the winner.
                    switch (HerdeiroRegras.quedaNaLuta(
                            luta.fora.containsKey(luta.desafiante) ? agora - luta.fora.get(luta.desafiante) : -1,
                            luta.fora.containsKey(luta.herdeiro) ? agora - luta.fora.get(luta.herdeiro) : -1,
                            reconexaoMs)) {
                        case "anular" -> {
                            anular(luta, "desconectou", agora);
                            return false;
                        }
                        case "herdeiro" -> {
                            terminar(luta, luta.herdeiro, "desconexao", agora);
                            return false;
                        }
                        case "desafiante" -> {
                            terminar(luta, luta.desafiante, "desconexao", agora);
                            return false;
                        }
                        default -> {
                        }
                    }
                }

                long resta = luta.fimLuta - agora;
                // Example: a 180 s duration gives total 180000, and the halfway line fires once
                // resta is at most 90000. Durations under 30 s count as 30.
                long total = Math.max(30, config.embate.duracaoSegundos) * 1000L;
                if (!luta.metadeDita && resta <= total / 2L) {
                    luta.metadeDita = true;
                    falaDosDois(luta, "metade");
                    HerdeiroCenas.embateMomento(luta.cena, "metade");
                }
                // With the minimum 30 s duration, resta is 30000 or less on the first step, so the
                // final line fires right away.
                if (!luta.finalDito && resta <= 30_000L) {
                    luta.finalDito = true;
                    falaDosDois(luta, "final");
                    HerdeiroCenas.embateMomento(luta.cena, "final");
                }
                // On time out, each player's health fraction (0 when offline) and a temporary
                // Embate carrying just the two ids go to HerdeiroRegras.vencedorPorTempo, whose
                // UUID text becomes the winner.
                if (resta <= 0L) {
                    ServerPlayer d = online(luta.desafiante);
                    ServerPlayer h = online(luta.herdeiro);
                    double vidaD = vida(d);
                    double vidaH = vida(h);
                    HerdeiroDados.Embate suposto = new HerdeiroDados.Embate();
                    suposto.desafiante = luta.desafiante.toString();
                    suposto.herdeiro = luta.herdeiro.toString();
                    terminar(luta, UUID.fromString(HerdeiroRegras.vencedorPorTempo(suposto, vidaD, vidaH)),
                            "tempo", agora);
                    return false;
                }
                barra(luta, resta);
                return false;
            }
            case FIM -> {
                // FIM waits 4 s, or 7 s when comCena is set, so closing scenes and messages can
                // play before the room is released.
                if (agora - luta.faseDesde < (luta.comCena ? FIM_COM_CENA_MS : FIM_MS)) {
                    return false;
                }
                // Releases everything, then returns true so tique removes the fight.
                soltar(luta);
                return true;
            }
            default -> {
                return true;
            }
        }
    }

    /**
     * The two booleans say whether each player is online. Returns true only when the fight was
     * ended or annulled by a drop.
     */
    static boolean quedaAntesDaLuta(Luta luta, boolean desafiante, boolean herdeiro, long agora,
            HerdeiroConfig config) {
        // Offline players get their first drop time recorded; a returning player is unmarked and
        // the scene is told they came back.
        if (!desafiante) {
            luta.fora.putIfAbsent(luta.desafiante, agora);
        } else if (luta.fora.remove(luta.desafiante) != null) {
            HerdeiroCenas.embateMomento(luta.cena, "voltou");
        }
        if (!herdeiro) {
            luta.fora.putIfAbsent(luta.herdeiro, agora);
        } else if (luta.fora.remove(luta.herdeiro) != null) {
            HerdeiroCenas.embateMomento(luta.cena, "voltou");
        }
        // With nobody out there is nothing to decide.
        if (luta.fora.isEmpty()) {
            return false;
        }
        long reconexaoMs = Math.max(1, config.embate.reconexaoSegundos) * 1000L;
        // Same decision rule as in LUTA: a window that has run out annuls the fight or gives it to
        // the side that stayed.
        switch (HerdeiroRegras.quedaNaLuta(
                luta.fora.containsKey(luta.desafiante) ? agora - luta.fora.get(luta.desafiante) : -1,
                luta.fora.containsKey(luta.herdeiro) ? agora - luta.fora.get(luta.herdeiro) : -1,
                reconexaoMs)) {
            case "anular" -> {
                anular(luta, "desconectou", agora);
                return true;
            }
            case "herdeiro" -> {
                terminar(luta, luta.herdeiro, "desconexao", agora);
                return true;
            }
            case "desafiante" -> {
                terminar(luta, luta.desafiante, "desconexao", agora);
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    /**
     * HerdeiroRegras.comecarLuta must agree for this seat key before any room is tried. A refusal
     * returns false without setting ESPERA.
     */
    static boolean reservar(Luta luta, ServerPlayer d, ServerPlayer h, long agora) {
        if (!HerdeiroRegras.comecarLuta(HerdeiroServico.dados(), luta.chave)) {
            return false;
        }
        HerdeiroServico.sujar();
        // Rooms are tried from the first entry of the list.
        return reservarDesde(luta, 0, agora);
    }

    /**
     * Clears the room and both entry flags first, so the next room is entered afresh.
     */
    static void proximaSala(Luta luta, ServerPlayer d, ServerPlayer h, long agora) {
        ArenaReserva suja = luta.sala;
        luta.sala = null;
        luta.dentroD = false;
        luta.dentroH = false;
        if (suja != null && !suja.liberada()) {
            // resolvida is held true around the release so aoLiberar ignores it, then reset.
            // pendenteMotivo is cleared in case a release still marked an annulment.
            luta.resolvida = true;
            try {
                suja.liberar();
            } catch (RuntimeException ignored) {
            }
            luta.resolvida = false;
            luta.pendenteMotivo = "";
        }
        // If no later room can be reserved, the phase goes back to AVISO, which the RESERVANDO
        // branch reads as a signal to remove the fight.
        if (!reservarDesde(luta, luta.salaIdx + 1, agora)) {
            luta.fase = Fase.AVISO;
        }
    }

    /**
     * Returns true with the phase set to RESERVANDO and faseDesde restarted, or false after
     * semSala.
     */
    static boolean reservarDesde(Luta luta, int primeiro, long agora) {
        MinecraftServer servidor = HerdeiroServico.servidor();
        HerdeiroConfig config = HerdeiroServico.config();
        if (servidor == null) {
            semSala(luta, agora);
            return false;
        }
        // The reservation options carry contexto and the reconnection setting in ms, at least
        // 1000.
        ArenaOpcoes opcoes = new ArenaOpcoes(luta.contexto, true, 3000, true, true,
                Math.max(1, config.embate.reconexaoSegundos) * 1000L, true);
        // Example: for rooms [a, "", c], if reserving a throws, the blank entry is skipped and c
        // is reserved with salaIdx 2. A later proximaSala starts at 3, past the end, and goes to
        // semSala.
        for (int i = Math.max(0, primeiro); i < luta.salas.size(); i++) {
            String id = luta.salas.get(i);
            if (id == null || id.isBlank()) {
                continue;
            }
            try {
                // Ids are trimmed, and this fight is registered as the room's listener.
                Optional<ArenaReserva> r = SalasApi.reservarArena(servidor, id.trim(), opcoes, luta);
                if (r.isPresent()) {
                    luta.sala = r.get();
                    luta.salaIdx = i;
                    luta.fase = Fase.RESERVANDO;
                    luta.faseDesde = agora;
                    HerdeiroServico.LOG.info("[Herdeiro] Embate {}: sala {} ({} x {})",
                            luta.chave, id, luta.nomeD, luta.nomeH);
                    return true;
                }
            } catch (RuntimeException | LinkageError ex) {
                HerdeiroServico.LOG.warn("[Herdeiro] Embate {}: sala {} falhou: {}",
                        luta.chave, id, ex.toString());
            }
        }
        // Reached when every room was blank, refused or failed.
        semSala(luta, agora);
        return false;
    }

    /** Nenhuma sala disponível: nova tentativa só depois de dois minutos. */
    static void semSala(Luta luta, long agora) {
        HerdeiroRegras.lutaNaoAbriu(HerdeiroServico.dados(), luta.chave);
        HerdeiroServico.sujar();
        // Sets the two-minute retry wait that comecarProntos honors for this seat key.
        ESPERA.put(luta.chave, agora + 120_000L);
        int segundos = 2;
        for (UUID id : new UUID[]{luta.desafiante, luta.herdeiro}) {
            ServerPlayer p = online(id);
            if (p != null) {
                HerdeiroCena.aviso(p, "herdeiro.aviso.embate.sem_sala", segundos);
            }
        }
    }

    /**
     * Moves to CONTAGEM and prepares both players before the 5 s countdown that passo runs.
     */
    static void contagem(Luta luta, ServerPlayer d, ServerPlayer h, long agora) {
        luta.fase = Fase.CONTAGEM;
        luta.faseDesde = agora;
        for (ServerPlayer p : new ServerPlayer[]{d, h}) {
            try {
                // Both players are restored before the countdown; failures are ignored per player.
                ChampionsRegrasApi.restaurarRodada(p, RestauroOpcoes.COMPLETO);
            } catch (RuntimeException | LinkageError ignored) {
            }
        }
        try {
            // An exception inside this block skips the rest of it. So vinculado means only the
            // binding succeeded, and congelados means both freezes did.
            ChampionsRegrasApi.vincular(luta.contexto, List.of(luta.desafiante, luta.herdeiro), RegrasDeCombate.LIVRE);
            luta.vinculado = true;
            ChampionsRegrasApi.congelar(luta.desafiante, true);
            ChampionsRegrasApi.congelar(luta.herdeiro, true);
            luta.congelados = true;
        } catch (RuntimeException | LinkageError ex) {
            HerdeiroServico.LOG.warn("[Herdeiro] Embate {}: regras: {}", luta.chave, ex.toString());
        }
        try {
            // A failed scene start leaves cena null.
            luta.cena = HerdeiroCenas.embateComeca(luta.sala, luta.caminho, d, h);
        } catch (RuntimeException | LinkageError ex) {
            luta.cena = null;
        }
        falaDosDois(luta, "inicio");
        HerdeiroConfig.Faixa faixa = HerdeiroServico.config().embate.musica.get(luta.caminho);
        for (ServerPlayer p : new ServerPlayer[]{d, h}) {
            HerdeiroCena.musica(p, faixa);
        }
        Component titulo = HerdeiroCena.posto(luta.caminho).m_6881_().m_130940_(ChatFormatting.BOLD);
        titulo(luta, Component.m_237115_("herdeiro.tela.embate.titulo")
                .m_130944_(HerdeiroCena.cor(luta.caminho), ChatFormatting.BOLD),
                Component.m_237110_("herdeiro.tela.embate.sub",
                        Component.m_237113_(luta.nomeD), Component.m_237113_(luta.nomeH), titulo),
                5, 50, 10);
    }

    /**
     * Example: a 20 s duration still gives fimLuta = agora + 30000, since the minimum is 30 s.
     */
    static void lutar(Luta luta, long agora) {
        HerdeiroConfig config = HerdeiroServico.config();
        luta.fase = Fase.LUTA;
        luta.faseDesde = agora;
        luta.ultimoSegundo = agora;
        luta.fimLuta = agora + Math.max(30, config.embate.duracaoSegundos) * 1000L;
        // The freeze set during the countdown is lifted when the fight begins.
        descongelar(luta);
        titulo(luta, Component.m_237115_("herdeiro.tela.embate.lutem")
                .m_130944_(HerdeiroCena.cor(luta.caminho), ChatFormatting.BOLD), Component.m_237119_(), 0, 20, 8);
        HerdeiroCenas.embateMomento(luta.cena, "luta");
        HerdeiroServico.auditar("embate_luta", luta.nomeD, luta.chave, luta.nomeH);
    }

    /**
     * The flag is cleared before the calls, so later calls from terminar, anular or soltar do
     * nothing.
     */
    static void descongelar(Luta luta) {
        if (!luta.congelados) {
            return;
        }
        luta.congelados = false;
        try {
            ChampionsRegrasApi.congelar(luta.desafiante, false);
            ChampionsRegrasApi.congelar(luta.herdeiro, false);
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    /* Fração de vida entre 0 e 1, pela vida exata quando o jogador a tiver. */
    static double vida(ServerPlayer jogador) {
        // An offline player counts as 0.
        if (jogador == null) {
            return 0;
        }
        try {
            if (ChampionsExactHealthService.isExact(jogador)) {
                BigDecimal atual = ChampionsExactHealthService.current(jogador);
                BigDecimal maximo = ChampionsExactHealthService.maximum(jogador);
                // A missing value or a maximum of zero or less gives 0 rather than a division
                // error.
                if (atual == null || maximo == null || maximo.signum() <= 0) {
                    return 0;
                }
                // Example: 750 over 1000 gives 0.750000, which becomes 0.75. Results are clamped
                // to 0..1.
                return Math.max(0, Math.min(1, atual.divide(maximo, 6, RoundingMode.HALF_UP).doubleValue()));
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
        // Fallback when the exact value is unavailable or throws: the ratio of m_21223_ to
        // m_21233_, clamped to 0..1, and 0 when the second is not positive.
        return jogador.m_21233_() <= 0 ? 0 : Math.max(0f, Math.min(1f, jogador.m_21223_() / jogador.m_21233_()));
    }

    /**
     * Applies a fight result once; later calls, and calls after an annulment, return at once.
     */
    static void terminar(Luta luta, UUID vencedor, String motivo, long agora) {
        if (luta.resolvida || luta.fase == Fase.FIM) {
            return;
        }
        luta.resolvida = true;
        luta.vencedor = vencedor == null ? "" : vencedor.toString();
        luta.motivo = motivo;
        HerdeiroConfig config = HerdeiroServico.config();
        HerdeiroDados dados = HerdeiroServico.dados();
        descongelar(luta);
        // "nocaute" and "tempo" keep their own scene moment; any other reason, such as desconexao
        // or abandono, plays "desconectou".
        HerdeiroCenas.embateMomento(luta.cena, switch (motivo) {
            case "nocaute" -> "nocaute";
            case "tempo" -> "tempo";
            default -> "desconectou"; // desconexao e abandono
        });
        // HerdeiroRegras.resolverEmbate applies the result to the stored data. With a null result,
        // the fight still enters FIM but no audit, announcement or state is sent.
        HerdeiroRegras.Resultado r = HerdeiroRegras.resolverEmbate(config, dados, luta.chave, luta.vencedor, agora);
        HerdeiroServico.sujar();

        ServerPlayer d = online(luta.desafiante);
        ServerPlayer h = online(luta.herdeiro);
        // Music is stopped and rounds restored before FIM, for online players only.
        for (ServerPlayer p : new ServerPlayer[]{d, h}) {
            musicaFim(p);
        }
        for (ServerPlayer p : new ServerPlayer[]{d, h}) {
            if (p != null) {
                try {
                    ChampionsRegrasApi.restaurarRodada(p, RestauroOpcoes.COMPLETO);
                } catch (RuntimeException | LinkageError ignored) {
                }
                try {
                    ChampionsCombatTagApi.untag(p.m_20148_());
                } catch (RuntimeException | LinkageError ignored) {
                }
            }
        }

        // faseDesde starts the FIM wait that passo checks.
        luta.fase = Fase.FIM;
        luta.faseDesde = agora;
        if (r == null) {
            HerdeiroCenas.embateTermina(luta.cena);
            return;
        }
        HerdeiroServico.auditar("embate_fim", r.desafianteVenceu() ? luta.nomeD : luta.nomeH, luta.chave, motivo);
        Component posto = HerdeiroCena.posto(luta.caminho);
        Component deus = HerdeiroCena.deus(luta.caminho);
        // The branch follows desafianteVenceu from the result, not the winner id passed in.
        if (r.desafianteVenceu()) {
            HerdeiroCenas.embateMomento(luta.cena, "venceu_desafiante");
            HerdeiroCenas.embateTermina(luta.cena);
            // A winning challenger who is online but cannot take the seat gets a notice. The
            // holder is not dismissed, nobody is named, and the method returns early.
            if (d != null && !HerdeiroServico.podeAssumir(d, luta.caminho)) {
                HerdeiroCena.aviso(d, "herdeiro.motivo.nao_candidato");
                HerdeiroServico.auditar("embate_sem_posse", luta.nomeD, luta.chave, "nao_candidato");
                if (h != null) {
                    HerdeiroServico.enviar(h);
                }
                HerdeiroServico.enviar(d);
                return;
            }
            // The holder is dismissed before the challenger is named, and naming is attempted only
            // when the challenger is online.
            HerdeiroServico.dispensar(luta.chave, "embate", agora, false);
            boolean nomeado = d != null && HerdeiroServico.nomearAgora(d, luta.chave, true, agora, false);
            // comCena gives FIM the longer wait only when the naming happened now.
            luta.comCena = nomeado;
            if (!nomeado && d == null) {
                /* Desafiante offline: a cadeira vaga fica reservada para ele por um prazo. */
                HerdeiroDados.Cadeira cadeira = dados.cadeiras.get(luta.chave);
                if (cadeira != null && cadeira.vaga()) {
                    cadeira.reservadaPara = luta.desafiante.toString();
                    cadeira.reservadaNome = luta.nomeD;
                    // Example: prazoLutaHoras 24 gives agora + 86,400,000 ms; values under 1 count
                    // as 1.
                    cadeira.reservaAte = agora + Math.max(1, config.embate.prazoLutaHoras) * 3_600_000L;
                }
            }
            if (h != null) {
                HerdeiroCena.fala(h, luta.caminho, "herdeiro.fala." + luta.caminho + ".embate.perdeu",
                        Component.m_237113_(luta.nomeD));
            }
            if (config.embate.anunciar) {
                HerdeiroCena.anunciarCadeira(HerdeiroServico.servidor(), luta.chave,
                        "herdeiro.anuncio.embate.vitoria_desafiante", Component.m_237113_(luta.nomeD),
                        Component.m_237113_(luta.nomeH), deus, posto,
                        Component.m_237115_("herdeiro.motivo.fim." + motivo));
            }
            // An online challenger whose naming failed is told it is pending.
            if (!nomeado && d != null) {
                HerdeiroCena.aviso(d, "herdeiro.aviso.embate.nomeacao_pendente");
            }
        } else {
            // Holder kept the seat: the holder is told of the favor reward from config, the
            // challenger is told of the recharge days (negative values count as 0), and
            // EMBATE_DEFENDIDO is emitted if the holder is online.
            HerdeiroCenas.embateMomento(luta.cena, "venceu_herdeiro");
            HerdeiroCenas.embateTermina(luta.cena);
            if (h != null) {
                HerdeiroCena.fala(h, luta.caminho, "herdeiro.fala." + luta.caminho + ".embate.defendeu",
                        Component.m_237113_(luta.nomeD), config.favor.embateVitoria);
            }
            if (d != null) {
                HerdeiroCena.fala(d, luta.caminho, "herdeiro.fala." + luta.caminho + ".embate.derrota",
                        Math.max(0, config.embate.recargaPerdeuDias));
            }
            if (config.embate.anunciar) {
                HerdeiroCena.anunciarCadeira(HerdeiroServico.servidor(), luta.chave,
                        "herdeiro.anuncio.embate.vitoria_herdeiro", Component.m_237113_(luta.nomeH), posto,
                        Component.m_237113_(luta.nomeD), deus, Component.m_237115_("herdeiro.motivo.fim." + motivo));
            }
            if (h != null) {
                HerdeiroApi.emitir(HerdeiroApi.Tipo.EMBATE_DEFENDIDO, h.m_20148_(), luta.caminho, luta.chave);
            }
        }
        if (d != null) {
            HerdeiroServico.enviar(d);
        }
        if (h != null) {
            HerdeiroServico.enviar(h);
        }
    }

    /** Desfaz a luta sem vencedor e devolve o embate ao estado aceito. */
    static void anular(Luta luta, String motivo, long agora) {
        // Ends the fight without a winner. It does nothing once a result exists, so it never
        // undoes terminar.
        if (luta.resolvida || luta.fase == Fase.FIM) {
            return;
        }
        luta.resolvida = true;
        descongelar(luta);
        HerdeiroDados.Embate embate = HerdeiroServico.dados().embates.get(luta.chave);
        // Only a challenge still in "luta" goes back to "aceito"; other states are left as they
        // are.
        if (embate != null && "luta".equals(embate.estado)) {
            embate.estado = "aceito";
            /* O prazo é estendido, salvo em queda ou saída. */
            if (renovaPrazo(motivo)) {
                // Example: with prazoLutaHoras 2 and a deadline already 5 h away, max keeps the 5
                // h. A deadline 1 h away becomes agora + 7,200,000.
                embate.prazo = Math.max(embate.prazo,
                        agora + Math.max(1, HerdeiroServico.config().embate.prazoLutaHoras) * 3_600_000L);
            }
        }
        HerdeiroServico.sujar();
        HerdeiroCenas.embateMomento(luta.cena, "anulado");
        HerdeiroCenas.embateTermina(luta.cena);
        // The seat key waits 60 s before comecarProntos may reopen the fight.
        ESPERA.put(luta.chave, agora + 60_000L);
        String prazoTexto = embate == null ? "" : HerdeiroServico.MundoPrazo.hora(embate.prazo);
        // Read before the phase becomes FIM, so rounds are restored only if the countdown or the
        // fight had started.
        boolean emJogo = luta.fase == Fase.CONTAGEM || luta.fase == Fase.LUTA;
        for (UUID id : new UUID[]{luta.desafiante, luta.herdeiro}) {
            ServerPlayer p = online(id);
            if (p == null) {
                continue;
            }
            musicaFim(p);
            if (emJogo) {
                try {
                    ChampionsRegrasApi.restaurarRodada(p, RestauroOpcoes.COMPLETO);
                } catch (RuntimeException | LinkageError ignored) {
                }
            }
            try {
                ChampionsCombatTagApi.untag(p.m_20148_());
            } catch (RuntimeException | LinkageError ignored) {
            }
            // The notice names the reason through the key "herdeiro.motivo.anulado.<reason>", with
            // the new deadline as text.
            HerdeiroCena.aviso(p, "herdeiro.aviso.embate.anulado",
                    Component.m_237115_("herdeiro.motivo.anulado." + motivo), prazoTexto);
        }
        HerdeiroServico.auditar("embate_anulado", luta.nomeD, luta.chave, motivo);
        luta.fase = Fase.FIM;
        /* Encurta o FIM: depois de anular restam só 1,5 s até soltar. */
        luta.faseDesde = System.currentTimeMillis() - FIM_MS + 1500L;
    }

    /**
     * Disconnects and "saiu" keep the old deadline; every other reason lets anular extend it.
     */
    static boolean renovaPrazo(String motivo) {
        return !"desconectou".equals(motivo) && !"saiu".equals(motivo);
    }

    /**
     * Undoes everything the fight set up: freeze, music, rule binding, scene and room. It is safe
     * to call more than once because each step checks or clears its own flag.
     */
    static void soltar(Luta luta) {
        descongelar(luta);
        musicaFim(online(luta.desafiante));
        musicaFim(online(luta.herdeiro));
        // The flag is cleared before desvincular, so a throwing call is not repeated.
        if (luta.vinculado) {
            luta.vinculado = false;
            try {
                ChampionsRegrasApi.desvincular(luta.contexto);
            } catch (RuntimeException | LinkageError ignored) {
            }
        }
        HerdeiroCenas.embateTermina(luta.cena);
        // aoLiberar also ignores FIM, but resolvida covers releases from any phase, such as the
        // error path in tique.
        if (luta.sala != null && !luta.sala.liberada()) {
            /* Impede que a liberação da sala volte pelo ouvinte como anulação. */
            luta.resolvida = true;
            try {
                luta.sala.liberar();
            } catch (RuntimeException | LinkageError ex) {
                HerdeiroServico.LOG.warn("[Herdeiro] Embate {}: liberar: {}", luta.chave, ex.toString());
            }
        }
    }

    /**
     * Stops every fight with no result and no stored-data change, then empties both maps and stops
     * all scenes.
     */
    static void pararTudo() {
        for (Luta luta : new ArrayList<>(LUTAS.values())) {
            // Marked resolved first, so room releases inside soltar cannot annul the fight through
            // aoLiberar.
            luta.resolvida = true;
            try {
                soltar(luta);
            } catch (RuntimeException ignored) {
            }
        }
        LUTAS.clear();
        ESPERA.clear();
        try {
            HerdeiroCenas.pararTudo();
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    /** Cancelamento pelo admin: anula a luta, remove o embate e devolve a pretensão gasta. */
    static String cancelar(String chave, long agora) {
        // A running fight is annulled with "admin" and stays in LUTAS in FIM until tique releases
        // and removes it.
        Luta luta = LUTAS.get(chave);
        if (luta != null && luta.fase != Fase.FIM) {
            anular(luta, "admin", agora);
        }
        HerdeiroDados dados = HerdeiroServico.dados();
        HerdeiroDados.Embate embate = dados.embates.remove(chave);
        if (embate == null) {
            // Returns "sem_embate" only when there was neither a fight nor a stored challenge; a
            // fight annulled without a stored record still counts as success.
            return luta == null ? "sem_embate" : "";
        }
        // The seat claim spent on the challenge goes back to the challenger's account for that
        // path.
        HerdeiroRegras.somarPretensao(dados.conta(embate.desafiante), embate.caminho, embate.pretensaoGasta);
        HerdeiroServico.sujar();
        HerdeiroServico.auditar("embate_cancelado", embate.nomeDesafiante, chave, "admin");
        return "";
    }

    /**
     * Sends the line "herdeiro.fala.<path>.embate.<moment>" to each online side, with both names.
     * The moments used are "inicio", "metade" and "final".
     */
    static void falaDosDois(Luta luta, String momento) {
        for (UUID id : new UUID[]{luta.desafiante, luta.herdeiro}) {
            ServerPlayer p = online(id);
            if (p != null) {
                HerdeiroCena.fala(p, luta.caminho, "herdeiro.fala." + luta.caminho + ".embate." + momento,
                        Component.m_237113_(luta.nomeD), Component.m_237113_(luta.nomeH));
            }
        }
    }

    /**
     * Sends the title to both sides, passing online(id) as found, which may be null.
     */
    static void titulo(Luta luta, Component principal, Component sub, int in, int stay, int out) {
        for (UUID id : new UUID[]{luta.desafiante, luta.herdeiro}) {
            HerdeiroCena.titulo(online(id), principal, sub, in, stay, out);
        }
    }

    static void barra(Luta luta, long resta) {
        // Rounds up to whole seconds. Example: resta 61500 gives (61500 + 999) / 1000 = 62
        // seconds.
        long seg = Math.max(0, (resta + 999) / 1000);
        // Example: 62 seconds becomes "1:02", in white. At 30 seconds or less the text is "0:30"
        // or lower, in red.
        String mm = (seg / 60) + ":" + ((seg % 60) < 10 ? "0" : "") + (seg % 60);
        MutableComponent comp = Component.m_237110_("herdeiro.tela.embate.barra",
                HerdeiroCena.deus(luta.caminho),
                Component.m_237113_(mm).m_130940_(seg <= 30 ? ChatFormatting.RED : ChatFormatting.WHITE));

        for (UUID id : new UUID[]{luta.desafiante, luta.herdeiro}) {
            ServerPlayer p = online(id);

            // Players without a connection object are skipped, and a send that throws is ignored.
            if (p == null || p.f_8906_ == null) {
                continue;
            }

            try {

                p.f_8906_.m_9829_(new ClientboundSetActionBarTextPacket(comp));
            } catch (RuntimeException ignored) {
            }
        }
    }

    static void musicaFim(ServerPlayer jogador) {
        HerdeiroCena.pararMusica(jogador);
    }

    /**
     * One line per fight in creation order, formatted "<key> <phase> <nomeD> x <nomeH>", with "
     * sala=<id>" added when a room is held.
     */
    static List<String> descricoes() {
        List<String> saida = new ArrayList<>();
        for (Luta l : LUTAS.values()) {
            saida.add(l.chave + " " + l.fase + " " + l.nomeD + " x " + l.nomeH
                    + (l.sala == null ? "" : " sala=" + l.sala.id()));
        }
        return saida;
    }
}
