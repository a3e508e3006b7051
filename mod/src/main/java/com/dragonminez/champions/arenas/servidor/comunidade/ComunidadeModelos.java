package com.dragonminez.champions.arenas.servidor.comunidade;

import com.dragonminez.champions.arenas.comum.ArenasUsos;
import com.dragonminez.champions.arenas.comum.ArenasValidacao;
import com.dragonminez.champions.arenas.comum.ComunidadeRegras;
import com.dragonminez.champions.arenas.comum.ModeloDados;
import com.dragonminez.champions.arenas.servidor.ArenasComunidadeConfig;
import com.dragonminez.champions.arenas.servidor.ModelosRepositorio;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.nbt.CompoundTag;

/**
 * Operações do ciclo de vida de modelos da comunidade no servidor. Toda operação consulta as regras
 * (ComunidadeRegras) para saber o que pode ser feito e só então executa as etapas no repositório.
 */
public final class ComunidadeModelos {

    private ComunidadeModelos() {}

    /**
     * Resultado de uma operação. {@code revisao} indica se a operação tratou de uma versão de revisão.
     * {@code aviso} é o aviso de decisão para envios.json (só quando houve decisão). {@code autor} é o
     * dono do modelo, quando conhecido.
     */
    public record Resultado(ComunidadeRegras.Recusa recusa, ModeloDados modelo, boolean revisao,
                            EnviosArquivo.Aviso aviso, UUID autor) {

        public boolean ok() {
            return recusa.ok();
        }

        /**
         * A refusal carries no model, notice or author, so ok() depends on the refusal alone.
         */
        static Resultado nao(ComunidadeRegras.Recusa r) {
            return new Resultado(r, null, false, null, null);
        }

        static Resultado nao(String chave, Object... args) {
            return nao(ComunidadeRegras.Recusa.de(chave, args));
        }
    }

    // ================== LEITURA (listas e contagens; sem estado próprio) ==================

    static boolean daComunidade(ModeloDados d) {
        // A null model counts as not community, and the operations below report that as not found.
        return d != null && "comunidade".equals(d.tipo);
    }

    /** Modelos comunitários do autor, mais recentes primeiro. */
    public static List<ModeloDados> doAutor(UUID autor) {
        List<ModeloDados> l = new ArrayList<>();
        if (autor == null) {
            return l;
        }
        String a = autor.toString();
        for (ModeloDados d : ModelosRepositorio.todos()) {
            if (daComunidade(d) && a.equals(d.autorUuid)) {
                l.add(d);
            }
        }
        // Newest first by atualizadoEm. A null author returns the empty list before any scan.
        l.sort(Comparator.comparingLong((ModeloDados d) -> d.atualizadoEm).reversed());
        return l;
    }

    public static ComunidadeRegras.Contagem contagem(UUID autor) {
        int pendentes = 0;
        int total = 0;
        String a = autor == null ? "" : autor.toString();
        for (ModeloDados d : ModelosRepositorio.todos()) {
            if (daComunidade(d) && a.equals(d.autorUuid)) {
                total++;
                if ("pendente".equals(d.status)) pendentes++;
                // uma versão nova de uma publicada conta como mais uma em avaliação para o autor
                if (ModelosRepositorio.temRevisao(d.id)) pendentes++;
            }
        }
        // The queue size is recounted over all models on every call.
        return new ComunidadeRegras.Contagem(pendentes, total, fila());
    }

    /** Tamanho da fila: pendentes comunitários + versões de revisão à espera de decisão. */
    public static int fila() {
        int n = 0;
        for (ModeloDados d : ModelosRepositorio.todos()) {
            if (daComunidade(d) && "pendente".equals(d.status)) n++;
        }
        return n + ModelosRepositorio.revisoes().size();
    }

    /** Um item da fila de revisão: o modelo + se é versão de revisão de uma publicada. */
    public record ItemFila(ModeloDados modelo, boolean revisao) {}

