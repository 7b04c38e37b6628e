package com.zenvevia.amp.lib.slider;

import com.zenvevia.amp.lib.item.Item;

/**
 * Told by SlideMenuFragment when a content row is picked: the host closes its drawer and opens the
 * item.
 */
public interface DrawerHandledListener {

	public void closeDrawer();

	public void handleItemSelected(Item item);
}
