package fensatec.android.objects;

/**
 * A discount coupon: its discount, whether that is a percentage, and its status.
 */
public class Coupon {
	private int Discount;
	private int IsPercent;
	private int Status;

	public void setDiscount(int discount) {
		this.Discount = discount;
	}

	public void setIsPercent(int isPercent) {
		this.IsPercent = isPercent;
	}

	public void setStatus(int status) {
		this.Status = status;
	}
}
