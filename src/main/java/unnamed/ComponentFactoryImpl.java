package unnamed;

/**
 * Always builds a TextBoxItem for the engine.
 */
public final class ComponentFactoryImpl implements Converter {
	public final Widget convert(Object engine) {
		return new TextBoxItem(engine);
	}
}
