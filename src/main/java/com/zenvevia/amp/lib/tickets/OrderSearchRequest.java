/*
 * Builds an OrderSearch call. Callers set any subset of twelve search fields through the setters.
 * addXmlAttributes writes them after the base attributes and finishes with the user id.
 * parseResponseXml hands the reply text to OrderSearchResponse together with this request, and
 * requiresMD5 reports true for every instance.
 */
package com.zenvevia.amp.lib.tickets;

public class OrderSearchRequest extends AccessoRequest {
	
	private static final String XML_ATTRIBUTE_CARD_NUM = "card_number";
	private static final String XML_ATTRIBUTE_PHONE_NUM = "phone_number";
	private static final String XML_ATTRIBUTE_CUSTOMER_NAME = "customer_name";
	private static final String XML_ATTRIBUTE_EXPIRE_DATE = "expire_date";
	private static final String XML_ATTRIBUTE_SALES_AGENT = "sales_agent";
	private static final String XML_ATTRIBUTE_BARCODE = "barcode";
	private static final String XML_ATTRIBUTE_EMAIL = "email";
	private static final String XML_ATTRIBUTE_STREET = "street";
	private static final String XML_ATTRIBUTE_GIFT_CODE = "gift_code";
	private static final String XML_ATTRIBUTE_START_DATE = "start_date";
	private static final String XML_ATTRIBUTE_END_DATE = "end_date";
	private static final String XML_ATTRIBUTE_MERCHANT_ID = "merchant_id";
	
	/**
	 * Every field is a nullable wrapper or String and starts as null. Unset fields are still
	 * passed to addXmlAttribute, which decides how a null is written.
	 */
	private Integer cardNumber;
	private Long phoneNumber;
	private String customerName;
	private Integer expireDate;
	private String salesAgent;
	private Long barcode;
	private String email;
	private String street;
	private String giftCode;
	private String startDate;
	private String endDate;
	private Integer merchantId;
	public OrderSearchRequest() {
		super("OrderSearch");
	}
	
	/**
	 * Returns true unconditionally, so the answer never depends on which search fields are set;
	 * what the base class does with it is defined in AccessoRequest.
	 */
	@Override
	protected boolean requiresMD5() {
		return true;
	}

	@Override
	public void addXmlAttributes(AmpXmlSerializer xml)
			throws AmpTicketsXmlSerializationException {
		// Base attributes are written first, then the twelve search fields in declaration order,
		// then the user id. merchant_id is taken from this class's own field.
		super.addXmlAttributes(xml);
		// The numeric fields are boxed values. Card number and expire date hold Integer values up
		// to 2,147,483,647, while phone number and barcode hold Long values.
		xml.addXmlAttribute(XML_ATTRIBUTE_CARD_NUM, cardNumber);
		xml.addXmlAttribute(XML_ATTRIBUTE_PHONE_NUM, phoneNumber);
		xml.addXmlAttribute(XML_ATTRIBUTE_CUSTOMER_NAME, customerName);
		xml.addXmlAttribute(XML_ATTRIBUTE_EXPIRE_DATE, expireDate);
		xml.addXmlAttribute(XML_ATTRIBUTE_SALES_AGENT, salesAgent);
		xml.addXmlAttribute(XML_ATTRIBUTE_BARCODE, barcode);
		xml.addXmlAttribute(XML_ATTRIBUTE_EMAIL, email);
		xml.addXmlAttribute(XML_ATTRIBUTE_STREET, street);
		xml.addXmlAttribute(XML_ATTRIBUTE_GIFT_CODE, giftCode);
		xml.addXmlAttribute(XML_ATTRIBUTE_START_DATE, startDate);
		xml.addXmlAttribute(XML_ATTRIBUTE_END_DATE, endDate);
		xml.addXmlAttribute(XML_ATTRIBUTE_MERCHANT_ID, merchantId);
		addUserIdAttribute(xml);	
		
		
	}

	@Override
	public void addXmlChildren(AmpXmlSerializer xml)
			throws AmpTicketsXmlSerializationException {
		// Only the base class's children are written; every search criterion travels as an
		// attribute.
		super.addXmlChildren(xml);
	}

	@Override
	public OrderSearchResponse parseResponseXml(String responseXML)
			throws AmpTicketsResponseException {
		// Passes this request along, so the response is built with the request that produced it.
		return OrderSearchResponse.newInstance(responseXML, this);
	}


	public Integer getCardNumber() {
		return cardNumber;
	}

	public void setCardNumber(Integer cardNumber) {
		this.cardNumber = cardNumber;
	}

	public Long getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(Long phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	/**
	 * The underscore-named accessors read and write camelCase fields; for example,
	 * setCustomer_name stores customerName, which becomes the customer_name attribute.
	 */
	public String getCustomer_name() {
		return customerName;
	}

	public void setCustomer_name(String customer_name) {
		this.customerName = customer_name;
	}

	public Integer getExpire_date() {
		return expireDate;
	}

	public void setExpire_date(Integer expire_date) {
		this.expireDate = expire_date;
	}

	public String getSales_agent() {
		return salesAgent;
	}

	public void setSales_agent(String sales_agent) {
		this.salesAgent = sales_agent;
	}

	public Long getBarcode() {
		return barcode;
	}

	public void setBarcode(Long barcode) {
		this.barcode = barcode;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public String getGift_code() {
		return giftCode;
	}

	public void setGift_code(String gift_code) {
		this.giftCode = gift_code;
	}

	public String getStart_date() {
		return startDate;
	}

	public void setStart_date(String start_date) {
		this.startDate = start_date;
	}

	public String getEnd_date() {
		return endDate;
	}

	public void setEnd_date(String end_date) {
		this.endDate = end_date;
	}

	public Integer getMerchant_id() {
		return merchantId;
	}

	/**
	 * The merchant_id attribute is written from this value, which is null if it was never set.
	 */
	public void setMerchant_id(Integer merchant_id) {
		this.merchantId = merchant_id;
	}

}
