package unnamed;

/**
 * Builds a Widget for the given engine.
 */
public interface Converter {
    /**
     * Returns the Widget made for the given engine.
     */
    public Widget convert(Object engine);
}
