/*
 * Serializable data holder for one publication record: a flat set of int, double and String
 * fields, each reached through a plain getter and setter pair, plus two public constants. It has
 * no behaviour of its own. Every setter stores its argument as given, without range checks or
 * conversion, and nothing keeps the int price fields and the double USD fields consistent with
 * each other. Fields that are never set keep Java's defaults, 0 for numbers and null for strings,
 * so String getters such as getTenAnPham can return null.
 */
package fensatec.android.objects;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so Java derives one from the class's shape. Adding, removing or
 * retyping a field changes it, and instances serialized with the old shape then fail to
 * deserialize.
 */
public class AnPhamSapBao implements Serializable {
	/**
	 * Neither constant is read inside this class; any meaning they have lies with their callers.
	 */
	public static final String ANPHAM = "ANPHAM";

	public static final int OPTION_NOI_BAT = 1;
	
	private int AllowFull;
	private int AllowPreview;
	private String HinhDaiDien;
	private int InLibrary;
	private String TenHinh;
	private int isDownloaded;
	private int MaAnPham;
	private int MaLoaiAnPham;
	private int PreviewPageCount;
	private int SoTrang;
	private String TenAnPham;
	private String tenLoaiAnPham;
	private int priceTotal;
	/**
	 * The USD prices are doubles while the other prices are ints, and the two kinds are stored
	 * independently.
	 */
	private double priceOnlineUSD;
	private double priceTotalUSD;
	private String NgayDoc;
	private int UserID;
	private int totalChapter;
	private int PriceOnline;
	private String NgayMua;
	/**
	 * The explicit 0 matches the default an int field would get anyway; the same holds for soKy
	 * and the four options.
	 */
	private int giamGia = 0;
	private int SaleOnline;
	private int SalePrint;
	private int NeedLogin;
	private String NgayPhatHanh;
	private int soKy = 0;
	private int PricePrint;
	private int PriceSMS;
	private int SaleSMS;

	/**
	 * Four generic int slots with plain accessors; the class gives them no meaning of its own.
	 */
	private int option1 = 0;
	private int option2 = 0;
	private int option3 = 0;
	private int option4 = 0;

	public int getOption1() {
		return option1;
	}

	public void setOption1(int option1) {
		this.option1 = option1;
	}

	public int getOption2() {
		return option2;
	}

	public void setOption2(int option2) {
		this.option2 = option2;
	}

	public int getOption3() {
		return option3;
	}

	public void setOption3(int option3) {
		this.option3 = option3;
	}

	public int getOption4() {
		return option4;
	}

	public void setOption4(int option4) {
		this.option4 = option4;
	}

	/**
	 * Declared in the middle of the class next to its accessors; where a field is declared has no
	 * effect on how Java treats it.
	 */
	private int IsRemove;

	public int getIsRemove() {
		return IsRemove;
	}

	public void setIsRemove(int isRemove) {
		// The field and parameter names differ only in case, which Java treats as distinct names,
		// so no this. prefix is needed; most setters below follow the same pattern.
		IsRemove = isRemove;
	}

	private int unRead;

	public int getUnRead() {
		return unRead;
	}

	public void setUnRead(int unRead) {
		this.unRead = unRead;
	}

	public int getMaAnPham() {
		return MaAnPham;
	}

	public void setMaAnPham(int maAnPham) {
		MaAnPham = maAnPham;
	}

	public String getTenAnPham() {
		return TenAnPham;
	}

	public void setTenAnPham(String tenAnPham) {
		TenAnPham = tenAnPham;
	}

	public String getNgayPhatHanh() {
		return NgayPhatHanh;
	}

	public void setNgayPhatHanh(String ngayPhatHanh) {
		NgayPhatHanh = ngayPhatHanh;
	}

	public int getSoTrang() {
		return SoTrang;
	}

	public void setSoTrang(int soTrang) {
		SoTrang = soTrang;
	}

	public int getMaLoaiAnPham() {
		return MaLoaiAnPham;
	}

	public void setMaLoaiAnPham(int maLoaiAnPham) {
		MaLoaiAnPham = maLoaiAnPham;
	}

	public String getTenLoaiAnPham() {
		return tenLoaiAnPham;
	}

