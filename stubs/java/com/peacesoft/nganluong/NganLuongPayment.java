/*
 * Stand-in for the NganLuong payment SDK (not served by any registry): an order to check out.
 */
package com.peacesoft.nganluong;

public class NganLuongPayment {
	String orderCode;

	public void setRecipient(String recipient) {
	}

	public void setMethodName(String methodName) {
	}

	public void setOrderCode(String orderCode) {
		this.orderCode = orderCode;
	}

	public void addItem(NganLuongItem item) {
	}
}
