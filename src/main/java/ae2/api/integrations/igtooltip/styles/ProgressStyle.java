package ae2.api.integrations.igtooltip.styles;

/**
 * Fluent style for progress bars. Every field starts null, meaning unset, and each setter returns
 * this for chaining.
 */
public final class ProgressStyle {
    private Integer width;
    private Integer height;
    private Integer borderColor;
    private Integer backgroundColor;
    private Integer filledColor;
    private Integer alternateFilledColor;
    private Boolean showText;
    /**
     * When null, formatText falls back to FULL.
     */
    private NumberFormat numberFormat;
    private String prefix;
    private String suffix;
    /**
     * Boxed Booleans let null mean unset, which is distinct from an explicit false.
     */
    private Boolean lifeBar;
    private Boolean armorBar;

    /**
     * Rough width of the progress bar in pixels.
     */
    public Integer width() {
        return this.width;
    }

    public ProgressStyle width(Integer width) {
        this.width = width;
        return this;
    }

    public Integer height() {
        return this.height;
    }

    /**
     * Rough height of the progress bar in pixels.
     */
    public ProgressStyle height(Integer height) {
        this.height = height;
        return this;
    }

    public Integer borderColor() {
        return this.borderColor;
    }

    /**
     * If given, use this color to draw a border.
     */
    public ProgressStyle borderColor(Integer borderColor) {
        this.borderColor = borderColor;
        return this;
    }

    public Integer backgroundColor() {
        return this.backgroundColor;
    }

    public ProgressStyle backgroundColor(Integer backgroundColor) {
        this.backgroundColor = backgroundColor;
        return this;
    }

    public Integer filledColor() {
        return this.filledColor;
    }

    /**
     * The main color to draw to the progress bar.
     */
    public ProgressStyle filledColor(Integer filledColor) {
        this.filledColor = filledColor;
        return this;
    }

    public Integer alternateFilledColor() {
        return this.alternateFilledColor;
    }

    /**
     * If given, an alternate color for the filled part of the bar.
     */
    public ProgressStyle alternateFilledColor(Integer alternateFilledColor) {
        this.alternateFilledColor = alternateFilledColor;
        return this;
    }

    public Boolean showText() {
        return this.showText;
    }

    /**
     * Whether to show text on the progress bar.
     */
    public ProgressStyle showText(Boolean showText) {
        this.showText = showText;
        return this;
    }

    public NumberFormat numberFormat() {
        return this.numberFormat;
    }

    /**
     * How to format the numbers. The progress bar's linked Long value
     * will be rendered according to this format.
     */
    public ProgressStyle numberFormat(NumberFormat numberFormat) {
        this.numberFormat = numberFormat;
        return this;
    }

    public String prefix() {
        return this.prefix;
    }

    public ProgressStyle prefix(String prefix) {
        this.prefix = prefix;
        return this;
    }

    public String suffix() {
        return this.suffix;
    }

    /**
     * If given, the text inside the bar will be {@code prefix + formatted number + suffix}.
     */
    public ProgressStyle suffix(String suffix) {
        this.suffix = suffix;
        return this;
    }

    public Boolean lifeBar() {
        return this.lifeBar;
    }

    /**
     * If given, the bar will be styled like the life bar.
     */
    public ProgressStyle lifeBar(Boolean lifeBar) {
        this.lifeBar = lifeBar;
        return this;
    }

    public Boolean armorBar() {
        return this.armorBar;
    }

    /**
     * If given, the bar will be styled like the armor bar.
     */
    public ProgressStyle armorBar(Boolean armorBar) {
        this.armorBar = armorBar;
        return this;
    }

    /**
     * Builds the label from the current value only. showText and the colors are not consulted
     * here.
     */
    public String formatText(long current) {
        // An unset format falls back to FULL, and an unset prefix or suffix counts as empty, so a
        // fresh style never yields "null" text. With prefix "x", suffix " FE" and COMPACT, 1500 ->
        // "x1.5k FE". With NONE, only the prefix and suffix remain.
        var numberFormat = this.numberFormat == null ? NumberFormat.FULL : this.numberFormat;
        return (this.prefix == null ? "" : this.prefix)
                + numberFormat.format(current)
                + (this.suffix == null ? "" : this.suffix);
    }
}
