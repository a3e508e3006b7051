/*
 * Turns a room's vanilla structure .nbt schematic into an arena model. A chain of early-return
 * checks on the room definition and file name comes first. The code then reads the NBT, upgrades
 * it, sanitises it with the staff rules, and builds a ModeloDados with size, markers and version
 * data. The model is validated like any arena and saved through ModelosRepositorio. Each outcome
 * is a readable string, and only a completed save returns one starting with "ok", which the
 * command uses as its success signal.
 */
package com.dragonminez.champions.salas.servidor;

import com.dragonminez.champions.arenas.comum.ArenasSaneamento;
import com.dragonminez.champions.arenas.comum.ArenasValidacao;
import com.dragonminez.champions.arenas.comum.ModeloDados;
import com.dragonminez.champions.arenas.servidor.ArenasConfig;
import com.dragonminez.champions.arenas.servidor.ModeloCarregado;
import com.dragonminez.champions.arenas.servidor.ModelosRepositorio;
import com.dragonminez.champions.salas.logica.PontosDeFabrica;
import com.dragonminez.champions.salas.logica.SalaDef;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.HolderGetter;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.level.block.Block;

/**
 * {@code /salas importar <sala>}: lê o {@code .nbt} de estrutura do schematic da sala, saneia-o
 * com as regras da staff e o salva como modelo de arena, com os marcadores da sala.
 */
final class SalasImportar {
    private SalasImportar() {}

