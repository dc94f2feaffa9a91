/*
 * Builds a form from the system database. The form's properties come from the first record of a
 * query run with the form code, with each column stored under its label. The component list is
 * built from the rows of a second query. Opening and closing the form are recorded by an update
 * committed on the given connection. All three use the inherited db connection or the passed
 * connection together with the form code.
 */
package wfr.com;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;

import unnamed.a;

import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;

/**
 * Implementa um formulário lido do banco de dados do sistema.
 */
public class WFRDBForm extends WFRForm {

	private static final long serialVersionUID = -3061945227370125546L;

	/**
	 * Cria o formulário de código formCode a partir do banco.
	 */
	public WFRDBForm(WFRSystem system, DBConnection connection, int formCode) throws Exception {
		super(system, connection, formCode);
	}

	/**
	 * As propriedades do formulário são as colunas do seu registro, com o nome de cada coluna.
	 */
	@Override
	protected WebrunProperties createFormProperties() throws Exception {
		WebrunProperties properties = new WebrunProperties();
		ResultSet rsForm = null;
		try {
			rsForm = db.getResultSetParameterized(a.a(""), code);
			// A missing record throws with the form code; only the first record is read.
			if (!rsForm.next())
				throw new WFRException(ExceptionMessage.ERROR_FORM_CODE_NOT_FOUND, String.valueOf(code));
			ResultSetMetaData metaData = rsForm.getMetaData();
			// Columns are 1-based, so i runs from 1 to the count inclusive.
			for (int i = 1; i <= metaData.getColumnCount(); i++)
				properties.putRsString(metaData.getColumnLabel(i), rsForm);
		} finally {
			DBConnection.close(rsForm);
		}
		return properties;
	}

	@Override
	protected List<WFRComponent> createComponentsList() throws Exception {
		ArrayList<WFRComponent> components = new ArrayList<WFRComponent>();
		ResultSet rsComponents = null;
		try {
			rsComponents = db.getResultSetParameterized(a.a(""), code);
			while (rsComponents.next())
				components.add(new WFRComponent(db, this, rsComponents.getInt(a.a("")), rsComponents.getString(a.a("")).charAt(0)));
		} finally {
			DBConnection.close(rsComponents);
		}
		// Drops unused capacity, since the list is kept for the form's lifetime.
		components.trimToSize();
		return components;
	}

	@Override
	protected void updateLog(boolean abre, DBConnection conn) throws Exception {
		PreparedStatement psLog = null;
		try {
			psLog = conn.getPreparedStatement(a.a(""));
			// Parameter 1 is 1 on open and 0 on close; the commit goes to conn, not to the form's
			// own db.
			psLog.setInt(1, abre ? 1 : 0);
			psLog.setInt(2, code);
			psLog.executeUpdate();
			conn.commit();
		} finally {
			DBConnection.close(psLog);
		}
	}
}
