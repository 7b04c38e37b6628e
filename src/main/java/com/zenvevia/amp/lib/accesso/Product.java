/*
 * Holds one purchasable product's name, keywords, price amounts and customer type, and carries
 * them between Android components as a Parcelable. The private Parcel constructor reads values in
 * the exact order writeToParcel writes them. Instances built with the public constructor start
 * with an empty keyword list and have their other fields filled through setters.
 */
package com.zenvevia.amp.lib.accesso;

import android.os.Parcel;
import android.os.Parcelable;

import com.zenvevia.amp.lib.tickets.GetMerchantPackageListResponse;

import java.util.ArrayList;
import java.util.ListIterator;

public class Product implements Parcelable
{
	/**
	 * Android calls createFromParcel to rebuild a Product from a Parcel, and newArray to allocate
	 * a Product array of the requested length when reading typed arrays.
	 */
	public static final Parcelable.Creator<Product> CREATOR = new Parcelable.Creator<Product>()
	{
		public Product createFromParcel(Parcel in)
		{
			return new Product(in);
		}

		public Product[] newArray(int size)
		{
			return new Product[size];
		}
	};

	private String name;
	/**
	 * Kept apart from the keywords list: setKeyword and getKeyword touch only this field, while
	 * addKeyword and getKeywordString use only the list.
	 */
	private String keyword;
	private ArrayList<String> keywords;

	private int id;
	private String description;
	private double retailAmount;
	private double fee;
	private double feeTotal;
	private double tax;
	private double cityFee;
	private String customerType;

	private GetMerchantPackageListResponse.MerchantPackage merchantPackage;

	/**
	 * Constructor that is used by createFromParcel(Parcel in)
	 */
	@SuppressWarnings("unchecked")
	private Product(Parcel in)
	{
		// These reads must keep the same order and types as writeToParcel: name, keywords, id,
		// description, five doubles, customerType, keyword. If one side changes without the other,
		// every later field is read from the wrong position.
		name = in.readString();
		keywords = new ArrayList<String>();
		// A null class loader is enough here because the list holds only Strings, which Parcel
		// reads without one.
		in.readList(keywords, null);
		id = in.readInt();
		description = in.readString();
		retailAmount = in.readDouble();
		fee = in.readDouble();
		feeTotal = in.readDouble();
		tax = in.readDouble();
		cityFee = in.readDouble();
		customerType = in.readString();
		keyword = in.readString();
	}

	/**
	 * Numeric fields start at 0 and other strings at null. The keyword list starts empty, so
	 * addKeyword and getKeywordString work right away.
	 */
	public Product(String name)
	{
		this.name = name;
		keywords = new ArrayList<String>();
	}
	
	/**
	 * Joins the keywords with commas and adds no trailing separator, so ["MOBGA","MOBDONATION"]
	 * gives "MOBGA,MOBDONATION". An empty list gives "".
	 */
	public String getKeywordString()
	{
		ListIterator iter = keywords.listIterator();
		String keywordString = iter.hasNext() ? (String) iter.next() : "";
		while (iter.hasNext()) keywordString += "," + iter.next();
		return keywordString;
	}

	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(name);
		dest.writeList(keywords);
		dest.writeInt(id);
		dest.writeString(description);
		dest.writeDouble(retailAmount);
		dest.writeDouble(fee);
		dest.writeDouble(feeTotal);
		dest.writeDouble(tax);
		dest.writeDouble(cityFee);
		dest.writeString(customerType);
		dest.writeString(keyword);
	}

	public int describeContents()
	{
		// No file descriptors are written to the parcel, so no content flags are reported.
		return 0;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public ArrayList<String> getKeywords()
	{
		// Returns the list itself, so changes made by the caller change this product's keywords.
		return keywords;
	}

	public void setKeywords(ArrayList<String> keywords)
	{
		// Stores the given reference, so the caller's list and this product share the same
		// contents afterward.
		this.keywords = keywords;
	}

	public void addKeyword(String keyword)
	{
		keywords.add(keyword);
	}

	public int getId()
	{
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public double getRetailAmount()
	{
		return retailAmount;
	}

	public void setRetailAmount(double retailAmount)
	{
		this.retailAmount = retailAmount;
	}

	public double getFee()
	{
		return fee;
	}

	public void setFee(double fee)
	{
		this.fee = fee;
	}

	public double getFeeTotal()
	{
		return feeTotal;
	}

	public void setFeeTotal(double feeTotal)
	{
		this.feeTotal = feeTotal;
	}

	public double getTax()
	{
		return tax;
	}

	public void setTax(double tax)
	{
		this.tax = tax;
	}

	public double getCityFee()
	{
		return cityFee;
	}

	public void setCityFee(double cityFee)
	{
		this.cityFee = cityFee;
	}

	@Override
	public String toString()
	{
		return "Product [cityFee=" + cityFee + ", description=" + description
				+ ", fee=" + fee + ", feeTotal=" + feeTotal + ", id=" + id
				+ ", keywords=" + keywords + ", name=" + name
				+ ", retailAmount=" + retailAmount + ", tax=" + tax + "]";
	}

	public void setCustomerType(String customerType)
	{
		this.customerType = customerType;
	}

	public String getCustomerType()
	{
		return customerType;
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}

	public String getKeyword() {
		return keyword;
	}

	public void setMerchantPackage(GetMerchantPackageListResponse.MerchantPackage mp) {
		this.merchantPackage = mp;
		
	}

	public GetMerchantPackageListResponse.MerchantPackage getMerchantPackage() {
		return merchantPackage;
	}

}
