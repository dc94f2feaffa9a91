/*
 * Static helpers that give JSP pages locale, language, charset, edition and text-conversion
 * services by delegating to Resources, Functions, WFRSystem and Settings, while type and version
 * return fixed strings. None of the helpers keeps state of its own.
 */
package wfr.tags;

import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import wfr.com.WFRForm;
import wfr.com.WFRSystem;
import wfr.util.ApplicationResources;
import wfr.util.Functions;
import wfr.util.Language;
import wfr.util.Resources;
import wfr.util.Settings;

public class JspFunctionsTag {

	public JspFunctionsTag(){
	}

	/**
	 * Goes through Resources.getInstance, which may also store the chosen instance in the session
	 * and in the thread slot.
	 */
	public static Locale locale(HttpServletRequest request) {
		return Resources.getLocale(request);
	}
	
	public static String toHTML(String htmlData) {
		return Functions.stringToHTMLString(htmlData);
	}
	
	public static String type(){
		return "Enterprise";
	}
	
	public static String version(){
		return "2.7.0.44";
	}
	
	public static Boolean isEnterpriseType(){
		return WFRSystem.isEnterpriseType();
	}
	
	/**
	 * Returns the live map held by Resources, not a copy, so callers see configuration reloads.
	 */
	public static Map<String, Language> locales(){
		return Resources.getLanguages();
	}
	
	public static Boolean isStandardType(){
		return WFRSystem.isStandardType();
	}
	
	public static String charset(){
		return Settings.CHARSET;
	}
	
	public static Boolean isProfessionalType(){
		return WFRSystem.isProfessionalType();
	}
	
	public static String translate(String html, WFRForm form, ApplicationResources appResources){
		return Functions.translate(html, form, appResources);
	}
}
