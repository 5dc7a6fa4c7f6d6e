/*
 * Stand-in for the ksoap2-android SOAP client (org.ksoap2): the marshal for byte[] values, which
 * an envelope of this stand-in always writes as base64 text.
 */
package org.ksoap2.serialization;

public class MarshalBase64 {
	public void register(SoapSerializationEnvelope envelope) {
	}
}
