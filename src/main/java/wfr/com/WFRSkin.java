/*
 * Loads the configured skins once and, for each user, builds an object holding that user's grid
 * column settings and advanced query definitions as in-memory XML documents read through
 * Functions.getDBFile. Grid operations find a grid's element by XPath, change its child entries
 * and write the whole grid document back with saveGridToFile. Advanced query edits go to a working
 * copy (advancedQueries), with the loaded map caching each code's current field element. Named
 * saved queries live in advancedQueriesOrg, which is the document saveToFile writes, and saving or
 * removing a query re-clones the working copy from it.
 */
package wfr.com;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.jdom.Content;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.xpath.XPath;

import unnamed.a;

import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.sys.WFRData;
import wfr.util.Config;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Settings;
import wfr.util.WFRConfig;

public class WFRSkin {
	private WFRSkinInfo sdefault = null;
	private static Logger logger = Logger.getLogger(WFRSkin.class);
	 
	/**
	 * Builds a new WFRUserInfo on every call, so the user's files are read again each time; an
	 * empty user name is first replaced by a fixed name, and a null user throws
	 * NullPointerException at length().
	 */
	public WFRUserInfo getUserInfo(WFRData data, String user){
		if (user.length() == 0) 
			user = a.a("");
		return new WFRUserInfo(data, user, this.skins, this.sdefault);
	 	}
	
	
	/**
	 * Keyed by skin directory name as listed in configuration, filled once by the constructor and
	 * handed to each WFRUserInfo.
	 */
	private HashMap<String, WFRSkinInfo> skins = new HashMap<String, WFRSkinInfo>();
	private WFRSystem sys;
	
	/**
	 * Non-static inner class that reads sys from the enclosing WFRSkin, so sys must be set before
	 * any instance is built; the outer constructor assigns it first.
	 */
	public class WFRUserInfo{
		private Document grid;
		private Document advancedQueries, advancedQueriesOrg;
		private static final String GRID_FILE = "";
		private static final String ADVANCED_QUERY_FILE = "";
		private static final String SKIN_FILE = "";
		private String user, folder;
	 	/**
	 	 * Maps a query code to the field element being edited for it; the elements belong to
	 	 * advancedQueries, so the map is cleared whenever that document is replaced by a new
	 	 * clone.
	 	 */
	 	private HashMap<String, Element> loaded = new HashMap<String, Element>();
		private WFRData data;
		private WFRSkinInfo skin;
		
		
		public WFRUserInfo(WFRData data, String user, HashMap<String, WFRSkinInfo> skins, WFRSkinInfo sdefault){
			this.data = data;
			this.user = user;			
			// Backslashes in the user name become underscores, so a name like "DOM\joe" is stored
			// under a folder ending in "DOM_joe".
			folder = WFRConfig.configDir() + a.a("") + sys.getFolderSettingsCode() + a.a("") + user.replace('\\', '_');
			DBConnection handler = data.connection();
			File file;
			// The same flag is passed to every lookup and save, so reads and writes for external
			// users and forms use the same storage choice.
			boolean forForm = Functions.isExternalUserOrForm (user);
			SAXBuilder builder;
			// With no stored file both documents start as bare roots; later lookups then find
			// nothing and getAdvancedFieldsElement creates the needed elements on demand.
			if ( (file = Functions.getDBFile(sys, handler, folder + a.a("")+ADVANCED_QUERY_FILE, forForm))==null || !file.exists()){				
				advancedQueries = new Document(new Element(a.a("")));
                advancedQueries.setProperty(a.a(""), true);
				advancedQueriesOrg = new Document(new Element(a.a("")));
                advancedQueries.setProperty(a.a(""), true);
			}else{
				try{
					builder = new SAXBuilder();
					// the settings files never carry a DOCTYPE, so external entities are refused
					builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
					advancedQueries = builder.build(new File(folder + a.a("")+ADVANCED_QUERY_FILE));
					// A deep clone, so edits made to the working document reach the saved document
					// only through saveAdvancedField.
					advancedQueriesOrg = (Document) advancedQueries.clone();
				}catch (Exception e){
					logger.error("", "", e);
				}
				
			}
			if ( (file = Functions.getDBFile(sys, handler, folder + a.a("")+GRID_FILE, forForm))==null || !file.exists()){
				grid = new Document(new Element(a.a("")));
                grid.setProperty(a.a(""), true);
			}else{
				try{
					builder = new SAXBuilder();
					builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
					grid = builder.build(file);
				}catch (Exception e){
					logger.error("", "", e);
				}
			
			}
			if ( (file = Functions.getDBFile(sys, handler, folder + a.a("")+SKIN_FILE, forForm))!=null && !file.exists()){
				skin = null;
			}
			// The user's skin ends up as the sdefault passed in, which the outer constructor sets
			// to the first configured skin.
			if (skin == null) skin = sdefault;
		}
		
