/*
 * Stand-in for the ksoap2-android SOAP client (org.ksoap2): a request (its properties become child
 * elements) or an element of a reply that holds other elements.
 */
package org.ksoap2.serialization;

import java.util.ArrayList;

public class SoapObject {
	private final String namespace;
	private final String name;
	private final ArrayList<PropertyInfo> properties = new ArrayList<PropertyInfo>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public String getNamespace() {
		return namespace;
	}

	public String getName() {
		return name;
	}

	public SoapObject addProperty(PropertyInfo propertyInfo) {
		properties.add(propertyInfo);
		return this;
	}

	public SoapObject addProperty(String name, Object value) {
		PropertyInfo info = new PropertyInfo();
		info.setName(name);
		info.setValue(value);
		return addProperty(info);
	}

	public int getPropertyCount() {
		return properties.size();
	}

	public PropertyInfo getPropertyInfo(int index) {
		return properties.get(index);
	}

	public Object getProperty(int index) {
		return properties.get(index).value;
	}

	public Object getProperty(String name) {
		for (PropertyInfo info : properties)
			if (info.name.equals(name))
				return info.value;
		throw new RuntimeException("illegal property: " + name);
	}

	public String getPropertyAsString(int index) {
		return String.valueOf(getProperty(index));
	}

	@Override
	public String toString() {
		// The prefix is fixed as anyType in this stub, unlike ksoap2, which writes the object's
		// own name before the brace.
		StringBuilder sb = new StringBuilder("anyType{");
		for (PropertyInfo info : properties)
			sb.append(info.name).append('=').append(info.value).append("; ");
		return sb.append('}').toString();
	}
}
