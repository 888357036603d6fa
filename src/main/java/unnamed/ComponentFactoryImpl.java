package unnamed;

/**
 * Always builds a TextBoxItem, whatever the owner.
 */
public final class ComponentFactoryImpl implements Converter {
	public final Widget convert(Object owner) {
		return new TextBoxItem(owner);
	}
}
