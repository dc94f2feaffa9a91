package wfr.rules;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;

import java.io.ByteArrayInputStream;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.stream.XMLStreamReader;

import oracle.sql.CLOB;

import org.apache.axiom.om.util.StAXUtils;

import unnamed.a;

import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.exceptions.WFRRuleException;
import wfr.sys.Data;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Resources;
import wfr.util.Settings;
import wfr.util.WebrunClassLoader;

/**
 * Classe che gestisce i tipi complessi.<br>
 * La classe viene utilizzata per convertire un valore dal tipo formule al tipo
 * di un oggetto Java.<br>
 */
public class Variant implements Comparable<Variant>
{
	/**
	 * Riordina il valore come Comparable.<br>
	 * 
	 * @return Ritorna 0 se i valori sono uguali, altrimenti un valore diverso
	 *         da 0.
	 */
	public int compareTo(Variant a0) throws ClassCastException
	{

		int ret = -1;
		try
		{
			if (type == WFRRuleType.NULL && a0 == null)
				ret = 0;
			else if (type == WFRRuleType.NULL && a0 != null)
			{
				if (a0.getType() == WFRRuleType.NULL)
					ret = 0;
			}else if (type != WFRRuleType.NULL && a0 != null)
			{
				switch (type)
				{
					case DOUBLE:
						if (vdouble.doubleValue() == a0.getDouble().doubleValue())
							ret = 0;
						else if (vdouble > a0.getDouble())
							ret = 1;
						else
							ret = -1;
					break;
					case LONG:
						if (vlong.longValue() == a0.getLong().longValue())
							ret = 0;
						else if (vlong > a0.getLong())
							ret = 1;
						else
							ret = -1;
					break;
					case STRING:
						ret = vstr.toString().compareTo(a0.getString());
					break;
					case DATE:
						try
						{
							ret = vdate.compareTo(a0.getDate());
						} catch (Exception e)
						{
							ret = -1;
						}
					break;
					case RESULTSET:
						ret = vrset == a0.getResultSet() ? 0 : -1;
					break;
					case BOOLEAN:
						ret = vbool == a0.getBoolean() ? 0 : -1;
					break;
					case OBJECT:
						if (vobject.equals(a0.getObject()))
							ret = 0;
						else if (vobject instanceof Comparable<?>)
							ret = ((Comparable<Object>) Comparable.class.cast(vobject)).compareTo(a0.getObject());
						else
							ret = -1;
					break;
					default:
					break;
				}
			}
		} catch (Exception e)
		{
			logger.error("SYSTEM", "", e);
		}
		return ret;
	}

	/**
	 * Costanti statiche di utilit&agrave;
	 */
	private static final Double DOUBLE_ZERO = 0.0D;

	/**
	 * Costanti statiche di utilit&agrave;
	 */
	private static final String DEBUG_XML_HEADER = a.a("") + Settings.CHARSET + a.a("");
	private static final String DEBUG_XML_ENTITY = "<ENTITY NAME=\"{0}\" FRIENDLY_NAME=\"{1}\">";
	private static final String DEBUG_XML_ATTRIBUTE = "<ATTRIBUTE NAME=\"{0}\" FRIENDLY_NAME=\"{1}\" TYPE=\"{2}\"{3}{4}{5}/>";
	private static final String DEBUG_XML_FIELD = "<FIELD NAME=\"{0}\" ISNULL=\"{1}\">{2}</FIELD>";

	/**
	 * Variabile logger su file della classe Variant
	 */
	private static Logger logger = Logger.getLogger(Variant.class);

	/**
	 * Oggetto nullo vuoto di tipo stringa
	 */
	private static final StringBuilder STRING_CLEAN = new StringBuilder();

	/**
	 * Oggetto contenente una data non valida convenzionale
	 */
	private final static java.util.Date DATE_1980 = Functions.toDate(a.a(""), a.a(""));

	/**
	 * Costanti statiche di utilit&agrave;
	 */
	private final static Long LONG_ZERO = 0L;
	private final static Boolean BOOLEAN_FALSE = Boolean.FALSE;
	private final static Boolean BOOLEAN_TRUE = Boolean.TRUE;

	public static final Variant VARIANT_LONG_ZERO = new Variant(LONG_ZERO);
	public static final Variant VARIANT_DOUBLE_ZERO = new Variant(DOUBLE_ZERO);
	public static final Variant VARIANT_DATE_1980 = new Variant(DATE_1980);
	public static final Variant VARIANT_TRUE = new Variant(BOOLEAN_TRUE);
	public static final Variant VARIANT_FALSE = new Variant(BOOLEAN_FALSE);
	public static final Variant VARIANT_NULL = new Variant((Object) null);
	public static final Variant VARIANT_STRING_EMPTY = new Variant("");

	static
	{
		VARIANT_LONG_ZERO.setStatic(true);
		VARIANT_DOUBLE_ZERO.setStatic(true);
		VARIANT_DATE_1980.setStatic(true);
		VARIANT_TRUE.setStatic(true);
		VARIANT_FALSE.setStatic(true);
		VARIANT_NULL.setStatic(true);
		VARIANT_STRING_EMPTY.setStatic(true);
	}

	/**
	 * Valore booleano
	 */
	private Boolean vbool = BOOLEAN_FALSE;

	/**
	 * Valore del tipo number
	 */
	private Double vdouble = DOUBLE_ZERO;

	/**
	 * Valore del tipo long
	 */
	private Long vlong = LONG_ZERO;

	/**
	 * Valore del tipo stringa
	 */
	private StringBuilder vstr = STRING_CLEAN;

	/**
	 * Valore del tipo data
	 */
	private java.util.Date vdate = DATE_1980;

	/**
	 * Valore del tipo recordset
	 */
	private ResultSet vrset;

	/**
	 * Valore del tipo oggetto
	 */
	private Object vobject;

	/**
	 * Numero massimo di caratteri mostrati prima di troncare il valore
	 */
	private final static int VALUE_MAX_CHARS = 100;

	/**
	 * Livello massimo di contenimento
	 */
	private final static int MAX_OBJECT_XML_LEVEL = 2;

	/**
	 * Indica un oggetto Variant costante
	 */
	private boolean staticVariant;

	/**
	 * Tipo del dato contenuto
	 */
	private WFRRuleType type;

	/**
	 * Nomi dei tipi nativi supportati
	 */
	private static final String NATIVE_TYPE_CHAR = "char";
	private static final String NATIVE_TYPE_CHARARRAY = "char*";
	private static final String NATIVE_TYPE_LPCSTR = "";
	private static final String NATIVE_TYPE_TCHAR = "TCHAR";
	private static final String NATIVE_TYPE_WCHAR = "wchar";
	private static final String NATIVE_TYPE_BYTE = "BYTE";
	private static final String NATIVE_TYPE_INT = "int";
	private static final String NATIVE_TYPE_SHORT = "short";
	private static final String NATIVE_TYPE_LONG = "long";
	private static final String NATIVE_TYPE_LONG64 = "long64";
	private static final String NATIVE_TYPE_BOOL = "bool";
	private static final String NATIVE_TYPE_FLOAT = "float";
	private static final String NATIVE_TYPE_DOUBLE = "double";
	private static final String NATIVE_TYPE_POINTER = "void*";
	private static final String NATIVE_TYPE_LPVOID = "";
	private static final String NATIVE_TYPE_HANDLE = "HANDLE";
	private static final String NATIVE_TYPE_DWORD = "DWORD";
	private static final String NATIVE_TYPE_WORD = "WORD";

	/**
	 * Costante statica di uso globale per la tabulazione
	 */
	public static final String TABX = "  ";

	/**
	 * Cast ad un tipo long.<br>
	 * L'operazione di cast per numeri double provoca una perdita di precisione
	 * per i decimali.
	 * 
	 * @return Valore long ottenuto dal dato indicato.
	 */
	public Long getLong() throws WFRRuleException
	{
		Long ret;

		switch (type)
		{
			case DOUBLE:
				ret = getDouble().longValue();
			break;
			case LONG:
				ret = vlong;
			break;
			case DATE:
				ret = vdate.getTime();
			break;
			case RESULTSET:
				throw new WFRRuleException(ExceptionMessage.ERROR_DOUBLE_CONVERSION, new ExceptionMessage[] { ExceptionMessage.LABEL_TABLE });
			case STRING:
				Number nbr = Functions.toNumber(vstr.toString());
				if (nbr == null)
					throw new WFRRuleException(ExceptionMessage.ERROR_LONG_CONVERSION, vstr);
				ret = nbr.longValue();
			break;
			case BOOLEAN:
				ret = vbool ? 1L : 0L;
			break;
			case OBJECT:
				if (vobject instanceof Number)
					ret = ((Number) vobject).longValue();
				else
					ret = 0L;
			break;
			default:
				ret = 0L;
		}
		return ret;
	}

