package com.dragonminez.champions.sagasuper.npcs;

import com.dragonminez.champions.sagasuper.navio.NavioMarcadores;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.server.MinecraftServer;

/**
 * Onde os NPCs do NAVIO entram no lugar Terra.
 *
 * Um NPC instalado é identificado pela CHAVE. Reposicionar o navio MOVE cada
 * um de quem já está; só quem veio agora entra novo, e quem não está na lista
 * do navio continua como estava.
 */
public final class NavioNpcs {

    private NavioNpcs() {}

    public record Montagem(NpcsSagaConfig.LugarInstalado lugar, int movidos, int novos, int mantidos) {}

    /**
     * Monta o lugar do navio a partir do que já havia.
     *
     * @param antigo o lugar Terra como instalado, ou {@code null} se ainda não há
     * @param dimensao dimensão do navio
     * @param origem a origem do navio
     * @param ids as chaves dos NPCs, na ordem em que entram
     * @param posicoes posição local (x, y, z, yaw) de cada chave, ou {@code null} se não tem
     */
    public static Montagem montar(
            NpcsSagaConfig.LugarInstalado antigo,
            String dimensao,
            double[] origem,
            List<String> ids,
            Function<String, double[]> posicoes,
            String instaladoPor,
            long instaladoEm) {

        Map<String, NpcsSagaConfig.NpcInstalado> porChave = new LinkedHashMap<>();
        if (antigo != null && antigo.npcs != null) {
            for (NpcsSagaConfig.NpcInstalado x : antigo.npcs) {
                // Entries without a chave are dropped; with two entries for one chave only the
                // last is kept.
                if (x != null && x.chave != null) porChave.put(x.chave, x);
            }
        }

        NpcsSagaConfig.LugarInstalado lugar = new NpcsSagaConfig.LugarInstalado();
        lugar.dimensao = dimensao;
        NavioMarcadores.Ponto a = NavioMarcadores.CHEFE;
        // The anchor sits on the CHEFE marker, offset from the ship origin.
        lugar.ancora = new double[]{origem[0] + a.x(), origem[1] + a.y(), origem[2] + a.z()};
        lugar.modo = "navio_princesa_bulma";
        lugar.instaladoPor = instaladoPor == null ? "" : instaladoPor;
        lugar.instaladoEm = instaladoEm;

        int movidos = 0;
        int novos = 0;
        int mantidos = 0;
        List<String> usados = new ArrayList<>();
        for (String id : ids) {
            double[] local = posicoes.apply(id);
            // An id without a position is not placed; if it was already installed, the loop below
            // keeps it untouched.
            if (local == null) continue;

            NpcsSagaConfig.NpcInstalado anterior = porChave.get(id);
            NpcsSagaConfig.NpcInstalado n = new NpcsSagaConfig.NpcInstalado();
            if (anterior != null) {
                // Já instalado: mantém a ficha, só a posição muda.
                n.id = anterior.id;
                n.chave = anterior.chave;
                n.entidade = anterior.entidade;
                n.npcId = anterior.npcId;
                n.modelo = anterior.modelo;
                n.textura = anterior.textura;
                movidos++;
            } else {
                // Novo: a ficha vem da tabela, com o id de placement da Terra.
                NpcsSagaTabela.Spec ficha = NpcsSagaTabela.spec(id);
                n.id = NpcsSagaTabela.idPlacement(NpcsSagaTabela.Lugar.TERRA, ficha.chave());
                n.chave = ficha.chave();
                n.entidade = ficha.entidade();
                n.npcId = ficha.npcId();
                n.modelo = ficha.modelo();
                n.textura = ficha.textura();
                novos++;
            }
            // Positions are rounded to two decimals: origin 100.5 plus local 2.333 gives 102.83.
            n.x = arredondar(origem[0] + local[0]);
            n.y = arredondar(origem[1] + local[1]);
            n.z = arredondar(origem[2] + local[2]);
            // Without a fourth value the yaw is 0.
            n.yaw = local.length >= 4 ? (float) local[3] : 0f;
            lugar.npcs.add(n);
            usados.add(id);
        }

        // Quem já estava instalado e não entrou no navio continua no lugar.
        for (NpcsSagaConfig.NpcInstalado x : porChave.values()) {
            if (!usados.contains(x.chave)) {
                lugar.npcs.add(x);
                mantidos++;
            }
        }
        return new Montagem(lugar, movidos, novos, mantidos);
    }

    private static double arredondar(double v) {
        return Math.round(v * 100d) / 100d;
    }

    /**
     * Grava o lugar Terra montado e reaplica os NPCs no mundo.
     *
     * @param ids as chaves dos NPCs
     * @param posicoes local (x, y, z, yaw) de cada uma ou {@code null} se não tem
     */
    public static Montagem instalar(
            MinecraftServer server,
            String dimensao,
            double[] origem,
            List<String> ids,
            Function<String, double[]> posicoes,
            String instaladoPor) throws IOException {

        NpcsSagaConfig cfg = NpcsSagaConfig.copia(NpcsSagaConfig.get());
        Montagem montagem = montar(
                cfg.lugares.get(NpcsSagaTabela.Lugar.TERRA.id),
                dimensao, origem, ids, posicoes, instaladoPor,
                System.currentTimeMillis());
        cfg.lugares.put(NpcsSagaTabela.Lugar.TERRA.id, montagem.lugar());
        NpcsSagaConfig.gravar(cfg);
        // Without a server the config is only written.
        if (server != null) NpcsSagaServico.aplicarNoMundo(server);
        return montagem;
    }

    /**
     * As chaves cujos NPCs do lugar Terra NÃO estão onde o navio os pôs
     * (ou que nem estão instalados).
     */
    public static List<String> foraDoLugar(
            NpcsSagaConfig cfg,
            String dimensao,
            double[] origem,
            List<String> ids,
            Function<String, double[]> posicoes) {

        List<String> fora = new ArrayList<>();
        // With no config or ativo false, every id that has a position is reported.
        NpcsSagaConfig.LugarInstalado lugar = cfg == null || !cfg.ativo
                ? null : cfg.lugares.get(NpcsSagaTabela.Lugar.TERRA.id);
        for (String id : ids) {
            double[] local = posicoes.apply(id);
            if (local == null) continue;
            boolean onde = false;
            // A Terra place in another dimension counts as out of place for every id.
            if (lugar != null && lugar.npcs != null && dimensao.equals(lugar.dimensao)) {
                for (NpcsSagaConfig.NpcInstalado npc : lugar.npcs) {
                    // Only the first installed entry with this chave is measured.
                    if (npc == null || !id.equals(npc.chave)) continue;
                    double px = origem[0] + local[0];
                    double py = origem[1] + local[1];
                    double pz = origem[2] + local[2];
                    double dx = npc.x - px, dy = npc.y - py, dz = npc.z - pz;
                    // Tolerância de 0,6 bloco (0,36 ao quadrado).
                    onde = dx * dx + dy * dy + dz * dz <= 0.36;
                    break;
                }
            }
            if (!onde) fora.add(id);
        }
        return fora;
    }
}
