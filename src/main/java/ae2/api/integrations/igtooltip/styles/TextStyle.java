package ae2.api.integrations.igtooltip.styles;

/**
 * Style for text sections.
 */
public final class TextStyle {}