	/**
	 * Converte il valore nel tipo Java indicato.<br>
	 * 
	 * @param c0
	 *            Classe di destinazione.<br>
	 * @return Ritorna il valore convertito.<br>
	 */
	public Object toObject(Class<?> c0) throws Exception
	{
		if (c0.isInstance(toObject()))
			return toObject();
		if (c0.isAssignableFrom(String.class))
			return getString();
		if (c0.isAssignableFrom(BigInteger.class))
			return new BigInteger(toString());
		if (c0.isAssignableFrom(BigDecimal.class))
			return BigDecimal.valueOf(getDouble());
		if (c0.isAssignableFrom(byte.class))
			return new Byte(getLong().byteValue());
		if (c0.isAssignableFrom(boolean.class))
			return getBoolean();
		if (c0.isAssignableFrom(double.class))
			return getDouble();
		if (c0.isAssignableFrom(float.class))
			return new Float(getDouble().floatValue());
		if (c0.isAssignableFrom(int.class))
			return new Integer(getLong().intValue());
		if (c0.isAssignableFrom(long.class))
			return getLong();
		if (c0.isAssignableFrom(short.class))
			return new Short(getLong().shortValue());
		if (c0.isAssignableFrom(Number.class))
		{
			if (type == WFRRuleType.LONG)
				return getLong();
			return getDouble();
		}
		if (c0.isAssignableFrom(java.util.Date.class))
			return getDate();
		if (c0.isAssignableFrom(Boolean.class))
			return getBoolean();
		if (c0.isAssignableFrom(Calendar.class))
		{
			Calendar c1 = Calendar.getInstance();
			c1.setTime(getDate());
			return c1;
		}
		if (c0.isArray())
			return toArray(c0, false);
		if (vobject instanceof Map<?, ?> && !Map.class.isAssignableFrom(c0))
			try
			{
				Map<String, Object> m1 = (Map<String, Object>) vobject;
				Map<String, Method> m2 = new TreeMap<String, Method>(String.CASE_INSENSITIVE_ORDER);

				for (Method m3 : c0.getMethods())
					if (m3.getName().startsWith(a.a("")) && m3.getParameterTypes().length == 1)
						m2.put(m3.getName().substring(3), m3);

				Object ret = c0.getConstructor().newInstance();
				for (String key : m1.keySet())
					if (m2.containsKey(key))
					{
						Variant v0 = new Variant(m1.get(key));
						m2.get(key).invoke(ret, v0.toObject(m2.get(key).getParameterTypes()[0]));
					}
				return ret;

			}catch (Exception e)
			{
				logger.error(e);
			}
		else if (type == WFRRuleType.STRING && hasFactory(c0.getName()))
		{
			Method m = getFactoryParser(c0.getName());
			return m.invoke(null, StAXUtils.createXMLStreamReader(new ByteArrayInputStream(getString().getBytes())));
		}else if (c0.isAssignableFrom(Byte.class))
			return getLong().byteValue();
		else if (c0.isAssignableFrom(Double.class))
			return getDouble();
		else if (c0.isAssignableFrom(Float.class))
			return getDouble().floatValue();
		else if (c0.isAssignableFrom(Integer.class))
			return getLong().intValue();
		else if (c0.isAssignableFrom(Long.class))
			return getLong();
		else if (c0.isAssignableFrom(Short.class))
			return getLong().shortValue();
		return toObject();
	}

	/**
	 * Imposta l'oggetto come costante globale.<br>
	 * L'oggetto non potr&agrave; pi&uacute; essere modificato.<br>
	 * 
	 * @param b0
	 */
	public void setStatic(boolean b0)
	{
		staticVariant = b0;
	}

	/**
	 * Controlla se l'oggetto &egrave; costante.<br>
	 * 
	 * @return Ritorna true se l'oggetto non pu&agrave; essere modificato.<br>
	 */
	public boolean isStatic()
	{
		return staticVariant;
	}

	/**
	 * Costruttore di default.<br>
	 * Crea un oggetto Variant nullo.<br>
	 */
	public Variant()
	{
		setNull();
	}

	/**
	 * Costruttore di classe.<br>
	 * Costruisce un oggetto del tipo costante xml indicato e ne valorizza i
	 * dati in base a quelli indicati.
	 * 
	 * @param tp
	 */
	public Variant(WFRRuleType tp, String def) throws WFRRuleException
	{
		this(tp, def, true);

	}

	/**
	 * Costruttore di classe.<br>
	 * Costruisce un oggetto del tipo costante xml indicato e ne valorizza i
	 * dati in base a quelli indicati.
	 * 
	 * @param tp
	 * @param def
	 * @param trim
	 * @throws WFRRuleException
	 */
	public Variant(WFRRuleType tp, String def, boolean trim) throws WFRRuleException
	{
		if (def == null || trim && def.trim().length() == 0)
			setNull();
		else
			switch (tp)
			{
				case STRING:
					setValue(def);
				break;
				case DATE:
					manageDate(def);
				break;
				case DOUBLE:
					try
					{
						Resources r = Resources.getThreadResources();
						String groupSep = String.valueOf(r.getDecimalSymbols().getGroupingSeparator());
						String decoSep = String.valueOf(r.getDecimalSymbols().getDecimalSeparator());
						def = def.replaceAll(a.a("") + groupSep, "").replaceAll(a.a("") + decoSep, a.a(""));
						Double d = Double.valueOf(def);
						setValue(d);
					} catch (NumberFormatException e)
					{
						throw new WFRRuleException(ExceptionMessage.ERROR_DOUBLE_CONVERSION, new Object[] { def });
					}
				break;
				case BOOLEAN:
					Boolean b = Boolean.valueOf(def);
					setValue(b);
				break;
				case LONG:
					try
					{
						Long lg = Long.valueOf(def);
						setValue(lg);
					} catch (NumberFormatException e)
					{
						throw new WFRRuleException(ExceptionMessage.ERROR_LONG_CONVERSION, new Object[] { def });
					}
				break;
				default:
					setValue((Object) def);
					break;
			}
	}

	/**
	 * Costruttore di classe che costruisce un nuovo oggetto Variant a partire
	 * da un oggetto Variant esistente.<br>
	 * 
	 * @throws WFRRuleException
	 */
	public Variant(Variant o0) throws WFRRuleException
	{
		if (o0 == null)
			setNull();
		else
			switch (o0.getType())
			{
				case DOUBLE:
					setValue(o0.getDouble());
				break;
				case LONG:
					setValue(o0.getLong());
				break;
				case STRING:
					setValue(o0.getStringBuilder());
				break;
				case DATE:
					setValue(o0.getDate());
				break;
				case RESULTSET:
					setValue(o0.getResultSet());
				break;
				case BOOLEAN:
					setValue(o0.getBoolean());
				break;
				case OBJECT:
					setValue(o0.getObject());
				break;
				default:
					setNull();
			}
	}

	/**
	 * Costruttore di classe.<br>
	 * inizializza un oggetto Variant con un valore numerico.<br>
	 * 
	 * @param d0
	 *            Valore del tipo number da inserire
	 */
	public Variant(Double d0)
	{
		setValue(d0);
	}

	/**
	 * Costruttore di classe.<br>
	 * inizializza un oggetto Variant con un valore numerico.<br>
	 * 
	 * @param f0
	 *            Valore del tipo number da inserire
	 */
	public Variant(Float f0)
	{
		if (f0 == null)
			setNull();
		else
			setValue((double) f0);
	}

	/**
	 * Costruttore di classe.<br>
	 * Inizializza un oggetto Variant con un valore del tipo long.
	 * 
	 * @param l0
	 *            Valore numerico del tipo long.
	 */
	public Variant(Long l0)
	{
		setValue(l0);
	}

