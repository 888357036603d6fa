package unnamed;

/**
 * 対象のParamをWidgetに変換するConverterです。
 */
public interface Converter {
    /**
     * Returns the Widget made from the given param.
     */
    public Widget convert(Object param);
}
