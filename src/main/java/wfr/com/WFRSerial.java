/*
 * Checks a 25-character serial key against a system code and a customer name, and on success
 * records the key's expiry date. Callers set the system code and the name first, because
 * setNomeEntidade stores a 15-character code derived from a digest of the name. setChaveSerial
 * checks length and alphabet, then unscrambles the key with ascToAlpha in 'D' mode. The 24
 * characters left are split into 4 expiry, 3 system, 15 customer and 2 check characters. Each
 * failed check throws WFRSystemExpired through makeErrorIf.
 */
package wfr.com;

import java.security.MessageDigest;
import java.util.Calendar;
import java.util.List;

import unnamed.a;

import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.exceptions.WFRSystemExpired;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Settings;

public class WFRSerial {

	/**
	 * Stays null until setChaveSerial gets through every check.
	 */
	private Calendar fDataValidade;
	private String fCodigoSistema;
	private String fNomeEntidade;
	private String fEntidadeAbreviada;
	private final int TAM_ABREV_ENTIDADE = 15;
	private final int TAM_RANDOMICO = 1;
	private final int TAM_DATA_VALIDADE = 4;
	private final int TAM_CODIGO_SISTEMA = 3;

	private final int TAM_NUM_CHECK = 2;

	/**
	 * The decoded text is one character shorter, because ascToAlpha removes the leading random
	 * character.
	 */
	private final int TAM_CHAVE_SERIAL = 25; // = TAM_RANDOMICO + TAM_DATA_VALIDADE+TAM_CODIGO_SISTEMA+TAM_ABREV_ENTIDADE+ TAM_NUM_CHECK
	
	/**
	 * 36 symbols, A-Z at indexes 0-25 and 0-9 at 26-35; every modulo below uses this length.
	 */
	private final String ALPHA_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
	
	private static Logger logger = Logger.getLogger(WFRSerial.class);

	private int iif(boolean pVl, int pc1, int pc2) {
		if (pVl)
			return pc1;
		else
			return pc2;
	}

	private String iif(boolean pVl, String pc1, String pc2) {
		if (pVl)
			return pc1;
		else
			return pc2;
	}
	
	private boolean odd(int pNumber) {
		return ((pNumber % 2) != 0);
	}

	/**
	 * pos must lie in 0..length-1, or substring throws.
	 */
	private String setCharAt(int pos, char ch, String pString) {
		String vLeftPart;
		String vRightPart;

		vLeftPart = pString.substring(0, pos);
		vRightPart = pString.substring(pos + 1);
		return vLeftPart + ch + vRightPart;
	}

	/**
	 * Returns true for an empty pString, because the loop body never runs.
	 */
	private boolean charsInSet(String pString, String pSetOfChars) {
		boolean vAllCharsOnSet;
		int vContIdx;

		vAllCharsOnSet = true;
		vContIdx = 0;
		while (vContIdx < pString.length()) {
			if (pSetOfChars.indexOf(pString.charAt(vContIdx)) == -1) {
				vAllCharsOnSet = false;
				break;
			}
			vContIdx++;
		}
		return vAllCharsOnSet;
	}

	/**
	 * Masking with 0xFF turns signed bytes into 0..255; for example -56 becomes 200.
	 */
	private int[] convertBytes(byte[] pData) {
		int[] vDataArray;
		int vPosArray;

		vDataArray = new int[pData.length];
		for (vPosArray = 0; vPosArray < pData.length; vPosArray++) {
			vDataArray[vPosArray] = 0xFF & pData[vPosArray];
		}
		return vDataArray;
	}

