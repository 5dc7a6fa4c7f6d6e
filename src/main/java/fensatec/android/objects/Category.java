/*
 * Plain holder of one category's id and name, the same pair Banner carries as CategoryID and
 * CategoryName.
 */
package fensatec.android.objects;

/**
 * A category of the service's banners.
 */
public class Category {
	private int CategoryID;
	private String CategoryName;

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
