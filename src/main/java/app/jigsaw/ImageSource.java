/*
 * Two image sources; next() cycles from GET_CONTENT to PICK and back.
 */
package app.jigsaw;

public enum ImageSource {
	GET_CONTENT,
	PICK;

	public ImageSource next() {
		int ordinal = this.ordinal();
		ImageSource[] values = ImageSource.values();
		int nextOrdinal = (ordinal + 1) % values.length;
		return values[nextOrdinal];
	}
}
