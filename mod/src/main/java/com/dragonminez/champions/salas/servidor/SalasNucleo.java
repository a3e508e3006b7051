/*
 * Static entry points that put a group of players into a room, reserve a room's scenery for
 * outside callers, send players back, and answer login and swap questions. levar filters and
 * checks the group, then builds a SalaViva backed by either a PalcoMente or an arena reservation.
 * It registers the room with SalasServico, adds each player to its state machine, and then opens
 * it. reservarArena follows the same reserve, register and open order, but returns a ReservaSala
 * wrapper instead of a Pedido. Room state lives in SalasServico and AncoraSala, and this class
 * keeps none of its own.
 */
package com.dragonminez.champions.salas.servidor;

import com.dragonminez.champions.arenas.api.ArenaOpcoes;
import com.dragonminez.champions.arenas.api.ArenaOuvinte;
import com.dragonminez.champions.arenas.api.ArenaReserva;
import com.dragonminez.champions.arenas.api.ChampionsArenasApi;
import com.dragonminez.champions.salas.Sala;
import com.dragonminez.champions.salas.SalaOuvinte;
import com.dragonminez.champions.salas.SalasApi;
import com.dragonminez.champions.salas.logica.LoginSala;
import com.dragonminez.champions.salas.logica.SalaDef;
import com.dragonminez.champions.salas.logica.SalaMaquina;
import com.dragonminez.champions.salas.logica.SalasCatalogo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Núcleo vivo do bloco: ativo, reservas de arena e ocupação de salas. */
public final class SalasNucleo {
    private SalasNucleo() {
    }

    public static boolean ativo() {
        return SalasConfig.get().ativo();
    }

    public static Optional<SalaDef> sala(String id) {
        return SalasConfig.get().sala(id);
    }

    public static String recusa(ServerPlayer jogador) {
        return SalasRecusas.motivo(jogador);
    }

    public static Optional<Sala> salaDe(UUID jogador) {
        return Optional.ofNullable(SalasServico.salaDe(jogador));
    }

    /**
     * A null motive becomes "", so a Pedido never carries a null reason.
     */
    private static SalasApi.Pedido pedido(SalasApi.Resultado resultado, String motivo, Sala sala) {
        return new SalasApi.Pedido(resultado, motivo == null ? "" : motivo, sala);
    }

