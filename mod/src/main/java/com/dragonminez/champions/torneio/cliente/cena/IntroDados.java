package com.dragonminez.champions.torneio.cliente.cena;

import com.dragonminez.champions.torneio.cena.CenaNbt;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/**
 * Dados da introdução lidos de NBT: lados, jogadores de cada lado e pontos de encontro e câmera.
 */
public record IntroDados(
        int torneioId,
        String rodada,
        int round,
        int melhorDe,
        boolean versus,
        long lutarMs,
        double[] encontro,
        double[] camera,
        List<Lado> lados
) {
    /**
     * One fighter. aura is a 24-bit colour, or -1 when absent. inicio equals marca when no start
     * was stored, and aparencia may be null.
     */
    public record Ficha(UUID uuid, int id, String nome, String raca, String forma, String pilha,
                        String poder, String titulo, int aura, double[] marca, float yaw, double[] inicio, CompoundTag aparencia) {
    }

    public record Lado(int lado, int cor, String nome, List<Ficha> jogadores) {
    }

    public static IntroDados ler(CompoundTag t) {
        List<Lado> lados = new ArrayList<>();
        ListTag ls = t.m_128437_("lados", 10);
        // At most 8 sides are read and extra entries are ignored. A side without its own number
        // takes its 1-based position, so the third entry becomes side 3.
        for (int k = 0; k < ls.size() && k < 8; k++) {
            CompoundTag lt = ls.m_128728_(k);
            int lado = lt.m_128441_("lado") ? (int) lt.m_128445_("lado") : k + 1;
            List<Ficha> js = new ArrayList<>();
            ListTag jl = lt.m_128437_("jog", 10);
            // At most 8 fighters are read per side. An entry whose UUID comes back null is skipped
            // rather than failing the whole read.
            for (int i = 0; i < jl.size() && i < 8; i++) {
                CompoundTag j = jl.m_128728_(i);
                UUID u = CenaNbt.uuid(j, "u");
                if (u == null) continue;
                double[] marca = CenaNbt.vec(j, "marca");
                double[] inicio = CenaNbt.vec(j, "inicio");
                js.add(new Ficha(u, j.m_128451_("id"), CenaNbt.texto(j, "nome"),
                        CenaNbt.texto(j, "raca"), CenaNbt.texto(j, "forma"), CenaNbt.texto(j, "pilha"), CenaNbt.texto(j, "poder"),
                        CenaNbt.texto(j, "titulo"),
                        j.m_128441_("aura") ? j.m_128451_("aura") & 0xFFFFFF : -1,
                        marca, j.m_128457_("yaw"), inicio != null ? inicio : marca,
                        j.m_128425_("apar", 10) ? j.m_128469_("apar") : null));
            }
            // Colour falls back to CenaNbt.corDoLado of the side number. List.copyOf makes the
            // stored lists unmodifiable.
            int cor = lt.m_128441_("cor") ? lt.m_128451_("cor") : CenaNbt.corDoLado(lado);
            lados.add(new Lado(lado, cor, CenaNbt.texto(lt, "nome"), List.copyOf(js)));
        }
        // round and melhorDe are raised to at least 1, so a missing or zero value reads as 1.
        return new IntroDados(t.m_128451_("torneio"), CenaNbt.texto(t, "rodada"),
                Math.max(1, t.m_128451_("round")), Math.max(1, t.m_128451_("melhorDe")),
                t.m_128471_("versus"), t.m_128454_("lutarMs"), CenaNbt.vec(t, "encontro"),
                CenaNbt.vec(t, "camera"), List.copyOf(lados));
    }

    public List<Ficha> todos() {
        List<Ficha> out = new ArrayList<>();
        for (Lado l : lados) out.addAll(l.jogadores());
        return out;
    }

    public int[] ladosDosAtores() {
        List<Integer> out = new ArrayList<>();
        for (Lado l : lados) for (int i = 0; i < l.jogadores().size(); i++) out.add(l.lado());
        return out.stream().mapToInt(Integer::intValue).toArray();
    }

    public boolean lutador(UUID u) {
        if (u == null) return false;
        for (Lado l : lados) for (Ficha f : l.jogadores()) if (u.equals(f.uuid())) return true;
        return false;
    }

    /**
     * Returns 0 for null or an unknown UUID. The first side listing the UUID wins.
     */
    public int ladoDe(UUID u) {
        if (u == null) return 0;
        for (Lado l : lados) for (Ficha f : l.jogadores()) if (u.equals(f.uuid())) return l.lado();
        return 0;
    }

    /**
     * Returns null when no side has number n. If two sides share a number, the earlier one is
     * returned.
     */
    public Lado lado(int n) {
        for (Lado l : lados) if (l.lado() == n) return l;
        return null;
    }
}
