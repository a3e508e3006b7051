/*
 * Turns a player's arena commands into edits of their own community arena draft and returns the
 * chat messages to show. Nearly every command first fetches the draft through doJogador, refusing
 * when there is no player draft or the player stands in a different world from it. The command
 * then changes fields of the Rascunho and calls RascunhosServico.mudou so the change is
 * registered. novo and editar are the only entry points that create a draft, and both refuse when
 * one already exists. Results are always lists of MensagemVista whose boolean marks an error, so
 * one command can send a confirmation plus extra warnings.
 */
package com.dragonminez.champions.arenas.servidor.comunidade;

import com.dragonminez.champions.arenas.ArenasRegistro;
import com.dragonminez.champions.arenas.comum.ArenasNomes;
import com.dragonminez.champions.arenas.comum.Caixa;
import com.dragonminez.champions.arenas.comum.ComunidadeRegras;
import com.dragonminez.champions.arenas.comum.ModeloDados;
import com.dragonminez.champions.arenas.comum.NomeFiltro;
import com.dragonminez.champions.arenas.comum.Transformacao;
import com.dragonminez.champions.arenas.rede.MensagemVista;
import com.dragonminez.champions.arenas.servidor.ArenasComunidadeConfig;
import com.dragonminez.champions.arenas.servidor.ArenasConfig;
import com.dragonminez.champions.arenas.servidor.ModelosRepositorio;
import com.dragonminez.champions.arenas.servidor.edicao.EdicaoAcoes;
import com.dragonminez.champions.arenas.servidor.edicao.Rascunho;
import com.dragonminez.champions.arenas.servidor.edicao.RascunhosServico;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

final class ComunidadeAcoes {

    private ComunidadeAcoes() {
    }

    /** Mensagem de sucesso. */
    static MensagemVista ok(final String chave, final Object... args) {
        // The false flag marks this as a non-error message; erro below passes true with the same
        // key and arguments.
        return MensagemVista.de(false, chave, args);
    }

    static MensagemVista erro(final String chave, final Object... args) {
        return MensagemVista.de(true, chave, args);
    }

    static MensagemVista erro(final ComunidadeRegras.Recusa r) {
        // Builds the message directly from the refusal, keeping its key and arguments as
        // ComunidadeRegras produced them.
        return new MensagemVista(r.chave(), r.args(), true);
    }

    /**
     * Holds either the draft or the refusal to send; callers check erro() first and only then read
     * r().
     */
    private record Contexto(Rascunho r, MensagemVista erro) {
    }

    /** O rascunho do próprio jogador, já conferindo o mundo em que ele está. */
    private static Contexto doJogador(final ServerPlayer p) {
        final Rascunho r = RascunhosServico.de(p.m_20148_());
        // Drafts without the jogador flag count as missing here, so these commands never touch a
        // draft that was not started as a player draft.
        if (r == null || !r.jogador) {
            return new Contexto(null, erro("arenas.comunidade.recusa.sem_rascunho"));
        }
        // The draft stores its world as a string id, and edits are refused unless the player's
        // current world has that same id, so corner and marker coordinates stay in one world.
        if (!p.m_9236_().m_46472_().m_135782_().toString().equals(r.dim)) {
            return new Contexto(null, erro("arenas.comunidade.recusa.outro_mundo"));
        }
        return new Contexto(r, null);
    }