    public static SalasApi.Pedido levar(List<ServerPlayer> participantes, String idSala, String donoSala,
                                        SalaOuvinte ouvinte, BooleanSupplier superada) {
        // Drops nulls and duplicates while keeping first-seen order, because index 0 decides the
        // server used and the "jogador" label.
        List<ServerPlayer> grupo = new ArrayList<>();
        if (participantes != null) {
            for (ServerPlayer nome : participantes) {
                if (nome != null && !grupo.contains(nome)) {
                    grupo.add(nome);
                }
            }
        }
        // Only the first player's server is checked; an empty or all-null list is refused as
        // "indisponivel".
        if (grupo.isEmpty() || grupo.get(0).m_20194_() == null || !grupo.get(0).m_20194_().m_18695_()) {
            return pedido(SalasApi.Resultado.RECUSADO, "indisponivel", null);
        }

        SalasCatalogo catalogo = SalasConfig.get();
        // A disabled catalogue or an unknown room answers MUNDO, while group problems below answer
        // RECUSADO.
        if (!catalogo.ativo()) return pedido(SalasApi.Resultado.MUNDO, "desligado", null);
        // The id is normalised before lookup, so "  Treino " is looked up as "treino".
        String id = idSala == null ? "" : idSala.trim().toLowerCase(java.util.Locale.ROOT);
        SalaDef def = catalogo.sala(id).orElse(null);
        if (def == null) return pedido(SalasApi.Resultado.MUNDO, "sem_sala", null);
        // A group larger than def.limite() is refused whole; with limite 2, three distinct players
        // get "cheia".
        if (grupo.size() > def.limite()) return pedido(SalasApi.Resultado.RECUSADO, "cheia", null);
        // The first member with any refusal reason aborts the whole group, and that member's
        // reason becomes the motive.
        for (ServerPlayer jogador : grupo) {
            String recusa = SalasRecusas.motivo(jogador);
            if (recusa != null) return pedido(SalasApi.Resultado.RECUSADO, recusa, null);
        }

        MinecraftServer servidor = grupo.get(0).m_20194_();
        long agora = System.currentTimeMillis();
        SalaViva sala = new SalaViva(servidor, id, def, donoSala, ouvinte, superada, agora, false);
        if (def.mente()) {
            // A single-slot array lets PalcoMente.abrir pass a reason back when it returns null.
            String[] motivo = {""};
            PalcoMente mente = PalcoMente.abrir(servidor, def, motivo);
            if (mente == null) return semVaga(def, motivo[0]);
            sala.palco = mente;
        } else {
            String modelo = def.modeloOu(id);
            // The arena owner tag is "sala:<id>", with "/<dono>" appended only if the owner is
            // non-empty, e.g. "sala:treino/abc"; the room itself is passed as the arena listener.
            Optional<ArenaReserva> reserva = ChampionsArenasApi.reservar(servidor, modelo,
                    new ArenaOpcoes("sala:" + id + (sala.dono.isEmpty() ? "" : "/" + sala.dono), def.koSemMorte,
                            3000, def.pvp, def.conter, def.reconexaoMs(), true), sala);
            if (reserva.isEmpty()) {
                // The reason separates an unknown model ("sem_modelo") from a model with no free
                // arena ("lotado").
                String motivo = ChampionsArenasApi.modelo(modelo).isEmpty() ? "sem_modelo" : "lotado";
                return semVaga(def, motivo);
            }
            sala.palco = new PalcoArena(reserva.get());
        }

        SalasServico.registrar(sala);
        for (int i = 0; i < grupo.size(); i++) {
            ServerPlayer jogador = grupo.get(i);
            // The leader is labelled "jogador" and the others "jogador.2", "jogador.3" and so on,
            // all stamped with the same agora.
            sala.executar(sala.maq.adicionar(jogador.m_20148_(), i == 0 ? "jogador" : "jogador." + (i + 1), agora));
        }
        sala.abrirAgora();
        // If the machine already finished while opening, nobody is inside and the request is
        // refused as "teleporte".
        if (sala.maq.acabou()) return pedido(SalasApi.Resultado.RECUSADO, "teleporte", null);
        boolean todosDentro = true;
        for (ServerPlayer jogador : grupo) {
            if (sala.maq.estado(jogador.m_20148_()) != SalaMaquina.Estado.DENTRO) todosDentro = false;
        }
        if (todosDentro) return pedido(SalasApi.Resultado.DENTRO, "", sala);
        // When not every member is DENTRO yet, a ready room still reports DENTRO; otherwise it
        // reports PREPARANDO.
        return pedido(sala.pronta() ? SalasApi.Resultado.DENTRO : SalasApi.Resultado.PREPARANDO, "", sala);
    }

    private static SalasApi.Pedido semVaga(SalaDef def, String motivo) {
        // Only the exact value "recusar" refuses; any other semVaga value, null included, answers
        // MUNDO.
        return "recusar".equals(def.semVaga)
                ? pedido(SalasApi.Resultado.RECUSADO, motivo, null)
                : pedido(SalasApi.Resultado.MUNDO, motivo, null);
    }

