/*
 * Stand-in for the ksoap2-android SOAP client (org.ksoap2): lets an envelope send byte[] values as
 * base64 text.
 */
package org.ksoap2.serialization;

public class MarshalBase64 {
	public void register(SoapSerializationEnvelope envelope) {
		envelope.base64 = true;
	}
}