    /** Começa a criação: lembra o nome e entrega o marcador de arena. */
    static List<MensagemVista> novo(final ServerPlayer p, final String nome) {
        // Checks run in a fixed order before anything is created: general requirements, allowed
        // world, no existing draft, the player's total of sent arenas under maxTotal, then the
        // name.
        final ArenasComunidadeConfig cc = ArenasComunidadeConfig.get();

        final ComunidadeRegras.Recusa req = ArenasComunidadeServico.requisitos(p);
        if (!req.ok()) return List.of(erro(req));
        if (!cc.enviar().dimensoes().contains(p.m_9236_().m_46472_().m_135782_().toString())) {
            return List.of(erro("arenas.comunidade.recusa.dimensao"));
        }
        if (RascunhosServico.de(p.m_20148_()) != null)
            return List.of(erro("arenas.comunidade.recusa.ja_tem_rascunho"));
        // With maxTotal 5 and 5 arenas already counted for this player, 5 >= 5 refuses before a
        // draft is made.
        if (ComunidadeModelos.contagem(p.m_20148_()).total() >= cc.enviar().maxTotal()) {
            return List.of(erro("arenas.comunidade.recusa.total", cc.enviar().maxTotal()));
        }

        // O nome é filtrado antes de criar o rascunho.
        final String limpo = NomeFiltro.limpar(nome);
        final ComunidadeRegras.Recusa n = filtroNome(limpo, cc);
        if (!n.ok()) return List.of(erro(n));

        // The draft is created only after every check passes, using the cleaned name rather than
        // the raw argument.
        RascunhosServico.novoDeJogador(p, limpo);
        final List<MensagemVista> l = new ArrayList<>();
        l.add(ok("arenas.minha.novo", limpo));
        // The marker item is handed out together with the creation, so the reply carries the
        // success message plus the kit message.
        l.addAll(kit(p));
        return l;
    }

    /** Entrega um marcador de arena, se o jogador ainda não tiver um no inventário. */
    static List<MensagemVista> kit(final ServerPlayer p) {
        final ItemStack st = new ItemStack(ArenasRegistro.MARCADOR.get());
        // Per the method's own contract, an existing marker in the inventory ends the call without
        // giving a second one.
        if (p.m_150109_().m_36063_(st)) return List.of(ok("arenas.minha.kit_ja_tem"));
        // When the inventory call returns false, the stack goes to the player through the second
        // call instead.
        if (!p.m_150109_().m_36054_(st)) p.m_36176_(st, false);
        return List.of(ok("arenas.minha.kit"));
    }

    static List<MensagemVista> descartar(final ServerPlayer p) {
        final Rascunho r = RascunhosServico.de(p.m_20148_());
        // Unlike doJogador, no world check is made, so a player can discard their draft from any
        // world.
        if (r == null || !r.jogador) return List.of(erro("arenas.comunidade.recusa.sem_rascunho"));
        RascunhosServico.apagar(p);
        return List.of(ok("arenas.minha.descartado"));
    }

    /**
     * Aplica {@code modelo:1|2 [olhar]} / {@code piso:1|2 [olhar]} / {@code limites:1|2 [olhar]}:
     * o canto onde o jogador está, ou o bloco que ele olha.
     */
    static List<MensagemVista> canto(final ServerPlayer p, final String arg) {
        // The argument is lowercased and split on colons: "piso:2:olhar" gives PISO, corner 2, and
        // the looked-at block; a null argument becomes "" and falls to the invalid message.
        final String[] partes = (arg == null ? "" : arg.trim().toLowerCase(Locale.ROOT)).split(":");
        final EdicaoAcoes.Alvo alvo = switch (partes[0]) {
            // Three spellings select the same model box target.
            case "modelo", "arena", "caixa" -> EdicaoAcoes.Alvo.MODELO;
            case "piso" -> EdicaoAcoes.Alvo.PISO;
            case "limites" -> EdicaoAcoes.Alvo.LIMITES;
            default -> null;
        };
        // Only the literal "1" or "2" is accepted, so parseInt never sees bad input; anything else
        // leaves n at 0 and the argument is refused.
        final int n = partes.length > 1 && ("1".equals(partes[1]) || "2".equals(partes[1]))
                ? Integer.parseInt(partes[1]) : 0;
        if (alvo == null || n == 0) {
            return List.of(erro("arenas.minha.canto_invalido"));
        }
        final boolean olhar = partes.length > 2 && "olhar".equals(partes[2]);
        // Without the olhar part the player's own block position is used; with it, a null from
        // olhando means no block is targeted.
        final BlockPos b = olhar ? EdicaoAcoes.olhando(p) : p.m_20183_();
        if (b == null) return List.of(erro("arenas.minha.nao_olhando"));
        return canto(p, alvo, n, b);
    }

