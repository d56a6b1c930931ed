<%@ pge %>
<%@ page nosuch="1" %>
<%@ page info="a" info="a" %>
<%@ page contentType="text/html" %>
<%@ page contentType="text/xml" %>
<%@ page language="cobol" %>
<%@ page autoFlush="false" buffer="none" %>
<%@ page session="yes" buffer="99999999999k" %>
<%@ %>
</jsp:include>
<jsp:nosuch/>
<jsp:include page="a.jsp">
<% int a = 1;
