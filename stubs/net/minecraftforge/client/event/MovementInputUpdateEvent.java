// Stand-in for Forge's MovementInputUpdateEvent (1.20.1): the player's movement input after it is read, which listeners may change.
package net.minecraftforge.client.event;

import net.minecraft.client.player.Input;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.Event;

public class MovementInputUpdateEvent extends Event {
    private final Player entity;
    private final Input input;

    public MovementInputUpdateEvent(Player player, Input input) {
        this.entity = player;
        this.input = input;
    }

    public Player getEntity() {
        return entity;
    }

    public Input getInput() {
        return input;
    }
}
