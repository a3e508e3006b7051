package com.dragonminez.champions.desafios.conteudo.chefe;

import com.dragonminez.champions.desafios.conteudo.entidade.ChefeDesafioEntity;
import com.dragonminez.champions.desafios.servidor.nucleo.SalaCtx;
import com.mojang.logging.LogUtils;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Os tipos plugáveis de evento de fase do chefe. Cada tipo registrado tem uma {@link Fabrica} que
 * cria um {@link Extra}; a {@link Ponte} liga o extra ao {@link EventosFase} e isola as falhas dele:
 * um extra que lança exceção é cancelado e a luta segue.
 */
public final class FaseExtras {

    private FaseExtras() {
    }

    /** A fábrica de um tipo; null = o evento não nasce. */
    @FunctionalInterface
    public interface Fabrica {
        @Nullable
        Extra criar(LutaChefe l, ChefeDef.EventoDef def);
    }

    /** O painel que um extra mostra. */
    public record Painel(String chave, String args, int prog, int meta, float barra) {
    }

    /** O corpo de um evento de fase: só o tique é obrigatório, o resto tem gancho vazio. */
    public static abstract class Extra {
        /**
         * Set by the Ponte constructor. Every tool below fails if called before the factory has
         * returned and the Ponte exists.
         */
        private Ponte ponte;

        /** Chamado quando o evento nasce. */
        protected void iniciar() {
        }

        /** Um tique do evento. */
        protected abstract void tick();

        /** Se o evento trava o chefe; com golpe do próprio evento em curso, a ponte tica esse golpe. */
        protected boolean bloqueia() {
            return false;
        }

        /** Se o evento absorve o valor recebido. */
        protected boolean absorver(BigDecimal custo) {
            return false;
        }

        /** O chefe apanhou, com quem bateu (se for jogador) e o valor. */
        protected void chefeApanhou(@Nullable ServerPlayer quem, BigDecimal dano) {
        }

        /** O painel do evento; nulo se não mostra nada. */
        @Nullable
        protected Painel painel() {
            return null;
        }

        /** Chamado quando o evento é cancelado sem ter terminado por conta própria. */
        protected void aoCancelar() {
        }

        // --- ferramentas ---

        protected final LutaChefe luta() {
            return ponte.l;
        }

        protected final ChefeDef.EventoDef def() {
            return ponte.e;
        }

        protected final SalaCtx ctx() {
            return ponte.l.ctx();
        }

        protected final ChefeDesafioEntity chefe() {
            return ponte.l.entidade();
        }

        protected final int ticks() {
            return ponte.t;
        }

        public final boolean acabou() {
            return ponte.fim;
        }

        /** Marca o evento como terminado. */
        protected final void terminar() {
            ponte.fim = true;
        }

        /** Dá ao diretor uma janela livre de pelo menos um tique. */
        protected final void janelaLivre(int ticksLivres) {
            // Requests below 1 become 1.
            ponte.d.janelaLivre(Math.max(1, ticksLivres));
        }

        /** Atordoa uma entidade por alguns tiques. */
        protected static void atordoar(LivingEntity alvo, int ticks) {
            if (alvo != null && ticks > 0) DiretorChefe.atordoar(alvo, ticks);
        }

        /**
         * Encerra o golpe em curso e inicia no chefe o golpe pedido contra o alvo, marcado como do
         * evento. false se o golpe não existe ou falta o alvo.
         */
        protected final boolean golpe(ServerPlayer alvo, String golpeId) {
            ChefeDef.GolpeDef g = golpeId == null ? null : ponte.l.config().def.golpes.get(golpeId);
            if (g == null || alvo == null) return false;
            // Ends whatever move is running, even one the event did not start.
            if (ponte.d.golpe != null) {
                ponte.d.golpe.encerrar(false);
                ponte.d.golpe = null;
            }
            // Marked before iniciar. If the move does not start, d.golpe stays null and the next
            // tick clears the mark.
            ponte.golpeProprio = true;
            return ponte.d.iniciar(alvo, g, false);
        }

        /** Se o chefe está em algum golpe. */
        protected final boolean emGolpe() {
            return ponte.d.golpe != null;
        }

        /** O id do golpe em curso no chefe. */
        protected final String golpeAtual() {
            return ponte.d.golpeAtual();
        }

        /** Encerra o golpe em curso, seja de quem for. */
        protected final void pararGolpe() {
            if (ponte.d.golpe != null) {
                ponte.d.golpe.encerrar(false);
                ponte.d.golpe = null;
            }
            ponte.golpeProprio = false;
        }

        /** Encerra o golpe e limpa a postura do chefe: flags 1 e 2, golpe e carga de Ki. */
        protected final void neutro() {
            pararGolpe();
            ChefeDesafioEntity e = chefe();
            if (e == null) return;
            e.definirFlag(1, false);
            e.definirFlag(2, false);
            e.definirGolpe("");
            e.setKiCharge(false);
        }

        /** Pede à luta o avanço de fase. */
        protected final void avancarFase(double distancia, int fracaoPct) {
            ponte.l.avancarFase(distancia, fracaoPct);
        }
    }

