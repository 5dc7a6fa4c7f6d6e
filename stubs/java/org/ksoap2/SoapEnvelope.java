/*
 * Stand-in for the ksoap2-android SOAP client (org.ksoap2), which no registry serves: the SOAP 1.1
 * envelope that the app fills and HttpTransportSE sends and reads back.
 */
package org.ksoap2;

public class SoapEnvelope {
	public static final int VER11 = 110;

	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

	public boolean dotNet;
	public Object bodyIn;
	public Object bodyOut;

	public SoapEnvelope(int version) {
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}
}