	/**
	 * Costruttore di classe.<br>
	 * Inizializza un oggetto Variant con un valore del tipo Date.
	 * 
	 * @param d0
	 *            Valore del tipo Date.
	 */
	public Variant(java.util.Date d0)
	{
		if (d0 == null)
			setNull();
		else
			setValue(d0);
	}

	/**
	 * Costruttore di classe.<br>
	 * Inizializza un oggetto Variant con un valore del tipo Calendar.
	 * 
	 * @param cal
	 *            Valore del tipo Calendar.
	 */
	public Variant(Calendar cal)
	{
		setValue(cal.getTime());
	}

	/**
	 * Costruttore di classe.<br>
	 * Inizializza un oggetto Variant con un valore booleano.
	 * 
	 * @param b0
	 *            Valore del tipo booleano.
	 */
	public Variant(Boolean b0)
	{
		if (b0 == null)
			setNull();
		else
			setValue(b0);
	}

	/**
	 * Costruttore di classe.<br>
	 * Inizializza un oggetto Variant con un valore di tipo stringa.
	 * 
	 * @param s0
	 *            Valore di tipo stringa da usare per inizializzare l'oggetto.
	 */
	public Variant(String s0)
	{
		setValue(s0);
	}

	/**
	 * Costruttore di classe.<br>
	 * Inizializza un oggetto Variant con un valore di tipo stringa.
	 * 
	 * @param sb
	 *            Valore di tipo stringa da usare per inizializzare l'oggetto.
	 */
	public Variant(StringBuilder sb)
	{
		setValue(sb);
	}

	/**
	 * Costruttore di classe.<br>
	 * Inizializza un oggetto Variant con un valore di tipo stringa.
	 * 
	 * @param sb
	 *            Valore di tipo stringa da usare per inizializzare l'oggetto.
	 */
	public Variant(StringBuffer sb)
	{
		setValue(new StringBuilder(sb));
	}

	/**
	 * Costruttore di classe.<br>
	 * Inizializza un oggetto Variant con un resultset.
	 * 
	 * @param rset
	 *            Resultset da usare per inizializzare l'oggetto.
	 */
	public Variant(ResultSet rset)
	{
		setValue(rset);
	}

	/**
	 * Append del testo fornito al valore stringa corrente.<br>
	 * 
	 * @param v0
	 * @return Ritorna l'oggetto corrente con il testo concatenato.<br>
	 * @throws Exception
	 */
	public Variant append(Variant... v0) throws Exception
	{
		if (this == VARIANT_NULL)
			throw new Exception(a.a(""));
		if (isStatic())
			throw new Exception(a.a(""));
		if (type != WFRRuleType.STRING && type != WFRRuleType.NULL)
			throw new Exception(a.a(""));
		for (Variant i : v0)
		{
			if (type == WFRRuleType.NULL || vstr == STRING_CLEAN)
				setValue(i.getStringBuilder());
			else
				vstr.append(i.getStringBuilder());
		}
		return this;
	}

	/**
	 * Sostituisce tutte le occorrenze del testo indicato con quello nuovo
	 * fornito.<br>
	 * 
	 * @param f0
	 *            Testo da cercare.
	 * @param v0
	 *            Testo da sostituire.
	 * @return Ritorna l'oggetto corrente con il testo sostituito.<br>
	 * @throws Exception
	 */
	public Variant replaceAll(String f0, String v0) throws Exception
	{
		if (this == VARIANT_NULL)
			throw new Exception(a.a(""));
		if (isStatic())
			throw new Exception(a.a(""));

		StringBuilder sb = getStringBuilder();
		int from = 0;
		int start;
		while (f0.length() > 0 && (start = sb.indexOf(f0, from)) != -1)
		{
			int stop = start + f0.length();
			from = start + v0.length();
			if (start >= 0 && stop <= sb.length())
				sb.replace(start, stop, v0);
		}
		if (type != WFRRuleType.STRING)
			setValue(sb);
		return this;
	}

	/**
	 * Sostituisce la prima occorrenza del testo indicato con quello nuovo
	 * fornito.<br>
	 * 
	 * @param f0
	 *            Testo da cercare.
	 * @param v0
	 *            Testo da sostituire.
	 * @return Ritorna l'oggetto corrente con il testo sostituito.<br>
	 * @throws Exception
	 */
	public Variant replaceFirst(String f0, String v0) throws Exception
	{
		if (this == VARIANT_NULL)
			throw new Exception(a.a(""));
		if (isStatic())
			throw new Exception(a.a(""));

		StringBuilder sb = getStringBuilder();
		int start = 0;
		int stop = 0;
		if ((start = sb.indexOf(f0)) != -1)
		{
			stop = start + f0.length();
			if (start >= 0 && stop <= sb.length())
				sb.replace(start, stop, v0);
		}
		if (type != WFRRuleType.STRING)
			setValue(sb);
		return this;
	}

	/**
	 * Riempie il nuovo oggetto con un valore nullo.<br>
	 * Tutti i dati dell'oggetto vengono settati ai valori standard.<br>
	 */
	private void setNull()
	{
		type = WFRRuleType.NULL;
		vdouble = DOUBLE_ZERO;
		vlong = LONG_ZERO;
		vstr = STRING_CLEAN;
		vdate = DATE_1980;
		vrset = null;
		vbool = BOOLEAN_FALSE;
		vobject = null;
	}

	/**
	 * Ritorna il valore booleano per l'oggetto Variant.<br>
	 * 
	 * @return Valore booleano dell'oggetto Variant.<br>
	 */
	public Boolean getBoolean() throws WFRRuleException
	{
		Boolean ret;

		switch (type)
		{
			case DOUBLE:
				ret = vdouble > 0;
			break;
			case RESULTSET:
				throw new WFRRuleException(ExceptionMessage.ERROR_BOOLEAN_CONVERSION, new ExceptionMessage[] { ExceptionMessage.LABEL_TABLE });
			case LONG:
				ret = vlong > 0;
			break;
			case STRING:
				String str = vstr.toString();
				boolean isTrue = str.equals("") || str.equalsIgnoreCase("") || str.equalsIgnoreCase(a.a("")) || str.equalsIgnoreCase(a.a("")) || str.equalsIgnoreCase(a.a("")) || str.equalsIgnoreCase("true");
				ret = Boolean.valueOf(isTrue ? a.a("") : a.a(""));
			break;
			case BOOLEAN:
				ret = vbool;
			break;
			case OBJECT:
				if (vobject instanceof Boolean)
					ret = (Boolean) vobject;
				else
					ret = false;
			break;
			default:
				ret = false;
		}

		return ret;
	}

	/**
	 * Ritorna il valore del tipo del dato contenuto.<br>
	 * 
	 * @return Codice del tipo di dato contenuto.<br>
	 */
	public WFRRuleType getType()
	{
		return type;
	}

	/**
	 * Inizializza il contenuto con il valore del tipo long.<br>
	 * 
	 * @param l0
	 *            Valore da assegnare al campo dati long.<br>
	 */
	public void setLong(Long l0)
	{
		VariantPool.remove(vlong);
		setValue(l0);
	}

	/**
	 * Inizializza il contenuto con il valore del tipo resultset.
	 * 
	 * @param rset
	 *            Resultset da inizializzare.<br>
	 */
	public void setResultSet(ResultSet rset)
	{
		setValue(rset);
	}

	/**
	 * Converte il tipo Variant corrente in array.<br>
	 * 
	 * @param c0
	 *            Classe di destinazione dell'array.<br>
	 * @return Ritorna l'oggetto in array.<br>
	 */
	public Object toArray(Class<?> c0, boolean wrapNulls) throws Exception
	{
		if (c0.isArray())
			c0 = c0.getComponentType();
		Object ret, val = getObject();
		if (val == null)
			return Array.newInstance(c0, 0);
		if (val.getClass().isArray())
			return val;
		if (val instanceof List<?>)
		{
			List<?> l0 = (List<?>) val;
			ret = Array.newInstance(c0, l0.size());
			for (int i = 0; i < l0.size(); i++)
			{
				if (wrapNulls)
					Array.set(ret, i, VariantPool.get(l0.get(i)));
				else if (l0.get(i) instanceof Variant)
					Array.set(ret, i, ((Variant) l0.get(i)).toObject(c0));
				else
					Array.set(ret, i, l0.get(i));
			}
			return ret;
		}
		ret = Array.newInstance(c0, 1);
		Array.set(ret, 0, wrapNulls ? val : toObject(c0));
		return ret;
	}

