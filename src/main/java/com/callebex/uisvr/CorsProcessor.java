package com.callebex.uisvr;

public class CorsProcessor {
	// Builds the answer to a CORS preflight (OPTIONS) request
	public static HttpResponse processCors(HttpRequest req) {
		HttpResponse response = new HttpResponse();
		response.setStatus(200);
		response.setOptions(true);
		String refheads = req.getHead("Access-Control-Request-Headers");
		if (refheads != null) {
			response.setRefheads(refheads);
		}
		String origin = req.getHead("Origin");
		// Any other origin keeps the default localhost origin.
		if (origin != null && origin.equals("http://" + req.getHead("Host"))) {
			response.setReforigin(origin);
		}
		response.bodyReady();
		return response;
	}
}
