package com.dragonminez.champions.missoes.cliente;

import com.dragonminez.champions.missoes.rede.MissoesS2C;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Cliente · a vista do que só o servidor sabe – os alvos da missão, quem
 * compõe a equipe, e por que a quest caiu. Enche com o {@code MissoesS2C}.
 * Zera ao sair do servidor.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class MissoesEstado {

    private MissoesEstado() {}

    /**
     * Only one quest's targets and one quest's team are kept. A packet for another quest replaces
     * them.
     */
    private static String alvosMissao = "";
    private static int[] alvos = new int[0];
    private static String equipeMissao = "";
    private static List<MissoesS2C.Membro> equipe = List.of();

    /** Motivo da falha, com o instante em que chegou. */
    private record Motivo(byte motivo, long em) {}
    /**
     * Kept per quest key until logout. Older entries are not removed, only ignored after 10 s.
     */
    private static final Map<String, Motivo> MOTIVOS = new HashMap<>();

    public static void receber(MissoesS2C p) {
        if (p == null) return;
        // Types: 0 announces, 1 targets, 2 team, 3 failure reason. Other values are ignored.
        switch (p.tipo) {
            case 0 -> MissoesChegada.anunciar(p.missao, p.entidade, p.objetivo);
            case 1 -> { alvosMissao = p.missao; alvos = p.alvos; }
            case 2 -> { equipeMissao = p.missao; equipe = p.membros; }
            case 3 -> MOTIVOS.put(p.missao, new Motivo(p.motivo, System.nanoTime()));
            default -> {}
        }
    }

    /** Os alvos desta missão (outra missão recebe vazio). */
    public static int[] alvos(String questKey) {
        // This returns the stored array itself, so callers must not modify it.
        return questKey != null && questKey.equals(alvosMissao) ? alvos : new int[0];
    }

    public static List<MissoesS2C.Membro> equipe(String questKey) {
        return questKey != null && questKey.equals(equipeMissao) ? equipe : List.of();
    }

    /** Por que esta quest caiu (-1 se ninguém avisou nos últimos 10s). */
    public static byte motivo(String questKey) {
        Motivo m = MOTIVOS.get(questKey);
        // nanoTime is monotonic: 10_000_000_000 ns = 10 s. An entry older than that reads as -1.
        if (m == null || System.nanoTime() - m.em() > 10_000_000_000L) return -1;
        return m.motivo();
    }

    @SubscribeEvent
    public static void saiu(ClientPlayerNetworkEvent.LoggingOut e) {
        alvosMissao = ""; alvos = new int[0]; equipeMissao = ""; equipe = List.of();
        MOTIVOS.clear();
    }

    /** Simulação em jogo. */
    public static void injetar(MissoesS2C p) { receber(p); }
}
