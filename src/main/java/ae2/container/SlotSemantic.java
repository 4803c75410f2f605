package ae2.container;

/**
 * What a group of a container's slots is for; screens find the slots and their style positions by
 * it. The id is the key of the slot group in the screen style files.
 */
public record SlotSemantic(String id) {
}
