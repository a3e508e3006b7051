/*
 * Backs administrative commands for a running challenge: forcing flow steps, changing the current
 * room's type, setting boss health, and producing text reports of runs and economy simulations.
 * Most methods take a DsCorrida and return a status string, where an empty string means the action
 * was applied and any other text is a short reason code or message. Forced transitions are built
 * by DsFluxo and then applied through DsService.processar, so the run's own handling of each
 * transition still runs. A room-type change replaces both the run's plan and its flow, and the new
 * flow must be started before it jumps back to the room.
 */
package com.dragonminez.champions.desafios.servidor;

import com.dragonminez.champions.desafios.comum.DsCue;
import com.dragonminez.champions.desafios.comum.DsFase;
import com.dragonminez.champions.desafios.comum.DsResultado;
import com.dragonminez.champions.desafios.comum.DsSistema;
import com.dragonminez.champions.desafios.comum.DsTipo;
import com.dragonminez.champions.desafios.rede.DsCueS2C;
import com.dragonminez.champions.desafios.rede.DsRede;
import com.dragonminez.champions.desafios.servidor.dados.DsDados;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public final class DsAdmin {
    private DsAdmin() {
    }

    /**
     * Matches the trimmed lower-case command against fixed words, then against the sala: and onda:
     * prefixes, and otherwise forwards it to the current room's encounter.
     */
    public static String forcar(DsCorrida corrida, String comando) {
        if (corrida == null || corrida.fluxo == null) return "sem_corrida";
        String normalizado = comando == null ? "" : comando.trim().toLowerCase(Locale.ROOT);
        if (normalizado.isEmpty()) return "vazio";
        if (normalizado.equals("pular")) {
            // In a scene this steps by the time left, at least 1: duracao 100 and t 40 gives
            // passo(60), and t at or past duracao gives passo(1). Outside a scene an active room
            // is ended with salaTerminou(true).
            if (corrida.fluxo.emCena())
                DsService.processar(corrida, corrida.fluxo.passo(Math.max(1, corrida.fluxo.duracao() - corrida.fluxo.t())));
            else if (corrida.sala != null)
                DsService.processar(corrida, corrida.fluxo.salaTerminou(true));
            else
                return "nada_a_pular";
            return "";
        }
        if (normalizado.equals("vitoria")) {
            DsService.processar(corrida, corrida.fluxo.vencer());
            return "";
        }
        if (normalizado.equals("derrota")) {
            DsService.processar(corrida, corrida.fluxo.derrota(DsResultado.DERROTA));
            return "";
        }
        if (normalizado.equals("fim")) {
            DsService.processar(corrida, corrida.fluxo.encerrar(DsResultado.CANCELADA));
            return "";
        }
        if (normalizado.startsWith("sala:") || normalizado.startsWith("onda:")) {
            // Pending choices are closed before the value is parsed, so a rejected number or type
            // still closes them.
            if (!corrida.escolhas.isEmpty()) DsEscolhas.fechar(corrida);
            // Both prefixes are five characters long, so one substring serves both: "sala:3"
            // yields "3".
            String valor = normalizado.substring(5);
            try {
                int numero = Integer.parseInt(valor);
                // Numbers are 1-based: "sala:3" goes to index 2, while 0 or anything above total()
                // is refused.
                if (numero < 1 || numero > corrida.total()) return "fora_do_plano";
                DsService.processar(corrida, corrida.fluxo.irPara(numero - 1));
                return "";
            } catch (NumberFormatException ignorado) {
                // A non-numeric value is read as a room type id; the second argument is true
                // unless the run is a rift.
                DsTipo tipo = DsTipo.porId(valor, !corrida.rift());
                if (tipo == DsTipo.NENHUM) return "tipo_desconhecido";
                // A negative current index falls back to the first room.
                int sala = Math.max(0, corrida.indice());
                List<DsPlano.Sala> novas = new ArrayList<>(corrida.plano.salas());
                DsPlano.Sala antiga = novas.get(sala);
                // Rebuilds the room with every field copied except its type.
                novas.set(sala, new DsPlano.Sala(antiga.indice(), antiga.etapa(), tipo, antiga.papel(), antiga.chefes(),
                        antiga.torcao(), antiga.altarDepois(), antiga.n(), antiga.ato(), antiga.peso(), antiga.orcamento(),
                        antiga.duracao(), antiga.elites(), antiga.semente()));
                // The signature gets a trailing "*", so reports such as estado show that this plan
                // was changed by hand.
                corrida.plano = new DsPlano(corrida.plano.sistema(), corrida.plano.arena(), corrida.plano.tier(),
                        corrida.plano.semente(), corrida.plano.tentativa(), corrida.plano.mutadores(), List.copyOf(novas),
                        corrida.plano.assinatura() + "*");
                // The flow is rebuilt from the changed plan's types with the same hooks: an altar
                // after a room when the plan says so, a rift-only DsArenas.semCheckpoint check on
                // the next room's etapa, the default choice and spirit settings outside rifts, and
                // times from the run's config.
                corrida.fluxo = new DsFluxo(corrida.sistema(), tipos(corrida.plano),
                        indice -> corrida.plano.sala(indice) != null && corrida.plano.sala(indice).altarDepois(),
                        indice -> corrida.rift() && corrida.plano.sala(indice + 1) != null
                                && DsArenas.semCheckpoint(corrida.arena(), corrida.plano.sala(indice + 1).etapa()),
                        corrida.rift() ? null : DsFluxo.escolhaLsPadrao(),
                        corrida.rift() ? null : DsFluxo.espiritosLsPadrao(),
                        (tipoSala, fase) -> corrida.retrato().geral().tempo(tipoSala, fase), tipoSala -> true);
                // iniciar runs before irPara, so the new flow is started first and then moved back
                // to the room that was being played.
                corrida.fluxo.iniciar();
                DsService.processar(corrida, corrida.fluxo.irPara(sala));
                return "";
            }
        }
        // The command is stored in the run data before the room check, so it is kept even when the
        // result is sem_sala.
        corrida.dados().put("a.forcar", normalizado);
        if (corrida.sala == null) return "sem_sala";
        try {
            // The command reaches the encounter as "forcar:<command>"; any RuntimeException it
            // throws becomes the returned message instead of propagating.
            corrida.sala.encontro().aoEvento(corrida.sala, "forcar:" + normalizado);
            return "";
        } catch (RuntimeException e) {
            return "o encontro recusou: " + e;
        }
    }

    /**
     * Lists room types in plan order, one per room, in the form DsFluxo receives them.
     */
    private static List<DsTipo> tipos(DsPlano plano) {
        List<DsTipo> tipos = new ArrayList<>();
        for (DsPlano.Sala sala : plano.salas()) tipos.add(sala.tipo());
        return tipos;
    }

    /**
     * The percentage becomes a fraction clamped to [0.001, 1]: 50 gives 0.5, 250 gives 1.0, and 0
     * or a negative value gives 0.001, so the boss is never set to zero.
     */
    public static String vidaChefe(DsCorrida corrida, double porcento) {
        if (corrida == null || corrida.chefe == null || !corrida.chefe.viva()) return "sem_chefe";
        LivingEntity chefe = corrida.chefe.entidade();
        double parte = Math.max(0.001, Math.min(1.0, porcento / 100.0));
        try {
            BigDecimal maximo = ChampionsExactHealthService.maximum(chefe);
            // The exact value is used only when the service reports a positive maximum and takes
            // the new value (a boss it does not manage is refused). Otherwise, or on any
            // exception, m_21233_ is scaled by the same fraction.
            if (!(maximo != null && maximo.signum() > 0
                    && ChampionsExactHealthService.setCurrent(chefe, maximo.multiply(BigDecimal.valueOf(parte)))))
                chefe.m_21153_((float) (chefe.m_21233_() * parte));
        } catch (RuntimeException ignorado) {
            chefe.m_21153_((float) (chefe.m_21233_() * parte));
        }
        return "";
    }

    /**
     * Builds a multi-line report: a header with run, system, catalogue, tier, phase, 1-based room
     * position and times, then plan, director and one line per member. Tick counts are divided by
     * 20 to show seconds.
     */
    public static String estado(DsCorrida corrida) {
        if (corrida == null) return "sem corrida";
        StringBuilder out = new StringBuilder();
        out.append(corrida.run()).append(" ").append(corrida.sistema().id()).append(" ").append(corrida.catalogo())
                .append(" T").append(corrida.tier()).append(corrida.pvp() ? " PvP" : "").append(" | ")
                .append(corrida.fase().name()).append(" ").append(corrida.indice() + 1).append("/").append(corrida.total())
                .append(" | ").append(corrida.agora() / 20).append("s de ").append(corrida.tempoLimite / 20)
                .append("s | m\u00fasica ").append(corrida.musica.atual().isEmpty() ? "-" : corrida.musica.atual());
        out.append("\n plano: ").append(corrida.plano == null ? "-" : corrida.plano.assinatura())
                .append("  semente ").append(corrida.semente());
        out.append("\n diretor: I=").append(Math.round(corrida.diretor().intensidade())).append(" ")
                .append(corrida.diretor().estado().name())
                .append(" amea\u00e7a ").append(String.format(Locale.ROOT, "%.1f/%.0f", corrida.diretor().ameacaViva(), corrida.diretor().tetoAmeaca()))
                .append(" | vivos ").append(corrida.unidades.entidades())
                .append(" | ba\u00fa \u2212").append(corrida.bauGraus)
                .append(" | objetivos falhos ").append(corrida.pontuacao().objetivosFalhos());
        for (DsMembro membro : corrida.membros()) {
            DsPontuacao.Estat estat = corrida.pontuacao().de(membro.uuid());
            out.append("\n  ").append(membro.nome()).append(": ").append(membro.estado().name())
                    .append(" vidas ").append(membro.vidas()).append(" quedas ").append(membro.quedas())
                    .append(" pts ").append(estat.pontos).append(" abates ").append(estat.abates)
                    .append(" jogado ").append(String.format(Locale.ROOT, "%.1f", membro.jogado()));
        }
        out.append("\n ajustes: ").append(corrida.ajustes().mapa());
        return out.toString();
    }

    /**
     * An id starting with laststand, sobrev or last selects LAST_STAND; any other id, including
     * null, selects RIFT.
     */
    public static String simular(String sistemaId, int troca, double acerto) {
        DsSistema sistema = sistemaId != null && (sistemaId.startsWith("laststand") || sistemaId.startsWith("sobrev") || sistemaId.startsWith("last"))
                ? DsSistema.LAST_STAND : DsSistema.RIFT;
        int onda = 0;
        int maximo = 8;
        // The first digit from 1 to 8 in the id picks a single wave: "last3" runs wave 3 only,
        // while "rift" has no digit and runs all eight. The digits 0 and 9 are skipped, and the
        // scan goes on.
        if (sistemaId != null)
            for (char c : sistemaId.toCharArray())
                if (c >= '1' && c <= '0' + maximo) {
                    onda = c - '0';
                    break;
                }
        StringBuilder out = new StringBuilder();
        // Writes one economy line per wave and troca value. A troca of 0 or below runs values 1 to
        // 5, so a full run gives 40 lines.
        for (int n = 1; n <= maximo; n++) {
            if (onda != 0 && n != onda) continue;
            for (int t = 1; t <= 5; t++) {
                if (troca > 0 && t != troca) continue;
                if (out.length() > 0) out.append('\n');
                out.append(DsEconomia.simular(sistema, n, t, acerto, DsDados.retrato().economia()).linha());
            }
        }
        return out.toString();
    }

    /**
     * Sends a "cena" cue only to dono, attached to that player and its position, with duration 100
     * and the curta flag in the extra object.
     */
    public static void cena(ServerPlayer dono, String nome, boolean curta) {
        JsonObject extra = new JsonObject();
        extra.addProperty("curta", curta);
        DsRede.paraJogador(new DsCueS2C(DsCue.de("cena", nome).entidade(dono)
                .em(dono.m_20182_()).duracao(100).extra(extra).criar()), dono);
    }

    public static String salas() {
        StringBuilder out = new StringBuilder();
        for (DsCorrida corrida : DsService.corridas()) {
            if (out.length() > 0) out.append('\n');
            // Shows at most the first eight characters of the run id; Math.min stops shorter ids
            // from throwing.
            out.append(corrida.run(), 0, Math.min(8, corrida.run().length())).append(" ")
                    .append(corrida.catalogo()).append(" ").append(corrida.fase().name()).append(" ")
                    .append(corrida.indice() + 1).append("/").append(corrida.total()).append(" ")
                    .append(corrida.membros().size()).append(" jog. ").append(corrida.agora() / 20).append("s");
        }
        // With no active runs, a fixed message replaces the empty text.
        return out.length() == 0 ? "nenhuma corrida v2 ativa" : out.toString();
    }

    /**
     * A null run counts as not in any phase.
     */
    public static boolean emFase(DsCorrida corrida, DsFase fase) {
        return corrida != null && corrida.fase() == fase;
    }
}
