/*
 * Stand-in for Volley's Response listeners: the plug-in's code answers with the response headers
 * too, in a two-argument onResponse that the served Volley lacks.
 */
package com.android.volley;

import java.util.Map;

public class Response<T> {
	public interface Listener<T> {
		void onResponse(T response, Map<String, String> headers);
	}

	public interface ErrorListener {
		void onErrorResponse(VolleyError error);
	}
}
