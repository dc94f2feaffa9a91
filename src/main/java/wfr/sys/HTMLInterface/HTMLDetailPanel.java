/*
 * Embeds another form, the one named by CODIGO_FORM, as a detail panel inside a parent form. It
 * wraps an inner HTMLForm whose filter is parsed from the parent result set through the PARAMETROS
 * property. Most operations first call initAll, which always rebuilds the inner form, or init,
 * which reuses an existing one, and then forward the call to the inner form or to each of its
 * elements. The inner result set is registered in data under its form code, and the panel passes
 * its offsets, request, response and access rights down to the inner form. When hasParams is
 * false, the operations that change data (include, edit, post, delete, cancel, endDelete, end) do
 * nothing beyond rebuilding.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.com.WFRComponent;
import wfr.com.WFRForm;
import wfr.com.WFRSystem;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.sys.Criteria;
import wfr.sys.ResultSetProperties;
import wfr.sys.WFRData;
import wfr.sys.WFRPrintWriter;
import wfr.util.Functions;
import wfr.util.Int;

public class HTMLDetailPanel extends HTMLElement {

	/**
	 * Inner form; null until createForm runs for a component that has a form reference.
	 */
	private HTMLForm form;
	private static final long serialVersionUID = -6551700920328434132L;
	/**
	 * Set by post when the detail record was deleted instead of saved, so that end calls
	 * endDelete.
	 */
	private boolean deleted;
	private boolean hasParams;

	/**
	 * Rebuilds the inner form and moves every inner element to its last record; first, previous
	 * and next follow the same pattern.
	 */
	public void last() throws Exception {
		initAll();
        form.createElements();
        HTMLElement e;
        for (Iterator iterator = form.getElements().iterator(); iterator.hasNext(); e.last())
            e = (HTMLElement) iterator.next();

    }

	public void startModify() throws Exception {
		init();
		if (hasParams)
            form.startModify();
    }

	public HTMLDetailPanel(HTMLInterface htmlInterface, WFRData data, WFRSystem sys,
                           WFRComponent component, ResultSet rs, PrintWriter out)
			throws Exception {
        super(htmlInterface, data, sys, component, rs, out);
		deleted = false;
		hasParams = true;
    }

	/**
	 * Recomputes hasParams and creates the inner form only if none exists yet; initAll does the
	 * same but always builds a new one.
	 */
	public void init() throws Exception {
		hasParams = component.getProperty(ComponentProperty.PARAMETROS).length() > 0;
		createForm(false);
    }

	/**
	 * Also propagates the div to every inner element, creating the elements first so that the list
	 * is populated.
	 */
	@Override
	protected void setDiv(String div) throws Exception {
		this.div = div;
		if (form != null) {
            form.createElements();
            List elements = form.getElements();
            if (elements != null) {
                HTMLElement e;
                for (Iterator iterator = elements.iterator(); iterator.hasNext(); e.setDiv(div))
                    e = (HTMLElement) iterator.next();

            }
        }
    }

	/**
	 * Closes the cached result sets of the inner form and of this component so that initAll
	 * reopens them. It returns to edit when the parent row is in edit, then redraws the panel.
	 */
	public void refresh() throws Exception {
		if (component.hasFormReference()) {
            String formCode = component.getProperty(ComponentProperty.CODIGO_FORM);
            data.closeFormResultSet(formCode, null);
            data.closeObjectResultSet(component);
            initAll();
            if (data.isInEdit(rs))
                edit();
            innerHTML(new WFRPrintWriter(out), "");
        }
    }

	/**
	 * The detail parameters are parsed from the current parent row, and their field types are
	 * taken from the detail form's definition. The inner form is positioned at the panel offset
	 * plus the component's own coordinates, and includeMode mirrors whether its result set is
	 * inserting.
	 */
	private void createForm(boolean refresh) throws Exception {
		if (component.hasFormReference()) {
            Criteria parameters = null;
            if (hasParams) {
                parameters = data.parseMasterDetail(rs, component.getProperty(ComponentProperty.PARAMETROS), request);
                parameters.updateFieldsType(sys.getForm(component.getProperty(ComponentProperty.CODIGO_FORM), data.connection()));
            }
            if (form == null || refresh) {
                form = new HTMLForm(htmli, sys, component.getProperty(ComponentProperty.CODIGO_FORM), component.getCodeStr(), data, out, parameters, !refresh, request);
            }
            data.setFormResultSet(form.getWFRForm().getCodeStr(), form.getResultSet());
            form.setOffSetTop(top + component.getY());
            form.setOffSetLeft(left + component.getX());
            form.setHttpServletRequest(request);
            includeMode = data.isInInsert(form.getResultSet());
        }
    }

	public void first() throws Exception {
		initAll();
        form.createElements();
        HTMLElement e;
        for (Iterator iterator = form.getElements().iterator(); iterator.hasNext(); e.first())
            e = (HTMLElement) iterator.next();

    }

	/**
	 * One pixel smaller than the component, as is getWidth.
	 */
	@Override
	public int getHeight() {
		return component.getHeight() - 1;
    }

	/**
	 * Applies only to codes named in PARAMETROS while the parent has a row. It returns whether
	 * that parent column changed, with an old null read as "". For example, an old value "A" set
	 * to "B" returns true.
	 */
	public boolean setValue(String componentCode, String value) throws Exception {
		if (hasParams && rs != null && data.hasData(rs)) {
            Criteria parameters = new Criteria(component.getProperty(ComponentProperty.PARAMETROS));
            if (parameters.hasValue(componentCode)) {
                String s = rs.getString(componentCode);
                if (s == null)
                    s = "";
                super.setValue(componentCode, value);
                return !s.equals(rs.getString(componentCode));
            }
        }
        return false;
    }

	public void setHttpServletRequest(HttpServletRequest request) {
        this.request = request;
        if (form != null)
            form.setHttpServletRequest(request);
    }

	/**
	 * Collects the panel's own errors, then the inner form's errors, then each inner element's
	 * errors.
	 */
	public List getErrors() {
		List all = new ArrayList();
        all.addAll(errors);
        if (form == null)
            return all;
        List elements = form.getElements();
        all.addAll(form.getErrors());
        if (elements != null) {
            for (int i = 0; i < elements.size(); i++) {
                all.addAll(((HTMLElement) elements.get(i)).getErrors());
            }

        }
        return all;
    }

	/**
	 * Brings a browsing inner form into the parent's edit or include mode.
	 */
	private void checkMode() throws Exception {
		ResultSetProperties resultSetProperties = getParentResultSetProperties();
        if (resultSetProperties != null && resultSetProperties.isInEditMode() && form.isInBrowseMode())
            edit();
        if (resultSetProperties != null && resultSetProperties.isInIncludeMode() && form.isInBrowseMode())
            include(true);
    }

	/**
	 * Starts an insert only when there are parameters, no insert is already running and the inner
	 * result set has no row. The filter derived from the parent row is set first.
	 */
	public void include(boolean isDefaultValues) throws Exception {
		initAll();
		if (hasParams && !includeMode && !data.hasData(form.getResultSet())) {
			form.setFormFilter(data.parseMasterDetail(rs, component.getProperty(ComponentProperty.PARAMETROS), request));
			includeMode = true;
			form.include(isDefaultValues);
		}
    }

	public void endDelete() throws Exception {
		init();
		if (hasParams) {
            form.endDelete();
            initAll();
        }
    }

	/**
	 * Needs form to exist, which an earlier init or initAll provides. The loop's update runs after
	 * each report assignment and sets the element's z-index to the panel's z-index plus its own
	 * plus 1. For example, a panel at 10 and an element at 2 give 13.
	 */
	public void designJsInit(String objVarName) throws Exception {
		form.setAccess(parentForm.getAccess());
		form.createElements();
		form.setOffSetTop(top + component.getY());
		form.setOffSetLeft(left + component.getX());
		HTMLElement element;
		for (Iterator iterator = form.getElements().iterator(); iterator.hasNext(); element.setZIndex(getZIndex() + element.getZIndex() + 1)) {
            element = (HTMLElement) iterator.next();
            element.setReport(report);
        }

		form.designJsComponents(a.a("") + component.getCode(), tabable);
		out.println(a.a("") + component.getCode()
                + a.a("") + objVarName + a.a("")
                + tabable + a.a(""));
    }

	public void error() throws Exception {
		init();
		form.error();
    }

	public HTMLForm getCreationForm() {
		return form;
    }

	public int getWidth() {
		return component.getWidth() - 1;
    }

	public void cancel() throws Exception {
		init();
		if (hasParams) {
            initAll();
            form.cancelUpdates(true, false);
            includeMode = false;
        }
    }

	/**
	 * Puts the inner form in the same mode as the parent before writing the object. The
	 * missing-form-reference check happens only after this mode change.
	 */
	public void designJsObject() throws Exception {
		if (hasParams) {
            if (parentForm.isInEditMode())
                edit();
            else if (parentForm.isInIncludeMode())
                include(true);
            else
                initAll();
        }
		else
			initAll();
        if (!component.hasFormReference())
            throw new WFRException(ExceptionMessage.ERROR_ASSOCIATE_COMPONENT_TO_FORM);
        StringBuilder sb = new StringBuilder();
        form.addFormLoadInformations();
        sb.append(a.a("")).append(component.getCode()).append(a.a("")).append(getClass().getSimpleName()).append(a.a("")).append(component.getForm().getSystem().getCode()).
                append(a.a("")).append(component.getForm().getCode()).append(a.a(""))
                .append(component.getCode()).append(a.a("")).append(this.getX()).append(a.a(""))
                .append(this.getY()).append(a.a("")).append(this.getWidth()).append(a.a(""))
                .append(this.getHeight()).append(a.a("")).append(Functions.stringToJs(component.getDescription())).append(a.a(""))
                .append(getJsShowValue()).append(a.a(""));
        sb.append(a.a(""));
        out.println(sb);
    }

	/**
	 * An empty changedCode rebuilds the inner form; otherwise it is created only when absent. Each
	 * element gets a fresh WFRPrintWriter over this.out, so the out parameter is not used. While
	 * inserting, one specific changedCode is replaced before it is forwarded.
	 */
	public void innerHTML(WFRPrintWriter out, String changedCode) throws Exception {
		if (changedCode.length() == 0)
			initAll();
		else if (form == null)
			init();
		checkMode();
		form.createElements();
		for (int index = 0; index < form.getElements().size(); index++) {
			HTMLElement element = form.getElements().get(index);
			out = new WFRPrintWriter(this.out);
			if (data.isInInsert(form.getResultSet())
					&& a.a("")
							.equals(changedCode))
                element.innerHTML(out, a.a(""));
            else
                element.innerHTML(out, changedCode);
        }

    }

	public void setHttpServletResponse(HttpServletResponse response) {
        this.response = response;
        if (form != null)
            form.setHttpServletResponse(response);
    }

	public void delete(boolean confirm, Int ref, WFRForm formPanel) throws Exception {
        init();
        if (hasParams)
            form.delete(confirm, ref, formPanel, false);
    }

	public void previous() throws Exception {
		initAll();
        form.createElements();
        HTMLElement e;
        for (Iterator iterator = form.getElements().iterator(); iterator.hasNext(); e.previous())
            e = (HTMLElement) iterator.next();

    }

	/**
	 * When the request carries the panel's marker parameter, the record is deleted and deleted is
	 * set if EXCLUIR_SE_INVISIVEL or the advanced property is true; otherwise updates are posted.
	 * includeMode is cleared afterwards in every case.
	 */
	public void post(boolean keepLock, boolean saveChanges, int offSet, WFRForm formPanel) throws Exception {
		init();
		if (hasParams) {
            if (request != null && a.a("").equals(
                    request.getParameter(a.a("") + component.getCode())))
                if (component.getPropertyAsBool(ComponentProperty.EXCLUIR_SE_INVISIVEL)
								|| Functions.stringToBoolean(sys.getAdvancedProperty(a.a("")
								, sys.isLegacy() ? "" : "")))	{
                    form.delete(saveChanges, new Int(offSet), formPanel, false);
                    deleted = true;
                } else {
                    form.postUpdates(keepLock, saveChanges, offSet, formPanel, false, false);
                } else {
                form.postUpdates(keepLock, saveChanges, offSet, formPanel, false, false);
            }
            includeMode = false;
        }
    }

	/**
	 * Acts only while the parent result set is browsing.
	 */
	public void absolute(int journey) throws Exception {
		if (data.isBrowse(rs)) {
            initAll();
            form.createElements();
            HTMLElement e;
            for (Iterator iterator = form.getElements().iterator(); iterator.hasNext(); e.absolute(journey))
                e = (HTMLElement) iterator.next();

        }
    }

	public void next() throws Exception {
		initAll();
        form.createElements();
        HTMLElement e;
        for (Iterator iterator = form.getElements().iterator(); iterator.hasNext(); e.next())
            e = (HTMLElement) iterator.next();

    }

	/**
	 * Stores the panel offset and gives the inner form the offset plus the component's position,
	 * so top 100 with y 40 places it at 140.
	 */
	public void setOffSetTop(int top) {
		this.top = top;
        if (form != null)
            form.setOffSetTop(this.top + component.getY());
    }

	public boolean setValue(String componentCode) throws Exception {
        return false;
    }

	public ResultSetProperties getParentResultSetProperties() {
		return data.getResultSetProperties(rs);
	}

	/**
	 * If the parent row exists and is not new but the detail has no row, an insert is started
	 * instead of an edit.
	 */
	public void edit() throws Exception {
		initAll();
		if (hasParams)
			if (!data.isInInsert(rs) && data.hasData(rs)
					&& !data.hasData(form.getResultSet()))
				include(true);
			else
				form.edit();
	}

	public void setOffSetLeft(int left) {
		this.left = left;
        if (form != null)
			form.setOffSetLeft(this.left + component.getX());
	}

	/**
	 * Registers the inner form as a child of the parent. Exceptions from setAccess are ignored, so
	 * registration still completes.
	 */
	public void setParentForm(HTMLForm form) {
		parentForm = form;
        if (this.form != null) {
			parentForm.addChild(this.form);
            try {
                this.form.setAccess(parentForm.getAccess());
            } catch (Exception e) {
            }
        }
	}

	public void end() throws Exception {
		init();
		if (hasParams)
            if (deleted)
                form.endDelete();
            else
                form.end();
    }

	private void initAll() throws Exception {
		hasParams = component.getProperty(ComponentProperty.PARAMETROS).length() > 0;
		createForm(true);
    }


}
