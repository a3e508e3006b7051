/*
 * Supplies the fallback implementations that RealidadesModulos hands out when nothing is
 * registered. The room planner builds a three-room script from the engine's Random, and each room
 * wins by itself after duracaoSalaMs. The prototype catalog offers up to three random picks
 * filtered by lab level, the rule factory always returns RegraExecucao.NADA, and the content table
 * maps each reality id to its route, order, scenario, boss and rule. PROTOS and TABELA are filled
 * in static initializers and only read afterwards.
 */
package com.dragonminez.champions.realidades.servidor.api;

import com.dragonminez.champions.realidades.comum.Rota;
import com.dragonminez.champions.realidades.comum.TipoSala;
import com.dragonminez.champions.realidades.rede.RealidadesEscolhaS2C;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

/**
 * Implementações esboço das interfaces plugáveis, usadas enquanto nenhuma real é registrada
 * em {@link RealidadesModulos}.
 */
public final class Esbocos {
    /**
     * Only static members are exposed, so the class is never instantiated.
     */
    private Esbocos() {
    }

    // ==================== SALAS ====================

    /** Duração da sala esboço (ms). */
    public static volatile long duracaoSalaMs = 2000;

    /**
     * Planeja a abertura, uma sala do meio e o chefe (o nexo e os finais têm roteiro fixo)
     * e vence cada sala após {@link #duracaoSalaMs}.
     */
    public static final RealidadesSalas SALAS = new RealidadesSalas() {
        @Override
        public List<TipoSala> planejar(SubidaContexto c, String realidadeId, Random rng) {
            // These two returns come before any rng call, so planning nexo_negro or a final_
            // reality leaves the engine's Random untouched.
            if ("nexo_negro".equals(realidadeId))
                return List.of(TipoSala.CONFRONTO, TipoSala.ENCRUZILHADA, TipoSala.CHEFE);
            if (realidadeId != null && realidadeId.startsWith("final_")) return List.of(TipoSala.CHEFE);
            // Errantes, unknown ids and null all land here. nextBoolean is drawn before nextInt,
            // and swapping them changes the plan for a given seed; for example, true then 2 gives
            // CONFRONTO, COFRE, CHEFE.
            TipoSala abertura = rng.nextBoolean() ? TipoSala.CONFRONTO : TipoSala.CERCO;
            TipoSala[] do_meio = {TipoSala.CACADA, TipoSala.ENCRUZILHADA, TipoSala.COFRE, TipoSala.CERCO};
            return List.of(abertura, do_meio[rng.nextInt(do_meio.length)], TipoSala.CHEFE);
        }

        @Override
        public SalaExecucao iniciar(SubidaContexto c, TipoSala tipo, int i) {
            // The deadline is read from the run clock plus the current duracaoSalaMs, so changing
            // the duration later does not move rooms that have already started; at agoraMs 10000
            // it is 12000.
            return new SalaVazia(c.agoraMs() + duracaoSalaMs);
        }
    };

    /** Sala placeholder: vence sozinha no prazo; encerrada antes disso, falha. */
    public static final class SalaVazia implements SalaExecucao {
        private final long venceEm;
        private Estado estado = Estado.ANDANDO;

        public SalaVazia(long venceEm) {
            this.venceEm = venceEm;
        }

        @Override
        public void tique(long agora) {
            // Only ANDANDO can change, so a finished room keeps its outcome, and a tick exactly at
            // venceEm already counts as a win.
            if (estado == Estado.ANDANDO && agora >= venceEm) estado = Estado.VENCIDA;
        }

        @Override
        public Estado estado() {
            return estado;
        }

        @Override
        public void encerrar() {
            // A room that is closed before any tick past its deadline fails even if the deadline
            // has passed, while one already VENCIDA stays won.
            if (estado == Estado.ANDANDO) estado = Estado.FALHOU;
        }
    }

    // ==================== PROTÓTIPOS ====================

