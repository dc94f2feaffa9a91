// Stand-in for bemajava.BemaInteger (a fiscal printer's driver; served by no registry):
// the holder a driver call fills with a number.
package bemajava;

public class BemaInteger {

	int number;

	public int getNumber() {
		return number;
	}
}