    static List<MensagemVista> canto(final ServerPlayer p, final EdicaoAcoes.Alvo alvo,
            final int n, final BlockPos b) {
        final Contexto c = doJogador(p);
        if (c.erro() != null) return List.of(c.erro());
        final Rascunho r = c.r();
        // The block is copied into a fresh three-element array, so each stored corner is its own
        // array.
        final int[] v = {b.m_123341_(), b.m_123342_(), b.m_123343_()};
        switch (alvo) {
            case MODELO -> {
                if (n == 1) r.canto1 = v;
                else r.canto2 = v;
            }
            case PISO -> {
                if (n == 1) r.pisoCanto1 = v;
                else r.pisoCanto2 = v;
            }
            case LIMITES -> {
                if (n == 1) r.limitesCanto1 = v;
                else r.limitesCanto2 = v;
            }
        }
        // Setting one corner is enough to register the change; the box is only judged once its
        // pair is complete.
        RascunhosServico.mudou(p, r);

        final List<MensagemVista> l = new ArrayList<>();
        l.add(ok("arenas.minha.canto." + alvo.name().toLowerCase(Locale.ROOT),
                n, b.m_123341_(), b.m_123342_(), b.m_123343_()));

        // Com a caixa completa, informa o tamanho e o limite permitido.
        final Caixa cx = alvo == EdicaoAcoes.Alvo.MODELO ? r.caixa()
                : alvo == EdicaoAcoes.Alvo.LIMITES ? r.limites() : null;
        // Floor corners get no size check here; only the model box and limits are compared with
        // the configured maximum.
        if (cx != null) {
            final int[] cap = ArenasConfig.get().tamanhoMaxComunidade;
            // Each axis is compared separately: a 40×10×40 box against a cap of 48×32×48 fits,
            // while 50 on X fails and the message turns into an error.
            final boolean cabe = cx.tamX() <= cap[0] && cx.tamY() <= cap[1] && cx.tamZ() <= cap[2];
            l.add(MensagemVista.de(!cabe,
                    cabe ? "arenas.minha.tamanho" : "arenas.minha.tamanho_grande",
                    cx.tamX(), cx.tamY(), cx.tamZ(), cap[0], cap[1], cap[2]));
        }
        return l;
    }

    /** Lê os cantos do piso e guarda a área. */
    static List<MensagemVista> pisoAdicionar(final ServerPlayer p) {
        final Contexto c = doJogador(p);
        if (c.erro() != null) return List.of(c.erro());
        final Rascunho r = c.r();
        // Both floor corners must be set first; they are set through canto with the PISO target.
        if (r.pisoCanto1 == null || r.pisoCanto2 == null) {
            return List.of(erro("arenas.minha.piso_sem_cantos"));
        }
        final int max = ArenasComunidadeConfig.get().validacao().pisosMaximos();
        // The limit is checked before adding, so with max 4 the fifth area is refused and the list
        // never exceeds max.
        if (r.piso.size() >= max) return List.of(erro("arenas.minha.pisos_demais", max));
        final Caixa cx = Caixa.entre(r.pisoCanto1, r.pisoCanto2);
        // Each floor area is stored as one array built from the box between the two corners.
        r.piso.add(cx.paraArray());
        // The pending corners are cleared so the next floor area must be marked from scratch.
        r.pisoCanto1 = null;
        r.pisoCanto2 = null;
        RascunhosServico.mudou(p, r);
        return List.of(ok("arenas.minha.piso_adicionado", r.piso.size(),
                cx.tamX(), cx.tamY(), cx.tamZ()));
    }

    /** Tira o piso de uma linha da lista (por número) ou todos. */
    static List<MensagemVista> pisoRemover(final ServerPlayer p, final String arg) {
        final Contexto c = doJogador(p);
        if (c.erro() != null) return List.of(c.erro());
        final Rascunho r = c.r();
        final String a = arg == null ? "" : arg.trim().toLowerCase(Locale.ROOT);
        if (a.equals("todos") || a.equals("tudo")) {
            r.piso.clear();
            r.pisoCanto1 = null;
            r.pisoCanto2 = null;
            RascunhosServico.mudou(p, r);
            return List.of(ok("arenas.minha.piso_limpo"));
        }
        final int n;
        try {
            n = Integer.parseInt(a);
        } catch (final NumberFormatException ignorada) {
            return List.of(erro("arenas.minha.piso_nao_existe", a, r.piso.size()));
        }
        // Numbers are 1-based as shown to the player: with 3 areas, "2" removes index 1, while "0"
        // or "4" is refused.
        if (n < 1 || n > r.piso.size()) {
            return List.of(erro("arenas.minha.piso_nao_existe", a, r.piso.size()));
        }
        r.piso.remove(n - 1);
        RascunhosServico.mudou(p, r);
        return List.of(ok("arenas.minha.piso_removido", n));
    }

