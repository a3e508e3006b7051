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
 * A borda da entrada com o Core: só é tocada quando ele está carregado. Nenhuma classe do Core
 * aparece na assinatura de nada aqui, então a entrada roda sem ele.
 */
public final class EntradaCore {

    /** O resultado de uma mutação de personagem, com o motivo quando o Core barrou. */
    public record Resultado(boolean ok, @Nullable Component motivo) {
        @Nullable
        public Component motivo() {
            return motivo;
        }

        static final Resultado OK = new Resultado(true, null);
    }

    /**
     * Static helpers only. Not instantiable.
     */
    private EntradaCore() {
    }

    public static boolean presente() {
        ModList ml = ModList.get();
        // ModList.get() may return null, and null counts as Core absent.
        return ml != null && ml.isLoaded("championscore");
    }

    /**
     * Liga o pedido de volta ao salão da entrada no Core. Core antigo, sem o patch, dá
     * LinkageError e vira só um aviso.
     */
    public static void instalar() {
        // Every method checks presente() before touching a Core type.
        if (!presente()) return;
        try {
            // A missing field is a NoSuchFieldError, a LinkageError, so it lands in the catch.
            CharacterRosterService.entradaPausa = EntradaService::pedirVoltaAoSalao;
        } catch (LinkageError antigo) {
            LogUtils.getLogger().warn("[Entrada] Core sem o patch da entrada (o ESC abre a tela antiga)");
        }
    }

    public static int slotAtivo(ServerPlayer p) {
        // 0 when the Core is absent or its service is not running.
        if (!presente()) return 0;
        CharacterRosterService s = CharacterRosterService.getIfRunning();
        return s == null ? 0 : s.activeSlot(p.m_20148_());
    }

    /** Se a seleção de personagens do Core está rodando. */
    public static boolean temSelecao() {
        return presente() && CharacterRosterService.getIfRunning() != null;
    }

    /** Manda ao jogador a lista de personagens do Core, se ele estiver rodando. */
    public static void enviarRoster(ServerPlayer p) {
        if (!presente()) return;
        CharacterRosterService s = CharacterRosterService.getIfRunning();
        if (s != null) s.sendRoster(p, false, null, null);
    }

    /** Troca para o slot; slot negativo ou já ativo não troca. */
    public static Resultado trocar(ServerPlayer p, int slot) {
        // Without the Core, switching counts as success, while criar counts the same case as
        // failure.
        if (!presente()) return Resultado.OK;
        CharacterRosterService s = CharacterRosterService.getIfRunning();
        // The Core is loaded but its service is not running. This fails with no reason.
        if (s == null) return new Resultado(false, null);
        // A negative slot or the already-active slot succeeds without calling switchTo.
        if (slot < 0 || slot == s.activeSlot(p.m_20148_())) return Resultado.OK;
        CharacterResult r = s.switchTo(p, slot, "entrada", false);
        // The reason may still be null if the Core recorded none.
        return r == CharacterResult.SUCCESS ? Resultado.OK
                : new Resultado(false, s.lastBlockReason(p.m_20148_()).orElse(null));
    }

    /** Cria no slot dado, ou no primeiro livre se vier negativo. */
    public static Resultado criar(ServerPlayer p, int slot) {
        if (!presente()) return new Resultado(false, null);
        CharacterRosterService s = CharacterRosterService.getIfRunning();
        if (s == null) return new Resultado(false, null);
        // Scans for the first free slot under slotLimit. With a limit of 3 and slots 0 and 1
        // taken, it picks 2. If all are taken, it fails with no reason.
        if (slot < 0) {
            int limite = s.slotLimit(p);
            for (int i = 0; i < limite && slot < 0; i++)
                if (!s.isOccupied(p.m_20148_(), i)) slot = i;
            if (slot < 0) return new Resultado(false, null);
        }
        CharacterResult r = s.create(p, slot, false);
        return r == CharacterResult.SUCCESS ? Resultado.OK
                : new Resultado(false, s.lastBlockReason(p.m_20148_()).orElse(null));
    }

    /** O motivo que o Core dá para barrar o jogador agora, ou nada. */
    @Nullable
    public static Component guarda(ServerPlayer p) {
        if (!presente()) return null;
        CharacterRosterService s = CharacterRosterService.getIfRunning();
        if (s == null) return null;
        // May be null when the Core does not block the player.
        return s.guardaDoCore(p);
    }

    /** Se o jogador está fantasma segundo o Core; qualquer falha na consulta conta como não. */
    public static boolean fantasma(ServerPlayer p) {
        if (!presente()) return false;
        try {
            // Only RuntimeException is caught. A LinkageError still propagates.
            return ChampionsDeathApi.isGhost(p.m_20148_());
        } catch (RuntimeException ausente) {
            return false;
        }
    }

}
