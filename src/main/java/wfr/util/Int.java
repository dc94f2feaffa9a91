package wfr.util;

/**
 * A mutable int, for a value a called method hands back.
 */
public class Int {

	/**
	 * Plain field with no locking, so share an instance between threads only with outside
	 * synchronization.
	 */
	private int value;

	public Int(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}
}
