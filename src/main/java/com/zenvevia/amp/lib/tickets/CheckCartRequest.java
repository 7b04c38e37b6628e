/*
 * Builds the request for the CheckCart action. It collects promo codes, gift codes and cart items.
 * Serialization writes the base and merchant attributes, then the codes as comma-joined
 * attributes, then each item as a T child element. The reply is parsed by CheckCartResponse,
 * together with this request.
 */
package com.zenvevia.amp.lib.tickets;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents the request data for the CheckCart Accesso action.
 */
public class CheckCartRequest extends AccessoRequest {

	private final static String XML_ATTRIBUTE_PROMO_CODES = "promo_codes";
	private final static String XML_ATTRIBUTE_GIFT_CODES = "gift_codes";
	private final static String XML_ATTRIBUTE_INCLUDE_PMT_SCHED = "include_payment_schedule";
	
	/**
	 * The getters return these live lists, so changes made through them change what is serialized.
	 */
	private final List<String> promoCodes = new ArrayList<String>();
	private final List<String> giftCodes = new ArrayList<String>();
	private final List<CartItem> items = new ArrayList<CartItem>();
	
	public CheckCartRequest() {
		super("CheckCart");
	}

	@Override
	public void addXmlAttributes(AmpXmlSerializer xmlSerializer) throws AmpTicketsXmlSerializationException {
		// The superclass attributes go first, and all attributes must be added before
		// addXmlChildren writes any child.
		super.addXmlAttributes(xmlSerializer);
		
		addMerchantIdAttribute(xmlSerializer);
		
		// ["SPRING","VIP"] is written as "SPRING,VIP". An empty list still writes promo_codes=""
		// because commaSepList returns "" rather than null.
		xmlSerializer.addXmlAttribute(XML_ATTRIBUTE_PROMO_CODES, xmlSerializer.commaSepList(promoCodes));
		xmlSerializer.addXmlAttribute(XML_ATTRIBUTE_GIFT_CODES, xmlSerializer.commaSepList(giftCodes));
	}
	
	@Override
	public void addXmlChildren(AmpXmlSerializer xmlSerializer) throws AmpTicketsXmlSerializationException {
		super.addXmlChildren(xmlSerializer);
		
		// Items are written in insertion order after any superclass children, and duplicates are
		// kept.
		for(CartItem nextItem : items) {
			nextItem.addYourself(xmlSerializer);
		}
	}

	@Override
	public CheckCartResponse parseResponseXml(String responseXml) throws AmpTicketsResponseException {
		// Passes this request along with the XML, so the response can be built with the request
		// available.
		return CheckCartResponse.newInstance(responseXml, this); 
	}
	
	public List<String> getPromoCodes() {
		return promoCodes;
	}
	
	public void addPromoCode(String promoCode) {
		promoCodes.add(promoCode);
	}
	
	public List<String> getGiftCodes() {
		return giftCodes;
	}
	
	public void addGiftCode(String giftCode) {
		giftCodes.add(giftCode);
	}
	
	public List<CartItem> getItems() {
		return items;
	}
	
	public void addItem(CartItem item) {
		items.add(item);
	}

}
