package com.zenvevia.amp.lib.transfer;

/**
 * Response of the item relationships service (table ItemSubItem).
 */
public class ItemRelationshipResponseTO extends AbstractResponseTO<ItemRelationshipTO> {
}