    private static final Map<String, Fabrica> TIPOS = new ConcurrentHashMap<>();

    /** Registra (ou substitui) um tipo de evento. Tipo nulo/vazio e fábrica nula são ignorados. */
    public static void registrar(String tipo, Fabrica fabrica) {
        if (tipo == null || tipo.isBlank() || fabrica == null) return;
        // A second registration of the same type replaces the first without notice.
        TIPOS.put(tipo, fabrica);
    }

    /** Se o tipo está registrado. */
    public static boolean registrado(String tipo) {
        return tipo != null && TIPOS.containsKey(tipo);
    }

    /** Os tipos registrados agora. */
    public static Set<String> tipos() {
        // A snapshot. Later registrations do not show up in it.
        return Set.copyOf(TIPOS.keySet());
    }

    /** Monta o evento do tipo registrado, ou null se o tipo não existe ou a fábrica não o criou. */
    @Nullable
    static EventosFase.Evento criar(DiretorChefe d, ChefeDef.EventoDef e) {
        Fabrica fabrica = e == null || e.tipo == null ? null : TIPOS.get(e.tipo);
        if (fabrica == null || d == null) return null;
        Extra x;
        try {
            // Only runtime exceptions from the factory are caught and logged.
            x = fabrica.criar(d.luta, e);
        } catch (RuntimeException falha) {
            // Um tipo quebrado fica de fora; a luta segue.
            LogUtils.getLogger().warn("[Desafios/A4] evento de fase '{}' não nasceu: {}", e.tipo, falha.toString());
            return null;
        }
        if (x == null) return null;
        // The Ponte is built before iniciar so the tools already work inside iniciar.
        Ponte ponte = new Ponte(d, e, x);
        try {
            x.iniciar();
        } catch (RuntimeException falha) {
            LogUtils.getLogger().warn("[Desafios/A4] evento de fase '{}' falhou ao começar: {}", e.tipo, falha.toString());
            // The event is still returned, but already finished. Marking fim first also keeps
            // cancelar from calling aoCancelar a second time.
            ponte.fim = true;
            try {
                x.aoCancelar();
            } catch (RuntimeException ignorado) {
            }
        }
        return ponte;
    }

    /**
     * O {@link EventosFase.Evento} que embrulha um {@link Extra}: repassa os ganchos enquanto o evento
     * não acabou, tica o golpe do próprio evento quando ele bloqueia e, ao cancelar, só chama
     * {@link Extra#aoCancelar} se o extra não tinha terminado por conta própria.
     */
    static final class Ponte extends EventosFase.Evento {
        final Extra x;
        /** Se o golpe em curso foi iniciado por este evento. */
        boolean golpeProprio;

        Ponte(DiretorChefe d, ChefeDef.EventoDef def, Extra x) {
            super(d, def);
            this.x = x;
            x.ponte = this;
        }

        @Override
        void tick() {
            // A finished event no longer counts ticks or reaches the extra.
            if (fim) return;
            // Incremented before the extra's tick, so ticks() reads 1 on the first call.
            t++;
            try {
                x.tick();
            } catch (RuntimeException falha) {
                LogUtils.getLogger().warn("[Desafios/A4] evento de fase '{}' falhou no tique: {}", e.tipo, falha.toString());
                // Because fim is still false here unless the extra called terminar, cancelar also
                // runs aoCancelar.
                cancelar();
                return;
            }
            // Enquanto o evento bloqueia, é ele quem tica o golpe que iniciou.
            if (d.golpe == null) {
                golpeProprio = false;
            } else if (!fim && golpeProprio && x.bloqueia()) {
                d.golpe.tick();
            }
            // Checked again after the move's tick, in case the move no longer exists.
            if (d.golpe == null) golpeProprio = false;
        }

        @Override
        boolean bloqueia() {
            // A finished extra never blocks the boss.
            return !fim && x.bloqueia();
        }

        @Override
        boolean absorver(BigDecimal custo) {
            return !fim && x.absorver(custo);
        }

        @Override
        void chefeApanhou(@Nullable ServerPlayer atacante, BigDecimal dano) {
            if (!fim) x.chefeApanhou(atacante, dano);
        }

        @Override
        @Nullable
        EventosFase.Painel painel() {
            if (fim) return null;
            Painel p = x.painel();
            return p == null ? null : new EventosFase.Painel(p.chave(), p.args(), p.prog(), p.meta(), p.barra());
        }

        @Override
        void cancelar() {
            // Read before super.cancelar, so it reflects only terminar or a failed start. In those
            // cases aoCancelar is skipped.
            boolean auto = fim;  // o extra já tinha terminado sozinho
            super.cancelar();
            // Só encerra o golpe se foi este evento que o iniciou.
            if (golpeProprio && d.golpe != null) {
                d.golpe.encerrar(false);
                d.golpe = null;
            }
            golpeProprio = false;
            if (auto) return;
            try {
                x.aoCancelar();
            } catch (RuntimeException falha) {
                LogUtils.getLogger().warn("[Desafios/A4] evento de fase '{}' falhou ao sair: {}", e.tipo, falha.toString());
            }
        }

        @Override
        boolean acabou() {
            return fim;
        }
    }
}