    /** O resultado posto para a staff ler: começa com {@code ok} ou diz por que não. */
    static String importar(String salaId) {
        // An empty result covers both ids missing from salas.json and rooms that are switched off.
        var opcional = SalasConfig.get().sala(salaId);
        if (opcional.isEmpty()) {
            return "sala desconhecida ou desligada: " + salaId;
        }
        SalaDef sala = opcional.get();
        if (sala.mente()) {
            return "a sala " + salaId + " é da mente (não tem construção)";
        }
        if (sala.schematic.isBlank()) {
            return "a sala " + salaId + " não tem 'schematic' no salas.json";
        }
        // Only letters, digits, underscore, dot and hyphen are allowed, 1 to 64 characters, and
        // ".." is refused. For example, "sala.nbt" passes, while "../x.nbt" fails on both the
        // character set and the ".." check.
        if (!sala.schematic.matches("[A-Za-z0-9_.\\-]{1,64}") || sala.schematic.contains("..")) {
            return "nome de arquivo inválido: " + sala.schematic;
        }
        var arquivo = SalasConfig.schematics().resolve(sala.schematic);
        if (!Files.exists(arquivo)) {
            return "arquivo não encontrado: " + arquivo;
        }
        // This check comes after the existence check, so a missing .schem reports "not found"
        // first; an existing one gets the in-game workflow instead, with the model id it should be
        // saved under.
        if (sala.schematic.toLowerCase(Locale.ROOT).endsWith(".schem")) {
            return ".schem não é lido aqui: cole com o Champions Builder e salve com "
                    + "/arenas modelo novo/marcar/salvar (id " + sala.modeloOu(salaId) + ")";
        }

        CompoundTag nbt;
        try (var in = Files.newInputStream(arquivo)) {
            // Any failure while reading ends the import with a message saying the file must be the
            // gzipped vanilla structure .nbt.
            nbt = NbtIo.m_128939_(in);
        } catch (Exception erro) {
            return "estrutura ilegível (" + erro.getMessage()
                    + "): precisa ser o .nbt de estrutura do vanilla, em gzip";
        }
        // atualiza nomes antigos da estrutura para a versão atual
        try {
            // The upgraded tag replaces the one read, and everything after this works on it,
            // including the saved hash.
            nbt = ModeloCarregado.atualizar(nbt);
        } catch (RuntimeException erro) {
            return "a estrutura não atualizou para 1.20.1: " + erro.getMessage();
        }
        ListTag size = nbt.m_128437_("size", 3);
        // The three size entries are read later as x, y, z for modelo.tamanho, so any other count
        // stops the import.
        if (size.size() != 3) {
            return "estrutura sem 'size'";
        }

        // saneamento com as regras da staff; as posições com itens no NBT são marcadas
        ArenasSaneamento.Regras regras =
                ArenasSaneamento.Regras.staff(ArenasConfig.get().removerSempre);
        HolderGetter<Block> blocos = ModeloCarregado.blocos();
        ListTag paleta = nbt.m_128437_("palette", 10);
        // Builds one string list per palette index; sanear gets nomes::get so it can turn a
        // palette index into that list.
        List<List<String>> nomes = new ArrayList<>(paleta.size());
        for (int i = 0; i < paleta.size(); i++) {
            nomes.add(NbtUtils.m_247651_(blocos, paleta.m_128728_(i)).m_204343_()
                    .map(t -> t.f_203868_().toString()).toList());
        }
        // Positions whose block entity has any key from NBT_COM_ITENS are packed with
        // ArenasSaneamento.chave. A block that matches several keys is added again, but the set
        // keeps one entry.
        Set<Long> comItens = new HashSet<>();
        ListTag lista = nbt.m_128437_("blocks", 10);
        for (int i = 0; i < lista.size(); i++) {
            CompoundTag bloco = lista.m_128728_(i);
            if (bloco.m_128425_("nbt", 10)) {
                CompoundTag blockEntity = bloco.m_128469_("nbt");
                for (String chave : ArenasSaneamento.NBT_COM_ITENS) {
                    if (blockEntity.m_128441_(chave)) {
                        ListTag pos = bloco.m_128437_("pos", 3);
                        comItens.add(ArenasSaneamento.chave(pos.m_128763_(0), pos.m_128763_(1), pos.m_128763_(2)));
                    }
                }
            }
        }
        // The last argument answers, for an {x, y, z} array, whether that position was recorded
        // above as holding items.
        ArenasSaneamento.Saida saida = ArenasSaneamento.sanear(nbt, regras, nomes::get,
                posicao -> comItens.contains(ArenasSaneamento.chave(posicao[0], posicao[1], posicao[2])));
        // A structure that sanitising leaves with zero blocks is refused before any model is
        // built.
        if (saida.blocos() == 0) {
            return "a estrutura está vazia depois do saneamento";
        }

        // Author, type, status and the single "1v1" format are fixed for every imported model;
        // only the id, name and size come from the room and the NBT.
        ModeloDados modelo = new ModeloDados();
        modelo.id = sala.modeloOu(salaId);
        modelo.nome = sala.nome;
        modelo.autor = "dono";
        modelo.tipo = "oficial";
        modelo.status = "aprovado";
        modelo.tamanho = new int[] {size.m_128763_(0), size.m_128763_(1), size.m_128763_(2)};
        modelo.formatos = new ArrayList<>(List.of("1v1"));
        // os marcadores: os do salas.json, senão os de fábrica da sala
        var pontos = sala.pontos;
        String origem = "salas.json";
        // The factory points for the room are used only when salas.json has no points and the
        // factory set is non-empty; the origin label then switches to "de fábrica".
        if (pontos.isEmpty()) {
            Map<String, double[]> nativos = PontosDeFabrica.de(salaId);
            if (!nativos.isEmpty()) {
                pontos = nativos;
                origem = "de fábrica";
            }
        }
        // Each point array is read as x, y, z and two floats. Keys pass through sala.real before
        // grouping, so two keys that map to the same name share one list.
        for (var marcador : pontos.entrySet()) {
            double[] p = marcador.getValue();
            modelo.marcadores.computeIfAbsent(sala.real(marcador.getKey()),
                    k -> new ArrayList<>()).add(new ModeloDados.Ponto(p[0], p[1], p[2],
                    (float) p[3], (float) p[4]));
        }
        // sem entrada.b.1, usa uma cópia do ponto do chefe
        if (modelo.ponto("entrada.b.1") == null && modelo.ponto("chefe") != null) {
            // The copy keeps entrada.b.1 independent of the boss point.
            modelo.marcadores.put("entrada.b.1",
                    new java.util.ArrayList<>(List.of(modelo.ponto("chefe").copia())));
        }

        // a versão sobe sobre o modelo anterior de mesmo id
        ModeloDados anterior = ModelosRepositorio.dados(modelo.id);
        long agora = System.currentTimeMillis();
        // For example, a previous model at version 3 with maximum 5 gives version 4 with maximum
        // 5, and the original creation time is kept; with no previous model, both are 1.
        modelo.versao = anterior == null ? 1 : anterior.versao + 1;
        modelo.versaoMaxima = Math.max(modelo.versao, anterior == null ? 0 : anterior.versaoMaxima);
        modelo.criadoEm = anterior == null ? agora : anterior.criadoEm;
        modelo.atualizadoEm = agora;
        modelo.observacao = "importado de " + sala.schematic + " por /salas importar " + salaId
                + " (marcadores: " + origem + ")";
        // Normalisation runs before validation, so the validator sees the final field values.
        modelo.normalizar();

        // a mesma validação de qualquer arena
        var resultado = ArenasValidacao.validar(modelo,
                ArenasConfig.get().tamanhoMaxOficial(modelo.id), ArenasConfig.get().tamanhoMaxComunidade, List.of());
        // A failed validation lists each error key with its arguments and appends a hint about the
        // size limits in the arenas config.
        if (!resultado.ok()) {
            StringBuilder erros = new StringBuilder("o modelo não passou na validação das arenas:");
            for (var erro : resultado.erros()) {
                erros.append(' ').append(erro.chave()).append(erro.args());
            }
            return erros.append(" (tamanho maior que 96x64x96? suba tamanhoMaxOficial, ou o do "
                    + "modelo em tamanhoMaxPorModelo, em config/dragonminez/arenas/geral.json)")
                    .toString();
        }
        // The hash and block count are set only after validation passes, right before saving.
        modelo.hash = ModeloCarregado.hash(nbt);
        modelo.blocos = saida.blocos();
        ModelosRepositorio.salvar(modelo, nbt);
        // For example: "ok: modelo torre v2 (30x20x30, 5120 blocos, 3 marcadores salas.json,
        // removidos 12)".
        return "ok: modelo " + modelo.id + " v" + modelo.versao + " (" + modelo.tamX() + "x"
                + modelo.tamY() + "x" + modelo.tamZ() + ", " + saida.blocos() + " blocos, "
                + modelo.marcadores.size() + " marcadores " + origem + ", removidos "
                + saida.removidos() + ")";
    }
}
