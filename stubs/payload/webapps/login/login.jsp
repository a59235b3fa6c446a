<%-- Stand-in login page of the product being installed. --%>
