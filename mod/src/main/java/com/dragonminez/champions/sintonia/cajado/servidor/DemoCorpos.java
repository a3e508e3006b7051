/*
 * Runs the enemy bodies of a demonstration session on the server, one step at a time. On the first
 * step of a DEMONSTRACAO session it reads the room's demo rules once and records the player's
 * position as the route centre. After that, each living shadow is steered along the route, dressed
 * up, and given charge or blast techniques, and a divine body can also get techniques. Timing for
 * each body lives in an Estado kept in an identity map, created on first sight and dropped by
 * parar, zerar or caiu. A technique casts CAST_CARGA, holds it until its end time plus any
 * training delay, releases it, may fire skill TIRO, and then waits a random interval before the
 * next one.
 */
package com.dragonminez.champions.sintonia.cajado.servidor;

import com.dragonminez.champions.corposdivinos.CorpoDivinoEntity;
import com.dragonminez.champions.divino.patamar2.GanchosII;
import com.dragonminez.champions.sintonia.cajado.medida.DemoRegras;
import com.dragonminez.champions.sintonia.cajado.medida.MaquinaCajado;
import com.dragonminez.champions.sintonia.cajado.medida.RotaSombra;
import com.dragonminez.common.init.entities.ShadowDummyEntity;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.init.entities.sagas.helper.SkillManager;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

final class DemoCorpos {

    /**
     * The cast type that tecnica starts; soltar and the charging branch only act while the body is
     * still in this cast.
     */
    static final int CAST_CARGA = 63;
    /**
     * A persistent flag on each shadow that mirrors emRota; rota writes it only when the value
     * differs.
     */
    static final String TAG_ROTA = "DmzCajadoRota";
    private static final int TIRO = 11;
    private static final int OURO = 16766814;
    /**
     * Base delay before a body's first technique; estado adds up to 1500 ms of random time to it.
     */
    private static final long PRIMEIRA_MS = 1500L;
    /**
     * The longest an ATRAVESSA leg may last before rota moves on to the next leg anyway.
     */
    private static final long PERNA_MAX_MS = 5000L;

    /**
     * Timing for one body. proxima is the earliest time for the next technique, fim is when the
     * current cast ends, and perna is when the current route leg began. passo counts legs for
     * RotaSombra.alvo. atira says whether the release fires, and punivel says whether punido may
     * cancel the cast.
     */
    private static final class Estado {
        long proxima;
        long fim;
        long perna;
        boolean carregando;
        boolean atira;
        boolean punivel;
        int passo;
    }

    /**
     * Keyed by reference, so each entity object has its own state whatever its equals does.
     */
    private final Map<DBSagasEntity, Estado> corpos = new IdentityHashMap<>();
    /** As regras da demo da sala, lidas no primeiro passo. */
    private DemoRegras regras;
    /** Onde o jogador estava no primeiro passo: o centro da rota. */
    private RotaSombra.Ponto centro;

    /** A demo da sala. Demo inválida: nada. */
    private static DemoRegras ler(SessaoCajado sessao) {
        CajadoConfig cfg = CajadoConfig.servidor();
        try {
            // A malformed demo entry throws IllegalArgumentException and becomes NADA, which makes
            // passo return early on every step.
            return DemoRegras.ler(CajadoConfig.obj(cfg.bills, "demos"), no(sessao.id),
                    cfg.exercicio(sessao.raca.id, sessao.id));
        } catch (IllegalArgumentException e) {
            return DemoRegras.NADA;
        }
    }

    /** O nome da demo sem o prefixo ("demo_goku" vira "goku"); vazio se não for demo. */
    static String no(String persona) {
        return persona != null && persona.startsWith("demo_") ? persona.substring("demo_".length()) : "";
    }

    /**
     * Quantas das sombras entram em campo: até o máximo das demos na demonstração, até 2 nos demais
     * tipos.
     */
    static int sombras(CajadoConfig cfg, MaquinaCajado.Tipo tipo, int cota) {
        // For example, a demonstration whose demos allow 3 shadows with a quota of 5 gives 3,
        // another type with a quota of 1 gives 1, and a negative quota gives 0.
        return Math.max(0, Math.min(
                tipo == MaquinaCajado.Tipo.DEMONSTRACAO ? DemoRegras.sombrasMax(CajadoConfig.obj(cfg.bills, "demos")) : 2,
                cota));
    }

