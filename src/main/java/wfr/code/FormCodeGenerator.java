/*
 * Generates the class for one form and drives generation of each of its components. It sits
 * between SystemCodeGenerator and ComponentCodeGenerator, and files from this generator and its
 * components are forwarded to the system generator. generate fills template fields with the form
 * code, the system generator's full class name and the descriptions. It then runs properties,
 * components and actions in that order. Each component whose type is not 'Z' gets a
 * ComponentCodeGenerator, and a text entry for each is gathered into one template field.
 */
package wfr.code;

import java.util.Iterator;
import java.util.List;

import unnamed.a;

import wfr.com.WFRComponent;
import wfr.com.WFRForm;
import wfr.com.WFRSystem;
import wfr.database.DBConnection;
import wfr.exceptions.WFRException;

public class FormCodeGenerator extends CodeGenerator
{    
    private SystemCodeGenerator systemCodeGenerator;
    private WFRForm  form;
    private String name;
    private WFRSystem sys;    
    /**
     * Holds the generator of the last component of type 'S' met while iterating. It stays null
     * until generateComponents has run, or when no such component exists.
     */
    private ComponentCodeGenerator systemComponentGenerator;    
    
    public void addFiles(List<ClassCode> classes)
    {
        systemCodeGenerator.addFiles(classes);
    }    
    
    public ComponentCodeGenerator getSystemComponentGenerator()
    {
        return systemComponentGenerator;
    }    
    
    protected void finalize() throws Exception
    {
        
    }
    
    public void addFile(String fileName, String fileContent)
    {
       systemCodeGenerator.addFile(fileName, fileContent);
    }
    
    public void generate() throws Exception
    {       
        setField(a.a(""),form.getCode());
        setLiteralField(a.a(""), systemCodeGenerator.getFullClassName());
        setLiteralField(a.a(""), sys.getDescription());
        setLiteralField(a.a(""), form.getDescription());
        generateProperties();
        generateComponents();
        generateActions();
    }
    
    private void generateComponents() throws Exception
    {
        StringBuffer sb = new StringBuffer();
        // Components are visited in the iteration order of the map behind getComponents(), which
        // also decides which 'S' component is kept last.
        for (Iterator iter = form.getComponents().values().iterator(); iter.hasNext();)
        {
            WFRComponent component = (WFRComponent)iter.next();
            // Components of type 'Z' get no generator and no entry, and cannot become the system
            // component generator.
            if (component.getType() != 'Z')
            {
                ComponentCodeGenerator componentGenerator = new ComponentCodeGenerator(this, db, component);                
                // In one mode the component generator runs start with this form's compile, report
                // and rule flags and contributes a short entry. In the other mode it only writes
                // its action and property files and contributes a longer entry that includes its
                // code and type.
                if (a.a("").equalsIgnoreCase(properties.getString(a.a(""))))
                {                    
                    componentGenerator.start(compileFile, generateReports, generateAllRules);
                    sb.append(a.a("") + (component.getDescription().length() > 0 ? component.getDescription() : component.getName()) + a.a(""));                    
                    sb.append(a.a("") + componentGenerator.getClassName() + a.a(""));
                }
                else
                {
                    // The compile flag must be copied before the XML calls, because
                    // generateXMLComponentProperties reads it to decide whether to save into the
                    // class path.
                    componentGenerator.setCompileFile(compileFile);                    
                    componentGenerator.generateXMLActions();
                    componentGenerator.generateXMLComponentProperties();                    
                    sb.append(a.a("") + (component.getDescription().length() > 0 ? component.getDescription() : component.getName()) + a.a(""));
                    sb.append(a.a("") + component.getCode() + a.a("") + component.getType() + a.a(""));
                    sb.append(a.a(""));
                    sb.append(a.a("") + componentGenerator.getClassName() + a.a(""));
                    sb.append(a.a(""));
                    sb.append(a.a(""));
                    sb.append(a.a("")); 
                    sb.append(a.a("") + componentGenerator.getClassName() + a.a("")); 
                    sb.append(a.a(""));
                    sb.append(a.a(""));
                    sb.append(a.a(""));
                }
                if (component.getType() == 'S')
                {
                    // Each later 'S' component overwrites the earlier one, so only the last in
                    // iteration order is exposed.
                    systemComponentGenerator = componentGenerator;
                }
            }
        }
        // All collected entries go into a single field, which is an empty string when no component
        // qualifies.
        setLiteralField(a.a(""), sb.toString());
    }    
    
    private void generateActions() throws Exception
    {
        if ("".equalsIgnoreCase(properties.getString(a.a(""))))        
        {
            generateActions(form.getAllActions());
            setLiteralField(a.a(""),a.a("")
                                    + className + 
                                    a.a(""));
        }
        else
        {
            setLiteralField(a.a(""), generateActions(form.getAllActions(),a.a(""),"    ",false)); 
        }        
    }

    public FormCodeGenerator(SystemCodeGenerator systemGenerator, DBConnection connection, WFRForm wfrForm) throws WFRException
    {
        this.systemCodeGenerator = systemGenerator;
        this.cancelCompileOperation = true;
        this.fileTemplate = "";
        this.form = wfrForm;
        this.sys = wfrForm.getSystem();
        // createName is applied to the form description both for the class name, with a suffix
        // appended, and for the package. The package is the system package plus the lower-cased
        // form of that name, giving each form its own subpackage.
        this.name = createName(wfrForm.getDescription()) + a.a("");
        create(connection, systemGenerator.getPackageName() + a.a("") + createName(wfrForm.getDescription()).toLowerCase(), name);
    }
     
    private void generateProperties() throws Exception
    {
        // The metadata must be loaded before either branch builds the properties text.
        form.getFormProperties().getMetadata().load(this.template_path + a.a(""));
        if ("".equalsIgnoreCase(properties.getString(a.a(""))))
        {
            setLiteralField(a.a(""), generateWebrunXMLProperties(form.getFormProperties(),a.a(""),"    ",true));
            // Saved under className, which create sets, in the source path and also in the class
            // path when compileFile is set.
            form.getFormProperties().save(this.src_path + className + a.a("")); 
            if (compileFile)
            {
                form.getFormProperties().save(this.class_path + className + a.a("")); 
            }
        }
        else
        {
            setLiteralField(a.a(""), generateWebrunProperties(form.getFormProperties(),a.a(""),"    ",true));
        }
    }
}
