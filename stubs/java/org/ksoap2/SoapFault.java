/*
 * Stand-in for the ksoap2-android SOAP client (org.ksoap2): the fault a SOAP reply carries.
 */
package org.ksoap2;

import java.io.IOException;

public class SoapFault extends IOException {
	public SoapFault(String faultcode, String faultstring) {
		super(faultcode + ": " + faultstring);
	}
}