    boolean emRota() {
        // False before the first demonstration step, because the rules are still null.
        return regras != null && regras.rota() != RotaSombra.Rota.LIVRE;
    }

    void zerar() {
        // Releases active casts first, and only then forgets the rules and centre, so the next
        // session reads them again.
        parar();
        regras = null;
        centro = null;
    }

    void parar() {
        for (Map.Entry<DBSagasEntity, Estado> entrada : corpos.entrySet()) {
            // Only bodies that are mid-charge are released; clearing the map then gives every body
            // fresh first-technique delays.
            if (entrada.getValue().carregando) {
                soltar(entrada.getKey());
            }
        }
        corpos.clear();
    }

    private static void soltar(DBSagasEntity corpo) {
        // If the body has moved on to another skill, that cast is left alone.
        if (corpo.isCasting() && corpo.getSkillType() == CAST_CARGA) {
            corpo.stopCasting();
        }
    }

    void passo(ServerPlayer player, SessaoCajado sessao, long agora) {
        if (sessao.tipo != MaquinaCajado.Tipo.DEMONSTRACAO) {
            return;
        }
        // The rules and centre are fixed by the first step and reused until zerar.
        if (regras == null) {
            regras = ler(sessao);
            centro = new RotaSombra.Ponto(player.m_20185_(), player.m_20189_());
        }
        if (regras.nada()) {
            return;
        }
        // The loop index is the shadow's slot in the route formation, so a dead shadow keeps its
        // slot and is only skipped.
        for (int i = 0; i < sessao.sombras.size(); i++) {
            ShadowDummyEntity sombra = sessao.sombras.get(i);
            if (sombra.m_6084_()) {
                Estado estado = estado(sombra, agora);
                rota(player, sessao, sombra, estado, i, agora);
                if (regras.transformada() || regras.bonus()) {
                    aparencia(sombra);
                }
                if (regras.carrega() || regras.atira()) {
                    tecnica(player, sessao, sombra, estado, agora);
                }
            }
        }
        // The divine body gets only techniques, with no route or look changes, and only when it is
        // whis and the rules set a whis value.
        if (sessao.corpo != null && sessao.corpo.m_6084_() && sessao.corpo.whis() && !regras.whis().isEmpty()) {
            tecnica(player, sessao, sessao.corpo, estado(sessao.corpo, agora), agora);
        }
    }

    private Estado estado(DBSagasEntity corpo, long agora) {
        return corpos.computeIfAbsent(corpo, chave -> {
            Estado estado = new Estado();
            // primeira técnica entre 1,5 s e 3 s depois de entrar em campo
            estado.proxima = agora + PRIMEIRA_MS + Math.round(corpo.m_217043_().m_188500_() * 1500.0);
            estado.perna = agora;
            return estado;
        });
    }

