package wfr.com;

/**
 * How a form shows its background image: stretched over the form, centred, or tiled from the top left.
 */
public enum ImageType {
	/**
	 * STRETCH's empty key sets no position, since the image fills the form.
	 */
	STRETCH(""), CENTER("center"), TILE("left top");

	private final String cssKey;

	private ImageType(String cssKey) {
		this.cssKey = cssKey;
	}

	/**
	 * @return the CSS background-position of the image
	 */
	public String getCssKey() {
		return cssKey;
	}

	/**
	 * @return the type named description (ignoring case), null for an unknown one
	 */
	public static ImageType getByDescription(String description) {
		for (ImageType type : values()) {
			if (type.name().equalsIgnoreCase(description)) {
				return type;
			}
		}
		// Unlike ActionType, an unknown or null name gives null rather than a default, so callers
		// must check for it.
		return null;
	}
}
