/*
 * Decides, per living entity and animation name, whether a GeckoLib clip should be replaced by one
 * taken from a divine style's data, and serves the replacement under the name originally asked
 * for. candidato filters names against a set built from the current LutaDivinaDados. substituir
 * then resolves whose style applies, looks up that style's form and asks LutaDivinaTrocaRegra for
 * the clip. animacao fetches that clip from the model, and renomear wraps it so the caller still
 * sees the requested name.
 */
package com.dragonminez.champions.lutadivina.cliente;

import com.dragonminez.champions.fight.finish.client.FinisherClient;
import com.dragonminez.champions.lutadivina.LutaDivinaDados;
import com.dragonminez.champions.lutadivina.LutaDivinaDados.Forma;
import com.dragonminez.champions.lutadivina.cliente.fx.LutaDivinaFx;
import com.dragonminez.champions.microdash.client.MicroDashPostura;
import com.dragonminez.common.config.LutaDivinaConfig;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animation.Animation;
import software.bernie.geckolib.model.GeoModel;

public final class LutaDivinaTroca {
    private LutaDivinaTroca() {}

    /**
     * The cached name set and the data instance it came from. They are compared by reference, so
     * only a new data object triggers a rebuild.
     */
    private static volatile LutaDivinaDados dadosVistos;
    private static volatile Set<String> nomes = Set.of();

    static boolean candidato(String clip) {
        LutaDivinaDados dados = LutaDivinaDados.atual();
        if (dados != dadosVistos) {
            nomes = LutaDivinaTrocaRegra.nomesBase(dados);
            dadosVistos = dados;
        }
        return LutaDivinaTrocaRegra.candidato(nomes, clip);
    }

    public static String substituir(LivingEntity entidade, String nomeBase) {
        // Cheap rejections come first: null inputs, names outside the candidate set, or clip
        // swapping turned off in config all return null, which means keep the original clip.
        if (entidade == null || nomeBase == null || !candidato(nomeBase)) return null;
        if (!LutaDivinaConfig.atual().trocaDeClipes()) return null;

        LivingEntity alvo = entidade;
        // For finisher victim clips the style comes from the attacker, which FinisherClient finds
        // by entity id. A negative id, an unknown entity or a non-living one gives null, so no
        // swap happens.
        if (LutaDivinaTrocaRegra.daVitima(nomeBase)) {
            int atacanteId = FinisherClient.atacanteDe(entidade.m_19879_());
            Entity atacante = atacanteId < 0 ? null : entidade.m_9236_().m_6815_(atacanteId);
            alvo = LutaDivinaTrocaRegra.formaDaTroca(nomeBase, entidade, atacante instanceof LivingEntity outro ? outro : null);
            if (alvo == null) return null;
        }

        String estilo = LutaDivinaCliente.estilo(alvo);
        if (estilo == null) return null;
        LutaDivinaDados dados = LutaDivinaDados.atual();
        Forma forma = dados.formaDoEstilo(estilo);
        if (forma == null) return null;

        // Only ground microdash clips need a side. Other clips pass 0, and direcaoDoDash then
        // falls back to reading the direction from the clip name.
        int lado = nomeBase.startsWith(LutaDivinaTrocaRegra.DASH_CHAO)
                ? MicroDashPostura.ladoDoClipe(entidade, nomeBase)
                : 0;
        // The negated m_20096_ result becomes clipe's noAr flag, which lets linhaFixaNoAr entries
        // take priority.
        String troca = LutaDivinaTrocaRegra.clipe(forma, dados.varianteDoEstilo(estilo), nomeBase,
                !entidade.m_20096_(), lado);
        // A swap that is found is also handed to LutaDivinaFx together with the entity id.
        if (troca != null) LutaDivinaFx.clipeDeLinhaFixa(entidade.m_19879_(), troca);
        return troca;
    }

    public static <T extends GeoAnimatable> Animation animacao(
            GeoModel<T> modelo,
            T animavel,
            String nome) {
        // Non-living animatables never swap. A null return means there is no replacement
        // animation.
        if (!(animavel instanceof LivingEntity entidade)) return null;
        String troca = substituir(entidade, nome);
        // A swap to the same name counts as no swap, which avoids a pointless rename.
        if (troca == null || troca.equals(nome)) return null;
        Animation animacao = modelo.getAnimation(animavel, troca);
        // For example, a request for clip A that resolves to clip B returns B's length, loop type,
        // bones and keyframes under the name A.
        return animacao == null ? null : renomear(animacao, nome);
    }

    /**
     * Keyed by the identity of the source Animation and then by the requested name, so each
     * source/name pair shares one renamed instance. Access goes through the synchronized renomear.
     */
    private static final Map<Animation, Map<String, Animation>> RENOMEADOS = new IdentityHashMap<>();

    static synchronized Animation renomear(Animation animacao, String nome) {
        // An animation that already has the requested name is returned as is and is not cached.
        if (nome.equals(animacao.name())) return animacao;
        Map<String, Animation> porDono = RENOMEADOS.get(animacao);
        if (porDono == null) {
            // Once more than 512 source animations are held, the whole cache is dropped before the
            // new entry is added.
            if (RENOMEADOS.size() > 512) RENOMEADOS.clear();
            RENOMEADOS.put(animacao, porDono = new HashMap<>());
        }
        Animation renomeado = porDono.get(nome);
        if (renomeado == null) {
            porDono.put(nome, renomeado = new Animation(
                    nome,
                    animacao.length(),
                    animacao.loopType(),
                    animacao.boneAnimations(),
                    animacao.keyFrames()));
        }
        return renomeado;
    }
}