    private void rota(ServerPlayer player, SessaoCajado sessao, ShadowDummyEntity sombra, Estado estado, int indice,
            long agora) {
        boolean emRota = emRota();
        if (sombra.getPersistentData().m_128471_(TAG_ROTA) != emRota) {
            sombra.getPersistentData().m_128379_(TAG_ROTA, emRota);
        }
        // A shadow holds its place while charging and is not steered in free demos.
        if (!emRota || estado.carregando) {
            return;
        }
        if (sombra.m_5448_() != null) {
            sombra.m_6710_(null);
        }
        RotaSombra.Ponto aqui = new RotaSombra.Ponto(sombra.m_20185_(), sombra.m_20189_());
        // centro das outras sombras vivas
        double somaX = 0.0;
        double somaZ = 0.0;
        int outras = 0;
        for (ShadowDummyEntity outra : sessao.sombras) {
            if (outra != sombra && outra.m_6084_()) {
                somaX += outra.m_20185_();
                somaZ += outra.m_20189_();
                outras++;
            }
        }
        // The average position of the other living shadows; for example, others at x 0 and x 4
        // give x 2. With none left, the route centre is used.
        RotaSombra.Ponto grupo = outras == 0 ? centro : new RotaSombra.Ponto(somaX / outras, somaZ / outras);
        RotaSombra.Ponto alvo = RotaSombra.alvo(regras.rota(), indice, sessao.sombras.size(), estado.passo, centro,
                aqui, grupo, regras.raio());
        // A shadow counts as arrived within 1.2 blocks of the target.
        boolean chegou = aqui.ate(alvo) < 1.2;
        // On routes other than ATRAVESSA, arriving just stops the shadow, and the leg counter
        // never moves.
        if (chegou && regras.rota() != RotaSombra.Rota.ATRAVESSA) {
            sombra.m_21573_().m_26573_();
            return;
        }
        if (!chegou && (regras.rota() != RotaSombra.Rota.ATRAVESSA || agora - estado.perna <= PERNA_MAX_MS)) {
            // A new path is set only every fifth tick, at the player's height.
            if (sombra.f_19797_ % 5 == 0) {
                sombra.m_21573_().m_26519_(alvo.x(), player.m_20186_(), alvo.z(), 1.3);
            }
            return;
        }
        // chegou ao fim da perna (ou demorou demais): segue para a próxima
        estado.passo++;
        estado.perna = agora;
    }

