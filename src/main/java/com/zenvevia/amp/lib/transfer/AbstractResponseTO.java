/*
 * Holds one sync response: rows to add or update, ids to delete, and a revision name, with each
 * subclass fixing the row type.
 */
package com.zenvevia.amp.lib.transfer;

import java.util.ArrayList;
import java.util.List;

/**
 * A data service response: {"AddedOrUpdated":[rows], "Deleted":[ids], "RevisionName":"..."}.
 * Subclasses name the row type.
 */
public abstract class AbstractResponseTO<T extends ObjectTO> {
	private List<T> addedOrUpdated;
	private List<Integer> deleted;
	private String revisionName;

	public List<T> getAddedOrUpdated() {
		// When the list is unset, an empty one is created and kept, so callers can loop without a
		// null check.
		if (addedOrUpdated == null) {
			addedOrUpdated = new ArrayList<T>();
		}
		return addedOrUpdated;
	}

	public List<Integer> getDeleted() {
		if (deleted == null) {
			deleted = new ArrayList<Integer>();
		}
		return deleted;
	}

	public String getRevisionName() {
		return revisionName;
	}
}