    /** id → nível (MK) do protótipo. */
    private static final Map<String, Integer> PROTOS = new LinkedHashMap<>();
    static {
        // Insertion order fixes the order of ids() and the draw pool; there are sixteen entries in
        // total (6 + 5 + 3 + 2).
        for (String id : new String[]{"luva_gravidade", "isca_holografica", "radar_nexo",
                "botas_propulsoras", "lanterna_aura", "leitor_rota"}) PROTOS.put(id, 1);
        for (String id : new String[]{"motor_maquina", "torreta_capsula", "coletor_ki",
                "gancho_retorno", "fixador_molecular"}) PROTOS.put(id, 2);
        for (String id : new String[]{"campo_estase", "sinalizador_bulma", "amortecedor_inercial"})
            PROTOS.put(id, 3);
        for (String id : new String[]{"maquina_tempo_portatil", "canhao_nexo"}) PROTOS.put(id, 4);
    }

    public static final RealidadesPrototipos PROTOTIPOS = new RealidadesPrototipos() {
        @Override
        public List<String> ids() {
            // The returned copy keeps callers from changing the catalog.
            return List.copyOf(PROTOS.keySet());
        }

        @Override
        public int nivel(String id) {
            // Ids that are not in the catalog get level 0, as the interface asks.
            return PROTOS.getOrDefault(id, 0);
        }

        @Override
        public List<RealidadesEscolhaS2C.Opcao> sortear(SubidaContexto c, UUID membro, int labNivel,
                                                        String realidadeId, Random rng) {
            // Qualifica pela exigência de laboratório, exclui os que o membro já tem e
            // oferece até 3, sorteados.
            List<String> pool = new ArrayList<>();
            // With labNivel 5, levels 1 and 2 qualify (11 ids), but level 3 does not, because it
            // needs lab 6.
            for (var e : PROTOS.entrySet())
                if (labNivel >= labParaNivel(e.getValue())) pool.add(e.getKey());
            // Removal is by id, so ids the member owns that are already outside the pool are
            // ignored.
            for (String[] ja : c.prototiposDe(membro)) pool.remove(ja[0]);
            List<RealidadesEscolhaS2C.Opcao> out = new ArrayList<>();
            // Each draw removes its pick, so offers never repeat; fewer than three remain when the
            // pool is small, and an empty pool gives an empty list.
            while (out.size() < 3 && !pool.isEmpty()) {
                int i = rng.nextInt(pool.size());
                String id = pool.remove(i);
                // The id came from PROTOS, so the unboxing never sees null.
                int ex = PROTOS.get(id);
                // Nível 4 vai com MK 0; os demais usam o MK do membro, no mínimo 1.
                out.add(new RealidadesEscolhaS2C.Opcao(id, ex,
                        ex == 4 ? 0 : Math.max(1, c.mk(membro, id)), false));
            }
            return out;
        }

        @Override
        public void aplicar(SubidaContexto c, UUID membro, String protoId, int nivel) {
        }

        @Override
        public void limpar(SubidaContexto c) {
        }
    };

    /** Nível de laboratório exigido por um protótipo do nível dado. */
    public static int labParaNivel(int nivel) {
        // Maps levels 1, 2 and 3 to labs 1, 2 and 6; any other value, including 0 or 4, needs lab
        // 10.
        return switch (nivel) {
            case 1 -> 1;
            case 2 -> 2;
            case 3 -> 6;
            default -> 10;
        };
    }

    // ==================== REGRAS ====================

    /** Regras esboço: nenhuma regra liga. */
    public static final RealidadesRegras REGRAS = (c, id) -> RegraExecucao.NADA;

    // ==================== CONTEÚDO ====================