		/**
		 * Sets a flag attribute on the i-th column entry of the named grid and saves the grid; i
		 * must be a valid child index or get() throws IndexOutOfBoundsException, and an unknown
		 * grid changes nothing.
		 */
		public void setGrid(String grid, int i, String val) throws Exception{
			Element current;
			if ( (current = getGridElement(grid))!=null){
				current = (Element) current.getChildren().get(i);
				if (val.equals(""))current.setAttribute(a.a(""), "");
				else current.setAttribute(a.a(""), "");
				saveGridToFile();
			}
		}
		
	    /**
	     * Writes advancedQueriesOrg rather than the working copy, so only named saved queries
	     * reach storage.
	     */
	    private void saveToFile() throws Exception {
	    	byte[] st = Functions.documentToString(advancedQueriesOrg).getBytes(Settings.CHARSET);
	    	Functions.saveDBFile(sys, data.connection(), folder + a.a("")+ADVANCED_QUERY_FILE, st, Functions.isExternalUserOrForm (user));
	    }
		/**
		 * Linear search for the first field whose grid field equals cod, returning -1 when absent;
		 * each entry must implement WFRGridShowInterface or the cast throws.
		 */
		private int indexOf(List<?>values, String cod){
			int retorno = -1;
			for (int i=0;i<values.size();i++){
				if (((WFRGridShowInterface)values.get(i)).getGridField().equals(cod)){
					retorno = i;
					break;
				}	
			}
			return retorno;
		}
		/**
		 * Scans a copy of the child list in the same order, so the returned index is also valid
		 * for parent.getChildren().
		 */
		private int contentIndexOf(Element parent, String val){
			ArrayList<?> list = new ArrayList<Element>(parent.getChildren());
			list.trimToSize();
			for (int i=0;i<list.size();i++){
				if (((Element)list.get(i)).getText()!=null && ((Element)list.get(i)).getText().equals(val))return i;
			}
			return -1;
		}
		private Element getGridElement(String grid){
			Element res = null;
			try{
				XPath x = XPath.newInstance(a.a("") + grid + a.a(""));
				// Returns null both when the expression fails and when nothing matches; callers
				// treat either case as the grid not being defined.
				res = (Element) x.selectSingleNode(this.grid);
			}catch (Exception e){
				logger.error("", "", e);
			}
			return res;
		}
		
