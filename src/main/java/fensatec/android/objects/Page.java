/*
 * Plain holder of one page of an issue: the MaTrang and MaAnPham fields it shares with Articles,
 * two image addresses, stored file names, download flags, owner and related articles. It is
 * Serializable, and so is Articles, so a Page can be written out together with its article array.
 */
package fensatec.android.objects;

import java.io.Serializable;

/**
 * One page of an issue: its image addresses, the file names it is kept under and whether
 * the full image and the thumbnail were downloaded.
 */
public class Page implements Serializable {
	private int MaTrang;
	private int MaAnPham;
	private int SoThuTu;
	/**
	 * Addresses may contain backslashes; ImageLoader.fetch and the MyUtils ratio helpers turn them
	 * into slashes before use.
	 */
	private String FullUrl;
	private String ThumbUrl;
	private String TenHinhFull;
	private String TenHinhThumb;
	/**
	 * Stored as ints rather than booleans; this class puts no rule on their values.
	 */
	private int FullDownloaded;
	private int ThumbDownloaded;
	private int UserID;
	/**
	 * Null until set; every element must stay Serializable for the Page to serialize.
	 */
	private Articles[] BaiVietLienQuan;

	public int getMaTrang() {
		return MaTrang;
	}

	public void setMaTrang(int maTrang) {
		this.MaTrang = maTrang;
	}

	public int getMaAnPham() {
		return MaAnPham;
	}

	public void setMaAnPham(int maAnPham) {
		this.MaAnPham = maAnPham;
	}

	public int getSoThuTu() {
		return SoThuTu;
	}

	public void setSoThuTu(int soThuTu) {
		this.SoThuTu = soThuTu;
	}

	public String getFullUrl() {
		return FullUrl;
	}

	public void setFullUrl(String fullUrl) {
		this.FullUrl = fullUrl;
	}

	public String getThumbUrl() {
		return ThumbUrl;
	}

	public void setThumbUrl(String thumbUrl) {
		this.ThumbUrl = thumbUrl;
	}

	public String getTenHinhFull() {
		return TenHinhFull;
	}

	public void setTenHinhFull(String tenHinhFull) {
		this.TenHinhFull = tenHinhFull;
	}

	public String getTenHinhThumb() {
		return TenHinhThumb;
	}

	public void setTenHinhThumb(String tenHinhThumb) {
		this.TenHinhThumb = tenHinhThumb;
	}

	public int getFullDownloaded() {
		return FullDownloaded;
	}

	public void setFullDownloaded(int fullDownloaded) {
		this.FullDownloaded = fullDownloaded;
	}

	public int getThumbDownloaded() {
		return ThumbDownloaded;
	}

	public void setThumbDownloaded(int thumbDownloaded) {
		this.ThumbDownloaded = thumbDownloaded;
	}

	public int getUserID() {
		return UserID;
	}

	public void setUserID(int userID) {
		this.UserID = userID;
	}

	public Articles[] getBaiVietLienQuan() {
		return BaiVietLienQuan;
	}

	public void setBaiVietLienQuan(Articles[] baiVietLienQuan) {
		this.BaiVietLienQuan = baiVietLienQuan;
	}
}