    /** id da realidade → {rota, ordem, cenário, chefe, regra}. */
    private static final Map<String, String[]> TABELA = new LinkedHashMap<>();
    /**
     * The column order is rota, ordem, cenário, chefe, regra, and the readers below index by that
     * order; a repeated id replaces the earlier row.
     */
    private static void r(String id, String rota, String ord, String cenario, String chefe,
                          String regra) {
        TABELA.put(id, new String[]{rota, ord, cenario, chefe, regra});
    }
    static {
        // ---- MÁQUINA ----
        r("red_ribbon", "maquina", "1", "cidade_fabrica", "dv_general_red", "linha_montagem");
        r("big_gete", "maquina", "2", "entranhas_gete", "dv_nucleo_cooler", "regeneracao_metalica");
        r("androides", "maquina", "3", "oeste_ruinas", "dv_17_18", "sede_ki");
        r("colmeia_cell", "maquina", "4", "colmeia", "dv_cell_super", "multiplicacao_celular");
        r("final_maquina", "maquina", "5", "maquina_roubada", "dv_cell_ladrao", "salto_tempo");
        // ---- MAGIA ----
        r("rei_piccolo", "magia", "1", "capital_conquistada", "dv_rei_piccolo", "lei_rei");
        r("zona_mortal", "magia", "2", "vale_nevoa", "dv_garlic", "buraco_zona_mortal");
        r("hirudegarn", "magia", "3", "templo_chamas", "dv_hirudegarn", "despertar_tita");
        r("babidi", "magia", "4", "cidade_goma", "dv_dabura", "feitico_babidi");
        r("final_magia", "magia", "5", "dentro_boo", "dv_boo", "absorvidos");
        // ---- PODER ----
        r("planeta_vegeta", "poder", "1", "lua_conquista", "dv_vegeta_oozaru", "gravidade_x10");
        r("imperio_freeza", "poder", "2", "cupulas_imperio", "dv_ginyu", "alarme_rastreador");
        r("broly", "poder", "3", "planeta_pedacos", "dv_broly", "ki_transbordante");
        r("dragoes_malignos", "poder", "4", "terra_envenenada", "dv_omega", "esferas_corrompidas");
        r("final_poder", "poder", "5", "sistema_apagado", "dv_bills", "apagamento");
        // ---- VERDADEIRO ----
        r("nexo_negro", "verdadeiro", "5", "lab_realidade9", "dv_anomalia", "tres_faces");
        // ---- ERRANTES (sem tronco) ----
        r("errante_slug", "", "0", "planicie_nave", "dv_slug", "terra_sem_sol");
        r("errante_bojack", "", "0", "ringue_mar", "dv_bojack", "fora_ringue");
        r("errante_gomah", "", "0", "sala_gigante", "dv_gomah", "miniatura");
    }

    public static final RealidadesConteudo CONTEUDO = new RealidadesConteudo() {
        @Override
        public List<String> realidades(Rota rota) {
            List<String> out = new ArrayList<>();
            // Scanning once per order value from 1 to 4 sorts the result by order whatever the
            // insertion order is, and leaves out order-5 rows; for chave "magia" this gives
            // rei_piccolo, zona_mortal, hirudegarn, babidi.
            for (int ord = 1; ord <= 4; ord++)
                for (var e : TABELA.entrySet())
                    if (e.getValue()[0].equals(rota.chave())
                            && e.getValue()[1].equals(Integer.toString(ord)))
                        out.add(e.getKey());
            return List.copyOf(out);
        }

        @Override
        public String finalDe(Rota rota) {
            // Returns the first order-5 row of the route, so "verdadeiro" yields nexo_negro; a
            // route with no such row gives "".
            for (var e : TABELA.entrySet())
                if (e.getValue()[0].equals(rota.chave()) && e.getValue()[1].equals("5"))
                    return e.getKey();
            return "";
        }

        @Override
        public List<String> errantes() {
            // This list is fixed and is not derived from TABELA.
            return List.of("errante_slug", "errante_bojack", "errante_gomah");
        }

        @Override
        public String regra(String id) {
            // A null or unknown id finds no row and gives "", and the same holds in cenario and
            // chefe.
            String[] l = TABELA.get(id);
            return l == null ? "" : l[4];
        }

        @Override
        public String cenario(String id) {
            String[] l = TABELA.get(id);
            return l == null ? "" : l[2];
        }

        @Override
        public String chefe(String id) {
            String[] l = TABELA.get(id);
            return l == null ? "" : l[3];
        }

        @Override
        public boolean existe(String id) {
            // The null check gives false for a null id before the lookup.
            return id != null && TABELA.containsKey(id);
        }
    };
}
