package wfr.com;

import java.io.File;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.xpath.XPath;

import unnamed.a;

import wfr.database.DBConnection;
import wfr.sys.HTMLInterface.ComponentProperty;
import wfr.util.Functions;
import wfr.util.Logger;

/**
 * Implementa um formulário criado a partir de um arquivo XML.
 * 
 */
@SuppressWarnings("unchecked")
public class WFRXMLForm extends WFRForm {

	private static final long serialVersionUID = 8576098794966250779L;
	/**
	 * Elemento JDOM do form com suas propriedades.
	 */
	private Element element;
	
	/** Logger para log4j */
	private static Logger logger = Logger.getLogger(WFRXMLForm.class);
	/**
	 * Cria um novo formulário a partir de um arquivo .xml.
	 * @param sh Sistema que carregou este formulário.
	 * @param conn Conexão com a base de dados.
	 * @param filename Nome do arquivo que contém os dados do formulário.
	 * @throws Exception
	 */
	public WFRXMLForm(WFRSystem sh, DBConnection conn, String filename)
		throws Exception {

		this.db = conn;
		sys = sh;
		resources = sh.getResources();

		Document doc = null;
		try {
			SAXBuilder builder = new SAXBuilder();
			doc = builder.build(new File(filename));
			element = doc.getRootElement().getChild(a.a("") );
			create(createFormProperties());
		} catch (Exception e) {
			logger.error("", sh.getCode(), e);
		}
	}

    /**
     * Obtém uma propriedade numérica de um formulário que é um nó XML.
     * @param rootNode Nó raiz
     * @param nodeName Nome do nó a ser lido
     * @return Se o valor for um número, retorna o número; caso contrário retorna o código associado.
     */
    private int getInt(Element rootNode, String nodeName) {
    	String data;
    	int retorno = 0;
    	data = getString(rootNode, nodeName);
        if (data != null && data.trim().length() > 0 && Functions.isNumeric(data))
        	retorno = Integer.parseInt(data);
        else
        	retorno = sys.getGuidCode(data);
        return retorno;
    }
	
	/**
	 * Obtém uma propriedade texto de um formulário que é um nó XML.
	 * @param rootNode Nó raiz
	 * @param nodeName Nome do nó a ser lido
	 * @return A string correspondente.
	 */
	private String getString(Element rootNode, String nodeName) {
        String data;
        Element node;

        data = null;
        try {
        	XPath xPath = XPath.newInstance( a.a("")  + 
                                             nodeName + 
                                             a.a("") );
            node = (Element) xPath.selectSingleNode(rootNode);
            if (node != null)
                data = node.getValue();
        } catch (Exception e) {
            data = null;
        }

        return data;
	}

	@Override
	protected void updateLog(boolean abre, DBConnection conn)
		throws Exception {
		XPath xPath = XPath.newInstance( a.a("") );
		Element node = (Element) xPath.selectSingleNode(element);

		if (node != null) {
			node.setText((abre ? "" : ""));
		}
	}