	/**
	 * Builds an abbreviation of the customer name at most 15 characters long, padded with '0'.
	 * Each remaining word gets an equal share of the unused length; for COMPANY NATIONAL BUILDERS
	 * that is 15/3=5 for COMPA, (15-5)/2=5 for NATIO and (15-10)/1=5 for BUILD. Any exception is
	 * logged with the system code, and the partial result is padded.
	 */
	protected String abreviaNomeEntidade() {

		String vEntidadeAbr;
		List vPartesNomeAbrev;

		a.a("");
		String[] ignoredWordsArray = { "", a.a(""), a.a(""), a.a(""), a.a(""), a.a(""), a.a("") };
		
		vEntidadeAbr = "";

		StringBuffer nomeAbrev = new StringBuffer(translateAcentos(fNomeEntidade.toUpperCase()));
		
		// Scanning from the end lets deleteCharAt remove a character without shifting positions
		// not yet visited.
		for (int iPos = nomeAbrev.length() - 1; iPos >= 0; iPos--) {
			if (a.a("").indexOf(""+nomeAbrev.charAt(iPos)) != -1)
				nomeAbrev.setCharAt(iPos, ' ');
			else
			if (nomeAbrev.charAt(iPos) != ' ') 
			{
				if (("ABCDEFGHIJKLMNOPQRSTUVWXYZ" + "0123456789").indexOf(""+nomeAbrev.charAt(iPos)) == -1) 
				{
					nomeAbrev.deleteCharAt(iPos);
				}
			}
		}
		
		try {
		// Converte string com palavras para vetor
			vPartesNomeAbrev = Functions.stringToList(nomeAbrev.toString(), a.a(""));
	
		// Remove palavras em excesso
			for (int iPos = vPartesNomeAbrev.size() - 1; iPos >= 0; iPos--) 
			{
				// The array's empty first entry also matches any empty piece.
				if (indexOfString((String) vPartesNomeAbrev.get(iPos), ignoredWordsArray, false) != -1) 
				{
					vPartesNomeAbrev.remove(iPos);
					iPos--;
				}
			}
	
		// Compacta nome por meio de truncamento das partes excessivas
			for (int iPos = 0; iPos < vPartesNomeAbrev.size(); iPos++) 
			{
				int vComprDese = (TAM_ABREV_ENTIDADE - vEntidadeAbr.length()) / (vPartesNomeAbrev.size() - iPos);
				vEntidadeAbr += ((String) vPartesNomeAbrev.get(iPos))
				.substring(0, vComprDese);
			}
		} catch (Exception wfre) {
			logger.error("", getCodigoSistema(), wfre);
		}
		return padr(vEntidadeAbr, TAM_ABREV_ENTIDADE, '0');
	}

	/**
	 * Returns the index of the first match in vect, or -1; the lSensitiveCase flag picks between
	 * compareTo and equalsIgnoreCase.
	 */
	private int indexOfString(String elem, String[] vect,
			boolean lSensitiveCase) {
		int vPos;
		int vContPos = 0;

		vPos = -1;
		while (vContPos < vect.length) {
			if (lSensitiveCase && elem.compareTo(vect[vContPos]) == 0
					|| !lSensitiveCase && elem.equalsIgnoreCase(vect[vContPos])) {
				vPos = vContPos;
				break;
			}
			vContPos++;
		}
		return vPos;
	}

	

	private String translateAcentos(String pString) {
		String vStringRetorno;
		String StringFrom = a.a("");

		String StringTo = a.a("");
		int vPos;

		vStringRetorno = "";
		// Each character found in StringFrom is replaced by the character at the same index in
		// StringTo; all others are kept.
		for (int iPos = 0; iPos < pString.length(); iPos++)
			if ((vPos = StringFrom.indexOf(pString.charAt(iPos))) != -1)
				vStringRetorno += StringTo.charAt(vPos);
			else
				vStringRetorno += pString.charAt(iPos);
		return vStringRetorno;
	}

	/**
	 * Maps each digest byte to ALPHA_CHARS by value mod 36; for example byte 200 gives 200%36=20,
	 * which is 'U'. Any exception returns an empty result instead of throwing.
	 */
	private String MD5AsString(String pString) {
		MessageDigest vObjMessageDigest; // MD5

		byte[] vByteArrayDigest;

		int[] vIntArrayDigest;

		int vPosDigest;

		String vStringHash;

		vStringHash = "";

		try {
			vObjMessageDigest = MessageDigest.getInstance(a.a(""));

			vObjMessageDigest.update(pString.getBytes(Settings.CHARSET));

			vByteArrayDigest = vObjMessageDigest.digest();

			vIntArrayDigest = convertBytes(vByteArrayDigest);
			for (vPosDigest = 0; vPosDigest < vIntArrayDigest.length; vPosDigest++) {
				vStringHash += (ALPHA_CHARS)
						.charAt(vIntArrayDigest[vPosDigest] % (ALPHA_CHARS).length());
			}
		} catch (Exception NoSuchAlgorithm) {
			vStringHash = "";
		}
		return vStringHash;
	}

	private String codificaNomeEntidade() {
		// Needs a digest of at least 15 bytes, because substring throws on a shorter result.
		return MD5AsString(fNomeEntidade).substring(0, TAM_ABREV_ENTIDADE);
	}

	private String stringOfChar(char pCharBase, int pCount) {
		String vStringRet;
		int vContIdx;

		vStringRet = "";
		vContIdx = 1;
		while (vContIdx <= pCount) {
			vStringRet += pCharBase;
			vContIdx++;
		}
		return vStringRet;
	}

