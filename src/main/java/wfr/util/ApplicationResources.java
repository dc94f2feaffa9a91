package wfr.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.Serializable;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;

import unnamed.a;

import wfr.com.WFRSystem;
import wfr.database.DBConnection;
import wfr.sys.HTMLInterface.ComponentProperty;

/**
 * @summary Class to manage translations into databases or xml files
 * @description This class manages the translations container of the Application.
 * This allows to use Application inter system for produce the 
 * system's translations. Uses a xml file with all translations.
 */
public class ApplicationResources implements Serializable {

	private class ApplicationResourcesLanguage {
		
		//Language name
		String name;
		
		//Language code
		Long code;
		
		//Language
		String lang;		
		
		ApplicationResourcesLanguage(Long code,String name,String lang){
			this.code=code;
			this.name=name;
			this.lang=lang;
		}
		
		ApplicationResourcesLanguage(Long code,String lang){
			this(code,null,lang);
		}
	}
	
	private static final long serialVersionUID=-7363217491942147645L;
	
	private static Logger logger=Logger.getLogger(ApplicationResources.class);
	
	//Container of translations. 
	//This object contains a key that is the base language used to make the source xml file or DB
	//Each kev element contains a hashmap with the language code of the translation and another hash map with the elements translated in this language
	//Each element of the Hash map is a hashmap that uses as key the identifier of the element and as value of this hashmap uses the element translated.
	//base_id->translation_language->id->translation
	private Map<String,Map<String,Map<String,String>>> translationsLanguage=Collections.synchronizedMap(new HashMap<String,Map<String,Map<String,String>>>());
	
	//Path to the xml translations file.
	private String translationsFilePath;
	
	//Default language
	private String BASE_LANGUAGE;
	
	//Flag that indicates if the translation system is activated
	private boolean isDBTranslationActivated=true;
	
	//Database instance
	private DBConnection connection;
	
	//System instance
	private WFRSystem system;
	
	//List of translated languages
	private List<String> translatedLangList=new ArrayList<String>();	
	
	private static final String LANGUAGES_QUERY="";
	
	private static final String TRANSLATIONS_QUERY="";	
		
	public String getBaseLanguage(){
		return BASE_LANGUAGE;
	}
	
	private void defineBaseLanguage(){		
		BASE_LANGUAGE=this.system.getProperty(ComponentProperty.IDIOMA_BASE);
		if(BASE_LANGUAGE.trim().length()==0){
			BASE_LANGUAGE=Resources.DEFAULT_LOCALE.toString();
		}
	}
	
	/**
	 * Returns the translation of the value string in the language specified
	 * @param String value
	 * @param String oldLanguage: language to translate
	 * @param String newLanguage: language of the result value
	 * @return String
	 */
	public String translate(String value,String oldLanguage,String newLanguage){
		
		String newValue=value;
		
		//If no language is defined, the old language is the BASE_LANGUAGE
		if(oldLanguage==null||oldLanguage.length()==0){
			oldLanguage=this.getBaseLanguage();
		}
		
		if(!oldLanguage.equals(newLanguage)){
			if(translationsLanguage.containsKey(oldLanguage)&&
			   translationsLanguage.get(oldLanguage).containsKey(newLanguage)&&
			   translationsLanguage.get(oldLanguage).get(newLanguage).containsKey(value)){
				newValue=translationsLanguage.get(oldLanguage).get(newLanguage).get(value);
				if(newValue==null||newValue.length()==0){
					newValue=value;
				}
			}
		}				
		return newValue;	
	}
	
	private String ident(int num){
		String str="";
		num=num*2;
		while(num-->0){
			str+=a.a("");
		}
		return str;		
	}	
	
	/**
	 * Initializes the internal structure taking the translations data from the database
	 * @param applicationResourcesLanguage: Language to load from the database
	 * @throws Exception
	 * */
	private void createFromDB(ApplicationResourcesLanguage applicationResourcesLanguage) throws Exception {
		
		String id,translation;
		Map<String,String> translationsLanguageProperties=translationsLanguage.get(BASE_LANGUAGE).get(applicationResourcesLanguage.lang);
		
		ResultSet rs=null;
		try{			
			rs=connection.getResultSetParameterized(TRANSLATIONS_QUERY,applicationResourcesLanguage.code);
			//Traverse the translations
			while(rs.next()){
				//Element id
				id=rs.getString(a.a(""));
				//Removes the separator character
				id=id.replace(a.a(""),"");
				//Obtain the translation
				translation=rs.getString(a.a(""));
				//Removes the separator character
				translation=translation.replace(a.a(""),"");
				//Saves the translation in the hashmap
				translationsLanguageProperties.put(id,translation);
			}
		}finally{
			DBConnection.close(rs);			
		}
	}
	
