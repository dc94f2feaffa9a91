package wfr.sys.HTMLInterface;

import unnamed.a;

import wfr.database.DBConnection;
import wfr.util.Functions;
import wfr.util.Logger;

public abstract class HTMLExecuteScript {

	/**
	 * Conexao com o banco de dados.
	 */
	protected DBConnection con;
	
	/**
	 * Nome do arquivo que contem os SQL's.
	 */
	protected String local = "";
	
	/**
	 * Inicializa o arquivo.
	 * @param con
	 */
	public HTMLExecuteScript(DBConnection con, String local) {
		this.con = con;
		this.local = local;
	}
	
	private static Logger logger = Logger.getLogger(HTMLExecuteScript.class);
	
	/**
	 * Nome do delimitador do script
	 */
	protected String separador = "";
	

	public HTMLExecuteScript() {
		super();
	}

	/**
	 * Executa o Script SQL no banco de dados.
	 */
	public String executeScript() {
		String sql = "";
		String dbMessage = "";
		try {
			byte[] bytes = Functions.getBytesFromFile(this.local);
			sql = new String(bytes);
			String[] sqls = sql.split(this.separador);
			
			for (int i = 0; i < sqls.length; i++) {
				String msg[] = sqls[i].split(a.a(""));
				sql = sqls[i].replace(a.a(""), "");
				this.con.executeQuery(sqls[i]); 
				this.con.commit();
				for (int j = 0; j < msg.length; j++) {
					dbMessage += a.a("") + msg[j]; 
				}
				dbMessage += a.a("");
			}
			
		} catch (Exception e) {
			logger.error("SYSTEM", "", e);
			dbMessage += e.toString() + a.a("");
		}
		return dbMessage;
	}

}
