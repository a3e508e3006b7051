/*
 * Turns the draft's marked box into a saved arena model. capturar checks the id, dimension, size,
 * world height and loaded chunks, then copies the box into an in-memory structure template. It
 * sanitizes that template and probes each entrance marker. It then validates the result and
 * returns a Captura holding the metadata and NBT. salvar runs capturar and stamps version,
 * timestamps, status and authorship from any previous model before writing both to the repository,
 * so nothing is stored unless capture succeeded.
 */
package com.dragonminez.champions.arenas.servidor.edicao;

import com.dragonminez.champions.arenas.comum.ArenasNomes;
import com.dragonminez.champions.arenas.comum.ArenasSaneamento;
import com.dragonminez.champions.arenas.comum.ArenasValidacao;
import com.dragonminez.champions.arenas.comum.Caixa;
import com.dragonminez.champions.arenas.comum.ModeloDados;
import com.dragonminez.champions.arenas.comum.Transformacao;
import com.dragonminez.champions.arenas.servidor.ArenasCenario;
import com.dragonminez.champions.arenas.servidor.ArenasComunidadeConfig;
import com.dragonminez.champions.arenas.servidor.ArenasConfig;
import com.dragonminez.champions.arenas.servidor.ModeloCarregado;
import com.dragonminez.champions.arenas.servidor.ModelosRepositorio;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Clearable;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.capabilities.ForgeCapabilities;

/**
 * Captura de modelo: lê a caixa do rascunho no mundo, monta o {@code StructureTemplate}, saneia
 * (via {@link ArenasSaneamento}) e valida um modelo em memória — {@link #capturar} — e, a partir
 * dele, grava — {@link #salvar}.
 */
public final class CapturaModelo {
    private CapturaModelo() {}

    /** Resultado de salvar: o modelo gravado + avisos, ou a lista de erros pra mostrar. */
    public record Resultado(boolean ok, List<ArenasValidacao.Mensagem> erros,
        List<ArenasValidacao.Mensagem> avisos, ModeloDados salvo,
        int blocos, Map<String, Integer> removidos, int conteineres) {}

    /** Resultado da captura sem gravar. */
    public record Captura(boolean ok, List<ArenasValidacao.Mensagem> erros,
        List<ArenasValidacao.Mensagem> avisos, ModeloDados meta, CompoundTag nbt, int blocos,
        Map<String, Integer> removidos, int conteineres) {
        /**
         * Every failure built here carries exactly one error, no metadata or NBT, and zero counts,
         * so callers must check ok() before reading meta() or nbt().
         */
        static Captura falha(String sufixo, Object... args) {
            return new Captura(false, List.of(ArenasValidacao.Mensagem.de(sufixo, args)),
                List.of(), null, null, 0, Map.of(), 0);
        }
    }

    /** Captura + grava no repositório; {@code comoRascunho} grava com status de rascunho. */
    public static Resultado salvar(ServerPlayer player, Rascunho rascunho, boolean comoRascunho) {
        // When editing, the previous model is looked up by the edited id, but the capture below
        // always uses rascunho.id, so version and creation time come from the edited model even if
        // the id differs.
        ModeloDados antigo = rascunho.editando.isBlank()
            ? ModelosRepositorio.dados(rascunho.id) : ModelosRepositorio.dados(rascunho.editando);
        // Passing false means community clauses apply only if the draft's own type is community.
        Captura captura = capturar(player, rascunho, rascunho.id, antigo, false);
        // A failed capture returns its errors, warnings and counts unchanged, and nothing is
        // written.
        if (!captura.ok()) return new Resultado(false, captura.erros(), captura.avisos(),
            null, captura.blocos(), captura.removidos(), captura.conteineres());

        ModeloDados meta = captura.meta();
        long agora = System.currentTimeMillis();
        // The version is one past the previous model's, so a model at version 3 is saved as 4, and
        // a new one starts at 1.
        meta.versao = antigo == null ? 1 : antigo.versao + 1;
        meta.criadoEm = antigo == null ? agora : antigo.criadoEm;
        meta.atualizadoEm = agora;
        // Status starts as draft or the repository's initial status for the type, then the
        // community rule below may replace it.
        meta.status = comoRascunho ? "rascunho" : ModelosRepositorio.statusInicial(meta.tipo, false);
        boolean comunidade = "comunidade".equals(meta.tipo);
        // Comunidade que já saiu de rascunho: regravar sem ser como rascunho mantém o status anterior.
        if (antigo != null && !comoRascunho && comunidade && !"rascunho".equals(antigo.status))
            meta.status = antigo.status;
        // Community submission and decision fields are carried over so a recapture does not lose
        // its review history.
        if (antigo != null && comunidade) {
            meta.enviadoEm = antigo.enviadoEm;
            meta.decididoEm = antigo.decididoEm;
            meta.decididoPor = antigo.decididoPor;
        }
        meta.observacao = ""; // regravar limpa a observação anterior
        ArenasCenario.manterNaRecaptura(antigo, meta);
        // The sanitized NBT from the capture is what gets stored, matching the hash set in
        // capturar.
        ModelosRepositorio.salvar(meta, captura.nbt());
        return new Resultado(true, List.of(), captura.avisos(), meta,
            captura.blocos(), captura.removidos(), captura.conteineres());
    }

