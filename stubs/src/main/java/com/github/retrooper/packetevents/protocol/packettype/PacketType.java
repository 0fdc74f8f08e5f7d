/*
 * Keeps fourteen client and four server play packet types; PacketEvents lists every one.
 */
package com.github.retrooper.packetevents.protocol.packettype;

/** Stand-in for PacketEvents' API: the play packets this project meets. */
public final class PacketType {
    private PacketType() {
    }

    public static final class Play {
        private Play() {
        }

        public enum Client implements PacketTypeCommon {
            PLAYER_FLYING, PLAYER_POSITION, PLAYER_POSITION_AND_ROTATION, PLAYER_ROTATION,
            USE_ITEM, PLAYER_BLOCK_PLACEMENT, PLAYER_DIGGING, HELD_ITEM_CHANGE, ENTITY_ACTION, ANIMATION,
            INTERACT_ENTITY, KEEP_ALIVE, CHAT_MESSAGE, CLIENT_TICK_END;

            @Override public String getName() { return name(); }
        }

        public enum Server implements PacketTypeCommon {
            PLAYER_POSITION_AND_LOOK, KEEP_ALIVE, SYSTEM_CHAT_MESSAGE, ENTITY_VELOCITY;

            @Override public String getName() { return name(); }
        }
    }
}