    /** Volta os limites para o padrão. */
    static List<MensagemVista> limitesPadrao(final ServerPlayer p) {
        final Contexto c = doJogador(p);
        if (c.erro() != null) return List.of(c.erro());
        // Clearing both limit corners is what the default means here; canto sets them again
        // through the LIMITES target.
        c.r().limitesCanto1 = null;
        c.r().limitesCanto2 = null;
        RascunhosServico.mudou(p, c.r());
        return List.of(ok("arenas.minha.limites_padrao"));
    }

    /** Marca, com o nome dado, o lugar onde o jogador está. */
    static List<MensagemVista> marcar(final ServerPlayer p, final String nomeBruto) {
        final Contexto c = doJogador(p);
        if (c.erro() != null) return List.of(c.erro());
        final Rascunho r = c.r();

        // Marker names are trimmed and lowercased, so "Entrada" and "entrada" name the same
        // marker.
        final String nome = nomeBruto == null ? "" : nomeBruto.trim().toLowerCase(Locale.ROOT);
        if (!ComunidadeRegras.marcadorPermitido(nome, ArenasComunidadeConfig.get().validacao()
                .espectadoresMaximos())) {
            return List.of(erro("arenas.comunidade.recusa.marcador"));
        }
        final ModeloDados.Ponto pt = Transformacao.centralizar(new ModeloDados.Ponto(
                p.m_20185_(), p.m_20186_(), p.m_20189_(), p.m_146908_(), p.m_146909_()));
        // A fresh single-point list replaces whatever the name held, so marking again moves the
        // marker instead of adding a point.
        r.marcadores.put(nome, new ArrayList<>(List.of(pt)));
        RascunhosServico.mudou(p, r);

        final List<MensagemVista> l = new ArrayList<>();
        // O yaw gravado é mostrado ao jogador.
        l.add(ok("arenas.minha.marcado", nome,
                String.format(Locale.ROOT, "%.0f", pt.yaw)));

        // Nos marcadores de entrada, avisa de falta de chão ou de espaço para o corpo.
        if (ArenasNomes.entrada(nome) != null) {
            // The body box is 0.6 wide and reaches 2 blocks up, starting just above the feet so
            // the floor itself does not count.
            final AABB corpo = new AABB(pt.x - 0.3, pt.y + 0.01, pt.z - 0.3,
                    pt.x + 0.3, pt.y + 2.0, pt.z + 0.3);
            // The thin slab under the feet, from 0.1 below to just above the feet, is used to
            // detect missing ground.
            final AABB sob = new AABB(pt.x - 0.3, pt.y - 0.1, pt.z - 0.3,
                    pt.x + 0.3, pt.y + 0.001, pt.z + 0.3);
            // The same level check is used on both boxes: a true result under the feet warns of no
            // ground, a false result on the body box warns of no room.
            if (p.m_9236_().m_45772_(sob)) {
                // Warnings are sent as non-error messages and do not undo the mark.
                l.add(ok("arenas.minha.aviso_sem_chao"));
            }
            if (!p.m_9236_().m_45772_(corpo)) {
                l.add(ok("arenas.minha.aviso_sem_espaco"));
            }
        }
        final Caixa cx = r.caixa();
        // Checked only when the model box is complete; a marker outside it is kept but flagged.
        if (cx != null && !cx.contemComTopo(pt.x, pt.y, pt.z)) {
            l.add(ok("arenas.minha.aviso_fora_caixa"));
        }
        return l;
    }