    /**
     * Pipeline de captura — ler, sanear e validar, sem gravar.
     *
     * @param comunidade true força as cláusulas da comunidade (vale também pro rascunho de tipo comunidade)
     */
    public static Captura capturar(ServerPlayer player, Rascunho rascunho, String id,
        ModeloDados antigo, boolean comunidade) {
        ArenasConfig.Geral cfg = ArenasConfig.get();
        ArenasComunidadeConfig ccfg = ArenasComunidadeConfig.get();
        // The id is checked before anything reads the world, so an invalid id fails without
        // touching the level.
        if (!ArenasNomes.idValido(id)) return Captura.falha("id", id);

        Caixa caixa = rascunho.caixa();
        if (caixa == null) return Captura.falha("sem_cantos");
        // The player must be in the same dimension the draft was marked in, since the box
        // coordinates only make sense there.
        if (!player.m_9236_().m_46472_().m_135782_().toString().equals(rascunho.dim)) {
            return Captura.falha("outra_dimensao", rascunho.dim);
        }

        ServerLevel level = player.m_284548_();

        // Tamanho máximo: comunidade tem teto próprio.
        boolean clausulaComunidade = comunidade || "comunidade".equals(rascunho.tipo);
        // max holds the X, Y, Z limits; for example a 40×20×40 box against limits 32×32×32 fails
        // because 40 > 32.
        int[] max = clausulaComunidade ? cfg.tamanhoMaxComunidade : cfg.tamanhoMaxOficial(id);
        if (caixa.tamX() > max[0] || caixa.tamY() > max[1] || caixa.tamZ() > max[2]) {
            return Captura.falha(clausulaComunidade ? "tamanho_comunidade" : "tamanho",
                caixa.tamX(), caixa.tamY(), caixa.tamZ(), max[0], max[1], max[2]);
        }
        // The box must lie fully inside the level's vertical range, with the top layer strictly
        // below the height limit.
        if (caixa.minY() < level.m_141937_() || caixa.maxY() >= level.m_151558_()) {
            return Captura.falha("fora_do_mundo");
        }
        // Shifting right by 4 turns block coordinates into 16-block chunk coordinates; for example
        // minX -1 gives chunk -1 and maxX 15 gives chunk 0, so both columns are checked and any
        // failing chunk aborts the capture.
        for (int cx = caixa.minX() >> 4; cx <= caixa.maxX() >> 4; cx++) {
            for (int cz = caixa.minZ() >> 4; cz <= caixa.maxZ() >> 4; cz++) {
                if (!level.m_7232_(cx, cz)) return Captura.falha("longe");
            }
        }

        // The origin is the box's minimum corner, used to turn world marker positions into
        // box-relative block offsets.
        Transformacao.Origem origem = new Transformacao.Origem(caixa.minX(), caixa.minY(), caixa.minZ());
        ModeloDados meta = rascunho.paraModelo(id);
        if (comunidade) meta.tipo = "comunidade"; // força o tipo comunidade
        // The name falls back to the previous model's name, then to the id, when the draft name is
        // blank.
        meta.nome = rascunho.nome != null && !rascunho.nome.isBlank() ? rascunho.nome
            : (antigo != null ? antigo.nome : id);
        meta.autor = player.m_36316_().getName();
        meta.autorUuid = player.m_20148_().toString();
        // A non-community recapture of a community model keeps the original author instead of the
        // reviewer, provided that author's UUID is not blank.
        if (!comunidade && antigo != null && "comunidade".equals(antigo.tipo) && !antigo.autorUuid.isBlank()) {
            meta.autor = antigo.autor; // revisar arena da comunidade guarda o autor original
            meta.autorUuid = antigo.autorUuid;
        }
        meta.normalizar();

        // Template em memória; o ar é ignorado na captura.
        BlockPos pos = new BlockPos(caixa.minX(), caixa.minY(), caixa.minZ());
        StructureTemplate template = new StructureTemplate();
        template.m_163802_(level, pos, new Vec3i(caixa.tamX(), caixa.tamY(), caixa.tamZ()),
            false, Blocks.f_50016_);
        template.m_74612_(player.m_36316_().getName());
        CompoundTag nbt = template.m_74618_(new CompoundTag());

        // Community rules add their own removal list, water removal and NBT clearing on top of the
        // always-removed set; staff captures use only the always-removed set.
        ArenasSaneamento.Saida saida = sanear(level, pos, nbt, clausulaComunidade
            ? new ArenasSaneamento.Regras(true, cfg.removerSempre, cfg.removerComunidade,
                ccfg.saneamento().tirarAgua(), ccfg.saneamento().limparNbt())
            : ArenasSaneamento.Regras.staff(cfg.removerSempre));

        // Sondagens das marcações
        List<ArenasValidacao.Sonda> sondas = new ArrayList<>();
        // Probes run after sanitization so each one can report what was removed from under the
        // marker.
        for (var e : rascunho.marcadores.entrySet()) {
            if (ArenasNomes.entrada(e.getKey()) == null) continue; // sonda só vale pra entrada
            for (ModeloDados.Ponto p : e.getValue()) {
                sondas.add(sondar(level, e.getKey(), p, origem, saida.ondeRemovido()));
            }
        }

        ArenasValidacao.Resultado vr = ArenasValidacao.validar(meta, cfg.tamanhoMaxOficial(id),
            cfg.tamanhoMaxComunidade, sondas);
        // Community checks are layered onto the general result and use the block count left after
        // sanitization.
        if (comunidade) vr = ArenasValidacao.comunidade(vr, meta, saida.blocos(),
            ccfg.validacao().exigencias());

        List<ArenasValidacao.Mensagem> avisos = new ArrayList<>(vr.avisos());
        if (!saida.removidos().isEmpty()) avisos.add(ArenasValidacao.Mensagem.de("removidos",
            saida.totalRemovidos(), resumo(saida.removidos())));
        if (saida.conteineres() > 0) avisos.add(ArenasValidacao.Mensagem.de("conteineres", saida.conteineres()));
        if (saida.nbtLimpos() > 0) avisos.add(ArenasValidacao.Mensagem.de("com_nbt_limpo", saida.nbtLimpos()));
        if (saida.secos() > 0) avisos.add(ArenasValidacao.Mensagem.de("com_agua", saida.secos()));
        if (saida.abelhas() > 0) avisos.add(ArenasValidacao.Mensagem.de("abelhas", saida.abelhas()));

        // An empty box is reported before validation errors, so it yields only the "vazio" error
        // even if validation also failed.
        if (saida.blocos() == 0) return new Captura(false,
            List.of(ArenasValidacao.Mensagem.de("vazio")), avisos, null, null, 0,
            saida.removidos(), saida.conteineres());
        if (!vr.ok()) return new Captura(false, vr.erros(), avisos, null, null,
            saida.blocos(), saida.removidos(), saida.conteineres());

        meta.hash = ModeloCarregado.hash(nbt); // hash do NBT já saneado
        meta.blocos = saida.blocos();
        return new Captura(true, List.of(), avisos, meta, nbt, saida.blocos(),
            saida.removidos(), saida.conteineres());
    }

