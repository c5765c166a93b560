package com.veldeno.eternity.lib.lucraft.extendedinventory.capabilities;

/**
 * Capability holding the player's extended inventory
 */
public interface IExtendedInventoryCapability
{
    /**
     * @return the extended inventory
     */
    ExtendedInventory getInventory();
    
    /**
     * This interface has a single method, so a lambda can implement it.
     */
    public interface ExtendedInventory
    {
        /** Clears the extended inventory */
        public void clear();
    }
}
