package com.dragonminez.champions.torneio.servidor.dominio;

import com.dragonminez.champions.regras.RegrasDeCombate;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

/** O torneio inteiro: regras, chave e estado, que salva e volta igual. */
public final class Torneio {

    // ===== identidade e regras =====
    public int id;
    public String nome = "";
    public byte tipo = 0;   // 0 = oficial, 1 = comunidade
    public byte formato = 0;// 0 = 1v1, 1 = 2v2, 2 = ffa
    /** 0 = eliminação simples, 1 = dupla eliminação, 2 = grupos, 3 = três lutas, 4 = baterias. */
    public byte tipoChave = 0;
    public EstadoTorneio estado = EstadoTorneio.RASCUNHO;
    public int vagas = 32;
    public int minimo = 4;
    public String preset = "";
    public String presetChave = "";
    public RegrasDeCombate regras = RegrasDeCombate.LIVRE;
    public RegrasPartida partida = RegrasPartida.PADRAO;
    /** Regras da Batalha Real; só valem quando {@link #batalhaReal}. */
    public RegrasFfa ffa = RegrasFfa.PADRAO;
    public boolean resetFinal = true;
    /** Unidades necessárias para a chave de grupos; abaixo disso vai direto ao mata-mata. */
    public int minimoGrupos = 24;
    public int capacidadeArena = 8;
    /** Arenas escolhidas (ids). Vazia = nenhuma escolhida. */
    public List<String> arenas = new ArrayList<>();
    public boolean sementePorPoder;
    public boolean protecao = true;
    public String sagaExigida = "";
    public TabelaPremios premios = TabelaPremios.VAZIA;
    public String anfitriao = "";
    public String horario = "";

    // ===== prazos (ms) =====
    public long criadoMs;
    public long inscricaoAbreMs;
    public long checkinMs;
    public long inicioMs;
    public long fimMs;

    // ===== estado dinâmico =====
    public long semente;
    public final List<Inscricao> inscritos = new ArrayList<>();
    /** Pedidos de dupla pendentes: convidado → quem pediu. Um convite por alvo. */
    public final Map<UUID, UUID> convites = new LinkedHashMap<>();
    public Chave chave;
    /** Onda em jogo (base 0). */
    public int rodadaAtual;
    /** Quando a rodada atual foi liberada — antes disso nada é emitido. */
    public long rodadaLiberadaMs;
    public long ultimaEmissaoMs;
    public long sorteioFimMs;

    public final Set<String> avisos = new LinkedHashSet<>();

    public final List<String> log = new ArrayList<>();

    public boolean premiosEntregues;
    public String motivoFim = "";

    // ===== torneio de comunidade =====

    /** Conta do host; nulo = nenhuma ação de host. */
    public UUID anfitriaoUuid;
    public String anfitriaoIpHash = "";
    public int divulgacoes;
    public long ultimoAnuncioMs;
    /** Pausa controlada pelo host, até esta hora; 0 = sem pausa. */
    public long pausaAteMs;
    public int pausas;
    public int expulsoes;
    public int avisosEnviados;
    public int adiadoMinutos;
    public long ultimoAvisoMs;

    // ===== pacote =====
    /** Id do pacote escolhido na criação. Vazio = sem pacote. */
    public String pacote = "";
    public String pacoteNome = "";
    public String pacoteDescricao = "";

    // ===== taxa de inscrição =====
    public long taxa;
    public String divisaoId = "";
    public String divisaoNome = "";
    public List<Integer> divisao = java.util.List.of();
    public String taxaRecurso = "lumens";
    public int taxaCasaPercent;
    public int taxaAnfitriaoPercent;
    public int taxaMinimoReais;

    /** As taxas registradas neste torneio. */
    public final List<TaxaPaga> taxas = new ArrayList<>();
    public boolean poteEntregue;
    public long poteCampeao;

    // ===== log =====
    private static final int MAX_LOG = 300;

    public boolean pausadoPeloAnfitriao(long agora) {
        return pausaAteMs > 0 && agora < pausaAteMs;
    }

    public boolean comunidade() {
        return tipo == 1;
    }

    /** Só o host opera — pelo id da conta, nunca por nome. */
    public boolean ehAnfitriao(UUID jogador) {
        return jogador != null && comunidade() && jogador.equals(anfitriaoUuid);
    }

    /**
     * Devolve o motivo de a combinação formato × chave não ser suportada, ou vazio quando é.
     */
    public static String suporte(byte formato, byte tipoChave) {
        // The checks run in this order: three fights is refused first, then ffa must use heats,
        // then heats must be ffa. For example, (2, 0) and (0, 4) are refused, while (1, 2) and (2,
        // 4) pass.
        if (tipoChave == 3) {
            return "tipo de chave ainda não suportado (três lutas)";
        }
        if (formato == 2) {
            return tipoChave == 4
                    ? ""
                    : "a Batalha Real (ffa) usa a chave \"baterias\"";
        }
        if (formato != 0 && formato != 1) {
            return "formato desconhecido";
        }
        if (tipoChave == 4) {
            return "a chave \"baterias\" é só da Batalha Real (ffa)";
        }
        if (tipoChave != 0
                && tipoChave != 1
                && tipoChave != 2) {
            return "tipo de chave desconhecido";
        }
        return "";
    }

    public static byte formatoPorNome(String s) {
        // A null or blank name means 1v1. An unknown name gives -1.
        String k = s == null ? "" : s.trim().toLowerCase(Locale.ROOT);
        return switch (k) {
            case "2v2", "duplas" -> 1;
            case "ffa", "todos_contra_todos", "batalha_real" -> 2;
            case "1v1", "" -> 0;
            default -> -1;
        };
    }

    public static String nomeFormato(byte f) {
        return f == 1
                ? "2v2"
                : f == 2 ? "ffa" : f == 0 ? "1v1" : "?";
    }

    public static byte tipoChavePorNome(String s) {
        String k = s == null ? "" : s.trim().toLowerCase(Locale.ROOT);
        return switch (k) {
            case "", "eliminacao_simples", "simples" -> 0;
            case "dupla_eliminacao", "dupla" -> 1;
            case "grupos" -> 2;
            case "tres_lutas" -> 3;
            case "baterias" -> 4;
            default -> -1;
        };
    }

    public static String nomeTipoChave(byte t) {
        return switch (t) {
            case 0 -> "eliminacao_simples";
            case 1 -> "dupla_eliminacao";
            case 2 -> "grupos";
            case 3 -> "tres_lutas";
            case 4 -> "baterias";
            default -> "?";
        };
    }

    public boolean duplas() {
        return formato == 1;
    }

    public boolean batalhaReal() {
        return formato == 2;
    }

    /** O inscrito com esse UUID, ou {@code null}. */
    public Inscricao inscrito(UUID jogador) {
        if (jogador == null) {
            return null;
        }
        for (Inscricao i : inscritos) {
            if (jogador.equals(i.uuid)) {
                return i;
            }
        }
        return null;
    }

    public int confirmados() {
        int n = 0;
        for (Inscricao i : inscritos) {
            if (i.confirmado) {
                n++;
            }
        }
        return n;
    }

    public boolean lotado() {
        return inscritos.size() >= vagas;
    }

    public boolean inscrever(Inscricao i) {
        if (i == null || i.uuid == null || inscrito(i.uuid) != null) {
            return false;
        }
        if (lotado()) {
            return false;
        }
        inscritos.add(i);
        return true;
    }

    /** Remove o inscrito, desfaz a parceria dele e apaga os convites que o envolvem. */
    public boolean remover(UUID jogador) {
        Inscricao i = inscrito(jogador);
        if (i == null) {
            return false;
        }
        if (i.parceiro != null) {
            Inscricao p = inscrito(i.parceiro);
            if (p != null) {
                p.parceiro = null;
            }
        }
        // This drops the invitation addressed to the player and every invitation the player sent.
        convites.remove(jogador);
        convites.values().removeIf(jogador::equals);
        return inscritos.remove(i);
    }

