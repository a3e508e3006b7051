package com.dragonminez.champions.ultimates.divinas.familias.cena;

import com.dragonminez.champions.combat.ChampionsUltimateDefinition;
import com.dragonminez.champions.ultimates.divinas.familias.FamiliasDivinas;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Registro das cenas divinas: uma cena principal por familia e todas pelo id. A cena ativa
 * fica numa {@link ThreadLocal} definida pelo chamador ({@link #emCena}).
 */
public final class CenasDivinas {

    private CenasDivinas() {
    }

    private static final Map<ChampionsUltimateDefinition.Family, CenaDivina> PRINCIPAL =
            new EnumMap<>(ChampionsUltimateDefinition.Family.class);
    /** Todas as cenas pelo id, na ordem de registro. */
    private static final Map<String, CenaDivina> POR_ID = new LinkedHashMap<>();

    /**
     * The static block below uses these fields, so they must stay declared above it. Otherwise the
     * block would run against maps that are still null.
     */
    private static final ThreadLocal<CenaDivina> EM_CENA = new ThreadLocal<>();

    static {
        registrar(new CenaCalmaria(), true);
        registrar(new CenaGracaPartilhada(), true);
        registrar(new CenaPunhoSilencioso(), true);
        registrar(new CenaCaudaImperial(), true);
    }

    /**
     * A later call with principal=true replaces the family's main scene, while false only fills an
     * empty slot. A repeated id replaces the earlier scene but keeps its first position in the
     * registration order.
     */
    public static synchronized void registrar(CenaDivina divina, boolean principal) {
        ChampionsUltimateDefinition definicao = divina.definicao();
        if (!ChampionsUltimateDefinition.isDivina(definicao.family())) {
            throw new IllegalArgumentException("fam\u00edlia de hoje: " + definicao.id());
        }
        POR_ID.put(definicao.id(), divina);
        if (principal || !PRINCIPAL.containsKey(definicao.family())) {
            PRINCIPAL.put(definicao.family(), divina);
        }
        FamiliasDivinas.definirAtoTick(definicao.id(), divina.atoTick());
    }

    /**
     * Define a cena da thread atual pelo id (ou a remove, se o id nao tem cena). Devolve o id
     * da cena anterior, para que o chamador possa restaura-la.
     */
    public static String emCena(String id) {
        // An unknown or null id clears the thread's scene. Passing the returned id back therefore
        // restores the previous state, including none.
        CenaDivina atual = EM_CENA.get();
        CenaDivina nova = porId(id);
        if (nova == null) {
            EM_CENA.remove();
        } else {
            EM_CENA.set(nova);
        }
        return atual == null ? null : atual.definicao().id();
    }

    public static CenaDivina de(ChampionsUltimateDefinition.Family family) {
        // The thread's scene wins only for its own family. Other families still get their main
        // scene.
        CenaDivina emCena = EM_CENA.get();
        if (emCena != null && emCena.definicao().family() == family) return emCena;
        CenaDivina principal = PRINCIPAL.get(family);
        if (principal == null) throw new IllegalArgumentException("sem cena para " + family);
        return principal;
    }

    public static synchronized CenaDivina porId(String id) {
        return id == null ? null : POR_ID.get(id);
    }

    /**
     * A cena que esta ultima tem de usar: a registrada com o proprio id, se houver, e a da
     * familia se nao houver.
     */
    public static CenaDivina de(ChampionsUltimateDefinition definicao) {
        CenaDivina principal = definicao == null ? null : porId(definicao.id());
        return principal != null ? principal : de(definicao.family());
    }

    public static synchronized List<CenaDivina> todas() {
        return new ArrayList<>(POR_ID.values());
    }

    /** Visuais da cena da familia. */
    public static ChampionsUltimateDefinition.DivinaVisuals visual(ChampionsUltimateDefinition.Family family) {
        // The cast requires every registered divine profile to be a DivinaVisuals; any other
        // profile throws ClassCastException.
        return (ChampionsUltimateDefinition.DivinaVisuals) de(family).definicao().profile();
    }
}
