<%@ page contentType="text/html; charset=UTF-8" import="java.util.*, java.io.File" buffer="16kb" session="false" isThreadSafe="false" info="sample" errorPage="error.jsp" %>
<%-- A standard-syntax page: directives, scripting and standard actions. --%>
<html>
<%! private int count = 3; %>
<body>
<ul>
<% for (int i = 0; i < count; i++) { %>
  <li>Item <%= i %></li>
<% } %>
</ul>
<jsp:include page="footer.jsp">
  <jsp:param name="year" value="2026"/>
</jsp:include>
</body>
</html>
