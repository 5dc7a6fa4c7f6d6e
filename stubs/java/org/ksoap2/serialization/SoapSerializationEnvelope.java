/*
 * Stand-in for the ksoap2-android SOAP client (org.ksoap2): writes the request's SoapObject as a
 * SOAP 1.1 body and reads a reply into SoapObject / SoapPrimitive values.
 */
package org.ksoap2.serialization;

import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class SoapSerializationEnvelope extends SoapEnvelope {
	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	/** The single result of the reply's ...Response element, or null when it has none. */
	public Object getResponse() throws SoapFault {
		if (bodyIn instanceof SoapFault)
			throw (SoapFault) bodyIn;
		SoapObject body = (SoapObject) bodyIn;
		return body == null || body.getPropertyCount() == 0 ? null : body.getProperty(0);
	}

	public String write() throws IOException {
		SoapObject request = (SoapObject) bodyOut;
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		sb.append("<soap:Envelope xmlns:soap=\"").append(ENV).append("\" xmlns:xsi=\"").append(XSI)
				.append("\"><soap:Body>");
		sb.append('<').append(request.getName()).append(" xmlns=\"").append(request.getNamespace())
				.append("\">");
		for (int i = 0; i < request.getPropertyCount(); i++) {
			PropertyInfo info = request.getPropertyInfo(i);
			sb.append('<').append(info.name);
			if (info.value == null) {
				sb.append(" xsi:nil=\"true\"/>");
				continue;
			}
			sb.append('>');
			if (info.value instanceof byte[])
				sb.append(Base64.encodeToString((byte[]) info.value, Base64.NO_WRAP));
			else
				sb.append(escape(info.value.toString()));
			sb.append("</").append(info.name).append('>');
		}
		sb.append("</").append(request.getName()).append("></soap:Body></soap:Envelope>");
		return sb.toString();
	}

	/** Reads a reply: bodyIn becomes the body's first element, or the fault it holds is thrown. */
	public void parse(InputStream in) throws IOException, XmlPullParserException {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser parser = factory.newPullParser();
		parser.setInput(in, "UTF-8");
		while (parser.next() != XmlPullParser.END_DOCUMENT) {
			if (parser.getEventType() == XmlPullParser.START_TAG && "Body".equals(parser.getName())
					&& ENV.equals(parser.getNamespace())) {
				parser.nextTag();
				Object body = read(parser);
				if ("Fault".equals(parser.getName())) {
					SoapObject fault = (SoapObject) body;
					throw new SoapFault(fault.getProperty("faultcode").toString(),
							fault.getProperty("faultstring").toString());
				}
				bodyIn = body instanceof SoapObject ? body : new SoapObject(parser.getNamespace(),
						parser.getName());
				return;
			}
		}
		throw new XmlPullParserException("no SOAP body");
	}

	// An element with children is a SoapObject, one with text a SoapPrimitive, an empty one an
	// empty SoapObject ("anyType{}"), an xsi:nil one null.
	private Object read(XmlPullParser parser) throws IOException, XmlPullParserException {
		String namespace = parser.getNamespace();
		String name = parser.getName();
		boolean nil = "true".equals(parser.getAttributeValue(XSI, "nil"));
		SoapObject object = new SoapObject(namespace, name);
		StringBuilder text = new StringBuilder();
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() == XmlPullParser.START_TAG)
				object.addProperty(parser.getName(), read(parser));
			else if (parser.getEventType() == XmlPullParser.TEXT)
				text.append(parser.getText());
		}
		if (nil)
			return null;
		if (object.getPropertyCount() == 0 && text.length() > 0)
			return new SoapPrimitive(text.toString());
		return object;
	}

	public static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
