<%@ tag body-content="scriptless" display-name="Hello" %>
<%@ attribute name="name" required="true" %>
<%@ variable name-given="greeting" scope="AT_END" %>
<jsp:doBody var="greeting"/>Hello, ${name}: ${greeting}
