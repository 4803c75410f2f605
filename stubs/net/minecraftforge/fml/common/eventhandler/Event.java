// Stand-in for Forge's Event (host stand-in, written from the mod's calls): the base of events posted
// on an event bus, cancellable by listeners where the event allows it.
package net.minecraftforge.fml.common.eventhandler;

public class Event {
    private boolean canceled;

    public boolean isCancelable() {
        return false;
    }

    public boolean isCanceled() {
        return this.canceled;
    }

    public void setCanceled(boolean cancel) {
        if (!this.isCancelable()) {
            throw new UnsupportedOperationException("Event is not cancelable: " + this.getClass().getName());
        }
        this.canceled = cancel;
    }
}
