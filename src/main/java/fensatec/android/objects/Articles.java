/*
 * Plain holder of one article's fields, filled and read through its accessors. Page holds these in
 * its BaiVietLienQuan array, and ListTextActivity passes NoiDung on to be shown as HTML.
 */
package fensatec.android.objects;

import java.io.Serializable;

/**
 * One article of an issue, tied to the page it stands on.
 */
public class Articles implements Serializable {
	private int MaBaiViet;
	private int MaTrang;
	private int MaAnPham;
	private String TieuDe;
	/**
	 * Rendered with Html.fromHtml by NewViewTextForSwipeActivity, so markup here is shown as
	 * formatted text.
	 */
	private String NoiDung;
	private int SoThuTu;
	private int UserID;

	public int getMaBaiViet() {
		return MaBaiViet;
	}

	public void setMaBaiViet(int maBaiViet) {
		this.MaBaiViet = maBaiViet;
	}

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

	public String getTieuDe() {
		return TieuDe;
	}

	public void setTieuDe(String tieuDe) {
		this.TieuDe = tieuDe;
	}

	public String getNoiDung() {
		return NoiDung;
	}

	public void setNoiDung(String noiDung) {
		this.NoiDung = noiDung;
	}

	public int getSoThuTu() {
		return SoThuTu;
	}

	public void setSoThuTu(int soThuTu) {
		this.SoThuTu = soThuTu;
	}

	public int getUserID() {
		return UserID;
	}

	public void setUserID(int userID) {
		this.UserID = userID;
	}
}
