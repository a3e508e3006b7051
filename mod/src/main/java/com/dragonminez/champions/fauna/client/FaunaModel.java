package com.dragonminez.champions.fauna.client;

import com.dragonminez.champions.fauna.FaunaEntity;
import com.dragonminez.champions.fauna.FaunaEspecie;
import com.dragonminez.champions.fauna.FaunaVariacao;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;

/** Modelo compartilhado de toda a fauna: resolve geo/textura/animação por espécie a partir dos dados
 *  do próprio mob. As animações do arquétipo se aplicam a todas as espécies dele. Também seleciona as
 *  peças visíveis por slot, escala os ossos de proporção pelos genes e aplica o olhar da cabeça. */
public class FaunaModel extends GeoModel<FaunaEntity> {
    /**
     * The lazy prefix stops at the first "_<digits>" group, so "var_horn_big_2_l" gives prefix
     * "horn_big" and option 2. For "var_tail_1_2", the first number (1) is the option and "_2" is
     * the ignored suffix.
     */
    private static final Pattern VAR = Pattern.compile("^var_(.+?)_(\\d+)(?:_.+)?$");

    /** Cache de grupos de ossos de peça por espécie e slot (descoberta feita uma vez a partir do modelo baked). */
    private final Map<FaunaEspecie, Map<String, List<String>[]>> pecas = new EnumMap<>(FaunaEspecie.class);
    /** {@link ResourceLocation} por textura (pool finito). */
    private final Map<String, ResourceLocation> texturas = new HashMap<>();
    /** Estado de rotação xy por espécie para o olhar aditivo (delta ao redor da animação do arquétipo). */
    private final Map<FaunaEspecie, float[]> olhar = new EnumMap<>(FaunaEspecie.class);

    @Override
    public ResourceLocation getModelResource(FaunaEntity e) {
        return ResourceLocation.fromNamespaceAndPath("dragonminez", "geo/entity/fauna/" + e.especie().id + ".geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(FaunaEntity e) {
        FaunaEspecie esp = e.especie();
        // <especie>/<especie>_<perfil>_<variante>_<padrao>.png
        String perfil = FaunaVariacao.texturaDe(esp, e.perfil()).toLowerCase(Locale.ROOT);
        String caminho = "textures/entity/fauna/" + esp.id + "/"
                + esp.id + "_" + perfil + "_" + e.variante() + "_" + e.padrao() + ".png";
        return texturas.computeIfAbsent(caminho, c -> ResourceLocation.fromNamespaceAndPath("dragonminez", c));
    }

    @Override
    public ResourceLocation getAnimationResource(FaunaEntity e) {
        return ResourceLocation.fromNamespaceAndPath("dragonminez",
                "animations/entity/fauna/" + e.especie().arquetipo.arquivo() + ".animation.json");
    }

    /** Grupos {prefixo, opção} → ossos, derivados dos nomes {@code var_<prefixo>_<k>[..]} no modelo baked. */
    private Map<String, List<String>[]> pecasDe(FaunaEspecie esp) {
        // Computed once per species from the bones registered at the first call, then never
        // refreshed. Any later change to that species' bones is not seen.
        return pecas.computeIfAbsent(esp, k -> {
            Map<String, List<String>[]> m = new HashMap<>();
            for (int s = 0; s < esp.slots.length; s++) {
                @SuppressWarnings("unchecked")
                List<String>[] l = (List<String>[]) new List[esp.opcoes[s]];
                for (int o = 0; o < l.length; o++) l[o] = new ArrayList<>();
                m.put(esp.slots[s], l);
            }
            for (CoreGeoBone b : this.getAnimationProcessor().getRegisteredBones()) {
                Matcher mm = VAR.matcher(b.getName());
                if (!mm.matches()) continue;
                List<String>[] l = m.get(mm.group(1));
                int o = Integer.parseInt(mm.group(2));
                // Prefixes that are not slots of this species, and option numbers at or above the
                // slot's option count, are dropped.
                if (l != null && o < l.length) l[o].add(b.getName());
            }
            return m;
        });
    }

    @Override
    public void setCustomAnimations(FaunaEntity e, long instanceId, AnimationState<FaunaEntity> estado) {
        FaunaEspecie esp = e.especie();
        // Peça selecionada por slot fica VISÍVEL; as outras opções desse prefixo ficam ocultas.
        Map<String, List<String>[]> p = pecasDe(esp);
        for (int s = 0; s < esp.slots.length; s++) {
            // A choice outside 0..options-1 matches no option, so every piece of that slot ends up
            // hidden.
            int escolha = e.parte(s);
            List<String>[] l = p.get(esp.slots[s]);
            for (int o = 0; o < l.length; o++)
                for (String nome : l[o]) {
                    CoreGeoBone osso = this.getAnimationProcessor().getBone(nome);
                    if (osso != null) osso.setHidden(o != escolha);
                }
        }
        // Escala uniforme dos ossos de proporção (até 4 grupos, ossos separados por '+') conforme os genes.
        for (int g = 0; g < Math.min(4, esp.propOssos.length); g++) {
            float f = FaunaVariacao.fator(esp, e.genes(), g);
            // "head+neck" scales both bones by the same factor. Names missing from the model are
            // skipped.
            for (String nome : esp.propOssos[g].split("\\+")) {
                CoreGeoBone osso = this.getAnimationProcessor().getBone(nome);
                if (osso != null) { osso.setScaleX(f); osso.setScaleY(f); osso.setScaleZ(f); }
            }
        }
        // Olhar aditivo ao redor da pose do arquétipo: se a rotação não mudou desde o último frame,
        // desconta o delta anterior antes de somar o novo, para não acumular. Só a cabeça ("head") acompanha.
        CoreGeoBone cabeca = this.getAnimationProcessor().getBone("head");
        EntityModelData d = estado.getData(DataTickets.ENTITY_MODEL_DATA);
        if (cabeca != null && d != null) {
            // Serpente gira menos a cabeça que os demais arquétipos.
            float k = esp.arquetipo == FaunaEspecie.Arquetipo.SERPENTE ? 0.35f : 0.6f;
            // Degrees to radians, scaled by k. With netHeadYaw 30 and k 0.6, the added yaw is 18
            // degrees, about 0.314 rad.
            float addX = d.headPitch() * (float) (Math.PI / 180.0) * k;
            float addY = d.netHeadYaw() * (float) (Math.PI / 180.0) * k;
            // The state is kept per species, not per entity, so every mob of a species shares it.
            // The NaN seeds never compare equal, so the first frame always takes the current
            // rotation as its base.
            float[] ultimo = olhar.computeIfAbsent(esp, x -> new float[]{Float.NaN, Float.NaN, 0f, 0f});
            // An unchanged rotation means nothing overwrote what was written last frame. The
            // previous delta is subtracted so that only the new one remains.
            float baseX = cabeca.getRotX() == ultimo[0] ? cabeca.getRotX() - ultimo[2] : cabeca.getRotX();
            float baseY = cabeca.getRotY() == ultimo[1] ? cabeca.getRotY() - ultimo[3] : cabeca.getRotY();
            cabeca.setRotX(baseX + addX);
            cabeca.setRotY(baseY + addY);
            // The rotation actually written is stored, so the equality check next frame matches
            // only if nothing else touched the bone.
            ultimo[0] = cabeca.getRotX(); ultimo[1] = cabeca.getRotY(); ultimo[2] = addX; ultimo[3] = addY;
        }
    }
}