    /**
     * A fila ordenada do moderador: o envio mais antigo primeiro, desempate pelo id. Inclui as
     * versões de revisão, marcadas como tal.
     */
    public static List<ItemFila> filaOrdenada() {
        List<ItemFila> l = new ArrayList<>();
        for (ModeloDados d : ModelosRepositorio.todos()) {
            if (daComunidade(d) && "pendente".equals(d.status)) l.add(new ItemFila(d, false));
        }
        for (ModeloDados r : ModelosRepositorio.revisoes()) l.add(new ItemFila(r, true));
        // Equal times fall back to the id, so the moderator sees the same order on every call.
        l.sort(Comparator.<ItemFila>comparingLong(i -> quando(i.modelo()))
                .thenComparing(i -> i.modelo().id));
        return l;
    }

    /** As publicadas, ordenadas pelo nome. */
    public static List<ModeloDados> publicadas() {
        List<ModeloDados> l = new ArrayList<>();
        for (ModeloDados d : ModelosRepositorio.todos()) {
            if (daComunidade(d) && "aprovado".equals(d.status)) l.add(d);
        }
        l.sort((a, b) -> a.nome.compareToIgnoreCase(b.nome));
        return l;
    }

    /** A data usada na ordem da fila: a do envio, ou a da última atualização se não houver envio. */
    static long quando(ModeloDados d) {
        // An enviadoEm of 0 means no submission time was recorded, so the last update time is used
        // instead.
        return d.enviadoEm > 0 ? d.enviadoEm : d.atualizadoEm;
    }

    // ================== PRÉVIA DO ENVIO (análise sem efeito) ==================

    /** O que o envio faria: a recusa (se houver), o tipo (novo × revisão), o id e o modelo principal. */
    public record Previa(ComunidadeRegras.Recusa recusa, ComunidadeRegras.TipoEnvio tipo,
                         String id, ModeloDados principal) {
        public boolean ok() {
            return recusa.ok();
        }
    }

    /**
     * Analisa o envio do rascunho como está, sem gravar nada. {@code editando} é o id da comunitária
     * aberta no editor (vazio = rascunho novo); o dono dela é conferido aqui.
     */
    public static Previa previa(UUID autor, String editando, long agora,
                                ArenasComunidadeConfig.Enviar e, long ultimoEnvio) {
        ModeloDados principal = editando != null && !editando.isBlank()
                ? ModelosRepositorio.dados(editando) : null;
        // The owner check runs only when an existing model is being edited. A brand-new draft has
        // no owner yet.
        if (principal != null) {
            ComunidadeRegras.Recusa dono = ComunidadeRegras.dono(principal, autor);
            if (!dono.ok()) return new Previa(dono, null, "", principal);
        }
        ComunidadeRegras.TipoEnvio tipo = ComunidadeRegras.tipoDeEnvio(principal,
                principal != null && ModelosRepositorio.temRevisao(principal.id));
        ComunidadeRegras.Recusa r = ComunidadeRegras.limites(contagem(autor), e.maxPendentes(),
                e.maxTotal(), e.cooldownMinutos(), e.maxNaFila(), tipo, ultimoEnvio, agora);
        // Limits are checked before any id is chosen, so a refused preview carries an empty id. A
        // new id must be free both among stored models and among pending revisions, so it collides
        // with neither.
        if (!r.ok()) return new Previa(r, tipo, "", principal);
        // envio novo recebe um id livre; revisão reusa o da publicada
        String id = principal != null ? principal.id
                : ComunidadeRegras.novoId(agora,
                        x -> ModelosRepositorio.dados(x) != null || ModelosRepositorio.temRevisao(x));
        return new Previa(ComunidadeRegras.Recusa.OK, tipo, id, principal);
    }

    // ================== REGISTRAR ENVIO ==================