    /** Tira os que não confirmaram presença. */
    public List<Inscricao> cortarNaoConfirmados() {
        List<Inscricao> fora = new ArrayList<>();
        for (Inscricao i : inscritos) {
            if (!i.confirmado) {
                fora.add(i);
            }
        }
        // Removal runs after the scan, so inscritos is not changed while it is being iterated.
        for (Inscricao i : fora) {
            remover(i.uuid);
        }
        return fora;
    }

    // === duplas ===

    /** Tira, no formato de duplas, quem ficou sem parceiro inscrito. */
    public List<Inscricao> cortarSemDupla() {
        List<Inscricao> fora = new ArrayList<>();
        if (!duplas()) {
            return fora;
        }
        for (Inscricao i : inscritos) {
            // A partner who was removed counts the same as having no partner.
            if (i.parceiro == null || inscrito(i.parceiro) == null) {
                fora.add(i);
            }
        }
        for (Inscricao i : fora) {
            remover(i.uuid);
        }
        return fora;
    }

    /**
     * As unidades que entram na chave: na 1v1, cada inscrito; na 2v2, cada dupla uma vez.
     */
    public List<Unidade> unidades() {
        List<Unidade> l = new ArrayList<>();
        if (!duplas()) {
            for (Inscricao i : inscritos) {
                l.add(Unidade.de(i));
            }
            return l;
        }
        Set<UUID> vistos = new HashSet<>();
        for (Inscricao i : inscritos) {
            // Each pair is added once, at whichever partner comes first in entry order.
            if (i.parceiro == null || vistos.contains(i.uuid)) {
                continue;
            }
            Inscricao p = inscrito(i.parceiro);
            // One-sided links form no unit. cortarSemDupla keeps such players, because their
            // partner is still entered, so they stay out of the bracket instead.
            if (p == null || !i.uuid.equals(p.parceiro)) {
                continue; // parceria não recíproca: não forma dupla
            }
            vistos.add(i.uuid);
            vistos.add(p.uuid);
            l.add(Unidade.dupla(i, p));
        }
        return l;
    }

    /** O id da unidade do jogador — na 1v1, ele mesmo; na 2v2, o menor UUID da dupla. */
    public UUID unidadeDe(UUID jogador) {
        if (!duplas() || jogador == null) {
            return jogador;
        }
        Inscricao i = inscrito(jogador);
        if (i == null || i.parceiro == null) {
            return jogador;
        }
        // UUID.compareTo sets the order. Both partners map to the same id, so lookups by either
        // member meet on one unit.
        return jogador.compareTo(i.parceiro) <= 0 ? jogador : i.parceiro;
    }

    /** Os membros da unidade (1 na 1v1; a dupla na 2v2). */
    public List<UUID> membros(UUID unidade) {
        if (!duplas() || unidade == null) {
            return unidade == null ? List.of() : List.of(unidade);
        }
        Inscricao i = inscrito(unidade);
        if (i == null || i.parceiro == null) {
            return List.of(unidade);
        }
        return List.of(unidade, i.parceiro);
    }

    /** Verdadeiro se algum membro da unidade desistiu ou não está mais inscrito. */
    private boolean unidadeDesistiu(UUID unidade) {
        for (UUID m : membros(unidade)) {
            Inscricao i = inscrito(m);
            if (i == null || i.desistiu) {
                return true;
            }
        }
        return false;
    }

    /** Verdadeiro se a unidade é toda de jogadores falsos (de teste). */
    public boolean unidadeDeTeste(UUID unidade) {
        return unidadeFalsa(unidade);
    }

    private boolean unidadeFalsa(UUID unidade) {
        for (UUID m : membros(unidade)) {
            Inscricao i = inscrito(m);
            if (i == null || !i.falso) {
                return false;
            }
        }
        return true;
    }

    // === convites ===

    /** {@code ""} se foi, ou a chave de erro. */
    public String convidar(UUID de, UUID para) {
        if (!duplas()) {
            return "torneio.dupla.nao_e_duplas";
        }
        if (estado != EstadoTorneio.INSCRICOES) {
            return "torneio.dupla.travada";
        }
        Inscricao i = inscrito(de);
        if (i == null) {
            return "torneio.bloqueio.nao_inscrito";
        }
        if (i.parceiro != null) {
            return "torneio.dupla.ja_tem";
        }
        if (para == null || para.equals(de)) {
            return "torneio.dupla.invalido";
        }
        Inscricao o = inscrito(para);
        if (o != null && o.parceiro != null) {
            return "torneio.dupla.outro_tem";
        }
        UUID pendente = convites.get(para);
        if (pendente != null && !pendente.equals(de)) {
            return "torneio.dupla.convite_pendente";
        }
        // Keyed by target, each player holds at most one incoming invitation. This line also caps
        // each inviter at one outgoing invitation. Re-inviting the same target is allowed.
        convites.values().removeIf(de::equals); // um convite aberto por quem convida
        convites.put(para, de);
        return "";
    }

    /** De quem é o convite aberto para o jogador — {@code null} se não tem nenhum. */
    public UUID conviteDe(UUID para) {
        return convites.get(para);
    }

    /** {@code ""} se o convite virou dupla, ou a chave de erro. */
    public String aceitar(UUID para) {
        if (estado != EstadoTorneio.INSCRICOES) {
            return "torneio.dupla.travada";
        }
        UUID de = convites.get(para);
        if (de == null) {
            return "torneio.dupla.sem_convite";
        }
        Inscricao a = inscrito(de);
        Inscricao b = inscrito(para);
        if (a == null) {
            // An invitation from someone no longer entered is dropped.
            convites.remove(para);
            return "torneio.dupla.sem_convite";
        }
        // The invitation is kept, so it can still be accepted once the target enters.
        if (b == null) {
            return "torneio.bloqueio.nao_inscrito";
        }
        if (a.parceiro != null || b.parceiro != null) {
            convites.remove(para);
            return "torneio.dupla.ja_tem";
        }
        a.parceiro = para;
        b.parceiro = de;
        convites.remove(para);
        convites.remove(de);
        convites.values().removeIf(u -> u.equals(de) || u.equals(para));
        return "";
    }

    public UUID recusar(UUID para) {
        return convites.remove(para);
    }

    /** Desfaz a parceria (só na inscrição). Devolve o ex-parceiro. */
    public UUID desfazer(UUID jogador) {
        if (estado != EstadoTorneio.INSCRICOES) {
            return null;
        }
        Inscricao i = inscrito(jogador);
        if (i == null || i.parceiro == null) {
            return null;
        }
        UUID ex = i.parceiro;
        Inscricao p = inscrito(ex);
        if (p != null) {
            p.parceiro = null;
        }
        i.parceiro = null;
        return ex;
    }

    /**
     * O host casa dois inscritos como dupla — no rascunho ou na preparação.
     *
     * @return {@code ""} se pareou, ou a chave de tradução do motivo da recusa.
     */
    public String parear(UUID a, UUID b) {
        if (!duplas()) {
            return "torneio.dupla.nao_e_duplas";
        }
        if (estado != EstadoTorneio.RASCUNHO && !estado.preparacao()) {
            return "torneio.dupla.travada";
        }
        Inscricao x = inscrito(a);
        Inscricao y = inscrito(b);
        if (x == null || y == null || a.equals(b)) {
            return "torneio.dupla.invalido";
        }
        // quem já tinha par volta a ficar sozinho
        for (Inscricao i : List.of(x, y)) {
            // A previous partner of either player is freed first, so no third entrant keeps a link
            // to x or y.
            if (i.parceiro == null) continue;
            Inscricao p = inscrito(i.parceiro);
            if (p != null) p.parceiro = null;
            i.parceiro = null;
        }
        // Unlike aceitar, the host can pair in draft or preparation, and even players who already
        // had partners.
        x.parceiro = b;
        y.parceiro = a;
        convites.remove(a);
        convites.remove(b);
        convites.values().removeIf(u -> u.equals(a) || u.equals(b));
        return "";
    }

