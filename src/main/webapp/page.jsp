<%@ taglib prefix="w" uri="/WEB-INF/wfr.tld" %>
<w:controller>
<html>
<body>
<p><w:message key="LABEL_OK"/></p>
<w:import src="page.js"/>
</body>
</html>
</w:controller>
