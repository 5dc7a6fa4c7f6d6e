/*
 * Plain holder filled field by field through setters only; nothing in this class reads the values
 * back. It gathers an article's title, category and text with the edition, page and image
 * addresses it belongs to.
 */
package fensatec.android.objects;

/**
 * An article as the service's article list gives it.
 */
public class SB_ArticleINFO {
	private int ArticleID;
	private String ArticleTitle;
	private String CategoryName;
	private String Contents;
	/**
	 * The one boolean here, while comparable flags in Page and TOC are ints.
	 */
	private boolean DoublePage;
	private int EditionID;
	private String EditionName;
	private String ImageUrl;
	private int NewsID;
	private int PageID;
	/**
	 * Same name and type as TOC's PageNumber.
	 */
	private int PageNumber;
	private String PageUrl1;
	private String PageUrl2;
	/**
	 * Kept as text, unlike the numeric EditionID, NewsID and PageID.
	 */
	private String PublishNumber;
	private String ThumbUrl;

	public void setArticleID(int articleID) {
		this.ArticleID = articleID;
	}

	public void setArticleTitle(String articleTitle) {
		this.ArticleTitle = articleTitle;
	}

	public void setCategoryName(String categoryName) {
		this.CategoryName = categoryName;
	}

	public void setContents(String contents) {
		this.Contents = contents;
	}

	public void setDoublePage(boolean doublePage) {
		this.DoublePage = doublePage;
	}

	public void setEditionID(int editionID) {
		this.EditionID = editionID;
	}

	public void setEditionName(String editionName) {
		this.EditionName = editionName;
	}

	public void setImageUrl(String imageUrl) {
		this.ImageUrl = imageUrl;
	}

	public void setNewsID(int newsID) {
		this.NewsID = newsID;
	}

	public void setPageID(int pageID) {
		this.PageID = pageID;
	}

	public void setPageNumber(int pageNumber) {
		this.PageNumber = pageNumber;
	}

	public void setPageUrl1(String pageUrl1) {
		this.PageUrl1 = pageUrl1;
	}

	public void setPageUrl2(String pageUrl2) {
		this.PageUrl2 = pageUrl2;
	}

	public void setPublishNumber(String publishNumber) {
		this.PublishNumber = publishNumber;
	}

	public void setThumbUrl(String thumbUrl) {
		this.ThumbUrl = thumbUrl;
	}
}
