/*
 * Builds scene-music packets (play a track, a one-shot stinger, stop, or duck the volume) and
 * sends them from the server to one player or to an instance. The builder methods only clamp
 * values and pack them into a MusicaCenaS2C. The send methods first check the sound id, then pass
 * the packet to a private helper that looks up the server and target and hands the packet to
 * DsRede. Each send method returns false when nothing was handed over.
 */
package com.dragonminez.champions.api.musica;

import com.dragonminez.champions.desafios.rede.DsRede;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;

public final class ChampionsMusicaCenaApi {

    private ChampionsMusicaCenaApi() {
    }

    //#region Internos

    private static MinecraftServer servidor() {
        // Returns null when no server is running or when the check on the server fails; both
        // private send helpers then return false.
        MinecraftServer servidor = ServerLifecycleHooks.getCurrentServer();
        return servidor != null && servidor.m_18695_() ? servidor : null;
    }

    /**
     * The id must carry the "dragonminez:" namespace and something after it. For example,
     * "dragonminez:" alone is rejected and "dragonminez:x" is accepted. The same rule appears in
     * MusicaCenaS2C.faixaValida.
     */
    private static boolean dmz(String som) {
        return som != null && som.startsWith("dragonminez:") && som.length() > "dragonminez:".length();
    }

    /**
     * A true result only means the packet was handed to DsRede for that player, not that the
     * client played anything.
     */
    private static boolean jogador(String nome, MusicaCenaS2C msg) {
        MinecraftServer servidor = servidor();
        if (servidor == null || nome == null) {
            return false;
        }
        // The player is looked up by name; an unknown or offline name gives null, so nothing is
        // sent.
        ServerPlayer p = servidor.m_6846_().m_11255_(nome);
        if (p == null) {
            return false;
        }
        DsRede.paraJogador(msg, p);
        return true;
    }

    /**
     * Null, empty or whitespace-only instance ids are rejected before DsRede is called. A true
     * result does not show that any player belongs to the instance.
     */
    private static boolean instancia(String instanciaId, MusicaCenaS2C msg) {
        MinecraftServer servidor = servidor();
        if (servidor == null || instanciaId == null || instanciaId.isBlank()) {
            return false;
        }
        DsRede.paraInstancia(msg, servidor, instanciaId);
        return true;
    }

    //#endregion

    //#region Montagem (sem envio)

    public static MusicaCenaS2C tocar(String dono, String faixa, double de, double ate, double lacoDe, double lacoAte,
                                      double volume, int fadeIn, int fadeOut, double bpm, double faseGrade) {
        // Doubles are narrowed to float and volume is clamped to 0..1, so 1.7 becomes 1.0.
        // Negative fades become 0. The track id is not checked here; only the send methods check
        // it.
        return new MusicaCenaS2C(dono, MusicaCenaS2C.TOCAR, faixa, (float) de, (float) ate,
                (float) lacoDe, (float) lacoAte, (float) Math.max(0.0, Math.min(1.0, volume)),
                Math.max(0, fadeIn), Math.max(0, fadeOut), (float) bpm, (float) faseGrade);
    }

    public static MusicaCenaS2C stinger(String som, double volume, double tom) {
        // A stinger has an empty owner and carries its pitch in the "de" slot. A pitch of zero or
        // less becomes 1.0, so -2 plays at normal pitch.
        return new MusicaCenaS2C("", MusicaCenaS2C.STINGER, som, (float) (tom <= 0.0 ? 1.0 : tom),
                0f, 0f, 0f, (float) Math.max(0.0, Math.min(1.0, volume)), 0, 0, 0f, 0f);
    }

    public static MusicaCenaS2C parar(String dono, int fadeOut) {
        // Only the owner and the clamped fade-out are meaningful; every other slot is zeroed.
        return new MusicaCenaS2C(dono, MusicaCenaS2C.PARAR, "", 0f, 0f, 0f, 0f, 0f, 0, Math.max(0, fadeOut), 0f, 0f);
    }

    public static MusicaCenaS2C abafar(String dono, double volume, int rampa) {
        // The ramp length travels in the fadeIn slot, and the target volume is clamped to 0..1.
        return new MusicaCenaS2C(dono, MusicaCenaS2C.ABAFAR, "", 0f, 0f, 0f, 0f,
                (float) Math.max(0.0, Math.min(1.0, volume)), Math.max(0, rampa), 0, 0f, 0f);
    }

    //#endregion

    //#region Envio (jogador)

    public static boolean tocarJogador(String nome, String dono, String faixa, double de, double ate, double lacoDe,
                                       double lacoAte, double volume, int fadeIn, int fadeOut, double bpm, double faseGrade) {
        // An invalid track returns false before the server or player is looked up.
        if (!dmz(faixa)) {
            return false;
        }
        return jogador(nome, tocar(dono, faixa, de, ate, lacoDe, lacoAte, volume, fadeIn, fadeOut, bpm, faseGrade));
    }

    public static boolean stingerJogador(String nome, String som, double volume, double tom) {
        if (!dmz(som)) {
            return false;
        }
        return jogador(nome, stinger(som, volume, tom));
    }

    /**
     * Stop and duck carry no sound id, so they skip the namespace check.
     */
    public static boolean pararJogador(String nome, String dono, int fadeOut) {
        return jogador(nome, parar(dono, fadeOut));
    }

    public static boolean abafarJogador(String nome, String dono, double volume, int rampa) {
        return jogador(nome, abafar(dono, volume, rampa));
    }

    //#endregion

    //#region Envio (instancia)

    public static boolean tocarInstancia(String instanciaId, String dono, String faixa, double de, double ate,
                                         double lacoDe, double lacoAte, double volume, int fadeIn, int fadeOut,
                                         double bpm, double faseGrade) {
        if (!dmz(faixa)) {
            return false;
        }
        return instancia(instanciaId, tocar(dono, faixa, de, ate, lacoDe, lacoAte, volume, fadeIn, fadeOut, bpm, faseGrade));
    }

    public static boolean stingerInstancia(String instanciaId, String som, double volume, double tom) {
        if (!dmz(som)) {
            return false;
        }
        return instancia(instanciaId, stinger(som, volume, tom));
    }

    public static boolean pararInstancia(String instanciaId, String dono, int fadeOut) {
        return instancia(instanciaId, parar(dono, fadeOut));
    }

    public static boolean abafarInstancia(String instanciaId, String dono, double volume, int rampa) {
        return instancia(instanciaId, abafar(dono, volume, rampa));
    }

    //#endregion
}
