package com.zenvevia.amp.lib.tickets;

import com.zenvevia.amp.lib.SettingsManager;

import java.util.ArrayList;
import java.util.List;

/**
 * An Accesso API purchase request
 * @see PurchaseResponse
 */

public class PurchaseRequest extends AccessoRequest
{
	///////////////////////////////////////////////////////////////////////////
	// XML tag and attribute constants
	///////////////////////////////////////////////////////////////////////////
	
	private static final String XML_ATTRIBUTE_AGENT_ID = "agent_id";
	private static final String XML_ATTRIBUTE_CART_ADJUSTMENT_TOTAL = "cart_adjustment_total";
	private static final String XML_ATTRIBUTE_FEE_TOTAL = "fee_total";
	private static final String XML_ATTRIBUTE_ORDER_AMOUNT = "order_amount";
	private static final String XML_ATTRIBUTE_SHIP_AMOUNT = "ship_amount";
	private static final String XML_ATTRIBUTE_SHIP_METHOD = "ship_method";
	private static final String XML_ATTRIBUTE_SOFTWARE = "software";
	private static final String XML_ATTRIBUTE_TAX_AMOUNT = "tax_amount";
	private static final String XML_ATTRIBUTE_TINY_RESPONSE = "tiny_response";
	/**
	 * Wrapper element for the adjustment list. It is written even when there are no adjustments.
	 */
	private static final String XML_TAG_CART_ADJUSTMENT_LIST = "CART_ADJUSTMENTS";

	// Constants for application settings
	
	private static final String SETTING_ACCESSO_SOFTWARE = "AccessoSoftware";


	///////////////////////////////////////////////////////////////////////////
	// Public property accessors
	///////////////////////////////////////////////////////////////////////////

	/**
	 * Get the ID of the user submitting the request
	 * @return the ID of the user submitting the request
	 */
	
	public int getAgentId() { return (agentId); }

	/**
	 * Set the user submitting the request
	 * @param agentId the user submitting the request
	 */
	
	public void setAgentId(final int agentId) { this.agentId = agentId; }
	private int agentId;

	/**
	 * Get the amount of the cart adjustment.
	 * @return the amount of the cart adjustment
	 */
	
	public double getCartAdjustmentTotal() { return (cartAdjustmentTotal); }

	/**
	 * Set the amount of the cart adjustment.
	 * @param cartAdjustmentTotal the amount of the cart adjustment
	 */
	
	public void setCartAdjustmentTotal(final double cartAdjustmentTotal) { this.cartAdjustmentTotal = cartAdjustmentTotal; }
	private double cartAdjustmentTotal;

	/**
	 * Get the fee amount
	 * @return the total fee amount for the items in the cart
	 */
	
	public double getFeeTotal() { return (feeTotal); }

	/**
	 * Set the fee amount
	 * @param feeTotal the total fee amount for the items in the cart
	 */
	
	public void setFeeTotal(final double feeTotal) { this.feeTotal = feeTotal; }
	private double feeTotal;

	/**
	 * Get the total amount of the order
	 * @return the total amount of the order
	 */
	
	public double getOrderAmount() { return (orderAmount); }

	/**
	 * Set the total amount of the order
	 * @param orderAmount the total amount of the order
	 */
	
	public void setOrderAmount(final double orderAmount) { this.orderAmount = orderAmount; }
	private double orderAmount;

	/**
	 * Get the shipping amount
	 * @return the shipping amount
	 */
	
	public double getShipAmount() { return (shipAmount); }

	/**
	 * Set the shipping amount
	 * @param shipAmount the shipping amount
	 */
	
	public void setShipAmount(final double shipAmount) { this.shipAmount = shipAmount; }
	private double shipAmount;

	/**
	 * Get the shipping method
	 * @return the shipping method
	 */
	
	public String getShipMethod() { return (shipMethod); }

	/**
	 * Set the shipping method
	 * @param shipMethod the shipping method
	 */
	
	public void setShipMethod(final String shipMethod) { this.shipMethod = shipMethod; }
	private String shipMethod;

	/**
	 * Get the tax amount
	 * @return the tax amount
	 */
	
	public double getTaxAmount() { return (taxAmount); }

	/**
	 * Set the tax amount
	 * @param taxAmount the tax amount
	 */
	
	public void setTaxAmount(final double taxAmount) { this.taxAmount = taxAmount;}
	private double taxAmount;

	/**
	 * Get the code that determines which data is returned in the response
	 * @return the tiny response value
	 */
	public String getTinyResponse() { return (tinyResponse); }

	/**
	 * Set the code that determines which data is returned in the response
	 * @param tinyResponse tiny response value
	 */
	public void setTinyResponse(final String tinyResponse) { this.tinyResponse = tinyResponse; }
	private String tinyResponse;

	/**
	 * Get the items in the order
	 * @return the items in the order
	 */
	
	public List<CartItem> getItems() { return (items); }

