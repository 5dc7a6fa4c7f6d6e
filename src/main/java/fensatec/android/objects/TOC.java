/*
 * Plain Serializable holder for one table-of-contents entry. It keeps a title, target page number,
 * two ordering values, its section's id and name, the MaAnPham it shares with Page and Articles,
 * and an owner. Every field goes through a plain get/set pair with no checks.
 */
package fensatec.android.objects;

import java.io.Serializable;

/**
 * One entry of an issue's table of contents, in its section, pointing at a page.
 */
public class TOC implements Serializable {
	private int TocID;
	private int MaAnPham;
	/**
	 * An int flag, stored and returned unchanged.
	 */
	private int IsArticle;
	private int ItemID;
	private String Title;
	private int PageNumber;
	/**
	 * SortNum and Ordinal are separate values; this class never relates one to the other.
	 */
	private int SortNum;
	/**
	 * Accessors spell it SectionID, while Section uses getSectionId.
	 */
	private int SectionID;
	private String SectionName;
	private int Ordinal;
	private int UserID;

	public int getTocID() {
		return TocID;
	}

	public void setTocID(int tocID) {
		this.TocID = tocID;
	}

	public int getMaAnPham() {
		return MaAnPham;
	}

	public void setMaAnPham(int maAnPham) {
		this.MaAnPham = maAnPham;
	}

	public int getIsArticle() {
		return IsArticle;
	}

	public void setIsArticle(int isArticle) {
		this.IsArticle = isArticle;
	}

	public int getItemID() {
		return ItemID;
	}

	public void setItemID(int itemID) {
		this.ItemID = itemID;
	}

	public String getTitle() {
		return Title;
	}

	public void setTitle(String title) {
		this.Title = title;
	}

	public int getPageNumber() {
		return PageNumber;
	}

	public void setPageNumber(int pageNumber) {
		this.PageNumber = pageNumber;
	}

	public int getSortNum() {
		return SortNum;
	}

	public void setSortNum(int sortNum) {
		this.SortNum = sortNum;
	}

	public int getSectionID() {
		return SectionID;
	}

	public void setSectionID(int sectionID) {
		this.SectionID = sectionID;
	}

	public String getSectionName() {
		return SectionName;
	}

	public void setSectionName(String sectionName) {
		this.SectionName = sectionName;
	}

	public int getOrdinal() {
		return Ordinal;
	}

	public void setOrdinal(int ordinal) {
		this.Ordinal = ordinal;
	}

	public int getUserID() {
		return UserID;
	}

	public void setUserID(int userID) {
		this.UserID = userID;
	}
}
