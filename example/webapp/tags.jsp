<%@ taglib prefix="ex" uri="http://example.org/tags/example" %>
<%@ taglib prefix="m" uri="http://example.org/tags/mapped" %>
<%@ taglib prefix="jx" uri="http://example.org/tags/jar" %>
<%@ taglib prefix="t" tagdir="/WEB-INF/tags" %>
<ex:repeat var="i" times="3">
  <jx:upper>item ${i}</jx:upper>
</ex:repeat>
<m:repeat var="j" times="<%= 2 %>"><t:hello name="${j}"/></m:repeat>
<t:hello name="me"><% out.print(1); %></t:hello>
<ex:nosuch/>
${ex:abs(-1)}
