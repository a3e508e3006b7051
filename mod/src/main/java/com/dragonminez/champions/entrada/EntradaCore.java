package com.dragonminez.champions.entrada;

import com.dbchampions.core.api.ChampionsDeathApi;
import com.dbchampions.core.api.character.CharacterResult;
import com.dbchampions.core.server.character.CharacterRosterService;
import com.mojang.logging.LogUtils;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.ModList;

import org.jetbrains.annotations.Nullable;

/**
 * Única fronteira do mod com o {@code championscore}: sem ele carregado, cada chamada devolve o neutro.
 */
public final class EntradaCore {

    /**
     * A null motivo means the core gave no reason.
     */
    public record Resultado(boolean ok, @Nullable Component motivo) {
        static final Resultado OK = new Resultado(true, null);
    }

    private EntradaCore() {}

    public static boolean presente() {
        // A null ModList counts as absent.
        return ModList.get() != null && ModList.get().isLoaded("championscore");
    }

    /**
     * Liga os ganchos da entrada no core. Core sem os campos só deixa um aviso no log.
     */
    public static void instalar() {
        // Returns before touching CharacterRosterService, so the core's classes are never needed
        // without it.
        if (!presente()) return;
        try {
            // Each hook has its own try, so a core missing one field still gets the other.
            com.dbchampions.core.server.character.CharacterRosterService.entradaPausa =
                    EntradaService::pedirVoltaAoSalao;
        } catch (LinkageError ruim) {
            // Core de outra versão: o ESC segue abrindo a tela antiga.
            LogUtils.getLogger().warn("[Entrada] Core sem o patch da entrada (o ESC abre a tela antiga)");
        }
        try {
            com.dbchampions.core.server.character.CharacterRosterService.espectadorNaEntrada =
                    EntradaService::trocandoNoSalao;
        } catch (LinkageError ruim) {
            LogUtils.getLogger().warn(
                    "[Entrada] Core sem o gancho de espectador (quem entra em GM 3 só continua com o ativo)");
        }
    }

    /** Slot ativo; sem o core devolve {@code 0}. */
    public static int slotAtivo(ServerPlayer player) {
        if (!presente()) return 0;
        CharacterRosterService roster = CharacterRosterService.getIfRunning();
        // No running roster gives 0, the same as no core.
        return roster == null ? 0 : roster.activeSlot(player.m_20148_());
    }

    public static boolean temSelecao() {
        return presente() && CharacterRosterService.getIfRunning() != null;
    }

    /** Se o jogador tem algum personagem, entre os 16 slots, além do ativo. */
    public static boolean temOutroPersonagem(ServerPlayer player) {
        if (!temSelecao()) return false;
        CharacterRosterService r = CharacterRosterService.getIfRunning();
        // Fetched again because the service may have stopped since temSelecao.
        if (r == null) return false;
        int ativo = r.activeSlot(player.m_20148_());
        // Scans all 16 slots whatever slotLimit is.
        for (int i = 0; i < 16; i++) {
            if (i != ativo && r.isOccupied(player.m_20148_(), i)) return true;
        }
        return false;
    }

    /** Se o core deixa apagar personagem; core sem o método conta como sim. */
    public static boolean desfazerApaga() {
        if (!presente()) return false;
        CharacterRosterService roster = CharacterRosterService.getIfRunning();
        try {
            // Only LinkageError is caught. Other errors from the core propagate.
            return roster != null && roster.limits().allowDelete();
        } catch (LinkageError ruim) {
            // The opposite default of podeDesfazerCriacao.
            return true;
        }
    }

    /** Se o core deixa desfazer a criação em curso; core sem o método conta como não. */
    public static boolean podeDesfazerCriacao(ServerPlayer player) {
        if (!presente()) return false;
        CharacterRosterService roster = CharacterRosterService.getIfRunning();
        try {
            return roster != null && roster.canCancelCreate(player);
        } catch (LinkageError ruim) {
            return false;
        }
    }

    /** Desfaz a criação em curso. Devolve o motivo quando o core recusa. */
    public static Resultado desfazerCriacao(ServerPlayer player) {
        // Without the core this fails with no reason, unlike trocar, which reports success.
        if (!presente()) return new Resultado(false, null);
        CharacterRosterService roster = CharacterRosterService.getIfRunning();
        if (roster == null) return new Resultado(false, null);
        CharacterResult result;
        try {
            result = roster.cancelCreate(player);
        } catch (LinkageError ruim) {
            return new Resultado(false, null);
        }
        return result == CharacterResult.SUCCESS
                ? Resultado.OK
                : new Resultado(false, roster.lastBlockReason(player.m_20148_()).orElse(null));
    }

    /**
     * Reenvia o roster ao jogador.
     */
    public static void enviarRoster(ServerPlayer player) {
        if (!presente()) return;
        CharacterRosterService roster = CharacterRosterService.getIfRunning();
        if (roster != null) roster.sendRoster(player, false, null, null);
    }

    /**
     * Pede ao core a troca para o slot; slot negativo ou o já ativo não fazem nada. Sem o core sempre
     * dá certo.
     */
    public static Resultado trocar(ServerPlayer player, int slot) {
        // Success without the core, so the flow goes on without switching.
        if (!presente()) return Resultado.OK;
        CharacterRosterService roster = CharacterRosterService.getIfRunning();
        if (roster == null) return new Resultado(false, null);
        return slot < 0 || slot == roster.activeSlot(player.m_20148_())
                ? Resultado.OK
                : roster.switchTo(player, slot, "entrada", false) == CharacterResult.SUCCESS
                        ? Resultado.OK
                        : new Resultado(false, roster.lastBlockReason(player.m_20148_()).orElse(null));
    }

    /**
     * Cria um personagem no slot; negativo pega o primeiro livre dentro do limite do jogador.
     */
    public static Resultado criar(ServerPlayer player, int alvo) {
        if (!presente()) return new Resultado(false, null);
        CharacterRosterService roster = CharacterRosterService.getIfRunning();
        if (roster == null) return new Resultado(false, null);
        if (alvo < 0) {
            int limite = roster.slotLimit(player);
            // Takes the first free index below slotLimit. With a limit of 3 and slots 0 and 1
            // taken, it picks 2. None free fails with no reason.
            for (int i = 0; i < limite && alvo < 0; i++) {
                if (!roster.isOccupied(player.m_20148_(), i)) alvo = i;
            }
            if (alvo < 0) return new Resultado(false, null);
        }
        return roster.create(player, alvo, false) == CharacterResult.SUCCESS
                ? Resultado.OK
                : new Resultado(false, roster.lastBlockReason(player.m_20148_()).orElse(null));
    }

    /** Motivo do core para barrar o jogador agora, ou {@code null}. */
    @Nullable
    public static Component guarda(ServerPlayer player) {
        // The instanceof also covers a null service.
        return !presente() ? null : (Object) CharacterRosterService.getIfRunning()
                instanceof CharacterRosterService roster ? roster.guardaDoCore(player) : null;
    }

    /** Se o core marca o jogador como fantasma; erro do core conta como não. */
    public static boolean fantasma(ServerPlayer player) {
        if (!presente()) return false;
        try {
            return ChampionsDeathApi.isGhost(player.m_20148_());
        } catch (RuntimeException missing) {
            return false;
        }
    }
}
