/*
 * Stand-in for the NganLuong payment SDK (not served by any registry): an order to check out.
 */
package com.peacesoft.nganluong;

import java.util.ArrayList;

public class NganLuongPayment {
	String recipient;
	String methodName;
	String orderCode;
	final ArrayList<NganLuongItem> items = new ArrayList<NganLuongItem>();

	public void setRecipient(String recipient) {
		this.recipient = recipient;
	}

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	public void setOrderCode(String orderCode) {
		this.orderCode = orderCode;
	}

	public void addItem(NganLuongItem item) {
		items.add(item);
	}
}