		/**
		 * Finds the column by its text, the field name, and stores the size as a decimal string;
		 * an unknown grid or field leaves the stored file untouched.
		 */
		public void setGridSize(String grid, String name, int size) throws Exception{
			Element current;
			List<?> children;
			int i;
			if ( (current = getGridElement(grid))!=null){
				children = current.getChildren();			
				if ( (i=contentIndexOf(current, name)) != -1){
					((Element)children.get(i)).setAttribute(a.a(""), String.valueOf(size));
					saveGridToFile();
				}
			}
		}
		/**
		 * Moves an entry up by swapping both attributes and the text with its predecessor instead
		 * of moving elements; the clone keeps the entry's old values after they are overwritten.
		 * With children [A,B,C] and indice 2 the result is [A,C,B]; indice 0 does nothing.
		 */
		public void upGrid(String grid, int indice) throws Exception {
			Element current;
			if ( (current = getGridElement(grid))!=null){
				List<?> children;
				Element previous, actual, clon;
				if (indice > 0){
					children = current.getChildren();
					previous = ((Element)children.get(indice-1));
					actual = ((Element)children.get(indice));
					clon = (Element)((Element)children.get(indice)).clone();
					actual.setAttribute(a.a(""), previous.getAttributeValue(a.a("")));
					actual.setAttribute(a.a(""), previous.getAttributeValue(a.a("")));
					actual.setText(previous.getValue());
					previous.setAttribute(a.a(""), clon.getAttributeValue(a.a("")));
					previous.setAttribute(a.a(""), clon.getAttributeValue(a.a("")));
					previous.setText(clon.getValue());
					saveGridToFile();
				}
			}
		}
		private void saveGridToFile() throws Exception{
	    	byte[] st = Functions.documentToString(grid).getBytes(Settings.CHARSET);
	    	Functions.saveDBFile(sys, data.connection(), folder + a.a("")+GRID_FILE, st,Functions.isExternalUserOrForm (user));
		}
		
		/**
		 * Merges stored column order with the current field list: a missing grid gets all fields
		 * in the given order, an existing one gets new fields appended, so stored [B,A] with
		 * fields [A,B,C] returns clones B, A, C with stored flags and widths applied.
		 */
		public List getGridFields(String grid, List<?> fields){
			Element current;
			if ( (current = getGridElement(grid))==null){
				Element nuevo = new Element(a.a(""));
				nuevo.setAttribute(a.a(""), grid);
				this.grid.getRootElement().addContent(nuevo);
				current = nuevo;			
				for (int i=0;i<fields.size();i++){
					Element child = new Element(a.a(""));
					WFRGridShowInterface current2 = (WFRGridShowInterface)fields.get(i); 
					child.setText(current2.getGridField());
					child.setAttribute(a.a(""), "");
					child.setAttribute(a.a(""), String.valueOf(current2.getGridWidth()));
					nuevo.addContent(child);
				}
			}else{
				for (int i=0;i<fields.size();i++){
					WFRGridShowInterface current2 = (WFRGridShowInterface)fields.get(i);
					if (contentIndexOf(current, current2.getGridField()) == -1){
						Element child = new Element(a.a(""));
						child.setText(current2.getGridField());
						child.setAttribute(a.a(""), "");
						child.setAttribute(a.a(""), String.valueOf(current2.getGridWidth()));
						current.addContent(child);
					}
				};				
			}
			List<?> children = current.getChildren();
			ArrayList<WFRGridShowInterface> devolver = new ArrayList<WFRGridShowInterface>(fields.size());
			// Removals are collected and done after the loop so the indices into children stay
			// valid while iterating.
			List<Element>removes = new ArrayList<Element>(fields.size()); 
			Element act;
			int index;
			for (int i=0;i<children.size();i++){
				act = (Element)children.get(i);
				if ( (index=indexOf(fields, act.getValue()))!=-1){
					try{
						WFRGridShowInterface clon = (WFRGridShowInterface)((WFRGridShowInterface)fields.get(index)).clone();
						// A missing flag attribute makes equals throw NullPointerException, and a
						// non-numeric width makes Integer.valueOf throw; both land in the catch
						// and drop the entry from the document without saving.
						if (act.getAttributeValue(a.a("")).equals("")) clon.setGridShow(true);else clon.setGridShow(false);
						if (act.getAttributeValue(a.a(""))!=null) clon.setGridWidth(Integer.valueOf(act.getAttributeValue(a.a(""))));
						devolver.add(clon);
					}catch (Exception e){
						removes.add(act);
					}
				}else{
					removes.add(act);
				}
				//este elemento ya no existe, hay que eliminarlo del archivo
			};
			for (int i=0;i<removes.size();i++){
				current.removeContent((Content)removes.get(i));
			}
			devolver.trimToSize();
			return devolver;
		}
		public void setGridDefinition(){
	    	boolean override = Functions.isExternalUserOrForm (user);
			// Only checks whether the grid file exists; when it does, the result of
			// Functions.parseXML replaces the grid document, and otherwise the grid is reset to a
			// bare root.
			File g = Functions.getDBFile(sys, data.connection(), folder + a.a("")+GRID_FILE, override, false);
			if (g!=null && g.exists()){
				try{
					grid = Functions.parseXML("", null, false);
				}catch(Exception e){
					logger.error(user, sys.getCode(), e);
				}
			}else{
				grid = new Document(new Element(a.a("")));
                grid.setProperty(a.a(""), true);
			}			
		}
		
