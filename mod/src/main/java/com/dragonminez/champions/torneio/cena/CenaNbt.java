/*
 * Holds the shared key names, side colours and small read and write helpers for the scene's NBT
 * tags. Vectors are stored as a three-element double list and UUID sets as a list. Each reader
 * returns a neutral value (null, an empty list or "") instead of throwing when a key is missing or
 * has the wrong type.
 */
package com.dragonminez.champions.torneio.cena;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;

public final class CenaNbt {

    public static final int VERSAO = 1;

    private CenaNbt() {
    }

    public static final int COR_A = -1473444;
    public static final int COR_B = -7024670;
    public static final int[] CORES_FFA = {-7156824, -4807453, -1325720, -1734016, -7809604, -4022041};

    /**
     * Side 2 gets COR_B, sides 3 and up cycle through the six FFA colours (side 9 wraps to index
     * 0), and any other value, 0 and negatives included, gets COR_A.
     */
    public static int corDoLado(int lado) {
        if (lado == 2) return COR_B;
        if (lado >= 3) return CORES_FFA[(lado - 3) % CORES_FFA.length];
        return COR_A;
    }

    public static final String V = "v";

    public static final String TORNEIO = "torneio";
    public static final String RODADA = "rodada";
    public static final String ROUND = "round";
    public static final String MELHOR_DE = "melhorDe";
    public static final String VERSUS = "versus";
    public static final String LUTAR = "lutarMs";
    public static final String ABERTO = "abertoMs";
    public static final String PASSO = "passo";
    public static final String ENCONTRO = "encontro";
    public static final String CAMERA = "camera";

    public static final String LADOS = "lados";

    public static final String LADO = "lado";
    public static final String COR = "cor";
    public static final String NOME = "nome";
    public static final String JOGADORES = "jog";

    public static final String UUID_ = "u";
    public static final String ID = "id";
    public static final String RACA = "raca";
    public static final String FORMA = "forma";
    public static final String PILHA = "pilha";
    public static final String PODER = "poder";
    public static final String TITULO = "titulo";

    public static final String AURA = "aura";

    public static final String MARCA = "marca";
    public static final String YAW = "yaw";
    public static final String INICIO = "inicio";
    public static final String APARENCIA = "apar";

    public static final String LUTADORES = "lutadores";
    public static final String PEDIDOS = "pedidos";
    public static final String TOTAL = "total";
    public static final String PULOU = "pulou";

    public static final String MOTIVO = "motivo";
    public static final String VENCEDOR = "vencedor";
    public static final String A = "a";
    public static final String B = "b";
    public static final String NOME_TORNEIO = "nomeTorneio";
    public static final String CAMPEAO = "campeao";

    public static final String DIMENSAO = "dim";

    public static final String PODIO = "podio";
    public static final String COLOCACAO = "colocacao";

    public static final String POS = "pos";

    public static final String FIM = "fimMs";

    public static void vec(CompoundTag tag, String chave, double x, double y, double z) {
        ListTag lista = new ListTag();
        // Written in x, y, z order, which the reader's indices 0, 1, 2 rely on.
        lista.add(DoubleTag.m_128500_(x));
        lista.add(DoubleTag.m_128500_(y));
        lista.add(DoubleTag.m_128500_(z));
        tag.m_128365_(chave, lista);
    }

    public static double[] vec(CompoundTag tag, String chave) {
        // 9 = list tag, 6 = double tag
        if (tag == null || !tag.m_128425_(chave, 9)) return null;
        ListTag lista = tag.m_128437_(chave, 6);
        // A list shorter than three gives null, and extra entries are ignored.
        if (lista.size() < 3) return null;
        double[] v = {lista.m_128772_(0), lista.m_128772_(1), lista.m_128772_(2)};
        // One NaN or infinite component rejects the whole vector.
        for (double d : v) if (!Double.isFinite(d)) return null;
        return v;
    }

    public static void uuids(CompoundTag tag, String chave, Collection<UUID> us) {
        ListTag lista = new ListTag();
        // A null collection still writes an empty list, and null entries are skipped.
        if (us != null) for (UUID u : us) if (u != null) lista.add(NbtUtils.m_129226_(u));
        tag.m_128365_(chave, lista);
    }

    public static List<UUID> uuids(CompoundTag tag, String chave) {
        List<UUID> out = new ArrayList<>();
        // 9 = list tag, 11 = int array tag (UUID form)
        if (tag == null || !tag.m_128425_(chave, 9)) return out;
        ListTag lista = tag.m_128437_(chave, 11);
        // Reads at most 64 entries, bounding work on an oversized list.
        for (int i = 0; i < lista.size() && i < 64; i++) {
            try {
                // Malformed entries are dropped, so the result can be shorter than the stored
                // list.
                out.add(NbtUtils.m_129233_(lista.get(i)));
            } catch (IllegalArgumentException ignorado) {
            }
        }
        return out;
    }

    public static UUID uuid(CompoundTag tag, String chave) {
        // Returns null when the UUID key is absent.
        return tag != null && tag.m_128403_(chave) ? tag.m_128342_(chave) : null;
    }

    public static String texto(CompoundTag tag, String chave) {
        // 8 = string tag
        return tag != null && tag.m_128425_(chave, 8) ? tag.m_128461_(chave) : "";
    }
}