    /**
     * Registra o envio com o modelo já capturado: pendente nova ou versão de revisão de uma
     * publicada. O tipo é recalculado e, se mudou desde a prévia, o envio é recusado.
     * {@code avisos} (opcionais) são os avisos não bloqueantes da validação, gravados junto.
     */
    public static Resultado registrarEnvio(Previa p, ModeloDados capturado, CompoundTag nbt,
                                           UUID autor, String autorNome, long agora,
                                           List<ArenasValidacao.Mensagem> avisos) {
        if (p == null || !p.ok()) {
            return Resultado.nao(p == null ? ComunidadeRegras.Recusa.de("arenas.comunidade.recusa.sem_rascunho")
                    : p.recusa());
        }
        if (capturado == null || nbt == null) {
            return Resultado.nao("arenas.comunidade.recusa.sem_rascunho");
        }
        // principal is re-read by id rather than taken from the preview, so the checks below see
        // the current state.
        ModeloDados principal = p.principal() == null ? null : ModelosRepositorio.dados(p.principal().id);
        ComunidadeRegras.TipoEnvio tipo = ComunidadeRegras.tipoDeEnvio(principal,
                principal != null && ModelosRepositorio.temRevisao(principal.id));
        // The type is recomputed from a fresh read because the preview may be stale. If a revision
        // appeared or vanished, or the published model changed, between preview and submission,
        // the two types differ and nothing is written.
        if (tipo != p.tipo()) {
            // o estado mudou entre a prévia e a execução
            return Resultado.nao("arenas.comunidade.recusa.mudou");
        }
        // Id, type, author, status, dates and audit fields are all set below, so nothing the
        // capture carried in those fields survives.
        ModeloDados m = capturado.copia();
        m.id = p.id();
        m.tipo = "comunidade";
        m.autor = autorNome == null ? "" : autorNome;
        m.autorUuid = autor == null ? "" : autor.toString();
        m.status = "pendente";
        // envio novo começa na 1; senão, uma acima da maior versão já vista
        m.versao = principal == null ? 1
                : Math.max(Math.max(principal.versao, principal.versaoMaxima),
                        revisaoVersao(principal.id)) + 1;
        // The new version is one above the highest seen anywhere, so no number is reused after a
        // rejected or withdrawn revision. Example: published at version 3, versaoMaxima 5, pending
        // revision at 4 gives max(max(3, 5), 4) + 1 = 6, and versaoMaxima starts at 6 as well.
        m.versaoMaxima = m.versao;
        // data de criação herdada da publicada; envio novo = agora
        m.criadoEm = principal == null ? agora : principal.criadoEm;
        m.atualizadoEm = agora;
        m.enviadoEm = agora;
        m.decididoEm = 0;
        m.decididoPor = "";
        m.observacao = "";
        m.avisosEnvio = new ArrayList<>();
        if (avisos != null) for (ArenasValidacao.Mensagem a : avisos) {
            m.avisosEnvio.add(new ModeloDados.AvisoSalvo(a.chave(), a.args()));
        }
        m.normalizar();
        // A revision is stored beside the published model, which stays as it is. Any other
        // submission is saved under its id as a pending entry.
        if (tipo.revisao) {
            ModelosRepositorio.salvarRevisao(m, nbt);
        } else {
            // envio que não é revisão: a revisão antiga, se houver, é descartada
            if (principal != null) ModelosRepositorio.descartarRevisao(principal.id);
            ModelosRepositorio.salvar(m, nbt);
        }
        return new Resultado(ComunidadeRegras.Recusa.OK, m, tipo.revisao, null, autor);
    }

    /** A versão da revisão pendente de um id (0 sem revisão). */
    private static int revisaoVersao(String id) {
        ModeloDados r = ModelosRepositorio.revisao(id);
        return r == null ? 0 : r.versao;
    }

    // ================== APROVAR ==================