	/**
	 * The parameter is named loaiAnPham but is stored in tenLoaiAnPham, which is the field
	 * getTenLoaiAnPham reads.
	 */
	public void setTenLoaiAnPham(String loaiAnPham) {
		this.tenLoaiAnPham = loaiAnPham;
	}

	public String getHinhDaiDien() {
		return HinhDaiDien;
	}

	public void setHinhDaiDien(String hinhDaiDien) {
		HinhDaiDien = hinhDaiDien;
	}

	public int getAllowFull() {
		return AllowFull;
	}

	public void setAllowFull(int allowFull) {
		this.AllowFull = allowFull;
	}

	public int getNeedLogin() {
		return NeedLogin;
	}

	public void setNeedLogin(int needLogin) {
		this.NeedLogin = needLogin;
	}

	public int getAllowPreview() {
		return AllowPreview;
	}

	public void setAllowPreview(int allowPreview) {
		this.AllowPreview = allowPreview;
	}

	public int getPreviewPageCount() {
		return PreviewPageCount;
	}

	public void setPreviewPageCount(int previewPageCount) {
		PreviewPageCount = previewPageCount;
	}

	public int getSaleOnline() {
		return SaleOnline;
	}

	public void setSaleOnline(int saleOnline) {
		SaleOnline = saleOnline;
	}

	public int getPriceOnline() {
		return PriceOnline;
	}

	public void setPriceOnline(int priceOnline) {
		PriceOnline = priceOnline;
	}

	public int getSalePrint() {
		return SalePrint;
	}

	public void setSalePrint(int salePrint) {
		SalePrint = salePrint;
	}

	public int getPricePrint() {
		return PricePrint;
	}

	public void setPricePrint(int pricePrint) {
		PricePrint = pricePrint;
	}

	public int getSaleSMS() {
		return SaleSMS;
	}

	public void setSaleSMS(int saleSMS) {
		SaleSMS = saleSMS;
	}

	public int getPriceSMS() {
		return PriceSMS;
	}

	public void setPriceSMS(int priceSMS) {
		PriceSMS = priceSMS;
	}

	public int getInLibrary() {
		return InLibrary;
	}

	public void setInLibrary(int inLibrary) {
		InLibrary = inLibrary;
	}

	public String getTenHinh() {
		return TenHinh;
	}

	public void setTenHinh(String tenHinh) {
		TenHinh = tenHinh;
	}

	public int getIsDownloaded() {
		// Holds an int rather than a boolean, despite the is prefix.
		return isDownloaded;
	}

	public void setIsDownloaded(int isDownloaded) {
		this.isDownloaded = isDownloaded;
	}

	public int getUserID() {
		return UserID;
	}

	public void setUserID(int userID) {
		UserID = userID;
	}

	public String getNgayMua() {
		return NgayMua;
	}

	public void setNgayMua(String ngayMua) {
		NgayMua = ngayMua;
	}

	public String getNgayDoc() {
		return NgayDoc;
	}

	public void setNgayDoc(String ngayDoc) {
		NgayDoc = ngayDoc;
	}

	public int getSoKy() {
		return soKy;
	}

	public void setSoKy(int soKy) {
		this.soKy = soKy;
	}

	public int getGiamGia() {
		return giamGia;
	}

	public void setGiamGia(int giamGia) {
		this.giamGia = giamGia;
	}

	public double getPriceOnlineUSD() {
		return priceOnlineUSD;
	}

	public void setPriceOnlineUSD(double priceOnlineUSD) {
		this.priceOnlineUSD = priceOnlineUSD;
	}

	public int getPriceTotal() {
		return priceTotal;
	}

	public void setPriceTotal(int priceTotal) {
		this.priceTotal = priceTotal;
	}

	public double getPriceTotalUSD() {
		return priceTotalUSD;
	}

	public void setPriceTotalUSD(double priceTotalUSD) {
		this.priceTotalUSD = priceTotalUSD;
	}

	public int getTotalChapter() {
		return totalChapter;
	}

	public void setTotalChapter(int totalChapter) {
		// Like every setter here, it stores the value as given, with no check against other counts
		// such as SoTrang.
		this.totalChapter = totalChapter;
	}

}