    /** Paleta → tags de cada estado → {@link ArenasSaneamento}, com a sonda de contêiner por posição relativa. */
    static ArenasSaneamento.Saida sanear(ServerLevel level, BlockPos pos, CompoundTag nbt,
        ArenasSaneamento.Regras regras) {
        // Each palette entry is resolved to a block state and its tag ids, so the sanitizer can
        // look up names by palette index.
        var lookup = ModeloCarregado.blocos();
        ListTag paleta = nbt.m_128437_("palette", 10); // 10 = lista de CompoundTag
        List<List<String>> nomesPorEntrada = new ArrayList<>(paleta.size());
        for (int i = 0; i < paleta.size(); i++) {
            BlockState estado = NbtUtils.m_247651_(lookup, paleta.m_128728_(i));
            nomesPorEntrada.add(estado.m_204343_().map(tag -> tag.f_203868_().toString()).toList());
        }
        // One mutable cursor is reused for every container probe instead of allocating a position
        // per block.
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // The callback receives an offset relative to the box corner and adds it to pos to reach
        // the world block.
        return ArenasSaneamento.sanear(nbt, regras, nomesPorEntrada::get, d -> {
            BlockEntity be = level.m_7702_(cursor.m_122178_(pos.m_123341_() + d[0],
                pos.m_123342_() + d[1], pos.m_123343_() + d[2]));
            // Contêiner: limpável ou com inventário de itens.
            return be instanceof Clearable
                || (be != null && be.getCapability(ForgeCapabilities.ITEM_HANDLER).isPresent());
        });
    }