	/**
	 * Add an item to the order
	 * @param item an item to add to the order
	 */
	
	public void addItem(final CartItem item) { items.add(item); }
	/**
	 * getItems returns this same list, so changes made through it appear in the request.
	 */
	private final List<CartItem> items = new ArrayList<>();

	/**
	 * Get the Adjustments in the order
	 * @return the adjustments in the order
	 */
	
	public List<CartAdjustment> getAdjustments() { return (adjustments); }

	/**
	 * Add an adjustment to the order
	 * @param adjustment an adjustment to the order
	 */
	
	public void addAdjustment(final CartAdjustment adjustment) { adjustments.add(adjustment); }
	/**
	 * Like items, this list is handed out directly by getAdjustments.
	 */
	private final List<CartAdjustment> adjustments = new ArrayList<>();

	/**
	 * Set and get the payment of the order
	 */
	
	public void setPayment(final PaymentRequestEntry payment) {
		this.payment = payment;
	}
	public PaymentRequestEntry getPayment() { return payment; }
	/**
	 * Optional. When null, no PAYMENT element is written.
	 */
	private PaymentRequestEntry payment;
	
	/**
	 * Set and get the customer of the order
	 */
	
	public void setCustomer(final Customer customer) {
		this.customer = customer;
	}
	public Customer getCustomer() { return customer; }
	/**
	 * Optional. When null, no customer element is written.
	 */
	private Customer customer;

	///////////////////////////////////////////////////////////////////////////
	// Construction and initialization
	///////////////////////////////////////////////////////////////////////////
		
	/**
	 * Construct a new {@link PurchaseRequest} and initialize it to default values
	 */
	
	public PurchaseRequest()
	{
		super("Purchase");
	}
	
	/**
	 * Always true for purchase requests, so the base class is told this request needs MD5.
	 */
	@Override
	protected boolean requiresMD5() {
		return true;
	}

	@Override
	public void addXmlAttributes(AmpXmlSerializer xml)
			throws AmpTicketsXmlSerializationException {
		// Base class attributes are written before the purchase-specific ones below.
		super.addXmlAttributes(xml);
		
		addMerchantIdAttribute(xml);
		addMachineIdAttribute(xml);

		// Every amount is written even when 0. The two String fields are passed as they are and
		// may be null.
		xml.addXmlAttribute(XML_ATTRIBUTE_AGENT_ID, Integer.toString(agentId));
		xml.addXmlAttribute(XML_ATTRIBUTE_CART_ADJUSTMENT_TOTAL, xml.doubleToString(Double.valueOf(cartAdjustmentTotal)));
		xml.addXmlAttribute(XML_ATTRIBUTE_FEE_TOTAL, xml.doubleToString(Double.valueOf(feeTotal)));
		xml.addXmlAttribute(XML_ATTRIBUTE_ORDER_AMOUNT, xml.doubleToString(Double.valueOf(orderAmount)));
		xml.addXmlAttribute(XML_ATTRIBUTE_SHIP_AMOUNT, xml.doubleToString(Double.valueOf(shipAmount)));
		xml.addXmlAttribute(XML_ATTRIBUTE_SHIP_METHOD, shipMethod);
		xml.addXmlAttribute(XML_ATTRIBUTE_TAX_AMOUNT, xml.doubleToString(Double.valueOf(taxAmount)));
		xml.addXmlAttribute(XML_ATTRIBUTE_TINY_RESPONSE, tinyResponse);
		
		// With the empty default, a missing setting and an empty one both leave the software
		// attribute out.
		String software = SettingsManager.getStringSetting(null, PurchaseRequest.SETTING_ACCESSO_SOFTWARE, "");
		if(!"".equals(software)) 
			xml.addXmlAttribute(XML_ATTRIBUTE_SOFTWARE, software);
	}

	@Override
	public void addXmlChildren(AmpXmlSerializer xml) throws AmpTicketsXmlSerializationException {
		super.addXmlChildren(xml);
		
		// Children are written in this order: base children, items, payment, customer, then the
		// adjustment list.
		for (CartItem nextItem : items)
			nextItem.addYourself(xml);
		
		if (payment != null) {
			payment.addYourself(xml);
		}
		
		if (customer != null) {
			customer.addYourself(xml);
		}
		
		
		// The wrapper is always opened and closed, so an empty adjustment list becomes an empty
		// CART_ADJUSTMENTS element.
		xml.startTag(XML_TAG_CART_ADJUSTMENT_LIST);
		
		for (CartAdjustment nextAdjustment : adjustments)
			nextAdjustment.addYourself(xml);
		
		xml.endTag(XML_TAG_CART_ADJUSTMENT_LIST);
	}

	@Override
	public PurchaseResponse parseResponseXml(String responseXML) throws AmpTicketsResponseException {
		// Passes this request along so that the response is tied to the request that produced it.
		return PurchaseResponse.newInstance(responseXML, this);
	}
}
