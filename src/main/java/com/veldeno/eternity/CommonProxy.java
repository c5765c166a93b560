/*
 * Supplies the dedicated-server defaults for side-dependent hooks: every method does nothing or
 * returns false or null. Eternity installs a ClientProxy subclass instead on the physical client.
 */
package com.veldeno.eternity;

import com.veldeno.eternity.lib.lucraft.superpowers.abilities.supplier.IAbilityProvider;
import com.veldeno.eternity.network.IMessage;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraftforge.eventbus.api.IEventBus;

public class CommonProxy {

	
	
	public void preInit(IEventBus modBus) {
	}
	
	public void receive(IMessage msg) {
	}
	
	
	
    public boolean tamarataBroken() {
        return false;
    }
    

    public boolean nearHedge(Entity entity) {
        return false;
    }
    
    

    @Nullable
    public IAbilityProvider mindCompanions(Entity entity) {
        // Callers must handle a null provider.
        return null;
    }
}