    /** Aprovar: a primeira publicação OU a promoção da versão de revisão de uma publicada. */
    public static Resultado aprovar(String id, String recado, String quem, long agora) {
        ModeloDados d = ModelosRepositorio.dados(id);
        if (!daComunidade(d)) return Resultado.nao("arenas.comunidade.recusa.nao_encontrada");
        ComunidadeRegras.Passo p = ComunidadeRegras.aprovar(d.status,
                ModelosRepositorio.temRevisao(id), ArenasUsos.de(id));
        if (!p.ok()) return Resultado.nao(p.recusa());
        String nota = recado == null ? "" : recado.trim();
        // On promotion the decision fields are applied inside promoverRevisao, and its return
        // value is what gets reported. A null there becomes a not-found refusal in feito.
        if (p.decisao() == ComunidadeRegras.Decisao.PROMOVE_REVISAO) {
            ModeloDados n = ModelosRepositorio.promoverRevisao(id,
                    x -> decidir(x, "aprovado", nota, quem, agora));
            return feito(n, true, EnviosArquivo.VERSAO_APROVADA, nota, quem, agora);
        }
        ModelosRepositorio.alterar(id, x -> decidir(x, "aprovado", nota, quem, agora));
        // Re-read after alterar so the result and the notice reflect the stored decision.
        return feito(ModelosRepositorio.dados(id), false, EnviosArquivo.APROVADA, nota, quem, agora);
    }

    // ================== REJEITAR ==================

    /**
     * Rejeitar: a pendente nova OU a versão de revisão de uma publicada — aí a publicada segue com o
     * status atual e a revisão é descartada. {@code versaoMaxima} guarda a maior versão já vista.
     */
    public static Resultado rejeitar(String id, String motivo, String quem, long agora) {
        ModeloDados d = ModelosRepositorio.dados(id);
        if (!daComunidade(d)) return Resultado.nao("arenas.comunidade.recusa.nao_encontrada");
        ComunidadeRegras.Passo p = ComunidadeRegras.rejeitar(d.status,
                ModelosRepositorio.temRevisao(id), motivo);
        if (!p.ok()) return Resultado.nao(p.recusa());
        String m = motivo.trim();
        if (p.decisao() == ComunidadeRegras.Decisao.DESCARTA_REVISAO) {
            // The revision's version is read before the discard so versaoMaxima can still absorb
            // it. Otherwise the next submission could reuse that number.
            int versao = revisaoVersao(id);
            ModelosRepositorio.descartarRevisao(id);
            ModelosRepositorio.alterar(id, x -> {
                decidir(x, null, m, quem, agora); // status da publicada intacto; só o motivo e a auditoria
                x.versaoMaxima = Math.max(x.versaoMaxima, versao);
            });
            ModeloDados n = ModelosRepositorio.dados(id);
            return feito(n, true, EnviosArquivo.VERSAO_REJEITADA, m, quem, agora);
        }
        ModelosRepositorio.alterar(id, x -> decidir(x, "rejeitado", m, quem, agora));
        return feito(ModelosRepositorio.dados(id), false, EnviosArquivo.REJEITADA, m, quem, agora);
    }

    // ================== DESPUBLICAR ==================

    /**
     * Despublicar a publicada (status vira rejeitado, com o motivo). Ao forçar, {@code aoDespublicar}
     * recebe o id e o motivo.
     */
    public static Resultado despublicar(String id, String motivo, boolean forcar, String quem,
                                        long agora, BiConsumer<String, String> aoDespublicar) {
        ModeloDados d = ModelosRepositorio.dados(id);
        if (!daComunidade(d)) return Resultado.nao("arenas.comunidade.recusa.nao_encontrada");
        ComunidadeRegras.Passo p = ComunidadeRegras.despublicar(d.status, motivo,
                ArenasUsos.de(id), forcar);
        if (!p.ok()) return Resultado.nao(p.recusa());
        String m = motivo.trim();
        // The status is stored before the callback runs, and the callback is only called when
        // forcing.
        ModelosRepositorio.alterar(id, x -> decidir(x, "rejeitado", m, quem, agora));
        if (forcar && aoDespublicar != null) {
            try {
                aoDespublicar.accept(id, m);
            } catch (RuntimeException ignorado) {
                // falha no retorno não desfaz a despublicação já gravada
            }
        }
        ModeloDados n = ModelosRepositorio.dados(id);
        return feito(n, false, EnviosArquivo.DESPUBLICADA, m, quem, agora);
    }

