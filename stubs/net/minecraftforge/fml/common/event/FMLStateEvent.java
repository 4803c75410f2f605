// Stand-in for Forge 1.12.2's FMLStateEvent (host stand-in): the base of the lifecycle events.
package net.minecraftforge.fml.common.event;

import net.minecraftforge.fml.relauncher.Side;

public abstract class FMLStateEvent {
    private final Side side;

    protected FMLStateEvent(Side side) {
        this.side = side;
    }

    public Side getSide() {
        return this.side;
    }
}
