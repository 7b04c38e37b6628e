package com.zenvevia.amp.lib.accesso;

import com.zenvevia.amp.lib.tickets.GetMerchantPackageListResponse;

/**
 * One line of the shopping cart: a product (one customer type of a package) and how many of it.
 */
public class CartProduct
{
	private Product product;
	private int quantity;

	public CartProduct(Product product, int quantity)
	{
		this.product = product;
		this.quantity = quantity;
	}

	/**
	 * Builds the product from the package and the chosen customer type.
	 */
	public CartProduct(GetMerchantPackageListResponse.MerchantPackage mp,
			GetMerchantPackageListResponse.CustomerType ct, int quantity)
	{
		this(mp.createProduct(ct), quantity);
	}

	public Product getProduct()
	{
		return product;
	}

	public int getQuantity()
	{
		return quantity;
	}

	public void setQuantity(int quantity)
	{
		this.quantity = quantity;
	}

}