	protected WebrunProperties createFormProperties() throws Exception {
		        
		WebrunProperties p = new WebrunProperties();		 
		String reference;

		p.put( a.a("") , sys.getGuidCode(element.getAttribute( a.a("") ).getValue()));
		p.put( a.a("")  , element.getAttribute( a.a("") ).getValue());
		p.put( a.a("")  , getString(element, a.a("") ));

		p.put( a.a("")  , getInt(element, a.a("") ));
		p.put( a.a("")  , getInt(element, a.a("") ));
		p.put( a.a("")  , getInt(element, a.a("") ));
		p.put( a.a("")  , getInt(element, a.a("") ));


		p.put( a.a("")  , getInt(element, a.a("") ));
		p.put( a.a("")  , getInt(element, a.a("") ));
		p.put( a.a("")  , getInt(element, a.a("") ));
		p.put( a.a("")  , getInt(element, a.a("") ));


		p.put( a.a("")  , getInt(element, a.a("") ));
		p.put( a.a("")  , getInt(element, a.a("") ));
		p.put( a.a("")  , getInt(element, a.a("") ));
		p.put( a.a("")  , getInt(element, a.a("") ));
		p.put( a.a("")  , getInt(element, a.a("") ));
		p.put( a.a("")  , getInt(element, a.a("") ));
        reference = getString(element, a.a("") );
        if (reference != null && reference.trim().length() > 0)
            p.put( a.a("")  , getInt(element, a.a("") ));
        reference = getString(element, a.a("") );
        if (reference != null && reference.trim().length() > 0)
            p.put( a.a("")  , getInt(element, a.a("") ));
        reference = getString(element, a.a("") );
        if (reference != null && reference.trim().length() > 0)
            p.put( a.a("")  , getInt(element, a.a("") ));
        p.put( a.a("")  , getInt(element, a.a("") ));

		p.put( a.a("")  , getInt(element, a.a("") ));
		p.put( a.a("")  , getInt(element, a.a("") ));
		p.put( a.a("")  , getInt(element, a.a("") ));
        p.put( a.a("")  , getString(element, a.a("") ));
        p.put( a.a("")  , getString(element, a.a("") ));
        p.put( a.a("")  , getString(element, a.a("") ));
        p.put( a.a("")  , getString(element, a.a("") ));
        p.put( a.a("") , getString(element, a.a("") ));
        p.put( a.a("") , getString(element, a.a("") ));
        p.put( a.a("") , getString(element, a.a("") ));
        p.put( a.a("") , getString(element, a.a("") ));

		return p;
	}

	protected List<WFRComponent> createComponentsList() throws Exception {
		ArrayList<WFRComponent> components = new ArrayList<WFRComponent>();
		ArrayList<Element> child = new ArrayList<Element>(element.getChildren(a.a("") ));
		child.trimToSize();
		int i = 0, iEnd = child.size();
		for (; i < iEnd; ++i) {
			Element el = child.get(i);
			WFRComponent wfrComponent = null;
			wfrComponent = new WFRXMLComponent(this, el);
			components.add(wfrComponent);
		}
		components.trimToSize();
		return components;
	}
	
	/**
	 * Cria os componentes do formulário a partir de uma árvore (XMLNode) do
	 * formulário, utilizando a conexão específica. Esta operação também associa
	 * os componentes às abas.
	 * 
	 * @param node
	 *            Nó XML contendo os dados dos componentes do formulário.
	 * @exception Exception
	 *                Qualquer exceção que ocorra.
	 */
	protected void createComponents(Element node) throws Exception {
		List<Element> children;

		/* Cria os componentes principais do formulário. */

		tabs = new HashMap<String, WFRTab>();
		children = (List<Element> ) node.getChildren(a.a("") );

		for (int i = 0, iEnd = children.size(); i < iEnd; ++i) {
			WFRComponent component = new WFRXMLComponent(this, children.get(i));
			boolean componentFoiCriado = true;
			if(component.getProperty(ComponentProperty.CONDICAO_CRIACAO).length() > 0)
			{
	            // O componente só é criado se a condição de criação retornar algum registro
	            try {
	            	ResultSet rs = null;
	            	try {
	            		rs = db.getResultSet(component.getProperty(ComponentProperty.CONDICAO_CRIACAO), 1);
	            		componentFoiCriado = rs.next();
	            	}
	            	finally {
	            		DBConnection.close(rs);
	            	}
	            }
	            catch(Exception e){
	            	componentFoiCriado = false;
	            }
			}
			if (componentFoiCriado) {
				ownComponents.add(component);
				addComponent(component, component.getProperty(ComponentProperty.ABA));
			}
		}
	}

	public WFRXMLForm( WFRSystem sh, DBConnection conn, Element elementRoot ) throws Exception {
		this.db = conn;
		sys = sh;
		element = elementRoot;
		resources = sh.getResources();
		formProperties = createFormProperties();
		create(formProperties);
	}

}
