package com.zenvevia.amp.lib.menu;

import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Standard menu list of the children of the "Id" argument, or of the ids in "SubItems" when
 * given. When the layout carries the alphabet bar (alpha_bar with All, A-F, G-L, M-R and S-Z), a
 * button shows only the items whose names start in its range. The ranges are found in the loaded
 * order, so the bar fits menus ranked by name. gStart, mStart and sStart are the first positions
 * whose names start with G or later, M or later and S or later; the item count means no such item.
 */
public class MenuFragment extends AbstractMenuFragment {

	private final String TAG = "MenuFragment";

	protected Button allButton;
	protected Button afButton;
	protected Button glButton;
	protected Button mrButton;
	protected Button szButton;

	/**
	 * The items of the selected alphabet range, as shown while All is not selected.
	 */
	protected List<Item> subMenu = new ArrayList<Item>();

	protected int gStart;
	protected int mStart;
	protected int sStart;

	@Override
	public List<Item> populateMenuItems(int id) {
		Log.d(TAG, "populate menu items with id " + id);
		int[] subItems = getArguments().getIntArray("SubItems");
		if (subItems != null) {
			return ItemManager.getItemsForIds(toList(subItems));
		}
		return ItemManager.getMenuItems(id);
	}

	protected List<Integer> toList(int[] values) {
		List<Integer> list = new ArrayList<Integer>();
		for (int value : values) {
			list.add(value);
		}
		return list;
	}

	@Override
	public void executePostItemDownloadTasks() {
		super.executePostItemDownloadTasks();
		setupAlphaBar();
	}

	/**
	 * Finds the ranges in the loaded items. The first time, it also finds the bar's buttons,
	 * selects All and shows the bar; layouts without the bar leave the buttons null.
	 */
	private void setupAlphaBar() {
		findRangeStarts();
		if (allButton == null) {
			View alphaBar = getView().findViewById(R.id.alpha_bar);
			if (alphaBar == null) {
				return;
			}
			allButton = (Button) alphaBar.findViewById(R.id.all_button);
			afButton = (Button) alphaBar.findViewById(R.id.af_button);
			glButton = (Button) alphaBar.findViewById(R.id.gl_button);
			mrButton = (Button) alphaBar.findViewById(R.id.mr_button);
			szButton = (Button) alphaBar.findViewById(R.id.sz_button);

			View.OnClickListener listener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					clearSelection();
					v.setSelected(true);
					setSelectedButton();
				}
			};
			allButton.setOnClickListener(listener);
			afButton.setOnClickListener(listener);
			glButton.setOnClickListener(listener);
			mrButton.setOnClickListener(listener);
			szButton.setOnClickListener(listener);

			allButton.setSelected(true);
			alphaBar.setVisibility(View.VISIBLE);
		}
		setSelectedButton();
	}

	private void findRangeStarts() {
		gStart = menuItems.size();
		mStart = menuItems.size();
		sStart = menuItems.size();
		for (int i = 0; i < menuItems.size(); i++) {
			Item item = menuItems.get(i);
			String name = item.getName();
			// Headers keep their place but start no range.
			if (item.getItemType().equalsIgnoreCase("header") || name == null || name.length() == 0) {
				continue;
			}
			char letter = Character.toUpperCase(name.charAt(0));
			if (gStart == menuItems.size() && letter >= 'G') {
				gStart = i;
			}
			if (mStart == menuItems.size() && letter >= 'M') {
				mStart = i;
			}
			if (sStart == menuItems.size() && letter >= 'S') {
				sStart = i;
			}
		}
		Log.d(TAG, "range starts g:" + gStart + " m:" + mStart + " s:" + sStart);
	}

	private void clearSelection() {
		allButton.setSelected(false);
		afButton.setSelected(false);
		glButton.setSelected(false);
		mrButton.setSelected(false);
		szButton.setSelected(false);
	}

	/**
	 * Shows the list that belongs to the selected alphabet button.
	 */
	public void setSelectedButton() {
		if (allButton == null) {
			return;
		}
		if (afButton.isSelected()) {
			showAF();
		} else if (glButton.isSelected()) {
			showGL();
		} else if (mrButton.isSelected()) {
			showMR();
		} else if (szButton.isSelected()) {
			showSZ();
		} else {
			showAll();
		}
	}

	/**
	 * The items from start up to, not including, end.
	 */
	protected List<Item> getSubMenu(int start, int end) {
		return new ArrayList<Item>(menuItems.subList(start, end));
	}

	private void showList(List<Item> items) {
		adapter.init(getActivity(), items, MenuAdapter.MenuType.ITEM, rootId);
		setListAdapter(adapter);
	}

	protected void showAll() {
		showList(menuItems);
		allButton.setSelected(true);
	}

	protected void showAF() {
		if (gStart != 0) {
			subMenu = getSubMenu(0, gStart);
		} else {
			subMenu = new ArrayList<Item>();
		}
		showList(subMenu);
		afButton.setSelected(true);
	}

	protected void showGL() {
		if (gStart < mStart) {
			subMenu = getSubMenu(gStart, mStart);
		} else if (gStart != 0 && mStart == 0) {
			subMenu = getSubMenu(gStart, menuItems.size());
		} else {
			subMenu = new ArrayList<Item>();
		}
		showList(subMenu);
		glButton.setSelected(true);
	}

	protected void showMR() {
		if (mStart < sStart) {
			subMenu = getSubMenu(mStart, sStart);
		} else if (mStart != 0 && sStart == 0) {
			subMenu = getSubMenu(mStart, menuItems.size());
		} else {
			subMenu = new ArrayList<Item>();
		}
		showList(subMenu);
		mrButton.setSelected(true);
	}

	protected void showSZ() {
		if (sStart < menuItems.size()) {
			subMenu = getSubMenu(sStart, menuItems.size());
		} else {
			subMenu = new ArrayList<Item>();
		}
		showList(subMenu);
		szButton.setSelected(true);
	}

	/**
	 * Opens the item at the clicked position of the list shown: the selected range, or all items.
	 */
	@Override
	public void handleItemClick(long id, int position) {
		Item item;
		if (allButton != null && !allButton.isSelected()) {
			item = subMenu.get(position);
		} else {
			item = menuItems.get(position);
		}
		Log.d(TAG, "clicked " + item.getName());
		Factory.getNavigationManager().handleItemClickAndLoadActivity(getActivity(), mapId, item);
	}
}
