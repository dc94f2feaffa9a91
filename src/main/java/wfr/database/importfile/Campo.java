/*
 * Describes one fixed-width field of an import line by start and end column, type and mask, and
 * cuts the field's trimmed text out of a line.
 */
package wfr.database.importfile;

public class Campo {

	private int inicio;
	private String mascara;
	private int fim;
	private String tipo;
	private String name;


	/**
	 * A negative start becomes 0 and an end past the line becomes its length, so line "ABCDEF"
	 * with inicio 2 and fim 10 gives "CDEF"; a null, empty or inverted range gives "".
	 */
	public String extractValue(String line){
		String s ="";
		int iStart = inicio < 0 ? 0 : inicio;   
		int iEnd = line != null && fim > line.length() ? line.length() : fim;
		if (line != null && !line.equals("") && (iEnd > iStart))
		{
			s= line.substring(iStart, iEnd);
		}
		return s.trim();
	}


	public int getInicio() {
		return inicio;
	}


	public String getMascara() {
		return mascara;
	}


	public void setFim(int fim) {
		this.fim = fim;
	}


	public void setTipo(String tipo) {
		this.tipo = tipo;
	}


	public String getName() {
		return name;
	}


	public void setInicio(int inicio) {
		this.inicio = inicio;
	}


	public Campo(String name, int inicio, int fim, String tipo) {
		super();
		this.name = name;
		this.setInicio(inicio);
		this.setFim(fim);
		this.tipo = tipo;
	}



	public int getFim() {
		return fim;
	}


	public String getTipo() {
		return tipo;
	}


	public void setMascara(String mascara) {
		this.mascara = mascara;
	}

}
