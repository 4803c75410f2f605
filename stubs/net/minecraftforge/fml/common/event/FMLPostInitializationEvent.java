// Stand-in for Forge 1.12.2's FMLPostInitializationEvent (host stand-in): a lifecycle event the loader fires.
package net.minecraftforge.fml.common.event;

import net.minecraftforge.fml.relauncher.Side;

public class FMLPostInitializationEvent extends FMLStateEvent {
    public FMLPostInitializationEvent(Side side) {
        super(side);
    }
}