    /** Pareia, em ordem, os inscritos falsos sem parceiro. Devolve quantos pares formou. */
    public int parearTestes() {
        if (!duplas()) {
            return 0;
        }
        int pares = 0;
        Inscricao sozinho = null; // um falso aguardando par
        for (Inscricao i : inscritos) {
            if (!i.falso || i.parceiro != null) {
                continue;
            }
            if (sozinho == null) {
                sozinho = i;
                continue;
            }
            // Unpaired test entrants are paired in entry order. For example, 5 of them give 2
            // pairs, with the fifth left alone. Invitations are not touched.
            sozinho.parceiro = i.uuid;
            i.parceiro = sozinho.uuid;
            sozinho = null;
            pares++;
        }
        // ímpar: o último fica sem par
        return pares;
    }

    /** Nome de quem mandou o convite ao jogador, ou vazio. */
    public String nomeConvite(UUID jogador) {
        UUID de = jogador == null ? null : convites.get(jogador);
        Inscricao i = inscrito(de);
        return i == null ? "" : i.nome;
    }

    /** Nome do parceiro do jogador, ou vazio. */
    public String nomeParceiro(UUID jogador) {
        Inscricao i = inscrito(jogador);
        if (i == null || i.parceiro == null) {
            return "";
        }
        Inscricao p = inscrito(i.parceiro);
        return p == null ? "" : p.nome;
    }

    /**
     * A situação de um jogador no torneio: 0 = fora, 1 = inscrito, 2 = confirmado,
     * 3 = em jogo, 4 = fora da disputa, 5 = campeão.
     */
    public byte situacao(UUID jogador) {
        Inscricao i = inscrito(jogador);
        if (i == null) {
            return 0;
        }
        return switch (estado) {
            case RASCUNHO, INSCRICOES, CHECKIN -> i.confirmado
                    ? (byte) 2
                    : (byte) 1;
            // A withdrawn entrant counts as out even if never eliminated.
            case SORTEIO, EM_ANDAMENTO, PAUSADO -> (i.eliminado() || i.desistiu)
                    ? (byte) 4
                    : (byte) 3;
            case FINALIZADO -> "1".equals(i.colocacao)
                    ? (byte) 5
                    : (byte) 4;
            case CANCELADO -> 0;
        };
    }

    /** Travado enquanto ainda pode jogar; jogadores falsos nunca ficam travados. */
    public boolean travado(UUID jogador) {
        Inscricao i = inscrito(jogador);
        if (i == null || i.falso) {
            return false;
        }
        // During check-in, only confirmed entrants are locked.
        if (estado == EstadoTorneio.CHECKIN) {
            return i.confirmado;
        }
        if (estado.emCurso()) {
            return !i.eliminado() && !i.desistiu;
        }
        return false;
    }

    public boolean participando(UUID jogador) {
        Inscricao i = inscrito(jogador);
        if (i == null || !estado.ativo()) {
            return false;
        }
        // em curso, só participa quem não foi eliminado nem desistiu
        return !estado.emCurso() || (!i.eliminado() && !i.desistiu);
    }

    // =========================================================================
    //  sorteio e chave
    // =========================================================================

    /** Sorteia a chave a partir das unidades inscritas e resolve o que não exige partida. */
    public Sorteio.Resultado sortear(Random rnd, long agora) {
        // a semente é gerada só no primeiro sorteio
        if (semente == 0) {
            // The low bit is forced to 1, so the seed is never 0. Zero is the "not drawn yet"
            // marker tested above, so a redraw keeps the first seed, and every tie-break derived
            // from it stays the same.
            semente = rnd.nextLong() | 1L;
        }
        // This clears everything a previous draw left on the entrants, so a redraw starts clean.
        // Open pair invitations are dropped because the units are fixed from this point on.
        rodadaAtual = 0;
        ultimaEmissaoMs = 0;
        for (Inscricao i : inscritos) {
            i.eliminadoNaRodada = -1;
            i.colocacao = "";
            i.semente = 0;
        }
        convites.clear();

        List<Unidade> us = unidades();
        Sorteio.Modo modo = sementePorPoder ? Sorteio.Modo.PODER : Sorteio.Modo.ALEATORIO;

        Sorteio.Resultado r;
        // Battle Royale always goes to heats, whatever tipoChave says. Groups need at least max(4,
        // minimoGrupos) units. With fewer, a groups tournament falls through to the plain knockout
        // below.
        if (batalhaReal()) {
            int n = us.size();
            int baterias = baterias(n);
            List<List<Unidade>> caixas = Sorteio.distribuir(us, baterias, modo, protecao, rnd);
            chave = Chave.baterias(caixas);
            r = new Sorteio.Resultado(chave, Sorteio.conflitosEmCaixas(caixas), 0);
        } else if (tipoChave == 2 && us.size() >= Math.max(4, minimoGrupos)) {
            // grupos de até 4, no máximo 16 grupos
            int g = Math.min(16, (us.size() + 3) / 4);
            // The group count is ceil(n / 4), capped at 16. For example, 30 units gives (30 + 3) /
            // 4 = 8 groups. 70 units would give 18, which is capped to 16, so groups hold 4 or 5
            // units each.
            List<List<Unidade>> caixas = Sorteio.distribuir(us, g, modo, protecao, rnd);
            chave = Chave.grupos(caixas, 2);
            r = new Sorteio.Resultado(chave, Sorteio.conflitosEmCaixas(caixas), 0);
        } else {
            // abaixo do mínimo de grupos o torneio começa direto no mata-mata
            Sorteio.Posicoes p = Sorteio.posicoes(us, modo, protecao, rnd);
            // Only tipoChave 1 builds a double-elimination bracket. A groups tournament that fell
            // short of minimoGrupos gets single elimination here.
            chave =
                    tipoChave == 1
                            ? Chave.dupla(p.posicoes().size(), resetFinal)
                            : Chave.simples(p.posicoes().size());
            // The bracket is seeded first, and then the same positions are copied onto the
            // entrants. Their semente was zeroed above, so only this draw's seeds remain.
            chave.semearMataMata(p.posicoes(), p.sementes());
            Sorteio.aplicarSementes(inscritos, p);
            r = new Sorteio.Resultado(chave, p.conflitos(), p.desequilibrio());
        }
        // Byes, withdrawals and test-only pairings in the first wave are settled before the result
        // is returned.
        resolverAutomaticos(agora);
        return r;
    }

    /** As rodadas da chave (0 antes do sorteio). */
    public int totalRodadas() {
        return chave == null ? 0 : chave.totalRodadas();
    }

    /** Tamanho de uma bateria: o menor entre o máximo do ffa e a capacidade da arena, no mínimo 2. */
    public int tamanhoBateria() {
        // Heat size is the smaller of the ffa maximum and the arena capacity, never below 2. For
        // example, an ffa maximum of 12 and a capacity of 8 gives 8.
        return Math.max(2, Math.min(ffa.bateriaMaxima(), capacidadeArena));
    }

    public int tamanhoDecisiva() {
        return Math.max(2, Math.min(ffa.tamanhoDecisiva(), tamanhoBateria()));
    }

    /** Quantas baterias são necessárias para {@code n} unidades (no máximo 63). */
    public int baterias(int n) {
        int max = tamanhoBateria();
        // The heat count is ceil(n / size), capped at 63. For example, 20 units at size 8 gives 3
        // heats. Past 63 × size units, heats grow beyond size.
        return n <= max ? 1 : Math.min(63, (n + max - 1) / max);
    }

