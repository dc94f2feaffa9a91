<%@ taglib prefix="w" uri="/WEB-INF/wfr.tld" %>
<% String part = request.getParameter("part"); %>
<html>
<body>
<p>${w:toHTML(param.text)}</p>
<% if ("message".equals(part)) { %><p><w:message key="LABEL_OK"><w:message-param value="${param.text}"/></w:message></p><% } %>
<% if ("message-param".equals(part)) { %><w:message-param value="${param.text}"/><% } %>
<% if ("import".equals(part)) { %><w:import src="${param.text}"/><% } %>
<% if ("locale".equals(part)) { %><p>${w:locale(pageContext.request)}</p><% } %>
</body>
</html>
