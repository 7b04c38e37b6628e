package com.zenvevia.amp.lib.poi;

import com.zenvevia.amp.lib.menu.MenuActivity;

/**
 * Screen of an NPS site: the site's own pages (its child items, such as the overview) listed as
 * a menu, each opening its own screen.
 */
public class PoiGroup extends MenuActivity {
}
