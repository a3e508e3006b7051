/*
 * Places Hermit wrecks on circular orbits around a fixed list of anchor bodies, rebuilt each week
 * as given by Grade.semanaIso, and serves them to the fauna system as a LugarFauna. Setup
 * registers one instance, the section defaults and a reload hook, and points the Hermit release
 * callback at soltou. Both vagas and lista call renovar first and then read Memoria, the saved
 * per-week map from wreck id to the point where that wreck's Hermit was released. vagas offers
 * occupied wrecks that still lack a recorded home; lista shows empty wrecks at their orbit point
 * and occupied ones at their recorded home.
 */
package com.dragonminez.champions.fauna.espaco.lugares;

import com.dragonminez.champions.cosmos.ChampionsCosmosRegistry;
import com.dragonminez.champions.cosmos.CosmosBodyDefinition;
import com.dragonminez.champions.fauna.espaco.Especies;
import com.dragonminez.champions.fauna.espaco.FaunaEspaco;
import com.dragonminez.champions.fauna.espaco.FaunaEspacoChave;
import com.dragonminez.champions.fauna.espaco.LugarFauna;
import com.dragonminez.champions.fauna.espaco.comportamento.ErmitaoRegra;
import com.dragonminez.champions.fauna.espaco.config.FaunaEspacoConfig;
import com.dragonminez.champions.fauna.espaco.entidade.FaunaEspacoEntity;
import com.dragonminez.champions.fauna.espaco.pop.FonteGradeELugares;
import com.dragonminez.champions.fauna.espaco.pop.Grade;
import com.dragonminez.champions.fauna.espaco.pop.Regioes;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

