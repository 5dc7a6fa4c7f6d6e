/*
 * Plain holder of the device details (model, manufacturer, firmware) for one user id, with the
 * local IP address read once when the object is built.
 */
package fensatec.android.objects;

import fensatec.android.cache.Cache;

/**
 * What the device reports to the service at login.
 */
public class ThongTinThietBi {
	private int UserId;
	private String Model;
	private String Manufacture;
	private String FirmwareVersion;
	/**
	 * Filled at construction and not changed afterwards, since there is no setter; a new object is
	 * needed to pick up a changed address.
	 */
	private String IpAdress = Cache.getLocalIpAddress();

	public int getUserId() {
		return UserId;
	}

	public void setUserId(int userId) {
		this.UserId = userId;
	}

	public String getModel() {
		return Model;
	}

	public void setModel(String model) {
		this.Model = model;
	}

	public String getManufacture() {
		return Manufacture;
	}

	public void setManufacture(String manufacture) {
		this.Manufacture = manufacture;
	}

	public String getFirmwareVersion() {
		return FirmwareVersion;
	}

	public void setFirmwareVersion(String firmwareVersion) {
		this.FirmwareVersion = firmwareVersion;
	}

	public String getIpAdress() {
		return IpAdress;
	}
}
