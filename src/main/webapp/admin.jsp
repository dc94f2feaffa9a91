<%@ taglib prefix="w" uri="/WEB-INF/wfr.tld" %>
<w:admin-controller/>
<html>
<body>
<p><w:message key="LABEL_ADMINISTRATION"/></p>
</body>
</html>
