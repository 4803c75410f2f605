// Stand-in for NeoFontRender's InlineRaster (the type of an InlineContent parameter; the mod only
// passes null, so it has no members here).
package neofontrender.text;

public interface InlineRaster {
}
