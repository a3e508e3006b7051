package com.dragonminez.champions.fauna.espaco.cliente;

import com.dragonminez.champions.fauna.espaco.EspecieDef;
import com.dragonminez.champions.fauna.espaco.Especies;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.renderer.MultiBufferSource;

import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animatable.instance.SingletonAnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.Animation;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.loading.object.BakedAnimations;
import software.bernie.geckolib.renderer.GeoObjectRenderer;

/**
 * Corpos da fauna sem entidade no cliente (os da lista longe do jogador e os das imagens planas):
 * cada um é um animável GeckoLib com posição de mundo (y no centro), guinada, escala e clipe, e é
 * desenhado pelo {@link #RENDERER} comum.
 */
public final class FaunaCorpos {
    private FaunaCorpos() {
    }

    private static final AtomicLong IDS = new AtomicLong(1L << 20);
    private static final Map<String, Corpo> CORPOS = new LinkedHashMap<>();
    private static final Collection<Corpo> VISAO = Collections.unmodifiableCollection(CORPOS.values());

    /** Um corpo desenhado sem entidade. */
    public static final class Corpo implements GeoAnimatable {
        public final String especie;
        public final long id = IDS.incrementAndGet();
        public double x, y, z;
        public float yaw, pitch;
        public float escala = 1f;
        public boolean visivel = true;
        /** Bits dos pontos acesos; -1 = sem pontos. */
        public int pontos = -1;
        public int estado;
        public String clipe;
        /** Tempo da animação em segundos. */
        public double tempo;
        private double tique;
        private final AnimatableInstanceCache cache = new SingletonAnimatableInstanceCache(this);

        public Corpo(String especie) {
            this.especie = especie;
            DesenhoEspecie d = DesenhoEspecies.de(especie);
            this.clipe = d == null ? "" : d.clipeVivo();
        }

        /** Leva o tempo da animação para o tique que o GeckoLib lê. */
        public void prepararTique() {
            tique = tempo * 20.0;
        }

        @Override
        public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
            controllers.add(new AnimationController<Corpo>(this, "corpo", 0, estado -> {
                if (clipe == null || clipe.isEmpty()) return PlayState.STOP;
                return estado.setAndContinue(RawAnimation.begin().thenLoop(clipe));
            }));
        }

        @Override
        public AnimatableInstanceCache getAnimatableInstanceCache() {
            return cache;
        }

        @Override
        public double getTick(Object objeto) {
            return tique;
        }
    }

    /** O renderer comum dos corpos sem entidade. */
    public static final class Desenhista extends GeoObjectRenderer<Corpo> {
        /** Tinta da luz do espaço multiplicada na cor. */
        public float[] tinta = {1f, 1f, 1f};
        /** Meia taxa: a pose só é refeita quando {@link #refazer}. */
        public boolean meiaTaxa;
        public boolean refazer = true;
        private final Object[] guarda = new Object[48];

        Desenhista() {
            super(new FaunaModelo<Corpo>(c -> c.especie));
        }

        void desenhar(PoseStack ps, Corpo corpo, MultiBufferSource buf) {
            BakedGeoModel modelo = getGeoModel().getBakedModel(FaunaModelo.recursos(corpo.especie)[0]);
            boolean reaproveita = meiaTaxa && !refazer && FaunaPoseCache.restaurar(corpo, modelo);
            FaunaPontos.ajustarModelo(corpo, modelo);
            int n = FaunaPontos.apagar(corpo, modelo, guarda);
            try {
                render(ps, corpo, buf, null, null, 0x00F000F0);
            } finally {
                FaunaPontos.devolver(guarda, n);
            }
            if (!reaproveita) FaunaPoseCache.guardar(corpo, modelo);
        }
    }

    public static final Desenhista RENDERER = new Desenhista();

    /** O corpo da chave, criado (ou refeito, se a espécie mudou). */
    public static Corpo colocar(String chave, String especie) {
        Corpo c = CORPOS.get(chave);
        if (c == null || !c.especie.equals(especie)) {
            if (c != null) FaunaPoseCache.esquecer(c);
            c = new Corpo(especie);
            CORPOS.put(chave, c);
        }
        return c;
    }

    public static void remover(String chave) {
        Corpo c = CORPOS.remove(chave);
        if (c != null) FaunaPoseCache.esquecer(c);
    }

    public static void removerPrefixo(String prefixo) {
        Iterator<Map.Entry<String, Corpo>> it = CORPOS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Corpo> e = it.next();
            if (e.getKey().startsWith(prefixo)) {
                FaunaPoseCache.esquecer(e.getValue());
                it.remove();
            }
        }
    }

    public static Collection<Corpo> todos() {
        return VISAO;
    }

    static void limpar() {
        for (Corpo c : CORPOS.values()) FaunaPoseCache.esquecer(c);
        CORPOS.clear();
    }

    /** Desenha o corpo com a origem da pose no centro dele (o modelo tem a origem nos pés). */
    public static void desenhar(PoseStack ps, Corpo corpo, MultiBufferSource buf) {
        EspecieDef d = Especies.porId(corpo.especie);
        float altura = d == null ? 0f : d.nucleoAltura();
        ps.m_85836_();
        try {
            ps.m_85837_(0, -DesenhoEspecie.alturaDoCentro(altura) * corpo.escala, 0);
            ps.m_85841_(corpo.escala, corpo.escala, corpo.escala);
            RENDERER.desenhar(ps, corpo, buf);
        } finally {
            ps.m_85849_();
        }
    }

    /** Duração do clipe em tiques, ou 0 se a animação ainda não carregou. */
    public static int duracaoTiques(String especie, String clipe) {
        if (clipe == null || clipe.isEmpty()) return 0;
        BakedAnimations anims = GeckoLibCache.getBakedAnimations().get(FaunaModelo.recursos(especie)[2]);
        Animation a = anims == null ? null : anims.getAnimation(clipe);
        return a == null ? 0 : (int) Math.ceil(a.length());
    }
}
