package unnamed;

/**
 * Turns the given param into a Widget.
 */
public interface Converter {
    /**
     * Returns the Widget made from the given param.
     */
    public Widget convert(Object param);
}
