/*
 * Defines twenty passive effects, each a PassivaBase subclass whose hooks (aoCausar, tique,
 * aoReceber and others) receive a LinhagemCtx, and todas() returns them in index order. Each
 * passive keeps its own state object through context.estado, and several read another's state
 * through context.estadoDe and the index constants, treating a null result as no state.
 * MarcaDemoniaca's marks feed SangueCorruptor, Contaminacao, FervorDoReino and CoracaoCorrompido,
 * SalivaPetrificante's stones feed PetrificacaoProgressiva, Fissura and EstatuaViva, and the
 * static helpers combine marks, stones, flames and curses for FeiticeiroDoMakai and
 * ReiDoReinoDemoniaco. Times are absolute ticks from context.agora(), per-target maps are bounded
 * by podar, and control durations pass through selo so an open FeiticeiroDoMakai window can
 * lengthen the next one.
 */
package com.dragonminez.champions.linhagem.racas;

import com.dragonminez.champions.linhagem.Dash;
import com.dragonminez.champions.linhagem.Golpe;
import com.dragonminez.champions.linhagem.LinhagemCtx;
import com.dragonminez.champions.linhagem.LinhagemEfeitos;
import com.dragonminez.champions.linhagem.Movimento;
import com.dragonminez.champions.linhagem.OrigemStun;
import com.dragonminez.champions.linhagem.PassivaBase;
import com.dragonminez.champions.linhagem.Recurso;
import com.dragonminez.champions.linhagem.TipoCarga;
import com.dragonminez.champions.linhagem.TipoDefesa;
import com.dragonminez.champions.linhagem.TipoGolpe;
import com.dragonminez.champions.linhagem.TipoQuebra;
import com.dragonminez.common.stats.techniques.KiAttackData;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class PassivasDemonio {
    private PassivasDemonio() {}

    /**
     * Indices handed to context.estadoDe when one passive reads another's state; they run in the
     * same order as todas(), and each passive's last two constructor arguments are the index's
     * quotient and remainder by 5, so FEITICEIRO = 14 pairs with super(9, 2, 4).
     */
    static final int MARCA = 0, SANGUE = 1, CONTAMINACAO = 2, FERVOR = 3, CORACAO = 4;
    static final int SALIVA = 5, PELE = 6, FISSURA = 7, PROGRESSIVA = 8, ESTATUA = 9;
    static final int LAMINA = 10, ARMA = 11, CHAO = 12, PORTAL = 13, FEITICEIRO = 14;
    static final int CACADOR = 15, MEDO = 16, VINGANCA = 17, ASTUCIA = 18, REI = 19;

    /**
     * Far-past sentinel for every until and last-at tick: checks such as agora <= ate are false
     * for it, and agora - NUNCA stays positive without overflow for any non-negative tick below
     * 2^62, so a fresh entry passes interval checks like agora - ultimo >= intervalo.
     */
    static final long NUNCA = -(1L << 62);
    /**
     * Radius for the final lookup in achar, and the cap on the extra reach Contaminacao adds to
     * its enemy search.
     */
    static final double RAIO_BUSCA = 32.0;
    static final int VOO_MAX = 200;
    /**
     * Size above which podar prunes a per-target map and above which PetrificacaoProgressiva drops
     * all its queues.
     */
    static final int ALVOS_MAX = 32;

    /**
     * Builds new instances on each call, in the same order as the index constants, inside an
     * unmodifiable List.of.
     */
    public static List<PassivaBase> todas() {
        return List.of(
                new MarcaDemoniaca(), new SangueCorruptor(), new Contaminacao(), new FervorDoReino(), new CoracaoCorrompido(),
                new SalivaPetrificante(), new PeleDePedra(), new Fissura(), new PetrificacaoProgressiva(), new EstatuaViva(),
                new LaminaInfernal(), new ArmaConjurada(), new ChaoDoMakai(), new PortalDeRetorno(), new FeiticeiroDoMakai(),
                new CacadorDeFraqueza(), new MedoDoDemonio(), new VingancaProfana(), new AstuciaDeDabura(), new ReiDoReinoDemoniaco());
    }

    /**
     * Null-tolerant UUID lookup through m_20148_, so callers can pass an absent target and get
     * null back.
     */
    static UUID uuid(LivingEntity entity) { return entity == null ? null : entity.m_20148_(); }
    /**
     * Converts ticks to whole seconds at 20 per second, rounding half up and never below 1: 30
     * ticks gives 1.5, rounded to 2; 5 ticks gives 0.25, rounded to 0 and raised to 1.
     */
    static int segundos(int ticks) { return Math.max(1, Math.round(ticks / 20f)); }

    /**
     * Bounds a per-target map: at ALVOS_MAX entries or fewer nothing happens; above it, entries
     * the predicate calls expired are removed, and if more than ALVOS_MAX still remain the whole
     * map is cleared, live entries included.
     */
    static <V> void podar(Map<UUID, V> mapa, Predicate<V> vencido) {
        if (mapa.size() <= ALVOS_MAX) return;
        mapa.values().removeIf(vencido);
        if (mapa.size() > ALVOS_MAX) mapa.clear();
    }

    /**
     * Resolves a stored UUID back to an entity by trying the opponent, then the locked target,
     * then each enemy within RAIO_BUSCA; it returns null for a null id or no match, which
     * CoracaoCorrompido and ReiDoReinoDemoniaco must handle.
     */
    static LivingEntity achar(LinhagemCtx context, UUID id) {
        if (id == null) return null;
        LivingEntity opponent = context.oponente();
        if (opponent != null && id.equals(opponent.m_20148_())) return opponent;
        LivingEntity lock = context.alvoTravado();
        if (lock != null && id.equals(lock.m_20148_())) return lock;
        for (LivingEntity entity : context.inimigos(RAIO_BUSCA)) if (id.equals(entity.m_20148_())) return entity;
        return null;
    }

    /**
     * Routes control durations through FeiticeiroDoMakai: with no state the ticks come back
     * unchanged, otherwise estender may add the open bonus, capped by teto for stuns. Example: 40
     * ticks with bonus 0.5 become 60, or 50 as a stun with teto 10. The call spends the open
     * window, so callers check their own preconditions first.
     */
    static int selo(LinhagemCtx context, int ticks, boolean atordoamento) {
        FeiticeiroDoMakai.Estado state = context.estadoDe(FEITICEIRO, FeiticeiroDoMakai.Estado.class);
        return state == null ? ticks : state.estender(ticks, atordoamento, context.agora());
    }

    /**
     * True while the target is stoned by SalivaPetrificante or petrified by EstatuaViva; either
     * state may be absent.
     */
    static boolean pedra(LinhagemCtx context, UUID id, long agora) {
        SalivaPetrificante.Estado state = context.estadoDe(SALIVA, SalivaPetrificante.Estado.class);
        EstatuaViva.Estado estatua = context.estadoDe(ESTATUA, EstatuaViva.Estado.class);
        return state != null && state.ativa(id, agora) || estatua != null && estatua.petrificado(id, agora);
    }

    /**
     * Like pedra but using the Saliva root window instead of the stone window; Estatua
     * petrification counts for both.
     */
    static boolean raiz(LinhagemCtx context, UUID id, long agora) {
        SalivaPetrificante.Estado state = context.estadoDe(SALIVA, SalivaPetrificante.Estado.class);
        EstatuaViva.Estado estatua = context.estadoDe(ESTATUA, EstatuaViva.Estado.class);
        return state != null && state.raiz(id, agora) || estatua != null && estatua.petrificado(id, agora);
    }

    /**
     * True when the target left a stone, root or petrification no more than ticks ago;
     * CacadorDeFraqueza uses it to catch targets just freed.
     */
    static boolean saiuDaPedra(LinhagemCtx context, UUID id, long agora, int ticks) {
        SalivaPetrificante.Estado state = context.estadoDe(SALIVA, SalivaPetrificante.Estado.class);
        EstatuaViva.Estado estatua = context.estadoDe(ESTATUA, EstatuaViva.Estado.class);
        return state != null && state.saiuHa(id, agora, ticks) || estatua != null && estatua.saiuHa(id, agora, ticks);
    }

    static boolean chamaDaLamina(LinhagemCtx context, UUID id, long agora) {
        LaminaInfernal.Estado state = context.estadoDe(LAMINA, LaminaInfernal.Estado.class);
        return state != null && state.queimando(id, agora);
    }

    /**
     * True only when on this exact tick Marca added marks to this target as its latest one, Saliva
     * applied or refreshed a stone on it, or Estatua petrified it; FeiticeiroDoMakai takes this as
     * the control step of its chain.
     */
    static boolean controleAgora(LinhagemCtx context, UUID id, long agora) {
        MarcaDemoniaca.Estado marca = context.estadoDe(MARCA, MarcaDemoniaca.Estado.class);
        SalivaPetrificante.Estado state = context.estadoDe(SALIVA, SalivaPetrificante.Estado.class);
        EstatuaViva.Estado estatua = context.estadoDe(ESTATUA, EstatuaViva.Estado.class);
        return marca != null && marca.marcouAgora(id, agora)
                || state != null && state.aplicouAgora(id, agora)
                || estatua != null && estatua.petrificouAgora(id, agora);
    }

    /** Conta, por alvo, quantos tipos distintos de efeito (marca, pedra, chama, maldição) estão ativos. */
    static Map<UUID, Integer> efeitos(LinhagemCtx context, long agora) {
        // Each effect family sets one bit per target, so repeats from several sources count once;
        // the map holds bitsets until the last step turns them into counts.
        Map<UUID, Integer> bits = new HashMap<>();
        MarcaDemoniaca.Estado marca = context.estadoDe(MARCA, MarcaDemoniaca.Estado.class);
        // Marks count while n is positive and ate has not passed; during a curse ate equals
        // maldicaoAte, so a cursed target still counts.
        if (marca != null) marca.marcas.forEach((id, entrada) -> {
            if (entrada.n > 0 && agora <= entrada.ate) bits.merge(id, EF_MARCA, (a, b) -> a | b);
        });
        SalivaPetrificante.Estado state = context.estadoDe(SALIVA, SalivaPetrificante.Estado.class);
        if (state != null) state.pedras.forEach((id, pedra) -> {
            if (agora <= pedra.ate) bits.merge(id, EF_PEDRA, (a, b) -> a | b);
        });
        EstatuaViva.Estado estatua = context.estadoDe(ESTATUA, EstatuaViva.Estado.class);
        // EstatuaViva tracks a single rigid target, so at most one id gets a stone bit from it.
        if (estatua != null && estatua.petrificado(estatua.rigido, agora)) {
            bits.merge(estatua.rigido, EF_PEDRA, (a, b) -> a | b);
        }
        LaminaInfernal.Estado lamina = context.estadoDe(LAMINA, LaminaInfernal.Estado.class);
        if (lamina != null) lamina.chamas.forEach((id, ate) -> {
            if (agora <= ate) bits.merge(id, EF_CHAMA, (a, b) -> a | b);
        });
        ChaoDoMakai.Estado chao = context.estadoDe(CHAO, ChaoDoMakai.Estado.class);
        // ChaoDoMakai flames set the same bit as LaminaInfernal flames, so a target burning from
        // both counts one flame.
        if (chao != null) chao.chamas.forEach((id, ate) -> {
            if (agora <= ate) bits.merge(id, EF_CHAMA, (a, b) -> a | b);
        });
        VingancaProfana.Estado vinganca = context.estadoDe(VINGANCA, VingancaProfana.Estado.class);
        // VingancaProfana keeps one cursed id; maldito is false when that id is null or the curse
        // has ended.
        if (vinganca != null && vinganca.maldito(vinganca.maldito, agora)) {
            bits.merge(vinganca.maldito, EF_MALDITO, (a, b) -> a | b);
        }
        Map<UUID, Integer> count = new HashMap<>();
        // Example: a marked and burning target has bits 1 | 4 = 5, and bitCount(5) gives 2
        // distinct effects.
        bits.forEach((id, bitset) -> count.put(id, Integer.bitCount(bitset)));
        return count;
    }

    /**
     * Bit values for efeitos; each is a distinct power of two so they combine with bitwise or.
     */
    static final int EF_MARCA = 1, EF_PEDRA = 2, EF_CHAMA = 4, EF_MALDITO = 8;

    public static final class MarcaDemoniaca extends PassivaBase {
        public static final int VAR_EXPLOSAO = 1;

        MarcaDemoniaca() { super(9, 0, 0); }

        /**
         * NADA means no mark was added, EXPLODIU that the stack reached max outside the per-target
         * cooldown, MARCOU any other addition, including reaching max while recargaAte is still
         * ahead.
         */
        public enum Resultado { NADA, MARCOU, EXPLODIU }

        /**
         * Per-target stack: n marks valid until ate, ultimo is the last addition for the interval
         * check, maldicaoAte ends the curse that blocks new marks, recargaAte blocks another
         * explosion on that target.
         */
        public static final class Entrada {
            public int n;
            public long ate = NUNCA;
            public long ultimo = NUNCA;
            public long maldicaoAte = NUNCA;
            public long recargaAte = NUNCA;
        }

        /**
         * Read through estadoDe(MARCA) by SangueCorruptor, Contaminacao, FervorDoReino,
         * CoracaoCorrompido and the static helpers; its settings fields are rewritten by estado()
         * on each of Marca's own hooks, so other passives see the values from Marca's last hook
         * call.
         */
        public static final class Estado {
            public final Map<UUID, Entrada> marcas = new HashMap<>();
            public final List<Cura> curas = new ArrayList<>();
            public int explosoes;
            public int duracao, max, intervalo, maldicao, recargaAlvo;
            /**
             * NaN marks a mode whose values have not been read yet; estado() fills only the pair
             * for the current mode, and reducao and guarda fall back to the other mode while one
             * side is NaN.
             */
            public double reducaoPve = Double.NaN, reducaoPvp = Double.NaN;
            public double guardaPve = Double.NaN, guardaPvp = Double.NaN;
            /**
             * ultimoAlvo and ultimaMarca identify the latest mark addition, used by tique for the
             * charge display and by marcouAgora.
             */
            public UUID ultimoAlvo;
            public long ultimaMarca = NUNCA;

            /**
             * Marks on a target, or 0 for a null, unknown or expired id; expired entries stay in
             * the map until podar removes them.
             */
            public int contagem(UUID id, long agora) {
                Entrada en = id == null ? null : marcas.get(id);
                return en != null && agora <= en.ate ? en.n : 0;
            }

            /**
             * A max of 0 or less disables the full state; during a curse contagem reports at least
             * max, so a cursed target counts as full.
             */
            public boolean cheia(UUID id, long agora) { return max > 0 && contagem(id, agora) >= max; }

            public boolean maldicao(UUID id, long agora) {
                Entrada en = id == null ? null : marcas.get(id);
                return en != null && agora <= en.maldicaoAte;
            }

            public boolean emRecarga(UUID id, long agora) {
                Entrada en = id == null ? null : marcas.get(id);
                return en != null && agora < en.recargaAte;
            }

            /**
             * An unknown non-null target can be marked; a known one needs its curse over, with
             * agora strictly after maldicaoAte, and at least intervalo ticks since its last mark.
             */
            public boolean podeSomar(UUID id, long agora, int intervalo) {
                if (id == null) return false;
                Entrada en = marcas.get(id);
                return en == null || (agora > en.maldicaoAte && agora - en.ultimo >= intervalo);
            }

            /**
             * Adds quantas marks, capped at max, and restarts the duration. Example: max 3 with
             * two live marks, one more gives n = 3 and EXPLODIU if agora >= recargaAte, otherwise
             * MARCOU with a full stack.
             */
            public Resultado somar(UUID id, int quantas, long agora, int duracao) {
                if (quantas <= 0 || max <= 0 || duracao <= 0 || !podeSomar(id, agora, intervalo)) return Resultado.NADA;
                // Prunes before inserting; an entry counts as expired only when its marks and its
                // per-target cooldown have both lapsed, so cooldowns survive pruning unless the
                // map is still too large.
                podar(marcas, en -> agora > en.ate && agora >= en.recargaAte);
                Entrada en = marcas.computeIfAbsent(id, k -> new Entrada());
                // A stack whose ate has passed restarts from zero instead of adding to stale
                // marks.
                if (agora > en.ate) en.n = 0;
                en.n = Math.min(max, en.n + quantas);
                en.ate = agora + duracao;
                en.ultimo = agora;
                ultimoAlvo = id;
                ultimaMarca = agora;
                return en.n >= max && agora >= en.recargaAte ? Resultado.EXPLODIU : Resultado.MARCOU;
            }

            /**
             * Raises the stack to at least max and stretches ate to the curse end, so contagem
             * keeps reporting a full stack for the whole curse; recargaAte blocks another
             * explosion on this target, and explosoes is the running total FervorDoReino watches.
             */
            public void explodir(UUID id, long agora, int maldicao) {
                Entrada en = marcas.computeIfAbsent(id, k -> new Entrada());
                en.n = Math.max(en.n, max);
                en.maldicaoAte = agora + maldicao;
                en.ate = en.maldicaoAte;
                en.recargaAte = agora + recargaAlvo;
                explosoes++;
            }

            /**
             * The requested mode's value, or the other mode's while this one is NaN; if both are
             * NaN the result is NaN.
             */
            public double reducao(boolean pvp) {
                double value = pvp ? reducaoPvp : reducaoPve;
                return Double.isNaN(value) ? (pvp ? reducaoPve : reducaoPvp) : value;
            }

            public double guarda(boolean pvp) {
                double value = pvp ? guardaPvp : guardaPve;
                return Double.isNaN(value) ? (pvp ? guardaPve : guardaPvp) : value;
            }

            /**
             * Only the latest marked target, and only on the tick of marking; an earlier target
             * marked in the same tick is not reported.
             */
            public boolean marcouAgora(UUID id, long agora) {
                return id != null && id.equals(ultimoAlvo) && ultimaMarca == agora;
            }

            /**
             * Stores at most 16 heals between drains by CoracaoCorrompido.tique; any further heal
             * is dropped.
             */
            public void curou(UUID id, double fracao, BigDecimal valor) {
                if (curas.size() < 16) curas.add(new Cura(id, fracao, valor));
            }
        }

        /**
         * One heal by a fully marked target: the fraction of its max life and that amount; a null
         * amount becomes zero so CoracaoCorrompido.juntar can add amounts.
         */
        public static final class Cura {
            public final UUID alvo;
            public final double fracao;
            public final BigDecimal valor;

            public Cura(UUID alvo, double fracao, BigDecimal valor) {
                this.alvo = alvo;
                this.fracao = fracao;
                this.valor = valor == null ? BigDecimal.ZERO : valor;
            }
        }

        /**
         * Fetches the state and copies the current settings into it on every call, so a changed
         * setting applies from the next hook.
         */
        private static Estado estado(LinhagemCtx context) {
            Estado state = context.estado(Estado.class, Estado::new);
            state.duracao = context.ticks("duracao");
            state.max = context.i("max");
            state.intervalo = context.ticks("intervalo");
            state.maldicao = context.ticks("duracaoCura");
            state.recargaAlvo = context.ticks("recargaPorAlvo");
            // Only the current mode's pair is written, leaving the other pair as last set or NaN.
            if (context.pvp()) {
                state.reducaoPvp = context.f("reducaoCura");
                state.guardaPvp = context.f("guarda");
            } else {
                state.reducaoPve = context.f("reducaoCura");
                state.guardaPve = context.f("guarda");
            }
            return state;
        }

        /**
         * Adds marks to one target and acts on the result. The podeSomar check comes before selo
         * because selo can spend an open FeiticeiroDoMakai window even when no mark is added.
         */
        static Resultado marcar(LinhagemCtx context, Estado state, LivingEntity target, UUID id, int quantas, boolean deFora) {
            long agora = context.agora();
            if (state.duracao <= 0 || state.max <= 0 || !state.podeSomar(id, agora, state.intervalo)) return Resultado.NADA;
            int duracao = selo(context, state.duracao, false);
            Resultado resultado = state.somar(id, quantas, agora, duracao);
            if (resultado == Resultado.EXPLODIU) explodir(context, state, target, id, deFora);
            else if (resultado == Resultado.MARCOU) {
                Entrada entrada = state.marcas.get(id);
                // Shows the stack with its remaining ticks, which right after somar equal the
                // possibly extended duration.
                context.marcaPor(0, target, entrada.n, state.max, (int) (entrada.ate - agora));
            }
            return resultado;
        }

        /**
         * Starts the curse on a target whose stack reached max; the curse length also passes
         * through selo.
         */
        static void explodir(LinhagemCtx context, Estado state, LivingEntity target, UUID id, boolean deFora) {
            long agora = context.agora();
            int maldicao = selo(context, state.maldicao, false);
            // The values follow the target's kind, a Player meaning the pvp pair, and fall back to
            // context.pvp() only when the entity is absent.
            boolean pvp = target != null ? target instanceof Player : context.pvp();
            state.explodir(id, agora, maldicao);
            // curaDoAlvo receives 1 - reducao, so a reducao of 0.4 passes 0.6, for the curse
            // length in ticks.
            context.curaDoAlvo(target, 1.0 - state.reducao(pvp), maldicao);
            context.danoGuarda(target, state.guarda(pvp));
            context.marcaPor(0, target, state.max, state.max, maldicao);
            // Explosions set off through SangueCorruptor or Contaminacao play variant 1 and leave
            // the charge display alone; an explosion from this passive's own hit clears it.
            if (deFora) context.cena(0, target, 1); else { context.cargas(0, 0); context.cena(0, target); }
        }

        /**
         * Each counted ki hit on a known target adds one mark; the display updates only on MARCOU,
         * because an explosion has already cleared it.
         */
        @Override
        public void aoCausar(LinhagemCtx context, Golpe hit) {
            if (!hit.conta || !hit.ki() || hit.alvoId == null) return;
            Estado state = estado(context);
            if (marcar(context, state, hit.alvo, hit.alvoId, 1, false) == Resultado.MARCOU) {
                context.cargas(state.contagem(hit.alvoId, context.agora()), state.max);
            }
        }

        /**
         * Keeps the charge display on the latest marked target: empty while it has no marks or is
         * cursed, otherwise its count out of max; the target is forgotten once its marks expire,
         * which comes only after any curse ends.
         */
        @Override
        public void tique(LinhagemCtx context) {
            Estado state = estado(context);
            if (state.ultimoAlvo == null) return;
            long agora = context.agora();
            int n = state.contagem(state.ultimoAlvo, agora);
            if (n == 0 || state.maldicao(state.ultimoAlvo, agora)) context.cargas(0, 0);
            else context.cargas(n, state.max);
            if (n == 0) state.ultimoAlvo = null;
        }

        /**
         * A heal by a full or cursed target is stored only when CoracaoCorrompido has state, since
         * only its tique drains curas; the amount is the target's max life times the fraction, a
         * negative fraction counting as zero.
         */
        @Override
        public void alvoCurou(LinhagemCtx context, LivingEntity target, double fracao) {
            Estado state = estado(context);
            UUID id = PassivasDemonio.uuid(target);
            if (state.cheia(id, context.agora()) && context.estadoDe(CORACAO, CoracaoCorrompido.Estado.class) != null) {
                BigDecimal valor = LinhagemEfeitos.vidaMax(target).multiply(BigDecimal.valueOf(Math.max(0.0, fracao)));
                state.curou(id, fracao, valor);
            }
        }
    }

    public static final class SangueCorruptor extends PassivaBase {
        SangueCorruptor() { super(9, 0, 1); }

        /**
         * A minimo of 0 or less turns the effect off; otherwise the attacker needs at least minimo
         * live marks.
         */
        public static boolean corrompe(int marcas, int minimo) { return minimo > 0 && marcas >= minimo; }

        @Override
        public void aoReceber(LinhagemCtx context, Golpe hit) {
            // Only counted melee hits from the opponent, not produced by a passive, with a known
            // attacker.
            if (!hit.conta || hit.dePassiva || !hit.deOponente || !hit.corpoACorpo() || hit.atacanteId == null) return;
            MarcaDemoniaca.Estado state = context.estadoDe(MARCA, MarcaDemoniaca.Estado.class);
            if (state == null || !corrompe(state.contagem(hit.atacanteId, context.agora()), context.i("minimo"))) return;
            // Adds extra marks to the attacker as an outside mark; this passive plays its scene
            // only on MARCOU, because an explosion plays its own scene inside explodir.
            if (MarcaDemoniaca.marcar(context, state, hit.atacante, hit.atacanteId, context.i("extra"), true) == MarcaDemoniaca.Resultado.MARCOU) {
                context.cena(MARCA, hit.atacante);
            }
        }
    }

    public static final class Contaminacao extends PassivaBase {
        Contaminacao() { super(9, 0, 2); }

        /**
         * Indices of distances within raio, nearest first, at most n, and none for a negative n.
         * Example: dist {5, 2, 9, 1}, raio 6, n 2 keeps indices 0, 1 and 3, sorts them to 3, 1, 0
         * and returns [3, 1].
         */
        public static int[] maisPerto(double[] dist, double raio, int n) {
            List<Integer> index = new ArrayList<>();
            for (int i = 0; i < dist.length; i++) if (dist[i] <= raio) index.add(i);
            index.sort((a, b) -> Double.compare(dist[a], dist[b]));
            return index.stream().limit(Math.max(0, n)).mapToInt(i -> i).toArray();
        }

        @Override
        public void quebraCausada(LinhagemCtx context, LivingEntity target, TipoQuebra tipo, TipoGolpe kind) {
            // Barrier breaks never spread marks, and the passive waits out its own cooldown.
            if (target == null || tipo == TipoQuebra.BARREIRA || context.emRecarga()) return;
            MarcaDemoniaca.Estado state = context.estadoDe(MARCA, MarcaDemoniaca.Estado.class);
            // The broken target must carry at least minimo live marks.
            if (state == null || state.contagem(target.m_20148_(), context.agora()) < context.i("minimo")) return;
            Vec3 center = context.posicaoDe(target);
            double raio = context.f("raio");
            List<LivingEntity> nearby = new ArrayList<>();
            // Enemies are gathered with raio plus the distance to the target, that extra capped at
            // RAIO_BUSCA, then filtered by distance to the target's position; the target itself is
            // left out by reference and by UUID.
            for (LivingEntity entity : context.inimigos(raio + Math.min(RAIO_BUSCA, context.distancia(target)))) {
                if (entity != target && !target.m_20148_().equals(entity.m_20148_())) nearby.add(entity);
            }
            double[] distances = new double[nearby.size()];
            for (int i = 0; i < distances.length; i++) {
                Vec3 position = context.posicaoDe(nearby.get(i));
                // A missing position yields infinity, which fails the raio filter in maisPerto for
                // any finite raio.
                distances[i] = position == null || center == null ? Double.POSITIVE_INFINITY : position.m_82554_(center);
            }
            int served = 0;
            for (int index : maisPerto(distances, raio, context.i("alvos"))) {
                LivingEntity entity = nearby.get(index);
                if (MarcaDemoniaca.marcar(context, state, entity, entity.m_20148_(), 1, true) != MarcaDemoniaca.Resultado.NADA) served++;
            }
            // Cooldown and scene apply only when at least one nearby enemy got a mark or exploded;
            // enemies blocked by interval or curse do not count.
            if (served == 0) return;
            context.recargaSegundos("recarga");
            context.cena(MARCA, target, 0);
        }
    }

    public static final class FervorDoReino extends PassivaBase {
        FervorDoReino() { super(9, 0, 3); }

        public static final class Estado {
            public boolean ativo;
            public int extra, vistas;
            public long fim = NUNCA;

            /**
             * Runs once per tick and returns the ticks to add. vistas always catches up with the
             * explosion total, so explosions while the trait is off are never paid later.
             * Activation adds evolucao once, and each new explosion adds porExplosao while extra
             * stays within teto. Example: porExplosao 20, teto 60, extra 50 and two new explosions
             * give min(40, 10) = 10.
             */
            public int passo(boolean traco, int explosoes, int evolucao, int porExplosao, int teto) {
                int novas = Math.max(0, explosoes - vistas);
                vistas = explosoes;
                if (!traco) { ativo = false; extra = 0; return 0; }
                int ganho = 0;
                if (!ativo) { ativo = true; extra = 0; ganho = Math.max(0, evolucao); }
                // When extra already exceeds teto the room is negative and is clamped to zero
                // instead of shortening the trait.
                int soma = Math.max(0, Math.min(novas * Math.max(0, porExplosao), teto - extra));
                extra += soma;
                return ganho + soma;
            }
        }

        @Override
        public void tique(LinhagemCtx context) {
            Estado state = context.estado(Estado.class, Estado::new);
            MarcaDemoniaca.Estado marca = context.estadoDe(MARCA, MarcaDemoniaca.Estado.class);
            long agora = context.agora();
            boolean antes = state.ativo;
            int duracao = context.ticks("duracao");
            // evolucao is duracao - base and teto is maximo - duracao, so the window shown,
            // duracao + extra, stays at most maximo.
            int total = state.passo(context.tracoAtivo(), marca == null ? 0 : marca.explosoes, duracao - context.ticks("base"), context.ticks("porExplosao"), context.ticks("maximo") - duracao);
            if (total > 0) context.estenderTraco(total);
            // On the tick the trait turns on, the window opens with any extra already earned this
            // tick; later ticks push fim by the same total sent to estenderTraco, and the trait
            // turning off closes the window.
            if (!antes && state.ativo) {
                state.fim = agora + duracao + state.extra;
                context.janela((int) (state.fim - agora), duracao + state.extra);
                context.cena(0, null, 0);
            } else if (state.ativo && total > 0) {
                state.fim += total;
                context.janela((int) Math.max(1L, state.fim - agora), duracao + state.extra);
                context.cena(0, null, 1);
            } else if (antes && !state.ativo) context.janela(0, 0);
        }
    }

    public static final class CoracaoCorrompido extends PassivaBase {
        CoracaoCorrompido() { super(9, 0, 4); }

        public static final class Estado { public double ultimoEscudo; }

        /**
         * Shield as a fraction of the owner's max life: heal times conversao over that max life,
         * to 8 decimals with half-even rounding, clamped to [0, teto]. Example: heal 200,
         * conversao 0.5, max life 1000 gives 0.1, under a teto of 0.15. Null or non-positive
         * inputs give 0.
         */
        public static double escudo(BigDecimal cura, double conversao, double teto, BigDecimal minhaVidaMax) {
            if (cura == null || minhaVidaMax == null || minhaVidaMax.signum() <= 0 || cura.signum() <= 0) return 0.0;
            double fracao = cura.multiply(BigDecimal.valueOf(conversao)).divide(minhaVidaMax, 8, RoundingMode.HALF_EVEN).doubleValue();
            return Math.max(0.0, Math.min(teto, fracao));
        }

        /**
         * Merges heals per target in first-seen order, summing fractions and amounts; entries
         * without a target or with a non-positive fraction are dropped.
         */
        public static Map<UUID, MarcaDemoniaca.Cura> juntar(List<MarcaDemoniaca.Cura> curas) {
            Map<UUID, MarcaDemoniaca.Cura> out = new LinkedHashMap<>();
            for (MarcaDemoniaca.Cura cura : curas) if (cura.alvo != null && cura.fracao > 0.0) {
                out.merge(cura.alvo, cura, (a, b) -> new MarcaDemoniaca.Cura(a.alvo, a.fracao + b.fracao, a.valor.add(b.valor)));
            }
            return out;
        }

        @Override
        public void tique(LinhagemCtx context) {
            Estado state = context.estado(Estado.class, Estado::new);
            MarcaDemoniaca.Estado marca = context.estadoDe(MARCA, MarcaDemoniaca.Estado.class);
            if (marca == null || marca.curas.isEmpty()) return;
            Map<UUID, MarcaDemoniaca.Cura> curas = juntar(marca.curas);
            // The pending list is cleared right after merging, so each recorded heal is used once
            // even when skipped below.
            marca.curas.clear();
            for (MarcaDemoniaca.Cura cura : curas.values()) {
                // Skips targets whose summed fraction is below curaMinima and targets still under
                // this passive's per-target cooldown.
                if (cura.fracao < context.f("curaMinima") || context.emRecarga(cura.alvo)) continue;
                double quantidade = escudo(cura.valor, context.f("conversao"), context.f("teto"), context.vidaMax());
                if (quantidade <= 0.0) continue;
                int duracao = context.ticks("duracao");
                // The shield length is given in whole seconds via segundos, while the window uses
                // the raw ticks.
                context.escudoVida(quantidade, segundos(duracao));
                state.ultimoEscudo = quantidade;
                context.recarga(cura.alvo, context.ticks("recargaPorAlvo"));
                context.janela(duracao, duracao);
                context.cena(0, achar(context, cura.alvo));
            }
        }
    }

    public static final class SalivaPetrificante extends PassivaBase {
        SalivaPetrificante() { super(9, 1, 0); }

        /**
         * APLICOU starts a new stone, REAPLICOU refreshes a live one from a different shot, NADA
         * leaves it unchanged.
         */
        public enum Resultado { NADA, APLICOU, REAPLICOU }

        /**
         * One target's stone: ate ends the stone, raizAte the root, aplicadaEm is the last apply
         * or refresh tick, disparo the shot that did it, raizes the roots granted since the stone
         * was applied.
         */
        public static final class Pedra {
            public long ate = NUNCA;
            public long raizAte = NUNCA;
            public long aplicadaEm = NUNCA;
            public long disparo = NUNCA;
            public int raizes;

            /**
             * Grants one more root while raizes is below max; the counter resets only on a fresh
             * APLICOU.
             */
            public boolean enraizar(int max) {
                if (raizes >= max) return false;
                raizes++;
                return true;
            }
        }

        public static final class Estado {
            public final Map<UUID, Pedra> pedras = new HashMap<>();
            /**
             * Tick of the owner's latest ki shot, set in kiDisparo; it serves as the shot
             * identity, so several hits from one shot refresh a stone only once.
             */
            public long disparoEm = NUNCA;

            public boolean ativa(UUID id, long agora) {
                Pedra pedra = id == null ? null : pedras.get(id);
                return pedra != null && agora <= pedra.ate;
            }

            public boolean raiz(UUID id, long agora) {
                Pedra pedra = id == null ? null : pedras.get(id);
                return pedra != null && agora <= pedra.raizAte;
            }

            public boolean aplicouAgora(UUID id, long agora) {
                Pedra pedra = id == null ? null : pedras.get(id);
                return pedra != null && pedra.aplicadaEm == agora;
            }

            public boolean saiuHa(UUID id, long agora, int ticks) {
                Pedra pedra = id == null ? null : pedras.get(id);
                if (pedra == null) return false;
                // While the stone lasts only the root end counts; afterwards the later of the two
                // ends does. Example: ate 100, raizAte 80, agora 110, ticks 20 gives fim 100, ten
                // ticks ago, so true.
                long fim = agora <= pedra.ate ? pedra.raizAte : Math.max(pedra.ate, pedra.raizAte);
                return fim < agora && agora - fim <= ticks;
            }

            public Resultado acerto(UUID id, long agora, boolean emRecarga, int duracao, long disparo) {
                if (id == null) return Resultado.NADA;
                Pedra pedra = pedras.get(id);
                if (pedra != null && agora <= pedra.ate) {
                    // Another hit from the same shot on a live stone changes nothing.
                    if (pedra.disparo == disparo) return Resultado.NADA;
                    pedra.ate = agora + duracao;
                    pedra.aplicadaEm = agora;
                    pedra.disparo = disparo;
                    return Resultado.REAPLICOU;
                }
                // Refreshing a live stone ignores the cooldown; starting a new one does not.
                if (emRecarga) return Resultado.NADA;
                // An entry counts as expired only once the stone has ended and more than 100 ticks
                // have passed since its root end.
                podar(pedras, state -> agora > state.ate && agora > state.raizAte + 100L);
                pedra = pedras.computeIfAbsent(id, k -> new Pedra());
                pedra.ate = agora + duracao;
                pedra.aplicadaEm = agora;
                pedra.disparo = disparo;
                // A fresh stone resets the root counter, even when it reuses an old entry.
                pedra.raizes = 0;
                return Resultado.APLICOU;
            }
        }

        @Override
        public int kiDisparo(LinhagemCtx context, KiAttackData tecnica, int recarga) {
            // Only records the shot tick; the cooldown value is returned unchanged.
            context.estado(Estado.class, Estado::new).disparoEm = context.agora();
            return recarga;
        }

        @Override
        public void aoCausar(LinhagemCtx context, Golpe hit) {
            if (!hit.ki() || !hit.conta || hit.alvoId == null) return;
            Estado state = context.estado(Estado.class, Estado::new);
            long agora = context.agora();
            // Only charged ki hits can stone.
            if (!hit.carregado) return;
            boolean ativa = state.ativa(hit.alvoId, agora);
            // A new stone needs the cooldown free, but a live one may be refreshed during it.
            if (!ativa && context.emRecarga()) return;
            Pedra antes = state.pedras.get(hit.alvoId);
            // antes is non-null here because ativa found it; a repeat hit from the same shot
            // returns before ganharCarga and selo, so neither runs for it.
            if (ativa && antes.disparo == state.disparoEm) return;
            if (!context.ganharCarga()) return;
            int duracao = selo(context, context.ticks("duracao"), false);
            Resultado resultado = state.acerto(hit.alvoId, agora, context.emRecarga(), duracao, state.disparoEm);
            if (resultado == Resultado.NADA) return;
            // lentidaoTicks receives 1 - lentidao, so a lentidao of 0.3 passes 0.7.
            context.lentidaoTicks(hit.alvo, 1.0 - context.f("lentidao"), duracao);
            context.naoLimpavel(hit.alvo, duracao);
            context.marca(hit.alvo, 0, 0, duracao);
            if (resultado == Resultado.REAPLICOU) {
                Pedra pedra = state.pedras.get(hit.alvoId);
                // Once raizesMax roots were granted on this stone, a refresh only plays variant 2
                // and does not root.
                if (!pedra.enraizar(context.i("raizesMax"))) {
                    context.cena(0, hit.alvo, 2);
                    return;
                }
                // Roots go through selo as stuns, so a FeiticeiroDoMakai bonus on them is capped
                // by teto.
                int raiz = selo(context, context.ticks("raiz"), true);
                context.enraizar(hit.alvo, raiz);
                pedra.raizAte = agora + raiz;
                context.cena(0, hit.alvo, 1);
            } else {
                context.recargaSegundos("recarga");
                context.cena(0, hit.alvo, 0);
            }
        }
    }

    public static final class PeleDePedra extends PassivaBase {
        PeleDePedra() { super(9, 1, 1); }

        /**
         * armada is set by a stun and turned into a reduction window when that stun ends; ate is
         * the window end.
         */
        public static final class Estado {
            public boolean armada;
            public long ate = NUNCA;

            public boolean terminou(long agora, int duracao) {
                if (!armada) return false;
                armada = false;
                ate = agora + duracao;
                return true;
            }

            public boolean ativa(long agora) { return agora <= ate; }
        }

        @Override
        public void atordoado(LinhagemCtx context, OrigemStun origem, int ticks, LivingEntity causador) {
            // A stun arms the effect only off cooldown; several stuns before one ends still give
            // one window.
            if (!context.emRecarga()) context.estado(Estado.class, Estado::new).armada = true;
        }

        @Override
        public void atordoamentoTerminou(LinhagemCtx context, OrigemStun origem, LivingEntity causador) {
            int duracao = context.ticks("duracao");
            Estado state = context.estado(Estado.class, Estado::new);
            // An end of stun with nothing armed does nothing; otherwise the window starts now and
            // the cooldown begins.
            if (!state.terminou(context.agora(), duracao)) return;
            context.recargaSegundos("recarga");
            context.janela(duracao, duracao);
            context.cena(0, causador);
        }

        @Override
        public double danoRecebido(LinhagemCtx context, Golpe hit) {
            // Only opponent hits during the window are reduced: a reducao of 0.3 returns 0.7,
            // anything else returns 1.0.
            if (!hit.deOponente || !context.estado(Estado.class, Estado::new).ativa(context.agora())) return 1.0;
            return 1.0 - context.f("reducao");
        }
    }

    public static final class Fissura extends PassivaBase {
        Fissura() { super(9, 1, 2); }

        /**
         * Guard damage factor against a stoned, rooted or petrified target; a qualifying hit
         * spends the cooldown, so the bonus lands once per cooldown. Example: bonus 0.5 returns
         * 1.5, otherwise 1.0.
         */
        public double fator(LinhagemCtx context, UUID id, LivingEntity target) {
            long agora = context.agora();
            if (id == null || context.emRecarga() || (!pedra(context, id, agora) && !raiz(context, id, agora))) return 1.0;
            context.recargaSegundos("recarga");
            context.cena(0, target);
            return 1.0 + context.f("bonus");
        }

        @Override
        public double guardaCausada(LinhagemCtx context, LivingEntity target, boolean parry, TipoGolpe kind) {
            return fator(context, uuid(target), target);
        }
    }

    public static final class PetrificacaoProgressiva extends PassivaBase {
        PetrificacaoProgressiva() { super(9, 1, 3); }

        public static final class Estado {
            /**
             * Per target, the ticks of recent Saliva applications, oldest first.
             */
            final Map<UUID, Deque<Long>> pedras = new HashMap<>();
            /**
             * Stagger end ticks per target, read by EstatuaViva.sobLentidao.
             */
            public final Map<UUID, Long> stagger = new HashMap<>();

            /**
             * Sliding window: adds this tick, drops entries older than janela, and fires once n
             * remain, clearing that queue. Example: janela 100, n 3, applications at 0, 50 and
             * 120: at 120 the first is dropped and two remain, so no trigger.
             */
            public boolean pedra(UUID id, long agora, int janela, int n) {
                if (id == null) return false;
                // More than ALVOS_MAX tracked targets empties every queue at once.
                if (pedras.size() > ALVOS_MAX) pedras.clear();
                Deque<Long> fila = pedras.computeIfAbsent(id, k -> new ArrayDeque<>());
                fila.addLast(agora);
                while (!fila.isEmpty() && agora - fila.peekFirst() > janela) fila.pollFirst();
                if (fila.size() < n) return false;
                fila.clear();
                return true;
            }

            public int contagem(UUID id) { Deque<Long> fila = pedras.get(id); return fila == null ? 0 : fila.size(); }

            public boolean stagger(UUID id, long agora) { Long ate = id == null ? null : stagger.get(id); return ate != null && agora <= ate; }
        }

        @Override
        public void aoCausar(LinhagemCtx context, Golpe hit) {
            SalivaPetrificante.Estado saliva = context.estadoDe(SALIVA, SalivaPetrificante.Estado.class);
            long agora = context.agora();
            // Acts only when Saliva applied or refreshed a stone on this target during the current
            // tick and the target is off this passive's per-target cooldown.
            if (saliva == null || hit.alvoId == null || !saliva.aplicouAgora(hit.alvoId, agora) || context.emRecarga(hit.alvoId)) return;
            Estado state = context.estado(Estado.class, Estado::new);
            int n = context.i("aplicacoes");
            // Below the count the display shows progress out of n.
            if (!state.pedra(hit.alvoId, agora, context.ticks("janela"), n)) { context.cargas(state.contagem(hit.alvoId), n); return; }
            int duracao = selo(context, context.ticks("duracao"), false);
            context.stagger(hit.alvo, duracao);
            context.naoLimpavel(hit.alvo, duracao);
            // Expired stagger ends are pruned before the new end is stored.
            podar(state.stagger, ate -> agora > ate);
            state.stagger.put(hit.alvoId, agora + duracao);
            context.recarga(hit.alvoId, context.ticks("recargaPorAlvo"));
            context.cargas(0, 0);
            context.cena(0, hit.alvo);
        }
    }

    public static final class EstatuaViva extends PassivaBase {
        EstatuaViva() { super(9, 1, 4); }

        public static final class Estado {
            /**
             * Ticks of samples in which the tracked target was slowed, oldest first.
             */
            final Deque<Long> amostras = new ArrayDeque<>();
            /**
             * alvo owns the samples; kiEm and kiTick remember the last ki hit; rigido is the
             * single target of the rigid, petrified and shatter windows.
             */
            public UUID alvo, kiEm, rigido;
            public long kiTick = NUNCA, rigidoAte = NUNCA, petrificadoAte = NUNCA, petrificouEm = NUNCA, estilhacoAte = NUNCA;
            public boolean petrificou, estilhaco;

            /**
             * Each slowed sample is worth dt ticks; a new target or a null id drops all samples.
             * Fires and clears once size times dt reaches alvo. Example: dt 5 and alvo 40 need 8
             * slowed samples inside janela.
             */
            public boolean amostra(UUID id, boolean sob, long agora, int dt, int janela, int alvo) {
                if (id == null) { this.alvo = null; amostras.clear(); return false; }
                if (!id.equals(this.alvo)) { this.alvo = id; amostras.clear(); }
                if (sob) amostras.addLast(agora);
                while (!amostras.isEmpty() && agora - amostras.peekFirst() >= janela) amostras.pollFirst();
                if (amostras.size() * dt < alvo) return false;
                amostras.clear();
                return true;
            }

            public int acumulado(int dt) { return amostras.size() * dt; }

            public void rigidez(UUID id, long agora, int duracao) {
                rigido = id;
                rigidoAte = agora + duracao;
                petrificou = false;
                estilhaco = false;
            }

            public boolean rigida(UUID id, long agora) { return id != null && id.equals(rigido) && agora <= rigidoAte; }

            /**
             * A heavy hit during rigidity petrifies once; the shatter window then lasts until the
             * later of the rigidity and petrification ends.
             */
            public boolean forte(UUID id, long agora, int petrifica) {
                if (!rigida(id, agora) || petrificou) return false;
                petrificou = true;
                petrificouEm = agora;
                petrificadoAte = agora + petrifica;
                estilhaco = true;
                estilhacoAte = Math.max(rigidoAte, petrificadoAte);
                return true;
            }

            public boolean petrificado(UUID id, long agora) { return id != null && id.equals(rigido) && agora <= petrificadoAte; }

            public boolean petrificouAgora(UUID id, long agora) { return id != null && id.equals(rigido) && petrificouEm == agora; }

            public boolean saiuHa(UUID id, long agora, int ticks) { return id != null && id.equals(rigido) && petrificou && petrificadoAte < agora && agora - petrificadoAte <= ticks; }

            /**
             * The shatter cannot fire on the tick of the petrifying hit, because agora must be
             * past petrificouEm.
             */
            public boolean estilhaca(UUID id, long agora) { return estilhaco && id != null && id.equals(rigido) && agora > petrificouEm && agora <= estilhacoAte; }
        }

        /**
         * Slowed means stoned or petrified, or staggered by PetrificacaoProgressiva; effects whose
         * names end in ki_slow or slowness count only after a recent ki hit on this target.
         */
        static boolean sobLentidao(LinhagemCtx context, LivingEntity target, UUID id, long agora, boolean kiRecente) {
            if (pedra(context, id, agora)) return true;
            PetrificacaoProgressiva.Estado stagger = context.estadoDe(PROGRESSIVA, PetrificacaoProgressiva.Estado.class);
            if (stagger != null && stagger.stagger(id, agora)) return true;
            if (!kiRecente || target == null) return false;
            for (String effect : context.efeitosNegativos(target)) {
                if (effect.endsWith("ki_slow") || effect.endsWith("slowness")) return true;
            }
            return false;
        }

        @Override
        public void tique(LinhagemCtx context) {
            Estado state = context.estado(Estado.class, Estado::new);
            long agora = context.agora();
            // Once rigidity and shatter have both lapsed, the rigid target is forgotten and the
            // window closed.
            if (state.rigido != null && agora > state.rigidoAte && agora > state.estilhacoAte) {
                state.rigido = null;
                state.estilhaco = false;
                context.janela(0, 0);
            }
            // Out of combat the sample history is cleared.
            if (!context.emLuta()) { state.amostra(null, false, agora, 5, 0, 0); return; }
            LivingEntity target = context.alvoTravado();
            UUID id = PassivasDemonio.uuid(target);
            // No sampling on a target under cooldown or already rigid.
            if (id == null || context.emRecarga(id) || state.rigida(id, agora)) return;
            // The last ki hit must be on this same target and within kiRecente ticks.
            boolean kiRecente = id.equals(state.kiEm) && agora - state.kiTick <= context.ticks("kiRecente");
            int alvo = context.ticks("acumulado");
            // Each call weighs its sample as 5 ticks; until it fires, the display shows whole
            // seconds, so 35 accumulated ticks show as 1.
            if (!state.amostra(id, sobLentidao(context, target, id, agora, kiRecente), agora, 5, context.ticks("janela"), alvo)) {
                context.cargas(state.acumulado(5) / 20, alvo / 20);
                return;
            }
            int duracao = selo(context, context.ticks("duracao"), false);
            state.rigidez(id, agora, duracao);
            context.dashDoAlvo(target, context.f("distancia"), context.f("custo"), duracao);
            context.marca(target, 0, 0, duracao);
            context.recarga(id, context.ticks("recargaPorAlvo"));
            context.cargas(0, 0);
            context.janela(duracao, duracao);
            context.cena(0, target, 0);
        }

        @Override
        public double danoCausado(LinhagemCtx context, Golpe hit) {
            // The shatter adds estilhaco once and tags the hit with hit.usar(no()), which aoCausar
            // checks to end the shatter on that same hit.
            if (!context.estado(Estado.class, Estado::new).estilhaca(hit.alvoId, context.agora())) return 1.0;
            hit.usar(no());
            return 1.0 + context.f("estilhaco");
        }

        @Override
        public void aoCausar(LinhagemCtx context, Golpe hit) {
            Estado state = context.estado(Estado.class, Estado::new);
            long agora = context.agora();
            // Ki hits are recorded first, so a shattering ki hit still counts toward kiRecente.
            if (hit.ki()) { state.kiEm = hit.alvoId; state.kiTick = agora; }
            if (hit.usou(no())) {
                state.estilhaco = false;
                // Rigidity ends now rather than running on; min keeps an end that is already
                // earlier.
                state.rigidoAte = Math.min(state.rigidoAte, agora);
                context.marca(hit.alvo, 0, 0, 0);
                context.janela(0, 0);
                context.cena(1, hit.alvo, 2);
                return;
            }
            // Only heavy hits on the rigid target, before any petrification, go on.
            if (hit.tipo != TipoGolpe.FORTE || !state.rigida(hit.alvoId, agora) || state.petrificou) return;
            // Petrification passes through selo as a stun, so its bonus is capped by teto.
            int petrifica = selo(context, context.ticks("petrifica"), true);
            if (!state.forte(hit.alvoId, agora, petrifica)) return;
            context.enraizar(hit.alvo, petrifica);
            context.cena(1, hit.alvo, 1);
        }
    }

    public static final class LaminaInfernal extends PassivaBase {
        LaminaInfernal() { super(9, 2, 0); }

        public static final class Estado {
            /**
             * End of the window in which the next melee hit ignites; NUNCA means disarmed.
             */
            public long armadaAte = NUNCA;
            public final Map<UUID, Long> chamas = new HashMap<>();

            public boolean armada(long agora) { return agora <= armadaAte; }

            public boolean queimando(UUID id, long agora) { Long ate = id == null ? null : chamas.get(id); return ate != null && agora <= ate; }
        }

        @Override
        public int kiDisparo(LinhagemCtx context, KiAttackData tecnica, int recarga) {
            // Arms only off cooldown; the shot's cooldown value passes through unchanged.
            if (context.emRecarga()) return recarga;
            int janela = context.ticks("janela");
            context.estado(Estado.class, Estado::new).armadaAte = context.agora() + janela;
            context.janela(janela, janela);
            context.cena(0, null);
            return recarga;
        }

        @Override
        public double alcanceExtra(LinhagemCtx context, TipoGolpe type, double alcanceBase) {
            boolean corpo = type != null && type.corpoACorpo();
            // Adds reach only for melee types with positive base reach while armed, as a multiple
            // of the base: alcance 0.25 with base 3 adds 0.75.
            return corpo && alcanceBase > 0.0 && context.estado(Estado.class, Estado::new).armada(context.agora()) ? context.f("alcance") * alcanceBase : 0.0;
        }

        @Override
        public void aoCausar(LinhagemCtx context, Golpe hit) {
            Estado state = context.estado(Estado.class, Estado::new);
            long agora = context.agora();
            if (!hit.corpoACorpo() || hit.alvoId == null || !state.armada(agora)) return;
            // Disarms before burning, so one armed window ignites one hit and tique skips the
            // lapse scene.
            state.armadaAte = NUNCA;
            int seconds = segundos(selo(context, context.ticks("duracao"), false));
            context.queimar(hit.alvo, context.f("queima"), seconds);
            podar(state.chamas, ate -> agora > ate);
            // The stored end uses the whole seconds given to queimar: 30 ticks become 2 s, stored
            // as 40 ticks.
            state.chamas.put(hit.alvoId, agora + seconds * 20L);
            context.recargaSegundos("recarga");
            context.janela(0, 0);
            context.cena(1, hit.alvo);
        }

        @Override
        public void tique(LinhagemCtx context) {
            Estado state = context.estado(Estado.class, Estado::new);
            // A window that lapsed without a melee hit is disarmed once and plays variant 2.
            if (state.armadaAte == NUNCA || state.armada(context.agora())) return;
            state.armadaAte = NUNCA;
            context.cena(2, null);
        }
    }

    public static final class ArmaConjurada extends PassivaBase {
        ArmaConjurada() { super(9, 2, 1); }

        public static final class Estado {
            /**
             * Ticks of recent charged heavy hits counted toward priming.
             */
            final Deque<Long> fortes = new ArrayDeque<>();
            public UUID alvo;
            /**
             * cargaForte is the tick a heavy charge began; prontaAte ends the priming against
             * alvo; cortouEm is when it was last spent.
             */
            public long cargaForte = NUNCA, prontaAte = NUNCA, cortouEm = NUNCA;

            /**
             * Uncharged heavies neither add to nor reset the queue; n charged ones within janela
             * prime and clear it.
             */
            public boolean forte(long agora, boolean carregado, int janela, int n) {
                if (!carregado) return false;
                fortes.addLast(agora);
                while (!fortes.isEmpty() && agora - fortes.peekFirst() > janela) fortes.pollFirst();
                if (fortes.size() < n) return false;
                fortes.clear();
                return true;
            }

            public boolean pronta(UUID id, long agora) { return id != null && id.equals(alvo) && agora <= prontaAte; }
        }

        @Override
        public void cargaIniciada(LinhagemCtx context, TipoCarga type) {
            if (type == TipoCarga.FORTE) context.estado(Estado.class, Estado::new).cargaForte = context.agora();
        }

        @Override
        public void aoCausar(LinhagemCtx context, Golpe hit) {
            Estado state = context.estado(Estado.class, Estado::new);
            long agora = context.agora();
            // While primed for this target, every hit on it stops here, and only melee ones spend
            // the priming.
            if (state.pronta(hit.alvoId, agora)) {
                if (hit.corpoACorpo()) cortar(context, state, hit.alvo);
                return;
            }
            if (hit.tipo != TipoGolpe.FORTE || !hit.conta || context.emRecarga() || !context.ganharCarga()) return;
            int n = context.i("fortes");
            // With no charge started, cargaForte is NUNCA and the gap far exceeds cargaRecente, so
            // the hit counts as uncharged.
            boolean carregado = agora - state.cargaForte <= context.ticks("cargaRecente");
            if (!state.forte(agora, carregado, context.ticks("janela"), n)) { context.cargas(state.fortes.size(), n); return; }
            int validade = context.ticks("validade");
            state.alvo = hit.alvoId;
            state.prontaAte = agora + validade;
            context.semParry(hit.alvo, validade);
            context.cargas(0, 0);
            context.janela(validade, validade);
            context.cena(0, hit.alvo);
        }

        /**
         * Guard bonus against the primed target for melee or unknown attack types; a parry also
         * spends the priming, and this call still returns the bonus since the check came first.
         */
        public double guarda(LinhagemCtx context, UUID id, LivingEntity target, boolean parry, TipoGolpe type) {
            Estado state = context.estado(Estado.class, Estado::new);
            boolean corpo = type == null || type.corpoACorpo();
            if (!corpo || !state.pronta(id, context.agora())) return 1.0;
            if (parry) cortar(context, state, target);
            return 1.0 + context.f("bonusGuarda");
        }

        @Override public double guardaCausada(LinhagemCtx context, LivingEntity target, boolean parry, TipoGolpe type) {
            return guarda(context, uuid(target), target, parry, type);
        }

        public void bloqueado(LinhagemCtx context, UUID id, LivingEntity target, boolean parry, TipoGolpe type) {
            Estado state = context.estado(Estado.class, Estado::new);
            // Here type OUTRO also counts, so a parry of an unclassified hit spends the priming.
            boolean corpo = type == null || type == TipoGolpe.OUTRO || type.corpoACorpo();
            if (parry && corpo && state.pronta(id, context.agora())) cortar(context, state, target);
        }

        @Override public void foiBloqueado(LinhagemCtx context, LivingEntity target, boolean parry, TipoGolpe type) {
            bloqueado(context, uuid(target), target, parry, type);
        }

        /**
         * Ends the priming and starts the cooldown.
         */
        void cortar(LinhagemCtx context, Estado state, LivingEntity target) {
            state.prontaAte = NUNCA;
            state.cortouEm = context.agora();
            context.recargaSegundos("recarga");
            context.janela(0, 0);
            context.cena(1, target);
        }
    }

    public static final class ChaoDoMakai extends PassivaBase {
        ChaoDoMakai() { super(9, 2, 2); }

        public static final class Estado {
            public final Map<UUID, Long> chamas = new HashMap<>();
        }

        /**
         * Area ki hits, as judged by Golpe.kiArea.
         */
        public static boolean deArea(Golpe hit) { return hit.ki() && Golpe.kiArea(hit.kiTipo); }

        @Override
        public void aoCausar(LinhagemCtx context, Golpe hit) {
            if (!deArea(hit) || context.emRecarga()) return;
            Vec3 center = context.posicaoDe(hit.alvo);
            if (center == null) return;
            // Places a zone at the struck target's position with noChao as callback; a target
            // without a position places nothing and spends no cooldown.
            context.zona(center, context.f("raio"), context.ticks("duracao"), ChaoDoMakai::noChao);
            context.recargaSegundos("recarga");
            context.cena(0, hit.alvo, 0, center);
        }

        static void noChao(LinhagemCtx context, LivingEntity entity) {
            if (entity == null) return;
            long agora = context.agora();
            // Guard regeneration is blocked for each entity passed in, even one already burning.
            context.semRegenGuarda(entity, context.ticks("semRegen"));
            // Targets burning from LaminaInfernal are not burned again, and no flame is recorded
            // for them here.
            if (chamaDaLamina(context, entity.m_20148_(), agora)) return;
            context.queimar(entity, context.f("queima"), 1);
            Estado state = context.estado(Estado.class, Estado::new);
            podar(state.chamas, ate -> agora > ate);
            // The flame end is 20 ticks out, matching the one second given to queimar, and feeds
            // efeitos.
            state.chamas.put(entity.m_20148_(), agora + 20L);
        }
    }

    public static final class PortalDeRetorno extends PassivaBase {
        PortalDeRetorno() { super(9, 2, 3); }

        public static final class Estado {
            public UUID agressor;
            /**
             * x0 and z0 are where measuring began; sx, sy, sz keep the dash start for the arrival
             * scene.
             */
            public double x0, z0, sx, sy, sz;
            public long medirAte = NUNCA, armadoAte = NUNCA;

            public void empurrado(UUID atacante, double x, double z, long agora, int medir) {
                if (atacante == null || agora <= armadoAte) return;
                // Measuring restarts from the current spot when the last window lapsed or the
                // attacker changed; repeated pushes by the same attacker keep the first origin, so
                // distances add up. Pushes are ignored while armed.
                if (agora > medirAte || !atacante.equals(agressor)) { x0 = x; z0 = z; }
                agressor = atacante;
                medirAte = agora + medir;
            }

            /**
             * Arms once the horizontal distance from the origin reaches distancia within the
             * measuring window, which then stops.
             */
            public boolean passo(double x, double z, long agora, double distancia, int janela) {
                if (agressor == null || agora > medirAte) return false;
                if (Math.hypot(x - x0, z - z0) < distancia) return false;
                medirAte = NUNCA;
                armadoAte = agora + janela;
                return true;
            }

            public boolean armado(UUID target, long agora) {
                return target != null && target.equals(agressor) && agora <= armadoAte;
            }

            /**
             * Horizontal unit direction between two positions, or null when either is missing or
             * the offset's m_82556_ value is under 1.0E-6.
             */
            public static Vec3 rumo(Vec3 de, Vec3 ate) {
                if (de == null || ate == null) return null;
                Vec3 horizontal = new Vec3(ate.f_82479_ - de.f_82479_, 0.0, ate.f_82481_ - de.f_82481_);
                return horizontal.m_82556_() < 1.0E-6 ? null : horizontal.m_82541_();
            }

            /**
             * Dash length toward the target, stopping folga short, never past the dash and never
             * under 1. Example: dash 8, folga 2: target 10 gives 8, target 2.5 gives 0.5 raised to
             * 1, an infinite distance gives 8.
             */
            public static double passoAte(double distanciaAlvo, double distanciaDash, double folga) {
                double distancia = Double.isFinite(distanciaAlvo) ? distanciaAlvo - folga : distanciaDash;
                return Math.max(1.0, Math.min(distanciaDash, distancia));
            }
        }

        @Override
        public double empurrao(LinhagemCtx context, LivingEntity attacker, double forca) {
            // Only a push off cooldown with a known attacker starts measuring; the returned factor
            // is 1.0 on every path.
            if (!context.emRecarga() && attacker != null) {
                Vec3 position = context.posicao();
                context.estado(Estado.class, Estado::new)
                        .empurrado(attacker.m_20148_(), position.f_82479_, position.f_82481_, context.agora(), context.ticks("medir"));
            }
            return 1.0;
        }

        @Override
        public void tique(LinhagemCtx context) {
            Estado state = context.estado(Estado.class, Estado::new);
            Vec3 position = context.posicao();
            int janela = context.ticks("janela");
            if (state.passo(position.f_82479_, position.f_82481_, context.agora(), context.f("distancia"), janela)) {
                context.janela(janela, janela);
                context.cena(0, null, 0, position);
            }
        }

        @Override
        public void custoDash(LinhagemCtx context, Dash dash) {
            Estado state = context.estado(Estado.class, Estado::new);
            if (!dash.paraAlvo || !state.armado(uuid(dash.alvo), context.agora())) return;
            double fracao = 1.0 - context.f("desconto");
            // Costs are scaled and rounded up: desconto 0.5 turns 25 ki into 13 and 7 vigor into
            // 4.
            dash.ki = (int) Math.ceil(dash.ki * fracao);
            dash.vigor = (int) Math.ceil(dash.vigor * fracao);
            Vec3 position = context.posicao();
            Vec3 rumo = Estado.rumo(position, context.posicaoDe(dash.alvo));
            // Without a usable direction novaDirecao is left as it was.
            if (rumo != null) dash.novaDirecao = rumo;
            dash.passo = Estado.passoAte(context.distancia(dash.alvo), dash.distancia, context.f("folga"));
            state.sx = position.f_82479_;
            state.sy = position.f_82480_;
            state.sz = position.f_82481_;
            // Tags the dash so aoDash knows this passive changed it.
            dash.usar(no());
        }

        @Override
        public void aoDash(LinhagemCtx context, Dash dash) {
            // Only a tagged dash spends the arming, clears the aggressor and starts the cooldown;
            // the two scenes use the start and end positions.
            if (!dash.usou(no())) return;
            Estado state = context.estado(Estado.class, Estado::new);
            state.armadoAte = NUNCA;
            state.agressor = null;
            context.recargaSegundos("recarga");
            context.janela(0, 0);
            context.cena(1, dash.alvo, 0, new Vec3(state.sx, state.sy, state.sz));
            context.cena(1, dash.alvo, 1, context.posicao());
        }
    }

    public static final class FeiticeiroDoMakai extends PassivaBase {
        /**
         * Event kinds for the chain in Estado.evento.
         */
        public static final int KI = 1, CORPO = 2, CONTROLE = 3;
        FeiticeiroDoMakai() { super(9, 2, 4); }

        public static final class Estado {
            public int passo;
            public long inicio = NUNCA, ate = NUNCA, abertoEm = NUNCA;
            public boolean aberto, consumido;
            public double bonus;
            public int teto;

            /**
             * Chain of ki, then melee, then control: KI restarts at step 1, CORPO after it moves
             * to step 2, CONTROLE at step 2 completes and resets. The window counts from the KI.
             * Example: janela 40, ki at 0, melee at 10, control at 30 completes; control at 50
             * finds the chain reset.
             */
            public boolean evento(int tipo, long agora, int janela) {
                if (passo > 0 && agora - inicio > janela) passo = 0;
                if (tipo == CONTROLE) {
                    if (passo != 2) return false;
                    passo = 0;
                    return true;
                }
                if (tipo == KI) { passo = 1; inicio = agora; }
                else if (tipo == CORPO && passo >= 1) passo = 2;
                return false;
            }

            public void abrir(long agora, int duracao, double bonus, int teto) {
                aberto = true;
                consumido = false;
                abertoEm = agora;
                ate = agora + duracao;
                this.bonus = bonus;
                this.teto = teto;
            }

            /**
             * Spends the open window on the first control duration after the opening tick and
             * before ate. Example: 40 ticks with bonus 0.25 gain 10; as a stun with teto 6 they
             * gain 6.
             */
            public int estender(int ticks, boolean atordoamento, long agora) {
                if (!aberto || agora > ate || agora <= abertoEm || ticks <= 0) return ticks;
                aberto = false;
                consumido = true;
                int extra = (int) Math.round(ticks * bonus);
                if (atordoamento) extra = Math.min(extra, teto);
                return ticks + Math.max(0, extra);
            }
        }

        /**
         * Opens the bonus window, starts the cooldown and clears the chain display.
         */
        private void abrir(LinhagemCtx context, Estado state, LivingEntity target) {
            int duracao = context.ticks("duracao");
            state.abrir(context.agora(), duracao, context.f("bonus"), context.ticks("tetoAtordoamento"));
            context.recargaSegundos("recarga");
            context.cargas(0, 0);
            context.janela(duracao, duracao);
            context.cena(0, target);
        }

        @Override
        public void aoCausar(LinhagemCtx context, Golpe hit) {
            Estado state = context.estado(Estado.class, Estado::new);
            // No chain progress while open, on cooldown or without a target id.
            if (state.aberto || context.emRecarga() || hit.alvoId == null) return;
            long agora = context.agora();
            int janela = context.ticks("janela");
            // A hit that applied control this tick completes the chain before it could count as a
            // ki or melee step.
            if (controleAgora(context, hit.alvoId, agora) && state.evento(CONTROLE, agora, janela)) { abrir(context, state, hit.alvo); return; }
            if (hit.ki()) state.evento(KI, agora, janela);
            else if (hit.corpoACorpo()) state.evento(CORPO, agora, janela);
            // Shows the chain step out of 3.
            context.cargas(state.passo, 3);
        }

        @Override
        public int atordoamentoCausado(LinhagemCtx context, LivingEntity target, OrigemStun origem, int ticks) {
            Estado state = context.estado(Estado.class, Estado::new);
            // While open, a caused stun is lengthened and the window spent; otherwise the stun
            // counts as the control step.
            if (state.aberto) return state.estender(ticks, true, context.agora());
            if (!context.emRecarga() && state.evento(CONTROLE, context.agora(), context.ticks("janela"))) abrir(context, state, target);
            return ticks;
        }

        @Override
        public void tique(LinhagemCtx context) {
            Estado state = context.estado(Estado.class, Estado::new);
            // A spent window plays variant 1 once; an unspent one that expired plays variant 2.
            if (state.consumido) {
                state.consumido = false;
                context.janela(0, 0);
                context.cena(1, null);
            } else if (state.aberto && context.agora() > state.ate) {
                state.aberto = false;
                context.janela(0, 0);
                context.cena(2, null);
            }
            // A stale chain is reset here too, so the display clears without waiting for another
            // hit.
            if (state.passo > 0 && context.agora() - state.inicio > context.ticks("janela")) {
                state.passo = 0;
                context.cargas(0, 0);
            }
        }
    }

    public static final class CacadorDeFraqueza extends PassivaBase {
        CacadorDeFraqueza() { super(9, 3, 0); }

        public static final class Estado {
            public final Map<UUID, Long> levantouEm = new HashMap<>();

            /**
             * Once the map passes ALVOS_MAX the always-true predicate empties it before the new
             * entry is stored.
             */
            public void levantou(UUID id, long agora) { if (id == null) return; podar(levantouEm, ate -> true); levantouEm.put(id, agora); }

            /**
             * True within logo ticks after standing up, and never for a stored tick later than
             * agora.
             */
            public boolean levantouHa(UUID id, long agora, int logo) { Long ate = id == null ? null : levantouEm.get(id); return ate != null && agora >= ate && agora - ate <= logo; }
        }

        @Override
        public void alvoLevantou(LinhagemCtx context, LivingEntity target, boolean noAr) {
            if (target != null) context.estado(Estado.class, Estado::new).levantou(target.m_20148_(), context.agora());
        }

        @Override
        public void aoCausar(LinhagemCtx context, Golpe hit) {
            if (context.emRecarga() || hit.alvoId == null) return;
            long agora = context.agora();
            int logo = context.ticks("logo");
            // Any of three recent escapes counts: a stun ending, a stone, root or petrification
            // ending, or standing up.
            boolean saiu = context.saiuDeAtordoamentoHa(hit.alvo, logo) || PassivasDemonio.saiuDaPedra(context, hit.alvoId, agora, logo) || context.estado(Estado.class, Estado::new).levantouHa(hit.alvoId, agora, logo);
            if (!saiu) return;
            context.semRegenGuarda(hit.alvo, selo(context, context.ticks("duracao"), false));
            context.recargaSegundos("recarga");
            context.cena(0, hit.alvo);
        }
    }

    public static final class MedoDoDemonio extends PassivaBase {
        MedoDoDemonio() { super(9, 3, 1); }

        @Override
        public void derrota(LinhagemCtx context, LivingEntity vitima) {
            if (context.emRecarga()) return;
            int afetados = 0;
            for (LivingEntity entity : context.inimigos(context.f("raio"))) {
                // The victim and entities failing m_6084_ are skipped.
                if (entity == vitima || !entity.m_6084_()) continue;
                if (entity instanceof Player) {
                    context.regenDoAlvo(entity, Recurso.VIGOR, 1.0 - context.f("perdaVigor"), selo(context, context.ticks("duracaoJogador"), false));
                } else if (!context.ehChefe(entity)) {
                    context.medo(entity, selo(context, context.ticks("duracao"), false));
                } else continue;
                afetados++;
            }
            // The cooldown starts even when no one was affected; the scene variant is the count,
            // capped at 9.
            context.recargaSegundos("recarga");
            context.cena(0, vitima, Math.min(9, afetados));
        }
    }

    public static final class VingancaProfana extends PassivaBase {
        VingancaProfana() { super(9, 3, 2); }

        public static final class Estado {
            /**
             * Per attacker, pairs of tick and damage fraction, oldest first.
             */
            final Map<UUID, Deque<double[]>> perdas = new HashMap<>();
            public UUID maldito;
            public long malditoAte = NUNCA, usouEm = NUNCA;
            public boolean armada;

            /**
             * Sums fractions lost to one attacker within janela and fires once the sum reaches
             * limiar, clearing every queue. The 1.0E-9 slack absorbs rounding: with limiar 0.8,
             * hits of 0.7 and 0.1 sum to 0.7999999999999999 and still fire.
             */
            public boolean perdeu(UUID de, double fracao, long agora, int janela, double limiar) {
                if (de == null || fracao <= 0.0) return false;
                // Tracking more than 8 attackers empties the whole map.
                if (perdas.size() > 8) perdas.clear();
                Deque<double[]> fila = perdas.computeIfAbsent(de, k -> new ArrayDeque<>());
                fila.addLast(new double[]{agora, fracao});
                while (!fila.isEmpty() && agora - (long) fila.peekFirst()[0] > janela) fila.pollFirst();
                double soma = 0.0;
                for (double[] item : fila) soma += item[1];
                if (soma + 1.0E-9 < limiar) return false;
                perdas.clear();
                return true;
            }

            /**
             * A new curse disarms any earlier guard bonus.
             */
            public void amaldicoar(UUID id, long ate) { maldito = id; malditoAte = ate; armada = false; }

            public boolean maldito(UUID id, long agora) { return id != null && id.equals(maldito) && agora <= malditoAte; }

            /**
             * The cursed target's first heal of at least curaMinima arms the bonus; later heals do
             * nothing.
             */
            public boolean curou(UUID id, double fracao, double minima, long agora) {
                if (armada || !maldito(id, agora) || fracao < minima) return false;
                armada = true;
                return true;
            }

            public boolean bonus(UUID id, long agora) { return armada && maldito(id, agora); }
        }

        @Override
        public void aoReceber(LinhagemCtx context, Golpe hit) {
            if (!hit.deOponente || hit.atacanteId == null || context.emRecarga()) return;
            Estado state = context.estado(Estado.class, Estado::new);
            if (!state.perdeu(hit.atacanteId, hit.fracaoDano, context.agora(), context.ticks("janela"), context.f("perda"))) return;
            int duracao = selo(context, context.ticks("duracao"), false);
            state.amaldicoar(hit.atacanteId, context.agora() + duracao);
            context.marca(hit.atacante, 0, 0, duracao);
            context.recargaSegundos("recarga");
            context.janela(duracao, duracao);
            context.cena(0, hit.atacante, 0);
        }

        @Override
        public void alvoCurou(LinhagemCtx context, LivingEntity target, double fracao) {
            if (context.estado(Estado.class, Estado::new).curou(uuid(target), fracao, context.f("curaMinima"), context.agora())) {
                context.cena(0, target, 1);
            }
        }

        /**
         * Grants the guard bonus while armed against the cursed target and stamps usouEm, which
         * consumir needs on the same tick.
         */
        @Override
        public double guardaCausada(LinhagemCtx context, LivingEntity target, boolean parry, TipoGolpe kind) {
            Estado state = context.estado(Estado.class, Estado::new);
            if (!state.bonus(uuid(target), context.agora())) return 1.0;
            state.usouEm = context.agora();
            return 1.0 + context.f("bonusGuarda");
        }

        @Override
        public void aoCausar(LinhagemCtx context, Golpe hit) { consumir(context, hit.alvo, hit.alvoId); }

        @Override
        public void foiBloqueado(LinhagemCtx context, LivingEntity target, boolean parry) { consumir(context, target, uuid(target)); }

        /**
         * Ends the curse only when the bonus was used this very tick on this target, after the hit
         * lands or is blocked.
         */
        void consumir(LinhagemCtx context, LivingEntity target, UUID id) {
            Estado state = context.estado(Estado.class, Estado::new);
            if (state.usouEm != context.agora() || !state.bonus(id, context.agora())) return;
            state.armada = false;
            state.maldito = null;
            context.marca(target, 0, 0, 0);
            context.janela(0, 0);
            context.cena(1, target);
        }
    }

    public static final class AstuciaDeDabura extends PassivaBase {
        AstuciaDeDabura() { super(9, 3, 3); }

        public static final class Estado {
            /**
             * Per opponent and technique, ticks of recent uses, keyed by the UUID and technique
             * joined with a vertical bar.
             */
            final Map<String, Deque<Long>> vistos = new HashMap<>();
            public UUID lido;
            public long lidoAte = NUNCA;

            /**
             * Marks the opponent as read for validade ticks after repeticoes uses of one technique
             * within janela, ignoring uses while it is already read. Firing, or tracking more than
             * 16 keys, clears every queue.
             */
            public boolean disparou(UUID quem, String tecnica, long agora, int janela, int repeticoes, int validade) {
                if (quem == null || tecnica == null || bonus(quem, agora)) return false;
                if (vistos.size() > 16) vistos.clear();
                Deque<Long> fila = vistos.computeIfAbsent(quem + "|" + tecnica, k -> new ArrayDeque<>());
                fila.addLast(agora);
                while (!fila.isEmpty() && agora - fila.peekFirst() > janela) fila.pollFirst();
                if (fila.size() < repeticoes) return false;
                vistos.clear();
                lido = quem;
                lidoAte = agora + validade;
                return true;
            }

            public boolean bonus(UUID quem, long agora) { return lido != null && lido.equals(quem) && agora <= lidoAte; }
        }

        @Override
        public void oponenteDisparou(LinhagemCtx context, LivingEntity quem, String tecnica) {
            UUID id = PassivasDemonio.uuid(quem);
            if (id == null || context.emRecarga(id)) return;
            int validade = context.ticks("validade");
            if (!context.estado(Estado.class, Estado::new).disparou(id, tecnica, context.agora(), context.ticks("janela"), context.i("repeticoes"), validade)) return;
            context.marcaSo(quem, 0, 0, validade);
            context.janela(validade, validade);
            context.cena(0, quem);
        }

        @Override
        public int janelaDefesaMs(LinhagemCtx context, TipoDefesa type, LivingEntity attacker, TipoGolpe kind) {
            // Extra defense time applies to ki or unknown attacks from the read opponent.
            boolean ki = kind == null || kind == TipoGolpe.KI;
            return ki && context.estado(Estado.class, Estado::new).bonus(uuid(attacker), context.agora()) ? context.i("bonusMs") : 0;
        }

        /**
         * A perfect defense against the read opponent spends the reading and puts that opponent on
         * cooldown, which oponenteDisparou checks.
         */
        @Override
        public void defesaPerfeita(LinhagemCtx context, TipoDefesa type, LivingEntity attacker) {
            Estado state = context.estado(Estado.class, Estado::new);
            UUID id = uuid(attacker);
            if (!state.bonus(id, context.agora())) return;
            state.lido = null;
            context.recarga(id, context.ticks("recargaPorAlvo"));
            context.marcaSo(attacker, 0, 0, 0);
            context.janela(0, 0);
            context.cena(1, attacker);
        }
    }

    public static final class ReiDoReinoDemoniaco extends PassivaBase {
        ReiDoReinoDemoniaco() { super(9, 3, 4); }

        /**
         * tempo accumulates ticks per qualifying target, prontos holds at most 8 targets due for
         * subjugation, subjugado is the current one.
         */
        public static final class Estado {
            public final Map<UUID, Integer> tempo = new HashMap<>();
            public final Set<UUID> prontos = new HashSet<>();
            public UUID subjugado;
            public long subjugadoAte = NUNCA;

            /**
             * Adds dt for each target with at least minimo effect kinds and drops the time of any
             * target below it; a target reaching alvo is returned and starts over. Example: dt 5
             * and alvo 60 need 12 qualifying calls in a row.
             */
            public List<UUID> passo(Map<UUID, Integer> efeitos, int dt, int minimo, int alvo) {
                tempo.keySet().removeIf(id -> efeitos.getOrDefault(id, 0) < minimo);
                prontos.removeIf(id -> efeitos.getOrDefault(id, 0) < minimo);
                List<UUID> out = new ArrayList<>();
                for (Map.Entry<UUID, Integer> entry : efeitos.entrySet()) {
                    if (entry.getValue() < minimo) continue;
                    int total = tempo.merge(entry.getKey(), dt, Integer::sum);
                    if (total < alvo) continue;
                    tempo.remove(entry.getKey());
                    out.add(entry.getKey());
                }
                return out;
            }

            public boolean subjugado(UUID id, long agora) { return id != null && id.equals(subjugado) && agora <= subjugadoAte; }
        }

        @Override
        public void tique(LinhagemCtx context) {
            Estado state = context.estado(Estado.class, Estado::new);
            long agora = context.agora();
            if (state.subjugado != null && agora > state.subjugadoAte) state.subjugado = null;
            Map<UUID, Integer> efeitos = PassivasDemonio.efeitos(context, agora);
            // Targets on cooldown or already subjugated are removed first, so with minimo above
            // zero passo also drops their accumulated time.
            efeitos.keySet().removeIf(id -> context.emRecarga(id) || state.subjugado(id, agora));
            // Each call counts as 5 ticks, as in EstatuaViva.
            for (UUID id : state.passo(efeitos, 5, context.i("efeitos"), context.ticks("tempo"))) {
                // Ready targets past 8 are dropped, and their accumulated time is already reset.
                if (state.prontos.size() < 8) state.prontos.add(id);
            }
            // Iterates a copy because subjugar removes from prontos; a ready target is subjugated
            // as soon as achar finds it, otherwise on the next hit against it.
            for (UUID id : List.copyOf(state.prontos)) {
                LivingEntity target = achar(context, id);
                if (target != null) subjugar(context, state, target, id);
            }
        }

        @Override
        public void aoCausar(LinhagemCtx context, Golpe hit) {
            Estado state = context.estado(Estado.class, Estado::new);
            if (hit.alvo != null && state.prontos.contains(hit.alvoId)) subjugar(context, state, hit.alvo, hit.alvoId);
        }

        void subjugar(LinhagemCtx context, Estado state, LivingEntity target, UUID id) {
            // Leaves the ready set first, so a target on cooldown is not retried.
            state.prontos.remove(id);
            if (context.emRecarga(id)) return;
            int duracao = selo(context, context.ticks("duracao"), false);
            state.subjugado = id;
            state.subjugadoAte = context.agora() + duracao;
            context.custoFugaUnico(target, context.f("custoFuga"), duracao);
            context.marca(target, 0, 0, duracao);
            context.recarga(id, context.ticks("recargaPorAlvo"));
            context.janela(duracao, duracao);
            context.cena(0, target);
        }

        @Override
        public void fugaTaxada(LinhagemCtx context, LivingEntity target, Movimento move) {
            Estado state = context.estado(Estado.class, Estado::new);
            // An escape move by the subjugated target ends the effect; the scene variant is the
            // move's ordinal, or 0 without a move.
            if (!state.subjugado(uuid(target), context.agora())) return;
            state.subjugado = null;
            context.marca(target, 0, 0, 0);
            context.janela(0, 0);
            context.cena(1, target, move == null ? 0 : move.ordinal());
        }
    }
}