	/**
	 * Converte il tipo Variant corrente in array.<br>
	 * 
	 * @param c0
	 *            Classe di destinazione dell'array.<br>
	 * @return Ritorna l'oggetto in array.<br>
	 */
	public Object toArray(Class<?> c0) throws Exception
	{
		return toArray(c0, true);
	}

	/**
	 * Inizializza il contenuto con il valore stringa.<br>
	 * 
	 * @param s0
	 *            Stringa da assegnare al contenuto del campo dati.<br>
	 */
	public void setString(String s0)
	{
		VariantPool.remove(this.vstr.toString());
		if (s0 == null)
			setNull();
		else
		{
			vstr = new StringBuilder(s0);
			type = WFRRuleType.STRING;
		}
	}

	/**
	 * Inizializza il contenuto con l'oggetto indicato.<br>
	 * 
	 * @param o0
	 *            Oggetto da assegnare al contenuto del campo dati.<br>
	 */
	public void setObject(Object o0)
	{
		if (o0 == null)
			setNull();
		else
		{
			vobject = checkObjectType(o0);
			type = WFRRuleType.OBJECT;
		}
	}

	/**
	 * Imposta il tipo del dato contenuto.<br>
	 * 
	 * @param t0
	 *            Tipo da assegnare.<br>
	 */
	public void setType(WFRRuleType t0)
	{
		type = t0;
	}

	/**
	 * Inizializza il contenuto con un dato numerico di tipo double.<br>
	 * 
	 * @param d0
	 *            Valore numerico da assegnare al contenuto del campo dati.<br>
	 */
	public void setDouble(Double d0)
	{
		VariantPool.remove(this.vdouble);
		setValue(d0);
	}

	/**
	 * Inizializza il contenuto con un dato del tipo Date.<br>
	 * 
	 * @param dt
	 *            Valore date da assegnare al contenuto del campo dati.<br>
	 */
	public void setDate(java.util.Date dt)
	{
		VariantPool.remove(this.vdate);
		setValue(dt);
	}

	/**
	 * Controlla se il dato contenuto &egrave; nullo.<br>
	 * 
	 * @return Ritorna true se il dato &egrave; nullo.<br> In
	 *         caso contrario ritorna false.<br>
	 */
	public Boolean isNull()
	{
		return type == WFRRuleType.NULL;
	}

	/**
	 * Controlla se il dato contenuto &egrave; numerico.<br>
	 * 
	 * @return Ritorna true se il dato &egrave; un tipo numerico.<br> In
	 *         caso contrario ritorna false.<br>
	 */
	public Boolean isNumeric()
	{
		return (type == WFRRuleType.DOUBLE
				|| type == WFRRuleType.LONG
				|| type == WFRRuleType.OBJECT && vobject instanceof Number);
	}

	/**
	 * Ritorna il valore numerico.
	 * 
	 * @throws WFRRuleException
	 */
	public Double getDouble() throws WFRRuleException
	{
		Double ret;

		switch (type)
		{
			case DOUBLE:
				ret = vdouble;
			break;
			case LONG:
				ret = vlong.doubleValue();
			break;
			case DATE:
				ret = Long.valueOf(vdate.getTime()).doubleValue();
			break;
			case RESULTSET:
				throw new WFRRuleException(ExceptionMessage.ERROR_DOUBLE_CONVERSION, new ExceptionMessage[] { ExceptionMessage.LABEL_TABLE });
			case STRING:
				Number nbr = Functions.toNumber(vstr.toString());
				if (nbr == null)
					throw new WFRRuleException(ExceptionMessage.ERROR_DOUBLE_CONVERSION, vstr);
				ret = nbr.doubleValue();
			break;
			case BOOLEAN:
				ret = vbool ? 1.0D : 0.0D;
			break;
			case OBJECT:
				if (vobject instanceof Number)
					ret = ((Number) vobject).doubleValue();
				else
					ret = 0D;
			break;
			default:
				ret = 0D;
		}
		return ret;
	}

	/**
	 * Ritorna il valore data dell'oggetto.<br>
	 * 
	 * @return Ritorna il valore dell'oggetto come data.<br>
	 * @throws WFRRuleException
	 */
	public java.util.Date getDate() throws WFRRuleException
	{
		java.util.Date ret;

		switch (type)
		{
			case DOUBLE:
				ret = new java.util.Date(Math.round(vdouble));
			break;
			case LONG:
				ret = new java.util.Date(vlong);
			break;
			case DATE:
				ret = vdate;
			break;
			case RESULTSET:
				throw new WFRRuleException(ExceptionMessage.ERROR_DOUBLE_CONVERSION, new ExceptionMessage[] { ExceptionMessage.LABEL_TABLE });
			case STRING:
				ret = Functions.toDate(vstr.toString(), Resources.getThreadResources());
			break;
			case NULL:
				throw new WFRRuleException(ExceptionMessage.ERROR_NULL_CONVERSION_NOT_ALLOWED);
			case OBJECT:
				if (vobject instanceof java.util.Date)
					ret = (java.util.Date) vobject;
				else
					ret = Functions.toDate(vobject.toString(), Resources.getThreadResources());
				if (ret == null)
					throw new WFRRuleException(ExceptionMessage.ERROR_VALUE_MUST_BE_DATE, vobject.toString());
			break;
			default:
				throw new WFRRuleException(ExceptionMessage.ERROR_NULL_CONVERSION_NOT_ALLOWED);
		}

		return ret;
	}

	/**
	 * Ritorna il valore dell'oggetto come oggetto Java.<br>
	 * 
	 * @return Ritorna il valore dell'oggetto.<br>
	 */
	public Object toObject() throws ClassCastException, WFRRuleException
	{
		Object ret;

		switch (type)
		{
			case LONG:
				ret = getLong();
			break;
			case DOUBLE:
				ret = getDouble();
			break;
			case RESULTSET:
				ret = getResultSet();
			break;
			case DATE:
				ret = getDate();
			break;
			case STRING:
				ret = getString();
			break;
			case BOOLEAN:
				ret = getBoolean();
			break;
			case OBJECT:
				ret = vobject;
			break;
			default:
				ret = null;
		}
		return ret;
	}

	/**
	 * Ritorna l'oggetto in formato stringa.<br>
	 * 
	 * @return Ritorna il valore dell'oggetto in formato stringa.<br>
	 */
	public String getString()
	{
		String ret;

		switch (type)
		{
			case DATE:
				if (vdate != null)
				{
					Calendar gc = Calendar.getInstance();
					gc.setTime(vdate);
					Resources r = Resources.getThreadResources();
					SimpleDateFormat sdf = new SimpleDateFormat(r.getDateTimePattern());
					ret = sdf.format(gc.getTime());
				}else
					ret = "";
			break;
			case LONG:
				ret = String.valueOf(vlong);
			break;
			case DOUBLE:
				NumberFormat nf = NumberFormat.getNumberInstance(Resources.getThreadResources().getLocale());
				nf.setGroupingUsed(false);
				nf.setMaximumFractionDigits(Integer.MAX_VALUE);
				ret = nf.format(vdouble);
			break;
			case STRING:
				ret = vstr.toString();
			break;
			case BOOLEAN:
				ret = vbool ? "true" : a.a("");
			break;
			case OBJECT:
				if (vobject instanceof Blob)
				{
					Blob bl = Blob.class.cast(vobject);
					try
					{
						return new String(bl.getBytes(1L, (int) bl.length()));
					} catch (SQLException e)
					{
						logger.error(e);
					}
				}else if (vobject instanceof Clob)
				{
					Clob cl = Clob.class.cast(vobject);
					try
					{
						return cl.getSubString(1L, (int) cl.length());
					} catch (SQLException e)
					{
						logger.error(e);
					}
				}
				ret = vobject.toString();
			break;
			case RESULTSET:
				ret = a.a("");
			break;
			default:
				ret = "";
		}
		return ret;
	}

