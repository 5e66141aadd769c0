/*
 * Plain holder for one saved session: an id, title, image URI, effects as a JSON string, creation
 * time and thumbnail bytes, each with a getter and a setter that perform no checks.
 */
package com.appspot.swisscodemonkeys.effects;

/**
 * One row of the session history.
 */
public class EffectDatabaseItem {
	private int id;
	private String title;
	private String imageUri;
	private String effectsJson;
	private long creationDate;
	/**
	 * setThumbnail stores the caller's array itself, and getThumbnail returns that same array, so
	 * later writes to it change the item.
	 */
	private byte[] thumbnail;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getImageUri() {
		return imageUri;
	}

	public void setImageUri(String imageUri) {
		this.imageUri = imageUri;
	}

	public String getEffectsJson() {
		return effectsJson;
	}

	public void setEffectsJson(String effectsJson) {
		this.effectsJson = effectsJson;
	}

	public long getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(long creationDate) {
		this.creationDate = creationDate;
	}

	public byte[] getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(byte[] thumbnail) {
		this.thumbnail = thumbnail;
	}
}