    public static void devolver(ServerPlayer jogador, long cursoMs) {
        // Nothing happens for a null player or when either of the two player checks is true.
        if (jogador == null || jogador.m_21224_() || jogador.m_9232_()) return;
        SalaViva sala = SalasServico.salaDe(jogador.m_20148_());
        if (sala == null) {
            // A player with no live room but still anchored in a room dimension is marked pending
            // until now plus cursoMs, with negative cursoMs treated as 0.
            if (AncoraSala.tem(jogador) && SalasVolta.naDimensaoDeSala(jogador)) {
                SalasServico.pendente(jogador.m_20148_(), System.currentTimeMillis() + Math.max(0L, cursoMs));
            }
            return;
        }
        // Solo rooms, or rooms with one occupant or fewer, end entirely with "fim"; otherwise only
        // this player is sent back.
        if (sala.def.solo() || sala.maq.ocupantes() <= 1) sala.encerrar(cursoMs, "fim");
        else sala.devolver(jogador.m_20148_());
    }

    /** Reserva o cenário da sala pelo contrato de arenas; modelos sem sala seguem direto para as arenas. */
    public static Optional<ArenaReserva> reservarArena(MinecraftServer server, String salaOuModelo,
                                                      ArenaOpcoes opcoes, ArenaOuvinte externo) {
        // Returns empty for a null server, a failed server check, or a disabled module.
        if (server == null || !server.m_18695_() || !ativo()) return Optional.empty();
        SalasCatalogo catalogo = SalasConfig.get();
        String entrada = catalogo.alvoDaReserva(salaOuModelo);
        Optional<String> id = catalogo.idPara(entrada);
        // Names that map to no room go straight to the arena API with the caller's own options and
        // listener.
        if (id.isEmpty()) return ChampionsArenasApi.reservar(server, entrada, opcoes, externo);
        SalaDef def = catalogo.sala(id.get()).orElse(null);
        // Mind rooms have no arena scenery to reserve, so they yield empty here.
        if (def == null || def.mente()) return Optional.empty();
        String dono = opcoes == null || opcoes.dono() == null ? "" : opcoes.dono();
        // Unlike levar, this passes no room listener, no superada supplier and true as the last
        // flag.
        SalaViva sala = new SalaViva(server, id.get(), def, dono, SalaOuvinte.NENHUM, null,
                System.currentTimeMillis(), true);
        // The caller's listener is kept on the room, while the room itself is given to the arena
        // API as listener.
        sala.externo = externo;
        // Missing options fall back to the same defaults that levar builds, without an owner
        // suffix.
        ArenaOpcoes pedido = opcoes == null ? new ArenaOpcoes("sala:" + id.get(), def.koSemMorte,
                3000, def.pvp, def.conter, def.reconexaoMs(), true) : opcoes;
        Optional<ArenaReserva> reserva = ChampionsArenasApi.reservar(server, def.modeloOu(id.get()), pedido, sala);
        if (reserva.isEmpty()) return Optional.empty();
        sala.palco = new PalcoArena(reserva.get());
        sala.embrulho = new ReservaSala(sala, reserva.get());
        SalasServico.registrar(sala);
        sala.abrirAgora();
        return Optional.of(sala.embrulho);
    }

    public static boolean voltaNoLogin(ServerPlayer jogador) {
        try {
            // Any runtime failure while deciding counts as "do not skip".
            return LoginSala.pulaSalao(SalasServico.decisaoLogin(jogador), SalasConfig.get().pularSalaoNoLogin());
        } catch (RuntimeException ignora) {
            return false;
        }
    }

    public static boolean seguraNaMente(ServerPlayer jogador) {
        // True when the player is in a live room or still carries a room anchor.
        return jogador != null && (SalasServico.salaDe(jogador.m_20148_()) != null || AncoraSala.tem(jogador));
    }

    public static boolean travaTroca(ServerPlayer jogador) {
        if (jogador == null) return false;
        SalaViva sala = SalasServico.salaDe(jogador.m_20148_());
        // A player with no live room passes a null machine state.
        return LoginSala.travaTroca(sala == null ? null : sala.maq.estado(jogador.m_20148_()),
                AncoraSala.tem(jogador), SalasVolta.naDimensaoDeSala(jogador));
    }
}
