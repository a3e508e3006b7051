package com.dragonminez.champions.sagarof.lutas;

import com.dragonminez.champions.sagamotor.rede.SagaRofRede;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.util.Set;
import java.util.function.BiConsumer;

/**
 * Liga os pacotes de encontro (sf7) ao canal do SagaRofRede, encadeando com os receptores que ja
 * estavam instalados.
 */
public final class RofRede {

    /** Tipos S2C do painel do encontro (JSON). */
    public static final byte S2C_LINHA_FRENTE = (byte) 0x18;
    /**
     * These bytes share the SagaRofRede channel with other modules, and the chain dispatches on
     * them, so they must not collide with other types.
     */
    public static final byte S2C_BRILHO = (byte) 0x19;
    public static final byte S2C_RELOGIO = (byte) 0x1A;
    public static final byte S2C_POSES = (byte) 0x1B;
    public static final byte S2C_DUPLOS = (byte) 0x1C;
    public static final byte S2C_REPRISE = (byte) 0x1E;
    /** Pacote de ambiente do encontro. */
    public static final byte S2C_AMBIENTE = (byte) 0x1F;

    private RofRede() {
    }

    /** Os tipos S2C tratados por este modulo. */
    public static final Set<Byte> MEUS_S2C = Set.of(
        S2C_LINHA_FRENTE, S2C_BRILHO, S2C_RELOGIO,
        S2C_POSES, S2C_DUPLOS, S2C_REPRISE, S2C_AMBIENTE);

    // Le por reflexao o receptor ja instalado no SagaRofRede; null se o campo nao existir ou falhar.
    @SuppressWarnings("unchecked")
    private static <T> T atual(String campo) {
        // Reads a static field by name, so a renamed field silently gives null and cuts the chain
        // to the previous receiver.
        try {
            Field f = SagaRofRede.class.getDeclaredField(campo);
            f.setAccessible(true);
            return (T) f.get(null);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Ouve as saidas do encontro: chama se for destas, depois entrega ao que ja estava la.
     */
    public static void instalarCliente(BiConsumer<Byte, JsonObject> ouvinte) {
        // Read the old receiver before installing. Reading it afterwards would return this wrapper
        // and make it call itself.
        BiConsumer<Byte, JsonObject> antes = atual("cliente");
        SagaRofRede.instalarCliente((classId, j) -> {
            // Own types go to the listener first. Every packet, own types included, is then still
            // passed on to the previous receiver.
            if (MEUS_S2C.contains(classId)) {
                try {
                    ouvinte.accept(classId, j);
                } catch (RuntimeException e) {
                    // Pacote mal formado so vira um suspiro no log, nao derruba quem escuta ao lado.
                    LogUtils.getLogger().debug("[sf7 rede] cliente {}: {}", classId, e.toString());
                }
            }
            // null means there is nothing to chain to.
            if (antes != null) {
                antes.accept(classId, j);
            }
        });
    }

    /**
     * Trata o C2S 7 com o receptor dado e repassa os outros ao receptor que ja estava instalado.
     */
    public static void instalarServidor(SagaRofRede.ReceptorServidor receptor) {
        // Same order as instalarCliente: capture first, then install.
        SagaRofRede.ReceptorServidor antes = atual("servidor");
        SagaRofRede.instalarServidor((jogador, classId, a, b) -> {
            // C2S 7 is consumed here and never reaches the previous receiver, even when the
            // receiver throws.
            if (classId == 7) {
                try {
                    receptor.receber(jogador, classId, a, b);
                } catch (RuntimeException e) {
                    LogUtils.getLogger().warn("[sf7 rede] C2S 7: {}", e.toString());
                }
                return;
            }
            if (antes != null) {
                antes.receber(jogador, classId, a, b);
            }
        });
    }
}