		/**
		 * Empties the current field element for cod in the working copy only; nothing is written
		 * until a query is saved.
		 */
		public void clearAdvancedField(String cod){
			Element fields = getAdvancedFieldsElement(cod);
			fields.removeContent();
		}
		/**
		 * Each field is one element whose text is the field name, a separator and the value; find
		 * and getAdvancedFieldNames split on that separator, and no duplicate check is made here.
		 */
		public void addAdvancedField(String cod, String field, String val){
			Element fields = getAdvancedFieldsElement(cod);
			Element child = new Element(a.a(""));
			child.setText(field + a.a("") + val);
			fields.addContent(child);
		}
		/**
		 * index must be within the current children or get() throws IndexOutOfBoundsException.
		 */
		public void removeAdvancedField(String cod, int index){
			Element fields = getAdvancedFieldsElement(cod);
			List children = fields.getChildren();
			fields.removeContent((Content)children.get(index));
		}
		
		/**
		 * Rejects a name already saved for cod, applies each map entry with changeAdvancedField,
		 * clones the working element, names it and appends it under the code's element in
		 * advancedQueriesOrg. removeNotSaved then drops the nodes its XPath selects there. The
		 * working copy and cache are rebuilt with the new query as current, and the file is
		 * written.
		 */
		public void saveAdvancedField(String cod, Map<String, String> fields, String nombre) throws Exception{
			Element selected;
			XPath x;

			x = XPath.newInstance(a.a("")+cod+a.a("")+nombre+a.a(""));
			selected = (Element) x.selectSingleNode(advancedQueriesOrg);
			if (selected != null) throw new WFRException(ExceptionMessage.ERROR_REPEATED_QUERY_NAME, nombre);
			
			// Fields not already present are appended in the map's iteration order, which a
			// HashMap does not fix.
			Object [] claves = fields.keySet().toArray();
			for (int i=0;i<claves.length;i++){
				changeAdvancedField(cod, (String)claves[i], fields.get(claves[i]));
			}
			Element field = (Element) (getAdvancedFieldsElement(cod)).clone();
			Element raiz =  getAdvancedFieldsElement(cod, advancedQueriesOrg);			
			field.setAttribute(a.a(""), nombre);
			raiz.getParentElement().addContent(field);
			removeNotSaved((Element) raiz.getParent());			
			advancedQueries = (Document) advancedQueriesOrg.clone();			
			// Needed because the cached elements belong to the working document that was just
			// discarded.
			loaded.clear();
			x = XPath.newInstance(a.a("")+cod+a.a("")+nombre+a.a(""));
			field = (Element) x.selectSingleNode(advancedQueries);
			loaded.put(cod, field);
			this.saveToFile();
			
		}
		
