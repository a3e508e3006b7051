package com.dragonminez.champions.esferas;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Estado client-side das esferas: a queda (lida pela câmera), o radar e o menu de
 * convocação (aberto pelo pacote, exceto durante a cena da guarda). Tudo zerado ao
 * desconectar.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class EsferasCliente {

    private EsferasCliente() {}

    static EsferasRede.Queda queda;
    static long quedaInicio;
    /** Marcas de pouso das sete esferas, zeradas a cada nova queda. */
    static final long[] pousou = new long[7];

    /**
     * Landing marks from the previous fall are cleared here, so a new fall never inherits them.
     */
    static void queda(EsferasRede.Queda nova) {
        queda = nova;
        quedaInicio = Util.m_137550_();
        // Nova queda: zera os pousos e avisa a câmera.
        Arrays.fill(pousou, 0L);
        EsferasCamera.novaQueda();
    }

    /** Tempo decorrido em segundos, ou -1 se não há queda ativa. */
    static double tQueda() {
        if (queda == null) return -1;
        // Elapsed time is in milliseconds turned into seconds: 80,000 ms gives 80.0, which is past
        // 75 and clears the fall.
        double t = (Util.m_137550_() - quedaInicio) / 1000.0;
        if (t > 75) { // a queda expira após 75 s
            // Clearing here means later calls return -1 without recomputing, until the next
            // packet.
            queda = null;
            return -1;
        }
        return t;
    }

    // ---- Radar: snapshots recebidos por conjunto ----

    static final Map<String, EsferasRede.Radar> radar = new HashMap<>();
    /** Quando cada snapshot chegou, por conjunto. */
    static final Map<String, Long> radarRecebido = new HashMap<>();
    static EsferasRede.Menu ultimoMenu;
    static long menuRecebido;

    /**
     * Keeps one snapshot per set; a newer one replaces the older and restarts its decay clock.
     */
    static void radar(EsferasRede.Radar novo) {
        radar.put(novo.conjunto(), novo);
        radarRecebido.put(novo.conjunto(), Util.m_137550_());
    }

    /** Snapshot da dimensão atual, preferindo o de prévia; null se não houver. */
    static EsferasRede.Radar radarAqui() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return null;
        String dim = mc.f_91073_.m_46472_().m_135782_().toString();
        EsferasRede.Radar previa = radar.get("previa");
        // A "previa" snapshot for this dimension wins. Otherwise the first match in HashMap order
        // is used, which is unspecified when several sets share a dimension.
        if (previa != null && previa.dimensao().equals(dim)) return previa;
        for (EsferasRede.Radar r : radar.values()) if (r.dimensao().equals(dim)) return r;
        return null;
    }

    /** Descanso restante de uma conclusão, decaindo em tempo real desde o snapshot. */
    static long descansoAgora(EsferasRede.Radar r) {
        if (r == null || r.descansoMs() <= 0) return 0L;
        // With no recorded arrival, the elapsed time is 0 and the full rest is returned. Example:
        // 60,000 ms of rest received 15,000 ms ago gives 45,000, never below 0.
        long ha = Util.m_137550_() - radarRecebido.getOrDefault(r.conjunto(), Util.m_137550_());
        return Math.max(0L, r.descansoMs() - ha);
    }

    static void menu(EsferasRede.Menu menu) {
        // The menu is stored even when it is suppressed, so a later RESULTADO can reopen it.
        ultimoMenu = menu;
        menuRecebido = Util.m_137550_();
        // Fora do modo de escolha, a cena da guarda ativa suprime o menu.
        if (!menu.escolhendo() && EsferasCenaGuarda.cenaAtiva()) return;
        Minecraft.m_91087_().m_91152_(new EsferasPedidoTela(menu));
    }

    // ---- Fim ----

    /** Santuário do fim e o instante em que ele começa. */
    record Fim(BlockPos santuario, long inicio) {}

    static final List<Fim> fins = new ArrayList<>();

    /** Fim mais recente como {inicio, x, y, z}, ou null. */
    public static long[] fimMaisRecente() {
        if (fins.isEmpty()) return null;
        // Returns the last one added, not the one with the largest start.
        Fim f = fins.get(fins.size() - 1);
        return new long[] { f.inicio(), f.santuario().m_123341_(), f.santuario().m_123342_(), f.santuario().m_123343_() };
    }

    // ---- Estouros: ao pegar uma esfera e ao fazer um desejo ----

    record Estouro(Vec3 pos, long inicio, int cor, boolean desejo) {}

    static final List<Estouro> estouros = new ArrayList<>();

    static void evento(EsferasRede.Evento evt) {
        long agora = Util.m_137550_();
        Minecraft mc = Minecraft.m_91087_();
        switch (evt.tipo()) {
            case AVISO -> {
                // a() is in milliseconds but the card takes seconds, with a minimum of 1: 500 ms
                // gives 0, shown as 1.
                EsferasHud.aviso(EsferasHud.Cartao.AVISO, Math.max(1, evt.a() / 1000L), evt.texto2(), 0);
            }
            case PEGOU -> {
                estouros.add(new Estouro(Vec3.m_82512_(evt.pos()), agora, 0xFFB347, false));
                // Cartão só para o próprio jogador que pegou a esfera.
                if (mc.f_91074_ != null && evt.texto().equals(mc.f_91074_.m_36316_().getName())) {
                    EsferasHud.aviso(EsferasHud.Cartao.PEGOU, evt.a(), "", (int) evt.b());
                }
            }
            case FIM -> {
                // The end starts adeus() seconds from now. Its card waits adeus() plus fimTotal()
                // seconds.
                fins.add(new Fim(evt.pos(), agora + (long) (EsferasLinhaTempo.adeus() * 1000)));
                EsferasHud.avisoAtrasado(EsferasHud.Cartao.PEDRA, evt.a(),
                        (long) ((EsferasLinhaTempo.adeus() + EsferasLinhaTempo.fimTotal()) * 1000));
            }
            case DESEJO -> {
                estouros.add(new Estouro(Vec3.m_82539_(evt.pos()), agora, corCategoria(evt.texto2()), true));
                // Toast só para quem está perto do santuário.
                if (mc.f_91074_ != null && mc.f_91074_.m_20183_().m_123331_(evt.pos()) < 4)
                    EsferasHud.desejo(evt.texto(), corCategoria(evt.texto2()));
            }
            case CANAL -> EsferasCanalHud.canal(evt.a(), (int) evt.b());
            case RESULTADO -> {
                // Resultado 0 com escolha pendente: reabre o menu se nenhuma tela estiver aberta.
                if (evt.a() == 0 && ultimoMenu != null && ultimoMenu.escolhendo()
                        && mc.f_91080_ == null) {
                    mc.m_91152_(new EsferasPedidoTela(ultimoMenu));
                }
            }
            default -> {}
        }
    }

    /** Cor da revelação por categoria do desejo. */
    static int corCategoria(String cat) {
        // null falls into the default color.
        return switch (cat == null ? "" : cat) {
            case "clan" -> 0x7CD0FF;
            case "world" -> 0xC98CFF;
            default -> 0xFFC24A;
        };
    }

    /** Ao desconectar do servidor, zera tudo. */
    @SubscribeEvent
    public static void saiu(ClientPlayerNetworkEvent.LoggingOut e) {
        // quedaInicio, pousou and menuRecebido are not reset. A null fall makes tQueda return -1,
        // and pousou is cleared on the next fall.
        queda = null;
        radar.clear();
        radarRecebido.clear();
        fins.clear();
        estouros.clear();
        ultimoMenu = null;
    }
}
