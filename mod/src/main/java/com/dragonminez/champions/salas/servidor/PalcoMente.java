/*
 * Opens and manages one slot (vaga) of the mind dimension as a stage for a room. `abrir` reserves
 * a slot through `TmArena`, warms and prepares it, sweeps it and returns the stage, or reports a
 * reason code in `motivo[0]`. Room points from `SalaDef.pontos` become markers offset from the
 * slot centre. Teleports and the return trip go through `SalasVolta`. `liberar` sweeps again and
 * hands the slot back to `TmArena`; after that `pronta` reports false.
 */
package com.dragonminez.champions.salas.servidor;

import com.dragonminez.champions.arenas.api.Marcador;
import com.dragonminez.champions.salas.logica.SalaDef;
import com.dragonminez.champions.treinamentomental.comum.TmIds;
import com.dragonminez.champions.treinamentomental.servidor.TmArena;
import com.dragonminez.champions.treinamentomental.servidor.dados.TmDados;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Um palco na dimensao da mente: uma vaga do {@code TmArena}, preparada e
 * varrida; os pontos da sala sao relativos ao centro da vaga.
 */
final class PalcoMente implements Palco {

    private final SalaDef def;
    private final ServerLevel mente;
    final int vaga;
    private final Vec3 centro;
    /**
     * Set only by `liberar`; it keeps the release from running twice and makes `pronta` false
     * afterwards.
     */
    private boolean livre;

    private PalcoMente(SalaDef def, ServerLevel mente, int vaga) {
        this.def = def;
        this.mente = mente;
        this.vaga = vaga;
        // Fixed at construction, so every marker and containment position stays tied to this slot.
        this.centro = TmArena.centro(vaga);
    }

    /**
     * Reserva e prepara uma vaga da mente. Em falha devolve {@code null}, poe o
     * motivo em {@code motivo[0]} e solta a vaga se ja a tinha.
     */
    static PalcoMente abrir(MinecraftServer server, SalaDef def, String[] motivo) {
        ServerLevel mente = server.m_129880_(TmIds.DIMENSAO);
        // A missing mind dimension yields "sem_palco" before any slot is reserved, so nothing
        // needs undoing.
        if (mente == null) {
            motivo[0] = "sem_palco";
            return null;
        }
        int vaga = TmArena.reservar(TmDados.retrato().geral().maxVagas);
        // A negative slot means `TmArena` had none free under the configured maximum.
        if (vaga < 0) {
            motivo[0] = "lotado";
            return null;
        }
        try {
            TmArena.aquecer(mente, vaga);
            TmArena.preparar(mente, vaga, 26);
            PalcoMente palco = new PalcoMente(def, mente, vaga);
            palco.varrer();
            return palco;
        } catch (RuntimeException falha) {
            // Frees the slot already reserved, so a failed preparation does not leave it taken.
            TmArena.liberar(vaga);
            SalasServico.LOG.error("[Salas] vaga {} da mente não ficou pronta", vaga, falha);
            motivo[0] = "falhou";
            return null;
        }
    }

    @Override
    public String tipo() {
        return "mente";
    }

    @Override
    public ServerLevel nivel() {
        return this.mente;
    }

    @Override
    public boolean pronta() {
        return !this.livre;
    }

    @Override
    public Optional<Marcador> marcador(String nome) {
        // Each point holds x, y, z offsets from the centre, then yaw and pitch. With centre (100,
        // 64, 0), the point {2, 0, -1, 90, 0} becomes position (102, 64, -1) with yaw 90.
        double[] p = this.def.pontos.get(nome);
        if (p == null) {
            return Optional.empty();
        }
        return Optional.of(new Marcador(nome,
                this.centro.m_82520_(p[0], p[1], p[2]), (float) p[3], (float) p[4]));
    }

    @Override
    public List<Marcador> marcadores(String prefixo) {
        ArrayList<Marcador> achados = new ArrayList<>();
        for (var entrada : this.def.pontos.entrySet()) {
            // A prefix match, so an empty prefix returns every point of the room.
            if (entrada.getKey().startsWith(prefixo)) {
                marcador(entrada.getKey()).ifPresent(achados::add);
            }
        }
        return achados;
    }

    @Override
    public boolean levar(ServerPlayer player, String ponto) {
        // sem o ponto, vai pra posicao do jogador da vaga
        Marcador m = marcador(ponto)
                .orElseGet(() -> new Marcador(ponto, TmArena.posJogador(this.vaga), -90f, 0f));
        // Reports only whether the teleport succeeded; the fallback marker keeps a missing point
        // from blocking entry.
        return SalasVolta.teleportar(player, this.mente, m.posicao(), m.yaw(), m.pitch());
    }

    @Override
    public void recolocar(ServerPlayer player, String ponto) {
        // Repositions by teleporting again and ignores whether it worked.
        levar(player, ponto);
    }

    @Override
    public boolean devolver(ServerPlayer player, AncoraSala sala, boolean forcado) {
        return SalasVolta.devolver(player, sala, forcado);
    }

    @Override
    public boolean naSala(ServerPlayer player) {
        return player.m_9236_() == this.mente;
    }

    @Override
    public void tique(ServerPlayer player) {
        // Rooms without `conter` leave the player free to move.
        if (!this.def.conter) {
            return;
        }
        // The second position sits 3 blocks toward negative x from the centre.
        TmArena.conter(player, this.centro, this.centro.m_82520_(-3.0, 0.0, 0.0), false);
    }

    @Override
    public void liberar() {
        if (this.livre) {
            return;
        }
        this.livre = true;
        // Sweeps before the slot goes back, so the next room does not inherit leftover entities.
        varrer();
        TmArena.liberar(this.vaga);
    }

    /** Remove as entidades que nao sao jogadores em volta do centro da vaga. */
    private void varrer() {
        try {
            for (Entity e : this.mente.m_6249_(null,
                    new AABB(this.centro, this.centro).m_82377_(80, 64, 80),
                    cand -> !(cand instanceof Player))) {
                e.m_146870_();
            }
        } catch (RuntimeException ignorado) {
        }
    }

    Vec3 centro() {
        return this.centro;
    }

    @Override
    public String descricao() {
        return "mente vaga " + this.vaga;
    }
}
