/*
 * Checks lookups of several enums from stored text: by description ignoring case, and by code. It
 * also checks the fallback each gives for an unknown name, which is null for some and a default
 * constant for others. It further covers the grid event parameter list's parsing and bracketed
 * output, and the mapping of flow type names.
 */
package wfr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import wfr.com.ActionType;
import wfr.com.ImageType;
import wfr.rules.WFRRuleType;
import wfr.sys.HTMLInterface.ComponentProperty;
import wfr.sys.HTMLInterface.GridEventParam;

public class EnumLookupTest {
	@Test
	public void findsByDescriptionIgnoringCase() {
		assertEquals(ComponentProperty.FLUXOS_WEB, ComponentProperty.getByDescription("fluxos_web"));
		assertNull(ComponentProperty.getByDescription("NO_SUCH_PROPERTY"));
		assertEquals(ActionType.EXECUTE_RULE, ActionType.getByDescription(ActionType.EXECUTE_RULE.getDescription().toLowerCase()));
		assertEquals(ActionType.UNKNOW, ActionType.getByDescription("NO_SUCH_ACTION"));
		assertEquals(ActionType.EXECUTE_RULE, ActionType.getByCode(12));
		assertEquals(ImageType.STRETCH, ImageType.getByDescription("Stretch"));
		assertNull(ImageType.getByDescription("NO_SUCH_TYPE"));
	}

	@Test
	public void readsAndWritesGridEventParams() {
		// As the expected list shows, entries are split by a line break or a comma and matched
		// ignoring case, and the unknown entry is dropped rather than failing.
		List<GridEventParam> list = GridEventParam.asList("query_values_list\nPRIMARY_KEY_LIST, UNKNOWN");
		assertEquals(Arrays.asList(GridEventParam.QUERY_VALUES_LIST, GridEventParam.PRIMARY_KEY_LIST), list);
		assertEquals("[\"QUERY_VALUES_LIST\",\"PRIMARY_KEY_LIST\"]", GridEventParam.asStringArray(list));
		assertEquals("[]", GridEventParam.asStringArray(Collections.<GridEventParam>emptyList()));
		assertEquals(Collections.emptyList(), GridEventParam.asList(""));
	}

	@Test
	public void mapsFlowTypeNames() {
		for (WFRRuleType type : WFRRuleType.values()) {
			assertEquals(type, WFRRuleType.get(type.getFlowName()));
		}
		// Surrounding spaces are ignored and several flow names fold onto one type, while unknown
		// and null names fall back to OBJECT.
		assertEquals(WFRRuleType.LONG, WFRRuleType.get(" inteiro "));
		assertEquals(WFRRuleType.DOUBLE, WFRRuleType.get("NUMERO"));
		assertEquals(WFRRuleType.DATE, WFRRuleType.get("HORA"));
		assertEquals(WFRRuleType.STRING, WFRRuleType.get("FORMULARIO"));
		assertEquals(WFRRuleType.OBJECT, WFRRuleType.get("SOMETHING_ELSE"));
		assertEquals(WFRRuleType.OBJECT, WFRRuleType.get(null));
	}
}