    /** A arena do confronto, em rodízio pelo id; vazio se nenhuma arena foi escolhida. */
    public String arenaDe(Confronto c) {
        if (arenas.isEmpty()) {
            return "";
        }
        // Match ids start at 1 and cycle through the arenas. For example, with 3 arenas, ids 1 and
        // 4 use the first arena and id 5 the second. floorMod keeps the index non-negative for ids
        // ≤ 0.
        return arenas.get(Math.floorMod((c == null ? 0 : c.id - 1), arenas.size()));
    }

    // =========================================================================
    //  confrontos resolvidos sem partida
    // =========================================================================

    /** Resolve na onda atual o que não exige partida (passes, desistências, testes). Devolve os resolvidos. */
    public List<Confronto> resolverAutomaticos(long agora) {
        List<Confronto> r = new ArrayList<>();
        if (chave == null) {
            return r;
        }
        for (Confronto c : chave.daRodada(rodadaAtual)) {
            // Concluded or in-flight matches are never touched, so a running match is not
            // overridden by an automatic result.
            if (c.concluido() || c.emVoo()) {
                continue;
            }
            if (c.ehBateria()) {
                if (c.lados.isEmpty()) {
                    continue; // ainda não semeada
                }
                List<UUID> presentes = new ArrayList<>();
                List<UUID> fora = new ArrayList<>();
                boolean todosFalsos = true;
                for (Lado l : c.lados) {
                    if (!l.ehJogador()) {
                        continue;
                    }
                    if (unidadeDesistiu(l.uuid())) {
                        fora.add(l.uuid());
                    } else {
                        presentes.add(l.uuid());
                    }
                    if (!unidadeFalsa(l.uuid())) {
                        todosFalsos = false;
                    }
                }
                // só encerra sem partida com no máximo um presente ou só jogadores de teste
                if (presentes.size() <= 1 || todosFalsos) {
                    // The order comes from the seed, not from the order of the sides. Reloading
                    // and resolving again gives the same placements.
                    presentes.sort(Comparator.comparingLong(u -> Chave.desempate(semente, u)));
                    List<Confronto.ResultadoFfa> res = new ArrayList<>();
                    // Present units take places 1, 2, 3 and so on. All withdrawn units share the
                    // next place, because pos is not advanced for them. For example, 2 present and
                    // 3 withdrawn gives 1, 2, 3, 3, 3.
                    int pos = 1;
                    for (UUID u : presentes) {
                        res.add(new Confronto.ResultadoFfa(u, pos++, 0, 0));
                    }
                    for (UUID u : fora) {
                        res.add(new Confronto.ResultadoFfa(u, pos, 0, 0));
                    }
                    // Reason 5 is used when nobody is present and 4 otherwise. Points are not
                    // supplied, so they come from the ffa table.
                    concluirBateria(
                            c,
                            res,
                            presentes.isEmpty() ? (byte) 5 : (byte) 4,
                            false,
                            agora);
                    r.add(c);
                }
                continue;
            }
            // A side still waiting on an earlier result blocks automatic resolution.
            if (c.a.aDefinir() || c.b.aDefinir()) {
                continue; // lado ainda sem definição
            }
            byte vencedor;
            byte motivo;
            if (!c.a.ehPasse() && !c.b.ehPasse()) {
                boolean da = unidadeDesistiu(c.a.uuid());
                boolean db = unidadeDesistiu(c.b.uuid());
                if (da || db) {
                    // 0 means both sides withdrew. Otherwise the side that stayed wins: 2 when a
                    // withdrew, 1 when b withdrew.
                    vencedor = (da && db) ? (byte) 0 : da ? (byte) 2 : (byte) 1;
                    motivo = 5;
                } else if (unidadeFalsa(c.a.uuid()) && unidadeFalsa(c.b.uuid())) {
                    // Two test-only units never play. Side a is given the win.
                    vencedor = 1;
                    motivo = 4;
                } else {
                    continue; // dois reais: a partida decide
                }
            } else {
                // For a bye, the side that is a player wins. If both sides are byes, vencedor is
                // 0. Reason 7 marks this case.
                vencedor = c.a.ehJogador() ? (byte) 1 : c.b.ehJogador() ? (byte) 2 : (byte) 0;
                motivo = 7;
            }
            concluir(c, vencedor, motivo, (byte) 0, (byte) 0, List.of(), agora);
            r.add(c);
        }
        return r;
    }

    // =========================================================================
    //  resultados
    // =========================================================================

    /** Aplica um resultado só se o token bater com o do confronto em jogo. */
    public boolean aplicarResultado(
            int confrontoId,
            int token,
            byte vencedor,
            byte motivo,
            byte placarA,
            byte placarB,
            List<Confronto.RoundJogado> rounds,
            long agora) {
        if (chave == null) {
            return false;
        }
        Confronto c = chave.confronto(confrontoId);
        // The token must match the current emission. emitir bumps it every time a match is called,
        // so a result from an earlier call of the same match is refused. Heats are refused here
        // and go through aplicarResultadoBateria.
        if (c == null || c.ehBateria() || !c.emVoo() || c.token != token) {
            return false;
        }
        concluir(c, vencedor, motivo, placarA, placarB, rounds, agora);
        return true;
    }

    private void concluir(Confronto c, byte vencedor, byte motivo,
                          byte pa, byte pb, List<Confronto.RoundJogado> rounds, long agora) {
        // The result is recorded in the bracket before eliminadosPor is read for the same match.
        chave.concluir(c, vencedor, motivo, pa, pb, agora);
        // Rounds are replaced, not appended. A null list leaves the match with no rounds.
        c.rounds.clear();
        if (rounds != null) {
            c.rounds.addAll(rounds);
        }
        for (UUID u : chave.eliminadosPor(c)) {
            eliminar(u, c.rodada);
        }
    }

    /** Aplica o resultado de uma bateria só se o token bater com o da bateria em jogo. */
    public boolean aplicarResultadoBateria(
            int bateriaId, int token, List<Confronto.ResultadoFfa> colocacoes, byte motivo, long agora) {
        if (chave == null) {
            return false;
        }
        Confronto c = chave.confronto(bateriaId);
        if (c == null || !c.ehBateria() || !c.emVoo() || c.token != token) {
            return false;
        }
        concluirBateria(c, colocacoes, motivo, true, agora);
        return true;
    }

