package wfr.com;

import java.util.List;

import org.jdom.Element;
import org.jdom.xpath.XPath;

import unnamed.a;

import wfr.database.DBConnection;

/**
 *Item do menu criado a partir de informações em xml
 */
public class WFRXMLMenuItem extends WFRMenuItem {

    /**
     * Criador da classe
     * @param rootNode raiz do xml onde está contida a informação
     * @param system WFRSytem responsável
     * @param conn DBConnection a ser usada
     * @throws Exception caso algo de errado aconteça na criação do item do menu
     */
    public WFRXMLMenuItem(Element rootNode, WFRSystem system, DBConnection conn)
                          throws Exception{
        super(system);
        db = conn;
        
        code = rootNode.getAttributeValue( a.a("") );
        description = getString(rootNode, a.a("") );
        image = new WFRImage(system, conn, getInt(rootNode, a.a("") ));
        if (getInt(rootNode,  a.a("") ) != 0){
            Element node = null;
            XPath xPathSelect = XPath.newInstance( a.a("") + 
                                                   getInt(rootNode,  a.a("") ) + 
                                                   "" );
            node = (Element) xPathSelect.selectSingleNode(rootNode.getDocument());
            if (node != null){
                form = new WFRXMLForm(system, conn, node);
                system.addForm(form, this);
            }
        }

        List<Element> elements = rootNode.getChildren( a.a("") );
        createSubMenus(elements);
    }

    /**
     * Cria os submenus do menu. 
     * @param elements lista como elementos Element do menu. 
     * Cada elemento são predeterminados pelo arquivo xml
     */
    private void createSubMenus(List<Element> elements) throws Exception {
        int i = 0, iEnd = elements.size();
        for (; i < iEnd; i++){
            Element rootNode = elements.get(i);
            if (getString(rootNode, a.a("") )!= null && getString(rootNode, a.a("") ).compareToIgnoreCase("") == 0) {
                WFRMenuSeparator separator = new WFRMenuSeparator();
                subMenus.add(separator);
            } else {
                WFRXMLMenuItem xmlSubMenu = new WFRXMLMenuItem(rootNode, system, db);
                subMenus.add(xmlSubMenu);
            }
        }
    }

    /**
     * Obtém um inteiro do arquivo XML
     * @param rootNode Nó raiz
     * @param nodeName Nome do nó onde estão os dados
     * @return Valor do nó ou 0, se não encontrado
     */
    private int getInt(Element rootNode, String nodeName){
        String data;
        int retorno = 0;
        data = getString(rootNode, nodeName);
        if (data != null && data.trim().length() > 0)
            retorno = Integer.parseInt(data);
        return retorno;
    }
    
	/**
	 * Obtém uma string de um arquivo XMl 
	 * @param rootNode Nó raiz
	 * @param nodeName Nome do nó onde estão os dados
	 * @return Valor do nó
	 */
    private String getString(Element rootNode, String nodeName) {
        String data;
        Element node;

        data = null;
        try {
        	XPath xPathSelect = XPath.newInstance( a.a("")  + 
        	                   nodeName + 
        	                   a.a("") );
            node = (Element) xPathSelect.selectSingleNode(rootNode);
            if (node != null)
                data = node.getValue();
        } catch (Exception e) {
            data = null;
        }
        return data;
    }
}