/** Naufrágios semanais em órbita das âncoras fixas, habitados por Ermitões. */
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class FaunaNaufragios implements LugarFauna {

    private static final String SECAO = "naufragios";
    private static final String PREFIXO = "naufragio:";
    private static final List<String> ANCORAS = List.of("mercury", "venus", "mars", "moon");
    private static final int POR_ORBITA = 2;
    private static final int OCUPACAO_PCT = 50;
    private static final int ESTADO_CASCO_VAZIO = 2;
    /** Folga padrão sobre o raio da âncora, e alcance padrão da lista. Ambos configuráveis. */
    private static final double FOLGA = 512.0;
    private static final double ALCANCE = 512.0;

    /**
     * Week the lugares list was built for; Integer.MIN_VALUE forces renovar to rebuild on its next
     * call.
     */
    private int semanaCache = Integer.MIN_VALUE;
    private List<Lugar> lugares = List.of();

    @SubscribeEvent
    public static void registrarNaufragios(FMLCommonSetupEvent evento) {
        evento.enqueueWork(() -> {
            FaunaNaufragios naufragios = new FaunaNaufragios();
            FaunaEspaco.lugar(naufragios);
            FaunaEspacoConfig.padraoDaSecao(SECAO, FaunaNaufragios::padrao);
            // Resetting the cached week makes the next vagas or lista call rebuild the orbits with
            // the reloaded values, even within the same week.
            FaunaEspacoConfig.aoRecarregar(() -> naufragios.semanaCache = Integer.MIN_VALUE);
            // Ao soltar, guarda a posição do Ermitão como casa do naufrágio.
            ErmitaoRegra.aoSoltar = FaunaNaufragios::soltou;
        });
    }

    private static JsonObject padrao() {
        JsonObject j = new JsonObject();
        j.addProperty("por_orbita", POR_ORBITA);
        j.addProperty("ocupacao_pct", OCUPACAO_PCT);
        j.addProperty("folga_orbita", FOLGA);
        j.addProperty("alcance_lista", ALCANCE);
        FaunaSaqueNaufragio.padroes(j);
        return j;
    }

    @Override public String nome() { return SECAO; }

    @Override
    public List<Lugar> vagas(ServerLevel nivel, double x, double y, double z, double raio, long agora) {
        if (!FaunaEspacoChave.habilitada(Especies.ERMITAO)) return List.of();
        renovar(agora);
        // Memoria.de also empties the saved homes when the stored week differs from the one just
        // computed.
        Memoria memoria = Memoria.de(nivel, semanaCache);
        List<Lugar> perto = new ArrayList<>();
        for (Lugar l : lugares) {
            // Só naufrágios ocupados cuja casa ainda não foi gravada.
            if (l.grupo() > 0 && !memoria.casas.containsKey(l.id()) && perto(l.x(), l.y(), l.z(), x, y, z, raio)) {
                perto.add(l);
            }
        }
        return perto;
    }

    @Override
    public List<Lugar> lista(ServerLevel nivel, double x, double y, double z, double raio, long agora) {
        if (!FaunaEspacoChave.habilitada(Especies.ERMITAO)) return List.of();
        renovar(agora);
        Memoria memoria = Memoria.de(nivel, semanaCache);
        List<Lugar> perto = new ArrayList<>();
        for (Lugar l : lugares) {
            Vec3 casa = memoria.casas.get(l.id());
            if (casa == null && l.grupo() > 0) continue; // ocupado, mas ainda sem casa gravada
            // When a home was recorded the entry is listed there instead of at its orbit point.
            double cx = casa == null ? l.x() : casa.f_82479_;
            double cy = casa == null ? l.y() : casa.f_82480_;
            double cz = casa == null ? l.z() : casa.f_82481_;
            // The radius is the smaller of the caller's radius and the wreck's list range, so a
            // caller asking for 2000 against a range of 512 only gets wrecks within 512.
            if (!perto(cx, cy, cz, x, y, z, Math.min(raio, l.alcanceLista()))) continue;
            // The listed copy keeps id, species, yaw and list range, but carries grupo 0 and the
            // value 2 in the slot where calcular writes 0.
            perto.add(new Lugar(l.id(), l.especie(), cx, cy, cz, l.yaw(), 1.0F, 0, l.alcanceLista(), 2, 0L));
        }
        return perto;
    }

    private void renovar(long agora) {
        int semana = Grade.semanaIso(agora, FonteGradeELugares.fuso());
        // The wreck list is rebuilt at most once per week, or again after a reload has reset
        // semanaCache.
        if (semana == semanaCache) return;
        lugares = calcular(semana);
        semanaCache = semana;
    }

    /** A mesma semana, a mesma config e o mesmo catálogo desenham as mesmas órbitas. */
    static List<Lugar> calcular(int semana) {
        // Config values are clamped: 0 to 32 wrecks per anchor, occupancy 0 to 100 percent,
        // clearance at least 0 and list range 1 to 32768.
        int porOrbita = (int) Math.max(0L, Math.min(32L, FaunaEspacoConfig.inteiro(SECAO, "por_orbita", POR_ORBITA)));
        double ocupacao = Math.max(0.0, Math.min(100.0, FaunaEspacoConfig.numero(SECAO, "ocupacao_pct", OCUPACAO_PCT)));
        double folga = Math.max(0.0, FaunaEspacoConfig.numero(SECAO, "folga_orbita", FOLGA));
        double alcance = Math.max(1.0, Math.min(32768.0, FaunaEspacoConfig.numero(SECAO, "alcance_lista", ALCANCE)));
        List<Regioes.Corpo> corpos = Regioes.doCatalogo();
        long semente = FonteGradeELugares.semente();
        List<Lugar> resultado = new ArrayList<>();
        for (String nome : ANCORAS) {
            String id = "dragonminez:" + nome;
            // Anchors that are not fixed or not registered are skipped, so the result can hold
            // fewer than 4 × porOrbita wrecks.
            if (!ChampionsCosmosRegistry.isFixed(id)) continue;
            CosmosBodyDefinition ancora = ChampionsCosmosRegistry.get(id);
            if (ancora == null) continue;
            // The orbit clears the larger of the anchor's two radii plus clearance and Hermit
            // size; radii 100 and 150 with clearance 512 give 662 plus the size.
            double raio = Math.max(ancora.visualRadius(), ancora.entryRadius())
                    + folga + Especies.ERMITAO.tamanho();
            for (int i = 0; i < porOrbita; i++) {
                // The mix input combines the global seed, week, anchor id and slot index, so each
                // slot's angle stays the same all week and changes when the week does.
                long rng = Grade.mistura(semente ^ semana ^ ((long) id.hashCode() * 31L) ^ i);
                // The unsigned shift keeps the top 53 bits, which the factor maps into [0,1)
                // before scaling to a full turn.
                double angulo = 6.283185307179586D * ((rng >>> 11) * 1.1102230246251565e-16); // 2π · [0,1)
                double x = ancora.x() + Math.cos(angulo) * raio;
                double y = ancora.y(); // na altura da âncora
                double z = ancora.z() + Math.sin(angulo) * raio;
                // Descarta posições dentro de corpos do catálogo.
                if (Regioes.dentro(x, y, z, corpos, Especies.ERMITAO.tamanho())) continue;
                // A second mix drawn into 0 to 9999 is compared with percent × 100; at 50 percent
                // the values 0 to 4999 mark the slot occupied (grupo 1), about half the slots.
                int grupo = Math.floorMod(Grade.mistura(rng), 10000) < ocupacao * 100.0 ? 1 : 0;
                float yaw = (float) Math.toDegrees(angulo);
                // The id is the prefix, week, anchor name and slot index, as in
                // naufragio:w:mars:1; a slot dropped above leaves its index unused, so the other
                // ids keep their values, and soltou checks the week part.
                resultado.add(new Lugar(PREFIXO + semana + ":" + nome + ":" + i, Especies.ERMITAO.id(),
                        x, y, z, yaw, 1.0F, grupo, alcance, 0, 0L));
            }
        }
        return List.copyOf(resultado);
    }

    private static boolean perto(double cx, double cy, double cz, double x, double y, double z, double raio) {
        double dx = cx - x;
        double dy = cy - y;
        double dz = cz - z;
        // Squared distances avoid a square root; a point exactly on the radius counts as near.
        return dx * dx + dy * dy + dz * dz <= raio * raio;
    }

    private static void soltou(FaunaEspacoEntity corpo) {
        // The stored vaga is "L:" followed by a Lugar id; anything not starting with the wreck
        // prefix, or a body not on a ServerLevel, is ignored.
        String vaga = corpo.getPersistentData().m_128461_("dmz_fauna_espaco_vaga");
        if (!vaga.startsWith("L:" + PREFIXO) || !(corpo.m_9236_() instanceof ServerLevel nivel)) return;
        // Wall-clock time is used here, while vagas and lista use the caller's agora.
        int semana = Grade.semanaIso(System.currentTimeMillis(), FonteGradeELugares.fuso());
        // Vaga de uma semana passada não é gravada.
        if (!vaga.startsWith("L:" + PREFIXO + semana + ":")) return;
        Memoria memoria = Memoria.de(nivel, semana);
        // substring(2) drops "L:", leaving the same id that vagas and lista look up in casas.
        memoria.casas.put(vaga.substring(2), corpo.centro());
        memoria.m_77762_();
    }

    /** Casa conhecida de cada naufrágio desta semana; limpa ao mudar a semana. */
    static final class Memoria extends SavedData {
        /**
         * Keys are Lugar ids, values the Hermit's centre when released.
         */
        final Map<String, Vec3> casas = new HashMap<>();
        int semana;

        static Memoria de(ServerLevel nivel, int semana) {
            // One shared instance is loaded or created under the name
            // dragonminez_fauna_naufragios, whichever level is passed in.
            Memoria m = nivel.m_7654_().m_129783_().m_8895_()
                    .m_164861_(Memoria::ler, Memoria::new, "dragonminez_fauna_naufragios");
            // A week mismatch empties the map, so homes recorded last week never carry over.
            if (m.semana != semana) {
                m.semana = semana;
                m.casas.clear();
                m.m_77762_();
            }
            return m;
        }

        static Memoria ler(CompoundTag tag) {
            Memoria m = new Memoria();
            m.semana = tag.m_128451_("semana");
            // Reads the list of compound entries (tag type 10), each holding id, x, y and z,
            // matching the layout written below.
            ListTag pontos = tag.m_128437_("casas", 10);
            for (int i = 0; i < pontos.size(); i++) {
                CompoundTag p = pontos.m_128728_(i);
                m.casas.put(p.m_128461_("id"), new Vec3(p.m_128459_("x"), p.m_128459_("y"), p.m_128459_("z")));
            }
            return m;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            tag.m_128405_("semana", semana);
            ListTag pontos = new ListTag();
            // Each home becomes one compound entry with its id and the three coordinates as
            // doubles.
            casas.forEach((id, v) -> {
                CompoundTag p = new CompoundTag();
                p.m_128359_("id", id);
                p.m_128347_("x", v.f_82479_);
                p.m_128347_("y", v.f_82480_);
                p.m_128347_("z", v.f_82481_);
                pontos.add(p);
            });
            tag.m_128365_("casas", pontos);
            return tag;
        }
    }
}
