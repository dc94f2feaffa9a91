package wfr.web.test;

import java.io.Serializable;

import wfr.util.Functions;

/**
 * <p>
 * Contiene los resultados de una prueba automática.
 * </p>
 */
public class AutoTest implements Serializable {
	private static final long serialVersionUID = 7807509564978422268L;
	/**
	 * Contiene la key del mensaje a mostrar.
	 */
	private String key;
	/**
	 * Indica si ocurrió algún error.
	 */
	private boolean error;
	/**
	 * Contiene el valor a mostrar.
	 */
	private String value;
	/**
	 * Indica información relativa al test.
	 */
	private String obs;

	/**
	 * <p>
	 * Instancia de la clase.
	 * </p>
	 * 
	 * @param key
	 *            Contiene la key del mensaje a mostrar.
	 */
	public AutoTest(String key) {
		super();
		this.key = key;
	}

	/**
	 * <p>
	 * Obtiene el valor de la propiedad obs.
	 * </p>
	 * 
	 * @return the obs Gets the obs property
	 */
	public String getObs() {
		return Functions.stringToJs(this.obs);
	}

	/**
	 * <p>
	 * Establece el valor de la propiedad value.
	 * </p>
	 * 
	 * @param value
	 *            the value to set
	 */
	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * <p>
	 * Obtiene el valor de la propiedad key.
	 * </p>
	 * 
	 * @return the key Gets the key property
	 */
	public String getKey() {
		return this.key;
	}

	/**
	 * @param obj
	 * @return boolean
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		boolean response = false;

		if (obj != null && obj instanceof AutoTest) {
			AutoTest _autoTest = (AutoTest) obj;

			if (this.key == null) {
				response = _autoTest.getKey() == null;
			} else if (_autoTest.getKey() == null) {
				response = false;
			} else {
				response = (this.key.hashCode() == _autoTest.getKey().hashCode());
			}

		}

		return response;
	}

	/**
	 * <p>
	 * Obtiene el valor de la propiedad value.
	 * </p>
	 * 
	 * @return the value Gets the value property
	 */
	public String getValue() {
		return this.value;
	}

	/**
	 * <p>
	 * Indica si ocurrió algún error.
	 * </p>
	 * 
	 * @return the error
	 */
	public boolean isError() {
		return this.error;
	}

	/**
	 * <p>
	 * Establece un valor para la propiedad error.
	 * </p>
	 * 
	 * @param error
	 *            boolean is the value to assign to the error property
	 * 
	 */
	public void setError(boolean error) {
		this.error = error;
	}

	/**
	 * <p>
	 * Instancia de la clase.
	 * </p>
	 * 
	 * @param key
	 *            Contiene la key del mensaje a mostrar.
	 * @param obs
	 *            Indica información relativa al test.
	 */
	public AutoTest(String key, String obs) {
		this(key);
		this.obs = obs;
	}

	/**
	 * <p>
	 * Establece un valor para la propiedad obs.
	 * </p>
	 * 
	 * @param obs
	 *            String is the value to assign to the obs property
	 * 
	 */
	public void setObs(String obs) {
		this.obs = obs;
	}
}
