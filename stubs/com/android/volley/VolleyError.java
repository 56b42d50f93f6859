/*
 * Stand-in for Volley's VolleyError, the error that Response.ErrorListener receives.
 */
package com.android.volley;

public class VolleyError extends Exception {
	public VolleyError(Throwable cause) {
		super(cause);
	}
}
