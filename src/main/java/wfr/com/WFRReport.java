package wfr.com;

/**
 * Relatório de um sistema: o conteúdo lido do banco ou do arquivo, com o seu código e nome.
 */
public class WFRReport {

	protected WFRSystem system;

	protected StringBuffer content;

	/**
	 * The id and name are empty strings, never null, until they are set.
	 */
	protected String id = "";

	protected String name = "";

	public WFRReport(WFRSystem system, StringBuffer content) {
		this.system = system;
		// The buffer is kept by reference, so later changes the caller makes to it show here.
		this.content = content;
	}

	public String getID() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
