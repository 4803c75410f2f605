// Stand-in for Forge's Event (host stand-in, written from the mod's calls): the base of events posted
// on an event bus.
package net.minecraftforge.fml.common.eventhandler;

/**
 * This stub has no cancelling or result, unlike Forge's Event.
 */
public class Event {
}