	/**
	 * Ritorna il valore come StringBuilder.<br>
	 * Per il tipo stringa ritorna il buffer contenuto.<br>
	 */
	public StringBuilder getStringBuilder()
	{
		if (type == WFRRuleType.STRING)
			return vstr;
		return new StringBuilder(getString());
	}

	public String getTrimString()
	{
		return getString().trim();
	}

	/**
	 * Ritorna il valore ResultSet.<br>
	 * 
	 * @return Ritorna il valore ResultSet.<br>
	 * @throws WFRRuleException
	 */
	public ResultSet getResultSet() throws WFRRuleException
	{
		if (type != WFRRuleType.RESULTSET)
			throw new WFRRuleException(ExceptionMessage.ERROR_DEFINE_VALUE_TABLE_OBJECT);
		return vrset;
	}

	/**
	 * Imposta il valore booleano per l'oggetto Variant.<br>
	 * 
	 * @param b0
	 *            Valore booleano da applicare.<br>
	 */
	private void setValue(Boolean b0)
	{
		if (b0 == null)
			setNull();
		else
		{
			vbool = b0;
			type = WFRRuleType.BOOLEAN;
		}
	}

	/**
	 * Imposta il valore stringa per l'oggetto Variant.<br>
	 * 
	 * @param s0
	 *            Valore di tipo stringa da applicare.<br>
	 */
	private void setValue(String s0)
	{
		if (s0 == null)
			setNull();
		else
		{
			if (s0.length() == 0)
				vstr = STRING_CLEAN;
			else
				vstr = new StringBuilder(s0);

			type = WFRRuleType.STRING;
		}
	}

	/**
	 * Imposta il valore numerico per l'oggetto Variant.<br>
	 * 
	 * @param d0
	 *            Valore di tipo numerico da applicare.<br>
	 */
	private void setValue(Double d0)
	{
		if (d0 == null)
			setNull();
		else
		{
			vdouble = d0;
			type = WFRRuleType.DOUBLE;
		}
	}

	/**
	 * Imposta il valore data per l'oggetto Variant.<br>
	 * 
	 * @param dt
	 *            Valore di tipo data da applicare.<br>
	 */
	private void setValue(java.util.Date dt)
	{
		if (dt == null)
			setNull();
		else
		{
			vdate = dt;
			type = WFRRuleType.DATE;
		}
	}

	/**
	 * Imposta il valore data per l'oggetto Variant.<br>
	 * 
	 * @param cal
	 *            Valore di tipo Calendar da applicare.<br>
	 */
	private void setValue(Calendar cal)
	{
		if (cal == null)
			setNull();
		else
		{
			vdate = cal.getTime();
			type = WFRRuleType.DATE;
		}
	}

	/**
	 * Imposta il valore resultset.<br>
	 * 
	 * @param rset_0
	 *            Resultset da applicare.<br>
	 */
	private void setValue(ResultSet rset_0)
	{
		if (rset_0 == null)
			setNull();
		else
		{
			vrset = rset_0;
			type = WFRRuleType.RESULTSET;
		}
	}

	/**
	 * Imposta il valore long per l'oggetto Variant.<br>
	 * 
	 * @param l0
	 *            Valore di tipo long da applicare.<br>
	 */
	private void setValue(Long l0)
	{
		if (l0 == null)
			setNull();
		else
		{
			vlong = l0;
			type = WFRRuleType.LONG;
		}
	}

	/**
	 * Imposta il valore basandosi sull'oggetto passato come parametro.
	 * 
	 * @param obj
	 *            Valore da applicare all'interno dell'oggetto Variant.
	 */
	private void setValue(Object obj)
	{
		if (obj instanceof Data)
			obj = ((Data) obj).getValue();
		if (obj == null)
			setNull();
		else if (obj instanceof String)
		{
			if (!checkJSObject(obj))
				setValue((String) obj);
		}else if (obj instanceof Double)
			setValue((Double) obj);
		else if (obj instanceof Long)
			setValue((Long) obj);
		else if (obj instanceof Float)
			setValue(((Float) obj).doubleValue());
		else if (obj instanceof java.util.Date)
			setValue((java.util.Date) obj);
		else if (obj instanceof ResultSet)
			setValue((ResultSet) obj);
		else if (obj instanceof Boolean)
			setValue((Boolean) obj);
		else if (obj instanceof StringBuilder)
		{
			if (!checkJSObject(obj))
				setValue((StringBuilder) obj);
		}else if (obj instanceof StringBuffer)
		{
			if (!checkJSObject(obj))
				setValue((StringBuffer) obj);
		}else
		{
			vobject = checkObjectType(obj);
			type = WFRRuleType.OBJECT;
		}
	}

	private void manageDate(String sdate)
	{
		Date date = null;
		if (sdate.matches(a.a("")))
		{
			sdate = sdate.substring(9, sdate.length() - 1);
			date = new Timestamp(Long.parseLong(sdate));
		}else if (Functions.isTime(sdate))
			date = Functions.getTimeAsDate(sdate);
		else
		{
			date = Functions.toDate(sdate, Resources.getThreadResources());
		}

		setValue(date);
	}

	private boolean checkJSObject(Object value)
	{
		String text = value.toString();

		if (text.startsWith(a.a("")) && text.endsWith(a.a("")))
		{
			text = text.substring(13, text.length() - 1);
			JsonElement je = new JsonParser().parse(text);
			setValue(je);
			return true;

		}else if (text.startsWith(a.a("")) && text.endsWith(a.a("")))
		{
			text = text.substring(14, text.length() - 1);
			JsonElement je = new JsonParser().parse(text);
			setValue(je);
			return true;
		}
		return false;
	}

	private void setValue(StringBuilder sb)
	{
		if (sb == null)
			setNull();
		else
			setValue(sb.toString());
	}

	private void setValue(StringBuffer sb)
	{
		if (sb == null)
			setNull();
		else
			setValue(new StringBuilder(sb));
	}

	/**
	 * Imposta il valore basandosi sul testo json indicato.<br>
	 */
	private void setValue(JsonElement json)
	{
		if (json == null)
		{
			setNull();
		}else if (json.isJsonNull())
		{
			setNull();
		}else if (json.isJsonArray())
		{
			JsonArray array = json.getAsJsonArray();
			List<Object> list = new ArrayList<Object>(array.size())
			{
				private static final long serialVersionUID = -5842769661952492603L;

				public String toString()
				{
					String ret = super.toString();
					ret = ret.substring(1, ret.length() - 1);
					return ret;
				}
			};

			for (int i = 0; i < array.size(); i++)
			{
				try
				{
					Variant var = new Variant(array.get(i));
					Object obj = var.getObject();
					list.add(obj);
				} catch (WFRRuleException e)
				{
					logger.error(e);
				}

			}
			setValue(list);
		}else if (json.isJsonPrimitive())
		{
			JsonPrimitive primitive = json.getAsJsonPrimitive();
			if (primitive.isBoolean())
				setValue(primitive.getAsBoolean());
			else if (primitive.isNumber())
			{
				if (primitive.getAsDouble() == primitive.getAsInt())
					setValue(primitive.getAsLong());
				else
					setValue(primitive.getAsDouble());
			}else
			{
				String sdate = primitive.getAsString();
				if (sdate.matches(a.a("")))
				{
					manageDate(sdate);
				}else
				{
					setValue(sdate);
				}
			}
		}else
		{
			JsonObject jobject = json.getAsJsonObject();
			Map<Object, Object> map = new TreeMap<Object, Object>();

			for (Map.Entry<String, JsonElement> e1 : jobject.entrySet())
			{
				try
				{
					Object key = e1.getKey();
					Variant var = new Variant((String) key);
					key = var.getObject();
					var = new Variant(e1.getValue());

					map.put(key, var);
				} catch (WFRRuleException e)
				{
					logger.error(e);
				}

			}
			setValue(map);
		}
	}

	/**
	 * Imposta il valore basandosi sul Blob indicato.<br>
	 */
	private void setValue(Blob blob)
	{
		if (blob == null)
			setNull();
		else
		{
			try
			{
				vobject = blob.getBytes(1, (int) blob.length());
			} catch (SQLException e)
			{
				logger.error(e);
			}
			type = WFRRuleType.OBJECT;
		}
	}

