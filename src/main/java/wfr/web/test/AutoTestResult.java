package wfr.web.test;

import java.util.ArrayList;

/**
 * <p>
 * Resultados de un grupo de pruebas automáticas, en el orden en que se hicieron.
 * </p>
 */
public class AutoTestResult extends ArrayList<AutoTest> {
	private static final long serialVersionUID = -3108650772461932590L;

	/**
	 * <p>
	 * Añade una prueba; si ya hay una con la misma key, la sustituye en su sitio.
	 * </p>
	 * 
	 * @param autoTest
	 *            AutoTest is the test do it
	 */
	public void put(AutoTest autoTest) {
		// AutoTest.equals decides which test is replaced. The replacement keeps the old one's
		// position in the run order.
		int index = this.indexOf(autoTest);

		if (index == -1) {
			this.add(autoTest);
		} else {
			this.set(index, autoTest);
		}

	}
}