	/**
	 * For 'E', a random value 0..34 is chosen; for any other action, the first character's index
	 * is read back and that character removed. After the increment s, the character at 1-based
	 * position p moves by p+s if p is odd and by p-s if even, added when encoding and subtracted
	 * when decoding. For example, decoding "CA" gives s=3, and 'A' becomes 0-4=-4, wrapping to 32,
	 * which is '6'.
	 */
	private String ascToAlpha(String pString, char lAcao) {
		String vStringRet;
		int vContIdx;
		int vVlChar;
		int vSoma;
		int vIncr;
		int vSufixoRand;

		vStringRet = "";
		if (lAcao == 'E') {
			vSufixoRand = (int) (Math.random() * (ALPHA_CHARS.length() - 1));
			vIncr = 1;
		} else {

			vSufixoRand = ALPHA_CHARS.indexOf(pString.charAt(0));
			pString = deleteCharAt(0, pString);

			vIncr = -1;
		}
		vSufixoRand++;

		vContIdx = 0;
		while (vContIdx < pString.length()) {
			vVlChar = ALPHA_CHARS.indexOf(pString.charAt(vContIdx));
			vSoma = (vVlChar + vIncr * iif(odd(vContIdx + 1), vContIdx + 1
					+ vSufixoRand, vContIdx + 1 - vSufixoRand));
		
			// The loop is needed because a multiple of 36 below zero wraps to 36 first; the second
			// pass turns it into 0.
			do {
				if (vSoma > ALPHA_CHARS.length() - 1) {
					vSoma = vSoma % (ALPHA_CHARS).length();
				}
				if (vSoma < 0) {
					vSoma = ((ALPHA_CHARS).length() + (vSoma % (ALPHA_CHARS).length()));
				}
			} while (vSoma > (ALPHA_CHARS).length() - 1 || vSoma < 0);

			vStringRet += ALPHA_CHARS.charAt(vSoma);

			vContIdx++;
		}

		if (lAcao == 'E') {
			// Prefixing ALPHA_CHARS.charAt(s-1) stores the random value so that decoding can
			// recover it.
			vStringRet = (ALPHA_CHARS).charAt(vSufixoRand - 1)
					+ vStringRet;
		}

		return vStringRet;
	}

	private String deleteCharAt(int pos, String pString) {
		String vLeftPart;

		String vRightPart;
		vLeftPart = pString.substring(0, pos);
		vRightPart = pString.substring(pos + 1);
		return vLeftPart + vRightPart;
	}

	private String formatNum(int pNumber, int pTamString) {
		String vCadSaida;
		int vLength;
		int vPos;

		vCadSaida = String.valueOf(pNumber);

		vLength = vCadSaida.length();
		vPos = 1;
		while (vPos <= pTamString - vLength) {
			vCadSaida = "" + vCadSaida;
			vPos++;
		}
		return vCadSaida;
	}

	/**
	 * The result always has exactly pTamString characters; for example padr("7",3,'0') gives
	 * "700", and longer input is cut.
	 */
	private String padr(String pString, int pTamString, char pCharFill) {
		String vCadSaida;

		vCadSaida = pString + stringOfChar(pCharFill, pTamString);

		return vCadSaida.substring(0, pTamString);
	}

	/**
	 * Modulo 11 over decimal digits, weighted 2,3,...,9 from the rightmost digit and then cycling
	 * back to 2. For example, "123" gives 3*2+2*3+1*4=16, 16%11=5 and "6". Remainders 0 and 1 take
	 * the first iif branch, and a non-digit character throws NumberFormatException.
	 */
	private String calcdig(String pString) {
		int vValor;
		int vDigito;
		int vPosString;
		int vParcela;
		int vValor11;

		vValor = 0;
		vPosString = pString.length() - 1;
		while (vPosString >= 0) {
			vParcela = pString.length() - (vPosString + 1);

			vDigito = vParcela % 8 + 2;

			vParcela = vDigito * Integer.parseInt(pString.charAt(vPosString) + "");

			vValor = vValor + vParcela;

			vPosString--;
		}

		vValor11 = vValor % 11;

		return iif(vValor11 <= 1, "", String.valueOf((11 - vValor11)));
	}

	/**
	 * Calcula os digitos verificadores (Modulo 11) a partir dos codigos dos
	 * caracteres da String
	 * 
	 * @param pString
	 */
	private String calcNumChk(String pString) {
		String vString1;
		String vString2;

		Double vValorNum;
		String vValorString;

		int vPosString;

		vString1 = "";
		vString2 = "";
		vPosString = 0;
		// Each character's code is formatted with formatNum at width 3. Its characters at index 2
		// and index 1 collect into two strings, each string gets its own calcdig digit, and the
		// two digits are joined.
		while (vPosString < pString.length()) {
			vValorNum = Double.valueOf(pString.charAt(vPosString));

			vValorString = formatNum(vValorNum.intValue(), 3);
			vString1 += vValorString.charAt(2);
			vString2 += vValorString.charAt(1);
			vPosString++;
		}

		vString1 = calcdig(vString1);
		vString2 = calcdig(vString2);

		return vString1 + vString2;
	}

