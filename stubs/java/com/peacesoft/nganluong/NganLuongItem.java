/*
 * Stand-in for the NganLuong payment SDK (not served by any registry): one item of an order.
 */
package com.peacesoft.nganluong;

public class NganLuongItem {
	public void setName(String name) {
	}

	public void setQuantity(int quantity) {
	}

	public void setAmount(int amount) {
	}
}