	/**
	 * 
	 * @return Map<String,Map<String,Map<String, String>>> containing the Translations of the application
	 */
	public Map<String,Map<String,Map<String,String>>> getTranslationsLanguage() {
		
		return translationsLanguage;
	}
	
	/**
	 * Saves in xml file the content of the Translations DB
	 * @throws Exception
	 */
	public void generateTranslationsFile()throws Exception{
		this.generateTranslationsFile(null,null);		
	}
	
	/**
	 * 
	 * @return List<String> translatedLangList: list of languages that have translations
	 */
	public List<String> getTranslatedLangList() {
		return translatedLangList;
	}
	
	/**
	 * Constructor. Loads the translations from the database
	 * @param system: System instance.
	 * @param connection: Database instance.
	 * @throws Exception
	 */
	public ApplicationResources(WFRSystem system,DBConnection connection)throws Exception{
		
		this.system=system;		
		this.connection=connection;
		this.defineBaseLanguage();
		
		//Verifies if the translation system is activated
		isDBTranslationActivated=Functions.tableExists(a.a(""),connection)&&
								 Functions.tableExists(a.a(""),connection)&&
								 Functions.tableExists(a.a(""),connection);
		
		//Loads the translations from the database or from file
		this.create();
	}
	
	/**
	 * Initializes the internal structure taking the translations data from a xml file
	 * @param baseLanguage: Base language
	 * @param xmlElement: Element in XML format
	 * @throws Exception
	 */
	private void createFromXML(String baseLanguage,Element xmlElement)throws Exception{
		
		List children;
		String identifier,translation,translationLanguage;
		
		if(xmlElement!=null){
			//Obtains the identifier
			identifier=xmlElement.getAttributeValue(a.a(""));
			//Removes the separator character
			identifier=identifier.replace(a.a(""),"");
			//Obtains the children elements
			children=xmlElement.getChildren(a.a(""));
			if(children!=null&&children.size()>0){
				//For each child element
				for(Iterator i=children.iterator();i.hasNext();){
					//Obtains the child element
					Element child=(Element)i.next();
					//Obtains the language of this child
					translationLanguage=child.getAttributeValue(a.a(""));
					//Saves in the internal structure the translation
					translation=child.getValue();
					//Removes the separator character
					translation=translation.replace(a.a(""),"");					
					//If the hashmap doesn't contains the translationLanguage, it is added
					if(!translationsLanguage.get(baseLanguage).containsKey(translationLanguage)){
						translationsLanguage.get(baseLanguage).put(translationLanguage,new HashMap<String,String>());
					}
					//Creates the hashmap that uses the identifier as key and translation as value
					translationsLanguage.get(baseLanguage).get(translationLanguage).put(identifier,translation);
				}
			}
		}
	}
	
