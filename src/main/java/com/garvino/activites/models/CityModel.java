/*
 * Holds a city's name and code, set and read only through its getters and setters.
 */
package com.garvino.activites.models;

/**
 * A city of the pafun city list.
 */
public class CityModel {
	private String cityName;
	private String cityCode;

	public String getCityName() { return cityName; }
	public void setCityName(String cityName) { this.cityName = cityName; }
	public String getCityCode() { return cityCode; }
	public void setCityCode(String cityCode) { this.cityCode = cityCode; }
}