    private void aparencia(ShadowDummyEntity sombra) {
        if (sombra.f_19797_ % 20 != 0) {
            return;
        }
        if (regras.transformada()) {
            sombra.setAuraColor(OURO);
        }
        if (!sombra.isCharge()) {
            sombra.setKiCharge(true);
        }
        if (regras.bonus() && !sombra.m_21023_(MobEffects.f_19600_)) {
            sombra.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 1200, 0, false, true));
        }
    }

    private void tecnica(ServerPlayer player, SessaoCajado sessao, DBSagasEntity corpo, Estado estado, long agora) {
        boolean divino = corpo instanceof CorpoDivinoEntity;
        if (estado.carregando) {
            if (corpo.isCasting() && corpo.getSkillType() == CAST_CARGA) {
                if (agora < estado.fim + Treino.atrasoMs(corpo.m_20148_())) {
                    return;
                }
                soltar(corpo);
                if (estado.atira) {
                    atirar(player, corpo);
                }
            }
            descansar(corpo, estado, divino, agora);
            return;
        }
        // No new technique before proxima, or while the body is casting, in a combo, stunned,
        // downed or, for a divine body, paused.
        if (agora < estado.proxima || corpo.isCasting() || corpo.isComboing() || corpo.isStunned()
                || corpo.isDowned() || (divino && ((CorpoDivinoEntity) corpo).emPausa())) {
            return;
        }
        // A divine body charges only when whis is "carga". A shadow charges when the rules allow
        // charging, and when firing is allowed too, a coin flip decides.
        boolean carga = divino ? "carga".equals(regras.whis())
                : regras.carrega() && (!regras.atira() || corpo.m_217043_().m_188499_());
        if (corpo.m_5448_() != player) {
            corpo.m_6710_(player);
        }
        long duracao = carga ? regras.cargaMs() : regras.rajadaAvisoMs();
        corpo.m_21391_(player, 360.0F, 360.0F);
        corpo.startCasting(CAST_CARGA);
        // If the cast did not start, no state changes and the next step tries again.
        if (!corpo.isCasting() || corpo.getSkillType() != CAST_CARGA) {
            return;
        }
        estado.carregando = true;
        estado.fim = agora + duracao;
        // A divine body always fires on release, while a shadow fires if the rules say so or if
        // this was a blast.
        estado.atira = divino || regras.atira() || !carga;
        estado.punivel = divino && carga;
        if (divino) {
            if (estado.punivel) {
                ((CorpoDivinoEntity) corpo).morder("atk_palm_push", duracao + 200L);
            }
            player.m_5661_(Component.m_237115_("cajado.demo.tecnica").m_130940_(ChatFormatting.AQUA), true);
        }
        Treino.usou(player, corpo, carga ? "carga" : "rajada", duracao);
    }

    private void descansar(DBSagasEntity corpo, Estado estado, boolean divino, long agora) {
        estado.punivel = false;
        estado.atira = false;
        estado.carregando = false;
        // For example, an interval of [2.0, 4.0] with a random value of 0.25 gives 2.5 s, so
        // proxima = agora + 2500.
        double[] intervalo = divino ? "rajada".equals(regras.whis()) ? regras.rajadaCadaS() : regras.cargaCadaS()
                : regras.carrega() ? regras.cargaCadaS() : regras.tiroCadaS();
        // próxima técnica num instante sorteado dentro do intervalo, em segundos
        estado.proxima = agora
                + Math.round((intervalo[0] + (intervalo[1] - intervalo[0]) * corpo.m_217043_().m_188500_()) * 1000.0);
    }

    private static void atirar(ServerPlayer player, DBSagasEntity corpo) {
        corpo.m_21391_(player, 360.0F, 360.0F);
        SkillManager.execute(TIRO, corpo, player);
    }

    /**
     * Cancels only a punishable divine charge and turns off its firing. carregando stays true, so
     * the next tecnica step finds no cast and goes straight to descansar.
     */
    void punido(CorpoDivinoEntity corpo) {
        Estado estado = corpos.get(corpo);
        if (estado != null && estado.punivel) {
            soltar(corpo);
            estado.atira = false;
            estado.punivel = false;
        }
    }

    void caiu(ServerPlayer player, SessaoCajado sessao, ShadowDummyEntity sombra) {
        Estado estado = corpos.remove(sombra);
        if (estado != null && estado.carregando) {
            soltar(sombra);
        }
        // indexOf gives -1 for a shadow not in the session, so numero 0 stops here; otherwise
        // numero is the 1-based slot used for the room position.
        int numero = sessao.sombras.indexOf(sombra) + 1;
        if (numero < 1) {
            return;
        }
        Vec3 posicao = CajadoCorpos.posicao(player, sessao.sala, new String[]{"sombra." + numero},
                RotaSombra.lugar(numero)[0], RotaSombra.lugar(numero)[1]);
        sombra.m_6021_(posicao.f_82479_, posicao.f_82480_, posicao.f_82481_);
        if (!emRota()) {
            sombra.m_6710_(player);
        }
    }

    /** Ganchos opcionais para o treino divino, achados por reflexão; sem ele, não fazem nada. */
    static final class Treino {
        /**
         * Both handles stay null if the lookup fails in any way, and then usou does nothing and
         * atrasoMs returns 0.
         */
        private static final MethodHandle USOU;
        private static final MethodHandle ATRASO;

        static {
            MethodHandle usou;
            MethodHandle atraso;
            try {
                Class<?> classe = Class.forName("com.dragonminez.champions.divino.servidor.DivinoTreino");
                MethodHandles.Lookup lookup = MethodHandles.publicLookup();
                usou = lookup.findStatic(classe, "usou",
                        MethodType.methodType(boolean.class, ServerPlayer.class, LivingEntity.class,
                        GanchosII.Categoria.class, String.class, long.class, long.class));
                atraso = lookup.findStatic(classe, "atrasoMs", MethodType.methodType(long.class, UUID.class));
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                usou = null;
                atraso = null;
            }
            USOU = usou;
            ATRASO = atraso;
        }

        static void usou(ServerPlayer player, LivingEntity corpo, String tipo, long duracao) {
            if (USOU == null) {
                return;
            }
            try {
                // invokeExact needs the exact signature, which is why the result is cast to
                // boolean even though it is ignored; any Throwable is swallowed.
                boolean ignorado = (boolean) USOU.invokeExact(player, corpo,
                        GanchosII.Categoria.TECNICA, tipo, duracao, 0L);
            } catch (Throwable e) {
            }
        }

        static long atrasoMs(UUID uuid) {
            if (ATRASO == null) {
                return 0L;
            }
            try {
                return (long) ATRASO.invokeExact(uuid);
            } catch (Throwable e) {
                return 0L;
            }
        }
    }
}
