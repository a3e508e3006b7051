/*
 * Takes one custom hair from the client's hair editor and stores it in the player's character on
 * the server's main thread. The handler drops bad indices and applies the appearance gate. It
 * rejects tags over the size cap through AppearanceIngress, and only then converts the tag to a
 * CustomHair, sets the matching slot, and has the new appearance marked and published.
 */
package com.dragonminez.common.network.C2S;

import com.dragonminez.champions.cabelov2.CabeloCodigos;
import com.dragonminez.common.hair.CustomHair;
import com.dragonminez.common.network.C2S.guard.AppearanceIngress;
import com.dragonminez.common.network.C2S.guard.ServerAppearanceRules;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.character.Character;
import com.dragonminez.common.wish.wishes.ReCustomizeToken;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * One of the player's custom hairs, as the hair editor left it: index 0 is the base hair, 1 to 3
 * the Super Saiyan hairs. The server applies it under the same rule as the rest of the appearance
 * (no character yet, an active Re-Customize wish, or Popo in reach).
 */
public class UpdateCustomHairC2S {
    /** Largest hair tag a player may send, in serialized bytes (as the hair codes allow). */
    private static final int HAIR_CAP = 30_000;

    private final int index;
    private final CompoundTag hair;

    public UpdateCustomHairC2S(int index, CustomHair hair) {
        // The public constructor serializes the hair; the private one keeps the raw tag that
        // decode reads.
        this(index, hair == null ? new CompoundTag() : hair.save());
    }

    private UpdateCustomHairC2S(int index, CompoundTag hair) {
        this.index = index;
        // A null tag, which the NBT read can return, becomes an empty tag, so the size check and
        // fromTag always get a tag.
        this.hair = hair == null ? new CompoundTag() : hair;
    }

    public static void encode(UpdateCustomHairC2S msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.index);
        buf.m_130079_(msg.hair);
    }

    public static UpdateCustomHairC2S decode(FriendlyByteBuf buf) {
        return new UpdateCustomHairC2S(buf.m_130242_(), buf.m_130260_());
    }

    public static void handle(UpdateCustomHairC2S msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // Only 0 to 3 are hair slots; anything else is ignored without a rejection.
            if (player == null || msg.index < 0 || msg.index > 3) return;
            StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
            if (data == null) return;
            long now = System.currentTimeMillis();
            // A player still without a character may always edit. After creation, an edit needs an
            // active wish at this time or Popo in reach.
            if (data.getStatus().isHasCreatedCharacter()
                    && !ReCustomizeToken.active(data.getDragonWishState(), now)
                    && !ServerAppearanceRules.popoHaircutInRange(player)) {
                AppearanceIngress.reject(player, "UpdateCustomHairC2S", "hair change without Popo in reach / wish");
                return;
            }
            // The size is measured after the gate and before any change: 30,000 bytes passes,
            // 30,001 is rejected and the character keeps its hair.
            if (CabeloCodigos.bytesNbt(msg.hair) > HAIR_CAP) {
                AppearanceIngress.reject(player, "UpdateCustomHairC2S", "hair over " + HAIR_CAP + " bytes");
                return;
            }
            CustomHair hair = CustomHair.fromTag(msg.hair);
            Character character = data.getCharacter();
            switch (msg.index) {
                case 0 -> character.setHairBase(hair);
                case 1 -> character.setHairSSJ(hair);
                case 2 -> character.setHairSSJ2(hair);
                // Reached only for index 3, given the range check above.
                default -> character.setHairSSJ3(hair);
            }
            AppearanceIngress.markAppearance(player, false);
            AppearanceIngress.publishSoon(player);
        });
        ctx.get().setPacketHandled(true);
    }
}
