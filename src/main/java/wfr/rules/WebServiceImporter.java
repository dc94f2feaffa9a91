package wfr.rules;

/**
 * Web-service importer of a system's rules, created and handed out by WFRRuleManager.
 */
public class WebServiceImporter {
}
