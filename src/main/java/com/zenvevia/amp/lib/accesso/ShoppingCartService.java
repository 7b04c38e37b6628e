/*
 * Keeps one static shopping cart for the whole process and offers static helpers for product
 * lookup and cart checks. The cart maps a customer type id to a CartProduct and is created lazily
 * by getCart, changeCartProductQty and addToCart, while emptyCart replaces it. Item keywords come
 * from the main database. Order search and keyword product lookup return fixed sample data.
 * checkCart turns the cart's entries into a CheckCartRequest for the ticket service.
 */
package com.zenvevia.amp.lib.accesso;

import android.content.Context;
import android.util.Log;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.zenvevia.amp.lib.tickets.AccessoTicketServices;
import com.zenvevia.amp.lib.tickets.AmpTicketsException;
import com.zenvevia.amp.lib.tickets.CartItem;
import com.zenvevia.amp.lib.tickets.CheckCartRequest;
import com.zenvevia.amp.lib.tickets.CheckCartResponse;
import com.zenvevia.amp.lib.tickets.GetMerchantPackageListResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.StringTokenizer;

public class ShoppingCartService {
	/**
	 * There is one entry per customer type, so adding a second package with the same customer type
	 * changes the existing entry instead of adding a new one.
	 */
	private static HashMap<Integer, CartProduct> cart; //customer type id, product
	private static CheckCartResponse ccResponse;
	static String TAG = "ShoppingCartService";
	
	/**
	 * Splits the item's "AccessoKeyword" property on commas. "MOBGA,MOBDONATION" gives two tokens,
	 * and a missing property gives a tokenizer with no tokens.
	 */
	public static StringTokenizer getKeywordsForItemID(int itemID)
	{
		Log.d(TAG,"item id is " + itemID);
		String keywordString = "";
		
		DatabaseService database = Factory.getMainDatabase();
		try
		{
			database.lock();	
			keywordString=database.getItemExtraProperty(itemID, "AccessoKeyword");
		}
		finally
		{
			database.unlock();
		}
		
		if (keywordString == null) return new StringTokenizer("");
		else return new StringTokenizer(keywordString,",");
	}
	
	/**
	 * Always returns a new, empty list.
	 */
	public static ArrayList<String> getMerchantKeywords()
	{
		ArrayList<String> keywords = new ArrayList<String>(); 
		return keywords;
	}
	
	public static ArrayList<AccessoOrder> orderSearch()
	{
		ArrayList<AccessoOrder> orders;
		orders = new ArrayList<AccessoOrder>();
		
		HashMap<Integer,CartProduct> cart;
		cart = new HashMap<Integer, CartProduct>();	

		Product product;
		
		product = new Product("EWP - General Admission");
		product.setId(12);
		product.setRetailAmount(6.00);
		product.setDescription("Order your tickets online and save $1!  This ticket grants the guest admission to the " +
		 "Example Wildlife Park etc. . .");
		cart.put(new Integer(product.getId()), new CartProduct(product, 4));
		
		product = new Product("Membership - Individual");
		product.setId(13);
		product.setRetailAmount(39.00);
		product.setDescription("This membership admits one adult to the zoo for one year");
		cart.put(new Integer(product.getId()), new CartProduct(product, 2));
		
		// Date(String) parses this text in the default time zone.
		orders.add(new AccessoOrder(new Date("September 1, 2010"),"12345"));
		
		return orders;

	}
		
	
	/**
	 * Recognizes only the three keywords below. Any other keyword gives an empty list, and a null
	 * keyword throws from equals.
	 */
	public static ArrayList<Product> getMerchantPackageListWithKeyword(String keyword)
	{
		ArrayList<Product> products = new ArrayList<Product>(); 

		if (keyword.equals("MOBGA"))
		{
			Product product = new Product("EWP - General Admission");
			product.setId(12);
			product.addKeyword(keyword);
			product.setRetailAmount(6.00);
			product.setDescription("Order your tickets online and save $1!  This ticket grants the guest admission to the " +
			 "Example Wildlife Park etc. . .");
			products.add(product);
		}
		else if (keyword.equals("MOBMEMBERSHIP"))
		{
			Product product = new Product("Membership - Individual");
			product.setId(13);
			product.addKeyword(keyword);
			product.setRetailAmount(39.00);
			product.setDescription("This membership admits one adult to the zoo for one year");
			products.add(product);
			
		}
		else if (keyword.equals("MOBDONATION"))
		{
			Product product = new Product("Annual Fund Donation");
			product.setId(14);
			product.addKeyword(keyword);
			product.setRetailAmount(5.00);
			product.setDescription("Your family isn't much different from ours.  Our animals are our family, and like you, we want to feed them.");
			products.add(product);
		}


		return products;
	}
	
	
	
	public static HashMap<Integer, CartProduct> getCart()
	{
		if (cart == null)
			cart = new HashMap<Integer, CartProduct>();

		return cart;

	}

	public static void changeCartProductQty(CartProduct cp, int quantity)
	{
		// A positive quantity replaces the current one. Zero or less removes the entry through
		// removeFromCart.
		if (cart == null) cart = new HashMap<Integer, CartProduct>();
		if (quantity > 0)
		 cp.setQuantity(quantity);
		else
		removeFromCart(cp.getProduct());
		
	}
	
	
	/**
	 * Creates an entry only when quantity is positive. For an existing entry the quantity is
	 * replaced, not added, so adding 2 and then 3 leaves 3, and adding 0 removes the entry.
	 */
	public static void addToCart(GetMerchantPackageListResponse.CustomerType ct,GetMerchantPackageListResponse.MerchantPackage mp, int quantity)
	{
		
		
		if (cart == null) cart = new HashMap<Integer, CartProduct>();

		Integer key = new Integer(ct.getId());
		
		CartProduct cp = (CartProduct) cart.get(key);

		if (cp == null)
		{
			if (quantity > 0) {
				  CartProduct newProd =  new CartProduct(mp, ct, quantity);
					cart.put(key, newProd);
			}
		} else
			changeCartProductQty(cp, quantity);

	}

	public static void removeFromCart(Product product)
	{

		// The product's customer type text is parsed as the key, so it must hold the same number
		// addToCart used as the key. The cart must already exist.
		cart.remove(new Integer(product.getCustomerType()));

	}

	public static void emptyCart()
	{

		// Holders of the map returned earlier by getCart keep the old contents.
		cart = new HashMap<Integer, CartProduct>();

	}

	public static CheckCartResponse checkCart(Context ctx)
			throws AmpTicketsException
	{
		// A stored response is returned without contacting the ticket service.
		if (ccResponse != null)
			return ccResponse;
		CheckCartRequest ccRequest = new CheckCartRequest();

		// Each cart entry becomes one CartItem in the request. An empty cart sends a request with
		// no items.
		for (CartProduct prod : getCart().values())
		{
			com.zenvevia.amp.lib.tickets.CartItem prod2 = new com.zenvevia.amp.lib.tickets.CartItem(prod);
			ccRequest.addItem(prod2);
		}

		return AccessoTicketServices.checkCart(ctx, ccRequest);
	}

}
