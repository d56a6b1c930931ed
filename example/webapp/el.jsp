<p>${user.name} ${a + b * 2 > 3 ? 'x' : "y"} ${not empty list and list[0].ok}</p>
<jsp:include page="${base}/a.jsp"/>
<jsp:useBean id="${x}" class="java.util.Date"/>
<jsp:useBean id="\${y}" class="java.util.Date"/>
${a +}
