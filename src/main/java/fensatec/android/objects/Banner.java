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
	private int CategoryID;
	private String CategoryName;

	public int getBannerID() {
		return BannerID;
	}

	public void setBannerID(int bannerID) {
		this.BannerID = bannerID;
	}

	public String getTitle() {
		return Title;
	}

	public void setTitle(String title) {
		this.Title = title;
	}

	public String getImageUrl() {
		return ImageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.ImageUrl = imageUrl;
	}

	public String getNavigateUrl() {
		return NavigateUrl;
	}

	public void setNavigateUrl(String navigateUrl) {
		this.NavigateUrl = navigateUrl;
	}

	public int getOrdinal() {
		return Ordinal;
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