    /**
     * Fecha uma bateria: normaliza as colocações (só participantes, sem repetidos, quem não
     * constou fica em último), calcula os pontos pela tabela quando não vierem prontos e,
     * na decisiva, elimina todos menos o primeiro.
     */
    void concluirBateria(
            Confronto c, List<Confronto.ResultadoFfa> recebidos, byte motivo, boolean pontosProntos, long agora) {
        List<UUID> ids = new ArrayList<>();
        for (Lado l : c.lados) {
            if (l.ehJogador()) {
                ids.add(l.uuid());
            }
        }
        Map<UUID, Confronto.ResultadoFfa> por = new LinkedHashMap<>();
        if (recebidos != null) {
            for (Confronto.ResultadoFfa x : recebidos) {
                // Only players on this heat's sides are kept. For a repeated uuid, the first entry
                // counts.
                if (ids.contains(x.uuid()) && !por.containsKey(x.uuid())) {
                    por.put(x.uuid(), x);
                }
            }
        }
        // colocação sem valor (<= 0) vai para o fim; empates mantêm a mesma posição
        List<Confronto.ResultadoFfa> conhecidos = new ArrayList<>(por.values());
        // Non-positive placements sort to the end. List.sort is stable, so equal placements keep
        // the order they were received in.
        conhecidos.sort(Comparator.comparingInt(x -> x.colocacao() <= 0 ? Integer.MAX_VALUE : x.colocacao()));
        List<Confronto.ResultadoFfa> fim = new ArrayList<>();
        int pos = 1;
        int ultimoValor = Integer.MIN_VALUE;
        int ultimoPos = 0;
        for (Confronto.ResultadoFfa x : conhecidos) {
            // This gives competition ranking. Ties share a place, and the next place skips ahead
            // by the number of tied entries. For example, received 1, 2, 2, 3 becomes 1, 2, 2, 4.
            // A non-positive placement becomes last place, ids.size().
            int col = x.colocacao() <= 0 ? ids.size() : (x.colocacao() == ultimoValor ? ultimoPos : pos);
            ultimoValor = x.colocacao();
            ultimoPos = col;
            fim.add(new Confronto.ResultadoFfa(
                    x.uuid(),
                    col,
                    Math.max(0, x.kos()),
                    pontosProntos ? Math.max(0, x.pontos()) : ffa.pontos(col, x.kos())));
            pos++;
        }
        // quem não constou fica em último
        for (UUID u : ids) {
            if (!por.containsKey(u)) {
                // A participant with no entry is put in last place with 0 KOs. Points are 0 when
                // pointsProntos is set, and the table's last-place score otherwise.
                fim.add(new Confronto.ResultadoFfa(u, ids.size(), 0, pontosProntos ? 0 : ffa.pontos(ids.size(), 0)));
            }
        }
        c.colocacoes.clear();
        c.colocacoes.addAll(fim);
        c.estado = 3;
        c.vencedor = 0;
        c.motivo = motivo;
        c.fimMs = agora;
        // Only the decisive heat eliminates anyone here. Units left out after regular heats are
        // eliminated in semearDecisiva.
        if (c.decisiva) {
            for (Confronto.ResultadoFfa x : fim) {
                if (x.colocacao() != 1) {
                    eliminar(x.uuid(), c.rodada);
                }
            }
        }
    }

    private void eliminar(UUID unidade, int rodada) {
        for (UUID m : membros(unidade)) {
            Inscricao i = inscrito(m);
            // A member who is already eliminated keeps the round recorded first. This is why
            // reviver only brings back eliminations from the current wave.
            if (i != null && !i.eliminado()) {
                i.eliminadoNaRodada = rodada;
            }
        }
    }

    // =========================================================================
    //  emissão de lutas
    // =========================================================================

    public int emVoo() {
        int n = 0;
        if (chave != null) {
            for (Confronto c : chave.daRodada(rodadaAtual)) {
                if (c.emVoo()) {
                    n++;
                }
            }
        }
        return n;
    }

    /** Agenda a chamada de até {@code max} confrontos jogáveis da onda atual, espaçados por {@code intervaloMs}. */
    public List<Confronto> planejar(long liberadoMs, int max, long intervaloMs, long avisoMs) {
        List<Confronto> r = new ArrayList<>();
        if (chave == null) {
            return r;
        }
        int i = 0;
        for (Confronto c : chave.daRodada(rodadaAtual)) {
            if (i >= max) {
                break;
            }
            if (c.concluido() || c.emVoo() || !c.jogavel()) {
                continue;
            }
            // Call times are evenly spaced after the warning. For example, with liberado 0,
            // intervalo 30000 and aviso 10000, the times are 10000, 40000 and 70000. Only
            // chamadaMs is set here; state and token are left as they are.
            c.chamadaMs = liberadoMs + (i * intervaloMs) + avisoMs;
            r.add(c);
            i++;
        }
        return r;
    }

    /** Chama um confronto por vez, respeitando a liberação da rodada e o intervalo entre emissões. */
    public Confronto emitir(long agora, int livres, long intervaloMs, long avisoMs) {
        if (chave == null || estado != EstadoTorneio.EM_ANDAMENTO || livres <= 0) {
            return null;
        }
        if (agora < rodadaLiberadaMs) {
            return null;
        }
        // ultimaEmissaoMs == 0 means nothing has been emitted in this wave, so the first call goes
        // out at once. sortear, avancarRodada and anularEmVoo reset it.
        if (ultimaEmissaoMs > 0 && agora - ultimaEmissaoMs < intervaloMs) {
            return null;
        }
        for (Confronto c : chave.daRodada(rodadaAtual)) {
            if (c.concluido() || c.emVoo() || !c.jogavel()) {
                continue;
            }
            // At most one match is called per call, regardless of how many slots are free. It
            // stays in state 1 until marcarAoVivo sees its call time pass. inicioMs and partidaId
            // stay empty until then.
            c.estado = 1;
            c.chamadaMs = agora + avisoMs;
            c.inicioMs = 0;
            c.partidaId = null;
            // Bumping the token voids any result still arriving from an earlier emission of this
            // match.
            c.token++;
            ultimaEmissaoMs = agora;
            return c;
        }
        return null;
    }

    /** Passa para ao vivo os confrontos chamados cuja hora de chamada chegou. */
    public List<Confronto> marcarAoVivo(long agora) {
        List<Confronto> r = new ArrayList<>();
        if (chave == null) {
            return r;
        }
        for (Confronto c : chave.daRodada(rodadaAtual)) {
            // Only called matches (state 1) go live, and only once their call time is reached.
            if (c.estado == 1 && agora >= c.chamadaMs) {
                c.estado = 2;
                c.inicioMs = agora;
                r.add(c);
            }
        }
        return r;
    }

    // =========================================================================
    //  avanço de onda
    // =========================================================================

    public boolean rodadaCompleta() {
        return chave != null && chave.rodadaCompleta(rodadaAtual);
    }

    public boolean naFinal() {
        return chave == null || chave.nadaDepoisDe(rodadaAtual);
    }

    /** Avança para a próxima onda quando a atual está completa. */
    public boolean avancarRodada(long liberadaMs) {
        // The wave never advances while a match in it is still open, nor past the last wave.
        if (!rodadaCompleta() || naFinal()) {
            return false;
        }
        rodadaAtual++;
        // fim da fase de grupos: monta o mata-mata com os classificados
        if (chave.tipo() == 2 && rodadaAtual >= chave.ondaMataMata() && !chave.mataMataSemeado()) {
            semearMataMata();
        }
        // fim das baterias: monta a decisiva
        if (chave.tipo() == 4
                && rodadaAtual >= chave.ondaMataMata()
                && chave.decisivaPendente()) {
            semearDecisiva();
        }
        // The new wave emits nothing before liberadaMs. Clearing ultimaEmissaoMs keeps the
        // previous wave's spacing from holding back its first call.
        rodadaLiberadaMs = liberadaMs;
        ultimaEmissaoMs = 0;
        return true;
    }

