/*
 * Maps a patch row, with its affected data source type ids kept in the patch_ds_types collection
 * table. The full constructor fills only what the file declares, leaving comments, state, times
 * and recommendation to the setters. A new instance therefore has a null state and both times at
 * 0, and because state is a non-null column it must be set before the patch is stored. The type
 * ids are held in a TreeSet, so they iterate in ascending order, for example {3, 12}.
 */
package com.soltevo.acquisition.aquisitionserverside.interfaces.data;

import java.io.Serializable;
import java.util.Set;
import java.util.TreeSet;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * A patch uploaded to the acquisition server: what its file declares (name, description, version
 * and the data source types it affects), the user's comments, its state, when that state started
 * and ended, and the recommendation drawn from the patched data sources.
 */
@Entity
@Table(name = "patch")
public class Patch implements Serializable {
	@Transient
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private long id;

	@Column(name = "name", nullable = false)
	private String name;

	@Column(name = "description", nullable = true)
	private String description;

	// The version the patch file declares; "version" is left to optimistic locking in these
	// entities.
	@Column(name = "patch_version", nullable = false)
	private String patchVersion;

	/**
	 * Fetched eagerly, so the ids are loaded together with the patch rather than on first access.
	 */
	@ElementCollection(fetch = FetchType.EAGER)
	@CollectionTable(name = "patch_ds_types", joinColumns = @JoinColumn(name = "patch_id"))
	@Column(name = "ds_type_id")
	private Set<Long> affectedDataSourceTypeIds = new TreeSet<Long>();

	@Column(name = "comments", nullable = true)
	private String comments;

	@Column(name = "state", nullable = false)
	@Enumerated(EnumType.STRING)
	private State state;

	/**
	 * Primitive long columns, so an unset time is stored as 0 rather than null.
	 */
	@Column(name = "starttime", nullable = false)
	private long startTime;

	@Column(name = "endtime", nullable = false)
	private long endTime;

	@Column(name = "recommendation", nullable = true)
	@Enumerated(EnumType.STRING)
	private PatchRecommendation recommendation;

	/**
	 * Stored by constant name (EnumType.STRING), so reordering the constants leaves stored rows
	 * readable, but renaming one does not.
	 */
	public enum State {
		ACTIVE, APPROVED, ROLLED_BACK, REPLACED
	}

	public Patch() {
	}

	public Patch(String name, String description, String patchVersion, Set<Long> affectedDataSourceTypeIds) {
		this.name = name;
		this.description = description;
		this.patchVersion = patchVersion;
		// Copies the argument into a new TreeSet, so later changes to the caller's set do not
		// reach the patch. A null set, or a null element, throws NullPointerException here.
		this.affectedDataSourceTypeIds = new TreeSet<Long>(affectedDataSourceTypeIds);
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getPatchVersion() {
		return patchVersion;
	}

	/**
	 * Returns the live set, so changes made through it change the patch.
	 */
	public Set<Long> getAffectedDataSourceTypeIds() {
		return affectedDataSourceTypeIds;
	}

	public String getComments() {
		return comments;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

	public State getState() {
		return state;
	}

	public void setState(State state) {
		this.state = state;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public PatchRecommendation getRecommendation() {
		return recommendation;
	}

	public void setRecommendation(PatchRecommendation recommendation) {
		this.recommendation = recommendation;
	}
}