	/**
	 * Creates the internal structure.
	 * The translations are loaded from the database or from a translations file.
	 * The translations are loaded firstly from the BaseApplicationTranslations file. Then they are loaded from 
	 * the ApplicationTranslations file or they are loaded from the database.
	 * The ApplicationTranslations file and the database translations overwrite the BaseApplicationTranslations ones
	 * @throws Exception
	 */
	private void create()throws Exception{
		
		//Folder of the base application translations file
		String baseApplicationTranslationsFolder=Functions.classFolder()+a.a("");
		//Base translations file path
		String baseApplicationTranslationsFilePath=Functions.classFolder()+a.a("");
		
		Document doc;
		Element root;
		String language;
		List itemChildren;
		ResultSet rs2=null;
		
		//Creates the translations filepath
		translationsFilePath=baseApplicationTranslationsFolder+a.a("")+system.getCode().toLowerCase()+a.a("");
		
		//Loads the base application translations file
		if((doc=Functions.parseXML(baseApplicationTranslationsFilePath,null,false))!=null){
			root=doc.getRootElement();
			//For every hashmap, the content of the translations is loaded
			for(Iterator i=root.getChildren(a.a("")).iterator();i.hasNext();){
				//Obtains the base language (the language of the translation)
				Element languageChild=(Element)i.next();
				if(languageChild!=null){
					language=languageChild.getAttributeValue(a.a(""));
					if(!translationsLanguage.containsKey(language)){
						translationsLanguage.put(language,new HashMap<String,Map<String,String>>());
					}
					//Obtains the child element of the translations
					itemChildren=languageChild.getChildren(a.a(""));
					if(itemChildren!=null&&itemChildren.size()>0){
						//For every tranlation
						for(Iterator i1=itemChildren.iterator();i1.hasNext();){
							//Obtains the child element of the translations
							Element item=(Element)i1.next();
							this.createFromXML(language,item);
						}
					}
				}
			}
		}
		
		//Generates the translations from the Applicationtranslations file
		try{
			//Translations file name
			String applicationTranslationsFilePath=baseApplicationTranslationsFolder+a.a("");
			if((doc=Functions.parseXML(applicationTranslationsFilePath,null,false))!=null){
				root=doc.getRootElement();
				//For every hashmap, the content of the translations is loaded
				for(Iterator i=root.getChildren(a.a("")).iterator();i.hasNext();){
					//Obtains the base language (the language of the translation)
					Element languageChild=(Element)i.next();
					if(languageChild!=null){
						language=languageChild.getAttributeValue(a.a(""));
						if(!translationsLanguage.containsKey(language)){
							translationsLanguage.put(language,new HashMap<String,Map<String,String>>());
						}
						//Obtains the child element of the translations
						itemChildren=languageChild.getChildren(a.a(""));
						if(itemChildren!=null&&itemChildren.size()>0){
							//For every tranlation
							for(Iterator i1=itemChildren.iterator();i1.hasNext();){
								//Obtains the child element of the translations
								Element item=(Element)i1.next();
								this.createFromXML(language,item);
							}
						}
					}
				}
			}			
		}catch(FileNotFoundException fnfE){
			//If the file is not found it is not neccesary do anything
		}
				
		if(system.isReloadable()){
			//Generates the translations from the database if the translations system is activated
			if(isDBTranslationActivated){
				try{					
					//Obtains the languages of the application
					StringBuilder query=new StringBuilder();
					query.append(a.a(""));
					query.append(a.a(""));
					query.append(a.a(""));
					rs2=connection.getResultSetParameterized(query.toString(),BASE_LANGUAGE);
					while(rs2.next()){
						translatedLangList.add(rs2.getString(a.a("")));
					}
				}finally{
					DBConnection.close(rs2);
				}
				
				rs2=null;
				try{
					//For every language, generates an hashmap that contains the elements translated in this language
					//The keys of this hashmap are the identifiers of the elements
					if(!translationsLanguage.containsKey(BASE_LANGUAGE)){
						translationsLanguage.put(BASE_LANGUAGE,new HashMap<String,Map<String,String>>());
					}
					rs2=connection.getResultSetParameterized(LANGUAGES_QUERY,BASE_LANGUAGE);
					while(rs2.next()){
						Long translationLanguageCode=rs2.getLong(a.a(""));
						String translationLanguageName=rs2.getString(a.a(""));
						String translationLanguage=rs2.getString(a.a(""));
						ApplicationResourcesLanguage applicationResourcesLanguage=new ApplicationResourcesLanguage(translationLanguageCode,translationLanguageName,translationLanguage);
						if(!translationsLanguage.get(BASE_LANGUAGE).containsKey(translationLanguage)){
							translationsLanguage.get(BASE_LANGUAGE).put(translationLanguage,new HashMap<String,String>());
						}
						this.createFromDB(applicationResourcesLanguage);
					}
				}finally{
					DBConnection.close(rs2);
				}
			}
		}else{
			//Loads the translations from the XML file			
			try{
				if((doc=Functions.parseXML(translationsFilePath,null,false))!=null){
					root=doc.getRootElement();
					//For every hashmap, the content of the translations is loaded
					for(Iterator i=root.getChildren(a.a("")).iterator();i.hasNext();){
						//Obtains the base language (the language of the translation)
						Element languageChild=(Element)i.next();
						if(languageChild!=null){
							language=languageChild.getAttributeValue(a.a(""));
							if(!translationsLanguage.containsKey(language)){
								translationsLanguage.put(language,new HashMap<String,Map<String,String>>());
							}
							//Obtains the child element of the translations
							itemChildren=languageChild.getChildren(a.a(""));
							if(itemChildren!=null&&itemChildren.size()>0){
								//For every tranlation
								for(Iterator i1=itemChildren.iterator();i1.hasNext();){
									//Obtains the child element of the translations
									Element item=(Element)i1.next();
									this.createFromXML(language,item);
								}
							}
						}
					}
				}
			}catch(FileNotFoundException fnfE){
				//File not found
				logger.info("",system.getCode(),a.a(""),fnfE);
			}
		}
	}
	