    /**
     * Monta o mata-mata a partir da classificação dos grupos (pontos, saldo, dano e, por fim,
     * a semente), nível a nível de posição. Desistentes ficam de fora; quem não entra é
     * eliminado na rodada anterior ao mata-mata.
     */
    void semearMataMata() {
        // Units are rebuilt from the current entrants. A pair broken or removed since the groups
        // were drawn has no entry here and is skipped below.
        Map<UUID, Unidade> porId = new LinkedHashMap<>();
        for (Unidade u : unidades()) {
            porId.put(u.id(), u);
        }
        List<List<Chave.LinhaGrupo>> tabelas = new ArrayList<>();
        for (Chave.Grupo g : chave.grupos()) {
            tabelas.add(chave.classificacao(g.indice(), semente));
        }
        List<Unidade> ordem = new ArrayList<>();
        Set<UUID> dentro = new HashSet<>();
        for (int pos = 0; pos < chave.classificadosPorGrupo(); pos++) {
            List<Chave.LinhaGrupo> nivel = new ArrayList<>();
            List<Integer> grupoDe = new ArrayList<>();
            for (int g = 0; g < tabelas.size(); g++) {
                if (pos < tabelas.get(g).size()) {
                    nivel.add(tabelas.get(g).get(pos));
                    grupoDe.add(g);
                }
            }
            List<Integer> idx = new ArrayList<>();
            for (int i = 0; i < nivel.size(); i++) {
                idx.add(i);
            }
            // Units are ranked within one tier: all group winners first, then all runners-up, and
            // so on. The order is points, balance and damage, each highest first, then the seed
            // tie-break, lowest first.
            idx.sort((x, y) -> {
                Chave.LinhaGrupo a = nivel.get(x);
                Chave.LinhaGrupo b = nivel.get(y);
                if (a.pontos() != b.pontos()) {
                    return Integer.compare(b.pontos(), a.pontos());
                }
                if (a.saldo() != b.saldo()) {
                    return Integer.compare(b.saldo(), a.saldo());
                }
                if (a.dano() != b.dano()) {
                    return Long.compare(b.dano(), a.dano());
                }
                return Long.compare(Chave.desempate(semente, a.uuid()), Chave.desempate(semente, b.uuid()));
            });
            for (int i : idx) {
                Chave.LinhaGrupo l = nivel.get(i);
                Unidade u = porId.get(l.uuid());
                // Withdrawn or vanished units are skipped. The knockout can therefore hold fewer
                // than classificadosPorGrupo × number of groups units.
                if (u == null || unidadeDesistiu(l.uuid())) {
                    continue;
                }
                // Each qualifier carries its group as "g:<index>", and the draw below runs with
                // protection on.
                ordem.add(u.comChave("g:" + grupoDe.get(i)));
                dentro.add(u.id());
            }
        }
        // Order mode together with a Random built from the seed makes the knockout draw the same
        // every time for the same groups.
        Sorteio.Posicoes p = Sorteio.posicoes(ordem, Sorteio.Modo.ORDEM, true, new Random(semente));
        chave.semearMataMata(p.posicoes(), p.sementes());
        // quem não entrou é eliminado na rodada anterior ao mata-mata
        for (Chave.Grupo g : chave.grupos()) {
            for (UUID u : g.membros()) {
                if (!dentro.contains(u)) {
                    // Those not qualifying are eliminated in ondaMataMata() - 1, the last group
                    // wave. Anyone already eliminated keeps their earlier round.
                    eliminar(u, chave.ondaMataMata() - 1);
                }
            }
        }
    }

    /**
     * Monta a bateria decisiva, sem os desistentes das baterias; quem não entra nela é
     * eliminado na rodada da sua bateria.
     */
    void semearDecisiva() {
        // Only withdrawals from regular heats are passed on as exclusions; the decisive heat
        // itself is not scanned.
        Set<UUID> desistiram = new HashSet<>();
        for (Confronto c : chave.todos()) {
            if (c.ehBateria() && !c.decisiva) {
                for (Lado l : c.lados) {
                    if (l.ehJogador() && unidadeDesistiu(l.uuid())) {
                        desistiram.add(l.uuid());
                    }
                }
            }
        }
        // Every player in a regular heat who is not in the returned list is eliminated in that
        // heat's own round.
        Set<UUID> entraram = new HashSet<>(chave.semearDecisiva(tamanhoDecisiva(), semente, desistiram));
        for (Confronto c : chave.todos()) {
            if (c.ehBateria() && !c.decisiva) {
                for (Lado l : c.lados) {
                    if (l.ehJogador() && !entraram.contains(l.uuid())) {
                        eliminar(l.uuid(), c.rodada);
                    }
                }
            }
        }
    }

    public void finalizar(long agora) {
        estado = EstadoTorneio.FINALIZADO;
        fimMs = agora;
        Map<UUID, String> col = Colocacao.calcular(chave, semente);
        for (Inscricao i : inscritos) {
            // Placement is looked up by unit id, the smaller UUID of a pair in 2v2, so both
            // partners get the same place. Entrants without a placement get "". situacao treats
            // "1" as champion.
            i.colocacao = col.getOrDefault(unidadeDe(i.uuid), "");
        }
    }

    /** A colocação de cada unidade ({@link Colocacao#lugares}). */
    public Map<UUID, Integer> lugares() {
        return Colocacao.lugares(chave, semente);
    }

    /**
     * Anula os confrontos em voo e zera as chamadas pendentes. Devolve cópias dos confrontos
     * anulados, com o id da partida que estava rodando.
     */
    public List<Confronto> anularEmVoo() {
        List<Confronto> r = new ArrayList<>();
        if (chave == null) {
            return r;
        }
        for (Confronto c : chave.todos()) {
            if (!c.emVoo()) {
                continue;
            }
            // The copy is taken before anular() touches the original. It carries only the id,
            // round, index and match id.
            Confronto copia = new Confronto(c.id, c.rodada, c.indice);
            copia.partidaId = c.partidaId;
            r.add(copia);
            c.anular();
        }
        // Call times are cleared on every unfinished match, including ones never emitted. The
        // cleared ultimaEmissaoMs lets the next emission go out at once.
        for (Confronto c : chave.todos()) {
            if (!c.concluido()) {
                c.chamadaMs = 0;
            }
        }
        ultimaEmissaoMs = 0;
        return r;
    }

    /** Resultado de uma correção pelo host: erro (vazio = ok), partida a cancelar e o confronto. */
    public record Forcado(String erro, UUID cancelar, Confronto confronto) {}

    /**
     * Correção pelo host: dá o confronto da onda atual ao lado indicado (1 = a, 2 = b).
     * Em voo, a partida é anulada e devolvida para cancelar; já concluído, o confronto é
     * reaberto e os eliminados por ele voltam.
     */
    public Forcado forcar(int confrontoId, byte lado, long agora) {
        if (chave == null || !estado.emCurso()) {
            return new Forcado("o torneio não está em andamento", null, null);
        }
        Confronto c = chave.confronto(confrontoId);
        if (c == null) {
            return new Forcado("o confronto #" + confrontoId + " não existe", null, null);
        }
        if (c.ehBateria()) {
            return new Forcado("baterias da Batalha Real não podem ser corrigidas por aqui", null, c);
        }
        if (c.rodada != rodadaAtual) {
            return new Forcado("só dá para corrigir confrontos da onda atual", null, c);
        }
        if (!c.jogavel()) {
            return new Forcado("os dois lados do confronto precisam ser jogadores", null, c);
        }
        if (lado != 1 && lado != 2) {
            return new Forcado("lado inválido (a ou b)", null, c);
        }
        if (c.dispensado) {
            return new Forcado("este confronto não vai ser jogado", null, c);
        }

        // For an in-flight match, its partidaId is handed back so the caller can cancel the
        // running match.
        UUID cancelar = null;
        if (c.emVoo()) {
            cancelar = c.partidaId;
            c.anular();
        } else if (c.concluido()) {
            // The list of eliminations is taken before reabrir runs. If reopening fails, nothing
            // has been changed.
            List<UUID> eliminados = chave.eliminadosPor(c);
            if (!chave.reabrir(c)) {
                return new Forcado("o confronto seguinte já começou", null, c);
            }
            // Only eliminations recorded in the current wave are undone. The match is in this
            // wave, so its own eliminations qualify, and older ones stay.
            for (UUID u : eliminados) {
                reviver(u);
            }
        }
        // A forced result is reason 4, scored 0-0 with no rounds, and marked forcado.
        concluir(c, lado, (byte) 4, (byte) 0, (byte) 0, List.of(), agora);
        c.forcado = true;
        return new Forcado("", cancelar, c);
    }

    /** Desfaz a eliminação na onda atual de todos os membros da unidade. */
    private void reviver(UUID unidade) {
        for (UUID m : membros(unidade)) {
            Inscricao i = inscrito(m);
            if (i != null && i.eliminadoNaRodada == rodadaAtual) {
                i.eliminadoNaRodada = -1;
            }
        }
    }

