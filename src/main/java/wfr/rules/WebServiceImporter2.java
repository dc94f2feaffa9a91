package wfr.rules;

/**
 * Second web-service importer of a system's rules, created and handed out by WFRRuleManager.
 */
public class WebServiceImporter2 {
}