		/**
		 * Throws when the named query does not exist; otherwise it removes it from the saved
		 * document, resets the working copy and cache and writes the file.
		 */
		public void removeSavedQuery(String cod, String nombre) throws Exception{
			XPath x = XPath.newInstance(a.a("")+cod+a.a("")+nombre+a.a(""));
			Element selected = (Element) x.selectSingleNode(advancedQueriesOrg);
			if (selected == null) throw new WFRException(ExceptionMessage.ERROR_QUERY_NOT_EXISTS);
			((Element)selected.getParent()).removeContent(selected);
			loaded.clear();
			advancedQueries = (Document) advancedQueriesOrg.clone();
			this.saveToFile();
		}
		/**
		 * Discards all unsaved edits by re-cloning the working copy, then makes the named query
		 * the current element for cod; any exception is swallowed, and an unknown name leaves
		 * loaded unchanged.
		 */
		public void restoreAdvancedField(String cod, String nombre){
			try{
				advancedQueries = (Document) advancedQueriesOrg.clone();
				XPath x = XPath.newInstance(a.a("")+cod+a.a("")+nombre+a.a(""));
				Element selected = (Element) x.selectSingleNode(advancedQueries);
				if (selected != null){
					if (loaded.containsKey(cod))
						loaded.remove(cod);
					loaded.put(cod, selected);
				}
			}catch (Exception e){}	
		}
		/**
		 * Each string is an entry's full "name, separator, value" text; the result is null only
		 * when getAdvancedFieldsElement failed, because that method otherwise creates the element.
		 */
		public ArrayList<String> getAdvancedFields(String cod){
			Element fields = getAdvancedFieldsElement(cod);
			ArrayList<String> retorno = null;
			if (fields!=null){
				List<?> children = fields.getChildren();
				Element child;
				retorno = new ArrayList<String>();			
				for (int i=0;i<children.size();i++){
					child = (Element)children.get(i);
					retorno.add(child.getValue());
				}
				retorno.trimToSize();
			}
			return retorno;
			}
		public ArrayList<String> getAdvancedFieldNames(String cod){
			ArrayList<String >fields = getAdvancedFields(cod);
			fields.trimToSize();
			ArrayList<String> nombres = new ArrayList<String>();
			String field, nombre;
			int j;
			for (int i=0;i<fields.size();i++){
				field = fields.get(i);
				// Every entry must contain the separator; if indexOf returns -1, substring throws
				// StringIndexOutOfBoundsException.
				j = field.indexOf(a.a(""));
				nombre = field.substring(0, j);
				nombres.add(nombre);
			}
			nombres.trimToSize();
			return nombres;
		}
		/**
		 * Lists saved query names for cod from the saved document and skips one fixed name; null
		 * if the XPath fails, and a node without the name attribute stops the loop, leaving a
		 * partial list.
		 */
		public ArrayList<String> getSavedQueries(String cod){
			XPath x;
			ArrayList<String> retorno = null;
			try{
				x = XPath.newInstance(a.a("")+cod+a.a(""));
				List<?> nodos = x.selectNodes(advancedQueriesOrg); 
				Element selected;
				retorno = new ArrayList<String>();
				String nombre;
				for (int i=0;i<nodos.size();i++){
					selected = (Element)nodos.get(i);
					nombre = selected.getAttributeValue(a.a(""));
					if (!nombre.equals(a.a("")))retorno.add(nombre);
				}
				retorno.trimToSize();
			}catch (Exception e){
			}
			return retorno;
		}
		
		/**
		 * Updates the value in place when a field named var exists, matched without regard to
		 * case, and otherwise appends a new entry.
		 */
		public void changeAdvancedField(String cod, String var, String nuevo){
			Element fields, child;			
			fields = getAdvancedFieldsElement(cod);
			child = find(var, fields);
			if (child==null){
				addAdvancedField(cod, var, nuevo);
			}else{
				child.setText(var + a.a("") + nuevo);
			}
			
		}
		private void removeNotSaved(Element raiz) throws Exception {
			XPath x = XPath.newInstance(a.a(""));
			List<?> nodos = x.selectNodes(raiz); 
			Element selected;
			for (int i=0;i<nodos.size();i++){
				selected = (Element)nodos.get(i);
				raiz.removeContent(selected);
			}
		}
		
