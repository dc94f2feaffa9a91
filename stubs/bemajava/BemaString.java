// Stand-in for bemajava.BemaString (a fiscal printer's driver; served by no registry):
// the holder a driver call fills with text.
package bemajava;

public class BemaString {

	String buffer = "";

	public String getBuffer() {
		return buffer;
	}
}
