/*
 * A map point that turns into a colon-separated string and back: the string constructor runs
 * canConvertAddressInfoModel before parsing, and toMapAddress writes the same four fields in the
 * same order. poiCode is in neither the string nor equals and hashCode.
 */
package com.garvino.activites.models;

import com.google.common.base.Objects;
import com.google.common.primitives.Doubles;

import java.io.Serializable;

/**
 * A map point. Its string form ("mapAddress") is longitude:latitude:pointDetail:pointName.
 */
public class AddressInfoModel implements Serializable {
	private static final long serialVersionUID = 1L;

	private String pointName;
	private String pointDetail;
	private Double longitude;
	private Double latitude;
	private String poiCode;

	public AddressInfoModel() {
	}

	/** Leaves every field null when the string is not a valid mapAddress. */
	public AddressInfoModel(String mapAddress) {
		if (canConvertAddressInfoModel(mapAddress)) {
			// The limit -1 keeps trailing empty parts, so "116.4:39.9::" still gives four parts,
			// with an empty detail and name.
			String[] parts = mapAddress.split(":", -1);
			longitude = Double.valueOf(parts[0]);
			latitude = Double.valueOf(parts[1]);
			pointDetail = parts[2];
			pointName = parts[3];
		}
	}

	public AddressInfoModel(String pointName, String pointDetail, double longitude, double latitude, String poiCode) {
		this.pointName = pointName;
		this.pointDetail = pointDetail;
		this.longitude = longitude;
		this.latitude = latitude;
		this.poiCode = poiCode;
	}

	public static boolean canConvertAddressInfoModel(String mapAddress) {
		if (mapAddress == null) {
			return false;
		}
		String[] parts = mapAddress.split(":", -1);
		// A detail or name that contains ':' gives more than four parts and is rejected, as is a
		// point whose first two parts do not parse as numbers.
		return parts.length == 4 && Doubles.tryParse(parts[0]) != null && Doubles.tryParse(parts[1]) != null;
	}

	public String toMapAddress() {
		// A model built with no arguments writes "null:null:null:null", which
		// canConvertAddressInfoModel rejects because "null" is not a number.
		return longitude + ":" + latitude + ":" + pointDetail + ":" + pointName;
	}

	public Double getLatitude() { return latitude; }
	public void setLatitude(double latitude) { this.latitude = latitude; }
	public Double getLongitude() { return longitude; }
	public void setLongitude(double longitude) { this.longitude = longitude; }
	public String getPointName() { return pointName; }
	public void setPointName(String pointName) { this.pointName = pointName; }
	public String getPointDetail() { return pointDetail; }
	public void setPointDetail(String pointDetail) { this.pointDetail = pointDetail; }
	public String getPoiCode() { return poiCode; }
	public void setPoiCode(String poiCode) { this.poiCode = poiCode; }

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof AddressInfoModel)) {
			return false;
		}
		AddressInfoModel a = (AddressInfoModel) o;
		// poiCode is left out, so two points that differ only in it are equal; hashCode uses the
		// same four fields, which keeps the two consistent.
		return Objects.equal(longitude, a.longitude) && Objects.equal(latitude, a.latitude)
				&& Objects.equal(pointName, a.pointName) && Objects.equal(pointDetail, a.pointDetail);
	}

	/** The address history keeps one row per hash. */
	@Override
	public int hashCode() {
		return Objects.hashCode(longitude, latitude, pointName, pointDetail);
	}
}