    static List<MensagemVista> desmarcar(final ServerPlayer p, final String nomeBruto) {
        final Contexto c = doJogador(p);
        if (c.erro() != null) return List.of(c.erro());
        final String nome = nomeBruto == null ? "" : nomeBruto.trim().toLowerCase(Locale.ROOT);
        // Removing by name drops every point stored under it; an unknown name gives null and the
        // refusal.
        if (c.r().marcadores.remove(nome) == null) {
            return List.of(erro("arenas.minha.marcador_nao_existe", nome));
        }
        RascunhosServico.mudou(p, c.r());
        return List.of(ok("arenas.minha.desmarcado", nome));
    }

    /** Define os formatos do rascunho. */
    static List<MensagemVista> formatos(final ServerPlayer p, final String arg) {
        final Contexto c = doJogador(p);
        if (c.erro() != null) return List.of(c.erro());
        final Set<String> fs;
        try {
            // A parse failure and an empty result both lead to the same refusal, and a valid set
            // replaces the draft's list as a new copy.
            fs = ArenasNomes.formatos(arg);
        } catch (final IllegalArgumentException e) {
            return List.of(erro("arenas.comunidade.recusa.formato"));
        }
        if (fs.isEmpty()) return List.of(erro("arenas.comunidade.recusa.formato"));
        c.r().formatos = new ArrayList<>(fs);
        RascunhosServico.mudou(p, c.r());
        return List.of(ok("arenas.minha.formatos", String.join(", ", fs)));
    }

    /** Renomeia a arena do rascunho. */
    static List<MensagemVista> nome(final ServerPlayer p, final String arg) {
        final Rascunho r = RascunhosServico.de(p.m_20148_());
        // Renaming checks only for a player draft, not the world, and uses the same name filter as
        // novo.
        if (r == null || !r.jogador) return List.of(erro("arenas.comunidade.recusa.sem_rascunho"));
        final String limpo = NomeFiltro.limpar(arg);
        final ComunidadeRegras.Recusa n = filtroNome(limpo, ArenasComunidadeConfig.get());
        if (!n.ok()) return List.of(erro(n));
        r.nome = limpo;
        RascunhosServico.mudou(p, r);
        return List.of(ok("arenas.minha.nome", limpo));
    }

    /** Confere o nome pelas regras da config e pela lista de nomes bloqueados. */
    static ComunidadeRegras.Recusa filtroNome(final String nome, final ArenasComunidadeConfig cc) {
        // The minimum, maximum and allowed characters come from config, and blocked names from the
        // config's own list.
        final ArenasComunidadeConfig.Nome n = cc.nome();
        final var problema = NomeFiltro.problema(nome, n.minimo(), n.maximo(), n.caracteres(),
                List.of(), ArenasComunidadeConfig.nomesBloqueados());
        // A null problem means the name passed every check.
        if (problema == null) return ComunidadeRegras.Recusa.OK;
        return switch (problema) {
            // Length refusals carry the limit so the message can show it, e.g. a minimum of 3 for
            // a two-letter name.
            case CURTO -> ComunidadeRegras.Recusa.de("arenas.comunidade.recusa.nome_curto",
                    n.minimo());
            case LONGO -> ComunidadeRegras.Recusa.de("arenas.comunidade.recusa.nome_longo",
                    n.maximo());
            case CARACTERES -> ComunidadeRegras.Recusa.de("arenas.comunidade.recusa.nome_caracteres");
            // Reserved and blocked names share one message.
            case RESERVADO, BLOQUEADO -> ComunidadeRegras.Recusa.de("arenas.comunidade.recusa.nome_bloqueado");
        };
    }