		/**
		 * Finds or creates the code's element in doc and then its fixed child, returning the child
		 * so callers always get a container; on an exception it returns whatever element was
		 * reached, possibly null.
		 */
		private Element getAdvancedFieldsElement(String cod, Document doc){
			Element element= null;
			try{
				XPath x;
				x = XPath.newInstance(a.a("") +cod+"");
				element = (Element)x.selectSingleNode(doc);
	      if (element == null){
	    	  element = new Element(a.a(""));
	    	  element.setAttribute(a.a(""),cod);
	       	  doc.getRootElement().addContent(element);
	      }
	      Element user = element.getChild(a.a(""));
	      if (user==null){
	    	  user = new Element(a.a(""));
	    	  user.setAttribute(a.a(""), a.a(""));
	    	  element.addContent(user);
	      }
	      element = user;	
			}catch (Exception e){
			logger.error("","", e);
				
			}
			return element;
		}
		private Element find(String var, Element fields){
			Element retorno = null;
	 		List<?> children = fields.getChildren();
			String value;
			Element child;
			StringTokenizer token;
			for (int i=0;i<children.size();i++){
				child = (Element)children.get(i);
				value = child.getValue();
				// StringTokenizer treats each character of the delimiter string as a delimiter,
				// and an entry with empty text makes nextToken throw NoSuchElementException.
				token = new StringTokenizer(value, a.a(""));
				if (var.equalsIgnoreCase(token.nextToken().trim())){
					retorno = (Element)children.get(i);
					break;
				}
			}
			return retorno;
		}
		/**
		 * Returns the cached element for cod or fetches or creates it in advancedQueries; storing
		 * it means later calls edit the same element until loaded is cleared.
		 */
		private Element getAdvancedFieldsElement(String cod){
			Element fields = null;
			if ( loaded.get(cod) == null){
				fields = getAdvancedFieldsElement(cod, advancedQueries);
			}else{ 
				fields = loaded.get(cod);
			}
			loaded.put(cod, fields);			
			return fields;
		}

		public String getUser() {
			return user;
		}


		public WFRSkinInfo getSkin(){return skin;}
		
	}
	
	/**
	 * Holds one skin directory; the display name comes from a config file inside that directory,
	 * and getCss appends a fixed suffix to the directory.
	 */
	public class WFRSkinInfo implements Serializable{
		private static final long serialVersionUID = -8771775818952672247L;
		private String dir;
		private String nombre;
		public WFRSkinInfo (String dir){
			this.dir = dir;
			Config file = new Config(WFRConfig.dir() + a.a("") + dir + a.a(""));
			nombre = file.get(a.a(""), a.a(""));
		}
		public String getDir(){
			return this.dir;
		}
		public String getCss(){
			return this.dir + a.a("");
		}
		public String getName(){
			return this.nombre;
		}
	}
	
	public WFRSkinInfo getDefaultSkin(){
		return this.sdefault;
	}

	
	/**
	 * sdefault becomes the first listed directory; an empty list leaves it null, so every user's
	 * skin is null. A repeated directory replaces the map entry, but sdefault keeps the first
	 * object.
	 */
	public WFRSkin(WFRSystem sys, WFRAccess access){
		this.sys = sys;
		List<String> direcs = WFRConfig.skins().getList(a.a(""), a.a(""));
		for (int i=0;i<direcs.size();i++){
			WFRSkinInfo current = new WFRSkinInfo(direcs.get(i));
			this.skins.put(direcs.get(i), current);
			if (sdefault == null)
				sdefault = current;
		}
	}
	/**
	 * Builds a full WFRUserInfo, reading the user's files, just to return the skin.
	 */
	public WFRSkinInfo getSkin(WFRData data, String user){
		return this.getUserInfo(data, user).getSkin();
	}
	public void setGridDefinition(WFRData data, String user){
		this.getUserInfo(data, user).setGridDefinition();
	}
}
