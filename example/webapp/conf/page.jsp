<%@ page pageEncoding="ISO-8859-1" %>
${kept.as.text}
<% scripting(); %>
