/*
 * Stand-in for the NganLuong payment SDK (not served by any registry): one item of an order.
 */
package com.peacesoft.nganluong;

public class NganLuongItem {
	String name;
	int quantity;
	int amount;

	public void setName(String name) {
		this.name = name;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public void setAmount(int amount) {
		this.amount = amount;
	}
}
