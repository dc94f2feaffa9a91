/*
 * Loads the rules a form depends on, computes a fingerprint of them, and turns them into parsed
 * Rule objects. process must run first: it fills the code list for codForm and then hashes one
 * column read across those rules. getJSRules reuses that list and repeats the same query
 * construction. Before process runs, the list is empty, so getJSRules returns an empty list and
 * getHash returns 0.
 */
package wfr.rules;

import java.io.StringReader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

import unnamed.Strings;

import wfr.com.WFRSystem;
import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.util.Functions;
import wfr.util.Settings;

public class WFRRuleJSDependence {

	public static final String TAB_NAME = "";

	private String jsName;

	/**
	 * Holds the String.hashCode of the concatenated rule column; it stays 0 until a non-empty
	 * dependency list is hashed.
	 */
	private int jsHash;

	private WFRSystem system;

	public static final String FILE_NAME = "";

	/**
	 * Rule codes read for codForm, in result-set order; every query built below depends on this
	 * list.
	 */
	private List<Integer> dependences;

	private int codForm = 0;

	public String getJSFileName() {
		return this.jsName;
	}

	/**
	 * The form code is concatenated into the query text, and each row adds one int. The list is
	 * recreated only after the query has run, so a failed query leaves the previous codes in
	 * place.
	 */
	private void createDependences(DBConnection con) throws Exception {

		ResultSet rset = null;

		try {
			String sql = Strings.decrypt("")
					+ this.codForm;
			rset = con.getResultSet(sql);

			this.dependences = new ArrayList<Integer>();

			while (rset.next()) {
				this.dependences.add(Integer.valueOf(rset
						.getInt(Strings.decrypt(""))));
			}

		} finally {
			DBConnection.close(rset);
		}
	}

	/**
	 * With no dependencies nothing is queried and jsHash keeps its current value, which is 0 after
	 * construction.
	 */
	private void createRulesHash(DBConnection con) throws Exception {
		if (this.dependences.size() > 0) {

			ResultSet rset = null;
			PreparedStatement pstmt = null;

			try {
				StringBuilder sql = new StringBuilder();
				sql.append(Strings.decrypt(""));
				sql.append(Strings.decrypt(""))
						.append(Strings.decrypt(""));

				// The first iteration appends a different piece than later ones, each code is
				// appended as a literal number rather than a bound parameter, and the last
				// iteration also appends a trailing piece.
				for (int i = 0; i < dependences.size(); i++) {
					Integer dep = dependences.get(i);

					if (i == 0) {
						sql.append(Strings.decrypt(""));
					} else {
						sql.append(Strings.decrypt(""));
					}

					sql.append(
							Strings.decrypt("")).append(
							dep.intValue());

					if (i == this.dependences.size() - 1) {
						sql.append(Strings.decrypt(""));
					}
				}

				pstmt = con.getPreparedStatement(sql.toString());
				rset = pstmt.executeQuery();

				// Values are joined in row order, so the hash reflects both the values and their
				// order.
				String str = "";
				while (rset.next()) {
					str += rset.getString(Strings.decrypt(""));
				}
				this.jsHash = str.hashCode();

			} catch (Exception e) {
				// Any failure is replaced by a fixed message; the original exception is not
				// attached.
				throw new WFRException(
						ExceptionMessage.ERROR_CATCH_HASH_CLIENT_RULES);
			} finally {
				DBConnection.close(pstmt);
				DBConnection.close(rset);
			}
		}
	}

	/**
	 * Returns one Rule per row of the dependency query, or an immutable empty list when there are
	 * no dependencies.
	 */
	public List<Rule> getJSRules(DBConnection con) throws Exception {
		if (this.dependences.size() > 0) {
			List<Rule> result = new ArrayList<Rule>();

			ResultSet rset = null;
			PreparedStatement pstmt = null;
			// Declared outside the try so that the error message can name the last rule that was
			// read.
			String ruleName = "";
			try {

				StringBuilder sql = new StringBuilder();
				sql.append(Strings.decrypt(""));
				sql.append(Strings.decrypt(""))
						.append(Strings.decrypt(""));

				for (int i = 0; i < dependences.size(); i++) {
					Integer dep = dependences.get(i);

					if (i == 0) {
						sql.append(Strings.decrypt(""));
					} else {
						sql.append(Strings.decrypt(""));
					}

					sql.append(
							Strings.decrypt("")).append(
							dep.intValue());

					if (i == this.dependences.size() - 1) {
						sql.append(Strings.decrypt(""));
					}
				}

				pstmt = con.getPreparedStatement(sql.toString());
				rset = pstmt.executeQuery();

				while (rset.next()) {
					Rule rule = new Rule();
					rule.setCodigo(rset
							.getLong(Strings.decrypt("")));

					ruleName = rset.getString(Strings.decrypt(""));
					rule.setNome(RulesFunctions.reduceVariable(ruleName));
					rule.setNomeOriginal(ruleName);

					rule.setDescricao(rset.getString(Strings.decrypt("")));
					rule.setHash(rset.getString(Strings.decrypt("")));

					String entryScript = null;

					int columnIndex = rset
							.findColumn(Strings.decrypt(""));
					// The column type decides how the script is read. Binary types are read as
					// bytes and gunzipped when GZip-compressed, otherwise decoded with
					// Settings.CHARSET; other types are read as a string.
					switch (rset.getMetaData().getColumnType(columnIndex)) {
					case java.sql.Types.BINARY:
					case java.sql.Types.VARBINARY:
					case java.sql.Types.LONGVARBINARY:
					case java.sql.Types.BLOB:

						ResultSet blobRs = rset;
						byte[] bytes = blobRs.getBytes(columnIndex);

						// O script pode estar gravado compactado em GZip
						if (Functions.isGZipCompressed(bytes)) {
							entryScript = Functions.uncompressing(bytes);
						} else {
							entryScript = new String(rset
									.getBytes(columnIndex),
									Settings.CHARSET);
						}

						break;

					default:
						entryScript = rset.getString(columnIndex);
						break;
					}

					// A missing or blank script marks the rule with a compressed error instead of
					// failing. Otherwise the trimmed text is parsed as XML and its root becomes
					// the rule's root.
					if ((entryScript == null)
							|| (entryScript.trim().equals(""))) {
						rule.setCompressedError(true);
					} else {
						SAXBuilder b = new SAXBuilder();
						Document doc = b.build(new StringReader(
								entryScript.trim()));

						Element rootElement = doc.getRootElement();
						rule.setRoot(rootElement);
					}

					result.add(rule);
				}

			} catch (Exception e) {
				// Unlike the hash step, this keeps the cause and adds the rule name.
				throw new WFRException(e,
						ExceptionMessage.ERROR_BUILDING_CLIENT_RULE, ruleName);
			} finally {
				DBConnection.close(pstmt);
				DBConnection.close(rset);
			}
			return result;
		}

		return Collections.emptyList();
	}

	public WFRSystem getSystem() {
		return this.system;
	}

	public WFRRuleJSDependence(WFRSystem sys, int codForm) {
		this.dependences = new ArrayList<Integer>();
		this.jsHash = 0;
		this.system = sys;
		this.codForm = codForm;
	}

	public int getHash() {
		// Callers treat 0 as "no dependencies found".
		return Math.abs(jsHash);
	}

	/**
	 * The order matters: hashing reads the list that createDependences has just filled.
	 */
	public void process(DBConnection con) throws Exception {
		createDependences(con);
		createRulesHash(con);
		this.jsName = FILE_NAME;
	}
}