    /** Sonda de um ponto marcado (coordenadas de MUNDO): espaço livre, chão embaixo e o que foi removido do apoio. */
    static ArenasValidacao.Sonda sondar(ServerLevel level, String marca, ModeloDados.Ponto p,
        Transformacao.Origem origem, Map<Long, String> removidoEm) {
        // The space box is 0.6 wide and reaches 2 blocks up from just above the point, roughly a
        // standing player's footprint.
        AABB cabe = new AABB(p.x - 0.3, p.y + 0.01, p.z - 0.3, p.x + 0.3, p.y + 2.0, p.z + 0.3);
        // The ground box is a thin slab from 0.1 below the point to just above it, so it only hits
        // a surface the point rests on.
        AABB chao = new AABB(p.x - 0.3, p.y - 0.1, p.z - 0.3, p.x + 0.3, p.y + 0.001, p.z + 0.3);
        boolean livre = level.m_45772_(cabe);
        boolean temChao = !level.m_45772_(chao); // há algo com colisão logo abaixo do ponto
        // Subtracting 0.01 from y picks the supporting block, not the one at the feet; a point at
        // y 64.0 with origin y 60 gives floor(63.99) − 60 = 3.
        int bx = (int) Math.floor(p.x) - origem.x(), by = (int) Math.floor(p.y - 0.01) - origem.y(),
            bz = (int) Math.floor(p.z) - origem.z();
        // The removal lookup is made only when ground exists, so a floating marker never reports a
        // removed support.
        String removido = temChao ? removidoEm.get(chave(bx, by, bz)) : null;
        return new ArenasValidacao.Sonda(marca, temChao, livre, removido);
    }

    /**
     * Keys are delegated to the sanitizer's own scheme so lookups match the keys in its removal
     * map.
     */
    static long chave(int bx, int by, int bz) {
        return ArenasSaneamento.chave(bx, by, bz);
    }

    /**
     * Lists at most six entries in map iteration order and drops the "minecraft:" prefix; for
     * example a seventh entry turns the text into "stone ×3, …, dirt ×1, …".
     */
    private static String resumo(Map<String, Integer> removidos) {
        StringBuilder sb = new StringBuilder();
        int n = 0;
        for (Map.Entry<String, Integer> e : removidos.entrySet()) {
            if (n++ > 0) sb.append(", ");
            if (n > 6) { sb.append("…"); break; }
            sb.append(e.getKey().replace("minecraft:", "")).append(" ×").append(e.getValue());
        }
        return sb.toString();
    }
}
