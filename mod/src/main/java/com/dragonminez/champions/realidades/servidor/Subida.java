package com.dragonminez.champions.realidades.servidor;

import com.dragonminez.champions.realidades.comum.FaseSubida;
import com.dragonminez.champions.realidades.comum.Resultado;
import com.dragonminez.champions.realidades.comum.Rota;
import com.dragonminez.champions.realidades.comum.TipoSala;
import com.dragonminez.champions.realidades.rede.RealidadesEscolhaS2C;
import com.dragonminez.champions.realidades.servidor.api.DivergenciaAjustes;
import com.dragonminez.champions.realidades.servidor.api.RegraExecucao;
import com.dragonminez.champions.realidades.servidor.api.SalaExecucao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Estado de uma subida ativa. Vive na memória. */
public final class Subida {
    /** Um membro do grupo. */
    public static final class Membro {
        public final UUID uuid;
        public String nome;
        public boolean online = true;
        public int vidas;
        public int vidasMax;
        public int quedas;
        public long protegidoAte;
        public long quedaAte;
        public boolean pronto;             // marcou PRONTO no laboratório
        /** Quando desconectou. */
        public long desconectadoEm;
        /** Dano total causado. */
        public double dano;
        public int entradaPaga;
        /** Se já saiu, como terminou. null = ainda na subida. */
        public Resultado saiu;
        /** Protótipos desta subida ({id, nível}). */
        public final List<String[]> prototipos = new ArrayList<>();
        /** Opções de protótipo oferecidas para escolha. */
        public List<RealidadesEscolhaS2C.Opcao> opcoes = List.of();
        /**
         * Starts true to match the empty opcoes list, so a fresh member has nothing left to
         * choose.
         */
        public boolean escolheu = true;
        public boolean inicial;
        public int trocas;
        /** IP de origem da entrada. */
        public String ip = "";
        /**
         * Package-private, so members are only created from this package. A new member starts
         * online, with no pending pick and no prototypes.
         */
        Membro(UUID uuid, String nome) { this.uuid = uuid; this.nome = nome; }
        /**
         * Any non-null Resultado makes the member inactive. The member stays in membros and
         * jogadores() but drops out of ativos().
         */
        public boolean ativo() { return saiu == null; }
    }

    public final String id;
    public final Rota rotaPedida;
    public final boolean maratona;
    public final boolean dupla;
    public final boolean atalho;
    public final boolean teste;
    public final String semana;
    public final String divergencia;
    public final DivergenciaAjustes ajustes;
    public final long semente;
    public final List<Plano.Item> plano;
    /**
     * LinkedHashMap keeps join order, so ativos() and jogadores() list members in the order they
     * were added.
     */
    public final Map<UUID, Membro> membros = new LinkedHashMap<>();
    /** Início da subida (epoch e relógio). */
    public final long inicioEpoch;
    public final long inicioRelogio;

    // ---- avanço de fase ----------------------------------------------------
    public FaseSubida fase = FaseSubida.LABORATORIO;
    /** Fase anterior. */
    public FaseSubida faseAntes = FaseSubida.NENHUMA;
    /** Quando a fase ativa termina. */
    public long faseFim;
    /** Acumulador do cronômetro. */
    public long tempoMs;
    public long ultimoRelogio;

    // ---- itinerário --------------------------------------------------------
    public int indice = -1;            // -1 = ainda no laboratório
    /**
     * Empty until a room plan is assigned. sala indexes into this list.
     */
    public List<TipoSala> salas = List.of();
    public int sala;                   // índice da sala atual dentro da realidade
    public SalaExecucao salaAtual;

    // ---- regra da rota -----------------------------------------------------
    public RegraExecucao regra = RegraExecucao.NADA;
    /** Regra da DIVERGÊNCIA, separada da regra da rota. */
    public RegraExecucao regraDivergencia = RegraExecucao.NADA;
    /** Id da regra ligada. */
    public String regraId = "";
    /** Último valor do medidor da regra. */
    public float regraMedidor = -1f;
    /** Próxima rodada de eventos da regra. */
    public long regraProxima;

    // ---- estado das fases --------------------------------------------------
    public boolean assistida;
    public String motivoAssistida = "";
    public boolean primeiraSala;
    public boolean pularProxima;
    public boolean instavel;
    public boolean devVencer;
    public boolean portaFeita;