    /** O próximo confronto da unidade do jogador. */
    public Confronto confrontoDe(UUID jogador) {
        return chave == null ? null : chave.proximoDe(unidadeDe(jogador));
    }

    // =========================================================================
    //  log
    // =========================================================================

    public void registrar(long agora, String linha) {
        log.add(agora + " " + linha);
        if (log.size() > MAX_LOG) {
            // Oldest lines are dropped first, so at most MAX_LOG remain. For example, at 301 lines
            // the first one is cut.
            log.subList(0, log.size() - MAX_LOG).clear();
        }
    }

    public List<String> ultimasLinhas(int n) {
        // This is a view on log, not a copy. Read it before the next registrar call changes the
        // list.
        return Collections.unmodifiableList(log.subList(Math.max(0, log.size() - n), log.size()));
    }

    // =========================================================================
    //  persistência
    // =========================================================================

    public JsonObject paraJson() {
        JsonObject o = new JsonObject();
        // Codes are saved as names. An unknown formato or tipoChave is written as "?", which reads
        // back as 0.
        o.addProperty("versao", 2);
        o.addProperty("id", id);
        o.addProperty("nome", nome);
        o.addProperty("tipo", tipo == 1 ? "comunidade" : "oficial");
        o.addProperty("formato", nomeFormato(formato));
        o.addProperty("chaveTipo", nomeTipoChave(tipoChave));
        o.addProperty("estado", estado.name());
        o.addProperty("vagas", vagas);
        o.addProperty("minimo", minimo);
        o.addProperty("preset", preset);
        o.addProperty("presetChave", presetChave);
        o.add("regras", regras.paraJson());
        o.addProperty("codigoRegras", regras.codigo());
        o.add("partida", partida.paraJson());
        // ffa rules are written only for Battle Royale. When they are missing on load,
        // RegrasFfa.PADRAO is passed as the fallback.
        if (batalhaReal()) {
            o.add("ffa", ffa.paraJson());
        }
        o.addProperty("resetFinal", resetFinal);
        o.addProperty("minimoGrupos", minimoGrupos);
        o.addProperty("capacidadeArena", capacidadeArena);
        o.add("arenas", Json.lista(arenas));
        o.addProperty("sementePorPoder", sementePorPoder);
        o.addProperty("protecao", protecao);
        o.addProperty("sagaExigida", sagaExigida);
        o.add("premios", premios.paraJson());
        o.addProperty("anfitriao", anfitriao);
        o.addProperty("horario", horario);
        o.addProperty("criado", criadoMs);
        o.addProperty("inscricaoAbre", inscricaoAbreMs);
        o.addProperty("checkin", checkinMs);
        o.addProperty("inicio", inicioMs);
        o.addProperty("fim", fimMs);
        o.addProperty("semente", semente);

        JsonArray ins = new JsonArray();
        for (Inscricao i : inscritos) {
            ins.add(i.paraJson());
        }
        o.add("inscritos", ins);
        if (!convites.isEmpty()) {
            JsonObject cv = new JsonObject();
            for (Map.Entry<UUID, UUID> e : convites.entrySet()) {
                cv.addProperty(e.getKey().toString(), e.getValue().toString());
            }
            o.add("convites", cv);
        }
        if (chave != null) {
            o.add("chave", chave.paraJson());
        }
        o.addProperty("rodadaAtual", rodadaAtual);
        o.addProperty("rodadaLiberada", rodadaLiberadaMs);
        o.addProperty("ultimaEmissao", ultimaEmissaoMs);
        o.addProperty("sorteioFim", sorteioFimMs);
        o.add("avisos", Json.lista(new ArrayList<>(avisos)));
        o.addProperty("premiosEntregues", premiosEntregues);
        o.addProperty("motivoFim", motivoFim);
        // campos de comunidade só são gravados quando têm valor
        if (anfitriaoUuid != null) {
            o.addProperty("anfitriaoUuid", anfitriaoUuid.toString());
        }
        if (!anfitriaoIpHash.isEmpty()) {
            o.addProperty("anfitriaoIp", anfitriaoIpHash);
        }
        if (divulgacoes > 0) {
            o.addProperty("divulgacoes", divulgacoes);
        }
        if (ultimoAnuncioMs > 0) {
            o.addProperty("ultimoAnuncio", ultimoAnuncioMs);
        }
        if (pausaAteMs > 0) {
            o.addProperty("pausaAte", pausaAteMs);
        }
        if (pausas > 0) {
            o.addProperty("pausas", pausas);
        }
        if (expulsoes > 0) {
            o.addProperty("expulsoes", expulsoes);
        }
        if (avisosEnviados > 0) {
            o.addProperty("recados", avisosEnviados);
        }
        if (adiadoMinutos > 0) {
            o.addProperty("adiadoMinutos", adiadoMinutos);
        }
        if (ultimoAvisoMs > 0) {
            o.addProperty("ultimoRecado", ultimoAvisoMs);
        }
        if (!pacote.isEmpty()) {
            o.addProperty("pacote", pacote);
            o.addProperty("pacoteNome", pacoteNome);
            o.addProperty("pacoteDescricao", pacoteDescricao);
        }
        // bloco de taxa só quando há taxa ou pagamentos
        if (taxa > 0 || !taxas.isEmpty()) {
            JsonObject tx = new JsonObject();
            tx.addProperty("valor", taxa);
            tx.addProperty("divisaoId", divisaoId);
            tx.addProperty("divisaoNome", divisaoNome);
            JsonArray dv = new JsonArray();
            for (int p : divisao) {
                dv.add(p);
            }
            tx.add("divisao", dv);
            tx.addProperty("casaPercent", taxaCasaPercent);
            tx.addProperty("anfitriaoPercent", taxaAnfitriaoPercent);
            tx.addProperty("minimoReais", taxaMinimoReais);
            tx.addProperty("recurso", taxaRecurso);
            tx.addProperty("poteEntregue", poteEntregue);
            if (poteCampeao > 0) {
                tx.addProperty("poteCampeao", poteCampeao);
            }
            JsonArray pg = new JsonArray();
            for (TaxaPaga p : taxas) {
                pg.add(p.paraJson());
            }
            tx.add("pagamentos", pg);
            o.add("taxa", tx);
        }
        o.add("log", Json.lista(log));
        return o;
    }

