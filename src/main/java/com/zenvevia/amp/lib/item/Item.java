/*
 * Holds one item's fields behind plain getters and setters. The cell colours and height start at
 * MenuSettings.NOT_SET so that "unset" differs from 0. Extra properties live in one map: a lookup
 * tries the exact key first and then scans for a case-insensitive match.
 */
package com.zenvevia.amp.lib.item;

import com.zenvevia.amp.lib.map.AmpLocation;
import com.zenvevia.amp.lib.menu.MenuFormatter;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * One content item (menu entry, page, event, map...). Serializable so it can travel as an intent
 * extra. Extra property names are matched without regard to case.
 */
public class Item implements Serializable
{
	/**
	 * A fixed serialVersionUID lets an Item serialized into an intent read back after compatible
	 * changes to this class.
	 */
	private static final long serialVersionUID = 1L;

	private int id;
	private String name;
	private String content;
	private String itemType;
	private String imageFileName;
	private String imageFolderName;
	private int imageId;
	private String imageUrl;
	/**
	 * Keys keep the case they were stored with. The map must not be null, since the put and get
	 * helpers use it directly.
	 */
	private Map<String, String> itemExtraProps = new HashMap<String, String>();
	private boolean favorite;
	private String cellType;
	private String disclosureUrl;
	private String cellBkgImagePath;
	/**
	 * NOT_SET marks the colour as not given, as opposed to a real colour value such as 0.
	 */
	private int cellBkgColor = MenuFormatter.MenuSettings.NOT_SET;
	private int cellTxtColor = MenuFormatter.MenuSettings.NOT_SET;
	private int cellHeight = MenuFormatter.MenuSettings.NOT_SET;
	/**
	 * Serializing an Item whose location is set needs AmpLocation to be serializable too.
	 */
	private AmpLocation location;

	public int getId()
	{
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getContent()
	{
		return content;
	}

	public void setContent(String content)
	{
		this.content = content;
	}

	public String getItemType()
	{
		return itemType;
	}

	public void setItemType(String itemType)
	{
		this.itemType = itemType;
	}

	public String getImageFileName()
	{
		return imageFileName;
	}

	public void setImageFileName(String imageFileName)
	{
		this.imageFileName = imageFileName;
	}

	public void setImageFolderName(String imageFolderName)
	{
		this.imageFolderName = imageFolderName;
	}

	public void setImageId(int imageId)
	{
		this.imageId = imageId;
	}

	public String getImageUrl()
	{
		return imageUrl;
	}

	public void setImageUrl(String imageUrl)
	{
		this.imageUrl = imageUrl;
	}

	public Map<String, String> getItemExtraProps()
	{
		return itemExtraProps;
	}

	public void setItemExtraProps(Map<String, String> itemExtraProps)
	{
		// Keeps the caller's map itself, so the caller's later changes show through this item.
		this.itemExtraProps = itemExtraProps;
	}

	public void putItemExtraProperty(String name, String value)
	{
		// Stores under the exact key. "Color" and "color" become two entries, and a
		// case-insensitive lookup of "COLOR" returns whichever entry the HashMap iteration reaches
		// first.
		itemExtraProps.put(name, value);
	}

	/**
	 * The value of the named extra property, the name matched without case, or null if absent.
	 */
	public String getItemExtraProperty(String name)
	{
		String value = itemExtraProps.get(name);
		// A miss, or a null stored under the exact key, falls through to the linear scan. For
		// example, "BgColor" stored and "bgcolor" asked misses the map but matches in the scan.
		if (value == null) {
			for (Map.Entry<String, String> entry : itemExtraProps.entrySet()) {
				if (name.equalsIgnoreCase(entry.getKey())) {
					value = entry.getValue();
					// The first case-insensitive match wins.
					break;
				}
			}
		}
		return value;
	}

	public boolean isFavorite()
	{
		return favorite;
	}

	public void setFavorite(boolean favorite)
	{
		this.favorite = favorite;
	}

	public String getCellType()
	{
		return cellType;
	}

	public void setCellType(String cellType)
	{
		this.cellType = cellType;
	}

	public String getDisclosureUrl()
	{
		return disclosureUrl;
	}

	public void setDisclosureUrl(String disclosureUrl)
	{
		this.disclosureUrl = disclosureUrl;
	}

	public String getCellBkgImagePath()
	{
		return cellBkgImagePath;
	}

	public void setCellBkgImagePath(String cellBkgImagePath)
	{
		this.cellBkgImagePath = cellBkgImagePath;
	}

	public int getCellBkgColor()
	{
		return cellBkgColor;
	}

	public void setCellBkgColor(int cellBkgColor)
	{
		this.cellBkgColor = cellBkgColor;
	}

	public int getCellTxtColor()
	{
		return cellTxtColor;
	}

	public void setCellTxtColor(int cellTxtColor)
	{
		this.cellTxtColor = cellTxtColor;
	}

	public int getCellHeight()
	{
		return cellHeight;
	}

	public void setCellHeight(Integer cellHeight)
	{
		// The Integer is unboxed, so passing null throws NullPointerException.
		this.cellHeight = cellHeight;
	}

	public AmpLocation getLocation()
	{
		return location;
	}

	public void setLocation(AmpLocation location)
	{
		this.location = location;
	}
}