	/**
	 * Returns the path of the translations file
	 * @return String
	 */
	public String getTranslationsFilePath() {
		
		return translationsFilePath;
	}
	
	/**
	 * Saves in xml file the content of the Translations DB
	 * @param tempFolder: file path of the directory where the class folder copy of the file is saved
	 * @param newConnection: the new database instance where the translations are obtained
	 * @throws Exception
	 */
	public void generateTranslationsFile(String tempFolder,DBConnection newConnection)throws Exception{
		
		//Generates the translations xml file if the translations are activated
		if(system.isReloadable()&&isDBTranslationActivated){
			
			//If the connection is not null, the new connection is used.
			if(newConnection!=null){
				this.connection=newConnection;
			}
			
			ResultSet rs2=null;
			
			//The languages that have translations, are loaded from the database
			List<ApplicationResourcesLanguage> languages=new ArrayList<ApplicationResourcesLanguage>();
			try{
				//Obtains the languages of the translations
				StringBuilder query=new StringBuilder();
				query.append(a.a(""));
				query.append(a.a(""));
				query.append(a.a(""));
				rs2=connection.getResultSetParameterized(query.toString(),BASE_LANGUAGE);
				while(rs2.next()){
					long code=rs2.getLong(a.a(""));
					String lang=rs2.getString(a.a(""));
					ApplicationResourcesLanguage language=new ApplicationResourcesLanguage(code,lang);
					languages.add(language);
				}
			}finally{
				DBConnection.close(rs2);
			}
			
			//The xml file content is loaded from the database
			StringBuffer loCadena=new StringBuffer();
			loCadena.append(a.a("")).append(Settings.CHARSET).append(a.a(""));
			loCadena.append(a.a(""));
			loCadena.append(this.ident(1)).append(a.a("")).append(BASE_LANGUAGE).append(a.a(""));
			long id;
			
			//Obtains the elements translations from the database
			//The obtained elements are labels
			rs2=null;
			try{
				//Obtains the labels
				rs2=connection.getResultSetParameterized(a.a(""));
				while(rs2.next()){
					id=rs2.getLong(a.a(""));
					String indexStr=rs2.getString(a.a(""));
					String index=Functions.stringToXMLString(indexStr);
					loCadena.append(this.ident(2)).append(a.a("")).append(index).append(a.a(""));
					for(Iterator it=languages.iterator();it.hasNext();){
						ApplicationResourcesLanguage applicationResourcesLanguage=(ApplicationResourcesLanguage)it.next();
						ResultSet rs3=null;
						try{
							StringBuilder translationslLabelQuery=new StringBuilder();
							translationslLabelQuery.append(a.a(""));
							translationslLabelQuery.append(a.a(""));
							rs3=connection.getResultSetParameterized(translationslLabelQuery.toString(),id,applicationResourcesLanguage.code);
							while(rs3.next()){
								String text=Functions.stringToXMLString(rs3.getString(a.a("")));
								loCadena.append(this.ident(3)).append(a.a("")).append(applicationResourcesLanguage.lang).append(a.a("")).append(text).append(a.a(""));
							}
						}finally{
							DBConnection.close(rs3);
						}
					}
					loCadena.append(this.ident(2)).append(a.a(""));
				}
			}finally{
				DBConnection.close(rs2);
			}
			
			//Generates the xml file
			loCadena.append(this.ident(1)).append(a.a(""));
			loCadena.append(a.a(""));
			
			//Stores the xml file in the source and class directories
			String separator=File.separator;
			String relativeFolder=a.a("")+separator+a.a("")+
								  separator+a.a("")+separator+
								  a.a("")+system.getCode().toLowerCase()+separator;
			
			//Source directory
			String sourceFolder=Functions.rulesSourceFolder()+separator+relativeFolder;
			
			//Class directory
			String classFolder=Functions.classFolder()+separator+relativeFolder;
			
			//If a temporal folder is defined, the class folder used to create the translations file
			//is this one
			if(tempFolder!=null&&tempFolder.trim().length()>0){
				classFolder=tempFolder+separator+relativeFolder;
			}
			
			//Translations filepath
			String filePath=sourceFolder+a.a("");
			
			//Saves the translations to file
			Functions.saveBytesToFile(loCadena,filePath);
			Functions.saveBytesToFile(loCadena,classFolder+a.a(""));
		}
	}
	
	/**
	 * 
	 * @return boolean: true->translation system activated, false->translation system not activated
	 */
	public boolean isDBTranslationActivated() {
		return isDBTranslationActivated;
	}
	
	
}
