package com.dragonminez.champions.arenas.servidor.edicao;

import com.dragonminez.champions.arenas.comum.ArenasIds;
import com.dragonminez.champions.arenas.comum.ArenasNomes;
import com.dragonminez.champions.arenas.comum.Caixa;
import com.dragonminez.champions.arenas.comum.ModeloDados;
import com.dragonminez.champions.arenas.comum.Transformacao;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A arena que está sendo montada: cantos, zonas de piso, limites e marcadores em COORDENADA DE MUNDO.
 * Persistido em JSON; na gravação é rebaixado a {@link ModeloDados} via {@link #paraModelo(String)}.
 * A conversão p/ relativo acontece só em {@link #paraModelo}.
 */
public final class Rascunho {

    /** Formato deste JSON do rascunho. */
    public int formato = 1;

    /** UUID do dono. */
    public String dono = "";
    public String donoNome = "";

    /** ID do modelo; pode ficar vazio. */
    public String id = "";
    public String nome = "";

    /** Um de {@link ArenasIds#TIPOS}; rascunho de jogador força "comunidade". */
    public String tipo = "oficial";

    /** Dimensão de referência (id). */
    public String dim = "minecraft:overworld";

    /** Cantos [x,y,z] da seleção principal em mundo. {@code null} = não definido. */
    public int[] canto1;
    public int[] canto2;
    /** Cantos da sub-seleção do piso, ou {@code null}. */
    public int[] pisoCanto1;
    public int[] pisoCanto2;
    /** Zonas de piso. Cada uma vira um {@code piso[]} no modelo. */
    public List<int[]> piso = new ArrayList<>();
    /** Cantos da caixa de limites, ou {@code null}. */
    public int[] limitesCanto1;
    public int[] limitesCanto2;

    /** Marcadores em MUNDO, por chave. */
    public Map<String, List<ModeloDados.Ponto>> marcadores = new LinkedHashMap<>();

    /** Formatos suportados, ex.: ["1v1"]. */
    public List<String> formatos = new ArrayList<>(List.of("1v1"));
    public String editando = "";
    public long criadoEm;

    /** {@code true} quando montado por um jogador: força comunidade. */
    public boolean jogador;

    /** Caixa da seleção principal a partir dos dois cantos, ou {@code null} se incompleta. */
    public Caixa caixa() {
        // Each corner must have exactly three coordinates. A short or long array from a partial
        // JSON gives null instead of an exception.
        if (canto1 == null || canto2 == null || canto1.length != 3 || canto2.length != 3) return null;
        return Caixa.entre(canto1, canto2);
    }

    /**
     * Bounds box from its two corners, or null when either corner is missing or does not have
     * three coordinates.
     */
    public Caixa limites() {
        if (limitesCanto1 == null || limitesCanto2 == null
                || limitesCanto1.length != 3 || limitesCanto2.length != 3) return null;
        return Caixa.entre(limitesCanto1, limitesCanto2);
    }

    /** Zonas de piso como {@link Caixa}, ignorando as inválidas. */
    public List<Caixa> caixasPiso() {
        List<Caixa> l = new ArrayList<>();
        if (piso != null) {
            for (int[] p : piso) {
                Caixa c = Caixa.deArray(p);
                // Zones that deArray rejects are skipped without notice, so the box list can be
                // shorter than piso.
                if (c != null) l.add(c);
            }
        }
        return l;
    }

    /** Defesa contra campos nulos vindos de um JSON antigo/parcial. */
    public Rascunho normalizar() {
        if (piso == null) piso = new ArrayList<>();
        if (marcadores == null) marcadores = new LinkedHashMap<>();
        if (formatos == null) formatos = new ArrayList<>();
        // The tipo check runs before the jogador override. A player draft therefore always ends up
        // as "comunidade", whatever tipo its JSON holds.
        if (tipo == null || !ArenasIds.TIPOS.contains(tipo)) tipo = "oficial";
        if (jogador) tipo = "comunidade";
        if (editando == null) editando = "";
        if (nome == null) nome = "";
        if (id == null) id = "";
        // The field is reassigned to whatever ordenar returns, so a map reference taken before
        // normalizar may no longer be the one in use.
        marcadores = ArenasNomes.ordenar(marcadores);
        return this;
    }

    /**
     * Rebaixa o rascunho (mundo) ao {@link ModeloDados} (relativo) tendo o canto mínimo da seleção
     * principal como origem. Exige a seleção principal definida; os demais campos são opcionais.
     */
    public ModeloDados paraModelo(String idModelo) {
        Caixa caixa = caixa();
        // Without a complete main selection there is no origin, so the method returns null instead
        // of a model. Callers must handle null.
        if (caixa == null) return null;
        // The origin is the minimum corner of the main selection, and every relative coordinate in
        // the model is measured from it. For example, corners (10,64,-5) and (4,70,3) give the
        // origin (4,64,-5).
        Transformacao.Origem origem = new Transformacao.Origem(caixa.minX(), caixa.minY(), caixa.minZ());

        ModeloDados m = new ModeloDados();
        m.id = idModelo == null ? "" : idModelo;
        m.nome = nome == null ? "" : nome;
        m.tipo = tipo;
        m.tamanho = new int[]{caixa.tamX(), caixa.tamY(), caixa.tamZ()};
        // Copied, so the model does not share the draft's list. A null list becomes an empty one.
        m.formatos = new ArrayList<>(formatos == null ? List.of() : formatos);

        Caixa lim = limites();
        m.limites = lim == null ? null : Transformacao.paraRelativo(origem, lim).paraArray();

        for (Caixa pc : caixasPiso()) {
            m.piso.add(Transformacao.paraRelativo(origem, pc).paraArray());
        }

        if (marcadores != null) {
            for (var e : marcadores.entrySet()) {
                List<ModeloDados.Ponto> l = new ArrayList<>();
                // A null point list keeps its key with an empty list, and null points are dropped.
                if (e.getValue() != null) {
                    for (ModeloDados.Ponto p : e.getValue()) {
                        if (p != null) l.add(Transformacao.paraRelativo(origem, p));
                    }
                }
                m.marcadores.put(e.getKey(), l);
            }
        }
        // Records the dimension and the absolute origin that the relative conversion used.
        m.origemMundo = new ModeloDados.Origem(dim, caixa.minX(), caixa.minY(), caixa.minZ());
        return m.normalizar();
    }
}