    public static Torneio deJson(JsonObject o) {
        Torneio t = new Torneio();
        t.id = Json.inteiro(o, "id", 0);
        t.nome = Json.str(o, "nome", "");
        // Any value other than "comunidade" loads as an official tournament.
        t.tipo = "comunidade".equals(Json.str(o, "tipo", "oficial")) ? (byte) 1 : 0;
        byte f = formatoPorNome(Json.str(o, "formato", "1v1"));
        t.formato = f < 0 ? 0 : f;
        byte k = tipoChavePorNome(Json.str(o, "chaveTipo", "eliminacao_simples"));
        t.tipoChave = k < 0 ? 0 : k;
        EstadoTorneio e = EstadoTorneio.porNome(Json.str(o, "estado", "RASCUNHO"));
        t.estado = e == null ? EstadoTorneio.RASCUNHO : e;
        // vagas and minimo load as at least 2. Values held in memory are written back unchanged.
        t.vagas = Math.max(2, Json.inteiro(o, "vagas", 32));
        t.minimo = Math.max(2, Json.inteiro(o, "minimo", 4));
        t.preset = Json.str(o, "preset", "");
        t.presetChave = Json.str(o, "presetChave", "");
        t.regras = RegrasDeCombate.deJson(Json.obj(o, "regras"));
        t.partida = RegrasPartida.deJson(Json.obj(o, "partida"), RegrasPartida.PADRAO);
        t.ffa = RegrasFfa.deJson(Json.obj(o, "ffa"), RegrasFfa.PADRAO);
        t.resetFinal = Json.bool(o, "resetFinal", true);
        t.minimoGrupos = Json.inteiro(o, "minimoGrupos", 24);
        // Arena capacity is clamped to 2..8 on load only. minimoGrupos, below, is not clamped.
        t.capacidadeArena = Math.max(2, Math.min(8, Json.inteiro(o, "capacidadeArena", 8)));
        t.arenas = new ArrayList<>(Json.textos(o, "arenas"));
        t.sementePorPoder = Json.bool(o, "sementePorPoder", false);
        t.protecao = Json.bool(o, "protecao", true);
        t.sagaExigida = Json.str(o, "sagaExigida", "");
        t.premios = TabelaPremios.deJson(Json.obj(o, "premios"), null);
        t.anfitriao = Json.str(o, "anfitriao", "");
        t.horario = Json.str(o, "horario", "");
        t.criadoMs = Json.longo(o, "criado", 0);
        t.inscricaoAbreMs = Json.longo(o, "inscricaoAbre", 0);
        t.checkinMs = Json.longo(o, "checkin", 0);
        t.inicioMs = Json.longo(o, "inicio", 0);
        t.fimMs = Json.longo(o, "fim", 0);
        t.semente = Json.longo(o, "semente", 0);
        for (JsonElement x : Json.arr(o, "inscritos")) {
            if (!x.isJsonObject()) continue;
            Inscricao i = Inscricao.deJson(x.getAsJsonObject());
            // For a repeated entrant UUID, only the first record is kept.
            if (i != null && t.inscrito(i.uuid) == null) {
                t.inscritos.add(i);
            }
        }
        JsonObject cv = Json.obj(o, "convites");
        if (cv != null) {
            for (Map.Entry<String, JsonElement> en : cv.entrySet()) {
                try {
                    // Each malformed UUID pair is skipped on its own; the rest still load.
                    t.convites.put(UUID.fromString(en.getKey()), UUID.fromString(en.getValue().getAsString()));
                } catch (RuntimeException x2) {
                    // convite inválido é ignorado
                }
            }
        }
        t.chave = Chave.deJson(Json.obj(o, "chave"));
        // A negative wave index loads as 0.
        t.rodadaAtual = Math.max(0, Json.inteiro(o, "rodadaAtual", 0));
        t.rodadaLiberadaMs = Json.longo(o, "rodadaLiberada", 0);
        t.ultimaEmissaoMs = Json.longo(o, "ultimaEmissao", 0);
        t.sorteioFimMs = Json.longo(o, "sorteioFim", 0);
        t.avisos.addAll(Json.textos(o, "avisos"));
        t.premiosEntregues = Json.bool(o, "premiosEntregues", false);
        t.motivoFim = Json.str(o, "motivoFim", "");
        t.anfitriaoUuid = Json.uuid(o, "anfitriaoUuid");
        t.anfitriaoIpHash = Json.str(o, "anfitriaoIp", "");
        t.divulgacoes = Math.max(0, Json.inteiro(o, "divulgacoes", 0));
        t.ultimoAnuncioMs = Math.max(0, Json.longo(o, "ultimoAnuncio", 0));
        t.pausaAteMs = Math.max(0, Json.longo(o, "pausaAte", 0));
        t.pausas = Math.max(0, Json.inteiro(o, "pausas", 0));
        t.expulsoes = Math.max(0, Json.inteiro(o, "expulsoes", 0));
        t.avisosEnviados = Math.max(0, Json.inteiro(o, "recados", 0));
        t.adiadoMinutos = Math.max(0, Json.inteiro(o, "adiadoMinutos", 0));
        t.ultimoAvisoMs = Math.max(0, Json.longo(o, "ultimoRecado", 0));
        t.pacote = Json.str(o, "pacote", "");
        t.pacoteNome = Json.str(o, "pacoteNome", "");
        t.pacoteDescricao = Json.str(o, "pacoteDescricao", "");
        // sem bloco de taxa: torneio gratuito
        JsonObject tx = Json.obj(o, "taxa");
        if (tx != null) {
            t.taxa = Math.max(0, Json.longo(tx, "valor", 0));
            t.divisaoId = Json.str(tx, "divisaoId", "");
            t.divisaoNome = Json.str(tx, "divisaoNome", "");
            List<Integer> dv = new ArrayList<>();
            for (JsonElement x : Json.arr(tx, "divisao")) {
                try {
                    dv.add(x.getAsInt());
                } catch (RuntimeException x2) {
                    // valor inválido é ignorado
                }
            }
            // The list is immutable, as the List.of default is.
            t.divisao = List.copyOf(dv);
            t.taxaCasaPercent = Math.max(0, Math.min(100, Json.inteiro(tx, "casaPercent", 0)));
            // The host share is capped to what the house leaves. For example, a house share of 70
            // and a host share of 50 gives a host share of 30.
            t.taxaAnfitriaoPercent = Math.max(0, Math.min(100 - t.taxaCasaPercent, Json.inteiro(tx, "anfitriaoPercent", 0)));
            t.taxaMinimoReais = Math.max(0, Json.inteiro(tx, "minimoReais", 0));
            t.taxaRecurso = Json.str(tx, "recurso", "lumens");
            t.poteEntregue = Json.bool(tx, "poteEntregue", false);
            t.poteCampeao = Math.max(0, Json.longo(tx, "poteCampeao", 0));
            for (JsonElement x : Json.arr(tx, "pagamentos")) {
                if (!x.isJsonObject()) continue;
                TaxaPaga p = TaxaPaga.deJson(x.getAsJsonObject());
                if (p != null) {
                    t.taxas.add(p);
                }
            }
        }
        t.log.addAll(Json.textos(o, "log"));
        return t;
    }

    // =========================================================================
    //  taxa e pote
    // =========================================================================

    public boolean cobraTaxa() {
        return taxa > 0;
    }

    /** A taxa mais recente do jogador que conta no pote, ou {@code null}. */
    public TaxaPaga taxaDe(UUID jogador) {
        if (jogador == null) {
            return null;
        }
        // The scan runs newest first. A later payment that does not count does not hide an older
        // one that does.
        for (int k = taxas.size() - 1; k >= 0; k--) {
            TaxaPaga p = taxas.get(k);
            if (jogador.equals(p.uuid) && p.estado.noPote()) {
                return p;
            }
        }
        return null;
    }

    /** A taxa mais recente do jogador, em qualquer estado, ou {@code null}. */
    public TaxaPaga ultimaTaxaDe(UUID jogador) {
        if (jogador == null) {
            return null;
        }
        for (int k = taxas.size() - 1; k >= 0; k--) {
            if (jogador.equals(taxas.get(k).uuid)) {
                return taxas.get(k);
            }
        }
        return null;
    }

    /** A próxima geração de taxa do jogador: uma acima da maior registrada, ou 0. */
    public int proximaGeracao(UUID jogador) {
        int g = 0;
        for (TaxaPaga p : taxas) {
            if (p.uuid != null && p.uuid.equals(jogador)) {
                // The next generation is one above the highest seen, not a count. For example,
                // generations 0 and 2 give 3; no payments give 0.
                g = Math.max(g, p.geracao + 1);
            }
        }
        return g;
    }

    /** Soma das taxas que contam no pote. */
    public long pote() {
        long s = 0;
        for (TaxaPaga p : taxas) {
            // Only payments whose state counts toward the pot are summed, as a long.
            if (p.estado.noPote()) s += p.valor;
        }
        return s;
    }

    /** Quantas taxas contam no pote. */
    public int pagantes() {
        int n = 0;
        for (TaxaPaga p : taxas) {
            if (p.estado.noPote()) n++;
        }
        return n;
    }

}
