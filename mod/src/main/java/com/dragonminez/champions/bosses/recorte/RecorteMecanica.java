package com.dragonminez.champions.bosses.recorte;

import com.dragonminez.champions.bosses.BossesChave;
import com.dragonminez.champions.bosses.servidor.BossMecanica;
import com.dragonminez.champions.bosses.servidor.BossesServico;
import com.dragonminez.champions.bosses.servidor.EventoBoss;
import com.dragonminez.champions.bossfight.AjusteEncontro;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * A luta do Recorte. O corpo é uma figura de papel parada que estala o plano de tempos em tempos;
 * só conta o golpe de quem o olha de frente ou de costas (de lado, ou de cima, só se vê o risco do
 * papel), e o golpe pelo verso pesa mais na postura. Quatro correntes prendem a figura pelos
 * alfinetes ({@link RecorteRegioes#ALFINETES}).
 */
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RecorteMecanica implements BossMecanica {

    public static final String BOSS_ID = "recorte";

    /** Os ossos que caem, na ordem dos bits de {@link RecorteCorpoEntity#caidas()}. */
    public static final List<String> OSSOS_QUE_CAEM = RecorteRegras.OSSOS_QUE_CAEM;

    /** Estado de uma frente em luta. */
    static final class Luta {
        final EventoBoss evento;
        final EventoBoss.Frente frente;
        final RecorteAjustes ajustes;
        final RecorteGiro giro;

        Luta(EventoBoss evento, EventoBoss.Frente frente, RecorteAjustes ajustes, long agoraMs) {
            this.evento = evento;
            this.frente = frente;
            this.ajustes = ajustes;
            this.giro = new RecorteGiro(ajustes.yawInicial, agoraMs);
        }
    }

    private static final Map<EventoBoss.Frente, Luta> LUTAS = new IdentityHashMap<>();

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void validador(ServerAboutToStartEvent event) {
        AjusteEncontro.validadorMecanica(BOSS_ID, RecorteAjustes::validar);
    }

    @SubscribeEvent
    public static void subir(ServerAboutToStartEvent event) {
        LUTAS.clear();
        BossesServico.mecanica(BOSS_ID, new RecorteMecanica());
    }

    // ---------- consultas ----------

    /** Nenhuma frente em luta. */
    public static boolean vazio() {
        return LUTAS.isEmpty();
    }

    /** Os corpos das frentes em luta. */
    public static List<RecorteCorpoEntity> corposEmLuta() {
        if (LUTAS.isEmpty()) return List.of();
        List<RecorteCorpoEntity> r = new ArrayList<>();
        for (Luta l : LUTAS.values()) {
            if (l.frente.corpo instanceof RecorteCorpoEntity c && !r.contains(c)) r.add(c);
        }
        return r;
    }

    /** Onde as correntes prendem a figura: um ponto por alfinete; vazio sem luta na frente. */
    public static List<Vec3> alvosDasCorrentes(EventoBoss.Frente frente, long agoraMs) {
        Luta l = LUTAS.get(frente);
        if (l == null || !(frente.corpo instanceof RecorteCorpoEntity c)) return List.of();
        double yaw = l.giro.yawEm(agoraMs);
        List<Vec3> r = new ArrayList<>(RecorteRegioes.ALFINETES.length);
        for (double[] a : RecorteRegioes.ALFINETES) {
            double[] p = RecorteRegioes.pontoAmassado(a[0], a[1], c.m_20185_(), c.m_20186_(), c.m_20189_(),
                    l.ajustes.raizAbaixo, yaw, l.ajustes.escala, 1.0);
            r.add(new Vec3(p[0], p[1], p[2]));
        }
        return r;
    }

    /** Põe a frente em luta sem passar pelo nascimento (testes). */
    public static void instalarParaTeste(EventoBoss evento, EventoBoss.Frente frente, RecorteAjustes ajustes, long agoraMs) {
        instalar(evento, frente, ajustes, agoraMs);
    }

    /** Tira a frente posta por {@link #instalarParaTeste}. */
    public static void tirarDoTeste(EventoBoss.Frente frente) {
        LUTAS.remove(frente);
    }

    private static Luta instalar(EventoBoss evento, EventoBoss.Frente frente, RecorteAjustes ajustes, long agoraMs) {
        Luta l = new Luta(evento, frente, ajustes, agoraMs);
        LUTAS.put(frente, l);
        if (frente.corpo instanceof RecorteCorpoEntity c) {
            c.orientar(ajustes.yawInicial, 0.0, ajustes.yawInicial);
            c.caidas(0);
        }
        agendarEstalo(l, agoraMs);
        return l;
    }

    private static void agendarEstalo(Luta l, long agoraMs) {
        double min = l.ajustes.perfilEstaloMinSeg, max = Math.max(min, l.ajustes.perfilEstaloMaxSeg);
        double seg = min + (max - min) * ThreadLocalRandom.current().nextDouble();
        l.giro.proximoEstalo(agoraMs + Math.round(seg * 1000.0));
    }

    // ---------- ciclo ----------

    @Override
    public void aoNascer(EventoBoss evento, EventoBoss.Frente frente) {
        if (!BossesChave.ligada()) return;
        instalar(evento, frente, RecorteAjustes.atuais(), System.currentTimeMillis());
    }

    @Override
    public void aoTrocarCorpo(EventoBoss evento, EventoBoss.Frente frente, LivingEntity antigo) {
        Luta l = LUTAS.get(frente);
        if (l != null && frente.corpo instanceof RecorteCorpoEntity c) {
            double yaw = l.giro.yawEm(System.currentTimeMillis());
            c.orientar(yaw, 0.0, yaw);
        }
    }

    @Override
    public void passo(EventoBoss evento, EventoBoss.Frente frente, long agoraMs) {
        if (!BossesChave.ligada()) return;
        Luta l = LUTAS.get(frente);
        if (l == null) l = instalar(evento, frente, RecorteAjustes.atuais(), agoraMs);
        if (l.giro.querEstalo(agoraMs)) {
            double min = l.ajustes.estaloMinGraus, max = Math.max(min, l.ajustes.estaloMaxGraus);
            double graus = min + (max - min) * ThreadLocalRandom.current().nextDouble();
            if (ThreadLocalRandom.current().nextBoolean()) graus = -graus;
            l.giro.estalar(l.giro.alvo(agoraMs) + graus, agoraMs);
            agendarEstalo(l, agoraMs);
        }
        if (frente.corpo instanceof RecorteCorpoEntity c) {
            double yaw = l.giro.yawEm(agoraMs);
            c.orientar(yaw, 0.0, yaw);
        }
    }

    @Override
    public void aoRemover(EventoBoss evento, EventoBoss.Frente frente, boolean venceu) {
        LUTAS.remove(frente);
    }

    /**
     * Lê o olhar de quem bate: de frente ou de costas conta por inteiro, de lado (ou olhando quase
     * reto para baixo) não conta.
     */
    @Override
    public double filtroGolpe(EventoBoss evento, EventoBoss.Frente frente, LivingEntity atacante,
                              BigDecimal cru, String habilidade, DamageSource fonte) {
        Luta l = LUTAS.get(frente);
        if (l == null || atacante == null || !(frente.corpo instanceof RecorteCorpoEntity c)) return 1.0;
        Vec3 olhar = atacante.m_20154_();
        if (RecorteCorpoEntity.deLado(olhar.f_82479_, olhar.f_82480_, olhar.f_82481_, c.yawPlano(), l.ajustes.ladoGraus)) {
            return RecorteRegras.filtro(RecorteRegras.Incidencia.LADO);
        }
        return RecorteRegras.filtro(RecorteRegras.Incidencia.FRENTE);
    }
}