	private void makeErrorIf(boolean pExpressionToTest, ExceptionMessage pErrorCode)throws Exception {
		if (pExpressionToTest) {
			throw new WFRSystemExpired(pErrorCode, fNomeEntidade); 
		}
	}

	public void setChaveSerial(String pChaveSerial)throws Exception {

		// Thanks to the short-circuit ||, a null key throws here before the length checks below
		// read it.
		makeErrorIf(pChaveSerial == null || pChaveSerial.length() == 0, ExceptionMessage.ERROR_SERIAL_NUMBER_NOT_FOUND);

		makeErrorIf(pChaveSerial.length() != TAM_CHAVE_SERIAL, ExceptionMessage.ERROR_INVALID_OR_MODIFIED_SERIAL_NUMBER);

		// Ensures every character has an index in ALPHA_CHARS before ascToAlpha looks them up.
		makeErrorIf(!charsInSet(pChaveSerial, ALPHA_CHARS), ExceptionMessage.ERROR_SERIAL_NUMBER_FAILED);

		String vStringUncriptSerial = ascToAlpha(pChaveSerial, 'D');

		int vPosString = 0;

		String vStringUncriptDataValidity = vStringUncriptSerial
				.substring(vPosString, vPosString + TAM_DATA_VALIDADE);
		vPosString += TAM_DATA_VALIDADE;

		String vCodSistema = vStringUncriptSerial.substring(vPosString, vPosString
				+ TAM_CODIGO_SISTEMA);
		vPosString += TAM_CODIGO_SISTEMA;

		String vCodAbrEnti = vStringUncriptSerial
				.substring(vPosString, vPosString + TAM_ABREV_ENTIDADE);
		vPosString += TAM_ABREV_ENTIDADE;

		String vStringCheckNumber = vStringUncriptSerial
				.substring(vPosString, vPosString + TAM_NUM_CHECK);

		// The check digits cover the first 22 decoded characters: expiry, system and customer.
		makeErrorIf(!calcNumChk(vStringUncriptSerial.substring(0,
				vStringUncriptSerial.length() - TAM_NUM_CHECK)).equals(vStringCheckNumber),
				ExceptionMessage.ERROR_INVALID_OR_MODIFIED_SERIAL_NUMBER);

		makeErrorIf(!vCodSistema.equals(padr(fCodigoSistema, TAM_CODIGO_SISTEMA, '0')), ExceptionMessage.ERROR_SERIAL_NUMBER_INVALID_SYSTEM);

		// Compares with the digest-based code stored by setNomeEntidade, so the name must be set
		// before this call.
		makeErrorIf(!vCodAbrEnti.equals(fEntidadeAbreviada), ExceptionMessage.ERROR_SERIAL_NUMBER_INVALID_CUSTOMER);

		// Calcula data de validade da chave
		fDataValidade = Calendar.getInstance();

		fDataValidade.set(1899, 11, 30, 0, 0, 0); // 30/DEZ/1899: base da contagem de dias

		// The four characters are read as a hexadecimal day count; for example "B000" adds 45056
		// days.
		fDataValidade.add(Calendar.DAY_OF_MONTH, Integer.parseInt(vStringUncriptDataValidity, 16));
	}

	public Calendar getDataValidade() {
		return fDataValidade;
	}
	
	public String getCodigoSistema() {
		return fCodigoSistema;
	}

	public void setCodigoSistema(String pCodigoSistemaCripto) {
		fCodigoSistema = pCodigoSistemaCripto;
	}

	public String getNomeEntidade() {
		return fNomeEntidade;
	}

	/**
	 * Define o nome da entidade e calcula sua forma codificada, comparada
	 * com a do serial
	 * 
	 * @param pNomeEntidade
	 */
	public void setNomeEntidade(String pNomeEntidade) throws Exception {
		// The name is stored in uppercase, so the derived code is the same whatever case the
		// caller uses.
		if (pNomeEntidade == null || pNomeEntidade.length() == 0) {
			throw new WFRException(ExceptionMessage.ERROR_EMPTY_CUSTOMER_NAME_NOT_ALLOWED);
		}
		fNomeEntidade = pNomeEntidade.toUpperCase();
		fEntidadeAbreviada = codificaNomeEntidade();
	}
}
