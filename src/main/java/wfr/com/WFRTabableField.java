package wfr.com;

import java.io.Serializable;

/**
 * A component a user took out of a form's tab order, known by its code.
 */
public class WFRTabableField implements Serializable {

	private static final long serialVersionUID = 3859250412686914210L;

	private String codigo;

	public void setCodigo(String codigo) {
		this.codigo = codigo;
	}

	/**
	 * Equality and the hash use only codigo, so two fields with the same code count as one in a
	 * set. Null codes are equal to each other and hash to 0. Changing codigo while the field is in
	 * a set loses it.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof WFRTabableField)) {
			return false;
		}
		String other = ((WFRTabableField) obj).codigo;
		return codigo == null ? other == null : codigo.equals(other);
	}

	@Override
	public int hashCode() {
		return codigo == null ? 0 : codigo.hashCode();
	}
}