    /** Aplica status (se não nulo), motivo e auditoria ao modelo. */
    private static void decidir(ModeloDados x, String status, String recado, String quem, long agora) {
        // A null status leaves the current one untouched. That is how a rejected revision leaves
        // the published model's status alone.
        if (status != null) x.status = status;
        x.observacao = recado == null ? "" : recado;
        x.decididoEm = agora;
        x.decididoPor = quem == null ? "" : quem;
    }

    /** Monta o resultado com o aviso para envios.json e o dono do modelo. */
    private static Resultado feito(ModeloDados d, boolean revisao, String decisao, String recado,
                                   String quem, long agora) {
        // d is null when the model vanished or promotion returned nothing. That case is reported
        // as not found, never as success.
        if (d == null) return Resultado.nao("arenas.comunidade.recusa.nao_encontrada");
        UUID autor = null;
        try {
            // A blank or unreadable autorUuid leaves the result's autor null.
            if (!d.autorUuid.isBlank()) autor = UUID.fromString(d.autorUuid);
        } catch (IllegalArgumentException ignorado) {
            // uuid ilegível: segue sem dono, não falha a decisão
        }
        EnviosArquivo.Aviso a = new EnviosArquivo.Aviso(d.id, d.nome, decisao, recado, quem, agora);
        return new Resultado(ComunidadeRegras.Recusa.OK, d, revisao, a, autor);
    }

    // ================== RETIRAR ENVIO (dono) ==================

    /**
     * Retirar o envio: a pendente volta a rascunho; a versão de revisão de uma publicada é
     * descartada. Sem aviso de decisão.
     */
    public static Resultado retirar(String id, UUID jogador) {
        ModeloDados d = ModelosRepositorio.dados(id);
        ComunidadeRegras.Recusa dono = ComunidadeRegras.dono(d, jogador);
        if (!dono.ok()) return Resultado.nao(dono);
        ComunidadeRegras.Passo p = ComunidadeRegras.retirar(d.status,
                ModelosRepositorio.temRevisao(id));
        if (!p.ok()) return Resultado.nao(p.recusa());
        if (p.decisao() == ComunidadeRegras.Decisao.DESCARTA_REVISAO) {
            // As in rejeitar, the withdrawn revision's number is read first so it is kept in
            // versaoMaxima once the revision is gone.
            int versao = revisaoVersao(id);
            ModelosRepositorio.descartarRevisao(id);
            ModelosRepositorio.alterar(id, x -> x.versaoMaxima = Math.max(x.versaoMaxima, versao));
        } else {
            ModelosRepositorio.alterar(id, x -> x.status = "rascunho");
        }
        // revisao is true only when a revision was discarded. A withdrawal never produces a
        // decision notice.
        return new Resultado(ComunidadeRegras.Recusa.OK, ModelosRepositorio.dados(id),
                p.decisao() == ComunidadeRegras.Decisao.DESCARTA_REVISAO, null, jogador);
    }

    // ================== APAGAR (dono) ==================

    /**
     * Apagar o modelo do dono. Recusa se estiver na lista de usos ou em {@code emUsoAgora} (os ids em
     * uso no momento, informados pelo chamador).
     */
    public static Resultado apagar(String id, UUID jogador, Collection<String> emUsoAgora) {
        ModeloDados d = ModelosRepositorio.dados(id);
        ComunidadeRegras.Recusa dono = ComunidadeRegras.dono(d, jogador);
        if (!dono.ok()) return Resultado.nao(dono);
        List<String> usos = ArenasUsos.de(id);
        // Recorded uses are checked before the live set, so a model in both is refused with its
        // uses listed.
        if (!usos.isEmpty()) {
            return Resultado.nao("arenas.comunidade.recusa.em_uso", String.join(", ", usos));
        }
        if (emUsoAgora != null && emUsoAgora.contains(id)) {
            return Resultado.nao("arenas.comunidade.recusa.em_luta");
        }
        ModelosRepositorio.remover(id);
        // d was read before removal, so the result still describes the deleted model.
        return new Resultado(ComunidadeRegras.Recusa.OK, d, false, null, jogador);
    }
}
