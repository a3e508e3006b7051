/*
 * Defines the Forge events that the challenge system posts during a run, all sharing a run id that
 * is never null. Each nested type carries the facts of one moment: a run starting, a room or wave,
 * a boss phase, a player falling, the end, and a payment. Two of them, Iniciando and Pagamento,
 * are cancelable and hold a field that listeners may replace: the refusal reason key and the
 * reward factors. Null inputs are replaced in the constructors with "", empty lists, NENHUM or
 * ZERO, so accessors do not return those nulls.
 */
package com.dragonminez.champions.desafios.api;

import com.dragonminez.champions.desafios.comum.DsFatores;
import com.dragonminez.champions.desafios.comum.DsResultado;
import com.dragonminez.champions.desafios.comum.DsTipo;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

public abstract class DesafioEvento extends Event {

    private final String run;

    /**
     * A null run becomes "", so listeners can compare run ids without a null check.
     */
    protected DesafioEvento(String run) {
        this.run = run == null ? "" : run;
    }

    public String run() {
        return run;
    }

    /**
     * Cancelable start of a run. The member list is copied into an immutable list, and List.copyOf
     * throws if any element is null. motivo holds a language key that starts at the default cancel
     * key.
     */
    @Cancelable
    public static final class Iniciando extends DesafioEvento {
        private final String catalogo;
        private final List<UUID> membros;
        private String motivo = "ds.motivo.cancelado";

        public Iniciando(String run, String catalogo, List<UUID> membros) {
            super(run);
            this.catalogo = catalogo == null ? "" : catalogo;
            this.membros = membros == null ? List.of() : List.copyOf(membros);
        }

        public String catalogo() { return catalogo; }
        public List<UUID> membros() { return membros; }

        public String motivo() { return motivo; }
        /**
         * Null or blank keys are ignored, so motivo always keeps a usable key.
         */
        public void setMotivo(String chaveLang) {
            if (chaveLang != null && !chaveLang.isBlank()) this.motivo = chaveLang;
        }
    }

    /**
     * tipo may be null. tipoId then gives "" instead of failing.
     */
    public static final class SalaIniciou extends DesafioEvento {
        private final int indice;
        private final DsTipo tipo;
        public SalaIniciou(String run, int indice, DsTipo tipo) {
            super(run);
            this.indice = indice;
            this.tipo = tipo;
        }
        public int indice() { return indice; }
        public DsTipo tipo() { return tipo; }

        public String tipoId() { return tipo == null ? "" : tipo.id(); }
    }

    public static final class SalaTerminou extends DesafioEvento {
        private final int indice;
        private final DsTipo tipo;
        private final boolean sucesso;
        public SalaTerminou(String run, int indice, DsTipo tipo, boolean sucesso) {
            super(run);
            this.indice = indice;
            this.tipo = tipo;
            this.sucesso = sucesso;
        }
        public int indice() { return indice; }
        public DsTipo tipo() { return tipo; }
        public String tipoId() { return tipo == null ? "" : tipo.id(); }
        public boolean sucesso() { return sucesso; }
    }

    /**
     * n is the wave number as given by the poster. It is not shifted here.
     */
    public static final class OndaIniciou extends DesafioEvento {
        private final int n;
        private final DsTipo tipo;
        public OndaIniciou(String run, int n, DsTipo tipo) {
            super(run);
            this.n = n;
            this.tipo = tipo;
        }
        public int n() { return n; }
        public DsTipo tipo() { return tipo; }
        public String tipoId() { return tipo == null ? "" : tipo.id(); }
    }

    /**
     * Records the boss phase before and after a transition. A null boss id becomes "".
     */
    public static final class ChefeFase extends DesafioEvento {
        private final String chefe;
        private final int faseAntes;
        private final int faseDepois;
        public ChefeFase(String run, String chefe, int faseAntes, int faseDepois) {
            super(run);
            this.chefe = chefe == null ? "" : chefe;
            this.faseAntes = faseAntes;
            this.faseDepois = faseDepois;
        }
        public String chefe() { return chefe; }
        public int faseAntes() { return faseAntes; }
        public int faseDepois() { return faseDepois; }
    }

    /**
     * vidasRestantes and derrubado are stored exactly as supplied. nomeJogador falls back to ""
     * when no player is attached.
     */
    public static final class JogadorCaiu extends DesafioEvento {
        private final ServerPlayer jogador;
        private final int vidasRestantes;
        private final boolean derrubado;
        public JogadorCaiu(String run, ServerPlayer jogador, int vidasRestantes, boolean derrubado) {
            super(run);
            this.jogador = jogador;
            this.vidasRestantes = vidasRestantes;
            this.derrubado = derrubado;
        }

        public ServerPlayer jogador() { return jogador; }

        public String nomeJogador() {
            return jogador == null ? "" : jogador.m_36316_().getName();
        }
        public int vidasRestantes() { return vidasRestantes; }
        public boolean derrubado() { return derrubado; }
    }

    /**
     * A null result becomes DsResultado.NENHUM, so resultadoId can always call id() without a null
     * check.
     */
    public static final class Terminou extends DesafioEvento {
        private final DsResultado resultado;
        private final int segundos;
        private final String nota;
        public Terminou(String run, DsResultado resultado, int segundos, String nota) {
            super(run);
            this.resultado = resultado == null ? DsResultado.NENHUM : resultado;
            this.segundos = segundos;
            this.nota = nota == null ? "" : nota;
        }
        public DsResultado resultado() { return resultado; }

        public String resultadoId() { return resultado.id(); }
        public int segundos() { return segundos; }
        public String nota() { return nota; }
    }

    /**
     * Cancelable payout for one member. A null initial value becomes DsFatores.ZERO.
     */
    @Cancelable
    public static final class Pagamento extends DesafioEvento {
        private final UUID uuid;
        private DsFatores fatores;

        public Pagamento(String run, UUID uuid, DsFatores fatores) {
            super(run);
            this.uuid = uuid;
            this.fatores = fatores == null ? DsFatores.ZERO : fatores;
        }

        public UUID uuid() { return uuid; }

        public DsFatores fatores() { return fatores; }

        /**
         * A null argument keeps the current factors.
         */
        public void setFatores(DsFatores novos) {
            if (novos != null) this.fatores = novos;
        }

        /**
         * Always replaces the factors. The arguments go in the order zeni, tp, essencia, chave,
         * xp.
         */
        public void setFatores(double zeni, double tp, double essencia, double chave, double xp) {
            this.fatores = new DsFatores(zeni, tp, essencia, chave, xp);
        }
    }
}
