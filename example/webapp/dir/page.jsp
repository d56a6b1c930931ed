<%@ include file="header.jspf" %>
<p>body</p>
<%@ include file="/common/footer.jspf" %>
<%@ include file="missing.jspf" %>
