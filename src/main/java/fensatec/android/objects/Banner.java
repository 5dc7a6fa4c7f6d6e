/*
 * Plain holder of one banner's title, image and link addresses, order and category. Only
 * CategoryID and CategoryName can be read back through getters; the other fields are only written
 * through their setters.
 */
package fensatec.android.objects;

/**
 * A banner of the service, in its category.
 */
public class Banner {
	private int BannerID;
	private String Title;
	private String ImageUrl;
	private String NavigateUrl;
	private int Ordinal;
	/**
	 * Same pair of fields as Category holds.
	 */
	private int CategoryID;
	private String CategoryName;

	public void setBannerID(int bannerID) {
		this.BannerID = bannerID;
	}

	public void setTitle(String title) {
		this.Title = title;
	}

	public void setImageUrl(String imageUrl) {
		this.ImageUrl = imageUrl;
	}

	public void setNavigateUrl(String navigateUrl) {
		this.NavigateUrl = navigateUrl;
	}

	public void setOrdinal(int ordinal) {
		this.Ordinal = ordinal;
	}

	public int getCategoryID() {
		return CategoryID;
	}

	public void setCategoryID(int categoryID) {
		this.CategoryID = categoryID;
	}

	public String getCategoryName() {
		return CategoryName;
	}

	public void setCategoryName(String categoryName) {
		this.CategoryName = categoryName;
	}
}
