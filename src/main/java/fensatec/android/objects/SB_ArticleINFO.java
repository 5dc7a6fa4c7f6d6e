package fensatec.android.objects;

/**
 * An article as the service's article list gives it.
 */
public class SB_ArticleINFO {
	private int ArticleID;
	private String ArticleTitle;
	private String CategoryName;
	private String Contents;
	private boolean DoublePage;
	private int EditionID;
	private String EditionName;
	private String ImageUrl;
	private int NewsID;
	private int PageID;
	private int PageNumber;
	private String PageUrl1;
	private String PageUrl2;
	private String PublishNumber;
	private String ThumbUrl;

	public int getArticleID() {
		return ArticleID;
	}

	public void setArticleID(int articleID) {
		this.ArticleID = articleID;
	}

	public String getArticleTitle() {
		return ArticleTitle;
	}

	public void setArticleTitle(String articleTitle) {
		this.ArticleTitle = articleTitle;
	}

	public String getCategoryName() {
		return CategoryName;
	}

	public void setCategoryName(String categoryName) {
		this.CategoryName = categoryName;
	}

	public String getContents() {
		return Contents;
	}

	public void setContents(String contents) {
		this.Contents = contents;
	}

	public boolean isDoublePage() {
		return DoublePage;
	}

	public void setDoublePage(boolean doublePage) {
		this.DoublePage = doublePage;
	}

	public int getEditionID() {
		return EditionID;
	}

	public void setEditionID(int editionID) {
		this.EditionID = editionID;
	}

	public String getEditionName() {
		return EditionName;
	}

	public void setEditionName(String editionName) {
		this.EditionName = editionName;
	}

	public String getImageUrl() {
		return ImageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.ImageUrl = imageUrl;
	}

	public int getNewsID() {
		return NewsID;
	}

	public void setNewsID(int newsID) {
		this.NewsID = newsID;
	}

	public int getPageID() {
		return PageID;
	}

	public void setPageID(int pageID) {
		this.PageID = pageID;
	}

	public int getPageNumber() {
		return PageNumber;
	}

	public void setPageNumber(int pageNumber) {
		this.PageNumber = pageNumber;
	}

	public String getPageUrl1() {
		return PageUrl1;
	}

	public void setPageUrl1(String pageUrl1) {
		this.PageUrl1 = pageUrl1;
	}

	public String getPageUrl2() {
		return PageUrl2;
	}

	public void setPageUrl2(String pageUrl2) {
		this.PageUrl2 = pageUrl2;
	}

	public String getPublishNumber() {
		return PublishNumber;
	}

	public void setPublishNumber(String publishNumber) {
		this.PublishNumber = publishNumber;
	}

	public String getThumbUrl() {
		return ThumbUrl;
	}

	public void setThumbUrl(String thumbUrl) {
		this.ThumbUrl = thumbUrl;
	}
}
