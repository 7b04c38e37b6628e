/*
 * Builds a ViewOrder request that names an order by numeric id and attaches a user id. It hands
 * the server's reply to ViewOrderResponse together with this request.
 */
package com.zenvevia.amp.lib.tickets;

public class ViewOrderRequest extends AccessoRequest {
	
	// Properties of the REQUEST element
	private static final String XML_ATTRIBUTE_ORDER_ID = "order_id";

	/**
	 * A primitive field, so it is 0 until setOrderId is called, and that 0 would be sent.
	 */
	private long orderId;
	
	public ViewOrderRequest(){
		super("ViewOrder");
	}
	
	public void setOrderId(long orderId){
		this.orderId = orderId;
	}
	
	public long getOrderId(){
		return orderId;
	}
	
	@Override
	protected boolean requiresMD5() {
		return true;
	}

	@Override
	public void addXmlAttributes(AmpXmlSerializer xml) 
			throws AmpTicketsXmlSerializationException {
		super.addXmlAttributes(xml);
		addUserIdAttribute(xml);
		
		// Written in decimal after the common and user id attributes; for example, 98765 becomes
		// order_id="98765".
		xml.addXmlAttribute(XML_ATTRIBUTE_ORDER_ID, Long.toString(getOrderId()));
	}

	@Override
	public void addXmlChildren(AmpXmlSerializer xml) 
			throws AmpTicketsXmlSerializationException {
		super.addXmlChildren(xml);
	}

	@Override
	public ViewOrderResponse parseResponseXml(String response) 
			throws AmpTicketsResponseException {
		// Passes this request along so the parsed response keeps a link to the request that
		// produced it.
		return ViewOrderResponse.newInstance(response, this);
	}

}