    // ---- contabilidade da subida -------------------------------------------
    /** Vestígios ganhos nesta subida. */
    public int vestigiosCorrida;
    public int extrasRealidade;
    public int cofreRealidade;
    /** Pontos da subida inteira (somados de todas as realidades). */
    public int pontos;
    /** Realidades vencidas desta subida. */
    public int realidadesVencidas;
    /** Finais vencidos desta subida. */
    public int finaisVencidos;
    /** Quando a realidade atual começou. */
    public long realidadeInicioMs;
    /** Inimigos vivos desta realidade. */
    public final Set<UUID> inimigos = new LinkedHashSet<>();
    public int rajada;
    /** Estado livre da subida. */
    public final Map<String, Object> dados = new HashMap<>();
    /** Marcos de tempo. */
    public final List<Object[]> tempos = new ArrayList<>();
    /** Regras usadas. */
    public final Set<String> regrasUsadas = new LinkedHashSet<>();
    /** Amostras do TPS pra média. */
    public double somaTps;
    public int amostrasTps;
    /** Há mudança a sincronizar. */
    public boolean mudou = true;
    public boolean encerrada;

    /** Próximo envio do estado (throttle). */
    public long proximoEstado;
    /** Efeitos visuais desta subida neste segundo (teto). */
    public int fxSegundo;
    public int fxNoSegundo;

    /** Marcos da corrida conquistados. */
    public final List<String> marcosCorrida = new ArrayList<>();

    /** Música atual (id do som). */
    public String musica = "";

    /** Final da subida (null enquanto não acabou). */
    public Resultado resultado;

    Subida(String id, Rota rotaPedida, boolean maratona, boolean dupla, boolean atalho,
           boolean teste, String semana, String divergencia, DivergenciaAjustes ajustes,
           List<Plano.Item> plano, long inicioEpoch, long inicioRelogio) {
        this.id = id;
        this.rotaPedida = rotaPedida;
        this.maratona = maratona;
        this.dupla = dupla;
        this.atalho = atalho;
        this.teste = teste;
        this.semana = semana;
        // Null is stored as "", so readers of divergencia never need a null check.
        this.divergencia = divergencia == null ? "" : divergencia;
        this.ajustes = ajustes;
        // The seed depends only on id and semana, not on the start time or the members.
        this.semente = Plano.semente(id, semana);
        this.plano = plano;
        this.inicioEpoch = inicioEpoch;
        this.inicioRelogio = inicioRelogio;
        // Starts equal to inicioRelogio, so a clock delta taken right after creation is 0 rather
        // than the whole clock value.
        this.ultimoRelogio = inicioRelogio;
        // Shortcut and test runs count as assisted from the start. When both flags are set, the
        // reason recorded is "teste".
        if (atalho || teste) { assistida = true; motivoAssistida = teste ? "teste" : "atalho"; }
    }

    /** Membro por uuid, ou null. */
    public Membro membro(UUID uuid) { return membros.get(uuid); }

    /** Jogadores ativos (não saíram). */
    public List<Membro> ativos() {
        // A new list on every call, so changing it never alters membros.
        List<Membro> out = new ArrayList<>();
        for (Membro m : membros.values()) if (m.ativo()) out.add(m);
        return out;
    }

    /** Item do itinerário atual (null no laboratório). */
    public Plano.Item item() { return indice >= 0 && indice < plano.size() ? plano.get(indice) : null; }

    /** Próximo item (null se é o fim). */
    public Plano.Item proximo() { return indice + 1 < plano.size() ? plano.get(indice + 1) : null; }

    /** A rota da realidade atual; fora do itinerário, a do primeiro item ou a pedida. */
    public Rota rota() {
        // item() is null both in the lab (indice -1) and past the end of plano. In both cases this
        // falls back to the first plan item, or to rotaPedida when the plan is empty.
        Plano.Item it = item();
        return it != null ? it.rota() : plano.isEmpty() ? rotaPedida : plano.get(0).rota();
    }

    /** Nome da instância do motor. */
    public String instancia() { return "realidades:" + id; }

    /** Chave de rota para HUD/mensagens ("maratona" na maratona). */
    public String chaveRota() { return maratona ? "maratona" : rotaPedida.chave(); }

    /** Todos os uuids do grupo. */
    public List<UUID> jogadores() { return List.copyOf(membros.keySet()); }
}