	private void setValue(Clob clob)
	{
		if (clob == null)
			setNull();
		else
			try
			{
				if (clob instanceof CLOB)
				{
					Reader x = ((CLOB) clob).getCharacterStream();
					int ci = -1;
					CharArrayWriter iw = new CharArrayWriter();
					while ((ci = x.read()) != -1)
						iw.write(ci);
					vstr = new StringBuilder(new String(iw.toCharArray()));
					type = WFRRuleType.STRING;
				}else
				{
					vstr = new StringBuilder(clob.getSubString(1, (int) clob.length()));
					type = WFRRuleType.STRING;
				}
			} catch (SQLException e)
			{
				logger.error(e);
			} catch (IOException e)
			{
				logger.error(e);
			}
	}

	public int getStringSize()
	{
		if (type == WFRRuleType.STRING)
		{
			if (vstr != null)
				return vstr.length();
			return 0;
		}else
			return toString().length();
	}

	public StringBuilder appendTo(StringBuilder sb)
	{
		if (type == WFRRuleType.STRING)
		{
			if (vstr != null)
				return sb.append(vstr);
			return sb;
		}else
			return sb.append(toString());
	}

	public Variant(Object obj)
	{
		if (obj instanceof Data)
			obj = ((Data) obj).getValue();
		if (obj == null)
			setNull();
		else if (obj instanceof String || obj instanceof Character)
			setValue(obj.toString());
		else if (obj instanceof StringBuilder)
			setValue((StringBuilder) obj);
		else if (obj instanceof StringBuffer)
			setValue((StringBuffer) obj);
		else if (obj instanceof Double)
			setValue((Double) obj);
		else if (obj instanceof Float)
			setValue((Float) obj);
		else if (obj instanceof BigDecimal)
		{
			if (((BigDecimal) obj).scale() == 0)
				setValue(Long.valueOf(((BigDecimal) obj).longValue()));
			else
				setValue(Double.valueOf(((BigDecimal) obj).doubleValue()));
		}else if (obj instanceof Long)
			setValue((Long) obj);
		else if (obj instanceof BigInteger)
			setValue(Long.valueOf(((BigInteger) obj).longValue()));
		else if (obj instanceof Integer)
			setValue(Long.valueOf(((Integer) obj).longValue()));
		else if (obj instanceof java.util.Date || obj instanceof java.sql.Date)
			setValue((java.util.Date) obj);
		else if (obj instanceof Calendar)
			setValue((Calendar) obj);
		else if (obj instanceof Timestamp)
			setValue(new java.util.Date(((Timestamp) obj).getTime()));
		else if (obj instanceof Boolean)
			setValue((Boolean) obj);
		else if (obj instanceof ResultSet)
			setValue((ResultSet) obj);
		else if (obj instanceof Blob)
			setValue((Blob) obj);
		else if (obj instanceof Clob)
			setValue((Clob) obj);
		else if (obj instanceof JsonElement)
			setValue((JsonElement) obj);
		else
		{
			vobject = checkObjectType(obj);
			type = WFRRuleType.OBJECT;
		}
	}

	public String toString()
	{
		return getString();
	}

	public class VariantReducedInfo
	{
		boolean reduced;
		String value;
	}

	public VariantReducedInfo getReducedString(Variant val, int maxChar)
	{
		VariantReducedInfo ret = new VariantReducedInfo();
		ret.value = "";
		if (!val.isNull())
		{
			switch (val.type)
			{
				case DOUBLE:
				case LONG:
				case DATE:
				case STRING:
				case BOOLEAN:
					ret.value = val.getString();
				break;
				case RESULTSET:
					ret.value = "[Table]";
					ret.reduced = true;
				break;
				case OBJECT:
					if (val.vobject instanceof byte[] || val.vobject instanceof Blob)
					{
						ret.value = "[Binary]";
						ret.reduced = true;
					}else if (val.vobject instanceof Iterable<?> || val.vobject.getClass().isArray())
					{
						ret.value = "[Collection]";
						ret.reduced = true;
					}else if (val.vobject instanceof Map<?, ?>)
					{
						ret.value = "[Map]";
						ret.reduced = true;
					}else if (val.vobject instanceof Clob)
					{
						ret.value = val.getString();
					}else
					{
						ret.value = a.a("") + val.vobject.getClass().getSimpleName() + "";
						ret.reduced = true;
					}

				break;
				default:
				break;
			}
		}
		if (!ret.reduced && maxChar > -1)
			if (ret.value.length() > maxChar)
			{
				ret.reduced = true;
				ret.value = ret.value.substring(0, maxChar) + a.a("");
			}

		return ret;
	}

	public VariantReducedInfo getReducedString(Variant val)
	{
		return getReducedString(val, VALUE_MAX_CHARS);
	}

	public VariantReducedInfo getReducedString()
	{
		return getReducedString(this, VALUE_MAX_CHARS);
	}

	public VariantReducedInfo getReducedString(int maxChar)
	{
		return getReducedString(this, maxChar);
	}

	public Object getObject() throws WFRRuleException
	{
		return toObject();
	}

