/*
 * Holds one suggested city activity as a serializable object. Every field is a reference type, so
 * any of them may be null, and the list setters keep the caller's lists as given.
 */
package com.garvino.activites.models;

import java.io.Serializable;
import java.util.List;

/**
 * A pafun: a suggested activity of a city, usable as the template of a new activity.
 */
public class PafunActivityModel implements Serializable {
	/**
	 * With the id fixed, a stream written before fields were added or removed still reads back,
	 * and fields missing from that stream come back null.
	 */
	private static final long serialVersionUID = 1L;

	private Integer id;
	private String title;
	private List<String> tags;
	private String address;
	private String poiAddress;
	/**
	 * Both coordinates may be null. MapUtil.getStaticMapImageUrl takes longitude first and returns
	 * null when either one is missing.
	 */
	private Double latitude;
	private Double longitude;
	private String description;
	private String shortDescription;
	/**
	 * Writing this object to a stream also writes the stored list, so the list's runtime class has
	 * to be serializable or writing fails.
	 */
	private List<String> covers;
	private String posterUrl;
	private Integer templeteUsedCount;
	/**
	 * Boxed counts keep null apart from zero, so unboxing one into an int without a null check
	 * throws a NullPointerException.
	 */
	private Integer maxParticipant;
	private Integer hotDegree;
	private List<String> actions;

	public Integer getId() { return id; }
	public void setId(Integer id) { this.id = id; }
	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
	public List<String> getTags() { return tags; }
	public void setTags(List<String> tags) { this.tags = tags; }
	public String getAddress() { return address; }
	public void setAddress(String address) { this.address = address; }
	public String getPoiAddress() { return poiAddress; }
	public void setPoiAddress(String poiAddress) { this.poiAddress = poiAddress; }
	public Double getLatitude() { return latitude; }
	public void setLatitude(Double latitude) { this.latitude = latitude; }
	public Double getLongitude() { return longitude; }
	public void setLongitude(Double longitude) { this.longitude = longitude; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	public String getShortDescription() { return shortDescription; }
	public void setShortDescription(String shortDescription) { this.shortDescription = shortDescription; }
	public List<String> getCovers() { return covers; }
	public void setCovers(List<String> covers) { this.covers = covers; }
	public String getPosterUrl() { return posterUrl; }
	public void setPosterUrl(String posterUrl) { this.posterUrl = posterUrl; }
	public Integer getTempleteUsedCount() { return templeteUsedCount; }
	public void setTempleteUsedCount(Integer templeteUsedCount) { this.templeteUsedCount = templeteUsedCount; }
	public Integer getMaxParticipant() { return maxParticipant; }
	public void setMaxParticipant(Integer maxParticipant) { this.maxParticipant = maxParticipant; }
	public Integer getHotDegree() { return hotDegree; }
	public void setHotDegree(Integer hotDegree) { this.hotDegree = hotDegree; }
	public List<String> getActions() { return actions; }
	public void setActions(List<String> actions) { this.actions = actions; }
}
