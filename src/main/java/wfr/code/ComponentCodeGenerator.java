/*
 * Generates the class for one form component by filling the inherited template fields with the
 * component's code, type, the system, form and component descriptions, its actions and its
 * properties. FormCodeGenerator builds it with itself as parent. addFile and addFiles pass output
 * up to that parent instead of keeping it here. The constructor must run create before generate,
 * which writes the simple fields, then actions, then properties. A value read from the inherited
 * properties picks between two output modes for actions and properties.
 */
package wfr.code;

import java.util.List;

import unnamed.a;

import wfr.com.WFRComponent;
import wfr.com.WFRForm;
import wfr.com.WFRSystem;
import wfr.database.DBConnection;
import wfr.exceptions.WFRException;
import wfr.rules.RulesFunctions;

public class ComponentCodeGenerator extends CodeGenerator
{
    private FormCodeGenerator formCodeGenerator;
    private WFRForm  form;
    private WFRSystem sys;
    private WFRComponent com;
    private String name;    
    
    protected void finalize() throws Exception
    {
        
    }

    public ComponentCodeGenerator(FormCodeGenerator formGenerator, DBConnection connection, WFRComponent component) throws WFRException
    {
        this.formCodeGenerator = formGenerator;
        this.cancelCompileOperation = true;
        this.fileTemplate = "";
        this.form = component.getForm();
        this.sys = form.getSystem();
        this.com = component;
        // The class name is the component name after RulesFunctions.translateAcentos with its
        // first character upper-cased, so "cliente" becomes "Cliente". An empty name throws
        // StringIndexOutOfBoundsException at substring(0,1).
        this.name = RulesFunctions.translateAcentos(component.getName());
        this.name = name.substring(0,1).toUpperCase() + name.substring(1);
        // The parent's package name is passed on, so the component class shares the form's
        // package.
        create(connection, formGenerator.getPackageName(), name);
    }

    public void addFile(String fileName, String fileContent)
    {
        formCodeGenerator.addFile(fileName, fileContent);
    }    
    
    public void generate() throws Exception
    {
        setField(a.a(""),com.getCode());
        setLiteralField("", String.valueOf(com.getType()));
        setLiteralField(a.a(""), sys.getDescription());
        setLiteralField(a.a(""), form.getDescription());
        setLiteralField(a.a(""), com.getCodeStr());
        // Falls back to the component name when the description is empty; getDescription must not
        // return null.
        setLiteralField(a.a(""), com.getDescription().length() > 0 ? com.getDescription() : com.getName());
        generateActions();
        generateComponentProperties();
    }
    
    public WFRComponent getComponent()
    {
        return com;
    }
    
    private void generateActions() throws Exception
    {
        // In this mode generateActions writes its own output, and the field only receives a
        // fragment built around className. The other mode puts the generated action text straight
        // into the field.
        if ("".equalsIgnoreCase(properties.getString(a.a(""))))
        {
            generateActions(com.getAllActions());
            
            setLiteralField(a.a(""),a.a("")
                                    + className + 
                                    a.a(""));
        }
        else
        {
            setLiteralField(a.a(""), generateActions(com.getAllActions(),a.a(""),"    ",true));            
        }
    }
    
    public void generateXMLActions() throws Exception
    {
        generateActions(com.getAllActions());
    }    
    
    private void generateComponentProperties() throws Exception
    {
        // The property metadata is loaded from the template path before either branch, since both
        // generators read it.
        com.getComponentProperties().getMetadata().load(this.template_path + a.a(""));
        if ("".equalsIgnoreCase(properties.getString(a.a(""))))
        {
            setLiteralField(a.a(""), generateWebrunXMLProperties(com.getComponentProperties(),a.a(""),"    ",true));
            // The properties file is saved under the source path, and also under the class path
            // when compileFile is set, so compiled output carries it too.
            com.getComponentProperties().save(this.src_path + getClassName() + a.a(""));
            if (compileFile)
            {
                com.getComponentProperties().save(this.class_path + getClassName() + a.a("")); 
            }            
        }
        else
        {
            setLiteralField(a.a(""), generateWebrunProperties(com.getComponentProperties(),a.a(""),"    ",true));
        }
    }

    /**
     * Does the same loading and saving as the save branch of generateComponentProperties without
     * setting any template field. FormCodeGenerator calls it in its second output mode.
     */
    public void generateXMLComponentProperties() throws Exception
    {
        com.getComponentProperties().getMetadata().load(this.template_path + a.a(""));
        com.getComponentProperties().save(this.src_path + getClassName() + a.a(""));
        if (compileFile)
        {
            com.getComponentProperties().save(this.class_path + getClassName() + a.a("")); 
        }            
    }
    
    public void addFiles(List<ClassCode> classes)
    {
        formCodeGenerator.addFiles(classes);
    }
}