    /** Editar uma enviada: cria o rascunho já com ela e a caixa de volta à origem. */
    static List<MensagemVista> editar(final ServerPlayer p, final String id) {
        final UUID u = p.m_20148_();
        final ModeloDados d = id == null ? null : ModelosRepositorio.dados(id);
        // Ownership is checked first, before the general requirements and the existing-draft
        // check.
        final ComunidadeRegras.Recusa dono = ComunidadeRegras.dono(d, u);
        if (!dono.ok()) return List.of(erro(dono));

        final ComunidadeRegras.Recusa req = ArenasComunidadeServico.requisitos(p);
        if (!req.ok()) return List.of(erro(req));
        if (RascunhosServico.de(u) != null) {
            return List.of(erro("arenas.comunidade.recusa.ja_tem_rascunho"));
        }

        // Parte da revisão, se houver; senão, da enviada.
        final ModeloDados base = ModelosRepositorio.temRevisao(id)
                ? ModelosRepositorio.revisao(id) : d;
        // Without a stored world origin there is nowhere to rebuild the arena, so editing stops
        // before a draft is created.
        if (base == null || base.origemMundo == null) {
            // Sem origem no mundo não há onde reconstruir a arena.
            return List.of(erro("arenas.comunidade.recusa.sem_origem"));
        }
        // The origin's world must still be on the allowed list at the time of editing.
        if (!ArenasComunidadeConfig.get().enviar().dimensoes().contains(base.origemMundo.dim)) {
            return List.of(erro("arenas.comunidade.recusa.dimensao"));
        }

        // The draft takes its name from the base, which may be the revision, while editando points
        // at the sent arena's id.
        final Rascunho r = RascunhosServico.novoDeJogador(p, base.nome);
        r.dim = base.origemMundo.dim;
        r.editando = d.id;
        // Piso, limites e marcadores estão relativos à origem; voltam a coordenadas do mundo.
        final int ox = base.origemMundo.x;
        final int oy = base.origemMundo.y;
        final int oz = base.origemMundo.z;
        r.canto1 = new int[]{ox, oy, oz};
        // The far corner is origin plus size minus one: origin (100,64,-20) with size 10×5×8 gives
        // (109,68,-13).
        r.canto2 = new int[]{ox + base.tamX() - 1, oy + base.tamY() - 1, oz + base.tamZ() - 1};
        r.formatos = new ArrayList<>(base.formatos);
        r.piso.clear();
        for (int[] b : base.piso) {
            // Each stored floor row holds two corners as six relative numbers, and the origin is
            // added to each axis of both.
            r.piso.add(new int[]{b[0] + ox, b[1] + oy, b[2] + oz, b[3] + ox, b[4] + oy, b[5] + oz});
        }
        // Limits are optional; when absent, both limit corners stay empty and the default applies.
        if (base.limites != null) {
            r.limitesCanto1 = new int[]{base.limites[0] + ox, base.limites[1] + oy,
                    base.limites[2] + oz};
            r.limitesCanto2 = new int[]{base.limites[3] + ox, base.limites[4] + oy,
                    base.limites[5] + oz};
        }
        r.marcadores.clear();
        for (var e : base.marcadores.entrySet()) {
            final List<ModeloDados.Ponto> l = new ArrayList<>();
            // Every point of every marker is shifted by the same origin offset through deslocado.
            for (final ModeloDados.Ponto pt : e.getValue()) l.add(pt.deslocado(ox, oy, oz));
            r.marcadores.put(e.getKey(), l);
        }
        // The whole rebuilt draft is registered once, after all fields are filled.
        RascunhosServico.mudou(p, r);
        // Informa ao jogador a origem da caixa.
        return List.of(ok("arenas.minha.editando", base.nome, ox, oy, oz));
    }

    /** Resumo do rascunho do jogador, ou {@code null} se não houver. */
    static MensagemVista resumo(final Rascunho r) {
        // Returns null for no draft or a draft without the jogador flag, so callers must handle a
        // missing summary.
        if (r == null || !r.jogador) return null;
        final Caixa c = r.caixa();
        // Without a complete model box only the name can be shown.
        if (c == null) return ok("arenas.ferramenta.resumo_sem_caixa", r.nome);
        // Size is joined as X×Y×Z, e.g. "40×10×40".
        final String tam = c.tamX() + "×" + c.tamY() + "×" + c.tamZ();
        // Vazio quando nada falta.
        final String falta = Conferencia.proximoQueFalta(r);
        // The ready message is chosen only when proximoQueFalta returns an empty string; otherwise
        // the first missing item is added to the summary.
        return falta.isEmpty()
                ? ok("arenas.ferramenta.resumo_pronta", r.nome, tam, r.piso.size(), r.marcadores.size())
                : ok("arenas.ferramenta.resumo_jogador", r.nome, tam, r.piso.size(),
                        r.marcadores.size(), falta);
    }
}