	/**
	 * Array to js format
	 * 
	 * @param val
	 * @return String
	 */
	public String iterableToJs(Iterable<?> val)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("");
		boolean isFirst = true;
		if (val != null)
		{
			for (Object obj : val)
			{
				if (isFirst)
					isFirst = false;
				else
					sb.append(a.a(""));

				if (obj instanceof Variant)
					sb.append(((Variant) obj).toJS());
				else
					sb.append(new Variant(obj).toJS());
			}
		}
		sb.append("");
		return sb.toString();
	}

	/**
	 * Array to js format
	 * 
	 * @param array
	 * @return String
	 */
	public String iterableToJs(Object[] array)
	{
		if (array == null)
			return a.a("");
		return iterableToJs(Arrays.asList(array));
	}

	public String mapToJs(Map<?, ?> map_0)
	{
		StringBuilder sb = new StringBuilder();
		if (map_0 != null && map_0.size() != 0)
		{
			sb.append(a.a(""));
			Iterator<?> iterKey = map_0.keySet().iterator();
			while (iterKey.hasNext())
			{
				Object obj = iterKey.next();
				sb.append(a.a(""));
				if (obj instanceof Variant)
					sb.append(((Variant) obj).toJS());
				else
					sb.append(new Variant(obj).toJS());
				sb.append(a.a(""));
				obj = map_0.get(obj);
				if (obj instanceof Variant)
					sb.append(((Variant) obj).toJS());
				else
					sb.append(new Variant(obj).toJS());
				sb.append(a.a(""));
			}
			return sb.toString();
		}
		return a.a("");
	}

	public String toJS()
	{
		StringBuilder sb = new StringBuilder();
		Calendar cal = null;

		switch (this.getType())
		{
			case STRING:
				sb.append(a.a("")).append(Functions.stringToJs(getString())).append(a.a(""));
			break;

			case DOUBLE:
				sb.append(vdouble.doubleValue());
			break;

			case LONG:
				sb.append(vlong.longValue());
			break;

			case DATE:
				if (vdate != null)
				{
					cal = Calendar.getInstance();
					cal.setTime(vdate);
					sb.append(a.a(""));
					sb.append(cal.get(Calendar.YEAR)).append(a.a("")); // year
					sb.append(cal.get(Calendar.MONTH)).append(a.a("")); // month
					sb.append(cal.get(Calendar.DAY_OF_MONTH)).append(a.a("")); // day
					sb.append(cal.get(Calendar.HOUR_OF_DAY)).append(a.a("")); // hour
					sb.append(cal.get(Calendar.MINUTE)).append(a.a("")); // minutes
					sb.append(cal.get(Calendar.SECOND)).append(a.a("")); // seconds
				}else
					sb.append(a.a(""));
			break;
			case BOOLEAN:
				sb.append(vbool);
			break;

			case RESULTSET:
				Map<Object, Variant> map = new HashMap<Object, Variant>();
				try
				{
					for (int i = 1; i <= this.vrset.getMetaData().getColumnCount(); i++)
						map.put(this.vrset.getMetaData().getColumnName(i), new Variant(this.vrset.getObject(i)));
				} catch (SQLException e)
				{
					logger.error(e);
				}
				sb.append(mapToJs(map));
			break;

			case OBJECT:
				boolean cont = true;
				if (cont)
					if (vobject instanceof Time)
					{
						cont = false;
						Time time = (Time) vobject;
						if (time != null)
						{
							cal = Calendar.getInstance();
							cal.setTimeInMillis(time.getTime());
							sb.append(a.a(""));
							sb.append(cal.get(Calendar.HOUR_OF_DAY)).append(a.a("")); // hour
							sb.append(cal.get(Calendar.MINUTE)).append(a.a("")); // minutes
							sb.append(cal.get(Calendar.SECOND)).append(a.a("")); // seconds
							sb.append(cal.get(Calendar.MILLISECOND)).append(a.a("")); // millisec
						}else
							sb.append(a.a(""));
					}
				if (cont)
					if (vobject instanceof java.util.List<?>)
					{
						cont = false;
						sb.append(iterableToJs((List<?>) vobject));
					}
				if (cont)
					if (vobject instanceof Object[])
					{
						cont = false;
						sb.append(iterableToJs((Object[]) vobject));
					}
				if (cont)
					if (vobject instanceof java.util.Map<?, ?>)
					{
						cont = false;
						sb.append(mapToJs((java.util.Map) vobject));
					}
				if (cont)
				{
					sb.append(a.a(""));
					if (vobject != null)
						sb.append(Functions.stringToJs(vobject.toString()));
					sb.append(a.a(""));
				}
			break;
			default:
				sb.append(a.a(""));
		}
		return sb.toString();
	}

	public static boolean hasFactory(String className) 
	{
		try
		{
			getFactoryParser(className);
		} catch (Exception e)
		{
			return false;
		}
		return true;
	}

	public static Method getFactoryParser(String className) throws NoSuchMethodException, ClassNotFoundException
	{
		return getFactory(className).getMethod(a.a(""), XMLStreamReader.class);
	}

	public static Class<?> getFactory(String className) throws ClassNotFoundException
	{
		return WebrunClassLoader.forName(className + a.a(""));
	}

	public String getXMLString()
	{
		return getXMLString(1);
	}

	private String mapToXMLString(Map<?, ?> obj, String objectName, int level)
	{

		StringBuilder buffer = new StringBuilder();
		buffer.append(DEBUG_XML_HEADER);
		buffer.append(a.a("")).append(objectName).append(a.a(""));

		if (obj != null)
		{
			int index = 1;
			Iterator<?> iterator = obj.keySet().iterator();
			while (iterator.hasNext())
			{
				Object key = iterator.next();
				if (key != null && key instanceof String && key.equals(a.a("")))
					continue;
				Object value = obj.get(key);
				buffer.append(a.a(""));

				buffer.append(a.a(""));
				buffer.append(Functions.stringToXMLString(getReducedString(VariantPool.get(key)).value));
				buffer.append(a.a(""));

				if (key instanceof Variant)
					buffer.append(Functions.stringToXMLString(((Variant) key).getXMLString(level + 1)));
				else
					buffer.append(Functions.stringToXMLString(VariantPool.get(key).getXMLString(level + 1)));
				buffer.append(a.a(""));

				buffer.append(a.a(""));
				buffer.append(Functions.stringToXMLString(getReducedString(VariantPool.get(value)).value));
				buffer.append(a.a(""));

				if (value instanceof Variant)
					buffer.append(Functions.stringToXMLString(((Variant) value).getXMLString(level + 1)));
				else
					buffer.append(Functions.stringToXMLString(VariantPool.get(value).getXMLString(level + 1)));
				buffer.append(a.a(""));
				buffer.append(a.a(""));

				index++;
			}
		}

		buffer.append(a.a(""));
		return buffer.toString();
	}

	private String arrayToXMLString(Object[] array, int level)
	{
		if (array == null)
			return null;
		return arrayToXMLString(Arrays.asList(array), level);
	}

	private String arrayToXMLString(Iterable<?> array, int level)
	{
		StringBuilder buffer = new StringBuilder();
		buffer.append(DEBUG_XML_HEADER);
		buffer.append(a.a(""));
		if (array != null)
		{
			int index = 1;
			for (Iterator<?> iterator = array.iterator(); iterator.hasNext();)
			{
				Object element = iterator.next();
				buffer.append(a.a(""));
				buffer.append(Functions.stringToXMLString(getReducedString(VariantPool.get(element)).value));
				buffer.append(a.a(""));

				if (element instanceof Variant)
					buffer.append(Functions.stringToXMLString(((Variant) element).getXMLString(level + 1)));
				else
					buffer.append(Functions.stringToXMLString(VariantPool.get(element).getXMLString(level + 1)));
				buffer.append(a.a(""));

				index++;
			}

		}
		buffer.append(a.a(""));
		return buffer.toString();
	}

	private String getXMLString(int level)
	{

		String value = "";
		String valueFormat = a.a("");
		String variableType = getType().getFlowName();
		String className = "";
		if (!isNull())
		{
			switch (type)
			{
				case DOUBLE:
				case LONG:
				case DATE:
				case STRING:
				case BOOLEAN:
					value = getString();
				break;
				case RESULTSET:
					String xml = getXMLResultSetCurrentRow();
					if (xml != null)
					{
						value = xml;
						valueFormat = a.a("");
						className = a.a("");
					}else
						value = "[Table]";
				break;
				case OBJECT:
					className = vobject.getClass().getSimpleName();
					if (level <= MAX_OBJECT_XML_LEVEL)
					{
						if (vobject instanceof byte[])
						{
							value = Functions.encodeStringToBase64((byte[]) vobject);
							className = a.a("");
							valueFormat = a.a("");
						}else if (vobject.getClass().isArray())
						{
							value = arrayToXMLString((Object[]) vobject, level);
							className = a.a("");
							valueFormat = a.a("");
						}else if (vobject instanceof Iterable)
						{
							value = arrayToXMLString((Iterable<?>) vobject, level);
							className = a.a("");
							valueFormat = a.a("");
						}else if (vobject instanceof Map<?, ?>)
						{
							Map<?, ?> obj = (Map<?, ?>) vobject;
							value = mapToXMLString(obj, vobject.getClass().getSimpleName(), level);
							className = a.a("");
							valueFormat = a.a("");
						}else if (vobject instanceof Blob)
						{
							Blob blob = (Blob) vobject;
							try
							{
								value = Functions.encodeStringToBase64(blob.getBytes(1, (int) blob.length()));
							} catch (SQLException e)
							{
								logger.error(e);
							}
							className = a.a("");
							valueFormat = a.a("");
						}else if (vobject instanceof Clob)
						{
							Clob object = (Clob) vobject;
							try
							{
								value = object.getSubString(1, (int) object.length());
							} catch (SQLException e)
							{
								logger.error(e);
							}
							className = "";
						}else
						{
							value = mapToXMLString(Functions.objectToMap(vobject), vobject.getClass().getSimpleName(), level);
							className = a.a("");
							valueFormat = a.a("");
						}
					}else
						value = getString();
				break;
				default:
				break;
			}
		}
		return Functions.formatMessage(DEBUG_XML_VARIABLE, isNull(), valueFormat, variableType, className, String.valueOf(hashCode()), Functions.stringToXMLString(value));
	}

	/**
	 * Costante statica per l'xml della variabile
	 */
	private static final String DEBUG_XML_VARIABLE = DEBUG_XML_HEADER
			+ a.a("");

	public String getXMLResultSetCurrentRow()
	{
		String ret = null;
		if (type == WFRRuleType.RESULTSET && vrset != null)
		{
			boolean hasValues = DBConnection.resultSetHasData(vrset);
			StringBuilder attr = new StringBuilder();
			StringBuilder fields = new StringBuilder();
			StringBuilder result = new StringBuilder();
			result.append(a.a(""));
			try
			{
				ResultSetMetaData mdata = vrset.getMetaData();

				String tableName = Functions.stringToXMLString(mdata.getTableName(1));
				if (tableName == null || tableName.trim().length() == 0)
					tableName = a.a("");

				String tableDescr = null;
				tableDescr = Functions.stringToXMLString(mdata.getCatalogName(1));
				if (tableDescr == null || tableDescr.trim().length() == 0)
					tableDescr = a.a("");

				String entity = Functions.formatMessage(DEBUG_XML_ENTITY, tableName, tableDescr);
				attr.append(a.a(""));
				attr.append(entity);

				fields.append(a.a(""));
				if (hasValues)
					fields.append(a.a(""));

				for (int x = 1; x <= mdata.getColumnCount(); x++)
				{
					String columnName = Functions.stringToXMLString(mdata.getColumnName(x));
					String columnLabel = Functions.stringToXMLString(mdata.getColumnLabel(x));
					String columnType = mdata.getColumnTypeName(x);
					int sqlType = mdata.getColumnType(x);
					int columnScale = mdata.getScale(x);
					int columnPrecision = 0;
					try
					{
						columnPrecision = mdata.getPrecision(x);

					} catch (Exception e)
					{
						logger.error(e);
					}

					String columnTypeAttribute = "";
					String columnPrecisionAttribute = "";
					String columnScaleAttribute = "";

					boolean isDate = Functions.isSQLDate(sqlType);
					boolean isTimestamp = Functions.isSQLTimestamp(sqlType);
					boolean isTime = Functions.isSQLTime(sqlType);

					if (columnType.equalsIgnoreCase(a.a("")) || sqlType == Types.CLOB)
					{
						columnTypeAttribute = a.a("");
						columnType = a.a("");
					}else if (Functions.isSQLInteger(sqlType, columnScale, columnPrecision))
					{
						columnTypeAttribute = a.a("");
						columnType = a.a("");
					}else if (Functions.isSQLDouble(sqlType, columnScale, columnPrecision))
					{
						columnTypeAttribute = a.a("");
						columnScaleAttribute = a.a("");
						columnType = "float";
					}else if (Functions.isSQLNumeric(sqlType, columnScale, columnPrecision))
					{
						columnPrecisionAttribute = a.a("") + columnPrecision + a.a("");
						columnScaleAttribute = a.a("") + columnScale + a.a("");
						columnType = "float";
					}else if (Functions.isSQLBoolean(sqlType))
					{
						columnType = a.a("");
					}else if (isDate)
					{
						columnType = a.a("");
					}else if (isTimestamp)
					{
						columnType = a.a("");
					}else if (isTime)
					{
						columnType = a.a("");
					}else if (sqlType == Types.LONGVARBINARY || sqlType == Types.VARBINARY || sqlType == Types.BLOB || sqlType == Types.BINARY)
					{
						columnType = a.a("");
					}else
					{
						columnType = a.a("");
						columnTypeAttribute = a.a("") + mdata.getColumnDisplaySize(x) + a.a("");
					}

					String attribute = Functions.formatMessage(DEBUG_XML_ATTRIBUTE, columnName, columnLabel, columnType, columnTypeAttribute, columnPrecisionAttribute, columnScaleAttribute);
					attr.append(attribute);

					if (hasValues)
					{
						Object obj = vrset.getObject(x);
						boolean nullValue = obj == null;
						String value = "";
						if (!nullValue)
						{
							if (obj instanceof byte[])
								value = Functions.encodeStringToBase64((byte[]) obj);
							else if (isDate)
							{
								SimpleDateFormat dformat = new SimpleDateFormat(a.a(""));
								value = dformat.format(vrset.getDate(x));
							}else if (isTimestamp)
							{
								SimpleDateFormat dformat = new SimpleDateFormat(a.a(""));
								value = dformat.format(vrset.getTimestamp(x));
							}else if (isTime)
							{
								SimpleDateFormat dformat = new SimpleDateFormat(a.a(""));
								value = dformat.format(vrset.getTime(x));
							}else
								value = Functions.stringToXMLString(obj.toString());
						}
						attribute = Functions.formatMessage(DEBUG_XML_FIELD, columnName, nullValue, value);
						fields.append(attribute);
					}

				}
				if (hasValues)
					fields.append(a.a(""));

				fields.append(a.a(""));
				attr.append(a.a(""));
				attr.append(a.a(""));
				result.append(attr);
				result.append(fields);
			} catch (SQLException e)
			{}
			result.append(a.a(""));
			ret = result.toString();
		}
		return ret;
	}

	public static Class<?> getJNAType(String nativeType) throws WFRException
	{
		if (nativeType.equals(NATIVE_TYPE_CHARARRAY) || nativeType.equals(NATIVE_TYPE_LPCSTR))
			return String.class;
		else if (nativeType.equals(NATIVE_TYPE_INT) || nativeType.equals(NATIVE_TYPE_DWORD))
			return Integer.class;
		else if (nativeType.equals(NATIVE_TYPE_BOOL))
			return Boolean.class;
		else if (nativeType.equals(NATIVE_TYPE_CHAR) || nativeType.equals(NATIVE_TYPE_BYTE) || nativeType.equals(NATIVE_TYPE_TCHAR))
			return Byte.class;
		else if (nativeType.equals(NATIVE_TYPE_SHORT) || nativeType.equals(NATIVE_TYPE_WORD))
			return Short.class;
		else if (nativeType.equals(NATIVE_TYPE_WCHAR))
			return Character.class;
		else if (nativeType.equals(NATIVE_TYPE_LONG))
			return NativeLong.class;
		else if (nativeType.equals(NATIVE_TYPE_LONG64))
			return Long.class;
		else if (nativeType.equals(NATIVE_TYPE_FLOAT))
			return Float.class;
		else if (nativeType.equals(NATIVE_TYPE_DOUBLE))
			return Double.class;
		else if (nativeType.equals(NATIVE_TYPE_POINTER) || nativeType.equals(NATIVE_TYPE_LPVOID) || nativeType.equals(NATIVE_TYPE_HANDLE))
			return Pointer.class;
		throw new WFRException(ExceptionMessage.ERROR_UNSUPPORTED_NATIVE_TYPE, nativeType);
	}

	public Object getJNAValue(String nativeType) throws Exception
	{
		if (nativeType.equals(NATIVE_TYPE_CHARARRAY) || nativeType.equals(NATIVE_TYPE_LPCSTR))
			return getString();
		else if (nativeType.equals(NATIVE_TYPE_INT) || nativeType.equals(NATIVE_TYPE_DWORD))
			return getDouble().intValue();
		else if (nativeType.equals(NATIVE_TYPE_BOOL))
			return getBoolean();
		else if (nativeType.equals(NATIVE_TYPE_CHAR) || nativeType.equals(NATIVE_TYPE_BYTE) || nativeType.equals(NATIVE_TYPE_TCHAR))
			return getDouble().byteValue();
		else if (nativeType.equals(NATIVE_TYPE_SHORT) || nativeType.equals(NATIVE_TYPE_WORD))
			return getDouble().shortValue();
		else if (nativeType.equals(NATIVE_TYPE_WCHAR))
			return getString().charAt(0);
		else if (nativeType.equals(NATIVE_TYPE_LONG))
			return new NativeLong(getLong());
		else if (nativeType.equals(NATIVE_TYPE_LONG64))
			return getLong();
		else if (nativeType.equals(NATIVE_TYPE_FLOAT))
			return getDouble().floatValue();
		else if (nativeType.equals(NATIVE_TYPE_DOUBLE))
			return getDouble().doubleValue();
		else if (nativeType.equals(NATIVE_TYPE_POINTER) || nativeType.equals(NATIVE_TYPE_LPVOID) || nativeType.equals(NATIVE_TYPE_HANDLE))
			return Pointer.createConstant(getLong());
		throw new WFRException(ExceptionMessage.ERROR_UNSUPPORTED_NATIVE_TYPE, nativeType);
	}

	private Object checkObjectType(Object value)
	{
		Object ret;
		if (value == null)
			ret = null;
		else if (value.getClass().isArray() && !(value instanceof byte[]))
			ret = convertToList(value);
		else
			ret = value;
		return ret;
	}

	private List<Object> convertToList(Object object)
	{
		List<Object> ret = new ArrayList<Object>(Array.getLength(object));
		for (int x = 0; x < Array.getLength(object); x++)
			ret.add(Array.get(object, x));
		return ret;
	}

	public void not() throws WFRRuleException
	{
		switch (type)
		{
			case DOUBLE:
				setValue(-getDouble());
			break;
			case LONG:
				setValue(-getLong());
			break;
			case STRING:
				setValue(-getDouble());
			break;
			case BOOLEAN:
				setValue(!getBoolean());
			break;
			default:
			break;
		}

	}

}
